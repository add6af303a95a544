package io.teldezo.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.teldezo.android.TeldeZoApplication;

import java.util.Timer;

/**
 * Receives fused-provider location updates through Google Play services and forwards each location
 * to the registered callback.
 */
public class GeolocationListener implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "MyLocationListener";

    /**
     * The unique MyLocationListener for the entire application
     */
    private static GeolocationListener mLocationListener;

    /**
     * Flag to know if sleep mode is activated
     */
    private boolean mIsSleepModeActivated = false;

    /** Google Client used to manage the geolocation to the Google Play Services */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Flag to know if the location information are set in debug
     */
    private boolean mInsertDebugLocationLogSet = false;

    /**
     * The timer object
     * */
    private Timer mCheckLocationOnTimer;

    /**
     * The listener defined by the current class and used to send latitude and longitude to the main activity
     */
    private GeolocationListenerCallback mListener;

    /**
     * The context
     */
    private Context mContext;

    /**
     * The device's Latitude and Longitude
     */
    private Location mCurrentLocation;

    /**
     * Flag to know if the listener is set
     */
    private boolean mListenerSet = false;

    /**
     * Location request: updates every 10 minutes with low power priority
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(600000L) // 10 minutes
            .setFastestInterval(600000L) // 10 minutes
            .setPriority(LocationRequest.PRIORITY_LOW_POWER);

    public GeolocationListener() {
    }

    /**
     * To know if the listener is set
     */
    public boolean isListenerSet() {
        return mListenerSet;
    }

    /**
     * Get the library listener instance
     *
     * @return The unique MyLocationListener, created on first call
     */
    public static GeolocationListener getInstance() {
        // Created on the first call. Later calls return the same object, but the public
        // constructor can still create others.
        if (mLocationListener == null) {
            mLocationListener = new GeolocationListener();
        }
        return mLocationListener;
    }

    /**
     * Set the MyLocationListener
     */
    public void setListener(final GeolocationListenerCallback geolocationManager, final Context context) {

        // Each call builds and connects a new client that replaces any previous one. Only
        // removeServiceListener disconnects a client.
        this.mListener = geolocationManager;
        this.mContext = context;

        // Create a GoogleApiClient instance
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connect to the Google Play services
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
        // Set as soon as connection is requested, before onConnected confirms it, so true does not
        // mean updates are flowing.
        this.mListenerSet = true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates start only after a successful connection. A failed or suspended connection does
        // nothing, so no locations arrive until setListener is called again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            updateLocationUpdate(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Nothing should be done
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing should be done
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "location received");
        // The location is assumed non-null.
        Log.d(TAG, "onLocationChanged: lat: " + location.getLatitude() + " lon: " + location.getLongitude());
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    /**
     * These three methods are not part of the Play services LocationListener interface, so the
     * fused provider never calls them.
     */
    public void onProviderDisabled(String provider) {
        if (TeldeZoApplication.DEBUG)
            Log.i("GPS", "GPS onProviderDisabled: " + provider);

    }

    public void onProviderEnabled(String provider) {
        if (TeldeZoApplication.DEBUG)
            Log.i("GPS", "GPS onProviderEnabled: " + provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (TeldeZoApplication.DEBUG)
            Log.i("GPS", "GPS onStatusChanged: " + status);
    }

    /**
     * update LocationUpdate according to the option
     */
    private void updateLocationUpdate(boolean isSetting) {

        if (isSetting) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    /**
     * Stops location updates and set the flag for sleep mode
     */
    public void stopLocationUpdates() {
        // If the client is not connected, nothing is removed and the sleep flag is left unchanged.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mIsSleepModeActivated = true;
        }
    }

    /**
     * Starts location updates if permissions are granted and reset the sleep mode
     */
    public void startLocationUpdates() {
        // A non-null client means setListener has run, so mContext is set. Without fine-location
        // permission, no updates are requested and nothing is reported.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            if (ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Interval and fastest interval are both 600000 ms (10 minutes), so locations
                // requested by other apps are not delivered more often than that.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
                // Reset sleep mode
                mIsSleepModeActivated = false;
            }
    }

    /**
     * Remove the user's current location listener
     * Set mCurrentLocation to null, stop the location updates and disconnect the client
     **/
    public void removeServiceListener() {
        // Remove the callback
        if (mListener != null) {
            mListener = null;
        }
        // Remove current location
        this.mCurrentLocation = null;
        // Unregister listener
        updateLocationUpdate(false);
        // Disconnect the google api client
        if (mGoogleApiClient != null) {
            // Runs after updates are removed, because removing updates needs a connected client.
            mGoogleApiClient.disconnect();
        }
        // To find the listener state
        this.mListenerSet = false;
    }

    /**
     * Geolocation callback to get location update
     */
    public interface GeolocationListenerCallback {

        /**
         * Server callback that provide geolocation
         ***/
        void onLocationChanged(Location location);
    }
}
