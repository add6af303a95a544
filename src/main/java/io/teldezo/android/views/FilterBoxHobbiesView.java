/*
 * Shows a filter summary box that lists the chosen hobby filters, each as a name with a from/to
 * star range, or shows a single label when every hobby is accepted. setActivity stores the click
 * listener and reads the row spacing. setHobbies rebuilds the whole list from the given hobbies on
 * each call. Taps on the edit label or anywhere on the box go to the same listener callback.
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
import io.teldezo.android.activities.AbstractActivity;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class FilterBoxHobbiesView extends RelativeLayout {
    /**
     * Context
     */
    private Context mContext;


    /**
     * Resource
     */
    private LinearLayout mRootContentView;

    /**
     * Data
     */
    private List<Hobby> mHobbies;
    private TextView mEditHobbiesView;

    private TextView mAllHobbiesView;

    /** Current Activity which use this view. */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    /**
     * Receives every tap on the box; while it is null, taps are ignored.
     */
    private FilterBoxHobbiesListener mListener;

    /**
     * Bottom margin in pixels placed under every row but the last. It stays 0 until setActivity
     * runs, so rows built before that have no spacing.
     */
    private int mMarginBottomItem;

    public interface FilterBoxHobbiesListener {
        public void onFilterBoxHobbiesEditClicked();
    }

    public void setActivity(final AbstractActivity currentActivity, final FilterBoxHobbiesListener listener) {
        mListener = listener;
        mCurrentActivityWeak = new WeakReference<AbstractActivity>(currentActivity);
        mMarginBottomItem = (int) currentActivity.getApplicationContext().getResources().getDimension(R.dimen.filter_box_hobbies_item_margin_bottom);
    }


    public FilterBoxHobbiesView(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public FilterBoxHobbiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public FilterBoxHobbiesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init();
    }

    private void init() {

        // The layout is inflated directly into this view, so the children looked up below belong
        // to this instance's own hierarchy.
        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        final View view = layoutInflater.inflate(R.layout.view_filter_box_hobbies, this, true);

        mRootContentView = (LinearLayout)view.findViewById(R.id.item_filter_box_hobbies_content_root);

        mEditHobbiesView = (TextView) view.findViewById(R.id.item_filter_box_edit);

        mAllHobbiesView = (TextView) view.findViewById(R.id.item_filter_box_all_hobbies_selected_default);


        mEditHobbiesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener!=null)
                    mListener.onFilterBoxHobbiesEditClicked();
            }
        });


        // The whole box is clickable as well, so a tap outside the edit label still reaches the
        // same edit callback.
        this.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener!=null)
                    mListener.onFilterBoxHobbiesEditClicked();
            }
        });


    }

    /**
     * Clears all previous rows first, so repeated calls replace the list rather than append to it.
     * A null or empty list, or isAllHobbiesSelected set to true, shows only the all-hobbies label.
     * Otherwise that label is hidden and one row is added for each hobby that is non-null and has
     * a non-empty name.
     */
    public void setHobbies(final List<Hobby> hobbies , final boolean isAllHobbiesSelected) {

        mHobbies = hobbies;

            if (mRootContentView != null) {
                mRootContentView.removeAllViews();
            }

            if (mHobbies != null && !hobbies.isEmpty() && !isAllHobbiesSelected) {

                mAllHobbiesView.setVisibility(View.GONE);

                final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Counts the rows that will actually be added, so the loop below can tell which
                // one is last.
                int shownCount = 0;
                for (final Hobby h : mHobbies) {
                    if (h != null && !StringUtils.isEmpty(h.getHobbyName()))
                        shownCount++;
                }

                int hobbyCounts = 0;
                for (final Hobby hobby : mHobbies) {
                    if (hobby != null && !StringUtils.isEmpty(hobby.getHobbyName())) {


                        // Rows other than the last get full width, wrapped height and the bottom
                        // margin as spacing.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,0,0,mMarginBottomItem);


                        // Inflated without a parent, so the row has no layout params until they
                        // are set below or addView supplies the container's defaults.
                        final View view = layoutInflater.inflate(R.layout.view_filter_box_star_item, null);

                        final TextView hobbyTextView = (TextView) view.findViewById(R.id.view_filter_box_name);
                        final StarViewEdit starViewFrom = (StarViewEdit) view.findViewById(R.id.view_filter_box_stars_from);
                        final StarViewEdit starViewTo = (StarViewEdit) view.findViewById(R.id.view_filter_box_stars_to);
                        final TextView seperatorTv = (TextView) view.findViewById(R.id.view_filter_box_stars_to_sign);
                        final View seperatorBottom = view.findViewById(R.id.view_filter_box_stars_sep_buttom);

                        String name = hobby.getHobbyName();
                        if (StringUtils.isEmpty(name))
                            name = "";

                        hobbyTextView.setText(name);

                        // Equal bounds show one star group. For a hobby at level 3 to 3, the
                        // separator sign and the to-stars are hidden; a range of 2 to 4 shows both
                        // groups, at levels 2 and 4.
                        if (hobby.getHobbyLevel()==hobby.getHobbyLevelTo()) {
                            seperatorTv.setVisibility(View.GONE);
                            starViewTo.setVisibility(View.GONE);
                            starViewFrom.setHobbyLevel(hobby.getHobbyLevel());
                        } else {
                            starViewFrom.setHobbyLevel(hobby.getHobbyLevel());
                            starViewTo.setHobbyLevel(hobby.getHobbyLevelTo());
                        }

                        if (mRootContentView != null) {
                            // This is compared against the number of shown rows, skipped entries
                            // excluded. With 3 entries where the 3rd is null, row 0 keeps the
                            // margin and bottom separator, and row 1 loses them.
                            if (hobbyCounts!=shownCount-1) {
                                view.setLayoutParams(params);
                            }  else {
                                seperatorBottom.setVisibility(View.GONE);
                            }

                            mRootContentView.addView(view);
                        }
                        // Advanced only inside the filter, so it numbers the added rows from 0 to
                        // shownCount-1.
                        hobbyCounts++;
                    }
                }
            } else {
                // Covers null or empty input as well as the all-selected flag. The rows were
                // already cleared above, so this label is all that remains.
                mAllHobbiesView.setVisibility(View.VISIBLE);
            }


    }




}
