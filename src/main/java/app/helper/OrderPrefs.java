/*
 * Keeps order-form strings in a private SharedPreferences file, one key per field. The editor is
 * taken once in the constructor and reused, and writeValue commits after every put.
 * clearOrderState resets all order keys, saveOrderState copies a RouteDraft into them, and
 * readValue reads them back with "" for missing keys; CostCalculator reads "tab_tariff_checkbox"
 * and "comment" from here.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.RouteDraft;

public class OrderPrefs {
	private static final String prefsName = "b";
	private SharedPreferences prefs;
	/**
	 * Taken once and reused by every writeValue, so each put is committed before the next write
	 * starts.
	 */
	private SharedPreferences.Editor editor;
	
	public OrderPrefs(Context context) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public String readValue(String key) {
		// Missing keys read as "", never null.
		return prefs.getString(key, "");
	}
	
	
	public void writeValue(String key, String value) {
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk before writeValue returns; a null
		// value removes the key, which readValue then reports as "".
		editor.commit();
	}
	
	
	public void clearOrderState() {

		writeValue("this_order_id", "");
		writeValue("order_id", "");
		// car_info_id resets to "0", not to "".
		writeValue("car_info_id", "0");
		writeValue("from_city", "");
		writeValue("from_street", "");
		writeValue("from_house", "");
		writeValue("from_lat", "");
		writeValue("from_lon", "");
		writeValue("to_lat", "");
		writeValue("to_lon", "");
		writeValue("to_city", "");
		writeValue("to_street", "");
		writeValue("to_house", "");
		writeValue("car_info", "");
		writeValue("car_info_color", "");
		writeValue("car_info_number", "");
		writeValue("date", "");
		writeValue("this_date", "");
		writeValue("from_housing", "");
		writeValue("to_housing", "");
		writeValue("from_building", "");
		writeValue("to_building", "");
		writeValue("from_porch", "");
		writeValue("to_porch", "");
		writeValue("from_apart", "");
		writeValue("to_apart", "");
		writeValue("tab_tariff_radio", "");
		// tariff_id resets to the four-character text "null", so readValue returns that text
		// rather than an empty string.
		writeValue("tariff_id", "null");
		writeValue("tab_tariff_checkbox", "");
		writeValue("date_unix", "");
		writeValue("comment", "");

	}


    public void saveOrderState(RouteDraft rd) {

        // Ids, car info and date keys are blanked rather than taken from the draft; only route,
        // tariff and comment fields are copied.
        writeValue("this_order_id", "");
        writeValue("order_id", "");
        writeValue("car_info_id", "0");
        writeValue("from_city", rd.getFromCity());
        writeValue("from_street", rd.getFromStreet());
        writeValue("from_house", rd.getFromHouse());
        writeValue("from_lat", rd.getFromLat());
        writeValue("from_lon", rd.getFromLon());
        writeValue("to_lat", rd.getToLat());
        writeValue("to_lon", rd.getToLon());
        writeValue("to_city", rd.getToCity());
        writeValue("to_street", rd.getToStreet());
        writeValue("to_house", rd.getToHouse());
        writeValue("car_info", "");
        writeValue("car_info_color", "");
        writeValue("car_info_number", "");
        writeValue("date", "");
        writeValue("this_date", "");
        writeValue("from_housing", rd.getFromHousing());
        writeValue("to_housing", rd.getToHousing());
        writeValue("from_building", rd.getFromBuilding());
        writeValue("to_building", rd.getToBuilding());
        writeValue("from_porch", rd.getFromPorch());
        writeValue("to_porch", rd.getToPorch());
        writeValue("from_apart", rd.getFromApart());
        writeValue("to_apart", rd.getToApart());
        writeValue("tab_tariff_radio", rd.getTabTariffRadio());
        writeValue("tariff_id", rd.getTariffId());
        // tab_tariff_checkbox comes from getAux5 and comment from getLabel, the same getters
        // OrderStore.saveOrder writes to dop and comment; CostCalculator sends both keys.
        writeValue("tab_tariff_checkbox", rd.getAux5());
        writeValue("comment", rd.getLabel());

    }

	
}
