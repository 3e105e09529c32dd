/*
 * Gives each test a new SdkServer before it runs and stops that server after it, so no server
 * outlives its test. startSdkServer also fixes ANDROID_ID and writes TOKEN into Firebase's token
 * store, so the app finds a token without asking FCM; sdkPrefs and event read back what the SDK
 * stored and what the server received.
 */
package com.welmetix.welmetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.jalvotia.testing.AppTestCase;
import com.welmetix.welmetix.internal.NVPreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import stubserver.SdkServer;

/**
 * Base of the SDK's job tests: the SDK's replacement server up, the SDK's static state as in a new
 * process, and an FCM token already held by the device (Firebase's own token store).
 */
public abstract class SdkTestCase extends AppTestCase {

    protected static final String TOKEN = "fcm-token-h5";
    protected SdkServer sdk;

    @Before
    public void startSdkServer() throws Exception {
        sdk = SdkServer.start();
        // A fixed ANDROID_ID keeps the device id the same in every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the token FCM gave this device, in Firebase's token store (sender from google_services.xml)
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|100000000000|*", new JSONObject().put("token", TOKEN).put("appVersion", "1")
                        .put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    @After
    public void stopSdkServer() {
        sdk.stop();
    }

    protected SharedPreferences sdkPrefs() {
        return new NVPreferenceManager(context).readP();
    }

    /** The event of that name the server received (the last, if several), waiting for it. */
    protected JSONObject event(String name) {
        // A one-element array, because the lambda can only assign through an effectively final
        // holder; every poll rescans all the events received so far.
        JSONObject[] found = new JSONObject[1];
        waitUntil("event " + name, () -> {
            for (JSONObject e : sdk.events()) {
                if (name.equals(e.optString("eventName"))) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
