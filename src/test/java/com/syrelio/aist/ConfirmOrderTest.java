/*
 * Robolectric tests of the order confirmation screen. fill and type drive the name and phone
 * fields the way a user would. Each test then clicks, long-presses or types, and checks the
 * result: the screen started next, the values kept in OrderPrefs, field errors, the latest toast,
 * the clipboard and the codes the servers recorded. A phone the server knows logs in directly to
 * TrackingOrder, while a new one gets an SMS code and opens SmsConfirm.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelio.aist.activities.ConfirmOrder;
import com.syrelio.aist.activities.SmsConfirm;
import com.syrelio.aist.activities.TrackingOrder;

import app.helper.OrderPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServers;

/** ConfirmOrder checks the name and phone, then logs in directly or by an SMS code. */
public class ConfirmOrderTest extends AppTest {
    /** Opens ConfirmOrder and types the name and phone key by key. */
    static ConfirmOrder fill(String name, String phone) {
        ConfirmOrder screen = launch(ConfirmOrder.class, null);
        ((EditText) screen.findViewById(R.id.source_name)).setText(name);
        // The phone is typed key by key so its formatter sees every keystroke, as in
        // phoneIsFormattedAsTyped.
        type(screen.findViewById(R.id.source_phone), phone);
        return screen;
    }

    static void type(EditText field, String keys) {
        // Each append is a separate edit, so text watchers fire once per character.
        for (char c : keys.toCharArray()) field.append(String.valueOf(c));
    }

    @Test
    public void knownPhoneLogsInDirectly() throws Exception {
        // This phone is the one login() uses, which the server accepts without a code.
        ConfirmOrder screen = fill("Иван", "79990000000");
        screen.findViewById(R.id.btn_info_confirm).performClick();
        // peekNextStartedActivity leaves the intent queued for nextStarted to read.
        waitFor("TrackingOrder", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(TrackingOrder.class.getName(), next.getComponent().getClassName());
        // A direct login opens tracking with an empty order id.
        assertEquals("", next.getStringExtra("order_id"));
        OrderPrefs prefs = new OrderPrefs(app);
        assertFalse(prefs.readValue("api_browser_key").isEmpty());
        assertFalse(prefs.readValue("api_token").isEmpty());
        assertEquals("Иван", prefs.readValue("fio"));
    }

    @Test
    public void newPhoneGetsSmsCodeAndOpensSmsConfirm() throws Exception {
        ConfirmOrder screen = fill("Иван", "79001234567");
        screen.findViewById(R.id.btn_info_confirm).performClick();
        waitFor("SmsConfirm", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(SmsConfirm.class.getName(), next.getComponent().getClassName());
        // The extra carries the phone with its leading 7 replaced by 8, while the toast shows it
        // as +7.
        assertEquals("89001234567", next.getStringExtra("phone"));
        assertNotNull(StandInServers.lastSmsCode("79001234567"));
        assertEquals("Код отправлен на номер +79001234567", toast());
        // No token is kept until the code is confirmed.
        assertTrue(new OrderPrefs(app).readValue("api_token").isEmpty());
    }

    @Test
    public void phoneIsFormattedAsTyped() {
        EditText phone = launch(ConfirmOrder.class, null).findViewById(R.id.source_phone);
        // Expected text after each key: the first 7 stays bare, the next digit turns it into "8 ("
        // plus that digit, and the twelfth key is dropped once eleven digits are present.
        String[] shown = {"7", "8 (9", "8 (99", "8 (999", "8 (999) 1", "8 (999) 12", "8 (999) 123",
                "8 (999) 123-4", "8 (999) 123-45", "8 (999) 123-456", "8 (999) 123-4567", "8 (999) 123-4567"};
        String keys = "799912345678";
        for (int i = 0; i < keys.length(); i++) {
            type(phone, keys.substring(i, i + 1));
            assertEquals(shown[i], phone.getText().toString());
        }
        // Pasted text in another format is reformatted the same way.
        phone.setText("+7 (999) 000-00-00");
        assertEquals("8 (999) 000-0000", phone.getText().toString());
    }

    @Test
    public void refusesShortPhoneThenEmptyName() throws Exception {
        // Ten digits, one short of a full number.
        ConfirmOrder screen = fill("Иван", "7999000000");
        EditText phone = screen.findViewById(R.id.source_phone);
        EditText name = screen.findViewById(R.id.source_name);
        screen.findViewById(R.id.btn_info_confirm).performClick();
        assertEquals(screen.getString(R.string.valid2), phone.getError().toString());
        assertEquals(screen.getString(R.string.valid2), toast());
        // The phone is checked first, so the name gets no error while the phone is refused.
        assertNull(name.getError());

        // The eleventh digit makes the phone valid, and a blank name is refused instead.
        type(phone, "0");
        name.setText("  ");
        screen.findViewById(R.id.btn_info_confirm).performClick();
        assertEquals(screen.getString(R.string.valid4), name.getError().toString());
        assertEquals(screen.getString(R.string.valid4), toast());
        // By the time the name is refused, the phone has been kept in its 8-prefixed form.
        assertEquals("89990000000", new OrderPrefs(app).readValue("phone"));
        // Nothing was sent: the button is free again.
        assertTrue(screen.findViewById(R.id.btn_info_confirm).isClickable());
    }

    @Test
    public void failedReplyShowsErrorDialogAndFreesButton() throws Exception {
        ConfirmOrder screen = fill("Иван", "79990000000");
        // With the servers stopped, the request fails and the error dialog appears.
        StandInServers.stop();
        try {
            screen.findViewById(R.id.btn_info_confirm).performClick();
            waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.btn_check) != null);
        } finally {
            // Restarted in finally so a timed-out wait still leaves the servers up.
            StandInServers.start();
        }
        assertTrue(screen.findViewById(R.id.btn_info_confirm).isClickable());
        // The button gets back its label as well as its clickability.
        assertEquals("Продолжить", ((TextView) screen.findViewById(R.id.btn_info_confirm)).getText().toString());
    }

    @Test
    public void longPressCopiesToken() {
        ConfirmOrder screen = launch(ConfirmOrder.class, null);
        // The long press must be consumed for the copy to happen.
        assertTrue(screen.findViewById(R.id.btn_info_confirm).performLongClick());
        // Lets the token task's listener run before the clipboard is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ваш токен скопирован", toast());
    }
}
