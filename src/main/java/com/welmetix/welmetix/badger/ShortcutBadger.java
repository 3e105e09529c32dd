package com.welmetix.welmetix.badger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welmetix.welmetix.internal.NVLogger;

/**
 * Sets the unread count on the launcher icon. From Android 8 the launcher badges the app from its
 * posted notifications, so nothing is sent there; older launchers take the count through the
 * BADGE_COUNT_UPDATE broadcast.
 */
public final class ShortcutBadger {

    public static void applyCount(Context context, int badgeCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName launcher = launch != null ? launch.getComponent() : null;
            if (launcher == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", Math.max(badgeCount, 0));
            intent.putExtra("badge_count_package_name", launcher.getPackageName());
            intent.putExtra("badge_count_class_name", launcher.getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-SB", "Error1 = " + e, 0);
        }
    }
}
