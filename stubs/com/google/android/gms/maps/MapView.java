// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
// The view draws a plain background in the map type's colour and each marker's icon at its
// projected point; a tap on a marker goes to the map's marker-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * This and the other lifecycle calls below do nothing here, whereas Google Maps needs them
     * forwarded to create, render and restore the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getBackgroundColor());
        Projection projection = map.getProjection();
        for (Marker marker : new ArrayList<>(map.markers)) {
            marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            List<Marker> markers = new ArrayList<>(map.markers);
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (marker.getBounds(projection.toScreenLocation(marker.getPosition())).contains(event.getX(), event.getY())) {
                    map.clickMarker(marker);
                    break;
                }
            }
        }
        return true;
    }
}
