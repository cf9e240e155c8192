package com.syrelio.aist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.OrderStore;
import app.helper.OrderPrefs;
import app.model.RouteDraft;
import app.network.ErrorDialogController;
import com.loopj.android.http.RequestParams;

import org.junit.After;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServers;

/** Shared set-up of the job tests: the stand-in servers, waiting on replies, following started screens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServers.start();
        StandInServers.reset();
    }

    /** Runs the main looper with short real pauses until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The next screen of this type the app asked to start (others before it are passed over), or null. */
    protected static Intent nextStartedOf(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    protected static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The order stored under the id, or null. */
    protected static RouteDraft stored(String orderId) {
        List<RouteDraft> orders = new OrderStore(RuntimeEnvironment.getApplication()).findOrders("orderid", orderId);
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** Logs in as the stand-in's known phone (no code) and keeps the key and token as ConfirmOrder does. */
    protected static void login() throws Exception {
        OrderPrefs prefs = new OrderPrefs(RuntimeEnvironment.getApplication());
        new ErrorDialogController((response, command) -> {
            try {
                prefs.writeValue("api_browser_key", response.getJSONObject("result").getString("browserKey"));
                prefs.writeValue("api_token", response.getJSONObject("result").getString("token"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, RuntimeEnvironment.getApplication()).post("login", new RequestParams("phone", "79990000000"));
        waitFor("login", () -> !prefs.readValue("api_token").isEmpty());
    }

    /** The next activity the app asked to start, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts the screen the intent names, as the system would; it is closed after the test (EventBus outlives it). */
    protected static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return screen(type, intent).get();
    }

    @After
    public void closeScreens() throws InterruptedException {
        // replies still on their way are handled while the screens that asked for them are open
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        screens.clear();
    }

    /** The text of the latest MainActivity.showBottomToast, or null. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tvMessage)).getText().toString();
    }
}
