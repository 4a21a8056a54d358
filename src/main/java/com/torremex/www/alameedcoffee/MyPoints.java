/*
 * Shows the signed-in user's loyalty summary and a paged history of point changes in a list with a
 * header. onCreate builds the views, then getMyPointsData sends two requests: one for the summary,
 * whose reply fills the header text views, and one for history page 1, handled by GetResolver,
 * which stores it in items, shifts its dates by the device's offset and binds the adapter.
 * loadMore asks for later pages through GetLoadMoreResolver, which appends them to the same list;
 * currentPage and relatedLoading are shared by loadMore and both resolvers. The rewards button
 * opens RewardWallet for a result, and its return triggers a full reload that may forward to
 * RewardsListActivity.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.adapters.MyPointsAdapter;
import com.torremex.www.alameedcoffee.items.MyPointsItems;
import com.torremex.www.alameedcoffee.items.UserLoyaltyItems;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyPoints extends AppCompatActivity {

    private ListView listview;
    /**
     * One resolver instance serves every page-1 load, including reloads after returning from the
     * wallet.
     */
    private GetResolver getResolver = new GetResolver();
    private ProgressBar progressBar;
    private Button rewardsGalleryButton;
    /**
     * Set by onActivityResult just before a reload; GetResolver reads it once to decide whether to
     * open RewardsListActivity, then clears it on success and on failure.
     */
    boolean FromGallery;
    private Toolbar toolbar;
    private ImageView notification;
    private MaterialMenuDrawable materialMenu;
    private MyPointsAdapter adapter;
    private ImageView logo;
    /**
     * Last history page requested: loadMore raises it before sending, a failed later page lowers
     * it again, and a page-1 reply resets it to 1.
     */
    private int currentPage = 1;
    /**
     * True while a later page is in flight, and also left true after an empty page arrives, so
     * paging stops until a page-1 reply clears it.
     */
    private boolean relatedLoading;
    /**
     * Holds page 1 plus every appended page; the adapter is built from and restarted with its
     * list.
     */
    private MyPointsItems items;
    private MyPointsItems newleyItems;
    private GetLoadMoreResolver getLoadMoreResolver = new GetLoadMoreResolver();
    /**
     * Null until a summary reply arrives; the rewards button then sends 0 as the current points.
     */
    private UserLoyaltyItems userLoyaltyItems;
    private TextView MyPointsNumber;
    private TextView RedeemedText;
    private TextView VisitsText;
    private TextView ExpiredText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any request is built in getMyPointsData.
        UtilityHelper.getTokens(MyPoints.this);
        // Must run first: getMyPointsData uses progressBar and the header text views that initUI
        // looks up.
        initUI();
        getMyPointsData();

    }

    private void getMyPointsData() {
        // Nothing is sent when the connectivity dialog check fails; otherwise both requests go out
        // together and may answer in either order.
        if (Dialogs.isConnectedDialog(MyPoints.this, true)) {
            // Only the history path hides this again; the summary callback never touches it.
            progressBar.setVisibility(View.VISIBLE);
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getUserLoyaltyData(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<UserLoyaltyItems>() {
                @Override
                public void onResponse(Call<UserLoyaltyItems> call, Response<UserLoyaltyItems> response) {
                    // The header changes only for a present body with getIsSucceeded true; any
                    // other reply, or a failure, leaves the old values shown.
                    if (response.body() != null) {
                        userLoyaltyItems = response.body();
                        if (userLoyaltyItems != null) {
                            if (userLoyaltyItems.getIsSucceeded()) {
                                // For a balance of 120 this is the label, two spaces, then "120".
                                final String BalanceText = getResources().getString(R.string.MyPoints2_st) + "  " + userLoyaltyItems.getBalance();
                                MyPointsNumber.setText(BalanceText);
                                VisitsText.setText(String.valueOf(userLoyaltyItems.getNumberOfVisits()));
                                RedeemedText.setText(String.valueOf(userLoyaltyItems.getRedeemedPoints()));
                                ExpiredText.setText(String.valueOf(userLoyaltyItems.getExpiredPoints()));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserLoyaltyItems> call, Throwable t) {

                }
            });

            // Always page "1", so a reload replaces the history instead of appending to it.
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getUserBalanceHistory("1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getResolver);
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {

        super.onBackPressed();

    }

    private void initUI() {

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);


        // The default handler is process-wide, so each run of initUI replaces whatever handler was
        // installed before.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, MyPoints.class, "MyPoints"));
        // Must precede initControls, whose findViewById calls need this layout.
        setContentView(R.layout.activity_my_points);
        initControls();

        materialMenu = new MaterialMenuDrawable(MyPoints.this, UiConstants.Colors.colorWhite, MaterialMenuDrawable.Stroke.THIN);
        // Arrow icon; tapping it finishes the activity rather than going through onBackPressed.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        // 255 is fully opaque; onResume applies it again on every return to this screen.
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.MyPoints_st));
        }

        // Only "ar" and "en" change the icon's direction; any other value or null leaves the
        // drawable's default.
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
        // MULTIPLY tints the spinner with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(UiConstants.Colors.colorAccent, PorterDuff.Mode.MULTIPLY);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; its views are looked up in mHeader, not the activity, since
        // they live in the list header.
        View mHeader = inflater.inflate(R.layout.my_points_header, null, false);
        // Added before any setAdapter call, as older ListView versions require.
        listview.addHeaderView(mHeader);
        MyPointsNumber = (TextView) mHeader.findViewById(R.id.MyPointsNumber);
        RedeemedText = (TextView) mHeader.findViewById(R.id.RedeemedText);
        VisitsText = (TextView) mHeader.findViewById(R.id.VisitsText);
        ExpiredText = (TextView) mHeader.findViewById(R.id.ExpiredText);


        rewardsGalleryButton = (Button) mHeader.findViewById(R.id.rewardsGalleryButton);
        logo = (ImageView) mHeader.findViewById(R.id.logo);


        rewardsGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MyPoints.this, RewardWallet.class);

                // The balance from the latest successful summary, or 0 before one has arrived.
                if (userLoyaltyItems != null) {
                    intent.putExtra("CurrentPoints", userLoyaltyItems.getBalance());

                } else {
                    intent.putExtra("CurrentPoints", 0);
                }
                // An existing RewardWallet instance in the task is brought forward instead of a
                // new one being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(intent, 1);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK reloads and then opens the rewards list; RESULT_FIRST_USER only reloads; any
        // other result, such as cancel, changes nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                FromGallery = true;
                getMyPointsData();

            } else if (resultCode == RESULT_FIRST_USER) {
                FromGallery = false;
                getMyPointsData();
            }
        }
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

    // Shifts each server date by the device's UTC offset at that date and reformats it for display.
    private MyPointsItems setCorrectTimeZone(MyPointsItems items) {
        // kk reads hours 1 to 24 and parsing uses the device zone, so the text is first read as
        // local wall-clock time; parse(String) stops after the seconds, so trailing fractional
        // seconds are ignored.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone currentTimeZone = TimeZone.getDefault();


        if ((items.getUserBalanceHistoryModel() != null) && (items.getUserBalanceHistoryModel().size() > 0)) {

            for (int i = 0; i < items.getUserBalanceHistoryModel().size(); i++) {
                // The T separator is replaced so ISO-style server text matches the space in the
                // pattern.
                String dateStr = items.getUserBalanceHistoryModel().get(i).getCreationDate().replace("T", " ");
                long when;
                try {
                    Date jsonDate = localDateFormat.parse(dateStr.trim());
                    when = jsonDate.getTime();
                    // The whole offset, half hours included, as it stands at that date.
                    when += currentTimeZone.getOffset(when);

                } catch (ParseException e) {
                    // Unparseable text falls back to the current time, so the row shows now
                    // instead of failing.
                    when = System.currentTimeMillis();
                }
                // With the device at UTC+3, text 10:30:00 is read as 10:30 local, three hours are
                // added, and convertDate receives the epoch millis for 13:30 local, shown as 01:30
                // PM.
                String correctDate = UtilityHelper.convertDate(String.valueOf(when), "yyyy-MM-dd hh:mm aa");
                // Rows are changed in place and the same object is returned, so each response must
                // be shifted only once.
                items.getUserBalanceHistoryModel().get(i).setCreationDate(correctDate);
            }
        }
        return items;

    }

    /**
     * Same shift as setCorrectTimeZone, applied to activation dates; rows with none are left
     * as they are.
     */
    private MyPointsItems setCorrectActivatedTimeZone(MyPointsItems items) {
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone currentTimeZone = TimeZone.getDefault();


        if ((items.getUserBalanceHistoryModel() != null) && (items.getUserBalanceHistoryModel().size() > 0)) {

            for (int i = 0; i < items.getUserBalanceHistoryModel().size(); i++) {

                // Unlike creation dates, a null activation date is skipped.
                if (items.getUserBalanceHistoryModel().get(i).getActivationDate() != null) {
                    String dateStr = items.getUserBalanceHistoryModel().get(i).getActivationDate().replace("T", " ");
                    long when;
                    try {
                        Date jsonDate = localDateFormat.parse(dateStr.trim());
                        when = jsonDate.getTime();
                        when += currentTimeZone.getOffset(when);

                    } catch (ParseException e) {
                        when = System.currentTimeMillis();
                    }
                    // Same millisecond-string input and display pattern as the creation date.
                    String correctDate = UtilityHelper.convertDate(String.valueOf(when), "yyyy-MM-dd hh:mm aa");
                    items.getUserBalanceHistoryModel().get(i).setActivationDate(correctDate);
                }
            }
        }
        return items;

    }

    /**
     * Same shift as setCorrectTimeZone, applied to expiry dates; rows with none are left as
     * they are.
     */
    private MyPointsItems setCorrectExpiredTimeZone(MyPointsItems items) {
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone currentTimeZone = TimeZone.getDefault();


        if ((items.getUserBalanceHistoryModel() != null) && (items.getUserBalanceHistoryModel().size() > 0)) {

            for (int i = 0; i < items.getUserBalanceHistoryModel().size(); i++) {

                // A null expiry date is skipped and stays null for the adapter.
                if (items.getUserBalanceHistoryModel().get(i).getExpiryDate() != null) {
                    String dateStr = items.getUserBalanceHistoryModel().get(i).getExpiryDate().replace("T", " ");
                    long when;
                    try {
                        Date jsonDate = localDateFormat.parse(dateStr.trim());
                        when = jsonDate.getTime();
                        when += currentTimeZone.getOffset(when);

                    } catch (ParseException e) {
                        when = System.currentTimeMillis();
                    }
                    // A missing date value produces no row change, while unparseable text becomes
                    // the current time.
                    String correctDate = UtilityHelper.convertDate(String.valueOf(when), "yyyy-MM-dd hh:mm aa");
                    items.getUserBalanceHistoryModel().get(i).setExpiryDate(correctDate);
                }
            }
        }
        return items;

    }

    private class GetLoadMoreResolver implements Callback<MyPointsItems> {


        @Override
        public void onResponse(Call<MyPointsItems> call, Response<MyPointsItems> response) {
            if (response.body() == null) {
                // A missing body is treated as a failure, so the page counter rolls back.
                onFailure(call, null);
            } else {
                newleyItems = response.body();

                if (newleyItems != null) {

                    // Only a page with at least one row clears the flag and is merged.
                    if ((newleyItems.getUserBalanceHistoryModel() != null) && (newleyItems.getUserBalanceHistoryModel().size() >= 1)) {
                        relatedLoading = false;
                        // Only the new page is shifted before appending, so rows already in items
                        // are not shifted twice.
                        newleyItems = setCorrectTimeZone(newleyItems);
                        newleyItems = setCorrectExpiredTimeZone(newleyItems);
                        newleyItems = setCorrectActivatedTimeZone(newleyItems);
                        // Relies on items from an earlier page-1 reply; the adapter sees the
                        // appended rows through setAdapterList.
                        items.getUserBalanceHistoryModel().addAll(newleyItems.getUserBalanceHistoryModel());
                        setAdapterList();
                    } else {
                        // Leaving the flag set makes loadMore return early from now on; with page
                        // 3 empty, currentPage stays 3 until a reload resets it.
                        relatedLoading = true;

                    }
                }
            }

        }

        @Override
        public void onFailure(Call<MyPointsItems> call, Throwable t) {
            // The page was not loaded: the next near-end scroll asks for it again.
            relatedLoading = false;
            // If page 4 fails, currentPage goes back to 3 and the next loadMore asks for 4 again.
            currentPage--;
        }
    }

    private class GetResolver implements Callback<MyPointsItems> {


        @Override
        public void onResponse(Call<MyPointsItems> call, Response<MyPointsItems> response) {
            if (response.body() != null) {
                // Replaces the whole history, dropping any pages appended before.
                items = response.body();
                // Page 1 replaces the history, so paging starts again from page 2.
                currentPage = 1;
                relatedLoading = false;
                if (items != null) {
                    if ((items.getUserBalanceHistoryModel() != null) && (items.getUserBalanceHistoryModel().size() > 0)) {
                        items = setCorrectTimeZone(items);
                        items = setCorrectExpiredTimeZone(items);
                        items = setCorrectActivatedTimeZone(items);
                        // Reuses the existing adapter through restart when one was built earlier.
                        setAdapterList();
                        showToolTip();

                        // True only when the wallet returned RESULT_OK.
                        if (FromGallery) {
                            Intent intent = new Intent(MyPoints.this, RewardsListActivity.class);

                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);

                        }
                    } else {
                        // An empty history removes the list's adapter; the header is still
                        // animated here, since setAdapterList, which animates it otherwise, is not
                        // called.
                        listview.setAdapter(null);
                        animateHeader();
                        showToolTip();
                    }
                }
            }
            // Runs for a missing body too, and clearing the flag stops later reloads from
            // reopening the rewards list.
            progressBar.setVisibility(View.GONE);
            FromGallery = false;

        }

        @Override
        public void onFailure(Call<MyPointsItems> call, Throwable t) {
            // A failed reload also drops the pending forward to the rewards list.
            FromGallery = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reveals the logo, balance and rewards button after 500 ms each, so they appear together with
     * different fade directions; each runnable is posted on its own view.
     */
    private void animateHeader() {
        logo.postDelayed(new Runnable() {
            @Override
            public void run() {
                logo.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown).playOn(logo);

            }
        }, 500);

        MyPointsNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyPointsNumber.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(MyPointsNumber);

            }
        }, 500);

        rewardsGalleryButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardsGalleryButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp).playOn(rewardsGalleryButton);

            }
        }, 500);
    }

    private void setAdapterList() {
        if (adapter == null) {
            // The adapter holds items' list itself; the header animation plays only on this first
            // bind.
            adapter = new MyPointsAdapter(this, R.layout.my_points_history_items, items.getUserBalanceHistoryModel(), this);
            listview.setAdapter(adapter);
            animateHeader();

        } else {
            // Later calls hand the current list to the existing adapter instead of rebuilding it.
            adapter.restart(items.getUserBalanceHistoryModel());
        }
        progressBar.setVisibility(View.GONE);

    }

    public void loadMore() {
        // Keeps one page request in flight at a time, and sends none offline. The flag is cleared
        // when a non-empty page arrives or a page fails to load.
        if (relatedLoading || !Connectivity.isConnected(this)) {
            return;
        }

        // Flag and page change before the request, so a second call before the reply returns at
        // the check above.
        relatedLoading = true;
        currentPage++;


        if (Connectivity.isConnected(this)) {
            // The page number is sent as a decimal string; the reply goes to the shared load-more
            // resolver.
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getUserBalanceHistory(currentPage + "", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getLoadMoreResolver);

        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy wrapper's font handling applies to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    private void showToolTip() {

    }
}
