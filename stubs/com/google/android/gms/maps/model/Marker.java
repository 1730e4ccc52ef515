// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
// A marker draws its icon with the bottom centre on its point; a marker without an icon is a dot.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import java.util.Collection;

public final class Marker {
    private static final int DOT_SIZE = 24;

    private final Collection<Marker> owner;
    private final View view;
    private final BitmapDescriptor icon;
    private LatLng position;

    public Marker(MarkerOptions options, Collection<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.icon = options.getIcon();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /** The stand-in map shows no info windows. */
    public void hideInfoWindow() {
    }

    public RectF getBounds(Point point) {
        int width = icon == null ? DOT_SIZE : icon.bitmap.getWidth();
        int height = icon == null ? DOT_SIZE : icon.bitmap.getHeight();
        return new RectF(point.x - width / 2f, point.y - height, point.x + width / 2f, point.y);
    }

    public void draw(Canvas canvas, Point point, Paint paint) {
        RectF bounds = getBounds(point);
        if (icon == null) {
            paint.setColor(Color.RED);
            canvas.drawOval(bounds, paint);
        } else {
            canvas.drawBitmap(icon.bitmap, bounds.left, bounds.top, paint);
        }
    }
}
