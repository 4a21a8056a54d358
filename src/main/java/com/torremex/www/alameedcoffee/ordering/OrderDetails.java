/*
 * Shows one past order: it reads the order id from the launching intent, builds a list with a
 * status header and a totals footer, then fetches the order details through Retrofit and fills the
 * list, footer and header from the response. A progress bar shows while the request runs and is
 * hidden either by the response or by a seven-second timer, whichever comes first. The response is
 * kept in the items field, which the adapter setup, footer, header and date helpers all read, so
 * they can only run after it is set. onDestroy stops both the timer and the pending call.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.OrderDetailItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OrderDetails extends BaseActivity{

    private ImageView notification,basket,image;
    private TextView orderStatusTxt;
    private ListView listview;
    private OrderDetailsAdapter adapter;
    private TextView subTotal,delivery,tax,taxTotal,orderTotal;
    private LinearLayout addNewAddress;
    private CardView SpinnerCardView,InstuctionsCardView;
    private EditText instructionsEditText;
    private LinearLayout AlsoAddedLayout;
    private ProgressBar progressBar;
    /**
     * Main-thread handler that runs the spinner timeout; the same runnable is removed in
     * onResponse and in onDestroy.
     */
    private Handler handler=new Handler();
    private TextView OrderIdTxt,DateTxt,TimeTxt;
    private OrderDetailItems items;
    /**
     * Order id from the intent extra "Id"; it is sent to the API and shown in the header.
     */
    private String id="";
    /**
     * Kept so onDestroy can cancel it; it stays null when there was no connection and no request
     * was made.
     */
    private Call<OrderDetailItems> detailsCall;

    //for large image
    private ImageView bigImage;
    private RelativeLayout bigRelative;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the request below, which sends id; the launching intent must carry
        // extras holding an "Id" string.
        getIntentData();
        // Builds every view first, so progressBar, bigRelative and the header and footer fields
        // exist before the request callbacks or the click listener use them.
        initUI();
        if (Dialogs.isConnectedDialog(OrderDetails.this, true)){
            progressBar.setVisibility(View.VISIBLE);
            // Hides the spinner after 7000 ms even if the call never returns; onResponse removes
            // this runnable, while on failure the spinner stays until it fires.
            handler.postDelayed(runnable,7000);
            detailsCall = RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getOrderDetails(id,GlobalConstants.AccessToken,GlobalConstants.UserLanguageValue);
            detailsCall.enqueue(new Callback<OrderDetailItems>() {
                @Override
                public void onResponse(Call<OrderDetailItems> call, Response<OrderDetailItems> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    Log.e("stringSS", new Gson().toJson(response.body()));
                    Log.e("response",response.code()+" !");
                    // Only a body with at least one order item fills the screen; a null or empty
                    // body leaves just the unfilled header and footer. The adapter is set up
                    // before the footer and header, and all three read items.
                    if (response.body()!=null){
                        items=response.body();
                        if (items!=null&&items.getOrderItems()!=null&&items.getOrderItems().size()>0){
                            setAdapterList();
                            setFooterDetails();
                            setHeaderDetails();
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderDetailItems> call, Throwable t) {
                    // Cancelled when the screen closed: there is nothing to say.
                    if (call.isCanceled()) return;
                    // Appending "" turns a null message into the text "null" rather than passing
                    // null to Log.
                    Log.e("failure",t.getMessage() + "");
                    UtilityHelper.showToast(OrderDetails.this, getResources().getString(R.string.SomeWrong_st));
                }
            });
        } else {
            // No request and no timer start, so nothing else would hide the spinner.
            progressBar.setVisibility(View.GONE);
        }

        // Tapping the full-screen overlay hides it together with its image.
        bigRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigRelative.setVisibility(View.GONE);
                bigImage.setVisibility(View.GONE);
            }
        });
    }

    private void getIntentData() {
        id=getIntent().getExtras().getString("Id");
    }

    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            if (progressBar!=null){
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    private void initUI() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Replaces the process-wide default handler, so it catches uncaught exceptions on every
        // thread, not only on this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), OrderDetails.class, "OrderDetails"));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // setContentView must come before initControls, whose findViewById calls need the inflated
        // layout.
        setContentView(R.layout.activity_order_details);
        initControls();
        progressBar.setVisibility(View.VISIBLE);
        //initiate the material menu
        initDrawableMenu();
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        initToolBar(getResources(), R.string.OrderStatus_st,null);
        // An alpha of 255 makes the toolbar background fully opaque.
        toolbar.getBackground().setAlpha(255);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notification.setVisibility(View.GONE);
        //inflate the footer view and add it to the list view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer and header are added before any adapter is set in setAdapterList, so the list
        // shows the header, then the order rows, then the footer.
        View footerView=inflater.inflate(R.layout.order_footer,null,false);
        listview.addFooterView(footerView);

        //inflate the header view
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView=inflater.inflate(R.layout.order_history_items,null,false);
        listview.addHeaderView(headerView);
        // The header views are looked up on headerView, not on the activity layout, because they
        // live in the inflated header.
        OrderIdTxt= (TextView) headerView.findViewById(R.id.OrderIdTxt);
        DateTxt= (TextView) headerView.findViewById(R.id.DateTxt);
        TimeTxt= (TextView) headerView.findViewById(R.id.TimeTxt);
        orderStatusTxt= (TextView) headerView.findViewById(R.id.orderStatusTxt);
        image= (ImageView) headerView.findViewById(R.id.image);

        //initiate footer views & set initial values
        subTotal=(TextView) footerView.findViewById(R.id.subTotal);
        delivery=(TextView) footerView.findViewById(R.id.delivery);
        tax=(TextView) footerView.findViewById(R.id.tax);
        taxTotal=(TextView) footerView.findViewById(R.id.taxTotal);
        orderTotal=(TextView) footerView.findViewById(R.id.orderTotal);
        addNewAddress=(LinearLayout) footerView.findViewById(R.id.addNewAddress);
        SpinnerCardView=(CardView) footerView.findViewById(R.id.SpinnerCardView);
        InstuctionsCardView=(CardView) footerView.findViewById(R.id.InstuctionsCardView);
        instructionsEditText=(EditText) footerView.findViewById(R.id.instructionsEditText);
        AlsoAddedLayout=(LinearLayout) footerView.findViewById(R.id.AlsoAddedLayout);
        //set visibility
        SpinnerCardView.setVisibility(View.GONE);
        InstuctionsCardView.setVisibility(View.GONE);
        AlsoAddedLayout.setVisibility(View.GONE);
    }


    private void initControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification= (ImageView) findViewById(R.id.notification);
        basket= (ImageView) findViewById(R.id.basket);
        listview= (ListView) findViewById(R.id.listview);
        progressBar= (ProgressBar) findViewById(R.id.progressBar);

        //set the color of the progress bar
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);

        //set the value of big image
        bigImage= (ImageView) findViewById(R.id.bigImage);
        bigRelative= (RelativeLayout) findViewById(R.id.bigRelative);

    }

    private void setFooterDetails() {
        //calculate tax according to the percentage and set it
        int taxPercent= (int) Math.round(items.getTax()*100);
        // getTax is a fraction: 0.05 gives Math.round(5.0) = 5 and is shown as "(5%)", while 0.155
        // gives 15.5 and rounds to 16.
        tax.setText("("+taxPercent+"%)");

        //set delivery price
        delivery.setText(items.getCurrencyAbbreviation()+" "+items.getDeliveryFees());

        //call the function that is responsible for calculating the total price and subtotal
        calculateItemsPrice();
    }

    /**
     * Shows amounts the server already computed (subtotal, tax amount and total), each passed
     * through UtilityHelper.round with 2 places and prefixed with the currency abbreviation;
     * nothing is summed here.
     */
    private void calculateItemsPrice() {
        //set the value of the subtotal
        double valueOfSubtotal = UtilityHelper.round(items.getSubTotalAmount(), 2);
        subTotal.setText(items.getCurrencyAbbreviation() + " " + valueOfSubtotal);
        taxTotal.setText(items.getCurrencyAbbreviation() + " " + UtilityHelper.round(items.getTaxAmount(), 2));

        //now set the total
        double totalPrice = UtilityHelper.round(items.getTotalAmount(), 2);
        orderTotal.setText(items.getCurrencyAbbreviation() + " " + totalPrice);
    }

    /**
     * Runs only after items is set; the order id shown comes from the intent, not from the
     * response.
     */
    private void setHeaderDetails() {
        OrderIdTxt.setText(""+id);
        DateTxt.setText(setCorrectDate());
        TimeTxt.setText(setCorrectTimeZone());
        // Status codes 1 to 6 pick the icon and label; any other value leaves the header image and
        // text as they are in the layout.
        switch (items.getStatus()){
            case 1:
                Picasso.with(this).load(R.drawable.pending_for_review).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.PendingForReview_st));
                break;
            case 2:
                Picasso.with(this).load(R.drawable.approved).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.Approved_st));
                break;
            case 3:
                Picasso.with(this).load(R.drawable.order_is_cooked).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderInKitchen_st));
                break;
            case 4:
                Picasso.with(this).load(R.drawable.delivery_icon).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderReadyForDelivery_st));
                break;
            case 5:
                Picasso.with(this).load(R.drawable.canceled).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderIsCanceled_st));
                break;
            case 6:
                Picasso.with(this).load(R.drawable.closed).into(image);
                orderStatusTxt.setText(getResources().getString(R.string.OrderIsClosed_st));
                break;
        }
    }

    /**
     * The first response creates the adapter; a later call hands the new list and order to restart
     * instead of setting a new adapter.
     */
    private void setAdapterList() {
        if (adapter==null){
            adapter=new OrderDetailsAdapter(this, R.layout.order_items,items.getOrderItems(),items);
            listview.setAdapter(adapter);
        }else {
            adapter.restart(items.getOrderItems(),items);
        }
    }

    /**
     * Turns the server creation date, with "T" replaced by a space, into a day string. The date is
     * parsed in the device zone, moved forward by that zone's offset at that instant, and
     * formatted as "yyyy-MMM-dd". A parse failure falls back to the current time, and a null date
     * gives "".
     */
    private String setCorrectDate(){
        //format the creation date shifted by the device offset at that date, as the time is
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone timeZoneDefault = TimeZone.getDefault();
        Date date = new Date();
        long timeInMillies = 0;
        String timeWithouttZ= "";
        if (items.getCreationDate()!=null){
            timeWithouttZ=items.getCreationDate().replace("T"," ");

            try {
                Date endTime = format.parse(timeWithouttZ.trim());
                timeInMillies = endTime.getTime();
                // Example: at UTC+3, a creation time of 22:30:00 becomes 01:30 on the next day, so
                // the shown day can differ from the day in the string.
                timeInMillies = timeInMillies + timeZoneDefault.getOffset(timeInMillies);
            } catch (ParseException e) {
                timeInMillies= System.currentTimeMillis();
            }
            // The millis are passed to convertDate as a decimal string.
            return UtilityHelper.convertDate(timeInMillies + "", "yyyy-MMM-dd");
        }
        return "";

    }

    /**
     * Like setCorrectDate, with the same shift by the device offset, formatted as the time.
     */
    private String setCorrectTimeZone(){
        //set the correct time zone for the end time
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        // Same parse and shift as setCorrectDate, so the date and time in the header describe the
        // same shifted instant.
        TimeZone timeZoneDefault = TimeZone.getDefault();
        long timeInMillies = 0;
        String timeWithouttZ= "";
        if (items.getCreationDate()!=null){
            timeWithouttZ=items.getCreationDate().replace("T"," ");

            try {
                Date endTime = format.parse(timeWithouttZ.trim());
                timeInMillies = endTime.getTime();
                // The whole offset in force at the creation instant, half hours included.
                int offsetInMillis = timeZoneDefault.getOffset(timeInMillies);
                // Example: at UTC+5:30, a creation time of 10:00:00 gains 19,800,000 ms and is
                // shown as "3:30 PM".
                timeInMillies = timeInMillies + offsetInMillis;
            } catch (ParseException e) {
                timeInMillies= System.currentTimeMillis();
            }
            return UtilityHelper.convertDate(timeInMillies + "", "h:mm a");
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        // Neither the timer nor the request may reach the closed screen.
        handler.removeCallbacks(runnable);
        if (detailsCall != null) detailsCall.cancel();
        super.onDestroy();
    }
}
