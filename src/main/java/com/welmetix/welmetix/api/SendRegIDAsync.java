/*
 * Gets the current Firebase Cloud Messaging token and decides whether to register it with the push
 * server by comparing it with the token saved under GCM_Registration_ID. Nothing happens unless a
 * sender ID is stored and push is marked active. The comparison and hand-off run inside the token
 * task's completion listener. That listener starts a SendSenderId task on the shared thread pool,
 * and that task saves the token once the server confirms it.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;

import org.json.JSONObject;

public class SendRegIDAsync implements NVKeys {

    public final String TAG = "NV-SRIA";
    /**
     * Stays null unless the completion listener picks a token, and SendSenderId drops the request
     * when it gets null.
     */
    public String regID = null;
    public Context context;
    public NVPreferenceManager prefsMgr;
    
    public SendRegIDAsync(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    public void startAsync(Boolean updateToken) {
        String senderID = prefsMgr.readP().getString("senderID", null);
        String isPushActive = prefsMgr.readP().getString("nvPushActive", null);

        // A missing sender ID, a missing push flag or a flag of "0" ends the call before any token
        // is requested.
        if(senderID == null || isPushActive == null || isPushActive.equals("0")){
            return;
        }

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Retrieving TOKEN Failed."+ task.getException(), 1, new JSONObject());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                //check whether the token string is usable
                if (token == null || token.equals("") || token.equalsIgnoreCase("BLACKLISTED") || token.equals("null")) {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"NV_FCM Token :: = " + token, 1);
                    return;
                }

                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"NV_FCM Token : " + token, 1);

                String storedToken = prefsMgr.readP().getString("GCM_Registration_ID", "");
                // A new token is sent as it is, and an unchanged token is sent again only when
                // updateToken is true. Otherwise regID keeps its previous value, which is null on
                // a fresh instance, so no registration reaches the server.
                if(!storedToken.equals(token)){
                    regID = token;
                }else if(updateToken){
                    regID = storedToken;
                }

                new SendSenderId(context, regID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error1 = "+e, 1, new JSONObject());
        }
    }
}
