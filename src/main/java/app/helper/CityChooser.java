/*
 * Keeps the selected city and its default tariff in OrderPrefs, choosing from a city list that is
 * loaded once in the constructor. Selecting a city writes its name, id, coordinates and first
 * tariff to the prefs, then posts a CityChangeEvent so listeners can re-read them.
 * checkSelectedCity falls back to the first city when the stored city_id matches no entry.
 */
package app.helper;

import android.content.Context;

import app.database.CityDao;
import app.database.TariffStore;
import app.events.CityChangeEvent;
import app.model.ValueQuad;
import app.model.ValueTriple;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CityChooser {
    private OrderPrefs prefs;
    private List<ValueTriple> cities;
    private TariffStore tariffRepo;

    public CityChooser(Context context) {
        prefs = new OrderPrefs(context);
        cities = new CityDao(context).getCities();
        tariffRepo = new TariffStore(context);
    }

    public void checkSelectedCity() {
        boolean isValid = false;
        for (ValueTriple city : cities) {
            // The stored city id is compared with each entry's secondary value. The loop keeps
            // going after a match, so it only learns whether any entry matches.
            if (city.getSecondary().equals(prefs.readValue("city_id")))
                isValid = true;
        }
        if (!isValid) {
            selectCity(0);
        } else
            EventBus.getDefault().post(new CityChangeEvent());
    }

    public List<ValueTriple> getCities() {
        return cities;
    }

    public void useDefaultCity() {
        selectCity(0);
    }

    public void selectCity(int id) {
        prefs.writeValue("custom_city", cities.get(id).getPrimary());
        try {
            // The tertiary value is a JSON object with string fields id, lat and lon. If parsing
            // fails, the remaining writes are skipped, but the name written above stays and the
            // event below is still posted.
            JSONObject json = new JSONObject(cities.get(id).getTertiary());
            prefs.writeValue("city_id", json.getString("id"));
            prefs.writeValue("custom_city_lat", json.getString("lat"));
            prefs.writeValue("custom_city_lon", json.getString("lon"));
            List<ValueQuad> list = new ArrayList<ValueQuad>(tariffRepo.findTariffs("cityid", json.getString("id")));
            // The first tariff found for the city becomes the default. An empty tariff list throws
            // IndexOutOfBoundsException, which this catch does not handle.
            prefs.writeValue("tariff_id", list.get(0).getSecondValue());
            prefs.writeValue("tab_tariff_radio", list.get(0).getFirstValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new CityChangeEvent());
    }
}
