/*
 * Stand-in for Google Play services' InterstitialAd, which needs the Google Play services app and
 * cannot be had here. No ad is ever served, so it is never loaded and there is nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
