/*
 * Keeps visitor values in preferences through NVPreferenceManager. checkForCookiesData fills in a
 * missing session id and visitor id with random UUIDs and restores the UTM set into UTMDetails.
 * getCookiesData joins the stored values into one JSON string. The get*ExpiryTime methods read
 * minutes for each value from nv_cookie_expiry, falling back to built-in defaults.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmetix.welmetix.analytics.UTMDetails;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's visitor "cookies": a session id, a visitor id, the UTM set and the event hit data,
 * each under its own preference key so that NVActivityLifeCycleCallbacks can expire them one by
 * one. The expiry times (minutes) come from the init API reply, stored as nv_cookie_expiry.
 */
public class NVCookiesManager {
    public final String TAG = "NV-CM";
    public NVPreferenceManager prefsMgr;

    public NVCookiesManager(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Starts a new session id (and a visitor id on the first run) when none is stored, and brings
     * back the stored UTM set for the stats requests.
     */
    public void checkForCookiesData() {
        SharedPreferences prefs = prefsMgr.readP();
        // Each id is generated only when its key is absent, so repeated calls keep the same values
        // until the key is removed.
        if (prefs.getString("nv_session_data", null) == null) {
            prefsMgr.writeP("nv_session_data", UUID.randomUUID().toString());
        }
        if (prefs.getString("nv_uid_data", null) == null) {
            prefsMgr.writeP("nv_uid_data", UUID.randomUUID().toString());
        }
        try {
            String utm = prefs.getString("nv_utm_data", null);
            // A UTM set already held in memory wins over the stored one. Stored text that does not
            // parse is logged and ignored.
            if (utm != null && UTMDetails.utmJSONReceivedInSDK == null) {
                UTMDetails.utmJSONReceivedInSDK = new JSONObject(utm);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * The stored parts as one JSON string, e.g. {"session":"..","uid":".."}; null when none is set.
     */
    public String getCookiesData() {
        SharedPreferences prefs = prefsMgr.readP();
        JSONObject cookies = new JSONObject();
        try {
            // Each value is put as the stored string, so utm appears as an escaped JSON string,
            // not as a nested object.
            String[][] parts = {{"session", "nv_session_data"}, {"uid", "nv_uid_data"}, {"utm", "nv_utm_data"},
                    {"hit", "nv_hit_data"}, {"hit_uid", "nv_hit_uid_data"}};
            for (String[] part : parts) {
                String value = prefs.getString(part[1], null);
                if (value != null) {
                    cookies.put(part[0], value);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        // An empty object gives null rather than "{}".
        return cookies.length() > 0 ? cookies.toString() : null;
    }

    public long getSessionExpiryTime() {
        // Defaults are in minutes: 30 for session and hit, 43200 (30 days) for UTM, and 525600
        // (365 days) for uid and hit_uid.
        return getExpiry("session", 30);
    }

    public long getUtmExpiryTime() {
        return getExpiry("utm", 30L * 24 * 60);
    }

    public long getUidExpiryTime() {
        return getExpiry("uid", 365L * 24 * 60);
    }

    public long getHitExpiryTime() {
        return getExpiry("hit", 30);
    }

    public long getHitUidExpiryTime() {
        return getExpiry("hit_uid", 365L * 24 * 60);
    }

    /**
     * For example, a stored {"session":60} gives 60 for session and the default 525600 for uid. A
     * missing key, a non-numeric value or stored text that does not parse returns the default.
     */
    public final long getExpiry(String key, long defaultMinutes) {
        try {
            String stored = prefsMgr.readP().getString("nv_cookie_expiry", null);
            if (stored != null) {
                return new JSONObject(stored).optLong(key, defaultMinutes);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return defaultMinutes;
    }
}
