/*
 * Lets the user edit their profile and sends the changes to the profile update endpoint as JSON.
 * The form starts from the values passed in the starting Intent. onCreate reads those extras,
 * builds the views and spinners, wires the listeners, and then copies the names, status, gender
 * and birthdate visibility into the form. Spinner listeners and the area picker keep StatusId,
 * GenderId, CityId and AreaId in step with the screen, and validateControls checks them before
 * setProfileEntity serialises them. The city list arrives asynchronously, so the intent's city and
 * area are restored only when it loads, and a 10-second Handler timeout guards the save request.
 */
package com.torremex.www.alameedcoffee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private Toolbar toolbar;
    private MaterialMenuDrawable materialMenu;
    private Button buttonSave;
    private EditText FirstName, LastName, birthday, AreaEditText;
    private String FirstNameST, LastNameST, BirthdateST, GenderST, CountryST, StatusST;
    private LinearLayout birthdateLayout, StatusLayout;
    private MaterialSpinner CitySpinner, GenderSpinner, StatusSpinner;
    /**
     * Holds the status code "1" or "2" that is sent to the server; an empty string means nothing
     * is chosen, and validateControls then rejects the form.
     */
    private String StatusId = "";
    /**
     * Holds the gender code "1" or "2" in the same way; empty means no choice, which blocks
     * saving.
     */
    private String GenderId = "";
    private ScrollView scrollview;
    private MaterialDialog loading;
    private Handler handler = new Handler();
    /**
     * Timeout body, posted 10 seconds after a save starts and removed by both request callbacks.
     * If a loading dialog exists it is closed and an error toast is shown; otherwise the activity
     * finishes.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (loading != null) {
                loading.dismiss();
                UtilityHelper.showToast(EditProfile.this, "Server Internal Error Please Try Later");
            } else {
                finish();
            }
        }
    };
    private ArrayList<String> cityNames;
    private String intentCountryId;
    private CityItems cityItems;
    /**
     * Copies of the intent's area, kept apart because the city listener clears AreaId and the area
     * text whenever a city is selected; setCityAdapterList uses them to put the area back after
     * restoring the city.
     */
    private String firstAreaId = "";
    private String firstAriaName = "";
    private String CityName;
    private String CityId;
    private ArrayAdapter<String> cityAdapter;
    private String AreaName;
    private String AreaId;

    /**
     * The date picker is built when the field is initialised, with this activity as the listener
     * and today as the initial date; setEventsListner adds the rest of its settings.
     */
    Calendar now = Calendar.getInstance();
    /**
     * Only ever set to 0, so onDateSet always writes into the birthday field.
     */
    private int flag;
    DatePickerDialog dpd = DatePickerDialog.newInstance(
            this,
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
    );

    public EditProfile() {
        this.cityNames = new ArrayList<>();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear counts from zero, so one is added and nothing is zero-padded: year 1990,
        // monthOfYear 0, day 5 gives "1990-1-5".
        String date = year + "-" + (monthOfYear + 1) + "-" + (dayOfMonth);
        if (this.flag == 0) {
            birthday.setText(date);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read first. initUI must run before setEventsListner and the setText calls
        // below, because it inflates the layout and finds the views they use.
        getActivityIntent();
        initUI();
        UtilityHelper.getTokens(this);
        setEventsListner();
        this.FirstName.setText(this.FirstNameST);
        this.LastName.setText(this.LastNameST);
        // Status "1" shows the status row and preselects the spinner. Status "2" hides the row but
        // sets StatusId so validation still passes. Any other value leaves StatusId empty until
        // the user picks one.
        if (this.StatusST.equals("1")) {
            this.StatusLayout.setVisibility(View.VISIBLE);
            this.StatusSpinner.setSelection(1);
            this.StatusSpinner.setEnabled(true);
            this.StatusId = "1";
        } else if (this.StatusST.equals("2")) {
            this.StatusLayout.setVisibility(View.GONE);
            this.StatusId = "2";
        }
        if (this.GenderST.equals("1")) {
            this.GenderSpinner.setSelection(1);
        } else if (this.GenderST.equals("2")) {
            this.GenderSpinner.setSelection(2);
        }
        // The birthdate row is shown only when the extra is the literal text "null". A real date
        // or a missing extra hides the row, and BirthdateST is then sent unchanged.
        if (this.BirthdateST == null || !this.BirthdateST.equals("null")) {
            this.birthdateLayout.setVisibility(View.GONE);
        } else {
            this.birthdateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void getActivityIntent() {
        Intent intent = getIntent();
        this.GenderST = intent.getStringExtra("Gender");
        this.FirstNameST = intent.getStringExtra("FirstName");
        this.LastNameST = intent.getStringExtra("LastName");
        this.BirthdateST = intent.getStringExtra("Birthdate");
        this.CountryST = intent.getStringExtra("Country");
        this.StatusST = intent.getStringExtra("Status");
        this.intentCountryId = intent.getStringExtra("CountryId");
        this.CityName = intent.getStringExtra("CityName");
        this.CityId = intent.getStringExtra("CityId");
        this.AreaName = intent.getStringExtra("AreaName");
        this.AreaId = intent.getStringExtra("AreaId");
        this.firstAriaName = this.AreaName;
        this.firstAreaId = this.AreaId;
    }

    private void setEventsListner() {
        Calendar calendar = Calendar.getInstance();
        // The maximum date is today, so a future birthdate cannot be picked; the dialog closes
        // when the activity pauses.
        this.dpd.setVersion(DatePickerDialog.Version.VERSION_1);
        this.dpd.setMaxDate(calendar);
        this.dpd.dismissOnPause(true);
        this.dpd.showYearPickerFirst(true);
        this.dpd.setAccentColor(UiConstants.Colors.colorAccent);
        birthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flag = 0;
                dpd.show(getFragmentManager(), "Dialog");
            }
        });
        // Save flow: validate, build the JSON body, check connectivity, show the loading dialog,
        // arm the timeout, then send the request. Nothing happens when validation fails or there
        // is no connection.
        this.buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (EditProfile.this.validateControls()) {
                    RequestBody bodyData = setProfileEntity();
                    if (Dialogs.isConnectedDialog(EditProfile.this, false)) {
                        loading = Dialogs.initLoadingDialog(EditProfile.this);
                        loading.show();
                        handler.postDelayed(runnable, 10000);
                        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().updateProfile(bodyData, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new retrofit2.Callback<DefaultResponse>() {

                            @Override
                            public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                                GsonBuilder builder = new GsonBuilder();
                                Gson gson = builder.setPrettyPrinting().create();
                                String json = gson.toJson(response.body());

                                Log.e("Complete", json);

                                // The timeout is cancelled before the dialog is dismissed, so the
                                // runnable cannot later show its error toast over a finished
                                // request.
                                handler.removeCallbacks(runnable);
                                if (loading != null) {
                                    loading.dismiss();
                                }
                                // With a null body only the dialog is dismissed, and the user
                                // stays on the form.
                                if (response.body() != null) {
                                    boolean IsSucceeded = response.body().getIsSucceeded();
                                    if (IsSucceeded) {
                                        // RESULT_OK tells the calling activity that the server
                                        // accepted the update.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        Toast.makeText(EditProfile.this, "Please Complete the Required Fields", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<DefaultResponse> call, Throwable t) {
                                Log.e("CompleteFail", t.getMessage() + "");
                                if (loading != null) {
                                    loading.dismiss();
                                }
                                // A failure also cancels the timeout, so the user sees only this
                                // toast and not the timeout message as well.
                                handler.removeCallbacks(runnable);

                                Toast.makeText(EditProfile.this, "Something went wrong please try again later", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            }
        });
        this.AreaEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An area can be picked only after a city. Without one, the city spinner shakes
                // and scrolls into view; otherwise the area screen opens with the chosen CityId.
                if (CityId.matches("")) {
                    YoYo.with(Techniques.Shake).playOn(CitySpinner);
                    focusOnView(CitySpinner);
                    return;
                }
                EditProfile.this.startActivity(new Intent(EditProfile.this, AreaActivity.class).putExtra("CityId", CityId).putExtra("From", "EditProfile"));
            }
        });
    }

    /**
     * Builds the request from the trimmed names and the stored ids. BirthDate comes from
     * BirthdateST, which validateControls may have replaced with the typed date, so this must run
     * after validation. Returns null if building the JSON throws.
     */
    private RequestBody setProfileEntity() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FirstName", this.FirstName.getText().toString().trim());
            jsonObject.put("LastName", this.LastName.getText().toString().trim());
            jsonObject.put("BirthDate", this.BirthdateST);
            jsonObject.put("MaritalStatusId", this.StatusId);
            jsonObject.put("Gender", this.GenderId);
            jsonObject.put("CountryId", this.intentCountryId);
            jsonObject.put("CityId", this.CityId);
            jsonObject.put("AreaId", this.AreaId);
            Log.e("Json", jsonObject.toString());
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Checks run in a fixed order: first name, last name, birthdate (only when required), gender,
     * city, then status. The first failure shakes its control, scrolls to it and returns false, so
     * only one problem is flagged per tap.
     */
    private boolean validateControls() {
        // Focus is cleared first, so the requestFocus calls below move the cursor to the failing
        // field.
        this.FirstName.clearFocus();
        this.LastName.clearFocus();
        if (this.FirstName.getText().toString().trim().length() < 1) {
            YoYo.with(Techniques.Shake).playOn(this.FirstName);
            focusOnView(this.FirstName);
            this.FirstName.requestFocus();
            return false;
        }
        Log.e("FirstName", "FirstName");
        if (this.LastName.getText().toString().trim().length() < 1) {
            YoYo.with(Techniques.Shake).playOn(this.LastName);
            focusOnView(this.LastName);
            this.LastName.requestFocus();
            return false;
        }
        Log.e("LastName", "LastName");
        // A birthdate is required only when the extra was the text "null", matching the visible
        // birthdate row. The typed date is then copied into BirthdateST so that setProfileEntity
        // sends it.
        if (this.BirthdateST != null && this.BirthdateST.equals("null")) {
            if (this.birthday.getText().toString().trim().length() < 1) {
                YoYo.with(Techniques.Shake).playOn(this.birthday);
                focusOnView(this.birthday);
                this.birthday.requestFocus();
                return false;
            }
            this.BirthdateST = this.birthday.getText().toString();
        }
        Log.e("birthday", "birthday");
        if (this.GenderId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(this.GenderSpinner);
            focusOnView(this.GenderSpinner);
            return false;
        }
        Log.e("GenderId", "GenderId");
        Log.e("StatusId", "StatusId");
        // City is checked before status. True is returned only when every earlier check passed and
        // StatusId is non-empty.
        if (this.CityId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(this.CitySpinner);
            focusOnView(this.CitySpinner);
            return false;
        } else if (!this.StatusId.matches("")) {
            return true;
        } else {
            YoYo.with(Techniques.Shake).playOn(this.StatusSpinner);
            focusOnView(this.StatusSpinner);
            return false;
        }
    }

    /**
     * The scroll is posted rather than run at once, so it happens after the current message
     * finishes. It scrolls to the view's top offset within its parent.
     */
    private final void focusOnView(final View view) {
        new Handler().post(new Runnable() {
            public void run() {
                scrollview.smoothScrollTo(0, view.getTop());
            }
        });
    }

    /**
     * setContentView must come before initControls, and initControls before the spinner setup,
     * because those methods use the views it finds. The city spinner fills in later, when its
     * request returns.
     */
    private void initUI() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, EditProfile.class, "EditProfile"));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_edit__profile);
        initControls();
        initStatusSpinner();
        initGenderSpinner();
        initCitySpinner();
        this.materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        this.materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(this.materialMenu);
        this.toolbar.getBackground().setAlpha(255);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.Edityourprofile_st));
        }
        // Mirrors the back-arrow icon for "ar" and not for "en"; any other language leaves it
        // unchanged.
        if (GlobalConstants.UserLanguage == null) {
            return;
        }
        if (GlobalConstants.UserLanguage.equals("ar")) {
            this.materialMenu.setRTLEnabled(true);
        } else if (GlobalConstants.UserLanguage.equals("en")) {
            this.materialMenu.setRTLEnabled(false);
        }
    }

    private void initStatusSpinner() {
        ArrayAdapter<String> adapter;
        // Labels are Arabic when the language is "ar" and English otherwise. The listener maps
        // position 0 to "1" and position 1 to "2" whatever the language.
        if (GlobalConstants.UserLanguage.equals("ar")) {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"أعزب", "متزوج"});
        } else {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"Single", "Married"});
        }
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.StatusSpinner.setAdapter(adapter);
        this.StatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    EditProfile.this.StatusId = "1";
                } else if (position == 1) {
                    EditProfile.this.StatusId = "2";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                EditProfile.this.StatusId = "";
            }
        });
    }

    private void initGenderSpinner() {
        ArrayAdapter<String> adapter;
        if (GlobalConstants.UserLanguage.equals("ar")) {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"ذكر", "أنثى"});
        } else {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"Male", "Female"});
        }
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.GenderSpinner.setAdapter(adapter);
        this.GenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    EditProfile.this.GenderId = "1";
                } else if (position == 1) {
                    EditProfile.this.GenderId = "2";
                } else if (position == -1) {
                    EditProfile.this.GenderId = "";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                EditProfile.this.GenderId = "";
            }
        });
    }

    private void initControls() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.buttonSave = (Button) findViewById(R.id.buttonSave);
        this.FirstName = (EditText) findViewById(R.id.FirstName);
        this.LastName = (EditText) findViewById(R.id.LastName);
        this.birthday = (EditText) findViewById(R.id.birthday);
        this.AreaEditText = (EditText) findViewById(R.id.AreaEditText);
        this.GenderSpinner = (MaterialSpinner) findViewById(R.id.GenderSpinner);
        this.StatusSpinner = (MaterialSpinner) findViewById(R.id.StatusSpinner);
        this.CitySpinner = (MaterialSpinner) findViewById(R.id.CitySpinner);
        this.birthdateLayout = (LinearLayout) findViewById(R.id.birthdateLayout);
        this.StatusLayout = (LinearLayout) findViewById(R.id.StatusLayout);
        this.scrollview = (ScrollView) findViewById(R.id.scrollview);
    }

    private void initCitySpinner() {
        // The city list is fetched asynchronously. A failure is ignored, so the spinner stays
        // empty and CityId keeps the value from the intent.
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getCitiesByCountry(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new retrofit2.Callback<CityItems>() {
            public void onResponse(Call<CityItems> call, Response<CityItems> response) {
                if (response.body() != null) {
                    EditProfile.this.cityItems = response.body();
                    if (EditProfile.this.cityItems != null) {
                        EditProfile.this.setCityAdapterList();
                    }
                }
            }

            public void onFailure(Call<CityItems> call, Throwable t) {
            }
        });
    }

    /**
     * Rebuilds the name list from the response, installs a fresh adapter and listener, then
     * selects the intent's city by name if there is one.
     */
    private void setCityAdapterList() {
        int i = 0;
        if (this.cityItems.getCitiesList() != null) {
            if (this.cityNames != null) {
                this.cityNames.clear();
            }
            int size = this.cityItems.getCitiesList().size();
            for (int j = 0; j < size; j++) {
                this.cityNames.add(this.cityItems.getCitiesList().get(j).getName());
            }
            this.cityAdapter = setSpinner(this, this.cityAdapter, this.cityNames, this.CitySpinner);
            this.CitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == -1) {
                        EditProfile.this.CityId = "";
                        EditProfile.this.AreaId = "";
                        EditProfile.this.AreaEditText.setText("");
                        return;
                    }
                    // The spinner position is taken as one ahead of the list index: position 3
                    // reads getCitiesList().get(2). Any city change also clears the area, which
                    // belongs to the old city.
                    EditProfile.this.CityId = "" + EditProfile.this.cityItems.getCitiesList().get(EditProfile.this.CitySpinner.getSelectedItemPosition() - 1).getId();
                    EditProfile.this.AreaId = "";
                    EditProfile.this.AreaEditText.setText("");
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    EditProfile.this.CityId = "";
                    EditProfile.this.AreaId = "";
                    EditProfile.this.AreaEditText.setText("");
                }
            });
        }
        // The loop does not stop at a match, so with duplicate names the last match is selected;
        // index 2 in cityNames selects spinner position 3.
        if (this.CityName != null && !this.CityName.equals("null")) {
            while (i < this.cityNames.size()) {
                if (this.CityName.equals(this.cityNames.get(i))) {
                    this.CitySpinner.setSelection(i + 1);
                    // Restoring the area is delayed by 500 ms so it lands after the city listener
                    // has cleared AreaId and the area text for that selection.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            EditProfile.this.AreaId = EditProfile.this.firstAreaId;
                            if (!EditProfile.this.firstAriaName.equals("null")) {
                                EditProfile.this.AreaEditText.setText("" + EditProfile.this.firstAriaName);
                            }
                        }
                    }, 500);
                }
                i++;
            }
        }
    }

    /**
     * The adapter passed in is ignored and a new one is built over the shared list, so later
     * changes to cityNames show through this adapter; the spinner's error is cleared.
     */
    private ArrayAdapter<String> setSpinner(Activity activity, ArrayAdapter<String> spinnerArrayAdapter, ArrayList<String> spinnerArrayValues, MaterialSpinner spinner) {
        spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerArrayValues);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setError(null);
        return spinnerArrayAdapter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Expects AreaId and AreaName extras when the activity is reused with a new intent, as
        // after an area is chosen. A missing extras bundle would throw here.
        this.AreaId = intent.getExtras().getString("AreaId");
        this.AreaEditText.setText(intent.getExtras().getString("AreaName"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
