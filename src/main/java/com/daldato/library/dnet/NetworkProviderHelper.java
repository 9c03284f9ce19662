/*
 * Stores per-task network state in one row of a table in "dxb_network.db". All instances share one
 * SQLiteOpenHelper, which is made again only when a different application context is passed in.
 * Each instance is bound to one table name and one row key. initData must insert the row before
 * any put call, because the puts only update an existing row. All values are read back as text and
 * parsed.
 */
package com.daldato.library.dnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps each task's state in one row of an SQLite table, keyed by the task key.
 */
class NetworkProviderHelper implements INetworkStroage {
    /** One helper for the application's database, shared by all tasks. */
    private static SQLiteOpenHelper dbHelper;
    /**
     * The context the shared helper was made with. Comparing against it is what decides whether to
     * make a new helper.
     */
    private static Context dbContext;
    private final String table;
    private final String key;

    NetworkProviderHelper(Context context, final String table, String key) {
        this.table = table;
        this.key = key;
        // Synchronized on the class, so two tasks constructed at once do not both replace the
        // shared helper.
        synchronized (NetworkProviderHelper.class) {
            if (dbContext != context.getApplicationContext()) {
                dbContext = context.getApplicationContext();
                dbHelper = new SQLiteOpenHelper(dbContext, "dxb_network.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // Runs only when the database file is first created, so the table is
                        // created with the name passed by the instance that triggers that
                        // creation.
                        db.execSQL("CREATE TABLE " + table + " (k TEXT PRIMARY KEY, het TEXT, hcl TEXT,"
                                + " tln INTEGER, nf INTEGER, rc INTEGER)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
            }
        }
    }

    @Override
    public void initData(String key) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("nf", 0);
        values.put("rc", 0);
        // CONFLICT_IGNORE leaves an existing row untouched, so calling this again keeps the stored
        // retry and redirect counts instead of resetting them to 0.
        dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The stored value as text, or null when the row or the value is absent. */
    private String read(String name) {
        Cursor c = dbHelper.getReadableDatabase().query(table, new String[]{name}, "k=?", new String[]{key},
                null, null, null);
        try {
            // SQLite returns an INTEGER column as its text, for example 3 as "3", which getInt and
            // getLong parse back.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void write(ContentValues values) {
        // Updates only when a row with this key exists; with no row, nothing is written.
        dbHelper.getWritableDatabase().update(table, values, "k=?", new String[]{key});
    }

    @Override
    public String getString(String name) {
        return read(name);
    }

    @Override
    public void putString(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        write(values);
    }

    @Override
    public long getLong(String name, long defValue) {
        String value = read(name);
        // A missing row or a NULL column gives defValue. Text that is not a number throws
        // NumberFormatException.
        return value == null ? defValue : Long.parseLong(value);
    }

    @Override
    public void putLong(String name, long value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        write(values);
    }

    @Override
    public int getInt(String name, int defValue) {
        String value = read(name);
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public void putInt(String name, int value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        write(values);
    }

    @Override
    public void deleteData(String key) {
        // Deletes by the key passed in, which need not be the instance's own key.
        dbHelper.getWritableDatabase().delete(table, "k=?", new String[]{key});
    }
}
