package com.torremex.www.alameedcoffee;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Starts the push service, and opens Master with the push's "GCM" extras when the user opens a
 * notification: "GCM" (RateUs, Rewards, Notification or Order), "GCMID", "GCMBody", "Title" and
 * "Body", as far as the notification's data carries them.
 */
public class BaseApplication extends Application {
    private static final String[] PUSH_EXTRAS = {"GCM", "GCMID", "GCMBody", "Title", "Body"};

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        openMaster(result.notification.payload.additionalData);
                    }
                })
                .init();
    }

    void openMaster(JSONObject data) {
        Intent intent = new Intent(this, Master.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            for (String key : PUSH_EXTRAS) {
                if (data.has(key)) {
                    intent.putExtra(key, data.optString(key));
                }
            }
        }
        startActivity(intent);
    }
}
