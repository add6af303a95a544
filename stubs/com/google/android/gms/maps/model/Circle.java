/*
 * Stand-in for Google Play services' Circle, which needs the Google Play services app and cannot be
 * had here. It keeps its shape in memory; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;
    private final int mStrokeColor;
    private float mStrokeWidth = 10;

    public Circle(CircleOptions options) {
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeColor = options.mStrokeColor;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }
}
