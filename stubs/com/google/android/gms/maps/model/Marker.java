/*
 * Stand-in for Google Play services' Marker, which needs the Google Play services app and cannot be
 * had here. It keeps its options in memory; its map keeps the list of markers and which one has its
 * info window shown.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void remove() {
        mMap.removeMarker(this);
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mMap.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.isInfoWindowShown(this);
    }
}
