/*
 * Shows a list of brand categories, first from the local cache and then from the server.
 * onViewCreated asks GlobalConstants.db for the cached reply under the request URL. GetCache_db
 * shows any non-empty cached list and always goes on to getData, which fetches fresh data, updates
 * the list and writes the reply back under the same key. A row tap opens PagerActivity for that
 * category. The progress bar is hidden by the network reply or by a 7-second timer, whichever
 * comes first.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.adapters.BrandsAdapter;
import com.torremex.www.alameedcoffee.database.ApiHelper;
import com.torremex.www.alameedcoffee.database.DataBaseAble;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.products.PagerActivity;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Home extends Fragment implements DataBaseAble,AdapterView.OnItemClickListener{
    private ProgressBar progressBar;
    private Intent myIntent;
    /**
     * Created with the fragment, so the timer posts to the thread that builds it, normally the
     * main thread.
     */
    private Handler handler = new Handler();
    private Type listType;
    /**
     * Points at the last instance whose view was created, until that instance detaches.
     */
    public static Home home;
    private CategoriesItems items;
    private Activity activity;
    private ListView listView;
    private BrandsAdapter adapter;
    private ApiHelper apiHelper;
    /**
     * Fallback that hides the progress bar if no reply arrives; getData cancels it when a reply
     * comes.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState){
        return layoutInflater.inflate(R.layout.home_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activity comes from onAttach, and ApiHelper and the colour lookup below need it.
        if (isAdded()) {
            apiHelper = new ApiHelper(activity);
            listView = (ListView) view.findViewById(R.id.listViewBrands);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(runnable,7000);
            // The full URL is the cache key, and getData writes to the same key, so the cache
            // always holds the last stored reply. The result arrives in GetCache_db with request
            // code 0.
            GlobalConstants.db.GetCache(RetrofitClient.BASE_URL + "Category/GetBrandCategories?brandId=1", 0, this,apiHelper.App,apiHelper.Cache);
            listView.setOnItemClickListener(this);
            home = this;
        }
    }

    /**
     * Shows progress, then updates the list and the cache only when a non-null body arrives; a
     * failure is just logged and leaves the cached list on screen.
     */
    public void getData(String from){
        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getInstance(activity).getAPIWorker()
                .getBrandCategories("1", "1",GlobalConstants.AccessToken,GlobalConstants.UserLanguageValue)
                .enqueue(new Callback<CategoriesItems>() {
                    @Override
                    public void onResponse(Call<CategoriesItems> call, Response<CategoriesItems> response) {
                        Log.e("BrandCategories","onResponse"+new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));
                        // The timer is removed first so it cannot fire later, after this reply has
                        // already hidden the bar.
                        handler.removeCallbacks(runnable);
                        progressBar.setVisibility(View.GONE);
                        if(response.body() != null){
                            CategoriesItems page = response.body();
                            if(page != null){
                                // An empty or missing category list leaves the current adapter
                                // contents on screen, and the list that taps read with them, but
                                // that response is still written to the cache.
                                if(page.getCategoryModel() != null && page.getCategoryModel().size()>0){
                                    items = page;
                                    setAdapterList();
                                }
                                String json = new Gson().toJson(response.body());
                                GlobalConstants.db.SetCache(RetrofitClient.BASE_URL + "Category/GetBrandCategories?brandId=1", json, 0, null, apiHelper.App, apiHelper.Cache);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CategoriesItems> call, Throwable t) {
                        Log.e("BrandCategories","onFailure"+t.getMessage());
                    }
                });
    }

    /**
     * The first call creates the adapter and attaches it to listView; later calls pass the new
     * list to restart. listView must already be set in onViewCreated.
     */
    private void setAdapterList(){
        if(adapter == null){
            adapter = new BrandsAdapter(activity,R.layout.brands_items,items.getCategoryModel());
            listView.setAdapter(adapter);
        }else{
            adapter.restart(items.getCategoryModel());
        }
    }

    @Override
    public void SetCache_db(String requestURL, int requestCode) {
    }

    @Override
    public void GetApp_db(String key, String value, int requestCode) {

    }

    @Override
    public void SetApp_db(String key, int requestCode) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items.getCategoryModel(), the same list the adapter was last given. The
        // id is sent as a string extra.
        myIntent = new Intent(activity, PagerActivity.class);
        myIntent.putExtra("Title",items.getCategoryModel().get(position).getName());
        myIntent.putExtra("id",""+items.getCategoryModel().get(position).getId());
        myIntent.putExtra("position", position);
        activity.startActivity(myIntent);
    }

    @Override
    public void GetCache_db(String requestURL, String value, int requestCode) {
        // Both branches call getData, so a network refresh always follows the cache read. Cached
        // data only changes the screen when its list is non-empty.
        if(value != null){
            listType = new TypeToken<CategoriesItems>() {}.getType();
            items = new Gson().fromJson(value, listType);
            if(items != null){
                if(items.getCategoryModel() != null && items.getCategoryModel().size()>0){
                    setAdapterList();
                }
            }
            getData("Home");
        }else{
            getData("Home");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept, because startActivity and ApiHelper are called on it.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The static reference is cleared only if it still points to this instance, so it cannot
        // wipe a newer instance that set itself later.
        if (home == this) {
            home = null;
        }
        // Reset the support library's private child fragment manager so it is not reused after detaching
        try {
            // If the field is missing or access is denied, the exception is rethrown unchecked, so
            // onDetach fails instead of going on silently.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
