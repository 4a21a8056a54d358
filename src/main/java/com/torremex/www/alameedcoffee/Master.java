/*
 * Runs the main signed-in screen. It shows a two-page pager (home and branches) under a toolbar
 * with a side drawer, a floating check-in button that fans out three actions, a QR overlay built
 * from the stored mobile number, and notification and basket badges. onCreate does its work in
 * this order: apply the saved language, load tokens, build the views, act on any push-notification
 * extras, then wire the listeners. onResume refreshes the unread count, the basket count and the
 * language code whenever a session token exists. Check-in starts with a tap, goes through a
 * permission check and a GPS fix, and ends in a closest-branches request; GetLocationResolver then
 * checks in directly, lists branches or suggests the nearest one. Server calls run asynchronously
 * through Retrofit and read the shared tokens and language code kept in GlobalConstants.
 */
package com.torremex.www.alameedcoffee;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.torremex.www.alameedcoffee.adapters.CheckInAdapter;
import com.torremex.www.alameedcoffee.adapters.CheckInAllBranchesAdapter;
import com.torremex.www.alameedcoffee.branches.BranchDetails;
import com.torremex.www.alameedcoffee.branches.Branches;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.BranchesLocation;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.ordering.CheckOutOrder;
import com.torremex.www.alameedcoffee.ordering.Home;
import com.torremex.www.alameedcoffee.ordering.OrderDetails;
import com.torremex.www.alameedcoffee.ordering.OrderHistory;
import com.torremex.www.alameedcoffee.restful.APIWorker;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.BadgeView;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GPSTracker;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.glxn.qrgen.android.QRCode;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static com.torremex.www.alameedcoffee.utils.Connectivity.isConnected;
import static com.torremex.www.alameedcoffee.utils.UiConstants.Colors.colorBlack;
import static com.torremex.www.alameedcoffee.utils.UiConstants.Colors.colorWhite;
import static com.torremex.www.alameedcoffee.utils.UiConstants.Colors.gray;
import static com.torremex.www.alameedcoffee.utils.UtilityHelper.Logout;
import static com.torremex.www.alameedcoffee.utils.UtilityHelper.getPref;
import static com.torremex.www.alameedcoffee.utils.UtilityHelper.getTokens;
import static com.torremex.www.alameedcoffee.utils.UtilityHelper.putPref;
import static com.torremex.www.alameedcoffee.utils.UtilityHelper.showToast;

/**
 * Implements DataBaseAble so it can be passed as the listener for the local key-value store; of
 * the four callbacks only GetApp_db does work, and it handles the app-open counter.
 */
public class Master extends AppCompatActivity implements DataBaseAble {

    /**
     * Holds this activity from onCreate or onResume until onPause, onDestroy or the final back
     * exit sets it to null, so any reader must null-check it.
     */
    public static Master master;
    public ViewPager viewPager;
    public TabLayout viewPagerTab;
    /**
     * badgeViewNotification sits on the bell icon and badgeView on the basket icon; each is hidden
     * and replaced with a new BadgeView whenever a positive count arrives.
     */
    private BadgeView badgeViewNotification, badgeView;
    private Drawer drawer;
    private ImageView checkInColored, imgNotifications, basket;
    private RelativeLayout backgroundCheck, OverLayRelative, QrLayout;
    private TextView OK, Cancel, Description, BranchName;
    /**
     * Shared by the drawer, the check-in menu, the nearest-branch dialog and the push handler;
     * each path assigns it just before starting an activity, so its value only means something
     * right after assignment.
     */
    private Intent myIntent;
    private LinearLayout pointsLayout, rewardsLayout, branchesLayout,
            checkInLayout, EventsDialog;
    private CheckInAdapter adapter;
    private CheckInAllBranchesAdapter adapterAll;
    private ListView listViewBranches;
    private ImageView QrCodeImageView;
    private ImageView QrBigImage;
    private Toolbar toolbar;
    private View view1, view2;
    /**
     * Latest unread count from the server; tapping the bell resets it to 0 and hides the badge
     * until the next onResume reads it again.
     */
    private int numberNotification = 0;
    private int numberBadge = 0;
    private ApiHelper apiHelper;
    private Intent gcmIntent;
    private Handler mHandler;
    private EditText FeedBackEdit;
    /**
     * Branch being rated; showRateUsDialog sets it and setRateUsEntity reads it when Send is
     * pressed.
     */
    private String BranchId;
    private RatingBar ratingBar;
    private TextInputLayout FeedBackTxtInput;
    private LinearLayout RateUsContainer;
    private TextView rateUsDesc;
    private String gcmBody;
    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds. All five check-in menu
     * listeners share it, so a tap on any one of them blocks the others for ClickTime.
     */
    private long mLastClickTime = 0;
    /**
     * Request code for the fine-location permission request; onRequestPermissionsResult only
     * reacts to this value.
     */
    private final static int REQUEST_CODE = 17;
    /**
     * Last closest-branches reply. The list adapters and SendBranchToServer index into its lists
     * by list position, so it must not change between showing the list and handling a tap.
     */
    private BranchesLocation branchesLocation;
    //// Animation
    private static final float DEFAULT_BUTTON_DISTANCE_Y = 0.25f; // 1/4 screen
    private static final float DEFAULT_BUTTON_DISTANCE_X = 0.17f; // 1/6 screen
    private static final int ANIMATION_DURATION = 400;
    private AnticipateInterpolator anticipation;
    private OvershootInterpolator overshoot;
    /**
     * Distances the three menu buttons travel. calculateAnimationProportions recomputes them
     * before each toggle from the screen size and the two DEFAULT_BUTTON_DISTANCE fractions.
     */
    protected float TRANSLATION_Y, TRANSLATION_X;
    protected int sHeight, sWidth;
    /**
     * True while the menu is fanned out. It flips only in the animation listener, 50 ms after the
     * third animator ends, and not at the moment the tap starts the move.
     */
    private boolean mExpanded;
    /**
     * Counts finished animators of the current expand or collapse. It is reset to 0 before each
     * move, and three animators share the listener, so the value 3 means the whole move is done.
     */
    private volatile byte ANIMATION_COUNTER;
    /**
     * Tension for both the anticipate and the overshoot interpolator; a larger value pulls back
     * further before the collapse and goes further past the end of the expand.
     */
    final float INTERPOLATOR_WEIGHT = 3;
    /**
     * Debounce window in milliseconds, longer than ANIMATION_DURATION (400) plus the 50 ms flip
     * delay. Example: after a tap accepted at 1000, a tap at 1300 is dropped and a tap at 1600 is
     * accepted.
     */
    private int ClickTime = 500;
    /**
     * One listener shared by all three button animators of every expand and collapse.
     */
    private Animator.AnimatorListener ON_EXPAND_COLLAPSE_LISTENER = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // All three animators reach this line; only the third completion finishes the state
            // change.
            ANIMATION_COUNTER++;
            if (ANIMATION_COUNTER == 3) {
                // mExpanded still holds the state from before the move, so true here means a
                // collapse has just finished and the buttons and overlay can be hidden.
                if (mExpanded) {
                    OverLayRelative.setVisibility(View.GONE);
                    checkInLayout.setVisibility(View.GONE);
                    pointsLayout.setVisibility(View.GONE);
                    rewardsLayout.setVisibility(View.GONE);
                }
                // The flip is posted 50 ms later rather than done now; until it runs, any read of
                // mExpanded still sees the old state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mExpanded = !mExpanded;
                    }
                }, 50);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    //////////////GPS Tracker
    private GPSTracker gps;
    /**
     * One shared callback for every closest-branches request; it stores the reply in
     * branchesLocation and chooses how the check-in continues.
     */
    private GetLocationResolver getLocationResolver = new GetLocationResolver();
    /**
     * Tells which list the branch list view shows: true for all branches, false for branches
     * within range. SendBranchToServer uses it to pick the list that a tapped position refers to.
     */
    private boolean adapterAllUsed = false;
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Drawer entries are added in this display order: home, profile, invite, orders, contact,
     * connect, rate, language, developer. The click handler switches on the position in that
     * order, not on these identifiers.
     */
    private PrimaryDrawerItem
            FragmentsHolder = new PrimaryDrawerItem().withName(R.string.app_name).withIdentifier(0L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.drawer_home_icon).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            profile = new PrimaryDrawerItem().withName(R.string.MyProfile_st).withIdentifier(1L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.drawer_profile).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            orderHistory = new PrimaryDrawerItem().withName(R.string.MyOrders_st).withIdentifier(3L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.drawer_order_icon).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            inviteFriends = new PrimaryDrawerItem().withName(R.string.InviteFriends_st).withIdentifier(2L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.invite).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            contactUs = new PrimaryDrawerItem().withName(R.string.ContactUs_st).withIdentifier(4L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.contact_drawer).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            connectWithUs = new PrimaryDrawerItem().withName(R.string.ConnectWithUs_st).withIdentifier(5L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.connect_drawer).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            rateOurApp = new PrimaryDrawerItem().withName(R.string.RateOurApp_st).withIdentifier(6L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.playstore_white).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            Language = new PrimaryDrawerItem().withName(R.string.Language_st).withIdentifier(7L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.drawer_language).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white),
            developedBy = new PrimaryDrawerItem().withName(R.string.AppDeveloper_st).withIdentifier(8L).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(R.drawable.drawer_developed).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white);

    /**
     * Push-notification extras read from the launching intent by gcmIntentHandler; they are null
     * when the activity was opened without them.
     */
    private String gcm = "", gcmId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade in and out when this screen opens; onPause uses the same pair.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The language must be set before initUI inflates the layout, because setAppLanguage
        // changes the resource configuration that inflation reads.
        setAppLanguage();
        // Loads the stored tokens into GlobalConstants before any request reads them.
        getTokens(this);
        // With no access token, one is requested using the session token. The reply arrives later,
        // so requests sent before it see the old value.
        if (GlobalConstants.AccessToken == null) {
            getAccessToken();
        }
        // initUI looks up the views that gcmIntentHandler and SetUIEvents touch, so it has to run
        // before both.
        initUI();
        initViewPager();
        gcmIntent = getIntent();
        gcmIntentHandler(gcmIntent);
        apiHelper = new ApiHelper(this);
        SetUIEvents();
        // The open-count read only happens when the launching intent carries openAppCount. This
        // activity is passed as the listener, so the value arrives in its GetApp_db.
        if (gcmIntent.hasExtra("openAppCount")) {
            GlobalConstants.db.GetApp("openAppCount", 0, this, apiHelper.App, apiHelper.Cache);
        }

        // The push player id is fetched and sent only while the playerId preference is still
        // unset.
        if (getPref("playerId", this) == null) {
            getNotificationToken();
        }
        master = this;
    }

    private void getAccessToken() {
        // Uses a standalone Retrofit instance on RetrofitClient.BASE_URL with a Gson converter
        // instead of the shared RetrofitClient.
        Retrofit retrofit1 = new Retrofit.Builder()
                .baseUrl(RetrofitClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        APIWorker apiWorker = retrofit1.create(APIWorker.class);
        apiWorker.getNewAccessToken(GlobalConstants.SessionToken)
                .enqueue(new Callback<DataResponse>() {
                    @Override
                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // The bearer prefix is stored along with the token, so later requests
                            // pass AccessToken as a complete header value. Example: data abc
                            // becomes "bearer abc". A failed or empty reply leaves AccessToken
                            // unchanged.
                            GlobalConstants.AccessToken = "bearer " + response.body().getData();
                            putPref("AccessToken", GlobalConstants.AccessToken, Master.this);
                        }
                    }

                    @Override
                    public void onFailure(Call<DataResponse> call, Throwable t) {
                    }
                });
    }

    private void getNotificationToken() {
        // Obtains the push user id and passes it to the playerId preference and to
        // updateNotificationToken. If notifications are not enabled, or are enabled but no id has
        // been assigned yet, it registers an observer instead. That observer waits for a non-null
        // id, saves and sends it, then removes itself. Only the enabled-with-id case sends at
        // once.
        final OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        boolean isEnabled = status.getPermissionStatus().getEnabled();
        if (!isEnabled) {
            OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
                @Override
                public void onOSSubscriptionChanged(final OSSubscriptionStateChanges stateChanges) {
                    String userId = stateChanges.getTo().getUserId();
                    Log.e("onOSSubscriptionChanged", "stateChanges.getTo().getUserId()" + stateChanges.getTo().getUserId());
                    if (userId != null) {
                        putPref("playerId", userId, Master.this);
                        updateNotificationToken(userId);
                        // Removing the observer after the first non-null id stops later
                        // subscription changes from being sent again.
                        OneSignal.removeSubscriptionObserver(this);
                    }
                }
            });
        } else {
            String userId = status.getSubscriptionStatus().getUserId();
            String pushToken = status.getSubscriptionStatus().getPushToken();
            if (userId != null) {
                // Saved before sending, so playerId is set whether or not the server call
                // succeeds.
                putPref("playerId", userId, this);
                Log.e("isEnabled", "" + isEnabled);
                Log.e("userID", "" + userId);
                Log.e("pushToken", "" + pushToken);
                updateNotificationToken(userId);
            } else {
                Log.e("userID", "null");
                // OneSignal registers asynchronously, so wait for the subscription observer to report the user id
                OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
                    @Override
                    public void onOSSubscriptionChanged(final OSSubscriptionStateChanges stateChanges) {
                        String userId = stateChanges.getTo().getUserId();
                        Log.e("onOSSubscriptionChanged", "stateChanges.getTo().getUserId()" + stateChanges.getTo().getUserId());
                        if (userId != null) {
                            putPref("playerId", userId, Master.this);
                            updateNotificationToken(userId);
                            OneSignal.removeSubscriptionObserver(this);
                        }
                    }
                });
            }
        }
    }

    private void updateNotificationToken(String id) {
        // Sends the push user id together with the current access token and language code; the
        // reply is only written to the log.
        RetrofitClient.getInstance(this).getAPIWorker().putUpdateNotiToken(id, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DataResponse>() {
            @Override
            public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                Log.e("ResponseToken", "" + new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));
            }

            @Override
            public void onFailure(Call<DataResponse> call, Throwable t) {
                Log.e("ResponseToken", "onFailure");
            }
        });
    }

    private void SetUIEvents() {
        // Wires every tap on the main screen. The toggle button, the overlay and the three menu
        // buttons share the same debounce and toggle code. The three buttons also run their own
        // action 800 ms later, after the 400 ms move has ended.
        checkInColored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any tap that comes within ClickTime of the last accepted one.
                if (SystemClock.elapsedRealtime() - mLastClickTime < ClickTime) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Proportions are recomputed on every toggle, so a size change since the last tap
                // is picked up.
                calculateAnimationProportions();
                if (mExpanded) {
                    animateCollapse();
                } else {
                    animateExpand();
                }
            }
        });
        // Tapping the dimmed overlay behaves like the toggle button, so a tap outside the menu
        // closes it.
        OverLayRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < ClickTime) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                calculateAnimationProportions();
                if (mExpanded) {
                    animateCollapse();
                } else {
                    animateExpand();
                }
            }
        });
        checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < ClickTime) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                calculateAnimationProportions();
                // The menu buttons are only visible while the menu is out, so this tap normally
                // collapses the menu before the delayed action runs.
                if (mExpanded) {
                    animateCollapse();
                } else {
                    animateExpand();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // SDK above 22 means Android 6.0 or later, where fine location must be
                        // granted at run time. The request's result comes back in
                        // onRequestPermissionsResult. Older versions, and cases where the
                        // permission is already granted, go straight to getCurrentLocation.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(permissions, REQUEST_CODE);
                            } else {
                                getCurrentLocation();
                            }
                        } else {
                            getCurrentLocation();
                        }
                    }
                }, 800);
            }
        });
        pointsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < ClickTime) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                calculateAnimationProportions();
                if (mExpanded) {
                    animateCollapse();
                } else {
                    animateExpand();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myIntent = new Intent(Master.this, MyPoints.class);
                        // REORDER_TO_FRONT brings an existing points screen forward instead of
                        // stacking a second copy.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(myIntent);
                    }
                }, 800);
            }
        });
        rewardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < ClickTime) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                calculateAnimationProportions();
                if (mExpanded) {
                    animateCollapse();
                } else {
                    animateExpand();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myIntent = new Intent(Master.this, RewardsListActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(myIntent);
                    }
                }, 800);
            }
        });
        listViewBranches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Disabled until the check-in attempt ends, so a second tap cannot send a second
                // check-in. SendBranchToServer enables it again when the request ends or when the
                // id resolves to 0.
                listViewBranches.setEnabled(false);
                SendBranchToServer(position);
            }
        });
        branchesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the list's backdrop only hides the list.
                hideList();
            }
        });
        imgNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the bell badge locally before opening notifications; the server count is
                // read again in onResume.
                numberNotification = 0;
                if (badgeViewNotification != null) {
                    badgeViewNotification.hide(false);
                    badgeViewNotification.setVisibility(View.GONE);
                }
                Intent intent1 = new Intent(Master.this, Notifications.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent1);
            }
        });

        QrCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Encodes the customerMobile preference as a QR bitmap and shows it full size. The
                // bitmap is rebuilt on every tap.
                Bitmap myBitmap = QRCode.from(getPref("customerMobile", Master.this)).bitmap();
                QrBigImage.setImageBitmap(myBitmap);
                QrBigImage.setVisibility(View.VISIBLE);
                QrLayout.setVisibility(View.VISIBLE);
            }
        });
        // Tapping either the big image or its backdrop closes the QR view.
        QrBigImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrBigImage.setVisibility(View.GONE);
                QrLayout.setVisibility(View.GONE);
            }
        });
        QrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrBigImage.setVisibility(View.GONE);
                QrLayout.setVisibility(View.GONE);
            }
        });

        // The basket icon is only visible after setBasketNumber finds items; tapping it opens
        // checkout.
        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Master.this, CheckOutOrder.class);
                startActivity(intent);
            }
        });
    }

    private void calculateAnimationProportions() {
        // Finds the usable size in three steps, each tried only if the previous one gave a zero
        // dimension: the first child of the content view, then the overlay, then the display
        // metrics. The result sets TRANSLATION_Y to a quarter of the height and TRANSLATION_X to
        // 0.17 of the width. For 1080 by 1920 that is 480 px up and about 183.6 px sideways.
        sHeight = 0;
        sWidth = 0;
        ViewGroup rootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (rootLayout != null && rootLayout.getHeight() != 0) {
            sHeight = rootLayout.getHeight();
            sWidth = rootLayout.getWidth();
        }
        if (sHeight == 0 || sWidth == 0) {
            sWidth = OverLayRelative.getWidth();
            sHeight = OverLayRelative.getHeight();
            // Whenever the overlay's size is used, the overlay is also set to GONE; animateExpand
            // shows it again before moving the buttons.
            OverLayRelative.setVisibility(View.GONE);
        }
        if (sHeight == 0 || sWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            sHeight = metrics.heightPixels;
            sWidth = metrics.widthPixels;
        }
        Log.e("AnimationProportions", "sWidth= " + sWidth + " sHeight= " + sHeight);
        TRANSLATION_Y = sHeight * DEFAULT_BUTTON_DISTANCE_Y;
        TRANSLATION_X = sWidth * DEFAULT_BUTTON_DISTANCE_X;
        // The interpolators are rebuilt each time, with INTERPOLATOR_WEIGHT as the tension.
        anticipation = new AnticipateInterpolator(INTERPOLATOR_WEIGHT);
        overshoot = new OvershootInterpolator(INTERPOLATOR_WEIGHT);
    }

    private void animateExpand() {
        // Shows the overlay and buttons first so the move is visible. Check-in then moves straight
        // up by TRANSLATION_Y, points moves up and right, and rewards moves up and left. The moves
        // are relative, so the buttons only return to their resting spot if expand and collapse
        // alternate with the same distances.
        Log.e("animateExpand", "TRANSLATION_Y =" + TRANSLATION_Y + " TRANSLATION_X =" + TRANSLATION_X);
        OverLayRelative.setVisibility(View.VISIBLE);
        checkInLayout.setVisibility(View.VISIBLE);
        pointsLayout.setVisibility(View.VISIBLE);
        rewardsLayout.setVisibility(View.VISIBLE);
        // Reset so the listener counts only the three ends of this move.
        ANIMATION_COUNTER = 0;
        ViewPropertyAnimator.animate(checkInLayout).setDuration(ANIMATION_DURATION).translationYBy(-TRANSLATION_Y).setInterpolator(overshoot).setListener(ON_EXPAND_COLLAPSE_LISTENER);
        ViewPropertyAnimator.animate(pointsLayout).setDuration(ANIMATION_DURATION).translationYBy(-TRANSLATION_Y).translationXBy(TRANSLATION_X).setInterpolator(overshoot).setListener(ON_EXPAND_COLLAPSE_LISTENER);
        ViewPropertyAnimator.animate(rewardsLayout).setDuration(ANIMATION_DURATION).translationYBy(-TRANSLATION_Y).translationXBy(-TRANSLATION_X).setInterpolator(overshoot).setListener(ON_EXPAND_COLLAPSE_LISTENER);
    }

    private void animateCollapse() {
        // Reverses animateExpand by the same distances using the anticipate interpolator. When all
        // three animators finish, the listener hides the buttons and overlay, because mExpanded is
        // still true at that point.
        ANIMATION_COUNTER = 0;
        ViewPropertyAnimator.animate(checkInLayout).setDuration(ANIMATION_DURATION).translationYBy(TRANSLATION_Y).setInterpolator(anticipation).setListener(ON_EXPAND_COLLAPSE_LISTENER);
        ViewPropertyAnimator.animate(pointsLayout).setDuration(ANIMATION_DURATION).translationYBy(TRANSLATION_Y).translationXBy(-TRANSLATION_X).setInterpolator(anticipation).setListener(ON_EXPAND_COLLAPSE_LISTENER);
        ViewPropertyAnimator.animate(rewardsLayout).setDuration(ANIMATION_DURATION).translationYBy(TRANSLATION_Y).translationXBy(TRANSLATION_X).setInterpolator(anticipation).setListener(ON_EXPAND_COLLAPSE_LISTENER);
    }

    private void getCurrentLocation() {
        // Builds a new GPSTracker on each call. With location available, it sends latitude and
        // longitude as strings to the closest-branches endpoint, and GetLocationResolver handles
        // the reply. Otherwise the tracker's settings alert is shown. When
        // Dialogs.isConnectedDialog returns false, nothing is sent.
        Log.e("Location", "getCurrentLocation");
        gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            if (Dialogs.isConnectedDialog(this, false)) {
                RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getClosestBranches("" + latitude, "" + longitude, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getLocationResolver);
            }
        } else {
            gps.showSettingsAlert(this);
        }
    }

    private void SendBranchToServer(final int position) {
        // Checks the user in at the branch at this position in whichever list adapterAllUsed says
        // is shown. An id of 0 counts as failure, whether it comes from a missing list or a null
        // id: a toast appears, the list hides and it is enabled again. Otherwise the id is posted.
        // A succeeded reply hides the list and shows the thank-you dialog, with the name read
        // again from the same list and position.
        if (branchesLocation.getBranches() != null) {
            int BranchId = 0;
            if (adapterAllUsed) {
                if (branchesLocation.getBranches().getAllBranches() != null && branchesLocation.getBranches().getAllBranches().size() > 0) {
                    if (branchesLocation.getBranches().getAllBranches().get(position).getId() != null) {
                        BranchId = branchesLocation.getBranches().getAllBranches().get(position).getId();
                    }
                } else {
                    // An empty or missing all-branches list leaves BranchId at 0, so the generic
                    // error below also runs after this toast.
                    showToast(this, "Branch Id is null, Please try again");
                }
            } else {
                // The in-range path is also the one GetLocationResolver takes with position 0 when
                // exactly one branch is in range.
                if (branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getId() != null) {
                    BranchId = branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getId();
                }
            }
            if (BranchId == 0) {
                showToast(this, getResources().getString(R.string.SomeWrong_st));
                branchesLayout.setVisibility(View.INVISIBLE);
                listViewBranches.setEnabled(true);
            } else {
                final int id = BranchId;
                RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().postCheckInUser("" + id, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DefaultResponse>() {
                    @Override
                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                        if (response.body() != null) {
                            DefaultResponse defaultResponse = response.body();
                            if (defaultResponse != null) {
                                if (defaultResponse.getIsSucceeded()) {
                                    branchesLayout.setVisibility(View.INVISIBLE);
                                    if (adapterAllUsed) {
                                        showThanksBranch(branchesLocation.getBranches().getAllBranches().get(position).getName());
                                    } else {
                                        showThanksBranch(branchesLocation.getBranches().getWithinTheRangeBranches().get(position).getName());
                                    }
                                }
                            }
                        }
                        // Enabled again whatever the reply, including an unsuccessful one, so the
                        // user can pick again.
                        listViewBranches.setEnabled(true);
                    }

                    @Override
                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                        listViewBranches.setEnabled(true);
                    }
                });
            }
        }
    }

    private void setAllBranchesAdapterList() {
        // Set before the adapter so later taps index the all-branches list. An existing adapter is
        // refilled through restart instead of being rebuilt.
        adapterAllUsed = true;
        if (adapterAll == null) {
            adapterAll = new CheckInAllBranchesAdapter(this, R.layout.home_branches_items, branchesLocation.getBranches().getAllBranches());
        } else {
            adapterAll.restart(branchesLocation.getBranches().getAllBranches());
        }
        listViewBranches.setAdapter(adapterAll);
    }

    private void setAdapterList() {
        // Same as setAllBranchesAdapterList, but for the in-range list, with the flag cleared.
        adapterAllUsed = false;
        if (adapter == null) {
            adapter = new CheckInAdapter(this, R.layout.home_branches_items, branchesLocation.getBranches().getWithinTheRangeBranches());
        } else {
            adapter.restart(branchesLocation.getBranches().getWithinTheRangeBranches());
        }
        listViewBranches.setAdapter(adapter);
    }

    /**
     * Shows a short thank-you dialog for the checked-in branch
     */
    public void showThanksBranch(final String Name) {
        // Reuses the checkin_dialogs layout with the EventsDialog button row hidden, so it has
        // nothing to tap; a handler dismisses it after 3000 ms. It reassigns the same Description,
        // BranchName, backgroundCheck and EventsDialog fields that showNearestBranch uses.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.checkin_dialogs);
        Description = (TextView) dialog.findViewById(R.id.Description);
        BranchName = (TextView) dialog.findViewById(R.id.BranchName);
        backgroundCheck = (RelativeLayout) dialog.findViewById(R.id.backgroundCheck);
        EventsDialog = (LinearLayout) dialog.findViewById(R.id.EventsDialog);
        EventsDialog.setVisibility(View.GONE);
        Description.setText(getResources().getString(R.string.TanksForVisiting_st));
        BranchName.setText(Name);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, 3000);
    }

    /**
     * Shows a dialog suggesting the nearest branch, with an option to open its details
     */
    public void showNearestBranch(final String id, final String Name) {
        // Same layout as the thank-you dialog, but with the button row shown. Cancel only closes
        // it. OK closes it and opens the branch details with the name as the Title extra and the
        // id as a string extra.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.checkin_dialogs);
        Description = (TextView) dialog.findViewById(R.id.Description);
        BranchName = (TextView) dialog.findViewById(R.id.BranchName);
        OK = (TextView) dialog.findViewById(R.id.OK);
        Cancel = (TextView) dialog.findViewById(R.id.cancel);
        backgroundCheck = (RelativeLayout) dialog.findViewById(R.id.backgroundCheck);
        EventsDialog = (LinearLayout) dialog.findViewById(R.id.EventsDialog);
        EventsDialog.setVisibility(View.VISIBLE);
        Description.setText(getResources().getString(R.string.PleaseVisit_st));
        BranchName.setText(Name);
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                myIntent = new Intent(Master.this, BranchDetails.class);
                myIntent.putExtra("Title", Name);
                myIntent.putExtra("id", id);
                startActivity(myIntent);
            }
        });
        dialog.show();
    }

    /**
     * Initializing ViewPager , add Fragment To ViewPager and Initializing TabLayout
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Limit 2 with only two pages keeps both fragments loaded.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager(viewPager);
        viewPagerTab = (TabLayout) findViewById(R.id.tabs);
        // Custom tab views replace the default titles. Tabs 0 and 1 exist because
        // setupWithViewPager builds one tab per page and setupViewPager added two.
        view1 = getLayoutInflater().inflate(R.layout.home_tab, null);
        view2 = getLayoutInflater().inflate(R.layout.branches_home_tab, null);
        viewPagerTab.setupWithViewPager(viewPager);
        viewPagerTab.getTabAt(0).setCustomView(view1);
        viewPagerTab.getTabAt(1).setCustomView(view2);
        // Extending ViewPagerOnTabSelectedListener keeps the pager following tab taps. The
        // overrides tint the selected tab's icon and text white and the unselected tab's gray. The
        // tint only changes on selection events, so each tab's first look comes from its layout.
        viewPagerTab.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int tabIconColor = ContextCompat.getColor(Master.this, R.color.white);
                ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                TextView txt = (TextView) tab.getCustomView().findViewById(R.id.tab);
                icon.getBackground().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                txt.setTextColor(colorWhite);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int tabIconColor = ContextCompat.getColor(Master.this, R.color.gray);
                ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                TextView txt = (TextView) tab.getCustomView().findViewById(R.id.tab);
                icon.getBackground().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                txt.setTextColor(gray);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
    }

    /**
     * Adds the fragments to the view pager and sets its page transformer
     */
    private void setupViewPager(ViewPager viewPager) {
        // This order fixes the page indices: 0 is Home, the page back() returns to, and 1 is
        // Branches.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Home(), "Home");
        adapter.addFragment(new Branches(), "Our Branches");
        viewPager.setAdapter(adapter);
        // Pages rotate up while swiping.
        viewPager.setPageTransformer(true, new RotateUpTransformer());
    }

    private void initUI() {
        // Inflates the layout and looks up every view the listeners use.
        setContentView(R.layout.activity_master);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgNotifications = (ImageView) findViewById(R.id.notification);
        QrCodeImageView = (ImageView) findViewById(R.id.QrCodeImageView);
        QrLayout = (RelativeLayout) findViewById(R.id.QrLayout);
        QrBigImage = (ImageView) findViewById(R.id.QrBigImage);
        basket = (ImageView) findViewById(R.id.basket);
        OverLayRelative = (RelativeLayout) findViewById(R.id.OverLayRelative);
        checkInColored = (ImageView) findViewById(R.id.checkInColored);
        checkInLayout = (LinearLayout) findViewById(R.id.checkInLayout);
        pointsLayout = (LinearLayout) findViewById(R.id.pointsLayout);
        rewardsLayout = (LinearLayout) findViewById(R.id.rewardsLayout);
        branchesLayout = (LinearLayout) findViewById(R.id.branchesLayout);
        listViewBranches = (ListView) findViewById(R.id.listViewBranches);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_master_drawer_icon);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        drawer = initMasterDrawer();
        // The basket stays hidden until setBasketNumber finds items in the stored basket.
        basket.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request is handled. A grant goes straight to getCurrentLocation, so
        // check-in continues without another tap; a denial or an empty result shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation();
            } else {
                Toast.makeText(this, "PERMISSION_DENIED", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Drawer initMasterDrawer() {
        drawer = new DrawerBuilder().
                withActivity(this).
                withSliderBackgroundColorRes(R.color.drawerbackLoli).
                withToolbar(toolbar).
                withActionBarDrawerToggle(false).
                addDrawerItems(
                        FragmentsHolder.withSetSelected(true),
                        profile,
                        inviteFriends,
                        orderHistory,
                        contactUs,
                        connectWithUs,
                        rateOurApp,
                        Language,
                        developedBy
                ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Positions follow the order of addDrawerItems. 0 restarts this screen with
                // CLEAR_TOP added, 6 opens the store page and 8 shows the developer website
                // dialog; 6 and 8 return early. Every other position sets myIntent.
                switch (position) {
                    case 0:
                        myIntent = new Intent(Master.this, Master.class);
                        break;
                    case 1:
                        myIntent = new Intent(Master.this, ProfileActivity.class);
                        break;
                    case 2:
                        myIntent = new Intent(Master.this, InviteFriends.class);
                        break;
                    case 3:
                        myIntent = new Intent(Master.this, OrderHistory.class);
                        break;
                    case 4:
                        myIntent = new Intent(Master.this, ContactUs.class);
                        break;
                    case 5:
                        myIntent = new Intent(Master.this, ConnectWithUs.class);
                        break;
                    case 7:
                        myIntent = new Intent(Master.this, ChangeLanguageSettings.class);
                        break;
                }
                if (position == 8) {
                    Dialogs.websiteDialog(Master.this);
                    return false;
                }
                if (position == 6) {
                    final String appPackageName = getPackageName();
                    try {
                        // Tries the market URI first, and falls back to the web store page when no
                        // app handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    return false;
                }

                // Returning false lets the drawer close itself after the click.
                if (myIntent != null) {
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (position == 0) {
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    startActivity(myIntent);
                }
                return false;
            }
        }).withSelectedItem(0L).build();

        drawer.getDrawerLayout().setDrawerShadow(null, Gravity.START);
        return drawer;
    }

    /**
     * Setting the application language
     */
    private void setAppLanguage() {
        // Reads the saved choice. Only ar and en change the locale; any other value, or none,
        // keeps the current locale. The configuration is updated in place, so this has to run
        // before setContentView for the layout to use the chosen strings.
        GlobalConstants.UserLanguage = getPref("UserLanguage", this);
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar")) {
                Locale locale = new Locale("ar");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getResources().updateConfiguration(configuration, null);
            } else if (GlobalConstants.UserLanguage.equals("en")) {
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = locale;
                getResources().updateConfiguration(configuration, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        master = null;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public boolean hideList() {
        // Returns true only when the branch list was visible and is now hidden, which lets back()
        // stop at that step.
        if (branchesLayout.getVisibility() == View.VISIBLE) {
            branchesLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    public void back() {
        // Handle Drawer Back
        if (drawer != null)
            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();
                return;
            }
        if (QrLayout != null)
            if (QrLayout.getVisibility() == View.VISIBLE) {
                QrBigImage.setVisibility(View.GONE);
                QrLayout.setVisibility(View.GONE);
                return;
            }
        if (viewPager != null)
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
                // Moves the tab indicator along with the page.
                viewPagerTab.setScrollPosition(0, 0, true);
                return;
            }
        if (OverLayRelative != null)
            if (OverLayRelative.getVisibility() == View.VISIBLE) {
                // Uses the distances from the last toggle, which calculateAnimationProportions set
                // when the menu opened.
                animateCollapse();
                return;
            }
        if (hideList()) {
            return;
        }
        master = null;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawer != null) {
            // false keeps the click listener from firing, since firing it at position 0 would
            // restart this screen.
            drawer.setSelection(0L, false);
        }

        getTokens(this);
        // Both badge refreshes need a session token and a connection; without them the badges keep
        // their old state.
        if (GlobalConstants.SessionToken != null && isConnected(getApplicationContext())) {
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getUnreadNotificationNumber(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                    // A 401 reply logs the user out and stops here.
                    if (response.code() == 401) {
                        Logout(Master.this);
                        return;
                    }
                    if (response.body() != null) {
                        new Gson().toJson(response.body());
                        DataResponse notificationsResponse = response.body();
                        if (notificationsResponse != null) {
                            if (notificationsResponse.getIsSucceeded()) {
                                numberNotification = 0;
                                if (badgeViewNotification != null) {
                                    badgeViewNotification.hide(false);
                                    badgeViewNotification.setVisibility(View.GONE);
                                }
                                // data carries the count as a string. For example "3" becomes a
                                // new badge reading 3, while 0 leaves the old badge hidden.
                                numberNotification = Integer.parseInt(notificationsResponse.getData());
                                if (numberNotification > 0) {
                                    badgeViewNotification = new BadgeView(getApplicationContext(), imgNotifications);
                                    badgeViewNotification.setText("" + numberNotification);
                                    badgeViewNotification.show(true);
                                    badgeViewNotification.setVisibility(View.VISIBLE);
                                }
                            } else if (notificationsResponse.getErrors().get(0).getErrorCode() == 7) {
                                Logout(Master.this);
                            } else if (notificationsResponse.getErrors().get(0).getErrorCode() == 2) {
                                Logout(Master.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                }
            });
            // Refreshes the basket badge under the same condition, without waiting for the unread
            // request.
            setBasketNumber();
        }
        // Arabic maps to language code 1 and any other saved language to 2; with nothing saved,
        // the previous code stays. The requests above were already sent, so they used the code
        // from before this resume.
        GlobalConstants.UserLanguage = getPref("UserLanguage", this);
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar")) {
                GlobalConstants.UserLanguageValue = "1";
            } else {
                GlobalConstants.UserLanguageValue = "2";
            }
        }
        // Set again here because onPause cleared it.
        master = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        master = null;
    }

    private void gcmIntentHandler(Intent intent) {
        // Routes a launch from a push notification by the GCM extra. RateUs opens the rating
        // dialog after 1000 ms, with GCMID as the branch id and GCMBody as the text. Rewards opens
        // rewards. Notification shows a Title and Body dialog when Body is present, and the
        // notifications list otherwise. Order opens that order with GCMID as Id. Any other value,
        // or none, does nothing.
        gcm = intent.getStringExtra("GCM");
        gcmId = intent.getStringExtra("GCMID");
        gcmBody = intent.getStringExtra("GCMBody");
        if (gcm != null) {
            if (gcm.equals("RateUs")) {
                mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRateUsDialog(gcmId, gcmBody);
                    }
                }, 1000);
            } else if (gcm.equals("Rewards")) {
                myIntent = new Intent(Master.this, RewardsListActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
            } else if (gcm.equals("Notification")) {
                if (intent.hasExtra("Body")) {
                    showSystemAdmainDialog(intent.getStringExtra("Title"), intent.getStringExtra("Body"));
                } else {
                    myIntent = new Intent(Master.this, Notifications.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(myIntent);
                }
            } else if (gcm.equals("Order")) {
                myIntent = new Intent(Master.this, OrderDetails.class);
                myIntent.putExtra("Id", gcmId);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
            }

        }
    }

    private void showSystemAdmainDialog(String title,String body) {
        // Not cancelable, so only OK closes this message dialog.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(body)
                .contentColor(colorBlack)
                .titleColor(colorBlack)
                .positiveColor(colorBlack)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }

    public void showRateUsDialog(String branchId, String desc) {
        // Stores branchId for setRateUsEntity, shows a non-cancelable rating dialog, vibrates for
        // 750 ms, then binds the custom view. Send builds the JSON body and posts it. The
        // thank-you toast appears on any server reply, and failures show nothing.
        Log.e("Master", "showRateUsDialog != null");
        BranchId = branchId;
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.RateUs_st)
                .customView(R.layout.rate_us_dialog, true)
                .positiveText(R.string.Send_st)
                .negativeText(R.string.cancel_st)
                .positiveColor(colorBlack)
                .negativeColor(colorBlack)
                .titleGravity(GravityEnum.CENTER)
                .titleColorRes(R.color.white)
                .btnSelector(R.drawable.dialog_selecteor)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        RequestBody body = setRateUsEntity();
                        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().rateBranch(body, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DataResponse>() {
                            @Override
                            public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                                showToast(Master.this, getResources().getString(R.string.ThankyouforratingUs_st));
                            }

                            @Override
                            public void onFailure(Call<DataResponse> call, Throwable t) {

                            }
                        });
                    }
                }).build();

        // Colours and animates the window after build() and before show(), so the dialog opens
        // with these settings.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rateUsColor)));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        Vibrator vib = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        vib.vibrate(750);
        View view = dialog.getCustomView();
        if (view != null) {
            // The view fields are bound after show(), and setRateUsEntity reads them, so the body
            // can only be built once this block has run.
            FeedBackEdit = (EditText) view.findViewById(R.id.FeedBackEdit);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            FeedBackTxtInput = (TextInputLayout) view.findViewById(R.id.FeedBackTxtInput);
            RateUsContainer = (LinearLayout) view.findViewById(R.id.RateUsContainer);
            rateUsDesc = (TextView) view.findViewById(R.id.rateUsDesc);
            // The pushed text comes first, then the fixed rating prompt on a new line.
            rateUsDesc.setText(desc + "\n" + getResources().getString(R.string.rateUsDesc_st));
            // Tapping the dialog area outside the field clears its focus and hides the keyboard; a
            // new View stands in for hideSoftInputFromWindow when nothing has focus.
            RateUsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedBackEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focusedView = getCurrentFocus();
                    if (focusedView == null) {
                        focusedView = new View(Master.this);
                    }
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            });
        }
    }

    private RequestBody setRateUsEntity() {
        // Builds the body from BranchId, the rating as text and the trimmed feedback, for example
        // {"BranchId":"12","RateValue":"4.5","FeedBack":"good"}. Returns null when a JSONException
        // is thrown.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BranchId", BranchId);
            jsonObject.put("RateValue", "" + ratingBar.getRating());
            jsonObject.put("FeedBack", FeedBackEdit.getText().toString().trim());
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        } catch (JSONException e) {
        }
        return null;
    }

    private void setBasketNumber() {
        // Reads the Basket entry from local storage with request code 0 through an inline
        // DataBaseAble. It counts the BasketItems array and shows that number on a badge over the
        // basket icon, which then becomes visible. An empty array or a missing value hides both;
        // JSON that fails to parse leaves them unchanged. Example: three items give a badge
        // reading 3.
        GlobalConstants.db.GetApp("Basket", 0, new DataBaseAble() {
            @Override
            public void GetApp_db(String key, String value, int requestCode) {
                if (value != null) {
                    // Only the read asked for with request code 0 is shown. Other codes leave
                    // the badge as it is.
                    if (requestCode == 0) {
                        try {
                            JSONArray jsonArray = new JSONObject(value).getJSONArray("BasketItems");
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // The old badge is hidden before a new one is made, so only
                                    // the latest count shows.
                                    numberBadge = 0;
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        basket.setVisibility(View.GONE);
                                    }
                                    numberBadge = jsonArray.length();
                                    if (numberBadge > 0) {
                                        badgeView = new BadgeView(getApplicationContext(), basket);
                                        badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                                        basket.setVisibility(View.VISIBLE);
                                        badgeView.setText("" + numberBadge);
                                        badgeView.show(true);
                                        badgeView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    numberBadge = 0;
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        basket.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // A missing Basket value hides the badge and the basket icon.
                    if (badgeView != null) {
                        badgeView.hide(false);
                        badgeView.setVisibility(View.GONE);
                        basket.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void SetApp_db(String key, int requestCode) {
            }

            @Override
            public void GetCache_db(String requestURL, String value, int requestCode) {
            }

            @Override
            public void SetCache_db(String requestURL, int requestCode) {
            }
        }, apiHelper.App, apiHelper.Cache);
    }

    @Override
    public void GetApp_db(String key, String value, int requestCode) {
        if (value != null) {
            GlobalConstants.openAppCount = Integer.parseInt(value);
            if (GlobalConstants.openAppCount >= 15) {
                GlobalConstants.openAppCount = 0;
                showRateAppDialog();
            }
        } else {
            GlobalConstants.openAppCount = 5;
        }
        GlobalConstants.openAppCount++;
        GlobalConstants.db.SetApp("openAppCount", "" + GlobalConstants.openAppCount, 0, this, apiHelper.App, apiHelper.Cache);
        // Every counted launch also opens the QR overlay with the customer's code.
        Bitmap myBitmap = QRCode.from(getPref("customerMobile", Master.this)).bitmap();
        QrBigImage.setImageBitmap(myBitmap);
        QrBigImage.setVisibility(View.VISIBLE);
        QrLayout.setVisibility(View.VISIBLE);
    }

    public void showRateAppDialog() {
        // Not cancelable, so one of its three choices must be tapped. Rate-now opens the store
        // page the same way as the drawer entry, and the other two only close the dialog, leaving
        // the counter as GetApp_db saved it.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.RateAppTitle_st)
                .customView(R.layout.rate_app, true)
                .titleGravity(GravityEnum.CENTER)
                .titleColorRes(R.color.colorAccent)
                .cancelable(false)
                .build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        Vibrator vib = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        vib.vibrate(750);
        View view = dialog.getCustomView();
        if (view != null) {
            TextView rateItNow = (TextView) view.findViewById(R.id.rateItNow);
            TextView ratenothanks = (TextView) view.findViewById(R.id.ratenothanks);
            TextView rateremindme = (TextView) view.findViewById(R.id.rateremindme);
            rateItNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            ratenothanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            rateremindme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated by this activity get the
        // library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void SetApp_db(String key, int requestCode) {
    }

    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {
    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {
    }

    /**
     * Keeps fragments and titles in two parallel lists filled only by addFragment, so index i in
     * each list belongs to the same page.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);  // this is where you display the tab title
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so fragments are rebuilt instead of reused.
            return POSITION_NONE;
        }
    }

    /**
     * Turns the closest-branches reply into one check-in path and stores the reply for later taps.
     */
    private class GetLocationResolver implements Callback<BranchesLocation> {
        @Override
        public void onResponse(Call<BranchesLocation> call, Response<BranchesLocation> response) {
            if (response.code() == 401) {
                Logout(Master.this);
                return;
            }
            if (response.body() != null) {
                branchesLocation = response.body();
                if (branchesLocation != null) {
                    if (branchesLocation.getBranches() != null) {
                        // A non-null all-branches list takes priority and is listed. Otherwise,
                        // exactly one in-range branch is checked in at once, more than one are
                        // listed, and a null in-range list shows the nearest out-of-range branch.
                        // An empty in-range list does nothing.
                        if (branchesLocation.getBranches().getAllBranches() == null) {
                            if (branchesLocation.getBranches().getWithinTheRangeBranches() != null) {
                                if (branchesLocation.getBranches().getWithinTheRangeBranches().size() == 1) {
                                    adapterAllUsed = false;
                                    SendBranchToServer(0);
                                } else if (branchesLocation.getBranches().getWithinTheRangeBranches().size() > 1) {
                                    setAdapterList();
                                    // The list is shown 100 ms after the adapter is set, then
                                    // faded in upward.
                                    branchesLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            branchesLayout.setVisibility(View.VISIBLE);
                                            YoYo.with(Techniques.FadeInUp).playOn(branchesLayout);
                                        }
                                    }, 100);
                                }
                            } else {
                                showNearestBranch("" + branchesLocation.getBranches().getOutSideTheRangeBranch().getId(), branchesLocation.getBranches().getOutSideTheRangeBranch().getName());
                            }
                        } else {
                            setAllBranchesAdapterList();
                            branchesLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    branchesLayout.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.FadeInUp).playOn(branchesLayout);
                                }
                            }, 100);
                        }
                    } else {
                        // A reply without a branches section only shows a toast.
                        showToast(Master.this, "Something Went Wrong Please Try Again");
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<BranchesLocation> call, Throwable t) {
            // Network failures show the same toast as a reply without branches.
            showToast(Master.this, "Something Went Wrong Please Try Again");
        }
    }

}
