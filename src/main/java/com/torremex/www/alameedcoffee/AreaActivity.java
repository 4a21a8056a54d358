/*
 * Lets the user pick an area of a city from a searchable list and returns the choice to a profile
 * screen. onCreate reads the From and CityId extras, builds the views in initUI and starts an
 * asynchronous area request. Its GetResolver callback stores the AreaItems in items and fills the
 * list through setAdapterList. Typing in the search box switches the ListView between two
 * adapters: the full names list, or searchNames as filtered by searchList. Both helpers do nothing
 * until items is loaded, and a tap maps the shown text back to an index in items to return its id
 * and name.
 */
package com.torremex.www.alameedcoffee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.items.AreaItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AreaActivity extends AppCompatActivity {
    /**
     * Names of the loaded areas in the same order as items.getAreasList(), so index i here is area
     * i; backs the full-list adapter.
     */
    private ArrayList<String> names = new ArrayList<>();
    /**
     * Filtered subset for the current search text; backs searchAdapter and is cleared and refilled
     * in place on each change.
     */
    private ArrayList<String> searchNames = new ArrayList<>();
    private MaterialMenuDrawable materialMenu;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private EditText searchEdit;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private AreaItems items;
    private ArrayAdapter<String> searchAdapter;
    private Intent myIntent;
    /**
     * Caller tag from the intent: "EditProfile" sends the result to EditProfile, and any other
     * value sends it to CompleteProfile.
     */
    private String From;
    private String CityId;
    /**
     * One callback instance reused for the area request; as an inner class it writes straight into
     * this activity's fields.
     */
    private GetResolver getResolver = new GetResolver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent has to carry the extras, since getExtras() and later
        // From.equals(...) are used without null checks.
        From = getIntent().getExtras().getString("From");
        CityId = getIntent().getExtras().getString("CityId");
        // initUI must run before the request and the listeners because it inflates the layout and
        // assigns searchEdit, listView and progressBar.
        initUI();
        getAllCountries();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box restores the full list; any other text filters it, e.g. "ST"
                // keeps "Westend" and "East" because matching is a case-insensitive substring
                // test.
                if (searchEdit.getText().toString().length() == 0)
                    setAdapterList();
                else if (!searchEdit.getText().toString().matches(""))
                    searchList(searchEdit.getText().toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped text is looked up in names because position refers to whichever
                // adapter is showing; after filtering, position 0 may be area 5 in items.
                String text = parent.getAdapter().getItem(position).toString();
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(text)) {
                        if (From.equals("EditProfile"))
                            myIntent = new Intent(AreaActivity.this, EditProfile.class);
                        else
                            myIntent = new Intent(AreaActivity.this, CompleteProfile.class);
                        // REORDER_TO_FRONT brings an existing profile screen forward instead of
                        // stacking a new one; the id is sent as a string.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        myIntent.putExtra("AreaId", "" + items.getAreasList().get(i).getId());
                        myIntent.putExtra("AreaName", items.getAreasList().get(i).getName());

                        startActivity(myIntent);
                        AreaActivity.this.finish();
                    }
                }
            }
        });

    }

    private void getAllCountries() {
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        // The request goes out only when isConnectedDialog returns true; otherwise nothing is
        // loaded and the list stays empty.
        if (Dialogs.isConnectedDialog(AreaActivity.this, true)) {
            progressBar.setVisibility(View.VISIBLE);
            RetrofitClient.getInstance(getApplicationContext()).getAPIWorker().getAreasByCityId(CityId, GlobalConstants.AccessToken, GlobalConstants.UserLanguageValue).enqueue(getResolver);
        }
    }

    private void setAdapterList() {
        // Rebuilds names from items on each call so it mirrors the loaded order.
        if (items != null && items.getAreasList() != null && names != null) {
            names.clear();
            for (int i = 0; i < items.getAreasList().size(); i++) {
                names.add(items.getAreasList().get(i).getName());
            }
            // The adapter is created once over names; later calls only notify it, and setAdapter
            // is repeated because the ListView may be showing searchAdapter at that moment.
            if (adapter == null) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, names);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fade transition is applied on leaving as well as on entry in initUI.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void initUI() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The default handler is process-wide, so this replaces whatever handler another screen
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, AreaActivity.class, "AreaActivity"));
        // The layout has to be set before the findViewById calls below can find the views.
        setContentView(R.layout.activity_countries);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        listView = (ListView) findViewById(R.id.searchList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        materialMenu = new MaterialMenuDrawable(AreaActivity.this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        toolbar.getBackground().setAlpha(255);
        // Arabic mirrors the back arrow, English keeps it left-to-right, and any other value
        // leaves the drawable's default.
        if (GlobalConstants.UserLanguage != null) {
            if (GlobalConstants.UserLanguage.equals("ar"))
                materialMenu.setRTLEnabled(true);
            else if (GlobalConstants.UserLanguage.equals("en"))
                materialMenu.setRTLEnabled(false);
        }
        // Colour 0 is fully transparent, so each 1 px divider fades from clear at both edges to
        // colorCountries in the middle.
        int[] colorRGB = {0, UiConstants.Colors.colorCountries, 0};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colorRGB);
        listView.setDivider(gradientDrawable);
        listView.setDividerHeight(1);
    }

    private void searchList(String text) {
        if (items != null && items.getAreasList() != null && searchNames != null) {
            searchNames.clear();
            for (int i = 0; i < items.getAreasList().size(); i++) {
                // names shares the index i with items, so matches keep their original order.
                if (names.get(i).toLowerCase().contains(text.toLowerCase()))
                    searchNames.add(items.getAreasList().get(i).getName());
            }
            if (searchAdapter == null) {
                searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, searchNames);
                listView.setAdapter(searchAdapter);
            } else {
                searchAdapter.notifyDataSetChanged();
                listView.setAdapter(searchAdapter);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A non-null body is stored and the list is shown. On a null body or a failure the spinner
     * is hidden and the user is told; the list stays empty.
     */
    private class GetResolver implements Callback<AreaItems> {

        @Override
        public void onResponse(Call<AreaItems> call, Response<AreaItems> response) {
            if (response.body() == null) {
                // A missing body is treated as a failure; onFailure never reads its Throwable, so
                // null is accepted there.
                onFailure(call, null);
            } else {
                items = response.body();
                if (items != null) {
                    progressBar.setVisibility(View.GONE);
                    setAdapterList();
                }
            }
        }

        @Override
        public void onFailure(Call<AreaItems> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            UtilityHelper.showToast(AreaActivity.this, getResources().getString(R.string.SomeWrong_st));
        }
    }
}
