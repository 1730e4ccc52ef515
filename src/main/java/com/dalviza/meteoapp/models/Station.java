/*
 * Holds one monitoring station for the map, whose marker clustering reads it through ClusterItem:
 * getPosition places the marker, getTitle gives the name and getSnippet the index. The constructor
 * sets only the fields the map needs. Address, types, location, update stamp and raw data are
 * filled in afterwards through setters. opened is flipped as the station's report row is expanded
 * or folded.
 */
package com.dalviza.meteoapp.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

/**
 * One monitoring station: index is the value shown for it (AQI, concentration or "--"), data the
 * raw "station_data" object of its latest reading.
 */
public class Station implements ClusterItem {

    private String id;
    private String name;
    private String index;
    private int windDirection;
    private LatLng position;
    private boolean online;

    /**
     * The constructor sets none of these: each stays null (opened stays false) until its setter
     * runs, so readers must allow for a station that has only its map fields.
     */
    private String stationId;
    private String stationCity;
    private String address;
    private String location;
    private String stationType;
    private String stationLocation;
    private String updateStamp;
    private JSONObject data;
    private boolean opened;

    /**
     * windDirection is -1 when the station reports none.
     */
    public Station(String id, String name, String index, int windDirection, LatLng position, boolean online) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.windDirection = windDirection;
        this.position = position;
        this.online = online;
    }

    /**
     * The clustering library places this station's marker, and groups it with nearby ones, by this
     * position.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * The snippet is index itself, so the marker shows whatever text the station was built with,
     * "--" included, with no formatting added here.
     */
    @Override
    public String getSnippet() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public boolean isOnline() {
        return online;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setStationCity(String stationCity) {
        this.stationCity = stationCity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStationType() {
        return stationType;
    }

    public void setStationType(String stationType) {
        this.stationType = stationType;
    }

    public String getStationLocation() {
        return stationLocation;
    }

    public void setStationLocation(String stationLocation) {
        this.stationLocation = stationLocation;
    }

    public String getUpdateStamp() {
        return updateStamp;
    }

    public void setUpdateStamp(String updateStamp) {
        this.updateStamp = updateStamp;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Keeps the given object itself, not a copy, so later changes to that JSONObject are seen
     * through getData.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Whether the station's row is expanded in the hourly report.
     */
    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
