/*
 * Checks OrderInfo, the screen for a finished order, together with Review. Orders come either from
 * OrderFixture's submit and dispatch, where the final dispatch yields the intent that opens
 * OrderInfo, or are saved straight to OrderStore to cover a missing destination and car. Buttons
 * are then clicked in turn. Each click is judged by the next started intent, by the draft left in
 * OrderPrefs, or by what StandInServers received.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.Review;
import com.syrelio.aist.activities.Source;

import app.database.OrderStore;
import app.helper.OrderPrefs;
import app.model.RouteDraft;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServers;

/** OrderInfo shows a finished order and shares, repeats, reverses, reviews and deletes it; Review sends the rating. */
public class OrderInfoTest extends OrderFixture {
    @Test
    public void showsTheFinishedOrderAndActsOnIt() throws Exception {
        String id = submit("now", TO_AIRPORT);
        // Dispatching to completed returns the last intent TrackingOrder started, and that intent
        // opens OrderInfo on this order.
        OrderInfo info = launch(OrderInfo.class, dispatch(id, "completed"));
        assertEquals("Заказ №" + id, ((Toolbar) info.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("улица Ленина 3\nСеверогорск", text(info.findViewById(R.id.order_source_a)));
        assertEquals("Аэропорт Северогорск \nСеверогорск", text(info.findViewById(R.id.order_source_b)));
        TextView status = info.findViewById(R.id.status_text);
        assertEquals("Заказ выполнен", status.getText().toString());
        assertEquals(Color.parseColor("#009C4C"), status.getCurrentTextColor());
        assertEquals(R.drawable.done, shadowOf(info.findViewById(R.id.status_image).getBackground()).getCreatedFromResId());
        // The cost is taken from what the server holds for the order rather than from a fixed
        // value, and the currency suffix is appended.
        assertEquals(StandInServers.order(id).getString("cost") + " руб.", text(info.findViewById(R.id.info_cost)));
        assertEquals("Петров Сергей", text(info.findViewById(R.id.driver_name)));
        assertEquals("Белый Hyundai Solaris А101ВС", text(info.findViewById(R.id.car_type)));
        // The time is when the order was submitted, so only its shape is checked.
        assertTrue(text(info.findViewById(R.id.order_source_time)).matches("Время подачи\n\\d\\d\\.\\d\\d\\.\\d{4} в \\d\\d:\\d\\d"));
        ViewGroup services = info.findViewById(R.id.list_dopservice);
        // The tariff comes first, then one row for each option in the draft's ";"-separated
        // checkbox text, so one tariff plus two options gives three rows.
        String[] listed = {"Эконом", "Багаж", "Детское кресло"};
        assertEquals(listed.length, services.getChildCount());
        for (int i = 0; i < listed.length; i++) assertEquals(listed[i], text(services.getChildAt(i)));

        info.findViewById(R.id.btn_order_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is taken from the intent wrapped inside the chooser and must end with
        // the app's package name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("com.syrelio.aist"));

        // The same OrderPrefs is read after each button, so the repeat and reverse assertions
        // check the draft those clicks rewrote.
        OrderPrefs draft = new OrderPrefs(app);
        info.findViewById(R.id.btn_repeat_order).performClick();
        assertEquals(Source.class.getName(), nextStarted().getComponent().getClassName());
        assertDraft(draft, "from_city", "Северогорск", "from_street", "улица Ленина", "from_house", "3", "from_apart", "15",
                "to_city", "Северогорск", "to_street", "Аэропорт Северогорск", "to_lat", "50.2135", "tariff_id", "11",
                "tab_tariff_checkbox", "Багаж;Детское кресло");

        // Reverse swaps the two ends. The destination's street and coordinates become the origin,
        // the origin's house, building, porch and flat become the destination's, and the two
        // public-place flags trade values. The destination had no building, so from_building comes
        // out empty.
        info.findViewById(R.id.btn_reverse).performClick();
        assertEquals(Source.class.getName(), nextStarted().getComponent().getClassName());
        assertDraft(draft, "from_city", "Северогорск", "from_street", "Аэропорт Северогорск", "from_house", "", "from_lat", "50.2135",
                "from_lon", "136.8905", "from_building", "", "to_street", "улица Ленина", "to_house", "3", "to_lat", "50.2302",
                "to_lon", "136.899", "to_building", "2", "to_porch", "1", "to_apart", "15", "public_place", "true", "public_place_to", "false");

        info.findViewById(R.id.btn_review).performClick();
        Intent review = nextStarted();
        assertEquals(Review.class.getName(), review.getComponent().getClassName());
        assertEquals(id, review.getStringExtra("order_id"));

        // Deleting is done last because it removes the order the other buttons read. Afterwards no
        // stored order has this id, and the main screen opens.
        info.findViewById(R.id.btn_delete_order).performClick();
        assertTrue(new OrderStore(app).findOrders("orderid", id).isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reviewIsPostedAndMarksTheOrderReviewed() throws Exception {
        String id = submit("now", TO_AIRPORT);
        OrderInfo info = launch(OrderInfo.class, dispatch(id, "completed"));
        info.findViewById(R.id.btn_review).performClick();
        // Review is launched with the intent OrderInfo started, so it carries the order id.
        Review review = launch(Review.class, nextStarted());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.review)).setText("Быстро и чисто");
        review.findViewById(R.id.btn_review_save).performClick();
        // The one-element array lets the waiting lambda keep the intent it took, because
        // nextStarted consumes that intent.
        Intent[] next = new Intent[1];
        waitFor("OrderInfo reopened", () -> (next[0] = nextStarted()) != null);

        JSONObject kept = StandInServers.review(id);
        // A rating of 4 arrives as the text "4.0". from and to are the order's two streets, and
        // the client fields come from the submitted draft.
        String[] expected = {"orderId", id, "grade", "4.0", "comment", "Быстро и чисто", "from", "улица Ленина",
                "to", "Аэропорт Северогорск", "clientName", "Иван", "clientPhone", "79990000000"};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], kept.getString(expected[i]));
        // Setting aux13 to true marks the order as reviewed, so the reopened OrderInfo must
        // disable the button and change its text.
        assertEquals("true", stored(id).getAux13());
        OrderInfo again = launch(OrderInfo.class, next[0]);
        TextView button = again.findViewById(R.id.btn_review);
        assertFalse(button.isEnabled());
        assertEquals("Отзыв отправлен", button.getText().toString());
    }

    @Test
    public void aCancelledOrderWithoutDestinationOrCarShowsOnlyWhatItHas() {
        RouteDraft order = new RouteDraft();                  // as OrderSubmitter stores it, then cancelled as ReserveOrder marks it
        order.setFromCity("Северогорск");
        order.setFromStreet("улица Ленина");
        order.setFromHouse("3");
        order.setMarker("1001");
        order.setStatus("rejected");
        order.setStatusLabel("Заказ отменён");
        order.setAux10("16.12.2026 14:02");
        // With aux13 set to false, the review button stays enabled, which the last assertion
        // checks.
        order.setAux13("false");
        new OrderStore(app).saveOrder(order);
        OrderInfo info = launch(OrderInfo.class, new Intent(app, OrderInfo.class).putExtra("order_id", "1001"));
        TextView status = info.findViewById(R.id.status_text);
        assertEquals("Заказ отменён", status.getText().toString());
        assertEquals(Color.parseColor("#E50023"), status.getCurrentTextColor());
        assertEquals(R.drawable.cancel, shadowOf(info.findViewById(R.id.status_image).getBackground()).getCreatedFromResId());
        // Without a destination or an assigned car, each of these four views must be GONE.
        for (int gone : new int[]{R.id.info_source_layout, R.id.order_source_b_layout, R.id.order_source_driver, R.id.btn_reverse})
            assertEquals(View.GONE, info.findViewById(gone).getVisibility());
        // The stored creation time is shown again, with "в" placed between the date and the clock.
        assertEquals("Время подачи\n16.12.2026 в 14:02", text(info.findViewById(R.id.order_source_time)));
        // No tariff or options were stored, so the services list stays empty.
        assertEquals(0, ((ViewGroup) info.findViewById(R.id.list_dopservice)).getChildCount());
        assertTrue(info.findViewById(R.id.btn_review).isEnabled());
    }

    @Test
    public void anOrderNotStoredClosesTheScreen() {
        // Only create is run. The activity must already be finishing after onCreate when the id is
        // not in the store, and it must have started MainActivity.
        OrderInfo info = Robolectric.buildActivity(OrderInfo.class, new Intent(app, OrderInfo.class).putExtra("order_id", "404")).create().get();
        assertTrue(info.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Each key is read and its value asserted, with the key used as the failure message so a
     * mismatch names the field.
     */
    static void assertDraft(OrderPrefs draft, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i], pairs[i + 1], draft.readValue(pairs[i]));
    }
}
