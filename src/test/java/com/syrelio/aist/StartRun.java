/*
 * Walks the app from SplashScreen to a settled MainActivity, saving a screenshot and a text dump
 * of each screen reached. start keeps a stack of live activities. Each pass of its loop advances
 * the main looper 10 ms alongside 10 ms of real sleep, drops finished activities, builds any
 * activity of the app's package that was queued, and answers a showing city dialog by clicking its
 * first choice. The loop ends 1.5 s after the prefs and databases hold a city, a load date and
 * stored cities, or after 60 s. save, draw and printTexts write the captures, numbered through the
 * shots counter.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.activities.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import app.database.CityDao;
import app.database.DateDao;
import app.database.TariffStore;
import app.helper.OrderPrefs;
import app.model.ValueTriple;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServers;

/**
 * The start: `mvn -B test -Dtest=StartRun`. Starts the stand-in servers, launches SplashScreen, follows
 * the activities it starts, picks the first city in the city dialog as a user would and waits until the
 * start-up load has stored the cities and tariffs and settled the city; each screen reached is drawn to
 * target/screens/NN-Name.png (its dialog too) and its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    /**
     * The path is relative to the working directory and is created at the start of the run.
     */
    private final File dir = new File("target/screens");
    /**
     * Gives each capture a two-digit prefix, so the files sort in the order the screens were
     * reached, such as 01-SplashScreen then 02-MainActivity.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        StandInServers.start();
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Deque<Activity> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(SplashScreen.class).setup().get());
        // settled starts at Long.MAX_VALUE to mean not settled yet, so Math.min uses the 60 s
        // deadline until the settle check sets a time 1.5 s ahead.
        long deadline = System.currentTimeMillis() + 60000, settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(deadline, settled)) {
            // The app's clock moves with the real one, so its timers (the splash's 2.5 s) run as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            while (screens.size() > 1 && screens.peek().isFinishing()) screens.pop();
            // getNextStartedActivity removes the intent from the queue. Intents for other
            // packages, such as the home screen, are therefore consumed and ignored.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                // The current screen is saved before the next one is built, so each capture shows
                // the screen that caused the start.
                save(screens.peek());
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("-> " + type.getSimpleName());
                Activity started = Robolectric.buildActivity(type, next).setup().get();
                // An activity that finishes during setup is not pushed, and the loop stays on the
                // one that started it.
                if (started.isFinishing()) System.out.println("   " + type.getSimpleName() + " finished at once");
                else screens.push(started);
            }
            if (screens.peek() instanceof MainActivity) {
                DialogFragment cityDialog = (DialogFragment) ((MainActivity) screens.peek()).getSupportFragmentManager().findFragmentByTag("cityDialog");
                // Only a dialog that is actually showing is answered. Its first radio button is
                // the city a user would tap first.
                if (cityDialog != null && cityDialog.getDialog() != null && cityDialog.getDialog().isShowing()) {
                    save(screens.peek());
                    RadioGroup cities = cityDialog.getDialog().findViewById(R.id.radiogroup2);
                    System.out.println("   picks " + ((TextView) cities.getChildAt(0)).getText());
                    cities.getChildAt(0).performClick();
                }
            }
            // All three conditions must hold on MainActivity before settling is recorded, and it
            // is recorded only once. The 1.5 s grace lets the last screen draw its result before
            // the final capture.
            if (settled == Long.MAX_VALUE && screens.peek() instanceof MainActivity && !new OrderPrefs(app).readValue("custom_city").isEmpty()
                    && !new DateDao(app).getSavedDate().isEmpty() && !new CityDao(app).getCities().isEmpty())
                settled = System.currentTimeMillis() + 1500;
        }
        save(screens.peek());
        for (ValueTriple city : new CityDao(app).getCities())
            System.out.println("stored city " + city.getPrimary() + " (id " + city.getSecondary() + "): "
                    + new TariffStore(app).findTariffs("cityid", city.getSecondary()).size() + " tariffs");
        OrderPrefs prefs = new OrderPrefs(app);
        System.out.println("city settled: " + prefs.readValue("custom_city") + " (id " + prefs.readValue("city_id") + "), tariff " + prefs.readValue("tariff_id"));
        assertTrue("the start-up load did not store the cities and tariffs and settle the city", settled != Long.MAX_VALUE);
        // The first stored city's id must equal city_id, which shows that clicking child 0 of the
        // dialog reached the prefs.
        assertEquals(new CityDao(app).getCities().get(0).getSecondary(), prefs.readValue("city_id"));
    }

    /** Draws the activity's window and, when one shows, its latest dialog; prints their texts. */
    private void save(Activity activity) throws Exception {
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        draw(activity.getWindow().getDecorView(), name);
        // The latest dialog may belong to an earlier screen or already be closed; the isShowing
        // check keeps only a live one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            draw(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    private void draw(View view, String name) throws Exception {
        // A window that was never laid out has width 0, and createBitmap needs a nonzero size. It
        // is measured to the display width exactly and at most the display height, then laid out
        // at its measured height.
        if (view.getWidth() == 0) {
            int w = view.getResources().getDisplayMetrics().widthPixels, h = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, w, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(view);
    }

    private static void printTexts(View view) {
        // Recurses through the view tree and prints only text views that are shown and not empty,
        // so hidden labels stay out of the dump.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
