/*
 * Reads the advertising ID on a new background thread, because the lookup is a blocking call, and
 * saves it under G_A_ID.
 */
package com.welmetix.welmetix.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

/**
 * Reads the Google Advertising ID off the main thread and stores it as G_A_ID, unless the user
 * limits ad tracking.
 */
public class Fetch_GAID {
    public final String TAG = "NV-GAID";
    public Context context;

    public Fetch_GAID(Context context) {
        this.context = context;
    }

    public void startAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // With limited ad tracking nothing is written, so any G_A_ID stored earlier is
                    // kept.
                    if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                        new NVPreferenceManager(context).writeP("G_A_ID", info.getId());
                    }
                } catch (Throwable e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }
}
