/*
 * Fires the fixed SDK events app_launch, install and update by calling WelmeTixApi.event with no
 * attributes, lifetime value or scope. Each method fetches the instance through getInstance on
 * every call.
 */
package com.welmetix.welmetix.events;

import android.content.Context;

import com.welmetix.welmetix.WelmeTixApi;

/**
 * The events the SDK fires by itself; they go through WelmeTixApi.event like the host app's, so
 * they are queued while events are inactive.
 */
public class NVSystemEvents {
    public Context context;

    public NVSystemEvents(Context context) {
        this.context = context;
    }

    public void appLaunchEvent() {
        WelmeTixApi.getInstance(context).event("app_launch", null, null, null);
    }

    public void installEvent() {
        WelmeTixApi.getInstance(context).event("install", null, null, null);
    }

    public void updateEvent() {
        WelmeTixApi.getInstance(context).event("update", null, null, null);
    }
}
