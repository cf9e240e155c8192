/*
 * Exercises ReserveOrder, the screen for an order placed for a later time, against StandInServers.
 * It covers sending an order from the draft, counting down to the picked time, following status
 * changes through the poll, cancelling, and handling the reply to the send. Helpers from
 * TrackingOrderTest build the draft and intent, wait for the order id and run the cancel with no
 * reply. An order either comes fresh from the draft, opened with an empty id, or is stored
 * beforehand by storedPrior with date_unix set some time ahead. dateUnixIn and time work out those
 * offsets.
 */
package com.syrelio.aist;

import static com.syrelio.aist.TrackingOrderTest.cancelWithoutReply;
import static com.syrelio.aist.TrackingOrderTest.orderDraft;
import static com.syrelio.aist.TrackingOrderTest.orderIntent;
import static com.syrelio.aist.TrackingOrderTest.waitForOrderId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.TrackingOrder;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import app.database.OrderStore;
import app.events.TextHolder;
import app.helper.OrderPrefs;
import app.model.RouteDraft;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StandInServers;

/** A prior order on ReserveOrder. */
public class ReserveOrderTest extends AppTest {

    /** date_unix as the time picker stores it: the wall-clock time that far ahead, read as UTC millis. */
    static String dateUnixIn(long millis) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Adds the zone offset so the value matches what the picker stores: in UTC+10 this is now
        // + 36,000,000 + millis.
        return String.valueOf(now + TimeZone.getDefault().getOffset(now) + millis);
    }

    static long time(int days, int hours, int minutes, int seconds) {
        // time(2, 3, 4, 30) = ((48 + 3) * 60 + 4) * 60000 + 30000 = 183,870,000 ms; the extra 30
        // seconds keeps the minute shown as 04 while the test runs.
        return ((days * 24L + hours) * 60 + minutes) * 60000 + seconds * 1000L;
    }

    /** A stored prior order, as OrderSubmitter stores one. */
    private String storedPrior(String id, long in) {
        RouteDraft order = new RouteDraft();
        order.setMarker(id);
        order.setFromStreet("улица Ленина");
        order.setStatus("new");
        // memo "true" matches what the send path stores, as the first test's stored(id).getMemo()
        // check shows.
        order.setMemo("true");
        order.setDateUnix(dateUnixIn(in));
        new OrderStore(app).saveOrder(order);
        return id;
    }

    @Test
    public void sendsCountsDownFollowsAndCancels() throws Exception {
        orderDraft(app, true);
        // this_date is sent as priorTime word for word, while date_unix drives the countdown.
        new OrderPrefs(app).writeValue("this_date", "01.01.2030 10:00");
        new OrderPrefs(app).writeValue("date_unix", dateUnixIn(time(2, 3, 4, 30)));
        ReserveOrder r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class, "")).get();
        waitForOrderId(r);
        String id = StandInServers.lastOrderId();
        assertEquals("01.01.2030 10:00", StandInServers.order(id).getString("priorTime"));
        assertEquals("true", stored(id).getMemo());
        // The draft's street is cleared once the order is sent.
        assertEquals("", new OrderPrefs(app).readValue("from_street"));
        // Two days, 3 hours and 4 minutes, from time(2, 3, 4, 30).
        assertEquals("2 дня", text(r, R.id.order_day));
        assertEquals("03", text(r, R.id.order_hour));
        assertEquals("04", text(r, R.id.order_min));
        assertTrue(r.findViewById(R.id.btn_cancel_order).isClickable());

        // the dispatcher assigns a car: the poll stores the status and opens TrackingOrder
        StandInServers.assignCar(id, "101");
        // Idling 5 seconds lets the poll run and see the assigned car.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("TrackingOrder", () -> "car_assigned".equals(stored(id).getStatus()));
        assertEquals(id, nextStartedOf(TrackingOrder.class).getStringExtra("order_id"));
        assertEquals("Машина назначена", stored(id).getAux3());
        assertTrue(r.isFinishing());

        // back on the stored order, cancel asks and cancels
        ReserveOrder again = launch(ReserveOrder.class, orderIntent(app, ReserveOrder.class, id));
        again.findViewById(R.id.btn_cancel_order).performClick();
        // Cancel first shows a confirmation dialog; its yes button sends the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitFor("OrderInfo", again::isFinishing);
        assertEquals(id, nextStartedOf(OrderInfo.class).getStringExtra("order_id"));
        assertEquals("rejected", StandInServers.order(id).getString("status"));
        assertEquals(r.getString(R.string.text_order_label_cancel), stored(id).getAux3());
    }

    /**
     * A stored order is shown and counted down. Day words: 1, 21 день; 2-4, 22-24 дня; 5-20, 25-30 дней; under a
     * day the day is hidden; a past time hides the countdown.
     */
    @Test
    public void dayWordsAndCountdown() {
        // Pairs of day count and expected word: 11 to 14 take дней even though they end in 1 to 4,
        // while 21 and 22 follow their last digit.
        String[][] days = {{"1", "день"}, {"2", "дня"}, {"4", "дня"}, {"5", "дней"}, {"11", "дней"}, {"12", "дней"},
                {"14", "дней"}, {"20", "дней"}, {"21", "день"}, {"22", "дня"}, {"25", "дней"}};
        for (String[] d : days) {
            ReserveOrder r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class,
                    storedPrior("d" + d[0], time(Integer.parseInt(d[0]), 5, 0, 30)))).get();
            assertEquals(d[0] + " " + d[1], text(r, R.id.order_day));
            assertEquals("05", text(r, R.id.order_hour));
        }
        ReserveOrder r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class, storedPrior("h", time(0, 7, 4, 30)))).get();
        assertEquals("Заказ №h", r.getSupportActionBar().getTitle().toString());
        assertTrue(text(r, R.id.order_source_a).startsWith("улица Ленина"));
        assertEquals(View.GONE, r.findViewById(R.id.order_day).getVisibility());
        assertEquals("07:04", text(r, R.id.order_hour) + ":" + text(r, R.id.order_min));
        // Idling 65 minutes turns 07:04 into 05:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(65));
        assertEquals("05:59", text(r, R.id.order_hour) + ":" + text(r, R.id.order_min));
        // -60000 puts the order one minute in the past.
        r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class, storedPrior("past", -60000))).get();
        assertEquals(View.GONE, r.findViewById(R.id.order_time).getVisibility());
    }

    /** The poll: "new" changes nothing, a rejection is stored with its label and opens OrderInfo. */
    @Test
    public void pollRejectionOpensOrderInfo() throws Exception {
        orderDraft(app, true);
        new OrderPrefs(app).writeValue("this_date", "01.01.2030 10:00");
        new OrderPrefs(app).writeValue("date_unix", dateUnixIn(time(1, 0, 0, 0)));
        ReserveOrder r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class, "")).get();
        waitForOrderId(r);
        String id = StandInServers.lastOrderId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits until a "Logos" log line shows a successProcessing reply carrying status new,
        // proving a poll ran and changed nothing.
        waitFor("the poll's reply", () -> ShadowLog.getLogsForTag("Logos").stream()
                .anyMatch(l -> l.msg.startsWith("successProcessing") && l.msg.contains("\"status\":\"new\"")));
        assertNull(nextStartedOf(TrackingOrder.class));
        assertEquals("new", stored(id).getStatus());
        StandInServers.setStatus(id, "rejected");
        // Idling 30 seconds lets a later poll pick up the rejection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the rejection", () -> "rejected".equals(stored(id).getStatus()));
        assertEquals(app.getString(R.string.text_order_status1), stored(id).getAux3());
        assertEquals(id, nextStartedOf(OrderInfo.class).getStringExtra("order_id"));
    }

    @Test
    public void failedCancelFreesTheScreen() throws Exception {
        // A stored order one day ahead is handed to the shared helper for the cancel without a
        // reply.
        cancelWithoutReply(launch(ReserveOrder.class, orderIntent(app, ReserveOrder.class, storedPrior("88", time(1, 0, 0, 0)))));
    }

    /** onEvent: a usable id goes to the title; an empty reply, error texts, waitTime and an unusable result go back. */
    @Test
    public void orderIdChecks() {
        ReserveOrder r = screen(ReserveOrder.class, orderIntent(app, ReserveOrder.class, storedPrior("77", time(1, 0, 0, 0)))).get();
        // Posted the same way as the reply to a send: a usable result becomes the title and
        // this_order_id.
        EventBus.getDefault().post(new TextHolder("{\"result\":\"1234\"}"));
        assertEquals("Заказ №1234", r.getSupportActionBar().getTitle().toString());
        assertEquals("1234", new OrderPrefs(app).readValue("this_order_id"));
        assertNull(nextStartedOf(MainActivity.class));
        // Each row holds a reply and its expected toast. An errorMessage of "null" falls back to
        // the general text, like an empty reply. Every row sends the user back to MainActivity.
        String[][] back = {
                {"", r.getString(R.string.text_cancel_order1)},
                {"{\"result\":\"1235\",\"errorCode\":\"7\",\"errorMessage\":\"Нет машин\"}", "Нет машин"},
                {"{\"result\":\"1236\",\"errorCode\":\"7\",\"errorMessage\":\"null\"}", r.getString(R.string.text_cancel_order1)},
                {"{\"result\":\"waitTime:120\"}", r.getString(R.string.text_cancel_order2)},
                {"{\"result\":\"Ошибка: адрес\"}", r.getString(R.string.text_cancel_order1)}};
        for (String[] c : back) {
            EventBus.getDefault().post(new TextHolder(c[0]));
            assertEquals(c[0], c[1], toast());
            assertNotNull(c[0], nextStartedOf(MainActivity.class));
        }
    }
}
