/*
 * Launches the app, opens the list and clicks the second station, then re-creates the activity
 * before reading that station's screen, so every check also shows that the screen survives
 * re-creation. It checks the header's texts in order, the band icon and colour for an AQI of 160,
 * and the two PM rows in the list below the header.
 */
package com.dalviza.meteoapp.fragments;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J5 station AQI: the header of the station picked in the list, and its PM rows. */
@RunWith(RobolectricTestRunner.class)
public class AQIFragmentTest {

    @Test
    public void headerShowsTheStationBandWeatherAndDetails() throws Exception {
        MeteoReadingActivity activity = TestHost.launch();
        ListView list = TestHost.stationList(activity);
        // getView builds a fresh row for position 1 instead of using one on screen; clicking its
        // llRow opens that station's screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.llRow).performClick();
        TestHost.idle(100);
        // The station's screen outlasts a re-creation, such as a rotation.
        activity = TestHost.controller.recreate().get();
        TestHost.idle(100);
        android.view.View screen = TestHost.shown(activity).getView();

        List<Integer> ids = Arrays.asList(R.id.tvStationName, R.id.tvAqiValue, R.id.tvValueIndicator, R.id.tvAQICondition,
                R.id.tvWind, R.id.tvRain, R.id.tvTemp, R.id.tvAddress, R.id.tvMapCoordinates, R.id.tvAreaType, R.id.tvStationType);
        String[] expected = {"Bayside's Air Quality Index", "160", "AQI", "UNHEALTHY", "4.1", "0.4", "30.2",
                "Address: 3 Harbour Street, Bayside", "Map Coordinates: 14°27'32.4\"N 121°8'42.0\"E", "Area Type: Urban", "Station Type: Roadside"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) screen.findViewById(ids.get(i))).getText().toString());
        }
        // getCreatedFromResId tells which drawable resource produced the image, here the unhealthy
        // band's icon.
        assertEquals(R.drawable.ic_aqi_unhealthy, shadowOf(((ImageView) screen.findViewById(R.id.ivAqiIndicator)).getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(activity, R.color.red), ((ColorDrawable) screen.findViewById(R.id.ll_aqi_state_remarks).getBackground()).getColor());

        ListView rows = screen.findViewById(R.id.listView);
        // The list has header views, so the rows are read from the wrapped adapter, which holds
        // only the pollutant rows.
        ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 2; i++) {
            TextView name = adapter.getView(i, null, rows).findViewById(R.id.tvPollutant);
            TextView value = adapter.getView(i, null, rows).findViewById(R.id.tvValue);
            // PM10 comes first, and its value matches the station's AQI shown in the header.
            assertEquals(i == 0 ? "PM10 160" : "PM2.5 120", name.getText() + " " + value.getText());
        }
    }
}
