/*
 * Drives SmsConfirm under Robolectric in two tests. One reaches the screen from the confirm-order
 * form and checks the countdown and notification 7. It then has a wrong code rejected and the
 * recorded code accepted, which leads to TrackingOrder. The other starts the screen directly with
 * a stored phone and time, lets the five minutes run out and resends the code, which then leads to
 * ReserveOrder. submit is the step both share: after typing and clicking it blocks until the reply
 * has been handled, so the assertions after it see the finished result.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.SmsConfirm;
import com.syrelio.aist.activities.TrackingOrder;

import java.time.Duration;

import app.helper.OrderPrefs;

import org.junit.Test;

import stubs.server.StandInServers;

/** SmsConfirm counts down, notifies, logs in with the SMS code and resends it when time is up. */
public class SmsConfirmTest extends AppTest {
    /** Types the code and taps the button; waits for the login reply to reach the screen. */
    void submit(SmsConfirm screen, String code) throws InterruptedException {
        EditText input = screen.findViewById(R.id.sms_text);
        input.setText(code);
        screen.findViewById(R.id.btn_sms_confirm).performClick();
        // The wait ends on whichever comes first: the confirm button clickable again, as after a
        // rejected code, or a queued activity start, as after an accepted one.
        waitFor("login reply", () -> screen.findViewById(R.id.btn_sms_confirm).isClickable()
                || shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        // Going through the form's confirm button makes the server send a code for this phone, so
        // lastSmsCode below has a code to return.
        ConfirmOrderTest.fill("Иван", "79001234567").findViewById(R.id.btn_info_confirm).performClick();
        waitFor("SmsConfirm", () -> shadowOf(app).peekNextStartedActivity() != null);
        SmsConfirm screen = launch(SmsConfirm.class, nextStarted());
        // The first tick comes a frame after the start, just under 5 minutes, shown rounded down.
        assertEquals("04:59", text(screen, R.id.tv_min) + ":" + text(screen, R.id.tv_sec));
        // Sixty seconds of main-looper time move the countdown by exactly one minute, from 04:59
        // to 03:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("03:59", text(screen, R.id.tv_min) + ":" + text(screen, R.id.tv_sec));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(7));

        String code = StandInServers.lastSmsCode("79001234567");
        // Adding one modulo 10000 and padding to four digits gives a code of the same form that
        // always differs from the real one; for example "9999" becomes "0000".
        submit(screen, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertEquals(screen.getString(R.string.text_wrong_code), ((EditText) screen.findViewById(R.id.sms_text)).getError().toString());
        assertNull(nextStarted());

        submit(screen, code);
        Intent next = nextStarted();
        assertEquals(TrackingOrder.class.getName(), next.getComponent().getClassName());
        // A successful login stores a non-empty api_token and removes notification 7.
        assertFalse(new OrderPrefs(app).readValue("api_token").isEmpty());
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void resendsWhenTimeIsUpAndOpensReserveOrderForATime() throws Exception {
        OrderPrefs prefs = new OrderPrefs(app);
        prefs.writeValue("phone", "89001234567");
        // With a stored this_date, the accepted code leads to ReserveOrder rather than
        // TrackingOrder, as the end of this test checks.
        prefs.writeValue("this_date", "2030-01-01 10:00");
        // The phone is stored and passed with a leading 8, while lastSmsCode below is queried with
        // a leading 7. The test relies on the resent number being recorded in that form.
        SmsConfirm screen = launch(SmsConfirm.class, new Intent(app, SmsConfirm.class).putExtra("phone", "89001234567"));
        View retry = screen.findViewById(R.id.retry_sms_confirm);
        assertEquals(View.GONE, retry.getVisibility());
        // Five minutes of looper time run the timer out: the retry view shows and the timer hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sms_timer).getVisibility());

        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sms_timer).getVisibility());
        // This test sends no code before the click, so a non-null code shows that the resend
        // reached the server.
        waitFor("new code", () -> StandInServers.lastSmsCode("79001234567") != null);
        submit(screen, StandInServers.lastSmsCode("79001234567"));
        Intent next = nextStarted();
        assertEquals(ReserveOrder.class.getName(), next.getComponent().getClassName());
        // An empty order_id extra is what ReserveOrder receives when it is opened for a planned
        // time.
        assertEquals("", next.getStringExtra("order_id"));
    }
}
