/*
 * Handles a refreshed messaging token. It stores the token under registration_id, with the current
 * app version under appVersion, in AppPreference, then passes it to
 * Utility.sendRegistrationIdToBackend. Any failure is recorded to Crashlytics instead of
 * propagating.
 */
package com.jalvotia.services;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class FirebaseIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
            super.onNewToken(token);
            try {
                Log.e("NEW_TOKEN",token);
                String refreshedToken = token;
                Log.d("FirebaseIDService", "Refreshed token: " + refreshedToken);
                // Saving reg id to shared preferences
                AppPreference.putString("registration_id", refreshedToken, FirebaseIDService.this);
                // The version comes from Utility.getAppVersion and is written on every token
                // refresh, next to the token it was stored with.
                AppPreference.putInt("appVersion", Utility.getAppVersion(FirebaseIDService.this),FirebaseIDService.this);
                // Send push id to your backend
                Utility.sendRegistrationIdToBackend(refreshedToken, FirebaseIDService.this, true, false);

                Utility.isForFreeUser();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
}
