/*
 * The view adds itself as the pager's page-change listener in setViewPager. onPageSelected and
 * setCurrentItem update mCurrentPage and redraw. The page count is read from the adapter again on
 * every measure and draw, so notifyDataSetChanged only has to request both. setViewPager must run
 * before setCurrentItem, which uses mViewPager directly.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import io.teldezo.android.R;
import io.teldezo.android.utils.PageIndicator;

/**
 * Draws one circle per page of a ViewPager, filled for the current page and outlined for the
 * others.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels converted to screen pixels; the size and spacing of the
     * circles are derived from it.
     */
    private final float mRadius;

    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(color);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(color);
    }

    /**
     * Returns 0 while no pager or adapter is bound, so onMeasure reserves only the padding plus
     * one pixel and onDraw returns early.
     */
    private int getCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaches from a previously bound pager so its page changes no longer move the dots.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // Layout is requested because the new pager's page count can change the measured width.
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The circles are 3 radii apart from centre to centre.
        int count = getCount();
        // Example: 3 pages with mRadius 8 (density 2) and no padding give 3*16 + 2*8 + 1 = 65
        // pixels wide and 16 + 1 = 17 high; the +1 guards against the float-to-int truncation
        // cutting off an edge.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = 3 * mRadius;
        float totalWidth = (count - 1) * spacing;
        // left is the centre x of the first circle. The centres span (count-1)*spacing and are
        // centred in the padded width, e.g. width 65, spacing 24, 3 pages: (65 - 48) / 2 = 8.5.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // When mCurrentPage lies outside 0..count-1, every circle is drawn outlined.
            canvas.drawCircle(left + i * spacing, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }
}
