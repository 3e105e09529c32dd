/*
 * Builds and posts a standard Android notification from the extras of an incoming Intent. sendPush
 * parses the bundle through ParsePushData and copies the text, channel config, icon URL, button
 * data and PendingIntents into public fields that the later steps read. checkForPushIcon either
 * downloads the large icon on the thread pool and builds from the listener callback, or builds at
 * once with no bitmap. buildNotification configures the channel builder, attaches the content
 * intent and up to two buttons, then notifyPush posts the result. Each step logs its own
 * exceptions instead of throwing them.
 */
package com.welmetix.welmetix.push.standard;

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
import com.welmetix.welmetix.downloaders.PushIconDownloader;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.UIUtils;

public class DefaultSP {

    public final String TAG = "NV-DSP";
    public Context context;
    public Bitmap nvAppIcon;
    public Bundle pushBundle;
    public NVPushBuilder nvBuilder;
    public UIUtils uiUtils;
    /**
     * notificationID is held as text and only turned into the int ID inside notifyPush.
     */
    public String notificationID, title, message, pushIcon;
    public String pushTAG, summary, defaultTarget;
    public String btnTitleOne, btnUrlOne, btnTitleTwo, btnUrlTwo;
    public String channelData, sound;
    public PendingIntent defaultActionIntent, actionOnePI, actionTwoPI;
    public NotificationCompat.Builder mBuilder;

    public DefaultSP(Context context) {
        this.context = context;
        nvBuilder = new NVPushBuilder();
        uiUtils = new UIUtils(context);
    }

    public void sendPush(Intent intent) {

        try {

            if (intent != null && intent.getExtras() != null){

                pushBundle = intent.getExtras();

                if (pushBundle != null && !pushBundle.isEmpty()) {

                    ParsePushData pushData = new ParsePushData(context, pushBundle);
                    // When initiate reports the data is not usable, none of the fields are
                    // refreshed and nothing is shown.
                    boolean isReady = pushData.initiate();

                    if (isReady) {

                        /* Get values from pushData */
                        notificationID = pushData.getPushNID();
                        title          = pushData.getTitle();
                        pushTAG        = pushData.getPushTag();
                        message        = pushData.getMessage();
                        summary        = pushData.getSummary();
                        channelData    = pushData.getChannelConfig();
                        pushIcon       = pushData.getPushBigIcon();
                        // Fetched up front so buildNotification can use it as the large icon when
                        // no downloaded bitmap is available.
                        nvAppIcon      = uiUtils.getAppIcon(context.getPackageManager(), context.getPackageName());

                        /* Intents to Action Buttons */
                        defaultTarget       = pushData.getDefaultTarget();
                        defaultActionIntent = pushData.getPushAction("default", true);
                        actionOnePI         = pushData.getPushAction("button1", true);
                        actionTwoPI         = pushData.getPushAction("button2", true);

                        /* Button Titles and Actions */
                        btnTitleOne   = pushData.getBtnTitleOne();
                        btnUrlOne     = pushData.getBtnTargetUrlOne();
                        btnTitleTwo   = pushData.getBtnTitleTwo();
                        btnUrlTwo     = pushData.getBtnTargetUrlTwo();

                        /* Let's Construct Push */
                        checkForPushIcon();
                    }
                }
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = "+ e,0);
        }
    }

    public final void checkForPushIcon() {

        // Stays true unless a download was started; in that case the listener does the build, and
        // building here as well would post the notification twice.
        boolean FLAG_ICON = true;

        try {

            if (pushIcon != null && !pushIcon.isEmpty()) {

                FLAG_ICON = false;

                // Runs asynchronously, so this method returns before the notification exists;
                // buildNotification accepts a null bitmap, which it replaces with the app icon.
                new PushIconDownloader(context, new PushIconDownloader.PushIconListener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        buildNotification(bitmap);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushIcon);

            } else {

                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = Push Icon not found for NID = "+ notificationID, 0);
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = "+ e,0);
        }

        if (FLAG_ICON) {
            buildNotification(null);
        }
    }

    public final void buildNotification(Bitmap bitmap) {

        try {

            // Must come first, because every later call configures the builder returned for this
            // channel config.
            mBuilder = nvBuilder.getChannel(context, channelData, "");

            // The bundled logo is the default small icon; it is replaced below only when
            // getMonoIcon returns a non-zero resource.
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(nvBuilder.getMonoColor(context));

            if (summary != null && !summary.isEmpty()) {
                mBuilder.setSubText(summary);
            }

            if (bitmap != null) {
                mBuilder.setLargeIcon(bitmap);
            } else {
                mBuilder.setLargeIcon(nvAppIcon);
            }

            int monoIcon = nvBuilder.getMonoIcon(context);

            // Zero means no resource id, so the default logo is kept.
            if (monoIcon != 0) {
                mBuilder.setSmallIcon(monoIcon);
            }

            // getVibration returns the builder to keep using, so the field is reassigned.
            mBuilder = nvBuilder.getVibration(context, mBuilder, pushBundle);
            mBuilder.setSound(nvBuilder.getRingtone(context, sound));

            setDefaultTarget();

            /* Set Call to Action */
            setCallToAction();

            notifyPush(); //Finally, notify a push

        }  catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = "+ e, 0);
        }
    }

    public final void setDefaultTarget() {

        try {

            // The PendingIntent built for the "default" action runs when the notification body is
            // tapped.
            mBuilder.setContentIntent(defaultActionIntent);

        } catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = "+ e,0);
        }
    }

    public final void setCallToAction() {

        try {

            // A button is added only when both its title and its URL are non-empty, though the
            // click uses the PendingIntent prepared for "button1"; icon 0 means the button has no
            // icon.
            if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                mBuilder.addAction(0, btnTitleOne, actionOnePI);
            }

            if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                mBuilder.addAction(0, btnTitleTwo, actionTwoPI);
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error6 = "+ e,0);
        }
    }

    public final void notifyPush() {

        try {

            Notification notification = mBuilder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // With a tag, the tag and ID together identify the notification, so a later push
                // with the same pair replaces it; without a tag only the ID counts.
                if (pushTAG != null && !pushTAG.isEmpty()) {
                    // parseInt turns an ID of "42" into 42; a non-numeric ID throws
                    // NumberFormatException, which the catch below logs, and no notification is
                    // posted.
                    notificationManager.notify(pushTAG, Integer.parseInt(notificationID), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(notificationID), notification);
                }
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error7 = "+ e, 0);
        }
    }
}
