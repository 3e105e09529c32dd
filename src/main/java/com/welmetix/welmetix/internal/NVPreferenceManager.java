/*
 * Wraps one MODE_PRIVATE SharedPreferences file named by PREF_NAME, which readP opens on every
 * call. The typed writeP overloads and deleteP each change a single key and commit it with
 * apply(). With apply(), later reads in the same process see the value at once, while the disk
 * write happens in the background.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All SDK state lives in one private preferences file, apart from the host app's own.
 */
public class NVPreferenceManager {
    public static final String PREF_NAME = "nv_sdk_preferences";
    public Context context;

    public NVPreferenceManager(Context context) {
        this.context = context;
    }

    /**
     * Callers read values straight off the returned SharedPreferences; this class has no typed
     * getters.
     */
    public SharedPreferences readP() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void writeP(String key, String value) {
        readP().edit().putString(key, value).apply();
    }

    public void writeP(String key, boolean value) {
        readP().edit().putBoolean(key, value).apply();
    }

    public void writeP(String key, int value) {
        readP().edit().putInt(key, value).apply();
    }

    public void writeP(String key, long value) {
        readP().edit().putLong(key, value).apply();
    }

    public void deleteP(String key) {
        readP().edit().remove(key).apply();
    }
}
