/*
 * Registers a device's push subscription token with the push server in the background.
 * doInBackground gathers cookies, app and OS details, the time zone offset, manifest IDs and
 * stored user identifiers, each in its own try. A failed lookup leaves that value at its default
 * and only drops the matching optional parameter. The method then builds one HTTPS GET query,
 * sends it through HttpConnector and parses the reply as JSON. When the reply's Authentication
 * field equals "success", the token is saved under GCM_Registration_ID, which SendRegIDAsync
 * compares against on later runs, and a listener in WelmeTixApiCore may receive a Push_Registered
 * event.
 */
package com.welmetix.welmetix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.IOException;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSenderId extends AsyncTask<Void, Void, Void> implements NVKeys {
    public final String TAG = "NV-SSI";

    /**
     * pushSubscribeCategory is read only when isSendUnsubscribeStatus is true, and it is sent as
     * an empty category when null.
     */
    public String regID, pushSubscribeCategory, packageName, activityName;
    /**
     * offset holds the time zone offset in minutes, computed in doInBackground. status is sent as
     * the unsubscribe value and stays 0 when a caller never sets it.
     */
    public int offset, status, appVersion;
    public double osVersion;

    public NVPreferenceManager prefsMgr;
    public JSONObject deviceInfoJson;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    /**
     * Callers set this before executing the task to add the unsubscribe and category parameters to
     * the same request.
     */
    public boolean isSendUnsubscribeStatus =false;
    public NVManifestWorker mw;

    public SendSenderId(Context context, String regID) {
        this.context = context;
        this.regID = regID;
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            String cookiesFromPref = null;
            try {
                NVCookiesManager cm = new NVCookiesManager(context);
                //get stored cookies
                cookiesFromPref = cm.getCookiesData();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error5 = "+e, 0);
            }

            try {
                NVUtils pm = new NVUtils(context);
                packageName = pm.getAppPackageName();
                activityName = PAGE_NAME_VALUE;
                appVersion = pm.getAppVersion();
                osVersion = pm.getOSVersion();
                deviceInfoJson = pm.getUserDeviceInfo();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error2 = "+e, 0);
            }

            try {
                TimeZone tzUTC = TimeZone.getTimeZone("UTC");
                int rawOffsetUTC = tzUTC.getRawOffset();
                TimeZone tzDefault = TimeZone.getDefault();
                int rawOffsetDefault = tzDefault.getRawOffset();
                // UTC has a raw offset of 0, so the result is the device's standard offset in
                // minutes with its sign reversed. For a zone at UTC+5:30 the raw offset is
                // 19800000 ms, which gives (0 - 19800000) / 60000 = -330. Raw offsets leave out
                // daylight saving time.
                offset = (rawOffsetUTC - rawOffsetDefault)/60000;
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error7 = "+e, 0);
            }

            // getting NV details from manifest
            mw = new NVManifestWorker(context);
            int bid = mw.getNvBid();
            String bidE = mw.getNvBidE();
            prefsMgr = new NVPreferenceManager(context);
            String userID = prefsMgr.readP().getString("userID", "");
            String nv_anal_id = prefsMgr.readP().getString("nv_anal_id", "");
            String mode = prefsMgr.readP().getString("mode", "");

            // A bid of 0, a null bidE or a null regID stops the task before any network call.
            // userID, clickID and mode may still go out as empty strings.
            if(bid==0 || bidE==null || regID==null) {
                NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG,"SendRegID :: incorrect parameter", 1);
                return null;
            }

            //building query
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority("push.welmetix.com")
                    .path("mobile/api/android_subscribe")
                    .appendQueryParameter("bid", String.valueOf(bid))
                    .appendQueryParameter("bid_e", bidE)
                    .appendQueryParameter("device_id", prefsMgr.readP().getString("ANDROID_ID", ""))
                    .appendQueryParameter("userID", userID)
                    .appendQueryParameter("gmOffset", String.valueOf(offset))
                    .appendQueryParameter("subscriptionId", regID)
                    .appendQueryParameter("clickID", nv_anal_id)
                    .appendQueryParameter("mode", mode)
                    .appendQueryParameter("sdk_version", "5.3.6")
                    .appendQueryParameter("app_version", String.valueOf(appVersion))
                    .appendQueryParameter("os_version", String.valueOf(osVersion))
                    .appendQueryParameter("device", "1");

            // Status and category are appended only in unsubscribe mode. In that mode a null
            // category is sent as an empty value, so the parameter is always present.
            if(isSendUnsubscribeStatus){
                builder.appendQueryParameter("unsubscribe", String.valueOf(status));
                if (pushSubscribeCategory != null) {
                    builder.appendQueryParameter("category", pushSubscribeCategory);
                } else {
                    builder.appendQueryParameter("category", "");
                }
            }

            // Each of these optional parameters is appended only when its earlier lookup produced
            // a non-empty value, so a failed lookup leaves the parameter out instead of sending a
            // blank.
            if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                builder.appendQueryParameter("cookieData", cookiesFromPref);
            }
            if (activityName != null && !activityName.isEmpty()) {
                builder.appendQueryParameter("screen_name", activityName);
            }
            if (deviceInfoJson != null && deviceInfoJson.length() > 0) {
                builder.appendQueryParameter("device_info", deviceInfoJson.toString());
            }
            if (packageName != null && !packageName.isEmpty()) {
                builder.appendQueryParameter("mobile_app_id", packageName);
            }

            URL url = new URL(builder.build().toString());
            HttpConnector httpConnector = new HttpConnector(context, url, 10000, 15000);

            String response = httpConnector.connect();
            // A reply that cannot be parsed as a JSON object throws here and lands in the outer
            // catch, so the token is not saved.
            JSONObject json = new JSONObject(response);
            try {
                if (json.length() > 0 && json.has("Authentication")) {
                    String Authentication = json.getString("Authentication");
                    if (!Authentication.isEmpty() && Authentication.equals("success")) {
                        //save the registration id
                        prefsMgr.writeP("GCM_Registration_ID", regID);

                        try {
                            // The callback fires only when the flag is set and a listener is
                            // registered. Its errors are logged here, so they cannot undo the
                            // saved token.
                            if (WelmeTixApiCore.isTriggerPushSubscribeCallback && WelmeTixApiCore.onEventTrackListener != null) {
                                JSONObject apiRequestObj = new JSONObject();
                                apiRequestObj.put("status", "success");
                                apiRequestObj.put("eventName", "Push_Registered");
                                JSONObject apiAttributesObj = new JSONObject();
                                apiAttributesObj.put("subscriptionId", regID);
                                apiRequestObj.put("attributes",apiAttributesObj);
                                WelmeTixApiCore.onEventTrackListener.onResponse(apiRequestObj);
                            }
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error1 = "+e, 0);
                        }
                    }
                }
            } catch (JSONException e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error2 = "+e, 0);
            }
        } catch (IOException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error3 = "+e, 0);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error4 = "+e, 0);
        }
        return null;
    }
}
