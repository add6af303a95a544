/*
 * Stand-in for Google Play services' Projection, which needs the Google Play services app and cannot
 * be had here. Web Mercator: at zoom z the world is 256 * 2^z dp wide, and the camera target sits
 * at the middle of the map view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double mTargetX;
    private final double mTargetY;
    private final double mWorldSize;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        mTargetX = x(target.longitude);
        mTargetY = y(target.latitude);
        mWorldSize = 256 * density * Math.pow(2, zoom);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location.longitude) - mTargetX) * mWorldSize + mWidth / 2.0),
                (int) Math.round((y(location.latitude) - mTargetY) * mWorldSize + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mTargetX + (point.x - mWidth / 2.0) / mWorldSize;
        double y = mTargetY + (point.y - mHeight / 2.0) / mWorldSize;
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), x * 360 - 180);
    }

    /** Longitude to 0..1 across the world. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to 0..1 down the world. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
