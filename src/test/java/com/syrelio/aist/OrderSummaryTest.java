/*
 * Drives the order summary screen Source under Robolectric. Before each test a draft goes into
 * OrderPrefs: two hand-typed addresses in one city, plus a name and phone. The default zone is
 * also moved to Vladivostok and put back after the test. Tests open Source through a shared
 * controller, click confirm, and then check which activity started, which toast showed and what
 * the OrderPrefs keys hold. settleCity must run before open whenever a test needs the cost,
 * because it runs MainActivity's start-up load and selects the first city. pick reuses a time
 * dialog that is still showing and returns the wall-clock time it set.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrelio.aist.activities.ConfirmOrder;
import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.Services;
import com.syrelio.aist.activities.Source;
import com.syrelio.aist.activities.TrackingOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.database.DateDao;
import app.helper.CityChooser;
import app.helper.OrderPrefs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The order summary (Source, its time dialog and confirm) and the tariffs (Services). */
public class OrderSummaryTest extends AppTest {
    /**
     * Read when the test instance is built, before draft changes the zone, so restoreZone puts
     * back the JVM's own zone and later test classes do not run in Vladivostok.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private OrderPrefs prefs;
    private ActivityController<Source> controller;
    private Source source;

    @Before
    public void draft() {
        // A whole-hour zone off UTC, so the dialog's and Source's offset arithmetic counts.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Vladivostok"));
        prefs = new OrderPrefs(app);
        address("from", "улица Ленина", "5");
        address("to", "проспект Мира", "38");
        user("Иван", "79990000000");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void summaryShowsDraftAndCostThenConfirmsToTracking() throws Exception {
        // The cost needs the loaded cities and tariffs, so this test settles the city first; tests
        // that never read the cost skip that step.
        settleCity();
        open();
        assertEquals("улица Ленина 5", text(R.id.from_source_text));
        assertEquals("проспект Мира 38", text(R.id.to_source_text));
        assertEquals(app.getString(R.string.text_btn_time_default), text(R.id.time_source_text));
        assertEquals("Эконом", text(R.id.tariff_source_text));
        waitFor("the cost", () -> source.findViewById(R.id.text_analyze_cost_info).getVisibility() == View.VISIBLE);
        // The draft had blank coordinates, so by the time the cost shows these values have been
        // filled in from the typed addresses.
        assertEquals("50.2302", prefs.readValue("from_lat"));
        assertEquals("50.2347", prefs.readValue("to_lat"));
        // The pattern is a space, at least two digits ending in 0, then " руб. ", so " 120 руб. "
        // passes and " 125 руб. " fails.
        assertTrue(text(R.id.text_analyze_cost_info), text(R.id.text_analyze_cost_info).matches(" \\d+0 руб\\. "));
        assertEquals(TrackingOrder.class.getName(), confirm().getComponent().getClassName());
    }

    @Test
    public void timeDialogTakesTenMinutesToThirtyOneDaysAheadAndNowClearsIt() throws Exception {
        open();
        // 9 minutes ahead is under the 10-minute minimum; 31 * 24 * 60 + 1 = 44641 minutes is one
        // minute past 31 days, so both picks are refused with their own toast.
        pick(Calendar.MINUTE, 9);
        assertEquals(app.getString(R.string.text_info_timeorder_min), toast());
        pick(Calendar.MINUTE, 31 * 24 * 60 + 1);
        assertEquals(app.getString(R.string.text_info_timeorder_max), toast());
        // Neither refused pick wrote this_date.
        assertEquals("", prefs.readValue("this_date"));

        // 44639 minutes ahead, one under the limit, is accepted and stored.
        Calendar wall = pick(Calendar.MINUTE, 31 * 24 * 60 - 1);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(wall.getTime()), prefs.readValue("this_date"));
        assertEquals(new SimpleDateFormat("dd.MM 'в' HH:mm", Locale.US).format(wall.getTime()), text(R.id.time_source_text));
        // date_unix is the wall-clock time read as UTC: the real instant plus the zone's 10 hours.
        assertEquals(wall.getTimeInMillis() + 10 * 3600000L, Long.parseLong(prefs.readValue("date_unix")));

        // Reopens the dialog and presses its second button, which clears the stored time and
        // restores the default label.
        source.findViewById(R.id.time_source_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.time_but_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.readValue("this_date"));
        assertEquals(app.getString(R.string.text_btn_time_default), text(R.id.time_source_text));

        // a half-hour zone keeps its half hour: 9 minutes ahead is still too soon
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // In a UTC+5:30 zone a 9-minute pick is still refused and a 10-minute pick is kept, so the
        // half hour is not lost when the offset is applied.
        pick(Calendar.MINUTE, 9);
        assertEquals("", prefs.readValue("this_date"));
        pick(Calendar.MINUTE, 10);
        // With a time set, confirm leads to ReserveOrder instead of TrackingOrder.
        assertEquals(ReserveOrder.class.getName(), confirm().getComponent().getClassName());
    }

    @Test
    public void confirmFollowsNetworkAddressNameAndLogin() throws Exception {
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, confirm shows the internet toast and starts nothing; the saved
        // NetworkInfo is put back so that later confirms can pass.
        shadowOf(cm).setActiveNetworkInfo(null);
        click();
        assertEquals(app.getString(R.string.text_internet_access), toast());
        assertNull(nextStarted());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A blank name, a blank phone or a different phone each lead to ConfirmOrder, while Иван
        // with 79990000000 went straight on in the first test.
        user("", "79990000000");
        assertEquals(ConfirmOrder.class.getName(), confirm().getComponent().getClassName());
        user("Иван", "");
        assertEquals(ConfirmOrder.class.getName(), confirm().getComponent().getClassName());
        user("Иван", "79001234567");
        assertEquals(ConfirmOrder.class.getName(), confirm().getComponent().getClassName());

        // A time picked earlier that is now less than 9 minutes ahead is refused on confirm.
        user("Иван", "79990000000");
        Calendar wall = Calendar.getInstance();
        wall.add(Calendar.MINUTE, 5);
        // Writes both keys as the picker would, with date_unix set to the instant plus the zone
        // offset, but only 5 minutes ahead, so the time is already too soon when confirm is
        // pressed.
        prefs.writeValue("this_date", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(wall.getTime()));
        prefs.writeValue("date_unix", String.valueOf(wall.getTimeInMillis() + TimeZone.getDefault().getOffset(wall.getTimeInMillis())));
        click();
        // The refusal toast is waited for rather than read at once.
        waitFor("the refusal", () -> app.getString(R.string.text_info_timeorder_min).equals(toast()));
        assertNull(nextStarted());

        // A blank from street makes a newly opened Source start MainActivity at once, and confirm
        // then shows valid1 and starts nothing.
        prefs.writeValue("from_street", "");
        // The old Source is torn down before open replaces controller, so two instances never run
        // side by side.
        controller.pause().stop().destroy();
        open();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        click();
        assertEquals(app.getString(R.string.valid1), toast());
        assertNull(nextStarted());
    }

    @Test
    public void tariffPickIsStoredAndShownWithItsCost() throws Exception {
        settleCity();
        open();
        waitFor("the cost", () -> source.findViewById(R.id.text_analyze_cost_info).getVisibility() == View.VISIBLE);
        String economy = text(R.id.text_analyze_cost_info);
        // Tapping the tariff starts Services; Source is paused and stopped as it would be under a
        // covering activity.
        source.findViewById(R.id.tariff_source_text).performClick();
        Intent intent = nextStarted();
        assertEquals(Services.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();

        Services services = launch(Services.class, intent);
        RadioGroup group = services.findViewById(R.id.radio_layout);
        List<String> names = new ArrayList<>();
        RadioButton comfort = null;
        // Collects the RadioButton labels in order, starring the checked one and skipping any
        // other child views of the group.
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof RadioButton) {
                RadioButton r = (RadioButton) group.getChildAt(i);
                names.add(r.getText() + (r.isChecked() ? "*" : ""));
                if (r.getText().toString().equals("Комфорт")) comfort = r;
            }
        assertEquals(List.of("Эконом*", "Комфорт", "Минивэн"), names);
        // One click both finishes Services and stores the tariff's name and id.
        comfort.performClick();
        assertTrue(services.isFinishing());
        assertEquals("Комфорт", prefs.readValue("tab_tariff_radio"));
        assertEquals("12", prefs.readValue("tariff_id"));

        // Back on Source, the tariff label and cost are read again; the new cost is only checked
        // to differ from the Эконом one.
        controller.restart().resume();
        assertEquals("Комфорт", text(R.id.tariff_source_text));
        waitFor("the Комфорт cost", () -> source.findViewById(R.id.text_analyze_cost_info).getVisibility() == View.VISIBLE);
        assertNotEquals(economy, text(R.id.text_analyze_cost_info));
    }

    /** The start-up load (MainActivity against the stand-in), then the first city picked as the city dialog does. */
    private void settleCity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(MainActivity.class, null);
        // Waits until DateDao holds saved data, which marks the load as finished.
        waitFor("the cities and tariffs", () -> !new DateDao(app).getSavedDate().isEmpty());
        // After choosing city 0, every queued started intent is drained so that later nextStarted
        // calls see only intents started by Source.
        new CityChooser(app).selectCity(0);
        while (nextStarted() != null) ;
    }

    /** An address written to the draft as DetailSource writes one typed by hand (no coordinates). */
    private void address(String side, String street, String house) {
        prefs.writeValue(side + "_city", "Северогорск");
        prefs.writeValue(side + "_street", street);
        // Every other part of the side, including _lat and _lon, is written empty, so no
        // coordinates are present until the cost path fills them.
        for (String key : new String[]{"_house", "_housing", "_building", "_porch", "_apart", "_lat", "_lon"})
            prefs.writeValue(side + key, key.equals("_house") ? house : "");
    }

    /** Name and phone as ConfirmOrder stores them. */
    private void user(String name, String phone) {
        prefs.writeValue("fio", name);
        prefs.writeValue("phone", phone);
    }

    private void open() {
        controller = screen(Source.class, null);
        source = controller.get();
    }

    private void click() {
        source.findViewById(R.id.btn_source_confirm).performClick();
        // Idling the main looper runs the work posted by the click before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks confirm and waits for the screen it opens; then comes back to Source as the user would. */
    private Intent confirm() throws Exception {
        click();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextStarted()) != null);
        // Cycles Source back to resumed, so the next confirm in the same test acts on a live
        // screen.
        controller.pause().stop().restart().resume();
        return next[0];
    }

    /** Opens the time dialog, sets the wall-clock time that far from now and presses "done". */
    private Calendar pick(int field, int amount) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reuses the latest dialog while it is still showing; otherwise opens a new one by tapping
        // the time text.
        if (dialog == null || !dialog.isShowing()) {
            source.findViewById(R.id.time_source_text).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        if (Calendar.getInstance().get(Calendar.SECOND) >= 58) Thread.sleep(2500); // not across a minute's end
        Calendar wall = Calendar.getInstance();
        wall.add(field, amount);
        // Seconds and milliseconds are zeroed because the pickers carry only hour and minute, so
        // the returned Calendar matches the time that was set.
        wall.set(Calendar.SECOND, 0);
        wall.set(Calendar.MILLISECOND, 0);
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(wall.get(Calendar.YEAR), wall.get(Calendar.MONTH), wall.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(wall.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(wall.get(Calendar.MINUTE));
        dialog.findViewById(R.id.time_but_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    private String text(int id) {
        // The view is assumed to be a TextView, since the cast throws for any other kind.
        return ((TextView) source.findViewById(id)).getText().toString();
    }
}
