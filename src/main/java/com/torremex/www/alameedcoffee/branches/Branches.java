/*
 * Lists a brand's branches, showing cached data first and then fresh data from the network. When
 * the view is created, it asks the database for the cached first page. GetCache_db either shows
 * that JSON and then refreshes it, or goes straight to the network. GetResolver replaces items
 * with page 1 and rewrites the cache. BranchesListAdapter calls loadMore near the end of the list,
 * and GetLoadMoreResolver appends each later page to the same items list. relatedLoading and
 * currentPage gate load-more requests, and a tap opens BranchDetails with the row's name and id.
 */
package com.torremex.www.alameedcoffee.branches;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.Connectivity;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Branches extends Fragment implements DataBaseAble, AdapterView.OnItemClickListener {

    private ListView listview;
    private BranchesListAdapter adapter;
    /**
     * Holds the most recent load-more page only until its rows are appended to items.
     */
    private BranchesListItems newleyItems;
    private Type listType;

    private Intent myIntent;
    private ApiHelper apiHelper;

    /**
     * The list that is shown and that taps index. Later pages are appended to its BranchModel list
     * in place.
     */
    private BranchesListItems items;
    private ProgressBar progressBar;

    private GetResolver getResolver=new GetResolver();
    private GetLoadMoreResolver getLoadMoreResolver=new GetLoadMoreResolver();

    /**
     * Fixed brand id, used both in the requests and in the cache key.
     */
    private String merchantId = "1";
    /**
     * True while a load-more request is out, or after an empty page ends paging. GetResolver sets
     * it back to false.
     */
    private boolean relatedLoading;
    /**
     * The last page number requested. It is 1 after page 1 loads.
     */
    private int currentPage=1;


    private Activity activity;

    /**
     * Bound to the looper of the thread that constructs the fragment. It only schedules the
     * spinner timeout.
     */
    private Handler handler=new Handler();

    /**
     * Android recreates fragments through this no-argument constructor.
     */
    public Branches()
    {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.branches, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isAdded()) {
            // Uses the activity stored by onAttach, which the lifecycle runs before this method.
            apiHelper = new ApiHelper(activity);
            listview = (ListView) view.findViewById(R.id.listview);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);

            // If no callback cancels it within 7 seconds, the runnable hides the spinner.
            handler.postDelayed(runnable,7000);
            // The cache key is the full first-page URL. It must match the key used by SetCache in
            // GetResolver. The result arrives in GetCache_db with request code 0.
            GlobalConstants.db.GetCache(RetrofitClient.BASE_URL + "Branch/GetBranchesByBrandId?brandId=" + merchantId + "&pageNumber=1", 0, this, apiHelper.App, apiHelper.Cache);
            listview.setOnItemClickListener(this);
        }
    }

    /**
     * Always asks for page 1, whose result goes to GetResolver.
     */
    private void getData()
    {
        RetrofitClient.getInstance(activity).getAPIWorker()
                .getBranchesByBrandId(merchantId, "1", GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getResolver);
    }

    private void setAdapterList()
    {
        // The first call creates the adapter; later calls pass the current list to it. It is
        // attached to each new list view, as one is made whenever the fragment's view is.
        if (adapter == null) {
            adapter = new BranchesListAdapter(activity, R.layout.branches_items, items.getBranchModel(), this);
        } else {
            adapter.restart(items.getBranchModel());
        }
        // setAdapter is called only for a new list view, because calling it again would reset the
        // list's scroll position.
        if (listview.getAdapter() != adapter)
            listview.setAdapter(adapter);
    }



    @Override
    public void GetApp_db(String key, String value, int requestCode) {

    }


    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {

        // A null value means nothing is cached, so the network is asked directly. A cached list
        // with rows is shown at once and then refreshed.
        if(value!=null)
        {

            listType = new TypeToken<BranchesListItems>(){}.getType();
            items= new Gson().fromJson(value, listType);
            if(items!=null)
            {
                if (items.getBranchModel() != null && items.getBranchModel().size() > 0)
                {
                    setAdapterList();
                    getData();
                }
            }
        }else {
            getData();
        }
    }

    @Override
    public void SetApp_db(String key, int requestCode) {

    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {

    }

    private class GetResolver implements retrofit2.Callback<BranchesListItems>
    {


        @Override
        public void onResponse(Call<BranchesListItems> call, Response<BranchesListItems> response) {

            // Cancels the 7-second timeout, since a response arrived.
            handler.removeCallbacks(runnable);
            progressBar.setVisibility(View.GONE);
            if(response.body()!=null)
            {

                BranchesListItems page= response.body();
                if(page!=null)
                {
                    if (page.getBranchModel() != null && page.getBranchModel().size() > 0)
                    {
                        // Only a page with rows replaces the list that taps index. Page 1 replaces
                        // it, so paging starts again from page 2.
                        items= page;
                        currentPage=1;
                        relatedLoading=false;
                        setAdapterList();
                        Gson gson=new Gson();
                        String json = gson.toJson(response.body());
                        // Stores the same body as JSON under the key GetCache reads, so the next
                        // screen opening starts from this page.
                        GlobalConstants.db.SetCache(RetrofitClient.BASE_URL + "Branch/GetBranchesByBrandId?brandId=" + merchantId + "&pageNumber=1", json, 0, null,apiHelper.App, apiHelper.Cache);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<BranchesListItems> call, Throwable t) {
            handler.removeCallbacks(runnable);
            progressBar.setVisibility(View.GONE);
            UtilityHelper.showToast(activity, activity.getString(R.string.SomeWrong_st));
        }
    }

    private class GetLoadMoreResolver implements retrofit2.Callback<BranchesListItems>
    {
        @Override
        public void onResponse(Call<BranchesListItems> call, Response<BranchesListItems> response) {

            // An example: page 1 has 10 rows and page 2 returns 10 more, so items grows to 20.
            handler.removeCallbacks(runnable);
            progressBar.setVisibility(View.GONE);
            if(response.body()!=null)
            {
                newleyItems= response.body();
                if(newleyItems!=null)
                {
                    if (newleyItems.getBranchModel() != null && newleyItems.getBranchModel().size() >= 1)
                    {
                        relatedLoading = false;
                        // The adapter holds this same list through restart, so the appended rows
                        // appear after notifyDataSetChanged.
                        items.getBranchModel().addAll(newleyItems.getBranchModel());
                        setAdapterList();
                    }else {
                        // An empty page means there is nothing more to load.
                        relatedLoading = true;
                    }
                }
            } else {
                // A null body, as from an error status, is handled like a failed call and rolls
                // back the page number.
                onFailure(call, null);
            }
        }

        @Override
        public void onFailure(Call<BranchesListItems> call, Throwable t) {
            // The page was not loaded: the next near-end scroll asks for it again.
            relatedLoading = false;
            currentPage--;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes items. The numeric id is sent as a string, as BranchDetails reads it
        // with getString.
        myIntent = new Intent(activity, BranchDetails.class);
        myIntent.putExtra("Title", items.getBranchModel().get(position).getName());
        myIntent.putExtra("id", "" + items.getBranchModel().get(position).getId());
        startActivity(myIntent);
    }

    public void loadMore()
    {

        // Does nothing while a request is out, after the last page, or when offline. An example:
        // currentPage 1 requests "2", and a failure returns it to 1.
        if (relatedLoading || !Connectivity.isConnected(activity)) return;
        relatedLoading = true;
        currentPage++;
        if (Connectivity.isConnected(activity))
        {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable,7000);
            RetrofitClient.getInstance(activity).getAPIWorker()
                    .getBranchesByBrandId(merchantId, ""+currentPage, GlobalConstants.AccessToken , GlobalConstants.UserLanguageValue).enqueue(getLoadMoreResolver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept only when the context is an Activity. Later calls use it as their
        // Context.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the private child fragment manager so it is recreated on the next attach.
        try {
            // Any reflection failure is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Hides the progress bar if no response arrived in time.
    private Runnable runnable = new Runnable() {
        public void run() {

            // The bar is assigned only in onViewCreated, so it can still be null when this runs.
            if(progressBar!=null)
                progressBar.setVisibility(View.GONE);
        }

    };


}
