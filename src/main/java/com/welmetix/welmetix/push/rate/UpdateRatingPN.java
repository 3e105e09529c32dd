/*
 * Handles a tap on one star of a rating notification, where the tap carries the rating and the
 * push data. The work runs in a fixed order: onStartCommand reports the rating through
 * submitRating, then either sends the user to the store page through openStorePage and
 * cancelNotification, or re-posts the notification through updateNotification. updateNotification
 * gives each star a PendingIntent that starts this same service again, so every later tap comes
 * back through onStartCommand with the whole bundle. The service stops itself after each command.
 */
package com.welmetix.welmetix.push.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.api.SubmitRatingData;
import com.welmetix.welmetix.internal.NVBitmapMethods;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a tap on star countStar (1-5) of a rating push; "bundle" is the push as RatingPN kept
 * it. The rating goes to the push's ratingApi, the push is posted again with the chosen stars lit
 * in ratingSelectColor (its Submit opens the push's first button target), and with askReview "1" a rating of 4 or 5
 * opens the app's store page instead.
 */
public class UpdateRatingPN extends Service {
    public final String TAG = "NV-URPN";
    /**
     * Holds the star views in order, so index star - 1 is the view for star number star; the loop
     * in updateNotification runs over its length.
     */
    public static final int[] STAR_IDS = {R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4, R.id.rating_star5};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // An intent without the extra gives 0, and the guard below then skips all the work.
            int countStar = intent.getIntExtra("countStar", 0);
            Bundle bundle = new NVUtils(this).getBundle(intent);
            if (countStar > 0 && bundle != null) {
                submitRating(countStar, bundle);
                // Only a rating of 4 or 5 with askReview "1" leaves the notification. For example,
                // 5 stars opens the store page, while 3 stars re-posts with three stars lit.
                if ("1".equals(bundle.getString("askReview")) && countStar >= 4) {
                    openStorePage(bundle);
                } else {
                    updateNotification(countStar, bundle);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // Runs even when the work above threw. With START_NOT_STICKY the system does not restart
        // the service for this command.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Reports the rating in two ways. It sends a GET to the push's own ratingApi, which is skipped
     * when that is missing or empty, and it always sends a click stat with clickType "rating_N",
     * such as "rating_4".
     */
    public final void submitRating(int countStar, Bundle bundle) {
        String nid = bundle.getString("nid");
        String ratingApi = bundle.getString("ratingApi");
        if (ratingApi != null && !ratingApi.isEmpty()) {
            // Adds rating, nid and the stored device id to any query ratingApi already has;
            // appendQueryParameter encodes each value.
            Uri ratingUri = Uri.parse(ratingApi).buildUpon()
                    .appendQueryParameter("rating", String.valueOf(countStar))
                    .appendQueryParameter("nid", nid)
                    .appendQueryParameter("deviceID", new NVPreferenceManager(this).readP().getString("ANDROID_ID", ""))
                    .build();
            new SubmitRatingData().execute(ratingUri.toString());
        }
        new SendStatsClass(this, nid, bundle.getString("sid"), "clicks", "clickType", "rating_" + countStar, bundle.getString("stats_url")).sendStats();
    }

    public final void openStorePage(Bundle bundle) {
        // The notification is removed first, so it does not stay on screen while the user is in
        // the store.
        cancelNotification(bundle);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app to handle the market: scheme, startActivity throws, and the same page opens
        // in a browser instead.
        try {
            startActivity(store);
        } catch (Exception e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(web);
        }
    }

    /**
     * The tag and id must match the ones used to post the notification, or nothing is cancelled. A
     * non-numeric nid throws NumberFormatException, which onStartCommand's catch logs.
     */
    public final void cancelNotification(Bundle bundle) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = bundle.getString("tag");
        if (tag != null && !tag.isEmpty()) {
            manager.cancel(tag, Integer.parseInt(bundle.getString("nid")));
        } else {
            manager.cancel(Integer.parseInt(bundle.getString("nid")));
        }
    }

    public final void updateNotification(int countStar, Bundle bundle) {
        String nid = bundle.getString("nid");
        String tag = bundle.getString("tag");
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        String btnTitle = bundle.getString("btnTitleOne");

        RemoteViews ratingRV = new RemoteViews(getPackageName(), R.layout.rating_push);
        ratingRV.setTextViewText(R.id.rating_title, title);
        ratingRV.setTextViewText(R.id.rating_message, message);
        // A missing or empty button title shows as "Submit".
        ratingRV.setTextViewText(R.id.rating_submit, btnTitle != null && !btnTitle.isEmpty() ? btnTitle : "Submit");

        ParsePushData pushData = new ParsePushData(this, bundle);
        // Submit uses the push's button1 action, as the first button does in the other templates.
        ratingRV.setOnClickPendingIntent(R.id.rating_submit, pushData.getPushAction("button1", true));

        // The images RatingPN saved for this push, as hex strings.
        JSONArray stored = new NVUtils(this).openFile(this, "rating_" + nid, 1);
        // minEntries 1 makes an empty stored array give null, so both images then fall back below.
        JSONObject images = stored != null ? stored.optJSONObject(0) : null;
        android.graphics.Bitmap icon = pushData.getAppIcon();
        // Without a stored icon the push keeps the app icon from ParsePushData.
        if (images != null && images.has("rate_icon")) {
            icon = NVBitmapMethods.stringToBitmap(images.optString("rate_icon"));
        }
        ratingRV.setImageViewBitmap(R.id.rating_icon, icon);
        // The frame and big image are only made visible here; without a stored picture they keep
        // the layout's default visibility.
        if (images != null && images.has("rate_rich")) {
            ratingRV.setViewVisibility(R.id.rating_frame, View.VISIBLE);
            ratingRV.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            ratingRV.setImageViewBitmap(R.id.rating_bigImg, NVBitmapMethods.stringToBitmap(images.optString("rate_rich")));
        }

        String selectColor = bundle.getString("ratingSelectColor");
        // Lights stars 1 to countStar and dims the rest; for countStar 3, stars 1 to 3 are on and
        // 4 and 5 are off.
        for (int star = 1; star <= STAR_IDS.length; star++) {
            ratingRV.setImageViewResource(STAR_IDS[star - 1], star <= countStar ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
            if (star <= countStar && selectColor != null && !selectColor.isEmpty()) {
                // A colour that fails to parse tints the lit stars "#FFC107"; with no colour given
                // they keep the drawable's own look.
                ratingRV.setInt(STAR_IDS[star - 1], "setColorFilter", new UIUtils(this).getColour(selectColor, "#FFC107"));
            }
            // Another tap changes the rating.
            Intent starIntent = new Intent(this, UpdateRatingPN.class);
            starIntent.putExtra("countStar", star);
            // The whole bundle rides along so the next tap can rebuild this same notification;
            // NVUtils.getBundle reads it back from this extra.
            starIntent.putExtra("bundle", bundle);
            // FLAG_IMMUTABLE exists from API 23 on, and newer releases require each PendingIntent
            // to state its mutability.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // PendingIntents that differ only in extras count as the same one, so each star needs
            // its own request code. For example, nid "42" with star 3 uses "42star3".hashCode();
            // without it, FLAG_UPDATE_CURRENT would give all five stars the last star's count.
            ratingRV.setOnClickPendingIntent(STAR_IDS[star - 1], PendingIntent.getService(this, (nid + "star" + star).hashCode(), starIntent, piFlags));
        }

        NVPushBuilder pushBuilder = new NVPushBuilder();
        NotificationCompat.Builder mBuilder = pushBuilder.getChannel(this, null, "");
        // Because of setOnlyAlertOnce, re-posting under the same id updates the notification
        // without sounding again. The custom big view holds the stars, while title and text serve
        // the collapsed view.
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.sm_push_logo)
                .setCustomBigContentView(ratingRV)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(pushBuilder.getMonoColor(this));

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the tag and id of the original replaces it in place.
        if (tag != null && !tag.isEmpty()) {
            manager.notify(tag, Integer.parseInt(nid), mBuilder.build());
        } else {
            manager.notify(Integer.parseInt(nid), mBuilder.build());
        }
    }
}
