/*
 * Starts CheckMasterSyncService when the device finishes booting; other broadcast actions are only
 * logged, and any exception from starting the service is printed, not thrown.
 */
package com.jalvotia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("BootStartReceiver ", "BootStartReceiver + intent action value "+intent.getAction());
            // A null action is skipped, and the action comparison ignores case.
            if((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))) {
                Log.i("BootStartReceiver ", "BootStartReceiver from boot");
                Intent serviceIntent = new Intent(context, CheckMasterSyncService.class);
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
