/*
 * Converts addresses to coordinates and coordinates to address titles, and reports the results on
 * the EventBus instead of returning them. geocodeForward and geocodeReverse set the shared mode,
 * tag and coordinate fields, then send a GET through ErrorDialogController. onResponse reads mode
 * to pick a handler, so a response is parsed according to whichever request was started last.
 * Forward results go out as a CoordinatesEvent carrying the caller's tag; reverse results go out
 * as a ReverseGeocodeEvent carrying the stored lat and lon. Parse failures are swallowed and
 * produce no event.
 */
package app.helper;

import android.content.Context;
import android.util.Log;

import app.events.CoordinatesEvent;
import app.events.ReverseGeocodeEvent;
import app.network.ErrorDialogController;
import com.loopj.android.http.RequestParams;
import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoCoder implements ErrorDialogController.ResultListener {
    private String mode;
    private String tag;
    private double lat, lon;
    private ErrorDialogController http;

    public GeoCoder(Context context) {
        mode = "";
        lat = lon = 0.0;
        tag = "";
        http = new ErrorDialogController(this, context);
    }

    /**
     * Builds "house, street, city", appending building and housing to the house, each behind its
     * own one-letter marker, only when they are non-empty. For example, house "12", empty building
     * and housing, street "Main" and city "Town" give "12, Main, Town". geocodeForward passes
     * building before housing here, although its own signature lists housing first.
     */
    private String buildAddressQuery(String city, String street, String house, String building, String housing) {
        StringBuilder s = new StringBuilder();
        s.append(house);
        if (building != null && !building.isEmpty()) {
            s.append("\u0441");
            s.append(building);
        }
        if (housing != null && !housing.isEmpty()) {
            s.append("\u043a");
            s.append(housing);
        }
        s.append(", ").append(street).append(", ").append(city);
        return s.toString();
    }

    private void handleForwardResult(JSONObject address) throws JSONException {
        // pos holds longitude and latitude separated by a space, so index 1 is the latitude. For
        // example, "127.5 50.2" gives lat 50.2 and lon 127.5.
        String[] pos = address.getJSONObject("Point").getString("pos").split(" ");
        lat = Double.parseDouble(pos[1]);
        lon = Double.parseDouble(pos[0]);
        // If either coordinate is zero or negative, no event is posted.
        if (lat > 0 && lon > 0)
            EventBus.getDefault().post(new CoordinatesEvent(String.valueOf(lat), String.valueOf(lon), tag));
    }

    private void handleReverseResult(JSONObject address) throws JSONException {
        String houseNumber = "", hospital = "";
        // house_number is optional. When present, the title becomes, for example, "Road, 5";
        // otherwise it is just the road.
        try {
            houseNumber = ", " + address.getString("house_number");
        } catch (JSONException | NullPointerException | NumberFormatException ignored) {
        }
        String title = address.getString("road") + houseNumber;
        AddressNormalizer normalizer = new AddressNormalizer();
        title = normalizer.normalize("google", title);
        Log.d("Logos", "title " + title);
        String city = "", suburb = "";
        // The locality comes from village, then hamlet, each with its own prefix, and finally the
        // bare city. If city is also missing, the JSONException leaves this method and onResponse
        // drops the result.
        try {
            city = "c. " + address.getString("village");
        } catch (JSONException | NullPointerException | NumberFormatException ignored) {
            try {
                city = "\u0434\u0435\u0440. " + address.getString("hamlet");
            } catch (JSONException | NullPointerException | NumberFormatException ignored2) {
                city = address.getString("city");
            }
        }
        try {
            suburb = " (" + address.getString("suburb") + ")";
        } catch (JSONException | NullPointerException | NumberFormatException ignored) {
        }
        try {
            hospital = " - " + address.getString("hospital");
        } catch (JSONException | NullPointerException | NumberFormatException ignored) {
        }
        String subTitle = city + suburb + hospital;
        subTitle = new AddressNormalizer().normalize("google", subTitle);
        Log.d("Logos", "subTitle " + subTitle);

        // Two fixed full addresses are replaced with fixed titles. The comparison uses the
        // normalized strings.
        if ((subTitle + ", " + title).equals("\u0433. \u0410\u043c\u0443\u0440\u0441\u043a, \u043f\u0440. \u041c\u0438\u0440\u0430, 38\u0410"))
            title = "\u0422\u0420\u0426 \u041b\u0438\u043d\u043a\u043e\u0440 \u043f\u0440. \u041c\u0438\u0440\u0430, 36\u0410";
        if ((subTitle + ", " + title).equals("\u0433. \u0410\u043c\u0443\u0440\u0441\u043a, \u043f\u0440. \u041c\u0438\u0440\u0430, 40\u0410"))
            title = "\u0421\u0430\u0443\u043d\u0430 \u0423\u044e\u0442 \u043f\u0440. \u041c\u0438\u0440\u0430, 40\u0410";

        // An event is posted when either the title or the subtitle holds text other than the
        // literal "null".
        if (((title != null && !title.isEmpty() && !title.equals("null")) || (subTitle != null && !subTitle.isEmpty() && !subTitle.equals("null"))))
            EventBus.getDefault().post(new ReverseGeocodeEvent(title, subTitle, String.valueOf(lat), String.valueOf(lon)));
    }

    public void geocodeForward(String city, String street, String house, String housing, String building, String tag) {
        this.tag = tag;
        mode = "forward";
        String requestUrl = "http://geocode-maps.yandex.ru/1.x/";
        String cookie = "";
        RequestParams params = new RequestParams();
        params.put("format", "json");
        params.put("geocode", buildAddressQuery(city, street, house, building, housing));
        params.put("results", "1");
        http.sendGet(requestUrl, cookie, params);
    }

    @Override
    public void onResponse(JSONObject response, String tag) {
        // A null response is ignored. Both handlers need an "address" object in the payload.
        if (response != null) {
            JSONObject address;
            try {
                address = response.getJSONObject("address");
                Log.d("Logos", "address " + address);
                if (mode.equals("forward")) {
                    Log.d("Logos", "forward ");
                    handleForwardResult(address);
                } else {
                    Log.d("Logos", "Reverse GEOCODING");
                    handleReverseResult(address);
                }
            } catch (JSONException | NullPointerException | NumberFormatException ignored) {
            }
        }
    }

    public void geocodeReverse(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        mode = "reverse";
        String cookie = "";
        RequestParams params = new RequestParams();
        params.put("format", "json");
        // The geocode parameter lists lon before lat, while the URL sent below carries lat and lon
        // as separate query fields.
        params.put("geocode", lon + "," + lat);
        params.put("results", "1");
        String coordUrl = "&lat=" + lat + "&lon=" + lon;
        // Outside this box no request is sent, so no event follows, but lat and lon are still
        // stored in the fields.
        if (lat > 50.210990 && lon > 136.887610 && lat < 50.251820 && lon < 136.930850) // reverse lookup only inside this coordinate box
        {
            http.sendGet("http://geo-server.example:81/nominatim/reverse?format=json" + coordUrl + "&zoom=18&addressdetails=1", cookie, params);
        }
    }
}
