/*
 * Follows one order on screen, merging a stored order record, a periodic server poll and a
 * per-order broadcast into one status line, a cancel button, a driver panel and map events.
 * onCreate builds the views and fragments, then either submits a new order or works out which
 * order id to track. onStart registers the EventBus subscriber and broadcast receiver and starts
 * two repeating jobs; onStop undoes them and posts a notification. orderId, orderStatus and
 * lastStatus are shared by all of these paths, and lastStatus is also mirrored into the
 * "lastStatus" shared preference so it outlives the activity. A completed or rejected order hands
 * off to OrderInfo and finishes this screen.
 */
package com.syrelio.aist.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syrelio.aist.R;
import com.syrelio.aist.fragments.ScannerFragment;

import com.loopj.android.http.RequestParams;
import app.events.AddressEvent;
import app.events.OrderStatusEvent;
import app.events.TextHolder;
import app.helper.OrderPrefs;
import app.helper.OrderSubmitter;
import app.helper.SoundPlayer;
import app.database.CityDao;
import app.database.OrderStore;
import app.location.MapFragmentFactory;
import app.model.RouteDraft;
import app.model.ValueTriple;
import app.network.ErrorDialogController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that follows one order. Status reaches it from three sources: the local OrderStore record
 * applied in onStart, the getOrderInfo poll parsed in parseOrderInfo, and the
 * "com.syrelio.aist.order" broadcast handled by the receiver built in onStart. All three
 * ErrorDialogController replies come back through onResponse.
 */
public class TrackingOrder extends AppCompatActivity implements ErrorDialogController.ResultListener {
    /**
     * Played by the broadcast receiver when a broadcast brings a new status of car_assigned or
     * car_at_place.
     */
    private SoundPlayer soundPlayer;
    /**
     * Set by showOrderNotification to the first stored record for orderId.
     */
    public RouteDraft currentOrder;
    /**
     * Key-value settings: city_id, order_id and the from/to coordinates are read here, and
     * order_id and this_order_id are written.
     */
    private OrderPrefs appSettings;
    private TextView statusText, extraInfoText, carTypeText, driverNameText;
    private ImageView driverImage;
    private LinearLayout callDriverButton;
    /**
     * Both dialogs are created once in onCreate; cancelOrder sets their content views each time it
     * runs.
     */
    private Dialog confirmDialog, progressDialog;
    private Activity activity;
    /**
     * An empty orderId means no order is known yet, which skips the stored-record lookup in
     * onStart and the getOrderInfo request. orderInfoJson keeps the last raw getOrderInfo reply
     * for parseOrderInfo.
     */
    private String orderId = "", orderStatus, lastStatus, driverPhone, orderInfoJson = "";
    private RelativeLayout driverLayout;
    private SharedPreferences prefs;
    private BroadcastReceiver orderReceiver;
    /**
     * One client per request tag: rejectOrder, getCurrentCarInfo and getOrderInfo. Each takes this
     * activity as its listener.
     */
    private ErrorDialogController rejectClient, carInfoClient, orderInfoClient;
    private Fragment scannerFragment;
    /**
     * pollTimer ticks every 5 seconds for the car position; pollHandler moves each tick onto the
     * main thread.
     */
    private Timer pollTimer;
    private Handler pollHandler;
    /**
     * refreshHandler runs refreshTask, which requests getOrderInfo and reschedules itself.
     */
    private Handler refreshHandler;
    private Runnable refreshTask;
    /**
     * True while a getCurrentCarInfo request is outstanding, so timer ticks do not stack requests
     * when a reply takes longer than 5 seconds; onResponse clears it.
     */
    private boolean carInfoPending = false;
    private Toolbar toolbar;
    private FragmentTransaction fragmentTransaction;
    /**
     * Tracks whether scannerFragment is attached, so show and hide commit a transaction only when
     * the state actually changes.
     */
    private boolean scannerFragmentShown = false;

    private OrderStore orderDb;

    /**
     * Re-attaches the scanner fragment that onCreate added and hideScannerFragment detached.
     * Callers invoke it on every status update; the flag turns repeat calls into no-ops.
     */
    private void showScannerFragment() {
        if (!scannerFragmentShown) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.attach(scannerFragment);
            fragmentTransaction.commit();
            scannerFragmentShown = true;
        }
    }

    /**
     * Detach keeps the fragment in the fragment manager, which is what lets showScannerFragment
     * attach it again later.
     */
    private void hideScannerFragment() {
        if (scannerFragmentShown) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(scannerFragment);
            fragmentTransaction.commit();
            scannerFragmentShown = false;
        }
    }

    /**
     * Used when order submission fails: deletes the local record for the current orderId, shows
     * errorMsg as a toast, opens MainActivity and finishes this activity.
     */
    private void returnToMain(String errorMsg) {
        RouteDraft orderRecord = new RouteDraft();
        orderRecord.setMarker(orderId);
        orderDb.deleteOrder(orderRecord);
        MainActivity.showBottomToast(this, errorMsg);
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        activity.finish();
    }

    /**
     * Applies a stored record to the screen. Example: status car_at_place makes the cancel button
     * invisible and disabled, keeping its space. Status new with lastStatus new leaves the button
     * as it was. Status new or car_assigned hides it only when the previous status was executing.
     */
    private void applyOrderStatus(RouteDraft order) {
        orderStatus = order.getStatus();

        if (order.getStatus().equals("completed") || order.getStatus().equals("rejected")) {
            Intent i = new Intent(getApplicationContext(), OrderInfo.class);
            i.putExtra("order_id", orderId);
            try {
                startActivity(i);
            } catch (Exception ignored) {
            }
            activity.finish();
        }

        if (order.getStatus().equals("new") || order.getStatus().equals("car_assigned")) {
            if (lastStatus.equals("executing")) {
                findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
                findViewById(R.id.btn_cancel_order).setEnabled(false);
            }
        } else {
            findViewById(R.id.btn_cancel_order).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_cancel_order).setEnabled(false);
        }

        // A non-empty car description (Aux6) shows the driver panel, and Aux7 fills in the driver
        // name when present.
        if (order.getAux6().length() > 0) {
            driverLayout.setVisibility(View.VISIBLE);
            carTypeText.setText(order.getAux6());
            if (order.getAux7().length() > 0) {
                driverNameText.setText(order.getAux7());
            }
        }

        if (order.getAux3().length() > 0) {
            statusText.setText(order.getAux3());
        }

        // The car text must also differ from the literal "null". When it does, the driver panel
        // replaces the hint text and the scanner. Otherwise the status decides: any real status
        // other than new hides them, new shows them, and an empty, "null" or "false" status leaves
        // them unchanged.
        if (order.getAux6().length() > 0 && !order.getAux6().equals("null")) {
            extraInfoText.setVisibility(View.GONE);
            hideScannerFragment();
            driverLayout.setVisibility(View.VISIBLE);
            carTypeText.setText(order.getAux6());
            if (order.getAux7().length() > 0 && !order.getAux7().equals("null")) {
                driverNameText.setText(order.getAux7());
            }
        } else {
            if (order.getStatus().length() > 0 && !order.getStatus().equals("null") && !order.getStatus().equals("false") && !order.getStatus().equals("new")) {
                extraInfoText.setVisibility(View.GONE);
                hideScannerFragment();
            } else if (order.getStatus().equals("new")) {
                extraInfoText.setVisibility(View.VISIBLE);
                showScannerFragment();
            }
        }
    }

    /**
     * Removes any earlier runnable first, so calling this again from a later onStart keeps only
     * one loop. The first request goes out after 5 seconds and then every 30 seconds, for example
     * at 5 s, 35 s and 65 s. While orderId is empty the request is skipped but the loop keeps
     * rescheduling, so polling starts by itself once an id is set.
     */
    private void startOrderPolling() {
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        refreshHandler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (!orderId.isEmpty()) {
                    // The reply comes back in onResponse under the getOrderInfo tag.
                    orderInfoClient.post("getOrderInfo", new RequestParams("orderId", orderId));
                }
                refreshHandler.postDelayed(refreshTask, 30000);
            }
        };
        refreshHandler.postDelayed(refreshTask, 5000);
    }

    /**
     * Turns the last getOrderInfo reply into a fresh RouteDraft keyed by orderId, stores it,
     * updates the status text and cancel button, and leaves for OrderInfo on a final status. The
     * result field is read as text and parsed again, so it may hold either a nested object or a
     * JSON-encoded string.
     */
    private void parseOrderInfo() {
        // Does nothing until a reply has arrived and an order id is known.
        if (orderInfoJson.isEmpty() || orderId.isEmpty()) return;
        try {
            JSONObject resultJson = new JSONObject(new JSONObject(orderInfoJson).getString("result"));
            // A missing statusLabel or status key throws to the outer catch, so nothing below it
            // runs and nothing is stored.
            statusText.setText(resultJson.getString("statusLabel"));
            orderStatus = resultJson.getString("status");

            if (!orderStatus.equals(lastStatus)) {
                try {
                    if (orderStatus.equals("car_assigned") || orderStatus.equals("car_at_place")) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            RouteDraft order = new RouteDraft();
            order.setMarker(orderId);
            order.setStatus(resultJson.getString("status"));
            // For rejected and completed, the record gets the app's own label strings instead of
            // the server's statusLabel.
            if (resultJson.getString("status").equals("rejected")) {
                order.setStatusLabel(getString(R.string.text_order_status1));
            } else if (resultJson.getString("status").equals("completed")) {
                order.setStatusLabel(getString(R.string.text_order_status5));
            } else {
                String statusLabel = resultJson.getString("statusLabel");
                order.setStatusLabel(statusLabel);
                // This one server label, compared as a literal, disables and hides the cancel
                // button.
                if (statusLabel.equals("Простой")) {
                    findViewById(R.id.btn_cancel_order).setEnabled(false);
                    findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
                }
            }
            order.setMemo("false");

            try {
                // Cost is stored as the record's tag only for completed orders whose cost is
                // non-empty and not "null".
                if (!resultJson.getString("cost").equals("null") && resultJson.getString("cost").length() > 0) {
                    if (resultJson.getString("status").equals("completed")) {
                        order.setTag(resultJson.getString("cost"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Currency is guarded on its own, so a missing costCurrency key is only logged and the
            // rest of the record is still built.
            try {
                order.setAux12(resultJson.getString("costCurrency"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The driver and car fields are set only from real values. updateOrder writes
                // them as this record holds them, so an empty or "null" reply stores them empty.
                // applyOrderStatus reads them back as Aux7 and Aux6.
                if (!resultJson.getString("driverFio").isEmpty() && !resultJson.getString("driverFio").equals("null")) {
                    order.setAux7(resultJson.getString("driverFio"));
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            try {
                if (!resultJson.getString("carDescription").isEmpty() && !resultJson.getString("carDescription").equals("null")) {
                    order.setAux6(resultJson.getString("carDescription"));
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // A new order can be cancelled again, and its car and driver fields are cleared on the
            // record.
            if (resultJson.getString("status").equals("new")) {
                findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_cancel_order).setEnabled(true);
                order.setAux7("");
                order.setAux6("");
            }

            // onStart later reads the stored record back through findOrders and applies it with
            // applyOrderStatus.
            orderDb.updateOrder(order);

            // A final status resets the saved lastStatus to new and opens OrderInfo. A failed
            // startActivity is ignored, and the activity still finishes.
            if (resultJson.getString("status").equals("completed") || resultJson.getString("status").equals("rejected")) {
                prefs.edit().putString("lastStatus", "new").apply();
                Intent i = new Intent(getApplicationContext(), OrderInfo.class);
                i.putExtra("order_id", orderId);
                try {
                    startActivity(i);
                } catch (Exception ignored) {
                }
                activity.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first city row stored for the saved city_id, parses its third value as JSON and
     * opens the dialer prefilled with dispatcherTelFull. At least one stored city must match,
     * because get(0) is called on the list. A JSON failure is only logged.
     */
    public void callDispather(View view) {
        CityDao cityDb = new CityDao(getApplicationContext());
        ValueTriple cityInfo = cityDb.findCities("cityid", appSettings.readValue("city_id")).get(0);
        try {
            JSONObject cityJson = new JSONObject(cityInfo.getTertiary());
            Intent dial = new Intent(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:" + cityJson.getString("dispatcherTelFull")));
            startActivity(dial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialer with driverPhone. That field is set only by the order broadcast, at the
     * same moment the call button is made visible.
     */
    public void callDriver(View view) {
        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.setData(Uri.parse("tel:" + driverPhone));
        startActivity(dial);
    }

    /**
     * Asks for confirmation before sending rejectOrder. The outcome arrives in onResponse under
     * the rejectOrder tag. Any exception while building the dialog is only logged.
     */
    public void cancelOrder(View view) {
        try {
            confirmDialog.setContentView(R.layout.dialog_exit);
            TextView questionText = confirmDialog.findViewById(R.id.text_question2);
            questionText.setText(getString(R.string.dialog_cancel_order_text));
            Button yesBtn = confirmDialog.findViewById(R.id.yes_btn);
            Button noBtn = confirmDialog.findViewById(R.id.no_btn);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before the request goes out, so a second tap cannot
                    // send another rejectOrder; onResponse enables it again when the activity is
                    // not finishing.
                    findViewById(R.id.btn_cancel_order).setEnabled(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.dialog_progress);
                    TextView progressText = progressDialog.findViewById(R.id.progressText);
                    progressText.setText(getString(R.string.dialog_cancel_progress));
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    progressDialog.show();
                    rejectClient.post("rejectOrder", new RequestParams("orderId", orderId));
                    // The saved lastStatus is reset to new before the server answers.
                    prefs.edit().putString("lastStatus", "new").apply();
                    confirmDialog.dismiss();
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each reply by the tag of the request that produced it.
     */
    @Override
    public void onResponse(JSONObject response, String requestTag) {
        switch (requestTag) {
            case "rejectOrder":
                try {
                    // Result 1 stores the order as rejected with the cancel label, shows that
                    // label and opens OrderInfo. Result 0 also stores it as rejected, but with the
                    // closed label and an extra toast. Any other value, or a null reply, leaves
                    // the record untouched.
                    if (response != null && response.getInt("result") == 1) {
                        RouteDraft order = new RouteDraft();
                        order.setMarker(orderId);
                        order.setStatus("rejected");
                        order.setStatusLabel(getString(R.string.text_order_label_cancel));
                        orderDb.updateOrder(order);
                        statusText.setText(getString(R.string.text_order_label_cancel));
                        Intent i = new Intent(getApplicationContext(), OrderInfo.class);
                        i.putExtra("order_id", orderId);
                        progressDialog.dismiss();
                        startActivity(i);
                        activity.finish();
                    } else if (response != null && response.getInt("result") == 0) {
                        RouteDraft order = new RouteDraft();
                        order.setMarker(orderId);
                        order.setStatus("rejected");
                        order.setStatusLabel(getString(R.string.text_order_label_closed));
                        orderDb.updateOrder(order);
                        statusText.setText(getString(R.string.text_order_label_closed));
                        Intent i = new Intent(getApplicationContext(), OrderInfo.class);
                        i.putExtra("order_id", orderId);
                        progressDialog.dismiss();
                        MainActivity.showBottomToast(this, getResources().getString(R.string.text_del_order_false));
                        startActivity(i);
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed or unexpected reply frees the screen, so cancelling can be tried again.
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                    findViewById(R.id.btn_cancel_order).setEnabled(true);
                }
                break;
            // A null reply keeps the previous orderInfoJson, so parseOrderInfo simply applies the
            // last good reply again.
            case "getOrderInfo":
                if (response != null) {
                    orderInfoJson = response.toString();
                }
                parseOrderInfo();
                break;
            case "getCurrentCarInfo":
                // The pending flag is cleared whatever the outcome, so the next timer tick may ask
                // again even after a failed or null reply.
                carInfoPending = false;
                if (response != null) {
                    try {
                        // A non-empty lat forwards the car position, along with the current
                        // orderStatus, as an OrderStatusEvent.
                        if (response.getJSONObject("result").getString("lat").length() > 0) {
                            EventBus.getDefault().post(new OrderStatusEvent(orderStatus, response.getJSONObject("result").getString("lat"), response.getJSONObject("result").getString("lon")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Started with the back extra "FragmentOrders", back returns to the previous screen. Otherwise
     * it opens MainActivity with a fade and slide transition and finishes. The activity must be
     * started with extras, because getExtras() is dereferenced directly.
     */
    @Override
    public void onBackPressed() {
        String backKey = getIntent().getExtras().getString("back");
        if (backKey != null && backKey.equals("FragmentOrders")) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.right_out);
            activity.finish();
        }
    }

    /**
     * lastStatus is read from preferences before any status logic runs. An empty order_id extra
     * submits a new order through OrderSubmitter; a non-empty one selects the order to track. The
     * cancel button starts hidden and disabled, and each status source then decides whether to
     * offer it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_order);
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lastStatus = prefs.getString("lastStatus", "new");
        orderDb = new OrderStore(getApplicationContext());
        rejectClient = new ErrorDialogController(this, this);
        carInfoClient = new ErrorDialogController(this, this);
        orderInfoClient = new ErrorDialogController(this, this);
        confirmDialog = new Dialog(this);
        progressDialog = new Dialog(this);
        soundPlayer = new SoundPlayer(this, R.raw.sound);
        driverLayout = findViewById(R.id.driver_layout);
        driverImage = findViewById(R.id.driver_face);
        carTypeText = findViewById(R.id.car_type);
        driverNameText = findViewById(R.id.driver_name);
        callDriverButton = findViewById(R.id.btn_calldriver);
        // Devices without telephony get no call-driver button. The receiver also checks this
        // before it shows the button again.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            callDriverButton.setVisibility(View.GONE);
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_order));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appSettings = new OrderPrefs(getApplicationContext());
        carInfoPending = false;
        orderId = "";
        orderStatus = "new";
        orderInfoJson = "";
        statusText = findViewById(R.id.text_trackingstatus);
        extraInfoText = findViewById(R.id.text_trackingorder_dop);
        // The map fragment replaces whatever is in its container under the tag "TrackingOrderTag";
        // the scanner goes into its own container.
        Fragment mapFragment = MapFragmentFactory.create(getApplicationContext());
        scannerFragment = new ScannerFragment();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The scanner fragment is added here, so scannerFragmentShown starts as true to match.
        fragmentTransaction.replace(R.id.mapContainerOrder, mapFragment, "TrackingOrderTag");
        fragmentTransaction.add(R.id.fragment_scaner, scannerFragment);
        fragmentTransaction.commit();
        scannerFragmentShown = true;

        findViewById(R.id.btn_cancel_order).setEnabled(false);
        findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);

        // Without telephony the dispatcher button becomes INVISIBLE, keeping its place in the
        // layout.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            findViewById(R.id.btn_tracking_calldispather).setVisibility(View.INVISIBLE);
        }

        // The order_id extra is required; an empty value means the order is submitted from here.
        if (getIntent().getExtras().getString("order_id").length() == 0) {
            OrderSubmitter orderService = new OrderSubmitter(getApplicationContext(), "now");
            orderService.sendOrder();
        } else {
            orderId = getIntent().getExtras().getString("order_id");
            // A saved order_id overrides the intent's value. Example: intent "A" with saved "B"
            // tracks "B". showOrderNotification writes this setting, so a tap on its notification
            // resumes the same order.
            if (appSettings.readValue("order_id").length() > 0) {
                orderId = appSettings.readValue("order_id");
            }
            // This local OrderStore shadows the field for the lookup.
            OrderStore orderDb = new OrderStore(getApplicationContext());
            List<RouteDraft> orders = orderDb.findOrders("orderid", orderId);
            String status = getIntent().getExtras().getString("status");
            // No stored record yet: the id is saved and the intent's status sets up the cancel
            // button. Example: status new with lastStatus executing keeps the button hidden and
            // resets lastStatus to new. With any other lastStatus the button is offered.
            if (orders.size() == 0) {
                appSettings.writeValue("order_id", orderId);
                if (status.equals("car_assigned") || status.equals("new")) {
                    if (lastStatus.equals("executing")) {
                        findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
                        findViewById(R.id.btn_cancel_order).setEnabled(false);
                        prefs.edit().putString("lastStatus", "new").apply();
                    } else {
                        findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_cancel_order).setEnabled(true);
                    }
                } else if (status.equals("completed") || status.equals("rejected")) {
                    prefs.edit().putString("lastStatus", "new").apply();
                }
            }
            // The order number is added to the title only when the id is longer than one
            // character.
            if (orderId.length() > 1) {
                toolbar.setTitle(getString(R.string.title_order) + " №" + orderId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a TextHolder whose value is JSON. Empty or "null" text keeps the current id and
     * offers cancel. Otherwise the checks run in order: errorMessage is shown as is, then
     * errorCode gives a generic message, then a usable result becomes the tracked id. Anything
     * else returns to main, with a separate message when the result contains waitTime. Example:
     * {"result":"123"} sets orderId to 123 and the title to "… №123".
     */
    @Subscribe
    public void onEvent(TextHolder event) {
        String orderText = event.getValue();
        JSONObject orderJson = null;
        try {
            // Unparseable text leaves orderJson null; the getString calls below then throw
            // NullPointerException, which is caught, so orderId keeps its previous value and both
            // error strings stay empty.
            orderJson = new JSONObject(orderText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (orderText.isEmpty() || orderText.equals("null")) {
            appSettings.writeValue("this_order_id", orderId);
            if (orderId.length() > 1) {
                toolbar.setTitle(getString(R.string.title_order) + " №" + orderId);
            }
            findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel_order).setEnabled(true);
        } else {
            try {
                orderId = orderJson.getString("result");
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            String errorCode = "";
            try {
                errorCode = orderJson.getString("errorCode");
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            String errorMessage = "";
            try {
                errorMessage = orderJson.getString("errorMessage");
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            if (!errorMessage.isEmpty() && !errorMessage.equals("null")) {
                returnToMain(errorMessage);
            } else if (!errorCode.isEmpty() && !errorCode.equals("null")) {
                returnToMain(getString(R.string.text_cancel_order1));
            } else if (!orderId.isEmpty() && !orderId.equals("null") && !orderId.equals("false") && !orderId.contains("waitTime") && !orderId.contains("Ошибка:")) {
                appSettings.writeValue("this_order_id", orderId);
                toolbar.setTitle(getString(R.string.title_order) + " №" + orderId);
                findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_cancel_order).setEnabled(true);
            } else {
                if (orderId.contains("waitTime")) {
                    returnToMain(getString(R.string.text_cancel_order2));
                } else {
                    returnToMain(getString(R.string.text_cancel_order1));
                }
            }
        }

        // Every event, whatever its outcome, resets the saved lastStatus to new.
        prefs.edit().putString("lastStatus", "new").apply();
    }

    /**
     * The toolbar Up arrow runs the same logic as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The EventBus is registered before any event is posted. With a known order, the stored
     * record's route goes out as an AddressEvent and is applied to the screen. Without one, the
     * saved from/to coordinates are posted with status new. A new receiver is created on each
     * start, matching the unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (orderId.length() > 0) {
            OrderStore orderDb = new OrderStore(getApplicationContext());
            List<RouteDraft> orders = orderDb.findOrders("orderid", orderId);
            if (orders.size() > 0) {
                RouteDraft order = orders.get(0);
                EventBus.getDefault().post(new AddressEvent(order.getStatus(), order.getFromLat(), order.getFromLon(), order.getToLat(), order.getToLon()));
                applyOrderStatus(order);
            }
        } else {
            EventBus.getDefault().post(new AddressEvent("new", appSettings.readValue("from_lat"), appSettings.readValue("from_lon"), appSettings.readValue("to_lat"), appSettings.readValue("to_lon")));
        }

        orderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for any other order id are ignored.
                if (intent.getExtras().getString("order_id").equals(orderId)) {
                    // The sound marks the status this broadcast carries when it differs from
                    // lastStatus. orderStatus still holds the previous status here, which is
                    // what the block stores in lastStatus for the switch below.
                    if (!intent.getExtras().getString("status").equals(lastStatus)) {
                        try {
                            if (intent.getExtras().getString("status").equals("car_assigned") || intent.getExtras().getString("status").equals("car_at_place")) {
                                soundPlayer.playSound();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastStatus = orderStatus;
                        prefs.edit().putString("lastStatus", lastStatus).apply();
                    }
                    // The broadcast's label is shown first; for car_assigned the switch below may
                    // replace it with the car's arrival time.
                    statusText.setText(intent.getExtras().getString("status_label"));
                    orderStatus = intent.getExtras().getString("status");
                    // A new status offers cancel again and resets the saved lastStatus.
                    if (orderStatus.equals("new")) {
                        findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_cancel_order).setEnabled(true);
                        prefs.edit().putString("lastStatus", "new").apply();
                    }
                    // The switch and updates below still run on this path after finish() is
                    // called.
                    if (orderStatus.equals("completed") || orderStatus.equals("rejected")) {
                        prefs.edit().putString("lastStatus", "new").apply();
                        Intent i = new Intent(getApplicationContext(), OrderInfo.class);
                        i.putExtra("order_id", orderId);
                        try {
                            startActivity(i);
                        } catch (Exception ignored) {
                        }
                        activity.finish();
                    }
                    switch (orderStatus) {
                        case "car_assigned":
                            // lastStatus here holds the status before this broadcast, so cancel
                            // stays hidden once the trip has reached executing.
                            if (lastStatus.equals("executing")) {
                                findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
                                findViewById(R.id.btn_cancel_order).setEnabled(false);
                            }
                            try {
                                // carTime is parsed as an integer. A missing or non-numeric value
                                // throws and is only logged, leaving the label as it was. Example:
                                // "7" gives the text with 7 minutes.
                                if (Integer.valueOf(intent.getExtras().getString("carTime")) > 0) {
                                    statusText.setText("Через " + intent.getExtras().getString("carTime") + " мин");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "executing":
                            // executing and car_at_place make the cancel button invisible and
                            // store that status in preferences.
                            findViewById(R.id.btn_cancel_order).setVisibility(View.INVISIBLE);
                            prefs.edit().putString("lastStatus", "executing").apply();
                            break;
                        case "car_at_place":
                            findViewById(R.id.btn_cancel_order).setVisibility(View.INVISIBLE);
                            prefs.edit().putString("lastStatus", "car_at_place").apply();
                            break;
                    }
                    // A non-empty car extra fills the driver panel with car, driver name and a
                    // stock driver image. The call button appears only when tel is non-empty and
                    // the device has telephony.
                    String carInfo = intent.getExtras().getString("car");
                    if (carInfo != null && carInfo.length() > 0) {
                        extraInfoText.setVisibility(View.GONE);
                        hideScannerFragment();
                        driverLayout.setVisibility(View.VISIBLE);
                        carTypeText.setText(intent.getExtras().getString("car"));
                        driverNameText.setText(intent.getExtras().getString("driver"));
                        driverImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.driver));
                        try {
                            if (intent.getExtras().getString("tel").length() > 0) {
                                driverPhone = intent.getExtras().getString("tel");
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                    callDriverButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no car, the panel is hidden and the status decides about the hint
                        // and the scanner, in the same way as applyOrderStatus.
                        driverLayout.setVisibility(View.GONE);
                        if (orderStatus.isEmpty() || orderStatus.equals("null") || orderStatus.equals("false") || orderStatus.equals("new")) {
                            if (orderStatus.equals("new")) {
                                extraInfoText.setVisibility(View.VISIBLE);
                                showScannerFragment();
                            }
                        } else {
                            extraInfoText.setVisibility(View.GONE);
                            hideScannerFragment();
                        }
                    }
                    // coords is expected as "lat,lon". Splitting "10.5,20.25" gives exactly two
                    // parts, which go out as an OrderStatusEvent; any other count posts nothing.
                    if (intent.getExtras().getString("coords").length() > 0) {
                        String[] coords = intent.getExtras().getString("coords").split(",");
                        if (coords.length == 2) {
                            EventBus.getDefault().post(new OrderStatusEvent(orderStatus, coords[0], coords[1]));
                        }
                    }
                    // After processing, lastStatus becomes the status just applied and is stored,
                    // ready for the next broadcast's comparison.
                    lastStatus = orderStatus;
                    prefs.edit().putString("lastStatus", lastStatus).apply();
                }
            }
        };

        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(orderReceiver, new IntentFilter("com.syrelio.aist.order"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(orderReceiver, new IntentFilter("com.syrelio.aist.order"));
        }

        startOrderPolling();

        // The timer fires immediately and then every 5 seconds on its own thread. Each tick posts
        // to pollHandler, created on the main thread here, so orderStatus and carInfoPending are
        // read and changed only on the main thread. The car position is requested only for
        // car_assigned, car_at_place or executing, and only when no request is pending.
        pollTimer = new Timer();
        pollHandler = new Handler();
        TimerTask pollTask = new TimerTask() {
            @Override
            public void run() {
                pollHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((orderStatus.equals("car_assigned") || orderStatus.equals("car_at_place") || orderStatus.equals("executing")) && !carInfoPending) {
                            carInfoClient.post("getCurrentCarInfo", new RequestParams("orderId", orderId));
                            carInfoPending = true;
                        }
                    }
                });
            }
        };
        pollTimer.schedule(pollTask, 0, 5000L);
    }

    /**
     * Undoes everything onStart set up: the EventBus, the receiver, the refresh runnable and the
     * timer. A cancelled Timer cannot be scheduled again, which is why onStart creates a new one.
     * When an order is known it posts a notification with the current status text, swapping one
     * literal label for a fuller message. Failures, such as having no stored record, are only
     * logged.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(orderReceiver);
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        pollTimer.cancel();
        if (orderId.length() > 0) {
            if (statusText.getText().toString().equals("Заказ создан")) {
                try {
                    showOrderNotification(getString(R.string.app_name), "Ваш заказ создан. Ожидайте уведомление.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    showOrderNotification(getString(R.string.app_name), statusText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onStop();
    }

    /**
     * Builds the order notification from the first stored record for orderId. It throws when no
     * record exists, which onStop catches. The body lists the pickup street and house, and the
     * destination or a default text when the destination street is empty. Tapping it reopens this
     * activity with CLEAR_TOP, carrying the id and current status.
     */
    public void showOrderNotification(String title, String message) {
        orderDb = new OrderStore(getApplicationContext());
        currentOrder = orderDb.findOrders("orderid", orderId).get(0);
        String detailedText = "Ваш заказ:\nПодача: " + currentOrder.getFromStreet() + " " + currentOrder.getFromHouse() + "\nДоставка: " + (currentOrder.getToStreet().length() > 0 ? currentOrder.getToStreet() + " " + currentOrder.getToHouse() : getString(R.string.text_btn_to_default)) + "\n" + "";
        Intent openIntent = new Intent(this, TrackingOrder.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("order_id", orderId);
        openIntent.putExtra("status", orderStatus);
        // lastStatus and order_id are saved so that onCreate resumes this order when the
        // notification is opened.
        prefs.edit().putString("lastStatus", orderStatus).apply();
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_ONE_SHOT);
        appSettings.writeValue("order_id", orderId);
        // The sound URI is built from the package name and the raw resource id.
        Uri soundUri = Uri.parse("android.resource://com.syrelio.aist/" + R.raw.notification);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_location_black_24dp);
        // car_assigned and car_at_place use channel notifchannel_id1; every other status uses
        // notifchannel_id00.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "notifchannel_id1");
        if (!orderStatus.equals("car_assigned") && !orderStatus.equals("car_at_place")) {
            notifBuilder = new NotificationCompat.Builder(this, "notifchannel_id00");
        }
        notifBuilder.setSmallIcon(R.drawable.ic_launcher_rounded);
        if (orderStatus.equals("car_at_place")) {
            notifBuilder.setSmallIcon(R.drawable.ic_launcher_rounded_geo);
        }
        notifBuilder.setLargeIcon(icon);
        notifBuilder.setContentTitle(title);
        notifBuilder.setContentText(message);
        notifBuilder.setTicker("Заказ такси");
        NotificationCompat.BigTextStyle notifStyle = new NotificationCompat.BigTextStyle();
        notifStyle.bigText(detailedText);
        notifBuilder.setStyle(notifStyle);
        notifBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        notifBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notifBuilder.setAutoCancel(true);
        notifBuilder.setSound(soundUri);
        notifBuilder.setPriority(Notification.PRIORITY_HIGH);
        notifBuilder.setColor(Color.YELLOW);
        notifBuilder.addAction(R.drawable.none, "Открыть", pendingIntent);
        notifBuilder.setContentIntent(pendingIntent);
        // Id 101 is used on every call, so a new notification replaces the previous one instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(101, notifBuilder.build());

        if (orderStatus.equals("car_assigned") || orderStatus.equals("car_at_place")) {
            // Android reads the pattern as alternating off and on durations in milliseconds: start
            // at once, then three 200 ms pulses with 30 ms gaps. The -1 passed to vibrate means no
            // repeat.
            long[] vibrationPattern = {0, 200, 30, 200, 30, 200};
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(vibrationPattern, -1);
            }
        }
    }
}
