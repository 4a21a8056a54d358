/*
 * Shows the signed-in user's notifications in a list that grows one page at a time. onCreate
 * builds the screen and requests page 1 through getPage. Each page that comes back is merged into
 * items and handed to the adapter, and markAsRead reports the page's unread entries to the server.
 * The adapter calls loadMore as the user nears the end, which raises currentPage and requests the
 * next page, while relatedLoading keeps only one request pending. A 15-second handler task hides
 * the spinner if no answer arrives.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.adapters.NotificationAdapter;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.items.NotificationItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen listing the user's notifications page by page. The unread ones of each page that is
 * shown are marked as read on the server.
 */
public class Notifications extends BaseActivity {

    private ListView listview;
    private ProgressBar progressBar;
    private LinearLayout emptyLinearLayout;
    /**
     * Holds every notification loaded so far. The first page object becomes this field, and later
     * pages are added to its list, which is the same list the adapter was built on.
     */
    private NotificationItems items;
    private NotificationAdapter adapter;
    /**
     * Number of the last page requested, starting at 1; loadMore raises it before each further
     * request.
     */
    private int currentPage = 1;
    /**
     * Set while a page request is pending and left set once an empty page comes back, which stops
     * further paging.
     */
    private boolean relatedLoading;

    /**
     * Created on the main thread, so the runnable it posts can touch the progress bar.
     */
    private Handler handler = new Handler();
    /**
     * Hides the spinner once getPage's 15-second delay runs out. Both callbacks cancel it, so it
     * only fires when a request has not answered in time.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // Runs before getPage, whose request sends GlobalConstants.AccessToken and
        // UserLanguageValue.
        UtilityHelper.getTokens(this);
        // The first page is requested only when this check returns true; otherwise items stays
        // null and loadMore never pages.
        if (Dialogs.isConnectedDialog(this, true)) {
            getPage();
        }
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), Notifications.class, "Notifications"));
        // The rewards list layout is reused here, and its empty-state text is replaced with the
        // notifications message.
        setContentView(R.layout.activity_rewards_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyLinearLayout = (LinearLayout) findViewById(R.id.backgroundEmpty);
        ((TextView) findViewById(R.id.textEmpty)).setText(getResources().getString(R.string.NoNotifications_st));
        findViewById(R.id.notification).setVisibility(View.GONE);

        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), R.string.Notifications_st, null);
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /** Requests currentPage; the first page replaces the list, later ones are appended. */
    private void getPage() {
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(runnable, 15000L);
        // The page number is sent as a string, so page 3 goes as "3".
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                .getUserNotifications("" + currentPage, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<NotificationItems>() {
                    @Override
                    public void onResponse(Call<NotificationItems> call, Response<NotificationItems> response) {
                        handler.removeCallbacks(runnable);
                        progressBar.setVisibility(View.GONE);
                        NotificationItems page = response.body();
                        // A missing body, as with an error status, counts the same as an empty
                        // page. Only page 1 shows the empty state. An empty later page just ends
                        // paging, because relatedLoading is not cleared on this path.
                        if (page == null || page.getNotificationList() == null || page.getNotificationList().isEmpty()) {
                            if (currentPage == 1) {
                                emptyLinearLayout.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        // Cleared only after a page with entries arrives, which lets loadMore ask
                        // for the next one.
                        relatedLoading = false;
                        if (items == null) {
                            items = page;
                        } else {
                            items.getNotificationList().addAll(page.getNotificationList());
                        }
                        setAdapterList();
                        // Only the page just received is checked, so entries from earlier pages
                        // are not sent again.
                        markAsRead(page.getNotificationList());
                    }

                    @Override
                    public void onFailure(Call<NotificationItems> call, Throwable t) {
                        handler.removeCallbacks(runnable);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void setAdapterList() {
        if (adapter == null) {
            adapter = new NotificationAdapter(this, R.layout.notification_item, items.getNotificationList(), this);
            listview.setAdapter(adapter);
        } else {
            adapter.restart(items.getNotificationList());
        }
    }

    /** Tells the server in one request that the unread notifications of a page were seen. */
    private void markAsRead(List<NotificationItems.NotificationList> page) {
        // Unread ids are joined with commas, so ids 5 and 8 go as "5,8". A page whose entries are
        // all read makes no request.
        List<String> unread = new ArrayList<>();
        for (NotificationItems.NotificationList notification : page) {
            if (!notification.getIsReaded()) {
                unread.add("" + notification.getId());
            }
        }
        if (unread.isEmpty()) {
            return;
        }
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                .updateNotificationStatus(TextUtils.join(",", unread), GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<DefaultResponse>() {
                    // The answer is not used, and the list is not changed whether the update
                    // succeeds or fails.
                    @Override
                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Called by the adapter near the end of the list. Returns at once while a page is pending or
     * after an empty page.
     */
    public void loadMore() {
        // items is null until the first page arrives, so the adapter cannot start paging before
        // then.
        if (relatedLoading || items == null) {
            return;
        }
        // Set before the request, so repeated calls from the adapter while it binds the last rows
        // are ignored.
        relatedLoading = true;
        currentPage = currentPage + 1;
        if (Connectivity.isConnected(this)) {
            getPage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same fade as on entry.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for Calligraphy so its fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
