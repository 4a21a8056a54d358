/*
 * Shows the rewards a user can redeem with points, fetching the list once in onCreate and
 * redeeming one reward after the user confirms. The point balance arrives in the launching Intent.
 * It labels the screen, and OnClickRedeem uses it to refuse rewards that cost more. The adapter
 * reports image and redeem taps back through the two OnCustomListClicked methods, which index into
 * the same items list the adapter was built from. Each network call shows the progress bar and
 * posts a 15-second runnable that hides it, and each callback removes that runnable when it runs.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.adapters.RedemptionRewardAdapter;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.items.RedemptionRewardsModel;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as the adapter's click listener, so items must already hold the loaded rewards before any
 * tap, since both handlers read items.getData() by position.
 */
public class RewardWallet extends AppCompatActivity implements RedemptionRewardAdapter.OnCustomListClicked {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private ImageView notification;
    /**
     * Last response from the rewards request; its data list feeds the adapter and is indexed by
     * both click handlers.
     */
    private RedemptionRewardsModel items;
    private ListView listview;
    private RedemptionRewardAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyLinearLayout;
    private TextView emptyTextView;

    /**
     * Point balance, assigned only in onCreate from the "CurrentPoints" extra and compared against
     * each reward's cost.
     */
    private int CurrentPoints;
    private TextView MyPointsNumber;
    /**
     * Created on the main thread, so the timeout runnable runs there; both requests post to it,
     * and removeCallbacks cancels whichever timeout is pending.
     */
    private Handler handler = new Handler();
    /**
     * Timeout fallback: it only hides the spinner when no callback has arrived within 15 seconds,
     * and the request itself keeps running and may still answer later.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt gives 0 when the key is absent, and then every reward with a positive cost
        // counts as unaffordable.
        CurrentPoints = getIntent().getExtras().getInt("CurrentPoints");
        Log.e("CurrentPoints", CurrentPoints + " !");
        // initUI must run first because it sets the content view and binds progressBar,
        // emptyLinearLayout and MyPointsNumber, which the code below uses.
        initUI();
        UtilityHelper.getTokens(this);

        // If Device Connected Start Loading Data Else Show Message No Internet.
        if (Dialogs.isConnectedDialog(this, true)) {
            progressBar.setVisibility(View.VISIBLE);

            // Hides the spinner after 15000 ms if the server has not answered; both callbacks
            // remove this post first thing.
            handler.postDelayed(runnable, 15000L);

            // Enqueued asynchronously: Retrofit delivers these callbacks later on the main thread,
            // after onCreate has already set the points label below.
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getRedemptionRewards(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<RedemptionRewardsModel>() {
                @Override
                public void onResponse(Call<RedemptionRewardsModel> call, Response<RedemptionRewardsModel> response) {
                    handler.removeCallbacks(runnable);

                    // A null body, as Retrofit gives for a non-success HTTP status, goes down the
                    // failure path with a null Throwable, so the user sees the same toast.
                    if (response.body() == null) {
                        onFailure(call, null);
                    } else {
                        items = response.body();
                        if (items != null) {
                            if (items.getData() != null && items.getData().size() > 0) {
                                emptyLinearLayout.setVisibility(View.GONE);
                                setAdapterList();
                            } else {
                                // No rewards: shows the empty-state background and text instead of
                                // a list, and hides the spinner here because setAdapterList is not
                                // reached.
                                emptyLinearLayout.setBackgroundResource(R.drawable.empti_reward);
                                emptyTextView.setText(getResources().getString(R.string.RewardsEmpty_st));
                                emptyLinearLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RedemptionRewardsModel> call, Throwable t) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The label text is followed by two spaces and the number, e.g. a balance of 250 ends in "
        // 250"; this runs whether or not the device was online.
        String MyPoints2_st = getResources().getString(R.string.MyPoints2_st) + "  " + CurrentPoints;

        MyPointsNumber.setText(MyPoints2_st);
    }

    private void initUI() {
        // Entry animation for this activity: fade in over a fading-out previous screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so from here on uncaught
        // exceptions on every thread go to this CustomExceptionHandler, not only those on this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, RewardWallet.class, "RewardWallet"));
        setContentView(R.layout.activity_reward_wallet);
        initControls();

        // Set Back Arrow Icon And Toolbar RightToLeft Or LeftToRight
        materialMenu = new MaterialMenuDrawable(this, UiConstants.Colors.colorWhite, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        // 255 is full opacity; onResume sets it again on each return to the screen.
        toolbar.getBackground().setAlpha(255);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling setResult, so the caller receives RESULT_CANCELED.
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.RewardsGallery_st));
        }

        // Only "ar" and "en" set the arrow's direction; any other value, or null, leaves the
        // drawable's default.
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (GlobalConstants.UserLanguage.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }

        // The toolbar's notification icon is hidden on this screen.
        notification.setVisibility(View.GONE);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        listview = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyLinearLayout = (LinearLayout) findViewById(R.id.backgroundEmpty);
        emptyTextView = (TextView) findViewById(R.id.textEmpty);
        MyPointsNumber = (TextView) findViewById(R.id.MyPointsNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the same fade when the activity leaves the foreground, so both directions
        // animate alike.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Builds the adapter on the first load and afterwards passes it the new list through restart,
     * so the ListView keeps one adapter. The listener is set after either branch so that taps
     * reach this activity.
     */
    private void setAdapterList() {
        progressBar.setVisibility(View.GONE);
        if (adapter == null) {
            // The adapter gets the point balance along with the rewards list.
            adapter = new RedemptionRewardAdapter(this, R.layout.reward_wallet_items, items.getData(), CurrentPoints);
            listview.setAdapter(adapter);
        } else {
            adapter.restart(items.getData());
        }
        adapter.setListener(RewardWallet.this);
    }

    @Override
    public void OnClickImage(View v, int position) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("Title", items.getData().get(position).getTitle());
        intent.putExtra("ImageURL", items.getData().get(position).getImageUrl());
        intent.putExtra("FromCheckOut", false);
        // Shared-element transitions need API 21; the tapped view is paired with the target view
        // named "image", and older devices simply start the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "image");
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void OnClickRedeem(final int position) {

        // An equal balance is enough: a 100-point reward with CurrentPoints 100 goes on to the
        // dialog, while with 99 it shows NotEnoghPoints_st.
        if (items.getData().get(position).getNumberOfPoints() > CurrentPoints) {
            Toast.makeText(this, getResources().getString(R.string.NotEnoghPoints_st), Toast.LENGTH_SHORT).show();
        } else {
            // cancelable(false) means back presses and outside taps do not dismiss the dialog;
            // only the positive button redeems, and cancel just closes it.
            new MaterialDialog.Builder(this)
                    .content(R.string.SureRedeem_st)
                    .contentColor(UiConstants.Colors.colorBlack)
                    .titleColor(UiConstants.Colors.colorBlack)
                    .positiveColor(UiConstants.Colors.colorBlack)
                    .positiveText(R.string.oK_st)
                    .negativeText(R.string.cancel_st)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // position is final so this callback can read it when OK is pressed,
                            // looking up the reward's ID at that moment.
                            redeemReward(items.getData().get(position).getId());
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * Sends the chosen reward's ID and reports the outcome; when isConnectedDialog returns false,
     * nothing is sent.
     */
    private void redeemReward(int RewardID) {
        // If Device Connected Start Loading Data Else Show Message No Internet.
        if (Dialogs.isConnectedDialog(this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 15000L);
            // The int ID goes out as a string, e.g. 42 becomes "42".
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().redeemReward("" + RewardID, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DefaultResponse>() {
                @Override
                public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    // isSucceeded chooses between the celebration dialog and an error toast; a
                    // null body gets the generic toast.
                    if (response.body() != null) {
                        if (response.body().getIsSucceeded()) {
                            new FancyGifDialog.Builder(RewardWallet.this)
                                    .setTitle(getResources().getString(R.string.Congratulations_st))
                                    .setMessage(getResources().getString(R.string.EnjoyGift_st))
                                    .setNegativeBtnText(getResources().getString(R.string.cancel_st))
                                    .setPositiveBtnBackground("#cf0a2c")
                                    .setPositiveBtnText(getResources().getString(R.string.CheckYourRewards_st))
                                    .setNegativeBtnBackground("#585555")
                                    .setGifResource(R.drawable.test_gif_reward2)   //Pass your Gif here
                                    .isCancellable(true)
                                    .OnPositiveClicked(new FancyGifDialogListener() {
                                        // Positive button: ends the screen with RESULT_OK.
                                        @Override
                                        public void OnClick() {
                                            // The negative button returns RESULT_FIRST_USER, so
                                            // the caller can tell which button closed the screen.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    })
                                    .OnNegativeClicked(new FancyGifDialogListener() {
                                        @Override
                                        public void OnClick() {
                                            setResult(RESULT_FIRST_USER);
                                            finish();
                                        }
                                    })
                                    .build();
                        } else {
                            // Only the first error is read. Code 23 shows AlreadyTaken_st, code 21
                            // shows OutOfStock_st, and any other code shows the generic message. A
                            // null or empty error list shows nothing.
                            if (response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                if (response.body().getErrors().get(0).getErrorCode() == 23) {
                                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.AlreadyTaken_st), Toast.LENGTH_SHORT).show();
                                    handler.removeCallbacks(runnable);
                                } else if (response.body().getErrors().get(0).getErrorCode() == 21) {
                                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.OutOfStock_st), Toast.LENGTH_SHORT).show();
                                    handler.removeCallbacks(runnable);
                                } else {
                                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                                    handler.removeCallbacks(runnable);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                        handler.removeCallbacks(runnable);
                    }
                }

                @Override
                public void onFailure(Call<DefaultResponse> call, Throwable t) {
                    // A transport failure gets the generic message and hides the spinner, leaving
                    // the screen open for another try.
                    Toast.makeText(RewardWallet.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
