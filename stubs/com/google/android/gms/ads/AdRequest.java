/*
 * Stand-in for Google Play services' AdRequest, which needs the Google Play services app and cannot
 * be had here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
