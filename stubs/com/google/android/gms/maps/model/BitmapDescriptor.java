/*
 * Stand-in for Google Play services' BitmapDescriptor, which needs the Google Play services app and
 * cannot be had here. It names the drawable resource of a marker's icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
