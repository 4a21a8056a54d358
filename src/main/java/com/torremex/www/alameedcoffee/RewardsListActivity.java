/*
 * Lists the user's rewards a page at a time: onCreate fetches page 1, and loadMore appends later
 * pages to the same list. Before each display, setCorrectTimeZone rewrites every reward's expiry
 * date in place, and then setAdapterList binds or refreshes the adapter. currentPage and
 * relatedLoading guard the paging, so loadMore starts no new request while one is running and
 * stops after an empty page. A 15-second runnable hides the spinner if a request hangs, and each
 * callback cancels it.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.adapters.RewardsAdapter;
import com.torremex.www.alameedcoffee.items.RewardItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RewardsListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private ImageView notification;
    private RewardItems items;
    private ListView listview;
    private RewardsAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyLinearLayout;
    private TextView emptyTextView;

    /**
     * Last page requested. Page 1 comes from onCreate; loadMore raises the number before each
     * request and lowers it again on failure.
     */
    private int currentPage = 1;
    /**
     * True while a page request runs. It stays true after an empty page, which ends paging for the
     * life of the activity.
     */
    private boolean relatedLoading;

    /**
     * Response of the latest loadMore call; only its rewards are used, appended to items.
     */
    private RewardItems newleyItems;

    /**
     * Created on the main thread; the first-page and later-page requests share this handler and
     * its timeout runnable.
     */
    private Handler handler = new Handler();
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

        initUI();
        UtilityHelper.getTokens(this);

        // If Device Connected Start Loading Data Else Show Message No Internet.
        if (Dialogs.isConnectedDialog(this, true)) {
            progressBar.setVisibility(View.VISIBLE);

            handler.postDelayed(runnable, 15000L);

            // Page 1 is requested as the string "1"; currentPage starts at 1, so the first
            // loadMore asks for "2".
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getRewards("1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<RewardItems>() {
                @Override
                public void onResponse(Call<RewardItems> call, Response<RewardItems> response) {
                    handler.removeCallbacks(runnable);
                    // A null body, such as Retrofit gives for a non-success status, is treated as
                    // a failure with a null Throwable.
                    if (response.body() == null) {
                        onFailure(call, null);
                    } else {
                        items = response.body();
                        if (items != null) {
                            if (items.getRewardModel() != null && items.getRewardModel().size() > 0) {
                                emptyLinearLayout.setVisibility(View.GONE);
                                // Dates are rewritten before the adapter is built, so the list
                                // shows only the converted form.
                                setCorrectTimeZone();
                                setAdapterList();
                            } else {
                                emptyLinearLayout.setBackgroundResource(R.drawable.empti_reward);
                                emptyTextView.setText(getResources().getString(R.string.RewardsEmpty_st));
                                emptyLinearLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RewardItems> call, Throwable t) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    UtilityHelper.showToast(RewardsListActivity.this, getResources().getString(R.string.SomeWrong_st));
                }
            });
        }
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Replaces the process-wide default handler, here built with the application context.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), RewardsListActivity.class, "RewardsListActivity"));
        setContentView(R.layout.activity_rewards_list);
        initControls();

        // Set Back Arrow Icon And Toolbar RightToLeft Or LeftToRight
        materialMenu = new MaterialMenuDrawable(this, UiConstants.Colors.colorWhite, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        toolbar.getBackground().setAlpha(255);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.MyRewards_st));
        }

        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar")) {
                materialMenu.setRTLEnabled(true);
            } else if (GlobalConstants.UserLanguage.equals("en")) {
                materialMenu.setRTLEnabled(false);
            }
        }

        notification.setVisibility(View.GONE);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        listview = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyLinearLayout = (LinearLayout) findViewById(R.id.backgroundEmpty);
        emptyTextView = (TextView) findViewById(R.id.textEmpty);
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

    /**
     * Turns each reward's expiry string into epoch milliseconds and back into text through
     * UtilityHelper.convertDate, storing the result in the reward itself. It walks the whole list
     * on every call, including rewards from earlier pages.
     */
    private void setCorrectTimeZone() {
        String ExpiringDateS = "";

        // The format uses the device's default zone, so a parsed date means local midnight of that
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        if (items.getRewardModel() != null && items.getRewardModel().size() > 0) {
            for (int i = 0; i < items.getRewardModel().size(); i++) {

                long ExpiringDate = 0;

                ExpiringDateS = items.getRewardModel().get(i).getExpiryDate();

                // A "T" between date and time becomes a space; the pattern reads only the date,
                // and DateFormat.parse(String) ignores the trailing time text.
                String content = ExpiringDateS.replace("T", " ");

                try {
                    Date ExpiringDateDateFormat = sdf.parse(content.trim());
                    ExpiringDate = ExpiringDateDateFormat.getTime();
                    // Only whole hours are added, because integer division drops minutes: a +5:30
                    // zone (19800000 ms) adds 5 hours, and a -3:30 zone (-12600000 ms) subtracts
                    // 3.
                    int offsetFromUtc = tz.getOffset(now.getTime());
                    long offSetFromCurrentDateTime = ExpiringDate + TimeUnit.HOURS.toMillis((offsetFromUtc / (60 * 60 * 1000)));
                    ExpiringDate = offSetFromCurrentDateTime;
                } catch (ParseException e) {
                    // Text that cannot be parsed falls back to the current time, which is then
                    // converted and shown instead.
                    ExpiringDate = System.currentTimeMillis();
                }

                // convertDate takes the milliseconds as a decimal string.
                String ExpiringDateToConvert = String.valueOf(ExpiringDate);
                String ExpiringDateConverted = UtilityHelper.convertDate(ExpiringDateToConvert, "yyyy-MM-dd");
                items.getRewardModel().get(i).setExpiryDate(ExpiringDateConverted);
            }
        }
    }

    /**
     * Creates the adapter once and later restarts it with the grown list, so scrolling stays on
     * the same ListView adapter.
     */
    private void setAdapterList() {
        progressBar.setVisibility(View.GONE);
        if (adapter == null) {
            // The activity is passed twice: as context and as the last argument.
            adapter = new RewardsAdapter(this, R.layout.rewards_items, items.getRewardModel(), this);
            listview.setAdapter(adapter);
        } else {
            adapter.restart(items.getRewardModel());
        }
    }

    /**
     * Returns at once while relatedLoading is set, or offline. The flag is cleared when a page with
     * at least one reward arrives, or when a page fails to load.
     */
    public void loadMore() {
        if (relatedLoading || !Connectivity.isConnected(this)) {
            return;
        }

        // Set before the request so repeated calls return at once while it is running.
        relatedLoading = true;
        // The page number moves up before the request: after page 1 this asks for page 2, and
        // onFailure steps back to 1.
        this.currentPage = this.currentPage + 1;

        if (Connectivity.isConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 15000L);
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getRewards("" + currentPage, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<RewardItems>() {
                @Override
                public void onResponse(Call<RewardItems> call, Response<RewardItems> response) {
                    handler.removeCallbacks(runnable);
                    // A null body runs onFailure, which clears the flag and restores the page
                    // number.
                    if (response.body() == null) {
                        onFailure(call, null);
                    } else {
                        newleyItems = response.body();
                        if (newleyItems != null) {
                            if (newleyItems.getRewardModel() != null && newleyItems.getRewardModel().size() >= 1) {
                                relatedLoading = false;
                                // Appends to the list that items already holds, so the adapter is
                                // restarted with page 1 followed by every later page in order.
                                items.getRewardModel().addAll(newleyItems.getRewardModel());
                                setCorrectTimeZone();
                                setAdapterList();
                            } else {
                                // An empty page counts as the end: relatedLoading stays true, so
                                // every later loadMore returns at once, and currentPage keeps the
                                // empty page's number.
                                relatedLoading = true;
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RewardItems> call, Throwable t) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    // The page was not loaded: the next near-end scroll asks for it again.
                    relatedLoading = false;
                    currentPage--;
                }
            });
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
