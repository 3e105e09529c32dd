/*
 * Builds and posts a rich push notification from an incoming Intent: the payload is parsed, a
 * picture is downloaded on a background task, and only after that download succeeds is the
 * notification built with a custom layout and a big-picture style. Posting happens in stages on
 * the main thread: goForPushNotification posts first, then downloadIcon sets the large icon and
 * posts again under the same tag and id, replacing the first one. All stages share one
 * NotificationCompat.Builder, the static NotificationManager and the parsed text fields, so
 * sendPush must run before any other method.
 */
package com.welmetix.welmetix.push.rich;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRP1 {
    public final String TAG = "NV-CRP1";
    /**
     * nv_PushImage is set only when DownloadImage succeeds; nv_appIcon is both the small image in
     * the custom layout and the fallback large icon.
     */
    public Bitmap nv_PushImage, nv_appIcon;
    public Context context;
    public NVPushBuilder notificationBuilder;
    public NVUtils nvUtils;
    public ParsePushData parsePushData;
    public String nv_Title, nv_Msg, nv_Nid, nv_Tag;
    public Notification mNotification;
    public NotificationCompat.Builder mBuilder;
    /**
     * Static, so every instance shares it, and each sendPush call overwrites it with the service
     * looked up from its own context.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Holds the NID and formatted payload, and is attached to the download and icon log entries so
     * they carry the push context.
     */
    public JSONObject logsJSon;

    public CustomRP1(Context context) {
        this.context = context;
        nvUtils = new NVUtils(context);
        notificationBuilder = new NVPushBuilder();
    }

    /**
     * A notification appears only if parsing succeeds, the rich image URL is not the literal
     * "empty", and the download then yields a bitmap; every other path just logs.
     */
    public void sendPush(Intent intent) {

        parsePushData = new ParsePushData(context, intent);
        boolean result = parsePushData.initiate();

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String mChannelId = "";
        try {
            // Missing extras throw a NullPointerException that is caught, keeping the empty
            // default; extras without the "channel" key instead yield null.
            mChannelId = intent.getExtras().getString("channel");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
        // This builder is reused by goForPushNotification and both icon paths, so each later
        // notify re-posts every setting added so far.
        mBuilder = notificationBuilder.getChannel(context, mChannelId, "");

        logsJSon = new JSONObject();
        try {
            logsJSon.put("PUSH-NID", nv_Nid);
            logsJSon.put("Payload", nvUtils.formatIntentData(intent.getExtras(), false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(result) {
            nv_Nid = parsePushData.getPushNID();
            nv_Msg=parsePushData.getMessage();
            nv_Title=parsePushData.getTitle();
            nv_Tag=parsePushData.getPushTag();
            String imageUrl = parsePushData.getPushRichImage();

            // The parser signals "no image" with the string "empty"; imageUrl must be non-null, or
            // equals throws outside any catch.
            if (!imageUrl.equals("empty")) {
                new DownloadImage(imageUrl).execute();
            }
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "There was an Error in Parsing Push Data.", 0);
        }
        try {
            // A failure leaves nv_appIcon null, so the layout icon and the fallback large icon are
            // then null too.
            nv_appIcon = new UIUtils(context).getAppIcon(context.getPackageManager(), context.getPackageName());
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error47 = " + e, 0);
        }
    }

    /**
     * Inner, non-static task, so it writes its result into the outer instance's fields and calls
     * its methods; the lint leak warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

        public String mURL;
        public HttpURLConnection connection = null;
        public Bitmap image_Bitmap;

        private DownloadImage(String mURL) {
            this.mURL = mURL;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, TAG, "Image Downloading Start", 2);
        }

        /**
         * Runs on a worker thread; a network failure is logged and null is returned, and
         * decodeStream also returns null for data it cannot decode.
         */
        @Override
        public Bitmap doInBackground(Void... params) {
            try {
                URL url1 = nvUtils.stringToURL(mURL);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url1.openConnection());
                connection.connect();
                InputStream input = connection.getInputStream();
                image_Bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0, logsJSon);
            }
            return image_Bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread; only a non-null bitmap leads to goForPushNotification, so a
            // failed download means no notification is posted here.
            if (result != null) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Image Downloading finish.", 2);
                nv_PushImage = result;
                goForPushNotification();
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Downloaded Bitmap Image is NULL.", 2, logsJSon);
            }

        }
    }

    /**
     * Sets the large icon and re-posts; it takes the builder and manager as arguments, and these
     * shadow the outer fields of the same names.
     */
    @SuppressLint("StaticFieldLeak")
    public class iconImageAsync extends AsyncTask<String, Void, Bitmap> {
        public NotificationCompat.Builder mBuilder;
        public NotificationManager mNotificationManager;
        public InputStream in = null;
        public Bitmap imgBitmap = null;

        public iconImageAsync(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager) {
            this.mBuilder = mBuilder;
            this.mNotificationManager = mNotificationManager;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            try {
                in = FirebasePerfUrlConnection.openStream(new URL(params[0]));
                imgBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }
            return imgBitmap;
        }

        @Override
        public void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            try {
                // A failed icon download falls back to the app icon rather than skipping the
                // re-post.
                if (bmp == null) {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Downloaded Icon is Null.", 0, logsJSon);
                    mBuilder.setLargeIcon(nv_appIcon);      //Using default icon
                } else {
                    mBuilder.setLargeIcon(bmp);
                }
                mNotification = mBuilder.build();
                // Tag and id must match the earlier post so this replaces that notification
                // instead of adding a second one.
                if (nv_Tag != null && !nv_Tag.isEmpty()) {
                    mNotificationManager.notify(nv_Tag, Integer.parseInt(nv_Nid), mNotification);
                } else {
                    mNotificationManager.notify(Integer.parseInt(nv_Nid), mNotification);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }

        }
    }

    /**
     * Called on the main thread from DownloadImage.onPostExecute, with nv_PushImage already set.
     */
    public final void goForPushNotification() {
        // This only queues work on the main looper; since this method already runs on the main
        // thread, the queued icon step runs after the notify below and then replaces that
        // notification.
        downloadIcon(parsePushData.getPushBigIcon());

        try {

            RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.nv_custom_sp_1);

            mRemoteViews.setViewVisibility(R.id.mainRL2, View.GONE);
            mRemoteViews.setImageViewBitmap(R.id.nv_pushImage, nv_PushImage);
            mRemoteViews.setTextViewText(R.id.nv_title, nv_Title);
            mRemoteViews.setTextViewText(R.id.nv_msg, nv_Msg);
            mRemoteViews.setImageViewBitmap(R.id.appIcon, nv_appIcon);

            // One PendingIntent serves both the custom layout root and the content intent, so a
            // tap on either fires the same action.
            PendingIntent contentIntent = parsePushData.getPushAction("default", true);
            mRemoteViews.setOnClickPendingIntent(R.id.mainPushLayout, contentIntent);
            // The expanded view shows the downloaded picture with the message as its summary.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(nv_PushImage).setSummaryText(nv_Msg);

            mBuilder.setCustomContentView(mRemoteViews)
                    .setContentTitle(nv_Title)
                    .setContentText(nv_Msg)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setStyle(bigPictureStyle)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(notificationBuilder.getMonoColor(context));

            mNotification = mBuilder.build();

            // Example: nid "42" with tag "promo" posts notify("promo", 42, ...); with a null or
            // empty tag it posts under id 42 alone. A non-numeric nid makes parseInt throw, which
            // the catch logs.
            if (nv_Tag != null && !nv_Tag.equals("") && !nv_Tag.isEmpty()) {
                mNotificationManager.notify(nv_Tag, Integer.parseInt(nv_Nid), mNotification);
            } else {
                mNotificationManager.notify(Integer.parseInt(nv_Nid), mNotification);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * Picks the large icon: URLs ending in .jpg, .jpeg or .png are fetched by iconImageAsync,
     * which re-posts when done; any other value, or a null or empty one, uses nv_appIcon and
     * re-posts at once in this runnable.
     */
    public final void downloadIcon(final String nv_pushBigIcon) {
        Handler mHandler = new Handler(context.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Boolean defaultIconBool=false;
                if (nv_pushBigIcon != null && !nv_pushBigIcon.isEmpty()) {
                    // Only the suffix is checked, and case matters, so "x.png?size=2" or "x.PNG"
                    // counts as not a URL and gets the app icon.
                    if(nv_pushBigIcon.endsWith(".jpg") || nv_pushBigIcon.endsWith(".jpeg")|| nv_pushBigIcon.endsWith(".png")) {
                        new iconImageAsync(mBuilder, mNotificationManager).execute(nv_pushBigIcon);
                    }
                    else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Icon Value is not a URL.", 0, logsJSon);
                        defaultIconBool = true;
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Icon Url is Null/Empty.", 0, logsJSon);
                    defaultIconBool = true;
                }

                if(defaultIconBool==true) {     //using default icon
                    try {
                        mBuilder.setLargeIcon(nv_appIcon);
                        mNotification = mBuilder.build();
                        if (nv_Tag != null && !nv_Tag.equals("") && !nv_Tag.isEmpty()) {
                            // A non-numeric nv_Nid makes parseInt throw, and the catch below logs
                            // it, so nothing is posted.
                            mNotificationManager.notify(nv_Tag, Integer.parseInt(nv_Nid), mNotification);
                        } else {
                            mNotificationManager.notify(Integer.parseInt(nv_Nid), mNotification);
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                    }
                }
            }
        });
    }
}
