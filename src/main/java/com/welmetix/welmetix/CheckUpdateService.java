/*
 * Decides on a background thread whether to report an update or an install, then fires the
 * matching call on the main thread. It reads the installed versionCode, the stored "VER_CODE" and
 * the "IsUpdated" flag set by AppUpdateReceiver. A set flag fires NVSystemEvents.updateEvent and
 * clears the flag. A higher installed version with no flag yet is polled once a second for up to
 * 20 seconds before it is treated as an install. Every other case calls
 * WelmeTixApiCore.track_install.
 */
package com.welmetix.welmetix;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.welmetix.welmetix.events.NVSystemEvents;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;

public class CheckUpdateService extends Service {
    public final String TAG = "NV-CUS";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NVLogger.nv_log(this, NVLogger.LogLevel.INFO, TAG, "****Checking for the App Update****", 2);

        checkUpdate();

        return super.onStartCommand(intent, flags, startId);
    }

    public void checkUpdate() {
        // A separate thread is needed because the polling loop below can sleep for up to 20
        // seconds.
        Thread t1 = new Thread() {
            @Override
            public void run() {
                super.run();

                NVPreferenceManager notifyVisitorPreferenceManager = new NVPreferenceManager(CheckUpdateService.this);
                int verCode = 1;

                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    verCode = info.versionCode;
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }

                int prevVersion = 1;

                try {
                    prevVersion = notifyVisitorPreferenceManager.readP().getInt("VER_CODE", 1);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                }

                boolean isItUpdate = false;

                try {
                    isItUpdate = notifyVisitorPreferenceManager.readP().getBoolean("IsUpdated", false);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                }

                // The flag can already be set here if the receiver ran before this service
                // started.
                if (isItUpdate) {
                    /*TRIGGER UPDATE*/
                    NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.INFO, TAG, "Event-UPDATE!", 2);
                    triggerUpdateEvent(notifyVisitorPreferenceManager);
                } else {
                    // A higher installed version without the flag means the receiver has not yet
                    // recorded this upgrade, because it writes VER_CODE only together with the
                    // flag. For example, stored 4, installed 5 and flag false makes this thread
                    // wait.
                    if (verCode > prevVersion) {
                        // Wait up to 20 seconds for the update receiver to flag the update
                        int loopCount = 0;

                        // Each pass without the flag sleeps 1000 ms and increments loopCount, and
                        // finding the flag breaks early with loopCount below 20. An interrupted
                        // sleep skips the increment, so that pass is not counted.
                        while(loopCount < 20) {
                            boolean isUpdated = false;

                            try {
                                isUpdated = notifyVisitorPreferenceManager.readP().getBoolean("IsUpdated", false);
                            } catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                            }

                            if (isUpdated) {
                                /*TRIGGER UPDATE*/
                                NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.INFO, TAG, "Event-UPDATE!!", 2);
                                triggerUpdateEvent(notifyVisitorPreferenceManager);
                                break;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                    loopCount++;
                                } catch (InterruptedException e) {
                                    NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 1);
                                }
                            }
                        }

                        // loopCount is exactly 20 only when all waits ended without the flag.
                        // Storing verCode here means a later check with the same installed version
                        // takes the plain install branch instead of waiting again.
                        if (loopCount == 20) {
                            /*TRIGGER INSTALL*/
                            NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.INFO, TAG, "Event-INSTALL.", 2);

                            notifyVisitorPreferenceManager.writeP("VER_CODE", verCode);

                            triggerInstallEvent();
                        }
                    } else {
                        /*TRIGGER INSTALL*/
                        NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.INFO, TAG, "Event-INSTALL..", 2);

                        // This branch is reached when the flag is unset and the installed version
                        // is not higher than the stored one.
                        triggerInstallEvent();
                    }
                }

                NVLogger.nv_log(CheckUpdateService.this, NVLogger.LogLevel.INFO, TAG, "****Checking for App Update is completed****", 2);
            }
        };

        t1.start();

        // stopSelf runs right after start() and does not wait for the thread. The thread runs on
        // independently and posts its events to the main looper.
        stopSelf();
    }

    /**
     * Posts the update event to the main thread, then clears IsUpdated and sets isFirstLaunch
     * false from the calling thread without waiting for the posted runnable. Clearing the flag
     * stops the next check from firing the update event again.
     */
    public final void triggerUpdateEvent(NVPreferenceManager notifyVisitorPreferenceManager) {
        try {
            // A Handler on the application's main looper makes the runnable run on the main
            // thread, even though this method is called from the worker thread.
            Handler handler = new Handler(getApplicationContext().getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found Install/Update Event!!", 0);

                    NVSystemEvents systemEvents = new NVSystemEvents(CheckUpdateService.this);
                    systemEvents.updateEvent();
                }
            });

            /*SET UPDATE TO FALSE FOR UPDATE EVENT*/
            notifyVisitorPreferenceManager.writeP("IsUpdated", false);
            notifyVisitorPreferenceManager.writeP("isFirstLaunch", false);
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 1);
        }
    }

    /**
     * Unlike triggerUpdateEvent, this only posts track_install to the main thread and writes no
     * preferences.
     */
    public final void triggerInstallEvent() {
        try {
            Handler handler = new Handler(getApplicationContext().getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    WelmeTixApiCore.getInstance(getApplicationContext()).track_install();
                }
            });
        } catch (Exception e) {
            NVLogger.nv_log(this, NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 1);
        }
    }
}
