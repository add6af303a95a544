/*
 * Lets the user edit one criterion of a search Filter at a time and hands the changed Filter back
 * to the hosting activity. newInstance packs the Filter and a mode code into the arguments.
 * onCreate unpacks them and, for the age and distance modes, builds a single-choice value list
 * with the current value pre-checked. onCreateView shows either that list or a column of up to
 * eight check boxes, labelled and checked from the Filter, and two listeners keep box 1 (the all
 * or anything option) and the other boxes consistent. The save view copies the screen state into
 * the Filter through updateFilter and passes it to the listener set in onAttach and cleared in
 * onDetach.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.adapter.CriteriaValueAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.model.intern.CriteriaItem;
import io.teldezo.android.model.ws.results.Filter;
import io.teldezo.android.model.ws.results.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FilterDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FilterDetailFragment
        extends AbstractFragment
        implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "FilterDetailFragment";
    /**
     * Mode codes passed as the criteria argument of newInstance and held in mMode, on which every
     * switch here dispatches. NOMODE makes onCreate pop the back stack; AGE_MIN, AGE_MAX and
     * DISTANCE select the scrolling value list, and any other mode gets the check box column.
     */
    public static final int NOMODE = 0;
    public static final int GENDER = 1;
    public static final int DRINKING = 3;
    public static final int SMOKING = 4;
    public static final int FITNESSLEVEL = 5;
    public static final int REASON = 6;
    public static final int AGE_MIN = 21;
    public static final int AGE_MAX = 23;
    public static final int DISTANCE = 7;
    public static final int PHOTO = 8;
    public static final int LANGUAGE = 9;
    public static final int HOBBY = 10;

    /**
     * Stays 0 (NOMODE) when the arguments lack either key, because onCreate only assigns it inside
     * the key check.
     */
    private int mMode;
    /**
     * Unparceled from the arguments in onCreate; updateFilter changes this same object, and it is
     * what the listener receives.
     */
    private Filter mFilter;
    /**
     * The hosting activity, cast in onAttach and set back to null in onDetach; the save click does
     * nothing while it is null.
     */
    private FilterDetailFragmentListener mListener;
    /**
     * Application context taken in onCreate, used for the age bounds and for the recycler's layout
     * manager.
     */
    private Context mContext;

    private RelativeLayout mRoot;
    private Snackbar mSnackbar;
    private ProgressBar mProgressBar;
    private TextView mOkView;
    /**
     * In every labelled mode box 1 carries the all or anything option and boxes 2 to 8 carry
     * specific values; the listeners and setAllOtherUnchecked only act on boxes that are visible.
     */
    private CheckBox mCheckBox1View;
    private CheckBox mCheckBox2View;
    private CheckBox mCheckBox3View;
    private CheckBox mCheckBox4View;
    private CheckBox mCheckBox5View;
    private CheckBox mCheckBox6View;
    private CheckBox mCheckBox7View;
    private CheckBox mCheckBox8View;

    private RelativeLayout mHobbyTitleLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created in onCreate only for the age and distance modes, so it is null in every check box
     * mode.
     */
    private CriteriaValueAdapter mAdapter;
    /**
     * Index in the adapter list of the checked value: set in onCreate, used to scroll the list,
     * and overwritten with the adapter's selected position when save is pressed.
     */
    private int mRecyclerPosition = 0;

    private ScrollView mScrollView;
    private TextView mTitleView;

    GestureDetectorCompat gestureDetector;

    public FilterDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the filter under bundle.key.filter and the mode under bundle.key.criteria; onCreate
     * needs both keys and otherwise pops the fragment off the back stack. Passing them as
     * arguments lets a re-created fragment read them again.
     */
    public static FilterDetailFragment newInstance(Filter filter,
                                                int criteria) {

        FilterDetailFragment myFragment = new FilterDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable("bundle.key.filter", filter);
        args.putInt("bundle.key.criteria", criteria);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        Bundle args = getArguments();
        // Both keys must be present; if either is missing the else branch closes the fragment
        // instead of reading anything.
        if (args != null
            && args.containsKey("bundle.key.criteria")
            && args.containsKey("bundle.key.filter")) {
            mMode = args.getInt("bundle.key.criteria");
            mFilter = (Filter) args.getParcelable("bundle.key.filter");

            // Age modes build one item per whole year from criteria_min_age to criteria_max_age,
            // the + 1 making the upper bound inclusive; if the resources were 18 and 20 the list
            // would hold 18, 19 and 20.
            if (mMode == AGE_MAX
                || mMode == AGE_MIN) {
                List<CriteriaItem> list = new ArrayList<>();
                boolean mIsCheckedSet = false;

                for (int i = mContext.getResources().getInteger(R.integer.criteria_min_age);
                    i < mContext.getResources().getInteger(R.integer.criteria_max_age) + 1;
                    i++) {
                    CriteriaItem item = new CriteriaItem();
                    item.setValue(i);

                    // AGE_MAX looks for the filter's ageTo and AGE_MIN for its ageFrom. The index
                    // is list.size() taken before the add, which is the item's own position: with
                    // a minimum of 18 and ageFrom 20, the match comes at i = 20 when the list
                    // holds two items, so the position is 2.
                    if (mMode == AGE_MAX) {
                        if (i == mFilter.getAgeTo()) {
                            item.setIsChecked(true);
                            mIsCheckedSet = true;
                            mRecyclerPosition = list.size();
                        }
                    } else if (mMode == AGE_MIN) {
                        if (i == mFilter.getAgeFrom()) {
                            item.setIsChecked(true);
                            mIsCheckedSet = true;
                            mRecyclerPosition = list.size();
                        }
                    }

                    list.add(item);
                }

                // A stored age outside the resource range matches no item, so the first item, the
                // minimum age, is checked instead; this relies on the range holding at least one
                // value.
                if (!mIsCheckedSet) {
                    mRecyclerPosition = 0;
                    list.get(mRecyclerPosition).setIsChecked(true);
                }

                // The adapter receives the list and the starting selection; updateFilter and the
                // save click later read the value and position back from it.
                mAdapter = new CriteriaValueAdapter(list, mRecyclerPosition);
            } else if (mMode == DISTANCE) {
                // Distance offers a fixed ascending list of eleven maxRange values.
                List<CriteriaItem> list = new ArrayList<>();
                list.add(new CriteriaItem(5, false));
                list.add(new CriteriaItem(10, false));
                list.add(new CriteriaItem(15, false));
                list.add(new CriteriaItem(25, false));
                list.add(new CriteriaItem(40, false));
                list.add(new CriteriaItem(60, false));
                list.add(new CriteriaItem(90, false));
                list.add(new CriteriaItem(150, false));
                list.add(new CriteriaItem(250, false));
                list.add(new CriteriaItem(400, false));
                list.add(new CriteriaItem(800, false));

                boolean mIsCheckedSet = false;

                int pos = 0;
                // Stops at the first exact match, so pos is that item's index: a maxRange of 40
                // gives pos 4. A stored value that is not in the list, such as 30, checks nothing
                // here and is handled just below by selecting 5.
                for (CriteriaItem item : list) {
                    if (item.getValue() == mFilter.getMaxRange()) {
                        item.setIsChecked(true);
                        mRecyclerPosition = pos;
                        mIsCheckedSet = true;
                        break;
                    } else {
                        pos++;
                    }
                }

                if (!mIsCheckedSet) {
                    mRecyclerPosition = 0;
                    list.get(mRecyclerPosition).setIsChecked(true);
                }

                mAdapter = new CriteriaValueAdapter(list, mRecyclerPosition);
            }

            // Even when both keys exist, a filter that unparceled to null or a mode of 0 closes
            // the fragment.
            if (mFilter == null || mMode == NOMODE) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed here so the snackbar does not stay on screen after the fragment stops.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * All eight boxes are bound whatever the mode. setCheckBoxesVisibile only ever makes boxes
     * visible, so boxes beyond the mode's count keep the visibility the layout gives them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_filter_detail, container, false);

        mRoot = (RelativeLayout) view.findViewById(R.id.filter_detail_layout_root);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.filter_detail_recyclerview);
        mScrollView = (ScrollView) view.findViewById(R.id.filter_detail_scrollview);

        mTitleView = (TextView) view.findViewById(R.id.filter_detail_header);
        mCheckBox1View = (CheckBox) view.findViewById(R.id.filter_detail_value_1);
        mCheckBox2View = (CheckBox) view.findViewById(R.id.filter_detail_value_2);
        mCheckBox3View = (CheckBox) view.findViewById(R.id.filter_detail_value_3);
        mCheckBox4View = (CheckBox) view.findViewById(R.id.filter_detail_value_4);
        mCheckBox5View = (CheckBox) view.findViewById(R.id.filter_detail_value_5);
        mCheckBox6View = (CheckBox) view.findViewById(R.id.filter_detail_value_6);
        mCheckBox7View = (CheckBox) view.findViewById(R.id.filter_detail_value_7);
        mCheckBox8View = (CheckBox) view.findViewById(R.id.filter_detail_value_8);

        // List modes show the recycler and hide the scroll view of check boxes; the layout manager
        // is set before the adapter and the scroll so the scroll has a manager to act on.
        if (mMode == AGE_MAX
            || mMode == AGE_MIN
            || mMode == DISTANCE) {

            mLayoutManager = new LinearLayoutManager(mContext);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mScrollView.setVisibility(View.GONE);

            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Brings the pre-checked row on screen; for a distance of 40 this is row 4.
            mLayoutManager.scrollToPosition(mRecyclerPosition);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }

        // Each check box mode shows its number of boxes, sets the title and labels, and checks a
        // box when the matching filter field equals 1, so any other stored value shows as
        // unchecked. The age and distance cases only set the title, because their values come from
        // the adapter.
        switch (mMode) {
            case GENDER:
                setCheckBoxesVisibile(3);

                mTitleView.setText(getString(R.string.filter_gender));
                mCheckBox1View.setText(getString(R.string.personal_gender_all));
                mCheckBox1View.setChecked(mFilter.getGenderAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_gender_female));
                mCheckBox2View.setChecked(mFilter.getGenderFemale() == 1);
                mCheckBox3View.setText(getString(R.string.personal_gender_male));
                mCheckBox3View.setChecked(mFilter.getGenderMale() == 1);
                break;
            case AGE_MIN:
                mTitleView.setText(getString(R.string.filter_age_min));
                break;
            case AGE_MAX:
                mTitleView.setText(getString(R.string.filter_age_max));
                break;
            case DRINKING:
                setCheckBoxesVisibile(4);

                mTitleView.setText(getString(R.string.filter_drinking));
                mCheckBox1View.setText(getString(R.string.personal_criteria_anything));
                mCheckBox1View.setChecked(mFilter.getDrinkingAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_drinking_no));
                mCheckBox2View.setChecked(mFilter.getDrinkingNo() == 1);
                mCheckBox3View.setText(getString(R.string.personal_drinking_socially));
                mCheckBox3View.setChecked(mFilter.getDrinkingSocially() == 1);
                mCheckBox4View.setText(getString(R.string.personal_drinking_often));
                mCheckBox4View.setChecked(mFilter.getDrinkingOften() == 1);
                break;
            case SMOKING:
                setCheckBoxesVisibile(4);

                mTitleView.setText(getString(R.string.filter_smoking));
                mCheckBox1View.setText(getString(R.string.personal_criteria_anything));
                mCheckBox1View.setChecked(mFilter.getSmokingAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_smoking_no));
                mCheckBox2View.setChecked(mFilter.getSmokingNo() == 1);
                mCheckBox3View.setText(getString(R.string.personal_smoking_occasionally));
                mCheckBox3View.setChecked(mFilter.getSmokingOccasionally() == 1);
                mCheckBox4View.setText(getString(R.string.personal_smoking_often));
                mCheckBox4View.setChecked(mFilter.getSmokingOften() == 1);
                break;
            case FITNESSLEVEL:
                setCheckBoxesVisibile(6);

                mTitleView.setText(getString(R.string.filter_fitnesslevel));
                mCheckBox1View.setText(getString(R.string.personal_criteria_anything));
                mCheckBox1View.setChecked(mFilter.getFitnessLevelAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_fitness_excellent));
                mCheckBox2View.setChecked(mFilter.getFitnessLevelExcellent() == 1);
                mCheckBox3View.setText(getString(R.string.personal_fitness_good));
                mCheckBox3View.setChecked(mFilter.getFitnessLevelGood() == 1);
                mCheckBox4View.setText(getString(R.string.personal_fitness_average));
                mCheckBox4View.setChecked(mFilter.getFitnessLevelAverage() == 1);
                mCheckBox5View.setText(getString(R.string.personal_fitness_fair));
                mCheckBox5View.setChecked(mFilter.getFitnessLevelFair() == 1);
                mCheckBox6View.setText(getString(R.string.personal_fitness_poor));
                mCheckBox6View.setChecked(mFilter.getFitnessLevelPoor() == 1);
                break;
            case REASON:
                setCheckBoxesVisibile(5);

                mTitleView.setText(getString(R.string.filter_reason));
                mCheckBox1View.setText(getString(R.string.personal_criteria_anything));
                mCheckBox1View.setChecked(mFilter.getReasonAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_reason_sport_partner));
                mCheckBox2View.setChecked(mFilter.getReasonSportPartner() == 1);
                mCheckBox3View.setText(getString(R.string.personal_reason_friend));
                mCheckBox3View.setChecked(mFilter.getReasonFriend() == 1);
                mCheckBox4View.setText(getString(R.string.personal_reason_relationship));
                mCheckBox4View.setChecked(mFilter.getReasonRelationship() == 1);
                mCheckBox5View.setText(getString(R.string.personal_reason_chat));
                mCheckBox5View.setChecked(mFilter.getReasonChat() == 1);
                break;
            case DISTANCE:
                mTitleView.setText(getString(R.string.filter_max_range));
                break;
            case PHOTO:
                setCheckBoxesVisibile(3);

                mTitleView.setText(getString(R.string.filter_photo));
                mCheckBox1View.setText(getString(R.string.personal_photo_all));
                mCheckBox1View.setChecked(mFilter.getPhotoAll() == 1);
                mCheckBox2View.setText(getString(R.string.personal_photo_only_images));
                mCheckBox2View.setChecked(mFilter.getPhotoYes() == 1);
                mCheckBox3View.setText(getString(R.string.personal_photo_no_images));
                mCheckBox3View.setChecked(mFilter.getPhotoNo() == 1);
                break;
        }

        // Listeners are attached only after the boxes were loaded from the filter, so the
        // setChecked calls above do not trigger the exclusion rules and the stored combination is
        // shown as it is.
        if (mMode != AGE_MAX
            && mMode != AGE_MIN
            && mMode != DISTANCE) {
            // Checking box 1 clears every other visible box. Unchecking it while no other visible
            // box is checked checks it again, so at least one option always stays selected: in
            // GENDER with only box 1 on, tapping it off turns it straight back on.
            mCheckBox1View.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        setAllOtherUnchecked();
                    } else {
                        // The list is empty when no box from 2 to 8 is visible, and then box 1 may
                        // stay unchecked.
                        List<CheckBox> other = getVisibileCheckBoxedNot1();
                        if (other == null
                            || other.isEmpty()) {
                            // nothing to do ...
                            return;
                        }

                        boolean noOtherCheckBoxChecked = true;
                        for (CheckBox tmp : other) {
                            if (tmp != null) {
                                if (tmp.isChecked()) {
                                    // analyse finished ...
                                    noOtherCheckBoxChecked = false;
                                    break;
                                }
                            }
                        }

                        if (noOtherCheckBoxChecked) {
                            if (mCheckBox1View.getVisibility() == View.VISIBLE) {
                                mCheckBox1View.setChecked(true);
                            }
                        }
                    }
                }
            });

            // Boxes 2 to 8 share the fragment's own onCheckedChanged.
            mCheckBox2View.setOnCheckedChangeListener(this);
            mCheckBox3View.setOnCheckedChangeListener(this);
            mCheckBox4View.setOnCheckedChangeListener(this);
            mCheckBox5View.setOnCheckedChangeListener(this);
            mCheckBox6View.setOnCheckedChangeListener(this);
            mCheckBox7View.setOnCheckedChangeListener(this);
            mCheckBox8View.setOnCheckedChangeListener(this);
        }

        mOkView = (TextView) view.findViewById(R.id.filter_detail_save);
        mOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After onDetach, or without a filter, pressing save changes nothing and notifies
                // no one.
                if (mListener == null
                    || mFilter == null) {
                    return;
                }

                // For list modes the chosen row index is stored; updateFilter reads the chosen
                // value from the adapter on its own.
                if ((mMode == AGE_MAX
                        || mMode == AGE_MIN
                        || mMode == DISTANCE)
                    && mAdapter != null) {

                    mRecyclerPosition = mAdapter.getSelectedPosition();
                }

                // The filter is changed in place before it is handed over, so the listener gets
                // the same instance that this fragment holds.
                updateFilter();
                mListener.onFilterDetailUpdatedFilter(mFilter);
            }
        });

        return view;
    }

    /**
     * Writes the screen state for the current mode back into mFilter, turning each check box into
     * 1 or 0 and each list choice into its value.
     */
    private void updateFilter() {
        if (mFilter == null) {
            return;
        }

        // -1 marks no selection; without an adapter it stays -1 and the age and distance fields
        // are left as they were.
        int value = -1;

        switch (mMode) {
            case GENDER:
                mFilter.setGenderAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setGenderFemale(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setGenderMale(mCheckBox3View.isChecked() ? 1 : 0);
                break;
            case AGE_MIN:
                value = -1;

                if (mAdapter != null) {
                    value = mAdapter.getSelectedValue();
                }

                // Only values inside the resource age range are taken. If the new minimum is above
                // the current maximum, the maximum is raised to match so that ageFrom never
                // exceeds ageTo: with ageFrom 20 and ageTo 25, picking 30 gives 30 for both.
                if (value >= 0
                    && value >= getResources().getInteger(R.integer.criteria_min_age)
                    && value <= getResources().getInteger(R.integer.criteria_max_age)) {

                    if (mFilter.getAgeTo() < value) {
                        mFilter.setAgeTo(value);
                    }
                    mFilter.setAgeFrom(value);
                }
                break;
            case AGE_MAX:
                value = -1;

                if (mAdapter != null) {
                    value = mAdapter.getSelectedValue();
                }

                if (value >= 0
                    && value >= getResources().getInteger(R.integer.criteria_min_age)
                    && value <= getResources().getInteger(R.integer.criteria_max_age)) {

                    // Mirror of the minimum case: with ageFrom 20, picking a maximum of 18 lowers
                    // ageFrom to 18 as well, so both become 18.
                    if (mFilter.getAgeFrom() > value) {
                        mFilter.setAgeFrom(value);
                    }
                    mFilter.setAgeTo(value);
                }
                break;
            case DISTANCE:
                if (mAdapter != null) {
                    value = mAdapter.getSelectedValue();
                }

                // Distance only checks that a value was chosen; there is no upper bound here.
                if (value >= 0) {
                    mFilter.setMaxRange(value);
                }
                break;
            // Each check box case reads the boxes in the same order that onCreateView labelled
            // them, so reordering labels in one switch means reordering the other.
            case PHOTO:
                mFilter.setPhotoAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setPhotoYes(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setPhotoNo(mCheckBox3View.isChecked() ? 1 : 0);
                break;
            case DRINKING:
                mFilter.setDrinkingAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setDrinkingNo(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setDrinkingSocially(mCheckBox3View.isChecked() ? 1 : 0);
                mFilter.setDrinkingOften(mCheckBox4View.isChecked() ? 1 : 0);
                break;
            case SMOKING:
                mFilter.setSmokingAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setSmokingNo(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setSmokingOccasionally(mCheckBox3View.isChecked() ? 1 : 0);
                mFilter.setSmokingOften(mCheckBox4View.isChecked() ? 1 : 0);
                break;
            case FITNESSLEVEL:
                mFilter.setFitnessLevelAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setFitnessLevelExcellent(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setFitnessLevelGood(mCheckBox3View.isChecked() ? 1 : 0);
                mFilter.setFitnessLevelAverage(mCheckBox4View.isChecked() ? 1 : 0);
                mFilter.setFitnessLevelFair(mCheckBox5View.isChecked() ? 1 : 0);
                mFilter.setFitnessLevelPoor(mCheckBox6View.isChecked() ? 1 : 0);
                break;
            case REASON:
                mFilter.setReasonAll(mCheckBox1View.isChecked() ? 1 : 0);
                mFilter.setReasonSportPartner(mCheckBox2View.isChecked() ? 1 : 0);
                mFilter.setReasonFriend(mCheckBox3View.isChecked() ? 1 : 0);
                mFilter.setReasonRelationship(mCheckBox4View.isChecked() ? 1 : 0);
                mFilter.setReasonChat(mCheckBox5View.isChecked() ? 1 : 0);
                break;
        }
    }

    /**
     * Only visible boxes are cleared; hidden ones keep their state, which updateFilter never
     * reads. Each box that actually changes fires onCheckedChanged, which then re-checks box 1
     * once no other box is left checked.
     */
    private void setAllOtherUnchecked() {
        if (mCheckBox2View.getVisibility() == View.VISIBLE) {
            mCheckBox2View.setChecked(false);
        }
        if (mCheckBox3View.getVisibility() == View.VISIBLE) {
            mCheckBox3View.setChecked(false);
        }
        if (mCheckBox4View.getVisibility() == View.VISIBLE) {
            mCheckBox4View.setChecked(false);
        }
        if (mCheckBox5View.getVisibility() == View.VISIBLE) {
            mCheckBox5View.setChecked(false);
        }
        if (mCheckBox6View.getVisibility() == View.VISIBLE) {
            mCheckBox6View.setChecked(false);
        }
        if (mCheckBox7View.getVisibility() == View.VISIBLE) {
            mCheckBox7View.setChecked(false);
        }
        if (mCheckBox8View.getVisibility() == View.VISIBLE) {
            mCheckBox8View.setChecked(false);
        }
    }

    /**
     * A number outside 1 to 8 never hits a return, so all eight boxes end up visible; for 1 to 8
     * the method returns during the first pass of the loop. With 4, boxes 1 to 4 are made visible
     * and the method returns.
     */
    private void setCheckBoxesVisibile(int number) {
        for (int i = 1; i < 9; i++) {
            // cases fall through so that the first "number" check boxes become visible
            switch (i) {
                case 1:
                    mCheckBox1View.setVisibility(View.VISIBLE);
                    if (number == 1) {
                        return;
                    }
                case 2:
                    mCheckBox2View.setVisibility(View.VISIBLE);
                    if (number == 2) {
                        return;
                    }
                case 3:
                    mCheckBox3View.setVisibility(View.VISIBLE);
                    if (number == 3) {
                        return;
                    }
                case 4:
                    mCheckBox4View.setVisibility(View.VISIBLE);
                    if (number == 4) {
                        return;
                    }
                case 5:
                    mCheckBox5View.setVisibility(View.VISIBLE);
                    if (number == 5) {
                        return;
                    }
                case 6:
                    mCheckBox6View.setVisibility(View.VISIBLE);
                    if (number == 6) {
                        return;
                    }
                case 7:
                    mCheckBox7View.setVisibility(View.VISIBLE);
                    if (number == 7) {
                        return;
                    }
                case 8:
                    mCheckBox8View.setVisibility(View.VISIBLE);
                    if (number == 8) {
                        return;
                    }
            }
        }
    }

    /**
     * Runs for boxes 2 to 8 and chooses one of three cases. If every visible specific box is
     * checked, they are all cleared and box 1 is checked, so ticking every value collapses to all.
     * If none is checked, box 1 is checked. Otherwise, a new check clears box 1. In DRINKING with
     * box 1 on, checking box 2 clears box 1; then checking boxes 3 and 4 clears 2 to 4 and checks
     * box 1 again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        List<CheckBox> other = getVisibileCheckBoxedNot1();
        if (other == null
            || other.isEmpty()) {
            // nothing to do ...
            return;
        }

        boolean allOtherCheckBoxChecked = true;
        boolean noOtherCheckBoxChecked = true;
        // Null entries are skipped and count neither way, so they cannot stop the all-checked
        // case.
        for (CheckBox tmp : other) {
            if (tmp != null) {
                if (!tmp.isChecked()) {
                    allOtherCheckBoxChecked = false;
                } else {
                    noOtherCheckBoxChecked = false;
                }
            }
        }

        if (allOtherCheckBoxChecked) {
            // Each setChecked(false) here calls this method again; those nested calls either find
            // a mix and do nothing or find none checked and check box 1, so the cascade stops.
            for (CheckBox tmp : other) {
                if (tmp != null) {
                    tmp.setChecked(false);
                }
            }

            if (mCheckBox1View.getVisibility() == View.VISIBLE) {
                mCheckBox1View.setChecked(true);
            }
        } else if (noOtherCheckBoxChecked) {
            if (mCheckBox1View.getVisibility() == View.VISIBLE) {
                mCheckBox1View.setChecked(true);
            }
        } else {
            // Unchecking one of several checked boxes falls here with isChecked false and leaves
            // box 1 as it is.
            if (isChecked) {
                if (mCheckBox1View.getVisibility() == View.VISIBLE) {
                    mCheckBox1View.setChecked(false);
                }
            }
        }
    }

    /**
     * Returns a new list of the visible boxes from 2 to 8 in order and never null; in GENDER,
     * which shows three boxes, it holds boxes 2 and 3.
     */
    private List<CheckBox> getVisibileCheckBoxedNot1() {
        List<CheckBox> list = new ArrayList<>();
        if (mCheckBox2View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox2View);
        }
        if (mCheckBox3View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox3View);
        }
        if (mCheckBox4View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox4View);
        }
        if (mCheckBox5View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox5View);
        }
        if (mCheckBox6View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox6View);
        }
        if (mCheckBox7View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox7View);
        }
        if (mCheckBox8View.getVisibility() == View.VISIBLE) {
            list.add(mCheckBox8View);
        }

        return list;
    }

    /**
     * The hosting activity must implement FilterDetailFragmentListener; otherwise attaching fails
     * at once with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FilterDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FilterFragmentListener");
        }
    }

    private void fillFieldsWithUserData(User user) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later save click does nothing and the fragment no longer refers to the
        // activity.
        mListener = null;
    }

    /**
     * Receives the Filter after updateFilter has written the current mode's choice into it.
     */
    public interface FilterDetailFragmentListener {
        void onFilterDetailUpdatedFilter(Filter updatedFilter);
    }
}
