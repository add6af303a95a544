/*
 * Subclasses the support library's FloatingActionButton and adds nothing of its own; each
 * constructor passes its arguments unchanged to the matching superclass constructor.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The app's floating action button, inflated from the layouts.
 */
public class MyFloatingActionButton extends FloatingActionButton {

    public MyFloatingActionButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form.
     */
    public MyFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
