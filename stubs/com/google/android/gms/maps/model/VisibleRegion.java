// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * The real class also has four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
