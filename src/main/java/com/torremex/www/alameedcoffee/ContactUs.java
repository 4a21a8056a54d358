/*
 * Shows a contact form with email and message fields plus a dial icon, and sends the form to the
 * server. On creation the screen is built, tokens are fetched, and the contact numbers are
 * requested in the background; a successful reply fills PhoneNumber, which the dial icon reads
 * when tapped. Pressing send validates the fields, builds a JSON body, checks connectivity, then
 * posts the message behind a loading dialog that every response path dismisses. Back presses close
 * the navigation drawer first when it is open.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.items.ContactUsItems;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContactUs extends BaseActivity {

    private Button sendButton;
    private ScrollView scrollContact;
    private EditText emailEdit,messageEdit;
    private TextInputLayout emailInput,messageInput;
    private ImageView CallImage,notification;
    /**
     * Created anew for each send and dismissed in every callback branch, so a second send replaces
     * the reference only after the first request is shown.
     */
    private MaterialDialog loading;
    /**
     * Stay null until getNumbers gets a successful reply; only PhoneNumber is read on this screen.
     */
    private String PhoneNumber,SmsNumber;
    private Drawer drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initUI must run first because setEventHandler attaches listeners to the views it looks
        // up.
        initUI();
        UtilityHelper.getTokens(ContactUs.this);
        // Runs asynchronously, so the dial icon can be tapped before the numbers arrive.
        getNumbers();
        setEventHandler();
    }

    private void setEventHandler(){

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the first invalid field validateControls shows the error and returns false,
                // and nothing is sent.
                if (validateControls())

                {

                    // Null if the JSON could not be built.
                    RequestBody contactUs = setContactEntity();

                    // When the connectivity check fails no request is made and no loading dialog
                    // appears.
                    if (Dialogs.isConnectedDialog(ContactUs.this,false))
                    {
                            loading = Dialogs.initLoadingDialog(ContactUs.this);
                            loading.show();

                            // The access token and the user's language go with the request
                            // alongside the JSON body.
                            Call<DataResponse> call = RetrofitClient.getInstance(getApplicationContext())
                                    .getAPIWorker().sendContactMessage(contactUs,
                                            GlobalConstants.AccessToken,
                                            GlobalConstants.UserLanguageValue);

                            call.enqueue(new Callback<DataResponse>() {

                                @Override
                                public void onResponse(Call<DataResponse> call,
                                                       Response<DataResponse> response) {

                                    // Retrofit leaves body() null for unsuccessful HTTP responses;
                                    // that case only dismisses the loader and shows no message.
                                    if (response.body() != null)

                                    {
                                        DataResponse dataResponse = response.body();

                                        boolean isSucceeded = dataResponse.getIsSucceeded();

                                        if (isSucceeded)
                                        {
                                            loading.dismiss();
                                            // The fields are cleared only on success, so after a
                                            // failure the user can resend without retyping.
                                            emailEdit.setText("");
                                            messageEdit.setText("");

                                            // The confirmation cannot be cancelled by tapping
                                            // outside or pressing back; only OK closes it.
                                            new MaterialDialog.Builder(ContactUs.this)
                                                    .title(R.string.contactUsSend_st)
                                                    .content(R.string.thanksWeWillContact_st)
                                                    .contentColor(UiConstants.Colors.colorContact)
                                                    .titleColor(UiConstants.Colors.colorContact)
                                                    .positiveColor(UiConstants.Colors.colorContact)
                                                    .positiveText(R.string.oK_st)
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onPositive(MaterialDialog Dialog) {
                                                            Dialog.dismiss();
                                                        }
                                                    })
                                                    .cancelable(false)
                                                    .show();

                                        }

                                        else

                                        {
                                            loading.dismiss();
                                            Toast.makeText(ContactUs.this,
                                                    "Something went wrong please try again",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else
                                    {
                                        loading.dismiss();
                                    }

                                }

                                @Override
                                public void onFailure(Call<DataResponse> call, Throwable t)
                                {
                                    // Reached on network errors or when the response could not be
                                    // converted.
                                    loading.dismiss();
                                    Toast.makeText(ContactUs.this,
                                            "Something went wrong please try again",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    }

                }

            }
        });

        CallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps before the numbers load, or after a failed load, do nothing.
                if (PhoneNumber != null)
                {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    callIntent.setData(Uri.parse("tel:"+PhoneNumber));
                    startActivity(callIntent);
                }

            }
        });
    }

    private RequestBody setContactEntity()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Email", emailEdit.getText().toString().trim());
            jsonObject.put("Message", messageEdit.getText().toString().trim());

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toString());


            return body;

        }
        catch (JSONException ex)
        {
            return null;
        }
    }

    /**
     * Clears earlier errors, then checks in order: email not blank, email passes
     * UtilityHelper.isEmailValid, message not blank. Only the first failing field gets an error;
     * e.g. an invalid email with an empty message reports just the email.
     */
    private boolean validateControls() {
        emailInput.setError(null);
        messageInput.setError(null);


        /*------- Email Validation -------*/

        if (emailEdit.getText().toString().trim().length() < 1)
        {
            setControlError(emailEdit, emailInput, R.string.pleaseAddEmail_st);

            return false;
        }

        else if (!UtilityHelper.isEmailValid(emailEdit.getText().toString().trim()))
        {
            setControlError(emailEdit, emailInput, R.string.pleaseAddValidEmail_st);

            return false;
        }

        /*------- Message Validation -----*/

        else if (messageEdit.getText().toString().trim().length() < 1)
        {
            setControlError(messageEdit, messageInput, R.string.pleaseAddaMessage_st);
            return false;
        }


        return true;
    }

    /**
     * Shakes the field, clears what was typed, shows the string resource as the layout's error,
     * focuses the field and scrolls it into view.
     */
    private void setControlError(EditText txt, TextInputLayout Input, int error) {
        YoYo.with(Techniques.Shake).playOn(txt);

        txt.setText("");

        Input.setError(getResources().getString(error));

        txt.requestFocus();

        // Scrolls so the bottom edge of the field is visible.
        scrollContact.smoothScrollTo(0, txt.getBottom());
    }

    private final void focusOnView(final View view) {

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                scrollContact.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Fetches the call and SMS numbers without a connectivity check; a failure is ignored and
     * leaves the dial icon inactive.
     */
    private void getNumbers()
    {

        Call<ContactUsItems> call = RetrofitClient.getInstance(getApplicationContext())
                .getAPIWorker().getContactInfo(
                        GlobalConstants.AccessToken,
                        GlobalConstants.UserLanguageValue);

        call.enqueue(new Callback<ContactUsItems>() {

            @Override
            public void onResponse(Call<ContactUsItems> call,
                                   Response<ContactUsItems> response) {

                if (response.body() != null)

                {
                    ContactUsItems contactUsItems = response.body();

                    boolean isSucceeded = contactUsItems.getIsSucceeded();

                    // Both numbers are stored only when the server reports success.
                    if (isSucceeded)
                    {
                        PhoneNumber = contactUsItems.getContactCallNumber();
                        SmsNumber = contactUsItems.getContactSmsNumber();
                    }
                }

            }

            @Override
            public void onFailure(Call<ContactUsItems> call, Throwable t) {

            }
        });
    }

    private void initUI() {

        //animation when activity starts
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Installed as the default handler for all threads without their own, with this activity's
        // class and name passed to it.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), ContactUs.class, "ContactUs"));
        // The layout must be set before initControls looks up views.
        setContentView(R.layout.activity_contact_us);
        // Keeps the keyboard hidden when the screen opens, even though the form has text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        initControls();

        //set drawable toolbar
        initDrawableMenu();

        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);


        //set toolbar title
        initToolBar(getResources(),R.string.ContactUs_st,null);

        // Makes the toolbar background fully transparent; onResume repeats this.
        toolbar.getBackground().setAlpha(0);

        // The drawer is built with 4, and onResume selects item 4L, so both values must change
        // together.
        drawer = new DrawerInit(drawer,4).initDrawer(ContactUs.this,toolbar);

        notification.setVisibility(View.GONE);

        // Hidden here so animateControls can fade it in.
        CallImage.setVisibility(View.INVISIBLE);

        UtilityHelper.tintWidget(emailEdit, UiConstants.Colors.colorWhite);
        UtilityHelper.tintWidget(messageEdit, UiConstants.Colors.colorWhite);

        animateControls();
    }

    private void initControls()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        messageEdit = (EditText) findViewById(R.id.messageEdit);
        CallImage = (ImageView) findViewById(R.id.CallImage);
        scrollContact = (ScrollView) findViewById(R.id.scrollContact);
        sendButton = (Button) findViewById(R.id.sendButton);
        emailInput = (TextInputLayout) findViewById(R.id.emailInput);
        messageInput = (TextInputLayout) findViewById(R.id.messageInput);
    }

    /**
     * Reveals the dial icon after 500 ms and plays a fade-in on it.
     */
    private void animateControls()
    {
        //call icon fade in
        CallImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).playOn(CallImage);
            }
        }, 500); // Delay of 0.5 seconds
    }


    @Override
    public void onBackPressed() {
        back();
    }

    public void back(){

        // An open drawer consumes the back press; otherwise the activity handles it normally.
        if (drawer != null && drawer.isDrawerOpen())
        {
            drawer.closeDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //bar always appear from top
        toolbar.getBackground().setAlpha(0);

        // Re-marks this screen's drawer entry each time it returns to the foreground.
        if (drawer != null)
        {
            drawer.setSelection(4L,false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        //animation when activity ends
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with Calligraphy so the library's font settings apply to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
