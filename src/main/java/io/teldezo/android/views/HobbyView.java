/*
 * Displays a list of hobbies as inflated rows, each with a name, an optional description, a star
 * level and a colored frequency indicator, and opens a detail dialog when a row is tapped.
 * setActivity must run before any row is tapped. It stores the activity the dialog is built on and
 * loads the level and frequency label arrays into static fields that every instance shares. Once
 * the view has a non-zero height, its size is reported to the listener unless the activity is
 * paused.
 */
package io.teldezo.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.activities.AbstractActivity;
import io.teldezo.android.helpers.ViewHelper;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class HobbyView extends RelativeLayout {

    private Context mContext;


    /**
     * Resource
     */
    private LinearLayout mRootView;

    /**
     * Static, so the latest setActivity call on any instance sets the labels that every HobbyView
     * reads. The field is null until that first call.
     */
    public static String[] mHobbyStarArray = null;

    public static String[] mFrequencyArray = null;

    /**
     * Data
     */
    private List<Hobby> mHobbies;

    /** Current Activity which use this view. */
    protected WeakReference<AbstractActivity> mCurrentActivityWeak;

    /**
     * Set only through setActivity; while it is null, size changes are not reported.
     */
    private HobbyViewListener mListener;

    public interface HobbyViewListener {
        /*
         *  Call when the view is created and size is know.
         */
        void onHobbyViewCreated(final int viewWidth, final int viewHeight);

    }

    public void setActivity(final AbstractActivity currentActivity, final HobbyViewListener listener) {
        // From here on, the application context replaces the constructor's context for inflating
        // rows and reading resources and strings.
        mContext = currentActivity.getApplicationContext();
        mListener = listener;
        mCurrentActivityWeak = new WeakReference<AbstractActivity>(currentActivity);
        mHobbyStarArray = mContext.getResources().getStringArray(R.array.hobby_level_array);
        mFrequencyArray = mContext.getResources().getStringArray(R.array.hobby_frequency_array);
    }

    public HobbyView(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public HobbyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public HobbyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init();
    }

    private void init() {

        final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        final View view = layoutInflater.inflate(R.layout.view_hobby, this, true);

        mRootView = (LinearLayout)view.findViewById(R.id.item_hobby_root);

    }

    /**
     * Removes all existing rows on each call, so the list always matches the latest input. Only
     * entries that are non-null and have a non-empty name get a row. A null or empty list leaves
     * the view empty and skips the relayout request.
     */
    public void setHobbies(final List<Hobby> hobbies) {

        mHobbies = hobbies;

        if (mRootView != null) {
            mRootView.removeAllViews();
        }

        if (mHobbies != null && !hobbies.isEmpty()) {



            final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            for (final Hobby hobby:mHobbies) {
                if (hobby!=null&& !StringUtils.isEmpty(hobby.getHobbyName())) {
                    // Inflated without a parent; addView below gives the row the container's
                    // default layout params.
                    final View view = layoutInflater.inflate(R.layout.item_hobby_custom_view, null);

                    final TextView hobbyTextView = (TextView) view.findViewById(R.id.item_hobby_text);
                    final TextView descriptionTextView = (TextView) view.findViewById(R.id.item_hobby_description);
                    final StarView  starView = (StarView) view.findViewById(R.id.item_hobby_starview);
                    final View  freqView = view.findViewById(R.id.item_hobby_frequency);

                    starView.setHobbyLevel(hobby.getHobbyLevel());



                    String hobbyTextVar = hobby.getHobbyName();
                    String hobbyValVar = Integer.toString(hobby.getHobbyLevel());
                    String hobbyDescriptionVar = hobby.getHobbyDescription();


                    if (!StringUtils.isEmpty(hobbyValVar)) {


                    }

                    hobbyTextView.setText(hobbyTextVar);
                    // With an empty description, the text view keeps whatever text the row layout
                    // defines.
                    if (!StringUtils.isEmpty(hobbyDescriptionVar)) {
                        descriptionTextView.setText(hobbyDescriptionVar);
                    }

                    // The row and each of its text and star children get the same handler, so a
                    // tap on any of them opens the detail dialog for this hobby.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail(hobby);
                        }
                    });

                    hobbyTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail(hobby);
                        }
                    });

                    descriptionTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail(hobby);
                        }
                    });


                    starView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail(hobby);
                        }
                    });

                    // Colors the frequency indicator from the hobby's frequency value, using the
                    // application context.
                    ViewHelper.setColorForFrequencyView(freqView, hobby.getHobbyFrequency(), mContext);

                    if (mRootView != null) {
                        mRootView.addView(view);
                    }
                }
            }

            // Asks for a new measure and redraw so the container resizes to fit the rows just
            // added. If the size changes, onSizeChanged runs.
            requestLayout();
            invalidate();
        }

    }

    /**
     * Fires on every size change with a positive height, not only the first, so the listener may
     * be called several times. A zero height, a missing listener or a paused activity skips the
     * call. Reading the activity here depends on setActivity, which is also the only place the
     * listener is set.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        int viewWidth = xNew;
        int viewHeight = yNew;


        if (viewHeight>0 && mListener!=null && !mCurrentActivityWeak.get().isPaused()) {
            mListener.onHobbyViewCreated(viewWidth, viewHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }



    /**
     * Builds an AlertDialog on the stored activity from a dedicated layout and fills it from the
     * hobby. Nothing happens if the activity is gone or the hobby is null. Title and description
     * keep the layout's text when the hobby's values are empty.
     */
    private void showDetail(final Hobby hobby) {
        if (mCurrentActivityWeak.get()!=null && hobby != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mCurrentActivityWeak.get());

            // Get the layout inflater
            final LayoutInflater inflater = mCurrentActivityWeak.get().getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.alertdialog_hobby_detail, null);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            dialogBuilder.setView(dialogView);

            TextView title = (TextView) dialogView.findViewById(R.id.alertdialog_hobby_detail_title);
            StarView starView = (StarView) dialogView.findViewById(R.id.alertdialog_hobby_startview);
            TextView starViewText = (TextView) dialogView.findViewById(R.id.alertdialog_hobby_startview_text);
            View frequency = dialogView.findViewById(R.id.alertdialog_hobby_frequency);
            TextView frequencyText = (TextView) dialogView.findViewById(R.id.alertdialog_hobby_frequency_text);
            TextView description = (TextView) dialogView.findViewById(R.id.alertdialog_hobby_description);

            if (!StringUtils.isEmpty(hobby.getHobbyName()))
                title.setText(hobby.getHobbyName());
            if (!StringUtils.isEmpty(hobby.getHobbyDescription()))
                description.setText(hobby.getHobbyDescription());

            ViewHelper.setColorForFrequencyView(frequency, hobby.getHobbyFrequency(), mCurrentActivityWeak.get().getApplicationContext());
            // Values are 1-based; anything out of range falls back to the first entry
            if (hobby.getHobbyFrequency()>0 && hobby.getHobbyFrequency() <= mFrequencyArray.length) {
                frequencyText.setText(mFrequencyArray[hobby.getHobbyFrequency()-1]);
            } else {
                frequencyText.setText(mFrequencyArray[0]);
            }


            // The level label follows the same 1-based rule as frequency. Level 3 reads
            // mHobbyStarArray[2], while 0 or a level past the array length shows entry 0; the star
            // view still receives the raw level.
            if (hobby.getHobbyLevel()>0 && hobby.getHobbyLevel()<= mHobbyStarArray.length) {
                    starViewText.setText(mHobbyStarArray[hobby.getHobbyLevel() - 1]);
            } else {
                starViewText.setText(mHobbyStarArray[0]);
            }
            starView.setHobbyLevel(hobby.getHobbyLevel());


            // The only button is labeled with the cancel string and has an empty handler. Pressing
            // it just dismisses the dialog, which AlertDialog buttons do by default.
            dialogBuilder.setPositiveButton(mContext.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });



            AlertDialog alertDialog = dialogBuilder.create();

            alertDialog.show();
        }




    }


}
