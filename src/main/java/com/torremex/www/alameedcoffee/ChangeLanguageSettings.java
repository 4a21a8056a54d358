/*
 * Lets the user switch the app between Arabic and English, telling the server first and applying
 * the locale only once it replies with a body. onCreate builds the UI, calls
 * UtilityHelper.getTokens and wires the buttons, then disables the button for the current language
 * so only the other can be pressed. Each press shows a loading dialog, arms a 5-second runnable
 * that closes the screen and sends updateLanguage. A reply with a body cancels that runnable and
 * calls setLanguage, which changes the locale, stores the choice and brings Master back to the
 * front.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChangeLanguageSettings extends BaseActivity {
    private Button ArabicButton, EnglishButton;
    private MaterialDialog loading;
    /**
     * Created on the UI thread when the activity is built, so the timeout runnable runs there and
     * may touch views.
     */
    private Handler handler = new Handler();
    private Drawer drawer = null;
    private ImageView notification;
    /**
     * Timeout action shared by both buttons: it dismisses the dialog if one was created and
     * finishes the screen, so after a failed or bodyless request the screen closes by itself.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (loading != null) {
                loading.dismiss();
                finish();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        UtilityHelper.getTokens(ChangeLanguageSettings.this);
        setEvents();
        // UserLanguage must already be set here; any value other than "ar" is treated as English.
        if (GlobalConstants.UserLanguage.equals("ar")) {
            ArabicButton.setBackgroundResource(R.drawable.rounded_disabled_button);
            ArabicButton.setEnabled(false);
            EnglishButton.setBackgroundResource(R.drawable.rounded_button);
            EnglishButton.setEnabled(true);
        } else {
            ArabicButton.setBackgroundResource(R.drawable.rounded_button);
            ArabicButton.setEnabled(true);
            EnglishButton.setBackgroundResource(R.drawable.rounded_disabled_button);
            EnglishButton.setEnabled(false);
        }
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), ChangeLanguageSettings.class, "ChangeLanguageSettings"));
        setContentView(R.layout.activity_change_language_settings);
        initControls();
        // Builds the menu directly in gray as a burger icon instead of calling initDrawableMenu;
        // it has to exist before initToolBar sets it as the navigation icon.
        materialMenu = new MaterialMenuDrawable(this, Color.GRAY, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        initToolBar(getResources(), R.string.Language_st, null);
        // Alpha 0 makes the toolbar background transparent; onResume repeats this.
        toolbar.getBackground().setAlpha(0);
        // DrawerInit receives 7, and onResume selects item 7L without firing its listener, so this
        // screen's entry stays highlighted.
        this.drawer = new DrawerInit(drawer, 7).initDrawer(this, toolbar);
        notification.setVisibility(View.GONE);
        // INVISIBLE keeps the buttons' layout space, so the delayed fade-in does not shift the
        // screen.
        ArabicButton.setVisibility(View.INVISIBLE);
        EnglishButton.setVisibility(View.INVISIBLE);
        animateControls();
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        ArabicButton = (Button) findViewById(R.id.ArabicButton);
        EnglishButton = (Button) findViewById(R.id.EnglishButton);
    }

    private void animateControls() {
        // Both buttons appear 750 ms after creation, sliding in from opposite sides.
        ArabicButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArabicButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInLeft).playOn(ArabicButton);
            }
        }, 750);
        EnglishButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnglishButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInRight).playOn(EnglishButton);
            }
        }, 750);
    }


    private void setEvents() {
        ArabicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Dialogs.isConnectedDialog(ChangeLanguageSettings.this, false)) {
                    loading = Dialogs.initLoadingDialog(ChangeLanguageSettings.this);
                    loading.show();
                    // Each press posts another timeout; removeCallbacks on success clears every
                    // pending copy of this runnable.
                    handler.postDelayed(runnable, 5000);
                    // Arabic is sent as "1"; the third argument is still the old
                    // UserLanguageValue, which is switched only after a successful reply.
                    RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().updateLanguage("1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                            .enqueue(new Callback<DefaultResponse>() {
                                @Override
                                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                                    // Retrofit calls onResponse for every HTTP reply, error
                                    // statuses included. Those have no body and switch nothing;
                                    // the timeout closes the screen, as after a failure.
                                    if (response.body() == null) return;
                                    handler.removeCallbacks(runnable);
                                    GlobalConstants.UserLanguageValue = "1";
                                    setLanguage("ar");
                                }

                                @Override
                                public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                    // Failures only log; the pending runnable then dismisses the
                                    // dialog and closes the screen after 5 s.
                                    Log.e("onFailure", t.getMessage() + " !");
                                }
                            });
                }
            }
        });
        EnglishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Dialogs.isConnectedDialog(ChangeLanguageSettings.this, false)) {
                    loading = Dialogs.initLoadingDialog(ChangeLanguageSettings.this);
                    loading.show();
                    handler.postDelayed(runnable, 5000);
                    // Same flow as the Arabic button, with code "2" paired with "en".
                    RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().updateLanguage("2", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                            .enqueue(new Callback<DefaultResponse>() {
                                @Override
                                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                                    if (response.body() == null) return;
                                    handler.removeCallbacks(runnable);
                                    GlobalConstants.UserLanguageValue = "2";
                                    setLanguage("en");
                                }

                                @Override
                                public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                    Log.e("onFailure", t.getMessage() + " !");
                                }
                            });
                }
            }
        });
    }

    private void setLanguage(String Language) {
        if (loading != null)
            loading.dismiss();
        String languageToLoad;
        Locale locale;
        languageToLoad = Language;
        locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        // A fresh Configuration holding only the locale is pushed into the resources, so strings
        // loaded afterwards use the new language.
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
        // Stores the choice as the "UserLanguage" preference and in GlobalConstants, where the RTL
        // checks in BaseActivity and AreaActivity read it.
        UtilityHelper.putPref("UserLanguage", Language, this);
        GlobalConstants.UserLanguage = Language;
        Intent myIntent = new Intent(this, Master.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // CLEAR_TOP closes the activities above Master in its task, this screen included when
        // Master lies below it.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    @Override
    public void onBackPressed() {
        back();
    }


    /**
     * An open drawer is closed first; only a press with the drawer closed leaves the screen.
     */
    public void back() {
        if (this.drawer != null && this.drawer.isDrawerOpen())
            this.drawer.closeDrawer();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the transparent toolbar and re-highlights drawer item 7 each time the screen
        // returns to the foreground.
        toolbar.getBackground().setAlpha(0);
        if (drawer != null)
            drawer.setSelection(7L, false);

    }


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
