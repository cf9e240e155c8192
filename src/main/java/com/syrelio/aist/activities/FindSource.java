/*
 * Lets the user choose a pickup point (extra "act" = "from") or a destination ("act" = "to"),
 * either from the current city's public places or by searching streets. onCreate reads the city's
 * JSON record and builds one button per place into four sections. Typing three or more characters
 * in the toolbar SearchView swaps to the results panel and starts a GeoSearcher query.
 * ItemListHolder events delivered through EventBus between onStart and onStop fill the result
 * list. A chosen item either goes to DetailSource as intent extras or is written to OrderPrefs
 * under "to_*" keys before Source opens. Nearly every handler reads "act" from the launching
 * intent's extras.
 */
package com.syrelio.aist.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;

import com.syrelio.aist.R;

import app.database.AddressDao;
import app.database.CityDao;
import app.events.ItemListHolder;
import app.helper.AddressNormalizer;
import app.helper.GeoSearcher;
import app.helper.Md5Util;
import app.helper.OrderPrefs;
import app.model.AddressDetails;
import app.model.ValueTriple;
import app.ui.adapter.StreetAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindSource extends AppCompatActivity
                         implements SearchView.OnQueryTextListener,AdapterView.OnItemClickListener {

    /**
     * fragmentLayout holds the place buttons and fragmentLayout2 the search results;
     * onQueryTextChange keeps exactly one of them visible.
     */
    private FrameLayout fragmentLayout,fragmentLayout2;
    /**
     * Section containers that onCreate fills with one inflated button per place; a section with no
     * places is hidden together with its header and divider.
     */
    LinearLayout airportsLayout,stationsLayout,busStationsLayout,riverHarborsLayout;
    /**
     * Result list whose adapter onEvent replaces on every event, or sets to null when there are no
     * results.
     */
    private ListView streetList;
    /**
     * Single status line reused for both the "analyzing" message and the "nothing found" message.
     */
    private TextView falseStreetText;
    private OrderPrefs preferences;
    /**
     * Assigned only in onCreateOptionsMenu and null until then, which is why the expand calls on
     * it are wrapped in try/catch.
     */
    private MenuItem searchMenuItem;

    /**
     * Keys looked up in the city's JSON, in this order. Each value must also match a case in both
     * switches in onCreate; otherwise its places are neither hidden when empty nor added when
     * present.
     */
    private String[] transportTypes={
            "airports","stations","busstations","riverharbors"
    };

    /**
     * Blanks the five detail fields (house, housing, building, porch, apart) for the "from"
     * prefix. Any other value, not only "to", clears the "to_*" fields. Street, city and
     * coordinates are left as they are.
     */
    private void clearAddressFields(String addr_act){
        if(addr_act.equals("from")){
            preferences.writeValue("from_house", "");
            preferences.writeValue("from_housing", "");
            preferences.writeValue("from_building", "");
            preferences.writeValue("from_porch", "");
            preferences.writeValue("from_apart", "");
        }else{
            preferences.writeValue("to_house", "");
            preferences.writeValue("to_housing", "");
            preferences.writeValue("to_building", "");
            preferences.writeValue("to_porch", "");
            preferences.writeValue("to_apart", "");
        }
    }

    private void startSearch(String query){
        // The "analyzing" text appears only while the list is empty, so earlier results stay
        // visible without the message while a new query runs.
        if(streetList!=null){
            if(streetList.getCount()==0) {
                falseStreetText.setText(getString(R.string.text_analyze_source));
                falseStreetText.setVisibility(View.VISIBLE);
            }
        }
        // A new GeoSearcher is created on each keystroke past the threshold. Nothing here uses a
        // result; the list changes only in onEvent.
        GeoSearcher geo=new GeoSearcher();
        geo.searchStreets(getApplicationContext(),query);
    }

    /**
     * Click handler for a place button built in onCreate; name, lat and lon come from that
     * button's tags. For pickup it forwards the place to DetailSource as a "public_place" with
     * empty detail extras and also stores from_city/from_street. For a destination it writes the
     * place straight into the "to_*" preferences and returns to Source.
     */
    public void clickButtonSource(View view) {
        Intent intent = null;
                if(getIntent().getExtras().getString("act").equals("from")){
                    intent = new Intent(getApplicationContext(), DetailSource.class);
                    intent.putExtra("act", "from");
                    intent.putExtra("act_from", "true");
                    // The city sent is the stored "custom_city" value, not the button's
                    // tag_source_city tag, which holds the city id.
                    intent.putExtra("source_city",(preferences.readValue("custom_city")));
                    intent.putExtra("source_street",view.getTag(R.id.tag_sourceitem_name).toString());
                    intent.putExtra("source_house", "");
                    intent.putExtra("source_housing", "");
                    intent.putExtra("source_building", "");
                    intent.putExtra("source_porch", "");
                    intent.putExtra("source_apart", "");
                    intent.putExtra("type_source", "public_place");
                    intent.putExtra("lat_source", view.getTag(R.id.tag_sourceitem_lat).toString());
                    intent.putExtra("lon_source", view.getTag(R.id.tag_sourceitem_lon).toString());
                    preferences.writeValue("from_city", (preferences.readValue("custom_city")));
                    preferences.writeValue("from_street", view.getTag(R.id.tag_sourceitem_name).toString());
                    // Runs after the new street is written, so a house or porch left from an
                    // earlier pickup address is not combined with the new place.
                    clearAddressFields("from");
                }else
                if(getIntent().getExtras().getString("act").equals("to")){
                    intent = new Intent(getApplicationContext(), Source.class);
                    preferences.writeValue("to_lat", view.getTag(R.id.tag_sourceitem_lat).toString());
                    preferences.writeValue("to_lon", view.getTag(R.id.tag_sourceitem_lon).toString());
                    // Stored as the string "true", the same form onItemClick writes with
                    // String.valueOf.
                    preferences.writeValue("public_place_to", "true");
                    preferences.writeValue("to_city", (preferences.readValue("custom_city")));
                    preferences.writeValue("to_street", view.getTag(R.id.tag_sourceitem_name).toString());
                    clearAddressFields("to");
                }
                startActivity(intent);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Threshold is more than two characters: "abc" (length 3) searches, while "ab" shows the
        // place buttons again and hides the status text. Every change above the threshold starts
        // another search.
        if(newText.length()>2){
            fragmentLayout.setVisibility(View.GONE);
            fragmentLayout2.setVisibility(View.VISIBLE);
            startSearch(newText);
        }else{
            fragmentLayout.setVisibility(View.VISIBLE);
            fragmentLayout2.setVisibility(View.GONE);
            falseStreetText.setVisibility(View.GONE);
        }
        // Returning false leaves further handling of the text change to the SearchView itself.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing; the search is driven only by text changes.
        return false;
    }

    @Override
    public void onBackPressed() {

        // In pickup mode, plain back is used only when "return_activity" is "main". Otherwise an
        // explicit MainActivity intent is passed to NavUtils.navigateUpTo.
        if(getIntent().getExtras().getString("act").equals("from")){

            // This extra may be absent, hence the null check before comparing.
            String returnScreen=getIntent().getExtras().getString("return_activity");
            if(returnScreen!=null && returnScreen.equals("main")) {
                super.onBackPressed();
            }else{
                NavUtils.navigateUpTo(this,
                        new Intent(getApplicationContext(), MainActivity.class));
            }
        }else if (getIntent().getExtras().getString("act").equals("to")) {
            // For a destination, back always leads up to Source, with a fade-in/slide-right
            // transition applied afterwards.
            NavUtils.navigateUpTo(this,
                    new Intent(getApplicationContext(),Source.class));
            this.overridePendingTransition(R.anim.fade_in, R.anim.right_out);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_source);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_search));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Used only for the single city lookup below.
        final CityDao cityDao = new CityDao(getApplicationContext());
        preferences = new OrderPrefs(getApplicationContext());
        fragmentLayout=findViewById(R.id.fragment_layout);
        fragmentLayout2=findViewById(R.id.fragment_layout2);
        streetList=findViewById(R.id.list_street);
        falseStreetText=findViewById(R.id.text_false_street);
        // The status line stays hidden until a search starts.
        falseStreetText.setVisibility(View.GONE);
        // Taps on search results go to onItemClick.
        streetList.setOnItemClickListener(this);

        airportsLayout=findViewById(R.id.layout_airports);
        stationsLayout=findViewById(R.id.layout_stations);
        busStationsLayout=findViewById(R.id.layout_busstations);
        riverHarborsLayout=findViewById(R.id.layout_riverharbors);

        // Assumes the stored city_id matches at least one city, since get(0) throws on an empty
        // result. The tertiary value is parsed as a JSON object keyed by transportTypes.
        ValueTriple city = cityDao.findCities("cityid", preferences.readValue("city_id")).get(0);

        JSONObject jsonObject;
        JSONArray jsonArray;

        for(final String transportType:transportTypes){
            try {
                // The tertiary JSON is parsed again for each type. A missing key throws
                // JSONException, which is treated like an empty array, so that section is hidden.
                jsonArray=new JSONObject(city.getTertiary()).getJSONArray(transportType);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray=null;
            }
            if (jsonArray==null || jsonArray.length() == 0) {

                // Hides the header, divider and container of the empty section.
                switch (transportType) {
                    case "airports":
                        findViewById(R.id.tv_airports).setVisibility(View.GONE);
                        findViewById(R.id.divider_airports).setVisibility(View.GONE);
                        airportsLayout.setVisibility(View.GONE);
                        break;
                    case "stations":
                        findViewById(R.id.tv_stations).setVisibility(View.GONE);
                        findViewById(R.id.divider_stations).setVisibility(View.GONE);
                        stationsLayout.setVisibility(View.GONE);
                        break;
                    case "busstations":
                        findViewById(R.id.tv_busstations).setVisibility(View.GONE);
                        findViewById(R.id.divider_busstations).setVisibility(View.GONE);
                        busStationsLayout.setVisibility(View.GONE);
                        break;
                    case "riverharbors":
                        findViewById(R.id.tv_riverharbors).setVisibility(View.GONE);
                        findViewById(R.id.divider_riverharbors).setVisibility(View.GONE);
                        riverHarborsLayout.setVisibility(View.GONE);
                        break;
                }

            } else {

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Each element is read as a string and parsed again, so a missing name,
                        // lat or lon throws and skips only that element.
                        jsonObject = new JSONObject(jsonArray.getString(i));
                        // Inflated without a parent; the switch below attaches it to the section
                        // matching its type.
                        final View item = getLayoutInflater().inflate(R.layout.item_source_find, null, false);
                        final Button itemButton = item.findViewById(R.id.item_source);
                        itemButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        itemButton.setText(jsonObject.getString("name"));
                        // Clearing the transformation method stops the Button theme from
                        // upper-casing the text, so names appear as stored. The same call is
                        // applied to the other buttons below.
                        itemButton.setTransformationMethod(null);
                        itemButton.setTag(R.id.tag_sourceitem_name, jsonObject.getString("name"));
                        itemButton.setTag(R.id.tag_sourceitem_lat, jsonObject.getString("lat"));
                        itemButton.setTag(R.id.tag_sourceitem_lon, jsonObject.getString("lon"));
                        // This tag holds the city id from preferences, not a city name.
                        itemButton.setTag(R.id.tag_source_city, preferences.readValue("city_id"));
                        itemButton.setTag(R.id.tag_sourceitem_type, transportType);

                        // 99 matches no case in the next switch, so a button with an unknown type
                        // gets no icon and is never added to any section.
                        int iconType = 99;
                        switch (transportType) {
                            case "airports":
                                iconType = 0;
                                break;
                            case "stations":
                                iconType = 1;
                                break;
                            case "busstations":
                                iconType = 2;
                                break;
                            case "riverharbors":
                                iconType = 3;
                                break;
                        }

                        switch (iconType) {
                            case 0: //airports
                                itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.airplan, 0, 0, 0);
                                airportsLayout.addView(item);
                                break;
                            case 1: //stations
                                itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.train, 0, 0, 0);
                                stationsLayout.addView(item);
                                break;
                            case 2: //bus stations
                                itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus, 0, 0, 0);
                                busStationsLayout.addView(item);
                                break;
                            case 3: //river harbors
                                itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ship, 0, 0, 0);
                                riverHarborsLayout.addView(item);
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // The default-destination and map buttons exist only for "to"; for any other act they are
        // hidden.
        if(!getIntent().getExtras().getString("act").equals("to")){
            findViewById(R.id.to_source_default).setVisibility(View.GONE);
            findViewById(R.id.map_source).setVisibility(View.GONE);
        }else {
            ((Button)findViewById(R.id.to_source_default)).setTransformationMethod(null);
        }

        ((Button)findViewById(R.id.to_source_search)).setTransformationMethod(null);
        // Opens the toolbar search field, the same as the search menu action.
        findViewById(R.id.to_source_search).setOnClickListener(new View.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(View v) {
                try {
                    MenuItemCompat.expandActionView(searchMenuItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((Button)findViewById(R.id.from_source)).setTransformationMethod(null);
        findViewById(R.id.from_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the saved-address list. It passes the current act and marks this screen as
                // the one to return to.
                Intent intent = new Intent(getApplicationContext(), AddressList.class);
                intent.putExtra("return_source", getIntent().getExtras().getString("act"));
                intent.putExtra("return_activity", "source");
                intent.putExtra("return", "");
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.map_source)).setTransformationMethod(null);
        findViewById(R.id.map_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.to_source_default)).setTransformationMethod(null);
        // Resets the destination. Unlike clearAddressFields it also blanks street, city and
        // coordinates, but it leaves "public_place_to" as it is.
        findViewById(R.id.to_source_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.writeValue("to_street", "");
                preferences.writeValue("to_city", "");
                preferences.writeValue("to_lat", "");
                preferences.writeValue("to_lon", "");
                preferences.writeValue("to_house", "");
                preferences.writeValue("to_housing", "");
                preferences.writeValue("to_building", "");
                preferences.writeValue("to_porch", "");
                preferences.writeValue("to_apart", "");
                Intent intent = new Intent(getApplicationContext(), Source.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.find_street, menu);
        // searchMenuItem is assigned inside this call. The item's action view must be the androidx
        // SearchView, or the cast fails.
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem=menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.text_hint_search));
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    // Called by the event bus when street search results are posted
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ItemListHolder event) {


        // Handler required for register in onStart. Results only reach the list while the activity
        // is started.
        final ArrayList<AddressDetails> items;

        items = event.getItems();

        // A non-empty result gets a fresh StreetAdapter; null or empty clears the list and shows
        // the "nothing found" text instead.
        if (items != null && items.size() > 0) {
            StreetAdapter adapter=new StreetAdapter(getApplicationContext(), "searchView");
            adapter.setStreets(items);
            streetList.setAdapter(adapter);
            falseStreetText.setVisibility(View.GONE);
        }else{
            streetList.setAdapter(null);
            falseStreetText.setText(getString(R.string.text_false_list_street));
            falseStreetText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the chosen result from tags on the row's street_item view, so every row must carry
     * city, street, house, type, lat and lon tags. Pickup always goes to DetailSource. A
     * destination of type "street" also goes to DetailSource, with act_from "false". Every other
     * case records the result in address history and "to_*" preferences and opens Source.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent=null;

        if(getIntent().getExtras().getString("act").equals("from")){

            intent = new Intent(this, DetailSource.class);
            intent.putExtra("source_city",view.findViewById(R.id.street_item).getTag(R.id.tag_source_city).toString());
            // Only the pickup branch passes the street through AddressNormalizer in its "google"
            // mode; the street branch below sends it raw.
            intent.putExtra("source_street",new AddressNormalizer().
                    normalize("google",view.findViewById(R.id.street_item).getTag(R.id.tag_source_street).toString()));
            intent.putExtra("source_house",view.findViewById(R.id.street_item).getTag(R.id.tag_source_house).toString());
            intent.putExtra("act",getIntent().getExtras().getString("act"));
            intent.putExtra("type_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_type).toString());
            intent.putExtra("lat_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_lat).toString());
            intent.putExtra("lon_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_lon).toString());
            intent.putExtra("act_from","true");

        }else
        if(getIntent().getExtras().getString("act").equals("to")
                && view.findViewById(R.id.street_item).getTag(R.id.tag_source_type).toString().
                equals("street")) {
            intent = new Intent(this, DetailSource.class);
            intent.putExtra("source_city",view.findViewById(R.id.street_item).getTag(R.id.tag_source_city).toString());
            intent.putExtra("source_street",view.findViewById(R.id.street_item).getTag(R.id.tag_source_street).toString());
            intent.putExtra("source_house",view.findViewById(R.id.street_item).getTag(R.id.tag_source_house).toString());
            intent.putExtra("act",getIntent().getExtras().getString("act"));
            intent.putExtra("type_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_type).toString());
            intent.putExtra("lat_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_lat).toString());
            intent.putExtra("lon_source",view.findViewById(R.id.street_item).getTag(R.id.tag_source_lon).toString());
            intent.putExtra("act_from","false");
        }else{

            intent = new Intent(this, Source.class);
            final AddressDao addressDao = new AddressDao(this);
            final AddressDetails address = new AddressDetails();
            String hash;

            try {
                // The key is the MD5 of city and street joined directly, without the house. For
                // example, city "A" with street "B" hashes the string "AB", so several houses on
                // one street share one key.
                hash= Md5Util.md5Hex(view.findViewById(R.id.street_item).getTag(R.id.tag_source_city).toString()+
                        view.findViewById(R.id.street_item).getTag(R.id.tag_source_street).toString());
                List<AddressDetails> items=addressDao.findAddresses("hash", hash);
                // A row is inserted only when none has this hash yet, and the hash is stored in
                // its note field so later lookups find it.
                if(items.size()==0) {
                    address.setStreet(view.findViewById(R.id.street_item).getTag(R.id.tag_source_city).toString());
                    address.setCity(view.findViewById(R.id.street_item).getTag(R.id.tag_source_street).toString());
                    address.setNote(hash);
                    address.setChecked("false");
                    address.setHouse(view.findViewById(R.id.street_item).getTag(R.id.tag_source_house).toString());
                    address.setRegion(view.findViewById(R.id.street_item).getTag(R.id.tag_source_type).toString());
                    address.setLat(view.findViewById(R.id.street_item).getTag(R.id.tag_source_lat).toString());
                    address.setLon(view.findViewById(R.id.street_item).getTag(R.id.tag_source_lon).toString());
                    addressDao.insertAddress(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Details and the place flag of an earlier destination don't stay with this one.
            clearAddressFields("to");
            // Writes "true" only when the type is exactly "public_place", and "false" for every
            // other type.
            preferences.writeValue("public_place_to", String.valueOf(view.findViewById(R.id.street_item).getTag(R.id.tag_source_type).toString().equals("public_place")));
            preferences.writeValue("to_city", view.findViewById(R.id.street_item).getTag(R.id.tag_source_city).toString());
            preferences.writeValue("to_street", view.findViewById(R.id.street_item).getTag(R.id.tag_source_street).toString());
            preferences.writeValue("to_house", view.findViewById(R.id.street_item).getTag(R.id.tag_source_house).toString());
            preferences.writeValue("to_lat", view.findViewById(R.id.street_item).getTag(R.id.tag_source_lat).toString());
            preferences.writeValue("to_lon",view.findViewById(R.id.street_item).getTag(R.id.tag_source_lon).toString());
        }

        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After expanding search or handling home, the call still falls through to the superclass.
        if (item.getItemId() == R.id.action_search) {
            try {
                MenuItemCompat.expandActionView(searchMenuItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart () {
        super.onStart();
        // Registering here and unregistering in onStop limits delivery to the visible activity;
        // results posted after onStop are not shown.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
