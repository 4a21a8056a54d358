/*
 * Builds a navigation drawer with nine fixed items for an activity and its toolbar, and routes
 * taps to screens or actions. The constructor only stores the selected identifier. initDrawer
 * builds the drawer, replaces the stored one and returns it. A tap maps its position either to a
 * screen class, started with REORDER_TO_FRONT, or to an action run in place: the store page for
 * rating, or the developer dialog. Positions and identifiers both run from 0 to 8, so the switch
 * and withSelectedItem depend on the order in addDrawerItems.
 */
package com.torremex.www.alameedcoffee.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.torremex.www.alameedcoffee.ChangeLanguageSettings;
import com.torremex.www.alameedcoffee.ConnectWithUs;
import com.torremex.www.alameedcoffee.ContactUs;
import com.torremex.www.alameedcoffee.InviteFriends;
import com.torremex.www.alameedcoffee.Master;
import com.torremex.www.alameedcoffee.ProfileActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.ordering.OrderHistory;

/**
 * The navigation drawer of the screens other than Master: Master's nine items, in its order and
 * with the same actions, with the given item selected. Item identifiers equal their positions.
 */
public class DrawerInit {
    private Drawer drawer;
    /**
     * The identifier of the item shown as selected; it equals the item's position, from 0 for home
     * to 8 for the developer item.
     */
    private final int selected;

    public DrawerInit(Drawer drawer, int selected) {
        this.drawer = drawer;
        this.selected = selected;
    }

    /**
     * All items share the same selected color and white text in both states; only the name,
     * identifier and icon differ.
     */
    private static PrimaryDrawerItem item(int name, long identifier, int icon) {
        return new PrimaryDrawerItem().withName(name).withIdentifier(identifier).withSelectedColorRes(R.color.drawerSelectedColor).withIcon(icon).withTextColorRes(R.color.white).withSelectedTextColorRes(R.color.white);
    }

    public Drawer initDrawer(final Activity activity, Toolbar toolbar) {
        // withActionBarDrawerToggle(false) means no ActionBarDrawerToggle is attached to the
        // toolbar.
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withSliderBackgroundColorRes(R.color.drawerbackLoli)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(false)
                .addDrawerItems(
                        item(R.string.app_name, 0L, R.drawable.drawer_home_icon),
                        item(R.string.MyProfile_st, 1L, R.drawable.drawer_profile),
                        item(R.string.InviteFriends_st, 2L, R.drawable.invite),
                        item(R.string.MyOrders_st, 3L, R.drawable.drawer_order_icon),
                        item(R.string.ContactUs_st, 4L, R.drawable.contact_drawer),
                        item(R.string.ConnectWithUs_st, 5L, R.drawable.connect_drawer),
                        item(R.string.RateOurApp_st, 6L, R.drawable.playstore_white),
                        item(R.string.Language_st, 7L, R.drawable.drawer_language),
                        item(R.string.AppDeveloper_st, 8L, R.drawable.drawer_developed))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // screen stays null for the two items handled in place, and those cases
                        // return early.
                        Class<?> screen = null;
                        // The switch keys on position, not identifier; inserting an item in
                        // addDrawerItems shifts every case after it.
                        switch (position) {
                            case 0:
                                screen = Master.class;
                                break;
                            case 1:
                                screen = ProfileActivity.class;
                                break;
                            case 2:
                                screen = InviteFriends.class;
                                break;
                            case 3:
                                screen = OrderHistory.class;
                                break;
                            case 4:
                                screen = ContactUs.class;
                                break;
                            case 5:
                                screen = ConnectWithUs.class;
                                break;
                            case 6:
                                // Rating opens the app's own store page, found by its package
                                // name.
                                String appPackageName = activity.getPackageName();
                                try {
                                    // The market: scheme needs a store app to handle it; without
                                    // one, startActivity throws ActivityNotFoundException and the
                                    // web address is opened instead.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                return false;
                            case 7:
                                screen = ChangeLanguageSettings.class;
                                break;
                            case 8:
                                // The developer item opens a dialog over the current screen
                                // instead of starting a new one.
                                Dialogs.websiteDialog(activity);
                                return false;
                        }
                        if (screen != null) {
                            Intent intent = new Intent(activity, screen);
                            // setFlags replaces any earlier flags; REORDER_TO_FRONT brings an
                            // existing instance of the screen forward instead of stacking a new
                            // one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Home is reopened with CLEAR_TOP, which drops the screens above it.
                            if (position == 0) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            activity.startActivity(intent);
                        }
                        // Every branch returns false, leaving the tap unconsumed for the drawer's
                        // own handling.
                        return false;
                    }
                })
                .withSelectedItem(selected)
                .build();
        // A null drawable removes the drawer's edge shadow on the start side.
        drawer.getDrawerLayout().setDrawerShadow(null, Gravity.START);
        return drawer;
    }
}
