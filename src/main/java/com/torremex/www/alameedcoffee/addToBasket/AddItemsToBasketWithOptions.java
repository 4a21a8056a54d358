/*
 * Shows one product's details inside a fragment, lets the user pick options or a quantity, and
 * saves the chosen line into a JSON basket held in the app's local store under the key "Basket".
 * After attach and create, onCreateView builds the views and starts a Retrofit request for the
 * product. Its response adds a footer and a header and then either an option adapter or a restore
 * of the stored quantity. The price TextView is rewritten by every price routine and later parsed
 * back for the saved total and the order-limit checks. The add button checks the options, builds
 * the item JSON and merges it into the stored basket; the store's write callback returns to this
 * fragment's SetApp_db, which refreshes the host's basket count.
 */
package com.torremex.www.alameedcoffee.addToBasket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.ImageActivity;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.AddToBasketNetworkItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.stepertouch.OnStepCallback;
import com.torremex.www.alameedcoffee.stepertouch.StepperTouch;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddItemsToBasketWithOptions extends Fragment implements DataBaseAble,
        View.OnClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    /**
     * Host activity captured in onAttach; every inflation, toast, dialog, Picasso load and
     * database call uses it, so it must be set before onCreateView runs.
     */
    private Activity activity;
    private ApiHelper apiHelper;
    /**
     * Handler and runnable form a 7-second fallback that hides the spinner; onResponse cancels it,
     * while a failed request leaves it to fire.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Read from the arguments in onCreate; in addHeaderView it shows or hides the add-to-cart
     * button and the quantity row.
     */
    private boolean HasOnlineOrdering;
    private StepperTouch stepperTouch;
    private EditText instructionsEditText;
    private ImageView productImage;
    private ProgressBar progressBar;
    private TextView title,price,priceFooter,description;
    private LinearLayout quantityLayout;
    private LinearLayout addToCartButton;
    /**
     * Quantity and instructions read back from a stored basket entry by getOldQuantity; the
     * quantity is applied to the stepper with Integer.parseInt.
     */
    private String dialogQuantity = "1", dialogInstructions = "";
    /**
     * Running sum that calculateInitialPrice adds the base price and the selected radio-option
     * prices to, starting from 0.
     */
    double totalInitPrice = 0;
    /**
     * Product model from the server; it holds the option groups, and their isSelected flags are
     * the selection state that the adapter, the price routines and the saved JSON all read.
     */
    private AddToBasketNetworkItems addToBasketNetworkItems;
    private AddItemsToBasketWithOptionsAdapter addItemsToBasketAdapter;
    private ExpandableListView listViewOptions;
    private String selectedTitle, selectedId, selectedPriceId, selectedPriceUnit, selectedImageURL, selectedPrice, selectedDescription,
            categoryId, selectedBrandId, selectedBrandName;
    /**
     * Reset to 0 at the start of every setPriceTotal call, so it always holds the latest
     * recomputed price.
     */
    private double priceTotal = 0;

    /**
     * Keeps the context only when it is an Activity; otherwise activity stays null and the later
     * calls that use it would fail.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Packs the product title, id, image URL and online-ordering flag into the arguments bundle;
     * the key strings must match the ones onCreate reads back.
     */
    public static AddItemsToBasketWithOptions newInstance(String title,
                                                          String id,String imageUrl,
                                                    boolean hasOnLineOrdering) {
        Bundle b = new Bundle();
        b.putString("selectedTitle", title);
        b.putString("selectedId", id);
        b.putString("selectedImageURL", imageUrl);
        b.putBoolean("HasOnlineOrdering", hasOnLineOrdering);
        AddItemsToBasketWithOptions f = new AddItemsToBasketWithOptions();
        f.setArguments(b);
        return f;
    }

    public AddItemsToBasketWithOptions() {
        //enter public blank constructor
    }

    /**
     * Restores the constructor values from the arguments; selectedTitle, selectedId and
     * selectedImageURL are later replaced with the server's values in addHeaderView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTitle = getArguments().getString("selectedTitle");
        selectedId = getArguments().getString("selectedId");
        selectedImageURL = getArguments().getString("selectedImageURL");
        HasOnlineOrdering = getArguments().getBoolean("HasOnlineOrdering");
    }

    /**
     * Inflates the details layout; initUI must run before getDataItems because the request path
     * shows the progress bar and uses the list view that initUI looks up.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.items_details_fragment, container, false);
        if (isAdded()) {
            initUI(view);
            getDataItems();
            addToCartButton.setOnClickListener(this);
            listViewOptions.setOnGroupClickListener(this);
            listViewOptions.setOnChildClickListener(this);
        }
        return view;
    }
    
    /**
     * Looks up the views that exist before the product loads, tints the spinner black with
     * MULTIPLY, and creates the ApiHelper whose App and Cache handles are passed to every database
     * call.
     */
    private void initUI(final View view) {
        listViewOptions = (ExpandableListView) view.findViewById(R.id.listViewOptions);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        addToCartButton = (LinearLayout) view.findViewById(R.id.addToCartButton);
        priceFooter = (TextView) view.findViewById(R.id.priceFooter);
        progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources()
                .getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        apiHelper = new ApiHelper(getContext());

    }

    /**
     * Sends the product-details request only when Dialogs.isConnectedDialog returns true; the
     * spinner is shown at once and hidden by the response or, at the latest, by the 7-second
     * runnable.
     */
    private void getDataItems() {
        if(Dialogs.isConnectedDialog(activity, true)) {
            progressBar.setVisibility(View.VISIBLE);
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
            handler.postDelayed(runnable, 7000);
            // The request carries the product id, the global access token and the user language
            // value from GlobalConstants.
            Call<AddToBasketNetworkItems> call = RetrofitClient.getInstance(activity).getAPIWorker().
                    getProductFullDetails(selectedId, GlobalConstants.AccessToken,
                            GlobalConstants.UserLanguageValue);
            // Retrofit on Android delivers these callbacks on the main thread, so the views can be
            // touched directly here.
            call.enqueue(new Callback<AddToBasketNetworkItems>() {
                @Override
                public void onResponse(Call<AddToBasketNetworkItems> call, Response<AddToBasketNetworkItems> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        addToBasketNetworkItems = response.body();
                        if (addToBasketNetworkItems != null) {
                            // Footer and header go in before any setAdapter call below; older
                            // platform versions reject addHeaderView after an adapter is set, and
                            // the header must exist because setAdapterList and getOldQuantity use
                            // its price text and stepper.
                            addFooterView();
                            addHeaderView();
                            if (addToBasketNetworkItems.getHasOptions()) {
                                setAdapterList();
                            } else {
                                // without options
                                listViewOptions.setAdapter((BaseExpandableListAdapter) null);
                                // A product with no options has no option list, so the quantity
                                // and instructions already stored for this product id are loaded
                                // into the stepper and the footer field instead.
                                getOlderQuantity(selectedId);
                            }
                            final Animation myAnim = AnimationUtils.loadAnimation(activity, R.anim.heart_pulse);
                            addToCartButton.startAnimation(myAnim);
                        }
                    }
                }
                @Override
                public void onFailure(Call<AddToBasketNetworkItems> call, Throwable t) {
                    // Only a toast is shown; the spinner stays until the 7-second runnable hides
                    // it.
                    UtilityHelper.showToast(activity, "Failed to load Data");
                }
            });
        }
    }

    /**
     * Inflates the header, copies the product fields into the selected* strings, and wires the
     * stepper and image; the first image entry and the first price entry are always the ones used,
     * so both lists must be non-empty.
     */
    private void addHeaderView() {
        View headerView = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_items_header, null, false);
        listViewOptions.addHeaderView(headerView);
        selectedTitle = addToBasketNetworkItems.getName();
        // The server id replaces the id passed to newInstance, and category, price id and unit
        // come from the same response; appending "" turns a null value into the text "null".
        selectedId = addToBasketNetworkItems.getId() + "";
        categoryId = addToBasketNetworkItems.getCategoryId() + "";
        selectedImageURL = addToBasketNetworkItems
                .getProductItemImageModel().get(0)
                .getUrl() + "";
        selectedDescription = addToBasketNetworkItems.getDescription();
        selectedPrice = addToBasketNetworkItems
                .getProductItemPriceModel().get(0)
                .getPrice() + "";
        selectedPriceId = addToBasketNetworkItems
                .getProductItemPriceModel().get(0)
                .getId() + "";
        selectedPriceUnit = addToBasketNetworkItems
                .getProductItemPriceModel().get(0)
                .getCurrancyDisplayName()+ "";
        // Brand name and id are fixed to the app name and "1" for every product.
        selectedBrandName = activity.getResources().getString(R.string.app_name);
        selectedBrandId = "1";

        title = (TextView) headerView.findViewById(R.id.title);
        price = (TextView) headerView.findViewById(R.id.price);
        description = (TextView) headerView.findViewById(R.id.description);
        productImage = (ImageView) headerView.findViewById(R.id.productImage);
        quantityLayout = (LinearLayout) headerView.findViewById(R.id.quantityLayout);
        stepperTouch = (StepperTouch) headerView.findViewById(R.id.stepperTouch);
        stepperTouch.enableSideTap(true);
        // The quantity can range from 1 to 30 and starts at 1; getOldQuantity may later set it to
        // a stored value.
        stepperTouch.stepper.setMin(1);
        stepperTouch.stepper.setValue(1);
        stepperTouch.stepper.setMax(30);
        // The online-ordering flag sets both the button and the quantity row, and the options
        // check right after decides the quantity row again, so the row shows for every product
        // without options and hides for every product with them.
        if (HasOnlineOrdering) {
            addToCartButton.setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
        } else {
            addToCartButton.setVisibility(View.GONE);
            quantityLayout.setVisibility(View.GONE);
        }
        if (addToBasketNetworkItems.getHasOptions()) {
            quantityLayout.setVisibility(View.GONE);
        } else {
            quantityLayout.setVisibility(View.VISIBLE);
        }
        title.setText(addToBasketNetworkItems.getName() + "");
        price.setText(selectedPriceUnit + " " + selectedPrice);
        priceFooter.setText(selectedPriceUnit + " " + selectedPrice);
        // The server may send a missing description as the literal text "null", so that string is
        // hidden the same way as a real null.
        if (selectedDescription!=null && !selectedDescription.equals("null"))
        {
            description.setVisibility(View.VISIBLE);
            description.setText(selectedDescription + " ");
        }else
        {
            description.setVisibility(View.GONE);
            description.setText(selectedDescription + " ");
        }

        // resize with width 0 and height 600 tells Picasso to scale to 600 pixels high and keep
        // the image's aspect ratio.
        Picasso.with(activity)
                .load(selectedImageURL)
                .placeholder(R.drawable.place_holder)
                .resize(0, 600)
                .into(productImage);

        // Each stepper change recomputes the price; for a product without options that is quantity
        // times base price.
        stepperTouch.stepper.addStepCallback(new OnStepCallback() {
            @Override
            public void onStep(int value, boolean positive) {
                setPriceTotal();
            }
        });
        productImage.setOnClickListener(this);
    }

    /**
     * Adds a footer holding the free-text instructions field, which addItemToBasket reads and
     * getOldQuantity may fill from the stored basket.
     */
    private void addFooterView() {
        View FooterView = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_items_footer, null, false);
        listViewOptions.addFooterView(FooterView);
        instructionsEditText = (EditText)FooterView.findViewById(R.id.instructionsEditText);
        UtilityHelper.tintWidget(instructionsEditText,
                Color.BLACK);// EditText field

    }

    /**
     * Marks the first item of every radio-type group (option type 2) that has at least one item as
     * selected.
     */
    private void checkInitValueRadioButtons() {
        for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().size(); i++) {
            if (addToBasketNetworkItems.getProductItemOptions().get(i)
                    .getOptionType() == 2 &&
                    addToBasketNetworkItems.getProductItemOptions().get(i)
                            .getOptionItems().size() > 0) {
                addToBasketNetworkItems.getProductItemOptions().get(i)
                        .getOptionItems().get(0).setIsSelected(true);
            }
        }
    }

    /**
     * Creates the option adapter only once and binds it to the list, then shows the starting
     * price.
     */
    private void setAdapterList() {
        if (addItemsToBasketAdapter == null) {
            addItemsToBasketAdapter = new AddItemsToBasketWithOptionsAdapter(activity, addToBasketNetworkItems);
            listViewOptions.setAdapter(addItemsToBasketAdapter);
        }
        calculateInitialPrice();
    }

    /**
     * Adds the base price and the prices of selected radio items only; checkbox items are not
     * counted here. Example: base 8 with a selected radio item at 1.5 gives 9.5, shown as the
     * unit, a space and 9.5.
     */
    private void calculateInitialPrice() {
        totalInitPrice = totalInitPrice + Double.parseDouble(selectedPrice);
        for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().size(); i++) {
            if (addToBasketNetworkItems.getProductItemOptions().get(i)
                    .getOptionType() == 2) {
                for (int ii = 0; ii < addToBasketNetworkItems.getProductItemOptions()
                        .get(i).getOptionItems().size(); ii++) {
                    if (addToBasketNetworkItems.getProductItemOptions()
                            .get(i).getOptionItems().get(ii).getIsSelected()) {
                        totalInitPrice = totalInitPrice + addToBasketNetworkItems
                                .getProductItemOptions().get(i)
                                .getOptionItems().get(ii).getPrice();
                    }
                }
            }
        }
        price.setText(selectedPriceUnit + " " + totalInitPrice);
        priceFooter.setText(selectedPriceUnit + " " + totalInitPrice);
    }

    /**
     * Builds the basket entry JSON, storing every field as a string through concatenation, and
     * always hands the result to addToBasket, even when a JSONException stopped the build partway.
     */
    private void addItemToBasket() {
        JSONObject item = new JSONObject();
        JSONArray ItemOptions = new JSONArray();
        try {
            item.put("ItemId", selectedId + "".trim());
            item.put("ItemName", selectedTitle + "".trim());
            item.put("ItemCategoryId", categoryId + "".trim());
            item.put("ItemURL", selectedImageURL + "".trim());
            item.put("ItemPrice", selectedPrice + "".trim());
            item.put("ItemPriceId", selectedPriceId + "".trim());
            item.put("ItemPriceUnit", selectedPriceUnit + "".trim());
            item.put("ItemBrandId", selectedBrandId + "".trim());
            item.put("ItemBrandName", selectedBrandName + "".trim());
            item.put("HasOptions", addToBasketNetworkItems.getHasOptions() + "".trim());
            item.put("ItemInstructions", instructionsEditText.getText().toString()
                    .trim() + "".trim());
            // A product with options is stored with quantity 1 and a freshly generated unique id,
            // so each configured choice becomes its own basket line; without options, the unique
            // id is the product id and the stepper value is the quantity.
            if (addToBasketNetworkItems.getHasOptions()) {
                item.put("ItemQuantity", "1".trim());
                item.put("ItemUniqueId", UtilityHelper.generateUniqueId() + "");
            } else {
                item.put("ItemQuantity", stepperTouch.stepper.getValue() + "".trim());
                item.put("ItemUniqueId", selectedId + "");
            }
            // The total is taken back from the price text with the unit removed. For example, "U
            // 12.5" becomes " 12.5", which Double.parseDouble later accepts because it trims
            // surrounding whitespace.
            if (price.getText().toString().contains(selectedPriceUnit)) {
                item.put("ItemTotalPrice", "" + price
                        .getText().toString().replace(selectedPriceUnit, ""));
            }
            // Stored as the text "true" or "false"; addToBasket compares it against the string
            // "true" when it sums limited items.
            item.put("ItemIncludedInTotalPriceLimitation", "" +
                    addToBasketNetworkItems.getIncludedInTotalPriceLimitation());
            // Collects every selected item from every group, radio and checkbox alike, and records
            // each one's parent option id so the group can be traced.
            for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().size(); i++) {
                for (int ii = 0; ii < addToBasketNetworkItems.getProductItemOptions()
                        .get(i).getOptionItems().size(); ii++) {
                    JSONObject optionItem = new JSONObject();
                    if (addToBasketNetworkItems.getProductItemOptions()
                            .get(i).getOptionItems().get(ii).getIsSelected()) {
                        optionItem.put("optionId", addToBasketNetworkItems
                                .getProductItemOptions().get(i)
                                .getOptionItems().get(ii).getProductOptionItemId() + "".trim());
                        optionItem.put("optionPrice", addToBasketNetworkItems
                                .getProductItemOptions().get(i)
                                .getOptionItems().get(ii).getPrice() + "".trim());
                        optionItem.put("optionName", addToBasketNetworkItems
                                .getProductItemOptions().get(i)
                                .getOptionItems().get(ii).getName() + "".trim());
                        optionItem.put("optionParentId", addToBasketNetworkItems
                                .getProductItemOptions().get(i).getOptionId());
                        ItemOptions.put(optionItem);
                    }
                }
            }
            item.put("itemOptions", ItemOptions);
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }
        addToBasket(item);
    }

    /**
     * Returns false at the first radio group with no selected item, after a toast naming that
     * group's label; a radio group with zero items also fails, because its empty list never
     * contains true. A product without options always passes.
     */
    private boolean checkForOptionsRadioButtonsClicked() {
        if (addToBasketNetworkItems.getHasOptions()) {
            for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().size(); i++) {
                List ListOfBooleanValues = new ArrayList<Boolean>();
                if (addToBasketNetworkItems.getProductItemOptions().get(i)
                        .getOptionType() == 2) {
                    for (int ii = 0; ii < addToBasketNetworkItems.getProductItemOptions()
                            .get(i).getOptionItems().size(); ii++) {
                        ListOfBooleanValues.add(addToBasketNetworkItems.getProductItemOptions()
                                .get(i).getOptionItems().get(ii).getIsSelected());
                    }
                    if (!ListOfBooleanValues.contains(true)) {
                        UtilityHelper.showToast(activity, activity.getResources().getString(R.string.SelectOption_st) + ""
                                + " " + addToBasketNetworkItems.getProductItemOptions()
                                .get(i).getOptionLable());
                        return false;
                    }
                }
            }
        } else { return true; }
        return true;
    }

    /**
     * The add button validates the options and, for items under the total-price limitation,
     * rejects a single item whose own price already exceeds the limit; the basket-wide sum is
     * checked afterwards in addToBasket. A tap on the product image opens the full-size image.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.addToCartButton:
                if (!checkForOptionsRadioButtonsClicked()) {
                    return;
                }
                if (addToBasketNetworkItems != null) {
                    if (addToBasketNetworkItems.getIncludedInTotalPriceLimitation()) {
                        double itemPrice;
                        if (price.getText().toString().contains(selectedPriceUnit)) {
                            // Removes the currency unit from the displayed price before parsing; a
                            // text without the unit is parsed as it stands.
                            itemPrice = Double.parseDouble(price.getText().toString().replace(selectedPriceUnit, ""));
                        } else {
                            itemPrice = Double.parseDouble(price.getText().toString());
                        }
                        if (itemPrice > addToBasketNetworkItems.getOrderTotalPriceLimitation()) {
                            Dialogs.limitedAmount(activity,
                                    addToBasketNetworkItems.getOrderTotalPriceLimitation(),
                                    addToBasketNetworkItems.getProductItemPriceModel().get(0).getCurrancyDisplayName());
                        } else {
                            addItemToBasket();
                        }
                    } else {
                        addItemToBasket();
                    }
                }
                break;
            // Passes the title and image URL to ImageActivity with FromCheckOut false; from
            // Lollipop on, the image is shared through a scene transition named "image".
            case R.id.productImage:
                Intent intent = new Intent(activity, ImageActivity.class);
                intent.putExtra("Title", addToBasketNetworkItems.getName());
                intent.putExtra("ImageURL", selectedImageURL);
                intent.putExtra("FromCheckOut", false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(activity, productImage, "image");
                    activity.startActivity(intent, options.toBundle());
                } else {
                    activity.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Toggles the group by hand and returns true so that the list does not also run its own expand
     * or collapse on the same click.
     */
    @Override
    public boolean onGroupClick(final ExpandableListView parent,
                                final View v,
                                final int groupPosition,
                                final long id) {
        if (parent.isGroupExpanded(groupPosition)) {
            listViewOptions.collapseGroup(groupPosition);
        } else {
            listViewOptions.expandGroup(groupPosition);
        }

        return true;
    }


    /**
     * Checkbox groups (type 1) flip the tapped item, and radio groups (type 2) end with only the
     * tapped item selected; groups of any other type are left unchanged, but the list is still
     * refreshed and the price recomputed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, final long id) {

        // groupPosition and childPosition index directly into the product's option lists, so the
        // adapter's groups and children must follow the same order.
        Log.e("TAG", "groupPosition =" + groupPosition + " childPosition =" + childPosition);
        //OPTION_TYPE_CHECK_BOX = 1 ,and OPTION_TYPE_RADIO_BUTTON = 2
        if (addToBasketNetworkItems.getProductItemOptions().get(groupPosition).getOptionType() == 1) {
            // if Check Box
            if (addToBasketNetworkItems.getProductItemOptions().get(groupPosition).
                    getOptionItems().get(childPosition).getIsSelected()) {
                (addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                        .getOptionItems().get(childPosition)).setIsSelected(false);
            } else {
                (addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                        .getOptionItems().get(childPosition)).setIsSelected(true);
            }
            addItemsToBasketAdapter.notifyDataSetChanged();
        } else if (addToBasketNetworkItems.getProductItemOptions().get(groupPosition).
                getOptionType() == 2) {
            // if Radio Button
            for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                    .getOptionItems().size(); i++) {
                // Traced case: radio items 0, 1 and 2 with none selected, and item 1 tapped. At
                // i=0, item 0 is set true and then cleared; at i=1, item 1 is set true and kept;
                // from then on the tapped item is selected, so item 2 is only cleared. If the
                // tapped item was already selected, every other item is simply cleared.
                if (!addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                        .getOptionItems().get(childPosition).getIsSelected()) {
                    (addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                            .getOptionItems().get(i)).setIsSelected(true);
                }
                if (i == childPosition) {
                } else {
                    (addToBasketNetworkItems.getProductItemOptions().get(groupPosition)
                            .getOptionItems().get(i)).setIsSelected(false);
                }
            }
        }
        // Redraws the checkmarks and radio states from the model flags, then updates the displayed
        // price.
        addItemsToBasketAdapter.notifyDataSetChanged();
        setPriceTotal();
        return false;
    }

    /**
     * With options, the price is the base price plus every selected option price in every group;
     * without options, it is the stepper quantity times the base price. The result is rounded to 2
     * places and written to both the header and the footer. Examples: base 10 with options 2.5 and
     * 1 gives 13.5; quantity 3 at 4.25 gives 12.75.
     */
    private void setPriceTotal() {
        priceTotal = 0;

        if (addToBasketNetworkItems.getHasOptions()) {

            for (int i = 0; i < addToBasketNetworkItems.getProductItemOptions().size(); i++) {
                for (int ii = 0; ii < addToBasketNetworkItems.getProductItemOptions()
                        .get(i).getOptionItems().size(); ii++) {
                    if (addToBasketNetworkItems.getProductItemOptions()
                            .get(i).getOptionItems().get(ii).getIsSelected()) {
                        priceTotal = priceTotal
                                + addToBasketNetworkItems.getProductItemOptions()
                                .get(i).getOptionItems().get(ii).getPrice();
                    }

                }
            }
            priceTotal = priceTotal + Double.parseDouble(selectedPrice);
        } else {
            priceTotal = stepperTouch.stepper.getValue() * Double.parseDouble(selectedPrice);

        }
        priceTotal = UtilityHelper.round(priceTotal, 2);
        price.setText(selectedPriceUnit + " " + priceTotal);
        priceFooter.setText(selectedPriceUnit + " " + priceTotal);
    }

    /**
     * Reads the stored basket with request code 0 and takes quantity and instructions from the
     * last entry whose ItemId text equals this id; with no stored basket, or no match, the
     * quantity is 1.
     */
    private void getOlderQuantity(final String ItemId) {
        GlobalConstants.db.GetApp("Basket", 0,
                new DataBaseAble() {
                    @Override
                    public void GetApp_db(final String key, final String value, final int requestCode) {
                        if (value != null) {
                            if (requestCode == 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(value);
                                    JSONArray jsonArray = jsonObject.getJSONArray("BasketItems");
                                    dialogQuantity = "1";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject itemsJson = jsonArray.getJSONObject(i);
                                        // ItemId is stored as a string by addItemToBasket, so the
                                        // id is compared as a string too.
                                        if (itemsJson.get("ItemId")
                                                .equals("" + ItemId)) {
                                            dialogQuantity = itemsJson.getString("ItemQuantity");
                                            dialogInstructions = itemsJson.getString("ItemInstructions");
                                        }
                                    }
                                    // A stored quantity outside the stepper's 1 to 30 range, or
                                    // one that is not a number, is handed to the stepper or to
                                    // parseInt exactly as stored.
                                    stepperTouch.stepper.setValue(Integer.parseInt(dialogQuantity));
                                    instructionsEditText.setText(dialogInstructions + "");
                                } catch (JSONException je) {
                                }
                            }
                        } else {
                            dialogQuantity = "1";
                            stepperTouch.stepper.setValue(Integer.parseInt(dialogQuantity));
                        }
                    }

                    @Override
                    public void SetApp_db(String key, int requestCode) {
                        //nothing to do
                    }

                    @Override
                    public void GetCache_db(String requestURL, String value, int requestCode) {
//nothing to do
                    }

                    @Override
                    public void SetCache_db(String requestURL, int requestCode) {
//nothing to do
                    }
                },apiHelper.App, apiHelper.Cache);
    }

    /**
     * Wraps the new item in a one-element BasketItems array for the case where no basket exists,
     * then reads the stored basket and, in the callback, merges the item, checks the order limit
     * and writes the result back, with this fragment as the write callback.
     */
    private void addToBasket(final JSONObject item) {

        JSONObject JsonArrayObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(item);
            JsonArrayObject.put("BasketItems", jsonArray);
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }
        Log.e("jsonArray", jsonArray.toString());
        GlobalConstants.db.GetApp("Basket", 0,
                new DataBaseAble() {
                    @Override
                    public void SetApp_db(String key, int requestCode) {
                        //nothing to do
                    }


                    @Override
                    public void GetApp_db(String key, String value, int requestCode) {

                        // Only a callback for request code 0 with a stored value is merged; a null
                        // value means no basket yet and leads to the else branch.
                        if (value != null) {
                            if (requestCode == 0) {

                                try {
                                    JSONObject jsonObject = new JSONObject(value);
                                    JSONArray jsonArray = jsonObject.getJSONArray("BasketItems");
                                    // For a product without options, the stored entry with the
                                    // same ItemId is removed before the new one is appended, so
                                    // its quantity and instructions are replaced rather than
                                    // duplicated; this also keeps the old line out of the limit
                                    // sum below.
                                    if (!addToBasketNetworkItems.getHasOptions()) {
                                        // remove item
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            JSONObject itemsJson = jsonArray.getJSONObject(i);
                                            if (itemsJson.get("ItemId")
                                                    .equals(item.get("ItemId"))) {
                                                jsonArray = RemoveJSONArray(jsonArray, i);
                                            }
                                        }
                                    }
                                    // Adds this item's displayed price to the ItemTotalPrice of
                                    // every stored entry flagged "true". Example: limit 50, item
                                    // 20 and stored entries 15 and 18 give 53, so the dialog is
                                    // shown and nothing is saved. A stored entry that lacks the
                                    // flag or total key throws a JSONException here, which is only
                                    // logged.
                                    if (addToBasketNetworkItems.getIncludedInTotalPriceLimitation()) {

                                        double getPriceAfterAddingFirstItem = 0.0;
                                        // check the First Item Price with order Limitation
                                        if (price.getText().toString().contains(selectedPriceUnit)) {
                                            getPriceAfterAddingFirstItem = Double.parseDouble(price.getText().toString()
                                                    .replace(selectedPriceUnit, ""));
                                        } else {
                                            getPriceAfterAddingFirstItem = Double.parseDouble(price.getText().toString());
                                        }
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            JSONObject itemsJson = jsonArray.getJSONObject(i);
                                            if (itemsJson.get("ItemIncludedInTotalPriceLimitation").equals("true")) {
                                                getPriceAfterAddingFirstItem = getPriceAfterAddingFirstItem +
                                                        Double.parseDouble(itemsJson.get("ItemTotalPrice").toString());
                                            }

                                        }
                                        if (getPriceAfterAddingFirstItem >
                                                addToBasketNetworkItems.getOrderTotalPriceLimitation()) {
                                            Dialogs.limitedAmount(activity,
                                                    addToBasketNetworkItems.getOrderTotalPriceLimitation(),
                                                    addToBasketNetworkItems.getProductItemPriceModel().get(0)
                                                            .getCurrancyDisplayName());
                                            return;
                                        }
                                    }
                                    // The merged array replaces the single-item array under
                                    // BasketItems in the same wrapper object before the whole
                                    // basket is written back under "Basket".
                                    jsonArray.put(item);
                                    JsonArrayObject.put("BasketItems", jsonArray);
                                    GlobalConstants.db.SetApp("Basket", JsonArrayObject.toString(), 0,
                                            AddItemsToBasketWithOptions.this,
                                            apiHelper.App, apiHelper.Cache);
                                } catch (JSONException je) {
                                    Log.e("JSONException", je.toString());
                                }
                            }
                        } else {
                            // With no stored basket, the one-item wrapper built above is saved as
                            // the new basket, and the limit check is skipped.
                            try {
                                //Create New basket if not exists
                                JsonArrayObject.put("BasketItems", jsonArray);
                                GlobalConstants.db.SetApp("Basket", JsonArrayObject.toString(), 0,
                                        AddItemsToBasketWithOptions.this,
                                        apiHelper.App, apiHelper.Cache);
                            } catch (JSONException e) {
                                Log.e("JSONException", e.toString());
                            }
                        }
                    }

                    @Override
                    public void GetCache_db(String requestURL, String value, int requestCode) {
//nothing to do
                    }

                    @Override
                    public void SetCache_db(String requestURL, int requestCode) {
//nothing to do
                    }
                },apiHelper.App, apiHelper.Cache);
    }

    /**
     * Returns a new array holding every element except the one at pos; an out-of-range pos gives a
     * full copy. The caller's array is not changed, which is why addToBasket reassigns its
     * variable.
     */
    public static JSONArray RemoveJSONArray(JSONArray JSONArr, int pos) {
        JSONArray temp = new JSONArray();
        try {
            for (int i = 0; i < JSONArr.length(); i++) {
                if (i != pos)
                    temp.put(JSONArr.get(i));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {
//nothing to do
    }

    /**
     * Runs after the basket write: it asks the host, which must be an AddToBasketPager, to refresh
     * its basket count, and disables the add button for 1000 ms to block repeat taps; any
     * exception, such as a failed cast, is only logged.
     */
    @Override
    public void SetApp_db(String key, int requestCode) {
        try {
            addToCartButton.setEnabled(false);
            ((AddToBasketPager) activity).setBasketNumber(true);
            // A new main-thread Handler re-enables the button one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Do something after 1000ms
                    addToCartButton.setEnabled(true);
                }
            }, 1000);

        } catch (final Exception e) {
            Log.e("Exception", e.toString() + " ");
        }
    }

    /**
     * Left empty because each basket read in this fragment passes its own anonymous DataBaseAble
     * callback.
     */
    @Override
    public void GetApp_db(String key, String value, int requestCode) {
//nothing to do
    }

    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {
//nothing more here
    }

}
