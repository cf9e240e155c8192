/*
 * Builds the cost request for the current route and turns a reply into display text. requestCost
 * takes addresses, coordinates and tariff from a RouteDraft built from the context, adds two
 * values stored through OrderPrefs, URL-encodes the text fields and posts everything under
 * "callCost" through a new ErrorDialogController. formatCost frames the reply's "result" field
 * with the currency text from resources. The callback given to the constructor goes to every
 * controller that requestCost creates.
 */
package app.helper;

import android.content.Context;
import android.util.Log;

import com.syrelio.aist.R;

import app.model.RouteDraft;
import app.network.ErrorDialogController;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CostCalculator {
    private Context context;
    /**
     * Built once per calculator from the same context; it supplies the "tab_tariff_checkbox" and
     * "comment" values sent with each request.
     */
    private OrderPrefs prefs;
    private ErrorDialogController.ResultListener callback;

    public CostCalculator(ErrorDialogController.ResultListener callback, Context context) {
        this.callback = callback;
        this.context = context;
        this.prefs = new OrderPrefs(context);
    }

    /**
     * Returns the "result" field framed by spaces with the currency text, or "" when result is
     * missing or empty or the response is null. Example: {"result":350} gives " 350 " + currency +
     * " ", since getString turns the number into text.
     */
    public String formatCost(JSONObject response) {
        String json;
        try{
            json = response.getString("result");
        } catch (JSONException | NullPointerException ex) {
            ex.printStackTrace();
            json = "";
        }

        //parsing json object
        JSONObject json_object = new JSONObject();
        try {
            json_object = new JSONObject(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String valueString;
        try{
            valueString = response.getString("result");
        } catch (JSONException | NullPointerException ex) {
            ex.printStackTrace();
            valueString = "";
        }
        StringBuilder sb = new StringBuilder();
        // An empty result yields "" rather than a bare currency label.
        if (!valueString.isEmpty()) {
            sb.append(" ").append(valueString).append(" ").append(context.getResources().getString(R.string.text_cost_currency)).append(" ");
        }
        return sb.toString();
    }

    public void requestCost() {

        // Route fields come from a RouteDraft built from the context, not from a draft passed in
        // by the caller.
        RouteDraft rd = new RouteDraft(context);
        // A new controller per request, wired to the listener given to the constructor.
        ErrorDialogController dialogController = new ErrorDialogController(callback, context);
        RequestParams params = new RequestParams();

        try {
            // Text fields are URL-encoded before being put; URLEncoder turns spaces into + and
            // non-ASCII letters into %XX UTF-8 sequences.
            params.put("fromCity", URLEncoder.encode(rd.getFromCity(), "UTF-8"));
            params.put("fromStreet", URLEncoder.encode(rd.getFromStreet(), "UTF-8"));
            params.put("fromHouse", URLEncoder.encode(rd.getFromHouse(), "UTF-8"));
            params.put("fromHousing", URLEncoder.encode(rd.getFromHousing(), "UTF-8"));
            params.put("toCity", URLEncoder.encode(rd.getToCity(), "UTF-8"));
            params.put("toStreet", URLEncoder.encode(rd.getToStreet(), "UTF-8"));
            params.put("toHouse", URLEncoder.encode(rd.getToHouse(), "UTF-8"));
            params.put("toHousing", URLEncoder.encode(rd.getToHousing(), "UTF-8"));
            params.put("fromBuilding", URLEncoder.encode(rd.getFromBuilding(), "UTF-8"));
            params.put("toBuilding", URLEncoder.encode(rd.getToBuilding(), "UTF-8"));

            // Each coordinate is cut to its first 9 characters when longer, e.g. "48.4801234567"
            // becomes "48.480123". Coordinates are sent without URL encoding.
            if (rd.getFromLat().length() > 9)
                params.put("fromLat", rd.getFromLat().substring(0, 9));
            else
                params.put("fromLat", rd.getFromLat());
            if (rd.getFromLon().length() > 9)
                params.put("fromLon", rd.getFromLon().substring(0, 9));
            else
                params.put("fromLon", rd.getFromLon());
            if (rd.getToLat().length() > 9)
                params.put("toLat", rd.getToLat().substring(0, 9));
            else
                params.put("toLat", rd.getToLat());
            if (rd.getToLon().length() > 9)
                params.put("toLon", rd.getToLon().substring(0, 9));
            else
                params.put("toLon", rd.getToLon());
            params.put("carType", URLEncoder.encode(rd.getTabTariffRadio(), "UTF-8"));
            // The tariff id is put without encoding, as the coordinates are.
            params.put("tariffGroupId", rd.getTariffId());
            // readValue gives "" for a key never written, so these two params are sent empty
            // rather than left out; OrderPrefs.saveOrderState writes both keys.
            params.put("additional", URLEncoder.encode(prefs.readValue("tab_tariff_checkbox"), "UTF-8"));
            params.put("comment", URLEncoder.encode(prefs.readValue("comment"), "UTF-8"));

            Log.d("Logos", "Params" + params.toString());
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this catch only meets the
            // checked exception; the post below still runs with whatever params were already put.
            ex.printStackTrace();
        }
        // Sent under the name "callCost" through the controller built above.
        dialogController.post("callCost", params);
    }
}
