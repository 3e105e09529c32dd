/*
 * Records that the app was upgraded when a broadcast arrives. It compares the installed package's
 * versionCode with the "VER_CODE" value read from preferences, and if the installed version is
 * higher it writes "IsUpdated" as true and stores the new code. CheckUpdateService later reads
 * that flag. Lookup failures are logged and leave the default of 1.
 */
package com.welmetix.welmetix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

public class AppUpdateReceiver extends BroadcastReceiver {
    public final String TAG = "NV-AUR";

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        NVPreferenceManager notifyVisitorPreferenceManager = new NVPreferenceManager(context);
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "IN AppUpdateReceiver!!", 1);

        // If the package lookup fails, verCode stays 1, and with a stored code of at least 1 no
        // update is flagged.
        int verCode = 1;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 1);
        }

        int prevVersion = 1;

        try {
            prevVersion = notifyVisitorPreferenceManager.readP().getInt("VER_CODE", 1);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 1);
        }

        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "verCode = " + verCode + ", prevVersion = " + prevVersion, 1);

        // The test is strict: stored 4 and installed 5 sets IsUpdated and VER_CODE 5, while a
        // second broadcast for version 5 sees 5 > 5 as false and writes nothing.
        if (verCode > prevVersion) {
            notifyVisitorPreferenceManager.writeP("IsUpdated", true);
            notifyVisitorPreferenceManager.writeP("VER_CODE", verCode);
        }
    }
}
