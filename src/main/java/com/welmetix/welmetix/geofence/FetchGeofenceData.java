/*
 * Runs one geofence download on a background thread as soon as the object is constructed. fetch
 * asks mobile/api/geofence, and on success with a geofences array it first cancels alerts for ids
 * no longer listed, stores the new array, then registers an alert for each entry. All alerts share
 * one broadcast action, handled by a single static GeofenceReceiver that turns the proximity extra
 * into an event. Each PendingIntent's request code is its id's hash code, so removeStale can
 * rebuild the same PendingIntent for an id registered earlier.
 */
package com.welmetix.welmetix.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the brand's geofences, stores them (nv_geofence_data) and registers each as a
 * proximity alert. Entering or leaving one fires the event geofence_enter or geofence_exit with
 * its id. Callers check the location permission first.
 */
public class FetchGeofenceData {
    public static final String TAG = "NV-FGD";
    public static final String ACTION_GEOFENCE = "com.welmetix.welmetix.GEOFENCE";
    @SuppressLint("StaticFieldLeak")
    public static GeofenceReceiver receiver;
    public Context context;
    public SharedPreferences prefs;

    public FetchGeofenceData(Context context, SharedPreferences prefs) {
        // The application context is kept, so the receiver registration and the alerts are not
        // tied to an Activity's lifetime.
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }).start();
    }

    public final void fetch() {
        try {
            Uri.Builder builder = new NVUtils(context).getApiUriBuilder("mobile/api/geofence");
            if (builder == null) {
                return;
            }
            String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
            if (response == null) {
                return;
            }
            JSONObject json = new JSONObject(response);
            JSONArray geofences = json.optJSONArray("geofences");
            // A failed authentication or a missing array leaves the stored list and the existing
            // alerts untouched.
            if (!"success".equals(json.optString("Authentication")) || geofences == null) {
                return;
            }
            // Stale alerts are removed before the stored list is overwritten, because removeStale
            // needs the old list to know which ids were registered.
            removeStale(prefs.getString("nv_geofence_data", null), geofences);
            prefs.edit().putString("nv_geofence_data", geofences.toString()).apply();
            register(geofences);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    @SuppressLint("MissingPermission")
    public final void register(JSONArray geofences) {
        // Locking on the class object makes the null check and the registration atomic across
        // instances, so two concurrent fetches do not register two receivers.
        synchronized (FetchGeofenceData.class) {
            if (receiver == null) {
                receiver = new GeofenceReceiver();
                IntentFilter filter = new IntentFilter(ACTION_GEOFENCE);
                // From API 33 the receiver is registered as not exported. The broadcast intents
                // are also limited to this package with setPackage.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            }
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // FLAG_MUTABLE from API 31 lets the system add the KEY_PROXIMITY_ENTERING extra.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.optJSONObject(i);
            if (geofence == null) continue;
            try {
                String id = geofence.getString("id");
                Intent intent = new Intent(ACTION_GEOFENCE).setPackage(context.getPackageName()).putExtra("geofence_id", id);
                // The request code is id.hashCode(), and removeStale rebuilds the same action,
                // package, extra and code to find this PendingIntent again.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, flags);
                // An expiration of -1 means the alert does not expire. A missing id, latitude,
                // longitude or radius throws inside the try, so only that entry is skipped.
                locationManager.addProximityAlert(geofence.getDouble("latitude"), geofence.getDouble("longitude"),
                        (float) geofence.getDouble("radius"), -1, pendingIntent);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void removeStale(String old, JSONArray geofences) {
        // On the first fetch nothing was stored, so there is nothing to remove.
        if (old == null) return;
        try {
            // Ids are compared by hash code. For example, with an old list of ids a and b and a
            // new list of b and c, only a's alert is removed.
            Set<Integer> current = new HashSet<>();
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject geofence = geofences.optJSONObject(i);
                if (geofence != null && geofence.has("id")) current.add(geofence.optString("id").hashCode());
            }
            JSONArray previous = new JSONArray(old);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            for (int i = 0; i < previous.length(); i++) {
                JSONObject geofence = previous.optJSONObject(i);
                if (geofence == null || !geofence.has("id")) continue;
                String id = geofence.optString("id");
                if (current.contains(id.hashCode())) continue;
                Intent intent = new Intent(ACTION_GEOFENCE).setPackage(context.getPackageName()).putExtra("geofence_id", id);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, flags);
                locationManager.removeProximityAlert(pendingIntent);
                // The PendingIntent is also cancelled, so it no longer exists after its alert is
                // removed.
                pendingIntent.cancel();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    public static class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the extra is absent, the default true reports an enter.
                boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
                JSONObject attributes = new JSONObject().put("geofence_id", intent.getStringExtra("geofence_id"));
                // Goes through WelmeTixApi.event, so these events take the same path as the host
                // app's own events.
                WelmeTixApi.getInstance(context).event(entering ? "geofence_enter" : "geofence_exit", attributes, null, null);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }
        }
    }
}
