package com.syrelio.aist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syrelio.aist.activities.TrackingOrder;

import app.events.TextHolder;
import app.helper.OrderPrefs;
import app.helper.OrderSubmitter;


import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServers;

/** Orders stored the app's way: OrderSubmitter against the stand-in, then the status updates TrackingOrder makes. */
public abstract class OrderFixture extends AppTest {
    /** A draft as Source leaves it: from a house to a public place, tariff and options chosen. */
    static final String[] TO_AIRPORT = {"from_city", "Северогорск", "from_street", "улица Ленина", "from_house", "3",
            "from_housing", "", "from_building", "2", "from_porch", "1", "from_apart", "15", "from_lat", "50.2302", "from_lon", "136.899",
            "to_city", "Северогорск", "to_street", "Аэропорт Северогорск", "to_house", "", "to_lat", "50.2135", "to_lon", "136.8905",
            "public_place", "false", "public_place_to", "true", "tariff_id", "11", "tab_tariff_radio", "Эконом",
            "tab_tariff_checkbox", "Багаж;Детское кресло", "fio", "Иван", "phone", "79990000000", "this_date", "", "date_unix", ""};

    /** Fills the draft (key, value pairs), submits it as "now" or "prior" and returns the id it is stored under. */
    String submit(String type, String... draft) throws Exception {
        OrderPrefs prefs = new OrderPrefs(app);
        if (prefs.readValue("api_token").isEmpty()) login();
        for (int i = 0; i < draft.length; i += 2) prefs.writeValue(draft[i], draft[i + 1]);
        Submitted submitted = new Submitted();
        EventBus.getDefault().register(submitted);
        new OrderSubmitter(app, type).sendOrder();
        waitFor("order submitted", () -> submitted.reply != null);   // stored and the draft cleared
        EventBus.getDefault().unregister(submitted);
        return new JSONObject(submitted.reply).getString("result");
    }

    /**
     * The dispatcher gives the order car 101 and moves it to the status; TrackingOrder, open on the order,
     * polls and stores the update (a final status also starts OrderInfo: its intent is returned).
     */
    Intent dispatch(String id, String status) throws Exception {
        StandInServers.assignCar(id, "101");
        StandInServers.setStatus(id, status);
        ActivityController<TrackingOrder> tracking = Robolectric.buildActivity(TrackingOrder.class,
                new Intent(app, TrackingOrder.class).putExtra("order_id", id).putExtra("status", "new")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("status " + status + " stored", () -> stored(id).getStatus().equals(status));
        tracking.pause().stop().destroy();
        Intent next, last = null;
        while ((next = nextStarted()) != null) last = next;
        return last;
    }

    /** What OrderSubmitter posts once the order is stored: the createOrder reply. */
    public static class Submitted {
        volatile String reply;

        @Subscribe
        public void onEvent(TextHolder event) {
            reply = event.getValue();
        }
    }
}
