package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the server for the click id (nv_anal_id) that brought this install or visit. ClickIdCheck is
 * set true in every case once the check ends, because SendStatsClass waits for it.
 */
public class ClickIdCheckAsync {
    public final String TAG = "NV-CICA";
    public Context context;

    public ClickIdCheckAsync(Context context) {
        this.context = context;
    }

    public void startAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
                try {
                    Uri.Builder builder = new NVUtils(context).getApiUriBuilder("mobile/api/click_check");
                    if (builder != null) {
                        builder.appendQueryParameter("install_nv_anal_id", prefsMgr.readP().getString("install_nv_anal_id", ""))
                                .appendQueryParameter("nv_source", prefsMgr.readP().getString("nv_source", ""));
                        String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                        if (response != null) {
                            JSONObject json = new JSONObject(response);
                            String analId = json.optString("nv_anal_id", "");
                            if ("success".equals(json.optString("Authentication")) && !analId.isEmpty()) {
                                prefsMgr.writeP("nv_anal_id", analId);
                            }
                        }
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
                prefsMgr.writeP("ClickIdCheck", true);
            }
        }).start();
    }
}
