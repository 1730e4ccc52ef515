/*
 * Draws map markers for stations. A single station becomes a pin whose drawable is chosen by its
 * index band and rotated to its wind direction, with the index printed on it. A cluster of two or
 * more shows the highest-indexed online station and hands the cluster size to the icon generator.
 * Each generator keeps one inflated view that is reused for every marker. Every render sets that
 * view's text, image, rotation and size, then snapshots it into a bitmap, so anything not set
 * again carries over from the previous marker.
 */
package com.dalviza.meteoapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.meteoapp.R;
import com.dalviza.meteoapp.models.Station;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class ClusterRenderer extends DefaultClusterRenderer<Station> {

    private Context context;
    /**
     * The views are shared across all markers; they are changed in place before each makeIcon
     * call.
     */
    private ImageView ivClustered, ivUnClustered;
    private IconGenerator mIconGenerator;
    private IconGenerator mClusterIconGenerator;
    private TextView tvClustered, tvUnClustered;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<Station> clusterManager) {
        super(context, map, clusterManager);

        this.context = context;
        mIconGenerator = new IconGenerator(context);
        mClusterIconGenerator = new IconGenerator(context);
        // A null background leaves only the inflated layout in the bitmap, without the generator's
        // default bubble.
        mIconGenerator.setBackground(null);
        mClusterIconGenerator.setBackground(null);

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // The layout is inflated twice so that cluster and single-marker styling never overwrite
        // each other.
        ViewGroup clusterView = (ViewGroup) layoutInflater.inflate(R.layout.view_clustering, null);
        tvClustered = (TextView) clusterView.findViewById(R.id.tvMarker);
        ivClustered = (ImageView) clusterView.findViewById(R.id.ivDirection);
        mClusterIconGenerator.setContentView(clusterView);

        ViewGroup unclusterView = (ViewGroup) layoutInflater.inflate(R.layout.view_clustering, null);
        tvUnClustered = (TextView) unclusterView.findViewById(R.id.tvMarker);
        ivUnClustered = (ImageView) unclusterView.findViewById(R.id.ivDirection);
        mIconGenerator.setContentView(unclusterView);
    }

    @Override
    protected void onBeforeClusterItemRendered(Station item, MarkerOptions markerOptions) {
        // Offline stations and a "--" index show "--". A decimal index is shown to one place, so
        // "42.37" becomes "42.4", while "42" is shown as is. String.format uses the default
        // locale, so the separator can be a comma.
        tvUnClustered.setText(!item.isOnline() ? "--" : item.getIndex().equals("--") ? "--" : item.getIndex()
                .contains(".") ? String.format("%.1f", Double.parseDouble(item.getIndex())) : item.getIndex()
        );
        ivUnClustered.setImageResource(getValueEquivalent(item));
        // A wind direction of -1 or less means none is available, so the shared icon view is set
        // upright; otherwise it is rotated by 134 minus the direction, which lines up the
        // drawable's built-in angle.
        ivUnClustered.setRotation(item.getWindDirection() > -1 ? 134 - item.getWindDirection() : 0);
        // setTextValue resets the size to 11, so the 13 on the next line must come after it to
        // take effect.
        setTextValue(item, tvUnClustered);
        tvUnClustered.setTextSize(13);
        // These are the layout params of the shared view, in pixels; the cluster view is sized 95
        // in the same way.
        ivUnClustered.getLayoutParams().width = 80;
        ivUnClustered.getLayoutParams().height = 80;
        // makeIcon measures and draws the view as it stands now, so all changes above must happen
        // first.
        Bitmap icon = mIconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Station> cluster, MarkerOptions markerOptions) {
        //Show only the Station with maximum Index
        Station highestIndexedStation = null;
        // The first item starts as the pick. A later item replaces it only when both are online,
        // the item's index is not "--" and it is larger, with a "--" pick counted as 0. For online
        // stations 40, "--" and 120, the pick goes 40, stays 40, then becomes 120.
        for (Station item : cluster.getItems()) {
            if (highestIndexedStation == null) {
                highestIndexedStation = item;
            }
            if (highestIndexedStation != null && !item.getIndex().equals("--") && item.isOnline() && highestIndexedStation.isOnline() && Float.parseFloat(item.getIndex()) > Float.parseFloat(highestIndexedStation.getIndex().equals("--") ? "0" : highestIndexedStation.getIndex())) {
                highestIndexedStation = item;
            }
        }
        if (highestIndexedStation != null) {
            tvClustered.setTextSize(15);
            ivClustered.getLayoutParams().width = 95;
            ivClustered.getLayoutParams().height = 95;
            tvClustered.setText(!highestIndexedStation.isOnline() ? "--" : highestIndexedStation.getIndex().equals("--") ? "--" : highestIndexedStation.getIndex()
                    .contains(".") ? String.format("%.1f", Double.parseDouble(highestIndexedStation.getIndex().equals("--") ? "0" : highestIndexedStation.getIndex())) : highestIndexedStation.getIndex()
            );
            ivClustered.setImageResource(getValueEquivalent(highestIndexedStation));
            setTextValue(highestIndexedStation, tvClustered);
            int windDirection = highestIndexedStation.getWindDirection();
            ivClustered.setRotation(windDirection > -1 ? 134 - windDirection : 0);

            // The cluster's item count is passed as the generator's text when the bitmap is made.
            final Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        }
    }

    /**
     * Text is black only for an online station with an index from 51 to 100, so that 75 gets
     * black. Everything else, including a "--" or unparsable index, gets white at size 11.
     */
    private void setTextValue(Station station, TextView tvMarker) {
        try {
            if (station.getIndex().equals("--")) {
                tvMarker.setTextColor(ContextCompat.getColor(context, R.color.white));
                tvMarker.setTextSize(11);
            } else {
                float index = Float.parseFloat(station.getIndex());
                int color = !station.isOnline() ? R.color.white : (index >= 51 && index <= 100) ? R.color.black : R.color.white;
                tvMarker.setTextColor(ContextCompat.getColor(context, color));
                tvMarker.setTextSize(11);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tvMarker.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvMarker.setTextSize(11);
        }
    }

    /**
     * Returns the pin drawable. A "--" index picks the online or offline pin, and any offline
     * station gets the offline pin. Otherwise the bands have inclusive upper bounds, so 150 is
     * orange and 150.1 is red. Anything above 300 is maroon. A negative or unparsable index falls
     * through to gray.
     */
    private int getValueEquivalent(Station station) {
        try {
            if (station.getIndex().equals("--")) {
                return station.isOnline() ? R.drawable.pin_station_online : R.drawable.pin_station_offline;
            }
            if (!station.isOnline()) {
                return R.drawable.pin_station_offline;
            }
            float index = Float.parseFloat(station.getIndex());
            int windDirection = station.getWindDirection();
            if (index >= 0 && index <= 50) {
                // A present wind direction selects the "_direction" drawable, which is rotated to
                // it; a missing one (below 0) the plain pin.
                return windDirection < 0 ? R.drawable.pin_green : R.drawable.pin_green_direction;
            } else if (index > 50 && index <= 100) {
                return windDirection < 0 ? R.drawable.pin_yellow : R.drawable.pin_yellow_direction;
            } else if (index > 100 && index <= 150) {
                return windDirection < 0 ? R.drawable.pin_orange : R.drawable.pin_orange_direction;
            } else if (index > 150 && index <= 200) {
                return windDirection < 0 ? R.drawable.pin_red : R.drawable.pin_red_direction;
            } else if (index > 200 && index <= 300) {
                return windDirection < 0 ? R.drawable.pin_purple_new : R.drawable.pin_purple_direction_new;
            } else if ((index > 300 && index <= 500) || index > 500) {
                return windDirection < 0 ? R.drawable.pin_maroon_new : R.drawable.pin_maroon_direction_new;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return R.drawable.pin_gray;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Any group of two or more stations is drawn as a cluster, in place of the library's
        // larger default threshold.
        return cluster.getSize() > 1;
    }
}
