/*
 * Exercises the street search screen (FindSource) in its "from" and "to" modes, using the city
 * data that MainActivity loads at start-up. useCity stores the chosen city, runs that load and
 * takes the resulting start requests; find launches the screen for an act, and search opens the
 * toolbar search, sets a query and waits for the street list. Each pick is judged by the intent
 * started next and by the OrderPrefs and AddressDao state it leaves. A pick-up goes on to
 * DetailSource, while a public place chosen as the destination is stored at once and returns to
 * Source. back puts in a recording proxy so that the target of up-navigation can be read.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.syrelio.aist.activities.AddressList;
import com.syrelio.aist.activities.FindSource;
import com.syrelio.aist.activities.MainActivity;

import java.lang.reflect.Proxy;

import app.database.AddressDao;
import app.database.CityDao;
import app.helper.OrderPrefs;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The street search (FindSource) and its public places, per "from"/"to" mode. */
public class FindSourceTest extends AppTest {

    /** The start-up load (MainActivity) stores the cities as getCity sends them; the city is chosen beforehand. */
    private OrderPrefs useCity(String id, String name) throws Exception {
        OrderPrefs prefs = new OrderPrefs(app);
        prefs.writeValue("city_id", id);
        prefs.writeValue("custom_city", name);
        launch(MainActivity.class, null);
        // The test waits until CityDao holds the cities, so every test that calls this starts with
        // the city list stored.
        waitFor("the cities", () -> !new CityDao(app).getCities().isEmpty());
        while (nextStarted() != null) ;
        return prefs;
    }

    private FindSource find(String act) {
        return launch(FindSource.class, new Intent(app, FindSource.class).putExtra("act", act));
    }

    /** Types into the toolbar's search field (opened by the search button) and waits for the served list. */
    private ListView search(FindSource screen, String text) throws Exception {
        screen.findViewById(R.id.to_source_search).performClick();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The search button must have expanded the search action; checking this here fails early
        // instead of timing out on an empty list.
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isActionViewExpanded());
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        ListView list = screen.findViewById(R.id.list_street);
        // Setting the query with submit false still fires the text-change search; the result
        // arrives later, hence the wait for drawn rows.
        waitFor("the served streets", () -> list.getChildCount() > 0);
        return list;
    }

    private static void pick(ListView list, int row) {
        // The row index is used as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.street_item)).getText().toString();
    }

    /** Goes back; returns where NavUtils.navigateUpTo sent the user (the system's side of going up, recorded). */
    private static Intent back(FindSource screen) {
        // A one-element array lets the lambda hand the captured intent back.
        Intent[] up = {null};
        // The current controller is kept so that every call except navigateUpTo passes through to
        // it unchanged.
        Object real = ReflectionHelpers.callStaticMethod(ActivityClient.class, "getActivityClientController");
        IActivityClientController recorder = (IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("navigateUpTo")) return method.invoke(real, args);
                    // navigateUpTo's second argument is the target intent; returning true reports
                    // success, so the activity goes on as if the system had navigated.
                    up[0] = (Intent) args[1];
                    return true;
                });
        IActivityClientController before = ActivityClient.setActivityClientController(recorder);
        try {
            screen.onBackPressed();
        } finally {
            // The previous controller is put back in finally, so a failing back press does not
            // leave the proxy in place for later tests.
            ActivityClient.setActivityClientController(before);
        }
        return up[0];
    }

    private static String started(Intent intent) {
        // Keeps only the simple class name, so ".activities.DetailSource" gives "DetailSource".
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void streetForPickupOpensDetails() throws Exception {
        useCity("1", "Северогорск");
        // Three letters are enough to search; the list shows the full street name, while the extra
        // below carries the abbreviated one.
        ListView list = search(find("from"), "лен");
        assertEquals("улица Ленина", text(list, 0));
        pick(list, 0);
        Intent next = nextStarted();
        assertEquals("DetailSource", started(next));
        assertEquals("Северогорск", next.getStringExtra("source_city"));
        assertEquals("ул. Ленина", next.getStringExtra("source_street"));
        assertEquals("street", next.getStringExtra("type_source"));
        assertEquals("from", next.getStringExtra("act"));
        // Only the leading digits of the latitude are checked.
        assertTrue(next.getStringExtra("lat_source").startsWith("50.2"));
    }

    @Test
    public void publicPlacesAsTheCityListsThem() throws Exception {
        OrderPrefs prefs = useCity("2", "Речной");
        FindSource screen = find("to");
        // City 2 has no airports or bus stations, so their heading, divider and layout are all
        // hidden.
        for (int id : new int[]{R.id.tv_airports, R.id.divider_airports, R.id.layout_airports,
                R.id.tv_busstations, R.id.divider_busstations, R.id.layout_busstations})
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        LinearLayout stations = screen.findViewById(R.id.layout_stations);
        LinearLayout harbors = screen.findViewById(R.id.layout_riverharbors);
        assertEquals(1, stations.getChildCount());
        assertEquals("Станция Речная", ((Button) stations.getChildAt(0)).getText().toString());
        assertEquals("Пристань", ((Button) harbors.getChildAt(0)).getText().toString());
        // fewer than three letters keep the places on screen
        screen.findViewById(R.id.to_source_search).performClick();
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView()).setQuery("пр", false);
        // Two letters are below the search threshold, so the public-place panel stays on screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_layout).getVisibility());
        // a place as the destination goes straight back to Source
        prefs.writeValue("to_house", "5");
        harbors.getChildAt(0).performClick();
        assertEquals("Source", started(nextStarted()));
        assertEquals("Пристань", prefs.readValue("to_street"));
        assertEquals("Речной", prefs.readValue("to_city"));
        assertEquals("50.34500", prefs.readValue("to_lat"));
        // The destination flag is public_place_to, unlike the pick-up flag public_place that
        // DetailSourceTest checks.
        assertEquals("true", prefs.readValue("public_place_to"));
        assertEquals("", prefs.readValue("to_house"));
        // as the pick-up it opens the details, marked as a public place
        ((LinearLayout) find("from").findViewById(R.id.layout_stations)).getChildAt(0).performClick();
        Intent next = nextStarted();
        assertEquals("DetailSource", started(next));
        assertEquals("public_place", next.getStringExtra("type_source"));
        assertEquals("Станция Речная", next.getStringExtra("source_street"));
        assertEquals("Станция Речная", prefs.readValue("from_street"));
    }

    @Test
    public void destinationPlaceStoredOnceInHistory() throws Exception {
        OrderPrefs prefs = useCity("1", "Северогорск");
        // These values are seeded so the pick can be seen to clear the apartment and set the flag.
        prefs.writeValue("to_apart", "15");
        prefs.writeValue("public_place_to", "false");
        // The same airport is picked twice through the typed search, and each time it is treated
        // as a public place that returns straight to Source.
        for (int i = 0; i < 2; i++) {
            ListView list = search(find("to"), "аэро");
            assertEquals("Аэропорт Северогорск", text(list, 0));
            pick(list, 0);
            assertEquals("Source", started(nextStarted()));
        }
        assertEquals("Аэропорт Северогорск", prefs.readValue("to_street"));
        assertEquals("Северогорск", prefs.readValue("to_city"));
        assertEquals("50.21350", prefs.readValue("to_lat"));
        assertEquals("", prefs.readValue("to_apart"));
        assertEquals("true", prefs.readValue("public_place_to"));
        // The two picks leave a single history row.
        assertEquals(1, new AddressDao(app).getAddresses().size());
        // the history row reads as the saved-address list shows and uses it
        AddressList saved = launch(AddressList.class, new Intent(app, AddressList.class)
                .putExtra("return_source", "to").putExtra("return_activity", "main"));
        ListView rows = saved.findViewById(R.id.list_source);
        waitFor("the saved addresses", () -> rows.getChildCount() > 0);
        TextView row = rows.getChildAt(0).findViewById(R.id.btn_source);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Аэропорт Северогорск"));
        // to_city is cleared so that only the click on the saved row can restore it.
        prefs.writeValue("to_city", "");
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("Северогорск", prefs.readValue("to_city"));
        // a street as the destination still asks for the details
        ListView list = search(find("to"), "лен");
        pick(list, 0);
        Intent next = nextStarted();
        assertEquals("DetailSource", started(next));
        // In "to" mode, DetailSource also gets act_from as the string "false".
        assertEquals("false", next.getStringExtra("act_from"));
    }

    @Test
    public void buttonsAndBackPerMode() throws Exception {
        OrderPrefs prefs = useCity("1", "Северогорск");
        FindSource from = find("from");
        // In "from" mode the default-destination and map buttons are hidden.
        assertEquals(View.GONE, from.findViewById(R.id.to_source_default).getVisibility());
        assertEquals(View.GONE, from.findViewById(R.id.map_source).getVisibility());
        from.findViewById(R.id.from_source).performClick();
        Intent next = nextStarted();
        assertEquals("AddressList", started(next));
        assertEquals("from", next.getStringExtra("return_source"));
        // The saved-addresses button passes the mode and names the calling screen as "source".
        assertEquals("source", next.getStringExtra("return_activity"));
        // Without return_activity, back navigates up to MainActivity; with return_activity "main",
        // the screen simply finishes.
        assertEquals("MainActivity", started(back(from)));
        FindSource fromMain = launch(FindSource.class, new Intent(app, FindSource.class)
                .putExtra("act", "from").putExtra("return_activity", "main"));
        fromMain.onBackPressed();
        assertTrue(fromMain.isFinishing());

        FindSource to = find("to");
        to.findViewById(R.id.map_source).performClick();
        assertEquals("MapActivity", started(nextStarted()));
        prefs.writeValue("to_street", "улица Ленина");
        prefs.writeValue("to_lat", "50.2");
        // The default-destination button clears the stored destination street and coordinates
        // before returning to Source.
        to.findViewById(R.id.to_source_default).performClick();
        assertEquals("Source", started(nextStarted()));
        assertEquals("", prefs.readValue("to_street"));
        assertEquals("", prefs.readValue("to_lat"));
        // In "to" mode, up leads to Source instead of MainActivity.
        assertEquals("Source", started(back(to)));
    }

    @Test
    public void unknownStreetSaysNotFound() throws Exception {
        useCity("1", "Северогорск");
        FindSource screen = find("from");
        screen.findViewById(R.id.to_source_search).performClick();
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView()).setQuery("жжж", false);
        TextView notFound = screen.findViewById(R.id.text_false_street);
        String text = screen.getString(R.string.text_false_list_street);
        // The wait compares with the string resource, so it ends only once the failed search has
        // put the not-found text in place.
        waitFor("the not-found text", () -> notFound.getText().toString().equals(text));
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_layout2).getVisibility());
    }
}
