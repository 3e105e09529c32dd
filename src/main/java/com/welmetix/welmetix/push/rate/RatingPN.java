/*
 * Builds and posts a star-rating push notification from an incoming push Intent. initiate unpacks
 * the intent's bundle and lets ParsePushData validate it, then initiateFields copies the parsed
 * values into the public instance fields and starts a fixed chain of calls: clearMemory,
 * downloadRichImg, setRichStyle when a rich image arrived, downloadPushIcon,
 * setIntentForSelectedRating, buildNotification (which saves the images first) and finally
 * notifyPush. Every step reads state that earlier steps left in the fields, so a later step called
 * on its own sees unset fields. Most steps catch and log their own exceptions and still hand on to
 * the next step, and logsJson collects payload and download details for the logger.
 */
package com.welmetix.welmetix.push.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVBitmapMethods;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingPN {

    /**
     * Log tag passed to every NVLogger call in this class.
     */
    public final String TAG = "NV-RPN";
    public Context context;
    public NVUtils nvUtils;
    public NVPushBuilder pushBuilder;
    public Intent pushIntent;
    public RemoteViews ratingRV;
    public NotificationCompat.Builder mBuilder;

    /**
     * Filled by initiateFields from ParsePushData; most of these are copied into the bundle that
     * each star's click intent carries.
     */
    public String nid, sid, title, tag, message, selectColor, btnTitle, btnTarget, btnTargetUrl;
    /**
     * richImgBitmap and iconImgBitmap hold the strings returned by downloadBitmapToString, not
     * Bitmap objects; they are turned into bitmaps with stringToBitmap and also written to storage
     * as strings.
     */
    public String richImageUrl, iconUrl, richImgBitmap, iconImgBitmap, type, journeyInfo, actionParams, actionExtra;
    public String ratingApi, statsUrl, soundResName, channelDataStr;
    /**
     * Starts as the parser's app icon and is replaced only when the big-icon download returns a
     * string.
     */
    public Bitmap appIcon;

    /**
     * Collects the payload, the push NID and whatever the download helpers add, and is passed
     * along with error logs.
     */
    public JSONObject logsJson = new JSONObject();
    public String askReview;


    /**
     * Only stores its inputs; nothing is parsed or built until initiate is called.
     */
    public RatingPN(Context context, Intent intent) {
        this.context = context;
        this.pushIntent = intent;
        nvUtils = new NVUtils(context);
    }


    /*
     * Initiates rating PN creation.
     * First parse the pushData to check if rating PN is valid.
     * Then make it ready by checking certain properties.
     */
    public void initiate() {
        try {
            if (pushIntent != null) {
                Bundle pushBundle = nvUtils.getBundle(pushIntent);
                // The raw extras are logged before any validation, so the payload shows up in the
                // logs even when parsing fails below.
                logsJson.put("Payload", nvUtils.formatIntentData(pushIntent.getExtras(), false));

                if (pushBundle != null && !pushBundle.isEmpty()) {
                    ParsePushData parsePushData = new ParsePushData(context, pushBundle);

                    // getting channel data
                    try {
                        // The channel is read from the raw extras rather than the parsed bundle;
                        // if this throws, channelDataStr stays null and building still goes on.
                        channelDataStr = pushIntent.getExtras().getString("channel");
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
                    }

                    // The whole build-and-notify chain runs only when ParsePushData accepts the
                    // payload; otherwise nothing is posted.
                    if (parsePushData.initiate()) {
                        try {
                            initiateFields(parsePushData);
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                        }
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 => PushData parsing failed. ", 0);
                    }

                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 => No PushData found.", 0);
                }

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 => PushIntent is NULL.", 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }


    /*
     * Initiates rating pn by getting required fields
     * like title,message,type,tag,btns,etc
     */
    public final void initiateFields(ParsePushData parsePushData) {
        if (context != null) {

            try {
                // If creating the builder or the RemoteViews fails, field parsing still continues,
                // and the later steps that use mBuilder or ratingRV then fail inside their own try
                // blocks and log.
                pushBuilder = new NVPushBuilder();

                // getting notification builder
                mBuilder = pushBuilder.getChannel(context, channelDataStr, "");

                // getting rating layout
                ratingRV = new RemoteViews(context.getPackageName(), R.layout.rating_push);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
            }

            try {
                nid = parsePushData.getPushNID();
                // The NID is logged as soon as it is known so later download logs can be tied to
                // this push.
                logsJson.put("PUSH-NID", nid);
                sid = parsePushData.getSid();
                tag = parsePushData.getPushTag();

                type = parsePushData.getPushType();
                title = parsePushData.getTitle();
                message = parsePushData.getMessage();

                richImageUrl = parsePushData.getPushRichImage();
                iconUrl = parsePushData.getPushBigIcon();
                appIcon = parsePushData.getAppIcon();

                // Only the first button of the payload is used; its title labels the submit view
                // and its targets travel in the star intents.
                btnTitle = parsePushData.getBtnTitleOne();
                btnTarget = parsePushData.getBtnTargetOne();
                btnTargetUrl = parsePushData.getBtnTargetUrlOne();

                journeyInfo = parsePushData.getJourneyInfo();
                actionParams = parsePushData.getActionParams();
                actionExtra = parsePushData.getActionExtra();
                soundResName = parsePushData.getSoundResName();

                ratingApi = parsePushData.getRatingApi();
                askReview = parsePushData.getRatingAskReview();
                selectColor = parsePushData.getRatingSelectColor();

                statsUrl = parsePushData.getStatsUrl();

                // Must run after nid is set, because the file name is "rating_" + nid; removing
                // the earlier file for this nid means the file saved later reflects only this
                // run's images.
                clearMemory();

                // Starts the synchronous chain that ends in posting the notification, so the image
                // downloads finish before anything is shown.
                downloadRichImg();

            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
            }
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 => Found NULL Context. ", 0);
        }
    }


    /*
     * Downloads rich Img from internet
     * if richImg is NULL, downloadPushIcon is called.
     * */
    public final void downloadRichImg() {
        // Makes sure downloadPushIcon runs once on every path: it stays true for an empty URL, a
        // null download result or an exception, and becomes false only when setRichStyle has
        // already called downloadPushIcon.
        boolean handleFurther = true;

        try {
            if (richImageUrl != null && !richImageUrl.isEmpty()) {
                richImgBitmap = NVBitmapMethods.downloadBitmapToString(richImageUrl, logsJson);
                if (richImgBitmap != null) {
                    // setRichStyle continues with downloadPushIcon itself
                    setRichStyle();
                    handleFurther = false;
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0, logsJson);
        }

        if (handleFurther) {
            downloadPushIcon();
        }
    }


    /*
     * Shows the rich img in the layout,
     * then downloads the icon img.
     * */
    public final void setRichStyle() {
        try {
            // The frame and the big image view are made visible only on this path, that is, only
            // when a rich image string was obtained.
            ratingRV.setViewVisibility(R.id.rating_frame, View.VISIBLE);
            ratingRV.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            ratingRV.setImageViewBitmap(R.id.rating_bigImg, NVBitmapMethods.stringToBitmap(richImgBitmap));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0, logsJson);
        }

        // Runs even if setting the views failed, so the chain keeps going toward the notification.
        downloadPushIcon();
    }


    /*
     * Downloads icon img for push if available
     * */
    public final void downloadPushIcon() {
        try {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                iconImgBitmap = NVBitmapMethods.downloadBitmapToString(iconUrl, logsJson);
                // A null result leaves appIcon as the parser's app icon, so the notification still
                // has a large icon.
                if (iconImgBitmap != null) appIcon = NVBitmapMethods.stringToBitmap(iconImgBitmap);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0, logsJson);
        }

        // Called whether or not the icon download worked, carrying the chain on to the click
        // intents.
        setIntentForSelectedRating();
    }


    /*
     * Sets payload in channel and notifies.
     * */
    public final void buildNotification() {

        // Images are saved before any UI setup, so they are stored even if the build below throws.
        saveImagesToStorage();

        try {

            // final ui setup
            ratingRV.setTextViewText(R.id.rating_title, title);
            ratingRV.setTextViewText(R.id.rating_message, message);
            ratingRV.setImageViewBitmap(R.id.rating_icon, appIcon);
            // A null or empty button title falls back to the fixed label "Submit".
            if(btnTitle != null && !btnTitle.isEmpty()){
                ratingRV.setTextViewText(R.id.rating_submit, btnTitle);
            }else{
                ratingRV.setTextViewText(R.id.rating_submit, "Submit");
            }


            // final build
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(appIcon)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setCustomBigContentView(ratingRV)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(pushBuilder.getRingtone(context, soundResName))
                    .setColor(pushBuilder.getMonoColor(context));

            // Vibration is set on the builder from the raw intent extras, not from the parsed
            // fields.
            pushBuilder.getVibration(context, mBuilder, pushIntent.getExtras());

            notifyPush();

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
        }
    }


    /*
     * Adds pendingIntent of selected rating action
     * on Rating Icons to enable user feedback.
     * */
    public final void setIntentForSelectedRating() {
        try {

            // One bundle holds the push fields and is shared by all five star intents;
            // UpdateRatingPN tells the stars apart by the separate countStar extra, 1 to 5.
            Bundle bundle = new Bundle();
            bundle.putString("nid", nid);
            bundle.putString("sid", sid);
            bundle.putString("title", title);
            bundle.putString("message", message);

            bundle.putString("btnTitleOne", btnTitle);
            bundle.putString("btnTargetOne", btnTarget);
            bundle.putString("btnUrlOne", btnTargetUrl);

            bundle.putString("type", type);
            bundle.putString("tag", tag);

            bundle.putString("journeyInfo", journeyInfo);
            bundle.putString("actionParamsArray", actionParams);
            bundle.putString("actionExtra", actionExtra);

            bundle.putString("ratingApi", ratingApi);
            bundle.putString("ratingSelectColor", selectColor);
            bundle.putString("askReview", askReview);
            bundle.putString("stats_url", statsUrl);

            // each star needs its own request code, otherwise the PendingIntents are shared

            // for star 1
            Intent btnIntent1 = new Intent(context, UpdateRatingPN.class);
            btnIntent1.putExtra("countStar", 1);
            btnIntent1.putExtra("bundle", bundle);
            PendingIntent pendingIntent1;

            if (Build.VERSION.SDK_INT >= 23) {
                // The request code is the current time in milliseconds cast to int, which keeps
                // only the low 32 bits and can be negative, plus the star number; on API 23 and
                // above the intent is made immutable, and below that no flag is passed.
                pendingIntent1 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1,
                        btnIntent1, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent1 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1,
                        btnIntent1, 0);
            }
            // Tapping the first star view starts the UpdateRatingPN service with countStar 1; the
            // next four stars repeat this wiring with 2 to 5.
            ratingRV.setOnClickPendingIntent(R.id.rating_star1, pendingIntent1);


            // for star 2
            Intent btnIntent2 = new Intent(context, UpdateRatingPN.class);
            btnIntent2.putExtra("countStar", 2);
            btnIntent2.putExtra("bundle", bundle);
            PendingIntent pendingIntent2;

            if (Build.VERSION.SDK_INT >= 23) {
                pendingIntent2 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2,
                        btnIntent2, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent2 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2,
                        btnIntent2, 0);
            }
            ratingRV.setOnClickPendingIntent(R.id.rating_star2, pendingIntent2);


            // for star 3
            Intent btnIntent3 = new Intent(context, UpdateRatingPN.class);
            btnIntent3.putExtra("countStar", 3);
            btnIntent3.putExtra("bundle", bundle);
            PendingIntent pendingIntent3;

            if (Build.VERSION.SDK_INT >= 23) {
                pendingIntent3 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3,
                        btnIntent3, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent3 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3,
                        btnIntent3, 0);
            }
            ratingRV.setOnClickPendingIntent(R.id.rating_star3, pendingIntent3);


            // for star 4
            Intent btnIntent4 = new Intent(context, UpdateRatingPN.class);
            btnIntent4.putExtra("countStar", 4);
            btnIntent4.putExtra("bundle", bundle);
            PendingIntent pendingIntent4;

            if (Build.VERSION.SDK_INT >= 23) {
                pendingIntent4 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4,
                        btnIntent4, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent4 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4,
                        btnIntent4, 0);
            }
            ratingRV.setOnClickPendingIntent(R.id.rating_star4, pendingIntent4);


            // for star 5
            Intent btnIntent5 = new Intent(context, UpdateRatingPN.class);
            btnIntent5.putExtra("countStar", 5);
            btnIntent5.putExtra("bundle", bundle);
            PendingIntent pendingIntent5;

            if (Build.VERSION.SDK_INT >= 23) {
                pendingIntent5 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 5,
                        btnIntent5, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent5 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 5,
                        btnIntent5, 0);
            }
            // After this all five star views have their own click intent, and the notification can
            // be built.
            ratingRV.setOnClickPendingIntent(R.id.rating_star5, pendingIntent5);


            // final ui setup
            buildNotification();

        } catch (Exception e) {
            // An exception here is logged and skips buildNotification, so no notification is
            // posted.
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
        }
    }


    /*
     * notifying push.
     * */
    public final void notifyPush() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // build() is called once for this check and again for each notify call below, so the
            // notification is built twice.
            if (mNotificationManager != null && mBuilder.build() != null) {
                // Integer.parseInt needs a numeric nid; a value such as "abc" throws
                // NumberFormatException, which is caught and logged, and nothing is posted. With a
                // tag, the same numeric id can exist under different tags without replacing each
                // other.
                if (tag != null && !tag.isEmpty())
                    mNotificationManager.notify(tag, Integer.parseInt(nid), mBuilder.build());
                else mNotificationManager.notify(Integer.parseInt(nid), mBuilder.build());
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
        }
    }


    /*
     * Saving downloaded images to storage
     * under the push nid.
     * */
    public final void saveImagesToStorage() {
        try {

            JSONObject imgParams = new JSONObject();
            // Each flag records whether its image string is present, so the file is written only
            // when at least one image is there.
            boolean flag1 = false, flag2 = false;

            if (richImgBitmap != null && !richImgBitmap.isEmpty()) {
                // The rich image string is stored under the key "rate_rich".
                imgParams.put("rate_rich", richImgBitmap);
                flag1 = true;
            }

            if (iconImgBitmap != null && !iconImgBitmap.isEmpty()) {
                // The icon string is stored under the key "rate_icon".
                imgParams.put("rate_icon", iconImgBitmap);
                flag2 = true;
            }

            // writing to file if any img is there.
            if (flag1 || flag2) {
                JSONArray imgArr = new JSONArray();
                // The file holds a JSON array with one object; with only an icon downloaded it
                // looks like [{"rate_icon": "..."}].
                imgArr.put(imgParams);

                nvUtils.writeToFile("rating_" + nid, imgArr.toString());
            }

        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
        }
    }


    /*
     * Deletes images stored earlier for this nid.
     * */
    public final void clearMemory() {
        try {
            // Uses the same "rating_" + nid name that saveImagesToStorage writes, so a null nid
            // gives the name "rating_null".
            nvUtils.deleteStoredFile("rating_" + nid);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error16 = " + e, 0);
        }
    }
}
