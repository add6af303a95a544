/*
 * Stand-in for Google Play services' PlaceAutocomplete, which needs the Google Play services app and
 * cannot be had here. The picker Intent opens ServicesUnavailableActivity; the place is read from
 * the extras of the Intent that comes back (EXTRA_LATITUDE and EXTRA_LONGITUDE as doubles), an
 * error from EXTRA_STATUS_MESSAGE.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.ServicesUnavailableActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    /**
     * The place from the picker's result, or null when it holds none.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    /**
     * An error with the result's message, or a canceled status when the result holds none.
     */
    public static Status getStatus(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_STATUS_MESSAGE)) {
            return Status.RESULT_CANCELED;
        }
        // 13 is the common status code for an error
        return new Status(13, intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    /**
     * The stand-in has one screen for every mode.
     */
    public static class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, ServicesUnavailableActivity.class);
        }
    }
}
