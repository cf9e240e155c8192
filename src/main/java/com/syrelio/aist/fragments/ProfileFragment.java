/*
 * Edits the user's profile: name, phone, city, map type and a GPS switch. onCreateView fills the
 * text fields from OrderPrefs, then wires the city spinner, the map spinner and the save button in
 * that order. Only after that does it assign the static sPrefs that backs the GPS switch. Choosing
 * a city stores its name, coordinates and id, and when the id changes it also stores the new
 * city's first tariff. Name and phone are written only when the save button's checks pass.
 */
package com.syrelio.aist.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.database.CityDao;
import app.database.TariffStore;
import app.helper.OrderPrefs;
import app.helper.PhoneFormatWatcher;
import app.model.ValueQuad;
import app.model.ValueTriple;

import com.syrelio.aist.R;
import com.syrelio.aist.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private OrderPrefs storage;
    private CityDao cityDB;
    /**
     * Index of the saved city in the spinner list; it keeps its earlier value, 0 at first, when no
     * city matches.
     */
    private int curArea;
    private Spinner maptype_spinner;
    /**
     * Static, and only assigned in onCreateView. isGpsOK and setGpsEnabled need that to have run
     * first.
     */
    public static SharedPreferences sPrefs;
    private EditText field_name, field_phone;
    private Spinner area_spinner;
    private Button btn_profile_save;
    private SwitchCompat gps_switch;

    /**
     * Needs storage and area_spinner assigned first; builds the list from CityDao, selects the
     * saved "custom_city" and stores each later choice.
     */
    private void initAreaSpinner() {
        // Get available cities
        cityDB = new CityDao(getActivity().getApplicationContext());
        List<ValueTriple> cities = cityDB.getCities();

        // Parse cities and set current city
        List<String> names = new ArrayList<String>();
        int i = 0;
        for (ValueTriple city : cities) {
            names.add(city.getPrimary());
            // If two cities share the saved name, the later one wins.
            if (storage.readValue("custom_city").equals(city.getPrimary())) {
                curArea = i;
            }
            i++;
        }

        ArrayAdapter<String> dataAdapterArea = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, names);
        dataAdapterArea.setDropDownViewResource(R.layout.spinner_item_dropdown);
        this.area_spinner.setAdapter(dataAdapterArea);
        this.area_spinner.setPrompt(getString(R.string.profile_city_prompt));

        // An empty "custom_city" selects the first city.
        if (storage.readValue("custom_city").length() > 0) {
            this.area_spinner.setSelection(curArea);
        } else {
            this.area_spinner.setSelection(0);
        }

        // With only one city there is nothing to choose, so the spinner is hidden.
        if (names.size() == 1) {
            this.area_spinner.setVisibility(View.GONE);
        }
        this.area_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                storage.writeValue("custom_city", area_spinner.getSelectedItem().toString());

                // The city is looked up again by its displayed name and the first hit is used, so
                // a name taken from getCities is expected to return at least one row.
                List<ValueTriple> cities = cityDB.findCities("name", area_spinner.getSelectedItem().toString());
                ValueTriple city = cities.get(0);

                try {
                    // The tertiary value holds JSON with "lat" and "lon" strings; on a parse error
                    // the error is printed and the old coordinates stay.
                    JSONObject city_data = new JSONObject(city.getTertiary());
                    storage.writeValue("custom_city_lat", city_data.getString("lat"));
                    storage.writeValue("custom_city_lon", city_data.getString("lon"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // City changed: switch to the first tariff of the new city
                if (!storage.readValue("city_id").equals(city.getSecondary())) {
                    // Any failure here, including a city with no tariffs, is printed and leaves
                    // "tariff_id" and "tab_tariff_radio" unchanged.
                    try {
                        TariffStore store = new TariffStore(getActivity().getApplicationContext());
                        List<ValueQuad> tariffs = store.findTariffs("cityid", city.getSecondary());
                        ValueQuad tariffmaster = tariffs.get(0);
                        storage.writeValue("tariff_id", tariffmaster.getSecondValue());
                        storage.writeValue("tab_tariff_radio", tariffmaster.getFirstValue());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Written after the comparison, so the check above sees the previous id.
                storage.writeValue("city_id", city.getSecondary());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * values and names are parallel by index: the spinner shows names[i] and stores values[i]. An
     * unknown saved type leaves position at 0.
     */
    private void initMapTypes() {
        // Spinner Map
        final String[] values = {"google"};

        int position = 0;
        String savedMapType = storage.readValue("mapType");
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(savedMapType)) {
                position = i;
            }
        }
        List<String> names = new ArrayList<String>();
        names.add(getResources().getString(R.string.profile_g_map));
        // With the one name added above, this check is always true and the spinner is hidden.
        if (names.size() == 1) {
            this.maptype_spinner.setVisibility(View.GONE);
        }

        ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, names);
        mapTypeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        this.maptype_spinner.setAdapter(mapTypeAdapter);
        this.maptype_spinner.setPrompt(getString(R.string.profile_map_prompt));
        this.maptype_spinner.setSelection(position);
        this.maptype_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                storage.writeValue("mapType", values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initBtnSave() {
        this.btn_profile_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Hiding the keyboard fails when nothing has focus, and that failure is
                    // ignored.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignore) {
                }

                boolean isOk = true;
                if (field_name.getText().toString().trim().isEmpty()) {
                    field_name.setError(getString(R.string.valid4));
                    isOk = false;
                }
                // The phone passes only with exactly 11 digits once non-digits are removed: "+1
                // (234) 567-89-01" leaves 12345678901, which passes.
                if (field_phone.getText().toString().trim().replaceAll("\\D+", "").length() != 11) {
                    field_phone.setError(getString(R.string.valid2));
                    isOk = false;
                }
                if (isOk) {
                    // save
                    storage.writeValue("fio", field_name.getText().toString().trim());
                    storage.writeValue("phone", field_phone.getText().toString().trim());
                    MainActivity.showBottomToast(getContext(), getResources().getString(R.string.profile_data_saved));
                }
            }
        });
    }

    private boolean isGpsOK() {
        // When the key was never written, GPS counts as on.
        return sPrefs.getBoolean("switchGps", true);
    }

    private void setGpsEnabled(boolean enabled) {
        sPrefs.edit().putBoolean("switchGps", enabled).apply();
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile, container, false);

        this.storage = new OrderPrefs(getActivity().getApplicationContext());
        this.field_phone = rootView.findViewById(R.id.field_phone);
        this.field_name = rootView.findViewById(R.id.field_name);
        String phone = storage.readValue("phone");
        if (!phone.isEmpty()) this.field_phone.setText(phone);
        String fio = storage.readValue("fio");
        if (!fio.isEmpty()) this.field_name.setText(fio);
        field_phone.addTextChangedListener(new PhoneFormatWatcher());
        // Spinner Area
        this.area_spinner = rootView.findViewById(R.id.area_spinner);
        initAreaSpinner();

        // Spinner Type map
        this.maptype_spinner = rootView.findViewById(R.id.map_spinner);
        initMapTypes();

        // Btn save
        this.btn_profile_save = rootView.findViewById(R.id.btn_profile_save);
        initBtnSave();

        // Assigned only after the init calls above, and before any GPS switch event can reach
        // isGpsOK or setGpsEnabled.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        gps_switch = rootView.findViewById(R.id.switchGps);
        // Restore the switch state from preferences
        if (sPrefs.getBoolean("switchGps", true)) gps_switch.setChecked(isGpsOK());
        gps_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written at once with apply().
                setGpsEnabled(isChecked);
            }
        });
        return rootView;
    }
}
