/*
 * Sends an order built from OrderPrefs to the createOrder API. Once the server answers, it stores
 * a local copy and clears the draft. sendOrder reads every address, contact and tariff field from
 * the prefs. onResponse records the server's result as the order id and always starts
 * SubmitOrderTask, which saves a RouteDraft to OrderStore only when that id looks like a success.
 * The raw response text is posted as a TextHolder in every case, and is empty when nothing came
 * back. The saved copy is read from the prefs again, so they must not change between sendOrder and
 * the response.
 */
package app.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.OrderStore;
import app.events.TextHolder;
import app.model.RouteDraft;
import app.network.ErrorDialogController;
import com.syrelio.aist.R;
import com.loopj.android.http.RequestParams;
import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitter implements ErrorDialogController.ResultListener {
    /**
     * "now" marks an immediate order; any other value is saved as a preorder.
     */
    private String orderType;
    private String orderResponse;
    private String orderId;
    private Context context;
    private OrderPrefs prefs;

    public OrderSubmitter(Context context, String orderType) {
        this.orderType = orderType;
        this.orderResponse = "";
        this.orderId = "";
        this.context = context;
        prefs = new OrderPrefs(context);
    }

    @Override
    public void onResponse(JSONObject response, String tag) {
        if (response != null) {
            // Only createOrder responses set orderId. Otherwise it stays "" and the task saves
            // nothing.
            if (tag.equals("createOrder")) {
                try {
                    orderResponse = response.toString();
                    orderId = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even for a null response, so onPostExecute always posts a TextHolder.
        new SubmitOrderTask().execute();
    }

    public void sendOrder() {
        ErrorDialogController http = new ErrorDialogController(this, context);
        String apiMethod = "createOrder";
        RequestParams params = new RequestParams();
        try {
            params.put("fromCity", URLEncoder.encode(prefs.readValue("from_city"), "UTF-8"));
            params.put("toCity", URLEncoder.encode(prefs.readValue("to_city"), "UTF-8"));
            params.put("fromStreet", URLEncoder.encode(prefs.readValue("from_street"), "UTF-8"));
            params.put("toStreet", URLEncoder.encode(prefs.readValue("to_street"), "UTF-8"));

            // without a separate housing, split it off the house number ("12/3", "12к3" or "12 3")
            if (prefs.readValue("from_housing").isEmpty()) {
                String house = prefs.readValue("from_house");
                try {
                    // The house is split on "/" first, then on a one-letter housing marker, then
                    // on a space, using the first split that yields two parts. "12A/3" gives house
                    // "12" (the digits of part one) and housing "A3" (the non-digits of part one
                    // plus part two). "12A" gives house "12" and housing "A". A null house skips
                    // both parameters.
                    String[] fromHouseHousing = house.split("\\/");
                    if (fromHouseHousing.length < 2) {
                        fromHouseHousing = house.split("\u043a");
                        if (fromHouseHousing.length < 2)
                            fromHouseHousing = house.split(" ");
                    }
                    params.put("fromHouse", URLEncoder.encode(fromHouseHousing[0].replaceAll("\\D+", ""), "UTF-8"));
                    params.put("fromHousing", URLEncoder.encode(fromHouseHousing.length > 1 ? fromHouseHousing[0].replaceAll("\\d+", "") + fromHouseHousing[1] : fromHouseHousing[0].replaceAll("\\d+", ""), "UTF-8"));
                } catch (NullPointerException ignored) {
                }
            } else {
                params.put("fromHouse", URLEncoder.encode(prefs.readValue("from_house"), "UTF-8"));
                params.put("fromHousing", URLEncoder.encode(prefs.readValue("from_housing"), "UTF-8"));
            }

            if (prefs.readValue("to_housing").isEmpty()) {
                String house = prefs.readValue("to_house");
                try {
                    // Uses the same split rules as the pickup address above.
                    String[] toHouseHousing = house.split("\\/");
                    if (toHouseHousing.length < 2) {
                        toHouseHousing = house.split("\u043a");
                        if (toHouseHousing.length < 2)
                            toHouseHousing = house.split(" ");
                    }
                    params.put("toHouse", URLEncoder.encode(toHouseHousing[0].replaceAll("\\D+", ""), "UTF-8"));
                    params.put("toHousing", URLEncoder.encode(toHouseHousing.length > 1 ? toHouseHousing[0].replaceAll("\\d+", "") + toHouseHousing[1] : toHouseHousing[0].replaceAll("\\d+", ""), "UTF-8"));
                } catch (NullPointerException ignored) {
                }
            } else {
                params.put("toHouse", URLEncoder.encode(prefs.readValue("to_house"), "UTF-8"));
                params.put("toHousing", URLEncoder.encode(prefs.readValue("to_housing"), "UTF-8"));
            }

            // priorTime is added only when this_date is non-empty.
            if (prefs.readValue("this_date").length() > 0)
                params.put("priorTime", URLEncoder.encode(prefs.readValue("this_date"), "UTF-8"));

            params.put("clientName", URLEncoder.encode(prefs.readValue("fio"), "UTF-8"));

            params.put("phone", prefs.readValue("phone"));

            params.put("toLat", URLEncoder.encode(prefs.readValue("to_lat"), "UTF-8"));
            params.put("toLon", URLEncoder.encode(prefs.readValue("to_lon"), "UTF-8"));
            params.put("fromLat", URLEncoder.encode(prefs.readValue("from_lat"), "UTF-8"));
            params.put("fromLon", URLEncoder.encode(prefs.readValue("from_lon"), "UTF-8"));
            params.put("fromBuilding", URLEncoder.encode(prefs.readValue("from_building"), "UTF-8"));
            params.put("toBuilding", URLEncoder.encode(prefs.readValue("to_building"), "UTF-8"));
            params.put("fromPorch", URLEncoder.encode(prefs.readValue("from_porch"), "UTF-8"));
            params.put("toPorch", URLEncoder.encode(prefs.readValue("to_porch"), "UTF-8"));

            params.put("customCarId", URLEncoder.encode(prefs.readValue("car_info_id"), "UTF-8"));

            params.put("carType", URLEncoder.encode(prefs.readValue("tab_tariff_radio"), "UTF-8"));
            params.put("tariffGroupId", prefs.readValue("tariff_id"));
            params.put("isMobile", "1");
            params.put("additional", URLEncoder.encode(prefs.readValue("tab_tariff_checkbox"), "UTF-8"));

            params.put("comment", URLEncoder.encode(prefs.readValue("comment"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        http.post(apiMethod, params);
        Log.d("Logos", "Params " + params.toString());
    }

    /**
     * Runs the database write on a background thread; onPostExecute then posts the event on the
     * main thread.
     */
    public class SubmitOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... aVoid) {
            // The order is stored and the prefs cleared only when orderId is not empty, not the
            // text "null" or "false", and contains neither "waitTime" nor a fixed error prefix.
            if (!orderId.isEmpty() && !orderId.equals("null") && !orderId.equals("false") && !orderId.contains("waitTime") && !orderId.contains("\u041e\u0448\u0438\u0431\u043a\u0430: ")) {
                Date time = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                RouteDraft order = new RouteDraft();
                OrderStore store = new OrderStore(context);
                order.setFromCity(prefs.readValue("from_city"));
                order.setToCity(prefs.readValue("to_city"));
                order.setFromStreet(prefs.readValue("from_street"));
                order.setToStreet(prefs.readValue("to_street"));
                order.setFromHouse(prefs.readValue("from_house"));
                order.setToHouse(prefs.readValue("to_house"));
                order.setFromHousing(prefs.readValue("from_housing"));
                order.setToHousing(prefs.readValue("to_housing"));
                order.setFromBuilding(prefs.readValue("from_building"));
                order.setToBuilding(prefs.readValue("to_building"));
                order.setFromPorch(prefs.readValue("from_porch"));
                order.setToPorch(prefs.readValue("to_porch"));
                order.setFromApart(prefs.readValue("from_apart"));
                order.setToApart(prefs.readValue("to_apart"));
                order.setFromLat(prefs.readValue("from_lat"));
                order.setFromLon(prefs.readValue("from_lon"));
                order.setToLat(prefs.readValue("to_lat"));
                order.setToLon(prefs.readValue("to_lon"));
                // The client name and phone are stored in the flag and note fields.
                order.setFlag(prefs.readValue("fio"));
                order.setNote(prefs.readValue("phone"));
                order.setTariffId(prefs.readValue("tariff_id"));
                order.setTabTariffRadio(prefs.readValue("tab_tariff_radio"));
                order.setAux5(prefs.readValue("tab_tariff_checkbox"));
                // aux10 records the local creation time as dd.MM.yyyy HH:mm, while aux11 keeps the
                // chosen date exactly as stored.
                order.setAux10(sdf.format(time));
                order.setAux11(prefs.readValue("this_date"));
                order.setMarker(orderId);
                order.setPublicPlace(prefs.readValue("public_place"));
                order.setPublicPlaceTo(prefs.readValue("public_place_to"));
                order.setStatus("new");
                order.setAux3(context.getResources().getString(R.string.text_order1));
                // Preorders get memo "true", a fixed aux3 label in place of the resource text, and
                // the stored Unix date.
                if (orderType.equals("now"))
                    order.setMemo("false");
                else {
                    order.setMemo("true");
                    order.setStatus("new");
                    order.setAux3("\u041f\u0440\u0435\u0434.\u0437\u0430\u043a\u0430\u0437");
                    order.setDateUnix(prefs.readValue("date_unix"));
                }
                order.setAux13("false");
                store.saveOrder(order);
                // Clearing runs after the save, so the draft is copied before it is wiped.
                prefs.clearOrderState();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            EventBus.getDefault().post(new TextHolder(orderResponse));
        }
    }
}
