package com.vals.a2ios.sqlighter.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.vals.a2ios.sqlighter.intf.SQLighterDb;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SQLighter's Android database (no registry serves it), written from the app's calls.
 * The database file dbPath/dbName is copied once from the app's assets (again when overwriteDb is
 * set) and opened with android.database.sqlite, which runs every statement and query.
 */
public class SQLighterDbImpl implements SQLighterDb {

    private String dbPath;
    private String dbName;
    private Context context;
    private boolean overwriteDb;
    private SQLiteDatabase database;
    private final List<Object> params = new ArrayList<Object>();

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOverwriteDb(boolean overwriteDb) {
        this.overwriteDb = overwriteDb;
    }

    public boolean isDbFileDeployed() {
        return getDbFile().exists();
    }

    public synchronized void copyDbOnce() throws IOException {
        File dbFile = getDbFile();
        if (dbFile.exists() && !overwriteDb) {
            return;
        }
        if (database != null) {
            database.close();
            database = null;
        }
        dbFile.getParentFile().mkdirs();
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        InputStream in = context.getAssets().open(dbName);
        try {
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!tmpFile.renameTo(dbFile)) {
            tmpFile.delete();
            throw new IOException("Could not deploy " + dbFile);
        }
    }

    public synchronized void openIfClosed() {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openOrCreateDatabase(getDbFile(), null);
        }
    }

    @Override
    public synchronized void addParam(Object value) {
        params.add(value);
    }

    @Override
    public SQLighterRs executeSelect(String sql) throws Exception {
        final Object[] args = takeParams();
        Cursor cursor = openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        return new CursorRs(cursor);
    }

    @Override
    public void executeChange(String sql) throws Exception {
        Object[] args = takeParams();
        SQLiteStatement statement = openDatabase().compileStatement(sql);
        try {
            bind(statement, args);
            statement.execute();
        } finally {
            statement.close();
        }
    }

    private File getDbFile() {
        return new File(dbPath, dbName);
    }

    private synchronized SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("Database " + dbName + " is not open");
        }
        return database;
    }

    private synchronized Object[] takeParams() {
        Object[] args = params.toArray();
        params.clear();
        return args;
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Double || arg instanceof Float) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    private static class CursorRs implements SQLighterRs {

        private final Cursor cursor;

        CursorRs(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean hasNext() {
            return cursor.moveToNext();
        }

        @Override
        public String getString(int index) {
            return cursor.isNull(index) ? null : cursor.getString(index);
        }

        @Override
        public Integer getInt(int index) {
            return cursor.isNull(index) ? null : cursor.getInt(index);
        }

        @Override
        public Long getLong(int index) {
            return cursor.isNull(index) ? null : cursor.getLong(index);
        }

        @Override
        public Double getDouble(int index) {
            return cursor.isNull(index) ? null : cursor.getDouble(index);
        }

        @Override
        public void close() {
            cursor.close();
        }
    }
}
