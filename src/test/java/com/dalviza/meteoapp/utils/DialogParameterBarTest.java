/*
 * Tests the bar-chart dialog for one station's PM10 AQI. Before each test it opens the first
 * station from the list and then the first reading row of its AQI screen, which shows the dialog.
 * The search helper fills the four date and time fields and presses search. The tests cover
 * rejected date ranges, a missing reading dropping its bar and label together, and a three-day
 * search whose pages, band colours, retry after failure and CSV export are all checked.
 */
package com.dalviza.meteoapp.utils;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dalviza.meteoapp.MeteoReadingActivity;
import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.TestHost;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the chart dialog of a station's PM10 AQI, from its date checks to the CSV file. */
@RunWith(RobolectricTestRunner.class)
public class DialogParameterBarTest {
    private MeteoReadingActivity activity;
    private Dialog dialog;

    /**
     * Sets a German default locale first; the CSV rows later expect "46.0" with a point, so the
     * export must not follow that locale.
     */
    @Before
    public void openPm10Chart() throws Exception {
        // A decimal comma
        Locale.setDefault(Locale.GERMANY);
        activity = TestHost.launch();
        ListView stations = TestHost.stationList(activity);
        stations.getAdapter().getView(0, null, stations).findViewById(R.id.llRow).performClick();
        TestHost.idle(100);
        // The list view wraps its adapter for header rows, so the wrapped adapter's position 0 is
        // the first reading row rather than a header.
        ListView rows = TestHost.shown(activity).getView().findViewById(R.id.listView);
        ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(0, null, rows).findViewById(R.id.llRow).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    private void search(String from, String timeFrom, String to, String timeTo) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.edtFrom)).setText(from);
        ((EditText) dialog.findViewById(R.id.edtTimeFrom)).setText(timeFrom);
        ((EditText) dialog.findViewById(R.id.edtTo)).setText(to);
        ((EditText) dialog.findViewById(R.id.edtTimeTo)).setText(timeTo);
        dialog.findViewById(R.id.fabSearch).performClick();
        TestHost.idle(100);
    }

    private int bars() {
        BarChart chart = dialog.findViewById(R.id.barParam1);
        // No data yet counts as zero bars.
        return chart.getData() == null ? 0 : chart.getData().getDataSetByIndex(0).getEntryCount();
    }

    private static String message(Dialog alert) {
        return TestHost.texts(alert.getWindow().getDecorView()).toString();
    }

    @Test
    public void datesAreCheckedBeforeAnySearch() throws Exception {
        // An empty start date is marked on its field, while a start after the end is reported in a
        // dialog; neither search may fill the chart.
        search("", "", "2026-12-11", "");
        assertEquals("Invalid date", ((EditText) dialog.findViewById(R.id.edtFrom)).getError().toString());
        search("2026-12-11", "", "2026-12-10", "");
        assertTrue(message(TestHost.waitForDialog()).contains("Invalid date and time provided"));
        assertEquals(0, bars());
    }

    @Test
    public void labelsStayWithTheirBars() throws Exception {
        // Aurora Hills' PM10 concentration at 01:00 is missing.
        TestHost.startServer("--data", TestHost.changedData(data -> data.getJSONObject("readings").getJSONArray("ST01").getJSONArray(1).put(2, JSONObject.NULL)));
        // Four hourly readings from 00:00 to 03:00, with the 01:00 one dropped, leave three bars,
        // and its label goes with it.
        search("2026-12-09", "0:0", "2026-12-09", "3:0");
        TestHost.waitUntil("the chart", () -> bars() == 3);
        BarChart chart = dialog.findViewById(R.id.barParam1);
        assertEquals(Arrays.asList("12/09/2026 00:00", "12/09/2026 02:00", "12/09/2026 03:00"), chart.getData().getXVals());
    }

    @Test
    public void searchChartsPagesInBandColoursAndExportsCsv() throws Exception {
        search("2026-12-09", "0:0", "2026-12-11", "23:59");
        // Three days of hourly readings, loaded 50 bars at a time.
        TestHost.waitUntil("the first page", () -> bars() == 50);
        BarDataSet set = ((BarChart) dialog.findViewById(R.id.barParam1)).getData().getDataSetByIndex(0);
        for (int i = 0; i < 50; i++) {
            float aqi = set.getEntryForXIndex(i).getVal();
            // The test treats any value above 100 as orange, so it expects no reading above 150 in
            // these data.
            int band = aqi <= 50 ? R.color.green2 : aqi <= 100 ? R.color.yellow2 : R.color.orange;
            assertEquals(ContextCompat.getColor(activity, band), set.getColor(i));
        }
        View loadMore = dialog.findViewById(R.id.tvLoadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        // A failed "load more" is asked for again by Retry, and only once.
        TestHost.stopServer();
        loadMore.performClick();
        Dialog failure = TestHost.waitForDialog();
        assertTrue(message(failure).contains("Unable to load data"));
        TestHost.startServer();
        ((AlertDialog) failure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 72 readings, one of them negative
        TestHost.waitUntil("the second page", () -> bars() == 71);
        // With every reading loaded, the load-more link disappears.
        assertEquals(View.GONE, loadMore.getVisibility());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.findViewById(R.id.ivCsv).performClick();
        Dialog saved = TestHost.waitForDialog();
        assertTrue(message(saved).contains("Success!"));
        // Exactly one file is expected, so the test relies on the storage directory starting
        // empty.
        File[] files = Utility.getStorageDirectory().listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // Rows 3, 5 and 6, counting from 0, hold the station, the column header and the first
        // reading: AQI 46 from a concentration of 42 at 00:00.
        assertEquals("Aurora Hills, 12 Ridge Road, Aurora Hills, 14.455 121.14 ", lines.get(3));
        assertEquals("time_stamp,pm10_aqi_1hr,pm10_val_1hr_µg/Ncm ", lines.get(5));
        assertEquals("12/09/2026 00:00, 46.0, 42.0 ", lines.get(6));
        // The 71 readings take rows 6 to 76, one row follows them, the maximum heading is at 78
        // and the minimum heading three rows later at 81.
        assertEquals("maximum, time ", lines.get(6 + 71 + 1));
        assertEquals("minimum, time ", lines.get(6 + 71 + 4));
    }
}
