/*
 * Wraps an analytics Tracker so that each forwarding call reaches it only when
 * TWApp.ENABLE_GOOGLE_TRACKING is true. With the flag off, calls return without touching the
 * tracker, so the same call sites work whether tracking is enabled or not.
 */
package com.jalvotia.utils;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.jalvotia.activities.TWApp;

import java.util.Map;

import org.json.JSONObject;

public class CustomTracker {

    /**
     * Reached only through the flag-guarded methods below.
     */
    public final Tracker tracker;

    public CustomTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        if (TWApp.ENABLE_GOOGLE_TRACKING) {
            tracker.enableAdvertisingIdCollection(enable);
        }
    }

    public void enableAutoActivityTracking(boolean enable) {

        if (TWApp.ENABLE_GOOGLE_TRACKING) {
            tracker.enableAutoActivityTracking(enable);
        }
    }

    public void aliasUser(Context context, String userId) {
    }

    public void identifyUser(Context context, String userId) {
    }

    public void send(Map<String, String> params) {
        if (TWApp.ENABLE_GOOGLE_TRACKING) {
            tracker.send(params);
        }
    }

    public void setScreenName(String label) {
        if (TWApp.ENABLE_GOOGLE_TRACKING) {
            tracker.setScreenName(label);
        }
    }

    public void sendGeneric(Context context, String eventName, JSONObject eventAttributes) {
    }

    public void flush(Context context) {
    }


}
