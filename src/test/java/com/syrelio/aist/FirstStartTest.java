/*
 * Checks the first launch of MainActivity. It clears the stored browser key and token and asks for
 * FirstStartActivity, which finishes after creating two notification channels: a high-importance
 * one with the app's raw notification sound and a silent low-importance one. A second launch after
 * new values are written starts nothing and keeps them, so the clearing and the first-start screen
 * both happen only on the first start.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.syrelio.aist.activities.FirstStartActivity;
import com.syrelio.aist.activities.MainActivity;

import app.helper.OrderPrefs;
import org.junit.Test;

/** The first start opens FirstStartActivity, which makes the two channels; the API key and token are cleared once. */
public class FirstStartTest extends AppTest {
    @Test
    public void firstStartMakesChannelsAndClearsKeyOnce() {
        OrderPrefs prefs = new OrderPrefs(app);
        prefs.writeValue("api_browser_key", "old-key");
        prefs.writeValue("api_token", "old-token");
        launch(MainActivity.class, null);
        assertEquals("", prefs.readValue("api_browser_key"));
        assertEquals("", prefs.readValue("api_token"));
        Intent first = nextStarted();
        assertEquals(FirstStartActivity.class.getName(), first.getComponent().getClassName());
        // FirstStartActivity is launched with the exact intent MainActivity requested and finishes
        // during setup.
        assertTrue(launch(FirstStartActivity.class, first).isFinishing());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel orders = manager.getNotificationChannel("notifchannel_id1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, orders.getImportance());
        // The expected sound URI is built from the package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://com.syrelio.aist/" + R.raw.notification), orders.getSound());
        NotificationChannel events = manager.getNotificationChannel("notifchannel_id00");
        assertEquals(NotificationManager.IMPORTANCE_LOW, events.getImportance());
        assertNull(events.getSound());

        // The next start neither opens the first-start screen nor clears a new key.
        prefs.writeValue("api_browser_key", "new-key");
        prefs.writeValue("api_token", "new-token");
        launch(MainActivity.class, null);
        assertNull(nextStarted());
        assertEquals("new-key", prefs.readValue("api_browser_key"));
        assertEquals("new-token", prefs.readValue("api_token"));
    }
}
