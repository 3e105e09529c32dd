/*
 * When ReadInAppNotification picks a message, notificationCount is checked against max_total and
 * notificationCountLaunch against max_launch.
 */
package com.welmetix.welmetix.inapp;

import java.io.Serializable;

/**
 * Display counters of one in-app message, kept in preferences through ListDataManager.
 */
public class StoredListDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    public String nid;
    public int notificationCount;
    public int notificationCountLaunch;
}
