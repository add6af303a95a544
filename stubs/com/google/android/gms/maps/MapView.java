/*
 * Stand-in for Google Play services' MapView, which needs the Google Play services app and cannot be
 * had here. An empty frame holding one GoogleMap (see there); taps on it go to the map's markers.
 * The info window shown is laid out centred above its marker (40 dp, about a marker's height).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);

    private View mInfoWindow;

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

    /** The info window's view, or null to hide it. */
    void setInfoWindow(View view) {
        if (mInfoWindow != null && mInfoWindow != view) {
            removeView(mInfoWindow);
        }
        if (view != null && view.getParent() == null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        mInfoWindow = view;
        requestLayout();
    }

    boolean infoWindowContains(float x, float y) {
        return mInfoWindow != null && x >= mInfoWindow.getLeft() && x < mInfoWindow.getRight()
                && y >= mInfoWindow.getTop() && y < mInfoWindow.getBottom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point anchor = mMap.infoWindowAnchor();
        if (mInfoWindow != null && anchor != null) {
            int width = mInfoWindow.getMeasuredWidth();
            int height = mInfoWindow.getMeasuredHeight();
            int x = anchor.x - width / 2;
            int y = anchor.y - Math.round(40 * getResources().getDisplayMetrics().density) - height;
            mInfoWindow.layout(x, y, x + width, y + height);
        }
    }

    /** Like the real map, the map takes every touch; the info window is no live view there. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mMap.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
