/*
 * Opens MainActivity's profile section through the navigation drawer. It then checks how the name
 * and phone fields, the city spinner and the GPS switch write to OrderPrefs and to the default
 * SharedPreferences. openSection is static so other tests can reuse it. Before tapping a drawer
 * row it waits for the city dialog fragment, which signals that the start-up load has finished.
 * Both tests open drawer position 3.
 */
package com.syrelio.aist;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.syrelio.aist.activities.MainActivity;

import java.time.Duration;

import app.helper.OrderPrefs;
import org.junit.Test;

/** The profile section checks and saves name and phone; city and map-type spinners; GPS switch. */
public class ProfileTest extends AppTest {
    /** Starts MainActivity, waits until the start-up load asks for a city, taps the drawer entry. */
    static MainActivity openSection(int position) throws InterruptedException {
        MainActivity main = launch(MainActivity.class, null);
        // The fragment tagged cityDialog appears only once the start-up load is ready for a city
        // choice.
        waitFor("the city choice", () -> main.getSupportFragmentManager().findFragmentByTag("cityDialog") != null);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Builds the row's view through the adapter and clicks it as a real tap would; the 300 ms
        // idle lets the posted section change land.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return main;
    }

    @Test
    public void savesNamePhoneCityMapTypeAndGps() throws Exception {
        MainActivity main = openSection(3);
        ((EditText) main.findViewById(R.id.field_name)).setText("Иван");
        ((EditText) main.findViewById(R.id.field_phone)).setText("79991234567");
        main.findViewById(R.id.btn_profile_save).performClick();
        OrderPrefs prefs = new OrderPrefs(app);
        assertEquals("Иван", prefs.readValue("fio"));
        // The phone is stored reformatted: the 11 digits 79991234567 become "8 (999) 123-4567".
        assertEquals("8 (999) 123-4567", prefs.readValue("phone"));
        assertEquals(main.getString(R.string.profile_data_saved), toast());

        Spinner cities = main.findViewById(R.id.area_spinner);
        assertEquals(View.VISIBLE, cities.getVisibility());
        // Two cities are offered; choosing index 1 stores its name, coordinates with five
        // decimals, city and tariff ids, and map type.
        assertEquals(2, cities.getCount());
        cities.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Речной", prefs.readValue("custom_city"));
        assertEquals("50.35000", prefs.readValue("custom_city_lat"));
        assertEquals("137.05000", prefs.readValue("custom_city_lon"));
        assertEquals("2", prefs.readValue("city_id"));
        assertEquals("21", prefs.readValue("tariff_id"));
        assertEquals("google", prefs.readValue("mapType"));

        main.findViewById(R.id.switchGps).performClick();
        // The switch defaults to true, so reading false proves the click wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switchGps", true));
        // Back leaves the section; with GPS off, the main screen's my-location button is gone.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.button_mylocation_main).getVisibility());
    }

    /** Field errors for a blank name and for a phone without 11 digits; nothing is saved then. */
    @Test
    public void refusesBlankNameOrShortPhone() throws Exception {
        MainActivity main = openSection(3);
        EditText name = main.findViewById(R.id.field_name), phone = main.findViewById(R.id.field_phone);
        Button save = main.findViewById(R.id.btn_profile_save);
        // A name of spaces only counts as blank, and a 10-digit phone is one digit short.
        name.setText("  ");
        phone.setText("7999123456");
        save.performClick();
        assertEquals(main.getString(R.string.valid4), name.getError().toString());
        assertEquals(main.getString(R.string.valid2), phone.getError().toString());
        name.setText("Иван");
        // Errors are cleared by hand, so the second save shows only the errors it sets again.
        name.setError(null);
        phone.setError(null);
        save.performClick();
        assertNull(name.getError());
        assertEquals(main.getString(R.string.valid2), phone.getError().toString());
        // fio stays empty, because a save with any field error writes nothing.
        assertEquals("", new OrderPrefs(app).readValue("fio"));
    }
}
