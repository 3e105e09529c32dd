package com.welmetix.welmetix.utilities;

/**
 * Request constants shared by the SDK's API classes.
 */
public interface NVKeys {
    /**
     * Screen name sent with the push subscription; it names the app as a whole.
     */
    String PAGE_NAME_VALUE = "android_app";
}
