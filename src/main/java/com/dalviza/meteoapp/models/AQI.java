package com.dalviza.meteoapp.models;

/**
 * One reading of a pollutant: value is the AQI (or the concentration when only that is asked
 * for), value2 the concentration, date the reading's "yyyy-MM-dd HH:mm:ss" stamp.
 */
public class AQI {

    private String pollutantName;
    private String value;
    private String value2;
    private String date;
    /**
     * Neither constructor fills key. It stays null until setKey is called, so readers of getKey
     * must handle null.
     */
    private String[] key;

    public AQI(String pollutantName, String value, String value2, String date) {
        this.pollutantName = pollutantName;
        this.value = value;
        this.value2 = value2;
        this.date = date;
    }

    /**
     * remarks is not kept: no screen shows it.
     */
    public AQI(String pollutantName, String value, String value2, String remarks, String date) {
        this(pollutantName, value, value2, date);
    }

    public String getPollutantName() {
        return pollutantName;
    }

    public String getValue() {
        return value;
    }

    public String getValue2() {
        return value2;
    }

    public String getDate() {
        return date;
    }

    public String[] getKey() {
        return key;
    }

    public void setKey(String[] key) {
        this.key = key;
    }
}
