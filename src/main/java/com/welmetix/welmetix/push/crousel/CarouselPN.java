/*
 * Builds and posts a carousel notification entirely inside its constructor. Each entry of
 * savedImages names a file that NVUtils loads from the "CrouselFolder" internal folder, and each
 * loaded file becomes one page of a flipper in the expanded view. The first iconImages entry, if
 * it loads, becomes the large icon; otherwise the app icon is used. Channel, colour, sound and
 * vibration come from NVPushBuilder. The notification is posted under the numeric "nid", tagged
 * when "tag" is set. Any failure is only logged, and nothing is posted.
 */
package com.welmetix.welmetix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;

import org.json.JSONArray;

/**
 * Posts a carousel push from the images PushIntentService saved in "CrouselFolder": they flip in
 * turn in the expanded view, and the saved carousel icon (or the app icon) is the large icon.
 * Tapping opens the push's default target.
 */
public class CarouselPN {
    public final String TAG = "NV-CPN";
    public Context context;
    public NVUtils nvUtils;
    public NVPushBuilder nvBuilder;

    public CarouselPN(Context context, Intent intent, JSONArray savedImages, String actionParams, JSONArray iconImages, ParsePushData parsePushData) {
        this.context = context;
        // The helpers are fields, but they are used only while the constructor runs.
        nvUtils = new NVUtils(context);
        nvBuilder = new NVPushBuilder();
        try {
            String nid = parsePushData.getPushNID();
            String tag = parsePushData.getPushTag();
            String title = parsePushData.getTitle();
            String message = parsePushData.getMessage();
            // The flipper's root view and the notification body share this "default" tap, which
            // also clears the push.
            PendingIntent contentIntent = parsePushData.getPushAction("default", true);

            RemoteViews carouselView = new RemoteViews(context.getPackageName(), R.layout.nv_flipper_push);
            carouselView.setTextViewText(R.id.nv_flipper_title, title);
            carouselView.setTextViewText(R.id.nv_flipper_msg, message);
            // Each entry must be an object with "imageName". A missing key throws and aborts the
            // whole push, while a file that loads as null is simply skipped.
            for (int i = 0; i < savedImages.length(); i++) {
                Bitmap image = nvUtils.loadBitmapFromInternalStorage(savedImages.getJSONObject(i).getString("imageName"), "CrouselFolder");
                if (image == null) continue;
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.nv_flipper_item);
                item.setImageViewBitmap(R.id.nv_flipper_image, image);
                carouselView.addView(R.id.nv_flipper, item);
            }
            carouselView.setOnClickPendingIntent(R.id.nv_flipper_root, contentIntent);

            Bitmap largeIcon = null;
            // Only the first icon entry is tried; a null or empty array goes straight to the app
            // icon.
            if (iconImages != null && iconImages.length() > 0) {
                largeIcon = nvUtils.loadBitmapFromInternalStorage(iconImages.getJSONObject(0).getString("imageName"), "CrouselFolder");
            }
            if (largeIcon == null) {
                largeIcon = parsePushData.getAppIcon();
            }

            // Passing an empty default id makes getChannel use the payload's "channel", or else
            // the SDK default channel.
            NotificationCompat.Builder mBuilder = nvBuilder.getChannel(context, parsePushData.getChannelData(), "");
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setLargeIcon(largeIcon)
                    .setCustomBigContentView(carouselView)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(nvBuilder.getMonoColor(context))
                    .setSound(nvBuilder.getRingtone(context, parsePushData.getSoundResName()));
            // Vibration is read from the raw intent extras ("vibrate"), not through parsePushData.
            mBuilder = nvBuilder.getVibration(context, mBuilder, intent.getExtras());

            Notification notification = mBuilder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With a tag, the tag-and-id pair identifies the notification, so a later push with
            // the same pair replaces this one.
            if (tag != null && !tag.isEmpty()) {
                // Integer.parseInt throws on a missing or non-numeric nid, and the push is then
                // dropped in the catch below.
                manager.notify(tag, Integer.parseInt(nid), notification);
            } else {
                manager.notify(Integer.parseInt(nid), notification);
            }
        } catch (Exception e) {
            // Unlike the GIF path, there is no standard-push fallback here: the error is only
            // logged.
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }
}
