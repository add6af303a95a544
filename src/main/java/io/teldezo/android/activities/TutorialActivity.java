/*
 * Shows a five-page tutorial in a ViewPager with a zoom-out page transition, a circle page
 * indicator and two tinted arrow buttons. The arrows step the pager one page back or forward and
 * wrap around at either end, and the adapter maps each position from 0 to 4 to its own tutorial
 * fragment class.
 */
package io.teldezo.android.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import io.teldezo.android.R;
import io.teldezo.android.animations.ZoomOutPageTransformer;
import io.teldezo.android.fragments.tutorial.FifthTutorialFragment;
import io.teldezo.android.fragments.tutorial.FirstTutorialFragment;
import io.teldezo.android.fragments.tutorial.FourthTutorialFragment;
import io.teldezo.android.fragments.tutorial.SecondTutorialFragment;
import io.teldezo.android.fragments.tutorial.ThirdTutorialFragment;
import io.teldezo.android.utils.PageIndicator;
import io.teldezo.android.views.CirclePageIndicator;

public class TutorialActivity extends FragmentActivity {
    private ViewPager mPager;

    private TestFragmentAdapter mAdapter;

    private ImageView mTutorialArrowLeft;
    private ImageView mTutorialArrowRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        getIntent();

        mAdapter = new TestFragmentAdapter(getSupportFragmentManager());


        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.setAdapter(mAdapter);
        // The same dark primary color tints both arrows; MULTIPLY multiplies each pixel of the
        // arrow image by this color.
        int colorInfo = ContextCompat.getColor(getApplicationContext(),
                R.color.colorPrimaryDark);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

        mTutorialArrowLeft = (ImageView)findViewById(R.id.arrow_left_tutorial);
        mTutorialArrowRight = (ImageView)findViewById(R.id.arrow_right_tutorial);

        mTutorialArrowLeft.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
        mTutorialArrowRight.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);

        mTutorialArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps left: page 0 jumps to the last page, 4, otherwise it steps back one, e.g.
                // 3 becomes 2. The 4 must stay equal to the adapter's count of 5 minus one.
                int nextPosition = mPager.getCurrentItem();
                if (nextPosition == 0) {
                    nextPosition = 4;
                } else {
                    nextPosition--;
                }
                mPager.setCurrentItem(nextPosition);
            }

        });

        mTutorialArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps right: page 4 returns to 0, otherwise it steps forward one, e.g. 2 becomes
                // 3.
                int nextPosition = mPager.getCurrentItem();
                if (nextPosition == 4) {
                    nextPosition = 0;
                } else {
                    nextPosition++;
                }
                mPager.setCurrentItem(nextPosition);
            }

        });

        mIndicator.setViewPager(mPager);
        // A tap on the indicator runs the pager's own click listener through callOnClick; it does
        // not change the page.
        final View indicator = (View) mIndicator;
        if (indicator != null) {
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.callOnClick();
                }
            });
        }
    }

    /**
     * Declared as the PageIndicator interface but assigned a CirclePageIndicator in onCreate.
     */
    private PageIndicator mIndicator;

    private class TestFragmentAdapter extends FragmentPagerAdapter {
        /**
         * getCount returns this, and the arrow handlers' wrap points assume it is 5.
         */
        private int mCount = 5;

        public TestFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 3 map to the first four fragments; every other position, including 4,
            // yields FifthTutorialFragment.
            return position == 0 ? new FirstTutorialFragment() : position == 1 ? new SecondTutorialFragment() : position == 2 ? new ThirdTutorialFragment() : position == 3 ? new FourthTutorialFragment() : new FifthTutorialFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets the same fixed title.
            return "haha";
        }

        @Override
        public int getCount() {
            return mCount;
        }
    }
}
