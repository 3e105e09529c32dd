/*
 * Creates the authenticator once per service instance and returns the same binder for every bind.
 */
package com.jalvotia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalvotia.syncadapters.JalvotiaAuthenticator;

/**
 * Binds the account framework to the authenticator of the sync account.
 */
public class JalvotiaAuthenticatorService extends Service {
    public JalvotiaAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new JalvotiaAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind in the service lifecycle, so mAuthenticator is already set
        // here.
        return mAuthenticator.getIBinder();
    }
}
