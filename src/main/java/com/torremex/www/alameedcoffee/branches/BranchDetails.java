/*
 * Shows one branch's details. It reads the title and id from the launching intent, sets up the
 * toolbar and keeps the action buttons hidden, then requests the branch from the API when a
 * connection is available. GetResolver stores the response in the shared items field and calls
 * setUI, which fills in the texts, attaches the image pager, and wires the map and dial buttons,
 * which fade in after half a second. CustomPagerAdapter and both button handlers read items
 * directly, so they are only set up after a response with a body arrives. The arrow buttons move
 * the pager one page back or forward.
 */
package com.torremex.www.alameedcoffee.branches;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BranchDetails extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView notification;
    private ImageView LocationImage;
    private ImageView CallImage;
    private String Title;
    private MaterialMenuDrawable materialMenu;
    private Type listType;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView OpeningText;
    private TextView AddressText;
    private ViewPager mViewPager;
    private ProgressBar progressBar;
    private BranchesDetailsItems items;
    private ImageView rightArrow;
    private ImageView leftArrow;
    private String id;
    private CustomPagerAdapter mCustomPagerAdapter;

    /**
     * One callback instance serves the single branch request made in onCreate.
     */
    private GetResolver getResolver=new GetResolver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initUI, which sets the action bar title from Title. Expects the
        // launching intent to carry "Title" and "id" extras, as Branches puts them.
        getIntentData();
        UtilityHelper.getTokens(this);
        initUI();
        // Both GetResolver callbacks hide this spinner again.
        progressBar.setVisibility(View.VISIBLE);
        // The branch request is sent only when this returns true.
        if (Dialogs.isConnectedDialog(this, true))
        {
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker()
                    .getBranchDetails(id, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getResolver);
        }

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the index to the adapter range, so pressing past the last image
                // stays on it. The arrows stay GONE until setUI finds at least two images, so a
                // pager adapter is always set before this runs.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
    }

    private void initUI()
    {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // This replaces the default handler for every thread in the process, not just for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, BranchDetails.class, "BranchDetails"));
        // The layout has to be set before initControls, because findViewById searches it.
        setContentView(R.layout.activity_branch_details);
        initControls();

        // The white drawable is fixed in its arrow state and serves as a back button that calls
        // finish.
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        // Alpha 255 makes the toolbar background fully opaque. onResume sets it again each time
        // the screen returns.
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // RTL is turned on for "ar" and off for "en". A null value or any other language leaves
        // the drawable's default.
        if(GlobalConstants.UserLanguage!=null)
        {
            if(GlobalConstants.UserLanguage.equals("ar"))
            {
                materialMenu.setRTLEnabled(true);
            }
            else if(GlobalConstants.UserLanguage.equals("en"))
            {
                materialMenu.setRTLEnabled(false);
            }
        }


        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(Title);
        // The location and call buttons are INVISIBLE, so they keep their layout space until setUI
        // fades them in. The arrows are GONE until setUI finds more than one image.
        notification.setVisibility(View.GONE);
        LocationImage.setVisibility(View.INVISIBLE);
        CallImage.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        if(GlobalConstants.UserLanguage!=null)
        {
            if(GlobalConstants.UserLanguage.equals("ar"))
            {
                // For "ar" the arrow images are swapped, so leftArrow shows right_arrow. The click
                // actions are not swapped: leftArrow still moves to the previous index.
                UtilityHelper.ChangeIconColor(leftArrow, getResources().getDrawable(R.drawable.right_arrow),Color.WHITE);
                UtilityHelper.ChangeIconColor(rightArrow, getResources().getDrawable(R.drawable.left_arrow),Color.WHITE);
            }
            else
            {
                UtilityHelper.ChangeIconColor(leftArrow, getResources().getDrawable(R.drawable.left_arrow), Color.WHITE);
                UtilityHelper.ChangeIconColor(rightArrow, getResources().getDrawable(R.drawable.right_arrow), Color.WHITE);
            }
        }else {
            UtilityHelper.ChangeIconColor(leftArrow, getResources().getDrawable(R.drawable.left_arrow), Color.WHITE);
            UtilityHelper.ChangeIconColor(rightArrow, getResources().getDrawable(R.drawable.right_arrow), Color.WHITE);
        }
        // MULTIPLY tints the indeterminate spinner with the primary dark color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
    }

    private void initControls()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        LocationImage = (ImageView) findViewById(R.id.LocationImage);
        CallImage = (ImageView) findViewById(R.id.CallImage);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        OpeningText = (TextView) findViewById(R.id.OpeningText);
        AddressText = (TextView) findViewById(R.id.AddressText);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        rightArrow = (ImageView) findViewById(R.id.rightArrow);
        leftArrow = (ImageView) findViewById(R.id.leftArrow);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void getIntentData()
    {
        Intent intent = getIntent();
        Title = intent.getExtras().getString("Title");
        id = intent.getExtras().getString("id");
    }

    /**
     * Called only from GetResolver, once items is non-null. The pager adapter is created only when
     * the image list is non-null and non-empty, because getCount reads its size. The arrows need
     * at least two images: one image gives a pager with no arrows.
     */
    private void setUI()
    {
        if (items.getBranchImageModel() != null && items.getBranchImageModel().size() > 0)
        {
            mCustomPagerAdapter = new CustomPagerAdapter(BranchDetails.this);
            mViewPager.setAdapter(mCustomPagerAdapter);

        }
        if(items.getBranchImageModel() != null && items.getBranchImageModel().size()>1)
        {
            rightArrow.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
        }
        txtTitle.setText(items.getName());
        txtDescription.setVisibility(View.VISIBLE);
        txtDescription.setText(items.getDescription());
        OpeningText.setText(items.getOpeningHours());
        AddressText.setText(items.getAddress());
        LocationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUri = "http://maps.google.com/maps?q=loc:" + items.getLatitude() + "," + items.getLongitude() + " (" + items.getName() + ")";
                // A single "%s" with one String argument returns strUri unchanged.
                String latlong = String.format(Locale.ENGLISH, "%s", strUri);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(latlong));
                startActivity(intent);

            }
        });

        CallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when no mobile number came back. ACTION_DIAL only opens the
                // dialer with the number filled in and does not place the call.
                if (items.getMobile() != null)
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + items.getMobile()));
                    startActivity(intent);
                }
            }
        });

        // Both buttons appear 500 ms after the data is shown, sliding in from opposite sides.
        LocationImage.postDelayed(new Runnable() {
            @Override
            public void run() {

                LocationImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInRight).playOn(LocationImage);
            }
        }, 500);

        CallImage.postDelayed(new Runnable() {
            @Override
            public void run() {

                CallImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInLeft).playOn(CallImage);
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the fade animation for the transition that follows the pause, such as finishing or
        // opening another screen.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Builds one page per entry in items.getBranchImageModel(), reading that list on each call, so
     * the list must stay in place while the adapter is attached.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        /**
         * These two fields are overwritten by each instantiateItem, so they only refer to the most
         * recently created page. This progressBar hides the activity's field of the same name
         * inside the adapter.
         */
        ImageView imageView;

        ProgressBar progressBar;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.getBranchImageModel().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated pager_item root. That root must be a
            // RelativeLayout for this cast and the one in destroyItem to succeed.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without being attached and then added explicitly, because
            // PagerAdapter expects instantiateItem to add the page to the container itself.
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            progressBar=(ProgressBar) itemView.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

            // Picasso loads the image asynchronously, and the view stays empty until it arrives.
            Picasso.with(BranchDetails.this)
                    .load(items.getBranchImageModel().get(position).getImageUrl())
                    .into(imageView);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager calls this for pages it no longer keeps, for example pages outside its
            // offscreen limit.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so that Calligraphy can apply its configured fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }




    /**
     * Retrofit on Android delivers both callbacks on the main thread, so they can update views
     * directly.
     */
    class GetResolver implements retrofit2.Callback<BranchesDetailsItems>
    {

        @Override
        public void onResponse(Call<BranchesDetailsItems> call, Response<BranchesDetailsItems> response) {

            progressBar.setVisibility(View.GONE);
            // Retrofit leaves the body null for non-2xx responses. In that case the spinner hides
            // and the screen stays unfilled, with no message.
            if(response.body()!=null)
            {
                items = response.body();
                if (items != null)
                {
                    setUI();
                }
            }
        }

        @Override
        public void onFailure(Call<BranchesDetailsItems> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            // Reached on network or parsing failures. A toast reports a generic error.
            UtilityHelper.showToast(BranchDetails.this, getResources().getString(R.string.SomeWrong_st));
        }
    }
}
