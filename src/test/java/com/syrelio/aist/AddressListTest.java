/*
 * Robolectric tests of the saved-address screen opened from the "from" or "to" side. Each test
 * either seeds history rows straight through AddressDao or adds them through the screen's add
 * form. It then drives the list with clicks, synthetic swipes or typed text, and checks the result
 * in three places: the database, the OrderPrefs values and the next screen the app asked to start.
 * The helpers wait on the main looper, because rows, suggestions and filter results appear only
 * after queued work runs.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.aist.activities.AddressList;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.Source;

import java.util.ArrayList;
import java.util.List;

import app.database.AddressDao;
import app.helper.Md5Util;
import app.helper.OrderPrefs;
import app.model.AddressDetails;
import app.ui.adapter.StreetAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The saved addresses (AddressList, SourceListFragment, SourceAdapter, AddAddressFragment). */
public class AddressListTest extends AppTest {

    /** A history row as the app stores it (AddressDetails keeps the city in street and the street in city). */
    private void save(String street, String house, String checked) {
        // Region is "street" and the coordinates are fixed, so every seeded row has the same city
        // and position and differs only in street, house and checked flag.
        AddressDetails address = new AddressDetails();
        address.setStreet("Северогорск");
        address.setCity(street);
        address.setHouse(house);
        address.setChecked(checked);
        address.setRegion("street");
        address.setLat("50.23");
        address.setLon("136.90");
        // The note is the MD5 hex of city, street and house joined by bars, followed by four empty
        // parts; for example "Северогорск|улица Ленина|5||||".
        address.setNote(Md5Util.md5Hex("Северогорск|" + street + "|" + house + "||||"));
        new AddressDao(app).insertAddress(address);
    }

    /**
     * The side ("from" or "to") picks which prefs and which next screen a row click leads to, as
     * the first test shows.
     */
    private AddressList open(String side) {
        return launch(AddressList.class, new Intent(app, AddressList.class)
                .putExtra("return_source", side).putExtra("return_activity", "main"));
    }

    private static ListView rows(AddressList screen, int count) throws Exception {
        ListView rows = screen.findViewById(R.id.list_source);
        // The ListView creates child views only after layout, so the count is polled rather than
        // read at once.
        waitFor(count + " rows", () -> rows.getChildCount() == count);
        return rows;
    }

    private static String text(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.btn_source)).getText().toString();
    }

    private static void swipeLeft(ListView rows, int row) {
        View v = rows.getChildAt(row);
        // The gesture starts 10 px inside the list's right edge at the row's vertical centre.
        float x = rows.getWidth() - 10, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All events share one down time; the moves of 100 and 200 px over 150 ms read as a
        // horizontal swipe, not a tap.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    @Test
    public void savedAddressFillsFromOrTo() throws Exception {
        save("улица Ленина", "5", "true");
        save("проспект Мира", "12", "false");
        // Two rows are expected on the "to" side, with Ленина (saved checked) first and Мира
        // second.
        ListView rows = rows(open("to"), 2);
        assertTrue(text(rows, 0), text(rows, 0).startsWith("улица Ленина, 5"));
        assertTrue(text(rows, 1), text(rows, 1).startsWith("проспект Мира, 12"));
        // Ticking the row's box writes "true" to that row's checked field at once, as the next
        // assertion reads straight from the database.
        rows.getChildAt(1).findViewById(R.id.box_source).performClick();
        assertEquals("true", new AddressDao(app).findAddresses("street", "проспект Мира").get(0).getChecked());
        // On the "to" side a row click starts Source and writes the address into the to_* prefs,
        // taking the city from the field that holds it.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Source.class.getName(), nextStarted().getComponent().getClassName());
        OrderPrefs prefs = new OrderPrefs(app);
        assertEquals("Северогорск", prefs.readValue("to_city"));
        assertEquals("проспект Мира", prefs.readValue("to_street"));
        assertEquals("12", prefs.readValue("to_house"));
        assertEquals("50.23", prefs.readValue("to_lat"));

        rows = rows(open("from"), 2);
        // After Мира is checked, Ленина is the second row, so index 1 now selects it.
        assertTrue(text(rows, 1), text(rows, 1).startsWith("улица Ленина, 5"));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // On the "from" side the address travels as source_* extras to DetailSource and is also
        // written to the from_* prefs.
        Intent next = nextStarted();
        assertEquals(DetailSource.class.getName(), next.getComponent().getClassName());
        assertEquals("Северогорск", next.getStringExtra("source_city"));
        assertEquals("улица Ленина", next.getStringExtra("source_street"));
        assertEquals("5", next.getStringExtra("source_house"));
        assertEquals("улица Ленина", prefs.readValue("from_street"));
    }

    @Test
    public void swipeDeletesUntilEmpty() throws Exception {
        save("улица Ленина", "5", "false");
        save("проспект Мира", "12", "false");
        AddressList screen = open("from");
        ListView rows = rows(screen, 2);
        // Always swipes the top row: with two rows, left is 1 after the first delete and 0 after
        // the second.
        for (int left = 1; left >= 0; left--) {
            swipeLeft(rows, 0);
            // The revealed delete control is the row's second child view.
            View delete = ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
            delete.performClick();
            assertEquals(left, new AddressDao(app).getAddresses().size());
            // Waits for the list to shrink before the next swipe; after the last delete there are
            // no rows left to wait for.
            if (left > 0) rows(screen, left);
        }
        // With no rows left the list is hidden and the empty layout shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_list_source).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
    }

    private void addAddress(AddressList screen, String typed, String house, String housing) throws Exception {
        screen.findViewById(R.id.btn_add).performClick();
        // The form is added to the screen asynchronously, so its input is polled until it exists.
        waitFor("the add form", () -> screen.findViewById(R.id.autotv_addr) != null);
        AutoCompleteTextView input = screen.findViewById(R.id.autotv_addr);
        input.setText(typed);
        // Suggestions arrive through a popup that appears only after the typed text is answered;
        // the latest popup must be showing and hold at least one row.
        waitFor("the street suggestions", () -> {
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            return popup != null && popup.isShowing() && popup.getListView().getChildCount() > 0;
        });
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        // Picking a suggestion shows "city, street" as the title and opens the house fields.
        assertEquals("Северогорск, проспект Мира", ((TextView) screen.findViewById(R.id.addr_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llayout_house).getVisibility());
        ((EditText) screen.findViewById(R.id.addr_house)).setText(house);
        ((EditText) screen.findViewById(R.id.addr_housing)).setText(housing);
        screen.findViewById(R.id.btn_add_addr).performClick();
    }

    @Test
    public void addedFromSuggestionsStoredOnce() throws Exception {
        AddressList screen = open("from");
        // The empty layout is visible before anything is added.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_list_source).getVisibility());
        addAddress(screen, "мир", "12", "");
        ListView rows = rows(screen, 1);
        assertTrue(text(rows, 0), text(rows, 0).startsWith("проспект Мира, 12"));
        // The same street, house and empty housing a second time leaves one row and one stored
        // address.
        addAddress(screen, "мир", "12", "");
        rows(screen, 1);
        List<AddressDetails> saved = new AddressDao(app).getAddresses();
        assertEquals(1, saved.size());
        // The stored street field holds the city, as in save.
        assertEquals("Северогорск", saved.get(0).getStreet());
        // house 1 housing 23 and house 12 housing 3 are two addresses
        addAddress(screen, "мир", "1", "23");
        addAddress(screen, "мир", "12", "3");
        rows(screen, 3);
    }

    /**
     * Filtering runs off the main thread; the listener flips the flag and waitFor pumps the looper
     * until it has.
     */
    private static void filter(StreetAdapter adapter, String text) throws Exception {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        waitFor("the filter", () -> done[0]);
    }

    @Test
    public void streetFilterNarrowsByPrefix() throws Exception {
        ArrayList<AddressDetails> streets = new ArrayList<>();
        for (String name : new String[]{"улица Ленина", "проспект Мира", "улица Строителей"}) {
            AddressDetails street = new AddressDetails();
            // The adapter matches on the field setCity fills, which holds the street name here.
            street.setCity(name);
            streets.add(street);
        }
        StreetAdapter adapter = new StreetAdapter(app, "autoComplete");
        adapter.setStreets(streets);
        // Upper-case text matches both streets starting with "улица", so matching ignores case.
        filter(adapter, "УЛИЦА");
        assertEquals(2, adapter.getCount());
        // "улица с" keeps only "улица Строителей".
        filter(adapter, "улица с");
        assertEquals(1, adapter.getCount());
        // a shorter text widens the list again; no match leaves it as it was; an empty text shows all
        filter(adapter, "улица");
        assertEquals(2, adapter.getCount());
        filter(adapter, "шоссе");
        assertEquals(2, adapter.getCount());
        filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }
}
