/*
 * Fetches every station's latest data and shows it in a list sorted by name that the search field
 * can filter. onViewCreated starts the fetch after onCreateView has found the list and search
 * views. On a 200 response, showStations gives each station the larger of its one-hour PM2.5 and
 * PM10 AQI values, builds the StationsAdapter and only then connects the search field to that
 * adapter's filter. Any other status offers a retry. onPause dismisses the loader and cancels the
 * request, and onResume restarts it if no list was built.
 */
package com.dalviza.meteoapp.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.StringRequest;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.adapters.StationsAdapter;
import com.dalviza.meteoapp.https.APIHelper;
import com.dalviza.meteoapp.models.Pollutant;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.Utility;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment {
    private ListView list;
    private EditText edtSearch;
    private ProgressDialog progDialog;
    private StringRequest request;
    private StationsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view is inflated on every call, and onViewCreated then starts a new fetch for it.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        initializeViews(view);
        return view;
    }

    private void initializeViews(View view) {
        list = (ListView) view.findViewById(R.id.list);
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadStations();
    }

    /**
     * If the JSON in a 200 response cannot be parsed, the error is only logged and no list is
     * built. Any other status shows an alert whose retry button calls this method again.
     */
    private void loadStations() {
        progDialog = Utility.getLoader(getActivity(), "Loading stations", "Please wait...");
        request = APIHelper.getRequest(getActivity(), APIHelper.STATIONS, new APIHelper.RequestCallback() {
            @Override
            public void onResponse(int status, String response, Exception error) {
                progDialog.dismiss();

                if (status == 200)
                    try {
                        showStations(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                else
                    Utility.showAlertWithRetry(getActivity(), "Unable to load stations", "Please check internet connection", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            loadStations();
                        }
                    });
            }
        });
        APIHelper.getQueue(getActivity()).add(request);
    }

    private void showStations(JSONObject response) {
        List<Station> stations = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("station_latest_data");
            for (int i = 0; i < array.length(); i++) {
                // An entry that lacks a field is skipped, and the others are still listed.
                try {
                    JSONObject object = array.getJSONObject(i);
                    JSONObject data = object.getJSONObject("station_data");
                    LatLng latLng = new LatLng(object.getDouble("station_lat"), object.getDouble("station_lng"));

                    String keyPM25Value = "pm25_aqi_1hr";
                    String keyPM10Value = "pm10_aqi_1hr";

                    String param25 = data.isNull(keyPM25Value) ? "--" : data.getString(keyPM25Value);
                    String param10 = data.isNull(keyPM10Value) ? "--" : data.getString(keyPM10Value);

                    Station station = null;
                    // If either value is missing, the PM10 value is shown, or "--" if PM10 is the
                    // one missing. For example, PM2.5 "42" with a null PM10 gives "--".
                    if (param10.equals("--") || param25.equals("--")) {
                        station = new Station(object.getString("id"), object.getString("station_name"), data.isNull(keyPM10Value) ? "--" : data.getString(keyPM10Value), -1, latLng, object.getBoolean("isOnline"));
                    } else {
                        String biggestValueParam = null;

                        // Both values are parsed as floats. For example, PM2.5 "55" against PM10
                        // "40" picks the PM2.5 key.
                        if (Float.parseFloat(param25) > Float.parseFloat(param10)) {
                            biggestValueParam = keyPM25Value;
                        } else if (Float.parseFloat(param10) > Float.parseFloat(param25)) {
                            biggestValueParam = keyPM10Value;
                        }

                        // On a tie the PM10 key is chosen, so for any two parsable numbers a key
                        // is set before the lookup below.
                        if (Float.parseFloat(param10) == Float.parseFloat(param25))
                            biggestValueParam = keyPM10Value;

                        station = new Station(object.getString("id"), object.getString("station_name"), data.isNull(biggestValueParam) ? "--" : data.getString(biggestValueParam), -1, latLng, object.getBoolean("isOnline"));

                    }

                    station.setStationId(object.getString("station_id"));
                    station.setStationCity(object.getString("station_city"));
                    station.setAddress(object.getString("address"));
                    station.setLocation(object.getString("station_location"));
                    station.setStationType(object.getString("station_type"));
                    station.setStationLocation(object.getString("station_location"));
                    station.setUpdateStamp(Pollutant.getDefaultValue(data, "update_stamp", "--"));
                    station.setData(data);
                    stations.add(station);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(stations, new Comparator<Station>() {
            @Override
            public int compare(Station o1, Station o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        adapter = new StationsAdapter(getActivity(), stations);
        list.setAdapter(adapter);
        // The search listener is attached only after the adapter exists, because its callback uses
        // adapter without checking for null.
        setTextFilter();

    }

    private void setTextFilter() {
        Utility.setTextListener(edtSearch, new Utility.TextChangeCallback() {
            @Override
            public void onChanged(String s) {
                adapter.getFilter().filter(s);
            }
        });
    }

    /**
     * Only a load that was cancelled before any list was built is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (request != null && request.isCanceled() && adapter == null) loadStations();
    }

    /**
     * Dismissing the loader and cancelling the request keeps the response from being delivered to
     * a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progDialog != null) progDialog.dismiss();
        if (request != null) request.cancel();
    }
}
