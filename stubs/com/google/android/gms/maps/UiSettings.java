// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
// The stand-in map has no gestures or on-map controls, so these settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
