/*
 * Runs a repeating timer that, once per sync interval, either registers the app's account for
 * automatic periodic sync with the system or falls back to Utility.syncDataService("autoSync").
 * The timer thread only posts to mHandler, so the sync decisions run on the thread that created
 * the service. isSyncAutomatic is kept across ticks so the account registration is not repeated.
 * onDestroy stops the timer and drops any posted work.
 */
package com.jalvotia.services;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.TWApp;
import com.jalvotia.shared.client.ClientConstants;
import com.jalvotia.utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class CheckMasterSyncService extends Service
{
    public final Handler mHandler = new Handler();
    /**
     * Interval in milliseconds: with sync_frequency_minutes of 15 it is 900000 ms, while
     * addPeriodicSync below gets the same 15 minutes as 900 seconds.
     */
    public final long timeMin = 60000L * ClientConstants.sync_frequency_minutes;
    public Account account;
    /**
     * Set to true only after addPeriodicSync and setSyncAutomatically ran; every fallback path
     * resets it, so a later tick tries the registration again.
     */
    public boolean isSyncAutomatic =false;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CheckMasterSyncService ", "CheckMasterSyncService onCreate");
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // hand the work over to the handler's thread
                mHandler.post(() -> {
                    try {
                        // Account-based sync is tried only when Utility.checkSyncPermission()
                        // passes and the device is below API 31; otherwise every tick runs the
                        // autoSync job directly.
                        if(Utility.checkSyncPermission() && Build.VERSION.SDK_INT < 31) {
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                Log.i("CheckMasterSyncService ", "Running Periodic sync");
                                // After a successful registration, later ticks do nothing here
                                // while master sync stays on, since the system now schedules the
                                // sync.
                                if (!isSyncAutomatic) {
                                    account = Utility.CreateSyncAccount(TWApp.appContext);
                                    if (account != null) {
                                        String authority = "com.jalvotia.controllers.provider";
                                        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 60L * ClientConstants.sync_frequency_minutes);
                                        ContentResolver.setSyncAutomatically(account, authority, true);
                                        isSyncAutomatic = true;
                                    } else {
                                        Utility.syncDataService("autoSync");
                                        isSyncAutomatic = false;
                                    }
                                }
                            } else {
                                Utility.syncDataService("autoSync");
                                isSyncAutomatic = false;
                            }
                        } else {
                            Utility.syncDataService("autoSync");
                            isSyncAutomatic = false;
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                });
            }

        };
        // The first run comes after one second, then one every timeMin; the Timer keeps its own
        // thread until it is cancelled.
        timer.scheduleAtFixedRate(timerTask,1000, timeMin);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Removes runnables the timer already posted, so none of them run after the service is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent)
    {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
