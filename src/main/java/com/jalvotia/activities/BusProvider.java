/*
 * Holds one process-wide BusAnyThread; getInstance returns that same instance.
 */
package com.jalvotia.activities;

public final class BusProvider {

    public static final BusAnyThread BUS = new BusAnyThread();

    public static BusAnyThread getInstance() {
        return BUS;
    }

}
