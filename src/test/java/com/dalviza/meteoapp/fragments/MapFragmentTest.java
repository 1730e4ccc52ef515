/*
 * Drives the map screen. Before each test it launches the activity, pulls the cluster manager,
 * renderer and GoogleMap out of the shown MapFragment by field name, and waits for the markers.
 * The main test reads the cluster's items and label, switches the shown parameter, taps the
 * cluster to zoom in, re-creates the activity and taps a single marker to reach the AQI screen.
 * Another test holds back the server's reply while the user taps and the activity pauses. The last
 * test picks a map type from the toolbar menu.
 */
package com.dalviza.meteoapp.fragments;

import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.ClusterRenderer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 map and J3 map type. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private MeteoReadingActivity activity;
    private MapFragment fragment;
    private ClusterManager<Station> clusters;
    private ClusterRenderer renderer;
    private GoogleMap map;

    @Before
    public void openMap() throws Exception {
        activity = TestHost.launch();
        fragment = (MapFragment) TestHost.shown(activity);
        clusters = TestHost.field(fragment, "mClusterManager");
        renderer = TestHost.field(fragment, "renderer");
        map = TestHost.field(fragment, "mMap");
        // One cluster of two stations plus three single markers accounts for all five stations
        // served.
        TestHost.waitUntil("the markers", () -> clusters.getClusterMarkerCollection().getMarkers().size() == 1
                && clusters.getMarkerCollection().getMarkers().size() == 3);
    }

    /**
     * Converts the marker's map position to screen pixels with the current projection and taps 10
     * pixels above that point on the map view.
     */
    private void tapMarker(Marker marker) throws InterruptedException {
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        TestHost.tap(activity.findViewById(R.id.mapView), point.x, point.y - 10);
    }

    /**
     * Reads the label that the renderer last drew for a cluster.
     */
    private String clusterText() throws Exception {
        return ((TextView) TestHost.field(renderer, "tvClustered")).getText().toString();
    }

    @Test
    public void stationsClusterByParameterZoomOnTapAndOpenTheirAQI() throws Exception {
        Marker clusterMarker = clusters.getClusterMarkerCollection().getMarkers().iterator().next();
        List<String> names = new ArrayList<>();
        for (Station station : renderer.getCluster(clusterMarker).getItems()) {
            names.add(station.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Aurora Hills", "Bayside")), new HashSet<>(names));
        // The cluster shows its highest index: Bayside's 160 beats Aurora Hills' 75, and 160 lies
        // in the 151–200 band, hence the red pin with a direction arrow.
        assertEquals("160", clusterText());
        ImageView pin = TestHost.field(renderer, "ivClustered");
        assertEquals(R.drawable.pin_red_direction, shadowOf(pin.getDrawable()).getCreatedFromResId());

        TextView meteorology = activity.findViewById(R.id.tvMeteorology);
        meteorology.performClick();
        ListView choices = ((AlertDialog) TestHost.waitForDialog()).getListView();
        // Item 0 of the parameter dialog is temperature; the cluster label then becomes 30.2 and
        // the AQI legend is hidden.
        choices.performItemClick(null, 0, 0);
        TestHost.waitUntil("the temperatures", () -> "30.2".equals(clusterText()));
        assertEquals("Meteorology\n[TEMP]", meteorology.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llLegend).getVisibility());

        float zoom = map.getCameraPosition().zoom;
        tapMarker(clusters.getClusterMarkerCollection().getMarkers().iterator().next());
        TestHost.waitUntil("the split cluster", () -> clusters.getClusterMarkerCollection().getMarkers().isEmpty());
        // A tap on a cluster must zoom the camera in far enough that no cluster marker remains.
        assertTrue(map.getCameraPosition().zoom > zoom);

        // The map and its title outlast a re-creation, and a marker opens the AQI in the new activity.
        activity = TestHost.controller.recreate().get();
        TestHost.idle(100);
        assertEquals("Map", activity.getTitle());
        Marker bayside = null;
        for (Marker marker : clusters.getMarkerCollection().getMarkers()) {
            if (renderer.getClusterItem(marker).getName().equals("Bayside")) bayside = marker;
        }
        tapMarker(bayside);
        TestHost.waitUntil("the AQI screen", () -> TestHost.shown(activity) instanceof AQIFragment);
        assertEquals("AQI", activity.getTitle());
        assertEquals("Bayside's Air Quality Index", ((TextView) activity.findViewById(R.id.tvStationName)).getText().toString());
    }

    @Test
    public void stationsLoadPastEarlyTapsAPauseAndABrokenEntry() throws Exception {
        // Aurora Hills lacks its address; the four other stations still show.
        TestHost.startServer("--data", TestHost.changedData(data -> data.getJSONArray("stations").getJSONObject(0).remove("address")));
        TestHost.holdServer(true);
        ActivityController<MeteoReadingActivity> controller = Robolectric.buildActivity(MeteoReadingActivity.class).setup();
        MapFragment loading = (MapFragment) TestHost.shown(controller.get());
        // A tap on the index label while the reply is held must not open an AlertDialog yet.
        controller.get().findViewById(R.id.tvIndex).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TestHost.waitUntil("the request", () -> TestHost.field(loading, "request") != null);
        // The pause and resume fall after the request has been sent and before its reply is let
        // through.
        controller.pause().resume();
        TestHost.holdServer(false);
        // Four items, not five: the station without an address is left out while the rest still
        // load.
        TestHost.waitUntil("the stations", () -> TestHost.field(loading, "mClusterManager") != null
                && ((ClusterManager<?>) TestHost.field(loading, "mClusterManager")).getAlgorithm().getItems().size() == 4);
    }

    @Test
    public void mapTypeMenuSetsTheTypeAndItsLabel() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_map));
        TestHost.idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Position 2 of the map-type popup is expected to set the satellite type and its label.
        items.performItemClick(null, 2, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Satellite", ((TextView) activity.findViewById(R.id.tvMapType)).getText().toString());
    }
}
