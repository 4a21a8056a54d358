/*
 * Shows the app logo and three icons that open social and website links in an outside viewer,
 * inside the shared navigation drawer. initUI inflates the layout, sets up the toolbar and drawer,
 * and hides the icons. animateControls then reveals them one by one, and setEvents attaches the
 * link clicks. The drawer is kept on item 5, and back closes the drawer before leaving the screen.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConnectWithUs extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        setEvents();
    }
    /**
     * Set by DrawerInit in initUI and null before that, which back and onResume both check.
     */
    private Drawer drawer;


    private ImageView notification,logoApp,instagram, facebook, website;

    private void initUI()
    {

        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

        Thread.setDefaultUncaughtExceptionHandler(new
                CustomExceptionHandler(getApplicationContext(),ConnectWithUs.class,"ConnectWithUs"));

        setContentView(R.layout.activity_connect_with_us);

        initControls();
        initDrawableMenu();
        // materialMenu, toolbar and initToolBar are not declared in this class, so they come from
        // BaseActivity; initControls must assign toolbar before these calls.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        initToolBar(getResources(), R.string.ConnectWithUs_st, null);
        toolbar.getBackground().setAlpha(0);
        // 5 is this screen's drawer identifier, matching the setSelection call in onResume.
        drawer = new DrawerInit(drawer, 5).initDrawer(ConnectWithUs.this, toolbar);
        notification.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps each icon's layout space, so nothing shifts when
        // animateControls reveals them.
        website.setVisibility(View.INVISIBLE);
        facebook.setVisibility(View.INVISIBLE);
        instagram.setVisibility(View.INVISIBLE);
        logoApp.setVisibility(View.INVISIBLE);
        Picasso.with(ConnectWithUs.this).load(R.mipmap.splash_logo).into(logoApp);

        animateControls();
    }

    private void initControls() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        notification = (ImageView) findViewById(R.id.notification);
        logoApp = (ImageView) findViewById(R.id.logoApp);

        facebook = (ImageView) findViewById(R.id.facebook);
        instagram = (ImageView) findViewById(R.id.instagram);
        website = (ImageView) findViewById(R.id.website);
    }
    private void animateControls()
    {
        // Staggered reveals: the logo at 500 ms, website and Facebook together at 750 ms, and
        // Instagram at 1100 ms, each made visible just before its animation plays.
        logoApp.postDelayed(new Runnable() {
            @Override
            public void run() {
                logoApp.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(logoApp);

            }
        }, 500L);
        website.postDelayed(new Runnable() {
            @Override
            public void run() {
                website.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInLeft).playOn(website);

            }
        }, 750L);
        facebook.postDelayed(new Runnable() {
            @Override
            public void run() {
                facebook.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInRight).playOn(facebook);

            }
        }, 750L);
        instagram.postDelayed(new Runnable() {
            @Override
            public void run() {
                instagram.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(instagram);

            }
        }, 1100L);


    }

    private void setEvents(){
        // Each icon opens a fixed address with ACTION_VIEW, leaving it to whichever app handles
        // the link.
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.instagram.com/example.shop/"));
                startActivity(myIntent);
            }
        });


        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/example.shop/"));
                startActivity(myIntent);
            }
        });

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.shop.example/"));
                startActivity(myIntent);

            }
        });

    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back() {
        // An open drawer is closed first, so one back press closes it and a second leaves the
        // screen.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on resume so the toolbar is transparent again when returning to this screen.
        toolbar.getBackground().setAlpha(0);

        if (drawer != null)
        {
            // false selects item 5 without firing its click listener, so the drawer marks this
            // screen without navigating again.
            drawer.setSelection(5L, false);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
