/*
 * Stand-in for Google Play services' ConnectionResult, which needs the Google Play services app and
 * cannot be had here.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
