/*
 * Exercises MainActivity's main map: cars appear as markers, moving the camera fills the address
 * field, the confirm, address-list and search buttons open their screens, and the locate button
 * reacts when location is unavailable. A test reaches the map through its fragment tag and moves
 * the camera with animateCamera. It then plays a short touch gesture on the map view so that the
 * screen reacts as to a finished drag, and checks the address field, toasts and started intents.
 * LocationTest and MapActivityTest reuse the launch, map-lookup and gesture helpers.
 */
package com.syrelio.aist;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syrelio.aist.activities.AddressList;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.FindSource;
import com.syrelio.aist.activities.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.database.DateDao;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's map names the address at its centre; confirm, cars, buttons, locate button. */
public class MainMapTest extends AppTest {
    /**
     * This is the toast text expected whenever the map centre, a fix or a confirm falls outside
     * the city box; LocationTest compares against it too.
     */
    static final String OUTSIDE = "Укажите точку в пределах города";

    @Test
    public void dragNamesAddressAndConfirmOpensDetails() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = map(main, "FragMainTag");
        // Four markers are expected: three cars titled by colour, model and plate, and one with a
        // busy title. Waiting for them first keeps the later assertions off a partly filled map.
        waitFor("the cars", () -> titles(map).size() == 4);
        assertTrue(titles(map).containsAll(Arrays.asList("Белый Hyundai Solaris А101ВС", "Серая Lada Vesta В202ОР",
                "Синий Kia Rio М404НТ", "Занят")));

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.2352, 136.902), 17)); // проспект Мира, 14
        // A drag of 20 by 10 pixels ends the camera move. The address must still be the one for
        // this centre, and the coordinate extras below are compared with wherever the camera ends
        // up.
        drag(main, R.id.mapContainer, 20, 10);
        TextView field = main.findViewById(R.id.source_address);
        waitFor("the address", () -> field.getText().toString().equals("пр. Мира, 14"));

        main.findViewById(R.id.button_mainconfirm).performClick();
        Intent details = nextStarted();
        assertEquals(DetailSource.class.getName(), details.getComponent().getClassName());
        Bundle extras = details.getExtras();
        assertEquals("from", extras.getString("act"));
        assertEquals("Северогорск (Центральный)", extras.getString("source_city"));
        assertEquals("пр. Мира", extras.getString("source_street"));
        assertEquals("14", extras.getString("source_house"));
        // Housing and building are concatenated so that one assertion covers both. A null in
        // either would produce the text "null", so an empty result means both are empty strings.
        assertEquals("", extras.getString("source_housing") + extras.getString("source_building"));
        // The coordinates are compared with String.valueOf of the camera's current target, so the
        // extras must carry exactly that double text.
        assertEquals(String.valueOf(map.getCameraPosition().target.latitude), extras.getString("lat_source"));
        assertEquals(String.valueOf(map.getCameraPosition().target.longitude), extras.getString("lon_source"));

        // nextStarted takes one intent per click, so the address-list and search intents are
        // checked separately on the same screen.
        main.findViewById(R.id.main_myadress).performClick();
        assertEquals(AddressList.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.main_search).performClick();
        Intent search = nextStarted();
        assertEquals(FindSource.class.getName() + " from", search.getComponent().getClassName() + " " + search.getStringExtra("act"));
    }

    /** The city box, bounds exclusive: a centre on or past each edge gets the message; just inside, an address. */
    @Test
    public void outsideTheCityBoxShowsMessage() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = map(main, "FragMainTag");
        TextView field = main.findViewById(R.id.source_address);
        // Each edge point sits 0.00001 degrees beyond its inside point, for example south 50.21099
        // against 50.21100, with north, west and east done the same way. The box is therefore open
        // at these edge values.
        double[][] edges = {{50.21099, 136.9}, {50.25182, 136.9}, {50.23, 136.88761}, {50.23, 136.93085}};
        double[][] inside = {{50.21100, 136.9}, {50.25181, 136.9}, {50.23, 136.88762}, {50.23, 136.93084}};
        for (int i = 0; i < edges.length; i++) {
            // Each round first centres just inside the edge and waits for a real address, so the
            // field must visibly fall back to the placeholder when the edge is reached.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(inside[i][0], inside[i][1]), 13));
            // A zero-length drag ends the gesture without moving the camera, so the centre stays
            // exactly on the animated point.
            drag(main, R.id.mapContainer, 0, 0);
            waitFor("an address", () -> field.getText().length() > 0 && !field.getText().toString().equals("определяется…"));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(edges[i][0], edges[i][1]), 13));
            // Toasts are cleared before the edge drag, so the toast read next can only come from
            // this drag.
            ShadowToast.reset();
            drag(main, R.id.mapContainer, 0, 0);
            // The check runs straight after the drag with no waiting, so the edge case must be
            // handled before drag returns.
            assertEquals("определяется…", field.getText().toString());
            assertEquals(OUTSIDE, toast());
        }
        // The camera is left on the last edge point, the eastern one, so confirm must refuse with
        // the message and start no screen.
        ShadowToast.reset();
        main.findViewById(R.id.button_mainconfirm).performClick();
        assertEquals(OUTSIDE, toast());
        assertEquals(null, nextStarted());
    }

    /** Location off: the dialog offers the settings. Switched off in the profile: the button is hidden and says so. */
    @Test
    public void locateButtonWhenLocationIsOff() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // Both providers are turned off before launch, so the screen finds location disabled when
        // the button is clicked.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMain();
        main.findViewById(R.id.button_mylocation_main).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_gps_off), ((TextView) dialog.findViewById(R.id.text_question2)).getText().toString());
        // Accepting must open the system location settings and close the dialog.
        dialog.findViewById(R.id.yes_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        assertTrue(!dialog.isShowing());

        // commit writes synchronously, so the second startMain already reads switchGps as false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switchGps", false).commit();
        main = startMain();
        View button = main.findViewById(R.id.button_mylocation_main);
        assertEquals(View.GONE, button.getVisibility());
        // performClick runs the listener even on a GONE view, which is how the hidden button's
        // message is reached.
        button.performClick();
        assertEquals("Определение местоположения отключено, включите в меню профиль", toast());
    }

    /** MainActivity with the cities loaded a moment ago (no start-up load); the screens it opened are dropped. */
    static MainActivity startMain() {
        // The current epoch milliseconds are stored as text, which marks the cities as just
        // loaded.
        new DateDao(RuntimeEnvironment.getApplication()).saveDate(String.valueOf(System.currentTimeMillis()));
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)); // the drawer adds MainFragment after 300 ms
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // By this point every activity intent started during launch has been drained, so a test's
        // first nextStarted sees only what its own actions start.
        return main;
    }

    /**
     * The one-element array lets the callback hand the map out. The method returns a map only if
     * getMapAsync calls back before it returns; otherwise the slot is still null when it is read.
     */
    static GoogleMap map(FragmentActivity activity, String tag) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The markers' titles (the stand-in keeps them in its package-private map). */
    @SuppressWarnings("unchecked")
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        try {
            // The private markers field is read by reflection, and its values are the options each
            // marker was added with. Titles therefore come back in the map's iteration order,
            // which is why callers check them with size and containsAll.
            Field field = GoogleMap.class.getDeclaredField("markers");
            field.setAccessible(true);
            for (MarkerOptions options : ((Map<Marker, MarkerOptions>) field.get(map)).values()) titles.add(options.getTitle());
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
        return titles;
    }

    /** A finger on the map in the container: down, move by dx, dy, up 300 ms after the down. */
    static void drag(FragmentActivity activity, int container, float dx, float dy) {
        // The touches go to the container's first child view, at its centre.
        View view = ((ViewGroup) activity.findViewById(container)).getChildAt(0);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // All three events share one down time, so they form a single gesture. The 150 ms idles
        // between them advance the clock and run anything the handlers posted.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
