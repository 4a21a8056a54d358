/*
 * Looks up and stores string values by key in one of two SQLite stores, each queried through a
 * table named store with key and value columns, and then tells a listener. Each public method does
 * its read or write at once on the calling thread and only posts the listener's callback to the
 * main looper. The value handed to the listener is therefore the one read before the post. GetApp
 * and SetApp use the app helper, and GetCache and SetCache use the cache helper.
 */
package com.torremex.www.alameedcoffee.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads and writes the local stores of ApiHelper: App for the app's values, Cache for cached
 * responses keyed by request URL. A write replaces the key's whole value. Each answer goes to the
 * listener on the main thread, with the request code that was passed in; the listener may be null.
 */
public class DataBaseAdapter {
    /**
     * Bound to the main looper when the adapter is created, so posted callbacks run on the main
     * thread whatever thread called in.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public void GetApp(final String key, final int requestCode, final DataBaseAble listener, SQLiteOpenHelper app, SQLiteOpenHelper cache) {
        // The read runs synchronously on the caller's thread before anything is posted; value is
        // final so the anonymous Runnable can capture it.
        final String value = read(app, key);
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.GetApp_db(key, value, requestCode);
            }
        });
    }

    public void SetApp(final String key, String value, final int requestCode, final DataBaseAble listener, SQLiteOpenHelper app, SQLiteOpenHelper cache) {
        write(app, key, value);
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.SetApp_db(key, requestCode);
            }
        });
    }

    public void GetCache(final String requestURL, final int requestCode, final DataBaseAble listener, SQLiteOpenHelper app, SQLiteOpenHelper cache) {
        final String value = read(cache, requestURL);
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.GetCache_db(requestURL, value, requestCode);
            }
        });
    }

    public void SetCache(final String requestURL, String value, final int requestCode, final DataBaseAble listener, SQLiteOpenHelper app, SQLiteOpenHelper cache) {
        write(cache, requestURL, value);
        answer(listener, new Runnable() {
            @Override
            public void run() {
                listener.SetCache_db(requestURL, requestCode);
            }
        });
    }

    private static String read(SQLiteOpenHelper store, String key) {
        // The key is passed as a selection argument rather than spliced into the SQL, so any text,
        // quotes included, is matched literally.
        Cursor cursor = store.getReadableDatabase().rawQuery("SELECT value FROM store WHERE key = ?", new String[]{key});
        try {
            // An empty result makes moveToFirst false and gives null; if several rows share the
            // key, only the first returned counts. The finally closes the cursor even if getString
            // throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void write(SQLiteOpenHelper store, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // With CONFLICT_REPLACE, SQLite deletes any row that clashes on a unique or primary-key
        // column before inserting, so where the table declares such a key a repeated key ends with
        // a single row holding the new value. A null value is stored as SQL NULL.
        store.getWritableDatabase().insertWithOnConflict("store", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void answer(DataBaseAble listener, Runnable callback) {
        // With a null listener nothing is posted, but the read or write before this call has
        // already run.
        if (listener != null) {
            mainThread.post(callback);
        }
    }
}
