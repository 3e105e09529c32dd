/*
 * Serves as the SDK's single entry point for setup, events, user identity, deep links, in-app
 * display and push payloads. getInstance stores the caller's context weakly in the instance and
 * strongly in the static lastContext, and every instance method reads context.get(), so
 * getInstance must run first. initialize does its full setup only while the "FirstCall" preference
 * is true or absent: it records the build mode, clears stored state, authenticates, resets the
 * static session lists, then starts the ID fetches, update check, initialization API and
 * app-launch event. event and userIdentifier read the static isHitEventsApi flag to send at once
 * or to queue a JSON record through EventTracking.addUserOrEventInPref.
 */
package com.welmetix.welmetix;

import static android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
import static com.welmetix.welmetix.internal.NVLogger.nv_log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welmetix.welmetix.analytics.Fetch_GAID;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.api.ClickIdCheckAsync;
import com.welmetix.welmetix.api.NVUserTrackAPI;
import com.welmetix.welmetix.api.SDKInitializationAPIAsync;
import com.welmetix.welmetix.bot.NotifyChatBotActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.center.ReadCenterData;
import com.welmetix.welmetix.events.EventTracking;
import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.events.NVSystemEvents;
import com.welmetix.welmetix.geofence.FetchGeofenceData;
import com.welmetix.welmetix.geofence.NVLocationServices;
import com.welmetix.welmetix.inapp.ReadInAppNotification;
import com.welmetix.welmetix.inapp.StoredListDetails;
import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.interfaces.OnCenterCountListener;
import com.welmetix.welmetix.interfaces.OnEventTrackListener;
import com.welmetix.welmetix.interfaces.OnNotifyBotClickListener;
import com.welmetix.welmetix.internal.ConnectivityHandler;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.internal.NVConfig;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger.LogLevel;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.push.NVPushWorkManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to interact with core functionality of WelmeTix.
 * For events, pages, userID, geofencing, set identity etc.
 */
public class WelmeTixApiCore extends WelmeTixApi {

    /**
     * Weak handle to the latest context given to getInstance; every instance method dereferences
     * it.
     */
    public WeakReference<Context> context;
    @SuppressLint("StaticFieldLeak")
    public static WelmeTixApiCore instance = null;
    /**
     * Handler bound to the main looper.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    public static Context lastContext;
    public static String nv_lastNidClickedForEvent = null;
    /**
     * Stays null until initialize passes authentication.
     */
    public static JSONArray nv_inAppSessionList;
    /**
     * Screen names whose chat bot has already opened; show adds to it, and initialize replaces it
     * with an empty list.
     */
    public static ArrayList<String> nv_botSessionList = new ArrayList<>();
    /**
     * Chooses between sending now and queuing in event and userIdentifier.
     */
    public static Boolean isHitEventsApi = false;
    public static ArrayList<View> viewsList;
    public static JSONArray nv_surveyCTAClickedList;
    public static String nv_UUID = null;
    public static boolean notificationCanterCloseWhenClick = false;
    public static boolean isTriggerPushSubscribeCallback = true;
    public final String TAG = "NV-AC";
    public static OnEventTrackListener onEventTrackListener;
    public static OnNotifyBotClickListener onNotifyBotClickListener;
    public static NotificationCountInterface countInterface;
    public static OnCenterCountListener centerCountListener;
    public static ArrayList<NotificationsListDetails> detailsArrayList;

    /**
     * For obtaining Singleton instance
     */
    public static WelmeTixApiCore getInstance(Context welmetixReference) {
        if (instance == null) {
            instance = new WelmeTixApiCore();
        }

        // The context is replaced on every call, even when the instance already exists. The field
        // holds it weakly, while lastContext holds the same object strongly.
        instance.context = new WeakReference<>(welmetixReference);
        lastContext = welmetixReference;
        return instance;
    }

    /**
     * Make a first-call which allow to mark the already installed/existing app.
     */
    @Override
    public void firstCall() {
        // Writing true here makes the next initialize call run its whole first-call block again.
        try {
            NVPreferenceManager manager = new NVPreferenceManager(context.get());
            manager.writeP("FirstCall", true);
        } catch (Exception e) {
            nv_log(LogLevel.ERROR, TAG, "Error1 = "+e, 0);
        }
    }

    /**
     * It is mandatory call- having most initialization things.
     */
    @Override
    public void initialize() {
        NVVersionDeclaration.init();
        try {
            NVPreferenceManager manager = new NVPreferenceManager(context.get());
            NVUtils utils = new NVUtils(context.get());
            // Stored events are cleared before the first-call check, so this runs on every
            // initialize call.
            utils.clearStoredEventsFromPref(manager);
            // Defaults to true, so a fresh install runs the setup block.
            boolean isFirstCall = manager.readP().getBoolean("FirstCall", true);
            nv_log(LogLevel.INFO, TAG, "First Call NV "+isFirstCall,1);

            if (isFirstCall) {
                // The flag is cleared before any other setup step. A later exception therefore
                // leaves setup partly done, and a repeat initialize skips it unless firstCall is
                // called again.
                manager.writeP("FirstCall", false);
                manager.writeP("ClickIdCheck", false);
                // Tests the debuggable bit of the application flags to store "debug" or "live".
                if ((context.get().getApplicationInfo().flags & FLAG_DEBUGGABLE) != 0) {
                    manager.writeP("mode", "debug");
                    nv_log(LogLevel.INFO, TAG, "Mode--> NV debug", 0);
                } else {
                    manager.writeP("mode", "live");
                    nv_log(LogLevel.INFO, TAG, "Mode--> NV live", 1);
                }
                new NVCookiesManager(context.get()).checkForCookiesData();

                clearPerAppLaunchCount();

                utils.clearClickId(manager);
                utils.clearSourceReferrer();
                utils.clearBadgeCount();

                //Before hitting any of API or anything, authenticate SDK TOKEN.
                boolean isAuthenticated = utils.authenticateSdkCredentials();

                // If authentication fails, the lists below are not created, the launch count is
                // not raised and no API is started.
                if (isAuthenticated) {
                    viewsList = new ArrayList<>();
                    nv_inAppSessionList = new JSONArray();
                    nv_botSessionList = new ArrayList<>();
                    nv_surveyCTAClickedList = new JSONArray();
                    detailsArrayList = new ArrayList<>();
                    new ReadCenterData(context.get()).getStoredPushList(detailsArrayList);

                    //Increase the count of app_launches.
                    int app_launches = manager.readP().getInt("app_launches", 0);
                    manager.writeP("app_launches", ++app_launches);

                    //Check-GAID.
                    String gaid = manager.readP().getString("G_A_ID", null);
                    // The advertising ID is fetched only when none is stored yet.
                    if (gaid == null) {
                        fetchGAID();
                    }

                    String android_id = manager.readP().getString("ANDROID_ID", null);
                    if (android_id == null) {
                        NVConfig.fetchAndroidID(context.get());
                    } else {
                        nv_log(LogLevel.INFO, TAG, "DeviceID = " + android_id,1);
                    }

                    getSourceFromReceiver();
                    checkForClickId();

                    checkUpdate();

                    startInitializationAPI();

                    new NVSystemEvents(context.get()).appLaunchEvent();
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above ends setup here, and it is only logged.
            nv_log(LogLevel.ERROR, TAG, "Error2 = "+e, 0, new JSONObject());
        }
    }

    /**
     * Sets notificationCountLaunch to 0 on every stored in-app entry. The list is saved after each
     * reset, and the last save holds every entry at zero. A missing or empty list writes nothing.
     */
    public final void clearPerAppLaunchCount() {
        try {
            ListDataManager manager = new ListDataManager(context.get());
            ArrayList<StoredListDetails> new_InAppList = manager.getInAppNotificationList("NotificationLists");

            if (new_InAppList != null) {
                for (int i = 0; i < new_InAppList.size(); i++) {
                    new_InAppList.get(i).notificationCountLaunch = 0;
                    manager.addListToPreference(new_InAppList, "NotificationLists");
                }
            }
        } catch (Exception e) {
            nv_log(LogLevel.ERROR, TAG, "Error3 = "+e, 0);
        }
    }

    /**
     * Called from initialize and from parseDeepLink when the link carries referrer data.
     */
    public void startInitializationAPI() {
        nv_log(LogLevel.VERBOSE, TAG, "InitializeAPI!!!!",2);
        //Clear InApp Notifications list if pref is clear.
        NVUtils nvUtils = new NVUtils(context.get());
        // Stored geofence and in-app data are cleared before the request is queued.
        nvUtils.clearGeofenceStoredData();
        nvUtils.clearInAppNotificationsData();

        SDKInitializationAPIAsync initializationAPIAsync = new SDKInitializationAPIAsync(context.get());
        // The serial executor runs queued tasks one at a time, in the order they were submitted.
        initializationAPIAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void fetchGeofence() {
        nv_log(LogLevel.VERBOSE, TAG, "Fetching Geofence Data !!",1);
        // Without location permission nothing is fetched.
        if (new NVLocationServices(context.get()).isLocationPermissionGranted()) {
            new FetchGeofenceData(context.get(), new NVPreferenceManager(context.get()).readP());
        }
    }

    /**
     * Parse DeepLink and capture its related data to further process.
     *
     * @param url Intent.getData() e.g. // <scheme>"://"<host>":"<port>"/"<path>?<query>#<fragment>
     */
    @Override
    public void parseDeepLink(Uri url) {

        nv_log(LogLevel.INFO, TAG, "Deep Link, values,\n URL = "+url,1);

        // A null URI is only logged.
        if (url != null) {
            String nv_anal_id = url.getQueryParameter("nv_anal_id");
            // The analytics ID is stored only when the query parameter is present and non-empty.
            if (!TextUtils.isEmpty(nv_anal_id)) {
                NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
                nvPreferenceManager.writeP("install_nv_anal_id", nv_anal_id);
            }
            try {
                //Capturing UTM parameters and checking for the source.
                UTMDetails utmDetails = new UTMDetails();
                String[] referrerData = utmDetails.splitReferrerData(url.toString());
                JSONObject referrerJSON = utmDetails.parseReferrerToJSON(referrerData);

                // Initialization runs again only when parsing the URL's referrer data yields at
                // least one key.
                if (referrerJSON != null && referrerJSON.length() > 0) {
                    startInitializationAPI();
                }

            } catch (Exception e) {
                nv_log(LogLevel.ERROR, TAG, "Error15 = "+e, 0);
            }
        }
    }

    /**
     * Process the CheckForClickId API, to check whether a click has initiated its process.
     */
    public final void checkForClickId() {
        new ClickIdCheckAsync(context.get()).startAsync();
    }

    /**
     * Moves the stored install-referrer source (nv_install_source) to nv_source.
     */
    public final void getSourceFromReceiver() {
        NVPreferenceManager manager = new NVPreferenceManager(context.get());
        String install_source = manager.readP().getString("nv_install_source", null);

        // The value is copied and then deleted, so a repeat call does nothing until a new install
        // source is stored.
        if (install_source != null) {
            manager.writeP("nv_source", install_source);
            manager.deleteP("nv_install_source");
        }
    }

    /**
     * Fire any event to the server.
     * If analytics is inactive, the event is stored for a later hit.
     *
     * @param name   Name of Event which is to be fired.
     * @param params Attributes (key-value).
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void event(String name, JSONObject params, String ltv, String scope) {
        nv_log(LogLevel.INFO, TAG, "event name "+name+", ltv "+ltv,1);
        NVEventResponseHandler nvEventResponseHandler = new NVEventResponseHandler();

        // A null or empty name is rejected and reported with code 1.0.
        if (name != null && !name.isEmpty()) {
            EventTracking eventTracking = new EventTracking(context.get());
            if (isHitEventsApi) {
                // The install and update events use the overload that takes no ltv.
                if (!"install".equals(name) && !"update".equals(name)) {
                    eventTracking.activate(name, params, ltv, scope);
                } else {
                    eventTracking.activate(name, params, scope);
                }
            } else {
                // Queued form, e.g. event("buy", p, "10", s) stores
                // {"eventName":"buy","apiType":"nv_event","attributes":p,"ltv":"10","scope":s}.
                // Install and update keep only the name and type.
                try {
                    JSONObject keyValue = new JSONObject();
                    keyValue.put("eventName", name);
                    keyValue.put("apiType", "nv_event");
                    if (!name.equals("install") && !name.equals("update")) {
                        keyValue.put("attributes", params);
                        keyValue.put("ltv", ltv);
                        keyValue.put("scope", scope);
                    }
                    eventTracking.addUserOrEventInPref(keyValue);
                } catch (Exception ex) {
                    nv_log(LogLevel.ERROR, TAG, "Failed to record events, for future hit.",0);
                }
                // The event stays queued either way; the callback reports code 16.1 when offline,
                // otherwise 6.2.
                if (!ConnectivityHandler.isConnected(context.get())) {
                    nvEventResponseHandler.set(name, "fail", "No internet found.", 16.1, params, "event");
                } else {
                    nvEventResponseHandler.set(name, "fail", "Analytics/Events Status is InActive from NV-Panel.", 6.2, params, "event");
                }
            }
        } else {
            nv_log(LogLevel.ERROR, TAG, "Please check for EventName, it shouldn't be NULL/Empty.",1);
            nvEventResponseHandler.set(name, "fail", "Please check for EventName, it shouldn't be NULL or Empty.", 1.0, params, "event");
        }
    }

    /**
     * Show in-app notification when the device is online.
     **/
    @Override
    public void show(JSONObject popupId, JSONObject pageInfo, String screenName) {
        nv_log(LogLevel.INFO, TAG, "InShow!!!!!!",1);

        // A screen that the init reply's chat bot integrates opens the bot, once per app launch.
        JSONObject chatBotData = new NVUtils(context.get()).openFile("nv_chatbot_data");
        JSONObject integrations = chatBotData != null ? chatBotData.optJSONObject("integrations") : null;
        if (screenName != null && integrations != null && integrations.has(screenName) && !nv_botSessionList.contains(screenName)) {
            nv_botSessionList.add(screenName);
            Intent bot = new Intent(context.get(), NotifyChatBotActivity.class);
            bot.putExtra("chat_screen_name", screenName);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            bot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.get().startActivity(bot);
        }

        // The chat bot above can still open while offline; only the in-app lookup needs a
        // connection.
        if (ConnectivityHandler.isConnected(context.get())) {
            ReadInAppNotification readInAppNotification = new ReadInAppNotification(context.get(), new NVPreferenceManager(context.get()).readP(), popupId, pageInfo, screenName);
            readInAppNotification.startAsync();
        } else {
            nv_log(LogLevel.INFO, TAG, "*****DEVICE IS OFFLINE*****",0);
        }

    }

    /**
     * Set the user ID. If analytics is inactive, the user is stored for a later hit.
     *
     * @param userId     User Identifier for marking the event to them,
     * @param attributes Permanent attributes (key-value)
     */
    @Override
    public void userIdentifier(String userId, JSONObject attributes) {
        nv_log(LogLevel.INFO, TAG, "Set UserID, values:\nID = "+userId+"\nAttributes = "+attributes,1);

        if (userId != null && !userId.isEmpty()) {
            // When sending now, attributes go as String.valueOf, so a null object is sent as the
            // text "null".
            if (isHitEventsApi) {
                //initiate setUserIDAPI call.
                NVUserTrackAPI nv_userID = new NVUserTrackAPI(context.get(), userId, String.valueOf(attributes));
                nv_userID.initiate();
            } else {
                nv_log(LogLevel.ERROR, TAG, "Found Analytics/Events Status is InActive...", 1);
                EventTracking eventTracking = new EventTracking(context.get());
                try {
                    JSONObject keyValue = new JSONObject();
                    keyValue.put("userID", userId);
                    keyValue.put("params", attributes);
                    keyValue.put("apiType", "nv_user");
                    eventTracking.addUserOrEventInPref(keyValue);
                } catch (JSONException e) {
                    nv_log(LogLevel.ERROR, TAG, "Error16 = "+e, 1);
                }
            }
        } else {
            // An empty ID is only logged; unlike event, no failure callback is sent.
            nv_log(LogLevel.ERROR, TAG, "Please check, UserID shouldn't be NULL/Empty.",1);
        }
    }


    /**
     * Getting the last context passed to getInstance.
     */
    public static Context getContext() {
        return lastContext;
    }

    public static Activity getActivity() {
        // Throws ClassCastException when the last context passed in was not an Activity, e.g. an
        // application context.
        return (Activity) lastContext;
    }

    @Override
    public void getNV_FCMPayload(Intent intent) {

        Bundle bundle;
        try {
            bundle = intent.getExtras();
            JSONObject obj = new JSONObject();
            if (bundle != null) {
                // Each extra is converted with JSONObject.wrap. A value that cannot be wrapped
                // becomes null, and putting null drops that key.
                for (String key : bundle.keySet()) {
                    obj.put(key, JSONObject.wrap(bundle.get(key)));
                }
                // The whole payload travels as one JSON string under "nv_fcm_payload" to
                // NVPushWorkManager.
                Data data = new Data.Builder().putString("nv_fcm_payload", obj.toString()).build();
                OneTimeWorkRequest oneTimeWorkRequest =
                        new OneTimeWorkRequest.Builder(NVPushWorkManager.class)
                                .setInputData(data)
                                .build();
                WorkManager.getInstance(context.get()).enqueue(oneTimeWorkRequest);
            } else {
                nv_log(LogLevel.WARN, TAG, "NULL fcm bundle !!",1);
            }
        } catch (Throwable th) {
            // Catches Throwable, so a null intent or an Error is also only logged.
            nv_log(LogLevel.ERROR, TAG, "Error7 = "+th, 1, new JSONObject());
        }
    }

    @Override
    public Boolean isPayloadFromNvPlatform(Intent intent) {
        nv_log(LogLevel.INFO, TAG, "Checking for Payload...", 2);
        boolean isNotificationPayload = false;
        try {
            // True only when the "nv_source" extra is the string "1". A non-string value makes
            // getString return null, and any exception leaves the result false.
            if (null != intent.getExtras()) {
                if (intent.hasExtra("nv_source")) {
                    String nv_source = intent.getExtras().getString("nv_source");
                    if (nv_source != null && nv_source.equals("1")) {
                        isNotificationPayload = true;
                    }
                }
            }
        } catch (Exception ex) {
            nv_log(LogLevel.ERROR, TAG, "Error8 = "+ex, 1, new JSONObject());
        }
        return isNotificationPayload;
    }

    /**
     * Fetches the Google Advertising ID.
     */
    public final void fetchGAID() {
        nv_log(LogLevel.INFO, TAG, "InGaid!!!!!!",1);
        new Fetch_GAID(context.get()).startAsync();
    }

    /*
     * Starts the service that checks if the app was updated- to keep track for events (installEvent/updateEvent) firing.
     */
    public final void checkUpdate() {
        // Starts CheckUpdateService through the current context.
        Intent it = new Intent(context.get(), CheckUpdateService.class);
        context.get().startService(it);
    }

    /**
     * This method is only for internal usage.
     * Allowing automatic tracking of install event.
     */
    public void track_install() {
        NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());
        // Defaults to true, and the flag is cleared before the event fires, so the install event
        // fires at most once per preference store.
        boolean isFirstLaunch = preferenceManager.readP().getBoolean("isFirstLaunch", true);

        if (isFirstLaunch) {
            preferenceManager.writeP("isFirstLaunch", false);
            new NVSystemEvents(context.get()).installEvent();
        }
    }
}
