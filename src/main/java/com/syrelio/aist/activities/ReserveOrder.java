/*
 * Shows a scheduled order with a countdown to its time, polls the server for status changes and
 * lets the user cancel. With a non-empty order_id extra, it reads the stored record. With an empty
 * one, it builds the view from OrderPrefs, submits the order through OrderSubmitter and takes the
 * reply from a TextHolder event, which supplies the order id or an error. onStart and onStop run
 * the Handler poll loop, and onResume and onPause run the CountDownTimer. Server replies reach
 * onResponse keyed by method name. Any status other than "new" updates the local record and moves
 * to OrderInfo or TrackingOrder.
 */
package com.syrelio.aist.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.syrelio.aist.R;

import com.loopj.android.http.RequestParams;
import app.events.TextHolder;
import app.helper.OrderSubmitter;
import app.model.RouteDraft;
import app.database.OrderStore;
import app.helper.OrderPrefs;
import app.network.ErrorDialogController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveOrder extends AppCompatActivity implements ErrorDialogController.ResultListener {

    /**
     * Countdown text views, updated by the timer each second.
     */
    private TextView hour, min, sec, day;
    private OrderPrefs preferences;
    private CircularProgressButton btnCancel;
    /**
     * order_id stays empty until an id is known, and polling and handleOrderStatus do nothing
     * while it is. responseJson holds the last getOrderInfo reply as text.
     */
    private String order_id,responseJson;
    private Dialog dialog;
    private Dialog confirmDialog;
    /**
     * Target time in milliseconds, taken from the record's unix date or the "date_unix"
     * preference.
     */
    private long longdate;
    private OrderStore orderDao;
    private Activity activity;
    private Toolbar toolbar;
    /**
     * Two controllers share this activity as listener. onResponse tells their replies apart by the
     * method name ("rejectOrder" or "getOrderInfo").
     */
    private ErrorDialogController errorDialogController;
    private ErrorDialogController errorDialogControllerStatus;
    private Handler handlerStatus;
    private Runnable runnableStatus;
    /**
     * Created in onResume and cancelled in onPause, so each resume starts a fresh countdown.
     */
    private CountDownTimer ctDownTimer;


    /**
     * Picks one of three day-word forms from the last two digits. A tens digit of 1 gives form 3
     * (11–19), a units digit of 1 gives form 1, and a units digit of 2–4 gives form 2. Everything
     * else gives form 3. For example 21 gives form 1, 23 gives form 2, 12 gives form 3 and 25
     * gives form 3.
     */
    private String getDayWord(Long days) {
        String[] words = {
                getString(R.string.text_days_1),
                getString(R.string.text_days_3),
                getString(R.string.text_days_5)};
        try {
            ArrayList<Integer> digit4 = new ArrayList<Integer>();
            digit4.add(2);
            digit4.add(3);
            digit4.add(4);

            Long units = days % 10;
            Long tens = (days / 10) % 10;

            if (tens == 1) {
                return words[2];
            }
            if (units == 1) {
                return words[0];
            }
            if (digit4.contains(units.intValue())) {
                return words[1];
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return words[2];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_order);
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_order));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        errorDialogController = new ErrorDialogController(this, this);
        errorDialogControllerStatus = new ErrorDialogController(this, this);
        /**
        диалоги
         */
        confirmDialog = new Dialog(this);
        dialog = new Dialog(this);

        preferences = new OrderPrefs(getApplicationContext());
        order_id = "";
        responseJson = "";
        hour = (TextView) findViewById(R.id.order_hour);
        min = (TextView) findViewById(R.id.order_min);
        sec = (TextView) findViewById(R.id.order_sec);
        day = (TextView) findViewById(R.id.order_day);
        LinearLayout list_dop = (LinearLayout) findViewById(R.id.list_dopservice);

        btnCancel = (CircularProgressButton)findViewById(R.id.btn_cancel_order);
        // Cancel stays unclickable until an order id is known, either from the extra or from
        // onEvent.
        btnCancel.setClickable(false);

        orderDao = new OrderStore(getApplicationContext());
        // остальные данные по заказу
        LayoutInflater layoutInflater = getLayoutInflater();
        String orderIdExtra = getIntent().getExtras().getString("order_id");
        // Only an empty-string extra takes the else branch, which builds the screen from
        // preferences and submits a new order. Any other value, null included, loads the stored
        // record.
        if (orderIdExtra==null || orderIdExtra.length()!=0) {
            order_id = getIntent().getExtras().getString("order_id");

            toolbar.setTitle(getString(R.string.title_order) + " №" + order_id);

            btnCancel.setClickable(true);
            List<RouteDraft> listCurrentTable = new ArrayList<RouteDraft>();
            listCurrentTable = orderDao.findOrders(
                    "orderid"
                    , getIntent().getExtras().getString("order_id"));

            // Only the first matching record is shown.
            RouteDraft orders = listCurrentTable.get(0);

            TextView source_a = (TextView) findViewById(R.id.order_source_a);
            source_a.setText(Html.fromHtml("<big><font color='#000000'>"+orders.getFromStreet() + " " + orders.getFromHouse() +"</font></big>"
                    +"<br><font color='#818181'>"+orders.getFromCity()+"</font>"));


            if (orders.getToStreet().length()>0) {
                TextView source_b = (TextView) findViewById(R.id.order_source_b);
                source_b.setText(Html.fromHtml("<big><font color='#000000'>"+orders.getToStreet() + " " + orders.getToHouse() +"</font></big>"
                        +"<br><font color='#818181'>"+orders.getToCity()+"</font>"));
            }else{
                findViewById(R.id.order_source_b_layout).setVisibility(View.GONE);
            }

            // время
            TextView time = (TextView) findViewById(R.id.order_source_time);
            time.setText(getString(R.string.text_orderinfo_time)+"\n"+orders.getAux11().replace(" ", " в "));
            // The stored unix date is parsed as a long and becomes the countdown target.
            longdate = Long.valueOf(orders.getDateUnix());

            //тариф
            if (!orders.getTabTariffRadio().isEmpty()) {
            View view = layoutInflater.inflate(R.layout.item_service, null, false);
            TextView textView = (TextView) view.findViewById(R.id.item_service);
            textView.setText(orders.getTabTariffRadio());
            list_dop.addView(view);
            }
            //доп услуги
            if (orders.getAux5().length() > 0) {
                String[] tab_tariff = orders.getAux5().split(";");
                for (String dservice :tab_tariff){
                    View view = layoutInflater.inflate(R.layout.item_service, null, false);
                    TextView textView = (TextView) view.findViewById(R.id.item_service);
                    textView.setText(dservice);
                    list_dop.addView(view);
                }
            }
        }else{

            // инфа по заказу

            TextView source_a = (TextView) findViewById(R.id.order_source_a);
            source_a.setText(Html.fromHtml("<big><font color='#000000'>"+preferences.readValue("from_street") + " " + preferences.readValue("from_house") +"</font></big>"
            +"<br><font color='#818181'>"+preferences.readValue("from_city")+"</font>"));
            if (preferences.readValue("to_street").length()>0) {
                TextView source_b = (TextView) findViewById(R.id.order_source_b);
                source_b.setText(Html.fromHtml("<big><font color='#000000'>"+preferences.readValue("to_street") + " " + preferences.readValue("to_house") +"</font></big>"
                        +"<br><font color='#818181'>"+preferences.readValue("to_city")+"</font>"));
            }else{
                findViewById(R.id.order_source_b_layout).setVisibility(View.GONE);
            }


            // время
            TextView time = (TextView) findViewById(R.id.order_source_time);
            time.setText(getString(R.string.text_orderinfo_time)+"\n"+preferences.readValue("this_date").replace(" ", " в "));

            // If date_unix cannot be parsed, MainActivity is opened and this screen closes without
            // sending the order.
            try {
                longdate = Long.valueOf(preferences.readValue("date_unix"));
            } catch (NumberFormatException ex) {
                startActivity(new Intent(ReserveOrder.this, MainActivity.class));
                finish();
                return;
            }

            // Submission happens only on the new-order path, with the "prior" type. Its outcome is
            // handled in onEvent, not here.
            OrderSubmitter order = new OrderSubmitter(getApplicationContext(),"prior");
            order.sendOrder();

            //тариф
            if (!preferences.readValue("tab_tariff_radio").isEmpty()) {
                View view = layoutInflater.inflate(R.layout.item_service, null, false);
                TextView name = (TextView) view.findViewById(R.id.item_service);
                name.setText(preferences.readValue("tab_tariff_radio"));
                list_dop.addView(view);
            }
            //доп услуги
            if (preferences.readValue("tab_tariff_checkbox").length() > 0) {
                // Each ';'-separated part of the checkbox preference becomes one service row,
                // after the tariff row.
                String[] tab_tariff = preferences.readValue("tab_tariff_checkbox").split(";");
                for (String dservice :tab_tariff){
                    View view = layoutInflater.inflate(R.layout.item_service, null, false);
                    TextView name = (TextView) view.findViewById(R.id.item_service);
                    name.setText(dservice);
                    list_dop.addView(view);
                }
            }
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same back rule as the order screen: "FragmentOrders" returns normally, and anything else
        // starts MainActivity.
        String typeBack = getIntent().getExtras().getString("back");
        if (typeBack != null && typeBack.equals("FragmentOrders")) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(ReserveOrder.this, MainActivity.class));
            // анимация перехода
            ReserveOrder.this.overridePendingTransition(R.anim.fade_in,
                    R.anim.right_out);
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

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        startPolling();
    }

    @Override
    protected void onStop() {
        // Remove the callback for updates.
        handlerStatus.removeCallbacks(runnableStatus);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // polls the order status: first after 5 seconds, then every 30 seconds
    private void startPolling() {
        // Removing the old callback before replacing the handler keeps repeated starts from
        // running two poll loops.
        if (handlerStatus != null && runnableStatus != null) {
            handlerStatus.removeCallbacks(runnableStatus);
        }
        handlerStatus = new Handler();
        final int pollDuration = 30 * 1000;
        runnableStatus = new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself even while order_id is empty, so requests start
                // as soon as onEvent sets the id.
                if (!order_id.isEmpty()) {
                    errorDialogControllerStatus.post(
                            "getOrderInfo",
                            new RequestParams("orderId", order_id));
                }

                handlerStatus.postDelayed(runnableStatus, pollDuration);
            }
        };
        handlerStatus.postDelayed(runnableStatus, 5 * 1000);
    }

    @Override
    protected void onPause() {
        // Stops the ticks so views are not updated while the screen is paused.
        ctDownTimer.cancel();
        super.onPause();
    }

    /**
     * Removes the local record (a RouteDraft carrying only the id as marker), shows the message,
     * opens MainActivity and finishes.
     */
    private void finishWithMessage(String messageText) {
        RouteDraft order = new RouteDraft();
        order.setMarker(order_id);
        orderDao.deleteOrder(order);
        MainActivity.showBottomToast(ReserveOrder.this, messageText);
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        activity.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Duration = longdate − now − local UTC offset in minutes. At UTC+3 with no DST, 180 ×
        // 60,000 = 10,800,000 ms is subtracted.
        java.util.Date date = Calendar.getInstance().getTime();
        long datenow = date.getTime();
        int minuteDiff;
        TimeZone timezone = TimeZone.getDefault();
        // The DST check uses the target time shifted back by the raw offset, so savings are
        // counted by the ordered moment, not the current one.
        if (timezone.inDaylightTime(new Date(longdate - timezone.getRawOffset()))) {
            // A +5:30 offset gives minuteDiff 330. DST savings are added only when daylight time
            // is in effect at the ordered time.
            minuteDiff = (timezone.getRawOffset() + timezone.getDSTSavings()) / (60 * 1000);
        } else {
            minuteDiff = timezone.getRawOffset() / (60 * 1000);
        }
        // Ticks every second.
        ctDownTimer = new CountDownTimer(longdate - datenow - minuteDiff * 60 * 1000, 1 * 1000) {

            // пееодичность выполнения (в данном случае 1 сек)
            @Override
            public void onTick(long millisUntilFinished) {

                // Whole days. The day view is hidden at 0 and never shown again by this timer.
                Long between_day = millisUntilFinished / (1000 * 60 * 60 * 24);
                if (between_day==0)
                    day.setVisibility(View.GONE);
                else
                day.setText(String.valueOf(between_day) + " " + getDayWord(between_day));

                Long between_hour = (millisUntilFinished / (1000 * 60 * 60));
                // Hours from 24 up wrap into the day: 49 h shows "01" next to a day count of 2.
                String hours = between_hour>= 24 ? String.valueOf(between_hour % 24) : String.valueOf(between_hour);
                hour.setText(hours.length() <= 1 ? "0" + hours : hours);

                // Worked trace for 90,061,000 ms: 1 day, 25 hours shown as "01", 61,000 ms into
                // the hour giving minutes "01", and 1,000 ms into the minute giving seconds "01".
                Long between_min = (millisUntilFinished % (1000 * 60 * 60));
                String minutes = String.valueOf(between_min / (60 * 1000));
                min.setText(minutes.length() <= 1 ? "0" + minutes : minutes);

                Long between_sec = (millisUntilFinished % (1000 * 60 * 60)) % (60 * 1000);
                String seconds = String.valueOf(between_sec / 1000);
                sec.setText(seconds.length() <= 1 ? "0" + seconds : seconds);
            }

            @Override
            public void onFinish() {
                // When the time is reached, the day view and both time blocks are hidden.
                day.setVisibility(View.GONE);
                findViewById(R.id.order_time).setVisibility(View.GONE);
                findViewById(R.id.order_time_title).setVisibility(View.GONE);
            }

        }.start();

    }

    public void cancelOrder(View v){
            try{
            // The button shows progress while the dialog is open. Any exception while building the
            // dialog reverts it.
            btnCancel.startAnimation();
            confirmDialog.setContentView(R.layout.dialog_exit);
            TextView question = (TextView) confirmDialog.findViewById(R.id.text_question2);
            question.setText(getString(R.string.dialog_cancel_order_text));
            Button yes = (Button) confirmDialog.findViewById(R.id.yes_btn);
            Button no = (Button) confirmDialog.findViewById(R.id.no_btn);

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button before posting prevents a second reject request while
                    // the first is pending.
                    findViewById(R.id.btn_cancel_order).setEnabled(false);

                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_progress);
                    TextView message = (TextView) dialog
                            .findViewById(R.id.progressText);
                    message.setText(getString(R.string.dialog_cancel_progress));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    // The reply arrives in onResponse under "rejectOrder".
                    errorDialogController.post(
                            "rejectOrder",
                            new RequestParams("orderId", order_id));

                    confirmDialog.dismiss();
                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.show();
            }catch(Exception e){
                btnCancel.revertAnimation();
                e.printStackTrace();
            }

    }

    @Override
    public void onResponse(JSONObject response, String method) {
        // A result of 1 stores the "cancel" label, and 0 stores the "closed" label plus a message.
        // A null response or any other value closes the progress dialog and frees the button.
        switch(method) {
            case "rejectOrder":
                try {
                    // Both results mark the local record "rejected" with a label, then show it on
                    // OrderInfo and finish this screen.
                    if (response != null && response.getInt("result") == 1) {
                        RouteDraft order = new RouteDraft();
                        order.setMarker(order_id);
                        order.setStatus("rejected");
                        order.setAux3(getString(R.string.text_order_label_cancel));
                        orderDao.updateOrder(order);

                        Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                        intent.putExtra("order_id", order_id);
                        dialog.dismiss();
                        startActivity(intent);

                        activity.finish();
                    } else if (response != null && response.getInt("result") == 0) {
                        RouteDraft order = new RouteDraft();
                        order.setMarker(order_id);
                        order.setStatus("rejected");
                        order.setAux3(getString(R.string.text_order_label_closed));
                        orderDao.updateOrder(order);

                        Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                        intent.putExtra("order_id", order_id);
                        dialog.dismiss();
                        MainActivity.showBottomToast(this,this.getResources().getString(R.string.text_del_order_false));

                        startActivity(intent);

                        activity.finish();
                    }
                }catch(Exception e){e.printStackTrace();}
                // A failed or unexpected reply frees the screen, so cancelling can be tried again.
                if (!activity.isFinishing()) {
                    // Skipped once finish() has run, so a handled reply doesn't touch views of a
                    // closing screen.
                    dialog.dismiss();
                    findViewById(R.id.btn_cancel_order).setEnabled(true);
                    btnCancel.revertAnimation();
                }
                break;

            case "getOrderInfo":

                // A null reply leaves responseJson unchanged, so handleOrderStatus rechecks the
                // previous reply.
                if (response != null) responseJson = response.toString();

                /**
                 get status a order
                 */
                handleOrderStatus();
                break;

        }
    }

    /**
     * Reads result.status from the last poll reply. "new" leaves everything as is, and the poll
     * continues.
     */
    private void handleOrderStatus() {
        if (!responseJson.isEmpty() && !order_id.isEmpty()) {
            try {
                JSONObject jso = new JSONObject(responseJson);
                // The result field is read as text and parsed again as its own object.
                jso = new JSONObject(jso.getString("result"));
                if (!jso.getString("status").equals("new")) {
                    RouteDraft order = new RouteDraft();
                    order.setMarker(order_id);
                    order.setStatus(jso.getString("status"));
                    order.setMemo("false");

                    // The car and driver fields are optional. A missing key is logged and the
                    // field stays unset.
                    try {
                        order.setAux6(jso.getString("carDescription"));
                    }catch(JSONException | NullPointerException e){e.printStackTrace();}

                    try {
                        order.setAux7(jso.getString("driverFio"));
                    } catch(JSONException | NullPointerException e){e.printStackTrace();}

                    // "rejected" stores a fixed label and opens OrderInfo. Any other non-new
                    // status stores the server's statusLabel and opens TrackingOrder. Both finish
                    // this screen.
                    if (jso.getString("status").equals("rejected")) {
                        order.setAux3(getString(R.string.text_order_status1));
                        orderDao.updateOrder(order);

                        Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                        intent.putExtra("order_id", order_id);
                        startActivity(intent);
                        activity.finish();
                    } else {
                        order.setAux3(jso.getString("statusLabel"));
                        orderDao.updateOrder(order);

                        Intent intent = new Intent(getApplicationContext(), TrackingOrder.class);
                        intent.putExtra("order_id", order_id);
                        startActivity(intent);
                        activity.finish();
                    }
                }
            }catch (Exception e) {e.printStackTrace();}
        }
    }

    @Subscribe
    public void onEvent(TextHolder event){
        // The event text is the submission reply. Checks run in order: empty or "null" text, then
        // errorMessage, then errorCode, then the id in result.
        String orderText = event.getValue();
        String errorCode = "";
        String errorMessage = "";
        JSONObject orderJson=null;
        try {
            // A parse failure leaves orderJson null. Each lookup below then throws a caught
            // NullPointerException, the fields keep their previous values, and an empty order_id
            // ends in finishWithMessage.
            orderJson=new JSONObject(orderText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (orderText.isEmpty() || orderText.equals("null"))
            finishWithMessage(getString(R.string.text_cancel_order1));
        else {
            try {
                order_id = orderJson.getString("result");
            } catch (NullPointerException |JSONException e){e.printStackTrace();}
            try {
                errorCode = orderJson.getString("errorCode");
            } catch (NullPointerException |JSONException e){e.printStackTrace();}
            try {
                errorMessage = orderJson.getString("errorMessage");
            } catch (NullPointerException |JSONException e){e.printStackTrace();}

            if (!errorMessage.isEmpty() && !errorMessage.equals("null")) {
                finishWithMessage(errorMessage);
            } else if (!errorCode.isEmpty() && !errorCode.equals("null")) {
                finishWithMessage(getString(R.string.text_cancel_order1));
            } else {
                // A usable id is saved as "this_order_id", shown in the title and enables
                // cancelling. From then on, polling sends requests for it.
                if (!order_id.isEmpty() && !order_id.equals("null") && !order_id.equals("false")
                        && !order_id.contains("waitTime") && !order_id.contains("Ошибка:")) {
                    preferences.writeValue("this_order_id",order_id);
                    toolbar.setTitle(getString(R.string.title_order) + " №" + order_id);
                    btnCancel.setClickable(true);
                }else if (order_id.contains("waitTime")){
                    finishWithMessage(getString(R.string.text_cancel_order2));
                }else
                    finishWithMessage(getString(R.string.text_cancel_order1));
            }
        }
    }
}
