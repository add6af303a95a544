/*
 * Gives the same star display as StarView, but builds it from the edit star layout with its own
 * image IDs and keeps no activity reference. The constructors inflate the layout into this view
 * and keep the five images. setHobbyLevel clears earlier tints and the border, then tints stars by
 * level.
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

public class StarViewEdit extends RelativeLayout {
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

    public StarViewEdit(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public StarViewEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public StarViewEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Each constructor runs this, so the images exist before setHobbyLevel. This layout uses the
     * profile_star_edit IDs.
     */
    private void init() {

        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        final View view = layoutInflater.inflate(R.layout.view_stars_edit, this, true);

        mRootView = (LinearLayout)view.findViewById(R.id.item_star_root);

        mImageView1 = (ImageView)view.findViewById(R.id.profile_star_edit_1);
        mImageView2 = (ImageView)view.findViewById(R.id.profile_star_edit_2);
        mImageView3 = (ImageView)view.findViewById(R.id.profile_star_edit_3);
        mImageView4 = (ImageView)view.findViewById(R.id.profile_star_edit_4);
        mImageView5 = (ImageView)view.findViewById(R.id.profile_star_edit_5);
    }


    public void setHobbyLevel(int hobbyLevel) {

        // Stars are reset before tinting, so a lower level after a higher one drops the
        // earlier tints.
        mHobbyLevel = hobbyLevel;
        mImageView1.clearColorFilter();
        mImageView2.clearColorFilter();
        mImageView3.clearColorFilter();
        mImageView4.clearColorFilter();
        mImageView5.clearColorFilter();
        mImageView1.setBackgroundResource(0);
        // Read on every call and applied with MULTIPLY, so each tinted star's image colors are
        // scaled by this color.
        int colorInfo = this.getResources().getColor(R.color.colorPrimary);

        // Cases fall through until the break after case 2, tinting from the fifth star backwards.
        // Level 5 tints stars 2 to 5 and level 3 tints stars 4 and 5, so a level n in 2..6 tints
        // n-1 stars.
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
            // Levels outside 2..6, including 0 and 1, tint no star and only set the border
            // drawable as the first star's background. No star is hidden here either.
            default:
                mImageView1.setBackgroundResource(R.drawable.ic_star_border_black);
                mImageView1.setVisibility(View.VISIBLE);
                break;
        }

    }



}
