/*
 * Supplies the labels and the matching JSON keys for three groups of readings: index,
 * meteorological values and pollutants. Each label list is paired by position with its key list,
 * index with index, so the i-th label is shown for the i-th key. The lists must therefore keep the
 * same order and length: 8 and 8, 5 and 5, 9 and 9. Html.fromHtml turns the sub tags into
 * subscript spans for labels such as NO2.
 */
package com.dalviza.meteoapp.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

public class Parameters {

    /**
     * The "INDEX" label at position 0 is read from "pm10_aqi_1hr", the same key as the PM10 entry
     * at position 5.
     */
    public static List<CharSequence> getIndexes() {
        List<CharSequence> list = new ArrayList<>();
        list.add("INDEX");
        list.add(Html.fromHtml("NO<sub>x</sub>"));
        list.add("CO");
        list.add(Html.fromHtml("O<sub>3</sub>"));
        list.add(Html.fromHtml("SO<sub>2</sub>"));
        list.add("PM10");
        list.add("PM2.5");
        list.add(Html.fromHtml("NO<sub>2</sub>"));
        return list;
    }

    /**
     * These keys end in "_aqi_1hr", so this group shows AQI values, while the other two groups
     * read "_val_1hr" measurements.
     */
    public static List<String> getIndexesKey() {
        List<String> list = new ArrayList<>();
        list.add("pm10_aqi_1hr");
        list.add("nox_aqi_1hr");
        list.add("co_aqi_1hr");
        list.add("o3_aqi_1hr");
        list.add("so2_aqi_1hr");
        list.add("pm10_aqi_1hr");
        list.add("pm25_aqi_1hr");
        list.add("no2_aqi_1hr");
        return list;
    }

    public static List<CharSequence> getMets() {
        List<CharSequence> list = new ArrayList<>();
        list.add("TEMP");
        list.add("RH");
        list.add("Wind");
        list.add("RAIN");
        list.add("BP");
        return list;
    }

    /**
     * The "Wind" label pairs with "ws_val_1hr", and "RAIN" with "rain_gauge_val_1hr".
     */
    public static List<String> getMetsKey() {
        List<String> list = new ArrayList<>();
        list.add("temp_val_1hr");
        list.add("rh_val_1hr");
        list.add("ws_val_1hr");
        list.add("rain_gauge_val_1hr");
        list.add("bp_val_1hr");
        return list;
    }

    public static List<CharSequence> getPollutants() {
        List<CharSequence> list = new ArrayList<>();
        list.add(Html.fromHtml("NO<sub>x</sub>"));
        list.add("NO");
        list.add(Html.fromHtml("NO<sub>2</sub>"));
        list.add("CO");
        list.add(Html.fromHtml("O<sub>3</sub>"));
        list.add(Html.fromHtml("SO<sub>2</sub>"));
        list.add("PM10");
        list.add("PM2.5");
        list.add("Benzene");
        return list;
    }

    /**
     * This list has entries for NO and Benzene that the index keys above have no counterpart for.
     */
    public static List<String> getPollutantsKey() {
        List<String> list = new ArrayList<>();
        list.add("nox_val_1hr");
        list.add("no_val_1hr");
        list.add("no2_val_1hr");
        list.add("co_val_1hr");
        list.add("o3_val_1hr");
        list.add("so2_val_1hr");
        list.add("pm10_val_1hr");
        list.add("pm25_val_1hr");
        list.add("benzen_val_1hr");
        return list;
    }
}
