// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
