package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Truecaller SDK (no registry serves it), written from the app's calls.
 * Sign-in through Truecaller is not rebuilt: it is never usable on this device, and a profile
 * request fails at once through the callback, so the app takes its other sign-in paths.
 */
public class TruecallerSDK {

    private static TruecallerSDK sInstance;
    private final TruecallerSdkScope mScope;

    private TruecallerSDK(TruecallerSdkScope scope) {
        mScope = scope;
    }

    public static void init(TruecallerSdkScope scope) {
        sInstance = new TruecallerSDK(scope);
    }

    public static TruecallerSDK getInstance() {
        if (sInstance == null) {
            sInstance = new TruecallerSDK(null);
        }
        return sInstance;
    }

    public boolean isUsable() {
        return false;
    }

    public void getUserProfile(Activity activity) {
        if (mScope != null && mScope.callback != null) {
            mScope.callback.onFailureProfileShared(new TrueError(TrueError.ERROR_TYPE_NOT_INSTALLED));
        }
    }

    /**
     * This is empty here, while the Truecaller SDK reads the sign-in result from this call and
     * answers the callback.
     */
    public void onActivityResultObtained(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
