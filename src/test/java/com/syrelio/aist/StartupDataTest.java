/*
 * Tests MainActivity's start-up load of cities and tariffs. start launches MainActivity and drains
 * the queued starts, cityDialog returns the city-choice dialog only while it shows, and errorShown
 * recognises the connection error dialog by its btn_check button. The tests cover a fresh load
 * that stores cities and tariffs, the 12-hour reuse of a stored load date, and keeping or
 * replacing a stored city. They also cover a single served city being taken without a dialog, and
 * failed or unusable replies showing the error dialog. Replies come either from StandInServers or
 * through onResponse called directly with the request name.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrelio.aist.activities.MainActivity;

import app.database.CityDao;
import app.database.DateDao;
import app.database.TariffStore;
import app.helper.OrderPrefs;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServers;

/** The start-up load of cities and tariffs, the 12 h rule, settling the city and the connection error dialog. */
public class StartupDataTest extends AppTest {
    /**
     * One hour in milliseconds, matching the epoch-millisecond strings that DateDao stores.
     */
    private static final long HOUR = 3600000L;

    private MainActivity start() {
        MainActivity main = launch(MainActivity.class, null);
        while (nextStarted() != null) ; // the first-start screen
        return main;
    }

    private static DialogFragment cityDialog(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("cityDialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_check) != null;
    }

    @Test
    public void firstStartLoadsCitiesAndTariffsAndTheChosenCityIsSettled() throws Exception {
        MainActivity main = start();
        // Nothing shows before the load, so the first shown dialog is the loading one.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.dialog_loading_text), text(loading, R.id.progressText));

        waitFor("the city dialog", () -> cityDialog(main) != null);
        assertFalse(loading.isShowing());
        assertEquals(2, new CityDao(app).getCities().size());
        // Three tariffs for city "1" and two for city "2", as StandInServers serves them.
        assertEquals(3, new TariffStore(app).findTariffs("cityid", "1").size());
        assertEquals(2, new TariffStore(app).findTariffs("cityid", "2").size());
        // The saved date is the load time in epoch milliseconds; less than 60 s old means this
        // load wrote it.
        assertTrue(System.currentTimeMillis() - Long.parseLong(new DateDao(app).getSavedDate()) < 60000);

        RadioGroup cities = cityDialog(main).getDialog().findViewById(R.id.radiogroup2);
        assertEquals("Речной", ((TextView) cities.getChildAt(1)).getText().toString());
        // Clicking the second child chooses city 2. Its name, id, coordinates, tariff 21 and
        // tariff name must all land in OrderPrefs.
        cities.getChildAt(1).performClick();
        OrderPrefs prefs = new OrderPrefs(app);
        assertEquals("Речной", prefs.readValue("custom_city"));
        assertEquals("2", prefs.readValue("city_id"));
        assertEquals("50.35000", prefs.readValue("custom_city_lat"));
        assertEquals("137.05000", prefs.readValue("custom_city_lon"));
        assertEquals("21", prefs.readValue("tariff_id"));
        assertEquals("Эконом", prefs.readValue("tab_tariff_radio"));
        waitFor("the city dialog to close", () -> cityDialog(main) == null);
    }

    @Test
    public void aLoadWithinTwelveHoursIsKept() {
        // A date 11 h old skips the load, so no dialog shows; a date 13 h old triggers it, so the
        // loading dialog shows. The 12-hour limit lies between the two.
        new DateDao(app).saveDate(String.valueOf(System.currentTimeMillis() - 11 * HOUR));
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        new DateDao(app).saveDate(String.valueOf(System.currentTimeMillis() - 13 * HOUR));
        start();
        assertEquals(app.getString(R.string.dialog_loading_text), text(ShadowDialog.getShownDialogs().get(0), R.id.progressText));
    }

    @Test
    public void aStoredCityIsKeptOrReplacedByTheFirstWhenNoLongerServed() throws Exception {
        OrderPrefs prefs = new OrderPrefs(app);
        prefs.writeValue("custom_city", "Речной");
        prefs.writeValue("city_id", "2");
        MainActivity main = start();
        // A non-empty saved date marks the load as done. City 2 is still served, so no dialog asks
        // and city_id stays "2".
        waitFor("the load", () -> !new DateDao(app).getSavedDate().isEmpty());
        assertNull(cityDialog(main));
        assertEquals("2", prefs.readValue("city_id"));

        prefs.writeValue("custom_city", "Закрытый");
        prefs.writeValue("city_id", "9");
        // Date "0" is far older than 12 h, which forces a new load.
        new DateDao(app).saveDate("0");
        start();
        // City 9 is not in the served list, so the first city replaces it: id "1", its name and
        // its tariff 11.
        waitFor("the city to settle", () -> prefs.readValue("city_id").equals("1"));
        assertEquals("Северогорск", prefs.readValue("custom_city"));
        assertEquals("11", prefs.readValue("tariff_id"));
    }

    @Test
    public void oneCityServedIsTakenWithoutAsking() throws Exception {
        // A fresh date means no load runs on its own, so the onResponse call below is the only
        // getCity reply.
        new DateDao(app).saveDate(String.valueOf(System.currentTimeMillis()));
        MainActivity main = start();
        // A result list with one city makes MainActivity settle on it directly, storing id "2" and
        // tariff 21 without opening the dialog.
        main.onResponse(new JSONObject().put("result", new JSONArray().put(new JSONObject()
                .put("id", "2").put("cityName", "Речной").put("lat", "50.35000").put("lon", "137.05000"))), "getCity");
        OrderPrefs prefs = new OrderPrefs(app);
        waitFor("the city to settle", () -> prefs.readValue("city_id").equals("2"));
        assertEquals("Речной", prefs.readValue("custom_city"));
        assertEquals("21", prefs.readValue("tariff_id"));
        assertNull(cityDialog(main));
    }

    @Test
    public void aFailedLoadShowsTheErrorDialogWhoseRetryFinishesTheStart() throws Exception {
        // Telephony is switched on before the call buttons are clicked; the dial intents below are
        // checked with it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With the servers stopped, the load fails and the error dialog replaces the loading one.
        StandInServers.stop();
        MainActivity main = start();
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        waitFor("the error dialog", StartupDataTest::errorShown);
        Dialog error = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        String[] calls = {"tel:+7-900-000-0001", "tel:+7-900-000-0002", "tel:+7-900-000-0003"};
        int[] buttons = {R.id.btn_call, R.id.btn_call2, R.id.btn_call3};
        // Each call button must start ACTION_DIAL with the number at the same index of calls.
        for (int i = 0; i < 3; i++) {
            error.findViewById(buttons[i]).performClick();
            Intent dial = nextStarted();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(calls[i], dial.getDataString());
        }
        error.findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // The servers are restarted before the check is clicked, so the retry succeeds. It shows
        // the dialog_request_repeat progress and then the city dialog.
        StandInServers.start();
        error.findViewById(R.id.btn_check).performClick();
        assertFalse(error.isShowing());
        Dialog retrying = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_request_repeat), text(retrying, R.id.progressText));
        waitFor("the city dialog", () -> cityDialog(main) != null);
        assertFalse(retrying.isShowing());
        assertEquals(2, new CityDao(app).getCities().size());
    }

    @Test
    public void unreadableOrEmptyRepliesShowTheErrorDialog() throws Exception {
        new DateDao(app).saveDate(String.valueOf(System.currentTimeMillis()));
        MainActivity main = start();
        // Three unusable replies each bring the error dialog: a result that is not a list, a null
        // findTariffs reply and an empty list. Dismissing in between makes each errorShown check
        // see a newly shown dialog.
        main.onResponse(new JSONObject().put("result", "нет списка"), "getCity");
        assertTrue(errorShown());
        ShadowDialog.getLatestDialog().dismiss();
        main.onResponse(null, "findTariffs");
        assertTrue(errorShown());
        ShadowDialog.getLatestDialog().dismiss();
        main.onResponse(new JSONObject().put("result", new JSONArray()), "getCity");
        assertTrue(errorShown());
    }
}
