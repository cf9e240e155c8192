/*
 * Drives the address-details screen (DetailSource) through Robolectric. Each test launches it with
 * the extras a picked street or public place carries, types into its fields and presses confirm.
 * It then reads back what was written to OrderPrefs and to the AddressDao history. The helpers
 * follow one path: street builds the launch intent for a "from" or "to" act, type fills an
 * EditText, confirm clicks the main button and returns the class of the next screen, and idle
 * advances the main looper's clock.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.aist.activities.AddressList;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.Source;

import java.time.Duration;
import java.util.List;

import app.database.AddressDao;
import app.helper.OrderPrefs;
import app.model.AddressDetails;

import org.junit.Test;

/** The address details (DetailSource): prefill, the draft keys, the address history, the last-porch shortcut. */
public class DetailSourceTest extends AppTest {

    /** The extras FindSource sends for a picked street. */
    private Intent street(String act, String house) {
        // Every call sends the same city, street and coordinates, so only act and house vary; two
        // intents with the same house describe the same address, which the history test relies on.
        return new Intent(app, DetailSource.class).putExtra("act", act).putExtra("source_city", "Северогорск")
                .putExtra("source_street", "ул. Ленина").putExtra("source_house", house).putExtra("type_source", "street")
                .putExtra("lat_source", "50.23020").putExtra("lon_source", "136.90200");
    }

    private static void type(DetailSource screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Reads the first start request queued after the click, so the caller learns where the screen
     * navigated; if nothing was started, nextStarted gives null and getComponent throws instead of
     * failing an assertion.
     */
    private String confirm(DetailSource screen) {
        screen.findViewById(R.id.button_mainconfirm).performClick();
        return nextStarted().getComponent().getClassName();
    }

    /**
     * Moves the main looper's clock forward by whole seconds and runs every delayed task that
     * falls due in that span; the porch-shortcut timing below is measured with it.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void detailsStoredAndSourceOpened() {
        DetailSource screen = launch(DetailSource.class, street("from", "5"));
        assertEquals("Северогорск, ул. Ленина", ((TextView) screen.findViewById(R.id.detail_title1)).getText().toString());
        assertEquals("5", ((EditText) screen.findViewById(R.id.source_house)).getText().toString());
        View last = screen.findViewById(R.id.source_porch_last);
        // the shortcut needs 10 s of focus on the porch field
        screen.findViewById(R.id.source_porch).requestFocus();
        // Five seconds on the porch field and then ten on the apartment field must not reveal the
        // shortcut, which shows that it needs unbroken focus on the porch field, not total time.
        idle(5);
        screen.findViewById(R.id.source_apart).requestFocus();
        idle(10);
        assertEquals(View.INVISIBLE, last.getVisibility());
        // Refocusing starts the count again: at 9 s the shortcut is still hidden, and it appears
        // only with the tenth second.
        screen.findViewById(R.id.source_porch).requestFocus();
        idle(9);
        assertEquals(View.INVISIBLE, last.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        // The shortcut puts the full word into the field, but the stored value below is the short
        // form, so the screen abbreviates it when confirming.
        assertEquals("последний", ((EditText) screen.findViewById(R.id.source_porch)).getText().toString());
        type(screen, R.id.source_apart, "12");
        type(screen, R.id.source_comment, "у шлагбаума");
        // With act "from", confirming returns to Source.
        assertEquals(Source.class.getName(), confirm(screen));

        // Values are stored under keys that start with the act, as in from_house, except comment,
        // which has no prefix; the coordinates are kept as the exact strings that were passed in.
        OrderPrefs prefs = new OrderPrefs(app);
        assertEquals("Северогорск", prefs.readValue("from_city"));
        assertEquals("ул. Ленина", prefs.readValue("from_street"));
        assertEquals("5", prefs.readValue("from_house"));
        assertEquals("посл", prefs.readValue("from_porch"));
        assertEquals("12", prefs.readValue("from_apart"));
        assertEquals("у шлагбаума", prefs.readValue("comment"));
        assertEquals("50.23020", prefs.readValue("from_lat"));
        assertEquals("136.90200", prefs.readValue("from_lon"));
        List<AddressDetails> history = new AddressDao(app).getAddresses();
        assertEquals(1, history.size());
        // The one history row holds the abbreviated porch as well.
        assertEquals("посл", history.get(0).getPorch());
    }

    @Test
    public void historyKeepsOneRowPerAddress() throws Exception {
        // The first confirm types the full word and the second types the short form, and both are
        // stored as "посл"; together with the favourite mark below, the address still keeps a
        // single row.
        DetailSource first = launch(DetailSource.class, street("from", "5"));
        type(first, R.id.source_porch, "последний");
        confirm(first);
        // the same address as the destination, "посл" typed by hand
        DetailSource second = launch(DetailSource.class, street("to", "5"));
        // In "to" mode the comment field is hidden, so a destination carries no comment.
        assertEquals(View.GONE, second.findViewById(R.id.source_comment).getVisibility());
        type(second, R.id.source_porch, "посл");
        confirm(second);
        OrderPrefs prefs = new OrderPrefs(app);
        assertEquals("ул. Ленина", prefs.readValue("to_street"));
        assertEquals("посл", prefs.readValue("to_porch"));
        assertEquals("50.23020", prefs.readValue("to_lat"));
        // The pick-up and destination confirms of house 5 share one history row.
        assertEquals(1, new AddressDao(app).getAddresses().size());

        // marked as a favourite in the saved addresses, it is still the same address
        AddressList saved = launch(AddressList.class, new Intent(app, AddressList.class)
                .putExtra("return_source", "from").putExtra("return_activity", "main"));
        ListView rows = saved.findViewById(R.id.list_source);
        // The saved list fills after launch, so the test waits for a drawn row before clicking its
        // checkbox.
        waitFor("the saved address", () -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.box_source).performClick();
        // The checkbox stores the favourite mark as the string "true" in the row's checked field.
        assertEquals("true", new AddressDao(app).getAddresses().get(0).getChecked());
        DetailSource third = launch(DetailSource.class, street("from", "5"));
        type(third, R.id.source_porch, "посл");
        confirm(third);
        assertEquals(1, new AddressDao(app).getAddresses().size());

        // another house is another address
        confirm(launch(DetailSource.class, street("from", "7")));
        // A confirm with nothing typed still stores the address, and a different house number
        // counts as a new row.
        assertEquals(2, new AddressDao(app).getAddresses().size());
    }

    @Test
    public void publicPlaceAsksNoHouse() {
        // A public place comes with type_source public_place and no house extra.
        DetailSource screen = launch(DetailSource.class, new Intent(app, DetailSource.class).putExtra("act", "from")
                .putExtra("source_city", "Северогорск").putExtra("source_street", "Автовокзал").putExtra("type_source", "public_place")
                .putExtra("lat_source", "50.23250").putExtra("lon_source", "136.91500"));
        // All five building-level fields are hidden for a public place.
        for (int id : new int[]{R.id.source_house, R.id.source_housing, R.id.source_building, R.id.source_porch, R.id.source_apart})
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        confirm(screen);
        OrderPrefs prefs = new OrderPrefs(app);
        // For a public place, confirm sets public_place to "true", stores the place name as
        // from_street, and keeps the type in the history row's region field.
        assertEquals("true", prefs.readValue("public_place"));
        assertEquals("Автовокзал", prefs.readValue("from_street"));
        assertEquals("50.23250", prefs.readValue("from_lat"));
        assertEquals("public_place", new AddressDao(app).getAddresses().get(0).getRegion());
    }
}
