package com.torremex.www.alameedcoffee.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences, the stored session and small helpers shared by the screens.
 */
public class UtilityHelper {

    /** Keys of the signed-in session, cleared by Logout. */
    private static final String[] SESSION_KEYS = {"SessionToken", "AccessToken", "TempSessionToken", "isCompleted", "customerMobile", "UserCode"};

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Returns null when the key was never written. */
    public static String getPref(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void putPref(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    /** Loads the stored session and access tokens into GlobalConstants. */
    public static void getTokens(Context context) {
        GlobalConstants.SessionToken = getPref("SessionToken", context);
        GlobalConstants.AccessToken = getPref("AccessToken", context);
    }

    /**
     * Ends the session: forgets the tokens and the profile state, then starts the app again from
     * its launch screen, which routes to sign up. Safe to call from any thread.
     */
    public static void Logout(Activity activity) {
        SharedPreferences.Editor editor = preferences(activity).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        GlobalConstants.SessionToken = null;
        GlobalConstants.AccessToken = null;
        GlobalConstants.TempSessionToken = null;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }
}
