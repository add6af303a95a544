/*
 * Stand-in for Google Play services' MapsInitializer, which needs the Google Play services app and
 * cannot be had here. The stand-in map needs no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
