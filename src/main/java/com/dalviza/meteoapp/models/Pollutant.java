/*
 * Holds one pollutant's latest hourly figures from a station JSON object: the AQI and the
 * concentration, each with its current, minimum and maximum value, plus the update stamp. The
 * prefix array selects the keys: element 0 for the AQI fields and element 1 for the concentration
 * fields. The shared getDefaultValue helper turns absent or null keys into "--". The station and
 * the HighestAQI are not parsed here and must be attached afterwards through their setters.
 */
package com.dalviza.meteoapp.models;

import com.dalviza.meteoapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Pollutant {

    private Station station;
    private String pollutantName;
    private String[] pollutantKey;
    private HighestAQI highest;

    private String hourlyAqi;
    private String hourlyAqiMin;
    private String hourlyAqiMax;
    private String hourlyVal;
    private String hourlyValMin;
    private String hourlyValMax;
    private String updateStamp;

    /**
     * The array needs at least two elements, or ArrayIndexOutOfBoundsException is thrown. For
     * example, {"pm10_aqi","pm10_val"} reads "pm10_aqi_1hr", "pm10_aqi_min", "pm10_aqi_max", then
     * "pm10_val_1hr", "pm10_val_min" and "pm10_val_max".
     */
    public Pollutant(JSONObject rawJSON, String[] pollutantPrefixName/*used as key field*/, String pollutantName) {
        this.pollutantName = pollutantName;
        this.pollutantKey = pollutantPrefixName;

        // The AQI setters filter through setNegativeToNull when storing, while the concentration
        // fields are filtered in their getters. Either way, callers only ever read filtered
        // values.
        setHourlyAqi(getDefaultValue(rawJSON, pollutantPrefixName[0] + "_1hr", "--"));
        setHourlyAqiMin(getDefaultValue(rawJSON, pollutantPrefixName[0] + "_min", "--"));
        setHourlyAqiMax(getDefaultValue(rawJSON, pollutantPrefixName[0] + "_max", "--"));

        setHourlyVal(getDefaultValue(rawJSON, pollutantPrefixName[1] + "_1hr", "--"));
        setHourlyValMin(getDefaultValue(rawJSON, pollutantPrefixName[1] + "_min", "--"));
        setHourlyValMax(getDefaultValue(rawJSON, pollutantPrefixName[1] + "_max", "--"));

        // Read from the top-level object itself, not under a prefix, so it is shared by every
        // pollutant built from the same JSON.
        setUpdateStamp(getDefaultValue(rawJSON, "update_stamp", "--"));
    }

    /**
     * isNull is true both for an absent key and for a JSON null, and either one returns the
     * default. Any other value is returned as its string form, so {"a":5} gives "5". If getString
     * throws, the result is null instead of the default, so callers must allow for null.
     */
    public static String getDefaultValue(JSONObject jsonObject, String name, String defaultValue) {
        if (!jsonObject.isNull(name)) {
            try {
                defaultValue = jsonObject.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
                defaultValue = null;
            }
        }
        return defaultValue;
    }

    public String getHourlyValMin() {
        return Utility.setNegativeToNull(hourlyValMin);
    }

    public void setHourlyValMin(String hourlyValMin) {
        this.hourlyValMin = hourlyValMin;
    }

    public String getHourlyValMax() {
        return Utility.setNegativeToNull(hourlyValMax);
    }

    public void setHourlyValMax(String hourlyValMax) {
        this.hourlyValMax = hourlyValMax;
    }

    public HighestAQI getHighest() {
        return highest;
    }

    public void setHighest(HighestAQI highest) {
        this.highest = highest;
    }

    public String getPollutantName() {
        return pollutantName;
    }

    public void setPollutantName(String pollutantName) {
        this.pollutantName = pollutantName;
    }

    public String[] getPollutantKey() {
        return pollutantKey;
    }

    public void setPollutantKey(String[] pollutantKey) {
        this.pollutantKey = pollutantKey;
    }

    public String getHourlyVal() {
        return Utility.setNegativeToNull(hourlyVal);
    }

    public void setHourlyVal(String hourlyVal) {
        this.hourlyVal = hourlyVal;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public String getHourlyAqi() {
        return hourlyAqi;
    }

    public void setHourlyAqi(String hourlyAqi) {
        this.hourlyAqi = Utility.setNegativeToNull(hourlyAqi);
    }

    public String getHourlyAqiMin() {
        return hourlyAqiMin;
    }

    public void setHourlyAqiMin(String hourlyAqiMin) {
        this.hourlyAqiMin = Utility.setNegativeToNull(hourlyAqiMin);
    }

    public String getHourlyAqiMax() {
        return hourlyAqiMax;
    }

    public void setHourlyAqiMax(String hourlyAqiMax) {
        this.hourlyAqiMax = Utility.setNegativeToNull(hourlyAqiMax);
    }

    public String getUpdateStamp() {
        return updateStamp;
    }

    public void setUpdateStamp(String updateStamp) {
        this.updateStamp = updateStamp;
    }
}
