/*
 * Robolectric tests of the loyalty screens against the test backend. Points are earned by
 * check-ins made through the app's own API client; then MyPoints, RewardWallet,
 * RewardsListActivity, the branches tab of Master and BranchDetails are built and checked. Paged
 * lists are driven by scrolling to their end. Failures are made by pointing the app elsewhere or
 * by taking the network away, and several tests check that a list keeps paging after a failed page
 * and starts again from the first page when reloaded. setUp signs in a new user, so the points
 * counted are only those each test earns.
 */
package com.torremex.www.alameedcoffee;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.branches.BranchDetails;
import com.torremex.www.alameedcoffee.branches.BranchesListItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Backend;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points, the wallet, the rewards list and the branches. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        TestBackend.newSession();
    }

    /** Checks the user in at a branch, through the app's API call, for 10 points each. */
    private static void checkIns(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Branch "3" with language "2"; execute runs the call on the test thread, so the
            // points are in place before any screen loads.
            TestBackend.api().postCheckInUser("3", GlobalConstants.AccessToken, "2").execute();
        }
    }

    private static int rows(ListView list) {
        // The lists carry header or footer views, so their adapter is a HeaderViewListAdapter;
        // counting the wrapped adapter gives data rows only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myPointsShowsTheFiguresAndTheHistoryPageByPageAndOpensTheWallet() throws Exception {
        checkIns(5);
        int requests = backend.log.size();
        MyPoints points = Robolectric.buildActivity(MyPoints.class).setup().get();
        Host.run(2000);

        // Five check-ins at 10 points each give 50; the figure may carry a prefix, hence endsWith.
        assertTrue(shown(points, R.id.MyPointsNumber).endsWith("50"));
        assertTrue(shown(points, R.id.VisitsText).contains("5"));
        Host.scrollToEnd((ListView) points.findViewById(R.id.listview));
        assertEquals(5, rows((ListView) points.findViewById(R.id.listview)));
        assertTrue(backend.log.subList(requests, backend.log.size()).contains("GET Profile/GetUserBalanceHistory"));
        // The history is fetched with the existing session token; no new login is made.
        assertFalse(backend.log.subList(requests, backend.log.size()).contains("GET Security/Login"));
        points.findViewById(R.id.rewardsGalleryButton).performClick();
        Intent wallet = shadowOf(points).getNextStartedActivity();
        assertEquals(RewardWallet.class.getName(), wallet.getComponent().getClassName());
        // The wallet receives the current balance as an int extra.
        assertEquals(50, wallet.getIntExtra("CurrentPoints", 0));
    }

    @Test
    public void theHistoryKeepsPagingAfterAFailedPageAndStartsAgainWhenReloaded() throws Exception {
        checkIns(8);
        // The screen is only created here; Host shows it offline, then scrolls through a failing
        // page and a working one, and all 8 entries must still arrive.
        ListView history = Host.pagedThroughFailures(Robolectric.buildActivity(MyPoints.class).create());
        assertEquals(8, rows(history));

        MyPoints points = (MyPoints) history.getContext();
        points.findViewById(R.id.rewardsGalleryButton).performClick();
        // Delivers the wallet's result code 1 back to MyPoints; after the reload, the history must
        // hold 8 rows again rather than the pages appended a second time.
        shadowOf(points).receiveResult(shadowOf(points).getNextStartedActivity(), 1, null);
        Host.run(1500);
        Host.scrollToEnd(history);
        assertEquals(8, rows(history));
    }

    /** Taps a button of a row of a list, as bound by its adapter. */
    private static void tap(ListView list, int position, int button) {
        // getView builds a new row with the adapter's listeners, so the click reaches the same
        // handler a visible row would.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    /** Taps a reward's redeem button and confirms. */
    private static void redeem(ListView rewards, int position) throws InterruptedException {
        tap(rewards, position, R.id.rewardRedeemButton);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.run(1000);
    }

    private static RewardWallet wallet(Intent intent) throws InterruptedException {
        RewardWallet wallet = Robolectric.buildActivity(RewardWallet.class, intent).setup().get();
        Host.run(1000);
        return wallet;
    }

    @Test
    public void aRewardIsRedeemedWhenThePointsAllowAndOtherwiseRefusedWithItsReason() throws Exception {
        checkIns(5);
        ActivityController<MyPoints> points = Robolectric.buildActivity(MyPoints.class).setup();
        Host.run(1500);
        points.get().findViewById(R.id.rewardsGalleryButton).performClick();
        Intent open = shadowOf(points.get()).getNextStartedActivity();
        RewardWallet wallet = wallet(open);
        ListView rewards = wallet.findViewById(R.id.listview);
        assertEquals(5, rewards.getAdapter().getCount());

        // Row 4 cannot be afforded with 50 points; the refusal is a toast, with no dialog.
        tap(rewards, 4, R.id.rewardRedeemButton);
        assertEquals(text(R.string.NotEnoghPoints_st), ShadowToast.getTextOfLatestToast());
        tap(rewards, 0, R.id.RewardImage);
        assertEquals(ImageActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        // Row 0 is affordable; the success dialog offers a check-your-rewards button, found by its
        // text.
        redeem(rewards, 0);
        ArrayList<View> buttons = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, text(R.string.CheckYourRewards_st), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // That button closes the wallet with RESULT_OK, which the test then hands to MyPoints.
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        shadowOf(points.get()).receiveResult(open, Activity.RESULT_OK, null);
        Host.run(1500);

        // After RESULT_OK, MyPoints reloads the balance (50 less the 20 the reward cost) and opens
        // the rewards list.
        assertTrue(shown(points.get(), R.id.MyPointsNumber).endsWith("30"));
        assertEquals(RewardsListActivity.class.getName(), shadowOf(points.get()).getNextStartedActivity().getComponent().getClassName());
        // A new wallet built from the same intent: redeeming row 0 again is refused as already
        // taken, and row 3 as out of stock.
        RewardWallet again = wallet(open);
        redeem((ListView) again.findViewById(R.id.listview), 0);
        assertEquals(text(R.string.AlreadyTaken_st), ShadowToast.getTextOfLatestToast());
        redeem((ListView) again.findViewById(R.id.listview), 3);
        assertEquals(text(R.string.OutOfStock_st), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myRewardsComePageByPageNewestFirst() throws Exception {
        checkIns(5);
        // Two redemptions are made directly through the API before the list loads.
        TestBackend.api().redeemReward("1", GlobalConstants.AccessToken, "2").execute();
        TestBackend.api().redeemReward("2", GlobalConstants.AccessToken, "2").execute();
        RewardsListActivity list = Robolectric.buildActivity(RewardsListActivity.class).setup().get();
        Host.run(2000);

        ListView rewards = list.findViewById(R.id.listview);
        assertEquals(5, rewards.getAdapter().getCount());
        assertEquals("Free latte", ((com.torremex.www.alameedcoffee.items.RewardItems.RewardModel) rewards.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void myRewardsKeepPagingAfterAFailedPage() throws Exception {
        checkIns(5);
        TestBackend.api().redeemReward("1", GlobalConstants.AccessToken, "2").execute();
        TestBackend.api().redeemReward("2", GlobalConstants.AccessToken, "2").execute();
        // The same offline, failing, then working pass as for the history, applied to the redeemed
        // rewards.
        assertEquals(5, Host.pagedThroughFailures(Robolectric.buildActivity(RewardsListActivity.class).create()).getAdapter().getCount());
    }

    @Test
    public void aRewardsScreenThatFailsToLoadStopsTheSpinnerAndSaysSo() throws Exception {
        // nothingThere and nowhere are two ways for the load to fail; in either case the spinner
        // must be hidden and the error toast shown.
        TestBackend.pointAt(TestBackend.nothingThere());
        RewardWallet wallet = wallet(new Intent().putExtra("CurrentPoints", 50));
        assertEquals(View.GONE, wallet.findViewById(R.id.progressBar).getVisibility());
        assertEquals(text(R.string.SomeWrong_st), ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so the second check cannot pass on the first screen's message.
        ShadowToast.reset();
        TestBackend.pointAt(TestBackend.nowhere());
        RewardsListActivity list = Robolectric.buildActivity(RewardsListActivity.class).setup().get();
        Host.run(1000);
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals(text(R.string.SomeWrong_st), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBranchesTabComesPageByPageCachedAndABranchShowsItsDetailsAndLinks() throws Exception {
        Master master = Robolectric.buildActivity(Master.class).setup().get();
        Host.run(1500);
        ((ViewPager) master.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.run(1000);
        ListView branches = master.findViewById(R.id.listview);
        Host.scrollToEnd(branches);
        // Five branches show after scrolling, while the cached first-page response holds 4, so
        // each page is cached under its full URL.
        assertEquals(5, branches.getAdapter().getCount());
        assertEquals(4, new Gson().fromJson(Host.stored(RetrofitClient.BASE_URL + "Branch/GetBranchesByBrandId?brandId=1&pageNumber=1", true),
                BranchesListItems.class).getBranchModel().size());

        // Row 2 opens Sweifieh; the started intent is used to build BranchDetails.
        branches.performItemClick(null, 2, 2);
        BranchDetails details = Robolectric.buildActivity(BranchDetails.class, shadowOf(master).getNextStartedActivity()).setup().get();
        Host.run(1000);
        assertEquals("Sweifieh", shown(details, R.id.txtTitle));
        assertEquals("Wakalat Street, Amman", shown(details, R.id.AddressText).trim());
        assertEquals("07:00 - 23:00", shown(details, R.id.OpeningText).trim());
        assertEquals(2, ((ViewPager) details.findViewById(R.id.pager)).getAdapter().getCount());
        details.findViewById(R.id.LocationImage).performClick();
        // The map link puts the branch's coordinates and title in a q=loc: query; the call link is
        // a tel: URI.
        assertEquals("http://maps.google.com/maps?q=loc:31.956,35.862 (Sweifieh)", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.CallImage).performClick();
        assertEquals("tel:+96265920003", shadowOf(details).getNextStartedActivity().getDataString());
    }

    private static ListView branchesTab(Master master) throws InterruptedException {
        ((ViewPager) master.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.run(1000);
        return master.findViewById(R.id.listview);
    }

    @Test
    public void theBranchesListKeepsPagingAfterAFailedPageAndShowsAgainWhenItsViewIsMadeAnew() throws Exception {
        Master master = Robolectric.buildActivity(Master.class).setup().get();
        Host.run(1500);
        ListView branches = branchesTab(master);
        // The next page is tried first with no network, then against an unreachable server, then
        // against the backend again.
        android.net.NetworkInfo network = Host.network(null);
        Host.scrollToEnd(branches);
        Host.network(network);
        TestBackend.pointAt(TestBackend.nowhere());
        Host.scrollToEnd(branches);
        TestBackend.get();
        Host.scrollToEnd(branches);
        assertEquals(5, branches.getAdapter().getCount());

        android.support.v4.app.Fragment tab = master.getSupportFragmentManager().getFragments().get(1);
        // Detaching and attaching the fragment rebuilds its view, and commitNow does so at once;
        // the list must then show only the first page of 4.
        master.getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commitNow();
        Host.run(1000);
        assertEquals(4, ((ListView) master.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void anEmptyRefreshKeepsTheCachedBranchesThatTapsOpen() throws Exception {
        // The first Master loads the branches and caches them.
        Robolectric.buildActivity(Master.class).setup();
        Host.run(1500);
        com.google.gson.JsonArray seeded = backend.seed.getAsJsonArray("branches");
        // Empties the server's list for the second Master only; the finally block puts the shared
        // seed back even if the build throws.
        backend.seed.add("branches", new com.google.gson.JsonArray());
        Master master;
        try {
            master = Robolectric.buildActivity(Master.class).setup().get();
            Host.run(1500);
        } finally {
            backend.seed.add("branches", seeded);
        }
        branchesTab(master).performItemClick(null, 2, 2);
        // The tap still opens Sweifieh from the cached rows, so an empty answer must not clear
        // them.
        assertEquals("Sweifieh", shadowOf(master).getNextStartedActivity().getStringExtra("Title"));
    }

    @Test
    public void aBranchThatFailsToLoadStopsTheSpinnerAndSaysSo() throws Exception {
        TestBackend.pointAt(TestBackend.nowhere());
        // Title and id "3" are passed as extras while the backend is unreachable.
        BranchDetails details = Robolectric.buildActivity(BranchDetails.class,
                new Intent().putExtra("Title", "Sweifieh").putExtra("id", "3")).setup().get();
        Host.run(1000);
        assertEquals(View.GONE, details.findViewById(R.id.progressBar).getVisibility());
        assertEquals(text(R.string.SomeWrong_st), ShadowToast.getTextOfLatestToast());
    }
}
