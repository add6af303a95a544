package io.teldezo.android.utils.listview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * AbstActiveViewHolder is the holder to use when setting the content must also
 * return whether the item is okay or not (to set the item enable to true or false).
 */
public abstract class AbstActiveViewHolder<TContent> extends AbstViewHolder<TContent> {
    /**
     * These fields shadow the private ones in AbstViewHolder, so every override below reads and
     * writes these copies, not the superclass ones.
     */
    private View mRootView;
    private ViewHelper mViewHelper; // Manage the subviews from the rooview

    @Override
    public void setRootView(View view) {
        mRootView = view;
        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        } else {
            mViewHelper.setRootView(view);
        }
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public ViewHelper getViewHelper() {
        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        }
        return mViewHelper;
    }

    @Override
    public ViewWrapper get(int id) {
        return getViewHelper().get(id);
    }

    @Override
    public View findViewById(int id) {
        return getViewHelper().findViewById(id);
    }

    @Override
    public Context getContext() {
        return mRootView != null ? mRootView.getContext() : null;
    }

    /**
     * Binds the item and returns whether it should be enabled. FastListAdapter stores the result
     * per position and reports it from isEnabled.
     */
    public abstract boolean setContentAndResult(Resources resources, int position, TContent content);

    @Override
    public final void setContent(Resources resources, int position, TContent content) {
        // Final so that subclasses implement setContentAndResult instead
        setContentAndResult(resources, position, content);
    }

}
