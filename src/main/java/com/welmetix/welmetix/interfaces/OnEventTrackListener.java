/*
 * Host app callback that NVEventResponseHandler invokes with the result object of each event or
 * user call.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public interface OnEventTrackListener {
    /**
     * response holds eventName, status and, where there are any, attributes.
     */
    @Keep
    void onResponse(JSONObject response);
}
