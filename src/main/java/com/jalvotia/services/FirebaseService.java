/*
 * Turns incoming push data messages into system notifications and side actions. onMessageReceived
 * wraps the message data in a JSONObject and passes it to setNotification. That method hands
 * payloads marked with an nv_source extra to WelmeTixApi and sends everything else through
 * sendNotification. sendNotification resolves an action, may start background syncs, stores a
 * GCMNotification row, posts the notification and updates the open HomeActivity. A DEBUG action
 * instead routes the raw data map to debugQueryAndPref, which reports database and preference
 * contents, can edit preferences through setSharedPref and can upload the report with
 * submitDebugResult.
 */
package com.jalvotia.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.activities.BusAnyThread;
import com.jalvotia.activities.BusProvider;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.NotificationListner;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.HomeFragment;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

// The one service the host hands pushes and new tokens to; the token part is FirebaseIDService's
public class FirebaseService extends FirebaseIDService {

    /**
     * Looked up again in sendNotification for each message; the background notify thread reads
     * this field, not a local copy.
     */
    public NotificationManager mNotificationManager;
    /**
     * Rebuilt for each notification; like the manager, it is read later by the background notify
     * thread.
     */
    public NotificationCompat.Builder mBuilder = null;
    /**
     * Static, so all instances share it and it keeps the last matched action's ordinal. It is used
     * as both the PendingIntent request code and the notification id, so a new push with the same
     * action replaces the earlier notification.
     */
    public static int NOTIFICATION_ID = 0;
    /**
     * Set to the application context just before the builder is made, so the notification is built
     * and posted with that context rather than with the service.
     */
    public static Context mContext = null;

    /**
     * Static bus shared by all instances; each constructor call replaces it with BusProvider's
     * instance.
     */
    public static BusAnyThread bus;


    /**
     * Registration happens at construction, so every instance the system creates is subscribed to
     * the bus; a null bus is skipped.
     */
    public FirebaseService() {
        bus = BusProvider.getInstance();
        if (bus != null) {
            bus.register(this);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            Map<String,String> data = remoteMessage.getData();
            // The string data map becomes a JSONObject so sendNotification can use opt and
            // optString lookups; a message without data gives an empty object.
            JSONObject responseObject = new JSONObject(data);
            setNotification(remoteMessage,responseObject);


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }
    /**
     * Builds and posts one notification from the payload. It reads image, action, message and
     * title, resolves the action, and runs the action's side effects, which may end the method
     * early. It then stores the message, picks NOTIFICATION_ID, builds and posts, and finally
     * tells the open screen. The image download blocks, so it relies on being called from the
     * messaging service's background thread.
     */
    public final void sendNotification( JSONObject data, String messageId, Map map) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SessionManager sessionManager = new SessionManager(TWApp.appContext);
        Intent resultIntent = new Intent(this, HomeActivity.class);
        String action = "";
        String text = "";
        String title = "";
        String image="";
        // opt returns null for an absent key, so only present values are converted with toString;
        // missing ones keep their empty defaults.
        try {
            Object temp=data.opt("image");
            if(temp!=null)
                image= temp.toString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            Object temp=data.opt("action");
            if(temp!=null)
               action= temp.toString();
            // For free users, a payload from organization possible is redirected to
            // ASK_DIETICIAN_TRIAL, overriding any action it carried.
            if(Utility.isForFreeUser()){
                if("possible".equalsIgnoreCase(data.optString("organization"))){
                    action=menuSelection.ASK_DIETICIAN_TRIAL.toString();
                }
            }
            temp=data.opt("message");
            if(temp!=null)
                text= temp.toString();

            temp=data.opt("title");
            if(temp!=null)
            title= temp.toString();
            // No action means HOME, which later also triggers the client data refresh before the
            // notification is posted.
            if(action.isEmpty()){
                action= menuSelection.HOME.toString();
            }

            // force_sync starts a whole sync and returns, so there is no notification, stored
            // record or screen update.
            if(action.equalsIgnoreCase("force_sync")){
                Utility.syncDataService("wholeSync") ;//Whole sync
                return;
            }
            // DEBUG also returns right after the report, with no notification; the raw data map is
            // passed, not the JSONObject.
            if(action.toUpperCase().equals(menuSelection.DEBUG.toString()) ){
                debugQueryAndPref(map);
                return;
            }
            if(action.toUpperCase().equals(menuSelection.ASK_DIETICIAN.toString()) ){
                Utility.getMessageSync();
            }
            // These syncs run on their own threads so the notification is not held back. The job
            // names pair one to one: DIET_CHARTS with getDietPlan, WEIGHT with getWeightDetails
            // and VIDEO_TUTORIAL with getVideoDetails.
            if(action.toUpperCase().equals(menuSelection.DIET_CHARTS.toString()) ){
                new Thread(() -> Utility.syncDataService("getDietPlan")).start();
            }else if(action.toUpperCase().equals(menuSelection.WEIGHT.toString())){
                new Thread(() -> Utility.syncDataService("getWeightDetails")).start();
            }else if(action.toUpperCase().equals(menuSelection.VIDEO_TUTORIAL.toString())){
                new Thread(() -> Utility.syncDataService("getVideoDetails")).start();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // This runs even if the parsing above threw, so action can still be empty and text unset
        // here. The activity receives action, an optional notification_url and the messageId.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        Object temp=data.opt("notification_url");
        if(temp!=null)
        bundle.putString("notification_url", temp.toString());
        resultIntent.putExtras(bundle);
        resultIntent.putExtra("messageId",messageId);
        // Only messages with text are stored. The current time in milliseconds is passed as the
        // record's hashcode, and the saved row id goes into the intent as notification_sqlite_id.
        if(!text.isEmpty()) {
            try {
                long hashcode = new Date().getTime();
                GCMNotification dbRecord = new GCMNotification(action, text, hashcode);
                dbRecord.save();
                resultIntent.putExtra("notification_sqlite_id", dbRecord.getId());
                // The bus event follows the save, and a failed save skips it because both are in
                // the same try.
                if (bus != null)
                    bus.post("A new notification");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        try {
            // Example: action weight matches the WEIGHT constant by name ignoring case, and
            // valueOf("WEIGHT").ordinal() becomes the id. An action that matches no constant
            // leaves NOTIFICATION_ID unchanged from an earlier message.
            for (menuSelection objMenuSelection : menuSelection.values()) {
                if(action.equalsIgnoreCase(objMenuSelection.name())) {
                    NOTIFICATION_ID=menuSelection.valueOf(action.toUpperCase()).ordinal();
                    break;
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        PendingIntent resultPendingIntent = null;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there; FLAG_UPDATE_CURRENT makes a reused request code take this intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent=PendingIntent.getActivity(this,NOTIFICATION_ID, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
         resultPendingIntent=PendingIntent.getActivity(this,NOTIFICATION_ID, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mContext=TWApp.appContext;
        // Channel id 1000 must match the channel created below on Android 8 and later.
        mBuilder = new NotificationCompat.Builder(mContext,"1000");
        mBuilder.setSmallIcon(R.drawable.sm_push_logo);


        // An empty title falls back to Possible.
        if(title.isEmpty()){
            title="Possible";
        }
        // With an image URL, the picture is fetched synchronously through Glide. If the load
        // fails, remote_picture stays null and the big-picture style is still set with it.
        if(!image.isEmpty()) {
            Bitmap remote_picture = null;

            try {
                remote_picture = Glide.with(TWApp.appContext)
                        .asBitmap()
                        .load(image)
                        .submit()
                        .get();


            } catch (Exception e) {
                e.printStackTrace(); // getBitmap - Failed to load bitmap
            }
            mBuilder.setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(remote_picture))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        else {
            // Without an image, the text goes only into the expanded big-text style; this branch
            // sets no separate content text.
            mBuilder.setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Fetched again from the application context, replacing the manager obtained from the
        // service at the start.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel("1000", "Jalvotia", importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        mBuilder.setContentIntent(resultPendingIntent);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        if(action.toUpperCase().equals(menuSelection.ASK_DIETICIAN.toString()) ){
            Utility.getMessageSync();
        }
        // For these actions, posting waits on a new thread until Utility.getClientDataFromServer
        // returns; every other action is posted at once.
        if(action.toUpperCase().equals(menuSelection.DIET_CHARTS.toString()) ||
                action.toUpperCase().equals(menuSelection.HOME.toString())||
                action.toUpperCase().equals(menuSelection.APPOINTMENT.toString())||
                action.toUpperCase().equals(menuSelection.WEIGHT.toString())||
                action.toUpperCase().equals(menuSelection.VIDEO_TUTORIAL.toString())
        ){
            new Thread(() -> {
                // Task 1: Call webservice
                Utility.getClientDataFromServer(mContext, sessionManager.getClientId(),true,false);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }).start();
        }
        else{
           mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        // The screen update uses whatever activity TWApp currently tracks. Nothing happens without
        // a non-empty client id, or when that activity is not a HomeActivity.
        Activity activity= ((TWApp)TWApp.appContext).getCurrentActivity();

        if(sessionManager.getClientId() != null && !sessionManager.getClientId().isEmpty()) {
            if(activity instanceof HomeActivity) {
                // Free users are updated through the HomeFragment tagged consult, if it is
                // present; other users through the activity cast to NotificationListner.
                if(Utility.isForFreeUser()){
                    Fragment currentFragment = ((HomeActivity) activity).getSupportFragmentManager().findFragmentByTag("consult");
                    if (currentFragment instanceof HomeFragment) {
                        ((HomeFragment) currentFragment).OnNotificationReceivedCount(action);
                    }
                }
                else {

                    ((NotificationListner) activity).OnNotificationReceivedCount(action);
                }
            }
        }
    }

    /**
     * Posts parmPostBody as application/json to parmUrl with loopj's SyncHttpClient, which blocks
     * the calling thread until the request finishes; the result is only logged.
     */
    public final void submitDebugResult( String parmUrl, String parmPostBody) {

        try {
            StringEntity stringEntityStatus = null;
            try {
                // If the body cannot be encoded, the entity stays null and the post is still sent
                // without it.
                stringEntityStatus = new StringEntity(parmPostBody);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
            if (stringEntityStatus != null) {
                stringEntityStatus.setContentType(new BasicHeader("Content-Type", "application/json"));
            }
            // false leaves loopj's NoHttpResponseException workaround off; 80 and 443 are the HTTP
            // and HTTPS ports.
            SyncHttpClient httpClient = new SyncHttpClient(false, 80, 443);
            httpClient.post(null, parmUrl, stringEntityStatus, "application/json", new TextHttpResponseHandler() {

                // The byte-array callbacks defer to TextHttpResponseHandler, which decodes the
                // body and calls the String callbacks below, and those log it.
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBytes) {
                    super.onSuccess(statusCode, headers, responseBytes);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d("onFailure submitDebug", "" + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d("onSuccess submitDebug", "" + responseString);
                }

            });
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the installed application info, which is set for debuggable
     * builds.
     */
    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Builds a plain-text report from the debug push fields and can upload it. It reads the map
     * keys sql_query, preference_query, update_preference, update_default_preference and url, and
     * setSharedPref reads key, value and type. The query, both preference updates and the upload
     * need a debuggable build; the preference listings do not.
     */
    public final void debugQueryAndPref(Map map){
        try {
            String table ="SQL Query Data : \n";
            String querySqliteTableData = "";
            String query = "";
            StringBuilder columnData = new StringBuilder();
            SharedPreferences pref_SharedDefault;
            SharedPreferences pref_Shared;
            StringBuilder sbPref = new StringBuilder();
            if(map.containsKey("sql_query") && isDebuggable()) {
                Object temp = map.get("sql_query");
                if (temp != null) {
                    query = temp.toString();
                    if (!query.isEmpty()) {
                        SQLiteDatabase sqLiteDatabase = ((TWApp)TWApp.appContext).getSQLiteDatabase();
                        if (sqLiteDatabase != null) {
                            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
                            if (cursor != null) {
                                // Each row becomes a line of space-prefixed column values: rows
                                // (1, a) and (2, b) give " 1 a\n 2 b\n". An empty result adds
                                // nothing.
                                if (cursor.moveToFirst()) {
                                    do {
                                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                                            columnData.append(" ").append(cursor.getString(i));
                                        }
                                        columnData.append("\n");
                                    } while (cursor.moveToNext());
                                }
                                querySqliteTableData += columnData;
                                cursor.close();
                            }
                        }
                    }
                }
            }
            // The report always has the SQL heading, the preference heading and the default
            // preference listing, even when no query ran.
            table += querySqliteTableData + "\n\n Shared Preference Data \n";
            if(map.containsKey("preference_query")) {
                Object temp = map.get("preference_query");
                if(temp!=null) {
                    String pref = temp.toString();
                    if (!pref.isEmpty()) {
                        sbPref.append(pref).append(" preferences\n");
                        // getSharedPreferences returns an empty store for an unknown name, so a
                        // wrong name just lists no entries.
                        pref_Shared = getSharedPreferences(pref, Context.MODE_PRIVATE);
                        if (pref_Shared != null) {
                            Map<String, ?> prefsMap = pref_Shared.getAll();
                            if (prefsMap != null && prefsMap.size() > 0) {
                                for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                                    sbPref.append(entry.getKey()).append(": ").append(entry.getValue().toString()).append("\n");
                                }
                            }
                        }
                        // The update uses the named store's editor. The listing above was taken
                        // first, so the report shows the values from before the change.
                        if (map.containsKey("update_preference") && isDebuggable()) {
                            setSharedPref(pref_Shared.edit(), map);
                        }
                    }
                }
            }
            // Default preferences are always listed, whatever the map contains.
            sbPref.append("default preferences\n");
            pref_SharedDefault  =  PreferenceManager.getDefaultSharedPreferences(TWApp.appContext);
            if (pref_SharedDefault != null) {
                Map<String, ?> prefsMap = pref_SharedDefault.getAll();
                if (prefsMap != null && prefsMap.size() > 0) {
                    for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                        sbPref.append(entry.getKey()).append(": ").append(entry.getValue().toString()).append("\n");
                    }
                }
            }
            table += sbPref.toString();
            // key, value and type are shared by both update flags, so setting both writes the same
            // entry into both stores.
            if(map.containsKey("update_default_preference") && isDebuggable()){
                setSharedPref(pref_SharedDefault.edit() , map);
            }
            // The finished report becomes the POST body; without url, or outside a debuggable
            // build, it is built and then dropped.
            if(map.containsKey("url") && isDebuggable()) {
                Object temp = map.get("url");
                if (temp != null) {
                     String url = temp.toString();
                    if (!url.isEmpty()) {
                        submitDebugResult(url,table);
                    }
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Writes one typed entry built from the map's key, value and type fields and commits it
     * synchronously.
     */
    public final void setSharedPref(SharedPreferences.Editor prefsPrivateEditor , Map map){
        try {
            String key = "";
            if (map.containsKey("key")) {
                Object temp = map.get("key");
                if (temp != null) {
                    key = temp.toString();
                }
            }
            String value = "";
            if (map.containsKey("value")) {
                Object temp = map.get("value");
                if (temp != null) {
                    value = temp.toString();
                }
            }
            String dataType = "";
            if (map.containsKey("type")) {
                Object temp = map.get("type");
                if (temp != null) {
                    dataType = temp.toString();
                }
            }
            // All three fields must be non-empty; otherwise nothing is written.
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty() && dataType != null && !dataType.isEmpty()) {
                // Example: type int with value 42 stores the int 42, while value abc throws
                // NumberFormatException, which is caught before the commit. boolean stores true
                // only for true in any case and false for anything else. An unknown type matches
                // no case, so the commit writes nothing new.
                switch (dataType) {
                    case "string":
                        prefsPrivateEditor.putString(key, value);
                        break;
                    case "boolean":
                        prefsPrivateEditor.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    case "float":
                        prefsPrivateEditor.putFloat(key, Float.parseFloat(value));
                        break;
                    case "int":
                        prefsPrivateEditor.putInt(key, Integer.parseInt(value));
                        break;
                    case "long":
                        prefsPrivateEditor.putLong(key, Long.parseLong(value));
                        break;
                }
                prefsPrivateEditor.commit();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Routes one message. If the intent built from it carries nv_source, only a value of 1
     * confirmed by WelmeTixApi.isPayloadFromNvPlatform is handed to WelmeTixApi, and no local
     * notification is shown; any other nv_source value is dropped.
     */
    public final void setNotification(RemoteMessage remoteMessage,JSONObject data){
        try {
            Intent intent = remoteMessage.toIntent();
            if(intent.hasExtra("nv_source")){
                if (intent.getExtras().getString("nv_source").equals("1") && WelmeTixApi.getInstance(FirebaseService.this).isPayloadFromNvPlatform(remoteMessage.toIntent())) {
                    WelmeTixApi.getInstance(FirebaseService.this).getNV_FCMPayload(remoteMessage.toIntent());
                }
            }
            else if(data!=null) {
                sendNotification(data,remoteMessage.getMessageId(), remoteMessage.getData());
                if(!"possible".equalsIgnoreCase(data.optString("organization"))) {
                    Utility.sendFcmDetails(remoteMessage.getMessageId(), TWApp.appContext, true, false);
                }
            }
        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();

        }
    }

}
