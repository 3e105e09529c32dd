/*
 * Arms the reminder alarms again after the device boots by calling JalvotiaAlarmReceiver.setAlarm
 * with the receiving context.
 */
package com.jalvotia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so on BOOT_COMPLETED the reminders are armed again from the
 * stored reminder settings.
 */
public class JalvotiaBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and any action other than BOOT_COMPLETED are ignored, so a stray broadcast
        // sets no alarms.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new JalvotiaAlarmReceiver().setAlarm(context);
        }
    }
}
