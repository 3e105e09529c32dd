/*
 * Callback that asks the implementer to remove the notification at a list position.
 */
package com.welmetix.welmetix.interfaces;

public interface RemoveNotificationOnClickInterface {
    public void removeNotification(int position);
}
