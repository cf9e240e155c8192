package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.TrackingOrder;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J18: the orders section lists active orders, then finished ones, each under its header; a tap opens the order's screen. */
@Config(qualifiers = "ru")
public class OrderHistoryTest extends OrderFixture {
    @Test
    public void listsOrdersByStateAndOpensEach() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) main.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.layout_list_order).getVisibility());
        assertEquals("Заказов пока нет", text(main.get().findViewById(R.id.text_list_order_fail)));

        String done = submit("now", TO_AIRPORT);
        dispatch(done, "completed");
        String prior = submit("prior", "from_street", "проспект Мира", "from_house", "12", "this_date", "05.03.2027 09:07", "date_unix", "1804237620000");
        String now = submit("now", "from_street", "улица Строителей", "from_house", "5");
        main.pause().resume();                       // back on the section: the list is read again

        ListView list = main.get().findViewById(R.id.list_order);
        assertEquals(View.GONE, main.get().findViewById(R.id.layout_list_order).getVisibility());
        assertEquals(5, list.getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        String[][] rows = {{"Активные заказы"}, {"улица Строителей 5", "Новый заказ"}, {"проспект Мира 12", "Пред.заказ", "05 мар. в 09:07"},
                {"Завершённые заказы"}, {"улица Ленина 3", "Заказ выполнен"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row.findViewById(rows[i].length == 1 ? R.id.detail_order_title : R.id.source_order_list)));
            if (rows[i].length > 1) assertEquals(rows[i][1], text(row.findViewById(R.id.source_order_status)));
            if (rows[i].length > 2) assertEquals(rows[i][2], text(row.findViewById(R.id.source_order_time)));
        }
        assertTrue(text(list.getChildAt(4).findViewById(R.id.source_order_time)).matches("\\d\\d \\S+ в \\d\\d:\\d\\d"));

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
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
