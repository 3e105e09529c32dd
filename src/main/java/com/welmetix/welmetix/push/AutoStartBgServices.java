/*
 * Offers the user a dialog that opens a device maker's auto-start or battery settings screen for
 * the app. proceedTask maps a device name to a handler. Each handler checks through nvUtils
 * whether a known settings package is present and, if so, calls one of the two showAlert
 * overloads, whose positive button starts an explicit component through configureIntent or
 * configureIntentFromAction. Both launch methods log and rethrow, so the handlers can chain
 * fallbacks where each failed launch moves on to the next candidate. The static context, prefs and
 * nvUtils must be assigned before any call, and every dialog shown rewrites a timestamp in prefs
 * and toggles isPermissionDialogCancelled through its show and dismiss listeners.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

public class AutoStartBgServices {
    /**
     * Only read for logging in this class.
     */
    public static int configChangeFlag;
    @SuppressLint("StaticFieldLeak")
    public static Context context = null;
    @SuppressLint("StaticFieldLeak")
    public static NVPreferenceManager prefs = null;
    @SuppressLint("StaticFieldLeak")
    public static NVUtils nvUtils = null;
    /**
     * True at start and after any dismissal, false from the moment a dialog is shown; this class
     * only logs it.
     */
    public static boolean isPermissionDialogCancelled = true;
    /**
     * Holds the most recently built dialog; each showAlert call replaces it.
     */
    public static AlertDialog permissionDialog;


    /**
     * The name must match one of the lowercase labels exactly, and three of the labels share one
     * handler. Any other name does nothing, and a null name throws from the string switch.
     */
    public static void proceedTask(String deviceName) {

        switch (deviceName) {
            case "huawei":
                asHuawei();
                break;
            case "xiaomi":
            case "redmi":
            case "poco":
                autoStartXiaomi();
                break;
            case "oppo":
                autoStartOppo();
                break;
            case "vivo":
                autoStartVivo();
                break;
            case "samsung":
                asSamsung();
                break;
            case "asus":
                autoStartAsus();
                break;
            case "nokia":
                autoStartNokia();
            case "oneplus":
                asOnePlus();
                break;
            case "letv":
                autoStartLetv();
                break;
            case "honor":
                autoStartHonor();
                break;

        }
    }

    /**
     * The first branch runs when the main settings package is installed; the second test runs only
     * when it is not. Both branches install the same listener.
     */
    public static void asSamsung() {
        if (nvUtils.isPackageExist("com.samsung.android.lool"))
            showAlert(
                    new DialogInterface.OnClickListener() {
                        // Three components are tried in order. configureIntent rethrows, so each
                        // failure moves on to the next attempt, and a failure of the last attempt
                        // is only logged.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");                }
                            catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                try {
                                    AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity");
                                }
                                catch (Exception e2) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity");
                                    }
                                    catch (Exception e3) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                                    }
                                }
                            }
                        }
                    }
            );
        else if(nvUtils.isPackageExist("com.samsung.android.sm.ui.battery.BatteryActivity"))
            showAlert(
                    new DialogInterface.OnClickListener() {
                        // Same three-step chain as the first branch's listener.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");                }
                            catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                try {
                                    AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity");
                                }
                                catch (Exception e2) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity");
                                    }
                                    catch (Exception e3) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                                    }
                                }
                            }
                        }
                    }
            );
    }

    /**
     * Same two-branch shape as asSamsung, with a chain of two components instead of three.
     */
    public static void asHuawei() {
        if (nvUtils.isPackageExist("com.huawei.systemmanager"))
            showAlert(
                    new DialogInterface.OnClickListener() {
                        // A failure of the first component leads to the second; a failure of the
                        // second is only logged.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AutoStartBgServices.configureIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                            }
                            catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                try {
                                    AutoStartBgServices.configureIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                                }
                                catch (Exception e2) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                }
                            }
                        }
                    }
            );
        else if( nvUtils.isPackageExist("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
            showAlert(
                    new DialogInterface.OnClickListener() {
                        // Identical to the first branch's listener.
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AutoStartBgServices.configureIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                            }
                            catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                try {
                                    AutoStartBgServices.configureIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                                }
                                catch (Exception e2) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                }
                            }
                        }
                    }
            );

    }

    @SuppressLint("ObsoleteSdkInt")
    public static void autoStartXiaomi() {
        try {
            if (nvUtils.isPackageExist("com.miui.securitycenter"))
                showAlert("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error6 = " + e, 0);
        }

    }

    /**
     * Single-component handler: one package check, one dialog, and no fallback if the launch
     * fails.
     */
    public static void autoStartLetv() {
        try {
            if (nvUtils.isPackageExist("com.letv.android.letvsafe"))
                showAlert("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error7 = " + e, 0);
        }

    }

    /**
     * Checks the same package as asHuawei but offers only one component, with no fallback.
     */
    public static void autoStartHonor() {
        try {
            if (nvUtils.isPackageExist("com.huawei.systemmanager"))
                showAlert("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error8 = " + e, 0);
        }

    }

    /**
     * Single-component handler with the same shape as autoStartXiaomi.
     */
    public static void autoStartAsus() {
        try {
            if (nvUtils.isPackageExist("com.asus.mobilemanager")) {
                    showAlert("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings");
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error5 = " + e, 0);
        }
    }

    /**
     * Single-component handler; its errors are logged under their own tag number.
     */
    public static void autoStartNokia() {
        try {
            if (nvUtils.isPackageExist("com.evenwell.powersaving.g3")) {
                showAlert("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity");
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error15 = " + e, 0);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void asOnePlus() {
            // No try surrounds the package checks here. The listener first tries a component, then
            // an intent built from an action name.
            if (nvUtils.isPackageExist("com.oneplus.security"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                    try {
                                        // configureIntentFromAction resolves the string through
                                        // Class.forName; if that fails, the error is logged there,
                                        // rethrown and logged again here.
                                        AutoStartBgServices.configureIntentFromAction("com.android.settings.action.BACKGROUND_OPTIMIZE");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                    }
                                }
                            }
                        }
                );
            else if( nvUtils.isPackageExist("com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            // Identical to the first branch's listener.
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                    try {
                                        AutoStartBgServices.configureIntentFromAction("com.android.settings.action.BACKGROUND_OPTIMIZE");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Either installed package leads to the same listener, which tries three components spread
     * over two packages.
     */
    public static void autoStartVivo() {
            if (nvUtils.isPackageExist("com.iqoo.secure"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            // The attempts run in order; the second uses a different package from
                            // the other two.
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error12 = " + e, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error13 = " + e2, 0);
                                        try {
                                            AutoStartBgServices.configureIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                                        }
                                        catch (Exception e3) {
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error14 = " + e3, 0);
                                        }
                                    }
                                }
                            }
                        }
                );
            else if( nvUtils.isPackageExist("com.vivo.permissionmanager"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error12 = " + e, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error13 = " + e2, 0);
                                        try {
                                            AutoStartBgServices.configureIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                                        }
                                        catch (Exception e3) {
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error14 = " + e3, 0);
                                        }
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Same pattern as autoStartVivo: either package being present shows one listener, which tries
     * three components in order.
     */
    public static void autoStartOppo() {
            if (nvUtils.isPackageExist("com.coloros.safecenter"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            // Each configureIntent failure is logged with a distinct tag number
                            // before the next attempt.
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                        try {
                                            AutoStartBgServices.configureIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                                        }
                                        catch (Exception e3) {
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                                        }
                                    }
                                }
                            }
                        }
                );
            else if( nvUtils.isPackageExist("com.oppo.safe"))
                showAlert(
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AutoStartBgServices.configureIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                                }
                                catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                                    try {
                                        AutoStartBgServices.configureIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                                    }
                                    catch (Exception e2) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                                        try {
                                            AutoStartBgServices.configureIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                                        }
                                        catch (Exception e3) {
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                                        }
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Shows a non-cancelable dialog whose positive button launches the given component. The
     * timestamp is written before the dialog is built, so it is stored even if building or showing
     * then fails. Each of the four strings comes from UIUtils with an English default passed in.
     */
    public static void showAlert(String ak_pkg, String ak_class) {
        try {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-ASBS", "1 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (context != null) {
                updateTimeInPreference();

                UIUtils uiUtils = new UIUtils(context);
                String dTitle = uiUtils.getString("nv_auto_start_dialog_title", "Need Permission");
                String dMsg = uiUtils.getString("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String okBtnName = uiUtils.getString("nv_auto_start_dialog_btnOneName", "Allow");
                String cancleBtnName = uiUtils.getString("nv_auto_start_dialog_btnTwoName", "Deny");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // setCancelable(false) stops back presses and outside touches from closing the
                // dialog, so only the buttons close it. The neutral button has no listener and
                // only dismisses.
                builder.setMessage(dMsg).setTitle(dTitle)
                        .setPositiveButton(okBtnName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The click runs after showAlert has returned, so failures are
                                    // caught here; this overload offers no fallback component.
                                    configureIntent(ak_pkg, ak_class);
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error16 = " + e, 0);
                                }
                            }
                        })
                        .setNeutralButton(cancleBtnName, null)
                        .setCancelable(false);
                permissionDialog = builder.create();
                // Both listeners are attached before show, so the flag turns false when the dialog
                // appears and true again when either button dismisses it.
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error17 => Found context NULL.", 0);
        } catch (Exception e) {
            // Any failure, including one from show, is logged and the dialog is not retried.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error18 = " + e, 0);
        }

    }
    /**
     * Builds the same dialog as the other overload, but the caller supplies the positive button's
     * action; this is what lets handlers run fallback chains.
     */
    public static void showAlert(DialogInterface.OnClickListener clickListener) {
        try {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-ASBS", "2 -> configChangeFlag = " + configChangeFlag + ", isPermissionDialogCancelled = " + isPermissionDialogCancelled, 2);
            if (context != null) {
                updateTimeInPreference();

                UIUtils uiUtils = new UIUtils(context);
                String dTitle = uiUtils.getString("nv_auto_start_dialog_title", "Need Permission");
                String dMsg = uiUtils.getString("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                String okBtnName = uiUtils.getString("nv_auto_start_dialog_btnOneName", "Allow");
                String cancleBtnName = uiUtils.getString("nv_auto_start_dialog_btnTwoName", "Deny");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(dMsg).setTitle(dTitle)
                        .setPositiveButton(okBtnName, clickListener)
                        .setNeutralButton(cancleBtnName, null)
                        .setCancelable(false);
                permissionDialog = builder.create();
                // Same flag handling as the other overload: true on dismissal, false once shown.
                permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPermissionDialogCancelled = true;
                    }
                });
                permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isPermissionDialogCancelled = false;
                    }
                });
                permissionDialog.show();
            } else NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error19 => Found context NULL.", 0);

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error20 = " + e, 0);
        }

    }

    /**
     * Builds an explicit intent for the package and class pair; startActivity throws if that
     * component cannot be started. The exception is logged and rethrown, so the caller's next
     * catch can try another component.
     */
    public static void configureIntent(String pack, String cls) throws Exception {
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(pack, cls);
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error21 = " + e, 0);
            throw e;
        }
    }

    public static void configureIntentFromAction(String intentAction) throws Exception {
        try {

            // Class.forName throws when no class of that name can be loaded, which sends control
            // to the catch.
            Intent intent = new Intent(context, Class.forName(intentAction));
            // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Rethrown after logging, as in configureIntent, so callers can log it or fall back.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error21 = " + e, 0);
            throw e;
        }
    }

    /**
     * Replaces the timestamp stored under one key: an existing entry is deleted before the new
     * value is written. The value is whatever DateUtils returns for a null argument. Errors, such
     * as prefs being unset, are only logged.
     */
    public static void updateTimeInPreference(){
        try {
            if (prefs.readP().contains("nvLastADShownTime")) {
                prefs.deleteP("nvLastADShownTime");
            }
            String sCurrentTime = DateUtils.getDateWithAdditionalHrs(null);
            prefs.writeP("nvLastADShownTime", sCurrentTime);
        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-ASBS", "Error22 = " + e, 0);
        }
    }
}
