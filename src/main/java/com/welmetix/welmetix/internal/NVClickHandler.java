/*
 * onCreate reads the tap's extras and runs its steps in order. It cancels the notification when
 * asked, remembers the nid, drops the nid from nv_amplify_data and stores its journey, sends a
 * click stat, then opens the target through openTarget and addActionParams. finish runs in every
 * case, including on an exception or with no extras, so this Activity never stays on screen. Steps
 * that have their own try log their failure and let the later steps run.
 */
package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.SendStatsClass;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trampoline for every SDK tap: push body and buttons, sticky icons, notification-centre slides and
 * in-app buttons. It reports the click, opens the target and finishes without showing anything.
 * target "url" opens url with ACTION_VIEW, "activity" starts the app class named in url; any other
 * target opens the app's launcher screen. actionParamsArray ({"k":"v"} objects) become extras of
 * the opened screen.
 */
public class NVClickHandler extends Activity {
    public final String TAG = "NV-CH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String nid = extras.getString("nid");
                String sid = extras.getString("sid");

                // The notification id is the numeric nid. When a tag is given, cancel(tag, id)
                // removes only a notification posted with that same tag and id.
                if (extras.getBoolean("clearNotification", false) && nid != null) {
                    cancelNotification(extras.getString("tag"), nid);
                }

                // Stored even when nid is null, which clears any earlier value.
                WelmeTixApiCore.nv_lastNidClickedForEvent = nid;
                storeClickData(nid, extras.getString("journeyInfo"));

                // The defaults are clicks and default, so a plain tap without these extras is
                // reported as a default click.
                String statsType = extras.getString("statsType", "clicks");
                String callToAction = extras.getString("callToAction", "default");
                String statsUrl = extras.getString("stats_url");
                // Without an nid no stat is sent, but the target is still opened.
                if (nid != null) {
                    new SendStatsClass(this, nid, sid, statsType, "clickType", callToAction, statsUrl).sendStats();
                }

                String url = extras.getString("url");
                // activityToLaunch is the fallback when url is missing or empty.
                if (url == null || url.isEmpty()) {
                    url = extras.getString("activityToLaunch");
                }
                openTarget(extras.getString("target"), url, extras.getString("actionParamsArray"));
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        finish();
    }

    public final void cancelNotification(String tag, String nid) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (tag != null && !tag.isEmpty()) {
                // A non-numeric nid makes parseInt throw. The exception is logged and the
                // notification stays.
                manager.cancel(tag, Integer.parseInt(nid));
            } else {
                manager.cancel(Integer.parseInt(nid));
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * An opened push leaves the amplification list, and its journey becomes the one later stats
     * report.
     */
    public final void storeClickData(String nid, String journeyInfo) {
        NVPreferenceManager prefsMgr = new NVPreferenceManager(this);
        try {
            if (nid != null) {
                // Removes the nid key from the JSON object in nv_amplify_data. A missing key
                // leaves the object unchanged, but it is still written back.
                JSONObject amplify = new JSONObject(prefsMgr.readP().getString("nv_amplify_data", "{}"));
                amplify.remove(nid);
                prefsMgr.writeP("nv_amplify_data", amplify.toString());
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        // A missing or empty journey keeps the previous one, so JourneyPushWorker goes on
        // reporting the last journey stored.
        if (journeyInfo != null && !journeyInfo.isEmpty()) {
            prefsMgr.writeP("nv_journey_data", journeyInfo);
        }
    }

    public final void openTarget(String target, String url, String actionParams) {
        Intent open = null;
        try {
            // Targets are matched case-insensitively. For example, target "ACTIVITY" with a url
            // naming a class of this app starts that class.
            if ("url".equalsIgnoreCase(target) && url != null && !url.isEmpty()) {
                open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if ("activity".equalsIgnoreCase(target) && url != null && !url.isEmpty()) {
                open = new Intent();
                // setClassName needs the full class name. An unknown class fails only at
                // startActivity, which logs Error5 and opens nothing.
                open.setClassName(this, url);
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
        // A missing or unknown target, an empty url, or an exception while building the intent
        // falls back to the launcher screen.
        if (open == null) {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (open == null) {
            // Without a launch intent for this package, nothing opens.
            return;
        }
        addActionParams(open, actionParams);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(open);
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    public final void addActionParams(Intent open, String actionParams) {
        if (actionParams == null || actionParams.isEmpty()) {
            return;
        }
        try {
            // Accepts an array of objects or a single object: both [{"k":"v"},{"a":"1"}] and
            // {"k":"v"} give an extra k="v". Every value is put as a string through optString.
            JSONArray params = actionParams.trim().startsWith("[") ? new JSONArray(actionParams) : new JSONArray().put(new JSONObject(actionParams));
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.optJSONObject(i);
                // Array entries that are not objects are skipped. Text that does not parse throws
                // before any extras are added, and the failure is logged.
                if (param == null) continue;
                Iterator<String> keys = param.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    open.putExtra(key, param.optString(key));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
    }
}
