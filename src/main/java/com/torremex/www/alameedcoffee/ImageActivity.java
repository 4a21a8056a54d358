/*
 * Shows one image full-screen in a zoomable PhotoView, titled from the intent. When opened with
 * the FromCheckOut flag, going back first reloads the image as a 300 by 300 circle and fades it in
 * before the activity closes.
 */
package com.torremex.www.alameedcoffee;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.github.chrisbanes.photoview.PhotoView;
import com.torremex.www.alameedcoffee.utils.CircleTransform;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageActivity extends BaseActivity {
    private ImageView notification;
    private PhotoView photoView;
    private String Title;
    private String ImageUrl;
    private boolean FromCheckOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), ImageActivity.class, "ImageActivity"));
        setContentView(R.layout.image_activity);
        Intent intent = getIntent();

        this.Title = intent.getExtras().getString("Title");
        this.ImageUrl = intent.getExtras().getString("ImageURL");
        // FromCheckOut is read as false when the extra is absent, which gives a plain back
        // navigation.
        this.FromCheckOut = intent.getExtras().getBoolean("FromCheckOut");

        initControls();
        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), 0, Title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        notification.setVisibility(View.GONE);

        // A width of 0 lets Picasso scale the width to keep the aspect ratio at a height of 1000
        // pixels.
        Picasso.with(this).load(ImageUrl).resize(0, 1000).into(photoView);

    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        photoView = (PhotoView) findViewById(R.id.photoView);
    }

    /**
     * Both the toolbar arrow and the system back button come here, so they behave the same way.
     */
    private void back(){
        if (!FromCheckOut)
            super.onBackPressed();
        else {
            // The view drops to half opacity, the circular version is loaded into it, and on
            // success it is animated back to full opacity over 300 ms before the real back
            // navigation runs.
            photoView.setAlpha(0.5f);
            Picasso.with(this).load(ImageUrl).resize(300, 300).transform(new CircleTransform()).into(photoView, new Callback() {
                @Override
                public void onSuccess() {

                    photoView.animate().setDuration(300).alpha(1f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The superclass method is called here because this class's
                            // onBackPressed would re-enter back() and start the reload again.
                            ImageActivity.super.onBackPressed();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }
}
