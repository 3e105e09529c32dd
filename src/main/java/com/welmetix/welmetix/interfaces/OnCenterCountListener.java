package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

/**
 * Type of the host app's notification-centre count callback held by
 * WelmeTixApiCore.centerCountListener.
 */
@Keep
public interface OnCenterCountListener {
}
