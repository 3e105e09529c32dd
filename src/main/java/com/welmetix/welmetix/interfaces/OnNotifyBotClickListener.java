/*
 * Callback that hands the implementer a JSONObject for in-app redirection.
 */
package com.welmetix.welmetix.interfaces;

import org.json.JSONObject;

public interface OnNotifyBotClickListener {
    void onInAppRedirection(JSONObject customObject);
}
