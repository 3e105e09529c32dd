/*
 * Callback interface that passes an integer count and a list of message strings.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public interface OnNotificationViewInCenter {
    @Keep
    public void getViewCount(int i, ArrayList<String> messages);
}
