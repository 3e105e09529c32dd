/*
 * Declares the SDK's public operations as abstract methods, covering setup, events, user identity,
 * deep links, geofences, push payloads and display. getInstance delegates to
 * WelmeTixApiCore.getInstance.
 */
package com.welmetix.welmetix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public abstract class WelmeTixApi {

    /**
     * NVActivityLifeCycleCallbacks calls firstCall and then initialize, in that order, on the
     * first foreground transition.
     */
    public abstract void firstCall();
    public abstract void initialize();
    public abstract void event(String event, JSONObject additionalParams, String category, String action);
    public abstract void userIdentifier(String email, JSONObject userInfo);
    public abstract void parseDeepLink(Uri data);
    public abstract void fetchGeofence();
    public abstract void getNV_FCMPayload(Intent intent);
    public abstract Boolean isPayloadFromNvPlatform(Intent intent);
    public abstract void show(JSONObject Pid, JSONObject SubPid, String callbackFunc);

    public static WelmeTixApi getInstance(Context context) {
        // The returned object is always the WelmeTixApiCore instance for this context.
        return WelmeTixApiCore.getInstance(context);
    }
}
