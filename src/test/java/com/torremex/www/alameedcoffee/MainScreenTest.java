/*
 * Robolectric tests that drive the Master screen against the shared test backend and check what
 * the user sees and what the screen starts or stores. Each test begins in setUp with a fresh
 * session and the completed flag stored, and then builds Master through the master helpers, which
 * wait a fixed Host.run period before returning. Check-in tests place the device with Host.standAt
 * before tapping check in, so the branch list or dialog depends on that point. Push tests pass
 * JSON to the application's push handler and then build Master from whatever intent it starts.
 * Badges are read back from the sibling views of the icon they belong to.
 */
package com.torremex.www.alameedcoffee;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torremex.www.alameedcoffee.branches.BranchDetails;
import com.torremex.www.alameedcoffee.ordering.CheckOutOrder;
import com.torremex.www.alameedcoffee.ordering.OrderDetails;
import com.torremex.www.alameedcoffee.ordering.OrderHistory;
import com.torremex.www.alameedcoffee.utils.BadgeView;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Master's tabs, drawer, check-in, QR code, badges, prompts and push launches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The shared test backend, read after actions to inspect its request log, stored ratings and
     * seed values.
     */
    private Backend backend;
    private Context app;
    /**
     * The mobile number of the session opened in setUp; the QR test expects the code to hold it
     * without its first character.
     */
    private String mobile;

    @Before
    public void setUp() throws Exception {
        // The backend is fetched before the session is opened, so newSession works against the
        // same backend instance.
        backend = TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        mobile = TestBackend.newSession();
        // Every test starts with the isCompleted preference already stored as "true".
        UtilityHelper.putPref("isCompleted", "true", app);
    }

    /**
     * Runs the full create-to-resume setup with the given intent, then calls Host.run(1500) before
     * returning, so tests check the screen after that run instead of straight after setup.
     */
    private static Master master(Intent intent) throws InterruptedException {
        Master master = Robolectric.buildActivity(Master.class, intent).setup().get();
        Host.run(1500);
        return master;
    }

    /**
     * Plain launch with no extras, which is what most tests need.
     */
    private Master master() throws InterruptedException {
        return master(new Intent(app, Master.class));
    }

    /** The text of the visible badge on a view, or null when it has none. */
    private static String badge(View target) {
        // The badge is looked for among the siblings of the view, so the view's parent must be a
        // ViewGroup or the cast throws.
        ViewGroup frame = (ViewGroup) target.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // Hidden badges are skipped, so an icon whose badge has been hidden reads as null and
            // not as its last text.
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return ((BadgeView) child).getText().toString();
            }
        }
        // Also null when the parent holds no BadgeView.
        return null;
    }

    @Test
    public void theHomeTabListsTheCategoriesAndTheBranchesTabTheBranches() throws Exception {
        Master master = master();

        ListView categories = master.findViewById(R.id.listViewBrands);
        // The Home tab's category list holds 3 rows, the same 3 categories that MenuTest opens by
        // position.
        assertEquals(3, categories.getAdapter().getCount());
        ((ViewPager) master.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The tab switch is followed by a run so the Branches tab can load before its list is
        // read.
        Host.run(500);
        ListView branches = master.findViewById(R.id.listview);
        // At least 4 branches, not an exact count, are required here.
        assertTrue(branches.getAdapter().getCount() >= 4);
    }

    /** Clicks item position of the navigation drawer of a screen. */
    private static void drawerItem(android.app.Activity screen, int position) throws InterruptedException {
        // The drawer's RecyclerView comes from the material drawer library's own resource id, not
        // from the app's R.
        RecyclerView items = screen.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // RecyclerView only makes view holders for laid-out rows, so it is measured and laid out
        // at 600 by 2000; without this findViewHolderForAdapterPosition returns null and the click
        // throws.
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 600, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A short run after the click lets the drawer's action take effect before the caller
        // checks for a started activity.
        Host.run(200);
    }

    @Test
    public void eachDrawerItemOpensItsScreenOnMasterAndOnTheOtherScreens() throws Exception {
        Master master = master();
        // Drawer items by position; null marks the item that opens a market link instead of a
        // screen, checked by its data string below.
        Class<?>[] screens = {Master.class, ProfileActivity.class, InviteFriends.class, OrderHistory.class,
                ContactUs.class, ConnectWithUs.class, null, ChangeLanguageSettings.class};
        for (int position = 0; position < screens.length; position++) {
            drawerItem(master, position);
            Intent started = shadowOf(master).getNextStartedActivity();
            // For the null slot, position 6, the intent must carry the market details URI built
            // from the app's own package name.
            if (screens[position] == null) {
                assertEquals("market://details?id=" + app.getPackageName(), started.getDataString());
            } else {
                assertEquals(screens[position].getName(), started.getComponent().getClassName());
            }
        }
        // Position 8 starts no activity; it opens a MaterialDialog whose title is checked instead.
        drawerItem(master, 8);
        assertEquals(text(R.string.AppDeveloper_st), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // From any screen other than Master, the first item must return to Master with
        // FLAG_ACTIVITY_CLEAR_TOP set, as asserted just below.
        ConnectWithUs other = Robolectric.buildActivity(ConnectWithUs.class).setup().get();
        drawerItem(other, 0);
        Intent home = shadowOf(other).getNextStartedActivity();
        assertEquals(Master.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Runs 600 before the tap and 2500 after it, so the location lookup and branch request can
     * finish before the result is read.
     */
    private static void checkIn(Master master) throws InterruptedException {
        Host.run(600);
        master.findViewById(R.id.checkInLayout).performClick();
        Host.run(2500);
    }

    /** Opens Master at a point, with the location permission granted, and taps check in. */
    private Master checkInAt(double latitude, double longitude) throws InterruptedException {
        // Permission is granted before Master is built, so check in goes straight to the lookup
        // with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.standAt(latitude, longitude, true);
        Master master = master();
        checkIn(master);
        return master;
    }

    /**
     * Reads a TextView from the latest dialog by id; used for the check-in dialog's description
     * and branch name.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void checkingInAtTheOneBranchInRangeAsksForTheLocationAndThanksTheUser() throws Exception {
        // Here the permission is not granted first, so the tap must request it.
        Host.standAt(31.9560, 35.8620, true);
        Master master = master();

        checkIn(master);
        // The request is checked through the shadow; only the first requested permission is
        // compared.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(master).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered straight to the activity's result handler, as the system would
        // after the user accepts, and then a run lets the check-in finish.
        master.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run(1000);

        // A point within range of one branch gives the thanks dialog for that branch with no list
        // shown.
        assertEquals(text(R.string.TanksForVisiting_st), dialogText(R.id.Description));
        assertEquals("Sweifieh", dialogText(R.id.BranchName));
        // The backend's request log confirms the check-in was posted, not only shown.
        assertTrue(backend.log.contains("POST Branch/CheckInUser"));
    }

    @Test
    public void afterPickingFromAllBranchesTheOneBranchInRangeIsStillCheckedIn() throws Exception {
        // At 0,0 no branch is in range, and the list offers all 5 branches.
        Master master = checkInAt(0, 0);
        ListView list = master.findViewById(R.id.listViewBranches);
        assertEquals(5, list.getAdapter().getCount());
        // Position 4 of the full list is Irbid, which is checked in by picking it.
        list.performItemClick(null, 4, 4);
        Host.run(1000);
        assertEquals("Irbid", dialogText(R.id.BranchName));

        // Moving within range of Sweifieh and checking in again must give Sweifieh, so the earlier
        // manual pick does not stick.
        Host.standAt(31.9560, 35.8620, true);
        checkIn(master);

        assertEquals("Sweifieh", dialogText(R.id.BranchName));
    }

    @Test
    public void eachLookupShowsTheListThatItsTapsIndex() throws Exception {
        // The same ListView is reused across lookups; each check in must replace its rows.
        Master master = checkInAt(0, 0);
        ListView list = master.findViewById(R.id.listViewBranches);
        // Expected row counts by lookup: 2 branches in range at the first point, all 5 at 0,0,
        // then 2 again.
        int[] shown = {2, 5, 2};
        double[] latitudes = {31.9525, 0, 31.9525};
        double[] longitudes = {35.8815, 0, 35.8815};
        for (int i = 0; i < shown.length; i++) {
            Host.standAt(latitudes[i], longitudes[i], true);
            checkIn(master);
            // Counts alternate 2, 5, 2, so a shorter result must not keep rows from the longer one
            // before it.
            assertEquals(shown[i], list.getAdapter().getCount());
        }
    }

    @Test
    public void twoBranchesInRangeArePickedFromTheList() throws Exception {
        // This point is in range of two branches, so check in shows the branch list instead of a
        // dialog.
        Master master = checkInAt(31.9525, 35.8815);

        ListView list = master.findViewById(R.id.listViewBranches);
        assertEquals(View.VISIBLE, master.findViewById(R.id.branchesLayout).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 of the two is Abdoun Park.
        list.performItemClick(null, 1, 1);
        Host.run(1000);

        assertEquals("Abdoun Park", dialogText(R.id.BranchName));
    }

    @Test
    public void farFromEveryBranchTheNearestIsOfferedAndOpensItsDetails() throws Exception {
        // This point is in range of no branch, so a dialog invites the user to visit the nearest
        // one.
        Master master = checkInAt(31.9, 35.9);

        assertEquals(text(R.string.PleaseVisit_st), dialogText(R.id.Description));
        // Tapping OK on that dialog leads to BranchDetails for the branch that was offered.
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        Intent details = shadowOf(master).getNextStartedActivity();
        assertEquals(BranchDetails.class.getName(), details.getComponent().getClassName());
        // The nearest branch at this point has id "1" and title "Abdoun".
        assertEquals("1", details.getStringExtra("id"));
        assertEquals("Abdoun", details.getStringExtra("Title"));
    }

    @Test
    public void theQrCodeHoldsTheStoredMobileAndATapHidesIt() throws Exception {
        Master master = master();
        // Tapping the small QR image shows the large one.
        master.findViewById(R.id.QrCodeImageView).performClick();
        ImageView big = master.findViewById(R.id.QrBigImage);

        assertEquals(View.VISIBLE, big.getVisibility());
        // The large image must hold a BitmapDrawable for its pixels to be read back.
        Bitmap qr = ((BitmapDrawable) big.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Pixels are copied row by row with the bitmap width as stride, the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing binarizes the pixels and decodes them as a QR code, so the test reads the code's
        // actual content.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // The code holds the stored mobile minus its first character.
        assertEquals(mobile.substring(1), new QRCodeReader().decode(image).getText());
        // Tapping the large image hides the whole QR layout.
        big.performClick();
        assertEquals(View.GONE, master.findViewById(R.id.QrLayout).getVisibility());
    }

    @Test
    public void theUnreadBadgeCountsTheNotificationsAndReadingThemClearsIt() throws Exception {
        // The controller is kept so Master can be paused and resumed around the Notifications
        // screen.
        ActivityController<Master> controller = Robolectric.buildActivity(Master.class).setup();
        Host.run(1500);
        View bell = controller.get().findViewById(R.id.notification);
        // The backend seed starts with 5 unread notifications for this session.
        assertEquals("5", badge(bell));

        // Tapping the bell starts Notifications and hides the badge at once, before that screen is
        // even built.
        bell.performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertNull(badge(bell));
        // Master is paused while Notifications opens, so resume below repeats the unread count
        // lookup.
        controller.pause();
        // Notifications is built from the exact intent that the bell started.
        Notifications notifications = Robolectric.buildActivity(Notifications.class, open).setup().get();
        Host.run(1500);
        assertEquals(5, ((ListView) notifications.findViewById(R.id.listview)).getAdapter().getCount());
        // After resume the badge stays hidden, and the backend itself now reports "0" unread, so
        // opening the list marked them read.
        controller.resume();
        Host.run(1500);

        assertNull(badge(bell));
        assertEquals("0", TestBackend.api().getUnreadNotificationNumber(GlobalConstants.AccessToken, "2").execute().body().getData());
    }

    @Test
    public void theBasketBadgeCountsTheStoredLinesAndTheIconOpensTheCheckout() throws Exception {
        // A stored basket with 2 items, written before Master is built so the badge reads it at
        // start.
        Host.store("Basket", "{\"BasketItems\":[{\"ItemId\":\"1\"},{\"ItemId\":\"2\"}]}");
        Master master = master();
        View basket = master.findViewById(R.id.basket);

        assertEquals(View.VISIBLE, basket.getVisibility());
        // The basket badge counts the stored lines: 2 here.
        assertEquals("2", badge(basket));
        basket.performClick();
        // Tapping the basket icon opens the checkout.
        assertEquals(CheckOutOrder.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachCountedLaunchAddsOneAndTheFifteenthAsksForARating() throws Exception {
        // Only launches that carry the openAppCount extra are counted.
        Intent launch = new Intent(app, Master.class).putExtra("openAppCount", "openAppCount");
        Master first = master(launch);
        // After one counted launch the stored count reads "6"; the QR layout is also shown on such
        // a launch.
        assertEquals("6", Host.stored("openAppCount", false));
        assertEquals(View.VISIBLE, first.findViewById(R.id.QrLayout).getVisibility());

        // With "15" stored, the next counted launch asks for a rating.
        Host.store("openAppCount", "15");
        master(launch);

        assertEquals(text(R.string.RateAppTitle_st), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Once the rating is asked for, the stored count restarts at "1".
        assertEquals("1", Host.stored("openAppCount", false));
    }

    /** What the push handler starts for a notification opened with the given data. */
    private Intent push(JSONObject data) throws InterruptedException {
        ((BaseApplication) app).openMaster(data);
        // Waits up to 500 for the handler's started activity and returns its intent.
        return Host.nextStarted(500);
    }

    @Test
    public void aRateUsPushAsksForARatingAndSendsIt() throws Exception {
        // GCM picks the push kind, GCMID becomes the rated branch's id, and GCMBody is a message
        // text.
        Intent launch = push(new JSONObject().put("GCM", "RateUs").put("GCMID", "3").put("GCMBody", "How was Sweifieh?"));
        assertEquals(Master.class.getName(), launch.getComponent().getClassName());
        // Master is built from the handler's own intent, so the push data reaches it through that
        // intent.
        master(launch);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.RateUs_st), dialog.getTitleView().getText().toString());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) dialog.findViewById(R.id.FeedBackEdit)).setText(" Great coffee ");
        // Submitting with the positive button posts the rating; a run follows before the toast and
        // backend are checked.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(1000);

        assertEquals(text(R.string.ThankyouforratingUs_st), ShadowToast.getTextOfLatestToast());
        com.google.gson.JsonObject rating = backend.ratings.get(backend.ratings.size() - 1);
        // The last stored rating is the one just sent; its BranchId comes from GCMID "3".
        assertEquals("3", rating.get("BranchId").getAsString());
        // A rating of 4 on the bar is sent as "4.0".
        assertEquals("4.0", rating.get("RateValue").getAsString());
        // Feedback is trimmed before it is sent: " Great coffee " becomes "Great coffee".
        assertEquals("Great coffee", rating.get("FeedBack").getAsString());
    }

    @Test
    public void theOtherPushesOpenTheirScreens() throws Exception {
        // A Rewards push makes Master open the rewards list.
        Master rewards = master(push(new JSONObject().put("GCM", "Rewards")));
        assertEquals(RewardsListActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());

        // An Order push opens OrderDetails; GCMID 42 becomes the Id extra.
        Master order = master(push(new JSONObject().put("GCM", "Order").put("GCMID", "42")));
        Intent details = shadowOf(order).getNextStartedActivity();
        assertEquals(OrderDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("42", details.getStringExtra("Id"));

        // A Notification push with no Title or Body opens the notifications list.
        Master list = master(push(new JSONObject().put("GCM", "Notification")));
        assertEquals(Notifications.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A Notification push that carries Title and Body shows them in a dialog on Master
        // instead.
        master(push(new JSONObject().put("GCM", "Notification").put("Title", "Closed today").put("Body", "Abdoun is closed for works.")));
        MaterialDialog message = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Closed today", message.getTitleView().getText().toString());
        assertEquals("Abdoun is closed for works.", message.getContentView().getText().toString());
    }

    @Test
    public void aSessionEndedBySigningInElsewhereLogsOut() throws Exception {
        // The code wait is set to 0 only for the second sign-in and restored in finally, so a
        // failed sign-in cannot leave the seed changed for other tests.
        long wait = backend.seed.get("codeWaitMillis").getAsLong();
        backend.seed.addProperty("codeWaitMillis", 0);
        try {
            // Signing in again with the same mobile ends this test's session.
            TestBackend.signIn(mobile);
        } finally {
            backend.seed.addProperty("codeWaitMillis", wait);
        }
        Master master = master();

        // Master sends an ended session to Splash and clears the stored and the global session
        // token.
        assertEquals(Splash.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        assertNull(UtilityHelper.getPref("SessionToken", app));
        assertNull(GlobalConstants.SessionToken);
    }
}
