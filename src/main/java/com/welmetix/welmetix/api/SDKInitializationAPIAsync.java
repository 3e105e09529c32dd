package com.welmetix.welmetix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.events.EventTracking;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's start-up call. Its reply switches push and events on or off, carries the push sender
 * id, the cookie expiry times and the chat-bot data, and says whether geofences are used. Once it
 * is applied, the push token is registered and the calls queued while events were off are sent.
 */
public class SDKInitializationAPIAsync extends AsyncTask<Void, Void, String> {
    public final String TAG = "NV-SIAA";
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public NVPreferenceManager prefsMgr;

    public SDKInitializationAPIAsync(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    @Override
    public String doInBackground(Void... params) {
        try {
            NVUtils nvUtils = new NVUtils(context);
            Uri.Builder builder = nvUtils.getApiUriBuilder("mobile/api/sdk_init");
            if (builder == null) {
                return null;
            }
            int offset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getRawOffset()) / 60000;
            builder.appendQueryParameter("clickID", prefsMgr.readP().getString("nv_anal_id", ""))
                    .appendQueryParameter("mode", prefsMgr.readP().getString("mode", ""))
                    .appendQueryParameter("gmOffset", String.valueOf(offset))
                    .appendQueryParameter("nv_source", prefsMgr.readP().getString("nv_source", ""))
                    .appendQueryParameter("gaid", prefsMgr.readP().getString("G_A_ID", ""))
                    .appendQueryParameter("app_launches", String.valueOf(prefsMgr.readP().getInt("app_launches", 0)))
                    .appendQueryParameter("device_info", nvUtils.getUserDeviceInfo().toString());
            if (UTMDetails.utmJSONReceivedInSDK != null && UTMDetails.utmJSONReceivedInSDK.length() > 0) {
                builder.appendQueryParameter("utm_params", UTMDetails.utmJSONReceivedInSDK.toString());
            }
            return new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        }
    }

    @Override
    public void onPostExecute(String response) {
        super.onPostExecute(response);
        if (response == null) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No reply from the init API.", 0);
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!"success".equals(json.optString("Authentication"))) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Init API refused: " + response, 0);
                return;
            }
            if (json.has("senderID")) prefsMgr.writeP("senderID", json.getString("senderID"));
            if (json.has("nvPushActive")) prefsMgr.writeP("nvPushActive", json.getString("nvPushActive"));
            if (json.has("cookie_expiry")) prefsMgr.writeP("nv_cookie_expiry", json.getJSONObject("cookie_expiry").toString());
            if (json.has("chatbot")) new NVUtils(context).writeToFile("nv_chatbot_data", json.getJSONObject("chatbot").toString());

            WelmeTixApiCore.isHitEventsApi = json.optBoolean("isHitEventsApi", false);
            if (WelmeTixApiCore.isHitEventsApi) {
                sendStoredCalls();
            }

            new SendRegIDAsync(context).startAsync(false);

            if (json.optInt("geofence", 0) == 1) {
                WelmeTixApi.getInstance(context).fetchGeofence();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * Sends the events and user calls that EventTracking queued while events were off, then
     * empties the queue.
     */
    public final void sendStoredCalls() {
        try {
            JSONArray stored = new JSONArray(prefsMgr.readP().getString("nv_stored_events", "[]"));
            prefsMgr.deleteP("nv_stored_events");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject call = stored.getJSONObject(i);
                if ("nv_user".equals(call.optString("apiType"))) {
                    new NVUserTrackAPI(context, call.getString("userID"), String.valueOf(call.optJSONObject("params"))).initiate();
                } else {
                    new EventTracking(context).activate(call.getString("eventName"), call.optJSONObject("attributes"),
                            call.optString("ltv", null), call.optString("scope", null));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }
}
