/*
 * Stand-in for Google Play services' OnMapReadyCallback, which needs the Google Play services app
 * and cannot be had here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
