/*
 * Shows the signed-in user's hobbies for the current club and lets the user add or delete them,
 * syncing each change with the server. onResume loads the list once per start through
 * getUserHobbies, and the results fill mHobbyCheckBoxList. That same list instance is handed to
 * the adapter, so it is changed in place and then the adapter is refreshed. Adding goes through
 * the host activity's category picker and comes back through addNewHobbies. Deleting uses a
 * menu-toggled delete mode whose checked ids are posted through updateUserHobbies. Leaving, by
 * toolbar up or the hardware back key, posts the changed hobbies first and then navigates back
 * through resetBackListenderAndGoBack.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.adapter.HobbyEditAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.HobbyList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's checkbox callback and as a back-press listener registered with
 * MainActivity, so back presses reach doBack while the fragment is started.
 */
public class ProfileEditHobbiesFragment extends AbstractFragment implements HobbyEditAdapter.HobbyEditItemListener,
        AbstractFragment.OnBackPressedListener {
    /**
     * Value returned by getListenerTag.
     */
    public static final String TAG = "ProfileEditHobbiesFragment";
    /**
     * True while delete mode is on; passed to every adapter refresh and decides which of the two
     * delete menu items is visible.
     */
    private boolean mShowDeleteCheckBoxes = false;
    /**
     * Gates clicks on the delete button, which stays clickable but only looks disabled; set to
     * true again whenever delete mode is entered or left, and cleared once a checkbox is checked.
     */
    private boolean mDeleteButtonDisabled = true;
    private ProfileEditHobbyFragmentListener mListener;
    private Context mContext;
    /**
     * Same instance the adapter was built with, which is why the code uses clear and addAll on it
     * instead of assigning a new list.
     */
    private List<Hobby> mHobbyCheckBoxList;
    /**
     * Set when an update call fails or returns a non-200 status; cleared on a successful update.
     */
    private boolean bUpdateFilterWSErrorOccurred = false;
    /**
     * True while an update was started by a back action; then any outcome, success or failure,
     * ends in navigating back. Cleared in resetBackListenderAndGoBack.
     */
    private boolean bIsBackButtonWithPreviousErrorPressed = false;
    /**
     * Set in onResume and cleared in onStop, so a resume after a full stop reloads the list, while
     * a resume after only a pause does not.
     */
    private boolean mFlagWSCalled = false;
    private Menu mMenu;
    /**
     * Read from the arguments; when true, onStop does not report mDataChanged to the host.
     */
    private boolean mIsOpenFromDrawer = false;


    private List<Integer> mKeysDeletedList;

    /**
     * Becomes true after a successful update or after addNewHobbies, and is reported to the host
     * in onStop.
     */
    private boolean mDataChanged = false;

    // Views
    private CoordinatorLayout mRoot;
    private Snackbar mSnackbar;
    private FloatingActionButton mFloatingActionButton;
    private ProgressBar mProgressBar;
    private TextView mNoInterests;
    private Button mDeleteButton;
    private RecyclerView mRecyclerView;
    private HobbyEditAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity; it is used for the adapter, the layout
        // manager and dp conversion.
        mContext = getActivity().getApplicationContext();
        Bundle args = getArguments();
        // Same key that newInstance writes.
        if (args != null && args.containsKey("bundle.key.user.open.from.drawer")) {
            mIsOpenFromDrawer = args.getBoolean("bundle.key.user.open.from.drawer");
        }
        mHobbyCheckBoxList = new ArrayList<>();
        // The adapter is built once per fragment instance here rather than in onCreateView, so a
        // recreated view reuses it with the same list.
        mAdapter = new HobbyEditAdapter(mContext, mHobbyCheckBoxList, mShowDeleteCheckBoxes, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit_hobbies, container, false);
        mRoot = (CoordinatorLayout) view.findViewById(R.id.profile_edit_root);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_profile_edit_hobbies_floatingactionbutton);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the ids of all non-null hobbies now in the list to the host; for example,
                // a list holding ids 3 and 7 sends [3, 7]. Nothing happens after onDetach has
                // cleared the listener.
                if (mListener != null && mHobbyCheckBoxList != null) {
                    ArrayList<Integer> newList = new ArrayList<>();
                    if (!mHobbyCheckBoxList.isEmpty()) {
                        for (Hobby hobby : mHobbyCheckBoxList) {
                            if (hobby != null) {
                                newList.add(hobby.getIdHobby());
                            }
                        }
                    }
                    mListener.onProfileEditHobbyShowCategories(newList);
                }
            }
        });
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_hobbies_progressbar);
        mNoInterests = (TextView) view.findViewById(R.id.fragment_profile_edit_hobbies_no_interests);
        mDeleteButton = (Button) view.findViewById(R.id.profile_edit_hobbies_delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters here. callDeleteHobbiesWS reads the selected flags before
                // resetCheckBoxList clears them, or no ids would be sent. The rows themselves are
                // removed only later, when the server confirms.
                if (!mDeleteButtonDisabled) {
                    callDeleteHobbiesWS();
                    resetCheckBoxList();
                    showDeleteMode(false);
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                }
            }
        });
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_edit_hobbies_toolbar);
        toolbar.setTitle(getString(R.string.profile_edit_hobbies_title));
        // The toolbar becomes the action bar, and its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_edit_hobbies_recycler_view);
        // add vertical space between items
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(DeviceHelper.convertDpToPx(mContext, 15.0F)));
        // the size doesn't change -> make performance better
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // set the adapter
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);

        // Starts a load only once per start cycle.
        if (!mFlagWSCalled) {
            tryLoadingUserData();
            mFlagWSCalled = true;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Reset here so the next onResume reloads from the server.
        mFlagWSCalled = false;
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        if (getSuperActivity() != null && mRecyclerView != null) {
            DeviceHelper.closeKeyboard(getSuperActivity(), mRecyclerView);
        }
        // Lets the host act on whether anything was saved or added, except when the screen was
        // opened from the drawer.
        if (mListener != null && !mIsOpenFromDrawer) {
            mListener.onProfileEditHobbyOnStopCalled(mDataChanged);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the list reference; removeListener detaches this fragment from the adapter's
        // callbacks.
        if (mHobbyCheckBoxList != null) {
            mHobbyCheckBoxList = null;
        }
        if (mAdapter != null) {
            mAdapter.removeListener();
        }
    }

    /**
     * Stores the drawer flag under the key that onCreate reads back.
     */
    public static ProfileEditHobbiesFragment newInstance(boolean openFromDrawer) {
        ProfileEditHobbiesFragment myFragment = new ProfileEditHobbiesFragment();
        Bundle args = new Bundle();
        args.putBoolean("bundle.key.user.open.from.drawer", openFromDrawer);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Callback Method from MainActivity.
     * When the phones backbutton is pressed in this fragment,
     * save the settings and goback, but in the case the IS an
     * error in updating the user filter settings, retry the WS
     * call if the user pressed the button.
     * When the retry was not a succeed, then cancel all update
     * actions and go back.
     */
    @Override
    public void doBack() {
        // If fragment not visible -> return
        if (!isAdded()) {
            return;
        }
        // Whether or not an earlier update failed, the back flag is set before updateAndGoBack, so
        // pending changes are posted once more and the screen is left whatever the result.
        if (bUpdateFilterWSErrorOccurred) {
            bIsBackButtonWithPreviousErrorPressed = true;
            updateAndGoBack();
        } else {
            bIsBackButtonWithPreviousErrorPressed = true;
            updateAndGoBack();
        }
    }

    @Override
    public String getListenerTag() {
        return TAG;
    }

    /**
     * This methods loads the data and displays the correct {@link Snackbar} message
     * in the case of an error (offline ...)
     */
    private void tryLoadingUserData() {
        // When offline, shows a persistent snackbar whose action calls this method again; when
        // online, hides any snackbar and requests the list.
        if (isAdded()) {
            // Check if we are not offline, at first
            if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
                showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
            } else {
                // Network available, so request the data from the server
                showSnackBar(false, null);
                getUserHobbies();
            }
        }
    }

    /**
     * Display or hides a available snackbar
     * which show the actionmessage and options
     *
     * @param isVisible   {@code true} if the SnackBar with the current message
     *                    should be displayed. Else {@code false} will hide the current
     *                    SnackBar.
     * @param textToShow  Possible text which should be displayed.
     */
    private void showSnackBar(boolean isVisible, String textToShow) {
        if (isAdded()) {
            if (isVisible) {
                // An indefinite snackbar stays until it is dismissed here, in onStop, or by
                // tapping its retry action.
                mSnackbar = Snackbar.make(mRoot, textToShow, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryLoadingUserData();
                    }
                }).show();
            } else if (!isVisible && mSnackbar != null && mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the menu
        menu.clear();

        inflater.inflate(R.menu.menu_profile_edit_hobbies, menu);
        mMenu = menu;
        MenuItem deleteItem = mMenu.findItem(R.id.action_delete);

        mAdapter.getHobbyCheckBoxList();

        MenuItem deleteReturnItem = mMenu.findItem(R.id.action_delete_return);
        // Exactly one of the two items shows, depending on the mode; showDeleteMode invalidates
        // the menu so these lines run again after each switch.
        deleteItem.setVisible(!mShowDeleteCheckBoxes);
        deleteReturnItem.setVisible(mShowDeleteCheckBoxes);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow saves like the hardware back key.
            case android.R.id.home:
                // Save or Update data and go back with the next backpressed call
                bIsBackButtonWithPreviousErrorPressed = true;
                updateAndGoBack();
                break;
            // Enters delete mode, and the adapter redraws the rows with checkboxes.
            case R.id.action_delete:
                showDeleteMode(true);
                mAdapter.refresh(mShowDeleteCheckBoxes);
                break;

            // Leaves delete mode and unchecks every hobby, so a later session starts with nothing
            // selected.
            case R.id.action_delete_return:
                resetCheckBoxList();
                showDeleteMode(false);
                mAdapter.refresh(mShowDeleteCheckBoxes);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entering grays the delete button and hides the add button; leaving removes the tint and
     * restores the add button. Both paths reset mDeleteButtonDisabled, so the button stays
     * inactive until onHobbyEditCheckBoxClicked reports a checked box.
     */
    private void showDeleteMode(boolean showIt) {
        if (showIt) {
            // Delete button
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.VISIBLE);
            mShowDeleteCheckBoxes = true;
            // FloatingActionButton
            mFloatingActionButton.setEnabled(false);
            mFloatingActionButton.hide();
        } else {
            // Delete button
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.GONE);
            mShowDeleteCheckBoxes = false;
            // FloatingActionButton
            mFloatingActionButton.setEnabled(true);
            mFloatingActionButton.show();
        }
        // Triggers onCreateOptionsMenu again so the delete and return items swap.
        getSuperActivity().invalidateOptionsMenu();
    }

    /**
     * Unselects each non-null hobby and rewrites the same list instance without null entries, so
     * the adapter sees the change after a refresh.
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
     * Collects the ids of selected hobbies; with none selected, no request is sent. For example,
     * selected ids 4 and 9 lead to updateUserHobbies(null, [4, 9]).
     */
    private void callDeleteHobbiesWS() {
        ArrayList<Integer> newList = new ArrayList<>();
        if (mHobbyCheckBoxList != null && !mHobbyCheckBoxList.isEmpty()) {
            for (Hobby hobby : mHobbyCheckBoxList) {
                if (hobby.isSelected()) {
                    newList.add(hobby.getIdHobby());
                }
            }
        }
        if (newList != null && !newList.isEmpty()) {
            updateUserHobbies(null, newList);
        }
    }

    /**
     * Keeps every hobby whose id is not in deletedList, using a linear scan per hobby. For
     * example, ids [1, 2, 3] with deleted [2] become [1, 3]. The empty-state text shows when
     * nothing remains.
     */
    private void updateAdapterWithRemovedElements(List<Integer> deletedList) {
        ArrayList<Hobby> newList = new ArrayList<>();
        for (Hobby hobby : mHobbyCheckBoxList) {
            if (deletedList != null && !deletedList.isEmpty()) {
                boolean addIt = true;
                for (Integer deletedKey : deletedList) {
                    if (deletedKey.intValue() == hobby.getIdHobby()) {
                        addIt = false;
                        break;
                    }
                }
                if (addIt) {
                    newList.add(hobby);
                }
            } else {
                newList.add(hobby);
            }
        }
        mHobbyCheckBoxList.clear();
        mHobbyCheckBoxList.addAll(newList);
        if (newList != null && !newList.isEmpty()) {
            mNoInterests.setVisibility(View.GONE);
        } else {
            mNoInterests.setVisibility(View.VISIBLE);
        }
        mAdapter.refresh(mShowDeleteCheckBoxes);
    }

    /**
     * Only hobbies flagged as changed are posted. When there are none, whether null or empty, the
     * method navigates back at once.
     */
    private void updateAndGoBack() {
        bIsBackButtonWithPreviousErrorPressed = true;
        // Save or Update data and go back with the next backpressed call
        List<Hobby> updatedList = getUpdatedHobbies();
        if (updatedList != null && !updatedList.isEmpty()) {
            updateUserHobbies(updatedList, null);
        } else {
            resetBackListenderAndGoBack();
        }
    }

    /**
     * Display the ProgressBar.
     *
     * @param isVisible {@code true} to display the ProgressBar. Else {@code false}
     *                  to hide the ProgressBar.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        // Called with true when a request is queued and with false from each response callback.
        if (isVisible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Get the hobby list of the user from the server and show them in the list.
     */
    private void getUserHobbies() {
        // The list is replaced only while the fragment is added and the activity is not paused;
        // otherwise the response is ignored. A response that is not a HobbyList leaves the list
        // empty and shows the no-interests text.
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (isAdded() && !getSuperActivity().isPaused()) {
                    if (mHobbyCheckBoxList != null) {
                        mHobbyCheckBoxList.clear();
                    }
                    if (mHobbyCheckBoxList == null) {
                        mHobbyCheckBoxList = new ArrayList<>();
                    }
                    if (object instanceof HobbyList) {
                        HobbyList list = (HobbyList) object;
                        if (list.getHobbyList() != null && !list.getHobbyList().isEmpty()) {
                            mHobbyCheckBoxList.addAll(list.getHobbyList());
                        }
                    }
                    if (mHobbyCheckBoxList == null || mHobbyCheckBoxList.isEmpty()) {
                        mNoInterests.setVisibility(View.VISIBLE);
                    } else {
                        mNoInterests.setVisibility(View.GONE);
                    }
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // Both error callbacks hide the progress bar and show a persistent snackbar whose
                // action retries the load.
                if (!getSuperActivity().isPaused() && isAdded()) {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };
        // The request uses the club id held by the application; the progress bar appears right
        // after queuing.
        RequestManager.getInstance().getHobbiesForUser(TeldeZoApplication.getClubId(), response);
        setProgressBarVisibility(true);
    }


    @Override
    public void onHobbyEditCheckBoxClicked(boolean isAtLeastOneCheckBoxActive) {
        // Only a change of state updates the button. For example, checking the first box turns it
        // white and active, and unchecking the last turns it gray again. Repeated reports of the
        // same state do nothing.
        if (isAtLeastOneCheckBoxActive && mDeleteButtonDisabled) {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButton.setTextColor(getResources().getColor(R.color.white));
            mDeleteButtonDisabled = false;
        } else {
            if (!isAtLeastOneCheckBoxActive && !mDeleteButtonDisabled) {
                mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
                mDeleteButtonDisabled = true;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ProfileEditHobbyFragmentListener; any other host
            // fails here with a ClassCastException naming the activity.
            mListener = (ProfileEditHobbyFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileFragmentListener");
        }
    }

    private void fillFieldsWithUserData(User user) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the click and onStop paths skip notifying a detached host.
        mListener = null;
    }

    /**
     * Appends each non-null hobby with no duplicate check and refreshes the adapter. mDataChanged
     * is set even when the input is null or empty.
     */
    public void addNewHobbies(List<Hobby> newHobbyList) {
        mDataChanged = true;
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
            }
        }
    }

    /**
     * Returns null when the list is null or empty, and otherwise a possibly empty list of changed
     * hobbies; updateAndGoBack treats both as nothing to save.
     */
    private List<Hobby> getUpdatedHobbies() {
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
     * One of the two lists is null: inserts come from updateAndGoBack, deletes from
     * callDeleteHobbiesWS. Offline during a back action, a toast is shown and the screen is left;
     * otherwise a persistent snackbar appears, and its action reloads the list rather than
     * retrying the update.
     */
    private void updateUserHobbies(final List<Hobby> hobbiesInsert, final List<Integer> hobbiesDelete) {

        if (!RequestManager.getInstance().isNetworkOnline()) {
            if (bIsBackButtonWithPreviousErrorPressed) {
                Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                resetBackListenderAndGoBack();
            } else {
                showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
                bUpdateFilterWSErrorOccurred = true;
            }
        } else {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (!getSuperActivity().isPaused() && isAdded() && object instanceof MessageWS) {
                        MessageWS msg = (MessageWS) object;
                        // Success requires the body's status field to equal 200; any other status
                        // counts as a failure.
                        if (msg != null && msg.getStatus() == 200) {
                            mDataChanged = true;
                            bUpdateFilterWSErrorOccurred = false;
                            // The delete path removes the ids locally and toasts the count with a
                            // singular or plural string. For example, 3 deletions show "3 "
                            // followed by the multiple-success text.
                            if (hobbiesDelete != null) {
                                updateAdapterWithRemovedElements(hobbiesDelete);
                                if (hobbiesDelete.size() > 1) {
                                    Toast.makeText(getActivity(), Integer.toString(hobbiesDelete.size()) + " " + getString(R.string.profile_edit_hobbies_delete_multiple_success),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), Integer.toString(hobbiesDelete.size()) + " " + getString(R.string.profile_edit_hobbies_delete_single_success),
                                            Toast.LENGTH_SHORT).show();
                                }
                                setProgressBarVisibility(false);
                            } else {
                                if (hobbiesInsert.size() > 1) {
                                }
                                // The insert path is reached only from a back action, so a
                                // successful save ends by leaving the screen. That call clears the
                                // back flag, which keeps the check below from navigating a second
                                // time.
                                setProgressBarVisibility(false);
                                resetBackListenderAndGoBack();
                            }
                        } else {
                            bUpdateFilterWSErrorOccurred = true;
                            Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                            setProgressBarVisibility(false);
                        }
                        // After a failure, or after a delete made while a back action was pending,
                        // the screen is left here.
                        if (bIsBackButtonWithPreviousErrorPressed) {
                            resetBackListenderAndGoBack();
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        // A functional error with a null message is ignored, so the progress bar
                        // stays visible.
                        if (messageWS != null) {
                            bUpdateFilterWSErrorOccurred = true;
                            Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
                            setProgressBarVisibility(false);
                            if (bIsBackButtonWithPreviousErrorPressed) {
                                resetBackListenderAndGoBack();
                            }
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        bUpdateFilterWSErrorOccurred = true;
                        Toast.makeText(getActivity(), getString(R.string.error_webservice_not_available), Toast.LENGTH_LONG).show();
                        setProgressBarVisibility(false);
                        if (bIsBackButtonWithPreviousErrorPressed) {
                            resetBackListenderAndGoBack();
                        }
                    }
                }

            };
            // Both lists go to the server in one request for the current club id.
            RequestManager.getInstance().postClubUserHobbies(TeldeZoApplication.getClubId(), hobbiesInsert, hobbiesDelete, response);
            setProgressBarVisibility(true);
        }
    }

    /**
     * Clears the back flag and unregisters this fragment before asking the activity to handle
     * back, so doBack is no longer registered when the activity processes that press.
     */
    private void resetBackListenderAndGoBack() {
        bIsBackButtonWithPreviousErrorPressed = false;
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        getSuperActivity().onBackPressed();
    }

    /**
     * Contract the host activity must implement; it is checked in onAttach.
     */
    public interface ProfileEditHobbyFragmentListener {

        /**
         * Receives the ids of all hobbies currently listed.
         */
        void onProfileEditHobbyShowCategories(ArrayList<Integer> idHobbies);

        /**
         * Called from onStop unless the screen was opened from the drawer; isDataChanged is true
         * if any update succeeded or hobbies were added.
         */
        void onProfileEditHobbyOnStopCalled(boolean isDataChanged);
    }
}
