/*
 * Stand-in for Google Play services' GoogleApiAvailability, which needs the Google Play services app
 * and cannot be had here. The stand-ins are always there, so the answer is always SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error is ever reported, so there is none to resolve.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * No error is ever reported, so there is no dialog to show.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
