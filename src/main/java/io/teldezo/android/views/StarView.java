/*
 * Shows a hobby level as five star images and tints a number of them that grows with the level.
 * The constructors inflate the star layout into this view and keep references to the five images.
 * setHobbyLevel resets and then re-tints those images, so it can be called again on the same
 * instance.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.teldezo.android.R;
import io.teldezo.android.activities.AbstractActivity;

import java.lang.ref.WeakReference;

public class StarView extends RelativeLayout {
    /**
     * Context
     */
    private Context mContext;


    /**
     * Resource
     */
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;
    private ImageView mImageView5;

    /**
     * Data
     */
    private int mHobbyLevel;


    private LinearLayout mRootView;

    /** Current Activity which use this view. */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    /**
     * Holds the activity only weakly, so this view does not keep it from being collected.
     */
    public void setActivity(final AbstractActivity currentActivity) {
        mCurrentActivityWeak = new WeakReference<AbstractActivity>(currentActivity);
    }

    public StarView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Each constructor calls this, so the five image references are set before setHobbyLevel runs.
     */
    private void init() {

        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        final View view = layoutInflater.inflate(R.layout.view_stars, this, true);

        mRootView = (LinearLayout)view.findViewById(R.id.item_star_root);

        mImageView1 = (ImageView)view.findViewById(R.id.profile_star_1);
        mImageView2 = (ImageView)view.findViewById(R.id.profile_star_2);
        mImageView3 = (ImageView)view.findViewById(R.id.profile_star_3);
        mImageView4 = (ImageView)view.findViewById(R.id.profile_star_4);
        mImageView5 = (ImageView)view.findViewById(R.id.profile_star_5);
    }


    public void setHobbyLevel(int hobbyLevel) {

        // No star is hidden here. Tints and the border background from an earlier call are
        // cleared first, so a lower level does not keep them.
        mImageView1.clearColorFilter();
        mImageView2.clearColorFilter();
        mImageView3.clearColorFilter();
        mImageView4.clearColorFilter();
        mImageView5.clearColorFilter();
        mImageView1.setBackgroundResource(0);
        mHobbyLevel = hobbyLevel;
        // Read from resources on each call and applied with MULTIPLY, which scales each tinted
        // star image's own colors by this color.
        int colorInfo = this.getResources().getColor(R.color.colorPrimary);

        // The cases fall through until the break after case 2, tinting from the last star
        // backwards. Level 6 tints all five stars, level 4 tints stars 3 to 5, and level 2 tints
        // only star 5, so a level n in 2..6 tints n-1 stars.
        switch (mHobbyLevel) {
            case 6:
                mImageView1.setVisibility(View.VISIBLE);
                mImageView1.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
            case 5:
                mImageView2.setVisibility(View.VISIBLE);
                mImageView2.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
            case 4:
                mImageView3.setVisibility(View.VISIBLE);
                mImageView3.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
            case 3:
                mImageView4.setVisibility(View.VISIBLE);
                mImageView4.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
            case 2:
                mImageView5.setVisibility(View.VISIBLE);
                mImageView5.setColorFilter(colorInfo, PorterDuff.Mode.MULTIPLY);
                break;
            // Any other level, such as 0, 1 or 7, tints no star and instead puts the star-border
            // drawable behind the first star.
            default:
                mImageView1.setBackgroundResource(R.drawable.ic_star_border_black);
                mImageView1.setVisibility(View.VISIBLE);
                break;
        }

    }


}
