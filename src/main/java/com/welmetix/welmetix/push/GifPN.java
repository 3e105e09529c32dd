/*
 * Shows an animated push: a background thread downloads every frame URL, then posts a notification
 * whose expanded custom view flips through the frames. getInstance keeps one shared instance and
 * points it at the application context on each call. Frames that fail to download are skipped. If
 * no frame arrives, or building the notification fails, the intent goes to DefaultSP to be posted
 * as a standard push. The notification id is the numeric "nid", paired with "tag" when one is
 * present.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.standard.DefaultSP;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Posts an animated push (type "5"): the frames listed in the payload's "gif" (a JSON array of
 * image URLs) flip quickly in the expanded view. When no frame downloads, the push shows as
 * standard.
 */
public class GifPN {
    public final String TAG = "NV-GPN";
    /**
     * Milliseconds between frames, passed to the flipper's setFlipInterval; at this value 10
     * frames cycle in 2 seconds.
     */
    public static final int FRAME_INTERVAL_MS = 200;
    @SuppressLint("StaticFieldLeak")
    public static GifPN instance;
    public Context context;

    public static synchronized GifPN getInstance(Context context) {
        if (instance == null) {
            instance = new GifPN();
        }
        // The application context is stored rather than the caller's, so the static instance never
        // keeps an Activity or Service reachable.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void init(final Intent intent, final ParsePushData parsePushData) {
        // Captured now, so a later getInstance call that swaps context does not change what this
        // thread uses.
        final Context ctx = context;
        // Every frame is a blocking network fetch through HttpConnector, so the whole download
        // loop runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> frames = new ArrayList<>();
                try {
                    // A missing "gif" key reads as "" and becomes an empty array, which leads to
                    // the standard fallback. Malformed JSON throws, is logged, and also ends with
                    // no frames.
                    JSONArray urls = new JSONArray(parsePushData.get("gif").isEmpty() ? "[]" : parsePushData.get("gif"));
                    NVUtils nvUtils = new NVUtils(ctx);
                    for (int i = 0; i < urls.length(); i++) {
                        Bitmap frame = new HttpConnector(ctx, nvUtils.stringToURL(urls.getString(i)), 10000, 15000).connectB();
                        // A null frame is dropped, so with URLs [a, b, c] and b failing, the
                        // flipper shows a then c. An exception ends the loop, but frames fetched
                        // before it are still used.
                        if (frame != null) frames.add(frame);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(ctx, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
                if (frames.isEmpty()) {
                    NVLogger.nv_log(ctx, NVLogger.LogLevel.INFO, TAG, "No GIF frame downloaded, shown as standard.", 0);
                    new DefaultSP(ctx).sendPush(intent);
                } else {
                    notifyPush(ctx, intent, parsePushData, frames);
                }
            }
        }).start();
    }

    public final void notifyPush(Context ctx, Intent intent, ParsePushData parsePushData, ArrayList<Bitmap> frames) {
        try {
            NVPushBuilder nvBuilder = new NVPushBuilder();
            // The flipper's root view and the notification body share this "default" tap, which
            // also clears the push.
            PendingIntent contentIntent = parsePushData.getPushAction("default", true);

            RemoteViews gifView = new RemoteViews(ctx.getPackageName(), R.layout.nv_flipper_push);
            gifView.setTextViewText(R.id.nv_flipper_title, parsePushData.getTitle());
            gifView.setTextViewText(R.id.nv_flipper_msg, parsePushData.getMessage());
            gifView.setInt(R.id.nv_flipper, "setFlipInterval", FRAME_INTERVAL_MS);
            for (Bitmap frame : frames) {
                RemoteViews item = new RemoteViews(ctx.getPackageName(), R.layout.nv_flipper_item);
                item.setImageViewBitmap(R.id.nv_flipper_image, frame);
                gifView.addView(R.id.nv_flipper, item);
            }
            gifView.setOnClickPendingIntent(R.id.nv_flipper_root, contentIntent);

            // Passing an empty default id makes getChannel use the payload's "channel", or else
            // the SDK default channel.
            NotificationCompat.Builder mBuilder = nvBuilder.getChannel(ctx, parsePushData.getChannelData(), "");
            mBuilder.setContentTitle(parsePushData.getTitle())
                    .setContentText(parsePushData.getMessage())
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setLargeIcon(parsePushData.getAppIcon())
                    .setCustomBigContentView(gifView)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(nvBuilder.getMonoColor(ctx))
                    .setSound(nvBuilder.getRingtone(ctx, parsePushData.getSoundResName()));
            // Vibration is read from the raw intent extras ("vibrate"), not through parsePushData.
            mBuilder = nvBuilder.getVibration(ctx, mBuilder, intent.getExtras());

            Notification notification = mBuilder.build();
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // getPushTag gives "" when the key is absent, never null, so an empty check is enough.
            String tag = parsePushData.getPushTag();
            if (!tag.isEmpty()) {
                // Integer.parseInt throws on a missing or non-numeric nid, and the catch below
                // then reposts the push as standard.
                manager.notify(tag, Integer.parseInt(parsePushData.getPushNID()), notification);
            } else {
                manager.notify(Integer.parseInt(parsePushData.getPushNID()), notification);
            }
        } catch (Exception e) {
            NVLogger.nv_log(ctx, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            // Any failure in this method still gets the push shown, in the standard layout.
            new DefaultSP(ctx).sendPush(intent);
        }
    }
}
