package com.torremex.www.alameedcoffee.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.alameedcoffee.R;

/** The app's shared dialogs. */
public class Dialogs {

    /**
     * Returns whether the device is online. When it is not, says so in a dialog; with
     * closeScreen its OK also closes the screen, which has nothing to show without a connection.
     */
    public static boolean isConnectedDialog(final Activity activity, final boolean closeScreen) {
        if (Connectivity.isConnected(activity)) {
            return true;
        }
        builder(activity)
                .title(R.string.noIntenetFragmentTitle_st)
                .content(R.string.noIntenetFragmentDesc_st)
                .positiveText(R.string.oK_st)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (closeScreen) {
                            activity.finish();
                        }
                    }
                })
                .show();
        return false;
    }

    /** A spinner with a "please wait" text that only the code closes. */
    public static MaterialDialog initLoadingDialog(Activity activity) {
        return builder(activity)
                .content(R.string.Loading_st)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /** Says that an order may not go over the limit, in the given currency. */
    public static void limitedAmount(Activity activity, Double limit, String currency) {
        builder(activity)
                .title(R.string.LimitedAmount_st)
                .content(activity.getString(R.string.LimitedAmountDesc_st, currency + " " + limit))
                .positiveText(R.string.oK_st)
                .show();
    }

    /** Names the app's developer, with a button to their website. */
    public static void websiteDialog(final Activity activity) {
        builder(activity)
                .title(R.string.AppDeveloper_st)
                .content(R.string.AppDeveloperDesc_st)
                .positiveText(R.string.VisitWebsite_st)
                .negativeText(R.string.cancel_st)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.developer_website))));
                    }
                })
                .show();
    }

    /** Tells the user that the profile has to be completed before going on. */
    public static void cantBackDialog(Activity activity) {
        builder(activity)
                .content(R.string.Pleasecompletetherequiredfields_st)
                .positiveText(R.string.oK_st)
                .show();
    }

    private static MaterialDialog.Builder builder(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .titleColor(UiConstants.Colors.colorBlack)
                .contentColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorAccent)
                .negativeColor(UiConstants.Colors.colorBlack);
    }
}
