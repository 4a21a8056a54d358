package com.torremex.www.alameedcoffee.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The two local stores on SQLite: App keeps the app's own values (the basket, the open counter)
 * and Cache the first pages of lists, keyed by request URL. Every instance hands out the same two
 * databases, opened once for the application.
 */
public class ApiHelper {
    private static Context application;
    private static Store app;
    private static Store cache;

    public final SQLiteOpenHelper App;
    public final SQLiteOpenHelper Cache;

    public ApiHelper(Context context) {
        synchronized (ApiHelper.class) {
            if (application != context.getApplicationContext()) {
                application = context.getApplicationContext();
                app = new Store(application, "app.db");
                cache = new Store(application, "cache.db");
            }
        }
        App = app;
        Cache = cache;
    }

    /** A key-value table: store(key, value). */
    static class Store extends SQLiteOpenHelper {
        Store(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE store (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
