/*
 * Reads two meta-data values from the host app's manifest through getMetaData, which asks the
 * PackageManager for this package's ApplicationInfo with GET_META_DATA. getNvBid accepts an
 * Integer entry or text that parses to one; getNvBidE returns the entry's text. Both log any
 * lookup failure as an error and fall back to 0 or null.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the brand credentials the host app declares in its manifest:
 * meta-data "welmetix_bid" (the brand id, a number) and "welmetix_bid_e" (the brand key).
 */
public class NVManifestWorker {
    public final String TAG = "NV-MW";
    public Context context;

    public NVManifestWorker(Context context) {
        this.context = context;
    }

    /**
     * 0 when the meta-data is missing or not a number.
     */
    public int getNvBid() {
        try {
            Object bid = getMetaData().get("welmetix_bid");
            // A numeric manifest value arrives as Integer and is returned as is. Any other type is
            // trimmed and parsed, so " 42 " gives 42, while "abc" throws and ends at 0.
            if (bid instanceof Integer) {
                return (Integer) bid;
            }
            if (bid != null) {
                return Integer.parseInt(bid.toString().trim());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return 0;
    }

    /**
     * null when the meta-data is missing or empty.
     */
    public String getNvBidE() {
        try {
            Object bidE = getMetaData().get("welmetix_bid_e");
            // Non-string values are accepted through toString, so a numeric entry comes back as
            // its decimal text.
            if (bidE != null && !bidE.toString().isEmpty()) {
                return bidE.toString();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        return null;
    }

    public final Bundle getMetaData() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // The empty Bundle spares both getters a null check: a missing key simply reads as null.
        return info.metaData != null ? info.metaData : new Bundle();
    }
}
