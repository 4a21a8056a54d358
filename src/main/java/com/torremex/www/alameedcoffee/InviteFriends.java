/*
 * Shows the user's invite code and lets them share it, together with an invite message, through
 * the system share chooser. onCreate builds the layout with the content views hidden and fills in
 * the code from preferences, or fetches it from the server and caches it when none is stored. It
 * also fetches the invite text asynchronously into a field. The send button reads both fields only
 * when tapped, so it shares whatever has arrived by then. animateControls fades the hidden views
 * in after the code is read, after it is fetched, or when the fetch is skipped while offline.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InviteFriends extends AppCompatActivity {
    private MaterialMenuDrawable materialMenu;
    private Drawer drawer;
    private ImageView logoCakeShop;
    private Button sendButton;
    private TextView UserCode, description;
    /**
     * Invite code that is shown and shared; it stays empty until it is read from preferences or
     * fetched from the server.
     */
    private String userCodeSt = "";
    /**
     * Stays empty if the request is skipped while offline, fails, or has not yet returned, and the
     * shared text then carries only the code.
     */
    private String inviteText = "";
    private Toolbar toolbar;
    private ImageView notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        UtilityHelper.getTokens(InviteFriends.this);
        getUserData();
        if (Connectivity.isConnected(InviteFriends.this)) {
            // Load the invite message text (system resource "2")
            RetrofitClient.getInstance(getApplicationContext())
                    .getAPIWorker().getSystemResource("2",
                    GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).
                    enqueue(new Callback<DataResponse>() {
                        @Override
                        public void onResponse(Call<DataResponse> call,
                                               Response<DataResponse> response) {
                            if (response.body() != null) {
                                DataResponse res = response.body();
                                if (res.getIsSucceeded()) {
                                    // Retrofit delivers this callback on the main thread, and the
                                    // click listener reads the field at tap time, so any tap after
                                    // this point includes the text.
                                    inviteText = res.getData();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<DataResponse> call, Throwable t) {

                        }
                    });

        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // With invite text "Join us" and code "AB12" this shares "Join us ( AB12 )"; with
                // neither loaded it shares " (  )".
                sendIntent.putExtra(Intent.EXTRA_TEXT, inviteText + " ( " + userCodeSt + " )");
                startActivity(Intent.createChooser(sendIntent, "Share Via"));
            }
        });
        animateControls();


    }

    /**
     * Prefers the cached code; a successful fetch stores the code under the same key, so later
     * visits skip the request.
     */
    private void getUserData() {
        userCodeSt = UtilityHelper.getPref("UserCode", InviteFriends.this);
        // The literal string "null" is treated as missing, the same as a real null.
        if(userCodeSt==null || userCodeSt.equals("null"))
        {
            userCodeSt = "";
            // When this check fails, the views are still revealed, and the code text keeps its
            // layout default.
            if(Dialogs.isConnectedDialog(InviteFriends.this,false)) {
                RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                        .getUserCode(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DataResponse>() {
                    @Override
                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                        if(response.body()!=null)
                        {
                            DataResponse dataResponse = response.body();
                            if(dataResponse.getIsSucceeded())
                            {
                                userCodeSt = dataResponse.getData();
                                UtilityHelper.putPref("UserCode", userCodeSt, InviteFriends.this);
                                UserCode.setText(userCodeSt);
                                animateControls();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DataResponse> call, Throwable t) {

                    }
                });
            }
            else
            {
                animateControls();
            }
        }
        else
        {
            UserCode.setText(userCodeSt);
            animateControls();
        }

    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Replaces the default uncaught-exception handler for the whole process and every thread,
        // not only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this,
                InviteFriends.class, "InviteFriends"));
        setContentView(R.layout.activity_invite_friends);
        // Must come after setContentView because findViewById needs the inflated layout, and every
        // later line here dereferences these fields.
        initControls();
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        toolbar.getBackground().setAlpha(0);
        // Index 2 is the same identifier that onResume re-selects, which keeps this screen's
        // drawer entry highlighted.
        drawer = new DrawerInit(drawer, 2).initDrawer(InviteFriends.this, toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.InviteFriends_st));
        }
        notification.setVisibility(View.GONE);
        // INVISIBLE keeps each view's layout space so the fade-ins do not shift the layout, unlike
        // GONE on the notification icon.
        logoCakeShop.setVisibility(View.INVISIBLE);
        UserCode.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        description.setVisibility(View.INVISIBLE);
        Picasso.with(InviteFriends.this).load(R.mipmap.splash_logo).into(logoCakeShop);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        logoCakeShop = (ImageView) findViewById(R.id.logoCakeShop);
        UserCode = (TextView) findViewById(R.id.UserCode);
        description = (TextView) findViewById(R.id.description);
        sendButton = (Button) findViewById(R.id.sendButton);
    }


    /**
     * Staggers the reveal: the logo and the code appear at 500 ms, and the button and the
     * description at 1000 ms. Each view is made visible right before its animation plays on the
     * view's own handler.
     */
    private void animateControls() {
        logoCakeShop.postDelayed(new Runnable() {
            @Override
            public void run() {
                logoCakeShop.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(logoCakeShop);
            }
        }, 500);
        UserCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserCode.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(UserCode);
            }
        }, 500);
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(sendButton);
            }
        }, 1000);
        description.postDelayed(new Runnable() {
            @Override
            public void run() {
                description.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(description);
            }
        }, 1000);

    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * A back press first closes an open drawer; only a second press leaves the screen.
     */
    public void back() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(0);
        if (drawer != null) {
            // Passing false marks the entry as selected without triggering its click handling, so
            // resuming does not navigate away.
            drawer.setSelection(2, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the font library can apply its configured typefaces to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }
}
