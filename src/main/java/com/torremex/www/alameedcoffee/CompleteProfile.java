/*
 * Collects a new user's profile (name, gender, birthday, marital status, city and area), sends it
 * to the server, then moves on to the referral code screen. Gender and marital status come from
 * fixed two-item spinners. Cities come from an asynchronous server request, and the area from a
 * separate screen whose choice arrives through onNewIntent. Spinner listeners write string ids
 * into fields that start empty, and validateControls and setProfileEntity read those fields.
 * Saving validates the form in a fixed order, posts a JSON body and guards the request with a
 * ten-second timeout runnable; on success an isCompleted preference is stored and this activity
 * finishes.
 */
package com.torremex.www.alameedcoffee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.items.CityItems;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CompleteProfile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener  {

    private MaterialSpinner GenderSpinner, StatusSpinner, CitySpinner;
    /**
     * An empty string means nothing is selected; validateControls tests for it with matches(""),
     * which matches only the empty string.
     */
    private String GenderId  = "";
    private String StatusId  = "";

    private Button buttonSave;
    private MaterialDialog loading;

    static final int DATE_DIALOG_ID = 0;

    private EditText birthday,FirstName,LastName,AreaEditText;
    private ScrollView scrollview;
    Calendar now = Calendar.getInstance();
    /**
     * Built when the activity object is constructed, with this activity as the date listener and
     * today's date preselected; setEventsListner configures it before it is first shown.
     */
    DatePickerDialog dpd = DatePickerDialog.newInstance(this,now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

    /**
     * Tells onDateSet which field the picker is filling; the birthday click sets 0, and 0 is the
     * only value onDateSet acts on.
     */
    private int flag;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {

        // Month arrives zero-based as in Calendar, hence the +1, and no part is zero-padded: year
        // 1990, month 0, day 5 becomes "1990-1-5", which is the BirthDate string sent to the
        // server.
        String myFormat = year + "-" + (month + 1) + "-" + day;

        if (flag == 0) {
            birthday.setText(myFormat);
            return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called first so that the token checks below and every later request read the tokens it
        // loads into GlobalConstants.
        UtilityHelper.getTokens(this);
        // only whether the tokens are present is logged, never their values
        Log.e("SessionToken", (GlobalConstants.SessionToken != null ? "set" : "null") + " !");
        Log.e("AccessToken", (GlobalConstants.AccessToken != null ? "set" : "null") + " !");

        initUI();

        AreaEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area screen needs a city id, so with no city chosen the city spinner is
                // shaken and scrolled into view instead; the chosen area comes back through
                // onNewIntent.
                if (CityId.matches(""))
                {
                    YoYo.with(Techniques.Shake).playOn(CitySpinner);
                    focusOnView(CitySpinner);
                }else {

                    Intent intent = new Intent(CompleteProfile.this, AreaActivity.class);
                    intent.putExtra("CityId", CityId);
                    intent.putExtra("From", "CompleteProfile");
                    startActivity(intent);
                }
            }
        });

        // Cities load asynchronously after the UI exists. Until they arrive, CityId stays empty
        // and the form cannot pass validation; a save then asks for them again.
        initCitySpinner();
    }

    private void initUI()
    {
        // setContentView must run before initControls looks up the views, and the spinner and
        // listener setup after it needs those views.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Replaces the process-wide handler for uncaught exceptions on every thread, not only for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new
                CustomExceptionHandler(this,CompleteProfile.class,"CompleteProfile"));


        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        setContentView(R.layout.complete_profile);

        initControls();
        initGenderSpinner();
        initStatusSpinner();

        setEventsListner();

    }
    /**
     * Shared by the save click and both response callbacks to schedule and cancel the timeout
     * runnable on the main thread.
     */
    private  Handler handler = new Handler();

    private void setEventsListner()
    {

        Calendar now = Calendar.getInstance();
        // The picker allows only today or earlier, opens on the year list, and is dismissed when
        // the activity pauses.
        dpd.setVersion(DatePickerDialog.Version.VERSION_1);
        dpd.setMaxDate(now);
        dpd.dismissOnPause(true);
        dpd.showYearPickerFirst(true);
        dpd.setAccentColor(UiConstants.Colors.colorAccent);
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 0;
                dpd.show(getFragmentManager(), "Dialog");
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateControls()) {

                    final RequestBody profileEntity = setProfileEntity();

                    // When this check returns false, nothing is sent and no loading dialog
                    // appears.
                    if ( Dialogs.isConnectedDialog(CompleteProfile.this , false)) {

                        loading = Dialogs.initLoadingDialog(CompleteProfile.this);
                        loading.show();
                        // Ten-second guard: if neither callback has removed the runnable by then,
                        // it dismisses the dialog and shows an error toast, while the enqueued
                        // call itself is not cancelled.
                        handler.postDelayed(runnable , 10000);


                        RetrofitClient.getInstance(getApplicationContext())
                                .getAPIWorker().updateProfile(profileEntity,GlobalConstants.AccessToken,GlobalConstants.UserLanguageValue)
                                .enqueue(new Callback<DefaultResponse>() {
                                    @Override
                                    public void onResponse(Call<DefaultResponse> call, final Response<DefaultResponse> response) {
                                        // Removed first so the timeout cannot fire after the reply
                                        // has been handled.
                                        handler.removeCallbacks(runnable);

                                        if (loading != null)
                                        loading.dismiss();

                                        // A null body, such as on an error status, only dismisses
                                        // the dialog and shows no message.
                                        if (response.body() != null) {
                                            if (response.body().getIsSucceeded()) {
                                                // Stores the string "true" under isCompleted, then
                                                // finishes the form so it leaves the back stack.
                                                UtilityHelper.putPref("isCompleted", "true", CompleteProfile.this);

                                                Intent intent = new Intent(CompleteProfile.this, ReferralCode.class);
                                                startActivity(intent);
                                                finish();

                                            } else {
                                                Toast.makeText(CompleteProfile.this, "Please Complete the Required Fields", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                        if (loading != null)
                                            loading.dismiss();
                                        handler.removeCallbacks(runnable);
                                        Toast.makeText(CompleteProfile.this, "Something went wrong please try again later", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
            }
        });
    }



    /**
     * Timeout body posted by the save click. Because loading is assigned before the post, that
     * path always takes the dismiss-and-toast branch.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (loading != null) {
                loading.dismiss();
                UtilityHelper.showToast(CompleteProfile.this , "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };

    /**
     * Builds the request body from trimmed text and the selected ids, all sent as strings, with a
     * fixed CountryId; a JSONException makes it return null.
     */
    private RequestBody setProfileEntity(){

        try {
            JSONObject profileJsonObject = new JSONObject();

            profileJsonObject.put("FirstName",FirstName.getText().toString().trim());
            profileJsonObject.put("LastName",LastName.getText().toString().trim());
            profileJsonObject.put("BirthDate",birthday.getText().toString().trim());
            profileJsonObject.put("MaritalStatusId",StatusId);
            profileJsonObject.put("Gender",GenderId);
            profileJsonObject.put("CountryId","113");
            profileJsonObject.put("AreaId",AreaId);
            profileJsonObject.put("CityId",CityId);
            return  RequestBody.create(MediaType.parse("application/json; charset=utf-8"), profileJsonObject.toString());

        } catch (JSONException e)
        {

            return null;
        }
    }


    /**
     * Checks the fields from top to bottom and stops at the first failure, shaking that control
     * and scrolling to it; it returns true only when all checks pass.
     */
    private boolean validateControls()
    {
        FirstName.clearFocus();
        LastName.clearFocus();

        if (FirstName.getText().toString().trim().length() < 1)
        {
//          empty first name

            YoYo.with(Techniques.Shake).playOn(FirstName);
            FirstName.requestFocus();
            focusOnView(FirstName);
            return false;

        }else if (FirstName.getText().toString().trim().length() < 3) {
//          first name shorter than three characters

            YoYo.with(Techniques.Shake).playOn(FirstName);
            FirstName.requestFocus();
            focusOnView(FirstName);
            UtilityHelper.showToast(CompleteProfile.this, getResources().getString(R.string.minumumChar_st));

            return false;

        } else if (LastName.getText().toString().trim().length() < 1) {
//          empty last name

            YoYo.with(Techniques.Shake).playOn(LastName);
            focusOnView(LastName);
            LastName.requestFocus();
            return false;

        }
        else if (LastName.getText().toString().trim().length() < 3) {
//          last name shorter than three characters

            YoYo.with(Techniques.Shake).playOn(LastName);
            focusOnView(LastName);
            LastName.requestFocus();
            UtilityHelper.showToast(CompleteProfile.this, getResources().getString(R.string.minumumChar_st));

            return false;

        }


        else if (GenderId.matches("")) {
//          no gender selected

            YoYo.with(Techniques.Shake).playOn(GenderSpinner);
            focusOnView(GenderSpinner);
            return false;

        }else if (birthday.getText().toString().trim().length() < 1) {
//          no birthday chosen

            YoYo.with(Techniques.Shake).playOn(birthday);
            focusOnView(birthday);
            return false;

        }  else if (CityId.matches("")) {
//          no city selected; cities that failed to load are asked for again
            if (cityItems == null)
                initCitySpinner();

            // cityItems stays null until a city response with a body arrives, so a new request is
            // made here; the spinner is still shaken because no id exists yet.
            YoYo.with(Techniques.Shake).playOn(CitySpinner);
            focusOnView(CitySpinner);
            return false;
        }
        else if (StatusId.matches("")) {
//          no marital status selected

            YoYo.with(Techniques.Shake).playOn(StatusSpinner);
            focusOnView(StatusSpinner);
            return false;
        }else{
            return true;
        }
    }



    /**
     * Posts the scroll so it runs after work already queued on the main thread, such as a focus
     * change, then scrolls the ScrollView vertically to the view's bottom edge.
     */
    private final void focusOnView(final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0, view.getBottom());
            }
        });
    }


    private void initStatusSpinner() {
        String[] MaritalStatusCategory = null;
        ArrayAdapter <String>StatusAdapter = null;

        if (GlobalConstants.UserLanguage != null && GlobalConstants.UserLanguage.equals("ar")) {
            MaritalStatusCategory = new String[]{"أعزب", "متزوج"};
            StatusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, MaritalStatusCategory);
        } else {
            MaritalStatusCategory = new String[]{"Single", "Married"};
            StatusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, MaritalStatusCategory);
        }


        StatusAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        StatusSpinner.setAdapter(StatusAdapter);

        StatusSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {

                        // Listener positions count only the real items: 0 is the first entry and 1
                        // the second, mapped to ids "1" and "2"; -1 clears the id.
                        if (position == 0)
                            StatusId = "1";

                        if (position == 1)
                            StatusId = "2";

                        if (position == -1)
                            StatusId = "";

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        StatusId = "";
                    }
                });
    }


    /**
     * On a response with a body, the list is stored and the spinner filled. On failure only a
     * toast is shown and cityItems keeps its value, so validateControls can ask again.
     */
    private void initCitySpinner() {
        RetrofitClient.getInstance(getApplicationContext())
                .getAPIWorker().getCitiesByCountry(GlobalConstants.AccessToken,GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<CityItems>() {
                    @Override
                    public void onResponse(Call<CityItems> call, Response<CityItems> response) {
                        if (response.body() != null)
                        {
                            cityItems = response.body();
                            if (cityItems != null)
                                setCityAdapterList();
                        }
                    }

                    @Override
                    public void onFailure(Call<CityItems> call, Throwable t) {
                        UtilityHelper.showToast(CompleteProfile.this, "Something went wrong please try again later");
                    }
                });
    }

    private void setCityAdapterList() {
        if (cityItems.getCitiesList() != null) {

            // cityNames backs the adapter, so it is emptied before being refilled; a repeated
            // response would otherwise duplicate every name.
            if (cityNames != null)
                cityNames.clear();

            int size = cityItems.getCitiesList().size();
            for (int i = 0; i < size; i++) {
                cityNames.add(cityItems.getCitiesList().get(i).getName());
            }

            // Each fill replaces any earlier adapter with a new one.
            cityAdapter = setSpinner(this, cityAdapter, cityNames, CitySpinner);

            CitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any city change, including clearing it, empties AreaId and the area text,
                    // because the old area belongs to the previous city.
                    if (position == -1){
                        CityId = "";
                        AreaId = "";
                        AreaEditText.setText("");
                    }else {
                        // getSelectedItemPosition counts one more than the listener position, and
                        // the -1 undoes that: the second city arrives as position 1,
                        // getSelectedItemPosition returns 2, and index 1 of the list supplies the
                        // id.
                        CityId = cityItems.getCitiesList().get(CitySpinner.getSelectedItemPosition()-1).getId() + "";
                        AreaId = "";
                        AreaEditText.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CityId = "";
                    AreaId = "";
                    AreaEditText.setText("");
                }
            });

        }
    }

    /**
     * The adapter argument is only overwritten; callers must keep the returned adapter, which is
     * built over spinnerArrayValues. setError(null) clears any error text on the spinner.
     */
    private ArrayAdapter<String> setSpinner(Activity activity, ArrayAdapter<String> spinnerArrayAdapter, ArrayList<String> spinnerArrayValues, MaterialSpinner spinner) {
        spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, spinnerArrayValues);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setError(null);
        return spinnerArrayAdapter;
    }



    private void initGenderSpinner() {
        String[] GenderArray = null;
        ArrayAdapter <String>GenderAdapter = null;

        if (GlobalConstants.UserLanguage != null && GlobalConstants.UserLanguage.equals("ar")) {
            GenderArray = new String[]{"ذكر", "أنثى"};
            GenderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, GenderArray);
        } else {
            GenderArray = new String[]{"Male", "Female"};
            GenderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, GenderArray);
        }


        GenderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        GenderSpinner.setAdapter(GenderAdapter);

        GenderSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {

                        if (position == 0)
                            GenderId = "1";

                        if (position == 1)
                            GenderId = "2";

                        if (position == -1)
                            GenderId = "";

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        GenderId = "";
                    }
                });
    }


    private void initControls() {

        scrollview = (ScrollView) findViewById(R.id.scrollview);
        GenderSpinner = (MaterialSpinner) findViewById(R.id.GenderSpinner);
        StatusSpinner = (MaterialSpinner) findViewById(R.id.StatusSpinner);
        CitySpinner = (MaterialSpinner) findViewById(R.id.CitySpinner);
        FirstName = (EditText) findViewById(R.id.FirstName);
        LastName = (EditText) findViewById(R.id.LastName);
        birthday = (EditText) findViewById(R.id.birthday);
        AreaEditText = (EditText) findViewById(R.id.AreaEditText);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        // Puts the cursor in the first name field, while the keyboard stays hidden by the soft
        // input mode set in initUI.
        FirstName.requestFocus();

    }



    @Override
    public void onBackPressed() {
        // super is not called, so the default back action that would finish this screen never
        // runs; only the dialog helper is invoked.
        Dialogs.cantBackDialog(this);


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Applies the same fade pair used on entry in initUI.
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("State","onNewIntent");
        // Reads the AreaId and AreaName extras into this running instance; the id goes into the
        // request body and the name into the area field.
        AreaId = intent.getExtras().getString("AreaId");
        AreaEditText.setText(intent.getExtras().getString("AreaName"));

    }


    /**
     * Initialised at construction, before onCreate, so cityNames is never null when the city
     * response arrives.
     */
    private ArrayList<String> cityNames = new ArrayList<>();
    private ArrayAdapter<String> cityAdapter;
    private String CityId = "", AreaId = "";
    private CityItems cityItems;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy font settings apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
