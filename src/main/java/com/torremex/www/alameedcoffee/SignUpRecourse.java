/*
 * Shows either the terms page or the privacy-policy page in a WebView, chosen by the boolean
 * "IsTerms" extra that SignUp sends. onCreate reads the flag before initUI, so both the toolbar
 * title and the loaded page follow it. The toolbar, menu drawable and toolbar setup are inherited,
 * and the navigation icon is shown as an arrow that finishes the screen.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpRecourse extends BaseActivity {
    private ImageView notification, basket;
    private WebView webView;
    /**
     * Defaults to false, so a missing extra shows the privacy policy.
     */
    boolean isTerms = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("IsTerms")) {
            isTerms = intent.getBooleanExtra("IsTerms", false);
        }
        initUI();
        if (isTerms) {
            webView.loadUrl("https://app-server.example/WebAPI/terms.html");
        } else {
            webView.loadUrl("https://app-server.example/WebAPI/Privacy_policy.html");
        }
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(SignUpRecourse.this, SignUpRecourse.class, "SignUpRecourse"));
        setContentView(R.layout.activity_sign_up_recourse);
        initControls();
        initDrawableMenu();
        // initDrawableMenu must run first so materialMenu exists before its icon state is set.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        if (isTerms) {
            initToolBar(getResources(), R.string.Terms_st, null);
        } else {
            initToolBar(getResources(), R.string.PrivacyPolicy_st, null);
        }

        // Keeps the toolbar background fully opaque; onResume sets it again each time the screen
        // returns.
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The notification and basket icons from the shared toolbar layout are hidden on this
        // page.
        notification.setVisibility(View.GONE);
        basket.setVisibility(View.GONE);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        webView = (WebView) findViewById(R.id.webView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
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
