/*
 * Checks SplashScreen under Robolectric. Launching it resets the order draft in OrderPrefs and
 * shows a banner with clickable links once its text arrives. MainActivity starts only when 2.5 s
 * of looper time have passed. Back starts the home screen and finishes the splash.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.SplashScreen;

import java.time.Duration;

import app.helper.OrderPrefs;
import org.junit.Test;

/** The splash shows the banner with live links, resets the order draft, opens MainActivity after 2.5 s; back goes home. */
public class SplashScreenTest extends AppTest {
    @Test
    public void bannerDraftResetAndMainAfterTwoAndAHalfSeconds() throws Exception {
        // The fields are written before launch, so the assertions show that the splash itself
        // reset them: from_street to empty and car_info_id to "0".
        OrderPrefs prefs = new OrderPrefs(app);
        prefs.writeValue("from_street", "улица Ленина");
        prefs.writeValue("car_info_id", "7");
        SplashScreen splash = launch(SplashScreen.class, null);
        assertEquals("", prefs.readValue("from_street"));
        assertEquals("0", prefs.readValue("car_info_id"));

        TextView banner = splash.findViewById(R.id.splashInfo);
        // The banner turns visible only after its text has arrived, so the test waits rather than
        // reading it at once.
        waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getText().toString().contains("Такси: Северогорск, Речной"));
        assertTrue(banner.getMovementMethod() instanceof LinkMovementMethod);
        // The text must be Spanned with a URLSpan; together with LinkMovementMethod this makes the
        // link tappable.
        assertEquals("http://taxi.example/", ((android.text.Spanned) banner.getText()).getSpans(0, banner.length(), URLSpan.class)[0].getURL());

        // 2400 ms and then 100 ms bracket the 2500 ms delay: nothing has started at 2.4 s, and
        // MainActivity is queued at 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = nextStarted();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void backGoesHome() {
        SplashScreen splash = launch(SplashScreen.class, null);
        // Back must queue a home-category intent and finish the splash instead of returning to any
        // earlier screen.
        splash.onBackPressed();
        Intent home = nextStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(splash.isFinishing());
    }
}
