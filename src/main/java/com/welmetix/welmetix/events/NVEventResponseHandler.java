/*
 * Builds one result object (eventName, status, message, code, type, attributes) and logs it. It
 * then posts the object to WelmeTixApiCore.handler, so that the listener's onResponse runs there
 * rather than on the caller's thread.
 */
package com.welmetix.welmetix.events;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.NVLogger;

import org.json.JSONObject;

/**
 * Hands the result of an event or user call to the host app's OnEventTrackListener, on the UI
 * thread. Codes: 0 success, 1.0 bad name, 6.1 brand credentials missing, 6.2 analytics inactive,
 * 6.3 refused by the server, 16.1 offline, 16.2 no server reply.
 */
public class NVEventResponseHandler {
    public final String TAG = "NV-ERH";

    public void set(String eventName, String status, String message, double code, JSONObject attributes, String type) {
        try {
            final JSONObject response = new JSONObject();
            response.put("eventName", eventName);
            response.put("status", status);
            response.put("message", message);
            response.put("code", code);
            response.put("type", type);
            // With org.json, putting a null value removes the key, so a call without attributes
            // gives an object with no attributes field.
            response.put("attributes", attributes);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Event response = " + response, 1);

            // The listener is read here on the calling thread and again inside the posted
            // Runnable. If it has become null by then, the call throws and is only logged as
            // Error1.
            if (WelmeTixApiCore.onEventTrackListener != null) {
                WelmeTixApiCore.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WelmeTixApiCore.onEventTrackListener.onResponse(response);
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                        }
                    }
                });
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
