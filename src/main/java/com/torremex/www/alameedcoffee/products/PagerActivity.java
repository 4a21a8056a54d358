/*
 * Shows product categories as swipeable tabs and keeps a basket summary in the toolbar badge and a
 * footer bar. onCreate reads the launch extras, builds the views, then, when a connection is
 * available, fetches the categories behind a loading dialog with a 15-second timeout. A successful
 * reply installs a SampleFragmentPagerAdapter, binds the tab strip and opens the tab that was
 * tapped. Each onResume reads the stored basket from the local database and redraws the item
 * count, total price and cart button. Page changes set the toolbar title to the selected
 * category's name.
 */
package com.torremex.www.alameedcoffee.products;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.ordering.CheckOutOrder;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.BadgeView;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PagerActivity extends BaseActivity {

    private String Title;
    private String id;
    /**
     * Tab index opened once the adapter exists; it comes from the "position" extra.
     */
    private int clickedPosition;

    /**
     * Stays null until a non-null reply arrives, and the page listener relies on that case falling
     * back to the app name.
     */
    private CategoriesItems items;

    private ImageView notification;
    private ImageView basket;
    private BadgeView badge;

    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    private RelativeLayout viewCartButton;

    /**
     * The handler is bound to the main looper, so the timeout below runs on the UI thread and may
     * touch the dialog and show a toast.
     */
    private Handler handler=new Handler();
    /**
     * Runs only if neither callback removed it within 15 s; it closes the dialog and warns the
     * user but leaves the screen open.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            if (loading != null){
                loading.dismiss();
                UtilityHelper.showToast(PagerActivity.this,"Something went wrong please try again later");
            }
        }
    };

    private TextView priceFooter;
    private TextView quantityFooter;
    /**
     * Count of basket entries, recomputed from the stored basket on each refresh.
     */
    private int numberBadge = 0;

    private MaterialDialog loading;
    private ApiHelper apiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because setBasketNumber, first run from onResume, passes its App and Cache
        // members to the database call.
        apiHelper = new ApiHelper(getApplicationContext());

        // read the title, id and selected position from the intent
        getIntentData();

        // save tokens in global variable
        UtilityHelper.getTokens(this);

        // init ui stuff
        initUI();

        // When this check fails, no request is sent and the pager stays without an adapter.
        if (Dialogs.isConnectedDialog(PagerActivity.this, true)) {
            loading = Dialogs.initLoadingDialog(PagerActivity.this);
            loading.show();

            // Timeout of 15000 ms, cancelled by whichever callback runs first.
            handler.postDelayed(runnable,15000);

            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getBrandCategories("1", "1",
                    GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<CategoriesItems>() {
                @Override
                public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                    // Cancelled first so the timeout toast cannot follow a reply that already
                    // arrived.
                    handler.removeCallbacks(runnable);
                    if (loading != null){
                        loading.dismiss();
                    }

                    // A missing body, as Retrofit returns for an unsuccessful HTTP status, takes
                    // the failure path, which toasts and closes the screen.
                    if (response.body() == null) {
                        onFailure(call, null);
                    } else {
                        items = response.body();
                        if (items != null) {
                            // The tab strip is bound only after the adapter is set, and the
                            // clicked tab is selected last so the pager and tabs agree; ViewPager
                            // clamps an index past the last page.
                            viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), PagerActivity.this, items));
                            viewPagerTab.setViewPager(viewPager);
                            viewPager.setCurrentItem(clickedPosition);
                        }
                    }

                }

                @Override
                public void onFailure(Call<CategoriesItems> call, Throwable t) {
                    handler.removeCallbacks(runnable);
                    if (loading != null){
                        loading.dismiss();
                    }
                    UtilityHelper.showToast(PagerActivity.this,"Something went wrong please try again later");
                    // Any failed load closes the activity rather than leaving empty tabs.
                    finish();
                }
            });
        }

        // Registered whether or not a request was sent; until items is set, reading it throws and
        // the catch shows the app name.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // For example, selecting position 2 shows the third category's name; an index
                    // with no category throws and takes the fallback.
                    getSupportActionBar().setTitle(""+ items.getCategoryModel().get(position).getName());
                }catch (Exception e){
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Order matters: the layout must be set before initControls looks up views, and the menu
     * drawable is configured before initToolBar is called.
     */
    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // used for catch the issues
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), PagerActivity.class, "PagerActivity"));
        setContentView(R.layout.activity_pager);

        // init controls
        initControls();

        // init menu button colors
        materialMenu = new MaterialMenuDrawable(this, UiConstants.Colors.colorWhite, MaterialMenuDrawable.Stroke.THIN);

        // set if Enabled
        if (GlobalConstants.UserLanguage != null) {
            // Only "ar" and "en" change the drawable's direction; any other language leaves it as
            // created.
            if (GlobalConstants.UserLanguage.equals("ar"))
                materialMenu.setRTLEnabled(true);
            else if (GlobalConstants.UserLanguage.equals("en"))
                materialMenu.setRTLEnabled(false);
        }

        // set the menu state
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        // init toolbar
        initToolBar(getResources(),0, Title);
        // make the toolbar fully opaque
        toolbar.getBackground().setAlpha(255);
        // The navigation arrow closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // hide notification action
        notification.setVisibility(View.GONE);
        // show basket action
        basket.setVisibility(View.VISIBLE);
        // The toolbar basket icon and the footer button both open the checkout screen.
        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PagerActivity.this, CheckOutOrder.class);
                startActivity(intent);
            }
        });

        viewCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PagerActivity.this, CheckOutOrder.class);
                startActivity(intent);
            }
        });
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        viewPager = findViewById(R.id.viewpager);
        viewPagerTab = findViewById(R.id.sliding_tabs);
        viewCartButton =  findViewById(R.id.viewCartButton);
        priceFooter = (TextView) findViewById(R.id.priceFooter);
        quantityFooter = (TextView) findViewById(R.id.quantityFooter);
    }

    /**
     * The activity must be started with extras, since getExtras() returns null otherwise; a
     * missing "position" reads as 0 and missing strings as null.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        // get supCategory object
        Title = intent.getExtras().getString("Title");
        id = intent.getExtras().getString("id");
        clickedPosition = intent.getExtras().getInt("position");
    }

    // method responsible for set numbers in basket
    private void setBasketNumber() {
        // hide view cart button
        if (viewCartButton != null)
            viewCartButton.setVisibility(View.GONE);

        // Reads the stored value under "Basket" with request code 0, which the callback checks.
        // The value is a JSON object with a "BasketItems" array; count, badge and price are taken
        // from that array. The cart button is hidden above and shown again only when at least one
        // item exists.
        GlobalConstants.db.GetApp("Basket", 0, new DataBaseAble() {
            @Override
            public void GetApp_db(String key, String value, int requestCode) {
                if (value != null) {
                    if (requestCode == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(value);
                            // Throws when the key is absent or is not an array; the catch below
                            // then leaves the cart button hidden and the badge unchanged.
                            JSONArray basketItems = jsonObject.getJSONArray("BasketItems");

                            if (basketItems != null) {
                                if (basketItems.length() > 0) {
                                    numberBadge = 0;
                                    // A new BadgeView is made on every refresh that finds items,
                                    // so the previous one is hidden first to avoid stacking
                                    // badges.
                                    if (badge != null) {
                                        badge.hide(false);
                                        badge.setVisibility(View.GONE);
                                        viewCartButton.setVisibility(View.GONE);
                                    }
                                    numberBadge = basketItems.length();

                                    // set number of items in Basket
                                    if (numberBadge > 0) {
                                        badge = new BadgeView(PagerActivity.this, basket);
                                        badge.setText(numberBadge + "");
                                        quantityFooter.setText(numberBadge + "");

                                        badge.show(true);
                                        badge.setVisibility(View.VISIBLE);

                                        // bind json in Basket object
                                        Type listType = new TypeToken<Basket>() {
                                        }.getType();
                                        // The same text is parsed a second time into the typed
                                        // Basket model so each item's price fields can be read.
                                        Basket groupItemsObject = new Gson().fromJson(value + "", listType);
                                        if (groupItemsObject.getBasketItems() != null && groupItemsObject.getBasketItems().size() > 0){
                                            double price = 0;
                                            for (int i = 0; i < groupItemsObject.getBasketItems().size(); i++){
                                                // Every item total must be a numeric string; for
                                                // example totals "12.5" and "3.25" add up to 15.75
                                                // before rounding.
                                                price += Double.parseDouble(groupItemsObject.getBasketItems().get(i).getItemTotalPrice());
                                            }

                                            price = UtilityHelper.round(price, 2);
                                            // The unit shown is taken from the first item only,
                                            // followed by the rounded total.
                                            priceFooter.setText(groupItemsObject.getBasketItems().get(0).getItemPriceUnit() + " " + price);
                                        }

                                        // show view cart button
                                        viewCartButton.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // With an empty array the count resets and any existing badge
                                    // is hidden.
                                    numberBadge = 0;
                                    if (badge != null) {
                                        badge.hide(false);
                                        badge.setVisibility(View.GONE);
                                        viewCartButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }

                } else {
                    // No stored basket: only an existing badge needs hiding, since the cart button
                    // was hidden on entry.
                    if (badge != null) {
                        badge.hide(false);
                        badge.setVisibility(View.GONE);
                        viewCartButton.setVisibility(View.GONE);
                    }
                }
            }

            // Left empty because this screen issues only the GetApp read.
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
    protected void onResume() {
        super.onResume();
        // make the toolbar fully opaque
        toolbar.getBackground().setAlpha(255);

        // Refreshed on every resume so coming back from checkout shows the current basket.
        setBasketNumber();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also applied when leaving, so the fade plays in both directions.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        // A timeout still pending would otherwise run on the closed screen.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
