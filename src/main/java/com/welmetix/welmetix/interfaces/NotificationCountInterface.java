package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

/**
 * Type of the host app's unread-count callback held by WelmeTixApiCore.countInterface.
 */
@Keep
public interface NotificationCountInterface {
}
