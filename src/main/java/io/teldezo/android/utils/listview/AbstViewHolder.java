/*
 * Holds one list row's root view and a lazily built ViewHelper that finds and caches subviews by
 * id, while subclasses fill the row in setContent. FastListAdapter creates one holder per newly
 * inflated row and calls setRootView and setRootLayoutInflate once on it. Before each content
 * update it also refreshes the list size through setSizeList.
 */
package io.teldezo.android.utils.listview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public abstract class AbstViewHolder<TContent> {
    private View mRootView;
    private ViewHelper mViewHelper; // Manage the subviews from the rooview
    private int mSizeList;
    private int mRootLayoutInflate;


    public void setRootView(View view) {
        mRootView = view;
        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        } else {
            // Keeps the same helper, which drops its cached subviews only when the new root
            // differs.
            mViewHelper.setRootView(view);
        }
    }

    protected View getRootView() {
        return mRootView;
    }

    protected ViewHelper getViewHelper() {
        // If setRootView was never called, the helper is built with a null root.
        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        }
        return mViewHelper;
    }

    protected ViewWrapper get(int id) {
        return getViewHelper().get(id);
    }

    protected View findViewById(int id) {
        return getViewHelper().findViewById(id);
    }

    protected Context getContext() {
        return mRootView != null ? mRootView.getContext() : null;
    }


    public abstract  void setContent(Resources resources, int position, TContent content);

    protected int getSizeList() {
        return mSizeList;
    }

    void setSizeList(int size) {
        mSizeList = size;
    }

    /**
     * To get the id of the root layout inflate at the beginning of the list view creation.
     */
    public int getRootLayoutInflate() {
        return mRootLayoutInflate;
    }

    void setRootLayoutInflate(int rootLayoutInflate) {
        this.mRootLayoutInflate = rootLayoutInflate;
    }
}
