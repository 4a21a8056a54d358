/*
 * Shows the stored basket as a checkout list, works out subtotal, tax and delivery figures, lets
 * the user choose delivery to a saved address or pickup at a branch, and posts the order. On start
 * it fetches order setup data (tax, delivery fee, fee tiers, price limit), and only when that
 * arrives is the basket read from the local store; the GetApp_db callback then parses, sorts,
 * draws and prices it and fetches branches. Addresses are fetched on every resume, so one added in
 * AddNewAddress shows up on return. Basket writes go through DataBaseAdapter: a write with request
 * code 10 makes SetApp_db reload the basket, while the code-100 clear does not. Checkout runs a
 * price-limit check, then validation, then builds a JSON body and sends it while a loading dialog
 * and a ten-second timeout runnable are active.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.alameedcoffee.BaseActivity;
import com.torremex.www.alameedcoffee.ImageActivity;
import com.torremex.www.alameedcoffee.Master;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.branches.BranchesListItems;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.database.DataBaseAdapter;
import com.torremex.www.alameedcoffee.items.AddressItems;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that is also the DataBaseAble listener for its own basket reads and writes and the
 * row-click listener for OrderAdapter, so storage callbacks and row taps all land back in this
 * class.
 */
public class CheckOutOrder extends BaseActivity implements DataBaseAble, OrderAdapter.OnCustomListClicked {

    /**
     * Created on the first render and refilled through restart afterwards, so the ListView keeps
     * one adapter alongside its footer.
     */
    OrderAdapter adapter;
    private DataBaseAdapter db;
    private ListView listviewCheckOut;
    private TextView emptyText;
    ProgressBar progressBar;
    /**
     * Basket parsed from the stored JSON in GetApp_db; prices, the payload, validation and the row
     * handlers all read it, and it stays null until the first local read returns.
     */
    private Basket items;
    Type listType;
    private ApiHelper apiHelper;
    TextView subTotal, delivery, tax, taxTotal, orderTotal;
    private MaterialDialog loading;
    /**
     * Built while the activity is constructed on the main thread, so the timeout and the delayed
     * success dialog posted here run on the UI thread.
     */
    private Handler handler = new Handler();
    private LinearLayout bottomLayout;
    ImageView basket;
    private ImageView notification;
    private Button checkOutMainButton, cancelMainButton;
    /**
     * Request code for the clear-basket write; SetApp_db reloads only on code 10, so a clear never
     * triggers a re-read.
     */
    private int deleteFromDataBase = 100;
    /**
     * Distinct brand ids of the basket as integers, added in GetApp_db on each render.
     */
    ArrayList<Integer> brandsIds = new ArrayList<>();
    /**
     * Setup response holding tax, delivery fee, fee tiers and the price limit; null until
     * getSetupData succeeds, and onResume uses that to skip a basket read that would come before
     * setup.
     */
    private OrderSetupItems orderSetupItems;
    /**
     * Item subtotal rounded to two places; setUpFinalDeliveryFeeds picks its fee tier by comparing
     * against this value.
     */
    private double price = 0.00;
    double subTotalFinalPrice = 0.00;
    /**
     * Value shown as the order total; it is set to the rounded subtotal, while tax and delivery
     * are shown on their own footer lines.
     */
    double total = 0.00;
    private ArrayAdapter<String> addressAdapter;
    private ArrayAdapter<String> branchesAdapter;
    private MaterialSpinner addressSpinner, branchesSpinner;
    private TextView addressTxt;
    private LinearLayout addNewAddress;
    private ArrayList<String> addressNames = new ArrayList<>();
    /**
     * Id of the chosen address; the empty string means nothing chosen, which ValidateCheckOut
     * rejects in delivery mode.
     */
    private String addressId = "";
    private ArrayList<String> branchesNames = new ArrayList<>();
    /**
     * Id of the chosen pickup branch, with the same empty-string meaning as addressId, checked in
     * pickup mode.
     */
    private String branchId = "";
    private AddressItems addressItems;
    private RadioGroup deliveryMethodRadioGroup;
    private AppCompatRadioButton deliveryRadioButton;
    private AppCompatRadioButton pickUpRadioButton;
    private LinearLayout addressLayout;
    private LinearLayout branchesLayout;
    private BranchesListItems branchesItems;
    private EditText instructionsEditText;
    /**
     * Weak handle on this activity; it is set before initUI because ApiHelper is built from it
     * there.
     */
    private WeakReference<Context> weakContext;

    /**
     * Order matters: weakContext before initUI, and the database adapter before any request whose
     * callback reads the basket. Without a connection neither the setup request nor the button
     * listeners are set up, so the screen stays on its progress bar and the buttons do nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        weakContext = new WeakReference<Context>(this);

        initUI();

        // init database var.
        db = new DataBaseAdapter();
        if (Dialogs.isConnectedDialog(this, true)) {

            getSetupData();

            setEvents();
        }
    }

    /**
     * Wires the checkout, cancel and add-address buttons; the checkout handler reads
     * orderSetupItems and items, which the setup and basket callbacks fill.
     */
    private void setEvents() {

        checkOutMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double totalPrice = 0.00;

                // Only items whose flag is the exact string "true" count toward the limit, and
                // they are summed by line total, quantity included. Example: with a limit of 50,
                // flagged lines at 30 and 25 give 55 and are blocked; a total equal to the limit
                // passes.
                for (int i = 0; i < items.getBasketItems().size(); i++)
                    if (items.getBasketItems().get(i).getItemIncludedInTotalPriceLimitation().equals("true"))
                        totalPrice += Double.parseDouble(items.getBasketItems().get(i).getItemTotalPrice());

                // Over the limit a dialog shows the limit with the first item's currency unit;
                // otherwise validation and submission follow in countinueToCheckOut.
                if (totalPrice > orderSetupItems.getOrderTotalPriceLimitation()) {
                    Dialogs.limitedAmount(CheckOutOrder.this, orderSetupItems.getOrderTotalPriceLimitation(), items.getBasketItems().get(0).getItemPriceUnit());
                } else
                    countinueToCheckOut();
            }
        });

        // Cancelling asks for confirmation first; only the positive button empties the stored
        // basket and closes the screen.
        cancelMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(CheckOutOrder.this)
                        .title(getResources().getString(R.string.CancelOrder_st))
                        .content(getResources().getString(R.string.CancelOrderDesc_st))
                        .contentColor(UiConstants.Colors.colorBlack)
                        .titleColor(UiConstants.Colors.colorBlack)
                        .positiveColor(UiConstants.Colors.colorBlack)
                        .negativeColor(UiConstants.Colors.colorBlack)
                        .positiveText(R.string.oK_st)
                        .negativeText(R.string.cancel_st)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                deleteOrderFromDataBase();
                                // finish is called straight after SetApp returns; with request
                                // code 100 SetApp_db ignores that write either way, so no reload
                                // is attempted.
                                finish();

                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Opens the address form; onResume refetches addresses when the user returns, so a new
        // address reaches the spinner without extra code here.
        addNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent IntentDetails = new Intent(CheckOutOrder.this, AddNewAddress.class);
                startActivity(IntentDetails);
            }
        });

    }

    /**
     * Overwrites the stored basket with an object whose BasketItems array is empty, under code
     * 100, so the next GetApp_db read finds no items and shows the empty view. A JSONException
     * here leaves the stored basket unchanged.
     */
    private void deleteOrderFromDataBase() {
        try {
            JSONObject json = new JSONObject();
            JSONArray basketArray = new JSONArray();
            json.put("BasketItems", basketArray);
            // The key Basket and the ApiHelper App and Cache values must match the ones used by
            // every GetApp call in this class, or reads and writes would address different
            // entries.
            db.SetApp("Basket", json.toString(), deleteFromDataBase, this, apiHelper.App, apiHelper.Cache);
        } catch (JSONException e) {
        }
    }

    /**
     * Completion callback for writes that name this activity as listener. Only code 10, used by
     * deleteFromBasket, re-reads the basket so the list and totals redraw without the removed
     * item; code 100 from a clear is ignored.
     */
    @Override
    public void SetApp_db(String key, int requestCode) {

        if (requestCode == 10) {// an item was removed from the basket, reload it
            db.GetApp("Basket", 0, this, apiHelper.App, apiHelper.Cache);
        }
    }

    /**
     * Builds the order JSON from the basket and the footer controls, sending every scalar as a
     * string. The result holds OrderItems (category, brand, item, quantity, price id, instructions
     * and an option array per item), ShippingAddressId, SpecialInstructions, PaymentsType "1",
     * OrderDeliveryMethod, and BranchId in pickup mode. Returns null if any put throws
     * JSONException.
     */
    private RequestBody setCheckOutEntity() {
        JSONObject json = new JSONObject();
        try {
            JSONArray orderItems = new JSONArray();
            JSONArray orderItemOption = new JSONArray();
            for (int i = 0; i < items.getBasketItems().size(); i++) {

                JSONObject orderObject = new JSONObject();

                orderObject.put("CategoryId", "" + items.getBasketItems().get(i).getItemCategoryId());
                orderObject.put("BrandId", "" + items.getBasketItems().get(i).getItemBrandId());
                orderObject.put("ItemID", "" + items.getBasketItems().get(i).getItemId());
                orderObject.put("Quantity", "" + items.getBasketItems().get(i).getItemQuantity());
                orderObject.put("PriceId", "" + items.getBasketItems().get(i).getItemPriceId());
                orderObject.put("SpecialInstructions", "" + items.getBasketItems().get(i).getItemInstructions());

                // A fresh array for each item so the options of one item never carry into the
                // next.
                orderItemOption = new JSONArray();

                // One entry per stored option. When HasOptions is "true" each entry carries the
                // parent option id, the option item id and quantity "1"; otherwise each is sent
                // with blank fields. An item with no stored options gets an empty array.
                for (int k = 0; k < items.getBasketItems().get(i).getItemOptions().size(); k++) {

                    JSONObject orderItem = new JSONObject();
                    if (items.getBasketItems().get(i).getHasOptions().equals("true")) {
                        Log.e("true","true");
                        orderItem.put("OptionId", "" + items.getBasketItems().get(i).getItemOptions().get(k).getOptionParentId());
                        orderItem.put("ProductOptionItemId", "" + items.getBasketItems().get(i).getItemOptions().get(k).getOptionId());

                        orderItem.put("Quantity", "" + 1);
                        orderItemOption.put(orderItem);
                    } else {
                        Log.e("false","false");
                        orderItem.put("OptionId", "");
                        orderItem.put("ProductOptionItemId", "");
                        orderItem.put("Quantity", "");
                        orderItemOption.put(orderItem);
                    }
                }

                orderObject.put("OrderItemOptions", orderItemOption);

                orderItems.put(orderObject);
            }
            json.put("OrderItems", orderItems);
            // ShippingAddressId is always present, even in pickup mode where it may be empty; the
            // delivery branch below writes the same value again.
            json.put("ShippingAddressId", "" + addressId);
            json.put("SpecialInstructions", "" + instructionsEditText.getText().toString());
            json.put("PaymentsType", "" + 1);

            // Delivery mode is read straight from the radio button: "1" means delivery to the
            // address, "2" means pickup at BranchId.
            if (deliveryRadioButton.isChecked()) {
                json.put("OrderDeliveryMethod", "" + 1);
                json.put("ShippingAddressId", "" + addressId);
            } else {
                json.put("OrderDeliveryMethod", "" + 2);

                json.put("BranchId", "" + branchId);
            }

            Log.e("JSON", json.toString());

            // The body is typed as JSON in UTF-8 so Retrofit sends the string unchanged.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        } catch (JSONException ex) {
            Log.e("JSONException", ex.toString() + " ");
        }

        return null;
    }

    /**
     * Checks run in order and the first failure shows its dialog and returns false: connection, a
     * non-empty basket, then either addresses plus a chosen address for delivery, or branches plus
     * a chosen branch for pickup. Example: delivery mode with addresses loaded but nothing picked
     * leaves addressId empty and opens AddressIdIsEmpty.
     */
    private boolean ValidateCheckOut() {

        if (!Dialogs.isConnectedDialog(this, false)) {
            return false;
        }

        if (items.getBasketItems() == null) {
            noItemsDialog();
            return false;
        } else if (items.getBasketItems().size() < 1) {
            noItemsDialog();
            return false;
        }

        if (deliveryRadioButton.isChecked()) {
            if (addressItems.getAddresses() == null) {
                noAddressDialog();
                return false;
            } else if (addressItems.getAddresses().size() < 1) {
                noAddressDialog();
                return false;
            } else if (addressId.matches("")) {
                AddressIdIsEmpty();
                return false;
            }

        } else {

            // Pickup needs a fetched branch list; a missing list, an empty list and no chosen
            // branch all lead to the same dialog.
            if (branchesItems.getBranchModel() == null) {
                noBranchesDialog();
                return false;
            } else if (branchesItems.getBranchModel().size() < 1) {
                noBranchesDialog();
                return false;
            } else if (branchId.matches("")) {
                noBranchesDialog();
                return false;
            }

        }
        return true;
    }

    /**
     * Informational dialog for an empty basket; OK only dismisses it.
     */
    private void noItemsDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.EmptyBasket_st))
                .content(getResources().getString(R.string.EmptyBasketDesc_st))
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * After OK the list scrolls to position size, which is the footer row holding the address
     * spinner, and the spinner shakes to point at the missing choice.
     */
    private void AddressIdIsEmpty() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.ChooseYourAddress_st))
                .content(getResources().getString(R.string.ChooseYourAddressDesc_st))
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        listviewCheckOut.smoothScrollToPosition(items.getBasketItems().size());
                        YoYo.with(Techniques.Shake)
                                .playOn(addressSpinner);
                    }
                }).show();
    }

    /**
     * With no saved addresses, OK jumps straight to the add-address screen by clicking the
     * footer's add button.
     */
    private void noAddressDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.EmptyAddress_st))
                .content(getResources().getString(R.string.EmptyAddressDesc_st))
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        addNewAddress.performClick();
                    }
                }).show();
    }

    /**
     * OK shakes the branch spinner and requests the branch list again, so a list that had not
     * loaded can fill in before the next attempt.
     */
    private void noBranchesDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.EmptyBranch_st))
                .content(getResources().getString(R.string.EmptyBranchDesc_st))
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        YoYo.with(Techniques.Shake)
                                .playOn(branchesSpinner);
                        getBranches();
                    }
                }).show();
    }

    /**
     * Sets window and thread behaviour, loads the layout, then builds the toolbar and the list
     * footer. setContentView must come before initControls and the footer lookups, since they find
     * their views in this layout.
     */
    private void initUI() {
        // for keyboard options
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // to catch exceptions
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), CheckOutOrder.class, "CheckOutOrder"));

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_check_out_order);

        apiHelper = new ApiHelper(weakContext.get());

        // init R.id. from xml
        initControls();

        // Stays visible until GetApp_db hides it, so it also covers the wait for setup data.
        progressBar.setVisibility(View.VISIBLE);

        initDrawableMenu();

        // The drawer icon is forced to a back arrow, and the navigation listener below closes the
        // screen instead of opening a menu.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        initToolBar(getResources(), R.string.Order_st, null);

        // toolbar background fully opaque
        toolbar.getBackground().setAlpha(255);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notification.setVisibility(View.GONE);
        basket.setVisibility(View.GONE);

        LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as a list footer, so totals, the delivery choice,
        // the address and branch pickers and the instructions field scroll beneath the items. The
        // footer is added before setAdapterList sets the adapter, the order ListView needs on
        // older platform versions.
        View footerView = lf.inflate(R.layout.order_footer, null, false);
        listviewCheckOut.addFooterView(footerView);

        subTotal = (TextView) footerView.findViewById(R.id.subTotal);
        delivery = (TextView) footerView.findViewById(R.id.delivery);
        tax = (TextView) footerView.findViewById(R.id.tax);
        taxTotal = (TextView) footerView.findViewById(R.id.taxTotal);
        orderTotal = (TextView) footerView.findViewById(R.id.orderTotal);

        addNewAddress = (LinearLayout) footerView.findViewById(R.id.addNewAddress);
        addressSpinner = (MaterialSpinner) footerView.findViewById(R.id.addressSpinner);
        addressTxt = (TextView) footerView.findViewById(R.id.addressTxt);

        deliveryMethodRadioGroup = (RadioGroup) footerView.findViewById(R.id.deliveryMethodRadioGroup);
        deliveryRadioButton = (AppCompatRadioButton) footerView.findViewById(R.id.deliveryRadioButton);
        pickUpRadioButton = (AppCompatRadioButton) footerView.findViewById(R.id.pickUpRadioButton);

        addressLayout = (LinearLayout) footerView.findViewById(R.id.addressLayout);
        branchesLayout = (LinearLayout) footerView.findViewById(R.id.branchesLayout);
        branchesSpinner = (MaterialSpinner) footerView.findViewById(R.id.branchesSpinner);

        instructionsEditText = (EditText) footerView.findViewById(R.id.instructionsEditText);
        UtilityHelper.tintWidget(instructionsEditText, UiConstants.Colors.colorBlack);

        // Only switches which picker is visible; the checked button is read again at validation
        // and payload time, so those steps do not depend on this listener.
        deliveryMethodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.deliveryRadioButton:
                        addressLayout.setVisibility(View.VISIBLE);
                        branchesLayout.setVisibility(View.GONE);
                        break;

                    case R.id.pickUpRadioButton:
                        addressLayout.setVisibility(View.GONE);
                        branchesLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

    }

    private void initControls() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        notification = (ImageView) findViewById(R.id.notification);
        basket = (ImageView) findViewById(R.id.basket);
        listviewCheckOut = (ListView) findViewById(R.id.listviewCheckOut);
        // Normal transcript mode scrolls to the newest rows on a data change only when the last
        // row is already in view.
        listviewCheckOut.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        emptyText = (TextView) findViewById(R.id.emptyText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        checkOutMainButton = (Button) findViewById(R.id.checkOutMainButton);
        cancelMainButton = (Button) findViewById(R.id.cancelMainButton);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

        // Tints the indeterminate progress drawable with the dark primary colour using multiply
        // blending.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Called from GetApp_db with a non-empty basket. The row listener is set on every call because
     * restart keeps the existing adapter.
     */
    private void setAdapterList() {

        if (adapter == null) {
            adapter = new OrderAdapter(
                    this,
                    R.layout.order_items,
                    items.getBasketItems());

            listviewCheckOut.setAdapter(adapter);

        } else {
            adapter.restart(items.getBasketItems());
        }

        adapter.setListener(this);

        // Prices must be computed before the delivery tiers, because setUpFinalDeliveryFeeds picks
        // its tier from the price that calculateItemsPrice fills.
        calculateItemsPrice();

        setUpFinalDeliveryFeeds();
    }

    /**
     * Cache reads are not used by this screen; the empty body only satisfies DataBaseAble.
     */
    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {

    }

    /**
     * Receives the basket for code 0 from onResume, the setup callback and the reload after a
     * delete. A null value and an empty item list both show the empty text and hide the bottom
     * bar; otherwise the items are sorted, drawn, priced and the branch list is fetched.
     */
    @Override
    public void GetApp_db(String key, String value, int requestCode) {

        if (value != null) {

            listviewCheckOut.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            listType = new TypeToken<Basket>() {
            }.getType();

            // The value is a non-null string here, so an empty basket shows up as null or empty
            // BasketItems and takes the empty branch below.
            items = new Gson().fromJson("" + value, listType);

            if (items.getBasketItems() != null && items.getBasketItems().size() > 0) {

                // Sorted by brand id as text, ignoring case, so items of one brand sit together;
                // numeric ids compare character by character, so "10" sorts before "9".
                Collections.sort(items.getBasketItems(), new Comparator<Basket.BasketItem>() {
                    @Override
                    public int compare(Basket.BasketItem basketItem1, Basket.BasketItem basketItem2) {
                        return basketItem1.getItemBrandId().compareToIgnoreCase(basketItem2.getItemBrandId());
                    }
                });

                setAdapterList();

                // Runs after setAdapterList, so the fee shown is the tier-adjusted one; a zero fee
                // shows the Free string in red instead of an amount.
                if (deliveryResponse != 0.00 && deliveryResponse != 0) {

                    delivery.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + deliveryResponse);
                    delivery.setTextColor(getResources().getColor(R.color.gray));

                } else {

                    delivery.setText(getResources().getString(R.string.Free_st));
                    delivery.setTextColor(getResources().getColor(R.color.redColor));
                }

                // Tax is held as a fraction and the int cast drops any fractional percent: 0.15
                // shows as (15%) and 0.125 as (12%).
                tax.setText("(" + (int) (taxResponse * 100) + "%" + ")");

                // Brand ids are strings parsed here, so a non-numeric id throws
                // NumberFormatException; the contains check keeps each id once across renders.
                for (int i = 0; i < items.getBasketItems().size(); ++i) {
                    if (!brandsIds.contains(Integer.parseInt(items.getBasketItems().get(i).getItemBrandId())))
                        brandsIds.add(Integer.parseInt(items.getBasketItems().get(i).getItemBrandId()));
                }

                // Branches are fetched again on every basket render, refreshing the pickup
                // spinner.
                getBranches();

            } else {

                emptyText.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                listviewCheckOut.setVisibility(View.GONE);

            }

        } else {
            listviewCheckOut.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Cache-write completions need no action on this screen.
     */
    @Override
    public void SetCache_db(String requestURL, int requestCode) {

    }

    /**
     * Fetches order setup. Only a non-null body is stored, seeds the tax and fee and starts the
     * basket read, so the basket is never drawn before tax and fee values exist. A network failure
     * closes the screen; a null body leaves it on the progress bar.
     */
    private void getSetupData() {

        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getOrderSetupData(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<OrderSetupItems>() {
            @Override
            public void onResponse(Call<OrderSetupItems> call, Response<OrderSetupItems> response) {
                Log.e("Order =", new Gson().toJson(response.body()));

                if (response.body() != null) {
                    orderSetupItems = response.body();

                    if (orderSetupItems != null) {
                       setUpInitialDeliveryFeeds();

                        db.GetApp("Basket", 0, CheckOutOrder.this, apiHelper.App, apiHelper.Cache);
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderSetupItems> call, Throwable t) {
                finish();
            }
        });
    }

    /**
     * Seeds the tax rate and the base delivery fee; the fee may later be replaced by a price tier
     * in setUpFinalDeliveryFeeds.
     */
    private void setUpInitialDeliveryFeeds() {

        taxResponse = orderSetupItems.getTax();
        deliveryResponse = orderSetupItems.getDeliveryFees();

    }

    /**
     * Both stay 0.0 until the setup response arrives, so anything drawn before then would show no
     * tax and a free delivery.
     */
    double taxResponse, deliveryResponse;

    /**
     * Starts again from the base fee on each call, applies the matching price tier, then redraws
     * the order total.
     */
    private void setUpFinalDeliveryFeeds() {

        Log.e("price","price "+price);

        deliveryResponse = orderSetupItems.getDeliveryFees();

        // A tier covers from its lower value inclusive to its upper value exclusive, and a later
        // matching tier overrides an earlier one; with no match the base fee stays. Example: tiers
        // 0 to 50 costing 10 and 50 to 100 costing 5 give 5 for a subtotal of 60, also 5 for
        // exactly 50, and the base fee for 150.
        if (orderSetupItems.getDeliveryFeesPrices() != null)
            for (int i = 0; i < orderSetupItems.getDeliveryFeesPrices().size(); i++) {
                if (price >= orderSetupItems.getDeliveryFeesPrices().get(i).getFromValue() &&
                        price < orderSetupItems.getDeliveryFeesPrices().get(i).getToValue()
                        ) {
                    deliveryResponse = orderSetupItems.getDeliveryFeesPrices().get(i).getPrice();
                }
            }

        Log.e("deliveryResponse","deliveryResponse "+deliveryResponse);

        // total becomes the rounded subtotal, as in calculateItemsPrice, and the currency label
        // comes from the first item.
        if (items.getBasketItems().size() > 0) {
            total = price;
            total = UtilityHelper.round(total, 2);
            orderTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + total);
        }


    }

    /**
     * Sums each item's total-price string, parsing it as a double, so a non-numeric string throws
     * NumberFormatException. Example: lines of "12.50" and "7.50" give 20.0; with a tax rate of
     * 0.15 the tax line shows 3.0, and subtotal and order total both show 20.0 after the first
     * item's currency unit. A null or empty basket clears all three labels.
     */
    private void calculateItemsPrice() {

        Log.e("delivery","calculateItemsPrice");

        // Reset before summing so a re-render after a deletion does not add onto the previous
        // subtotal.
        price = 0.00;
        total = 0.00;

        if (items.getBasketItems() != null && items.getBasketItems().size() > 0) {

            for (int i = 0; i < items.getBasketItems().size(); i++)
                price += Double.parseDouble(items.getBasketItems().get(i).getItemTotalPrice());

            // Rounded by UtilityHelper to two places before it is shown and before the tier lookup
            // reads it.
            price = UtilityHelper.round(price, 2);
            subTotalFinalPrice = price;

            subTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + price);

            taxTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + UtilityHelper.round(price * (taxResponse), 2));

            total += price;

            total = UtilityHelper.round(total, 2);

            orderTotal.setText(items.getBasketItems().get(0).getItemPriceUnit() + " " + total);
        } else {
            subTotal.setText("");

            taxTotal.setText("");

            orderTotal.setText("");
        }
    }

    /**
     * Also runs after onCreate, so the first address request starts here. The basket reload is
     * skipped until setup has arrived, since rendering needs its tax and fees; on first launch the
     * setup callback does that read instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getUserAddress();

        if (orderSetupItems != null) {
            db.GetApp("Basket", 0, this, apiHelper.App, apiHelper.Cache);
        }

    }

    /**
     * Fetches saved addresses. addressItems takes any non-null body, which ValidateCheckOut then
     * reads, but only a body with IsSucceeded true fills the spinner. Failures are only logged.
     */
    private void getUserAddress() {
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getUserAddresses(GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<AddressItems>() {
            @Override
            public void onResponse(Call<AddressItems> call, Response<AddressItems> response) {
                Log.e("onResponse", new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));
                if (response.body() != null) {
                    addressItems = response.body();

                    if (addressItems != null)
                        if (addressItems.getIsSucceeded())
                            setAddressAdapterList();
                }
            }

            @Override
            public void onFailure(Call<AddressItems> call, Throwable t) {
                Log.e("onFailure", t.getMessage() + "");
            }
        });
    }

    /**
     * Rebuilds the name list in address order and sets a new adapter, so spinner positions map to
     * indexes into getAddresses, as the selection listener expects.
     */
    private void setAddressAdapterList() {
        if (addressItems.getAddresses() != null) {

            if (addressNames != null)
                addressNames.clear();

            int size = addressItems.getAddresses().size();

            for (int i = 0; i < size; i++) {
                addressNames.add(addressItems.getAddresses().get(i).getName());
            }

            addressAdapter = setSpinner(this, addressNames, addressSpinner);

            addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A position of -1 is treated as no selection. Otherwise the id and the
                    // address line come from the position given here, which leaves out a hint row.
                    if (i == -1)
                        addressId = "";
                    else
                        if (addressItems.getAddresses() != null) {
                            addressId = "" + addressItems.getAddresses().get(i).getId();

                            addressTxt.setText(addressItems.getAddresses().get(i).getCityName() + " , " + addressItems.getAddresses().get(i).getAddress());
                        }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    addressId = "";
                }
            });
        }
    }

    /**
     * Requests branches that take orders, passing the two "1" arguments as they are. branchesItems
     * takes any non-null body, so an empty list still reaches ValidateCheckOut's branch dialog,
     * but the spinner is refilled only for a non-empty list. Failures are ignored.
     */
    private void getBranches() {
        RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getBranchesThatHasOrdering("1", "1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<BranchesListItems>() {
            @Override
            public void onResponse(Call<BranchesListItems> call, Response<BranchesListItems> response) {
                if (response.body() != null) {
                    branchesItems = response.body();

                    if (branchesItems != null)
                        if (branchesItems.getBranchModel() != null && branchesItems.getBranchModel().size() > 0)
                            setBranchesAdapterList();

                }
            }

            @Override
            public void onFailure(Call<BranchesListItems> call, Throwable t) {
            }
        });
    }

    /**
     * Same rebuild as the address spinner: names in list order, so positions index getBranchModel
     * in the listener below.
     */
    private void setBranchesAdapterList() {
        if (branchesItems.getBranchModel() != null) {
            if (branchesNames != null)
                branchesNames.clear();

            int size = branchesItems.getBranchModel().size();

            for (int i = 0; i < size; i++) {
                branchesNames.add(branchesItems.getBranchModel().get(i).getName());
            }

            branchesAdapter = setSpinner(this, branchesNames, branchesSpinner);

            branchesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == -1)
                        branchId = "";
                    else {
                        Log.e("position", "position=" + i);
                        Log.e("branchName", "branchName=" + branchesItems.getBranchModel().get(i).getName());

                        if (branchesItems.getBranchModel() != null)
                            branchId = "" + branchesItems.getBranchModel().get(i).getId();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    branchId = "";
                }
            });
        }
    }


    /**
     * Builds an adapter over the given names with this app's row and dropdown layouts, attaches it
     * to the spinner, clears any error text on it and returns the adapter.
     */
    private ArrayAdapter<String> setSpinner(Activity activity, ArrayList<String> array, MaterialSpinner spinner) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item2, array);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setError(null);
        return adapter;
    }

    /**
     * Row delete callback from OrderAdapter. The position is turned into the item's unique id only
     * when the user confirms, and the stored basket is then edited by that id rather than by
     * position.
     */
    @Override
    public void OnClickDeleteFromBasket(final int position) {

        new MaterialDialog.Builder(CheckOutOrder.this)
                .title(R.string.deleteOrder_st)
                .content(R.string.deleteOrderDesc_st)
                .contentColor(UiConstants.Colors.colorBlack)
                .titleColor(UiConstants.Colors.colorBlack)
                .positiveColor(UiConstants.Colors.colorBlack)
                .negativeColor(UiConstants.Colors.colorBlack)
                .positiveText(R.string.Yes_st)
                .negativeText(R.string.No_st)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                            deleteFromBasket(items.getBasketItems().get(position).getItemUniqueId());

                    }
                })
                .show();
    }

    /**
     * Opens the image viewer with the item's name and image URL and a flag marking the checkout
     * screen as caller. On Lollipop and later the tapped view is shared under the transition name
     * "image", which the viewer's target view must also use for the animation to line up.
     */
    @Override
    public void OnClickProductImage(View view, int position) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("Title", items.getBasketItems().get(position).getItemName());
        intent.putExtra("ImageURL", items.getBasketItems().get(position).getItemURL());
        intent.putExtra("FromCheckOut", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    view,   // Starting view
                    "image"    // shared element transition name
            );
            startActivity(intent, options.toBundle());
        } else
            startActivity(intent);
    }

    /**
     * Re-reads the stored basket through a one-off listener, drops the entry whose ItemUniqueId
     * equals id, and writes the result back with code 10 so this activity's SetApp_db reloads and
     * redraws. A null value or a non-zero code does nothing, and a JSONException leaves the basket
     * unchanged.
     */
    private void deleteFromBasket(final String id) {
        final JSONObject json = new JSONObject();
        db.GetApp("Basket", 0, new DataBaseAble() {
            @Override
            public void GetCache_db(String requestURL, String value, int requestCode) {

            }

            @Override
            public void GetApp_db(String key, String value, int requestCode) {
                if (value == null || requestCode != 0) {

                } else {
                    JSONArray basketArray = null;
                    try {
                        basketArray = new JSONObject(value).getJSONArray("BasketItems");

                        for (int i = 0; i < basketArray.length(); i++) {
                            // get returns the stored value as an Object, so this matches only when
                            // the stored ItemUniqueId is a String equal to id; a missing key
                            // throws and ends the delete.
                            if (basketArray.getJSONObject(i).get("ItemUniqueId").equals(id))
                                basketArray = RemoveJSONArray(basketArray, i);
                        }
                        json.put("BasketItems", basketArray);
                        db.SetApp("Basket", json.toString(), 10, CheckOutOrder.this, apiHelper.App, apiHelper.Cache);

                    } catch (JSONException ex) {
                    }
                }
            }

            @Override
            public void SetCache_db(String requestURL, int requestCode) {

            }

            @Override
            public void SetApp_db(String key, int requestCode) {

            }
        }, apiHelper.App, apiHelper.Cache);

    }

    /**
     * Returns a new array holding every element except index pos, in order, and leaves the input
     * untouched. A pos outside 0 to length minus 1 gives a full copy. Example: elements a, b, c
     * with pos 1 give a, c.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
        JSONArray Njarray = new JSONArray();

        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Njarray;
    }

    /**
     * Reached only after the price-limit check passes; a failed validation returns before any
     * dialog, timer or request.
     */
    private void countinueToCheckOut() {

        if (ValidateCheckOut()) {

            loading = Dialogs.initLoadingDialog(CheckOutOrder.this);
            loading.show();

            // Ten-second watchdog: if no outcome cancels it first, runnable dismisses the loading
            // dialog and shows a toast.
            handler.postDelayed(runnable, 10000);

            // If building the body caught a JSONException this is null, and it is passed to the
            // call as it is.
            RequestBody body = setCheckOutEntity();

            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().addOrderWithOptions(body, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, final Response<DataResponse> response) {

                    Log.e("response", new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));

                    // Three outcomes: success clears the stored basket and shows the confirmation;
                    // a body reporting failure and a null body each show a toast and close the
                    // loader, leaving the basket stored so the user can try again.
                    if (response.body() != null) {
                        if (response.body().getIsSucceeded()) {
                            deleteOrderFromDataBase();

                            handler.removeCallbacks(runnable);

                            // The confirmation waits 1.5 seconds before replacing the loading
                            // dialog and cannot be cancelled, so the user leaves through one of
                            // its two buttons: order history or home, each of which closes this
                            // screen.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading != null)
                                        loading.dismiss();

                                    new FancyGifDialog.Builder(CheckOutOrder.this)
                                            .setTitle(getResources().getString(R.string.PendingForReview_st))
                                            .setMessage(getResources().getString(R.string.TanksForOrder_st))
                                            .setNegativeBtnText(getResources().getString(R.string.Home_st))
                                            .setPositiveBtnBackground("#cf0a2c")
                                            .setPositiveBtnText(getResources().getString(R.string.OrderHistory_st))
                                            .setNegativeBtnBackground("#585555")
                                            .setGifResource(R.drawable.coffee_order)
                                            .isCancellable(false)
                                            .OnPositiveClicked(new FancyGifDialogListener() {
                                                @Override
                                                public void OnClick() {
                                                    Intent IntentDetails = new Intent(CheckOutOrder.this, OrderHistory.class);
                                                    // REORDER_TO_FRONT brings an existing order history
                                                    // screen forward instead of stacking another copy.
                                                    IntentDetails.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    startActivity(IntentDetails);
                                                    finish();
                                                }
                                            })
                                            .OnNegativeClicked(new FancyGifDialogListener() {
                                                @Override
                                                public void OnClick() {
                                                    Intent IntentMaster = new Intent(CheckOutOrder.this, Master.class);
                                                    IntentMaster.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    // With CLEAR_TOP set, an existing home screen is
                                                    // brought back by closing the activities above it in
                                                    // the task.
                                                    IntentMaster.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(IntentMaster);
                                                    finish();
                                                }
                                            })
                                            .build();

                                }
                            }, 1500);
                        } else {
                            Toast.makeText(CheckOutOrder.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                            handler.removeCallbacks(runnable);
                            if (loading != null)
                                loading.dismiss();
                        }

                    } else {
                        Toast.makeText(CheckOutOrder.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                        handler.removeCallbacks(runnable);
                        if (loading != null)
                            loading.dismiss();
                    }

                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                    // Network failure: the watchdog is cancelled before the toast so it cannot
                    // fire a second message later.
                    Log.e("onFailure", t.getMessage() + "");
                    handler.removeCallbacks(runnable);
                    Toast.makeText(CheckOutOrder.this, getResources().getString(R.string.SomeWrong_st), Toast.LENGTH_SHORT).show();
                    if (loading != null)
                        loading.dismiss();

                }
            });
        }
    }

    /**
     * Shared timeout task; handler.removeCallbacks needs this same instance to cancel it. If it
     * runs with no loading dialog set, it closes the screen instead of showing a toast.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (loading != null) {
                loading.dismiss();
                UtilityHelper.showToast(CheckOutOrder.this, "Something went wrong please try again later");
            } else {
                finish();
            }
        }
    };

    /**
     * Wraps the base context with Calligraphy so its configured custom fonts apply to this
     * screen's inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
