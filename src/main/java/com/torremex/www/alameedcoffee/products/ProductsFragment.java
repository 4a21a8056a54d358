/*
 * Lists the products of one category in a ListView, loading them page by page from the server. The
 * category id and name come from the fragment arguments, and onAttach keeps the host activity,
 * which view setup needs for resources and connectivity checks. onCreateView either shows the
 * offline layout or calls getData for page 1; an empty result shows the no-items layout, and a
 * failure shows the offline layout, whose retry button calls getData again. loadMore fetches later
 * pages and appends them to the same list the adapter shows. A tapped row opens the add-to-basket
 * screen with the whole list as JSON plus the row's index.
 */
package com.torremex.www.alameedcoffee.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.addToBasket.AddToBasketPager;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.ordering.ProductsAdapter;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The value stored under this key is read into id and sent as the category id in every
     * request.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private int id;
    private Activity activity;

    /**
     * items holds every product loaded so far and is shared with the adapter and the click
     * handler; newleyItems holds only the latest page.
     */
    private ProductsItems items, newleyItems;

    private String CategoryName;

    private ListView listView;
    private ProgressBar progressBar;
    private ProductsAdapter adapter;
    /**
     * Guard that keeps loadMore from issuing overlapping page requests.
     */
    private boolean relatedLoading;

    private View NetworkLayout;
    private ImageView NetworkImage;
    private Button sendButton;
    private TextView stateText, stateDescText;
    private RelativeLayout circle;
    /**
     * Number of the last page requested; getData always asks for page 1, so paging starts from 2.
     */
    private int currentPage = 1;
    private Handler handler=new Handler();
    /**
     * Timeout for loadMore only: after 7 s it hides the spinner but leaves the request running.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            if (progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    public static ProductsFragment newInstance(int page, String CategoryName) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString("CategoryName", CategoryName);
        ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads the arguments set in newInstance, so the fragment must be created through
        // that method.
        id = getArguments().getInt(ARG_PAGE);
        CategoryName = getArguments().getString("CategoryName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment layout
        View view = inflater.inflate(
                R.layout.items_fragment, container, false
        );

        // isAdded is true here once onAttach has run, so activity is set before the code below
        // uses it.
        if (isAdded()) {
            listView = view.findViewById(R.id.listView);
            progressBar = view.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark),
                    PorterDuff.Mode.MULTIPLY);

            // networkLayout
            NetworkLayout = view.findViewById(R.id.NetworkLayout);
            circle = view.findViewById(R.id.circle);
            NetworkImage = view.findViewById(R.id.NetworkImage);
            stateText = view.findViewById(R.id.stateText);
            stateDescText = view.findViewById(R.id.stateDescText);
            sendButton = view.findViewById(R.id.sendButton);

            // Offline at creation skips the request and goes straight to the offline layout with
            // its retry button.
            if (!Connectivity.isConnected(activity)) {
                // Display Network Layout
                setUpNetworkLayout();
            } else {
                getData();
            }

            listView.setOnItemClickListener(this);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(activity, AddToBasketPager.class);
        // The whole list is sent, including appended pages, so position indexes into the same list
        // the rows came from.
        intent.putExtra("itemsObject", new Gson().toJson(items));
        intent.putExtra("position", position);
        intent.putExtra("CategoryName", CategoryName);
        startActivity(intent);
    }

    private void getData() {
        // getData has no timeout; the spinner stays until one of the callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        if (Connectivity.isConnected(activity)) {
            RetrofitClient.getInstance(activity).getAPIWorker().getCategoryItemsByCity(id + "", "1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<ProductsItems>() {
                @Override
                public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {
                    Log.e("Response", response.code() + " ");


                    progressBar.setVisibility(View.GONE);

                    // A reply with no body only hides the spinner, leaving neither the list nor a
                    // state layout shown.
                    if (response.body() != null) {
                        items = response.body();

                        if (items != null) {
                            // At least one product fills the list; a reply with an empty or
                            // missing product list shows the no-items layout.
                            if (items.getProductItems() != null && items.getProductItems().size() > 0)
                                setAdapterList();
                            else setUpEmptyItemsLayout();
                        }
                    }

                }

                @Override
                public void onFailure(Call<ProductsItems> call, Throwable t) {
                    Log.e("onFailure", t.getMessage() + " ");
                    progressBar.setVisibility(View.GONE);
                    setUpNetworkLayout();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            setUpNetworkLayout();
        }
    }

    /**
     * Staggered reveal of the no-items state: circle at 250 ms, image at 750 ms, both texts at
     * 1000 ms; the retry button is not revealed here.
     */
    private void setUpEmptyItemsLayout() {
        // Display Network Layout
        NetworkLayout.setVisibility(View.VISIBLE);
        NetworkImage.setBackgroundResource(R.drawable.no_item);
        stateText.setText(activity.getResources().getString(R.string.noItemsFragmentTitle_st));
        stateDescText.setText(activity.getResources().getString(R.string.noItemsFragmentDesc_st));

        circle.postDelayed(new Runnable() {
            @Override
            public void run() {
                circle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .playOn(circle);
            }
        }, 250);

        NetworkImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(NetworkImage);
            }
        }, 750);

        stateText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(stateText);
            }
        }, 1000);

        stateDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(stateDescText);
            }
        }, 1000);
    }

    /**
     * Staggered reveal of the offline state: circle at 250 ms, image at 500 ms, both texts at 750
     * ms and the retry button at 1000 ms.
     */
    private void setUpNetworkLayout() {
        // Display Network Layout
        NetworkLayout.setVisibility(View.VISIBLE);
        NetworkImage.setBackgroundResource(R.drawable.no_internet);
        stateText.setText(activity.getResources().getString(R.string.noIntenetFragmentTitle_st));
        stateDescText.setText(activity.getResources().getString(R.string.noIntenetFragmentDesc_st));

        circle.postDelayed(new Runnable() {
            @Override
            public void run() {
                circle.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .playOn(circle);
            }
        }, 250);

        NetworkImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkImage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(NetworkImage);
            }
        }, 500);

        stateText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(stateText);
            }
        }, 750);

        stateDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                stateDescText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .playOn(stateDescText);
            }
        }, 750);

        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInDown)
                        .playOn(sendButton);
            }
        }, 1000);

        // Retry returns every part to hidden so the reveal animations play again if this request
        // also fails.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkLayout.setVisibility(View.GONE);
                circle.setVisibility(View.INVISIBLE);
                NetworkImage.setVisibility(View.INVISIBLE);
                stateText.setVisibility(View.INVISIBLE);
                stateDescText.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                getData();
            }
        });
    }

    /**
     * The first call builds the adapter and hands it this fragment; later calls pass the same list
     * to restart, which by then already holds the appended pages.
     */
    private void setAdapterList() {
        if (activity != null) {
            if (adapter == null) {
                adapter = new ProductsAdapter(activity, R.string.app_name, items.getProductItems(), this);
                listView.setAdapter(adapter);
            } else {
                adapter.restart(items.getProductItems());
            }
        }
    }

    // Start Related Page Loading
    public void loadMore() {
        // The guard stays true once a page comes back empty, which stops further paging for good.
        // A page that fails to load clears it; offline no page is asked for.
        if (relatedLoading || !Connectivity.isConnected(activity))
            return;

        // Set before the request so further calls return early; for example after page 1 the first
        // call asks for page 2, and a failure steps back to 1 so the next call asks for 2 again.
        relatedLoading = true;
        currentPage++;

        if (Connectivity.isConnected(activity)) {
            progressBar.setVisibility(View.VISIBLE);

            // Started only after the spinner is shown, and cleared by onResponse.
            handler.postDelayed(runnable,7000);

            RetrofitClient.getInstance(activity).getAPIWorker().getCategoryItemsByCity(id + "", currentPage + "", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(new Callback<ProductsItems>() {
                @Override
                public void onResponse(Call<ProductsItems> call, Response<ProductsItems> response) {
                    handler.removeCallbacks(runnable);
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        newleyItems = response.body();

                        if (newleyItems != null) {
                            // A page with at least one product reopens paging and is appended in
                            // place; this assumes getData already filled items.
                            if (newleyItems.getProductItems() != null && newleyItems.getProductItems().size() >= 1) {
                                relatedLoading = false;
                                items.getProductItems().addAll(newleyItems.getProductItems());
                                if (items.getProductItems() != null && items.getProductItems().size() > 0)
                                    setAdapterList();
                            } else {
                                relatedLoading = true;
                            }
                        }
                    } else {
                        // A missing body is handled like a failure, so the page number is rolled
                        // back and paging can retry.
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<ProductsItems> call, Throwable t) {
                    // The page was not loaded: the next near-end scroll asks for it again.
                    relatedLoading = false;
                    currentPage--;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity stays null if the fragment is attached to a context that is not an Activity.
        if (context instanceof Activity)
            activity = (Activity) context;
    }
}
