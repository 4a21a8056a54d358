/*
 * Confirms a phone number with an SMS code and signs the user in. onCreate reads the phone from
 * the intent, restores the temporary session token if it is missing, and wires the submit and
 * resend controls. checkCode sends the code with that token. On success, signIn saves the returned
 * tokens and replaces the task with the next screen. resendCode asks the server for another SMS
 * using the same token. All three requests go through the shared RetrofitClient and report back
 * only through toasts, field errors or the next screen.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.items.CheckValidationCode;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Checks the SMS code sent to "userPhone" with the TempSessionToken that SignUp stored. On success
 * it stores the session, the access token and the mobile, and goes on as Splash would: to Master
 * when the profile is complete, otherwise to CompleteProfile.
 */
public class VerifyActivity extends AppCompatActivity {
    private EditText codeEdit;
    private Button button;
    private TextView resendText;
    private String userPhone;
    /**
     * A new dialog is made for each check and dismissed in both callbacks.
     */
    private MaterialDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), VerifyActivity.class, "VerifyActivity"));
        setContentView(R.layout.activity_verify);
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        button = (Button) findViewById(R.id.button);
        resendText = (TextView) findViewById(R.id.resendText);
        // The description ends with the phone after a plus sign, so "123" appears as " +123".
        userPhone = getIntent().getStringExtra("userPhone");
        ((TextView) findViewById(R.id.Desc)).setText(getResources().getString(R.string.VerifyDesc_st) + " +" + userPhone);
        // The static token is null when nothing in this process has set it, so the copy saved in
        // preferences is read back.
        if (GlobalConstants.TempSessionToken == null) {
            GlobalConstants.TempSessionToken = UtilityHelper.getPref("TempSessionToken", this);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so a field holding only spaces counts as empty and is
                // rejected without a request.
                String code = codeEdit.getText().toString().trim();
                if (code.isEmpty()) {
                    YoYo.with(Techniques.Shake).playOn(codeEdit);
                    codeEdit.setError(getResources().getString(R.string.WrongCode_st));
                } else if (Dialogs.isConnectedDialog(VerifyActivity.this, false)) {
                    checkCode(code);
                }
            }
        });
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Dialogs.isConnectedDialog(VerifyActivity.this, false)) {
                    resendCode();
                }
            }
        });
    }

    private void checkCode(String code) {
        loading = Dialogs.initLoadingDialog(this);
        loading.show();
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                .getValidationCode(code, GlobalConstants.TempSessionToken, GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<CheckValidationCode>() {
                    @Override
                    public void onResponse(Call<CheckValidationCode> call, Response<CheckValidationCode> response) {
                        loading.dismiss();
                        CheckValidationCode answer = response.body();
                        // A null body, as with an error status, is treated like a wrong code.
                        if (answer != null && answer.getIsSucceeded()) {
                            signIn(answer);
                        } else {
                            YoYo.with(Techniques.Shake).playOn(codeEdit);
                            codeEdit.setError(getResources().getString(R.string.WrongCode_st));
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckValidationCode> call, Throwable t) {
                        loading.dismiss();
                        // A network failure shows a toast rather than a field error, so the same
                        // code can be submitted again.
                        UtilityHelper.showToast(VerifyActivity.this, getResources().getString(R.string.SomeWrong_st));
                    }
                });
    }

    private void signIn(CheckValidationCode answer) {
        // The session is stored both in memory and in preferences, so later requests in this
        // process and later launches use the same session.
        GlobalConstants.SessionToken = answer.getSessionToken();
        // The stored value already carries the scheme: token "abc" becomes "bearer abc", and other
        // screens send GlobalConstants.AccessToken as it is.
        GlobalConstants.AccessToken = "bearer " + answer.getAccessToken();
        UtilityHelper.putPref("SessionToken", GlobalConstants.SessionToken, this);
        UtilityHelper.putPref("AccessToken", GlobalConstants.AccessToken, this);
        UtilityHelper.putPref("customerMobile", userPhone, this);
        Intent intent;
        // The isCompleted preference is written only here; the CompleteProfile path leaves it
        // unset.
        if (answer.getIsCompleted()) {
            UtilityHelper.putPref("isCompleted", "true", this);
            intent = new Intent(this, Master.class);
            intent.putExtra("openAppCount", "openAppCount");
        } else {
            intent = new Intent(this, CompleteProfile.class);
        }
        // Clearing the task means Back cannot return to the code screen, and finish closes this
        // one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void resendCode() {
        // Uses the same temporary token as checkCode but shows no loading dialog; the result
        // appears only as a toast.
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                .resendSMS(GlobalConstants.TempSessionToken, GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<DefaultResponse>() {
                    @Override
                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                        // Only a body that reports success counts as sent; a missing body shows
                        // the generic error.
                        boolean sent = response.body() != null && response.body().getIsSucceeded();
                        UtilityHelper.showToast(VerifyActivity.this, getResources().getString(sent ? R.string.CodeSent_st : R.string.SomeWrong_st));
                    }

                    @Override
                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                        UtilityHelper.showToast(VerifyActivity.this, getResources().getString(R.string.SomeWrong_st));
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
