// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
// The camera moves at once; idle, loaded and ready callbacks come through the main looper.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    final List<Marker> markers = new ArrayList<>();
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean loaded;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    int getBackgroundColor() {
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
                return Color.rgb(46, 74, 46);
            case MAP_TYPE_HYBRID:
                return Color.rgb(84, 110, 84);
            case MAP_TYPE_TERRAIN:
                return Color.rgb(214, 228, 190);
            case MAP_TYPE_NONE:
                return Color.WHITE;
            default:
                return Color.rgb(242, 239, 233);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the camera, then reports it idle. Bounds are fitted inside the view less the padding
     * on each side.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
        } else {
            double west = Projection.worldX(update.bounds.southwest.longitude), east = Projection.worldX(update.bounds.northeast.longitude);
            double north = Projection.worldY(update.bounds.northeast.latitude), south = Projection.worldY(update.bounds.southwest.latitude);
            target = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            // A view that has not been laid out yet still gets a size of at least 1 pixel here, so
            // the fit goes ahead; Google Maps instead throws IllegalStateException when bounds
            // with padding are used before the map view has a size.
            double width = Math.max(1, view.getWidth() - 2 * update.padding);
            double height = Math.max(1, view.getHeight() - 2 * update.padding);
            double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale / (256 * view.getResources().getDisplayMetrics().density)) / Math.log(2)));
        }
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            postLoaded(callback);
        }
    }

    /** Called by MapView once it has a size. */
    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            if (onMapLoadedCallback != null) {
                postLoaded(onMapLoadedCallback);
            }
        }
    }

    private void postLoaded(final OnMapLoadedCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Kept, though the stand-in shows no info windows to click. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    boolean clickMarker(Marker marker) {
        // When no listener is set or it returns false, nothing more happens here, unlike Google
        // Maps, which then centres the camera on the marker and opens its info window.
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
