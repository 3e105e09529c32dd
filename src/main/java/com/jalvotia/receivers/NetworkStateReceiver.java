/*
 * Tracks whether the device is online and passes each change to the registered listeners. The last
 * state is kept in connected and compared with every new reading, so repeated broadcasts stay
 * silent. A listener added later hears the current state at once through addListener.
 */
package com.jalvotia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvotia.activities.NetworkStateReceiverListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for CONNECTIVITY_ACTION. Each listener is told when the network comes back or goes
 * away; a broadcast that does not change the state tells nobody.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public final List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    /**
     * Null until the first broadcast, so the first reading always notifies; after that it holds
     * the state last reported.
     */
    public Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        // The broadcast's no-connectivity extra overrides the active-network reading and forces
        // offline.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            isConnected = false;
        }
        // Example: connected is true and the new reading is true, so this returns; a reading of
        // false flips connected and notifies every listener.
        if (connected != null && connected == isConnected) {
            return;
        }
        connected = isConnected;
        for (NetworkStateReceiverListener listener : listeners) {
            notifyState(listener);
        }
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected == null || listener == null) {
            return;
        }
        if (connected) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }

    /**
     * Before any broadcast connected is null, so a new listener hears nothing until the first
     * change. The same listener added twice is not filtered out and is notified twice.
     */
    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener);
    }
}
