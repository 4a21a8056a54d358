/*
 * Lists the products of one category, whose id and title come from the starting intent, and keeps
 * a basket summary on screen. onCreate reads page 1 from the local cache first, and GetCache_db
 * shows any cached rows before always asking the server for page 1. GetApiResolver replaces the
 * list with that page and writes it back under the same cache key, while loadMore and
 * GetLoadMoreResolver append later pages to the same list. The two callbacks share items,
 * currentPage, relatedLoading and the progress-bar timeout posted on handler. The basket badge and
 * footer are rebuilt from the stored "Basket" JSON on each resume.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.addToBasket.AddToBasketPager;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.BadgeView;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements DataBaseAble so the cache read in getDataBaseData reports back through GetCache_db,
 * and acts as the row-click listener of its own list.
 */
public class ItemsListActivity extends BaseActivity implements DataBaseAble, ListView.OnItemClickListener {

    private ImageView notification, basket;

    private ListView listview;
    private ProgressBar progressBar, bigProgressBar;

    private TextView emptyText, priceFooter, quantityFooter;

    private String Title;
    private String id;

    private ProductsItems items;

    private ProductsAdapter adapter;
    private Type listType;
    /**
     * Kept apart from getApiResolver because a page-1 response replaces the list while a later
     * page is appended to it.
     */
    private GetLoadMoreResolver getLoadMoreResolver = new GetLoadMoreResolver();
    /**
     * Number of the last page asked for. loadMore raises it before sending and a failed load
     * lowers it again.
     */
    private int currentPage = 1;
    /**
     * Holds the latest later page only between its arrival and the merge into items.
     */
    private ProductsItems newleyItems;
    /**
     * True while a later page is in flight, and also after an empty page has come back.
     */
    private boolean relatedLoading;
    /**
     * Gets the timeout runnable 7000 ms after each request. A response removes it, but a failure
     * does not, so the bar then hides only when it fires.
     */
    private Handler handler = new Handler();
    // Hides the progress bar if a request takes too long.
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    private GetApiResolver getApiResolver = new GetApiResolver();

    private ImageView bigImage;
    private RelativeLayout bigRelative, viewCartButton;
    private ApiHelper apiHelper;
    private BadgeView badgeView;
    /**
     * Count of entries in the stored basket's BasketItems array, shown on the badge and in the
     * footer.
     */
    private int numberBadge = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        UtilityHelper.getTokens(this);
        initUI();
        apiHelper = new ApiHelper(this);
        getDataBaseData();
    }

    /**
     * Always asks for page "1", whatever currentPage holds, and starts the 7000 ms timeout for the
     * progress bar.
     */
    private void getData() {
        Dialogs.isConnectedDialog(this, false);
        progressBar.setVisibility(View.VISIBLE);
        handler.postDelayed(runnable, 7000L);
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getCategoryItemsByCity(id, "1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getApiResolver);
    }

    private void getDataBaseData() {
        // Uses the same URL string as the key that GetApiResolver writes, so the last page-1
        // response saved there is what shows first on the next visit.
        GlobalConstants.db.GetCache(RetrofitClient.BASE_URL + "Product/GetCategoryItemsByCity?categoryId=" + id + "&pageNumber=1", 0, this, apiHelper.App, apiHelper.Cache);
    }

    /**
     * Needs items with a product list. The adapter is built once, and later calls hand it the
     * current list through restart.
     */
    private void setAdapterList() {
        if (adapter == null) {
            adapter = new ProductsAdapter(this, R.layout.product_item_header, items.getProductItems(), this);
            listview.setAdapter(adapter);
        } else {
            adapter.restart(items.getProductItems());
        }
        listview.setOnItemClickListener(this);
    }

    @Override
    public void SetApp_db(String key, int requestCode) {
        setBasketNumber();
    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {

    }

    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {
        if (value != null) {

            listType = new TypeToken<ProductsItems>() {
            }.getType();
            items = new Gson().fromJson(value, listType);
            if (items.getProductItems() != null && items.getProductItems().size() > 0) {
                setAdapterList();
            }
            getData();
        } else {
            getData();
        }
    }

    @Override
    public void GetApp_db(String key, String value, int requestCode) {

    }

    /**
     * setContentView must come before initControls because the lookups need the inflated layout.
     * The default uncaught-exception handler set here applies to every thread of the process.
     */
    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), ItemsListActivity.class, "ItemsListActivity"));
        setContentView(R.layout.activity_items_list);
        initControls();
        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), 0, Title);
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        notification.setVisibility(View.GONE);
        basket.setVisibility(View.VISIBLE);

        // Tints both spinners black by multiplying their indeterminate drawables.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
        bigProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);

        // A tap on the full-image overlay hides the overlay, its spinner and the image together.
        bigRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigProgressBar.setVisibility(View.GONE);
                bigRelative.setVisibility(View.GONE);
                bigImage.setVisibility(View.GONE);
            }
        });

        // The basket icon and the footer button both open CheckOutOrder.
        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemsListActivity.this, CheckOutOrder.class);
                ItemsListActivity.this.startActivity(intent);
            }
        });

        viewCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemsListActivity.this, CheckOutOrder.class);
                ItemsListActivity.this.startActivity(intent);
            }
        });

    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);


        listview = (ListView) findViewById(R.id.listview);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyText = (TextView) findViewById(R.id.emptyText);

        bigProgressBar = (ProgressBar) findViewById(R.id.bigProgressBar);
        bigImage = (ImageView) findViewById(R.id.bigImage);
        bigRelative = (RelativeLayout) findViewById(R.id.bigRelative);
        viewCartButton = (RelativeLayout) findViewById(R.id.viewCartButton);

        priceFooter = (TextView) findViewById(R.id.priceFooter);
        quantityFooter = (TextView) findViewById(R.id.quantityFooter);
    }

    /**
     * The starting intent must carry extras holding "Title" and "id" as strings. The id is sent as
     * the category in every page request.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        Title = intent.getExtras().getString("Title");
        id = intent.getExtras().getString("id");
    }


    /**
     * Sends the whole current list as JSON with the tapped position, so the pager sees every page
     * appended so far. The id parameter hides the category id field, and neither is used here.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(this, AddToBasketPager.class);
        intent.putExtra("itemsObject", new Gson().toJson(items));
        intent.putExtra("position", position);
        intent.putExtra("CategoryName",Title);
        startActivity(intent);
    }

    private class GetApiResolver implements Callback<ProductsItems> {
        @Override
        public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {
            handler.removeCallbacks(runnable);
            progressBar.setVisibility(View.GONE);
            // A null body, as Retrofit gives for non-2xx responses, changes nothing, so any cached
            // rows stay on screen.
            if (response.body() != null) {
                ProductsItems page = response.body();
                if (page != null) {
                    if (page.getProductItems() != null && page.getProductItems().size() > 0) {
                        // Only a page with items replaces the list that taps read. Page 1 replaces
                        // it, so paging starts again from page 2.
                        items = page;
                        currentPage = 1;
                        relatedLoading = false;
                        emptyText.setVisibility(View.GONE);
                        setAdapterList();
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    // Writes the page even when it is empty, so an empty result replaces an
                    // earlier cached list. The next visit then shows no rows from the cache and
                    // goes straight to the network.
                    String jsonData = new Gson().toJson(response.body());
                    GlobalConstants.db.SetCache(RetrofitClient.BASE_URL + "Product/GetCategoryItemsByCity?categoryId=" + id + "&pageNumber=1", jsonData, 0, ItemsListActivity.this, apiHelper.App, apiHelper.Cache);
                }

            }
        }

        @Override
        public void onFailure(Call<ProductsItems> call, Throwable t) {
            // Only shows a message. The list and the cache are left untouched, and the progress
            // bar stays until the timeout hides it.
            UtilityHelper.showToast(ItemsListActivity.this, getResources().getString(R.string.SomeWrong_st));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
        setBasketNumber();
    }

    public void loadMore() {
        // Blocks overlapping page requests, and sends none offline. The flag is cleared when a page
        // returns at least one item or fails to load. An empty page leaves it set, so no later page
        // is requested.
        if (relatedLoading || !Connectivity.isConnected(getApplicationContext())) {
            return;
        }
        relatedLoading = true;
        // Example: after page 1, currentPage becomes 2 and the request carries "2".
        currentPage += 1;
        if (Connectivity.isConnected(getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable, 7000L);
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getCategoryItemsByCity(id, currentPage + "", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getLoadMoreResolver);
        }

    }

    /**
     * Handles pages after the first. It appends them to the list object already held in items
     * instead of replacing it.
     */
    private class GetLoadMoreResolver implements Callback<ProductsItems> {
        @Override
        public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {
            handler.removeCallbacks(runnable);
            progressBar.setVisibility(View.GONE);
            if (response.body() != null) {
                newleyItems = response.body();
                if (newleyItems != null) {
                    if (newleyItems.getProductItems() != null && newleyItems.getProductItems().size() >= 1) {
                        relatedLoading = false;
                        // Grows the list in place, so the next tap serializes all loaded rows.
                        items.getProductItems().addAll(newleyItems.getProductItems());

                        if (items.getProductItems() != null && items.getProductItems().size() > 0) {
                            setAdapterList();
                        }
                    } else {
                        relatedLoading = true;
                    }
                }
            } else {
                // A null body goes through the failure path with no throwable. If page 3 fails
                // this way, currentPage drops back to 2 and the flag clears, so the next loadMore
                // asks for 3 again.
                onFailure(call, null);
            }

        }

        @Override
        public void onFailure(Call<ProductsItems> call, Throwable t) {
            // The page was not loaded: the next near-end scroll asks for it again.
            relatedLoading = false;
            currentPage--;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * While the enlarged image is shown, back only closes that overlay. Otherwise the activity
     * handles back as usual.
     */
    private void back() {
        if (bigImage.getVisibility() == View.VISIBLE) {
            bigImage.setVisibility(View.GONE);
            bigRelative.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The footer button is hidden first and is shown again only when the stored basket has at
     * least one entry that parses. The read uses request code 0 with its own listener, so this
     * activity's GetApp_db is not involved.
     */
    private void setBasketNumber() {
        if (viewCartButton != null){
            viewCartButton.setVisibility(View.GONE);
        }
        GlobalConstants.db.GetApp("Basket", 0, new DataBaseAble() {
            @Override
            public void GetCache_db(String requestURL, String value, int requestCode) {

            }

            @Override
            public void GetApp_db(String key, String value, int requestCode) {
                if (value != null) {
                    JSONArray jsonArray = null;
                    // Only the read asked for with request code 0 is taken as the stored basket.
                    // Any other code leaves the badge as it was.
                    if (requestCode == 0) {
                        try {
                            // The stored value must be a JSON object with a BasketItems array. A
                            // JSONException, from bad JSON or a missing key, leaves the badge as
                            // it was and the footer hidden.
                            jsonArray = new JSONObject(value).getJSONArray("BasketItems");
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // A new BadgeView is made on each refresh, so the previous one
                                    // is hidden first and the old count cannot stay visible.
                                    numberBadge = 0;
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        viewCartButton.setVisibility(View.GONE);
                                    }
                                    numberBadge = jsonArray.length();

                                    if (numberBadge > 0) {
                                        badgeView = new BadgeView(ItemsListActivity.this, basket);
                                        badgeView.setText((numberBadge) + "");

                                        quantityFooter.setText(numberBadge+"");

                                        badgeView.show(true);
                                        badgeView.setVisibility(View.VISIBLE);

                                        Type listType = new TypeToken<Basket>() {
                                        }.getType();
                                        // The same string is parsed again with Gson to read the
                                        // prices, so the count and the price list come from one
                                        // stored value.
                                        Basket basketItems = new Gson().fromJson(value + "", listType);
                                        if (basketItems.getBasketItems() != null && basketItems.getBasketItems().size() > 0) {
                                            double totalPrices = 0.0;
                                            for (int i = 0; i < basketItems.getBasketItems().size(); i++) {
                                                // Item totals are stored as strings. Example: "2.5"
                                                // and "3.25" add up to 5.75, which is then rounded
                                                // to two places.
                                                totalPrices = totalPrices + Double.parseDouble(basketItems.getBasketItems().get(i).getItemTotalPrice());

                                            }
                                            totalPrices = UtilityHelper.round(totalPrices, 2);

                                            // The unit label of the first entry is placed before
                                            // the total for the whole basket.
                                            priceFooter.setText(basketItems.getBasketItems().get(0).getItemPriceUnit() + " " + totalPrices);

                                        }
                                        viewCartButton.setVisibility(View.VISIBLE);

                                    }
                                } else {
                                    // An empty array hides any existing badge. The footer is
                                    // already hidden from the start of the method.
                                    numberBadge = 0;
                                    if (badgeView != null) {
                                        badgeView.hide(false);
                                        badgeView.setVisibility(View.GONE);
                                        viewCartButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }
                } else {
                    // No stored basket at all clears the badge the same way.
                    if (badgeView != null) {
                        badgeView.hide(false);
                        badgeView.setVisibility(View.GONE);
                        viewCartButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void SetApp_db(String key, int requestCode) {

            }

            @Override
            public void SetCache_db(String requestURL, int requestCode) {

            }
        }, apiHelper.App, apiHelper.Cache);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
