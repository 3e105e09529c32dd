/*
 * Callback that reports three integer counts (unread, push and in-app) for tabs.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnTabUnreadPushCountListener {
    @Keep
    void unreadCountForTabs(int unread,int push,int inApp);
}
