/*
 * Reports whether the app may read location. It checks the fine permission first and the coarse
 * one only when fine is not granted.
 */
package com.welmetix.welmetix.geofence;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welmetix.welmetix.internal.NVConfig;

public class NVLocationServices {
    public Context context;

    public NVLocationServices(Context context) {
        this.context = context;
    }

    /**
     * True when either the fine or the coarse location permission is granted.
     */
    public boolean isLocationPermissionGranted() {
        return NVConfig.NVPermissionChecker.checkFineLocationPermission(context) == PackageManager.PERMISSION_GRANTED
                || NVConfig.NVPermissionChecker.checkCoarseLocationPermission(context) == PackageManager.PERMISSION_GRANTED;
    }
}
