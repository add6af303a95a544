/*
 * Stand-in for Google Play services' BitmapDescriptorFactory, which needs the Google Play services
 * app and cannot be had here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
