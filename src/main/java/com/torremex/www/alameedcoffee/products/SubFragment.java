/*
 * Shows the sub-categories of one category in a list and opens a product list for the tapped one.
 * newInstance stores the category id in the arguments, onCreate reads it back, and onCreateView
 * inflates the list and starts getData only if the device is online. getData asks RetrofitClient's
 * worker for the sub-categories asynchronously. On success it keeps the response in items and
 * fills the list through BrandsAdapter. onItemClick indexes the same items to build the Intent.
 */
package com.torremex.www.alameedcoffee.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.adapters.BrandsAdapter;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.ordering.ItemsListActivity;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page of a category that has sub-categories: lists them, and a tap opens the sub-category's
 * products in ItemsListActivity.
 */
public class SubFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Key under which newInstance stores the category id and onCreate reads it back.
     */
    private static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Set in onAttach only when the host context is an Activity; it serves as the context for the
     * network call, the adapter and the Intent.
     */
    private Activity activity;
    private int id;
    /**
     * The last successful response; onItemClick looks up the tapped position in its category list,
     * so it must match what the adapter shows.
     */
    private CategoriesItems items;
    private ListView listView;
    private ProgressBar progressBar;

    public static SubFragment newInstance(int categoryId) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, categoryId);
        SubFragment fragment = new SubFragment();
        // Because the id travels in the arguments instead of a constructor, the system can
        // recreate the fragment with the same id.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires creation through newInstance; otherwise getArguments() returns null here.
        id = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listViewBrands);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView.setOnItemClickListener(this);
        // Offline, no request is made and the list stays empty; nothing in this class tries again
        // later.
        if (Connectivity.isConnected(activity)) {
            getData();
        }
        return view;
    }

    private void getData() {
        progressBar.setVisibility(View.VISIBLE);
        // The id is sent as a string and the second argument is fixed to "1"; the access token and
        // the language come from GlobalConstants.
        RetrofitClient.getInstance(activity).getAPIWorker()
                .getSubCategories("" + id, "1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<CategoriesItems>() {
                    @Override
                    public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                        progressBar.setVisibility(View.GONE);
                        // The adapter is set only when the reply has a category list and the
                        // fragment is still attached (isAdded), so a late reply does not touch a
                        // screen that has gone.
                        if (response.body() != null && response.body().getCategoryModel() != null && isAdded()) {
                            items = response.body();
                            listView.setAdapter(new BrandsAdapter(activity, R.layout.brands_items, items.getCategoryModel()));
                        }
                    }

                    @Override
                    public void onFailure(Call<CategoriesItems> call, Throwable t) {
                        // On failure only the spinner is hidden; the list stays empty and no
                        // message is shown.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        Intent intent = new Intent(activity, ItemsListActivity.class);
        // The extras "Title" and "id" carry the tapped sub-category's name and its id as a string.
        intent.putExtra("Title", items.getCategoryModel().get(position).getName());
        intent.putExtra("id", "" + items.getCategoryModel().get(position).getId());
        activity.startActivity(intent);
    }
}
