/*
 * Runs posted tasks one at a time, in the order they were posted, on a single background thread
 * shared through a lazily created instance. Each task is wrapped, so a throw is logged under the
 * task's name instead of reaching the executor.
 */
package com.welmetix.welmetix.push.timer;

import com.welmetix.welmetix.internal.NVLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the push templates' follow-up work. A failing task is logged and does
 * not stop the ones after it.
 */
public class AsyncHelper {
    public static AsyncHelper instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * synchronized makes sure two threads calling this at once get the same instance and the same
     * thread.
     */
    public static synchronized AsyncHelper getInstance() {
        if (instance == null) {
            instance = new AsyncHelper();
        }
        return instance;
    }

    public void postAsyncSafely(final String name, final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-AH", name + " failed: " + t, 0);
                }
            }
        });
    }
}
