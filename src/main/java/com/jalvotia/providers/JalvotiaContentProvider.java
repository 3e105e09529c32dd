/*
 * Declares a content provider that stores and returns nothing: query, getType, insert, delete and
 * update all do no work.
 */
package com.jalvotia.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider of the sync adapter's authority (com.jalvotia.controllers.provider). The synced
 * data lives in the app's own tables, so it holds nothing; the sync framework only needs it to
 * exist.
 */
public class JalvotiaContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is no state to build, so nothing can
        // fail here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The null, zero and null results tell callers that there is no data; a caller that
        // dereferences the returned cursor or Uri has to check for null first.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
