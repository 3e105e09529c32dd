/*
 * Declares one callback that takes a push-type string and returns nothing.
 */
package com.jalvotia.activities;

public interface NotificationListner {
    void OnNotificationReceivedCount(String PushType);
}
