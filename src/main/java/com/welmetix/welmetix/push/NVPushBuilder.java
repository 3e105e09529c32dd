/*
 * Supplies the parts every SDK notification builder shares. getChannel works out a channel id,
 * name, description and importance from the payload, creates the channel on Android 8 and later if
 * it is missing, and returns a NotificationCompat.Builder bound to it. The other methods look up
 * host resources by name with getIdentifier and fall back to fixed defaults when the host declares
 * none. The push classes call getChannel first, then apply getMonoColor, getRingtone and
 * getVibration to the builder it returns.
 */
package com.welmetix.welmetix.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.internal.NVLogger;

import org.json.JSONObject;

/**
 * Shared pieces of every SDK notification: its channel, accent colour, small icon, sound and
 * vibration. The host app styles pushes through resources: color "push_small_icon_background",
 * string "nv_monoImageName" (a drawable name), raw sounds named in the payload.
 */
public class NVPushBuilder {
    public final String TAG = "NV-PB";
    public static final String DEFAULT_CHANNEL_ID = "nv_default_channel";

    /**
     * channelData is the payload's "channel": either a channel id, or JSON {"id", "name",
     * "description", "importance" (0-5)}. Empty or null falls back to defaultChannelId, then to the
     * SDK's default channel.
     */
    public NotificationCompat.Builder getChannel(Context context, String channelData, String defaultChannelId) {
        // Starting values, used whenever the payload names no channel or cannot be read.
        String id = (defaultChannelId != null && !defaultChannelId.isEmpty()) ? defaultChannelId : DEFAULT_CHANNEL_ID;
        String name = "Notifications";
        String description = "";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        try {
            if (channelData != null && !channelData.trim().isEmpty()) {
                // A leading "{" selects JSON. For example, {"id":"sale","importance":3} gives
                // channel "sale", named "sale" because name defaults to the resolved id, with
                // importance 3.
                if (channelData.trim().startsWith("{")) {
                    JSONObject channel = new JSONObject(channelData);
                    id = channel.optString("id", id);
                    name = channel.optString("name", id);
                    description = channel.optString("description", "");
                    importance = channel.optInt("importance", importance);
                } else {
                    // A plain string is both the id and the visible name, so "offers" creates a
                    // channel called "offers".
                    id = channelData.trim();
                    name = id;
                }
            }
        } catch (Exception e) {
            // Malformed JSON fails in the JSONObject constructor before anything is assigned, so
            // every starting value is kept.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is created only when its id is unknown. Later payloads with the same id
            // but a different name or importance leave the existing channel as it is.
            if (manager != null && manager.getNotificationChannel(id) == null) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);
                manager.createNotificationChannel(channel);
            }
        }
        // Below Android 8 no channel is created; the compat builder carries the id, but it has no
        // effect there.
        return new NotificationCompat.Builder(context, id);
    }

    public int getMonoColor(Context context) {
        // getIdentifier returns 0 when the host declares no such colour, which skips straight to
        // the fixed fallback.
        int colorId = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
        try {
            if (colorId != 0) {
                return context.getResources().getColor(colorId);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        // Fixed fallback accent colour, used when the resource is missing or cannot be read.
        return Color.parseColor("#a03844");
    }

    /**
     * The drawable named by the host's "nv_monoImageName" string; 0 when there is none.
     */
    public int getMonoIcon(Context context) {
        int nameId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
        if (nameId == 0) {
            return 0;
        }
        // Two lookups: the string resource holds a drawable name, such as "ic_push", which is then
        // resolved to that drawable's id. A name with no matching drawable also gives 0.
        return context.getResources().getIdentifier(context.getString(nameId), "drawable", context.getPackageName());
    }

    /**
     * The host's raw sound soundResName, else the default notification sound.
     */
    public Uri getRingtone(Context context, String soundResName) {
        if (soundResName != null && !soundResName.isEmpty()) {
            int rawId = context.getResources().getIdentifier(soundResName, "raw", context.getPackageName());
            if (rawId != 0) {
                return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawId);
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Payload "vibrate": "1" vibrates, "0" keeps the push silent to the touch; otherwise the
     * device default applies.
     */
    public NotificationCompat.Builder getVibration(Context context, NotificationCompat.Builder builder, Bundle bundle) {
        // A missing bundle or key leaves vibrate null, which takes the default branch.
        String vibrate = bundle != null ? bundle.getString("vibrate") : null;
        if ("1".equals(vibrate)) {
            // The pattern alternates off and on times in milliseconds: start at once, buzz 400,
            // pause 200, buzz 400.
            builder.setVibrate(new long[]{0, 400, 200, 400});
        } else if ("0".equals(vibrate)) {
            // A lone zero delay with no "on" period gives no vibration at all.
            builder.setVibrate(new long[]{0});
        } else {
            // Any other value, including none, uses the system's default vibration.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        return builder;
    }
}
