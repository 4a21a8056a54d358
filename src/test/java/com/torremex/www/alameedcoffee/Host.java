package com.torremex.www.alameedcoffee;

import android.content.Intent;
import android.os.Looper;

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
            Thread.sleep(10);
        }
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
