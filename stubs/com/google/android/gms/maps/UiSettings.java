/*
 * Stand-in for Google Play services' UiSettings, which needs the Google Play services app and cannot
 * be had here. The stand-in map draws no controls; the setting is only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
