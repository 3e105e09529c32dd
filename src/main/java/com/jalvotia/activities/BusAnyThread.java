/*
 * An Otto bus that accepts posts from any thread: posts made off the main thread are re-posted
 * onto the main looper, so subscribers run there.
 */
package com.jalvotia.activities;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class BusAnyThread extends Bus {

    public final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mHandler.post( () -> BusAnyThread.super.post(event) );
        }
    }
}
