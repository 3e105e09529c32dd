/*
 * Hosts the app's sync adapter as a bound service. onCreate builds one shared JalvotiaSyncAdapter
 * under a static lock, and onBind returns its binder. This works because Android calls onCreate
 * before onBind.
 */
package com.jalvotia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jalvotia.syncadapters.JalvotiaSyncAdapter;

public class JalvotiaSyncService extends Service {
    public static final Object sSyncAdapterLock = new Object();
    public static JalvotiaSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        Log.e("TWSyncAdapter", "Creating SyncService");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new JalvotiaSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
