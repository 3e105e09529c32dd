/*
 * Registers an Application with the SDK through the static register method. It logs which
 * registration path the static flag names. It starts the install-referrer connection only when
 * that request has not been made before. Then it attaches NVActivityLifeCycleCallbacks. The two
 * steps sit in separate try blocks, so a referrer failure does not stop the lifecycle
 * registration.
 */
package com.welmetix.welmetix;

import static com.welmetix.welmetix.internal.NVLogger.nv_log;

import android.app.Application;

import com.welmetix.welmetix.analytics.FetchInstallReferrer;
import com.welmetix.welmetix.internal.NVLogger.LogLevel;

public class WelmeTixApplication extends Application {

    /**
     * Here it only chooses which log message register writes.
     */
    public static boolean IS_SDK_REGISTER_FROM_MANIFEST = false;

    public static void register(Application application) {
        if (IS_SDK_REGISTER_FROM_MANIFEST) {
            nv_log(application.getApplicationContext(), LogLevel.INFO, "NV-NVA","App is registered with WelmeTix using Manifest.",1);
        } else {
            nv_log(application.getApplicationContext(), LogLevel.INFO, "NV-NVA","App is registered with WelmeTix using FunctionCall.",1);
        }

        try {
            FetchInstallReferrer installReferrer = new FetchInstallReferrer(application.getApplicationContext());
            boolean isInstallApiNotHitBefore = installReferrer.isReferrerApiNotTriggeredBefore();
            // Connects only on the first run, as reported by FetchInstallReferrer.
            if (isInstallApiNotHitBefore) {
                installReferrer.connect();
            }
        } catch (Exception ex){
            nv_log(application.getApplicationContext(), LogLevel.ERROR, "NV-NVA", "Error2 = "+ex, 0);
        }

        try {
            application.registerActivityLifecycleCallbacks(new NVActivityLifeCycleCallbacks());
        } catch (Exception er) {
            nv_log(application.getApplicationContext(), LogLevel.ERROR, "NV-NVA","Received error while registering with Activity-Lifecycle-Callbacks.\nError1 = "+er, 0);
        }
    }
}
