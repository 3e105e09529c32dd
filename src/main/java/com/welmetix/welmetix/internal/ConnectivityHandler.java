/*
 * Answers whether the device has a connected active network, using ConnectivityManager's active
 * NetworkInfo.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHandler {

    /**
     * False for a null context, or when there is no connected active network.
     */
    public static boolean isConnected(Context context) {
        try {
            // Any exception, such as one from a null context, is logged and answered as false, so
            // a failure reads as offline.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-CH", "Error1 = " + e, 0);
            return false;
        }
    }
}
