/*
 * Collects every R.layout name mentioned in the Java sources, then inflates each one into a
 * FrameLayout parent inside an AppCompat host activity. The assertion carries the layout's name,
 * so a layout that gives null names itself, and one that throws fails the test. Host implements
 * the drawer callback so the drawer fragment inside activity_main can attach during inflation.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syrelio.aist.fragments.FragmentNaviDrawer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Every layout the code names (R.layout.*) inflates, inside a parent, in an AppCompat screen. */
public class LayoutsTest extends AppTest {
    /** Hosts the drawer fragment that activity_main holds. */
    public static class Host extends AppCompatActivity implements FragmentNaviDrawer.NavigationDrawerCallbacks {
        /**
         * Left empty: inflation never selects a drawer item.
         */
        @Override
        public void onNavigationDrawerItemSelected(int position) {
        }
    }

    @Test
    public void everyNamedLayoutInflates() throws Exception {
        Set<String> names = new TreeSet<>();
        Pattern layout = Pattern.compile("R\\.layout\\.(\\w+)");
        // The path is relative to the working directory, so the test must run from the module
        // root; the check for activity_main catches a walk that found no sources.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = layout.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) names.add(m.group(1));
            }
        }
        assertTrue(names.contains("activity_main"));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Each name is turned into its id by reflection on R.layout; with attachToRoot false, the
        // parent supplies layout params without the view being added to it.
        for (String name : names)
            assertNotNull(name, host.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(host), false));
    }
}
