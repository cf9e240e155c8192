/*
 * Checks the orders section at three levels: the full flow through MainActivity's drawer with
 * orders submitted and dispatched through OrderFixture, OrderAdapter's row binding on hand-stored
 * orders, and the header rule in OrderListFragment. Rows are RouteDraft objects read from
 * OrderStore. A header is a RouteDraft with mode -1 whose street holds the header text. The "ru"
 * qualifier fixes the language of the month abbreviations that the time labels are compared
 * against.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.TrackingOrder;
import com.syrelio.aist.fragments.OrderListFragment;

import androidx.fragment.app.FragmentActivity;

import app.database.OrderStore;
import app.model.RouteDraft;
import app.ui.adapter.OrderAdapter;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The orders section lists active orders, then finished ones, each under its header; a tap opens the order's screen. */
@Config(qualifiers = "ru")
public class OrderHistoryTest extends OrderFixture {
    @Test
    public void listsOrdersByStateAndOpensEach() throws Exception {
        // screen returns the controller, so the activity can later be paused and resumed to make
        // the section reload its list.
        ActivityController<MainActivity> main = screen(MainActivity.class, null);
        ListView drawer = (ListView) main.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer item 2 opens the orders section, and the 300 ms idle covers the drawer's delay
        // before it swaps in the fragment.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.layout_list_order).getVisibility());
        // With the store empty, the layout holding the empty message is shown; once orders exist
        // it must be GONE.
        assertEquals("Заказов пока нет", text(main.get().findViewById(R.id.text_list_order_fail)));

        // The first order is dispatched to completed, so it belongs in the finished section, while
        // the other two stay active.
        String done = submit("now", TO_AIRPORT);
        dispatch(done, "completed");
        String prior = submit("prior", "from_street", "проспект Мира", "from_house", "12", "this_date", "05.03.2027 09:07", "date_unix", "1804237620000");
        String now = submit("now", "from_street", "улица Строителей", "from_house", "5");
        main.pause().resume();                       // back on the section: the list is read again

        ListView list = main.get().findViewById(R.id.list_order);
        assertEquals(View.GONE, main.get().findViewById(R.id.layout_list_order).getVisibility());
        // Five rows are expected: the active header, two active orders, the finished header and
        // one finished order.
        assertEquals(5, list.getCount());
        // ListView creates child views only on layout, and 5000 pixels of height leave room for
        // all five rows, so getChildAt reaches each of them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // A spec with one entry is a header, checked by its title. Longer specs give the street,
        // the status and, for the pre-order, the time. Active rows are newest first, so the
        // immediate order, submitted last, comes before the pre-order.
        String[][] rows = {{"Активные заказы"}, {"улица Строителей 5", "Новый заказ"}, {"проспект Мира 12", "Пред.заказ", "05 мар. в 09:07"},
                {"Завершённые заказы"}, {"улица Ленина 3", "Заказ выполнен"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row.findViewById(rows[i].length == 1 ? R.id.detail_order_title : R.id.source_order_list)));
            if (rows[i].length > 1) assertEquals(rows[i][1], text(row.findViewById(R.id.source_order_status)));
            if (rows[i].length > 2) assertEquals(rows[i][2], text(row.findViewById(R.id.source_order_time)));
        }
        // The completed order's time is the moment it was submitted, so only the shape of the
        // label is checked: day, month word and clock.
        assertTrue(text(list.getChildAt(4).findViewById(R.id.source_order_time)).matches("\\d\\d \\S+ в \\d\\d:\\d\\d"));

        // Each entry pairs a row with the screen its state opens: the active immediate order opens
        // tracking, the pre-order opens ReserveOrder, and the finished order opens OrderInfo.
        Object[][] taps = {{1, TrackingOrder.class, now}, {2, ReserveOrder.class, prior}, {4, OrderInfo.class, done}};
        while (nextStarted() != null) ;
        list.performItemClick(list.getChildAt(0), 0, 0);  // a header does nothing
        assertEquals(null, nextStarted());
        for (Object[] tap : taps) {
            int at = (Integer) tap[0];
            list.performItemClick(list.getChildAt(at), at, at);
            Intent opened = nextStarted();
            assertEquals(((Class<?>) tap[1]).getName(), opened.getComponent().getClassName());
            assertEquals(tap[2], opened.getStringExtra("order_id"));
        }
        main.pause().stop().destroy();
    }

    @Test
    public void rowsTakeTypeColourAndDateFromTheOrder() {
        // stored as OrderSubmitter stores them ("dd.MM.yyyy HH:mm"; a pre-order's own time in aux11), then moved on
        String[][] orders = {{"1", "new", "false", "16.12.2026 14:02", "", "now", "#000000", "16 дек. в 14:02"},
                {"2", "car_assigned", "true", "16.12.2026 14:02", "05.09.2027 09:07", "prior", "#000000", "05 сент. в 09:07"},
                {"3", "completed", "false", "31.12.2026 23:59", "", "rejected", "#1D9245", "31 дек. в 23:59"},
                {"4", "rejected", "false", "01.01.2027 00:05", "", "rejected", "#D72028", "01 янв. в 00:05"}};
        // The columns are marker, status, memo flag, creation time, pre-order time, expected type
        // tag, expected colour and expected label. For example, order 2 has memo true, so it is
        // tagged prior and its label comes from the fifth column, not the fourth. The two finished
        // statuses share one type tag and differ only in colour, green for completed and red for
        // rejected.
        OrderStore store = new OrderStore(app);
        for (String[] o : orders) {
            RouteDraft order = new RouteDraft();
            order.setFromStreet("улица Ленина");
            order.setMarker(o[0]);
            order.setStatus(o[1]);
            order.setStatusLabel("метка " + o[0]);
            order.setMemo(o[2]);
            order.setAux10(o[3]);
            order.setAux11(o[4]);
            store.saveOrder(order);
        }
        List<RouteDraft> rows = store.getOrders();
        RouteDraft header = new RouteDraft();
        // Mode -1 marks the row as a header, which the adapter shows as a title only, with its
        // status hidden.
        header.setMode(-1);
        header.setFromStreet("Активные заказы");
        rows.add(0, header);
        OrderAdapter adapter = new OrderAdapter(app, rows);
        ViewGroup parent = new FrameLayout(app);

        View headerRow = adapter.getView(0, null, parent);
        assertEquals("Активные заказы", text(headerRow.findViewById(R.id.detail_order_title)));
        assertEquals(View.GONE, headerRow.findViewById(R.id.source_order_status).getVisibility());
        assertEquals("-1", headerRow.findViewById(R.id.source_order_list).getTag(R.id.tag_order_field).toString());
        for (String[] o : orders) {
            // With the header the list has five rows, so order 1 lands at 5 - 1 = 4 and order 4,
            // saved last, lands at 1.
            int at = rows.size() - Integer.parseInt(o[0]);                 // newest first, after the header
            View row = adapter.getView(at, at == 4 ? headerRow : null, parent); // a header's row reused for an order
            TextView street = row.findViewById(R.id.source_order_list), status = row.findViewById(R.id.source_order_status);
            // On the reused header row the title must be hidden again and the status shown, so
            // recycling resets both visibilities.
            assertEquals(View.GONE, row.findViewById(R.id.detail_order_title).getVisibility());
            // The id and the type are carried as tags on the street view, not as visible text.
            assertEquals(o[0], street.getTag(R.id.tag_order_id));
            assertEquals(o[5], street.getTag(R.id.tag_order_type));
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals("метка " + o[0], status.getText().toString());
            assertEquals(Color.parseColor(o[6]), status.getCurrentTextColor());
            assertEquals(o[7], text(row.findViewById(R.id.source_order_time)));
        }
    }

    @Test
    public void aSectionWithoutOrdersHasNoHeader() {
        // Only a completed order is stored, so the list should hold just the finished header and
        // this order, with no active header.
        RouteDraft done = new RouteDraft();
        done.setMarker("1");
        done.setStatus("completed");
        done.setAux10("16.12.2026 14:02");
        new OrderStore(app).saveOrder(done);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its list can be found on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OrderListFragment()).commitNow();
        ListView list = host.findViewById(R.id.list_order);
        assertEquals(2, list.getCount());
        assertEquals("Завершённые заказы", ((RouteDraft) list.getItemAtPosition(0)).getFromStreet());
        assertEquals("1", ((RouteDraft) list.getItemAtPosition(1)).getMarker());
    }
}
