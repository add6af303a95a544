/*
 * Stand-in for Google Play services' LocationRequest, which needs the Google Play services app and
 * cannot be had here.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    long mInterval = 3600000L;
    int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * LocationManager, which the stand-in hands on to, has no fastest interval: the value is not used.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
