/*
 * Runs the launch screen: it reports any crash details handed over in the launching intent,
 * applies the saved or device language, fades the logo in, and then picks the next screen. When
 * the fade ends and the device is online, it asks the server for the current version. Whichever
 * comes first, the server's reply or a 4-second fallback, clears isUpdate so the other does
 * nothing. Navigation always goes through pathToGo, which posts one of three delayed runnables on
 * the shared handler. A server version above the installed one diverts to a non-cancelable update
 * dialog instead.
 */
package com.torremex.www.alameedcoffee;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.items.ApplicationVersion;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tyrantgit.explosionfield.ExplosionField;

public class Splash extends AppCompatActivity {
    /**
     * Every navigation runnable and the fallback are posted on this one handler, so
     * removeCallbacks here can cancel any of them; the inner delay inside masterRunnable uses its
     * own Handler and is not cancelled this way.
     */
    private final Handler handler = new Handler();
    /**
     * Stored preference string; only the exact value "true" sends a signed-in user to Master.
     */
    private String isCompleted = null;
    private ExplosionField mExplosionField;
    /**
     * ClassName and StackTrace come from intent extras, and a report is sent only when both are
     * non-null.
     */
    private String ClassName;
    private String StackTrace;
    /**
     * Installed version code; it stays 0 if the package lookup fails, so any positive server
     * version then counts as newer.
     */
    private int versionCode = 0;
    /**
     * Starts true and is cleared by whichever acts first, the version reply or the fallback, so
     * navigation is decided once.
     */
    private boolean isUpdate = true;
    /**
     * Last parsed server reply, read later by forceUpdate.
     */
    private ApplicationVersion versionItems;
    /**
     * The logo view; it is animated in, used as the shared element for transitions, and exploded
     * before Master opens.
     */
    private ImageView image1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, using the intent that launched this activity.
        sendStackTrace(getIntent());
        UtilityHelper.getTokens(this);
        // Both preferences may be null on first launch; setLanguage fills UserLanguage in that
        // case.
        GlobalConstants.UserLanguage = UtilityHelper.getPref("UserLanguage", Splash.this);
        isCompleted = UtilityHelper.getPref("isCompleted", Splash.this);
        GlobalConstants.UserDevicePlatform = "2";
        // Runs before setUI so the layout inflated there uses the chosen locale's resources.
        setLanguage();
        setUI();
        // setLanguage has already set UserLanguage, so this check passes here; "ar" maps to "1"
        // and any other language to "2".
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar")) {
                GlobalConstants.UserLanguageValue = "1";
            } else {
                GlobalConstants.UserLanguageValue = "2";
            }
        }
    }

    /**
     * Fire-and-forget crash report: the request is queued and both the response and the failure
     * are ignored.
     */
    private void sendStackTrace(Intent intent) {
        ClassName = intent.getStringExtra("ClassName");
        StackTrace = intent.getStringExtra("StackTrace");
        if (ClassName != null && StackTrace != null) {
            RequestBody requestBody = setErrorEntity();
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                    .postException(
                            (requestBody),
                            GlobalConstants.UserLanguageValue
                    )
                    .enqueue(new Callback<DefaultResponse>() {
                        @Override
                        public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<DefaultResponse> call, Throwable defaultResponse) {

                        }
                    });
        }
    }

    /**
     * Builds the JSON body for the crash report; each text value gets a trailing space appended,
     * and the platform and app version are fixed strings. Returns null if a JSONException is
     * thrown.
     */
    private RequestBody setErrorEntity() {
        JSONObject jsonObject = new JSONObject();
        RequestBody body = null;
        try {
            jsonObject.put("ClassName", ClassName + " ");
            jsonObject.put("StackTrace", StackTrace + " ");
            jsonObject.put("Platform", "2");
            jsonObject.put("ApplicationVersion", "1.0.8");
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException", "JSONException");
        }
        return body;
    }

    /**
     * Explodes the logo only while the activity is in the foreground, then waits 1 s so the effect
     * can play before opening Master with CLEAR_TOP and finishing the splash.
     */
    private Runnable masterRunnable = new Runnable() {
        @Override
        public void run() {

            if (!paused) {
                mExplosionField.explode(image1);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(Splash.this, Master.class);
                    // The extra's value repeats its key; Master can read it under "openAppCount".
                    intent.putExtra("openAppCount", "openAppCount");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Splash.this.finish();
                }
            }, 1000);
        }
    };

    /**
     * On Lollipop and above, opens SignUp with a shared-element transition on the logo under the
     * name "image" and defers finishing to onStop so the transition can run. If building or
     * starting it throws, or on older versions, it starts plainly with CLEAR_TOP and finishes at
     * once.
     */
    private Runnable signUpRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(Splash.this, SignUp.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(Splash.this, image1, "image");
                    startActivity(intent, activityOptionsCompat.toBundle());
                    mShouldFinish = true;
                } catch (Exception e) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Splash.this.finish();
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Splash.this.finish();
            }
        }
    };

    /**
     * Set after a shared-element launch; onStop then finishes the splash once the new screen
     * covers it.
     */
    private boolean mShouldFinish = false;

    /**
     * Same launch pattern as signUpRunnable, but the target is CompleteProfile.
     */
    private Runnable completeProfileRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(Splash.this, CompleteProfile.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(Splash.this, image1, "image");
                    startActivity(intent, activityOptionsCompat.toBundle());
                    mShouldFinish = true;
                } catch (Exception e) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Splash.this.finish();
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Splash.this.finish();
            }
        }
    };
    /**
     * Set in onPause and cleared in onResume; masterRunnable reads it to skip the explosion while
     * the screen is hidden.
     */
    private boolean paused = false;

    // Fallback navigation when the version check does not answer in time; a later answer is then
    // ignored, as the check is done.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag first makes a reply that arrives later fail the check in
            // onResponse.
            isUpdate = false;
            pathToGo();
        }
    };

    /**
     * Sends the installed version code as a string together with "1" and the language value, then
     * always posts the 4000 ms fallback. The fallback is posted even when isUpdate is already
     * false, in which case no request is made.
     */
    private void getAppVersion() {
        if (isUpdate) {
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("versionCode", "versionCode");
            }
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                    .getApplicationVersion
                            (
                                    "1",
                                    versionCode + "",
                                    GlobalConstants.UserLanguageValue
                            )
                    .enqueue(new Callback<ApplicationVersion>() {
                        @Override
                        public void onResponse(Call<ApplicationVersion> call, Response<ApplicationVersion> response) {
                            // A reply is used only if it has a body and the fallback has not
                            // already run.
                            if (response.body() != null && isUpdate) {
                                versionItems = response.body();
                                if (versionItems != null) {
                                    // Cancels the fallback and any navigation already queued, so
                                    // the reply alone decides the path.
                                    handler.removeCallbacks(runnable);
                                    handler.removeCallbacks(masterRunnable);
                                    handler.removeCallbacks(completeProfileRunnable);
                                    handler.removeCallbacks(signUpRunnable);
                                    isUpdate = false;
                                    if (versionItems.getVersionNumber() != null)
                                        if (versionCode < Integer.parseInt(versionItems.getVersionNumber())) {
                                            forceUpdate();
                                        } else pathToGo();
                                    else pathToGo();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApplicationVersion> call, Throwable t) {
                        }
                    });
        }
        // Timeline: the logo appears at 400 ms, the fade ends about 1500 ms later, and without a
        // reply the fallback fires 4000 ms after that, then navigation follows 500 ms later.
        handler.postDelayed(runnable, 4000);
    }

    /**
     * Inflates the layout, hides the logo, and after 400 ms shows it with a 1500 ms fade-up. When
     * the fade ends it starts the version check if the device is connected, and otherwise goes
     * straight to pathToGo, which skips the fallback.
     */
    private void setUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.splash);

        // Attaches the explosion overlay to the window so explode can draw over the logo.
        mExplosionField = ExplosionField.attach2Window(Splash.this);

        image1 = (ImageView) findViewById(R.id.logo);
        image1.setVisibility(View.INVISIBLE);

        image1.postDelayed(new Runnable() {
            public void run() {

                image1.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .duration(1500)
                        .onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                if (Connectivity.isConnected(getApplicationContext())) getAppVersion();
                                else pathToGo();
                            }
                        }).playOn(image1);

            }
        }, 400);
    }

    /**
     * With no saved choice, an Arabic device locale selects "ar" and any other selects "en" (for
     * example "fr" becomes "en"). A saved choice is applied as stored. Each branch sets the JVM
     * default locale and updates this activity's resources.
     */
    private void setLanguage() {
        if (GlobalConstants.UserLanguage == null) {
            if (Locale.getDefault().getLanguage().equals("ar")) {
                GlobalConstants.UserLanguage = "ar";
                Locale locale = new Locale("ar");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                this.getResources().updateConfiguration(configuration, null);
            } else {
                GlobalConstants.UserLanguage = "en";
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                this.getResources().updateConfiguration(configuration, null);
            }
        } else {
            Locale locale = new Locale(GlobalConstants.UserLanguage);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            this.getResources().updateConfiguration(configuration, null);
        }
        // Saving the choice makes later launches take the saved-language branch.
        UtilityHelper.putPref("UserLanguage", GlobalConstants.UserLanguage, Splash.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing here, rather than right after startActivity, lets the shared-element
        // transition read the logo before the splash goes away.
        if (mShouldFinish) finish();
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * A non-null session token with isCompleted "true" goes to Master, a non-null token without it
     * goes to CompleteProfile, and no token goes to SignUp. Each branch waits 500 ms and cancels
     * the fallback so it cannot navigate a second time.
     */
    private void pathToGo() {
        if (GlobalConstants.SessionToken != null) {
            if (isCompleted != null && isCompleted.equals("true")) {
                handler.postDelayed(masterRunnable, 500);
                handler.removeCallbacks(runnable);
            } else {
                handler.postDelayed(completeProfileRunnable, 500);
                handler.removeCallbacks(runnable);
            }
        } else {
            handler.postDelayed(signUpRunnable, 500);
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause so a runnable running after this point sees the
        // screen as paused.
        paused = true;
        super.onPause();
        // Applies the fade animations to the transition away from this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Shows one of four non-cancelable dialogs. Update opens the store page and finishes the
     * splash. Cancel ends the app flow when the update is forced and the deadline is missing or
     * past. When the update is not forced, or the deadline is still ahead, cancel continues to
     * pathToGo.
     */
    private void forceUpdate() {
        if (versionItems.getForceUpdate()) {
            if (versionItems.getLastDateToUpdate() != null) {
                // Turns a timestamp of the form yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss so
                // the first pattern below matches.
                String date = versionItems.getLastDateToUpdate().replace("T", " ");
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    Date parsed = input.parse(date);
                    // The date-only pattern reads just the leading date; DateFormat.parse(String)
                    // does not need to consume the rest of the text.
                    Date parseDate = sourceFormat.parse(date);
                    // Uses the device's short date format, so the deadline appears in the user's
                    // usual date order.
                    DateFormat df = android.text.format.DateFormat.getDateFormat(this);
                    String text = getResources().getString(R.string.ForceUpdateDesc_st) + " " + df.format(parseDate);
                    // Compares the full deadline, parsed in the default time zone, with the device
                    // clock; once it has passed, only updating or leaving is offered.
                    if (System.currentTimeMillis() > parsed.getTime()) {
                        new MaterialDialog.Builder(this)
                                .title(R.string.ForceUpdateTitle_st)
                                .content(R.string.ForceUpdateDesc2_st)
                                .contentColor(UiConstants.Colors.colorBlack)
                                .titleColor(UiConstants.Colors.colorBlack)
                                .positiveColor(UiConstants.Colors.colorBlack)
                                .negativeColor(UiConstants.Colors.colorBlack)
                                .positiveText(R.string.Update_st)
                                .negativeText(R.string.cancel_st)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName();
                                        try {
                                            // Tries the store app's market scheme first and falls
                                            // back to the web page when no app handles it.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        Splash.this.finish();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        // Cancel after the deadline closes the splash without
                                        // navigating anywhere.
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                        Splash.this.finish();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        new MaterialDialog.Builder(this)
                                .title(R.string.ForceUpdateTitle_st)
                                .content(text)
                                .contentColor(UiConstants.Colors.colorBlack)
                                .titleColor(UiConstants.Colors.colorBlack)
                                .positiveColor(UiConstants.Colors.colorBlack)
                                .negativeColor(UiConstants.Colors.colorBlack)
                                .positiveText(R.string.Update_st)
                                .negativeText(R.string.cancel_st)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        Splash.this.finish();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                        // Before the deadline, cancel lets the user continue with
                                        // the installed version.
                                        pathToGo();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                } catch (ParseException pe) {
                }
            } else {
                // The update is forced but no deadline is given, so it is handled like one that
                // has passed: cancel finishes the splash.
                new MaterialDialog.Builder(this)
                        .title(R.string.ForceUpdateTitle_st)
                        .content(R.string.ForceUpdateDesc2_st)
                        .contentColor(UiConstants.Colors.colorBlack)
                        .titleColor(UiConstants.Colors.colorBlack)
                        .positiveColor(UiConstants.Colors.colorBlack)
                        .negativeColor(UiConstants.Colors.colorBlack)
                        .positiveText(R.string.Update_st)
                        .negativeText(R.string.cancel_st)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                Splash.this.finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.dismiss();
                                Splash.this.finish();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        } else {
            // The server reports a newer version without forcing it; cancel continues normal
            // navigation.
            new MaterialDialog.Builder(this)
                    .title(R.string.ForceUpdateTitle_st)
                    .content(R.string.ForceUpdateDesc2_st)
                    .contentColor(UiConstants.Colors.colorBlack)
                    .titleColor(UiConstants.Colors.colorBlack)
                    .positiveColor(UiConstants.Colors.colorBlack)
                    .negativeColor(UiConstants.Colors.colorBlack)
                    .positiveText(R.string.Update_st)
                    .negativeText(R.string.cancel_st)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            Splash.this.finish();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                            pathToGo();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }
}
