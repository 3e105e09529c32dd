package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics (play-services-analytics): the served 16.x/17.x keep their classes in
 * an implementation artifact that no registry serves, and 8.4.0 cannot run on the current Play services.
 * Written from the app's calls; analytics is not rebuilt: hits are logged on the device only.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    int dispatchPeriodSeconds = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // The period is only stored here, and no hits are queued or dispatched. Google Analytics
        // sends its batched hits at this interval.
        dispatchPeriodSeconds = seconds;
    }

    public void reportActivityStart(Activity activity) {
        Log.d("GoogleAnalytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d("GoogleAnalytics", "stop " + activity.getClass().getSimpleName());
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
