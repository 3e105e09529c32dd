package com.welmetix.welmetix.center;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the notification centre from the list cached in nv_push_notifications.txt. The cache is
 * fetched again from the server when there is none, or when a push arrived since
 * (hitNotificationsApi, set by PushIntentService, which also drops the cache).
 */
public class ReadCenterData {
    public final String TAG = "NV-RCD";
    public static final String CACHE_FILE = "nv_push_notifications.txt";
    public Context context;
    public NVUtils nvUtils;
    public NVPreferenceManager prefsMgr;

    public ReadCenterData(Context context) {
        this.context = context;
        nvUtils = new NVUtils(context);
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Fills list at once from the cache; a server fetch fills it later, on the UI thread.
     */
    public void getStoredPushList(final ArrayList<NotificationsListDetails> list) {
        final JSONArray cached = nvUtils.openFile(context, CACHE_FILE, 0);
        if (cached != null) {
            fillList(list, cached);
        }
        if (cached != null && !prefsMgr.readP().getBoolean("hitNotificationsApi", true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = nvUtils.getApiUriBuilder("mobile/api/notification_center");
                    if (builder == null) {
                        return;
                    }
                    builder.appendQueryParameter("subscriptionId", prefsMgr.readP().getString("GCM_Registration_ID", ""));
                    String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                    if (response == null) {
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    if (!"success".equals(json.optString("Authentication"))) {
                        return;
                    }
                    final JSONArray notifications = json.optJSONArray("notifications") != null ? json.getJSONArray("notifications") : new JSONArray();
                    nvUtils.writeToFile(CACHE_FILE, notifications.toString());
                    prefsMgr.writeP("hitNotificationsApi", false);
                    WelmeTixApiCore.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            list.clear();
                            fillList(list, notifications);
                        }
                    });
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }

    /**
     * Each entry: nid, type, actionExtra, actionParams, gif (frame URLs) and slider
     * ([{image, target, targetValue}]).
     */
    public final void fillList(ArrayList<NotificationsListDetails> list, JSONArray notifications) {
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject item = notifications.optJSONObject(i);
            if (item == null) continue;
            NotificationsListDetails details = new NotificationsListDetails();
            details.nid = item.optString("nid");
            details.type = item.optString("type");
            details.actionExtra = item.optString("actionExtra");
            details.actionParams = item.optString("actionParams", "[]");
            JSONArray gif = item.optJSONArray("gif");
            for (int g = 0; gif != null && g < gif.length(); g++) {
                details.gifImagesUrl.add(gif.optString(g));
            }
            JSONArray slider = item.optJSONArray("slider");
            for (int s = 0; slider != null && s < slider.length(); s++) {
                JSONObject slide = slider.optJSONObject(s);
                if (slide == null) continue;
                details.sliderImagesUrl.add(slide.optString("image"));
                details.sliderTarget.add(slide.optString("target"));
                details.sliderTargetValue.add(slide.optString("targetValue"));
            }
            list.add(details);
        }
    }
}
