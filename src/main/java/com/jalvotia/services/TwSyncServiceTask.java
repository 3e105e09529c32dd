package com.jalvotia.services;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvotia.activities.TWApp;
import com.jalvotia.utils.Utility;

/**
 * Runs the whole sync on this task's background thread.
 */
public class TwSyncServiceTask extends AsyncTask<Void, Void, Void> {

    public final Context mContext;

    public TwSyncServiceTask(Context context) {
        mContext = context;
    }

    @Override
    public Void doInBackground(Void... params) {

        // This offline check uses the application context. commonSync checks again with mContext.
        if (Utility.isOffline(TWApp.appContext)) {
            return null;
        }

        TwSync refSync = new TwSync(mContext);
        String tag = "TWSyncService";

        //Run the sync in same thread because this is already running as a background thread
        refSync.commonSync(tag);
        return null;
    }
}
