/*
 * Stand-in for Google Play services' FusedLocationProviderApi, which needs the Google Play services
 * app and cannot be had here. Updates come from android.location.LocationManager's best enabled
 * provider for the request's priority, on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps each listener in a LocationManager listener and keeps the pair in a map so that removal
 * can find it; unlike Play services, which throws IllegalStateException when the client is not
 * connected, this stub never checks the client's connection.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        if (request.mPriority == LocationRequest.PRIORITY_LOW_POWER) {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener managerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, managerListener);
        locationManager.requestLocationUpdates(provider, request.mInterval, 0, managerListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener managerListener = mListeners.remove(listener);
        if (managerListener != null) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(managerListener);
        }
    }
}
