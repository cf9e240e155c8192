/*
 * Checks that the messaging registration token reaches the server with each login, and that the
 * subscription to the driver topic depends on which launcher apps are installed. Screens start
 * RegistrationIntentService, and runRegistration runs that service by hand and waits for its
 * completion flag. Login is clicked only after that wait, so the token is known when the server is
 * called. StandInServers records the registration id and the SMS codes per phone number, and the
 * tests read them back.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelio.aist.activities.ConfirmOrder;
import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.SmsConfirm;
import com.syrelio.aist.service.RegistrationIntentService;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import app.helper.OrderPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServers;

/** The messaging token is registered and sent with login; the driver topic follows the installed apps. */
public class MessagingTest extends AppTest {
    /** Runs the RegistrationIntentService the screen asked for, as the system would, until it has reported. */
    void runRegistration() throws InterruptedException {
        // This takes the next started service intent, so it must be called once for each screen
        // that asked for registration, before anything else consumes that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The service is driven with the screen's own intent; startCommand with flags 0 and start
        // id 1 makes it handle that intent.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // The sentTokenToServer preference signals that the service has finished, and while the
        // preference is absent its default of false keeps the wait going.
        waitFor("sentTokenToServer", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        // Idling afterwards runs whatever the service posted to the main thread before the test
        // clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tokenGoesWithLoginFromBothScreens() throws Exception {
        // getResult throws if the task is not complete, so the token must already be available
        // here; every login is expected to carry this value.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ConfirmOrder confirm = ConfirmOrderTest.fill("Иван", "79990000000");
        runRegistration();
        confirm.findViewById(R.id.btn_info_confirm).performClick();
        // Login counts as done when it starts the next screen. peek leaves that intent in place
        // for the later nextStarted.
        waitFor("login", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(token, StandInServers.registrationId("79990000000"));

        // This drains the screen started by the first login, so the second wait sees only what the
        // SMS login starts.
        nextStarted();
        new OrderPrefs(app).writeValue("phone", "89001234567");
        SmsConfirm sms = launch(SmsConfirm.class, new Intent(app, SmsConfirm.class).putExtra("phone", "89001234567"));
        runRegistration();
        // Every main-looper task due within the next five minutes runs before the retry button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        sms.findViewById(R.id.retry_sms_confirm).performClick();
        // The screen was given the number with a leading 8, while the server keys codes and ids by
        // the same number with a leading 7, so the app swaps that digit before sending.
        waitFor("code", () -> StandInServers.lastSmsCode("79001234567") != null);
        ((EditText) sms.findViewById(R.id.sms_text)).setText(StandInServers.lastSmsCode("79001234567"));
        sms.findViewById(R.id.btn_sms_confirm).performClick();
        waitFor("login", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(token, StandInServers.registrationId("79001234567"));
    }

    @Test
    public void driverTopicFollowsInstalledApps() throws Exception {
        // With only this package installed as a launcher app, starting MainActivity subscribes to
        // the driver topic.
        installLauncher("ru.inteltelecom.cx.taxi.driver");
        launch(MainActivity.class, null);
        assertTrue(topics().contains("aist_kp_driverall"));
        // The first package stays installed. Adding this second one makes the next MainActivity
        // start drop the topic, so the second package outweighs the first.
        installLauncher("com.syrelio.aistdriver");
        launch(MainActivity.class, null);
        assertFalse(topics().contains("aist_kp_driverall"));
    }

    Set<String> topics() {
        // The topic set is read from the preferences file named after the messaging package, and a
        // missing set reads as empty.
        return app.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", Collections.emptySet());
    }

    void installLauncher(String pkg) throws Exception {
        // A Main activity together with a MAIN/LAUNCHER intent filter is what makes the package
        // appear in launcher queries.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
