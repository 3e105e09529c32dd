/*
 * Logs the SDK version string at info level on each init call.
 */
package com.welmetix.welmetix;

import com.welmetix.welmetix.internal.NVLogger;

public class NVVersionDeclaration {
    public static void init() {
        NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-VD", "!SDK-VERSION! :: welmetix: v5.3.6", 1);
    }
}
