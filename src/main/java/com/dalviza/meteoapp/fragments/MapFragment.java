/*
 * Shows monitoring stations as clustered markers on a Google map and lets the user choose which
 * reading they display from three tabs. onCreateView builds the view once, fills the three
 * parameter lists and starts the map with this fragment as its ready callback. When the map has
 * finished loading, loadStations fetches the station list and keeps it in stationData.
 * showStations then builds the cluster manager and renderer, wires the click listeners and adds
 * markers for the default PM10 AQI key. A tab choice rebuilds the markers from the stored
 * stationData, and a marker tap recentres the map and opens the station's detail fragment.
 */
package com.dalviza.meteoapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.https.APIHelper;
import com.dalviza.meteoapp.models.Pollutant;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.ClusterRenderer;
import com.dalviza.meteoapp.utils.Parameters;
import com.dalviza.meteoapp.utils.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Station>, ClusterManager.OnClusterInfoWindowClickListener<Station>,
        ClusterManager.OnClusterItemClickListener<Station>, ClusterManager.OnClusterItemInfoWindowClickListener<Station>
{
    private static final String TAG = MapFragment.class.getSimpleName();
    private GoogleMap mMap;
    private MapView mMapView;
    private View mView;
    private LinearLayout llLegend;
    private TextView tvIndex,tvMeteorology,tvPollutant;
    /**
     * The three tabs, in the same order as prefix and parameters, so one index picks the tab, its
     * label prefix and its option list.
     */
    private TextView[] tvs;
    /**
     * True only after a choice on the pollutant tab; it picks the detail screen title and is
     * passed to AQIFragment.
     */
    private boolean showConcentrationUnit;
    private String[] prefix = {"Index","Meteorology","Pollutants"};
    /**
     * Whether the legend is in its resting position; the touch listener flips it.
     */
    private boolean isLegendShown = true;
    private TextView tvMapType;
    /**
     * Filled once in onCreateView with the index, meteorology and pollutant lists, in that order.
     */
    private List<List<CharSequence>> parameters = new ArrayList<>();
    private ClusterManager<Station> mClusterManager;
    /**
     * Camera position at the last re-cluster; the idle listener compares zoom levels against it.
     */
    private CameraPosition mPreviousCameraPosition = null;
    private ClusterRenderer renderer;
    private MeteoReadingActivity activity;
    private int selectedOptions = 0;
    private ProgressDialog progDialog;
    private StringRequest request;
    /**
     * Display name of the last chosen option from any tab, used in the detail screen title.
     */
    private String selectedPollutant;
    /**
     * Parsed station response; stays null until a load succeeds, which blocks tab taps and lets
     * onResume restart a cancelled load.
     */
    private JSONObject stationData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The fragment is retained, so a later call reuses the built view instead of inflating
        // again and appending the parameter lists a second time.
        if (mView == null)
        {
            setRetainInstance(true);
            activity = (MeteoReadingActivity)getActivity();
            mView = inflater.inflate(R.layout.fragment_map, container, false);
            initializeViews(mView);

            // Passing this fragment as the callback makes onMapReady run once the map is
            // available.
            mMapView = Utility.initializeMap(activity,mView,savedInstanceState,MapFragment.this);
            parameters.add(Parameters.getIndexes());
            parameters.add(Parameters.getMets());
            parameters.add(Parameters.getPollutants());
            // This only checks the network and offers a retry; stations load later, from
            // onMapReady.
            loadMap();
        }
        // A retained fragment is handed to the new activity after a re-creation.
        activity = (MeteoReadingActivity)getActivity();

        return mView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without Play services the map cannot work, so the screen is left through a back press.
        if(!Utility.isPlayServicesAvailable(getActivity()))
        {
            getActivity().onBackPressed();
        }
    }


    private void initializeViews(View view)
    {
        tvIndex = (TextView) view.findViewById(R.id.tvIndex);
        tvMeteorology = (TextView) view.findViewById(R.id.tvMeteorology);
        tvPollutant = (TextView) view.findViewById(R.id.tvPollutant);
        tvMapType = (TextView) view.findViewById(R.id.tvMapType);
        llLegend = (LinearLayout) view.findViewById(R.id.llLegend);


        tvs = new TextView[] {tvIndex,tvMeteorology,tvPollutant};
        setUpEvents();
    }


    @Override
    public void onResume()
    {
        // MapView needs the host lifecycle forwarded to it; it is null until initializeMap has
        // run.
        if (mMapView!=null)
            mMapView.onResume();

        super.onResume();
        // A load that onPause cancelled starts again.
        if (request != null && request.isCanceled() && stationData == null)
            loadStations();
    }

    private void loadMap()
    {
        Log.d("tag", "loadStations isNetworkAvailable called: " + Utility.isNetworkAvailable(getActivity()));
        if (!Utility.isNetworkAvailable(getActivity()))
        {
            // Retry runs loadMap again, which checks the network again and shows the same alert
            // while it is still missing.
            Utility.showAlertWithRetry(getActivity(), "Unable to load map", "Please check internet connection", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loadMap();
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpEvents() {
        // Each listener keeps its tab index in finalI to pick its option list, key list and label
        // prefix.
        for (int i = 0; i < tvs.length; i++) {
            final TextView tv = tvs[i];
            final int finalI = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A parameter can be picked once the stations are in.
                    if (stationData == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Parameter:");

                    // The option list shown comes from parameters; the tapped position is also
                    // used as the index into the matching key list from Parameters.
                    builder.setItems(parameters.get(finalI).toArray(new CharSequence[parameters.get(finalI).size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            selectedPollutant = parameters.get(finalI).get(item).toString();

                            tv.setText(getPrefix(finalI) + "\n[" + parameters.get(finalI).get(item)+"]");
                            changeBackground(tvs, finalI);
                            // Removes the drawn markers before the cluster manager's items are
                            // replaced below.
                            mMap.clear();

                            // aqi becomes addItems' showHighest flag and useAqi picks AQI keys
                            // over raw value keys.
                            boolean aqi = false;
                            String key;
                            boolean useAqi = true;
                            showConcentrationUnit = false;


                            // Index tab, first option: the higher PM AQI is shown and the legend
                            // appears. Meteorology: the chosen key only, legend hidden. Pollutant
                            // tab, first option: the higher raw PM value.
                            if (finalI == 0) {
                                key = Parameters.getIndexesKey().get(item);
                                if(item==0)
                                    aqi = true;
                                llLegend.setVisibility(View.VISIBLE);

                            } else if (finalI == 1) {
                                key = Parameters.getMetsKey().get(item);
                                llLegend.setVisibility(View.INVISIBLE);
                            } else {
                                llLegend.setVisibility(View.INVISIBLE);
                                showConcentrationUnit = true;
                                key = Parameters.getPollutantsKey().get(item);
                                if(item==0) {
                                    aqi = true;
                                    useAqi=false;
                                }
                            }
                            // Items are cleared, re-added from stationData with the new key, then
                            // cluster() draws them.
                            mClusterManager.clearItems();

                            selectedOptions = finalI;
                            addItems(stationData, key,aqi,useAqi);
                            mClusterManager.cluster();

                        }
                    });

                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });
        }
        // Each touch slides the legend 60 pixels right if it is in place, or back to 0 otherwise,
        // then flips the flag; returning false leaves the event unconsumed.
        llLegend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(isLegendShown)
                    view.animate().translationX(60.0f);
                else
                    view.animate().translationX(0.0f);

                isLegendShown = !isLegendShown;

                return false;
            }
        });
    }

    private String getPrefix(int i)
    {
        return prefix[i];
    }

    /**
     * Marks the selected tab with white background, primary text and bold type. Every other tab
     * gets the reverse colours and normal type, and its text resets to the bare prefix, dropping
     * any bracketed choice; for selectedPosition 2, tabs 0 and 1 read "Index" and "Meteorology".
     */
    private void changeBackground(TextView [] tvs,int selectedPosition) {
        int i = 0;
        for (TextView tv:tvs)
        {
            boolean selected = i == selectedPosition;

            tv.setBackgroundColor(ContextCompat.getColor(getActivity(), selected?R.color.white:R.color.colorPrimary));
            tv.setTextColor(ContextCompat.getColor(getActivity(), selected ?R.color.colorPrimary:R.color.white));
            if(!selected)
            {
                tv.setText(getPrefix(i));
                tv.setTypeface(tv.getTypeface(),Typeface.NORMAL);
            }
            else
                tv.setTypeface(tv.getTypeface(),Typeface.BOLD);

            i++;
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Stations load only after the map's first render; the post runs them on the main thread
        // after this callback returns.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded()
            {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadStations();
                        // Marks the Index tab with its first option, matching the default PM10 AQI
                        // markers that showStations adds.
                        setIndexSelection();
                    }

                });
            }
        });
    }


    private void loadStations()
    {
        Log.d(TAG, "loadStations called: " );
        // The loader is dismissed either on response or in onPause.
        progDialog = Utility.getLoader(getActivity(), "Loading stations", "Please wait...");
        request = APIHelper.getRequest(getActivity(), APIHelper.STATIONS,
                new APIHelper.RequestCallback()
                {

                    @Override
                    public void onResponse(int statusCode, String response, Exception ex) {
                        Log.d(TAG, "loadStations showResponse() with: " + "\nURL = [" + APIHelper.STATIONS + "], \nStatus code = [" + statusCode + "], \napiResponse = [" + response + "]");
                        APIHelper.showResponse(APIHelper.STATIONS, statusCode, response);
                        progDialog.dismiss();
                        // On 200 the body is parsed and shown; a parse failure is only logged and
                        // leaves stationData as it was. Any other status offers a retry that calls
                        // loadStations again.
                        if (statusCode == 200) {
                            try {
                                stationData = new JSONObject(response);
                                showStations(stationData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Utility.showAlertWithRetry(getActivity(), "Unable to load stations", "Please check internet connection", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    loadStations();
                                }
                            });
                        }

                    }
                });

        // The request is also kept in a field so onPause can cancel it.
        APIHelper.getQueue(getActivity()).add(request);
    }

    @Override
    public boolean onClusterClick(Cluster<Station> cluster) {
        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
        // inside of bounds, then animate to center of the bounds.

        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems())
        {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();

        // Animate camera to the bounds
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        // Returning true tells the cluster manager that the click has been handled.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Station> cluster)
    {
    }




    @Override
    public boolean onClusterItemClick(final Station item) {
        // Move the camera so the marker sits below the screen center, then open its details
        int yMatrix = 400;
        final Projection projection = mMap.getProjection();
        LatLng latLng = item.getPosition();
        Point point = projection.toScreenLocation(latLng);
        // Takes the point 400 pixels above the marker on screen; with the marker at (500, 900)
        // this is (500, 500). Centring the camera there leaves the marker 400 pixels below centre.
        Point point2 = new Point(point.x, point.y - yMatrix);
        LatLng center = projection.fromScreenLocation(point2);
        CameraUpdate cu = CameraUpdateFactory.newLatLng(center);

        mMap.animateCamera(cu);

        // The fragment swap runs 700 ms after the camera animation starts.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The title is "<option> Concentration" after a pollutant choice and "AQI"
                // otherwise.
                activity.replaceContainer(showConcentrationUnit?selectedPollutant+" Concentration":"AQI",AQIFragment.createInstance(item,showConcentrationUnit),true);
            }
        }, 700);

        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(Station item) {
        // renderer stays null until the first station response is shown.
        if (renderer!=null)
            renderer.getMarker(item).hideInfoWindow();
    }

    protected void showStations(JSONObject response) {
        // ClusterManager and renderer are created only after the first station response, so they
        // stay null until then; tab taps wait for stationData.
        mClusterManager = new ClusterManager<Station>(getActivity().getApplicationContext(), mMap);
        renderer = new ClusterRenderer(getActivity(), mMap, mClusterManager);
        mClusterManager.setRenderer(renderer);

        // Clustering runs again only when the zoom level changes; panning alone does not trigger
        // it. The first idle always clusters, because no previous position exists yet.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()

        {
            @Override
            public void onCameraIdle()
            {
                CameraPosition pos = mMap.getCameraPosition();
                if (mPreviousCameraPosition == null || mPreviousCameraPosition.zoom != pos.zoom)
                {
                    mPreviousCameraPosition = mMap.getCameraPosition();
                    mClusterManager.cluster();
                }
            }
        });
        // Marker and info window clicks go to the cluster manager, which passes them to this
        // fragment's four listener methods.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        //addClusterItems
        String key = "pm10_aqi_1hr";
        addItems(response,key,true,true);
        mClusterManager.cluster();


    }

    /**
     * Adds one Station per usable entry of "station_latest_data" and fits the camera to them. With
     * showHighest and both PM readings present, the higher of PM2.5 and PM10 becomes the value.
     * Otherwise the reading under key is used, and a null field shows as "--".
     */
    private void addItems(JSONObject response, String key,boolean showHighest,boolean showAqi)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int added = 0;
        try
        {
            // A missing array is caught by the outer handler, so no items are added and the camera
            // stays put.
            JSONArray stationData = response.getJSONArray("station_latest_data");
            for (int i = 0; i < stationData.length(); i++)
            {
                // An entry that lacks a field is skipped, and the others are still shown.
                try
                {
                    JSONObject obj = stationData.getJSONObject(i);
                    JSONObject data = obj.getJSONObject("station_data");
                    // -1 marks a station whose wind direction reading is null.
                    int windDirection = -1;
                    if (!data.isNull("wd_val_1hr"))
                    {
                        windDirection = data.getInt("wd_val_1hr");
                    }
                    LatLng latLng = new LatLng(obj.getDouble("station_lat"), obj.getDouble("station_lng"));
                    Station station = null;
                    if(showHighest)
                    {
                        // Show whichever of PM2.5 and PM10 is higher

                        String keyPM25Value = showAqi?"pm25_aqi_1hr":"pm25_val_1hr";
                        String pm25  = data.isNull(keyPM25Value)?"--":data.getString(keyPM25Value);

                        String keyPM10Value = showAqi?"pm10_aqi_1hr":"pm10_val_1hr";
                        String pm10  = data.isNull(keyPM10Value)?"--":data.getString(keyPM10Value);

                        // Compares only when both readings exist; for pm25 "80" and pm10 "65" the
                        // PM2.5 key is chosen, and on a tie the PM10 key is.
                        if(!pm10.equals("--") && !pm25.equals("--"))
                        {
                            String keyName = null;

                            if(Float.parseFloat(pm25) > Float.parseFloat(pm10))
                                keyName = keyPM25Value;
                            else if(Float.parseFloat(pm10) > Float.parseFloat(pm25))
                                keyName = keyPM10Value;
                            if(Float.parseFloat(pm10) == Float.parseFloat(pm25))
                                keyName = keyPM10Value;

                            // The value is read back as the raw string from the chosen key.
                            String value = data.isNull(keyName)?"--":data.getString(keyName);
                            station = new Station(obj.getString("id"), obj.getString("station_name"), value, windDirection, latLng, obj.getBoolean("isOnline"));
                        }
                        else
                        {
                            // When either PM reading is missing, the display falls back to the
                            // reading under key.
                            String value = data.isNull(key)?"--":data.getString(key);
                            station = new Station(obj.getString("id"), obj.getString("station_name"), value, windDirection, latLng, obj.getBoolean("isOnline"));
                        }
                    }
                    else
                    {
                        String value = data.isNull(key)?"--":data.getString(key);
                        station = new Station(obj.getString("id"), obj.getString("station_name"), value, windDirection, latLng, obj.getBoolean("isOnline"));

                    }

                    // getString throws on any missing field, so the whole entry is skipped by the
                    // inner catch.
                    station.setStationId(obj.getString("station_id"));
                    station.setStationCity(obj.getString("station_city"));
                    station.setAddress(obj.getString("address"));
                    station.setLocation(obj.getString("station_location"));
                    station.setStationType(obj.getString("station_type"));
                    station.setStationLocation(obj.getString("station_location"));
                    station.setUpdateStamp( Pollutant.getDefaultValue(data, "update_stamp", "--"));
                    station.setData(data);
                    // Added only after every field has been read, so no partly filled station
                    // reaches the cluster manager.
                    mClusterManager.addItem(station);

                    builder.include(latLng);
                    added++;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Fits all added stations within an 80-pixel padding; with none there is nothing to fit.
        if (added > 0)
        {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 80);

            mMap.animateCamera(cu);
        }
    }

    /**
     * Labels the Index tab with its first option and selects it.
     */
    private void setIndexSelection()
    {
        tvIndex.setText(getPrefix(0) + "\n[" + parameters.get(0).get(0)+"]");
        changeBackground(tvs,0);
    }


    /**
     * Before the map is ready only the label changes; an id outside the four handled types leaves
     * the label as it was.
     */
    public void setMapType(int id)
    {
        if (mMap!=null)
            mMap.setMapType(id);
        if (id == GoogleMap.MAP_TYPE_NORMAL)
        {
            tvMapType.setText(getString(R.string.map_type_normal));
        }
        if (id == GoogleMap.MAP_TYPE_TERRAIN)
        {
            tvMapType.setText(getString(R.string.map_type_terrain));
        }
        if (id == GoogleMap.MAP_TYPE_SATELLITE)
        {
            tvMapType.setText(getString(R.string.map_type_satellite));
        }
        if (id == GoogleMap.MAP_TYPE_HYBRID)
        {
            tvMapType.setText(getString(R.string.map_type_hybrid));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The Play services fix dialog answers under this request code; on success the map is
        // initialised again with no saved state.
        if (requestCode == Utility.PLAY_SERVICES_RESOLUTION_REQUEST)
        {
// Make sure the request was successful
            if (resultCode == Activity.RESULT_OK)
            {
                // The view is reused and the map is set up again with this fragment as its
                // callback.
                mMapView = Utility.initializeMap(activity,mView,null,MapFragment.this);
            }
        }

    }

    @Override
    public void onPause()
    {
        // Forwarded for the same lifecycle reason as in onResume.
        if (mMapView!=null)
            mMapView.onPause();

        super.onPause();
        // Closes the loader and cancels a pending load; onResume starts it again if no data has
        // arrived.
        if(progDialog!=null)
            progDialog.dismiss();
        if(request!=null)
            request.cancel();
    }

    @Override
    public void onLowMemory()
    {
        if(mMapView!=null)
            mMapView.onLowMemory();
        super.onLowMemory();
        // Asks the runtime for a collection after the map has released what it can.
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the same bundle.
        if (mMapView!=null)
            mMapView.onSaveInstanceState(outState);
    }
}
