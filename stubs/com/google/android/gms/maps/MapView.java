/*
 * Stand-in for Google Play services' MapView, which needs the Google Play services app and cannot be
 * had here. An empty frame holding one GoogleMap (see there); taps on it go to the map's markers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The map is made with the view and keeps nothing across instances, so there is nothing to
     * restore.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        mMap.startMyLocation();
    }

    public void onPause() {
        mMap.stopMyLocation();
    }

    public void onDestroy() {
        mMap.stopMyLocation();
    }

    /** The map holds no cache to free. */
    public void onLowMemory() {
    }

    /** The map keeps nothing across instances. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The callback gets the map on the main thread, after the current message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mMap.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
