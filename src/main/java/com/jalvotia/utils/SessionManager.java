/*
 * Keeps login, profile and assorted app flags in one private SharedPreferences file. Each instance
 * opens that file from the Context given to its constructor and keeps a single Editor.
 * createLoginSession writes the whole login record in one commit, smaller setters write one key
 * each, and getters return a fixed default when a key is absent. getUserDetails gathers the
 * profile fields into a map, which ServerOperations reads for the client id. logoutUser wipes the
 * file and restarts at the login screen. getDaysSinceWizardCompleted and getDiseaseArr read
 * through AppPreference instead of pref.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalvotia.activities.login.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps the "JalvotiaPref" preferences file. Every setter calls commit, so each write reaches
 * disk before it returns.
 */
public class SessionManager {

    // Shared Preferences
    public SharedPreferences pref;

    /**
     * One editor shared by all setters on this instance; each setter commits its own puts, so no
     * write is left pending between calls.
     */
    public SharedPreferences.Editor editor;

    /**
     * Also used by logoutUser to start the login activity and by the AppPreference reads.
     */
    public Context _context;

    // Shared pref mode
    public final int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "JalvotiaPref";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Stored as an int; getFoodPref returns -1 when it was never set.
     */
    private static final String FOOD_PREF = "food_pref";

    private static final String DO_NOT_SEND_OTP = "doNotSendOTP";

    // User name (make variable public to access from outside)
    public static final String KEY_NAME = "name";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // Phone (make variable public to access from outside)
    public static final String KEY_PHONE = "phone";

    // CLIENTID (make variable public to access from outside)
    public static final String KEY_CLIENTID = "client_id";

    // App user id (make variable public to access from outside)
    public static final String KEY_APPUSERID = "appuser_id";

    public static final String OTP_SCREEN = "OTPScreen";

    /**
     * Written by createLoginSession; getClientStatus returns null, not empty text, when it is
     * absent.
     */
    public static final String KEY_CLIENTSTATUS = "clientStatus";

    /**
     * The guest flag and guest id each have their own setter; the flag reads false and the id
     * reads empty text when absent.
     */
    public static final String KEY_IS_GUEST_LOGIN = "IsGuestLoggedIn";

    public static final String KEY_GUEST_LOGINID = "guestLoginId";

    public static final String KEY_LAST_SCREEN = "last_screen";

    /**
     * Read by getWorkingMealPlan as a long, giving 0 when absent.
     */
    public static final String KEY_WORKING_PLAN = "working_meal_plan";

    public static final String KEY_WORKING_PHASE = "working_phase";

    public static final String KEY_WORKING_DATE = "working_date";

    /**
     * Written as an int by setDietChartIdForHome.
     */
    public static final String KEY_HOME_DIET_CHART_ID = "home_diet_chart_id";

    // Session cookie (make variable public to access from outside)
    public static final String KEY_SESSION_COOKIE = "session_cookie";

    /**
     * Written only by createLoginSession and returned only through getUserDetails, as are the
     * session type and picture url keys.
     */
    public static final String KEY_SESSION_ID = "sessionId";

    //Last time when question answered syncd to server
    public static final String KEY_QUESTIONS_SYNCED = "last_time_question_synced";

    /**
     * Three boolean appointment flags, each written by its own setter; getBookAppointmentAllowed
     * reads the first with default false.
     */
    public static final String KEY_BOOK_APPOINTMENT_ALLOWED = "book_appointment_allowed";
    public static final String KEY_WALKIN_APPOINTMENT_ALLOWED = "walkin_appointment_allowed";
    public static final String KEY_SHOW_APPOINTMENT_ALLOWED = "show_appointment_allowed";

    // Glide signature where UI cache can be refreshed
    public static final String KEY_GLIDE_REFRESH = "glideSignature";

    public static final String KEY_PIC_URL = "pic_url";

    public static final String KEY_SESSION_TYPE = "session_type";

    // Constructor
    public SessionManager(Context context) {

        // With a null context no preferences are opened, pref and editor stay null, and any later
        // getter or setter throws NullPointerException.
        if(context != null) {
            this._context = context;
            // PRIVATE_MODE is 0, the value of Context.MODE_PRIVATE, so only this app can read the
            // file.
            pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
        }
    }

    /**
     * Writes the login flag and every profile field in a single commit, so the file never holds
     * half a login record. A null email is stored as empty text.
     */
    public void createLoginSession(String name, String email, String clientId, String appUserId, String sessionId ,
                                   String sessionType, String picUrl, String phone, String sessionCookie,String clientStatus) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing name in pref
        editor.putString(KEY_NAME, name);

        // Storing email in pref
        if(email == null)
            email = "";

        editor.putString(KEY_EMAIL, email);

        // Storing phone in pref
        editor.putString(KEY_PHONE, phone);

        // Storing sessionClient_id in pref
        editor.putString(KEY_CLIENTID, clientId);

        // Storing app user id in pref
        editor.putString(KEY_APPUSERID, appUserId);

        // Storing session id in pref
        editor.putString(KEY_SESSION_ID, sessionId);

        // Storing session type in pref
        editor.putString(KEY_SESSION_TYPE, sessionType);


        // Storing picture url in pref
        editor.putString(KEY_PIC_URL, picUrl);

        // An empty sessionCookie leaves any cookie stored earlier in place. sessionCookie must not
        // be null, because equals is called on it.
        Log.d("session_cookie","session_cookie1234"+sessionCookie);
        // Storing session cookie in pref
        if (!sessionCookie.equals(""))
            editor.putString(KEY_SESSION_COOKIE, sessionCookie);

        // Storing client status in pref
        editor.putString(KEY_CLIENTSTATUS,clientStatus);

        // commit changes
        editor.commit();

    }

    /**
     * Returns null when no client id is stored, whereas most string getters here, getAppUserId
     * included, return empty text.
     */
    public String getClientId(){
        return pref.getString(KEY_CLIENTID,null);
    }

    public void setLastScreen(String last_screen){
        editor.putString(KEY_LAST_SCREEN,last_screen);
        editor.commit();
    }

    public void setWorkingPhase(String phase){
        editor.putString(KEY_WORKING_PHASE,phase);
        editor.commit();
    }

    public void setWorkingDate(String date){
        editor.putString(KEY_WORKING_DATE,date);
        editor.commit();
    }

    /**
     * dietChartId is unboxed, so passing null throws NullPointerException.
     */
    public void setDietChartIdForHome(Integer dietChartId){
        editor.putInt(KEY_HOME_DIET_CHART_ID, dietChartId);
        editor.commit();
    }

    public void setEmailId(String email){
        editor.putString(KEY_EMAIL,email);
        editor.commit();
    }

    public void setClientName(String name){
        editor.putString(KEY_NAME,name);
        editor.commit();
    }

    public void setClientId(String clientId){
        editor.putString(KEY_CLIENTID,clientId);
        editor.commit();
    }

    public void setAppUserId(String appUserId){
        editor.putString(KEY_APPUSERID,appUserId);
        editor.commit();
    }

    public void setPhoneNumber(String phone){
        editor.putString(KEY_PHONE,phone);
        editor.commit();
    }

    public void setOTP(String otp){
        editor.putString("otp",otp);
        editor.commit();
    }

    public void setOTPScreen(String otpScreen){
        editor.putString(OTP_SCREEN,otpScreen);
        editor.commit();
    }

    /**
     * The screen string itself is the key. setSearchSelectedTab and setSelectedPlanId do the same,
     * so one screen name used with two of them shares one stored int.
     */
    public void setSelectedTab(String screen, Integer tabNo){
        editor.putInt(screen,tabNo);
        editor.commit();
    }

    public void setSearchSelectedTab(String screen, Integer tabNo){
        editor.putInt(screen,tabNo);
        editor.commit();
    }

    public void setLastTimeQuestionSynced(Long ts){
        editor.putLong(KEY_QUESTIONS_SYNCED,ts);
        editor.commit();
    }

    public Long getLastTimeQuestionSynced(){
       // Returns 0 when no sync time has been stored.
       return pref.getLong(KEY_QUESTIONS_SYNCED, 0);
    }

    public Integer getSelectedTab(String screen){
        // Defaults to 1 when nothing is stored for the screen, while getSearchSelectedTab and
        // getSelectedPlanId default to 0.
        return pref.getInt(screen,1);
    }

    public int getSearchSelectedTab(String screen){
        return pref.getInt(screen,0);
    }

    public Long getWorkingMealPlan(){
        return pref.getLong(KEY_WORKING_PLAN,0);
    }

    public  String getWorkingDate() {
        return pref.getString(KEY_WORKING_DATE,"");
    }

    public  String getEmailId() {
        return pref.getString(KEY_EMAIL,"");
    }

    public  String getPhoneNumber() {
        return pref.getString(KEY_PHONE,"");
    }

    public  String getOTP() {
        return pref.getString("otp","");
    }

    public  String getClientName() {
        return pref.getString(KEY_NAME,"");
    }

    public String getSessionCookie(){
        return pref.getString(KEY_SESSION_COOKIE,"");
    }


    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails() {
        // Unset fields map to null, not empty text, so callers must check for null. The cookie,
        // client status and guest fields are not included.
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        // user email
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // user phone
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));

        // CLIENTID
        user.put(KEY_CLIENTID, pref.getString(KEY_CLIENTID, null));

        // App user id
        user.put(KEY_APPUSERID, pref.getString(KEY_APPUSERID, null));

        // Session id
        user.put(KEY_SESSION_ID, pref.getString(KEY_SESSION_ID, null));

        // Session type
        user.put(KEY_SESSION_TYPE, pref.getString(KEY_SESSION_TYPE, null));


        user.put(KEY_PIC_URL, pref.getString(KEY_PIC_URL, null));


        return user;
    }


    public void setBookAppointmentAllowed(boolean isAllowed){
        editor.putBoolean(KEY_BOOK_APPOINTMENT_ALLOWED,isAllowed);
        editor.commit();
    }

    public void setShowAppointmentAllowed(boolean isAllowed){
        editor.putBoolean(KEY_SHOW_APPOINTMENT_ALLOWED,isAllowed);
        editor.commit();
    }

    public void setWalkinAppointment1Allowed(boolean isAllowed){
        editor.putBoolean(KEY_WALKIN_APPOINTMENT_ALLOWED,isAllowed);
        editor.commit();
    }

    public Boolean getBookAppointmentAllowed(){
        return pref.getBoolean(KEY_BOOK_APPOINTMENT_ALLOWED,false);
    }


    /**
     * Gives the time since the date stored under wizard_created in fractional days. The stored
     * text must be day, month and four-digit year joined by dashes.
     */
    public Double getDaysSinceWizardCompleted(){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            Date date= formatter.parse(AppPreference.getString("wizard_created", _context));

            Date currentDate = new Date();
            long diffInMs = currentDate.getTime() - date.getTime();
            // Dividing by 24.0 first makes the whole chain floating point. The parsed date is at
            // midnight, so 36 hours later gives 129,600,000 ms / 86,400,000 = 1.5.
            return diffInMs / 24.0 / 60 / 60 / 1000;
        } catch (ParseException e) {
            // Text that cannot be parsed yields 0.0, the same number a wizard completed this
            // instant would give.
            Log.e("SessionManager","ParseException in getDaysSinceWizardCompleted()");
            return  0.0;
        }
    }

    /**
     * Reads a JSON array of objects from medicalMainCondition and returns each object's name in
     * lower case. For example, names "Diabetes" and "Thyroid" give ["diabetes", "thyroid"].
     */
    public List<String> getDiseaseArr(){
        List<String> diseases = new ArrayList<>();
        try{
            String medicalConditionsString = AppPreference.getString("medicalMainCondition",_context);
            // A missing or empty preference gives an empty list.
            if(medicalConditionsString == null || medicalConditionsString.isEmpty())
                return diseases;
            JsonParser parser = new JsonParser();
            JsonElement je = parser.parse(medicalConditionsString);
            // Any other JSON shape, such as a single object, also yields an empty list.
            if(je != null && je.isJsonArray()){
                JsonArray jsonArray = je.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonElement element = jsonArray.get(i);
                    // An element that is not an object or lacks a name throws. The catch then
                    // keeps the names added before it and drops the rest.
                    diseases.add(element.getAsJsonObject().get("name").getAsString().toLowerCase());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return diseases;
    }

    /**
     * Defaults to false when the key is absent.
     */
    public Boolean doNotSendOTP(){
        return pref.getBoolean(DO_NOT_SEND_OTP,false);
    }

    public String getClientStatus(){
        return  pref.getString(KEY_CLIENTSTATUS,null);
    }

    public void setFoodPfref(int foodPref){
        editor.putInt(FOOD_PREF, foodPref);
        editor.commit();
    }

    public int  getFoodPref(){
        return pref.getInt(FOOD_PREF,-1);
    }


    /**
     * Clear session details
     * */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // clear removes every key in the file, including tab choices, intro flags and the client
        // id, not only login data. The NEW_TASK and CLEAR_TASK flags then start the login screen
        // as the only activity, which also lets _context be a non-Activity context.
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);

        // Start in a new task and clear all the existing Activities
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     * */
    // Get Login State
    public boolean isLoggedIn() {
        // False until createLoginSession stores true; after logoutUser clears the file it reads
        // false again.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void setIsGuestLoggedIn( boolean isGuestLogin ) {
        editor.putBoolean(KEY_IS_GUEST_LOGIN, isGuestLogin);
        editor.commit();
    }

    // Get guest login State
    public boolean isGuestLoggedIn() {
        return pref.getBoolean(KEY_IS_GUEST_LOGIN, false);
    }

    public void setGuestLoginId( String guestLoginId ){
        editor.putString(KEY_GUEST_LOGINID, guestLoginId);
        editor.commit();
    }

    // Get Guest LoginId
    public String getGuestLoginId(){
        return pref.getString(KEY_GUEST_LOGINID, "");
    }

    // Get appuser_id
    public String getAppUserId(){
        return pref.getString(KEY_APPUSERID, "");
    }

    public void setIsFromBackPressed( boolean isFromBackPressed ) {
        editor.putBoolean("isFromBackPressed", isFromBackPressed);
        editor.commit();
    }

    public boolean getIsFromBackPressed() {
        return pref.getBoolean("isFromBackPressed", false);
    }

    public void setIsFromSearch( boolean isFromSearch ) {
        editor.putBoolean("isFromSearch", isFromSearch);
        editor.commit();
    }

    public boolean getIsFromSearch() {
        return pref.getBoolean("isFromSearch", false);
    }

    public void setCurrentDate( String currentDate ) {
        editor.putString("current_date", currentDate);
        editor.commit();
    }

    public String getCurrentDate() {
        return pref.getString("current_date", "");
    }

    /**
     * The setter writes the key isFromFirstLog, which is the key getIsFirstLogOfTheDay reads.
     */
    public void setIsFirstLogOfTheDay( boolean isFirstLogOfTheDay ) {
        editor.putBoolean("isFromFirstLog", isFirstLogOfTheDay);
        editor.commit();
    }

    public boolean getIsFirstLogOfTheDay() {
        return pref.getBoolean("isFromFirstLog", false);
    }

    /**
     * Writes healthDollarIntro, the key getHealthDollarIntro reads with default true.
     */
    public void setHealthDollarInfro( boolean isFirstLogOfHealthDollar ) {
        editor.putBoolean("healthDollarIntro", isFirstLogOfHealthDollar);
        editor.commit();
    }

    /**
     * Defaults to true, so before any setFirstTimeOfDay call this reads true.
     */
    public boolean getFirstTimeOfDay(){
        return pref.getBoolean("firstTimeOfDay", true);
    }

    public void setFirstTimeOfDay( boolean isFirstLogOfHealthDollar ) {
        editor.putBoolean("firstTimeOfDay", isFirstLogOfHealthDollar);
        editor.commit();
    }

    public boolean getHealthDollarIntro() {
        return pref.getBoolean("healthDollarIntro", true);
    }

    /**
     * This and the following intro flags all default to true until a setter stores false.
     */
    public void setTutorialForExistingUser( boolean isTutorialForExistingUser ) {
        editor.putBoolean("tutorialForExistingUser", isTutorialForExistingUser);
        editor.commit();
    }

    public boolean getTutorialForExistingUser() {
        return pref.getBoolean("tutorialForExistingUser", true);
    }

    public void setAfterFoodLoggingInfro( boolean isFirstLogging ) {
        editor.putBoolean("foodLoggingIntro", isFirstLogging);
        editor.commit();
    }

    public boolean getAfterFoodLoggingIntro() {
        return pref.getBoolean("foodLoggingIntro", true);
    }

    public void setFoodQuantityInfro( boolean isFirstQuantity ) {
        editor.putBoolean("foodQuantityIntro", isFirstQuantity);
        editor.commit();
    }

    public boolean getFoodQuantityIntro() {
        return pref.getBoolean("foodQuantityIntro", true);
    }

    public void setAddFoodButtonInfro( boolean isButtonIntro ) {
        editor.putBoolean("addFoodButtonIntro", isButtonIntro);
        editor.commit();
    }

    public boolean getAddFoodButtonIntro() {
        return pref.getBoolean("addFoodButtonIntro", true);
    }

    /**
     * Returns empty text when server_uri is unset.
     */
    public String getServerUri(){
        return pref.getString("server_uri","");
    }

    public void setHadCheatFoodIntro( boolean hasCheat ) {
        editor.putBoolean("hadCheatFoodIntro", hasCheat);
        editor.commit();
    }

    // Get hasCheat intro
    public boolean getHadCheatFoodIntro() {
        return pref.getBoolean("hadCheatFoodIntro", true);
    }

    // Glide signature where UI cache can be refreshed
    public int getGlideSignature(){
        // Returns 0 until setGlideSignature stores a value.
        return pref.getInt(KEY_GLIDE_REFRESH,0);
    }

    //Glide signature where UI cache can be refreshed
    public void setGlideSignature( int i ) {
        editor.putInt(KEY_GLIDE_REFRESH, i);
        editor.commit();
    }

    public void setSelectedPlanId(String screen, Integer planId){
        editor.putInt(screen,planId);
        editor.commit();
    }

    /**
     * Defaults to 0 and shares its key space with the tab getters.
     */
    public Integer getSelectedPlanId(String screen){
        return pref.getInt(screen,0);
    }
}
