package com.singular.sdk;

import android.util.Log;

/**
 * Stand-in for the Singular attribution SDK (no registry serves it), written from the app's calls.
 * Attribution is not rebuilt: events are only logged and nothing is kept or sent.
 */
public class Singular {

    public static void event(String name, String... args) {
        // The args are dropped and only the name is logged, while Singular sends them as event
        // attributes.
        Log.d("Singular", "event " + name);
    }
}
