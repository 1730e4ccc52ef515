/*
 * Launches the app against the stub server and walks one flow. It first checks the drawer's five
 * items in order, that each drawer item shows its fragment and title, and that the map action is
 * visible on Map but hidden on List. It then checks that a toolbar action, unlike a drawer pick,
 * adds a back stack entry and the up arrow, and that back returns to the screen beneath and
 * removes the arrow. Last, it checks that the back stack and title survive re-creation. Each step
 * idles the main looper because fragment transactions commit on it, not at once.
 */
package com.dalviza.meteoapp;

import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.dalviza.meteoapp.fragments.AboutFragment;
import com.dalviza.meteoapp.fragments.HourlyAverageFragment;
import com.dalviza.meteoapp.fragments.InfoFragment;
import com.dalviza.meteoapp.fragments.ListFragment;
import com.dalviza.meteoapp.fragments.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch with the drawer and back stack, J8 info and J9 about. */
@RunWith(RobolectricTestRunner.class)
public class MeteoReadingActivityTest {

    @Test
    public void drawerShowsEachScreenAndToolbarActionsUseTheBackStack() throws Exception {
        // launch returns only once the map's stations have loaded, so the Map screen is in place
        // before the drawer is read.
        MeteoReadingActivity activity = TestHost.launch();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            items.add(drawer.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Map", "List", "Report", "Info", "About"), items);
        assertTrue(TestHost.shown(activity) instanceof MapFragment);
        assertEquals("Map", activity.getTitle());
        Menu actions = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(actions.findItem(R.id.action_map).isVisible());

        assertTrue(TestHost.select(activity, R.id.nav_list) instanceof ListFragment);
        assertEquals("List", activity.getTitle());
        assertFalse(actions.findItem(R.id.action_map).isVisible());
        assertTrue(TestHost.select(activity, R.id.nav_report) instanceof HourlyAverageFragment);
        assertEquals("Hourly Report", activity.getTitle());
        assertTrue(TestHost.select(activity, R.id.nav_info) instanceof InfoFragment);
        assertEquals("Info", activity.getTitle());
        // The Info screen's texts come from its layout; the test looks for one AQI band among
        // them.
        assertTrue(TestHost.texts(activity.findViewById(R.id.flContent)).contains("301-500 HAZARDOUS"));
        assertTrue(TestHost.select(activity, R.id.nav_about) instanceof AboutFragment);
        assertEquals("About", activity.getTitle());
        WebView about = activity.findViewById(R.id.wvInfo);
        // The About page is loaded as HTML data with a base URL, so the test reads that data from
        // the WebView's shadow instead of a rendered page.
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Air Quality Agency - Central District"));

        activity.onOptionsItemSelected(actions.findItem(R.id.action_list));
        TestHost.idle(100);
        assertTrue(TestHost.shown(activity) instanceof ListFragment);
        assertEquals("List", activity.getTitle());
        // One entry after four drawer picks and one toolbar action shows that only the toolbar
        // action adds to the back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back pops the List entry and returns to About, the drawer screen it covered.
        activity.onBackPressed();
        TestHost.idle(100);
        assertEquals("About", activity.getTitle());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

        // A re-created activity keeps the report on the back stack, its title and the one beneath.
        activity.onOptionsItemSelected(actions.findItem(R.id.action_report));
        TestHost.idle(100);
        // recreate builds a new activity instance, so activity is reassigned; the old reference
        // would point at a destroyed activity.
        activity = TestHost.controller.recreate().get();
        TestHost.idle(100);
        assertTrue(TestHost.shown(activity) instanceof HourlyAverageFragment);
        assertEquals("Hourly Report", activity.getTitle());
        activity.onBackPressed();
        TestHost.idle(100);
        // Back still leads to About, so the restored back stack kept the screen beneath the
        // report.
        assertEquals("About", activity.getTitle());
    }
}
