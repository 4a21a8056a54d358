/*
 * Lets the user pick a country from a list loaded from the server and hands the choice to the
 * sign-up screen. The reply is stored in items, and setAdapterList copies the country names into
 * names in the same order, so a position in names is also a position in the countries list. Typing
 * in the search box filters names by case-insensitive substring into searchNames shown through a
 * second adapter; emptying the box restores the full list. Tapping a row maps its name back to a
 * country and starts SignUp with that country's id, calling code and name as extras.
 */
package com.torremex.www.alameedcoffee;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.torremex.www.alameedcoffee.items.CountriesItems;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;
import com.torremex.www.alameedcoffee.utils.Dialogs;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UiConstants;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CountriesActivity extends AppCompatActivity {

    private MaterialMenuDrawable materialMenu;

    private Toolbar toolbar;

    private EditText searchEdit;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * names mirrors items' countries list index for index; searchNames holds the current filtered
     * subset.
     */
    private ArrayList<String> names= new ArrayList<>(),searchNames = new ArrayList<>();
    /**
     * Two adapters take turns on the same ListView: adapter for the full list, searchAdapter for
     * search results.
     */
    private ArrayAdapter<String> adapter,searchAdapter;

    private Intent myIntent;

    /**
     * Null until a response with a body arrives; the list and search do nothing while it is null.
     */
    private CountriesItems items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();

        // Called after initUI because it uses progressBar.
        getAllCountries();

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchEdit.getText().toString() != null) {
                    // An empty box switches the ListView back to the full list.
                    if (searchEdit.getText().toString().length() == 0) {
                        setAdapterList();
                        return;
                    } else {
                        if (!searchEdit.getText().toString().matches("")) {
                            // E.g. typing "jo" keeps every name containing "jo" in any letter
                            // case.
                            searchList(searchEdit.getText().toString());
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // Reads the name from whichever adapter is showing, so it works for both the full
                // and the filtered list.
                String name = adapter.getAdapter().getItem(position).toString();

                int listSize = names.size();

                // Scans names to recover the index in items; e.g. row 0 of a filtered list may be
                // index 5 here, and the details come from items at that index.
                for(int i=0; i<listSize; i++)
                {
                    if (names.get(i).equals(name))
                    {
                        myIntent = new Intent(CountriesActivity.this, SignUp.class);
                        // Brings an existing SignUp instance forward instead of stacking a new
                        // one.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // The id is turned into a String by concatenation before being put in the
                        // intent.
                        myIntent.putExtra("CountryId",
                                ""+items.getCountriesList().get(i).getId());

                        myIntent.putExtra("CallingCode",
                                items.getCountriesList().get(i).getCallingCode());

                        myIntent.putExtra("CountryName",
                                items.getCountriesList().get(i).getName());



                        startActivity(myIntent);
                        // Finishing means back from SignUp does not return to this list.
                        finish();
                    }
                }
            }
        });
    }

    private void getAllCountries()
    {
        // Tints the spinner with the theme's dark primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        // Without connectivity nothing is requested and the list stays empty.
        if (Dialogs.isConnectedDialog(CountriesActivity.this, false))
        {
            progressBar.setVisibility(View.VISIBLE);

            Call<CountriesItems> call = RetrofitClient.getInstance(getApplicationContext())
                    .getAPIWorker().getCountries(GlobalConstants.UserLanguageValue);

            call.enqueue(new Callback<CountriesItems>() {

                @Override
                public void onResponse(Call<CountriesItems> call,
                                       Response<CountriesItems> response) {

                    // A null body keeps the earlier items; setAdapterList then shows the previous
                    // list or nothing.
                    if (response.body() != null) {
                        items = response.body();
                    }

                    setAdapterList();

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<CountriesItems> call, Throwable t) {
                    // A failure only logs and hides the spinner; the list is left unchanged.
                    Log.e("onFailure", "onFailure");
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setAdapterList()
    {
        // Rebuilds names from items so their indexes match.
        if (items != null && items.getCountriesList() != null) {
            if (names != null) {
                names.clear();
            }

            for(int i=0; i<items.getCountriesList().size(); i++)
            {
                names.add(items.getCountriesList().get(i).getName());
            }

            // The first call binds adapter to names; later calls refresh it, since it holds the
            // same ArrayList. Setting it again swaps back from searchAdapter.
            if (adapter == null)
            {
                adapter = new ArrayAdapter<>(CountriesActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, names);
                listView.setAdapter(adapter);
            }

            else
            {
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //bar always appear from top
        toolbar.getBackground().setAlpha(255);
    }

    private void initUI() {

        //animation when activity starts
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), CountriesActivity.class, "CountriesActivity"));
        setContentView(R.layout.activity_countries);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        listView = (ListView) findViewById(R.id.searchList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);



        //create drawable object
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);


        // The drawable is used as the navigation icon, and tapping it closes this screen without a
        // selection.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(materialMenu);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //set the icon state to arrow
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);


        // Fully opaque, unlike the transparent toolbar on the contact screen.
        toolbar.getBackground().setAlpha(255);


        // "ar" points the arrow right-to-left and "en" left-to-right; other or null values leave
        // the drawable's default.
        if (GlobalConstants.UserLanguage != null)
        {
            if (GlobalConstants.UserLanguage.equals("ar"))
            {
                materialMenu.setRTLEnabled(true);
            }

            else if (GlobalConstants.UserLanguage.equals("en"))
            {
                materialMenu.setRTLEnabled(false);
            }

        }

        // The divider fades from transparent to the countries color and back, drawn 1 pixel high.
        int[] colors = {0, UiConstants.Colors.colorCountries, 0};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable
                .Orientation.RIGHT_LEFT, colors);
        listView.setDivider(gradientDrawable);
        listView.setDividerHeight(1);

    }

    private void searchList(String string){

        // Uses the loaded items rather than the list currently shown.
        if (items != null && items.getCountriesList() != null) {
            if (searchNames != null) {
                searchNames.clear();
            }

            for(int i=0; i<items.getCountriesList().size(); i++)
            {
                // Relies on names[i] naming the same country as items' entry i, which
                // setAdapterList guarantees.
                if (names.get(i).toLowerCase().contains(string.toLowerCase())) {
                    searchNames.add(items.getCountriesList().get(i).getName());
                }
            }

            // Created once over searchNames; later searches refresh it, and setting it again swaps
            // away from the full-list adapter.
            if (searchAdapter == null)
            {
                searchAdapter = new ArrayAdapter<>(CountriesActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, searchNames);
                listView.setAdapter(searchAdapter);
            }

            else
            {
                searchAdapter.notifyDataSetChanged();
                listView.setAdapter(searchAdapter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //animation when activity ends
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
