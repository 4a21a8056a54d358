/*
 * Collects a delivery address through a form, sends it to the server as JSON and closes the screen
 * once the server accepts it. onCreate builds the layout and starts loading the city list. When
 * that list arrives, the spinner is filled and its selection listener keeps CityId in step with
 * the chosen city. The map icon opens MapActivity, and the place it returns fills the address
 * text. On save, validateControls must pass and a connection check must succeed before
 * setAddressEntity's body is posted; a successful reply finishes the activity.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.CityItems;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddNewAddress extends BaseActivity {
    private Button saveButton;
    private MaterialSpinner CitySpinner;
    private EditText addressName, ApartmentNom, FloorNom, BuildingNom;
    private EditText addressDetails;
    private ScrollView scrollview;
    private ArrayAdapter<String>           cityAdapter;
    private CityItems cityItems;
    private ImageView notification, basket,MapImageView;
    private        TextView    AddressTextView;
    /**
     * Request code that onActivityResult compares against so that only the map screen's result is
     * read.
     */
    private        int         PLACE_PICKER_REQUEST = 1;
    /**
     * latitude and longitude start empty and, like GlobalAddress, are replaced only by a
     * successful map result.
     */
    private String latitude = "",longitude = "",GlobalAddress;
    private ArrayList<String> cityNames       = new ArrayList<>();
    /**
     * Empty means no city is chosen, and validateControls then refuses to save; only the spinner
     * listener sets it to a real id.
     */
    private String CityId       = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        initCitySpinner();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check passes and the connectivity dialog reports a
                // connection, so a rejected form never reaches the network.
                if(validateControls()){
                    RequestBody requestBody = setAddressEntity();
                    if(Dialogs.isConnectedDialog(AddNewAddress.this,false)){
                        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                                .addNewAddress(requestBody,GlobalConstants.AccessToken,GlobalConstants.UserLanguageValue)
                                .enqueue(new Callback<DataResponse>() {
                                    @Override
                                    public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                                        // A null body, for example from a non-2xx reply, does
                                        // nothing; a body reporting failure shows the
                                        // required-fields toast and keeps the form open.
                                        if(response.body() != null){
                                            DataResponse dataResponse = response.body();
                                            if(dataResponse != null){
                                                if(dataResponse.getIsSucceeded()){
                                                    finish();
                                                }else{
                                                    Toast.makeText(AddNewAddress.this,
                                                            getResources().getString(R.string.Pleasecompletetherequiredfields_st),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<DataResponse> call, Throwable t) {
                                    }
                                });
                    }
                }
            }
        });
        MapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddNewAddress.this, MapActivity.class);
                // The flag makes an existing MapActivity in the task come to the front instead of
                // a second copy starting.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, PLACE_PICKER_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled map, leaves the fields as they were. The place
        // text goes into the editable details field as well as the label, so the user can still
        // edit it before saving.
        if(requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            latitude = data.getStringExtra("Latitude");
            longitude = data.getStringExtra("Longitude");
            GlobalAddress = data.getStringExtra("GlobalAddress");
            addressDetails.setText(GlobalAddress);
            AddressTextView.setText(GlobalAddress);
        }
    }

    private void initUI() {
        // setContentView must run before initControls because findViewById needs the inflated
        // layout, and initControls assigns toolbar before initToolBar and the alpha call use it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This replaces the process-wide default handler each time the activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), AddNewAddress.class, "AddNewAddress"));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_add_new_address);
        initControls();
        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), R.string.AddNewAddress_st, null);
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });
        notification.setVisibility(View.GONE);
    }

    private void initControls() {
        addressName = (EditText) findViewById(R.id.addressName);
        addressDetails = (EditText) findViewById(R.id.addressDetails);
        CitySpinner = (MaterialSpinner) findViewById(R.id.CitySpinner);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        saveButton = (Button) findViewById(R.id.saveButton);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        AddressTextView = (TextView) findViewById(R.id.AddressTextView);
        MapImageView = (ImageView)findViewById(R.id.MapImageView);
        BuildingNom = (EditText) findViewById(R.id.BuildingNom);
        FloorNom = (EditText) findViewById(R.id.FloorNom);
        ApartmentNom = (EditText) findViewById(R.id.ApartmentNom);
        basket = (ImageView) findViewById(R.id.basket);
        basket.setVisibility(View.GONE);
        UtilityHelper.tintWidget(addressName, UiConstants.Colors.colorBlack);
        UtilityHelper.tintWidget(addressDetails, UiConstants.Colors.colorBlack);
        UtilityHelper.tintWidget(BuildingNom, UiConstants.Colors.colorBlack);
        UtilityHelper.tintWidget(FloorNom, UiConstants.Colors.colorBlack);
        UtilityHelper.tintWidget(ApartmentNom, UiConstants.Colors.colorBlack);
    }

    /**
     * The request is asynchronous, so the spinner stays empty until the reply. If the call fails,
     * the spinner stays empty and CityId stays "", so the form cannot pass validation.
     */
    private void initCitySpinner(){
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                .getAddressCities("113",GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<CityItems>() {
                    @Override
                    public void onResponse(Call<CityItems> call, Response<CityItems> response) {
                        if(response.body() != null){
                            cityItems = response.body();
                            if(cityItems != null){
                                setCityAdapterList();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CityItems> call, Throwable t) {

                    }
                });
    }

    private void setCityAdapterList() {
        // A reply without a city list skips adapter and listener setup, but the setSelection call
        // below still runs.
        if (cityItems.getCitiesList() != null) {
            if (cityNames != null) {
                cityNames.clear();
            }
            // Names are added in list order, so spinner position i matches getCitiesList().get(i),
            // which the listener relies on to look up the id.
            for (int i  = 0,listSize  = cityItems.getCitiesList().size() ; i <listSize ; i++ ) {
                cityNames.add(cityItems.getCitiesList().get(i).getName());
            }

            cityAdapter = setSpinner(this, cityAdapter, cityNames, CitySpinner);
            CitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position -1 is treated as no choice. Any other position turns the matching
                    // city's id into a string, for example an id of 7 becomes "7".
                    if (position == -1) {
                        CityId = "";
                    } else {
                        CityId = cityItems.getCitiesList().get(CitySpinner.getSelectedItemPosition()).getId()+"";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CityId = "";
                }
            });
        }
        CitySpinner.setSelection(0);
    }

    /**
     * The adapter passed in is replaced, not reused; the caller must store the returned adapter.
     * setError(null) clears any error shown on the spinner.
     */
    private ArrayAdapter<String> setSpinner(Activity activity, ArrayAdapter<String> spinnerArrayAdapter, ArrayList<String> spinnerArrayValues, MaterialSpinner spinner) {
        spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item2, spinnerArrayValues);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setError(null);
        return spinnerArrayAdapter;
    }

    /**
     * Old errors and focus are cleared first, then checks run in a fixed order and stop at the
     * first failure, so only one field is flagged at a time. The name needs at least 3 characters
     * after trimming ("ab " gives 2, rejected), then a city, a building of at least 1 character,
     * and details of at least 10. Floor and apartment may be empty.
     */
    private boolean validateControls() {
        addressName.setError(null);
        addressDetails.setError(null);
        BuildingNom.setError(null);
        FloorNom.setError(null);
        ApartmentNom.setError(null);
        addressName.clearFocus();
        addressDetails.clearFocus();
        BuildingNom.clearFocus();
        FloorNom.clearFocus();
        ApartmentNom.clearFocus();

        if (addressName.getText().toString().trim().length() < 3) {
            addressName.setError(getResources().getString(R.string.minumumAdressChar_st));
            YoYo.with(Techniques.Shake).playOn(addressName);
            focusOnView(addressName);
            addressName.requestFocus();
            return false;
        }else if(CityId.matches("")){
            YoYo.with(Techniques.Shake).playOn(CitySpinner);
            focusOnView(CitySpinner);
            return false;
        }else if (BuildingNom.getText().toString().trim().length() < 1) {
            BuildingNom.setError(getResources().getString(R.string.minimumBuildingNumber_st));
            YoYo.with(Techniques.Shake).playOn(BuildingNom);
            focusOnView(BuildingNom);
            BuildingNom.requestFocus();
            return false;
        }else if (addressDetails.getText().toString().trim().length() < 10) {
            addressDetails.setError(getResources().getString(R.string.minumumAdressDeatialsChar_st));
            YoYo.with(Techniques.Shake).playOn(addressDetails);
            focusOnView(addressDetails);
            addressDetails.requestFocus();
            return false;
        }else{
            return true;
        }
    }

    /**
     * Posting the scroll defers it until the current work on the main thread, such as setting the
     * error, has finished. The target is the view's bottom minus 30 px, so a view whose bottom is
     * at 820 scrolls to 790.
     */
    private final void focusOnView(final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0,view.getBottom() - 30);
            }
        });
    }

    /**
     * Every text value is trimmed before it is sent, and CityId goes as a string. The Content-Type
     * is JSON in UTF-8.
     */
    private RequestBody setAddressEntity() {
        try {
            final JSONObject json = new JSONObject();
            json.put("Address",addressDetails.getText().toString().trim());
            json.put("Name",addressName.getText().toString().trim());
            json.put("CityId",CityId);
            json.put("BuildingNumber",BuildingNom.getText().toString().trim());
            json.put("Floor",FloorNom.getText().toString().trim());
            json.put("Apartment",ApartmentNom.getText().toString().trim());
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
