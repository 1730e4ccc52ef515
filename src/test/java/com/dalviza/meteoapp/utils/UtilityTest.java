/*
 * Plain JUnit tests that call Utility's static helpers directly, with no activity or server.
 */
package com.dalviza.meteoapp.utils;

import com.dalviza.meteoapp.models.AQI;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rules that the screens rest on: server dates, negative readings, coordinates and the CSV's extremes. */
public class UtilityTest {

    @Test
    public void parseDateReadsTheServerStampAndRejectsOtherText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utility.parseDate("2026-12-11 07:05:09"));
        assertEquals(Arrays.asList(2026, Calendar.DECEMBER, 11, 7, 5, 9), Arrays.asList(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        // A date in another pattern yields null instead of an exception.
        assertNull(Utility.parseDate("11/12/2026"));
    }

    @Test
    public void setNegativeToNullDropsOnlyNegativeNumbers() {
        assertNull(Utility.setNegativeToNull("-1"));
        assertNull(Utility.setNegativeToNull("-0.5"));
        assertEquals("0", Utility.setNegativeToNull("0"));
        assertEquals("42.5", Utility.setNegativeToNull("42.5"));
        // Text that is not a number, such as "--", passes through unchanged, and null stays null.
        assertEquals("--", Utility.setNegativeToNull("--"));
        assertNull(Utility.setNegativeToNull(null));
    }

    @Test
    public void extremesSkipRowsWithoutANumberAndKeepTheEarliestOnATie() {
        AQI missing = new AQI("PM10", "--", "", "2026-12-11 00:00:00");
        AQI failed = new AQI("PM10", "-1", "", "2026-12-11 01:00:00");
        AQI firstLow = new AQI("PM10", "20", "", "2026-12-11 02:00:00");
        AQI firstHigh = new AQI("PM10", "75", "", "2026-12-11 03:00:00");
        AQI secondLow = new AQI("PM10", "20.0", "", "2026-12-11 04:00:00");
        AQI secondHigh = new AQI("PM10", "75", "", "2026-12-11 05:00:00");
        AQI none = new AQI("PM10", null, "", "2026-12-11 06:00:00");
        // "--", "-1" and null hold no usable number and are skipped. "20" and "20.0" tie as
        // numbers, as do the two 75s, and the earlier row of each pair must win.
        List<AQI> rows = Arrays.asList(missing, failed, firstLow, firstHigh, secondLow, secondHigh, none);
        assertSame(firstLow, Utility.getMinimumAverage(rows));
        assertSame(firstHigh, Utility.getMaximumAverage(rows));
        // With no usable row at all, the result is null.
        assertNull(Utility.getMaximumAverage(Collections.singletonList(missing)));
    }

    @Test
    public void convertLatLngRoundsSecondsIntoTheMinute() {
        // 0.65° is exactly 39 minutes. 123.55 is stored just under its decimal value, so a plain
        // split gives 32 minutes and almost 60 seconds; the expected 33'0.0" calls for rounding
        // the seconds and carrying them into the minute.
        assertEquals("10°39'0.0\"N 123°33'0.0\"E", Utility.convertLatLng(10.65, 123.55));
    }
}
