package com.welmetix.welmetix.analytics;

import android.content.Context;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Reads the utm_* parameters of a deep link or install referrer. The last set found is kept for
 * every stats request and stored as the nv_utm_data cookie.
 */
public class UTMDetails {
    public static JSONObject utmJSONReceivedInSDK;

    /**
     * "https://x/y?utm_source=a&utm_medium=b" and "utm_source=a&utm_medium=b" both give
     * ["utm_source=a", "utm_medium=b"].
     */
    public String[] splitReferrerData(String url) {
        if (url == null || url.isEmpty()) {
            return new String[0];
        }
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        if (query.contains("#")) {
            query = query.substring(0, query.indexOf('#'));
        }
        try {
            // An install referrer arrives encoded once more ("utm_source%3Da%26...").
            if (!query.contains("=")) {
                query = URLDecoder.decode(query, "UTF-8");
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-UTM", "Error1 = " + e, 0);
        }
        return query.split("&");
    }

    /**
     * The utm_* pairs as JSON; an empty object when there are none, and then nothing is kept.
     */
    public JSONObject parseReferrerToJSON(String[] referrerData) {
        JSONObject utm = new JSONObject();
        try {
            for (String pair : referrerData) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                if (key.startsWith("utm_")) {
                    utm.put(key, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-UTM", "Error2 = " + e, 0);
        }
        if (utm.length() > 0) {
            utmJSONReceivedInSDK = utm;
            Context context = WelmeTixApiCore.getContext();
            if (context != null) {
                new NVPreferenceManager(context).writeP("nv_utm_data", utm.toString());
            }
        }
        return utm;
    }
}
