package io.teldezo.android.utils;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current (e.g. one dot per page).
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Binds the indicator to the pager and follows its page changes.
     */
    void setViewPager(ViewPager view);

    /**
     * Moves the pager and the indicator to the given page.
     */
    void setCurrentItem(int item);

    /**
     * Redraws the indicator after the pager's page count changed.
     */
    void notifyDataSetChanged();
}
