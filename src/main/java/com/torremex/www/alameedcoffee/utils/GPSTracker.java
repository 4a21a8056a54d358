/*
 * Reads the device's last known location once, in the constructor, from LocationManager; no
 * updates are requested later, so the values are a snapshot. GPS is tried first and the network
 * provider second, and the first enabled provider with a stored fix supplies latitude and
 * longitude. canGetLocation reports whether a tried provider was enabled, which can be true while
 * the coordinates are still 0. showSettingsAlert is independent and only opens a dialog that leads
 * to the location settings.
 */
package com.torremex.www.alameedcoffee.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torremex.www.alameedcoffee.R;

/**
 * The device's last known position from Android's LocationManager, taken when the tracker is
 * made. Latitude and longitude are 0 when there is no fix.
 */
public class GPSTracker {
    /**
     * Set as soon as a provider is enabled, even if that provider had no fix or could not be read.
     */
    private boolean canGetLocation;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, every field stays false or 0.
        if (manager == null) {
            return;
        }
        // The network provider is read only when GPS is off, has no stored fix or throws
        // SecurityException.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            canGetLocation = true;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Returning on the first fix keeps a network fix from replacing a GPS one.
                    return;
                }
            } catch (SecurityException e) {
                // No location permission: no fix.
            }
        }
    }

    /** Whether a location provider is switched on. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Asks the user to switch location on, with a button to the location settings. */
    public void showSettingsAlert(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.EnableGPS_st)
                .content(R.string.GPSSittings_st)
                .titleColor(UiConstants.Colors.colorBlack)
                .contentColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.Settings_st)
                .negativeText(R.string.cancel_st)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // This opens the system location settings; the tracker does not read the
                        // location again when the user comes back, so a new GPSTracker is needed
                        // for a fresh reading.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }
}
