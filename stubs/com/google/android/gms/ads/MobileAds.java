/*
 * Stand-in for Google Play services' MobileAds, which needs the Google Play services app and cannot
 * be had here. No ads are served, so there is nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
