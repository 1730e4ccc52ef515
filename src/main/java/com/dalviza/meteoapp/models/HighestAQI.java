/*
 * Reads one pollutant's highest 1-hour and 24-hour AQI, with the stamp of each, from a station
 * JSON object. The values come from the nested objects "<prefix>_1hr_max" and "<prefix>_24hrs_max"
 * through Pollutant.getDefaultValue. When a nested object is absent, the AQI is "--" and its hour
 * is "". When the object has no value, the hour is "--". The two halves are parsed in separate try
 * blocks, so a failure in one still lets the other fill in.
 */
package com.dalviza.meteoapp.models;

import android.util.Log;

import com.dalviza.meteoapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class HighestAQI {

    private String pollutantName, pollutantKey;
    private String hourOfDayDaily, hourOfDayHourly;
    private String aqi24hour, aqi1Hour;

    public HighestAQI(JSONObject rawJSON, String pollutantName, String pollutantPrefixName/*used as key field*/) {
        setPollutantKey(pollutantPrefixName);
        setPollutantName(pollutantName);
        Log.d("Highest", rawJSON.toString());
        try {
            // has only checks that the key exists. If the key holds something other than an
            // object, getJSONObject throws and the catch below leaves both 1-hour fields null.
            JSONObject jsonObjectHourly = rawJSON.has(pollutantPrefixName + "_1hr_max") ? rawJSON.getJSONObject(pollutantPrefixName + "_1hr_max") : null;
            if (jsonObjectHourly != null) {
                setAqi1Hour(Pollutant.getDefaultValue(jsonObjectHourly, pollutantPrefixName + "_1hr", "--"));
                // The read goes through the filtering getter, so the stamp is taken only when the
                // filtered value is neither null nor "--". For example,
                // {"<prefix>_1hr":"42","update_stamp":"t"} sets the hour to "t".
                if (getAqi1Hour() != null && !getAqi1Hour().equals("--")) {
                    setHourOfDayHourly(Pollutant.getDefaultValue(jsonObjectHourly, "update_stamp", ""));
                } else {
                    setHourOfDayHourly("--");
                }
            } else {
                setAqi1Hour("--");
                // The empty hour tells a missing max object apart from a present object without a
                // value, which gets "--".
                setHourOfDayHourly("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Uses the plural "_24hrs" key form for both the object and its inner value, unlike
            // the "_1hr" form above.
            JSONObject jsonObjectDaily = rawJSON.has(pollutantPrefixName + "_24hrs_max") ? rawJSON.getJSONObject(pollutantPrefixName + "_24hrs_max") : null;
            if (jsonObjectDaily != null) {
                setAqi24hour(Pollutant.getDefaultValue(jsonObjectDaily, pollutantPrefixName + "_24hrs", "--"));
                if (getAqi24hour() != null && !getAqi24hour().equals("--")) {
                    setHourOfDayDaily(Pollutant.getDefaultValue(jsonObjectDaily, "update_stamp", ""));
                } else {
                    setHourOfDayDaily("--");
                }
            } else {
                setAqi24hour("--");
                setHourOfDayDaily("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPollutantName() {
        return pollutantName;
    }

    public void setPollutantName(String pollutantName) {
        this.pollutantName = pollutantName;
    }

    public String getPollutantKey() {
        return pollutantKey;
    }

    public void setPollutantKey(String pollutantKey) {
        this.pollutantKey = pollutantKey;
    }

    /**
     * The raw value is stored and filtered only when read, so the setters accept any string.
     */
    public String getAqi24hour() {
        return Utility.setNegativeToNull(aqi24hour);
    }

    public void setAqi24hour(String aqi24hour) {
        this.aqi24hour = aqi24hour;
    }

    public String getHourOfDayDaily() {
        return hourOfDayDaily;
    }

    public void setHourOfDayDaily(String hourOfDayDaily) {
        this.hourOfDayDaily = hourOfDayDaily;
    }

    public String getAqi1Hour() {
        return Utility.setNegativeToNull(aqi1Hour);
    }

    public void setAqi1Hour(String aqi1Hour) {
        this.aqi1Hour = aqi1Hour;
    }

    public String getHourOfDayHourly() {
        return hourOfDayHourly;
    }

    public void setHourOfDayHourly(String hourOfDayHourly) {
        this.hourOfDayHourly = hourOfDayHourly;
    }
}
