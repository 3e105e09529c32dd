/*
 * Reports a notification event to the push server's stats endpoint or to a URL supplied by the
 * caller. sendStats starts a new thread for each call. That thread reads cookies, manifest IDs,
 * stored user and device identifiers, the locale, the time zone offset, app and device details, a
 * journey ID and saved UTM data, then builds one GET query and sends it through HttpConnector.
 * Before building the query it waits until the click ID check has finished, so the clickID
 * parameter carries the stored analytics ID when one arrives. The server reply is only parsed and
 * logged, and nothing from it is stored.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.events.JourneyPushWorker;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SendStatsClass implements NVKeys {
    public final String TAG = "NV-SSC";
    /**
     * nid and sid identify the notification and are sent as notificationID and sid. eventType
     * decides whether eValue is sent as clickType, as actionType or not at all.
     */
    public String nid, sid, eventType;
    /**
     * type is sent as the type parameter. cookiesFromPref is filled by the worker thread on each
     * sendStats call, so it is state shared by all calls on the same instance.
     */
    public String type, eValue, customStatsURL, cookiesFromPref;

    public Context context;

    public SendStatsClass(Context context, String nid, String sid, String type,
                          String eventType, String eValue) {
        this.context = context;
        this.nid = nid;
        this.sid = sid;
        this.type = type;
        this.eventType = eventType;
        this.eValue = eValue;
    }

    /**
     * Works like the six-argument constructor but adds a URL that replaces the default stats
     * endpoint. Passing null or an empty string keeps the default.
     */
    public SendStatsClass(Context context, String nid, String sid, String type,
                          String eventType, String eValue, String customStatsURL) {
        this.context = context;
        this.nid = nid;
        this.sid = sid;
        this.type = type;
        this.eventType = eventType;
        this.eValue = eValue;
        this.customStatsURL = customStatsURL;

    }

    public void sendStats(){

        // Each call starts its own thread, so calls on one instance can run at the same time and
        // the caller gets no result or completion signal.
        Thread sendStatsThread = new Thread() {

            @Override
            public void run()
            {
                try {
                    NVCookiesManager cm = new NVCookiesManager(context);
                    //get stored cookies
                    cookiesFromPref = cm.getCookiesData();

                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error3 = "+e, 0);
                }

                NVManifestWorker mw = new NVManifestWorker(context);
                int bid = mw.getNvBid();
                String bidE = mw.getNvBidE();

                NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
                String userID = prefsMgr.readP().getString("userID", "");
                String deviceID = prefsMgr.readP().getString("ANDROID_ID", "");
                String language = Locale.getDefault().getDisplayLanguage();

                JourneyPushWorker journeyPushWorker = new JourneyPushWorker(context);

                //get analID, waiting until the click id check is done
                String analID = prefsMgr.readP().getString("nv_anal_id", "");
                boolean clickIdCheck = prefsMgr.readP().getBoolean("ClickIdCheck", false);
                boolean isAnalIDReceived;
                // The wait is skipped when an analytics ID is already stored or the check has
                // already completed. Only the case where neither is set blocks.
                if(analID.equals("") && !clickIdCheck) {
                    isAnalIDReceived = false;
                } else {
                    isAnalIDReceived = true;
                }

                if(!isAnalIDReceived) {
                    // Polls every 500 ms until ClickIdCheck reads true. An interrupt is logged and
                    // the loop carries on, so the thread keeps waiting for the flag. Afterwards
                    // analID is read again, because it may have been written during the wait.
                    do {
                        clickIdCheck = prefsMgr.readP().getBoolean("ClickIdCheck", false);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error4 = "+ex, 0);
                        }

                    } while(!clickIdCheck);

                    analID = prefsMgr.readP().getString("nv_anal_id", "");

                }

                String subsID = prefsMgr.readP().getString("GCM_Registration_ID", "");

                int offset = 0;
                try{
                    TimeZone tzUTC = TimeZone.getTimeZone("UTC");
                    int rawOffsetUTC = tzUTC.getRawOffset();
                    TimeZone tzDefault = TimeZone.getDefault();
                    int rawOffsetDefault = tzDefault.getRawOffset();
                    // Uses the same minute offset as SendSenderId. A device at UTC+1 gives (0 -
                    // 3600000) / 60000 = -60, and daylight saving time is not counted.
                    offset = (rawOffsetUTC - rawOffsetDefault)/60000;
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error5 = "+e, 0);
                }

                NVUtils pm = new NVUtils(context);
                String packageName = "";
                int appVersion = 0;
                double osVersion = 0;
                JSONObject deviceInfoJson = null;
                // If this lookup fails, app version and OS version stay 0 and the package name
                // stays empty. Device info has its own try, so one failure does not drop the
                // other.
                try {
                    appVersion = pm.getAppVersion();
                    osVersion = pm.getOSVersion();
                    packageName = pm.getAppPackageName();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error6 = "+e, 0);
                }

                try {
                    deviceInfoJson = pm.getUserDeviceInfo();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error7 = "+e, 0);
                }

                // Without a bid and a bidE, the thread ends without sending anything.
                if(bid!=0 && bidE!=null) {
                    try {
                        Uri.Builder builder;
                        if (customStatsURL != null && !customStatsURL.isEmpty()) {
                            // A custom URL without "?" gets one appended before parsing, and the
                            // field keeps that change for later calls. The standard parameters
                            // below are then added to that URL's query.
                            if (!customStatsURL.contains("?")) {
                                customStatsURL = customStatsURL + "?";
                            }
                            builder = Uri.parse(customStatsURL).buildUpon();
                        } else {
                            builder = new Uri.Builder()
                                    .scheme("https")
                                    .authority("push.welmetix.com")
                                    .path("mobile/api/stats");
                        }

                        builder.appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bidE)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("type", type)
                                .appendQueryParameter("notificationID", nid)
                                .appendQueryParameter("subscriptionId", subsID)
                                .appendQueryParameter("userID", userID)
                                .appendQueryParameter("sdk_version", "5.3.6")
                                .appendQueryParameter("deviceID", deviceID)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("clickID", analID)
                                .appendQueryParameter("gmOffset", String.valueOf(offset))
                                .appendQueryParameter("app_version", String.valueOf(appVersion))
                                .appendQueryParameter("os_version", String.valueOf(osVersion));
                        if (sid != null) {
                            builder.appendQueryParameter("sid", sid);
                        }

                        // eventType must not be null, because equals on null throws inside this
                        // try; the generic handler logs it and no stats request is sent. A value
                        // other than "clickType" or "actionType" sends eValue nowhere.
                        if (eventType.equals("clickType")) {
                            builder.appendQueryParameter("clickType", eValue);
                        }

                        if (eventType.equals("actionType")) {
                            builder.appendQueryParameter("actionType", eValue);
                        }

                        if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                            builder.appendQueryParameter("cookieData", cookiesFromPref);
                        }
                        // Adds the last clicked notification id held in WelmeTixApiCore,
                        // when one is set.
                        if (WelmeTixApiCore.nv_lastNidClickedForEvent != null && !WelmeTixApiCore.nv_lastNidClickedForEvent.isEmpty()) {
                            builder.appendQueryParameter("push", WelmeTixApiCore.nv_lastNidClickedForEvent);
                        }

                        //append journey Id if available
                        StringBuilder journeyIdObject = journeyPushWorker.fetchJourneyIdForEventTracking();
                        if(journeyIdObject!=null){
                            try {
                                builder.appendQueryParameter("journey", String.valueOf(journeyIdObject));
                            } catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error8 = "+e, 0);
                            }
                        }


                        if (packageName != null && !packageName.isEmpty()) {
                            builder.appendQueryParameter("mobile_app_id", packageName);
                        }
                        if (deviceInfoJson != null && deviceInfoJson.length() > 0) {
                            builder.appendQueryParameter("device_info", deviceInfoJson.toString());
                        }

                        //check UTM_details exist in json or not
                        JSONObject utmSavedJson = UTMDetails.utmJSONReceivedInSDK;
                        if (utmSavedJson != null && utmSavedJson.length() > 0) {
                            builder.appendQueryParameter("utm_params", String.valueOf(UTMDetails.utmJSONReceivedInSDK));
                        }


                        //send the request for stats
                        URL url = new URL(builder.build().toString());
                        HttpConnector httpConnector = new HttpConnector(context, url, 10000, 15000);
                        String response = httpConnector.connect();

                        JSONObject json = new JSONObject(response);
                        // A reply without an Authentication field is ignored. Any value other than
                        // "success" is only logged, and nothing is retried.
                        if (json.has("Authentication")) {
                            String Authentication = json.getString("Authentication");
                            if (Authentication.equals("success"))
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"Authentication >> " + Authentication + ", Stats successfully sended!!", 2);
                            else
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"Authentication >> " + Authentication, 2);
                        }
                    } catch (IOException e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error1 = "+e, 0);
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error2 = "+e, 0);
                    }
                }
            }
        };
        sendStatsThread.start();
    }
}
