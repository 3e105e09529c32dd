/*
 * Routes SDK log lines to logcat through the six-argument nv_log, which the shorter overloads call
 * with a null context or a null JSON object. A line passes only if it is ERROR or the app counts
 * as debuggable. Any non-empty JSON is appended after " | ", and the level is mapped to an
 * android.util.Log priority. Debuggability is read from the given context, else from the context
 * WelmeTixApiCore returns.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.welmetix.welmetix.WelmeTixApiCore;

import org.json.JSONObject;

/**
 * The SDK's logger. Errors always reach logcat; the other levels only when the host app is
 * debuggable. The int argument is the verbosity of a message: 0 is important, 2 is chatty.
 */
public class NVLogger {

    public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    public static void nv_log(LogLevel level, String tag, String msg, int verbosity) {
        nv_log(null, level, tag, msg, verbosity, null);
    }

    public static void nv_log(LogLevel level, String tag, String msg, int verbosity, JSONObject logs) {
        nv_log(null, level, tag, msg, verbosity, logs);
    }

    public static void nv_log(Context context, LogLevel level, String tag, String msg, int verbosity) {
        nv_log(context, level, tag, msg, verbosity, null);
    }

    /**
     * logs carries the push being handled (PUSH-NID, Payload), so the line tells which push it
     * belongs to.
     */
    public static void nv_log(Context context, LogLevel level, String tag, String msg, int verbosity, JSONObject logs) {
        try {
            // The verbosity argument plays no part in this filter; only the level and
            // debuggability decide.
            if (level != LogLevel.ERROR && !isDebuggable(context)) {
                return;
            }
            String line = msg;
            // An empty JSON object adds nothing, so the line is exactly msg.
            if (logs != null && logs.length() > 0) {
                line = msg + " | " + logs;
            }
            Log.println(priority(level), tag, line);
        } catch (Exception ignored) {
            // Logging must never break the caller.
        }
    }

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            context = WelmeTixApiCore.getContext();
        }
        // With no context from either source, every level is printed; otherwise the
        // FLAG_DEBUGGABLE bit of the host's ApplicationInfo decides.
        return context == null || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int priority(LogLevel level) {
        switch (level) {
            case VERBOSE: return Log.VERBOSE;
            case DEBUG: return Log.DEBUG;
            case WARN: return Log.WARN;
            case ERROR: return Log.ERROR;
            // INFO, and any level without its own case, falls back to Log.INFO.
            default: return Log.INFO;
        }
    }
}
