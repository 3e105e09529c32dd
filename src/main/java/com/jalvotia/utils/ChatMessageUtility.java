/*
 * Builds the JSON text of an outgoing chat message with the role fixed to "CLIENT".
 */
package com.jalvotia.utils;

import com.jalvotia.activities.TWApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageUtility {
    public static SessionManager session = new SessionManager(TWApp.appContext);

    public static String getSendMessageJSON(String txt, String clientId, String type) {

        String msgJSON = null;
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.put("text", txt);
            msgObj.put("clientId", clientId);
            msgObj.put("role", "CLIENT");
            // A null or empty type is written as an empty string, so the "type" key is always
            // present. If a JSONException occurs, the method returns null.
            if (type != null && !type.isEmpty()) {
                msgObj.put("type", type);
            } else {
                msgObj.put("type", "");
            }

            msgJSON = msgObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msgJSON;
    }
}
