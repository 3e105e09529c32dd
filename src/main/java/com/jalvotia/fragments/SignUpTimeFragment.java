/*
 * Runs a two-page profile step of a setup wizard. Page one collects name, location, gender, age or
 * birth date, health conditions and languages. Page two collects height from a spinner and a typed
 * weight. Each page writes its values to AppPreference, sends analytics events, and calls
 * postSignUpTimeData. That method runs a SyncWizard background task to upload the wizard answers
 * and, after page two, replaces the content of wizards_container with the next wizard screen.
 * profileScreenCompleted tells the shared done button which page it is acting for.
 * Utility.isForFreeUser switches the age input and the follow-on screens between two paths.
 */
package com.jalvotia.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpTimeFragment extends TrackedFragment implements AdapterView.OnItemSelectedListener, LocationFragment.SelectedCityListener{

    /**
     * Set from getContext in onCreateView, so every helper below that reads preferences depends on
     * onCreateView having run first.
     */
    public Context context;
    public EditText edtWeight, edtFirstName , ageEditText, edtLocation;
    public TextView dobDetails, diseaseView,selectLanguageTextView , tvSignUpDone, manSelected, femaleSelected, profileTitleTxt ,
            aboutPossibleTextView, customizeTextView, successRateTextView, customerTextView, superFoodTextView, winnerTextView;
    public Spinner spinnerHeight;
    public RelativeLayout femaleLayout, maleLayout;
    public ImageView imv_back;
    /**
     * Read from the "ISNEWUSER" preference. Together with Utility.isForFreeUser it decides whether
     * WelcomeBmiFragment is opened directly from postSignUpTimeData or whether navigation waits
     * for SyncWizard through launchFragments.
     */
    public boolean isSignupUser;
    /**
     * Display format "dd MMM yyyy" used for the birth-date text. setCalendarDate and the done
     * handler also parse that text back with it.
     */
    public SimpleDateFormat formatter;
    public LinearLayout firstProfilePage, secondProfilePage;
    public ProgressDialog pd;
    public SessionManager session;
    /**
     * Holds the SyncWizard built by postSignUpTimeData. onPostExecute sets it back to null when
     * the task finishes.
     */
    public SyncWizard wizard;
    public String gender="";
    /**
     * Age derived from the stored birth date in setDOB. If the typed age still equals it on
     * submit, no new birth date is computed or stored.
     */
    public int savedAge;
    /**
     * Set by an IME "done" on the weight field or by any spinner change after the first callback.
     * It is consumed once to send the "bmi_profile_change" event.
     */
    public Boolean isHeightWeightChange = false;
    /**
     * Counts height spinner callbacks. The first one comes from the programmatic selection in
     * onCreateView, so only later ones count as user changes.
     */
    public int pageValueCheck = 0;
    /**
     * Names that saveSelectedDisease may drop from the stored condition array when they are not
     * chosen. It is filled in onCreateView.
     */
    public List<String> profileDisease;
    /**
     * Storage format "dd-MM-yyyy" for the "dob" preference. It is built with the default locale at
     * view creation.
     */
    public DateFormat dateFormat;

    /**
     * The condition grid entries. The last entry, "None", is the one the grid treats as mutually
     * exclusive with all others.
     */
    public ArrayList<Item> diseaseList;
    public ArrayList<Item> languageList;
    public Boolean isFirstTimeUser = false;
    /**
     * Parsed from the "medicalMainCondition" preference in getSelectedDisease. It stays null when
     * nothing is stored, and it is passed to saveSelectedDisease as the prior state.
     */
    public JSONArray diseaseArr;
    /**
     * Either "Hindi" or another stored locale name. When it equals "Hindi" ignoring case, list
     * labels use itemNameHi instead of itemName.
     */
    public String selectedLocaleStr;
    /**
     * False while page one is showing and true while page two is showing. The done button reads it
     * to choose between page-one validation and page-two submission.
     */
    public boolean profileScreenCompleted = false;


    public SignUpTimeFragment() {
        // Required empty public constructor
    }

    /**
     * Builds both pages, restores every stored answer into its widget, and wires all listeners.
     * The helper calls inside depend on order: getSelectedDisease and getSelectedLanguage must
     * fill their lists before showSavedItems renders them, and setDOB must run after the age or
     * date widget is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_time, container, false);
        context = getContext();
        boolean isBackFromBmi = false , isFromHome = false;
        Bundle bundle = getArguments();
        if(bundle != null){
            if(bundle.containsKey("is_back_from_bmi")){
                isBackFromBmi = bundle.getBoolean("is_back_from_bmi");
                // The flag is removed from the arguments so that a later view recreation on the
                // same fragment instance opens on page one rather than page two again.
                bundle.remove("is_back_from_bmi");
            }
            if(bundle.containsKey("isFromHome")){
                isFromHome = bundle.getBoolean("isFromHome");
            }
        }
        selectedLocaleStr = AppPreference.getString("selectedLocale" , context);
        String clientGoal = AppPreference.getString("clientGoals" , context);
        // Free users who reach this screen by a route other than home, and who have no stored
        // goal, are sent to GoalFragment first. This view is still built and returned.
        if(!isFromHome) {
            if (Utility.isForFreeUser()) {
                if (clientGoal == null || clientGoal.isEmpty()) {
                    startNewFragment(new GoalFragment() , "goalFragment");
                }
            }
        }
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        formatter = new SimpleDateFormat("dd MMM yyyy", Utility.getLocalTime());
        dobDetails = view.findViewById(R.id.dob_details);
        ageEditText = view.findViewById(R.id.age_edit_text);
        Utility.hideKeyboard(getActivity());
        imv_back = view.findViewById(R.id.imv_back);
        String[] heightArray  = getResources().getStringArray(R.array.height_arr);
        pd = new ProgressDialog(context);
        pd.setMessage("Please wait");
        pd.setCancelable(false);
        // Records 1 under "current_wizard" on every view creation.
        AppPreference.putInt("current_wizard", 1,context);
        session = new SessionManager(context);

        diseaseList = new ArrayList<>();
        languageList = new ArrayList<>();
        // Both lists must exist before these calls, because the calls append the fixed items and
        // mark the stored selections.
        getSelectedDisease();
        getSelectedLanguage();

        aboutPossibleTextView = view.findViewById(R.id.about_possible_text_view);
        customizeTextView = view.findViewById(R.id.customize_text_view);
        successRateTextView = view.findViewById(R.id.success_rate_text_view);
        customerTextView = view.findViewById(R.id.customer_text_view);
        superFoodTextView = view.findViewById(R.id.super_food_text_view);
        winnerTextView = view.findViewById(R.id.winner_text_view);
        edtFirstName = view.findViewById(R.id.first_name);
        edtLocation = view.findViewById(R.id.location);
        spinnerHeight = view.findViewById(R.id.spinner_height);
        selectLanguageTextView = view.findViewById(R.id.select_language_text_view);
        edtWeight = view.findViewById(R.id.weight);
        tvSignUpDone = view.findViewById(R.id.sign_up_done);
        femaleLayout = view.findViewById(R.id.female_layout);
        maleLayout = view.findViewById(R.id.male_layout);
        profileTitleTxt = view.findViewById(R.id.profile_title_txt);
        manSelected = view.findViewById(R.id.man_selected);
        femaleSelected = view.findViewById(R.id.woman_selected);

        ArrayAdapter<String> adapter = customizeSpinner(heightArray);
        spinnerHeight.setAdapter(adapter);
        // Index 12 is only the initial default. The stored-height logic further down may move the
        // selection.
        spinnerHeight.setSelection(12);
        // These names, along with the grid entries, are the ones that saveSelectedDisease may
        // remove from the stored list when they are not chosen.
        profileDisease = new ArrayList<>();
        profileDisease.add("Type 2 Diabetes");
        profileDisease.add("Type 1 Diabetes");
        profileDisease.add("Pre Diabetes");
        profileDisease.add("Gestational Diabetes");
        profileDisease.add("Thyroid");
        profileDisease.add("PCOD");
        profileDisease.add("Hypertension");
        profileDisease.add("Knee Pain");
        profileDisease.add("Back Pain");
        profileDisease.add("None");

        isSignupUser = AppPreference.getBoolean("ISNEWUSER",context);
        spinnerHeight.setOnItemSelectedListener(this);

        // Any nonzero "wizard_completed" value relabels the done button to the generic next text.
        if(AppPreference.getInt("wizard_completed", context) != 0){
            tvSignUpDone.setText(getString(R.string.next));
        }

        firstProfilePage = view.findViewById(R.id.first_profile_page);
        secondProfilePage = view.findViewById(R.id.second_profile_page);

        isFirstTimeUser = AppPreference.getBoolean("firsttimeuser", context);
        String pref = AppPreference.getString("first_name", context);
        // The literal string "null" is filtered out alongside null and empty, here and for the
        // other stored text values.
        if (pref != null && !pref.equals("null") && !pref.equals("")){
            edtFirstName.setText(pref);
        }
        pref = AppPreference.getString("gender",context);
        if (pref != null && !pref.equals("null") && !pref.equals("")){
            // Only "male" (ignoring case) selects male. Any other non-empty stored gender is
            // treated as female.
            if(pref.equalsIgnoreCase("male")){
                gender = "MALE";
                manSelected.setTextColor(getResources().getColor(R.color.black));
                femaleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
                maleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
            }else{
                gender = "FEMALE";
                femaleSelected.setTextColor(getResources().getColor(R.color.black));
                maleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
                femaleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
            }
        }

        // Free users type a whole-number age. Other users pick a full date from dobDetails, which
        // opens a date picker.
        if (Utility.isForFreeUser()){
            ageEditText.setVisibility(View.VISIBLE);
            dobDetails.setVisibility(View.GONE);
        }else {
            ageEditText.setVisibility(View.GONE);
            dobDetails.setVisibility(View.VISIBLE);
        }
        setDOB();

        dobDetails.setOnClickListener((v) -> {
            setCalendarDate(dobDetails, "Select Date");
        });

        maleLayout.setOnClickListener(v -> {
            manSelected.setTextColor(getResources().getColor(R.color.black));
            femaleSelected.setTextColor(getResources().getColor(R.color.half_black));
            femaleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            maleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
            gender = "MALE";
        });
        femaleLayout.setOnClickListener(v -> {
            manSelected.setTextColor(getResources().getColor(R.color.half_black));
            femaleSelected.setTextColor(getResources().getColor(R.color.black));
            femaleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
            maleLayout.setBackground(getResources().getDrawable(R.drawable.rounded_border));
            gender = "FEMALE";
        });

        diseaseView = view.findViewById(R.id.disease_details);

        pref = AppPreference.getString("location", context);
        // The hint carries the asterisk that marks location as required, matching the check in the
        // done handler.
        edtLocation.setHint(Utility.getAsteriskIcon(getString(R.string.location)));
        if (pref != null && !pref.equals("null") && !pref.equals("")){
            edtLocation.setText(pref);
        }

        showSavedItems(diseaseList, diseaseView);
        showSavedItems(languageList, selectLanguageTextView);

        // Location is chosen from a dialog rather than typed. The chosen city comes back through
        // onCitySelected.
        edtLocation.setOnClickListener(v -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            LocationFragment locationFragment = LocationFragment.newLocationDialogInstance(this, edtLocation.getText().toString());
            locationFragment.show(ft, "location");
        });

        // A stored centimetre height takes priority. It is turned into a "Nft Min" label and
        // matched against the spinner entries. For example, 170 cm is 5.577 ft: the whole part is
        // 5, and 0.577 × 12 = 6.93 in, whose fraction is at least 0.5, so it rounds to 7 and the
        // label is "5ft 7in". A label with no matching entry leaves the current selection
        // unchanged.
        float height = AppPreference.getFloat("heightInCm",context);
        if(height != 0){

            float heightInFt = (float) (AppPreference.getFloat("heightInCm", context) * 0.0328084);
            int wholeNumberHeightInFt = (int) heightInFt;
            float decimalHeightInFt = heightInFt - wholeNumberHeightInFt;
            float heightInInches = decimalHeightInFt * 12;
            int wholeNumberHeightInInches = (int) heightInInches;
            float decimalNumberHeightInInches = heightInInches - wholeNumberHeightInInches;

            if (decimalNumberHeightInInches >= 0.5) {
                wholeNumberHeightInInches += 1;  // Round up to the nearest whole number
            }
            String foot;
            // If the inch part is zero after truncation and rounding, the label is feet only, such
            // as "6ft", matching the spinner's whole-foot entries.
            if(heightInInches > 0 &&  wholeNumberHeightInInches>0 ) {
                foot = wholeNumberHeightInFt + "ft" + " " + wholeNumberHeightInInches + "in";
            }
            else{
                foot = wholeNumberHeightInFt + "ft";
            }
            for (int i = 0; i < heightArray.length; i++) {

                if (foot.equalsIgnoreCase(heightArray[i])) {
                    spinnerHeight.setSelection(i);
                    break;
                }
            }
        }
        else {
            // Without a centimetre value, the "feet.inches" string written by onItemSelected is
            // used. Traces: "5.10" gives an inch part of "10", which is kept whole, so the label
            // is "5ft 10in". "5.7" gives "5ft 7in". "5.0" gives "5ft". A value with no decimal
            // point, such as "5", is first turned into "5.0" through Float.parseFloat.
            pref = AppPreference.getString("height", context);
            if (pref != null && !pref.equals("null") && !pref.equals("")) {
                String height1 = pref.trim().matches("\\d+\\.\\d+") ? pref.trim() : String.valueOf(Float.parseFloat(pref));
                String[] value = height1.split("\\.");
                String foot;
                if (value[1] != null && value[1].length() >= 2) {
                    String inch = value[1].substring(0, 2);
                    // A two-character inch part ending in zero is cut to its first digit, except
                    // "10", so "50" becomes "5in" while "10" stays "10in".
                    if (inch.trim().charAt(1) == '0' && !inch.equals("10")) {
                        foot = value[0] + "ft" + " " + inch.trim().charAt(0) + "in";
                    } else {
                        foot = value[0] + "ft" + " " + inch + "in";
                    }
                } else if (!value[1].equals("0")) {
                    foot = value[0] + "ft" + " " + value[1] + "in";
                } else {
                    foot = value[0] + "ft";
                }
                for (int i = 0; i < heightArray.length; i++) {

                    if (foot.equalsIgnoreCase(heightArray[i])) {
                        spinnerHeight.setSelection(i);
                        break;
                    }
                }
            } else {
                // The saved spinner index is the last fallback. A value of -1 selects index 12
                // instead.
                if (AppPreference.getInt("spinner_height", context) != -1) {
                    spinnerHeight.setSelection(AppPreference.getInt("spinner_height", context));
                } else {
                    spinnerHeight.setSelection(12);
                }
            }
        }

        pref = AppPreference.getString("weight", context);
        // A stored weight is shown, but only free users may edit it. With no stored weight, the
        // field is always editable.
        if (pref != null && !pref.equals("null") && !pref.equals("")){
            edtWeight.setText(pref);
            edtWeight.setEnabled(Utility.isForFreeUser());
        }else{
            edtWeight.setEnabled(true);
        }

        // Returning false leaves the IME's default "done" handling in place. This listener only
        // flags the weight as changed.
        edtWeight.setOnEditorActionListener((textView, i, keyEvent) -> {
                if(i == EditorInfo.IME_ACTION_DONE){
                    isHeightWeightChange = true;
                }
                return false;
        });

        // The back arrow is visible only on page two. Tapping it restores page one's title and
        // button text and clears profileScreenCompleted.
        imv_back.setOnClickListener(v -> {
            imv_back.setVisibility(View.INVISIBLE);
            profileScreenCompleted = false;
            secondProfilePage.setVisibility(View.GONE);
            firstProfilePage.setVisibility(View.VISIBLE);
            tvSignUpDone.setText(R.string.next_text);
            profileTitleTxt.setText(R.string.profile_title);
        });

        // The system back button does the same as the arrow while page two is showing. On page one
        // it finishes the whole activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if(imv_back.getVisibility() == View.VISIBLE) {
                    imv_back.setVisibility(View.INVISIBLE);
                    profileScreenCompleted = false;
                    secondProfilePage.setVisibility(View.GONE);
                    firstProfilePage.setVisibility(View.VISIBLE);
                    tvSignUpDone.setText(R.string.next_text);
                    profileTitleTxt.setText(R.string.profile_title);
                }else{
                    requireActivity().finish();
                }
            }
        };
        // Registering with the view lifecycle owner removes the callback when this view is
        // destroyed, so it does not outlive the fragment view.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                callback
        );

        // The button runs page-one validation and save while profileScreenCompleted is false, and
        // page-two height and weight submission once it is true.
        tvSignUpDone.setOnClickListener(v -> {
            Utility.hideKeyboard(getActivity());
            if (!profileScreenCompleted) {
                // The first-time event fires only once, because the flag it reads is persisted as
                // true right away.
                if(!isFirstTimeUser){
                    AppPreference.putBoolean("firsttimeuser", true, context);
                    Utility.postEventTracker("profile_page_done_first", "CLICK", context);
                }
                // For paid users the age string is the full date-picker text, a formatted date
                // followed by the age in parentheses. The date branch below splits that text
                // again.
                String age;
                if(Utility.isForFreeUser()){
                    age = ageEditText.getText().toString();
                }else{
                    age = dobDetails.getText().toString();
                }
                boolean isLanguageSelected = false;
                for(int i=0;i<languageList.size();i++){
                    if(languageList.get(i).isSelected){
                        isLanguageSelected = true;
                        break;
                    }
                }
                String name = edtFirstName.getText().toString();
                String location = edtLocation.getText().toString();

                // Checks run in a fixed order: name, location, gender, age present, age of at
                // least 15 for free users, then at least one language. Only the first failure is
                // reported.
                if (!name.equals("") && name.trim().length() != 0){
                    if (!location.equals("") && location.trim().length() != 0) {

                        if (gender.isEmpty()) {
                            Toast.makeText(context, R.string.select_gender, Toast.LENGTH_LONG).show();
                        } else if (age.isEmpty()) {
                            Toast.makeText(context, R.string.select_dob, Toast.LENGTH_LONG).show();
                        }else if (Utility.isForFreeUser() && (Integer.parseInt(age) < 15)) {
                            Toast.makeText(context, R.string.age_range, Toast.LENGTH_LONG).show();
                        } else if(!isLanguageSelected){
                            Toast.makeText(context, R.string.select_language, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                Utility.postEventTracker("profile_page_first_done", "CLICK", context);
                                AppPreference.putString("gender", gender, context);
                                String name1 = edtFirstName.getText().toString();
                                AppPreference.putString("first_name", name1, context);
                                String location1 = edtLocation.getText().toString();
                                AppPreference.putString("location", location1, context);
                                Date date = null;
                                // a failing date conversion also skips the profile event below
                                try {
                                    // An age that differs from savedAge becomes a birth date that
                                    // many years and one more day before now. For example, an age
                                    // of 30 yields a date 30 years and one day back.
                                    if(Utility.isForFreeUser()){
                                        int ageInput = Integer.parseInt(age);
                                        // An unchanged age leaves date null, so the stored "dob"
                                        // is kept as it is and the event below carries no dob
                                        // field.
                                        if(savedAge != ageInput){
                                            Calendar c = Calendar.getInstance();
                                            c.add(Calendar.YEAR, -(ageInput));
                                            c.add(Calendar.DAY_OF_YEAR, -1);
                                            c.add(Calendar.HOUR_OF_DAY, 0);
                                            c.add(Calendar.MINUTE, 0);
                                            c.add(Calendar.SECOND, 0);
                                            c.add(Calendar.MILLISECOND, 0);
                                            date = c.getTime();
                                        }
                                    }else{
                                        // Everything from "(" onward is the age suffix that
                                        // setCalendarDate appends, so only the part before it is
                                        // parsed as the date.
                                        String[] arry = age.split("\\(");
                                        String myDate = arry[0];
                                        date = formatter.parse(myDate.trim());
                                    }
                                    if (date != null) {
                                        AppPreference.putString("dob", dateFormat.format(date), context);
                                    }
                                    // The profile event includes gender and adds dob, disease,
                                    // name and location only when present. disease is the
                                    // comma-joined label text shown on screen.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("gender", gender);
                                    if (date != null) {
                                        String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime()).format(date);
                                        jsonObject.put("dob", formattedDate);
                                    }
                                    String disease = diseaseView.getText().toString();
                                    if (!disease.isEmpty()) {
                                        jsonObject.put("disease", disease);
                                    }
                                    if (!name1.isEmpty()) {
                                        jsonObject.put("name", name1);
                                    }
                                    if (!location1.isEmpty()) {
                                        jsonObject.put("location", location1);
                                    }
                                    Utility.postNotifyVisitorEvents(context, "profile_filled", jsonObject, "10", "1");
                                    Utility.postBranchIoEvents(context, "profile_filled", "name", name1);

                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    ex.printStackTrace();
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            // Page one syncs without navigating (false), then flips the layout to
                            // page two and marks it active.
                            postSignUpTimeData(false);
                            imv_back.setVisibility(View.VISIBLE);
                            profileScreenCompleted = true;
                            firstProfilePage.setVisibility(View.GONE);
                            secondProfilePage.setVisibility(View.VISIBLE);
                            // This runs after the preferences above are written, so the attributes
                            // pick up the new gender and birth date.
                            setBMIAgeNVAttribute();
                            updateViewsLan(selectedLocaleStr, context);
                        }
                    } else {
                        Toast.makeText(context, "Location is required", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Name is required", Toast.LENGTH_SHORT).show();
                }
            } else {
                try{
                    String userStatus = AppPreference.getString("USER_STATUS", context);
                    Utility.setFirebaseProperties(getActivity(), "SIGN_UP", userStatus, "SIGNUPDONE", "NEW_USER");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // Page two relies on the spinner label. Any label other than the "Select"
                // placeholder counts as a chosen height.
                String heightval = spinnerHeight.getSelectedItem().toString();
                String txtWeight = edtWeight.getText().toString();
                float fltWeight = 0;
                if(!txtWeight.equals("")) {
                    // A lone "." is treated as 0.0 so that Float.parseFloat does not throw. The
                    // value then fails the range check below.
                    if(txtWeight.equals("."))
                        txtWeight = "0.0";
                    fltWeight = Float.parseFloat(txtWeight);
                }

                if (!heightval.equals("") && !heightval.equals("Select")) {
                    if(!txtWeight.equals("") && txtWeight.trim().length() != 0) {
                        // Accepted weights are 30 to 220 inclusive. For example, 29.9 and 220.1
                        // show the range message, while 30 passes.
                        if (fltWeight < 30 || fltWeight > 220) {
                            Toast.makeText(context, getLocaleString(R.string.weight_range), Toast.LENGTH_SHORT).show();
                        } else {
                            if(isHeightWeightChange) {
                                isHeightWeightChange = false;
                                Utility.postEventTracker("bmi_profile_change", "CLICK", context);
                            }
                            // The weight is stored as the raw field text, which calculateBmi later
                            // parses again.
                            AppPreference.putString("weight", edtWeight.getText().toString(), context);
                            imv_back.setVisibility(View.VISIBLE);
                            profileScreenCompleted = false;
                            Utility.postEventTracker("profile_page_done", "CLICK", context);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // "#.#" with US symbols rounds to one decimal and always uses '.',
                                // so Double.parseDouble reads it in any device locale. For
                                // example, 170.18 cm is sent as 170.2.
                                DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                                jsonObject.put("height", Double.parseDouble(df.format(AppPreference.getFloat("heightInCm", context).floatValue())));
                                jsonObject.put("weight", Double.parseDouble(df.format(fltWeight)));
                                jsonObject.put("bmi", Double.parseDouble(df.format(calculateBmi())));
                                Utility.postNotifyVisitorEvents(context, "profile_filled", jsonObject, "10", "1");
                                // The Singular event name depends on whether the user is on the
                                // free path.
                                if (Utility.isForFreeUser()) {
                                    Singular.event("trial_profile_filled");
                                } else {
                                    Singular.event("paid_profile_filled");
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            // Unlike page one, this call marks the wizard complete and leads to
                            // navigation, either after the sync or right away when offline.
                            postSignUpTimeData(true);
                        }
                    }else{
                        Toast.makeText(context, getLocaleString(R.string.weight_required), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, getLocaleString(R.string.height_required), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The condition grid and the language grid share one dialog builder. The flag selects
        // three columns and the "None" exclusivity for conditions.
        diseaseView.setOnClickListener(v -> createItemAlert(diseaseList,true));

        selectLanguageTextView.setOnClickListener(v -> createItemAlert(languageList,false));

        // When returning from the BMI screen, the view opens directly on page two with its
        // localized texts.
        if(isBackFromBmi){
            secondProfilePage.setVisibility(View.VISIBLE);
            imv_back.setVisibility(View.VISIBLE);
            firstProfilePage.setVisibility(View.GONE);
            profileScreenCompleted = true;
            updateViewsLan(selectedLocaleStr, context);
        }

        return view;
    }

    /**
     * Replaces wizards_container with the next wizard screen and adds the change to the back
     * stack. Free users get WelcomeBmiFragment. For other users, when the activity is present, the
     * nested check decides between WelcomeBmiFragment and FragmentFreeTrialWelcome.
     */
    public final void launchFragments() {
        FragmentActivity activity = getActivity();
        if(Utility.isForFreeUser()){
            try {
                WelcomeBmiFragment weclomeBmiFragment = new WelcomeBmiFragment();
                // commitAllowingStateLoss lets this run even after the activity has saved its
                // state, for example when reached from onPostExecute. The cost is that the
                // transaction may not survive a state restore.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, weclomeBmiFragment, "welcomeBmi")
                        .addToBackStack(null).commitAllowingStateLoss();
            }catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }else{
            if(activity != null) {
                if (AppPreference.getInt("wizard_no_fromm_server", activity) != 0 && Utility.isForFreeUser()) {
                    WelcomeBmiFragment weclomeBmiFragment = new WelcomeBmiFragment();
                    try {
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, weclomeBmiFragment, "welcomeBmi")
                                .addToBackStack(null).commitAllowingStateLoss();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                } else {
                    FragmentFreeTrialWelcome freeTrialFragment = new FragmentFreeTrialWelcome();
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, freeTrialFragment, "wizardWeclome")
                            .addToBackStack(null).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Called by LocationFragment with the chosen city, which fills the read-only location field.
     */
    @Override
    public void onCitySelected(String cityName) {
        edtLocation.setText(cityName);
    }

    /**
     * Wraps the height labels in an adapter that restyles the views it inflates. The closed
     * spinner shows 18sp half_black text. Each dropdown row gets a white background, black text,
     * and left, vertically centred alignment.
     */
    public final ArrayAdapter<String> customizeSpinner(String[] heightArray) {

        return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, heightArray) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(18);
                tv.setTextColor(getResources().getColorStateList(R.color.half_black));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                view.setBackgroundColor(0xFFFFFFFF);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColorStateList(R.color.Black));
                tv.setTextSize(18);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                return view;
            }
        };
    }

    /**
     * Turns the chosen label into both stored height forms. "5ft 10in" splits into "5ft" and
     * "10in": the foot value is "5", and because the inch part is four characters long it takes
     * "10". That gives 5 × 30.48 + 10 × 2.54 = 177.8 cm and the stored height "5.10". "5ft 7in"
     * gives 152.4 + 17.78 = 170.18 cm and "5.7". "6ft" gives 182.88 cm and "6.0". A label
     * containing "S" stores nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

        try {
            Spinner spinner = (Spinner) parent;
            // Recolours the text of the closed spinner, which is child 0, to black whenever a
            // selection lands.
            if (parent.getChildAt(0) != null)
                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);

            if (spinner == spinnerHeight) {
                pageValueCheck = pageValueCheck + 1;
                if (pageValueCheck > 1){
                    isHeightWeightChange = true;
                }
                // The index is saved before parsing, so it is kept even when the label parse below
                // throws into the catch.
                AppPreference.putInt("spinner_height", pos,context);
                String selectedHeight = spinner.getSelectedItem().toString();
                if (selectedHeight.contains(" ")) {
                    String[] units = selectedHeight.split(" ");
                    // Only the first character of the label is used as feet, so this parsing
                    // expects single-digit foot values.
                    String foot = String.valueOf(units[0].charAt(0));
                    String inch;
                    if (units[1].length() == 4) {
                        inch = units[1].substring(0, 2);
                    } else {
                        inch = String.valueOf(units[1].charAt(0));
                    }
                    float heightInCms = (float) (Float.parseFloat(foot) * 30.48) + (float) (Float.parseFloat(inch) * 2.54);
                    AppPreference.putString("height", foot + "." + inch, context);
                    AppPreference.putFloat("heightInCm", heightInCms,context);
                } else if (!selectedHeight.contains("S")) {
                    String foot = String.valueOf(selectedHeight.charAt(0));
                    AppPreference.putString("height", foot + ".0", context);
                    float heightInCms = (float) (Float.parseFloat(foot) * 30.48) + (float) (Float.parseFloat("0") * 2.54);
                    AppPreference.putFloat("heightInCm",heightInCms,context);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Closing the progress dialog here keeps it from staying attached to the window after the
        // view is gone.
        super.onDestroyView();
        dismisDialog();
    }
    public final void dismisDialog() {
        if(pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        isHeightWeightChange = false;
    }

    /**
     * Caches the label view of a recycled grid cell so that getView avoids repeated findViewById
     * calls.
     */
    public static class ViewHolder{
        public TextView diseaseItemView;

        private ViewHolder() {}
    }
    /**
     * One selectable grid entry. itemName is the English key that is stored and matched.
     * itemNameHi is shown when the locale is Hindi. isSelected is changed in place by the grid and
     * read by the save paths.
     */
    public static class Item {
        public final String itemName;
        public final String itemNameHi;
        public boolean isSelected;

        public Item(String itemName, String itemNameHi, boolean isSelected) {
            this.itemName = itemName;
            this.itemNameHi = itemNameHi;
            this.isSelected = isSelected;
        }
    }
    /**
     * Works on the same list instance it is given, so taps change diseaseList or languageList
     * directly. The Done handler in createItemAlert reads those changes without any copying.
     */
    public class GridViewAdapter extends ArrayAdapter<Item> {

        public final ArrayList<Item> itemList;
        public final boolean isFromDisease;

        public GridViewAdapter(Context context, ArrayList<Item> strings , boolean isFromDisease) {
            super(context, 0 , strings);
            this.itemList = strings;
            this.isFromDisease = isFromDisease;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new cell is inflated only when there is no recycled view. Otherwise the cached
            // holder is reused, and the text, background, tag and click listener are all reset
            // below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.disease_list_view, parent, false);
                holder = new ViewHolder();
                holder.diseaseItemView = convertView.findViewById(R.id.disease_text_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final Item diseaseItem = getItem(position);
                String diseaseName = diseaseItem.itemName;
                if ("Hindi".equalsIgnoreCase(selectedLocaleStr)) {
                    holder.diseaseItemView.setText(diseaseItem.itemNameHi);
                } else {
                    holder.diseaseItemView.setText(diseaseName);
                }
                 if(diseaseItem.isSelected){
                     holder.diseaseItemView.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
                 }else{
                     holder.diseaseItemView.setBackground(getResources().getDrawable(R.drawable.rounded_border));
                 }
                // The position is stored on the label so that the shared click listener knows
                // which item was tapped in a recycled cell.
                holder.diseaseItemView.setTag(position);
                holder.diseaseItemView.setOnClickListener(view -> {
                    int selctedPos = (int) view.getTag();
                    // The tap reads the current state from the background. If it matches the plain
                    // rounded_border drawable, the item becomes selected. Any other background
                    // deselects it.
                    if(Objects.equals(view.getBackground().getConstantState(), context.getResources().getDrawable(R.drawable.rounded_border).getConstantState())){
                        view.setBackground(getResources().getDrawable(R.drawable.rounded_border_light_orange));
                        itemList.get(selctedPos).isSelected = true;
                        // In the condition grid, selecting the last item ("None") clears every
                        // other item, and selecting any other item clears "None". For example,
                        // with Thyroid selected, tapping None leaves only None selected. The
                        // language grid has no such rule.
                        if(isFromDisease) {
                            if (selctedPos == itemList.size() - 1) {
                                for (int i = 0; i < itemList.size() - 1; i++) {
                                    itemList.get(i).isSelected = false;
                                }
                            } else {
                                itemList.get(itemList.size() - 1).isSelected = false;
                            }
                        }
                        // A full refresh is needed because other items' flags may have changed,
                        // and their cells must redraw to match.
                        notifyDataSetChanged();
                    }else{
                        view.setBackground(getResources().getDrawable(R.drawable.rounded_border));
                        itemList.get(selctedPos).isSelected = false;
                        notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Shows the grid in a dialog. On Done, the selected item names are gathered in list order, the
     * dialog is closed, and the result goes to saveSelectedDisease for conditions or to
     * showSavedItems and saveLanguage for languages.
     */
    public final void createItemAlert(ArrayList<Item> list,boolean isFromDisease) {

        Dialog diseaseDlg = new Dialog(requireContext());
        diseaseDlg.setContentView(R.layout.grid_view_layout);
        if (diseaseDlg.getWindow() != null)
            diseaseDlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        GridView gridView = diseaseDlg.findViewById(R.id.grid_view);
        gridView.setNumColumns(isFromDisease?3:2);
        GridViewAdapter gridViewAdapter = new GridViewAdapter(context, list,isFromDisease);
        gridView.setAdapter(gridViewAdapter);
        TextView done = diseaseDlg.findViewById(R.id.done);
        ArrayList<String> list1 = new ArrayList<>();

        done.setOnClickListener(v -> {

            for(int i=0;i<list.size();i++){
                Item diseaseItem = list.get(i);
                if(diseaseItem.isSelected){
                    // A Branch and a Singular event are sent for each selected condition,
                    // including "None", before the "None" check below.
                    if(isFromDisease) {
                        Utility.postBranchIoEvents(context, Utility.isForFreeUser() ? "trial_disease_filled" : "paid_disease_filled", "diseaseName", diseaseItem.itemName);
                        Singular.event(Utility.isForFreeUser() ? "trial_disease_filled" : "paid_disease_filled", "diseaseName", diseaseItem.itemName);
                    }
                    // A selected "None" empties the collected names and stops the scan, so the
                    // condition list saved is empty.
                    if(diseaseItem.itemName.equals("None")){
                        list1.clear();
                        break;
                    }
                    list1.add(diseaseItem.itemName);
                }
            }
            diseaseDlg.dismiss();
            if(isFromDisease){
                // A condition change marks both the condition and goal answers as changed in
                // preferences, before the merge runs against the diseaseArr loaded at view
                // creation.
                AppPreference.putBoolean("isDiseaseChanged",true,context);
                AppPreference.putBoolean("isGoalChanged",true,context);
                saveSelectedDisease(list1, diseaseArr);
            }else{
                showSavedItems(list, selectLanguageTextView);
                saveLanguage(list);
            }
        });
        diseaseDlg.show();
    }

    /**
     * Merges the chosen names into the stored condition array. A stored entry is dropped only when
     * its name is in profileDisease or the grid and was not chosen. Other stored names are
     * kept. Chosen names not yet present are appended, except "None". Example: choosing [Thyroid]
     * with stored [PCOD, Cancer] gives [Thyroid].
     */
    public final void saveSelectedDisease(List<String> list , JSONArray diseaseArr) {
        int i, j ;
        try {
            if (list != null) {
                // temp_list collects the names to remove. It holds the unchosen profileDisease
                // names, "None", and every unchosen grid name.
                List<String> temp_list = new ArrayList<>();
                boolean flag;
                for (i = 0; i < profileDisease.size(); i++) {
                    flag = false;
                    for (j = 0; j < list.size(); j++) {
                        if (profileDisease.get(i).equalsIgnoreCase(list.get(j))) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag)
                        temp_list.add(profileDisease.get(i));
                }
                // "None" is added every time, so any stored entry named "None" is always dropped.
                temp_list.add("None");
                for (Item item : diseaseList) {
                    if (!list.contains(item.itemName))
                        temp_list.add(item.itemName);
                }
                JSONArray arrNew = null, arrTemp = null;
                if (diseaseArr != null && diseaseArr.length() > 0) {
                    arrTemp = new JSONArray();
                    for (i = 0; i < diseaseArr.length(); i++) {
                        JSONObject disease = (JSONObject) diseaseArr.get(i);
                        String diseaseName = disease.optString("name");
                        flag = false;
                        // An entry with an empty name never matches temp_list, so it is always
                        // kept.
                        if(!diseaseName.isEmpty()){
                            for (j = 0; j < temp_list.size(); j++) {
                                if (diseaseName.equalsIgnoreCase(temp_list.get(j))){
                                    flag = true;
                                }
                            }
                        }

                        if (!flag) {
                            arrTemp.put(disease);
                        }
                    }
                }
                // With no prior stored array, or an empty one, the merge starts from a new empty
                // array.
                if (arrTemp == null) {
                    arrNew = new JSONArray();
                } else {
                    arrNew = arrTemp;
                }
                // Chosen names are compared case-insensitively with the kept entries, so a name
                // that is already stored is not added a second time.
                for (i = 0; i < list.size(); i++) {
                    flag = false;
                    try {
                        for (j = 0; j < arrNew.length(); j++) {
                            JSONObject obj = arrNew.getJSONObject(j);
                            if (list.get(i).equalsIgnoreCase(obj.optString("name")))
                                flag = true;
                        }
                        if (!flag) {
                            String name = list.get(i);
                            if (!"None".equalsIgnoreCase(name)) {
                                JSONObject disease = new JSONObject();
                                disease.put("name", name);
                                arrNew.put(disease);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // An empty choice stores an empty string rather than "[]". getSelectedDisease
                // skips empty strings on the next load.
                if (list.size() > 0) {
                    AppPreference.putString("medicalMainCondition", arrNew.toString(), context);
                } else {
                    AppPreference.putString("medicalMainCondition", "", context);
                }
                // The label is rebuilt from diseaseList flags, which the grid has already updated,
                // not from the merged JSON.
                showSavedItems(diseaseList, diseaseView);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Joins the selected items' labels with ", " and then removes the trailing separator. For
     * example, Thyroid and PCOD selected give "Thyroid, PCOD". With nothing selected, the text is
     * set to "". Labels use itemNameHi when the locale is Hindi.
     */
    public final void showSavedItems(ArrayList<Item> list, TextView textView) {

        StringBuilder itemAppended = new StringBuilder();
        try{
            for(int i=0;i<list.size();i++){
                Item item = list.get(i);
                if(item.isSelected){
                    if("Hindi".equalsIgnoreCase(selectedLocaleStr)){
                        itemAppended.append(item.itemNameHi);
                    }else{
                        itemAppended.append(item.itemName);
                    }
                    itemAppended.append(", ");
                }
            }
            textView.setTextColor(Color.BLACK);
            textView.setText(itemAppended.length() > 0 ?
                    itemAppended.substring(0, itemAppended.length() - 2) : "");
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sends a signup event to the inherited tracker, labelled with the session email, then starts
     * or reuses the SyncWizard upload. With isFromSecondPage it also records wizard completion and
     * arranges navigation to the next screen, either after the sync or right away when offline.
     */
    public final void postSignUpTimeData(boolean isFromSecondPage) {
        try{
            tracker.send(new HitBuilders.EventBuilder().setCategory("Signup").setAction("User signup Success").
                    setLabel((String) session.getUserDetails().get("email")).build());
            if(isFromSecondPage){
                AppPreference.putInt("wizard_completed", 1, context);
                // The pending-send marker copies 7 only when the server wizard number is exactly
                // 7. Every other value records 1.
                if(AppPreference.getInt("wizard_no_fromm_server",context) != 7){
                    AppPreference.putInt("wizard_completed_to_be_sent", 1, context);
                }else {
                    AppPreference.putInt("wizard_completed_to_be_sent", 7, context);
                }
            }
            // A started task is reused while one exists. onPostExecute clears it, so the next call
            // builds a fresh one; an AsyncTask can execute only once.
            if(wizard == null || wizard.getStatus() == AsyncTask.Status.PENDING) {
                Log.d("SyncWizard ", "SyncWizard was null");
                wizard = new SyncWizard(isFromSecondPage);
            }
            // When offline, "sync_wizard" is set so that the upload can happen later, and
            // second-page navigation happens at once instead of waiting for onPostExecute.
            if(!Utility.isOffline(context)) {
                if(wizard.getStatus() != AsyncTask.Status.RUNNING) {
                    Log.d("SyncWizard ", "SyncWizard");
                    wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }else {
                AppPreference.putBoolean("sync_wizard", true, context);
                if(!(isSignupUser && Utility.isForFreeUser()) && isFromSecondPage){
                     launchFragments();
                }
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        // Free users who are new signups go to WelcomeBmiFragment here, with isFromSignup,
        // whatever the sync state. That is why SyncWizard and the offline branch skip
        // launchFragments for them.
        if(Utility.isForFreeUser() && isSignupUser && isFromSecondPage) {
            try {
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    Fragment fragment = new WelcomeBmiFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromSignup", isSignupUser);
                    fragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.wizards_container, fragment, "welcomeBmi")
                            .addToBackStack(null).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup toolBar = ((WizardActivity)getActivity()).getToolBar();
        if(toolBar != null){
            toolBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewGroup toolBar = ((WizardActivity)getActivity()).getToolBar();
        if(toolBar != null){
            View view = getActivity().getLayoutInflater().inflate(R.layout.toolbar_custom_view_layout, null);
            toolBar.removeAllViews();
            toolBar.addView(view);
        }
    }
    /**
     * Uploads wizard answers off the main thread while the progress dialog is shown. After a
     * page-two submit it also refreshes client data and continues the navigation.
     */
    public class SyncWizard extends AsyncTask<Void, Void , Void> {

        public boolean isFromSecondPage;

        public SyncWizard(boolean isFromSecondPage) {
            super();
            this.isFromSecondPage = isFromSecondPage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the background work, so the blocking
            // dialog appears before any network call.
            if(pd != null)
                pd.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            Utility.syncWizardAnswers(context);
            if(isFromSecondPage){
                // Client data is fetched only after a page-two submit, using the session's client
                // id.
                Utility.getClientDataFromServer(context , session.getClientId(), true, false);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismisDialog();
            // Clearing the field lets the next postSignUpTimeData build a new task, since this one
            // cannot run again.
            wizard = null;
            if(isFromSecondPage){
                // Free users on the page-two path trigger MainController action 157, with a
                // UIHandler as the callback.
                if(Utility.isForFreeUser())
                    MainController.getMainController().processAction(157,new UIHandler(),null);

                if(!(isSignupUser && Utility.isForFreeUser())){
                    launchFragments();
                }
            }
        }
    }

    /**
     * Receives replies for the MainController call in onPostExecute. It is created there on the
     * main thread, so it is bound to the main looper. handleMessage ignores every message.
     */
    public class UIHandler extends Handler {

        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Fills the age input from the stored "dob" in dd-MM-yyyy form. Free users see only the
     * whole-year age, which is also kept in savedAge. Others see the date in formatter form
     * followed by "(N years)". A missing or unparseable value leaves both widgets empty.
     */
    public final void setDOB() {

        String pref = AppPreference.getString("dob",context);
        if (pref != null && !pref.equals("null") && !pref.equals("")) {
            Date date = null;
            try {
                date = dateFormat.parse(pref);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            if (date != null) {
                if(Utility.isForFreeUser()){
                    int age = Utility.getAge(date);
                    savedAge = age;
                    ageEditText.setText(String.valueOf(age));
                }else {
                    String age = formatter.format(date) + " (" + Utility.getAge(date) + " years)";
                    dobDetails.setText(age);
                }
            }
        }
    }

    /**
     * Opens a date picker seeded from the text already in the given view. Text that fails to parse
     * seeds today's date. Empty text seeds the date 25 years before today. A picked date is
     * written back as the formatted date plus "(N years)".
     */
    public final void setCalendarDate(TextView view, String title) {

        if(view != null){
            int mYear, mMonth, mDay;
            Calendar calendar = Calendar.getInstance();
            String dobStr = view.getText() != null? view.getText().toString() : "";
            if(!dobStr.isEmpty()) {
                try {
                    String[] arry = dobStr.split("\\(");
                    String myDate = arry[0];
                    Date date = formatter.parse(myDate.trim());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    mYear = calendar.get(Calendar.YEAR);
                    mMonth = calendar.get(Calendar.MONTH);
                    mDay = calendar.get(Calendar.DAY_OF_MONTH);
                }
            }else{
                mYear = calendar.get(Calendar.YEAR) - 25;
                mMonth = calendar.get(Calendar.MONTH);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // This changes the process-wide default locale to English, which affects any later
            // code that reads the default locale. dateFormat is unaffected because it was built
            // earlier.
            Locale.setDefault(Locale.ENGLISH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                    (v, year, month, day) -> {
                        // DatePicker months are zero-based, so 1 is added. Day 5 of month index 2
                        // becomes "5-3-" plus the year, and dateFormat parses the single-digit day
                        // and month.
                        String sdob = day + "-"
                                + (month + 1) + "-" + year;
                        try {
                            Date dateObj = dateFormat.parse(sdob);
                            if (dateObj != null) {
                                String modiifiedDob = formatter.format(dateObj) + " (" + Utility.getAge(dateObj) + " years)";
                                view.setText(modiifiedDob);
                            }
                        } catch (ParseException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }, mYear, mMonth, mDay);

            // The picker cannot go past the current moment, so no future birth date can be chosen.
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            datePickerDialog.setTitle(title);
            datePickerDialog.show();
        }
    }

    /**
     * Computes BMI from the stored weight in kg and the "feet.inches" height string. Weight 70
     * with height "5.7" gives 5 × 0.3048 + 7 × 0.0254 = 1.7018 m, and 70 / 1.7018² ≈ 24.17. The
     * part after the dot counts whole inches, so "5.10" means 10 inches. A missing value, a zero
     * value or a parse failure returns 0.
     */
    public final float calculateBmi() {
        float bmi = 0;
        try {
            String weight = AppPreference.getString("weight",context);
            if (weight != null && !weight.isEmpty()  && !weight.equals("null")) {
                float weightInKg = 0;
                if(weight.equals("."))
                    weight = "0.0";
                weightInKg = Float.parseFloat(weight);
                if (weightInKg > 0) {
                    String height = AppPreference.getString("height",context);
                    if (height != null && !height.isEmpty()  && !height.equals("null")) {
                        String[] heightList = height.split("\\.");
                        // heightList[1] must exist, which holds for every height string written by
                        // onItemSelected, since all of them contain a dot.
                        float heightInMeter = (float) (Float.parseFloat(heightList[0]) * 0.3048) +
                                (float) (Float.parseFloat(heightList[1]) * 0.0254);
                        if (heightInMeter > 0)
                            bmi = weightInKg / (heightInMeter * heightInMeter);
                    }
                }
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
        return bmi;
    }

    /**
     * Reduces the conditions from Utility.getDisease to a comma-joined tag string. Any name
     * containing "diabetes" becomes "diabetes". Names containing thyroid, pcod or pcos are added
     * in lower case. Other names are skipped. For example, Type 2 Diabetes, PCOD and Knee Pain
     * give "diabetes,pcod".
     */
    public final String getAllDisease(){
        StringBuilder diseaseVal = new StringBuilder();
        List<String> diseases = Utility.getDisease();
        if(!diseases.isEmpty()){
            for (String disease : diseases){
                String diseaseValLower = disease.toLowerCase();
                if (disease.toLowerCase().contains("diabetes")){
                    if (diseaseVal.length() > 0)
                        diseaseVal.append(",");
                    diseaseVal.append("diabetes");
                }
                if (disease.toLowerCase().contains("thyroid")){
                    if (diseaseVal.length() > 0)
                        diseaseVal.append(",");
                    diseaseVal.append(diseaseValLower);
                }
                if (disease.toLowerCase().contains("pcod") || disease.toLowerCase().contains("pcos")){
                    if (diseaseVal.length() > 0)
                        diseaseVal.append(",");
                    diseaseVal.append(diseaseValLower);
                }
            }
        }
        return diseaseVal.toString();
    }

    /**
     * Collects age from the stored birth date, BMI rounded to one decimal when positive, the
     * condition tags and gender, and passes them to Utility.addOrUpdateNVAttributes. A stored
     * "dob" that fails to parse throws into the catch, so nothing is sent.
     */
    public final void setBMIAgeNVAttribute(){
        try {
            JSONObject obj = new JSONObject();
            String dob = AppPreference.getString("dob", context);
            if(dob != null && !dob.isEmpty()){
                int age = Utility.getAge(dateFormat.parse(dob));
                obj.put("age", age);
            }
            if(calculateBmi() > 0) {
                DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                obj.put("bmi", Double.parseDouble(df.format(calculateBmi())));
            }
            obj.put("diseases",getAllDisease());
            String gender = AppPreference.getString("gender",context);
            if (gender != null && !gender.equals("null") && !gender.equals("")){
                obj.put("gender", gender);
            }
            Utility.addOrUpdateNVAttributes(context, obj);
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Loads resources for "hi" when the locale name is Hindi and "en" otherwise, then sets the
     * page-two title, weight hint and feature texts. Free users also get the BMI-check button
     * label.
     */
    public final void updateViewsLan(String selectedLocaleStr, Context context) {
        try{
            Resources resource = LocaleHelper.setLocale(context, "Hindi".equalsIgnoreCase(selectedLocaleStr)? "hi":"en").getResources();
            profileTitleTxt.setText(resource.getString(R.string.help_us_to_calculate_bmi));
            edtWeight.setHint(resource.getString(R.string.weight_txt));
            aboutPossibleTextView.setText(resource.getString(R.string.about_possible));
            customizeTextView.setText(resource.getString(R.string.customize_weight_loss_program));
            successRateTextView.setText(resource.getString(R.string.over_98_per_success_rate));
            customerTextView.setText(resource.getString(R.string.fifty_thousand_happy_customer));
            superFoodTextView.setText(resource.getString(R.string.seventy_plus_super_food));
            winnerTextView.setText(resource.getString(R.string.winner_of_times_innovation_healthcare_award));
            if(Utility.isForFreeUser())
                tvSignUpDone.setText(resource.getString(R.string.check_my_bmi));
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Looks up a string in resources for the stored locale name, which is passed to LocaleHelper
     * without conversion.
     */
    public final String getLocaleString(int stringId){
        return LocaleHelper.setLocale(context, selectedLocaleStr).getResources().getString(stringId);
    }
    /**
     * Replaces the container's current fragment and adds the change to the back stack. If the
     * container is empty, it adds the fragment with no back-stack entry.
     */
    public final void startNewFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragmentNew = getActivity().getSupportFragmentManager().findFragmentById(R.id.wizards_container);
        if(fragmentNew != null) {
            transaction.replace(R.id.wizards_container, fragment, tag);
            transaction.addToBackStack(null);
        }else{
            transaction.add(R.id.wizards_container, fragment, tag);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("SignUpTimeFragment");
    }

    /**
     * Fills diseaseList with fixed English and Hindi label pairs, all unselected, ending with
     * "None". It then marks the ones found in the stored "medicalMainCondition" JSON array and
     * keeps that array in diseaseArr.
     */
    public final void getSelectedDisease(){

        diseaseList.add(new Item("Pre Diabetes","\u092a\u094d\u0930\u0940 \u0921\u093e\u092f\u092c\u093f\u091f\u0940\u095b",  false));
        diseaseList.add(new Item("Type 2 Diabetes","\u0921\u093e\u092f\u092c\u093f\u091f\u0940\u095b", false));
        diseaseList.add(new Item("Thyroid","\u0925\u093e\u0907\u0930\u093e\u0907\u0921", false));
        diseaseList.add(new Item("PCOD","\u092a\u0940\u0938\u0940\u0913\u0921\u0940", false));
        diseaseList.add(new Item("Hypertension","\u0939\u093e\u0907\u092a\u0930\u091f\u0947\u0902\u0936\u0928", false));
        diseaseList.add(new Item("Back Pain","\u092a\u0940\u0920 \u092e\u0947\u0902 \u0926\u0930\u094d\u0926", false));
        diseaseList.add(new Item("Knee Pain","\u0918\u0941\u091f\u0928\u094b\u0902 \u092e\u0947\u0902 \u0926\u0930\u094d\u0926", false));
        diseaseList.add(new Item("Elevated cholesterol","\u092c\u095d\u093e \u0939\u0941\u0906 \u0915\u094b\u0932\u0947\u0938\u094d\u091f\u094d\u0930\u094b\u0932", false));
        diseaseList.add(new Item("Liver Disease","\u0932\u093f\u0935\u0930 \u0915\u0940 \u092c\u0940\u092e\u093e\u0930\u0940", false));
        diseaseList.add(new Item("Kidney Disease","\u0926\u093f\u0932 \u0915\u0940 \u092c\u0940\u092e\u093e\u0930\u0940", false));
        diseaseList.add(new Item("Cancer","\u0915\u0948\u0928\u094d\u0938\u0930", false));
        diseaseList.add(new Item("IBS","\u0906\u0902\u0924 \u0915\u0940 \u092c\u0940\u092e\u093e\u0930\u0940", false));
        diseaseList.add(new Item("Acidity","\u090f\u0938\u093f\u0921\u093f\u091f\u0940", false));
        diseaseList.add(new Item("Chronic constipation","\u0915\u094d\u0930\u094b\u0928\u093f\u0915 \u0915\u092c\u094d\u091c", false));
        diseaseList.add(new Item("Depression","\u0921\u093f\u092a\u094d\u0930\u0947\u0936\u0928", false));
        diseaseList.add(new Item("Arthritis","\u0906\u0930\u094d\u0925\u094d\u0930\u093e\u0907\u091f\u093f\u0938", false));
        diseaseList.add(new Item("Menopause","\u092e\u0947\u0928\u094b\u092a\u0949\u091c", false));
        diseaseList.add(new Item("Spondylitis","\u0938\u094d\u092a\u0949\u0928\u094d\u0921\u093f\u0932\u093e\u0907\u091f\u093f\u0938", false));
        diseaseList.add(new Item("Migraines","\u092e\u093e\u0907\u0917\u094d\u0930\u0947\u0928", false));
        diseaseList.add(new Item("None","\u0915\u094b\u0908 \u092d\u0940 \u0928\u0939\u0940\u0902", false));

        String pref = AppPreference.getString("medicalMainCondition", context);
        if (pref != null && !pref.isEmpty()) {
            try {
                diseaseArr = new JSONArray(pref);
                if (diseaseArr.length() > 0) {
                    for (int i = 0; i < diseaseArr.length(); i++) {
                        JSONObject obj = (JSONObject) diseaseArr.get(i);
                        String diseaseName = obj.optString("name");
                        if(!diseaseName.isEmpty()) {
                            for (int j = 0; j < diseaseList.size(); j++) {
                                Item disease = diseaseList.get(j);
                                {
                                    // A stored "PCOS" is matched as "PCOD". Matching is a
                                    // case-sensitive "contains", so, for example, a stored
                                    // "Chronic Kidney Disease" would select the "Kidney Disease"
                                    // item.
                                    diseaseName = diseaseName.equalsIgnoreCase("PCOS") ? "PCOD" : diseaseName;
                                    if (diseaseName.contains(disease.itemName)) {
                                        disease.isSelected = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }
    /**
     * Fills languageList with fixed entries, all unselected. It then marks each name found in the
     * comma-separated "selectedLocaleWizard" preference, after trimming, using exact,
     * case-sensitive matches.
     */
    public final void getSelectedLanguage() {

        try {
            languageList.add(new Item("English","\u0905\u0902\u0917\u094d\u0930\u0947\u091c\u093c\u0940 (English)", false));
            languageList.add(new Item("Hindi" , "\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)", false));
            languageList.add(new Item("Marathi" , "\u092e\u0930\u093e\u0920\u0940 (Marathi)", false));
            languageList.add(new Item("Kannada" , "\u0915\u0928\u094d\u0928\u095c (Kannada)", false));
            languageList.add(new Item("Telugu" , "\u0924\u0947\u0932\u0941\u0917\u0941 (Telugu)", false));
            languageList.add(new Item("Tamil","\u0924\u092e\u093f\u0932 (Tamil)", false));
            languageList.add(new Item("Malayalam","\u092e\u0932\u092f\u093e\u0932\u092e (Malayalam)", false));
            languageList.add(new Item("Punjabi","\u092a\u0902\u091c\u093e\u092c\u0940 (Punjabi)", false));
            languageList.add(new Item("Gujarati","\u0917\u0941\u091c\u0930\u093e\u0924\u0940 (Gujarati)", false));
            languageList.add(new Item("Bengali","\u092c\u0902\u0917\u093e\u0932\u0940 (Bengali)", false));
            languageList.add(new Item("Urdu","\u0909\u0930\u094d\u0926\u0942 (Urdu)", false));

            String pref = AppPreference.getString("selectedLocaleWizard", context);
            if (pref != null &&  !pref.isEmpty()) {
                String[] items = pref.split(",");
                if(items.length > 0){
                    for(String item : items){
                        for(int i=0;i<languageList.size();i++){
                            if(languageList.get(i).itemName.equals(item.trim())){
                                languageList.get(i).isSelected = true;
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }
    /**
     * Saves the selected language names as a ", "-joined string and chooses the app locale from
     * them. "Hindi" wins if selected; otherwise "English" is used. For example, English and Hindi
     * selected store "English, Hindi" and set the locale to Hindi. Updating selectedLocaleStr
     * makes later labels switch right away.
     */
    public final void saveLanguage(ArrayList<Item> list){
        StringBuilder itemAppended = new StringBuilder();
        String mainLocale = "English";
        for(int i=0;i<list.size();i++){
            Item item = list.get(i);
            if(item.isSelected){
                itemAppended.append(item.itemName);
                itemAppended.append(", ");
                if("Hindi".equalsIgnoreCase(item.itemName)){
                    mainLocale = "Hindi";
                }
            }
        }
        AppPreference.putString("selectedLocaleWizard" , itemAppended.length() > 0 ?
                itemAppended.substring(0, itemAppended.length() - 2) : "" , context);
        AppPreference.putString("selectedLocale" , mainLocale, context);
        selectedLocaleStr = mainLocale;
    }
}
