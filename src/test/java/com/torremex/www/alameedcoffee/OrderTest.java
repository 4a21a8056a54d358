/*
 * Drives the ordering screens under Robolectric against the test backend from TestBackend. The
 * tests fill the basket through MenuTest's product screens and open CheckOutOrder from it. Each
 * check then happens both on screen and through the app's own API calls to the backend. setUp
 * signs a new user in before each test, so orders and addresses from one test do not show up in
 * another. Host.run is called after every action that reaches the server, and the assertions come
 * after it.
 */
package com.torremex.www.alameedcoffee;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.items.OrderHistoryItems;
import com.torremex.www.alameedcoffee.ordering.AddNewAddress;
import com.torremex.www.alameedcoffee.ordering.CheckOutOrder;
import com.torremex.www.alameedcoffee.ordering.MapActivity;
import com.torremex.www.alameedcoffee.ordering.OrderDetails;
import com.torremex.www.alameedcoffee.ordering.OrderHistory;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout, delivery addresses, the order history and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * The Robolectric Application of the current test; each test gets a new one.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Creates a new user and session, so the backend holds no order history or saved address
        // for this test.
        TestBackend.newSession();
    }

    /** Fills the basket through the app: a large latte with an extra shot, and two espressos. */
    private static void fillBasket() throws InterruptedException {
        // The category index, category name, product index and product name locate the product
        // screen; choose and step then act on that view before add puts it in the basket.
        View latte = MenuTest.product(0, "Latte", 0, "Latte");
        MenuTest.choose(latte, 0, 1);
        MenuTest.choose(latte, 1, 0);
        MenuTest.choose(latte, 2, 0);
        MenuTest.add(latte);
        View espresso = MenuTest.product(0, "Latte", 1, "Espresso");
        MenuTest.step(espresso, 1);
        MenuTest.add(espresso);
    }

    /**
     * Shared by every test that checks out. The activity is returned only after Host.run, because
     * the basket lines and branches are loaded by requests.
     */
    private static CheckOutOrder checkout() throws InterruptedException {
        CheckOutOrder checkout = Robolectric.buildActivity(CheckOutOrder.class).setup().get();
        Host.run(1500);
        return checkout;
    }

    /** Orders the basket for pickup at the second branch that takes orders. */
    private static void orderForPickup(CheckOutOrder checkout) throws InterruptedException {
        // Pickup must be chosen before the branch, so that the branch spinner is what the checkout
        // reads instead of a delivery address.
        checkout.findViewById(R.id.pickUpRadioButton).performClick();
        ((Spinner) checkout.findViewById(R.id.branchesSpinner)).setSelection(1);
        Host.run(200);
        // The wait after the click is the longest in this helper, because placing the order and
        // showing the success dialog both follow the request.
        checkout.findViewById(R.id.checkOutMainButton).performClick();
        Host.run(2500);
    }

    /**
     * Each helper call returns the newest dialog, so it must come right after the click that opens
     * the dialog being checked.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBasketIsOrderedForPickupAndTheSuccessDialogLeadsToTheOrderHistory() throws Exception {
        fillBasket();
        CheckOutOrder checkout = checkout();
        // The list is wrapped by a HeaderViewListAdapter, so its count includes header rows; the
        // inner adapter holds only the basket lines (latte, espresso).
        assertEquals(2, ((HeaderViewListAdapter) ((ListView) checkout.findViewById(R.id.listviewCheckOut)).getAdapter()).getWrappedAdapter().getCount());
        assertEquals("JOD 6.75", ((TextView) checkout.findViewById(R.id.subTotal)).getText().toString().trim());

        orderForPickup(checkout);
        Dialog success = ShadowDialog.getLatestDialog();
        // Walks the dialog's own view tree: the content frame, its first child, then that child's
        // fourth child, which holds the buttons. If the dialog layout changes, these indexes
        // break.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) success.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3);
        assertEquals(text(R.string.OrderHistory_st), ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();

        // Three effects of a successful order: OrderHistory is started, the basket is emptied, and
        // the server has exactly one order for this new user.
        assertEquals(OrderHistory.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MenuTest.basket().size());
        // Asks the server directly, with the session token from setUp, so the order is checked
        // apart from any screen.
        OrderHistoryItems orders = TestBackend.api().getOrderHistory("1", GlobalConstants.AccessToken, "2").execute().body();
        assertEquals(1, orders.getUserOrderModel().size());
        assertEquals(7.83, TestBackend.api().getOrderDetails("" + orders.getUserOrderModel().get(0).getId(),
                GlobalConstants.AccessToken, "2").execute().body().getTotalAmount(), 0.001);
    }

    @Test
    public void deliveryWithoutAnAddressIsRefusedAndLinesAndTheBasketCanBeDeleted() throws Exception {
        fillBasket();
        CheckOutOrder checkout = checkout();
        // Delivery is left as chosen on opening and no address exists for the new user, so the
        // click stops at the EmptyAddress dialog.
        checkout.findViewById(R.id.checkOutMainButton).performClick();
        assertEquals(text(R.string.EmptyAddress_st), latestDialog().getTitleView().getText().toString());

        ((ListView) checkout.findViewById(R.id.listviewCheckOut)).getChildAt(0).findViewById(R.id.delete).performClick();
        // Confirms deleting the first line, the latte, which leaves the espresso as the only
        // basket line.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(500);
        assertEquals(1, MenuTest.basket().size());
        assertEquals("Espresso", MenuTest.basket().get(0).getItemName());

        checkout.findViewById(R.id.cancelMainButton).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(500);
        assertTrue(checkout.isFinishing());
        // Cancelling may leave the basket null or empty, and both are accepted.
        assertTrue(MenuTest.basket() == null || MenuTest.basket().isEmpty());
    }

    private static LatLng camera(Activity map) {
        // A one-element array lets the anonymous callback hand back the camera target. It stays
        // null if the callback never runs.
        final LatLng[] target = new LatLng[1];
        ((MapView) map.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                target[0] = googleMap.getCameraPosition().target;
            }
        });
        // Idling the main looper runs the getMapAsync callback before target[0] is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return target[0];
    }

    @Test
    public void aNewAddressIsCheckedPickedOnTheMapSavedAndOfferedAtCheckout() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Places the device at a fixed spot; the camera check below expects this latitude. The
        // third argument is true here and false in the settings test, where a dialog then sends
        // the user to the settings.
        Host.standAt(31.9560, 35.8620, true);
        AddNewAddress form = Robolectric.buildActivity(AddNewAddress.class).setup().get();
        Host.run(1000);
        ((EditText) form.findViewById(R.id.addressName)).setText("Ho");
        // "Ho" has two characters and is refused with the minimum-length error. The form stays
        // open for the map step.
        form.findViewById(R.id.saveButton).performClick();
        assertEquals(text(R.string.minumumAdressChar_st), ((EditText) form.findViewById(R.id.addressName)).getError().toString());

        form.findViewById(R.id.MapImageView).performClick();
        // The same intent is passed to receiveResult below, so the form gets the map's result as
        // the answer to its own request.
        Intent pick = shadowOf(form).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        Host.run(1000);
        assertEquals(31.9560, camera(map).latitude, 0.0001);
        map.findViewById(R.id.selectButton).performClick();
        // The selection only becomes the map's result after this confirmation dialog.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        ((EditText) form.findViewById(R.id.addressName)).setText("Home");
        ((Spinner) form.findViewById(R.id.CitySpinner)).setSelection(0);
        ((EditText) form.findViewById(R.id.BuildingNom)).setText("12");
        ((EditText) form.findViewById(R.id.addressDetails)).setText("Wakalat Street, second floor");
        Host.run(200);
        // All fields are now filled and the location is picked; the form finishing shows the save
        // went through.
        form.findViewById(R.id.saveButton).performClick();
        Host.run(1000);
        assertTrue(form.isFinishing());

        // One espresso gives the checkout a line to show. The address spinner then lists the
        // single address saved above, with city index 0 shown as Amman.
        MenuTest.add(MenuTest.product(0, "Latte", 1, "Espresso"));
        CheckOutOrder checkout = checkout();
        assertEquals(1, ((Spinner) checkout.findViewById(R.id.addressSpinner)).getAdapter().getCount());
        assertEquals("Amman , Wakalat Street, second floor", ((TextView) checkout.findViewById(R.id.addressTxt)).getText().toString());
    }

    @Test
    public void theMapIsSetUpAgainAfterLocationIsTurnedOnInTheSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.standAt(31.9990, 35.8400, false);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Host.run(1000);
        // The dialog's positive button opens the settings screen, whose intent is kept to answer
        // below.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(map).getNextStartedActivity();

        Host.standAt(31.9990, 35.8400, true);
        // Location is now on, and the map is set up again even though the result is
        // RESULT_CANCELED.
        shadowOf(map).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.run(1000);

        assertEquals(35.8400, camera(map).longitude, 0.0001);
    }

    @Test
    public void theOrderHistoryComesPageByPageCachedAndAnOrderShowsItsLinesAndTotals() throws Exception {
        fillBasket();
        // Each order empties the basket, so after each of the first four orders one espresso is
        // added for the next checkout.
        for (int order = 0; order < 5; order++) {
            CheckOutOrder checkout = checkout();
            orderForPickup(checkout);
            if (order < 4) {
                MenuTest.add(MenuTest.product(0, "Latte", 1, "Espresso"));
            }
        }
        OrderHistory history = Robolectric.buildActivity(OrderHistory.class).setup().get();
        Host.run(2000);
        ListView list = history.findViewById(R.id.listview);
        assertEquals(5, list.getAdapter().getCount());
        // The cached first page holds four orders while the list shows five, so more than one page
        // was loaded.
        assertEquals(4, new Gson().fromJson(Host.stored(RetrofitClient.BASE_URL + "Order/GetUserOrders?pageNumber=1", true),
                OrderHistoryItems.class).getUserOrderModel().size());
        Host.scrollToEnd(list);
        history.onRefresh();
        // After a refresh, the next loads first meet an unreachable server and then no network.
        // Host.network returns the previous network, which is passed back to restore it.
        // TestBackend.get then points the client back at the backend.
        TestBackend.pointAt(TestBackend.nowhere());
        Host.run(1000);
        android.net.NetworkInfo network = Host.network(null);
        Host.scrollToEnd(list);
        Host.network(network);
        TestBackend.get();
        Host.scrollToEnd(list);
        // Still five rows after the failures and the retry, so no page was lost or added twice.
        assertEquals(5, list.getAdapter().getCount());

        // The fifth row is the order of the full basket, whose total matches the first test's
        // total of 7.83.
        list.performItemClick(null, 4, 4);
        OrderDetails details = Robolectric.buildActivity(OrderDetails.class, shadowOf(history).getNextStartedActivity()).setup().get();
        Host.run(1000);
        ListView lines = details.findViewById(R.id.listview);
        assertEquals(2 + 2, lines.getAdapter().getCount());
        assertEquals("JOD 7.83", ((TextView) details.findViewById(R.id.orderTotal)).getText().toString().trim());
    }

    @Test
    public void theCheckoutCountsEachCountedLinesQuantityAgainstTheLimit() throws Exception {
        View beans = MenuTest.product(1, "Iced latte", 1, "Coffee beans 250 g");
        MenuTest.step(beans, 1);
        MenuTest.add(beans);
        // The seed is shared by every test in the run, because the backend is started once. The
        // finally block puts the limit back to 20 so that later checkouts are not refused.
        com.google.gson.JsonObject seed = TestBackend.get().seed;
        seed.addProperty("orderTotalPriceLimitation", 15.0);
        try {
            checkout().findViewById(R.id.checkOutMainButton).performClick();
        } finally {
            seed.addProperty("orderTotalPriceLimitation", 20.0);
        }
        // With the limit at 15, checking out these beans is refused with the LimitedAmount dialog.
        assertEquals(text(R.string.LimitedAmount_st), latestDialog().getTitleView().getText().toString());
    }

    @Test
    public void theImageViewerShowsABasketLinesImageFullSize() throws Exception {
        fillBasket();
        CheckOutOrder checkout = checkout();
        ((ListView) checkout.findViewById(R.id.listviewCheckOut)).getChildAt(0).findViewById(R.id.image).performClick();
        Intent open = shadowOf(checkout).getNextStartedActivity();
        // The image click starts the viewer with the product's image URL in the "ImageURL" extra.
        assertTrue(open.getStringExtra("ImageURL").endsWith("/Images/product101.png"));

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        // The image loads in the background, so this polls up to 50 times, 200 ms apart, until the
        // photo view has a drawable.
        for (int wait = 0; wait < 50 && ((ImageView) viewer.findViewById(R.id.photoView)).getDrawable() == null; wait++) {
            Host.run(200);
        }

        assertNotNull(((ImageView) viewer.findViewById(R.id.photoView)).getDrawable());
    }
}
