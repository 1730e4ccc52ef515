/*
 * Shows a filterable list of monitoring stations, each expanding to one row per pollutant the
 * station reports (PM10, PM2.5), and lets the user view that pollutant's hourly values for the day
 * chosen in the fragment as a bar chart or a horizontal list, or export them to a CSV file. The
 * station rows are bound through ViewHolder, which builds one ListHolder per pollutant row on each
 * bind. A ListHolder fetches its hourly data once with a POST request, keeps it in its aqis field,
 * and reuses it for the chart, the list and the export until the row is rebuilt. CSV writing runs
 * on an AsyncTask, and on success a dialog offers to open the saved file or its folder.
 */
package com.dalviza.meteoapp.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.fragments.HourlyAverageFragment;
import com.dalviza.meteoapp.https.APIHelper;
import com.dalviza.meteoapp.models.AQI;
import com.dalviza.meteoapp.models.Pollutant;
import com.dalviza.meteoapp.models.Station;
import com.dalviza.meteoapp.utils.AQIBarDataSet;
import com.dalviza.meteoapp.utils.Utility;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourlyAverageAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * List currently shown; the filter replaces this reference with a new list, so getCount,
     * getItem and the holders all read the filtered result.
     */
    private List<Station> stations;
    /**
     * Snapshot copied in the constructor that every filter pass searches, so narrowing and then
     * widening the query still finds stations removed by an earlier pass; stations added to the
     * caller's list later are not in it.
     */
    private List<Station> origStations;
    private StationFilter mFilter = new StationFilter();
    /**
     * Supplies the calendar whose date selects the day of data requested, and the permission
     * request used before exporting.
     */
    private HourlyAverageFragment fragment;

    public HourlyAverageAdapter(Context context, List<Station> stations, HourlyAverageFragment fragment) {
        this.context = context;
        this.stations = stations;
        this.origStations = new ArrayList<>();
        this.origStations.addAll(stations);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Station getItem(int i) {
        return stations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            // A new row view is inflated only when there is none to recycle; a recycled view
            // already carries its holder in its tag, so findViewById runs once per row view.
            view = LayoutInflater.from(this.context).inflate(R.layout.row_report_hourly_monitoring, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.setData(position);

        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    /**
     * Matches stations by case-insensitive substring of the name, so an empty query keeps every
     * station because every string contains the empty string.
     */
    private class StationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence cs) {
            String filterString = cs.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Station> list = origStations;
            final int count = list.size();
            final ArrayList<Station> nlist = new ArrayList<Station>(count);

            Station station;

            for (int i = 0; i < count; i++) {
                station = list.get(i);
                if (station.getName().toLowerCase().contains(filterString)) {
                    nlist.add(station);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence cs, FilterResults results) {
            // The filtered list becomes the adapter's data, and notifyDataSetChanged makes the
            // list rebind its rows against it.
            stations = (ArrayList<Station>) results.values;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {

        private LinearLayout llRows;
        private TextView tvCityName;

        public ViewHolder(View itemView) {
            this.tvCityName = itemView.findViewById(R.id.tvCityName);
            this.llRows = itemView.findViewById(R.id.llRows);
        }

        /**
         * Binds one station row: the opened flag lives on the Station, so expanded state survives
         * view recycling and filtering, and the pollutant rows are rebuilt from scratch on every
         * bind.
         */
        public void setData(final int position) {
            final Station station = stations.get(position);
            this.tvCityName.setText(station.getName());
            this.llRows.setVisibility(station.isOpened() ? View.VISIBLE : View.GONE);
            this.tvCityName.setCompoundDrawablesWithIntrinsicBounds(station.isOpened() ? R.drawable.ic_up : R.drawable.ic_down, 0, 0, 0);
            this.tvCityName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The station is looked up again at click time, so the flag toggled is the one
                    // in the current list at that position.
                    if (stations.get(position).isOpened()) {
                        tvCityName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
                        stations.get(position).setOpened(false);
                        llRows.setVisibility(View.GONE);
                    } else {
                        tvCityName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
                        stations.get(position).setOpened(true);
                        llRows.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Recycled row views still hold pollutant rows from their previous station, so they
            // are cleared before new ones are added.
            llRows.removeAllViews();
            List<Pollutant> pollutants = getPollutants(station);
            for (Pollutant pollutant : pollutants) {
                addView(llRows, pollutant);
            }
        }
    }

    /**
     * Inflates one pollutant row into the station's container and binds it through a fresh
     * ListHolder, so any data that row fetched earlier is not carried over.
     */
    private void addView(LinearLayout llRows, Pollutant pollutant) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_report_parameters, llRows, false);
        ListHolder holder = new ListHolder(view);
        holder.setData(pollutant);
        llRows.addView(view);
    }

    /**
     * Builds zero, one or two pollutants, PM10 before PM2.5, depending on which hourly value keys
     * the station's data contains; each pollutant is given its station so requests and exports can
     * read the station id, name and position.
     */
    private List<Pollutant> getPollutants(Station station) {
        List<Pollutant> list = new ArrayList<>();
        JSONObject data = station.getData();
        if (data.has("pm10_val_1hr")) {
            Pollutant pollutant = new Pollutant(data, new String[]{"pm10_aqi", "pm10_val"}, "PM10");
            pollutant.setStation(station);
            list.add(pollutant);
        }

        if (data.has("pm25_val_1hr")) {
            Pollutant pollutant = new Pollutant(data, new String[]{"pm25_aqi", "pm25_val"}, "PM2.5");
            pollutant.setStation(station);
            list.add(pollutant);
        }

        return list;
    }

    /**
     * Holds one pollutant row; the graph and list panels are exclusive, so opening one hides the
     * other, and tapping the open one closes it.
     */
    private class ListHolder {
        private BarChart barGraph;
        private ImageView ivStat, ivList, ivCsv;
        private TextView tvParameterName, tvCurrent, tvMin, tvMax, tvCurrentDateTime;
        private LinearLayout llBar, llList;
        private RecyclerView recyclerView;
        private boolean isGraphShowing, isListShowing;
        /**
         * Hourly values loaded for this row; null until the first successful fetch, after which
         * the chart, list and CSV reuse them without another request.
         */
        private List<AQI> aqis = null;

        public ListHolder(View view) {
            llBar = view.findViewById(R.id.llBar);
            llList = view.findViewById(R.id.llList);
            ivStat = view.findViewById(R.id.ivStat);
            ivList = view.findViewById(R.id.ivList);
            ivCsv = view.findViewById(R.id.ivCsv);
            barGraph = view.findViewById(R.id.barGraph);
            recyclerView = view.findViewById(R.id.recycler_view);
            tvParameterName = view.findViewById(R.id.tvParameterName);
            tvCurrent = view.findViewById(R.id.tvCurrent);
            tvCurrentDateTime = view.findViewById(R.id.tv_current_time_date);
            tvMin = view.findViewById(R.id.tvMin);
            tvMax = view.findViewById(R.id.tvMax);

        }

        public void setData(Pollutant pollutant) {
            tvParameterName.setText(pollutant.getPollutantName());
            // Missing current, minimum or maximum AQI values are shown as "--" instead of leaving
            // the text empty.
            tvCurrent.setText(pollutant.getHourlyAqi() == null ? "--" : pollutant.getHourlyAqi());
            tvMin.setText(pollutant.getHourlyAqiMin() == null ? "--" : pollutant.getHourlyAqiMin());
            tvMax.setText(pollutant.getHourlyAqiMax() == null ? "--" : pollutant.getHourlyAqiMax());
            ivStat.setOnClickListener(getShowGraphListener(pollutant));
            ivList.setOnClickListener(getShowListListener(pollutant));
            ivCsv.setOnClickListener(getGenerateCsvListener(pollutant));
            // A "--" stamp hides the time with INVISIBLE rather than GONE, so the row keeps its
            // layout space.
            if (pollutant.getUpdateStamp().equals("--")){
                tvCurrentDateTime.setVisibility(View.INVISIBLE);
            }else {
                // The stored stamp is parsed by Utility.parseDate and shown in the device locale
                // on a 12-hour clock with an AM/PM marker, wrapped in parentheses.
                String dateParsed = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(Utility.parseDate(pollutant.getUpdateStamp()));
                tvCurrentDateTime.setText("(" + dateParsed + ")");
                tvCurrentDateTime.setVisibility(View.VISIBLE);
            }
        }

        private View.OnClickListener getShowListListener(final Pollutant pollutant) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isListShowing) {
                        llList.setVisibility(View.GONE);
                        isListShowing = false;
                    } else {
                        llBar.setVisibility(View.GONE);
                        llList.setVisibility(View.VISIBLE);
                        isListShowing = true;
                        isGraphShowing = false;

                        // Only the first opening triggers a request; the list is then shown from
                        // the success callback, after the response has been parsed.
                        if (aqis == null) {
                            retrieveData(pollutant, new RetrieveDataSuccessCallback() {
                                @Override
                                public void onFetchedSuccess() {
                                    showList();
                                }
                            });
                        } else {
                            showList();
                        }
                    }
                }
            };
        }

        private View.OnClickListener getGenerateCsvListener(final Pollutant pollutant) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From API level 23, writing to external storage needs a runtime grant;
                    // without it this tap only asks the fragment to request the permission, and
                    // the user must tap again once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        fragment.requestReadWritePermission();
                    } else if (aqis == null) {
                        retrieveData(pollutant, new RetrieveDataSuccessCallback() {
                            @Override
                            public void onFetchedSuccess() {
                                generateCsv(pollutant);
                            }
                        });
                    } else {
                        generateCsv(pollutant);
                    }
                }
            };
        }

        private View.OnClickListener getShowGraphListener(final Pollutant pollutant) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isGraphShowing) {
                        llBar.setVisibility(View.GONE);
                        isGraphShowing = false;
                    } else {
                        llBar.setVisibility(View.VISIBLE);
                        llList.setVisibility(View.GONE);
                        isGraphShowing = true;
                        isListShowing = false;

                        if (aqis == null){
                            // No callback is passed because retrieveData already redraws the chart
                            // after every successful response.
                            retrieveData(pollutant, null);
                        }else {
                            showBarData();
                        }
                    }
                }
            };
        }

        /**
         * Builds the request body: a whole-day window from 00:00:00 to 23:59:59 on the fragment's
         * calendar date, the station id, a one-hour resolution, both pollutant keys as the types
         * array, and a single page of at most 50 rows.
         */
        private JSONObject getParams(Pollutant pollutant) {
            JSONObject obj = new JSONObject();
            try {
                // Locale.US keeps the date digits and separators in ASCII whatever the device
                // locale is.
                obj.put("date_time_from", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(fragment.calendar.getTime()) + " 00:00:00");
                obj.put("date_time_to", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(fragment.calendar.getTime()) + " 23:59:59");
                obj.put("station_id", pollutant.getStation().getStationId());
                obj.put("resolution", "1hr");

                JSONArray params = new JSONArray();
                // For PM10 the types array becomes ["pm10_aqi", "pm10_val"].
                for (String key : pollutant.getPollutantKey()) {
                    params.put(key);
                }
                obj.put("types", params);

                obj.put("page", 1);
                obj.put("limit", 50);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Posts the day's request with a loader showing; on status 200 it parses the rows, redraws
         * the chart and then runs the callback, so the chart is refreshed even when the fetch came
         * from the list or CSV button.
         */
        private void retrieveData(final Pollutant pollutant, final RetrieveDataSuccessCallback callback) {
            final String url = APIHelper.STATION_DATA;
            final ProgressDialog pDialog = Utility.getLoader(context, "Fetching data", "Please wait...");
            JsonObjectRequest request = APIHelper.postRequest(context, url, getParams(pollutant), new APIHelper.RequestCallback() {
                @Override
                public void onResponse(int statusCode, String response, Exception e) {
                    APIHelper.showResponse(url, statusCode, response);
                    pDialog.dismiss();
                    if (statusCode == 200){
                        parseResponse(pollutant, response);
                        showBarData();
                        if (callback != null) {
                            callback.onFetchedSuccess();
                        }

                    }else {
                        // Any other status shows a retry dialog whose button repeats the same
                        // request with the same callback, so the action that started the fetch
                        // still completes after a successful retry.
                        Utility.showAlertWithRetry(context, "Unable to load data", "Please check internet connection", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retrieveData(pollutant, callback);
                            }
                        });
                    }
                }
            });
            APIHelper.getQueue(context).add(request);
        }

        private void parseResponse(Pollutant pollutant, String response) {
            try {
                // The rows are collected in a local list and stored in the field only after all of
                // them parse, so the field never holds a partial day.
                List<AQI> aqis = new ArrayList<>();
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    // Each row is read with both pollutant keys plus "_1hr", e.g. "pm10_aqi_1hr"
                    // and "pm10_val_1hr". A missing field throws JSONException, which abandons the
                    // whole parse and leaves aqis null, which the list, chart and CSV show as no data.
                    AQI aqi = new AQI(pollutant.getPollutantName(), array.getJSONObject(i).getString(pollutant.getPollutantKey()[0] + "_1hr"), array.getJSONObject(i).getString(pollutant.getPollutantKey()[1] + "_1hr"), "", array.getJSONObject(i).getString("update_stamp"));
                    // The key pair is kept on each value so later consumers know which pollutant
                    // fields it came from.
                    aqi.setKey(pollutant.getPollutantKey());
                    aqis.add(aqi);
                }
                this.aqis = aqis;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the cached values in a horizontal RecyclerView with hour:minute labels, or an
         * alert when nothing was loaded or the day has no rows.
         */
        private void showList() {
            if (aqis != null && aqis.size() > 0) {
                ReportListAdapter adapter = new ReportListAdapter(context, aqis, "HH:mm");
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(adapter);
            } else {
                Utility.showAlert(context, "", "No data to be shown");
            }
        }

        /**
         * Adds one bar per value that is present, not "--" and greater than zero, and advances the
         * x index only for kept values so the bars stay contiguous; for values "12", "--", "0",
         * "30" it adds bars (12, 0) and (30, 1) with their hour:minute labels.
         */
        public void addValuesToBarEntry(ArrayList<BarEntry> barEntry, ArrayList<String> barEntryLabels) {
            int x = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

            for (int i = 0; aqis != null && i < aqis.size(); i++) {
                if (aqis.get(i).getValue() != null && !aqis.get(i).getValue().equals("--") && Double.parseDouble(aqis.get(i).getValue()) > 0) {
                    barEntry.add(new BarEntry(Float.parseFloat(aqis.get(i).getValue()), x));
                    barEntryLabels.add(formatter.format(Utility.parseDate(aqis.get(i).getDate())));
                    x++;
                }
            }
        }

        private void showBarData() {

            ArrayList<BarEntry> barEntry = new ArrayList<>();
            ArrayList<String> barEntryLabels = new ArrayList<>();
            addValuesToBarEntry(barEntry, barEntryLabels);

            // With no positive values nothing is drawn, leaving any earlier chart as it was.
            if (barEntry.size() > 0) {
                BarDataSet barDataSet = new AQIBarDataSet(context, barEntry, "AQI");
                BarData barData = new BarData(barEntryLabels, barDataSet);

                // Clearing before setting new data removes the previous bars and forces a redraw.
                if (barGraph != null) {
                    barGraph.clear();
                    barGraph.invalidate();
                }
                barGraph.setDescription(null);
                barGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                barGraph.getAxisRight().setDrawLabels(false);

                barDataSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                        // Value labels are truncated to whole numbers, so 42.7 is shown as "42".
                        return String.valueOf((int) v);
                    }
                });
                barDataSet.setColors(ColorTemplate.COLORFUL_COLORS);

                // Fewer bars get wider spacing
                if (barEntryLabels.size() <= 8) {
                    int factor = 10;
                    // With 5 bars the spacing is (10 - 5) * 10 = 50 percent, with 8 bars it is 20
                    // percent, and above 8 bars the data set's default spacing is kept.
                    int percent = (factor - barEntryLabels.size()) * factor;
                    barDataSet.setBarSpacePercent(percent);
                }

                barGraph.setData(barData);
                // The viewport cannot be zoomed out below a 2.5 times horizontal scale.
                barGraph.getViewPortHandler().setMinimumScaleX(2.5f);
                barGraph.animateXY(2000, 2000);
                Legend l = barGraph.getLegend();
                l.setEnabled(false);
                barGraph.invalidate();
                // The minimum horizontal scale grows with the bar count; 34 bars give a minimum of
                // 2.0.
                barGraph.setScaleMinima(barEntryLabels.size() / 17f, 1f);
                barGraph.zoom(-10, 0, 0, 0);
            }
        }

        /**
         * Exports the cached values after checking free storage; the file is named after the
         * station, the one-hour resolution and the current time, for example
         * "Station(1hr)(dd-MM-yyyy HH:mm:ss).csv", and is opened for appending if a file of that
         * name already exists.
         */
        public void generateCsv(Pollutant pollutant) {
            if (aqis != null && aqis.size() > 0) {
                try {
                    if (!Utility.isMemorySpaceAvailable()) {
                        Utility.showAlert(context, "Unable to import data", "No storage space available");
                        return;
                    }
                    File dir = Utility.getStorageDirectory();
                    String name = pollutant.getStation().getName();
                    String timestamp = Utility.convertDate(new Date().getTime(), "dd-MM-yyyy HH:mm:ss");
                    File file = new File(dir, name + "(1hr)(" + timestamp + ").csv");
                    FileWriter csvWriter;
                    if (file.exists() && !file.isDirectory()) {
                        csvWriter = new FileWriter(file, true);
                    } else {
                        csvWriter = new FileWriter(file);
                    }
                    // The writer is handed to the background task, which owns it from here and
                    // closes it on both success and failure.
                    saveCSVFile(pollutant, csvWriter, file.getAbsolutePath(), dir);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utility.showAlert(context, "Failed to export CSV", "Please try again.");

                }
            }else {
                Utility.showAlert(context, "","No data to import.");
            }
        }

        /**
         * Writes the CSV off the main thread behind a dialog the user cannot dismiss, then shows
         * the file actions or a failure alert on the main thread.
         */
        @SuppressLint("StaticFieldLeak")
        private void saveCSVFile(final Pollutant pollutant, final FileWriter csvWriter, final String absolutePath, final File dir) {
            new AsyncTask<Void, Void, Boolean>() {

                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(context, "Exporting CSV", "Please wait...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // The file starts with the export time, then a station block with name,
                        // address and "latitude longitude" coordinates, then the header row of
                        // time stamp and the two hourly keys.
                        csvWriter.append(String.format("%s \n\n", new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.getDefault()).format(new Date())));
                        csvWriter.append(String.format("%s, %s, %s \n", "name", "address", "coordinates"));
                        csvWriter.append(String.format("%s, %s, %s \n\n",
                                pollutant.getStation().getName(),
                                pollutant.getStation().getAddress(),
                                pollutant.getStation().getPosition().latitude + " " + pollutant.getStation().getPosition().longitude));
                        // For PM10 the header reads "time_stamp, pm10_aqi_1hr,
                        // pm10_val_1hr_µg/Ncm".
                        csvWriter.append(String.format("%s, %s, %s \n", "time_stamp", pollutant.getPollutantKey()[0] + "_1hr", pollutant.getPollutantKey()[1] + "_1hr_\u00b5g/Ncm"));
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
                        for (AQI aqi : aqis) {
                            // Rows with either value null are left out; values that
                            // setNegativeToNull turns into null are written as "--", so a row
                            // always has three columns.
                            if (aqi.getValue() != null && aqi.getValue2() != null) {
                                String value = Utility.setNegativeToNull(aqi.getValue());
                                String value2 = Utility.setNegativeToNull(aqi.getValue2());
                                csvWriter.append(String.format("%s, %s, %s \n", formatter.format(Utility.parseDate(aqi.getDate())), value == null ? "--" : value, value2 == null ? "--" : value2));
                            }
                        }

                        csvWriter.append("\n");
                        // The maximum and minimum entries are picked by Utility helpers over the
                        // whole list and written as separate blocks with their times.
                        AQI min = Utility.getMinimumAverage(aqis);
                        AQI max = Utility.getMaximumAverage(aqis);

                        csvWriter.append(String.format("%s, %s \n", "maximum", "time"));
                        csvWriter.append(String.format("%s, %s \n", max.getValue(), new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault()).format(Utility.parseDate(max.getDate()))));
                        csvWriter.append(String.format("%s, %s \n", "minimum", "time"));
                        csvWriter.append(String.format("%s, %s \n\n", min.getValue(), new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault()).format(Utility.parseDate(min.getDate()))));
                        csvWriter.append("\n\n");

                        csvWriter.flush();
                        csvWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The writer is closed on failure as well.
                        try {
                            csvWriter.close();
                        } catch (IOException ignored) {
                        }
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean generated) {
                    super.onPostExecute(generated);
                    // The dialog is dismissed before either result is reported, so the follow-up
                    // dialog is not covered by it.
                    progressDialog.dismiss();
                    if (generated) {
                        showFileActions(absolutePath, dir);
                    } else {
                        Utility.showAlert(context, "Failed to export CSV", "Please try again.");
                    }
                }
            }.execute();
        }
    }

    /**
     * Offers two actions on the saved file: the first listener opens its folder, the second opens
     * the file itself.
     */
    private void showFileActions(final String absolutePath, final File dir) {
        Utility.showActions(context, "Success!", "CSV file saved to: \n" + absolutePath + "\n\nChoose action.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri selectedUri = Uri.parse(dir.getAbsolutePath());
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.setDataAndType(selectedUri, "resource/folder");

                // The folder intent is checked against the package manager first, so a device with
                // no matching app gets an alert instead of a launch attempt.
                if (fileIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                    context.startActivity(fileIntent);
                } else {
                    Utility.showAlert(context, "", "No app to open the folder");
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final File file = new File(absolutePath);
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The file's MIME type comes from its path through Utility.getMimeType, and a
                // missing viewer app is handled by catching ActivityNotFoundException.
                intent.setDataAndType(Uri.fromFile(file), Utility.getMimeType(file.getAbsolutePath()));

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utility.showAlert(context, "", "No app to open the file");
                }
            }
        });
    }

    /**
     * Called by retrieveData only after a status 200 response has been parsed and the chart
     * redrawn; failed requests never call it.
     */
    public interface RetrieveDataSuccessCallback {
        void onFetchedSuccess();
    }

}
