/*
 * Collects a country and phone number for sign-up, requires the terms checkbox, normalizes the
 * number and posts it with device details to the mobile-verification endpoint. The submit button,
 * or Enter/Done in the phone field, runs validateNumber, which leaves the final digits in
 * userPhoneString. showDialog then builds the JSON body through setMobileEntity and enqueues the
 * call. A 15-second handler timeout and the loading dialog are shared between showDialog and its
 * callbacks, and each callback removes the timeout. On success the temporary session token is
 * stored and VerifyActivity opens with the phone number; a changed country arrives through
 * onNewIntent.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.onesignal.OneSignal;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUp extends AppCompatActivity {

    private ImageView logo;
    private EditText PhoneEdit, CountryEdit, CodeEdit;
    private TextView termsText, PrivacyPolicy, Desc;
    private AppCompatCheckBox termsCheck;
    private LinearLayout NumberLayout;
    private Button button;
    private MaterialDialog loading;
    private DataResponse dataResponse;
    private String userPhoneString;
    private Handler handler = new Handler();
    /**
     * Timeout action posted by showDialog. If a loading dialog exists it is closed with an error
     * toast, otherwise the activity finishes. Both network callbacks cancel it with
     * removeCallbacks, so it only fires when no reply came within the delay.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (loading != null) {
                loading.dismiss();
                UtilityHelper.showToast(SignUp.this, "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };
    /**
     * CountryId starts empty, is set to the default country in onCreate and is replaced in
     * onNewIntent. validateNumber rejects an empty value.
     */
    private String playerId = "", CountryId = "", CallingCode, CountryName;
    private String DeviceName, DeviceID, DeviceEmail, DevicePlatform, LanguageId;
    /**
     * Set only when VerifyActivity is started with a shared-element transition. Finishing is then
     * deferred to onStop so the transition can run before this screen goes away.
     */
    private boolean mShouldFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms box is checked first, so an unchecked box blocks validation and any
                // network check.
                if (!termsCheck.isChecked()) {
                    UtilityHelper.showToast(SignUp.this, getResources().getString(R.string.AcceptTermsSignUp_st));
                    YoYo.with(Techniques.Shake).playOn(termsText);
                } else {
                    // Short-circuit order: the connectivity dialog is only consulted once the
                    // number is valid, and validateNumber has already written the normalized
                    // number into userPhoneString.
                    if (validateNumber() && Dialogs.isConnectedDialog(SignUp.this, false)) {
                        showDialog();
                    }
                }
            }
        });
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignUp.this, SignUpRecourse.class);
                i.putExtra("IsTerms", true);
                startActivity(i);
            }
        });
        PrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignUp.this, SignUpRecourse.class);
                i.putExtra("IsTerms", false);
                startActivity(i);
            }
        });
        CountryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUp.this, CountriesActivity.class));
            }
        });
        PhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For IME actions the key event can be null, so the Done action id is tested on
                // its own. Returning false leaves the default editor handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    button.performClick();
                }
                return false;
            }
        });

        // Device fields must be filled before any request, because setMobileEntity reads them.
        getRecourses();
        // Both branches pick the same default country, code and id; only the displayed name
        // follows the app language.
        if (GlobalConstants.UserLanguage.equals("ar")) {
            CountryEdit.setText("الاردن");
            CodeEdit.setText("+962");
            CountryId = "113";
        } else {
            CountryEdit.setText("Jordan");
            CodeEdit.setText("+962");
            CountryId = "113";
        }
    }

    private void showDialog() {
        // Connectivity is checked again here, so a call made without the button's check still
        // needs a connection.
        if (Dialogs.isConnectedDialog(SignUp.this, false)) {
            loading = Dialogs.initLoadingDialog(SignUp.this);
            loading.show();
            // Fallback that dismisses the loading dialog if no response arrives within 15 seconds
            handler.postDelayed(runnable, 15000);

            // The OneSignal id is cached in preferences. It is only fetched and stored when the
            // preference returns null, so later sign-ups reuse the stored value.
            playerId = UtilityHelper.getPref("playerId", SignUp.this);
            if (playerId == null) {
                playerId = (OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId());
                UtilityHelper.putPref("playerId", playerId, SignUp.this);
            }
            Log.e("playerId", playerId + " !");
            RequestBody requestBody = setMobileEntity(playerId);
            Call<DataResponse> SignUpCall =
                    RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().postVerifyMobileNumber(requestBody, GlobalConstants.UserLanguageValue);
            SignUpCall.enqueue(new retrofit2.Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                    Log.e("onResponseSign", String.valueOf(response.code()));
                    handler.removeCallbacks(runnable);
                    // Success path needs a non-null body with status 200 or 201. An IsSucceeded
                    // flag then means the server accepted the number.
                    if (response.body() != null && (response.code() == 200 || response.code() == 201)) {
                        dataResponse = response.body();
                        if (dataResponse != null) {
                            if (dataResponse.getIsSucceeded()) {
                                // The token is kept both in the global constant and in preferences
                                // so it outlives this activity's process state.
                                GlobalConstants.TempSessionToken = dataResponse.getData();
                                UtilityHelper.putPref("TempSessionToken", GlobalConstants.TempSessionToken, SignUp.this);
                                if (loading != null) {
                                    loading.dismiss();
                                }
                                Intent i = new Intent(SignUp.this, VerifyActivity.class);
                                i.putExtra("userPhone", userPhoneString);
                                // On Lollipop and later the logo and button are shared with
                                // VerifyActivity under the names "image" and "button". Older
                                // versions start it plainly and finish at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Pair<View, String> p1 = Pair.create(logo, "image");
                                    Pair<View, String> p2 = Pair.create(button, "button");
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SignUp.this, p1, p2);
                                    startActivity(i, options.toBundle());
                                    mShouldFinish = true;
                                } else {
                                    startActivity(i);
                                    finish();
                                }
                            } else {
                                // Only the first error is inspected. Error code 8 shows the
                                // NeedToWait_st message; any other code, or an empty error list,
                                // shows the generic mobile-number message.
                                if ((dataResponse.getErrors() != null && dataResponse.getErrors().size() > 0)) {
                                    int code = dataResponse.getErrors().get(0).getErrorCode();
                                    if (code == 8) {
                                        if (loading != null) {
                                            loading.dismiss();
                                        }
                                        YoYo.with(Techniques.Shake).playOn(PhoneEdit);
                                        PhoneEdit.setError(getResources().getString(R.string.NeedToWait_st));
                                    } else {
                                        if (loading != null) {
                                            loading.dismiss();
                                        }
                                        YoYo.with(Techniques.Shake).playOn(PhoneEdit);
                                        PhoneEdit.setError(getResources().getString(R.string.PleaseMobileNumber_st));
                                    }
                                } else {
                                    if (loading != null) {
                                        loading.dismiss();
                                    }
                                    YoYo.with(Techniques.Shake).playOn(PhoneEdit);
                                    PhoneEdit.setError(getResources().getString(R.string.PleaseMobileNumber_st));
                                }
                            }
                        } else {
                            if (loading != null) {
                                loading.dismiss();
                            }
                            UtilityHelper.showToast(SignUp.this, "onResponse Something went wrong Please Try Later");
                        }
                    } else if (response.code() == 200 || response.code() == 201) {
                        handler.removeCallbacks(runnable);
                        if (loading != null) {
                            loading.dismiss();
                        }
                        UtilityHelper.showToast(SignUp.this, "Code !=200 Please Try Again " + response.code());
                    }
                    // Any status other than 200 or 201 closes the dialog and reports the code. It
                    // runs independently of the branches above.
                    if (response.code() != 200 && response.code() != 201) {
                        handler.removeCallbacks(runnable);
                        if (loading != null) {
                            loading.dismiss();
                        }
                        UtilityHelper.showToast(SignUp.this, "Code !=200 Please Try Again " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                    // Network or parsing failure: the timeout is cancelled and the dialog closed,
                    // so the user can press the button again.
                    Log.e("onFailure", t.getMessage() + " !");
                    handler.removeCallbacks(runnable);
                    if (loading != null) {
                        loading.dismiss();
                    }
                    UtilityHelper.showToast(SignUp.this, "onFailure Something went wrong Please Try Later");
                }
            });
        }
    }

    /**
     * Builds the JSON body from userPhoneString and the device fields. For example, "962791234567"
     * is sent as MobileNumber "+962791234567". A JSONException yields null instead of a body.
     */
    private RequestBody setMobileEntity(String playerId) {
        JSONObject postData;
        try {
            postData = new JSONObject();
            postData.put("MobileNumber", "+" + userPhoneString);
            postData.put("DeviceId", DeviceID);
            postData.put("DevicePlatform", DevicePlatform);
            postData.put("DeviceName", DeviceName);
            postData.put("DeviceEmail", DeviceEmail);
            postData.put("Language", LanguageId);
            postData.put("NotificationToken", playerId);
            postData.put("CountryId", CountryId);
            String json = postData.toString();
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Normalizes and checks the typed number, leaving the country code plus digits in
     * userPhoneString. Trace: "0791234567" loses its leading 0 to become "791234567" (9 digits,
     * within range). The code "+962" is then prefixed and the plus removed, giving "962791234567".
     * Input "00962791234567" becomes "962791234567" (12 digits) and is rejected as too long.
     */
    private boolean validateNumber() {
        userPhoneString = "";
        PhoneEdit.setError(null);
        CountryEdit.setError(null);
        // Check for a valid phone number.
        userPhoneString = PhoneEdit.getText().toString().trim();
        // An empty CountryId fails before the phone text is examined.
        if (CountryId.matches("")) {
            YoYo.with(Techniques.Shake).playOn(CountryEdit);
            CountryEdit.setError(getResources().getString(R.string.PleaseselectCountry_st));
            return false;
        }
        // A single leading 0 is dropped, but not "00", which the next step handles. The first
        // occurrence removed is the leading one because of the startsWith test.
        if ((userPhoneString.length() > 1) && (userPhoneString.startsWith("0")) && !userPhoneString.startsWith("00")) {
            userPhoneString = userPhoneString.replaceFirst("0", "");
        }
        if ((userPhoneString.length() > 2) && (userPhoneString.startsWith("00"))) {
            userPhoneString = userPhoneString.replaceFirst("00", "");
        }
        // Removes every plus sign, not just a leading one.
        if ((userPhoneString.length() > 1) && (userPhoneString.startsWith("+"))) {
            userPhoneString = userPhoneString.replace("+", "");
        }
        if (userPhoneString.matches("")) {
            YoYo.with(Techniques.Shake).playOn(PhoneEdit);
            return false;
        }
        // Digit-only check by parsing as a long, so letters, spaces or dashes fail here.
        if (!isLong(userPhoneString)) {
            PhoneEdit.setError(getResources().getString(R.string.WrongNumbercontainscharacter_st));
            return false;
        }
        // After prefix stripping, the local part must be 9 or 10 characters.
        if (userPhoneString.length() > 10) {
            YoYo.with(Techniques.Shake).playOn(PhoneEdit);
            PhoneEdit.setError(getResources().getString(R.string.WrongNumberTooLong_st));
            return false;
        }
        if (userPhoneString.length() < 9) {
            YoYo.with(Techniques.Shake).playOn(PhoneEdit);
            PhoneEdit.setError(getResources().getString(R.string.WrongNumberTooShort_st));
            return false;
        }
        // The calling code shown in CodeEdit, such as "+962", is prefixed. Its plus is stripped so
        // the stored value holds digits only.
        userPhoneString = CodeEdit.getText().toString() + userPhoneString;
        if ((userPhoneString.length() > 1) && (userPhoneString.startsWith("+"))) {
            userPhoneString = userPhoneString.replace("+", "");
        }
        return true;
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Installs the app-wide handler for uncaught exceptions while this screen is created.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), SignUp.class, "SignUp"));
        // The layout must be set before initControls looks up views, and animateControl needs
        // those views.
        setContentView(R.layout.sign_up);
        initControls();
        animateControl();
    }

    /**
     * The number row and description start invisible and fade in together after 500 ms.
     */
    private void animateControl() {
        NumberLayout.setVisibility(View.INVISIBLE);
        Desc.setVisibility(View.INVISIBLE);

        NumberLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                NumberLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).
                        playOn(NumberLayout);
            }
        }, 500);
        Desc.postDelayed(new Runnable() {
            @Override
            public void run() {
                Desc.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).
                        playOn(Desc);
            }
        }, 500);
    }

    private void initControls() {
        logo = (ImageView) findViewById(R.id.logo);
        PhoneEdit = (EditText) findViewById(R.id.PhoneEdit);
        CodeEdit = (EditText) findViewById(R.id.CodeEdit);
        CountryEdit = (EditText) findViewById(R.id.CountryEdit);
        button = (Button) findViewById(R.id.button);
        Desc = (TextView) findViewById(R.id.Desc);
        NumberLayout = (LinearLayout) findViewById(R.id.NumberLayout);
        termsText = (TextView) findViewById(R.id.termsText);
        termsCheck = (AppCompatCheckBox) findViewById(R.id.termsCheck);
        PrivacyPolicy = (TextView) findViewById(R.id.PrivacyPolicy);
    }

    /**
     * Returns false for any string that Long.parseLong rejects, including an empty one or one
     * beyond the long range.
     */
    public static boolean isLong(String strLong) {
        try {
            Long.parseLong(strLong);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Collects device details for the request body: the model name, the secure Android id, and
     * fixed platform and email values.
     */
    private void getRecourses() {
        DeviceName = UtilityHelper.getDeviceName();
        DeviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        DeviceEmail = "DeviceEmail";
        DevicePlatform = "2";
        // LanguageId follows the device locale here, while the default country label follows
        // GlobalConstants.UserLanguage.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            LanguageId = "1";
        } else {
            LanguageId = "2";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CountryEdit.setError(null);
        CountryId = intent.getExtras().getString("CountryId");
        CallingCode = intent.getExtras().getString("CallingCode");
        CountryName = intent.getExtras().getString("CountryName");
        CountryEdit.setText(CountryName);
        CodeEdit.setText("+" + CallingCode);
        // Moves the cursor to the end of the phone text after the country fields change.
        PhoneEdit.setSelection(PhoneEdit.getText().toString().length());
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mShouldFinish) {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
