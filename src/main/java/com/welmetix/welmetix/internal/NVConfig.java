/*
 * Groups static device helpers. The permission checks return PackageManager.PERMISSION_GRANTED or
 * PERMISSION_DENIED for storage, fine location and coarse location. fetchAndroidID reads
 * Settings.Secure.ANDROID_ID, logs it, and writes it to preferences under "ANDROID_ID". setNvUUID
 * stores a caller-supplied identifier in the static WelmeTixApiCore.nv_UUID.
 */
package com.welmetix.welmetix.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.welmetix.welmetix.WelmeTixApiCore;

public class NVConfig
{
    public static class NVPermissionChecker {

        public static int checkStoragePermission(Context ctx) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        public static int checkFineLocationPermission(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        public static int checkCoarseLocationPermission(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

    }

    //Get AndroidID
    @SuppressLint("HardwareIds")
    public static void fetchAndroidID(Context context)
    {
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        NVLogger.nv_log(NVLogger.LogLevel.INFO,"NV-C","DeviceID = "+deviceID,1);

        NVPreferenceManager prefMgr = new NVPreferenceManager(context);
        prefMgr.writeP("ANDROID_ID", deviceID);
    }

    // Function to setup user uuid
    public static void setNvUUID(String nvUUID)
    {
        try
        {
            // An empty string is logged and leaves the previous nv_UUID unchanged. A null argument
            // throws NullPointerException at isEmpty, and the catch block logs it instead of
            // passing it to the caller.
            if (!nvUUID.isEmpty())
                WelmeTixApiCore.nv_UUID = nvUUID;
            else
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,"NV-C","Found uuid info NULL.",2);
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,"NV-C","Error1 = "+e,0);
        }
    }
}
