/*
 * Stand-in for Google Play services' CameraUpdate, which needs the Google Play services app and
 * cannot be had here. A new camera target, and a new zoom unless it is NaN.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
