package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app in its host: lets the main looper and its clock run while answers arrive. */
public final class Host {
    private Host() {
    }

    /** Runs the main looper for the given app time, in steps, giving network threads real time. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** What the app's local store holds under a key (cache: a cached response by its URL); null if nothing. */
    public static String stored(String key, boolean cache) throws InterruptedException {
        final String[] value = new String[1];
        DataBaseAble reader = new DataBaseAble() {
            public void GetApp_db(String key, String stored, int requestCode) {
                value[0] = stored;
            }

            public void SetApp_db(String key, int requestCode) {
            }

            public void GetCache_db(String key, String stored, int requestCode) {
                value[0] = stored;
            }

            public void SetCache_db(String key, int requestCode) {
            }
        };
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        if (cache) {
            GlobalConstants.db.GetCache(key, 0, reader, store.App, store.Cache);
        } else {
            GlobalConstants.db.GetApp(key, 0, reader, store.App, store.Cache);
        }
        run(100);
        return value[0];
    }

    /** Writes a value to the app's local store, as the app does. */
    public static void store(String key, String value) throws InterruptedException {
        ApiHelper store = new ApiHelper(RuntimeEnvironment.getApplication());
        GlobalConstants.db.SetApp(key, value, 0, null, store.App, store.Cache);
        run(100);
    }

    /** Scrolls a list to its end, as the user does to see more, and lets the next page arrive. */
    public static void scrollToEnd(android.widget.ListView list) throws InterruptedException {
        list.setSelection(0);
        run(100);
        list.setSelection(list.getAdapter().getCount() - 1);
        run(1000);
    }

    /** Puts the device at a point (0, 0: no fix), with its GPS provider on or off. */
    public static void standAt(double latitude, double longitude, boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Gives the device a network (null: none, as offline) and returns the one it had. */
    public static android.net.NetworkInfo network(android.net.NetworkInfo info) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    /**
     * Shows a created paged screen, its first page laid out offline, then scrolls its list when a
     * page fails to load and when it loads, as a user does; returns the list.
     */
    public static android.widget.ListView pagedThroughFailures(org.robolectric.android.controller.ActivityController<?> created) throws Exception {
        android.net.NetworkInfo network = network(null);
        created.start().postCreate(null).resume().visible();
        run(1000);
        network(network);
        android.widget.ListView list = created.get().findViewById(com.torremex.www.alameedcoffee.R.id.listview);
        TestBackend.pointAt(TestBackend.nowhere());
        scrollToEnd(list);
        TestBackend.get();
        scrollToEnd(list);
        run(2000);
        return list;
    }

    /** Runs until the app starts an activity, for at most the given app time; null if none. */
    public static Intent nextStarted(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            run(100);
        }
        return null;
    }
}
