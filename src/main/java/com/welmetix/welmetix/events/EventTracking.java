/*
 * Sends one named event to the mobile/api/event endpoint on a background thread, or appends an
 * event or user call to the JSON array kept under nv_stored_events. activate builds the query from
 * the NVUtils API URI, the click id in nv_anal_id, optional attributes, ltv and scope, the journey
 * of the last opened push and any UTM set held in UTMDetails. It then reports the outcome through
 * NVEventResponseHandler. The stored array is only appended to here.
 */
package com.welmetix.welmetix.events;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends events to the SDK server, or queues events and user calls in preferences
 * (nv_stored_events) until the init reply switches events on.
 */
public class EventTracking {
    public final String TAG = "NV-ET";
    public Context context;
    public NVPreferenceManager prefsMgr;

    public EventTracking(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * The install and update events carry no lifetime value.
     */
    public void activate(String name, JSONObject attributes, String scope) {
        activate(name, attributes, null, scope);
    }

    /**
     * Returns at once and runs the request on a new thread for each call, so calls are not ordered
     * against each other. The outcome reaches the host only through the response handler.
     */
    public void activate(final String name, final JSONObject attributes, final String ltv, final String scope) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NVEventResponseHandler responseHandler = new NVEventResponseHandler();
                try {
                    NVUtils nvUtils = new NVUtils(context);
                    Uri.Builder builder = nvUtils.getApiUriBuilder("mobile/api/event");
                    // A null builder means no API URI could be built, so the call is reported as
                    // code 6.1 without any network request.
                    if (builder == null) {
                        responseHandler.set(name, "fail", "Brand credentials missing.", 6.1, attributes, "event");
                        return;
                    }
                    builder.appendQueryParameter("eventName", name)
                            .appendQueryParameter("clickID", prefsMgr.readP().getString("nv_anal_id", ""));
                    // Null optional values are left out of the query rather than sent as empty
                    // parameters.
                    if (attributes != null) builder.appendQueryParameter("attributes", attributes.toString());
                    if (ltv != null) builder.appendQueryParameter("ltv", ltv);
                    if (scope != null) builder.appendQueryParameter("scope", scope);
                    StringBuilder journey = new JourneyPushWorker(context).fetchJourneyIdForEventTracking();
                    if (journey != null) builder.appendQueryParameter("journey", journey.toString());
                    // The UTM set is attached only when it is non-empty, so an empty JSONObject
                    // adds no utm_params.
                    if (UTMDetails.utmJSONReceivedInSDK != null && UTMDetails.utmJSONReceivedInSDK.length() > 0) {
                        builder.appendQueryParameter("utm_params", UTMDetails.utmJSONReceivedInSDK.toString());
                    }

                    String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                    // A null string from connect is reported as code 16.2.
                    if (response == null) {
                        responseHandler.set(name, "fail", "No reply from server.", 16.2, attributes, "event");
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    // Only an Authentication value of exactly "success" counts. Any other reply,
                    // including one with no such field, is code 6.3 with the server's message, or
                    // "Event refused." when there is none.
                    if ("success".equals(json.optString("Authentication"))) {
                        responseHandler.set(name, "success", "Event tracked.", 0, attributes, "event");
                    } else {
                        responseHandler.set(name, "fail", json.optString("message", "Event refused."), 6.3, attributes, "event");
                    }
                } catch (Exception e) {
                    // A URL or JSON failure is only logged, and in that case the listener gets no
                    // response at all.
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }

    /**
     * keyValue has apiType "nv_event" (eventName, attributes, ltv, scope) or "nv_user" (userID,
     * params).
     */
    public synchronized void addUserOrEventInPref(JSONObject keyValue) {
        try {
            // Reads, appends to and writes back the whole array. Synchronized keeps concurrent
            // callers on the same instance from losing each other's entry. If the stored text is
            // not a valid array, the exception is logged and the new entry is dropped.
            JSONArray stored = new JSONArray(prefsMgr.readP().getString("nv_stored_events", "[]"));
            stored.put(keyValue);
            prefsMgr.writeP("nv_stored_events", stored.toString());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
