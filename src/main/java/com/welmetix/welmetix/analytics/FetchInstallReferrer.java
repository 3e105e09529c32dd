/*
 * Connects to the Play install referrer service and handles the setup callback. On success it
 * stores the raw referrer string and its nv_anal_id value, then hands the string to UTMDetails for
 * splitting and parsing. The nv_referrer_triggered flag, read by isReferrerApiNotTriggeredBefore,
 * is set only on OK or FEATURE_NOT_SUPPORTED, so other response codes leave a later retry
 * possible. Each setup callback ends with the client being closed, whatever the outcome.
 */
package com.welmetix.welmetix.analytics;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

/**
 * Reads the Play install referrer once per install. The referrer becomes nv_install_source, which
 * the next initialize moves to nv_source, and its nv_anal_id the install click id.
 */
public class FetchInstallReferrer implements InstallReferrerStateListener {
    public final String TAG = "NV-FIR";
    public Context context;
    public NVPreferenceManager prefsMgr;
    public InstallReferrerClient referrerClient;

    public FetchInstallReferrer(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    public boolean isReferrerApiNotTriggeredBefore() {
        return !prefsMgr.readP().getBoolean("nv_referrer_triggered", false);
    }

    public void connect() {
        // A fresh client is built on each connect, and the callback reads it back through this
        // field, so connect must run before the callback can use it.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                ReferrerDetails details = referrerClient.getInstallReferrer();
                String referrer = details.getInstallReferrer();
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Install referrer = " + referrer, 1);
                if (referrer != null && !referrer.isEmpty()) {
                    prefsMgr.writeP("nv_install_source", referrer);
                    // Prefixing "?" lets Uri read the referrer as a query string, so
                    // "utm_source=x&nv_anal_id=42" yields "42". A missing key gives null, and then
                    // nothing is stored.
                    String nvAnalId = Uri.parse("?" + referrer).getQueryParameter("nv_anal_id");
                    if (nvAnalId != null && !nvAnalId.isEmpty()) {
                        prefsMgr.writeP("install_nv_anal_id", nvAnalId);
                    }
                    UTMDetails utmDetails = new UTMDetails();
                    utmDetails.parseReferrerToJSON(utmDetails.splitReferrerData(referrer));
                }
                // This is set even when the referrer was empty, so an install without a referrer
                // is not queried again.
                prefsMgr.writeP("nv_referrer_triggered", true);
            } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                // This store will never answer, so it is not asked again.
                prefsMgr.writeP("nv_referrer_triggered", true);
            } else {
                // Codes such as a temporarily unavailable service leave the flag clear, so a later
                // connect can try again.
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Install referrer not available, code " + responseCode, 1);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // This runs after every branch, including an exception in the block above, so the service
        // binding is always released.
        try {
            referrerClient.endConnection();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Install referrer service disconnected.", 1);
    }
}
