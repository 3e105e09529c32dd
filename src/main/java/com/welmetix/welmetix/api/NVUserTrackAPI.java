package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * Identifies the user to the SDK server. Once the server accepts, userID is stored and every later
 * SDK request carries it.
 */
public class NVUserTrackAPI {
    public final String TAG = "NV-UTA";
    public Context context;
    public String userId, attributes;

    /**
     * attributes is the JSON text of the user's attributes, "null" when there are none.
     */
    public NVUserTrackAPI(Context context, String userId, String attributes) {
        this.context = context;
        this.userId = userId;
        this.attributes = attributes;
    }

    public void initiate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NVEventResponseHandler responseHandler = new NVEventResponseHandler();
                JSONObject attributesJson = null;
                try {
                    if (attributes != null && !"null".equals(attributes)) {
                        attributesJson = new JSONObject(attributes);
                    }
                    Uri.Builder builder = new NVUtils(context).getApiUriBuilder("mobile/api/user");
                    if (builder == null) {
                        return;
                    }
                    // The new id replaces the stored one sent by getApiUriBuilder.
                    builder.appendQueryParameter("uid", userId);
                    if (attributesJson != null) builder.appendQueryParameter("attributes", attributesJson.toString());

                    String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                    if (response != null && "success".equals(new JSONObject(response).optString("Authentication"))) {
                        new NVPreferenceManager(context).writeP("userID", userId);
                        responseHandler.set("userIdentifier", "success", "User identified.", 0, attributesJson, "user");
                    } else {
                        responseHandler.set("userIdentifier", "fail", "User not identified.", 16.2, attributesJson, "user");
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }
}
