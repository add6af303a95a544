/*
 * Stand-in for Google Play services' Place, which needs the Google Play services app and cannot be
 * had here.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
