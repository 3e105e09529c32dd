/*
 * Runs the app's sync when the Android sync framework calls this adapter on its worker thread. It
 * returns at once when the device is offline; otherwise it records that this upload came from
 * automatic sync and hands the work to TwSync.commonSync.
 */
package com.jalvotia.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.jalvotia.activities.TWApp;
import com.jalvotia.services.TwSync;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class JalvotiaSyncAdapter extends AbstractThreadedSyncAdapter {
    public final Context mContext;

    public JalvotiaSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {

        if(Utility.isOffline(TWApp.appContext))
            return;

        // Written before commonSync runs, so any code that reads the "upload" key during this pass
        // sees "autoSync".
        AppPreference.putString("upload", "autoSync", TWApp.appContext);

        new TwSync(this.mContext).commonSync("TWSyncAdapter");
    }

}
