/*
 * Stand-in for the Google Play services screens that Google sign-in and the place picker open,
 * which need the Google Play services app and cannot be had here. It has nothing to offer, so it
 * finishes at once with RESULT_CANCELED; a test answers the request with a result Intent whose
 * extras the stand-ins read (GoogleSignInApi.EXTRA_*, PlaceAutocomplete.EXTRA_*).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;

public class ServicesUnavailableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
