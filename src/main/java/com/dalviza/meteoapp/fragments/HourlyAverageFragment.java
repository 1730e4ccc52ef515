/*
 * Shows a searchable list of stations with their one-hour PM2.5 values, under a date bar that the
 * user can step back or forward a day at a time or set from a calendar. onCreateView builds the
 * view once, wires the arrows, the search field and the date picker, and starts the station fetch.
 * Each date change redraws the date label and fetches the stations again. showStations parses the
 * response into Station objects sorted by name and hands them, with this fragment, to a new
 * HourlyAverageAdapter. onPause cancels the pending request, and onResume restarts it if no list
 * was built.
 */
package com.dalviza.meteoapp.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.adapters.HourlyAverageAdapter;
import com.dalviza.meteoapp.https.APIHelper;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.Utility;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourlyAverageFragment extends Fragment {
    public static final String TAG = HourlyAverageFragment.class.getSimpleName();

    private ProgressDialog progDialog;
    private StringRequest request;
    private MeteoReadingActivity activity;
    private ListView list;
    private TextView tvDate;
    private HourlyAverageAdapter adapter;
    /**
     * Holds the inflated view so that later onCreateView calls return the same view instead of
     * inflating again.
     */
    private View mView;
    private String reportType;
    /**
     * The selected date, shared by the arrows and the date picker; it starts at the current
     * moment, time of day included.
     */
    public Calendar calendar = Calendar.getInstance();
    private ImageView ivRight;
    /**
     * onRequestPermissionsResult matches this code to recognise the storage request made here.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 444;
    /**
     * Set once, on the first onCreateView; the arrow and picker handlers compare the selected
     * calendar against it.
     */
    private Date dateToday;

    /**
     * reportType also goes in the arguments, and onCreateView takes the activity, so a fragment
     * the system re-creates has both.
     */
    public static HourlyAverageFragment newInstance(MeteoReadingActivity activity, String reportType) {
        HourlyAverageFragment fragment = new HourlyAverageFragment();
        fragment.activity = activity;
        fragment.reportType = reportType;
        Bundle arguments = new Bundle();
        arguments.putString("reportType", reportType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If the view was kept from before, it is removed from its old parent first, because
        // Android will not add a view to a new parent while it still has one.
        if (mView == null) {
            activity = (MeteoReadingActivity) getActivity();
            reportType = getArguments().getString("reportType");
            mView = inflater.inflate(R.layout.fragment_data_reporting, container, false);
            initializeViews(mView);

            loadStations();

            // dateToday keeps today's date, with the hour field set to 0 and the minute and second
            // set to 1. It is set only when the view is first built, so it does not move forward
            // while the fragment lives.
            Calendar calDateToday = Calendar.getInstance();
            calDateToday.set(Calendar.HOUR, 0);
            calDateToday.set(Calendar.MINUTE, 1);
            calDateToday.set(Calendar.SECOND, 1);
            dateToday = calDateToday.getTime();
        } else if (mView.getParent() != null)
            ((ViewGroup) mView.getParent()).removeView(mView);
        return mView;
    }

    private void initializeViews(View view) {
        list = (ListView) view.findViewById(R.id.list);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        ImageView ivLeft = (ImageView) view.findViewById(R.id.ivLeft);
        ivRight = (ImageView) view.findViewById(R.id.ivRight);
        // The left arrow steps one day back and the right arrow one day forward.
        setEvent(ivLeft, true);
        setEvent(ivRight, false);

        // This runs after tvDate has been looked up, because loadData writes the date into it.
        loadData();
        activity.setTitle(reportType);
        setDatePickerEvent();

        EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        Utility.setTextListener(edtSearch, new Utility.TextChangeCallback() {
            @Override
            public void onChanged(String s) {
                // Until the stations arrive there is no adapter, so any text typed before then
                // filters nothing.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }
        });
    }


    private void setDatePickerEvent() {
        tvDate.setOnClickListener(Utility.getCalendarEvent(getActivity(), calendar,
                new Utility.DateSelectCallback() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                        // calendar.set changes only the year, month and day; the time of day stays
                        // as it was.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        Log.d(TAG, "onClick onDateSet: " + calendar.getTime().before(dateToday));

                        // The right arrow stays visible only while the selected moment is earlier
                        // than dateToday, so it disappears once the selection reaches today or a
                        // later day.
                        ivRight.setVisibility(calendar.getTime().before(dateToday) ? View.VISIBLE : View.INVISIBLE);
                        loadData();
                        // The label is redrawn and the same STATIONS request is sent again.
                        loadStations();
                    }
                }));
    }


    /**
     * Each call replaces progDialog and request with new ones, so onPause acts on the latest load.
     * A 200 response with JSON that cannot be parsed only logs the error, which leaves the list as
     * it was and the loader dismissed. Any other status shows an alert whose retry button calls
     * this method again.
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
        // The request runs on the Volley queue, and onResponse is called back when it finishes.
        APIHelper.getQueue(getActivity()).add(request);
    }


    /**
     * Only the label changes here. The pattern gives a three-letter month, a two-digit day and a
     * four-digit year, and Locale.US keeps the month name in English whatever the device language
     * is.
     */
    private void loadData() {
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        String formattedDate = df.format(calendar.getTime());
        tvDate.setText(formattedDate);
    }

    private void setEvent(View iv, final boolean isLeft) {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.add carries over month and year boundaries, so one step back from the
                // first of a month lands on the last day of the month before.
                if (isLeft)
                    calendar.add(Calendar.DATE, -1);
                else
                    calendar.add(Calendar.DATE, 1);

                Log.d(TAG, "onClick: " + calendar.getTime().before(dateToday));
                ivRight.setVisibility(calendar.getTime().before(dateToday) ? View.VISIBLE : View.INVISIBLE);
                loadData();
                loadStations();
            }
        });
    }


    /**
     * A station that lacks a key is left out; a response without the station array leaves the
     * adapter as before.
     */
    private void showStations(JSONObject response) {
        try {
            List<Station> stations = new ArrayList<>();
            JSONArray array = response.getJSONArray("station_latest_data");

            for (int i = 0; i < array.length(); i++) {
                // An entry that lacks a field is skipped, and the others are still listed.
                try {
                    JSONObject object = array.getJSONObject(i);
                    JSONObject data = object.getJSONObject("station_data");

                    LatLng latLng = new LatLng(object.getDouble("station_lat"), object.getDouble("station_lng"));
                    // A null pm25_value_1hr is shown as "--"; any other value is kept as the
                    // string the JSON gives.
                    Station station = new Station(object.getString("id"), object.getString("station_name"), data.isNull("pm25_value_1hr") ? "--" : data.getString("pm25_value_1hr"), -1, latLng, object.getBoolean("isOnline"));
                    station.setStationId(object.getString("station_id"));
                    station.setStationCity(object.getString("station_city"));
                    station.setAddress(object.getString("address"));
                    station.setLocation(object.getString("station_location"));
                    station.setStationType(object.getString("station_type"));
                    station.setData(data);
                    stations.add(station);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The names are compared with String.compareTo, which is case-sensitive, so "Zeta"
            // sorts before "alpha".
            Collections.sort(stations, new Comparator<Station>() {
                @Override
                public int compare(Station o1, Station o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // A new adapter replaces the old one on every successful load.
            adapter = new HourlyAverageAdapter(getActivity(), stations, this);
            list.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When Android reports that a rationale should be shown, the explanation dialog comes first
     * and asks for the permission once the user dismisses it; otherwise the permission is
     * requested at once.
     */
    public void requestReadWritePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showMessage();
        else
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
    }

    private void showMessage() {
        Utility.showAlert(getActivity(), "", "Write permission require to generate CSV file", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // grantResults is empty when the request is interrupted, which counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The success alert appears only once a list has been built.
                if (adapter != null)
                    Utility.showAlert(getActivity(), "Successfully granted permission!", "You can now download the aqi datas");
            } else {
                // A denial shows the explanation again, and dismissing it asks for the permission
                // once more.
                showMessage();
            }
        }
    }

    /**
     * Once an adapter exists, resuming keeps the list on screen and does not fetch again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (request != null && request.isCanceled() && adapter == null)
            loadStations();
    }

    /**
     * The loader is dismissed and the request cancelled, so Volley does not deliver the response
     * while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progDialog != null)
            progDialog.dismiss();
        if (request != null)
            request.cancel();
    }
}
