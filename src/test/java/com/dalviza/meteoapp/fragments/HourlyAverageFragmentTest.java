/*
 * Walks the hourly report screen in one test against the stub server. It steps the day back and
 * forward, picks a day in the date picker, loads and filters the five stations, and expands one
 * station to its PM rows. It then opens a PM10 row's graph and list and exports its CSV, first
 * meeting the storage permission request and then reading the written file. The helpers format the
 * expected day text, wait for a finished station load and count Volley's network threads.
 */
package com.dalviza.meteoapp.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;
import com.android.volley.NetworkDispatcher;
import com.dalviza.meteoapp.utils.Utility;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 hourly report: the day, the search, a station's PM rows and their graph, list and CSV. */
@RunWith(RobolectricTestRunner.class)
public class HourlyAverageFragmentTest {

    /**
     * Today shifted by offset days, in the US-locale "MMM dd, yyyy" form that tvDate shows;
     * Calendar.add carries across month and year ends, so offset -1 on a 1st gives the previous
     * month's last day.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * The wait needs the loader closed as well as five rows, so five rows already present before
     * the new day's request ends do not end it.
     */
    private static void waitForStations(ListView list) throws Exception {
        TestHost.waitUntil("the stations", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())
                && list.getAdapter() != null && list.getAdapter().getCount() == 5);
    }

    /**
     * Each Volley request queue starts its own NetworkDispatcher threads, so an unchanged count
     * after several day changes shows no new queue was made.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void dayMovesStationsFilterAndPollutantsShowGraphListAndCsv() throws Exception {
        MeteoReadingActivity activity = TestHost.launch();
        View screen = TestHost.select(activity, R.id.nav_report).getView();
        TextView date = screen.findViewById(R.id.tvDate);
        View right = screen.findViewById(R.id.ivRight);
        assertEquals(day(0), date.getText().toString());
        // On today the right arrow is hidden, so the day cannot move past today.
        assertEquals(View.INVISIBLE, right.getVisibility());
        long threads = volleyThreads();
        // The arrows change the date text at once, so no idling is needed before the check.
        screen.findViewById(R.id.ivLeft).performClick();
        assertEquals(day(-1), date.getText().toString());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        assertEquals(day(0), date.getText().toString());
        assertEquals(View.INVISIBLE, right.getVisibility());

        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's date and presses its positive button, as a user would; the month
        // constant is zero-based, like the picker.
        picker.updateDate(2026, Calendar.DECEMBER, 11);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        assertEquals("Dec 11, 2026", date.getText().toString());
        ListView list = screen.findViewById(R.id.list);
        waitForStations(list);
        // Each day's load goes through the same request queue.
        assertEquals(threads, volleyThreads());
        EditText search = screen.findViewById(R.id.edtSearch);
        search.setText("grove");
        // The filter runs from the search field's text listener; the wait lets it finish before
        // the row count is read.
        TestHost.waitUntil("the filter", () -> list.getAdapter().getCount() == 1);
        search.setText("");
        TestHost.waitUntil("all stations", () -> list.getAdapter().getCount() == 5);

        // getView builds a fresh first row; clicking its city name expands the llRows inside that
        // same view, which is then read.
        View station = list.getAdapter().getView(0, null, list);
        station.findViewById(R.id.tvCityName).performClick();
        LinearLayout pollutants = station.findViewById(R.id.llRows);
        assertEquals(View.VISIBLE, pollutants.getVisibility());
        assertEquals(2, pollutants.getChildCount());
        View pm10 = pollutants.getChildAt(0);
        List<Integer> ids = Arrays.asList(R.id.tvParameterName, R.id.tvCurrent, R.id.tvMin, R.id.tvMax);
        String shown = "";
        for (int id : ids) {
            shown += ((TextView) pm10.findViewById(id)).getText() + " ";
        }
        // Name, current, minimum and maximum, each followed by the space the loop appends.
        assertEquals("PM10 42 27 57 ", shown);

        pm10.findViewById(R.id.ivStat).performClick();
        BarChart graph = pm10.findViewById(R.id.barGraph);
        // The graph's data arrives after its readings load, so the test waits instead of checking
        // at once.
        TestHost.waitUntil("the graph", () -> graph.getData() != null);
        // 24 hourly readings of that day, one of them negative
        assertEquals(23, graph.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(View.VISIBLE, pm10.findViewById(R.id.llBar).getVisibility());
        pm10.findViewById(R.id.ivList).performClick();
        // The list keeps all 24 readings, the negative one included, while the graph dropped it.
        assertEquals(24, ((RecyclerView) pm10.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.GONE, pm10.findViewById(R.id.llBar).getVisibility());

        // Without the permission the first click only asks for it; after it is granted and storage
        // is mounted, the second click writes the file.
        pm10.findViewById(R.id.ivCsv).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pm10.findViewById(R.id.ivCsv).performClick();
        // waitForDialog skips loaders, so this is the alert shown once the export has finished.
        Dialog saved = TestHost.waitForDialog();
        assertTrue(TestHost.texts(saved.getWindow().getDecorView()).toString().contains("Success!"));
        // files[0] is the only export, since this test's run writes one file to the folder.
        File[] files = Utility.getStorageDirectory().listFiles();
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("time_stamp, pm10_aqi_1hr, pm10_val_1hr_µg/Ncm ", lines.get(5));
        // The 03:00 reading holds no number and is written as "--" in both columns.
        assertEquals("12/11/2026 03:00, --, -- ", lines.get(9));
        assertEquals("maximum, time ", lines.get(31));
        // The maximum section gives 57 and the minimum section 27, the same values the row showed,
        // each with its day and time.
        assertTrue(lines.get(32).startsWith("57, 12/11/2026 "));
        assertTrue(lines.get(34).startsWith("27, 12/11/2026 "));
    }
}
