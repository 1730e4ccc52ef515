/*
 * Checks the station list screen under Robolectric. The first test reads the first five rows from
 * the list adapter and compares each row's name, index text and background colour with the
 * expected bands. It then filters the list by typed text and opens the one row left, expecting
 * that station's AQI screen. The second test opens the list from the navigation drawer, pauses and
 * resumes the activity, and expects the five stations to load again.
 */
package com.dalviza.meteoapp.fragments;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J4 station list: the higher of the PM AQIs, coloured by band, searchable, opening J5. */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    @Test
    public void stationsAreSortedColouredFilteredAndOpenTheirAQI() throws Exception {
        MeteoReadingActivity activity = TestHost.launch();
        ListView list = TestHost.stationList(activity);

        List<String> rows = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // Five rows are read, one per station served; getView with a null convert view builds a
        // fresh row each time.
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView index = row.findViewById(R.id.tvCityIndex);
            rows.add(((TextView) row.findViewById(R.id.tvCityName)).getText() + " " + index.getText());
            colours.add(((ColorDrawable) index.getBackground()).getColor());
        }
        // Aurora Hills: PM2.5 75 over PM10 42; Eastfield: a 55 tie; Cedar Grove is offline.
        assertEquals(Arrays.asList("Aurora Hills 75", "Bayside 160", "Cedar Grove --", "Dockyard 30", "Eastfield 55"), rows);
        List<Integer> bands = new ArrayList<>();
        // Expected bands in row order: 75 and 55 fall in 51–100 (yellow2), 160 in 151–200 (red)
        // and 30 in 0–50 (green2), while the offline station takes its own colour.
        for (int colour : new int[]{R.color.yellow2, R.color.red, R.color.stationOffline, R.color.green2, R.color.yellow2}) {
            bands.add(ContextCompat.getColor(activity, colour));
        }
        assertEquals(bands, colours);

        ((EditText) activity.findViewById(R.id.edtSearch)).setText("BAY");
        // The condition reads the list's adapter anew on every check; the typed "BAY" must still
        // match "Bayside", so the filter is expected to ignore case.
        TestHost.waitUntil("the filter", () -> list.getAdapter().getCount() == 1);
        ListAdapter filtered = list.getAdapter();
        filtered.getView(0, null, list).findViewById(R.id.llRow).performClick();
        TestHost.idle(100);
        assertEquals("AQI", activity.getTitle());
        assertEquals("Bayside's Air Quality Index", ((TextView) activity.findViewById(R.id.tvStationName)).getText().toString());
    }

    @Test
    public void stationsLoadAgainAfterAPause() throws Exception {
        MeteoReadingActivity activity = TestHost.launch();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nvView)).getMenu().findItem(R.id.nav_list));
        // Runs the fragment transaction at once so that the list fragment is attached before the
        // pause.
        activity.getSupportFragmentManager().executePendingTransactions();
        TestHost.controller.pause().resume();
        ListView list = activity.findViewById(R.id.list);
        TestHost.waitUntil("the stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
    }
}
