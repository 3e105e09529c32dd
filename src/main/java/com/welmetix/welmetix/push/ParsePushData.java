/*
 * Wraps a push's extras Bundle and exposes each payload field through a getter built on get, which
 * turns a missing key or a missing bundle into "". A few getters add fallbacks or defaults:
 * alternate key names for the journey and action params, 0 for an unreadable delay, "1" for the
 * sticky close flag, and a four-slot list for the sticky icons. getPushAction builds the tap
 * PendingIntent for any part of the push. It copies the push's ids and tracking fields into an
 * intent for NVClickHandler, together with the target of the tapped part.
 */
package com.welmetix.welmetix.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.utilities.UIUtils;

import java.util.ArrayList;

/**
 * Reads an SDK push payload (FCM data, all values strings). Text getters give "" for a missing
 * key, getPushRichImage gives "empty". Taps go to NVClickHandler with the push's ids and the
 * target of the tapped part: "target"/"url" for the body, "btnTargetOne"/"btnUrlOne" and
 * "btnTargetTwo"/"btnUrlTwo" for the buttons, "stickyTargetN"/"stickyTargetUrlN" for sticky
 * icon N.
 */
public class ParsePushData {
    public final String TAG = "NV-PPD";
    public Context context;
    public Bundle bundle;

    public ParsePushData(Context context, Intent intent) {
        this.context = context;
        // A null intent, or one with no extras, leaves bundle null, and every getter then returns
        // its empty default.
        this.bundle = intent != null ? intent.getExtras() : null;
    }

    public ParsePushData(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    /**
     * False when there is no payload to read.
     */
    public boolean initiate() {
        try {
            // A bundle that exists but holds no keys also counts as no payload.
            return bundle != null && !bundle.isEmpty();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return false;
        }
    }

    public final String get(String key) {
        // Values of any stored type are read through toString, so an Integer 17 comes back as
        // "17".
        Object value = bundle != null ? bundle.get(key) : null;
        return value != null ? value.toString() : "";
    }

    public String getPushNID() { return get("nid"); }
    public String getSid() { return get("sid"); }
    public String getPushTag() { return get("tag"); }
    public String getPushType() { return get("type"); }
    public String getTitle() { return get("title"); }
    public String getMessage() { return get("message"); }
    public String getSummary() { return get("summary"); }
    public String getSoundResName() { return get("sound"); }
    public String getPushBigIcon() { return get("icon"); }
    public String getStatsUrl() { return get("stats_url"); }
    public String getActionExtra() { return get("actionExtra"); }
    public String getDefaultTarget() { return get("target"); }

    public String getJourneyInfo() {
        // "journey" wins when it is non-empty; otherwise "journeyInfo" is used, and with both
        // absent the result is "".
        return !get("journey").isEmpty() ? get("journey") : get("journeyInfo");
    }

    public String getActionParams() {
        // "actionParams" wins when it is non-empty; otherwise "actionParamsArray" is used.
        return !get("actionParams").isEmpty() ? get("actionParams") : get("actionParamsArray");
    }

    /**
     * Seconds the push is to wait before it shows; 0 shows it at once.
     */
    public long getTime() {
        try {
            // The value is trimmed before parsing, so " 30 " gives 30. "abc" or "1.5" throws
            // NumberFormatException and gives 0, so the push shows at once.
            return get("TIME").isEmpty() ? 0 : Long.parseLong(get("TIME").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Bitmap getAppIcon() {
        return new UIUtils(context).getAppIcon(context.getPackageManager(), context.getPackageName());
    }

    public String getPushRichImage() {
        // A missing "bigUrl" gives the word "empty" rather than "", unlike the other getters.
        return get("bigUrl").isEmpty() ? "empty" : get("bigUrl");
    }

    public String getBtnTitleOne() { return get("btnTitleOne"); }
    public String getBtnTargetOne() { return get("btnTargetOne"); }
    public String getBtnTargetUrlOne() { return get("btnUrlOne"); }
    public String getBtnTitleTwo() { return get("btnTitleTwo"); }
    public String getBtnTargetUrlTwo() { return get("btnUrlTwo"); }

    public String getChannelData() { return get("channel"); }
    public String getChannelConfig() { return get("channel"); }

    public String getStickyText1() { return get("stickyText1"); }
    public String getStickyText2() { return get("stickyText2"); }
    public String getStickyText3() { return get("stickyText3"); }
    public String getStickyText4() { return get("stickyText4"); }
    public String getStickyIconUrl1() { return get("stickyIcon1"); }
    public String getStickyIconUrl2() { return get("stickyIcon2"); }
    public String getStickyIconUrl3() { return get("stickyIcon3"); }
    public String getStickyIconUrl4() { return get("stickyIcon4"); }

    /**
     * "0" hides the sticky push's close button.
     */
    public String getStickyCloseBtn() {
        // An absent key defaults to "1", so the close button shows unless the payload sends its
        // own value.
        return get("stickyCloseBtn").isEmpty() ? "1" : get("stickyCloseBtn");
    }

    /**
     * The four sticky icon URLs in slot order, "noImage" for an empty slot; null when all four
     * are empty.
     */
    public ArrayList<String> getStickyUrlList() {
        ArrayList<String> urls = new ArrayList<>();
        boolean any = false;
        String[] icons = {getStickyIconUrl1(), getStickyIconUrl2(), getStickyIconUrl3(), getStickyIconUrl4()};
        for (String icon : icons) {
            urls.add(icon.isEmpty() ? "noImage" : icon);
            // Positions are kept so slot N lines up with action "imageN". For example, ["a", "",
            // "", "d"] gives [a, noImage, noImage, d].
            any |= !icon.isEmpty();
        }
        return any ? urls : null;
    }

    public String getTimerThreshold() { return get("timerThreshold"); }
    public String getTimerEnd() { return get("timerEnd"); }
    public String getTimerTitleAlt() { return get("timerTitleAlt"); }
    public String getTimerMsgAlt() { return get("timerMsgAlt"); }
    public String getPushBackground() { return get("bgColor"); }
    public String getTitleColor() { return get("titleColor"); }
    public String getMsgColor() { return get("msgColor"); }

    public String getRatingApi() { return get("ratingApi"); }
    public String getRatingAskReview() { return get("askReview"); }
    public String getRatingSelectColor() { return get("ratingSelectColor"); }

    /**
     * action is "default", "button1", "button2" or "image1".."image4"; with clearNotification the
     * tap also removes the push from the tray.
     */
    public PendingIntent getPushAction(String action, boolean clearNotification) {
        String target, url;
        if ("button1".equals(action)) {
            target = getBtnTargetOne();
            url = getBtnTargetUrlOne();
        } else if ("button2".equals(action)) {
            // Read by key directly, mirroring getBtnTargetOne for the first button.
            target = get("btnTargetTwo");
            url = getBtnTargetUrlTwo();
        } else if (action.startsWith("image")) {
            // "image3" gives slot "3", so the keys read are "stickyTarget3" and
            // "stickyTargetUrl3".
            String slot = action.substring("image".length());
            target = get("stickyTarget" + slot);
            url = get("stickyTargetUrl" + slot);
        } else {
            // Any other action, including "default", uses the body's "target" and "url".
            target = getDefaultTarget();
            url = get("url");
        }

        Intent intent = new Intent(context, NVClickHandler.class);
        // NEW_TASK is needed because the activity starts from outside an activity. SINGLE_TOP with
        // CLEAR_TOP reuses an NVClickHandler already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("nid", getPushNID());
        intent.putExtra("sid", getSid());
        intent.putExtra("tag", getPushTag());
        intent.putExtra("type", getPushType());
        intent.putExtra("actionParamsArray", getActionParams());
        intent.putExtra("actionExtra", getActionExtra());
        intent.putExtra("journeyInfo", getJourneyInfo());
        intent.putExtra("stats_url", getStatsUrl());
        intent.putExtra("callToAction", action);
        intent.putExtra("target", target);
        intent.putExtra("url", url);
        // Tells NVClickHandler whether to remove the push from the tray after the tap.
        intent.putExtra("clearNotification", clearNotification);
        intent.putExtra("statsType", "clicks");

        // When a PendingIntent with the same request code already exists, UPDATE_CURRENT replaces
        // its extras with these.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later reject a PendingIntent without a mutability flag;
            // FLAG_IMMUTABLE is set from API 23, where it first exists.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Each push and tapped part needs its own request code, or the PendingIntents are shared.
        return PendingIntent.getActivity(context, (getPushNID() + action).hashCode(), intent, flags);
    }
}
