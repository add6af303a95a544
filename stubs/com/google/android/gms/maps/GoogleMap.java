/*
 * Stand-in for Google Play services' GoogleMap, which needs the Google Play services app and cannot
 * be had here. It draws nothing but the shown info window: it keeps its markers, circles and camera
 * in memory. A tap on its MapView within 24 dp of a marker clicks that marker. The info window's
 * view (from the adapter) is shown above its marker, but like the real snapshot it takes no
 * touches. With my location enabled, fixes come from
 * android.location.LocationManager's best enabled provider while the MapView is resumed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private int mNextMarkerId;
    private Marker mInfoWindowMarker;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private boolean mMyLocationEnabled;
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = 2;

    private final LocationListener mMyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mOnMyLocationChangeListener != null) {
                mOnMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        if (enabled) {
            startMyLocation();
        } else {
            stopMyLocation();
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    /**
     * The camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) {
            mCameraZoom = update.mZoom;
        }
        mMapView.requestLayout();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(mCameraTarget, mCameraZoom, mMapView.getWidth(), mMapView.getHeight(),
                mMapView.getResources().getDisplayMetrics().density);
    }

    /** For Marker.remove. */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        mMarkers.remove(marker);
    }

    /**
     * For Marker.showInfoWindow: one info window is shown at a time. Its view comes from the
     * adapter's getInfoWindow, or else its getInfoContents; the window counts as shown once its view is built.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        mInfoWindowMarker = marker;
        mMapView.setInfoWindow(view);
    }

    /** For Marker.hideInfoWindow. */
    public void hideInfoWindow(Marker marker) {
        if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
            mMapView.setInfoWindow(null);
        }
    }

    /** Where the shown info window's marker is on the map view, or null when none is shown. */
    Point infoWindowAnchor() {
        return mInfoWindowMarker == null ? null : getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
    }

    /** For Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return mInfoWindowMarker == marker;
    }

    /**
     * A tap on the map view: the topmost marker within 24 dp is clicked. Unless the click listener
     * consumes it, the camera moves to the marker and its info window is shown. A tap beside every
     * marker hides the info window.
     */
    void onTap(float x, float y) {
        if (mMapView.infoWindowContains(x, y)) {
            return;
        }
        Projection projection = getProjection();
        float reach = 24 * mMapView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) <= reach && Math.abs(point.y - y) <= reach) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    mCameraTarget = marker.getPosition();
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mInfoWindowMarker != null) {
            hideInfoWindow(mInfoWindowMarker);
        }
    }

    void startMyLocation() {
        if (!mMyLocationEnabled) {
            return;
        }
        stopMyLocation();
        LocationManager locationManager = (LocationManager) mMapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, 1000, 0, mMyLocationListener, Looper.getMainLooper());
        }
    }

    void stopMyLocation() {
        LocationManager locationManager = (LocationManager) mMapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mMyLocationListener);
    }
}
