/*
 * Wraps a from/to pair of editable star groups, plus name and separator views, for one hobby level
 * range. Each constructor inflates the layout into this view and looks up the children.
 * setHobbyLevel stores the range and the name and passes each bound to its own star group.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.teldezo.android.R;

public class FilterBoxStarView extends RelativeLayout {
    /**
     * Context
     */
    private Context mContext;
    /**
     * Resource
     */
    private StarViewEdit mFromStarView;
    private StarViewEdit mToStarView;
    private TextView mNameTextView;
    private TextView mBetweenSignTextView;

    /**
     * Data
     */
    private int mHobbyLevelFrom;
    private int mHobbyLevelTo;

    private String mHobbyName;

    private LinearLayout mRootView;

    public FilterBoxStarView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FilterBoxStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public FilterBoxStarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {

        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // All three constructors call this, so the child references are set before setHobbyLevel
        // can run.
        final View view = layoutInflater.inflate(R.layout.view_stars_edit, this, true);

        mRootView = (LinearLayout)view.findViewById(R.id.item_filter_box_star_root);

        mFromStarView = (StarViewEdit)view.findViewById(R.id.view_filter_box_stars_from);
        mToStarView = (StarViewEdit)view.findViewById(R.id.view_filter_box_stars_to);
        mNameTextView = (TextView)view.findViewById(R.id.view_filter_box_name);
        mBetweenSignTextView = (TextView)view.findViewById(R.id.view_filter_box_stars_to_sign);

    }


    /**
     * A null name is stored as an empty string. The from and to levels go unchanged to the two
     * StarViewEdit children: for a range of 2 to 5, the first shows level 2 and the second level
     * 5, following StarViewEdit's tinting by level.
     */
    public void setHobbyLevel(int hobbyLevelFrom, int hobbyLevelTo, String hobbyName) {

        mHobbyLevelFrom = hobbyLevelFrom;
        mHobbyLevelTo = hobbyLevelTo;
        mHobbyName = hobbyName;
        if (mHobbyName==null)
            mHobbyName = "";

        this.getResources().getColor(R.color.colorPrimary);
        mFromStarView.setHobbyLevel(mHobbyLevelFrom);
        mToStarView.setHobbyLevel(mHobbyLevelTo);

    }



}
