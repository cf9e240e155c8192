/*
 * Lets the user pick an address from street suggestions, add house details and store it once in
 * the local address database. Typing three or more characters filters the adapter and starts a
 * street search. Suggestion lists posted on the EventBus as ItemListHolder reach onEvent, which
 * fills the adapter and opens the dropdown. Picking a suggestion copies its view tags into
 * addressModel and enables the add button, and any later edit hides the details and disables it
 * again. Adding reads the house fields, inserts the address unless its hash already exists, then
 * goes back.
 */
package com.syrelio.aist.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.syrelio.aist.R;

import java.util.ArrayList;
import java.util.List;

import app.database.AddressDao;
import app.events.ItemListHolder;
import app.helper.GeoSearcher;
import app.helper.Md5Util;
import app.model.AddressDetails;
import app.ui.adapter.StreetAdapter;

public class AddAddressFragment extends Fragment {

    private View rootView;
    private AutoCompleteTextView addressInput;
    private StreetAdapter autoCompleteAdapter;
    private TextView errorText;

    private LinearLayout houseLayout;
    private LinearLayout porchLayout;
    private TextView addressTitle;
    private EditText houseField;
    private EditText housingField;
    private EditText buildingField;
    private EditText porchField;
    private Button addButton;

    private AddressDao database;
    /**
     * One model instance per view, filled in place by fillAddressFromTag and readHouseFields and
     * then inserted by saveAddress.
     */
    private AddressDetails addressModel;

    private InputMethodManager inputMethodManager;

    /**
     * Copies six tags from the street_item child of the clicked row into addressModel. Each tag
     * must be set, since a missing one makes toString throw NullPointerException. The region read
     * here decides in onItemClick whether the house and porch rows are shown.
     */
    private void fillAddressFromTag(View parent) {
        View stView = parent.findViewById(R.id.street_item);
        addressModel.setStreet(stView.getTag(R.id.tag_source_city).toString().trim());
        addressModel.setCity(stView.getTag(R.id.tag_source_street).toString().trim());
        addressModel.setHouse(stView.getTag(R.id.tag_source_house).toString().trim());
        addressModel.setRegion(stView.getTag(R.id.tag_source_type).toString().trim());
        addressModel.setLat(stView.getTag(R.id.tag_source_lat).toString().trim());
        addressModel.setLon(stView.getTag(R.id.tag_source_lon).toString().trim());
    }

    private void setupListeners() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.search_my_address));

        addressInput.requestFocus();
        // Dropdown filtering starts at three characters, matching the length check in
        // afterTextChanged.
        addressInput.setThreshold(3);

        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters whatever list the adapter holds now; onEvent replaces that list when a
                // result is posted.
                autoCompleteAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit discards the visible pick and disables adding until a suggestion is
                // chosen again.
                addressTitle.setVisibility(View.GONE);
                houseLayout.setVisibility(View.GONE);
                porchLayout.setVisibility(View.GONE);
                addButton.setEnabled(false);
                // Example: typing "Len" (3 chars) starts a search and "Le" does not. Each further
                // keystroke starts another search.
                if (s.length() > 2) {
                    new GeoSearcher().searchStreets(getActivity().getApplicationContext(), s.toString());
                }
            }
        });

        addressInput.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        fillAddressFromTag(view);

                        // A hidden house field still carries the suggestion's house to the save.
                        houseField.setText(addressModel.getHouse());
                        // getRegion() must be non-null here. For "public_place" the house and
                        // porch rows stay hidden, yet their fields are still read on add.
                        if (!addressModel.getRegion().equals("public_place")) {
                            houseLayout.setVisibility(View.VISIBLE);
                            porchLayout.setVisibility(View.VISIBLE);
                        }

                        addButton.setEnabled(true);
                        String fullAddresString = addressModel.getStreet() + ", " + addressModel.getCity();
                        addressTitle.setVisibility(View.VISIBLE);
                        addressTitle.setText(fullAddresString);
                        // After a pick the input is hidden and the keyboard closed, leaving only
                        // the chosen address and the detail rows on screen.
                        addressInput.setVisibility(View.GONE);
                        inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
                    }
                });

        addButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order matters: fields are read before saveAddress hashes them, and back
                        // navigation runs after the insert attempt whether it succeeded or not.
                        readHouseFields();
                        saveAddress();
                        getActivity().onBackPressed();
                    }
                });
    }

    public static AddAddressFragment newInstance() {
        AddAddressFragment fragment = new AddAddressFragment();
        return fragment;
    }


    /**
     * Deduplicates by an MD5 of seven address fields. When findAddresses returns any row for that
     * hash, nothing is inserted. Otherwise the hash is stored in the note field and the address is
     * inserted as unchecked. Both database errors are swallowed, so a failed lookup leaves the
     * empty list and still leads to an insert, and a failed insert goes unnoticed.
     */
    private void saveAddress() {

        // The fields are joined with "|", so house "1" + housing "23" hashes apart from house
        // "12" + housing "3".
        String addrHash = Md5Util.md5Hex(
                addressModel.getStreet() + "|" +
                        addressModel.getCity() + "|" +
                        addressModel.getHouse() + "|" +
                        addressModel.getHousing() + "|" +
                        addressModel.getBuilding() + "|" +
                        addressModel.getPorch() + "|" +
                        addressModel.getApart()
        );

        List<AddressDetails> existAddresses = new ArrayList<>();
        try {
            existAddresses = database.findAddresses("hash", addrHash);
        } catch (Exception e) {
        }

        if (existAddresses.isEmpty()) {
            addressModel.setNote(addrHash);
            addressModel.setChecked("false");
            try {
                database.insertAddress(addressModel);
            } catch (Exception e) {
            }
        }
    }

    private void readHouseFields() {
        addressModel.setHouse(houseField.getText().toString());
        addressModel.setHousing(housingField.getText().toString());
        addressModel.setBuilding(buildingField.getText().toString());
        addressModel.setPorch(porchField.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the keyboard open each time the fragment resumes so the street input can be typed
        // into at once; onPause hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and removal in onStop must stay paired on the same object.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_addr_adding, container, false);

        addressInput = (AutoCompleteTextView) rootView.findViewById(R.id.autotv_addr);
        errorText = (TextView) rootView.findViewById(R.id.tv_error);
        houseLayout = (LinearLayout) rootView.findViewById(R.id.llayout_house);
        porchLayout = (LinearLayout) rootView.findViewById(R.id.llayout_porch);
        LinearLayout apartLayout = (LinearLayout) rootView.findViewById(R.id.llayout_apart);
        addressTitle = (TextView) rootView.findViewById(R.id.addr_title);
        houseField = (EditText) rootView.findViewById(R.id.addr_house);
        housingField = (EditText) rootView.findViewById(R.id.addr_housing);
        buildingField = (EditText) rootView.findViewById(R.id.addr_building);
        porchField = (EditText) rootView.findViewById(R.id.addr_porch);
        EditText apartField = (EditText) rootView.findViewById(R.id.addr_apart);
        addButton = (Button) rootView.findViewById(R.id.btn_add_addr);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        autoCompleteAdapter = new StreetAdapter(getContext(), "autoComplete");
        addressInput.setAdapter(autoCompleteAdapter);

        addressModel = new AddressDetails();
        database = new AddressDao(getActivity().getApplicationContext());

        setupListeners();

        return rootView;
    }

    /**
     * Receives an ItemListHolder only while registered, between onStart and onStop. A null or
     * empty list only shows the error text and leaves the previous suggestions in the adapter.
     */
    @Subscribe
    public void onEvent(ItemListHolder event) {
        ArrayList<AddressDetails> addrList = event.getItems();
        if (addrList != null && addrList.size() > 0) {
            autoCompleteAdapter.setStreets(addrList);
            addressInput.showDropDown();
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        super.onPause();
    }
}
