/*
 * Lets the user edit the hobby part of a search filter: pick "all hobbies" or a specific list, add
 * hobbies through a categories screen the host activity opens, and delete checked hobbies. The
 * Filter handed to newInstance sets the initial radio choice, and the first onResume loads the
 * hobbies from the server into mHobbyCheckBoxList, the list shared with the adapter. Deletes and
 * the final save both go through updateUserHobbies, which sends the all/specific flag with
 * inserted hobbies or deleted ids. Back press and the OK button both run updateAndGoBack, which
 * saves only when something changed and then asks the host activity to remove the fragment.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.adapter.FilterHobbiesEditAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Filter;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's checkbox listener and as a back-press listener that MainActivity calls
 * while this fragment is registered, from onResume until onStop or resetBackListenderAndGoBack.
 */
public class FilterHobbiesEditFragment extends AbstractFragment implements FilterHobbiesEditAdapter.FilterHobbyEditItemListener, AbstractFragment.OnBackPressedListener {

    public static final String TAG = "FilterHobbiesEditFragment";
    /**
     * Key under which newInstance stores the Filter in the arguments and onCreate reads it back.
     */
    private static final String BUNDLE_FILTER = "bundle.key.filter";

    private Context mContext;
    private Filter mFilter;
    private boolean mInitValueSet = false; //whether the initial "all hobbies" state has been recorded
    /**
     * Radio state captured by the first showSpecificHobbiesMode call; updateAndGoBack and the save
     * response compare the current radio against it to detect a mode switch.
     */
    private boolean mInitAllHobbiesButtonChecked;

    private RelativeLayout mRoot;
    private RecyclerView mRecyclerView;
    private ImageView mDeleteImg;
    private TextView mDescriptionView;
    private TextView mCancelDeleteView;
    private Button mOkButton;
    private Button mDeleteButton;
    private Button mAddHobbyButton;

    private ProgressBar mProgressBar;

    private RadioGroup mRadioGroup;
    private RadioButton mRadioButtonAll;
    private RadioButton mRadioButtonSpecific;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Handed to the adapter in onCreate; the code mostly changes it in place with clear and addAll
     * and then calls mAdapter.refresh so the list on screen follows.
     */
    private List<Hobby> mHobbyCheckBoxList;
    private FilterHobbiesEditAdapter mAdapter;
    /**
     * True while delete mode shows checkboxes; every mAdapter.refresh call passes it on.
     */
    private boolean mShowDeleteCheckBoxes = false;

    private FilterHobbiesFragmentListener mListener;

    private Snackbar mSnackbar;
    /**
     * True while the delete button is greyed out, and its click handler ignores clicks then;
     * entering delete mode sets it, the first checked box clears it.
     */
    private boolean mDeleteButtonDisabled = true;

    private List<Integer> mKeysDeletedList;

    /**
     * Set when a save fails or the device is offline, cleared by a response with status 200.
     */
    private boolean bUpdateFilterWSErrorOccurred = false;
    /**
     * Set by updateAndGoBack so that whatever the save returns, success or error, ends with
     * resetBackListenderAndGoBack closing the fragment; that method clears it again.
     */
    private boolean bIsBackButtonWithPreviousErrorPressed = false;
    /**
     * Makes onResume start the load only once; the load error handlers reset it when the error
     * arrives while paused or detached, so the next onResume tries again.
     */
    private boolean mFlagWSCalled = false;

    /**
     * The Filter is put into the arguments bundle, which Android keeps if the fragment is
     * recreated, instead of a field.
     */
    public static FilterHobbiesEditFragment newInstance(final Filter filter) {
        final FilterHobbiesEditFragment myFragment = new FilterHobbiesEditFragment();

        final Bundle args = new Bundle();
        args.putParcelable(BUNDLE_FILTER, filter);

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for the adapter, the layout manager and strings, so
        // these do not keep a reference to the activity.
        mContext = getActivity().getApplicationContext();

        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(BUNDLE_FILTER))
                mFilter = args.getParcelable(BUNDLE_FILTER);
        }

        // List and adapter are created here, before onCreateView, so the adapter exists when the
        // RecyclerView is given it and stays the same object across view recreation.
        mHobbyCheckBoxList = new ArrayList<>();
        //initialize and set adapter
        mAdapter = new FilterHobbiesEditAdapter(mContext, mHobbyCheckBoxList, mShowDeleteCheckBoxes, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);

        // Only the first resume loads the hobbies; later resumes keep the list in memory unless a
        // load error reset the flag.
        if (!mFlagWSCalled) {
            tryLoadingUserData(); // WS Call here
            mFlagWSCalled = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);

        // The snackbar is shown with LENGTH_INDEFINITE, so it stays up until dismissed here.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHobbyCheckBoxList != null) {
            mHobbyCheckBoxList = null;
        }
        // The list is dropped and the adapter is told to remove its listener, this fragment, as
        // the fragment is destroyed.
        if (mAdapter != null) {
            mAdapter.removeListener();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_filter_hobbies_edit, container, false);

        mRadioButtonAll = (RadioButton) view.findViewById(R.id.filter_hobbies_all);
        mRadioButtonSpecific = (RadioButton) view.findViewById(R.id.filter_hobbies_specific);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.filter_hobbies_radiogroup);
        // Fires on every change of the radio group, including the setChecked calls at the end of
        // onCreateView.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateRadioButtonStatus();
            }
        });

        mDeleteImg = (ImageView) view.findViewById(R.id.filter_hobbies_delete_img);
        mDescriptionView = (TextView) view.findViewById(R.id.fragment_filter_hobbies_description);
        mCancelDeleteView = (TextView) view.findViewById(R.id.filter_hobbies_cancel_delete_img);
        // Cancel leaves delete mode: every hobby is unchecked first so no selection carries over,
        // then the list is redrawn without checkboxes.
        mCancelDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCheckBoxList();
                showDeleteMode(false);
                mAdapter.refresh(mShowDeleteCheckBoxes);
            }
        });
        // The trash icon enters delete mode and redraws the list with checkboxes.
        mDeleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteMode(true);
                mAdapter.refresh(mShowDeleteCheckBoxes);
            }
        });

        mRoot = (RelativeLayout) view.findViewById(R.id.filter_hobbies_layout_root);

        mAddHobbyButton = (Button) view.findViewById(R.id.filter_hobbies_add);

        mOkButton = (Button) view.findViewById(R.id.filter_hobbies_save);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAndGoBack();
            }
        });

        //delete selected hobbies button
        mDeleteButton = (Button) view.findViewById(R.id.filter_hobbies_delete_button);

        //opens the categories to add hobbies to the filter
        mAddHobbyButton.setOnClickListener(new View.OnClickListener()

           {
               @Override
               public void onClick (View v){
                   // Collects the ids of the hobbies already in the list, skipping null entries,
                   // and hands them to the host activity, which opens the categories screen;
                   // addNewHobbies is the public way to add hobbies back into this list.
                   if (mListener != null) {
                       if (mHobbyCheckBoxList != null) {
                           ArrayList<Integer> newList = new ArrayList<>();
                           if (!mHobbyCheckBoxList.isEmpty()) {

                               for (Hobby hobby : mHobbyCheckBoxList) {
                                   if (hobby != null) {
                                       newList.add(hobby.getIdHobby());
                                   }
                               }
                           }
                           mListener.onFilterHobbiesShowCategories(newList);
                       }
                   }
               }
           }

        );

        mProgressBar =
                (ProgressBar) view.findViewById(R.id.fragment_filter_hobbies_progressbar);

        mDeleteButton = (Button) view.findViewById(R.id.filter_hobbies_delete_button);
        mDeleteButton.setOnClickListener(new

            View.OnClickListener() {
                @Override
                public void onClick (View v){
                    // Clicks are ignored while no box is checked. The delete request goes out and
                    // delete mode is left at once; the list itself is trimmed only when the server
                    // answers with status 200.
                    if (!mDeleteButtonDisabled) {
                        callDeleteHobbiesWS();
                        showDeleteMode(false);
                        mAdapter.refresh(mShowDeleteCheckBoxes);
                    }
                }
            }

        );

        mRecyclerView =

            (RecyclerView) view.findViewById(R.id.filter_hobbies_recycler_view
            );
            // The RecyclerView's own size does not depend on its content, so item changes need no
            // relayout of the view itself.
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(mContext);
            mRecyclerView.setLayoutManager(mLayoutManager);

            mRecyclerView.setAdapter(mAdapter);

            // An allHobbiesSelected value of 1 means all hobbies. showSpecificHobbiesMode runs
            // before setChecked so its first call records the initial mode: for a value of 0,
            // showSpecificHobbiesMode(true) stores mInitAllHobbiesButtonChecked = false, then
            // setChecked fires the listener, which repeats the same mode. With a null filter no
            // radio is checked and the initial mode is recorded only when the user picks one.
            if (mFilter != null) {
                if (mFilter.getAllHobbiesSelected() == 1) {
                    showSpecificHobbiesMode(false);
                    mRadioButtonAll.setChecked(true);
                } else {
                    showSpecificHobbiesMode(true);
                    mRadioButtonSpecific.setChecked(true);
                }
            }

            return view;
        }

        @Override
        public void onAttach(Activity activity){
            super.onAttach(activity);
            try {
                mListener = (FilterHobbiesFragmentListener) activity;
            } catch (
            final ClassCastException e
            )

            {
                throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
            }
        }

        @Override
        public void onDetach () {
            super.onDetach();
            if (mListener != null) {
                mListener = null;
            }
        }

        @Override
        public void doBack () {
            // A back press is handled only while the fragment is attached; both branches save any
            // changes and then leave.
            if (isAdded()) {
                if (bUpdateFilterWSErrorOccurred) {
                    updateAndGoBack();
                } else {
                    updateAndGoBack();
                }
            }
        }

        @Override
        public String getListenerTag () {
            return TAG;
        }

    /**
     * The back flag is set first, so the request's result, success or error, closes the fragment.
     * Only hobbies flagged as changed are sent. Example: the initial mode was all, the user
     * switches to specific and adds nothing; checkChanged is true, so updateUserHobbies(null,
     * null) sends just the new mode flag. With no change at all the fragment closes without a
     * request.
     */
    private void updateAndGoBack() {

        bIsBackButtonWithPreviousErrorPressed = true;

        List<Hobby> updatedList = getUpdatedHobbies();

        boolean checkChanged = false;
        if (mRadioButtonAll.isChecked() != mInitAllHobbiesButtonChecked) {
            checkChanged = true;
        }
        if ((updatedList != null && !updatedList.isEmpty()) || checkChanged) {
            updateUserHobbies(updatedList, null);
        } else {
            resetBackListenderAndGoBack();
        }
    }

    private void updateRadioButtonStatus() {
        // Returns -1 when no radio is checked, which matches neither case and leaves the screen as
        // it is.
        int selectedId = mRadioGroup.getCheckedRadioButtonId();

        // find the radiobutton by returned id
        switch (selectedId) {
            case R.id.filter_hobbies_all:
                showSpecificHobbiesMode(false);
                break;
            case R.id.filter_hobbies_specific:
                showSpecificHobbiesMode(true);
                break;
        }
    }

    /**
     * The first call ever stores the initial radio state from its argument. In specific mode,
     * showDeleteMode(false) shows add, OK and the trash icon, so the trash visibility must be set
     * after it to hide it for an empty list; in all mode the list and every edit control are
     * hidden.
     */
    private void showSpecificHobbiesMode(boolean isVisible) {

        if (!mInitValueSet) {
            mInitValueSet = true;
            mInitAllHobbiesButtonChecked = !isVisible;
        }
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(true);

        if (isVisible) {
            showDeleteMode(false);

            mRecyclerView.setVisibility(View.VISIBLE);
            mDeleteImg.setVisibility((mHobbyCheckBoxList == null || mHobbyCheckBoxList.isEmpty()) ? View.GONE : View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mAddHobbyButton.setVisibility(View.INVISIBLE);
            mDeleteButton.setVisibility(View.GONE);
            mCancelDeleteView.setVisibility(View.GONE);

            mDeleteImg.setVisibility(View.GONE);
        }
        refreshDescriptionView();
    }

    private void tryLoadingUserData() {
        // Offline with the fragment attached, an indefinite snackbar with a retry action that
        // calls this method again is shown; otherwise any snackbar is dismissed and the load
        // starts.
        if (!RequestManager.getInstance().isNetworkOnline() && this.isAdded()) {
            showSnackBar(true,
                    getString(R.string.error_own_network_offline_dialog_text_snackbar)
            );
        } else {
            showSnackBar(false, null);
            getUserHobbies();
        }
    }

    /**
     * Each visible call builds a new Snackbar and replaces mSnackbar; its action always retries
     * loading, even when the message came from a failed save.
     */
    private void showSnackBar(boolean isVisible, final String textToShow) {
        if (isAdded()) {
            if (isVisible && mRoot != null && this.isAdded()) {
                mSnackbar = Snackbar.make(mRoot,
                        textToShow,
                        Snackbar.LENGTH_INDEFINITE);

                mSnackbar.setAction(mContext.getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryLoadingUserData();
                    }
                })
                        .show();  // Don't forget to show!
            } else if (!isVisible && mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
        }
    }

    /**
     * In delete mode the delete button starts grey and disabled until
     * onFilterHobbyEditCheckBoxClicked reports a checked box, and add and OK are hidden so no save
     * can start mid-selection. Leaving delete mode shows the trash icon unconditionally;
     * showSpecificHobbiesMode hides it again for an empty list.
     */
    private void showDeleteMode(boolean showIt) {
        if (showIt) {
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.VISIBLE); // show btn

            mShowDeleteCheckBoxes = true;
            mAddHobbyButton.setEnabled(false);
            mOkButton.setEnabled(false);
            mAddHobbyButton.setVisibility(View.GONE);
            mOkButton.setVisibility(View.GONE);

            mCancelDeleteView.setVisibility(View.VISIBLE);
            mDeleteImg.setVisibility(View.GONE);
        } else {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.GONE);// hide btn

            mShowDeleteCheckBoxes = false;
            mAddHobbyButton.setEnabled(true);
            mAddHobbyButton.setVisibility(View.VISIBLE);
            mOkButton.setEnabled(true);
            mOkButton.setVisibility(View.VISIBLE);
            mCancelDeleteView.setVisibility(View.GONE);
            mDeleteImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecks every hobby and rebuilds the list in place without null entries, keeping the
     * adapter's list object.
     */
    private void resetCheckBoxList() {
        ArrayList<Hobby> newList = new ArrayList<>();
        if (mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) {

            for (Hobby hobby : mHobbyCheckBoxList) {
                if (hobby != null) {
                    hobby.setSelected(false);
                    newList.add(hobby);
                }
            }

            mHobbyCheckBoxList.clear();
            mHobbyCheckBoxList.addAll(newList);
        }
    }

    /**
     * Gathers the ids of checked hobbies; when none are checked no request is sent.
     */
    private void callDeleteHobbiesWS() {

        ArrayList<Integer> newList = new ArrayList<>();
        if (mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) {
            for (Hobby hobby : mHobbyCheckBoxList) {
                if (hobby.isSelected())
                    newList.add(hobby.getIdHobby());
            }
        }
        if (newList != null && !newList.isEmpty()) {
            updateUserHobbies(null, newList);
        }
    }

    /**
     * Removes hobbies whose id is in deletedList, in place. Example: ids [3, 5, 8] with
     * deletedList [5] leave [3, 8]; a null or empty deletedList keeps every hobby. The description
     * shows only when the list ends up empty.
     */
    private void updateAdapterWithRemovedElements(List<Integer> deletedList) {

        boolean hobbyNotDeleted;
        ArrayList<Hobby> newList = new ArrayList<>();
        for (Hobby hobby : mHobbyCheckBoxList) {
            hobbyNotDeleted = true;

            if (deletedList != null && !deletedList.isEmpty()) {
                for (Integer deletedKey : deletedList) {
                    if (deletedKey == hobby.getIdHobby()) {
                        hobbyNotDeleted = false;
                        break;
                    }
                }
                if (hobbyNotDeleted) {
                    newList.add(hobby);
                }
            } else {
                newList.add(hobby);
            }
        }

        mHobbyCheckBoxList.clear();
        mHobbyCheckBoxList.addAll(newList);
        if (newList != null && !newList.isEmpty()) {
            mDescriptionView.setVisibility(View.GONE);
            mDescriptionView.setText(R.string.profile_edit_hobbies_specific_description);
        } else {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(R.string.profile_edit_hobbies_specific_description);
        }

        mAdapter.refresh(mShowDeleteCheckBoxes);
    }

    private void setProgressBarVisibility(boolean isVisible) {
        // Nothing is changed while detached, because the view may already be gone.
        if (isAdded()) {
            if (isVisible && (mProgressBar != null))
                mProgressBar.setVisibility(View.VISIBLE);
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the filter for the current club id; the spinner is shown after the request is queued.
     * On success the list is cleared and refilled from the server's hobbies, but only if the
     * activity is not paused, so a paused response leaves an empty list. The trash icon, adapter,
     * description and spinner are refreshed afterwards. An error while visible shows a retry
     * snackbar; while paused or detached it resets mFlagWSCalled so the next onResume reloads.
     */
    private void getUserHobbies() {

        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (isAdded()) {

                    if (mHobbyCheckBoxList != null)
                        mHobbyCheckBoxList.clear();

                    if (mHobbyCheckBoxList == null)
                        mHobbyCheckBoxList = new ArrayList<>();

                    if (!getSuperActivity().isPaused()) {

                        if (object instanceof Filter) {
                            Filter filter = (Filter) object;
                            if (filter != null) {
                                List<Hobby> list = filter.getHobbies();
                                if (list != null && !list.isEmpty()) {
                                    mHobbyCheckBoxList.addAll(list);
                                }
                            }
                        }
                    }

                    if (mRadioButtonSpecific.isChecked()) {
                        mDeleteImg.setVisibility((mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) ? View.VISIBLE : View.GONE);
                    }


                    mAdapter.refresh(mShowDeleteCheckBoxes);
                    refreshDescriptionView();
                    setProgressBarVisibility(false);

                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                } else {
                    mFlagWSCalled = false;
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                } else {
                    mFlagWSCalled = false;
                }
            }
        };

        RequestManager.getInstance().getFilter(TeldeZoApplication.getClubId(),
                response);
        setProgressBarVisibility(true);
    }

    /**
     * All mode always shows its description; specific mode shows its text only while the list is
     * empty, as a hint to add hobbies.
     */
    private void refreshDescriptionView() {
        if (mRadioButtonAll.isChecked()) {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(R.string.profile_edit_hobbies_all_description);
        } else {
            if (mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) {
                mDescriptionView.setVisibility(View.GONE);
                mDescriptionView.setText(R.string.profile_edit_hobbies_specific_description);
            } else {
                mDescriptionView.setVisibility(View.VISIBLE);
                mDescriptionView.setText(R.string.profile_edit_hobbies_specific_description);
            }
        }
    }

    /**
     * The button changes look only on a state transition, so repeated clicks that keep at least
     * one box checked, or none, do nothing here.
     */
    @Override
    public void onFilterHobbyEditCheckBoxClicked(boolean isAtLeastOneCheckBoxActive) {
        if (isAtLeastOneCheckBoxActive && mDeleteButtonDisabled) {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButton.setTextColor(getResources().getColor(R.color.white));
            mDeleteButtonDisabled = false;
        } else if (!isAtLeastOneCheckBoxActive && !mDeleteButtonDisabled) {
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
        }
    }


    //adds the given hobbies to the list
    public void addNewHobbies(List<Hobby> newHobbyList) {
        // Null entries are skipped; the adapter and description are refreshed only when hobbies
        // were added, and the trash icon is updated only in specific mode.
        if (newHobbyList != null) {

            if (mHobbyCheckBoxList == null) {
                mHobbyCheckBoxList = new ArrayList<>();
            }
            if (newHobbyList != null && !newHobbyList.isEmpty()) {

                for (Hobby hobby : newHobbyList) {
                    if (hobby != null) {
                        mHobbyCheckBoxList.add(hobby);
                    }
                }

                if (mAdapter != null) {
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                    refreshDescriptionView();
                }
            }

            if (mRadioButtonSpecific.isChecked()) {
                mDeleteImg.setVisibility((mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) ? View.VISIBLE : View.GONE);
            }
        }
    }

    //GETTERS

    private List<Hobby> getUpdatedHobbies() {
        // Returns null for a null or empty list, otherwise only hobbies whose isChanged is true,
        // which may be an empty list; updateAndGoBack accepts both.
        List<Hobby> updatedHobbies = null;
        if (mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) {
            updatedHobbies = new ArrayList<>();
            for (Hobby hobby : mHobbyCheckBoxList) {
                if (hobby.isChanged()) {
                    updatedHobbies.add(hobby);
                }
            }
        }
        return updatedHobbies;
    }

    /**
     * One request carries both inserts and deletes; the callers pass inserts only, deletes only,
     * or neither for a mode-only change. Offline during a back press, an error toast shows and the
     * fragment closes without saving; otherwise a snackbar shows and the error flag is set.
     */
    private void updateUserHobbies(final List<Hobby> hobbiesInsert, final List<Integer> hobbiesDelete) {

        if (!RequestManager.getInstance().isNetworkOnline()) {
            if (bIsBackButtonWithPreviousErrorPressed) {
                Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                resetBackListenderAndGoBack();
            } else {
                showSnackBar(true,
                        getString(R.string.error_own_network_offline_dialog_text_snackbar));
                bUpdateFilterWSErrorOccurred = true;
            }

        } else {

            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    // Only a MessageWS with status 200 counts as success. Deletes trim the list
                    // and toast the count, e.g. 3 deleted gives "3 " plus the multiple-success
                    // text and 1 gives the single-success text; inserts or a mode switch ask the
                    // host to close the fragment. A pending back press then closes it through
                    // resetBackListenderAndGoBack.
                    if (!getSuperActivity().isPaused() && isAdded()) {

                        if (object instanceof MessageWS) {
                            final MessageWS msg = (MessageWS) object;
                            if (msg != null && msg.getStatus() == 200) {
                                bUpdateFilterWSErrorOccurred = false;
                                //show toasts
                                if (hobbiesDelete != null && !hobbiesDelete.isEmpty()) { //hobby(s) deleted
                                    updateAdapterWithRemovedElements(hobbiesDelete);
                                    if (hobbiesDelete.size() > 1) {
                                        Toast.makeText(getActivity(), Integer.toString(hobbiesDelete.size()) + " " + getString(R.string.profile_edit_hobbies_delete_multiple_success), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), Integer.toString(hobbiesDelete.size()) + " " + getString(R.string.profile_edit_hobbies_delete_single_success), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (hobbiesInsert != null && !hobbiesInsert.isEmpty()) { //hobby(s) inserted
                                    if (hobbiesInsert.size() > 1) {
                                    }

                                    if (mListener != null) {
                                        mListener.onFilterHobbiesKillFragment();
                                    }

                                } else if (mRadioButtonAll.isChecked() != mInitAllHobbiesButtonChecked) { //mode switched from all-hobbies to specific-hobbies or vice-versa
                                    if (mRadioButtonAll.isChecked()) {
                                    }
                                    if (mListener != null) {
                                        mListener.onFilterHobbiesKillFragment();
                                    }
                                }
                            }
                        }

                        if (bIsBackButtonWithPreviousErrorPressed) {
                            resetBackListenderAndGoBack();
                        }
                        setProgressBarVisibility(false);
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // A functional error is reported only when a MessageWS came back and the
                    // fragment is visible; the spinner is hidden in every case.
                    if (!getSuperActivity().isPaused() && isAdded() && messageWS != null) {

                        bUpdateFilterWSErrorOccurred = true;
                        Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();


                        if (bIsBackButtonWithPreviousErrorPressed) {
                            resetBackListenderAndGoBack();
                        }
                    }
                    setProgressBarVisibility(false);
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                        bUpdateFilterWSErrorOccurred = true;

                        if (bIsBackButtonWithPreviousErrorPressed) {
                            resetBackListenderAndGoBack();
                        }
                    }
                    setProgressBarVisibility(false);
                }
            };


            // The flag defaults to 1, all hobbies, when neither radio matches, e.g. when none is
            // checked.
            int selectedId = mRadioGroup.getCheckedRadioButtonId();

            int isAllSelected = 1;

            // find the radiobutton by returned id
            switch (selectedId) {
                case R.id.filter_hobbies_all:
                    isAllSelected = 1;
                    break;
                case R.id.filter_hobbies_specific:
                    isAllSelected = 0;
                    break;
            }

            RequestManager.getInstance().updateFilterHobbies(isAllSelected, TeldeZoApplication.getClubId(), hobbiesInsert, hobbiesDelete, response);
            setProgressBarVisibility(true);
        }
    }

    /**
     * Clears the back flag and unregisters the back listener before asking the host to remove the
     * fragment, so a further back press no longer reaches doBack.
     */
    private void resetBackListenderAndGoBack() {
        bIsBackButtonWithPreviousErrorPressed = false;
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        if (mListener != null) {
            mListener.onFilterHobbiesKillFragment();
        }
    }

    /**
     * Implemented by the host activity: onFilterHobbiesKillFragment removes this fragment, and
     * onFilterHobbiesShowCategories receives the ids already in the list.
     */
    public interface FilterHobbiesFragmentListener {
        void onFilterHobbiesKillFragment();

        void onFilterHobbiesShowCategories(final ArrayList<Integer> selectedHobbies);
    }
}
