package io.teldezo.android.views;

import android.view.View;

/**
 * Static access to the alpha and x position of a view.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
