/*
 * Shows a full-screen dialog where the user picks a date and time range, then fetches hourly
 * readings of one parameter for one station from a remote API, page by page, and draws them as a
 * bar chart that can be exported to a CSV file. The search button validates the range in hasError,
 * then doRequest resets paging and the entry lists before loadData posts the parameters built by
 * getParams. Each successful page is appended by parseResponse to three parallel lists, and the
 * chart is redrawn from all of them. "Load more" advances currentPage and calls loadData again,
 * while the CSV export reads the same lists. The downloadOnlyConcentration flag decides everywhere
 * whether barEntryVal or barEntryAQI is the primary series.
 */
package com.dalviza.meteoapp.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.https.APIHelper;
import com.dalviza.meteoapp.models.Station;
import com.github.mikephil.charting.charts.BarChart;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as its own dismiss listener in the constructor, so closing the dialog by any
 * route also closes the loader and cancels the pending request.
 */
public class DialogParameterBar extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Passed to ActivityCompat.requestPermissions, so the permission result is delivered to the
     * hosting activity, not to this dialog.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 444;
    private final Context context;
    private final Station station;
    private final String parameter;
    /**
     * key[0] names the primary type read from each row and written to the CSV header, key[1] is
     * read only when downloadOnlyConcentration is false, and every entry is sent to the API in the
     * "types" array.
     */
    private final String[] key;
    /**
     * When true, barEntryVal holds the only series (key[0] values); when false, barEntryAQI holds
     * key[0] values for the chart and barEntryVal holds key[1] values as a second CSV column.
     */
    private final boolean downloadOnlyConcentration;
    private BarChart barParam1;
    private ImageView ivClose, ivCsv;
    private EditText edtFrom, edtTo;
    private EditText edtTimeFrom, edtTimeTo;
    private TextView tvLoadMore;
    /**
     * One-based page number sent as "page" in getParams; totalPage is taken from the response's
     * pagination block.
     */
    private int currentPage = 1;
    private int totalPage = 1;
    /**
     * The three lists run in parallel, so index i of barEntryLabels labels index i of the value
     * lists, and each BarEntry's x index equals its position in its list.
     */
    private ArrayList<BarEntry> barEntryAQI = new ArrayList<>();
    private ArrayList<BarEntry> barEntryVal = new ArrayList<>();
    private ArrayList<String> barEntryLabels = new ArrayList<>();
    private ProgressDialog pDialog;
    /**
     * Locale.US forces a '.' decimal separator so Float.parseFloat can read the text back, for
     * example 12.3456 is formatted as "12.35" and parsed to 12.35f.
     */
    private DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Kept in a field so onDismiss can cancel a request that is still in flight.
     */
    private JsonObjectRequest request;

    /**
     * requestWindowFeature has to run before setContentView, and the fields are assigned before
     * initializeView because it reads parameter and downloadOnlyConcentration; context must be a
     * MeteoReadingActivity for the permission requests to cast it.
     */
    public DialogParameterBar(@NonNull Context context, Station station, String parameter, String[] key, boolean downloadOnlyConcentration) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_parameter_bar);
        setViewDimension();
        this.context = context;
        this.station = station;
        this.parameter = parameter;
        this.key = key;
        this.downloadOnlyConcentration = downloadOnlyConcentration;
        initializeView();
        setOnDismissListener(this);
    }

    /**
     * Copies the current window attributes, then overrides size to fill the screen and dims what
     * lies behind by 40%; the transparent background lets the layout's own background and rounded
     * shapes show.
     */
    private void setViewDimension() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Looks up the views, styles the chart axes and wires every click handler, which all work on
     * the fields set in the constructor.
     */
    private void initializeView() {
        barParam1 = findViewById(R.id.barParam1);

        ivCsv = findViewById(R.id.ivCsv);
        ivCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpCsvEvent();
            }
        });
        barParam1.setDescriptionColor(R.color.materialNormalTint);
        barParam1.setDescription("");
        barParam1.setNoDataTextDescription("");
        //initializing your xAxis
        XAxis xAxis = barParam1.getXAxis();
        //showing the lines which comes from xAxis
        xAxis.setDrawGridLines(true);
        //here you can change the size of your text in xAxis
        xAxis.setTextSize(10);
        // Keeps the first and last x labels inside the chart instead of letting them be cut off at
        // the edges.
        xAxis.setAvoidFirstLastClipping(true);

        //rotation of your text is here
        xAxis.setLabelRotationAngle(-45);

        // Extra space below the chart so the x labels rotated by -45 degrees are not clipped.
        barParam1.setExtraBottomOffset(25);
        ivClose = findViewById(R.id.ivClose);
        FloatingActionButton fabSearch = findViewById(R.id.fabSearch);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        final TextView tvParameterName = findViewById(R.id.tvParameterName);
        // Builds the title from the parameter and the mode, for example "o3" with
        // downloadOnlyConcentration true gives "O3 Concentration".
        tvParameterName.setText(parameter.toUpperCase() + " " + (downloadOnlyConcentration ? "Concentration" : "AQI"));
        setUpDismissEvent();
        ImageView ivFrom = findViewById(R.id.ivFrom);
        ImageView ivTo = findViewById(R.id.ivTo);
        edtFrom = findViewById(R.id.edtFrom);
        edtTo = findViewById(R.id.edtTo);

        ImageView ivTimeFrom = findViewById(R.id.ivTimeFrom);
        ImageView ivTimeTo = findViewById(R.id.ivTimeTo);
        edtTimeFrom = findViewById(R.id.edtTimeFrom);
        edtTimeTo = findViewById(R.id.edtTimeTo);

        // Index 0 is the "from" pair and index 1 the "to" pair; setClickEvent relies on that order
        // to open the "from" picker one month back.
        setClickEvent(new View[]{ivFrom, ivTo}, new EditText[]{edtFrom, edtTo});
        setTimeClickEvent(new View[]{ivTimeFrom, ivTimeTo}, new EditText[]{edtTimeFrom, edtTimeTo});
        tvLoadMore = findViewById(R.id.tvLoadMore);
        tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is advanced before loadData so getParams sends the next page, and
                // parseResponse appends its rows to those already loaded.
                currentPage++;
                loadData();
            }
        });
    }

    /**
     * From API 23, writing external storage needs a runtime grant; when it is missing this click
     * only starts the permission flow and does not write a file itself.
     */
    private void setUpCsvEvent() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestReadWritePermission();
            } else {
                generateCsv();
            }
        } else {
            generateCsv();
        }
    }

    /**
     * Exports only when the primary series has entries and storage is available. The name combines
     * the station name with the current time as dd-MM-yyyy HH:mm:ss, so a file with the same name
     * exists only for a second tap in the same second; it is then appended to. The open writer is
     * handed to saveCSVFile, which closes it.
     */
    public void generateCsv() {
        try {
            if ((downloadOnlyConcentration ? barEntryVal : barEntryAQI).size() > 0) {
                if (Utility.isMemorySpaceAvailable()) {
                    File baseDir = Utility.getStorageDirectory();
                    String fileName = station.getName();
                    String date = Utility.convertDate(new Date().getTime(), "dd-MM-yyyy HH:mm:ss");
                    File csvFile = new File(baseDir, fileName + "(1hr)(" + date + ").csv");
                    FileWriter writer;
                    if (csvFile.exists() && !csvFile.isDirectory()) {
                        writer = new FileWriter(csvFile, true);
                    } else {
                        writer = new FileWriter(csvFile);
                    }
                    saveCSVFile(writer, csvFile.getAbsolutePath(), baseDir);
                } else {
                    Utility.showAlert(context, "Unable to import data", "No storage space available");
                }
            } else {
                Utility.showAlert(context, "", "No data to import.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utility.showAlert(context, "Failed to export CSV", "Please try again.");
        }
    }

    /**
     * Writes the CSV on a background thread while a non-cancelable progress dialog blocks the
     * screen, then on the UI thread offers the file actions on success or an alert on failure;
     * doInBackground closes the writer on both paths.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveCSVFile(final FileWriter writer, final String absolutePath, final File baseDir) {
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
            protected Boolean doInBackground(final Void... params) {
                try {
                    // File layout: export time, a blank line, station name/address/coordinates, a
                    // blank line, the column header, one row per bar, then the maximum and minimum
                    // blocks.
                    writer.append(String.format("%s \n\n", new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.getDefault()).format(new Date())));
                    writer.append(String.format("%s, %s, %s \n", "name", "address", "coordinates"));
                    // Latitude and longitude are joined with a space so they stay in one
                    // comma-separated column.
                    writer.append(String.format("%s, %s, %s \n\n", station.getName(), station.getAddress(), station.getPosition().latitude + " " + station.getPosition().longitude));

                    String[] resolution = new String[]{"_1hr", "_24hrs", "_30days"};
                    if (downloadOnlyConcentration) {
                        // Only the first resolution suffix is used, matching the "_1hr" keys read
                        // in parseResponse and the "1hr" resolution sent in getParams.
                        writer.append(String.format("%s,%s \n", "time_stamp", key[0] + resolution[0] + "_µg/Ncm"));
                    } else {
                        writer.append(String.format("%s,%s,%s \n", "time_stamp", key[0] + resolution[0], key[1] + resolution[0] + "_µg/Ncm"));
                    }

                    // In AQI mode row i also reads barEntryVal.get(i); parseResponse adds to both
                    // lists together in that mode, so their sizes match.
                    for (int i = 0; i < (downloadOnlyConcentration ? barEntryVal : barEntryAQI).size(); i++) {
                        if (downloadOnlyConcentration) {
                            writer.append(String.format("%s, %s \n", barEntryLabels.get(i), barEntryVal.get(i).getVal()));
                        } else {
                            writer.append(String.format("%s, %s, %s \n", barEntryLabels.get(i), barEntryAQI.get(i).getVal(), barEntryVal.get(i).getVal()));
                        }
                    }
                    writer.append("\n");
                    // Both extremes are taken over the primary series, the same list the rows
                    // above are counted by.
                    String[] min = getMinimumAverage(), max = getMaximumAverage();
                    writer.append(String.format("%s, %s \n", "maximum", "time"));
                    writer.append(String.format("%s, %s \n\n", max[0], max[1]));

                    writer.append(String.format("%s, %s \n", "minimum", "time"));
                    writer.append(String.format("%s, %s \n\n", min[0], min[1]));
                    writer.append("\n\n");
                    writer.flush();
                    writer.close();
                    return true;
                } catch (final IOException e) {
                    e.printStackTrace();
                    // The writer is closed on failure as well.
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean generated) {
                super.onPostExecute(generated);
                progressDialog.dismiss();
                if (generated) {
                    showFileActions(absolutePath, baseDir);
                } else {
                    Utility.showAlert(context, "Failed to export CSV", "Please try again.");
                }
            }

            // Seeds minValue and its label from the first entry, then replaces them only on a
            // strictly smaller value, so the earliest of equal minima wins; values 5, 3, 3 give
            // "3.0" with the label at index 1. An empty list gives "0.0" and a null label.
            public String[] getMinimumAverage() {
                String[] minimum = new String[2];
                float minValue = 0;
                String dateMinVal = null;
                for (int i = 0; i < (downloadOnlyConcentration ? barEntryVal : barEntryAQI).size(); i++) {
                    if (dateMinVal == null) {
                        minValue = (downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal();
                        dateMinVal = barEntryLabels.get(i);
                    }
                    if ((downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal() < minValue) {
                        minValue = (downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal();
                        dateMinVal = barEntryLabels.get(i);
                    }
                }
                minimum[0] = "" + minValue;
                minimum[1] = dateMinVal;
                return minimum;
            }

            // Mirrors the minimum search with a strict greater-than, so values 4, 9, 9 give "9.0"
            // with the label at index 1; an empty list gives "0.0" and a null label.
            public String[] getMaximumAverage() {
                String[] maximum = new String[2];
                float maxValue = 0;
                String dateMaxVal = null;
                for (int i = 0; i < (downloadOnlyConcentration ? barEntryVal : barEntryAQI).size(); i++) {
                    if (dateMaxVal == null) {
                        maxValue = (downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal();
                        dateMaxVal = barEntryLabels.get(i);
                    } else if ((downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal() > maxValue) {
                        maxValue = (downloadOnlyConcentration ? barEntryVal : barEntryAQI).get(i).getVal();
                        dateMaxVal = barEntryLabels.get(i);
                    }
                }
                maximum[0] = "" + maxValue;
                maximum[1] = dateMaxVal;
                return maximum;
            }
        }.execute();
    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial, in which case an
     * explanation is shown first and the system prompt follows only from its button.
     */
    public void requestReadWritePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale((MeteoReadingActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessage();
        } else {
            ActivityCompat.requestPermissions((MeteoReadingActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    /**
     * The first listener opens the export folder, checking for a handler before starting it; the
     * second opens the CSV itself with a MIME type derived from its path and catches the case
     * where no app can handle it.
     */
    private void showFileActions(final String absolutePath, final File baseDir) {
        Utility.showActions(context, "Success!", "CSV file saved to: \n" + absolutePath + "\n\nChoose action.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri selectedUri = Uri.parse(baseDir.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");

                if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                    context.startActivity(intent);
                } else {
                    Utility.showAlert(context, "", "No app to open the folder");
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                File tempFile = new File(absolutePath);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(tempFile), Utility.getMimeType(tempFile.getAbsolutePath()));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utility.showAlert(context, "", "No app to open the file");
                }
            }
        });
    }

    /**
     * The permission prompt is issued only when the user taps the alert's button; dismissing the
     * alert otherwise leaves the permission unrequested.
     */
    private void showMessage() {
        Utility.showAlert(context, "", "Write permission require to generate CSV file", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions((MeteoReadingActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        });
    }

    /**
     * A new search always starts again from page one, replacing anything loaded for a previous
     * range.
     */
    private void doSearch() {
        if (!hasError()) {
            doRequest();
        }
    }

    /**
     * Resets paging and swaps in fresh lists before loadData, and shows "load more" again, since
     * parseResponse hides it only once the last page is reached.
     */
    private void doRequest() {
        currentPage = 1;
        totalPage = 1;
        barEntryAQI = new ArrayList<>();
        barEntryVal = new ArrayList<>();
        barEntryLabels = new ArrayList<>();
        tvLoadMore.setVisibility(View.VISIBLE);
        barEntryAQI.clear();
        barEntryVal.clear();
        barEntryLabels.clear();
        barParam1.clear();
        barParam1.invalidate();
        loadData();
    }

    /**
     * Starts from true and becomes false only when both dates parse and from is not later than to;
     * for the same day, from 10:30 and to 09:00 raises the alert and blocks the search. Earlier
     * field errors are cleared first, and only the first empty date field is flagged. A
     * ParseException only logs and keeps the result true.
     */
    private boolean hasError() {
        boolean wasError = true;
        try {
            edtFrom.setError(null);
            edtTo.setError(null);
            edtTimeFrom.setError(null);
            edtTimeTo.setError(null);
            if (edtFrom.getText().length() == 0) {
                edtFrom.setError("Invalid date");
            } else if (edtTo.getText().length() == 0) {
                edtTo.setError("Invalid date");
            } else {
                Date from = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(getDate(edtFrom, edtTimeFrom));
                Date to = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(getDate(edtTo, edtTimeTo));
                if (from.getTime() > to.getTime()) {
                    Utility.showAlert(context, "Error", "Invalid date and time provided");
                    wasError = true;
                } else {
                    wasError = false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return wasError;
    }

    /**
     * Joins the date and time fields, using 00:00 for an empty time; the request in getParams
     * instead uses 23:59 for an empty "to" time, so validation and request can differ there.
     */
    private String getDate(EditText edtDate, EditText edtTime) {
        return edtDate.getText().toString() + " " + (edtTime.getText().toString().length() == 0 ? "00:00" : edtTime.getText().toString());
    }


    /**
     * The listener at index 0 opens the picker one month before today and the one at index 1 opens
     * it on today; the chosen day is written as yyyy-MM-dd, the form hasError and getParams
     * expect.
     */
    private void setClickEvent(final View[] views, final EditText[] edts) {
        for (int i = 0; i < views.length; i++) {
            final int finalI = i;
            views[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar newCalendar = Calendar.getInstance();
                    if (finalI == 0) {
                        newCalendar.add(Calendar.MONTH, -1);
                    }
                    DatePickerDialog dpDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            // Only year, month and day are set, and the time-of-day fields left
                            // from getInstance are dropped by the date-only format below.
                            newDate.set(year, monthOfYear, dayOfMonth);
                            edts[finalI].setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(newDate.getTime()));
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    dpDialog.setTitle("Select Date");
                    dpDialog.show();
                }
            });
        }
    }

    /**
     * Opens a 24-hour picker at the current time; the text is written without zero padding, so 9
     * and 5 become "9:5", which getParams sends as "9:5:00".
     */
    private void setTimeClickEvent(final View[] views, final EditText[] edts) {
        for (int i = 0; i < views.length; i++) {
            final int finalI = i;
            views[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentTime = Calendar.getInstance();
                    int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = currentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            edts[finalI].setText(selectedHour + ":" + selectedMinute);
                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.setTitle("Select Time");
                    mTimePicker.show();
                }
            });
        }
    }

    /**
     * Shows a loader, posts the current parameters and queues the request; a 200 response goes to
     * parseResponse, and anything else rolls the page back and offers a retry.
     */
    private void loadData() {
        pDialog = Utility.getLoader(context, "Fetching data", "Please wait...");
        request = APIHelper.postRequest(context, APIHelper.STATION_DATA, getParams(), new APIHelper.RequestCallback() {
            @Override
            public void onResponse(int statusCode, String result, Exception e) {
                pDialog.dismiss();
                if (statusCode == 200) {
                    parseResponse(result);
                } else {
                    // The failed page is rolled back so that a later load more asks for it again;
                    // the retry steps forward to it.
                    currentPage--;
                    Utility.showAlertWithRetry(context, "Unable to load data", "Please check internet connection", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The entry lists are not cleared here, so after a successful retry
                            // parseResponse redraws every earlier page together with the new one.
                            if (barParam1 != null) {
                                barParam1.clear();
                                barParam1.invalidate();
                            }
                            currentPage++;
                            loadData();
                        }
                    });
                }
            }
        });
        // The request is stored in the field before being queued, so a dismiss at any point after
        // this can cancel it.
        APIHelper.getQueue(context).add(request);
    }

    /**
     * Reads "rows" and the pagination block and appends the qualifying rows to the lists. It then
     * rebuilds the chart from all loaded entries and hides "load more" on the last page; a page
     * reporting zero total entries wipes everything through clearChart.
     */
    private void parseResponse(String raw) {
        try {
            JSONObject response = new JSONObject(raw);
            JSONArray data = response.getJSONArray("rows");
            // totalPage is refreshed on every page, and the currentPage check below compares
            // against it.
            totalPage = response.getJSONObject("pagination").getInt("total_page");

            // A response with no entries clears the chart and every earlier page's entries as
            // well, then returns before any drawing.
            if (response.getJSONObject("pagination").getInt("total_entries") == 0) {
                clearChart();
                return;
            }
            String[] resolution = new String[]{"_1hr", "_24hrs", "_30days"};
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                String aqi = key[0] + resolution[0];
                String val = downloadOnlyConcentration ? null : key[1] + resolution[0];
                if (obj.has(aqi)) {
                    // Rows whose primary value is missing, zero or negative are skipped entirely,
                    // including their label.
                    if (obj.optDouble(aqi) > 0) {
                        // The date is parsed before the mode check because a label is added for
                        // any row that produces a bar in either mode.
                        Date date = Utility.parseDate(obj.getString("update_stamp"));
                        if (downloadOnlyConcentration) {
                            // Concentration values are rounded to two decimals through df, for
                            // example 7.456 is stored as 7.46f.
                            barEntryVal.add(new BarEntry(Float.parseFloat(df.format(obj.getDouble(aqi))), barEntryVal.size()));
                        } else {
                            // In AQI mode a row counts only when both values are present and
                            // positive; the AQI value is stored unrounded and the concentration
                            // rounded through df.
                            if (val != null && obj.has(val) && obj.getDouble(aqi) > 0 && obj.optDouble(val) > 0) {
                                barEntryAQI.add(new BarEntry((float) obj.getDouble(key[0] + resolution[0]), barEntryAQI.size()));
                                barEntryVal.add(new BarEntry(Float.parseFloat(df.format(obj.getDouble(key[1] + resolution[0]))), barEntryVal.size()));
                            }
                        }
                        // A label goes with each added bar, so labels and values stay aligned.
                        // Labels use Locale.US so the x axis and the CSV time column have the same
                        // format whatever the device locale is.
                        if (barEntryLabels.size() < barEntryVal.size())
                            barEntryLabels.add(new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US).format(date));

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The chart is built only when the primary series has entries; a JSONException partway
        // through a page still draws the rows parsed before it.
        if ((downloadOnlyConcentration ? barEntryVal : barEntryAQI).size() > 0) {
            ivCsv.setVisibility(View.VISIBLE);
            BarDataSet barDataSet;
            if (downloadOnlyConcentration) {
                // Each branch fixes the mode, so the ternaries inside resolve to barEntryVal with
                // "Concentration" in the first branch and barEntryAQI with "AQI" in the second.
                barDataSet = new ConcentrationDataSet(context, downloadOnlyConcentration ? barEntryVal : barEntryAQI, downloadOnlyConcentration ? "Concentration" : "AQI");
            } else {
                barDataSet = new AQIBarDataSet(context, downloadOnlyConcentration ? barEntryVal : barEntryAQI, downloadOnlyConcentration ? "Concentration" : "AQI");
            }
            // The labels serve as the x values, which works because each bar got exactly one label
            // in parseResponse.
            BarData barData = new BarData(barEntryLabels, barDataSet);
            barParam1.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            barParam1.getAxisRight().setDrawLabels(false);
            barDataSet.setColors(ColorTemplate.COLORFUL_COLORS);
            barParam1.setData(barData);
            barParam1.getViewPortHandler().setMinimumScaleX(2.5f);
            barParam1.animateXY(2000, 2000);
            barDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // Bar value labels are cut to whole numbers, so 12.75 is shown as "12".
                    return String.valueOf((int) value);
                }
            });

            // With six bars or fewer the gap grows as bars get fewer: spacing is (10 − n) × 10
            // percent, so 4 bars give 60% and 1 bar gives 90%; more bars keep the default.
            int factor = 10;
            if ((downloadOnlyConcentration ? barEntryVal : barEntryAQI).size() <= 6) {
                int percent = (factor - (downloadOnlyConcentration ? barEntryVal : barEntryAQI).size()) * 10;
                barDataSet.setBarSpacePercent(percent);
            }
            // The minimum horizontal scale is the bar count divided by 17, so about 17 bars fill
            // the view, for example 50 bars give about 2.94.
            int divider = 17;
            barParam1.setScaleMinima(((downloadOnlyConcentration ? barEntryVal : barEntryAQI).size()) / (float) divider, 1f);
            barParam1.zoom(-10f, 0f, 0f, 0f);
            barParam1.getLegend().setEnabled(false);
            barParam1.invalidate();
        } else {
            barParam1.clear();
            barParam1.invalidate();
        }
        // Hides "load more" once the page just loaded is the last one the server reports.
        if (currentPage == totalPage) {
            tvLoadMore.setVisibility(View.GONE);
        }
        // A total of zero pages also clears the chart and shows the no-data alert.
        if (totalPage == 0) {
            clearChart();
        }
    }

    /**
     * Hides "load more" and the CSV icon, empties and replaces the entry lists, and removes the
     * chart data, so a later export finds nothing to write.
     */
    private void clearChart() {
        tvLoadMore.setVisibility(View.GONE);
        ivCsv.setVisibility(View.INVISIBLE);
        barEntryAQI.clear();
        barEntryVal.clear();
        barEntryLabels.clear();
        barParam1.clear();
        barParam1.invalidate();
        barEntryAQI = new ArrayList<>();
        barEntryVal = new ArrayList<>();
        barEntryLabels = new ArrayList<>();
        barParam1.setData(null);
        barParam1.invalidate();
        Utility.showAlert(context, "No data found.", "Try selecting another range of dates");
    }

    /**
     * Dates go out as yyyy-MM-dd HH:mm:00. An empty "from" time becomes 00:00 and an empty "to"
     * time becomes 23:59, so the whole end day is covered. Resolution is always "1hr", and page
     * and limit are sent as strings, so each page holds at most 50 rows; a JSONException only logs
     * and returns what was filled so far.
     */
    private JSONObject getParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("date_time_from", edtFrom.getText().toString() + " " + (edtTimeFrom.getText().toString().length() == 0 ? "00:00" : edtTimeFrom.getText().toString()) + ":00");
            json.put("date_time_to", edtTo.getText().toString() + " " + (edtTimeTo.getText().toString().length() == 0 ? "23:59" : edtTimeTo.getText().toString()) + ":00");
            json.put("station_id", station.getStationId());
            String[] resolution = new String[]{"1hr", "daily", "monthly"};
            json.put("resolution", resolution[0]);
            JSONArray arrayParams = new JSONArray();
            for (String strKey : key) {
                arrayParams.put(strKey);
            }
            json.put("types", arrayParams);
            json.put("page", "" + currentPage);
            json.put("limit", "50");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Calling dismiss here goes through onDismiss, so the loader is closed and any pending request
     * is cancelled.
     */
    private void setUpDismissEvent() {

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    /**
     * Cancelling the Volley request keeps its callback from running after the dialog is gone, so
     * no loader, alert or chart update appears later.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (request != null) {
            request.cancel();
        }
    }

}
