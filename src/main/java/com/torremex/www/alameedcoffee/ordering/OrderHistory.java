/*
 * Shows the user's order history as a paged list with pull-to-refresh. In onCreate it asks the
 * local cache for page 1. GetCache_db shows any cached page and then, in either branch, calls
 * getHistoryData, which fetches page 1 from the server, replaces the list and rewrites the cache.
 * While binding rows near the end, OrderHistoryAdapter calls loadMore, which appends later pages
 * to the same list, guarded by currentPage and relatedLoading. A delayed runnable hides the
 * progress bar if no response arrives within seven seconds.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.OrderHistoryItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as both the cache callback (DataBaseAble) and the swipe listener. Of the four
 * DataBaseAble callbacks, only GetCache_db does any work.
 */
public class OrderHistory extends BaseActivity implements DataBaseAble,SwipeRefreshLayout.OnRefreshListener {

    private Drawer drawer;
    private ImageView notification;

    private ListView listview;
    private OrderHistoryAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The UserOrderModel list in items is the same list object the adapter was built with, so
     * appending to it in loadMore grows the adapter's data. newleyItems holds only the page
     * fetched last.
     */
    private OrderHistoryItems items,newleyItems;
    private Type listType;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * The last page requested, reset to 1 by onRefresh. loadMore raises it before sending and
     * lowers it again on failure, so it tracks the last page that loaded.
     */
    private int  currentPage = 1;
    /**
     * True while a loadMore request is in flight. It also stays true after an empty page, so no
     * further pages are requested until onRefresh clears it.
     */
    private boolean relatedLoading;
    /**
     * Created during construction on the UI thread, so runnable also runs there.
     */
    private Handler handler = new Handler();
    private ApiHelper apiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, OrderHistory.class, "OrderHistory"));
        setContentView(R.layout.activity_order_history);

        apiHelper = new ApiHelper(getApplicationContext());
        initControls();
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black),
                PorterDuff.Mode.MULTIPLY);
        notification.setVisibility(View.GONE);
        materialMenu = new MaterialMenuDrawable(this, Color.GRAY, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        initToolBar(getResources(), R.string.OrderHistory_st, null);
        toolbar.getBackground().setAlpha(255);
        // DrawerInit builds the navigation drawer with id 3, the same id that onResume selects
        // again.
        drawer = new DrawerInit(drawer, 3).initDrawer(this, toolbar);

        // Only page 1 is cached, under this URL key, and getHistoryData writes it back after each
        // successful fetch. The cached value reaches GetCache_db.
        GlobalConstants.db.GetCache(RetrofitClient.BASE_URL+"Order/GetUserOrders?pageNumber=1",0,this, apiHelper.App,apiHelper.Cache);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The click position indexes the items list directly, which matches the rows
                // because the adapter reads that same list. The order id is passed as a string
                // under the extra key Id.
                Intent intent = new Intent(OrderHistory.this,OrderDetails.class);
                intent.putExtra("Id",""+items.getUserOrderModel().get(position).getId());
                startActivity(intent);
            }
        });


    }


    /**
     * Reloads page 1 and replaces the whole list, so any rows that loadMore appended are dropped.
     * It does nothing unless Dialogs.isConnectedDialog returns true.
     */
    public void getHistoryData() {
        if (Dialogs.isConnectedDialog(OrderHistory.this, true)) {
            // show swipe progress
            swipeContainer.setRefreshing(true);
            progressBar.setVisibility(View.VISIBLE);

            // Timeout: if no response removes it within 7000 ms, runnable hides the progress bar.
            handler.postDelayed(runnable, 7000);

            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getOrderHistory("1",
                    GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue
            ).enqueue(new Callback<OrderHistoryItems>() {
                @Override
                public void onResponse(Call<OrderHistoryItems> call, Response<OrderHistoryItems> response) {

                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);

                    if (response.body() != null) {
                        items = response.body();
                        if (items!=null) {

                            // A null or empty order list shows emptyText instead. The response is
                            // still cached below, so an empty history is cached too.
                            if ((items.getUserOrderModel() != null) && (items.getUserOrderModel().size() > 0)) {
                                emptyText.setVisibility(View.GONE);
                                setAdapterList();
                            } else {
                                emptyText.setVisibility(View.VISIBLE);
                            }

                            // The whole body is serialised with Gson, so GetCache_db can read it
                            // back as the same OrderHistoryItems type.
                            String jsonCollection = new Gson().toJson(response.body());
                            GlobalConstants.db.SetCache(RetrofitClient.BASE_URL + "Order/GetUserOrders?pageNumber=1", jsonCollection, 0, null, apiHelper.App, apiHelper.Cache);

                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderHistoryItems> call, Throwable t) {
                    // Failure only stops the swipe spinner. The progress bar is left to runnable's
                    // timeout, and the list keeps what it already showed.
                    swipeContainer.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use and afterwards passes the current list through restart.
     * Callers reach this only after checking that the list is non-empty.
     */
    private void setAdapterList(){
        if (adapter == null) {
            adapter = new OrderHistoryAdapter(OrderHistory.this, R.layout.order_history_items, items.getUserOrderModel(), OrderHistory.this);
            listview.setAdapter(adapter);
        } else {
            adapter.restart(items.getUserOrderModel());
        }
    }

    private void initControls(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        listview=(ListView)findViewById(R.id.listview);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        emptyText=(TextView)findViewById(R.id.emptyText);


        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this);
    }

    public void loadMore() {


        // The adapter calls this on every bind near the end of the list, so this flag keeps it to
        // one request at a time; offline none is sent.
        if (relatedLoading || !Connectivity.isConnected(OrderHistory.this)) {
            return;
        }

        // Example: after page 1 has loaded, currentPage is 1; this raises it to 2, and page 2 is
        // requested.
        relatedLoading = true;
        currentPage++;

        if (Connectivity.isConnected(OrderHistory.this)) {
            progressBar.setVisibility(View.VISIBLE);

            handler.postDelayed(runnable, 7000);

            swipeContainer.setRefreshing(true);
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getOrderHistory(""+currentPage,
                    GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue
            ).enqueue(new Callback<OrderHistoryItems>() {
                @Override
                public void onResponse(Call<OrderHistoryItems> call, Response<OrderHistoryItems> response) {

                    handler.removeCallbacks(runnable);
                    swipeContainer.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    if (response.body() != null) {
                        newleyItems = response.body();

                        if (newleyItems!=null) {

                            // A page with at least one order clears the flag, so the next near-end
                            // bind can request the following page.
                            if ((newleyItems.getUserOrderModel() != null) && (newleyItems.getUserOrderModel().size() >= 1)) {

                                relatedLoading = false;
                                // Requires items to be set already, either from the cache or from
                                // page 1. The append goes into the list the adapter holds, and
                                // setAdapterList then calls restart to redraw.
                                items.getUserOrderModel().addAll(newleyItems.getUserOrderModel());

                                // update adapter
                                if ((items.getUserOrderModel() != null) && (items.getUserOrderModel().size() > 0)) {
                                    setAdapterList();

                                }
                            } else {
                                // An empty page marks the end. The flag stays true and currentPage
                                // stays on the empty page, so loadMore sends nothing more until
                                // onRefresh runs.
                                relatedLoading = true;

                            }
                        }

                    } else {
                        // A null body is handled as a failure, which rolls currentPage back and
                        // clears the flag.
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<OrderHistoryItems> call, Throwable t) {
                    swipeContainer.setRefreshing(false);
                    // The page was not loaded: the next near-end scroll asks for it again.
                    relatedLoading = false;
                    currentPage--;
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        Log.e("onRefresh","DAta");
        if (Connectivity.isConnected(OrderHistory.this)) {
            Log.e("onRefresh","Order");

            // After a refresh, the next loadMore asks for page 2 again, even after an empty page.
            currentPage = 1;
            relatedLoading = false;

            getHistoryData();

        } else {
            // When offline, the refresh only stops the spinner; nothing is reloaded.
            swipeContainer.setRefreshing(false);
        }
    }


    /**
     * Receives the cached page-1 JSON for the key requested in onCreate. If there is a value, the
     * cached orders are shown first, and in both branches getHistoryData then fetches fresh data.
     */
    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {

        if (value!=null){

            listType = new TypeToken<OrderHistoryItems>(){}.getType();

            items = new Gson().fromJson(value, listType);

            if ((items.getUserOrderModel() != null) && (items.getUserOrderModel().size() > 0)) {
                emptyText.setVisibility(View.GONE);
                setAdapterList();

            } else {
                emptyText.setVisibility(View.VISIBLE);
            }

            getHistoryData();

        } else{

            getHistoryData();
        }
    }

    /**
     * Not needed here and left empty. SetCache is called with a null callback, so this class does
     * not wait on its result.
     */
    @Override
    public void GetApp_db(String key, String value, int requestCode){

    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {

    }

    @Override
    public void SetApp_db(String key, int requestCode) {

    }


    @Override
    protected void onResume() {
        super.onResume();

        toolbar.getBackground().setAlpha(255);
        // Marks this screen's drawer entry, id 3, again on return; passing false keeps the
        // selection from firing the entry's click action.
        if (drawer != null) {
            drawer.setSelection(3, false);
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Back first closes an open drawer, and leaves the screen only when the drawer is already
     * closed.
     */
    public void back() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its font settings apply to the views of this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Timeout action posted by both getHistoryData and loadMore. The null check guards against
     * running before initControls has set the progress bar.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
