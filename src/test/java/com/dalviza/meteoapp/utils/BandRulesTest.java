/*
 * Checks the AQI colour bands in two ways. The first test builds an AQIBarDataSet over fifteen
 * values around each band edge and compares each bar's colour. The other tests build a
 * ClusterRenderer on a real MapView, then check which pin drawable a station gets and that pin
 * images stand upright for stations without a wind direction.
 */
package com.dalviza.meteoapp.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;
import com.dalviza.meteoapp.models.Station;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The AQI bands as the chart bars and the map pins apply them. */
@RunWith(RobolectricTestRunner.class)
public class BandRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chartBarsTakeTheBandOfTheirWholeValue() {
        // Each band edge is tested from both sides; 50.7 stays green like 50, so a bar is coloured
        // by its whole part, and 0 and anything past 500 fall outside every band.
        float[] values = {0, 1, 50, 50.7f, 51, 100, 101, 150, 151, 200, 201, 300, 301, 500, 501};
        int[] bands = {R.color.materialTextDark, R.color.green2, R.color.green2, R.color.green2, R.color.yellow2, R.color.yellow2,
                R.color.orange, R.color.orange, R.color.red, R.color.red, R.color.purple, R.color.purple, R.color.maroon,
                R.color.maroon, R.color.materialTextDark};
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new BarEntry(values[i], i));
        }
        AQIBarDataSet set = new AQIBarDataSet(context, entries, "AQI");
        for (int i = 0; i < values.length; i++) {
            assertEquals("value " + values[i], ContextCompat.getColor(context, bands[i]), set.getColor(i));
        }
    }

    private ClusterRenderer renderer() throws Exception {
        MapView view = new MapView(context, null);
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback, so it is stored in a one-element array that the
        // lambda can write to, and the short idle lets the callback run.
        view.getMapAsync(googleMap -> map[0] = googleMap);
        TestHost.idle(50);
        return new ClusterRenderer(context, map[0], new ClusterManager<Station>(context, map[0]));
    }

    @Test
    public void pinsFollowBandWindAndOnlineState() throws Exception {
        ClusterRenderer renderer = renderer();
        // getValueEquivalent is private, so it is called through reflection.
        Method pin = ClusterRenderer.class.getDeclaredMethod("getValueEquivalent", Station.class);
        pin.setAccessible(true);
        // Each case gives value, wind direction, online flag and expected pin. A direction of -1
        // gives a pin without an arrow, and 650 still gets maroon here, unlike the chart bars past
        // 500. -5 gives gray, "--" gives the plain online pin, and an offline station gets its own
        // pin whatever its value.
        Object[][] cases = {
                {"42", 90, true, R.drawable.pin_green_direction}, {"42", -1, true, R.drawable.pin_green},
                {"75.5", 0, true, R.drawable.pin_yellow_direction}, {"120", -1, true, R.drawable.pin_orange},
                {"160", 200, true, R.drawable.pin_red_direction}, {"250", 10, true, R.drawable.pin_purple_direction_new},
                {"650", -1, true, R.drawable.pin_maroon_new}, {"-5", -1, true, R.drawable.pin_gray},
                {"--", -1, true, R.drawable.pin_station_online}, {"160", 200, false, R.drawable.pin_station_offline}};
        List<Integer> expected = new ArrayList<>(), actual = new ArrayList<>();
        for (Object[] c : cases) {
            Station station = new Station("1", "S", (String) c[0], (Integer) c[1], new LatLng(0, 0), (Boolean) c[2]);
            expected.add((Integer) c[3]);
            actual.add((Integer) pin.invoke(renderer, station));
        }
        assertEquals(expected, actual);
    }

    @Test
    public void pinsWithoutAWindDirectionStandUpright() throws Exception {
        ClusterRenderer renderer = renderer();
        Station windy = new Station("1", "S", "42", 90, new LatLng(0, 0), true);
        Station calm = new Station("2", "T", "42", -1, new LatLng(0, 0), true);
        StaticCluster<Station> windyCluster = new StaticCluster<>(windy.getPosition()), calmCluster = new StaticCluster<>(calm.getPosition());
        windyCluster.add(windy);
        calmCluster.add(calm);
        // The windy station is drawn before the calm one, so the zero rotations asserted below
        // show that the 90-degree turn from the first render is undone by the later ones on the
        // renderer's image views.
        renderer.onBeforeClusterItemRendered(windy, new MarkerOptions());
        renderer.onBeforeClusterItemRendered(calm, new MarkerOptions());
        renderer.onBeforeClusterRendered(windyCluster, new MarkerOptions());
        renderer.onBeforeClusterRendered(calmCluster, new MarkerOptions());
        assertEquals(0f, ((ImageView) TestHost.field(renderer, "ivUnClustered")).getRotation(), 0f);
        assertEquals(0f, ((ImageView) TestHost.field(renderer, "ivClustered")).getRotation(), 0f);
    }
}
