package com.torremex.www.alameedcoffee.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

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

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Rounds half up to the given number of decimal places. */
    public static double round(double value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** Formats epoch milliseconds, given as decimal text, with a SimpleDateFormat pattern. */
    public static String convertDate(String epochMillis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(epochMillis)));
    }

    /** Tints a widget's background, such as the underline of an EditText. */
    public static void tintWidget(View view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    /** Shows the drawable in the image view, painted in one colour. */
    public static void ChangeIconColor(ImageView imageView, Drawable drawable, int color) {
        Drawable icon = drawable.mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(icon);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The maker and model, such as "Samsung SM-G960F". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static final AtomicLong lastUniqueId = new AtomicLong();

    /** A number from the clock that grows with every call. */
    public static long generateUniqueId() {
        return lastUniqueId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }
}
