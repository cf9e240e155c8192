/*
 * Shows the order confirmation screen with pickup, destination, pickup time, tariff and a cost
 * estimate, and starts sending the order. Nearly all order state lives in OrderPrefs keys rather
 * than fields, and the handlers below read and write those keys. On resume it fills the tariff,
 * geocodes any address that lacks coordinates and requests a cost. CostCalculator and
 * ErrorDialogController report back through onResponse, told apart by action. Confirming posts a
 * needSendSms request whose reply leads to ConfirmOrder, ReserveOrder or TrackingOrder. EventBus
 * is registered only between onStart and onStop, so coordinate and picker events reach this screen
 * only while it is started.
 */
package com.syrelio.aist.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.transition.TransitionManager;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.syrelio.aist.R;
import com.syrelio.aist.fragments.DateTimePickerFragment;

import com.loopj.android.http.RequestParams;
import app.database.TariffStore;
import app.events.BooleanHolder;
import app.events.CoordinatesEvent;
import app.helper.CostCalculator;
import app.helper.GeoCoder;
import app.helper.OrderPrefs;
import app.model.ValueQuad;
import app.network.ErrorDialogController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Экран подтверждения заказа: маршрут, время подачи, тариф, стоимость.
 * Расчёт цены — {@code CostCalculator}.
 */
public class Source extends AppCompatActivity implements ErrorDialogController.ResultListener {

    /**
     * Set while a needSendSms request is in flight, so a second tap shows a toast instead of
     * posting again. It is cleared at the end of callOrderResponse.
     */
    private boolean	smsSending;
    private TariffStore tariffSql;
    private TextView fromSourceText, toSourceText, timeSourceText, tariffSourceText;
    private CostCalculator cost;
    private ErrorDialogController requestSender;
    private DialogFragment timeDialog;
    /**
     * True from showing the picker until a BooleanHolder event arrives, so the same DialogFragment
     * instance is not shown twice.
     */
    private boolean timeDialogShown;
    private CircularProgressButton confirmSourceButton;

    /**
     * Key-value store for the order's state, read and written here and reset by SplashScreen.
     */
    private OrderPrefs myPrefs;

    /**
     * Shows the formatted cost in the bottom sheet. An empty string from formatCost, or a null
     * calculator, leaves both cost views hidden as checkLoaded set them.
     */
    private void fillAnalyzeInfo(JSONObject response){

        findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);

        String costText = "";
        if (cost != null) {
            costText = cost.formatCost(response);
        }

        if (!costText.isEmpty()) {
            ((TextView) findViewById(R.id.text_analyze_cost_info)).setText(costText);

            LinearLayout bottomSheet = findViewById(R.id.bottom_sheet_cost);
            TextView tv = findViewById(R.id.text_analyze_cost2);
            TextView tvInfo = findViewById(R.id.text_analyze_cost_info);

            // Must run before the visibility changes, so the sheet animates the views appearing
            // instead of snapping to the new layout.
            TransitionManager.beginDelayedTransition(bottomSheet);
            tv.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the route labels from prefs. An empty destination street is first replaced with a
     * fixed placeholder text and saved, so later checks that require a non-empty to_street treat
     * the destination as set.
     */
    @SuppressLint("SetTextI18n")
    private void sourceInitial(){

        fromSourceText.setText(myPrefs.readValue("from_street") + " " +
                myPrefs.readValue("from_house"));

        if (myPrefs.readValue("to_street").length() < 1){
            myPrefs.writeValue("to_street", "По указанию");
        }


        if (myPrefs.readValue("to_street").length() > 0){
            toSourceText.setText(myPrefs.readValue("to_street") + " " +
                    myPrefs.readValue("to_house"));
        }else{
            toSourceText.setText(getString(R.string.text_btn_to_default));
        }

        // Starts at the default text; timeUpdate, called next in onCreate, overwrites it when a
        // date was chosen.
        timeSourceText.setText(getString(R.string.text_btn_time_default));
    }

    /**
     * Routes on the result field of the needSendSms reply. A result of 1 opens ConfirmOrder. A
     * result of 0 with a chosen this_date opens ReserveOrder if isOrderTimeAllowed still passes;
     * without a chosen date it opens TrackingOrder. Any other result only clears smsSending. A
     * missing field or a null response throws into the catch, which resets the button and shows
     * the error dialog.
     */
    private void callOrderResponse(JSONObject response){
        try {
            if (response.getInt("result") == 1) {
                Intent userAct = new Intent(getApplicationContext(), ConfirmOrder.class);
                startActivity(userAct);
            } else if (response.getInt("result") == 0) {

                if (myPrefs.readValue("this_date").length() > 0) {

                    boolean timeAllow = isOrderTimeAllowed();

                    if (timeAllow) {
                        Intent senderAct = new Intent(getApplicationContext(), ReserveOrder.class);

                        String v = "";

                        senderAct.putExtra("order_id", v);

                        myPrefs.writeValue("this_order_id", v);

                        startActivity(senderAct);

                    } else {
                        MainActivity.showBottomToast(this, getResources().getString(R.string.text_info_timeorder_min));
                        confirmSourceButton.revertAnimation();
                    }

                } else {
                    Intent senderAct = new Intent(getApplicationContext(), TrackingOrder.class);
                    senderAct.putExtra("order_id", "");
                    senderAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    myPrefs.writeValue("this_order_id", "");
                    startActivity(senderAct);
                }
            }

        } catch (JSONException | NullPointerException e1){
            e1.printStackTrace();
            confirmSourceButton.revertAnimation();
            requestSender.showErrorDialog();
        }

        // Reached on every path, including the error path, so the next confirm tap can post again.
        smsSending = false;
    }

    /**
     * Allows a scheduled order only if date_unix, moved back by the zone offset and a 9-minute
     * margin, is still after now. Example: raw offset +3h with no daylight time gives minutes =
     * 180, so sourceTime = date_unix − 10,800,000 − 540,000 ms. The order passes only if that is
     * later than the current epoch milliseconds.
     */
    public boolean isOrderTimeAllowed(){
        TimeZone timeZone = TimeZone.getDefault();
        int minutes;
        // Daylight time is judged at the stored instant shifted by the raw offset, so the DST
        // saving is added only when the chosen time falls in daylight time.
        if(timeZone.inDaylightTime(new Date(Long.valueOf(myPrefs.readValue("date_unix")) - timeZone.getRawOffset()))){
            minutes = (timeZone.getRawOffset() + timeZone.getDSTSavings()) / (60 * 1000);
        }else{
            minutes = (timeZone.getRawOffset()) / (60 * 1000);
        }

        boolean timeAllow = false;

        // An immediate order, with no this_date, returns true here.
        if (myPrefs.readValue("this_date").isEmpty()) return true;

        long sourceTime = Long.valueOf(myPrefs.readValue("date_unix")) - minutes * 60000 - 9 * 60 * 1000;

        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTime().getTime();

        // A time exactly equal to now counts as too late.
        if (!(sourceTime <= currentTime)) {
            timeAllow = true;
        }

        return timeAllow;
    }

    /**
     * Hides the cost views and starts geocoding for any end that lacks coordinates. A cost is
     * requested at once only when both ends already have a street and a latitude. Otherwise the
     * CoordinatesEvent handler requests it once both latitudes are written.
     */
    private void checkLoaded(){
        if (myPrefs.readValue("from_street").length() <= 0 || myPrefs.readValue("to_street").length() <= 0){
            findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);
        }

        findViewById(R.id.text_analyze_cost2).setVisibility(View.GONE);
        findViewById(R.id.text_analyze_cost_info).setVisibility(View.GONE);

        setCoordinates();

        if (myPrefs.readValue("from_street").length() > 0 &&
                myPrefs.readValue("from_lat").length() > 0 &&
                myPrefs.readValue("to_street").length() > 0 &&
                myPrefs.readValue("to_lat").length() > 0){

            cost.requestCost();


        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no network, and that counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Обновление блока времени подачи: без выбранной даты — время через 10 минут и строка по умолчанию;
     * с выбранной датой — день, месяц и время вместе с текстом {@code text_btn_time_v}.
     */

    private void timeUpdate(){
        // With no chosen date, date is reset to now plus 10 minutes in dd.MM.yyyy HH:mm form, so
        // it tracks an immediate pickup.
        if (myPrefs.readValue("this_date").length() == 0){
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            Calendar calW = Calendar.getInstance();
            calW.add(Calendar.MINUTE, 10);
            myPrefs.writeValue("date", dateFormatter.format(calW.getTime()));
            timeSourceText.setText(getString(R.string.text_btn_time_default));
        }

        if (myPrefs.readValue("this_date").length() > 0 &&
                myPrefs.readValue("date").length() > 0){
            // Expects date in dd.MM.yyyy HH:mm form. DD.MM.YYYY HH:mm splits into the
            // day-month-year part and the time, giving DD.MM, then the text_btn_time_v word, then
            // HH:mm. A value without a space or without two dots throws
            // ArrayIndexOutOfBoundsException.
            String[] partsDate = myPrefs.readValue("date").split(" ");
            String[] partsDate2 = partsDate[0].split("\\.");

            String orderText = partsDate2[0] + "." + partsDate2[1] + " "
                    + getString(R.string.text_btn_time_v) + " " + partsDate[1];

            timeSourceText.setText(orderText);

        }
    }

    /**
     * Checks the network, then that a pickup street, a name (fio) and a phone are stored. A
     * missing name or phone opens ConfirmOrder with the button still animating; onResume reverts
     * it on return. With everything present it posts needSendSms with the phone and disables the
     * button until onResponse handles the reply.
     */
    public void confirmSourceClick(View view) {

        if (isNetworkAvailable()) {

            confirmSourceButton.startAnimation();

            boolean fromValid   = myPrefs.readValue("from_street").length() > 0;
            boolean toValid     = myPrefs.readValue("to_street").length() > 0;
            boolean nameValid = myPrefs.readValue("fio").length() > 0;
            boolean phoneValid = myPrefs.readValue("phone").length() > 0;

            if (fromValid) {
                if (nameValid && phoneValid) {
                    if (!smsSending) {
                        confirmSourceButton.setClickable(false);
                        smsSending = true;
                        RequestParams params = new RequestParams("phone", myPrefs.readValue("phone"));
                        requestSender.post("needSendSms", params);
                    }else {
                        MainActivity.showBottomToast(this, getResources().getString(R.string.text_analyze_phone));
                    }
                } else if (!nameValid) {
                    Intent senderAct = new Intent(getApplicationContext(), ConfirmOrder.class);
                    startActivity(senderAct);
                } else if (!phoneValid) {
                    Intent senderAct = new Intent(getApplicationContext(), ConfirmOrder.class);
                    startActivity(senderAct);
                }
            } else {
                MainActivity.showBottomToast(this, getResources().getString(R.string.valid1));
                confirmSourceButton.revertAnimation();
            }

        } else {
            MainActivity.showBottomToast(this, getResources().getString(R.string.text_internet_access));
            confirmSourceButton.revertAnimation();
        }
    }

    /**
     * Single callback for both requests, told apart by action. callCost fills the estimate;
     * needSendSms re-enables the button and routes the order. A null response is ignored, leaving
     * smsSending and the button as they were.
     */
    @Override
    public void onResponse(JSONObject response, String action) {
        if (response != null) {
            switch (action) {
                case "callCost":
                    fillAnalyzeInfo(response);
                    break;
                case "needSendSms":
                    confirmSourceButton.setClickable(true);
                    callOrderResponse(response);
                    break;
            }
        }
    }

    public void fromSourceClick(View view) {
        onBackPressed();
    }

    /**
     * Only request code 0 with RESULT_OK reloads the tariff label here; onResume reloads it as
     * well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                tariffInitial();
            }
        }
    }

    /**
     * Back, the toolbar home button and the pickup label all lead to DetailSource in its from
     * mode, carrying the stored pickup address parts. Coordinates go along only when the pickup is
     * marked as a public place.
     */
    @Override
    public void onBackPressed() {
        Intent senderAct = new Intent(getApplicationContext(), DetailSource.class);

        senderAct.putExtra("source_city", myPrefs.readValue("from_city"));
        senderAct.putExtra("source_street", myPrefs.readValue("from_street"));
        senderAct.putExtra("source_housing", myPrefs.readValue("from_housing"));
        senderAct.putExtra("source_building", myPrefs.readValue("from_building"));
        senderAct.putExtra("source_porch", myPrefs.readValue("from_porch"));
        senderAct.putExtra("source_apart", myPrefs.readValue("from_apart"));
        senderAct.putExtra("act", "from");
        senderAct.putExtra("act_from", "false");
        senderAct.putExtra("source_house", myPrefs.readValue("from_house"));

        if (myPrefs.readValue("public_place").equals("true")) {

            senderAct.putExtra("type_source", "public_place");
            senderAct.putExtra("lat_source", myPrefs.readValue("from_lat"));
            senderAct.putExtra("lon_source", myPrefs.readValue("from_lon"));
        } else {
            senderAct.putExtra("type_source", "street");
        }

        senderAct.putExtra("back", "main");

        startActivity(senderAct);
        overridePendingTransition(R.anim.fade_in, R.anim.right_out);
    }

    /**
     * With no saved tariff name, takes the first tariff for the stored city_id and saves its id
     * and name, so later calls show it directly. An empty result or any store failure is caught
     * and leaves the default label.
     */
    private void tariffInitial(){
        if (myPrefs.readValue("tab_tariff_radio").isEmpty()) {
            tariffSourceText.setText(getString(R.string.text_btn_tariff_default));
            try {
                List<ValueQuad> valueFds = tariffSql.findTariffs("cityid", myPrefs.readValue("city_id"));
                String idTarif = valueFds.get(0).getSecondValue();

                myPrefs.writeValue("tariff_id", idTarif);
                tariffSourceText.setText(valueFds.get(0).getFirstValue());
                myPrefs.writeValue("tab_tariff_radio", valueFds.get(0).getFirstValue());

            } catch (Exception e){
                e.printStackTrace();
            }

        } else {
            tariffSourceText.setText(myPrefs.readValue("tab_tariff_radio"));
        }
    }

    /**
     * Builds the helpers before the views that depend on prefs. With no pickup street it opens
     * MainActivity and finishes. finish() does not return, so the rest of onCreate still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.source);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_your_order));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cost = new CostCalculator(this, this);
        requestSender = new ErrorDialogController(this, this);
        timeDialog = DateTimePickerFragment.newInstance();
        smsSending	 = false;

        tariffSql = new TariffStore(getApplicationContext());

        myPrefs = new OrderPrefs(getApplicationContext());

        if (myPrefs.readValue("from_street").isEmpty()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }

        confirmSourceButton = (CircularProgressButton) findViewById(R.id.btn_source_confirm);
        fromSourceText = (TextView) findViewById(R.id.from_source_text);
        toSourceText = (TextView) findViewById(R.id.to_source_text);
        timeSourceText = (TextView) findViewById(R.id.time_source_text);
        tariffSourceText = (TextView) findViewById(R.id.tariff_source_text);

        sourceInitial();
        timeUpdate();
    }

    /**
     * Picker close event. A true flag means a new date was stored, so the label is refreshed;
     * either way the picker may be opened again.
     */
    @Subscribe
    public void onEvent(BooleanHolder data){
        if (data.getFlag()) timeUpdate();

        timeDialogShown = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        confirmSourceButton.dispose();

    }

    /**
     * Side "from" fills the pickup coordinates; any other side fills the destination. A cost is
     * requested every time both latitudes are set, so a later event recomputes it.
     */
    @Subscribe
    public void onEvent(CoordinatesEvent event) {
        if (event.getSide().equals("from")){
            myPrefs.writeValue("from_lat", event.getLat());
            myPrefs.writeValue("from_lon", event.getLon());
        }else{
            myPrefs.writeValue("to_lat", event.getLat());
            myPrefs.writeValue("to_lon", event.getLon());
        }

        if (!myPrefs.readValue("from_lat").isEmpty() && !myPrefs.readValue("to_lat").isEmpty())
            cost.requestCost();
    }

    /**
     * Geocodes only the ends that have a street but no latitude, tagging each request "from" or
     * "to" to match the CoordinatesEvent sides. A destination whose lowercased street contains the
     * text_word_air string is skipped.
     */
    private void setCoordinates(){
        String from_street = myPrefs.readValue("from_street");
        String from_lat = myPrefs.readValue("from_lat");
        if ((from_street.length() > 0) && (from_lat.length() == 0)){
            new GeoCoder(getApplicationContext())
                    .geocodeForward(myPrefs.readValue("from_city"),
                            from_street,
                            myPrefs.readValue("from_house"),
                            myPrefs.readValue("from_housing"),
                            myPrefs.readValue("from_building"),
                            "from");
        }

        String to_street = myPrefs.readValue("to_street");
        if ((to_street.length() > 0) && (myPrefs.readValue("to_lat").length() == 0)){
            if (!to_street.toLowerCase().contains(getString(R.string.text_word_air))) {

            	new GeoCoder(getApplicationContext())
           			.geocodeForward(myPrefs.readValue("to_city"),
          					myPrefs.readValue("to_street"),
       						myPrefs.readValue("to_house"),
       						myPrefs.readValue("to_housing"),
       						myPrefs.readValue("to_building"),
       						"to");

    		}
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again after returning from any child screen. It refreshes the tariff and cost and
     * resets the confirm button that confirmSourceClick left spinning.
     */
    @Override
    protected void onResume() {
        super.onResume();

        tariffInitial();
        checkLoaded();
        confirmSourceButton.revertAnimation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Paired with unregister in onStop, so subscriber methods receive events only while the
        // activity is started.
        EventBus.getDefault().register(this);
        confirmSourceButton.revertAnimation();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void tariffSourceClick(View view) {
        Intent senderAct = new Intent(getApplicationContext(), Services.class);
        startActivity(senderAct);
    }

    /**
     * Not cancelable, so a back press or outside tap does not close it; timeDialogShown is cleared
     * only by the BooleanHolder event.
     */
    public void timeSourceClick(View view){
        if (!timeDialogShown) {
            timeDialog.setCancelable(false);
            timeDialog.show(getSupportFragmentManager(), "dialogFragment");

            timeDialogShown = true;
        }
    }

    /**
     * Opens FindSource for the destination; the pickup side is reached through onBackPressed
     * instead.
     */
    public void toSourceClick(View view) {
        Intent map = new Intent(this, FindSource.class);
        map.putExtra("act", "to");
        startActivity(map);
    }
}
