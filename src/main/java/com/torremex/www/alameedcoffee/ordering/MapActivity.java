/*
 * Lets the user pick a location by panning a Google map, and returns that location to the caller.
 * onCreate reads optional "Edit" extras that give a starting latitude and longitude, builds the
 * views, and calls setUpMap. setUpMap checks Play services and fetches the map asynchronously,
 * centering it on the device position and then on the edit position when one is given. Each time
 * the camera stops, onCameraIdle reverse-geocodes the center and shows the address. Confirming the
 * Select dialog sends back the camera center and the last stored address as string extras with
 * RESULT_OK, while permission and location-settings results re-enter setUpMap.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.utils.GPSTracker;
import com.torremex.www.alameedcoffee.utils.UiConstants;

import java.util.List;
import java.util.Locale;

public class MapActivity extends BaseActivity implements GoogleMap.OnCameraIdleListener {



    private ImageView basket, notification;

    private TextView AddressTextView;
    private LocationManager locationManager;

    private MapView mapView;
    private GoogleMap map;
    private LocationManager mLocationManager;
    /**
     * Passed to requestPermissions in setUpMap and matched in onRequestPermissionsResult, so only
     * a result for this request re-runs setUpMap.
     */
    private final static int REQUEST_CODE = 17;
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Button selectButton;
    private GPSTracker gps;
    /**
     * Written by getCompleteAddressString on a worker thread and read by the Select dialog; it
     * stays null until the first lookup finishes, in which case ""+globalAddressStr sends the text
     * "null".
     */
    private String globalAddressStr;
    /**
     * Set only when the launching intent has an "Edit" extra; latitudeEdit and longitudeEdit are
     * then used once the map is ready.
     */
    private boolean isEdit;
    private double latitudeEdit;
    private double longitudeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // Only the presence of the "Edit" key matters, not its value. parseDouble throws
        // NumberFormatException on non-numeric text and NullPointerException if either coordinate
        // extra is missing.
        if(intent.hasExtra("Edit")){
            isEdit=true;
            latitudeEdit=Double.parseDouble(intent.getStringExtra("Latitude"));
            longitudeEdit=Double.parseDouble(intent.getStringExtra("Longitude"));
        }else{
            isEdit=false;
        }


        // initUI must come first because it calls setContentView and looks up mapView;
        // mapView.onCreate must then run before setUpMap asks the MapView for its map.
        initUI();
        mapView.onCreate(savedInstanceState);
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        setUpMap();



    }

    @Override
    public void onCameraIdle() {


        Log.e("onCameraIdle", "onCameraIdle");

        // The lookup also stores globalAddressStr, so Select returns the address of the last idle
        // position. The geocoder may go to the network, so it runs off the main thread.
        final double latitude = map.getCameraPosition().target.latitude, longitude = map.getCameraPosition().target.longitude;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = getCompleteAddressString(latitude, longitude);
                // AddressTextView may only be touched on the UI thread, so the finished lookup is
                // posted back here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AddressTextView.setText(address);
                    }
                });
            }
        }).start();

    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_map);
        initControls();
        initDrawableMenu();
        // The menu drawable shows a back arrow, and alpha 255 makes the toolbar background fully
        // opaque.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), R.string.SelectAddress_st,null);
        toolbar.getBackground().setAlpha(255);

        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        basket.setVisibility(View.GONE);
        notification.setVisibility(View.GONE);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        basket = (ImageView) findViewById(R.id.basket);
        notification = (ImageView) findViewById(R.id.notification);
        mapView = (MapView) findViewById(R.id.map);
        AddressTextView = (TextView) findViewById(R.id.AddressTextView);
        selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedSelect();
            }
        });

    }

    private void setUpMap() {
        // A new GPSTracker is made on every call, so a re-run after a permission grant or a
        // settings visit reads fresh state.
        gps=new GPSTracker(this);
        try {
            // A failure here is only logged; the availability check below decides whether the map
            // is requested.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            Log.e("Address Map", "Could not initialize google play");
        }

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int isAvailable = api.isGooglePlayServicesAvailable(this);



        // Only SUCCESS loads the map. The other cases show a toast, and the default case shows the
        // numeric status code as text.
        switch (isAvailable) {
            case ConnectionResult.SUCCESS:
                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap gMap) {
                            map = gMap;
                            //hide map toolbar
                            map.getUiSettings().setMapToolbarEnabled(false);

                            // The watermark view is found by its tag. If it is absent or its
                            // parent is not a RelativeLayout, the resulting exception is caught
                            // and the logo stays in place. Otherwise the bottom, left and start
                            // rules are cleared with 0, and top and start are set, moving it to
                            // the top-start corner.
                            try {
                                //Move googleLogo to top start
                                View googlePlay = mapView.findViewWithTag("GoogleWatermark");
                                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) googlePlay.getLayoutParams();
                                rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                rl.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                rl.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                                googlePlay.setLayoutParams(rl);
                            } catch (Exception e) {
                                Log.e("googleLogo", "Could not googleLogo");
                            }


                            // SDK_INT above 22 means API 23 or later, where the runtime permission
                            // must be checked first. On older versions the branch goes straight to
                            // the same location logic.
                            if(android.os.Build.VERSION.SDK_INT>22) {
                                if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                                    // With location unavailable the settings dialog opens instead,
                                    // and the My Location layer is not enabled.
                                    if (!gps.canGetLocation()) {
                                        showSettingsAlert();
                                    } else {
                                        map.setMyLocationEnabled(true);
                                        map.getUiSettings().setMyLocationButtonEnabled(true);
                                        // A tracker reading of exactly 0,0 counts as no fix, so
                                        // the best cached fix from any enabled provider is used
                                        // instead; if there is none, the camera stays where it is.
                                        if (gps.getLatitude() == 0 && gps.getLongitude() == 0) {
                                            try {
                                                Location location = getLastKnownLocation();
                                                if (location != null) {
                                                    Log.e("Location", "!=null");
                                                    CameraUpdate myLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15F);
                                                    map.animateCamera(myLatLng);
                                                }
                                            } catch (NullPointerException e) {
                                                Log.e("myLocation", "getLastKnownLocation NullPointerException");
                                            }
                                        } else {
                                            CameraUpdate myLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 15F);
                                            map.animateCamera(myLatLng);
                                        }
                                    }
                                } else {
                                    // The request returns at once and the rest of onMapReady still
                                    // runs; a later grant calls setUpMap again, which creates a
                                    // new tracker and requests the map again.
                                    requestPermissions(permissions, REQUEST_CODE);
                                }
                            }else{
                                if (!gps.canGetLocation()) {
                                    showSettingsAlert();
                                } else {
                                    map.setMyLocationEnabled(true);
                                    map.getUiSettings().setMyLocationButtonEnabled(true);
                                    if (gps.getLatitude() == 0 && gps.getLongitude() == 0) {
                                        try {
                                            Location location = getLastKnownLocation();
                                            if (location != null) {
                                                Log.e("Location", "!=null");
                                                CameraUpdate myLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15F);
                                                map.animateCamera(myLatLng);
                                            }
                                        } catch (NullPointerException e) {
                                            Log.e("myLocation", "getLastKnownLocation NullPointerException 2");
                                        }
                                    } else {
                                        CameraUpdate myLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 15F);
                                        map.animateCamera(myLatLng);
                                    }
                                }

                            }


                            // Registered on every path through onMapReady. The edit animation is
                            // issued after any device-location animation, so an edited address is
                            // centered last.
                            map.setOnCameraIdleListener(MapActivity.this);
                            if(isEdit){
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudeEdit,longitudeEdit), 15F));
                            }


                        }
                    });
                }
                break;
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(this, "SERVICE MISSING", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(this, "UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
                break;
            default:

                Toast.makeText(this, "" + GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), Toast.LENGTH_SHORT).show();
        }
    }

    private void clickedSelect() {
        // Before the map is ready there is no position to return.
        if (map == null)
            return;

        // cancelable(false) means only the buttons close the dialog; the negative button just
        // dismisses it and the activity stays open.
        new MaterialDialog.Builder(this)
                .title(R.string.MapSelect_st)
                .content(R.string.MapSelectDesc_st)
                .contentColorRes(R.color.black)
                .titleColorRes(R.color.black)
                .positiveColorRes(R.color.black)
                .negativeColorRes(R.color.black)
                .positiveText(R.string.oK_st)
                .negativeText(R.string.cancel_st)

                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent returnIntent=new Intent();
                        // The coordinates are read when OK is pressed, whereas globalAddressStr
                        // comes from the last finished lookup. Both are sent as strings, the same
                        // form onCreate parses for edit mode.
                        returnIntent.putExtra("Latitude",""+map.getCameraPosition().target.latitude);
                        returnIntent.putExtra("Longitude",""+map.getCameraPosition().target.longitude);
                        returnIntent.putExtra("GlobalAddress",""+globalAddressStr);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }

    @Override
    public void onResume() {
        // MapView needs each activity lifecycle call forwarded to it; onResume is forwarded before
        // super and the others after.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE) {
            // an interrupted request delivers no results
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // success! we have permission!
                setUpMap();
            } else {
                // The map stays usable without the My Location layer or automatic centering.
                Toast.makeText(this, "PERMISSION_DENIED",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Settings opens the system location screen with request code 1, which onActivityResult
     * watches for. Cancel closes this activity without a result, since no position can be
     * centered.
     */
    public void showSettingsAlert(){
        new MaterialDialog.Builder(this)
                .title(R.string.EnableGPS_st)
                .content(R.string.GPSSittings_st)
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .negativeColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.Settings_st)
                .negativeText(R.string.cancel_st)

                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the location settings screen reports RESULT_CANCELED, so this is the path
        // that retries setUpMap after the user changes settings.
        if (resultCode == RESULT_CANCELED) {

            if (requestCode==1) {
                setUpMap();
            }

        }
    }

    /**
     * Asks each enabled provider for its cached fix, skips providers with none, and keeps the one
     * with the smallest accuracy radius. For example, a GPS fix of 20 m beats a network fix of 500
     * m. Returns null when no provider has a fix.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
    /**
     * Builds the first address line of the first result, plus the sublocality when it is non-null,
     * not the text "null" and not empty. For example, "12 Main St" with sublocality "Downtown"
     * gives "12 Main St Downtown". No result gives "No Address", and any exception leaves "".
     * Either way the value also overwrites globalAddressStr.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        Log.e("Complete","Begin");
        String strAdd = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses.size() >= 1) {
                Address returnedAddress = addresses.get(0);
                strAdd = returnedAddress.getAddressLine(0);
                if (!((addresses.get(0).getSubLocality() == null) || addresses.get(0).getSubLocality().equals("null")|| addresses.get(0).getSubLocality().matches(""))) {
                    strAdd += " "+addresses.get(0).getSubLocality();
                }
            }else{
                strAdd = "No Address";
            }
            strAdd = "" + strAdd;
            Log.e("Current address", strAdd + " !");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception address", ""+e.toString());
            Log.e("Current address", "Canont get Address!");
        }
        globalAddressStr=strAdd;
        return strAdd;
    }


}
