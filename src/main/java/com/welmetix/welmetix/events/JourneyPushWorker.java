/*
 * Reads the journey string stored under nv_journey_data and wraps it in a StringBuilder, which
 * EventTracking sends as the journey query parameter.
 */
package com.welmetix.welmetix.events;

import android.content.Context;

import com.welmetix.welmetix.internal.NVPreferenceManager;

/**
 * The journey of the last opened push (stored by NVClickHandler), which stats and events report.
 */
public class JourneyPushWorker {
    public Context context;

    public JourneyPushWorker(Context context) {
        this.context = context;
    }

    /**
     * null when no opened push carried a journey.
     */
    public StringBuilder fetchJourneyIdForEventTracking() {
        String journey = new NVPreferenceManager(context).readP().getString("nv_journey_data", null);
        // An empty stored string is treated like a missing one, so no empty journey parameter is
        // sent.
        if (journey == null || journey.isEmpty()) {
            return null;
        }
        return new StringBuilder(journey);
    }
}
