/*
 * Tracks foreground and background transitions by counting started activities. The first time the
 * count leaves 0, it runs one-time SDK setup. Each later return from 0 after a background stop
 * measures the time since the stored "nv_app_bg_time". It then deletes each stored data set (UTMs,
 * UIDs, session, hits, lifetime hits) whose expiry in minutes from NVCookiesManager has passed,
 * and restarts initialization when the session expired. It also carries AutoStartBgServices'
 * config-change and dialog-cancel state across activity recreation through the saved-instance
 * Bundle.
 */
package com.welmetix.welmetix;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.push.AutoStartBgServices;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.concurrent.TimeUnit;

public class NVActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities that are started but not yet stopped. It is static, so every instance
     * shares it, and 0 means no activity is visible.
     */
    public static int nv_currentActivitySessionStarted = 0;
    /**
     * Stays true until the first foreground transition, so this instance calls appForeground at
     * most once.
     */
    public boolean nv_lockActivitySessionStatus = true;
    /**
     * Set by appBackground when the count reaches 0, and cleared on the next start, so the expiry
     * checks run once per return from background.
     */
    public boolean nv_isAppGoesToBackground = false;
    /**
     * Static and cleared inside appForeground, so the one-time setup runs at most once per process
     * even if more callback instances are registered.
     */
    public static boolean isALCActivatedFirstTime = true;
    public final String TAG = "NV-ALCCs";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isALCActivatedFirstTime) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "SDK Activated on App Open.", 1);
        }

        // getData returns null when the launching intent carries no URI, and the value is passed
        // on unchanged.
        Uri data = activity.getIntent().getData();
        WelmeTixApi.getInstance(activity).parseDeepLink(data);

        try {
            // The Bundle is non-null only when the activity is recreated. It holds the values
            // written in onActivitySaveInstanceState, and getInt yields 0 if the key is absent.
            if (savedInstanceState != null) {
                AutoStartBgServices.configChangeFlag = savedInstanceState.getInt("nv_configChangeFlag");
                AutoStartBgServices.isPermissionDialogCancelled = savedInstanceState.getBoolean("nv_as_isDialogCancelled");
            }

            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "configChangeFlag = " + AutoStartBgServices.configChangeFlag + ", isPermissionDialogCancelled = " + AutoStartBgServices.isPermissionDialogCancelled, 2);

            // These static fields are reassigned on every created activity, so they refer to the
            // newest activity.
            AutoStartBgServices.context = activity;
            AutoStartBgServices.prefs = new NVPreferenceManager(activity);
            AutoStartBgServices.nvUtils = new NVUtils(activity);
            // The task resumes only after a configuration change, and only if the user has not
            // cancelled the permission dialog. It starts when the dialog was last shown over a day ago.
            if ((AutoStartBgServices.configChangeFlag == 1 && !AutoStartBgServices.isPermissionDialogCancelled)
                    || DateUtils.getDateWithAdditionalHrs("-24").compareTo(AutoStartBgServices.prefs.readP().getString("nvLastADShownTime", "")) > 0) {
                // The date test is a lexicographic String.compareTo, so it orders times correctly
                // only when both strings share the same fixed-width format.
                AutoStartBgServices.proceedTask(Build.BRAND.toLowerCase());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only a start from zero visible activities does foreground work. Starts of further
        // activities just increment the count below.
        if (nv_currentActivitySessionStarted == 0) {
            if (nv_lockActivitySessionStatus) {
                nv_lockActivitySessionStatus = false;

                appForeground(activity);
            }

            // The flag starts false, so a cold start skips this block and only a return from
            // background measures elapsed time.
            if (nv_isAppGoesToBackground) {
                nv_isAppGoesToBackground = false;

                NVPreferenceManager notifyVisitorPreferenceManager = new NVPreferenceManager(activity);
                SharedPreferences prefs = notifyVisitorPreferenceManager.readP();
                // If the key is missing, the default 0 makes timeInBackground the whole epoch
                // time, so every expiry check below passes.
                long nv_app_bg_time = prefs.getLong("nv_app_bg_time", 0);
                long timeInBackground = (System.currentTimeMillis() - nv_app_bg_time);
                NVCookiesManager cookiesManager = new NVCookiesManager(activity.getApplicationContext());

                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Session Resumed After " + TimeUnit.MILLISECONDS.toSeconds(timeInBackground) + " Second(s). Expiry set by developer is " + cookiesManager.getSessionExpiryTime() + " Minutes.", 2);

                /*calculate if NV UTMs are expired or not*/
                try {
                    // toMinutes truncates, and the test is strict. With 30 min 59 s in background
                    // the value is 30, so a UTM expiry of 30 keeps the data. Each check has its
                    // own try, so one failure does not skip the rest.
                    if (TimeUnit.MILLISECONDS.toMinutes(timeInBackground) > cookiesManager.getUtmExpiryTime()) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV UTMs Expired!!", 0);
                        notifyVisitorPreferenceManager.deleteP("nv_utm_data");
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV UTMs not expired!!", 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                }

                /*calculate if NV UIDs are expired or not*/
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(timeInBackground) > cookiesManager.getUidExpiryTime()) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV UIDs Expired!!", 0);
                        notifyVisitorPreferenceManager.deleteP("nv_uid_data");
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV UIDs not expired!!", 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                }

                /*calculate if NV Session is expired or not*/
                try {
                    // An expired session gets a new session id and starts initialization again.
                    if (TimeUnit.MILLISECONDS.toMinutes(timeInBackground) > cookiesManager.getSessionExpiryTime()) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV Session Expired!!", 1);
                        notifyVisitorPreferenceManager.deleteP("nv_session_data");
                        // The old session data is deleted before the cookies are checked and
                        // initialization restarts.
                        cookiesManager.checkForCookiesData();

                        WelmeTixApiCore welmeTixApi = WelmeTixApiCore.getInstance(activity.getApplicationContext());
                        welmeTixApi.startInitializationAPI();
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV Session Resumed!!", 1);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                }

                /*calculate if NV Session Events are expired or not*/
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(timeInBackground) > cookiesManager.getHitExpiryTime()) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV Session Events Expired!", 1);
                        notifyVisitorPreferenceManager.deleteP("nv_hit_data");
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV Session Events Resumed!", 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
                }

                /*calculate if NV LifeTime Events expired or not*/
                try {
                    if (TimeUnit.MILLISECONDS.toMinutes(timeInBackground) > cookiesManager.getHitUidExpiryTime()) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV LifeTime Events Expired!", 1);
                        notifyVisitorPreferenceManager.deleteP("nv_hit_uid_data");
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV LifeTime Events Resumed!", 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                }

                // The timestamp is removed after all checks, and the next appBackground writes a
                // fresh one.
                notifyVisitorPreferenceManager.deleteP("nv_app_bg_time");
            }
        }
        nv_currentActivitySessionStarted++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing before the test lets the last stop bring the count to 0 and record the
        // background time.
        --nv_currentActivitySessionStarted;

        if (nv_currentActivitySessionStarted == 0) {
            appBackground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        NVUtils.getScreenName(activity);
        // Records the time on every resume, under a key separate from nv_app_bg_time.
        new NVPreferenceManager(activity).writeP("nv_app_bg_time_alternate", System.currentTimeMillis());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The static dialog field is checked for null first, because it may never have been set.
        if (AutoStartBgServices.permissionDialog!=null && AutoStartBgServices.permissionDialog.isShowing()) {
            AutoStartBgServices.permissionDialog.dismiss();
            // Left unanswered, so the next screen shows it again.
            AutoStartBgServices.prefs.deleteP("nvLastADShownTime");
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            // The flag is set on the static field and also saved in the Bundle, since static
            // fields do not survive process recreation but the Bundle does. The recreated
            // activity's onActivityCreated reads it to resume the task.
            AutoStartBgServices.configChangeFlag = 1;

            if (outState!=null) {
                outState.putInt("nv_configChangeFlag", 1);
                outState.putBoolean("nv_as_isDialogCancelled", AutoStartBgServices.isPermissionDialogCancelled);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    /**
     * Within this method, FirebaseApp.initializeApp runs before firstCall and initialize. The
     * static flag is cleared before those calls, so an exception in them does not cause a retry.
     */
    public final void appForeground(final Activity activity) {
        try {
            NVLogger.nv_log(activity, NVLogger.LogLevel.INFO, TAG, "Now App in Foreground", 0);

            if (isALCActivatedFirstTime) {
                isALCActivatedFirstTime = false;

                NVLogger.nv_log(activity, NVLogger.LogLevel.INFO, TAG, "Going to call register method", 1);

                FirebaseApp.initializeApp(activity);
                WelmeTixApi.getInstance(activity).firstCall();
                WelmeTixApi.getInstance(activity).initialize();
            }
        } catch (Exception e) {
            NVLogger.nv_log(activity, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public final void appBackground(Activity activity) {
        // The flag and the timestamp written here are read by the next onActivityStarted that
        // begins from zero.
        nv_isAppGoesToBackground = true;

        NVPreferenceManager notifyVisitorPreferenceManager = new NVPreferenceManager(activity);
        notifyVisitorPreferenceManager.writeP("nv_app_bg_time", System.currentTimeMillis());
    }
}
