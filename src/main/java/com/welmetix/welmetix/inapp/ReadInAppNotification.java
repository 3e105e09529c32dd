/*
 * startAsync resolves the screen name, requests that screen's messages from mobile/api/inapp on a
 * background thread, and picks the first eligible one with pickMessage. It then posts showMessage
 * to WelmeTixApiCore.handler. Eligibility uses StoredListDetails counters that ListDataManager
 * keeps under NotificationLists, matched by nid. showMessage shows an AlertDialog, increments both
 * counters, records the nid in the session list and sends an inapp_view stat. A button tap is
 * handed to NVClickHandler with statsType inapp_click.
 */
package com.welmetix.welmetix.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the in-app messages of one screen and shows the first one still within its limits
 * (max_launch per app launch, max_total overall, 0 meaning no limit) as a dialog over that screen.
 * Without a screen name the screen on top (nv_screen_name) is used.
 */
public class ReadInAppNotification {
    public final String TAG = "NV-RIAN";
    public static final String LIST_KEY = "NotificationLists";
    public Context context;
    public SharedPreferences prefs;
    public JSONObject popupId, pageInfo;
    public String screenName;

    public ReadInAppNotification(Context context, SharedPreferences prefs, JSONObject popupId, JSONObject pageInfo, String screenName) {
        this.context = context;
        this.prefs = prefs;
        this.popupId = popupId;
        this.pageInfo = pageInfo;
        this.screenName = screenName;
    }

    public void startAsync() {
        if (screenName == null || screenName.isEmpty()) {
            // An Activity context gives its class's simple name, so an Activity class named
            // MainActivity asks for "MainActivity". Any other context uses the name stored in
            // nv_screen_name, or an empty string.
            screenName = context instanceof Activity ? context.getClass().getSimpleName() : prefs.getString("nv_screen_name", "");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = new NVUtils(context).getApiUriBuilder("mobile/api/inapp");
                    if (builder == null) {
                        return;
                    }
                    builder.appendQueryParameter("screen_name", screenName)
                            .appendQueryParameter("clickID", prefs.getString("nv_anal_id", ""));
                    // popupId and pageInfo are sent as JSON text only when they are non-null.
                    if (popupId != null) builder.appendQueryParameter("popupId", popupId.toString());
                    if (pageInfo != null) builder.appendQueryParameter("pageInfo", pageInfo.toString());
                    String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                    if (response == null) {
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    JSONArray notifications = json.optJSONArray("notifications");
                    // Anything other than a successful reply with a notifications array ends
                    // quietly, with no dialog and no stats.
                    if (!"success".equals(json.optString("Authentication")) || notifications == null) {
                        return;
                    }
                    final JSONObject message = pickMessage(notifications);
                    if (message != null) {
                        // showMessage builds a dialog, so it is posted to WelmeTixApiCore.handler
                        // instead of running on this worker thread. Only the chosen message
                        // crosses threads.
                        WelmeTixApiCore.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }

    public final JSONObject pickMessage(JSONArray notifications) {
        // Counters are read once per call, and messages are tried in server order, so the first
        // one within both limits wins.
        ArrayList<StoredListDetails> counters = new ListDataManager(context).getInAppNotificationList(LIST_KEY);
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject message = notifications.optJSONObject(i);
            if (message == null) continue;
            // optString returns "" for a missing nid, which then matches only a counter whose nid
            // is "".
            StoredListDetails counter = findCounter(counters, message.optString("nid"));
            // max_launch defaults to 1, so a message without it shows once per launch, and
            // max_total defaults to 0, meaning no overall cap. For example, with max_launch 2,
            // max_total 5 and counts of 1 per launch and 5 in total, the message is skipped
            // because the total is reached. A message with no counter yet is always eligible.
            int maxLaunch = message.optInt("max_launch", 1);
            int maxTotal = message.optInt("max_total", 0);
            if (counter != null && ((maxLaunch > 0 && counter.notificationCountLaunch >= maxLaunch)
                    || (maxTotal > 0 && counter.notificationCount >= maxTotal))) {
                continue;
            }
            return message;
        }
        return null;
    }

    public final StoredListDetails findCounter(ArrayList<StoredListDetails> counters, String nid) {
        for (StoredListDetails counter : counters) {
            // Calling equals on nid means a stored counter with a null nid does not throw.
            if (nid.equals(counter.nid)) {
                return counter;
            }
        }
        return null;
    }

    public final void showMessage(final JSONObject message) {
        // A non-Activity context or a finishing Activity cannot host a dialog, so nothing is shown
        // and no counter or stat is recorded.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No screen to show the in-app message on.", 1);
            return;
        }
        final String nid = message.optString("nid");
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(message.optString("title"))
                .setMessage(message.optString("message"))
                .setNegativeButton("Close", null);
        final String buttonText = message.optString("button_text");
        // Without button_text the dialog has only Close, which dismisses it without any click
        // stat.
        if (!buttonText.isEmpty()) {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // NVClickHandler reads these extras: target and url decide what opens,
                    // actionParamsArray becomes extras, and statsType and callToAction label the
                    // click stat.
                    Intent click = new Intent(context, NVClickHandler.class);
                    click.putExtra("nid", nid);
                    click.putExtra("target", message.optString("target"));
                    click.putExtra("url", message.optString("url"));
                    click.putExtra("actionParamsArray", message.optString("actionParams"));
                    click.putExtra("statsType", "inapp_click");
                    click.putExtra("callToAction", "button1");
                    context.startActivity(click);
                }
            });
        }
        builder.show();

        // Counters are updated only after the dialog is shown, and are re-read from preferences so
        // that the write starts from the latest stored list.
        ListDataManager manager = new ListDataManager(context);
        ArrayList<StoredListDetails> counters = manager.getInAppNotificationList(LIST_KEY);
        StoredListDetails counter = findCounter(counters, nid);
        if (counter == null) {
            counter = new StoredListDetails();
            counter.nid = nid;
            counters.add(counter);
        }
        // Both counts grow by one per show. For example, a new nid starts at 0 and 0 and is saved
        // as 1 and 1.
        counter.notificationCount++;
        counter.notificationCountLaunch++;
        manager.addListToPreference(counters, LIST_KEY);
        // The nid is added to the session list only when that list exists.
        if (WelmeTixApiCore.nv_inAppSessionList != null) {
            WelmeTixApiCore.nv_inAppSessionList.put(nid);
        }

        new SendStatsClass(context, nid, null, "inapp_view", "", "").sendStats();
    }
}
