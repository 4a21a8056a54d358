/*
 * Shows the signed-in user's profile: it hides the data views, fetches a ProfileItems object
 * through RetrofitClient, then fills the views and fades them in. The fetched object is kept in
 * items, and the edit icon reads it to pass every field as a string extra to EditProfile with
 * request code 1. When EditProfile returns RESULT_OK, onActivityResult fetches the profile again
 * and redraws the views. initUI must run first because it inflates the layout and binds the views
 * that every later call uses. setUi and animateControls run only after a response with a non-null
 * body arrives.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.materialdrawer.Drawer;
import com.torremex.www.alameedcoffee.items.ProfileItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.DrawerInit;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {

    private TextView AreaTextView, CityTextView, StatusTextView, birthdayTextView, FullNameTextView, GenderTextView;
    private MaterialMenuDrawable materialMenu;
    /**
     * Assigned from DrawerInit in initUI; back() and onResume check it for null before using it.
     */
    private Drawer drawer;
    private ProgressBar progressBar;
    /**
     * Last profile received; it is null until the first successful response, and the edit icon
     * does nothing while it is null.
     */
    private ProfileItems items;
    private ImageView AreaImage, CityImage, StatusImage, BirthDateImage, NameImage, GenderImage, editProfile;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // Runs before the request below, which reads GlobalConstants.AccessToken and
        // GlobalConstants.UserLanguageValue.
        UtilityHelper.getTokens(this);
        // When this returns false no request is sent, the progress bar stays hidden and items
        // stays null, so the profile views remain invisible.
        if (Dialogs.isConnectedDialog(this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            RetrofitClient
                    .getInstance(getApplicationContext())
                    .getAPIWorker()
                    .getProfileData(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                    .enqueue(new Callback<ProfileItems>() {
                        @Override
                        public void onResponse(Call<ProfileItems> call, Response<ProfileItems> response) {
                            progressBar.setVisibility(View.GONE);
                            // In Retrofit a non-2xx response has a null body, so an error status
                            // only hides the progress bar and the views stay hidden.
                            if (response.body() != null) {
                                items = response.body();
                                if (items != null) {
                                    setUi();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ProfileItems> call, Throwable t) {
                            // Concatenating with an empty string turns a null message into the
                            // text "null" for the log call.
                            Log.e("Failure", t.getMessage() + "");
                            progressBar.setVisibility(View.GONE);
                            UtilityHelper.showToast(ProfileActivity.this, getResources().getString(R.string.SomeWrong_st));
                        }
                    });
        }
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored until a profile has loaded.
                if (items != null) {
                    Intent intent = new Intent(ProfileActivity.this, EditProfile.class);
                    // If an EditProfile instance already exists in the task, it is brought to the
                    // front instead of a new one being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Each value goes through + "", so numeric ids arrive as text and a null field
                    // arrives as the string "null"; the receiver reads every extra as a string.
                    intent.putExtra("Gender", items.getGenderType() + "");
                    intent.putExtra("FirstName", items.getFirstName() + "");
                    intent.putExtra("LastName", items.getLastName() + "");
                    intent.putExtra("Birthdate", items.getBirthDate() + "");
                    intent.putExtra("Country", items.getCountryName() + "");
                    intent.putExtra("CountryId", items.getCountryId() + "");
                    intent.putExtra("Status", items.getMeritalStatusType() + "");
                    intent.putExtra("CityName", items.getCityName() + "");
                    intent.putExtra("CityId", items.getCityId() + "");
                    intent.putExtra("AreaName", items.getAreaName() + "");
                    intent.putExtra("AreaId", items.getAreaId() + "");
                    // Request code 1 is the value onActivityResult checks for.
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from EditProfile triggers a reload; any other result leaves the
        // shown data as it is.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Unlike onCreate, this check shows no dialog, and onFailure below only hides the
                // progress bar, so a failed reload leaves the old values on screen.
                if (Connectivity.isConnected(this)) {
                    progressBar.setVisibility(View.VISIBLE);
                    RetrofitClient
                            .getInstance(getApplicationContext())
                            .getAPIWorker()
                            .getProfileData(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                            .enqueue(new Callback<ProfileItems>() {
                                @Override
                                public void onResponse(Call<ProfileItems> call, Response<ProfileItems> response) {
                                    progressBar.setVisibility(View.GONE);
                                    if (response.body() != null) {
                                        // Replacing items means that a later edit click sends the
                                        // refreshed values.
                                        items = response.body();
                                        if (items != null) {
                                            setUi();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ProfileItems> call, Throwable t) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                }
            }
        }
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // This sets the default handler for every thread in the process, not only for this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this,
                ProfileActivity.class
                , "ProfileActivity"));
        // The layout must be inflated before initControls looks up the views.
        setContentView(R.layout.activity_profile);
        initControls();
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        // Alpha 0 makes the toolbar background transparent; onResume applies it again each time
        // the screen returns.
        toolbar.getBackground().setAlpha(0);
        // drawer is still null at this point; the field receives the result of initDrawer on the
        // next line.
        DrawerInit drawerInit = new DrawerInit(drawer, 1);
        drawer = drawerInit.initDrawer(this, toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.MyProfile_st));

        editProfile.setVisibility(View.VISIBLE);

        // Tints the indeterminate spinner with colorPrimaryDark using MULTIPLY mode.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        // The data views start hidden so that empty placeholders don't show before the profile
        // arrives; animateControls reveals them.
        setInvisibility();
    }

    /**
     * AreaTextView is set to GONE rather than INVISIBLE, so it takes no space until revealed,
     * while every other view keeps its space.
     */
    private void setInvisibility() {
        GenderTextView.setVisibility(View.INVISIBLE);
        FullNameTextView.setVisibility(View.INVISIBLE);
        birthdayTextView.setVisibility(View.INVISIBLE);
        CityTextView.setVisibility(View.INVISIBLE);
        StatusTextView.setVisibility(View.INVISIBLE);
        AreaTextView.setVisibility(View.GONE);
        GenderImage.setVisibility(View.INVISIBLE);
        NameImage.setVisibility(View.INVISIBLE);
        BirthDateImage.setVisibility(View.INVISIBLE);
        CityImage.setVisibility(View.INVISIBLE);
        AreaImage.setVisibility(View.INVISIBLE);
        StatusImage.setVisibility(View.INVISIBLE);
    }

    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        editProfile = (ImageView) findViewById(R.id.editProfile);
        FullNameTextView = (TextView) findViewById(R.id.FullNameTextView);
        GenderTextView = (TextView) findViewById(R.id.GenderTextView);
        birthdayTextView = (TextView) findViewById(R.id.birthdayTextView);
        StatusTextView = (TextView) findViewById(R.id.StatusTextView);
        CityTextView = (TextView) findViewById(R.id.CityTextView);
        AreaTextView = (TextView) findViewById(R.id.AreaTextView);
        GenderImage = (ImageView) findViewById(R.id.GenderImage);
        NameImage = (ImageView) findViewById(R.id.NameImage);
        BirthDateImage = (ImageView) findViewById(R.id.BirthDateImage);
        StatusImage = (ImageView) findViewById(R.id.StatusImage);
        CityImage = (ImageView) findViewById(R.id.CityImage);
        AreaImage = (ImageView) findViewById(R.id.AreaImage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void setUi() {
        // Status codes: 1 is single, 2 is married and 0 is unset. An unset status shows a prompt
        // that opens the editor when tapped, and any other code leaves the text unchanged.
        if (items.getMeritalStatusType() == 1) {
            StatusTextView.setText(getResources().getString(R.string.Single_st));
        } else if (items.getMeritalStatusType() == 2) {
            StatusTextView.setText(getResources().getString(R.string.Married_st));
        } else if (items.getMeritalStatusType() == 0) {
            StatusTextView.setText(getResources().getString(R.string.Status_st));
            StatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProfile.performClick();
                }
            });
        }

        // Gender codes: 1 is male and 2 is female. Every other value, including 0, falls to the
        // prompt that opens the editor when tapped.
        if (items.getGenderType() == 1) {
            GenderTextView.setText(getResources().getString(R.string.Male_st));
        } else if (items.getGenderType() == 2) {
            GenderTextView.setText(getResources().getString(R.string.Female_st));
        } else {
            GenderTextView.setText(getResources().getString(R.string.Gender_st));
            GenderTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProfile.performClick();
                }
            });
        }

        // A null name part is concatenated as the text "null", so a null last name shows as the
        // first name followed by "null".
        FullNameTextView.setText(items.getFirstName() + " " + items.getLastName());
        // Values of length 0 or 1 count as missing and show the prompt instead.
        if (items.getBirthDate() != null && items.getBirthDate().length() > 1) {
            // Keeps the part before the first "T" of a timestamp, so "1990-05-12T00:00:00" shows
            // as "1990-05-12"; the value is expected to contain a "T".
            String date = items.getBirthDate().substring(0, items.getBirthDate().indexOf("T"));
            birthdayTextView.setText(date);
        } else {
            birthdayTextView.setText(getResources().getString(R.string.Birthdate_st));
            birthdayTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProfile.performClick();
                }
            });
        }
        CityTextView.setText(items.getCityName());
        AreaTextView.setText(items.getAreaName());
        // The texts are set before the reveal so the views fade in already filled.
        animateControls();
    }
    private void animateControls() {
        // matches("") is true only for the empty string, so a null or empty area name hides both
        // area views with GONE.
        if (items.getAreaName() != null && !items.getAreaName().matches("")) {
            // Every reveal is posted with the same 250 ms delay, so all the views appear together,
            // with images sliding up and texts sliding down.
            AreaImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AreaImage.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInUp)
                            .playOn(AreaImage);
                }
            }, 250);
            AreaTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AreaTextView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInDown)
                            .playOn(AreaTextView);
                }
            }, 250);

        } else{
            AreaTextView.setVisibility(View.GONE);
            AreaImage.setVisibility(View.GONE);
        }


        CityImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                CityImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(CityImage);
            }
        }, 250);
        StatusImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatusImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(StatusImage);
            }
        }, 250);
        BirthDateImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                BirthDateImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(BirthDateImage);
            }
        }, 250);
        NameImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                NameImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(NameImage);
            }
        }, 250);
        GenderImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                GenderImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(GenderImage);
            }
        }, 250);

        CityTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                CityTextView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(CityTextView);
            }
        }, 250);
        StatusTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatusTextView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(StatusTextView);
            }
        }, 250);
        birthdayTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                birthdayTextView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(birthdayTextView);
            }
        }, 250);
        GenderTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                GenderTextView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(GenderTextView);
            }
        }, 250);
        FullNameTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FullNameTextView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(FullNameTextView);
            }
        }, 250);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Closes an open drawer first; the back press leaves the screen only when no drawer is open.
     */
    public void back() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied each time the screen comes back to the front.
        toolbar.getBackground().setAlpha(0);
        if (drawer != null) {
            // Marks drawer item 1 as selected; false keeps the item's click handler from firing.
            drawer.setSelection(1, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the fade to the transition that leaves this screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
