/*
 * Checks the periodic sync path through the Android account system. Utility.CreateSyncAccount must
 * return one account, stable across calls, that is syncable for the provider authority. The test
 * then binds JalvotiaSyncService as the system would and calls startSync on the ISyncAdapter it
 * returns. An ISyncContext stub captures the SyncResult, and the test waits for it before checking
 * that the pending weight was uploaded and marked sent.
 */
package com.jalvotia.syncadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.services.JalvotiaSyncService;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.util.Date;

/** The periodic account sync: the app's account, and the sync adapter that the framework binds runs the upload. */
public class AccountSyncTest extends AppTestCase {

    /**
     * The authority the account must be syncable for, and the one passed to startSync.
     */
    private static final String AUTHORITY = "com.jalvotia.controllers.provider";

    @Test
    public void syncAdapterOfTheAppsAccountUploadsThePendingRows() throws Exception {
        JSONObject client = signUp("9876520101", true);
        WeightRecord weight = new WeightRecord();
        weight.date = new Date();
        weight.weight = 74f;
        weight.sentFlag = false;
        weight.save();

        Account account = Utility.CreateSyncAccount(context);
        assertNotNull(account);
        // A second call returns an equal account and adds none, which the count of exactly one
        // account of the package's type confirms.
        assertEquals(account, Utility.CreateSyncAccount(context));
        assertEquals(1, AccountManager.get(context).getAccountsByType(context.getPackageName()).length);
        assertTrue(ContentResolver.getIsSyncable(account, AUTHORITY) > 0);

        // the framework (the system's uid) binds the sync service and starts a sync on its adapter
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        JalvotiaSyncService service = Robolectric.buildService(JalvotiaSyncService.class).create().get();
        // The intent carries the sync adapter action, and asInterface on the in-process binder
        // returns the local adapter, so startSync runs inside the test.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        SyncResult[] result = new SyncResult[1];
        // The sync context stub ignores heartbeats and keeps the result passed to onFinished, the
        // only place where result[0] is set.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, AUTHORITY, account, new Bundle());

        // Waits on result[0], because the sync finishes asynchronously and signals completion only
        // through onFinished.
        waitUntil("sync finished", () -> result[0] != null);
        assertFalse(result[0].hasError());
        assertEquals(1, client.getJSONArray("syncWeights").length());
        assertTrue(SugarRecord.listAll(WeightRecord.class).get(0).sentFlag);
        assertTrue(AppPreference.getLong("last_sync", context) > 0);
    }
}
