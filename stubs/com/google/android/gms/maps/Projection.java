// Stand-in for the Google Maps API (com.google.android.gms.maps), a map renderer that cannot run here.
// Screen points from the Web Mercator projection of the camera's target and zoom: the world is
// 256 * 2^zoom dp wide, and the target sits at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double centerX, centerY, worldSize;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    /** 0 at 180 degrees west, 1 at 180 degrees east. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the north edge of the map, 1 at the south edge. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centerX) * worldSize + width / 2.0),
                (int) Math.round((worldY(location.latitude) - centerY) * worldSize + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + (point.x - width / 2.0) / worldSize, centerY + (point.y - height / 2.0) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
