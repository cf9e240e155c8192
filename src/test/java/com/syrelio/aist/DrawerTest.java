/*
 * Drives the navigation drawer of MainActivity. startMain stores a date, launches the main screen,
 * takes every start request it made and gets the drawer's ListView from its fragment. Each test
 * picks entries with pick, which opens the drawer without animation, taps a position and lets
 * settle run the pending delays. It then checks which fragment fills the container, the toolbar
 * title, which row has the highlight colour and which intent the app started. Back from a section
 * returns to the main section, and back from there sends the user home.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.fragments.DriverGoFragment;
import com.syrelio.aist.fragments.MainFragment;
import com.syrelio.aist.fragments.OrderListFragment;
import com.syrelio.aist.fragments.ProfileFragment;

import java.time.Duration;

import app.database.DateDao;
import org.junit.Before;
import org.junit.Test;

/** The drawer's entries, the highlighted entry, back to the main section and home, the toolbar's share item. */
public class DrawerTest extends AppTest {
    private MainActivity main;
    private DrawerLayout layout;
    private ListView drawer;

    @Before
    public void startMain() {
        new DateDao(app).saveDate(String.valueOf(System.currentTimeMillis())); // no start-up load
        main = launch(MainActivity.class, null);
        while (nextStarted() != null) ; // the first-start screen
        layout = main.findViewById(R.id.drawer_layout);
        // The drawer fragment's root view is itself the ListView, so casting its view gives the
        // list directly.
        drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        settle();
    }

    /** Runs the app's 300 ms delays and lets the drawer's slide end, as the frames on a phone would. */
    private void settle() {
        // The first 700 ms covers the 300 ms delays with room to spare; computeScroll then steps
        // the drawer's slide, and the short second idle runs what that step posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        layout.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the drawer and taps the entry, as a user does. */
    private void pick(int position) {
        // Passing false skips the open animation; settle then runs whatever the opening posted
        // before the tap.
        layout.openDrawer(GravityCompat.START, false);
        settle();
        shadowOf(drawer).performItemClick(position);
        settle();
    }

    /** The next screen the app asked for, past the location permission request the main section makes. */
    private Intent started() {
        // Permission requests go to the permission controller package and are skipped, so the
        // caller gets the first other screen requested, or null if there was none.
        Intent next = nextStarted();
        while (next != null && "org.robolectric.permissioncontroller".equals(next.getPackage())) next = nextStarted();
        return next;
    }

    private Fragment section() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private boolean highlighted(int position) {
        // The adapter builds a new row with no view to reuse, so the background shows the current
        // selection; a background that is not a ColorDrawable would throw ClassCastException.
        return ((ColorDrawable) drawer.getAdapter().getView(position, null, drawer).getBackground()).getColor()
                == main.getColor(R.color.menu_item_back);
    }

    /**
     * The share action wraps a plain-text ACTION_SEND in a chooser, and the shared text ends with
     * the app's package name.
     */
    private static void assertChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.syrelio.aist"));
    }

    @Test
    public void ordersEntryThenBackToMainThenHome() {
        assertTrue(section() instanceof MainFragment);
        assertTrue(highlighted(1));
        pick(2);
        assertTrue(section() instanceof OrderListFragment);
        assertEquals(main.getString(R.string.title_section_menu4), title());
        assertTrue(highlighted(2));
        // Picking an entry closes the drawer and moves the highlight off the main entry.
        assertTrue(!highlighted(1) && !layout.isDrawerOpen(GravityCompat.START));

        main.onBackPressed();
        settle();
        assertTrue(section() instanceof MainFragment);
        assertEquals(main.getString(R.string.app_name), title());
        assertTrue(highlighted(1) && !highlighted(2));
        // The first back press only swaps the fragment back and starts no screen.
        assertNull(started());

        main.onBackPressed();
        // From the main section, back starts the home screen.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void profileAndDriverSectionsThenMainAgain() {
        pick(3);
        assertTrue(section() instanceof ProfileFragment);
        assertTrue(highlighted(3));
        pick(4);
        assertTrue(section() instanceof DriverGoFragment);
        assertEquals(main.getString(R.string.menu_driver), title());
        // Picking main from another section leaves nothing to step back through: one press goes
        // home.
        pick(1);
        assertTrue(section() instanceof MainFragment);
        main.onBackPressed();
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void shareDialAndHomeEntriesStartTheirScreens() {
        pick(5);
        assertChooser(started());
        String[] numbers = {"tel:+7-900-000-0001", "tel:+7-900-000-0002", "tel:+7-900-000-0003"};
        // Entries 6 to 8 each start a dialer for one number, in that order.
        for (int i = 0; i < 3; i++) {
            pick(6 + i);
            Intent dial = started();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(numbers[i], dial.getDataString());
        }
        // Share and the dial entries leave both the highlight and the shown section on main.
        assertTrue(highlighted(1));
        assertTrue(section() instanceof MainFragment);
        pick(9);
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void toolbarShareItemOffersTheChooser() {
        layout.openDrawer(GravityCompat.START, false);
        settle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the share item was handled; this works
        // while the drawer is open.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        assertChooser(started());
    }
}
