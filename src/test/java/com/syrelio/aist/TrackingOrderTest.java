/*
 * Tests TrackingOrder from sending an order through following it to its end. city reads the first
 * city of stubs/server/city.json. orderDraft stores that city in CityDao, writes a full order
 * draft into OrderPrefs and can log in. orderIntent passes the order_id; an empty id makes the
 * screen send the draft as a new order, which waitForOrderId detects through the title. The tests
 * cover the full flow of poll, map, push, notification and cancel, and a cancel without a reply.
 * They also cover an error reply, onEvent's parsing of results, the branches for a stored status
 * and a completed order found by the poll.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.TrackingOrder;
import com.syrelio.aist.service.OrderMessagingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import app.database.CityDao;
import app.database.OrderStore;
import app.events.TextHolder;
import app.helper.OrderPrefs;
import app.model.RouteDraft;
import app.model.ValueTriple;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServers;

/** Ordering now and following the order on TrackingOrder. */
public class TrackingOrderTest extends AppTest {

    /** City 1 of the stand-in data, as getCity serves it. */
    static JSONObject city() throws Exception {
        // The path is relative to the working directory and the bytes are read as UTF-8. The
        // fields used later are id, cityName and dispatcherTelFull.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/city.json")), "UTF-8"))
                .getJSONArray("cities").getJSONObject(0);
    }

    /**
     * An order draft in city 1 as Source leaves it, the city stored as MainActivity stores it and, when
     * loggedIn, the login of 79990000000 fetched from the stand-in and kept as ConfirmOrder keeps it.
     */
    static void orderDraft(Context context, boolean loggedIn) throws Exception {
        OrderPrefs prefs = new OrderPrefs(context);
        JSONObject city = city();
        ValueTriple stored = new ValueTriple();
        stored.setPrimary(city.getString("cityName"));
        stored.setSecondary(city.getString("id"));
        // The tertiary value holds the whole city JSON.
        stored.setTertiary(city.toString());
        new CityDao(context).insertCity(stored);
        String[][] draft = {{"city_id", "1"}, {"from_city", city.getString("cityName")}, {"from_street", "улица Ленина"},
                {"from_house", "5"}, {"from_housing", "2"}, {"from_lat", "50.2302"}, {"from_lon", "136.902"}, {"to_city", city.getString("cityName")},
                {"to_street", "проспект Мира"}, {"to_house", "12"}, {"to_housing", "1"}, {"to_lat", "50.2352"}, {"to_lon", "136.8985"},
                {"fio", "Иван"}, {"phone", "79990000000"}, {"tariff_id", "11"}, {"tab_tariff_radio", "Эконом"}};
        // The keys are the OrderPrefs fields the screen reads when it sends the order; tariff 11
        // belongs to city 1.
        for (String[] kv : draft) prefs.writeValue(kv[0], kv[1]);
        if (loggedIn) login();
    }

    static Intent orderIntent(Context context, Class<?> screen, String orderId) {
        return new Intent(context, screen).putExtra("order_id", orderId);
    }

    /** Waits until the screen has taken the id the stand-in gave the order it sent (the title shows it). */
    static void waitForOrderId(androidx.appcompat.app.AppCompatActivity a) throws InterruptedException {
        // lastOrderId stays null until the order reaches the server. The title must then end with
        // "№" and that id, which shows the screen has taken it.
        waitFor("the order id in the title", () -> StandInServers.lastOrderId() != null
                && a.getSupportActionBar().getTitle().toString().endsWith("№" + StandInServers.lastOrderId()));
    }

    @Test
    public void ordersFollowsAndCancels() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        orderDraft(app, true);
        // An empty order_id makes the screen send the draft instead of following an existing
        // order.
        ActivityController<TrackingOrder> screen = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, ""));
        TrackingOrder t = screen.get();
        View cancel = t.findViewById(R.id.btn_cancel_order);
        waitForOrderId(t);
        String id = StandInServers.lastOrderId();
        assertEquals("улица Ленина", StandInServers.order(id).getString("fromStreet"));
        assertEquals("5", StandInServers.order(id).getString("fromHouse"));
        assertEquals("12", StandInServers.order(id).getString("toHouse"));
        // The sent order is stored locally, and the draft's from_street is cleared.
        assertEquals("улица Ленина", stored(id).getFromStreet());
        assertEquals("", new OrderPrefs(app).readValue("from_street"));
        assertTrue(cancel.isEnabled() && cancel.getVisibility() == View.VISIBLE);

        // the dispatcher assigns a car: the poll shows and stores the label, the car's position moves the marker
        StandInServers.assignCar(id, "101");
        // Five seconds of looper time let the status poll run and pick up the assigned car.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the assigned label", () -> text(t, R.id.text_trackingstatus).equals("Машина назначена"));
        assertEquals("Машина назначена", stored(id).getAux3());
        StandInServers.moveCar("101", 50.2311, 136.9011);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) t.getSupportFragmentManager().findFragmentByTag("TrackingOrderTag")).getMapAsync(m -> map[0] = m);
        // Exact equality holds because the camera is centred on the coordinates the car was moved
        // to.
        waitFor("the car on the map", () -> map[0].getCameraPosition().target.latitude == 50.2311
                && map[0].getCameraPosition().target.longitude == 136.9011);

        // a pushed message: status, car, driver and the call-driver button
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("order_id", id)
                .putExtra("status", "car_assigned").putExtra("status_label", "Машина назначена").putExtra("carTime", "7")
                .putExtra("car", "Белый Hyundai Solaris А101ВС").putExtra("driver", "Петров Сергей")
                .putExtra("tel", "79000001101").putExtra("coords", "50.2302,136.902");
        // Creating the service with the push intent and calling startCommand delivers the message.
        // carTime "7" is shown as "Через 7 мин".
        Robolectric.buildService(OrderMessagingService.class, push).create().startCommand(0, 1);
        waitFor("the pushed status", () -> text(t, R.id.text_trackingstatus).equals("Через 7 мин"));
        assertEquals("Петров Сергей", text(t, R.id.driver_name));
        assertEquals("Белый Hyundai Solaris А101ВС", text(t, R.id.car_type));
        assertEquals(View.VISIBLE, t.findViewById(R.id.btn_calldriver).getVisibility());
        t.findViewById(R.id.btn_calldriver).performClick();
        assertEquals("tel:79000001101", nextStarted().getDataString());
        t.findViewById(R.id.btn_tracking_calldispather).performClick();
        // The dispatcher button dials the dispatcherTelFull of the stored city.
        assertEquals("tel:" + city().getString("dispatcherTelFull"), nextStarted().getDataString());

        // leaving the screen posts the order notification; back on it, cancel asks and cancels
        screen.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Через 7 мин", shadowOf(nm).getNotification(101).extras.getString("android.text"));
        screen.start().resume();
        cancel.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        // Cancelling through yes_btn finishes the screen and opens OrderInfo for the same id. The
        // order is then rejected on the server and stored with the cancel label.
        waitFor("OrderInfo", () -> t.isFinishing());
        assertEquals(id, nextStartedOf(OrderInfo.class).getStringExtra("order_id"));
        assertEquals("rejected", StandInServers.order(id).getString("status"));
        assertEquals("rejected", stored(id).getStatus());
        assertEquals(t.getString(R.string.text_order_label_cancel), stored(id).getAux3());
    }

    /** A cancel that gets no reply frees the screen: the progress dialog closes and the button works again. */
    static void cancelWithoutReply(Activity screen) throws Exception {
        // With the servers stopped, the cancel request gets no reply. The progress dialog is
        // captured right after yes is clicked so the wait can watch it close.
        StandInServers.stop();
        screen.findViewById(R.id.btn_cancel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the progress dialog to close", () -> !progress.isShowing());
        assertTrue(screen.findViewById(R.id.btn_cancel_order).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedCancelFreesTheScreen() throws Exception {
        // Order 88 with status new is followed without a draft, so only the cancel talks to the
        // server.
        cancelWithoutReply(launch(TrackingOrder.class, orderIntent(app, TrackingOrder.class, "88").putExtra("status", "new")));
    }

    @Test
    public void errorReplyReturnsToMainWithItsMessage() throws Exception {
        // Without a login the server replies with an error. The screen returns to MainActivity and
        // toasts the message, and no order is created or stored.
        orderDraft(app, false);
        TrackingOrder t = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, "")).get();
        waitFor("the way back", t::isFinishing);
        assertNotNull(nextStartedOf(MainActivity.class));
        assertEquals("Войдите по коду из SMS и повторите заказ", toast());
        assertNull(StandInServers.lastOrderId());
        assertTrue(new OrderStore(app).getOrders().isEmpty());
    }

    /** onEvent: a usable id goes to the title; error texts, waitTime and an unusable result go back. */
    @Test
    public void orderIdChecks() {
        TrackingOrder t = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, "77").putExtra("status", "new")).get();
        // An empty text leaves the title on the intent's id, 77.
        EventBus.getDefault().post(new TextHolder(""));
        assertEquals("Заказ №77", t.getSupportActionBar().getTitle().toString());
        // A numeric result becomes the title id and this_order_id and enables cancel, with no
        // screen change.
        EventBus.getDefault().post(new TextHolder("{\"result\":\"1234\"}"));
        assertEquals("Заказ №1234", t.getSupportActionBar().getTitle().toString());
        assertEquals("1234", new OrderPrefs(app).readValue("this_order_id"));
        assertTrue(t.findViewById(R.id.btn_cancel_order).isEnabled());
        assertNull(nextStarted());
        // Four replies send the screen back with a toast. A present errorMessage is shown as is,
        // while the string "null" falls back to text_cancel_order1. A waitTime result gives
        // text_cancel_order2, and any other non-numeric result gives text_cancel_order1.
        String[][] back = {
                {"{\"result\":\"1235\",\"errorCode\":\"7\",\"errorMessage\":\"Нет машин\"}", "Нет машин"},
                {"{\"result\":\"1236\",\"errorCode\":\"7\",\"errorMessage\":\"null\"}", t.getString(R.string.text_cancel_order1)},
                {"{\"result\":\"waitTime:120\"}", t.getString(R.string.text_cancel_order2)},
                {"{\"result\":\"Ошибка: адрес\"}", t.getString(R.string.text_cancel_order1)}};
        for (String[] c : back) {
            EventBus.getDefault().post(new TextHolder(c[0]));
            // The reply text is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], toast());
            assertNotNull(c[0], nextStartedOf(MainActivity.class));
        }
    }

    /** applyOrderStatus: what a stored order shows when the screen starts. */
    @Test
    public void storedStatusBranches() {
        // new and car_assigned keep the cancel button as onCreate left it (hidden until the poll answers)
        String[][] cases = { // status, car -> cancel visibility, driver shown, searching shown
                {"new", "", "GONE", "no", "yes"},
                {"car_assigned", "Белый Hyundai Solaris А101ВС", "GONE", "yes", "no"},
                {"car_at_place", "", "INVISIBLE", "no", "no"},
                {"executing", "", "INVISIBLE", "no", "no"}};
        // The ids "500" to "503" keep each case's stored order apart.
        int n = 0;
        for (String[] c : cases) {
            String id = "50" + n++;
            RouteDraft order = new RouteDraft();
            order.setMarker(id);
            order.setStatus(c[0]);
            order.setStatusLabel("метка " + c[0]);
            order.setAux6(c[1]);
            order.setAux7("Петров Сергей");
            new OrderStore(app).saveOrder(order);
            // Each launch starts with an empty order_id preference, so the case depends only on
            // the intent and the stored order.
            new OrderPrefs(app).writeValue("order_id", "");
            TrackingOrder t = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, id).putExtra("status", c[0])).get();
            String what = String.join(" ", c);
            View cancel = t.findViewById(R.id.btn_cancel_order);
            // Maps the visibility constant to the name used in cases, so all three states can be
            // compared as text.
            assertEquals(what, c[2], cancel.getVisibility() == View.VISIBLE ? "VISIBLE" : cancel.getVisibility() == View.GONE ? "GONE" : "INVISIBLE");
            assertEquals(what, c[3].equals("yes"), t.findViewById(R.id.driver_layout).getVisibility() == View.VISIBLE);
            assertEquals(what, c[4].equals("yes"), t.findViewById(R.id.text_trackingorder_dop).getVisibility() == View.VISIBLE);
            assertEquals(what, "метка " + c[0], text(t, R.id.text_trackingstatus));
            if (c[3].equals("yes")) assertEquals(what, "Петров Сергей", text(t, R.id.driver_name));
            assertFalse(what, t.isFinishing());
        }
        // The status string is also the id. completed and rejected both finish at once and open
        // OrderInfo with that id.
        for (String status : new String[]{"completed", "rejected"}) {
            RouteDraft order = new RouteDraft();
            order.setMarker(status);
            order.setStatus(status);
            new OrderStore(app).saveOrder(order);
            new OrderPrefs(app).writeValue("order_id", "");
            TrackingOrder t = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, status).putExtra("status", status)).get();
            assertTrue(status, t.isFinishing());
            assertEquals(status, nextStartedOf(OrderInfo.class).getStringExtra("order_id"));
        }
    }

    /** The poll: a completed order is stored with its label and cost and opens OrderInfo. */
    @Test
    public void completedOrderOpensOrderInfo() throws Exception {
        orderDraft(app, true);
        TrackingOrder t = screen(TrackingOrder.class, orderIntent(app, TrackingOrder.class, "")).get();
        waitForOrderId(t);
        String id = StandInServers.lastOrderId();
        // The car is assigned before completion, so the stored order gets the driver that
        // StandInServers links to car 102.
        StandInServers.assignCar(id, "102");
        StandInServers.setStatus(id, "completed");
        // The poll picks up the completed status in five seconds of looper time. It stores the
        // order with text_order_status5, the server's cost as the tag and the driver as aux7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("OrderInfo", t::isFinishing);
        assertEquals(id, nextStartedOf(OrderInfo.class).getStringExtra("order_id"));
        RouteDraft order = stored(id);
        assertEquals("completed", order.getStatus());
        assertEquals(t.getString(R.string.text_order_status5), order.getAux3());
        assertEquals(StandInServers.order(id).getString("cost"), order.getTag());
        assertEquals("Сидоров Алексей", order.getAux7());
    }
}
