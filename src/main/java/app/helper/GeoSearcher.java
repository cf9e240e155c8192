/*
 * Looks up street and place suggestions from part of a name and publishes them on the EventBus as
 * a list of AddressDetails. searchStreets posts a findGeoObjects request for at most 10 results.
 * onResponse parses each result entry, whose address and location are JSON objects stored as
 * strings, and posts an ItemListHolder.
 */
package app.helper;

import android.content.Context;

import app.events.ItemListHolder;
import app.model.AddressDetails;
import app.network.ErrorDialogController;
import com.loopj.android.http.RequestParams;
import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoSearcher implements ErrorDialogController.ResultListener {
    public GeoSearcher() {
    }

    /**
     * Returns "" for a missing key, a null object or a value that reads as the text "null", so
     * callers never receive null.
     */
    private String getStringOrEmpty(JSONObject js, String key) {
        String s = "";
        try {
            s = js.getString(key);
        } catch (JSONException | NullPointerException ignored) {
        }
        if (s.equals("null"))
            s = "";
        return s;
    }

    public void searchStreets(Context context, String query) {
        ErrorDialogController http = new ErrorDialogController(this, context);
        String apiMethod = "findGeoObjects";
        RequestParams params = new RequestParams();
        try {
            params.put("maxLimit", "10");
            // The query is URL-encoded before being put into the params.
            params.put("streetPart", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        http.post(apiMethod, params);
    }

    @Override
    public void onResponse(JSONObject response, String tag) {
        // Responses carrying any other tag are ignored.
        if (response != null && tag.equals("findGeoObjects")) {

            ArrayList<AddressDetails> streetLookupResult = new ArrayList<>();
            // A parse error stops the loop, but the entries built so far are still posted. The
            // posted list may be empty.
            try {
                JSONArray jsonArray = response.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject address = new JSONObject(jsonArray.getString(i));
                    JSONObject details = new JSONObject(address.getString("address"));
                    AddressDetails obj = new AddressDetails();
                    // AddressDetails fields are reused here: street holds the decoded city, city
                    // holds the street or the place label.
                    obj.setStreet(URLDecoder.decode(details.getString("city"), "UTF-8"));
                    obj.setRegion(address.getString("type"));
                    // public_place entries get only the raw label. All other types get street and
                    // house from details.
                    if (obj.getRegion().equals("public_place"))
                        obj.setCity(getStringOrEmpty(address, "rawLabel"));
                    else {
                        obj.setCity(getStringOrEmpty(details, "street"));
                        obj.setHouse(getStringOrEmpty(details, "house"));
                    }
                    // location is itself a JSON string. When it is absent, lat and lon are left
                    // unset.
                    String loc = getStringOrEmpty(details, "location");
                    if (!loc.equals("")) {
                        JSONObject coordinates = new JSONObject(loc);
                        obj.setLat(getStringOrEmpty(coordinates, "lat"));
                        obj.setLon(getStringOrEmpty(coordinates, "lon"));
                    }
                    streetLookupResult.add(obj);
                }
            } catch (JSONException | NullPointerException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new ItemListHolder(streetLookupResult));
        }
    }
}
