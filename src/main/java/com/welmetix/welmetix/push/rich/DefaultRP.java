/*
 * Turns one push intent into a posted notification that shows a large picture when expanded.
 * sendPush parses the extras into fields and then either downloads the picture first or builds at
 * once. buildNotification reads those fields, so it only works after sendPush has filled them in.
 * A missing or failed picture still posts the push, using a big-text style instead. All failures
 * are logged and end with nothing posted.
 */
package com.welmetix.welmetix.push.rich;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.downloaders.RichPushDownloader;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.UIUtils;

/**
 * Builds and posts one default rich push: the standard layout with the payload's big picture
 * when it expands. Without a picture, or when it fails to download, the push shows as standard.
 */
public class DefaultRP {

    public final String TAG = "NV-DRP";
    public Context context;
    public Bitmap nvAppIcon;
    public Bundle pushBundle;
    public NVPushBuilder nvBuilder;
    public UIUtils uiUtils;
    /**
     * These fields are set by sendPush and read later by buildNotification, possibly after the
     * download finishes. Each call to sendPush overwrites them.
     */
    public String notificationID, title, message, pushTAG, summary, richImage;
    public String btnTitleOne, btnUrlOne, btnTitleTwo, btnUrlTwo;
    public String channelData, sound;
    public PendingIntent defaultActionIntent, actionOnePI, actionTwoPI;
    public NotificationCompat.Builder mBuilder;

    public DefaultRP(Context context) {
        this.context = context;
        nvBuilder = new NVPushBuilder();
        uiUtils = new UIUtils(context);
    }

    public void sendPush(Intent intent) {

        try {

            // An intent without extras posts nothing and logs nothing.
            if (intent != null && intent.getExtras() != null) {

                pushBundle = intent.getExtras();
                ParsePushData pushData = new ParsePushData(context, pushBundle);

                // When initiate() returns false the push is dropped without being posted.
                if (pushData.initiate()) {

                    notificationID = pushData.getPushNID();
                    title          = pushData.getTitle();
                    pushTAG        = pushData.getPushTag();
                    message        = pushData.getMessage();
                    summary        = pushData.getSummary();
                    channelData    = pushData.getChannelConfig();
                    sound          = pushData.getSoundResName();
                    richImage      = pushData.getPushRichImage();
                    // This can be null when the icon can't be read; the notification is then built
                    // with no large icon.
                    nvAppIcon      = uiUtils.getAppIcon(context.getPackageManager(), context.getPackageName());

                    defaultActionIntent = pushData.getPushAction("default", true);
                    actionOnePI         = pushData.getPushAction("button1", true);
                    actionTwoPI         = pushData.getPushAction("button2", true);

                    btnTitleOne   = pushData.getBtnTitleOne();
                    btnUrlOne     = pushData.getBtnTargetUrlOne();
                    btnTitleTwo   = pushData.getBtnTitleTwo();
                    btnUrlTwo     = pushData.getBtnTargetUrlTwo();

                    // The string "empty" marks a push with no picture. A null richImage throws
                    // here, and the error is logged as Error1.
                    if (!richImage.equals("empty")) {
                        // The push is built once the picture download ends, with or without it.
                        new RichPushDownloader(context, new RichPushDownloader.RichPushListener() {
                            @Override
                            public void onResult(Bitmap bitmap) {
                                // The downloader's result may be null when the download failed,
                                // and buildNotification then shows the push as standard.
                                buildNotification(bitmap);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, richImage);
                    } else {
                        buildNotification(null);
                    }
                }
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public final void buildNotification(Bitmap richBitmap) {

        try {

            // The channel is chosen from the push's own channel config, unlike the rating
            // template, which passes null.
            mBuilder = nvBuilder.getChannel(context, channelData, "");

            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setLargeIcon(nvAppIcon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(nvBuilder.getMonoColor(context))
                    .setContentIntent(defaultActionIntent);

            if (richBitmap != null) {
                // The message is repeated as summary text, because the big picture replaces the
                // content text when expanded.
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(richBitmap).setSummaryText(message));
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No rich image, shown as standard for NID = " + notificationID, 1);
                // Big-text style lets a long message expand in full when there is no picture.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }

            if (summary != null && !summary.isEmpty()) {
                mBuilder.setSubText(summary);
            }

            // An id of 0 means the host app has no monochrome icon, so sm_push_logo stays.
            int monoIcon = nvBuilder.getMonoIcon(context);
            if (monoIcon != 0) {
                mBuilder.setSmallIcon(monoIcon);
            }

            // getVibration hands back the builder, so the result is assigned again to keep the
            // chain on the same builder.
            mBuilder = nvBuilder.getVibration(context, mBuilder, pushBundle);
            mBuilder.setSound(nvBuilder.getRingtone(context, sound));

            // Each button needs both a title and a URL. The two checks are separate, so button2
            // can appear without button1.
            if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                mBuilder.addAction(0, btnTitleOne, actionOnePI);
            }
            if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                mBuilder.addAction(0, btnTitleTwo, actionTwoPI);
            }

            Notification notification = mBuilder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The tag and id pair decides which notification a later post with the same pair
                // replaces. A non-numeric notificationID throws and is logged as Error2.
                if (pushTAG != null && !pushTAG.isEmpty()) {
                    notificationManager.notify(pushTAG, Integer.parseInt(notificationID), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(notificationID), notification);
                }
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
