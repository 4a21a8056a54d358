/*
 * Lets the user enter a six-character referral code and submit it to the API, or skip straight to
 * Master. A click on ReferralButton disables the button, strips whitespace and validates the code.
 * It then shows a loading dialog with a 15-second auto-dismiss and sends the code with
 * putReferralCode. A successful response opens Master and finishes this screen, while error codes
 * 9 to 11 become messages on the field. Done or Enter on the field goes through the same click
 * path, and skip and back both open Master with the openAppCount extra.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.net.MalformedURLException;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReferralCode extends AppCompatActivity {

    private EditText ReferralEdit;
    /**
     * Whitespace-free code, set on each click before validateCode reads it.
     */
    private String enteredReferral;
    private int errorValue;
    private TextView SkipTxt, description;
    private Button ReferralButton;
    private MaterialDialog loading;
    private Handler handler = new Handler();
    /**
     * Timeout action, posted 15000 ms after the dialog is shown and removed by both callbacks, so
     * it runs only when no answer arrives in that time; it only dismisses the dialog.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.e("run", " !");
            if (loading != null) {
                loading.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        UtilityHelper.getTokens(ReferralCode.this);
        ReferralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection nothing is disabled or sent.
                if (Dialogs.isConnectedDialog(ReferralCode.this, false)) {
                    // Disabled to block double submission; the length checks in validateCode and
                    // both callbacks enable it again.
                    ReferralButton.setEnabled(false);
                    // trim and then removing every whitespace run turns "AB C12" into "ABC12",
                    // whose 5 characters fail the length check.
                    enteredReferral = ReferralEdit.getText().toString().trim().replaceAll("\\s+", "");
                    if (!validateCode())
                        return;
                    // Clears an error left over from an earlier failed attempt.
                    ReferralEdit.setError(null);
                    loading = Dialogs.initLoadingDialog(ReferralCode.this);
                    loading.show();
                    handler.postDelayed(runnable, 15000);
                    // Inner whitespace was stripped before the length check.
                    enteredReferral = enteredReferral.replaceAll("\\s+", "");
                    RetrofitClient
                            .getInstance(getApplicationContext())
                            .getAPIWorker().putReferralCode(enteredReferral, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DefaultResponse>() {
                        @Override
                        public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                            Log.e("onResponse", new Gson().toJson(response.body()) + " !");


                            // The timeout is removed first so it cannot later dismiss a dialog
                            // opened by a newer attempt.
                            handler.removeCallbacks(runnable);
                            if (loading != null && loading.isShowing())
                                loading.dismiss();
                            ReferralButton.setEnabled(true);
                            if (response.body() != null) {
                                DefaultResponse defaultResponse = response.body();
                                if (defaultResponse.getIsSucceeded()) {

                                    Intent intent = new Intent(ReferralCode.this, Master.class);
                                    // Master receives this same "openAppCount" extra on success,
                                    // on skip and on back.
                                    intent.putExtra("openAppCount", "openAppCount");
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Only the first error is read. Codes 9, 10 and 11 each shake
                                    // and clear the field and show their own message, and any
                                    // other code gives no feedback beyond the button being enabled
                                    // again.
                                    errorValue = defaultResponse.getErrors().get(0).getErrorCode();
                                    Log.e("errorValue", errorValue + "!");
                                    if (errorValue == 9) {
                                        YoYo.with(Techniques.Shake)
                                                .playOn(ReferralEdit);
                                        ReferralEdit.setText("");
                                        ReferralEdit.setError(getResources().getString(R.string.Wrongreferralcode_st));
                                    } else if (errorValue == 10) {
                                        YoYo.with(Techniques.Shake)
                                                .playOn(ReferralEdit);
                                        ReferralEdit.setText("");
                                        ReferralEdit.setError(getResources().getString(R.string.Youalreadyappliedareferralcode_st));
                                    } else if (errorValue == 11) {
                                        YoYo.with(Techniques.Shake)
                                                .playOn(ReferralEdit);
                                        ReferralEdit.setText("");
                                        ReferralEdit.setError(getResources().getString(R.string.Youcantapplyyourownreferralcode_st));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<DefaultResponse> call, Throwable t) {
                            Log.e("onFailure", t.getMessage() + "");
                            ReferralButton.setEnabled(true);
                            handler.removeCallbacks(runnable);
                            if (loading != null)
                                loading.dismiss();
                            // Network or parsing failures show this fixed English text rather than
                            // a string resource.
                            Toast.makeText(ReferralCode.this, "Server Internal Error Please Try Later", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        SkipTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReferralCode.this, Master.class);
                intent.putExtra("openAppCount", "openAppCount");
                // With CLEAR_TOP, if Master is already in the stack, the activities above it are
                // cleared instead of a new copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        ReferralEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key event or the keyboard's Done action; returning
                // false lets the system continue its default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    ReferralButton.performClick();
                }
                return false;
            }
        });

    }

    /**
     * Shakes the field and returns false when the code fails. An empty code gets only the shake,
     * while 1 to 5 characters also show a toast, and both cases enable the button again. Because
     * the field holds at most 6 characters, a code that passes is exactly 6 long.
     */
    private boolean validateCode() {
        if (enteredReferral.length() < 1) {
            YoYo.with(Techniques.Shake)
                    .playOn(ReferralEdit);
            ReferralButton.setEnabled(true);
            return false;
        } else if (enteredReferral.length() < 6) {
            YoYo.with(Techniques.Shake)
                    .playOn(ReferralEdit);
            UtilityHelper.showToast(this, getResources().getString(R.string.minumumCharReferral_st));
            ReferralButton.setEnabled(true);
            return false;
        }
        // Reject codes that cannot form a valid request URL
        try {
            // The URL object is discarded; only a MalformedURLException thrown by its constructor
            // matters here.
            new URL(RetrofitClient.BASE_URL + "Profile/AddReferralCode?referralId=" + enteredReferral);
        } catch (MalformedURLException e) {
            ReferralEdit.setText("");
            ReferralEdit.setError(getResources().getString(R.string.Wrongreferralcode_st));
            YoYo.with(Techniques.Shake)
                    .playOn(ReferralEdit);
            return false;
        }
        return true;
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, ReferralCode.class, "ReferralCode"));
        setContentView(R.layout.activity_referral_code);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initControls();
        // AllCaps upper-cases typed letters, and LengthFilter caps the field at 6 characters,
        // spaces included.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.AllCaps();
        filters[1] = new InputFilter.LengthFilter(6);
        ReferralEdit.setFilters(filters);
    }

    private void initControls() {
        description = (TextView) findViewById(R.id.description);
        SkipTxt = (TextView) findViewById(R.id.SkipTxt);
        ReferralButton = (Button) findViewById(R.id.ReferralButton);
        ReferralEdit = (EditText) findViewById(R.id.ReferralEdit);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Back never returns to the previous screen: it opens Master, clearing the activities above
     * it, and finishes this one.
     */
    public void back() {
        Intent intent = new Intent(ReferralCode.this, Master.class);
        intent.putExtra("openAppCount", "openAppCount");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the fade to the transition that leaves this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
