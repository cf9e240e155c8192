/*
 * Covers the driver section of MainActivity, opened through ProfileTest.openSection(4), and
 * OpenAppActivity. The registration buttons start a browser intent with the stored phone reduced
 * to digits, and without a network they start nothing and show a toast. Once the driver app's
 * launcher activity is registered in the package manager, both OpenAppActivity and the section's
 * app button start it. openDriverSection clears the start requests made while opening the section,
 * so each test reads only the intents its own clicks caused.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;

import com.syrelio.aist.activities.BrowserActivity;
import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.OpenAppActivity;

import app.helper.OrderPrefs;
import org.junit.Test;

/** The driver section's registration pages and the driver app; OpenAppActivity. */
public class DriverTest extends AppTest {
    /**
     * Package of the separate driver app, which the last test registers in the package manager.
     */
    static final String DRIVER_APP = "ru.inteltelecom.cx.taxi.driver";

    private MainActivity openDriverSection() throws InterruptedException {
        MainActivity main = ProfileTest.openSection(4);
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    @Test
    public void registrationOpensTheBrowserWithThePhone() throws Exception {
        // The phone is stored with spaces, brackets and a dash, and the page link carries only its
        // eleven digits.
        new OrderPrefs(app).writeValue("phone", "8 (999) 123-4567");
        MainActivity main = openDriverSection();
        // With no driver app present, the app block is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.active_app_layout).getVisibility());
        main.findViewById(R.id.but_reg1).performClick();
        Intent page = nextStarted();
        // The intent names a custom action, not a component, and resolveActivity confirms that it
        // resolves to BrowserActivity.
        assertEquals("com.syrelio.aist.Browser", page.getAction());
        assertEquals("https://driver-portal.example/driver_app_white/reg_new/?phone=89991234567", page.getDataString());
        assertEquals(BrowserActivity.class.getName(), app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
        main.findViewById(R.id.but_reg2).performClick();
        // The second button builds a link with another path and the same phone digits.
        assertEquals("https://driver-portal.example/driver_app_white/reg_ts_new/?phone=89991234567", nextStarted().getDataString());
    }

    @Test
    public void withoutConnectionSaysSo() throws Exception {
        MainActivity main = openDriverSection();
        // A null active network makes the section treat the device as offline, so the click starts
        // nothing and shows the toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.but_reg1).performClick();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.no_inet_connection), ProfileTest.toast());
    }

    /** Without the driver app OpenAppActivity opens MainActivity; with it, the section and OpenAppActivity launch it. */
    @Test
    public void launchesTheDriverAppWhenInstalled() throws Exception {
        // Without the driver app, OpenAppActivity finishes during setup and starts MainActivity
        // instead.
        assertTrue(launch(OpenAppActivity.class, null).isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        ComponentName driver = new ComponentName(DRIVER_APP, DRIVER_APP + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(driver);
        // Besides the activity itself, a MAIN/LAUNCHER filter is registered so that it counts as
        // the package's launcher entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(driver, launcher);
        launch(OpenAppActivity.class, null);
        assertEquals(driver, nextStarted().getComponent());

        MainActivity main = openDriverSection();
        // With the app present, the section shows the app block and hides registration, and
        // but_reg_hide brings registration back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.active_app_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.active_reg_layout).getVisibility());
        main.findViewById(R.id.but_app).performClick();
        assertEquals(driver, nextStarted().getComponent());
        main.findViewById(R.id.but_reg_hide).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.active_reg_layout).getVisibility());
    }
}
