/*
 * Stand-in for Google Play services' LatLng, which needs the Google Play services app and cannot be
 * had here.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
