package com.welmetix.welmetix.center;

import android.content.Context;

import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

import org.json.JSONObject;

/**
 * Keeps the pushes shown but not yet opened (nv_amplify_data: nid to receive time), so they can
 * be sent again. NVClickHandler removes a push when it is opened.
 */
public class NVPushAmplification {
    public NVPreferenceManager prefsMgr;

    public NVPushAmplification(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    public void storePushDataInPrefForAmplify(String nid) {
        try {
            JSONObject amplify = new JSONObject(prefsMgr.readP().getString("nv_amplify_data", "{}"));
            amplify.put(nid, System.currentTimeMillis());
            prefsMgr.writeP("nv_amplify_data", amplify.toString());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-PA", "Error1 = " + e, 0);
        }
    }
}
