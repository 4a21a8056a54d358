/*
 * Lets the user swipe through the products of one list and add them to the basket, with a tab
 * strip naming each page. onCreate parses the products from the intent, sets up the toolbar and
 * the two ways into the basket, and attaches a pager that makes one AddItemsToBasketWithOptions
 * fragment per product. setBasketNumber reads the stored basket asynchronously and updates the
 * badge and footer. onResume calls it so the counts follow changes made elsewhere. It is public
 * and takes justAdded to animate the badge.
 */
package com.torremex.www.alameedcoffee.addToBasket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.ordering.CheckOutOrder;
import com.torremex.www.alameedcoffee.utils.BadgeView;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Pages through the products of a list, one AddItemsToBasketWithOptions page each, opening on
 * "position". Extras: "itemsObject" (the ProductsItems as JSON), "position" and "CategoryName".
 * The basket badge and footer show what the basket holds.
 */
public class AddToBasketPager extends BaseActivity {
    /**
     * Set once from the itemsObject extra; the pager reads product ids, names and urls from it.
     */
    private ProductsItems items;
    private ImageView basket;
    private BadgeView badgeView;
    private RelativeLayout viewCartButton;
    private TextView priceFooter, quantityFooter;
    /**
     * Supplies the App and Cache stores passed to each basket read.
     */
    private ApiHelper apiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), AddToBasketPager.class, "AddToBasketPager"));
        // Runs before any page fragment is created.
        UtilityHelper.getTokens(this);
        apiHelper = new ApiHelper(getApplicationContext());
        items = new Gson().fromJson(getIntent().getStringExtra("itemsObject"), ProductsItems.class);
        setContentView(R.layout.activity_pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        basket = (ImageView) findViewById(R.id.basket);
        viewCartButton = (RelativeLayout) findViewById(R.id.viewCartButton);
        priceFooter = (TextView) findViewById(R.id.priceFooter);
        quantityFooter = (TextView) findViewById(R.id.quantityFooter);
        findViewById(R.id.notification).setVisibility(View.GONE);

        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        // No string resource is passed; the title text comes from the CategoryName extra.
        initToolBar(getResources(), 0, getIntent().getStringExtra("CategoryName"));
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One listener serves both the basket icon and the footer button, and both open the
        // checkout screen.
        View.OnClickListener openBasket = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddToBasketPager.this, CheckOutOrder.class));
            }
        };
        basket.setVisibility(View.VISIBLE);
        basket.setOnClickListener(openBasket);
        viewCartButton.setOnClickListener(openBasket);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A state adapter makes a new fragment for a page that comes back, so a page never builds
        // its view twice.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions follow the order of getProductItems, which also supplies the tab
                // titles.
                ProductsItems.ProductItems product = items.getProductItems().get(position);
                // Products listed on the menu can be ordered online.
                return AddItemsToBasketWithOptions.newInstance(product.getName(), "" + product.getId(), product.getUrl(), true);
            }

            @Override
            public int getCount() {
                return items.getProductItems().size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return items.getProductItems().get(position).getName();
            }
        });
        ((SmartTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(viewPager);
        // Opens on the chosen product; without the extra the first product is shown.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar is made fully opaque again each time the screen returns.
        toolbar.getBackground().setAlpha(255);
        // Refreshes without animation, so returning from checkout quietly shows the current
        // basket.
        setBasketNumber(false);
    }

    /**
     * Shows the number of basket lines on the badge and in the footer, with their total price.
     * justAdded plays the badge's animation.
     */
    public void setBasketNumber(final boolean justAdded) {
        // Reads the key "Basket" with request code 0. The result arrives later in GetApp_db, so
        // the badge and footer change only when the read completes.
        GlobalConstants.db.GetApp("Basket", 0, new DataBaseAble() {
            @Override
            public void GetApp_db(String key, String value, int requestCode) {
                // A missing value means no basket has been stored yet.
                Basket stored = value == null ? null : new Gson().fromJson(value, Basket.class);
                if (badgeView != null) {
                    // The previous badge is hidden before a new one is made, so only the latest
                    // badge stays shown, and an emptied basket leaves none.
                    badgeView.hide(false);
                }
                if (stored == null || stored.getBasketItems() == null || stored.getBasketItems().isEmpty()) {
                    viewCartButton.setVisibility(View.GONE);
                    return;
                }
                // Counts basket lines, not units, so two of the same item on one line still count
                // as 1.
                int lines = stored.getBasketItems().size();
                double total = 0;
                for (Basket.BasketItem item : stored.getBasketItems()) {
                    // Each itemTotalPrice has to parse as a decimal string; lines of "12.5" and
                    // "7" give a total of 19.5.
                    total = total + Double.parseDouble(item.getItemTotalPrice());
                }
                badgeView = new BadgeView(AddToBasketPager.this, basket);
                badgeView.setText("" + lines);
                badgeView.show(justAdded);
                quantityFooter.setText("" + lines);
                // The unit of the first line labels the whole total, so the lines are taken to
                // share one unit. For example, unit U with a total of 19.5 shows as "U " followed
                // by UtilityHelper.round(19.5, 2).
                priceFooter.setText(stored.getBasketItems().get(0).getItemPriceUnit() + " " + UtilityHelper.round(total, 2));
                viewCartButton.setVisibility(View.VISIBLE);
            }

            // Only GetApp_db is used; the other DataBaseAble callbacks stay empty.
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
    protected void onPause() {
        super.onPause();
        // Uses the same fade as on entry.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for Calligraphy so its fonts apply to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
