/*
 * Robolectric tests that walk the menu from the Home tab's categories through product lists and
 * product pages into the stored basket. Static helpers chain those steps: category opens a
 * category in PagerActivity, product taps a row and finds its page in AddToBasketPager, and
 * choose, step and add drive that page. Results are read back from views and from Host's stored
 * values, including cached backend responses keyed by request URL and the stored Basket JSON that
 * basket parses. Some tests change the backend seed or cut the network for a stretch and restore
 * it afterward.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.addToBasket.AddToBasketPager;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.ordering.ItemsListActivity;
import com.torremex.www.alameedcoffee.products.PagerActivity;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The menu from the Home tab to the basket. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The application context, used to build intents for ItemsListActivity.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.newSession();
    }

    /** The list of a screen's fragment whose first row shows the given name. */
    static ListView listShowing(FragmentActivity screen, int listId, String firstName) {
        // Fragments with no view yet are skipped, and so are lists that have no adapter or are
        // empty.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // One screen can hold several fragments with lists of the same id, so the first row's
            // name tells them apart.
            ListView list = fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(listId);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                Object first = list.getAdapter().getItem(0);
                // A row that is not a product is cast to a category, so a list of any other type
                // throws ClassCastException.
                String name = first instanceof ProductsItems.ProductItems ? ((ProductsItems.ProductItems) first).getName()
                        : ((CategoriesItems.CategoryModel) first).getName();
                if (name.equals(firstName)) {
                    return list;
                }
            }
        }
        // Fails the test when no fragment's list starts with the name.
        throw new AssertionError("no list starts with " + firstName);
    }

    /** Opens the Home tab's category at position, as a tap on it does. */
    private static PagerActivity category(int position) throws InterruptedException {
        // A fresh Master is built on every call, and its run lets the categories load before the
        // tap.
        Master master = Robolectric.buildActivity(Master.class).setup().get();
        Host.run(1500);
        ((ListView) master.findViewById(R.id.listViewBrands)).performItemClick(null, position, position);
        // PagerActivity is built from the intent that the category tap started, waiting up to 500
        // for it.
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, Host.nextStarted(500)).setup().get();
        Host.run(1500);
        return pager;
    }

    @Test
    public void homeListsTheCachedCategoriesAndATapOpensOneTabACategory() throws Exception {
        // Category position 2 is Sweets.
        PagerActivity pager = category(2);

        ViewPager tabs = pager.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getAdapter().getCount());
        // The pager opens on the tab of the tapped category, not on the first.
        assertEquals(2, tabs.getCurrentItem());
        assertEquals("Sweets", tabs.getAdapter().getPageTitle(2).toString());
        // The categories response is cached under its full request URL; this one includes "Cold
        // drinks".
        assertTrue(Host.stored(RetrofitClient.BASE_URL + "Category/GetBrandCategories?brandId=1", true).contains("Cold drinks"));
    }

    @Test
    public void aCategorysProductsComePageByPageAndItsSubCategoriesOpenTheirLists() throws Exception {
        PagerActivity hot = category(0);
        // The first category's products list starts with Latte and holds 5 rows.
        assertEquals(5, listShowing(hot, R.id.listView, "Latte").getAdapter().getCount());

        PagerActivity sweets = category(2);
        // Sweets shows sub-categories, whose list starts with Cakes.
        ListView subCategories = listShowing(sweets, R.id.listViewBrands, "Cakes");
        assertEquals(2, subCategories.getAdapter().getCount());
        // Tapping Cookies at position 1 opens its own product list with id "32" and its title.
        subCategories.performItemClick(null, 1, 1);
        Intent cookies = Host.nextStarted(500);

        assertEquals(ItemsListActivity.class.getName(), cookies.getComponent().getClassName());
        assertEquals("32", cookies.getStringExtra("id"));
        assertEquals("Cookies", cookies.getStringExtra("Title"));
    }

    @Test
    public void aSubCategorysProductsComePageByPageWithTheFirstPageCached() throws Exception {
        // Sub-category 31 is Cakes.
        Intent cakes = new Intent(app, ItemsListActivity.class).putExtra("id", "31").putExtra("Title", "Cakes");
        ItemsListActivity list = Robolectric.buildActivity(ItemsListActivity.class, cakes).setup().get();
        Host.run(2000);

        // The list shows 5 rows while the cached first page, read below, holds 4 products.
        assertEquals(5, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        ProductsItems cached = new Gson().fromJson(Host.stored(RetrofitClient.BASE_URL
                + "Product/GetCategoryItemsByCity?categoryId=31&pageNumber=1", true), ProductsItems.class);
        // Only the pageNumber=1 response is checked in the cache, keyed by the full request URL.
        assertEquals(4, cached.getProductItems().size());
    }

    @Test
    public void productsThatFailToLoadOfferTheRetryAndKeepPagingAfterAFailedPage() throws Exception {
        // Master is loaded first so the category tap can start PagerActivity.
        Master master = Robolectric.buildActivity(Master.class).setup().get();
        Host.run(1500);
        ((ListView) master.findViewById(R.id.listViewBrands)).performItemClick(null, 0, 0);
        org.robolectric.android.controller.ActivityController<PagerActivity> pager =
                Robolectric.buildActivity(PagerActivity.class, Host.nextStarted(500)).create();
        // The network is cut after create and before start, and the previous value is kept to
        // restore it after the run.
        android.net.NetworkInfo network = Host.network(null);
        // The remaining lifecycle steps run while offline, so the first product load fails.
        pager.start().postCreate(null).resume().visible();
        Host.run(1500);
        // Restoring the network alone does not reload; the retry button must be tapped.
        Host.network(network);
        View tab = pager.get().getSupportFragmentManager().getFragments().get(0).getView();
        // With the backend unreachable, the retry fails again and shows the network layout with
        // the progress bar hidden.
        TestBackend.pointAt(TestBackend.nowhere());
        tab.findViewById(R.id.sendButton).performClick();
        Host.run(1000);
        assertEquals(View.GONE, tab.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.NetworkLayout).getVisibility());

        // TestBackend.get() is called here before the retry, after the backend was pointed away.
        TestBackend.get();
        tab.findViewById(R.id.sendButton).performClick();
        // The backend is pointed away again right after the tap and before the run.
        TestBackend.pointAt(TestBackend.nowhere());
        Host.run(1500);
        ListView products = tab.findViewById(R.id.listView);
        // One scroll to the end happens with no network, so that page request fails.
        network = Host.network(null);
        // The network is restored before the next scroll.
        Host.scrollToEnd(products);
        Host.network(network);
        TestBackend.get();
        Host.scrollToEnd(products);
        // A later scroll with the backend back still loads, and the list ends at 5 rows.
        assertEquals(5, products.getAdapter().getCount());
    }

    /**
     * Intent for the Cakes sub-category list, id "31".
     */
    private Intent cakes() {
        return new Intent(app, ItemsListActivity.class).putExtra("id", "31").putExtra("Title", "Cakes");
    }

    @Test
    public void aSubCategorysProductsKeepPagingAfterAFailedPage() throws Exception {
        // The activity is only created here; Host.pagedThroughFailures drives it on and returns
        // its product list.
        ListView list = Host.pagedThroughFailures(Robolectric.buildActivity(ItemsListActivity.class, cakes()).create());
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyRefreshKeepsTheCachedRowsThatTapsOpen() throws Exception {
        // These first launches fill the categories and Cakes caches before the seed is emptied.
        Robolectric.buildActivity(Master.class).setup();
        Robolectric.buildActivity(ItemsListActivity.class, cakes()).setup();
        Host.run(1500);
        // The local variable has the same name as the backend package, so the type is written in
        // full.
        backend.Backend backend = TestBackend.get();
        com.google.gson.JsonArray categories = backend.seed.getAsJsonArray("categories");
        com.google.gson.JsonArray products = backend.seed.getAsJsonArray("products");
        // Empty seeds make the next loads return no categories and no products.
        backend.seed.add("categories", new com.google.gson.JsonArray());
        backend.seed.add("products", new com.google.gson.JsonArray());
        Master master;
        ItemsListActivity list;
        // Both screens are built and run while the seed is empty; finally puts the original arrays
        // back even if that fails.
        try {
            master = Robolectric.buildActivity(Master.class).setup().get();
            list = Robolectric.buildActivity(ItemsListActivity.class, cakes()).setup().get();
            Host.run(1500);
        } finally {
            backend.seed.add("categories", categories);
            backend.seed.add("products", products);
        }

        ((ListView) master.findViewById(R.id.listViewBrands)).performItemClick(null, 2, 2);
        // Category 2 still opens Sweets, so Master kept the cached rows instead of the empty
        // response.
        assertEquals("Sweets", Host.nextStarted(500).getStringExtra("Title"));
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        // A product tap passes the list's products as JSON in the itemsObject extra.
        String shown = Host.nextStarted(500).getStringExtra("itemsObject");
        // The passed products are the 4 of the cached first page, not an empty list.
        assertEquals(4, new Gson().fromJson(shown, ProductsItems.class).getProductItems().size());
    }

    @Test
    public void aRecycledRowOfAProductWithNoPriceShowsNone() throws Exception {
        // Loads the Cakes list so the adapter holds real rows.
        ItemsListActivity screen = Robolectric.buildActivity(ItemsListActivity.class, cakes()).setup().get();
        Host.run(2000);
        ListView list = screen.findViewById(R.id.listview);
        ArrayAdapter<ProductsItems.ProductItems> adapter = (ArrayAdapter<ProductsItems.ProductItems>) list.getAdapter();
        // A row is built for position 0 so it can be reused below.
        View row = adapter.getView(0, null, list);
        // Product 1 loses all its prices before its row is drawn.
        adapter.getItem(1).getProductItemPrices().clear();
        // Position 1 is drawn into the recycled row from position 0, so its price views still hold
        // that row's state.
        adapter.getView(1, row, list);
        // Both price headers must become invisible for a product with no prices, even in a
        // recycled row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.priceHeaderTxt).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.priceUnitHeader).getVisibility());
    }

    /** Taps a product of a category's tab and returns its page in AddToBasketPager. */
    static View product(int category, String first, int position, String name) throws InterruptedException {
        // Opens the category, then taps the product in the list that starts with first.
        PagerActivity pager = category(category);
        listShowing(pager, R.id.listView, first).performItemClick(null, position, position);
        AddToBasketPager details = Robolectric.buildActivity(AddToBasketPager.class, Host.nextStarted(500)).setup().get();
        Host.run(1500);
        ViewPager pages = details.findViewById(R.id.viewpager);
        // Only pages that the ViewPager has created as child views are searched, matched by their
        // title.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            TextView title = page.findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(name)) {
                return page;
            }
        }
        // Fails the test when no created page has that title.
        throw new AssertionError("no page for " + name);
    }

    static void choose(View page, int group, int child) {
        // The product's option groups live in an ExpandableListView on the page.
        ExpandableListView options = page.findViewById(R.id.listViewOptions);
        // The group is expanded first, since a child only has a flat position while its group is
        // expanded.
        options.expandGroup(group);
        // The flat position is computed from the group and child, and the child index is passed as
        // the row id.
        options.performItemClick(null, options.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    /**
     * Taps add to cart and runs so the basket can be stored before it is read.
     */
    static void add(View page) throws InterruptedException {
        page.findViewById(R.id.addToCartButton).performClick();
        Host.run(1500);
    }

    static List<Basket.BasketItem> basket() throws InterruptedException {
        String stored = Host.stored("Basket", false);
        // Null when nothing has been stored under "Basket" yet.
        return stored == null ? null : new Gson().fromJson(stored, Basket.class).getBasketItems();
    }

    @Test
    public void aProductWithOptionsNeedsItsRadioChoicesAndEachAddIsANewLine() throws Exception {
        // Latte is at position 0 of the first category and has option groups.
        View latte = product(0, "Latte", 0, "Latte");
        assertEquals("Espresso with steamed milk.", ((TextView) latte.findViewById(R.id.description)).getText().toString().trim());

        // Adding with no option chosen shows a toast naming the missing group, Size, and stores
        // nothing.
        add(latte);
        assertEquals(text(R.string.SelectOption_st) + " Size", ShadowToast.getTextOfLatestToast());
        assertNull(basket());

        // Group 0 child 1 and group 1 child 0 are enough to add a line priced 3.0.
        choose(latte, 0, 1);
        choose(latte, 1, 0);
        add(latte);
        // Choosing group 2 child 0 on top of those and adding again makes a second line priced
        // 3.75.
        choose(latte, 2, 0);
        add(latte);

        List<Basket.BasketItem> lines = basket();
        assertEquals(2, lines.size());
        // Line prices are stored as strings and compared within 0.001.
        assertEquals(3.0, Double.parseDouble(lines.get(0).getItemTotalPrice()), 0.001);
        assertEquals(3.75, Double.parseDouble(lines.get(1).getItemTotalPrice()), 0.001);
        assertEquals("31", lines.get(1).getItemOptions().get(2).getOptionId());
        // Each add of an optioned product becomes its own line with its own unique id.
        assertNotEquals(lines.get(0).getItemUniqueId(), lines.get(1).getItemUniqueId());
        // The footer quantity, found from the page's root view, counts both lines: "2".
        assertEquals("2", ((TextView) latte.getRootView().findViewById(R.id.quantityFooter)).getText().toString());
    }

    /**
     * Positive by taps the stepper's child at index 2 that many times, negative taps the child at
     * index 0; 0 taps nothing.
     */
    static void step(View page, int by) {
        ViewGroup stepper = page.findViewById(R.id.stepperTouch);
        for (int i = 0; i < Math.abs(by); i++) {
            stepper.getChildAt(by > 0 ? 2 : 0).performClick();
        }
    }

    @Test
    public void aProductWithoutOptionsKeepsOneLineWithItsQuantityAndInstructions() throws Exception {
        // Espresso is at position 1 of the first category and has no options.
        View espresso = product(0, "Latte", 1, "Espresso");
        step(espresso, 2);
        ((EditText) espresso.findViewById(R.id.instructionsEditText)).setText(" No sugar ");
        // The first add stores the quantity after two up steps and the instructions.
        add(espresso);
        step(espresso, -1);
        // After one step down, the second add updates that same line instead of making a new one.
        add(espresso);

        List<Basket.BasketItem> lines = basket();
        // One line only, with quantity "2", not a sum of both adds.
        assertEquals(1, lines.size());
        assertEquals("2", lines.get(0).getItemQuantity());
        assertEquals(3.0, Double.parseDouble(lines.get(0).getItemTotalPrice()), 0.001);
        // Instructions are trimmed: " No sugar " is stored as "No sugar".
        assertEquals("No sugar", lines.get(0).getItemInstructions());
    }

    /**
     * Title of the latest dialog, which must be a MaterialDialog.
     */
    static String latestDialogTitle() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void countedItemsAreRefusedPastTheOrderTotalLimitAloneAndWithTheBasket() throws Exception {
        // Both coffee products come from the second category, whose product list starts with "Iced
        // latte".
        View beans = product(1, "Iced latte", 1, "Coffee beans 250 g");
        step(beans, 2);
        // Two up steps take the beans past the order total limit on their own, so the add is
        // refused with a dialog and nothing is stored.
        add(beans);
        assertEquals(text(R.string.LimitedAmount_st), latestDialogTitle());
        assertNull(basket());
        // Back at the starting quantity the beans are accepted as the first line.
        step(beans, -2);
        add(beans);
        assertEquals(1, basket().size());

        View ground = product(1, "Iced latte", 2, "Ground coffee 250 g");
        step(ground, 1);
        // The dialog record is reset so the limit dialog checked next comes from this add, not
        // from the beans add.
        ShadowDialog.reset();
        add(ground);
        assertEquals(text(R.string.LimitedAmount_st), latestDialogTitle());
        // One step up on ground coffee is refused only together with the beans already in the
        // basket, which still holds 1 line.
        assertEquals(1, basket().size());
        step(ground, -1);
        add(ground);
        assertEquals(2, basket().size());
        // The accepted ground coffee line is flagged as included in the total price limit.
        assertEquals("true", basket().get(1).getItemIncludedInTotalPriceLimitation());
    }
}
