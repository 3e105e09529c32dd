package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics tracker (see GoogleAnalytics): each hit is logged with the screen it was sent from. */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.d("GoogleAnalytics", trackingId + " " + hit);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * This is empty in this stub, while Google Analytics would send a screen view for each
     * activity start.
     */
    public void enableAutoActivityTracking(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }
}
