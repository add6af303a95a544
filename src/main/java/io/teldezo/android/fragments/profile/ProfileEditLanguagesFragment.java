/*
 * Shows the user's languages in a RecyclerView, lets the user add, select and delete them, and
 * posts changes to the web service. The languages are fetched once, on the first onCreateView;
 * later edits are made in place on mLanguageCheckBoxList (clear then addAll, or append), and each
 * is followed by mAdapter.refresh with the current delete-mode flag. Deletions are posted as soon
 * as the delete button is pressed. Languages whose isChanged is true are posted when the user
 * leaves through the toolbar arrow or the activity's back handling. The host activity provides the
 * language picker and, in onStop, is told whether anything changed unless the screen was opened
 * from the drawer.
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
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.adapter.LanguageEditAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Language;
import io.teldezo.android.model.ws.results.LanguageList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives checkbox events from LanguageEditAdapter and back presses from MainActivity, which
 * reaches it through doBack while it is registered between onResume and onStop.
 */
public class ProfileEditLanguagesFragment extends AbstractFragment implements LanguageEditAdapter.LanguageEditItemListener, AbstractFragment.OnBackPressedListener {

    /**
     * Returned by getListenerTag so the activity can tell this back listener apart from others.
     */
    public static final String TAG = "ProfileEditLanguagesFragment";

    private RecyclerView.LayoutManager mLayoutManager;
    private LanguageEditAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private Context mContext;
    private Button mDeleteButton;
    private ProgressBar mProgressBar;
    private Menu mMenu;
    private FloatingActionButton mFloatingActionButton;
    private Snackbar mSnackbar;
    private CoordinatorLayout mRoot;

    private List<Integer> mKeysDeletedList;
    /**
     * Languages being displayed; set to null in onDestroy, which is why most methods check it for
     * null first.
     */
    private List<Language> mLanguageCheckBoxList;
    /**
     * True in delete mode; passed to the adapter on every refresh and used to choose which delete
     * menu item is visible.
     */
    private boolean mShowDeleteCheckBoxes = false;
    /**
     * While true the delete button stays visible but its clicks are ignored; only
     * onLanguageEditCheckBoxClicked sets it to false.
     */
    private boolean mDeleteButtonDisabled = true;
    /**
     * Set when leaving is requested, so the update callbacks know to navigate back once the post
     * finishes, whether it succeeded or failed.
     */
    private boolean mGoBackPressed = false;
    /**
     * Keeps a recreated view, for example after returning from the back stack, from fetching the
     * languages again.
     */
    private boolean mFlagWSCalled = false;
    private boolean mIsOpenFromDrawer = false;
    /**
     * Set when languages are added or the server confirms a post, then reported to the host in
     * onStop.
     */
    private boolean mDataChanged = false;

    private ProfileEditLanguagesFragmentListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used only for the layout manager, so no activity reference is
        // held there.
        mContext = getActivity().getApplicationContext();

        Bundle args = getArguments();
        // Uses the same key that newInstance writes; with no arguments the flag stays false.
        if (args != null && args.containsKey("bundle.key.user.open.from.drawer")) {
            mIsOpenFromDrawer = args.getBoolean("bundle.key.user.open.from.drawer");
        }

        mLanguageCheckBoxList = new ArrayList<>();
        // The adapter is created once here, so it survives view recreation along with the list it
        // was given.
        mAdapter = new LanguageEditAdapter(mLanguageCheckBoxList, mShowDeleteCheckBoxes, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_profile_edit_languages, container,
                false);

        mRoot = (CoordinatorLayout) view.findViewById(R.id.profile_edit_root);

        mFloatingActionButton = (FloatingActionButton)
                view.findViewById(R.id.fragment_profile_edit_languages_floatingactionbutton);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the host the ids of every non-null listed language; for languages with ids
                // 3 and 7 it passes [3, 7], and an empty list passes an empty one.
                if (mListener != null && mLanguageCheckBoxList != null) {
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    if (!mLanguageCheckBoxList.isEmpty()) {
                        for (Language language : mLanguageCheckBoxList) {
                            if (language != null) {
                                newList.add(language.getIdLanguage());
                            }
                        }
                    }
                    mListener.onProfileEditLanguagesShowLanguages(newList);
                }
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_languages_progressbar);

        mDeleteButton = (Button) view.findViewById(R.id.profile_edit_languages_delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order matters: callDeleteLanguagesWS reads the selected flags before
                // resetCheckBoxList clears them, so swapping the two calls would send no
                // deletions.
                if (!mDeleteButtonDisabled) {
                    callDeleteLanguagesWS();
                    resetCheckBoxList();
                    showDeleteMode(false);
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                }
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_edit_languages_toolbar);
        toolbar.setTitle(getString(R.string.profile_edit_languages_title));
        // The toolbar becomes the activity's action bar, and setHasOptionsMenu makes
        // onCreateOptionsMenu and onOptionsItemSelected run for this fragment.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_edit_languages_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        if (!mFlagWSCalled) {
            tryLoadingUserData();
            mFlagWSCalled = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        // Registered here and removed in onStop, so back presses reach doBack only while this
        // screen is in front.
        super.onResume();
        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);

        // The snackbar is LENGTH_INDEFINITE, so without this it would stay up after the screen
        // stops.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }

        // Screens opened from the drawer never send this callback, even when mDataChanged is true.
        if (mListener != null && !mIsOpenFromDrawer) {
            mListener.onProfileEditLanguagesOnStopCalled(mDataChanged);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLanguageCheckBoxList != null) {
            mLanguageCheckBoxList = null;
        }

        if (mAdapter != null) {
            // Detaches this fragment from the adapter so the adapter no longer calls back into it.
            mAdapter.removeListener();
        }
    }

    /**
     * Creates the fragment with its drawer flag stored in the arguments, so the flag is read again
     * in onCreate after recreation.
     */
    public static ProfileEditLanguagesFragment newInstance(boolean openFromDrawer) {
        ProfileEditLanguagesFragment myFragment = new ProfileEditLanguagesFragment();

        Bundle args = new Bundle();
        args.putBoolean("bundle.key.user.open.from.drawer", openFromDrawer);
        myFragment.setArguments(args);

        return myFragment;
    }

    private void tryLoadingUserData() {
        // The offline snackbar appears only when the device is offline and the fragment is
        // attached; in every other case the fetch starts and any visible snackbar is hidden.
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        } else {
            getUserLanguages();
            showSnackBar(false, null);
        }
    }

    /**
     * Showing builds an indefinite snackbar whose action calls tryLoadingUserData again, so the
     * user retries by hand; hiding dismisses it only if one is currently shown. Does nothing while
     * detached.
     */
    private void showSnackBar(boolean isVisible, String textToShow) {
        if (isAdded()) {
            if (isVisible) {
                mSnackbar = Snackbar.make(mRoot, textToShow, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tryLoadingUserData();
                    }
                }).show();
            } else if (!isVisible) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from being duplicated when invalidateOptionsMenu rebuilds the
        // menu after each mode switch.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_edit_hobbies, menu);
        mMenu = menu;

        MenuItem deleteItem = mMenu.findItem(R.id.action_delete);
        mAdapter.getLanguageCheckBoxList();
        MenuItem deleteReturnItem = mMenu.findItem(R.id.action_delete_return);

        // Only one of the two items is visible at a time: delete outside delete mode, return
        // inside it.
        deleteItem.setVisible(!mShowDeleteCheckBoxes);
        deleteReturnItem.setVisible(mShowDeleteCheckBoxes);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar arrow behaves like the back key, so pending changes are posted before
            // leaving.
            case android.R.id.home:
                updateAndGoBack();
                break;

            case R.id.action_delete:
                // showDeleteMode only updates fields and views, so the adapter is refreshed
                // afterwards to show or hide the checkboxes.
                showDeleteMode(true);
                mAdapter.refresh(mShowDeleteCheckBoxes);
                break;

            case R.id.action_delete_return:
                // Leaving delete mode without deleting clears every selection so none carries over
                // to the next visit.
                resetCheckBoxList();
                showDeleteMode(false);
                mAdapter.refresh(mShowDeleteCheckBoxes);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches set mDeleteButtonDisabled to true, so the button always starts dimmed and
     * inactive until a checkbox is ticked. The floating button is hidden in delete mode so a
     * language cannot be added mid-selection. invalidateOptionsMenu rebuilds the menu to swap the
     * delete items.
     */
    private void showDeleteMode(boolean showIt) {
        if (showIt) {
            mDeleteButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mDeleteButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.VISIBLE);
            mShowDeleteCheckBoxes = true;
            mFloatingActionButton.setEnabled(false);
            mFloatingActionButton.hide();
        } else {
            mDeleteButton.getBackground().clearColorFilter();
            mDeleteButtonDisabled = true;
            mDeleteButton.setVisibility(View.GONE);
            mShowDeleteCheckBoxes = false;
            mFloatingActionButton.setEnabled(true);
            mFloatingActionButton.show();
        }

        getSuperActivity().invalidateOptionsMenu();
    }

    /**
     * Clears the selected flag on each language and drops null entries, editing the same list in
     * place; a null or empty list is left untouched.
     */
    private void resetCheckBoxList() {
        ArrayList<Language> newList = new ArrayList<Language>();

        if (mLanguageCheckBoxList != null && !mLanguageCheckBoxList.isEmpty()) {
            for (Language language : mLanguageCheckBoxList) {
                if (language != null) {
                    language.setSelected(false);
                    newList.add(language);
                }
            }
            mLanguageCheckBoxList.clear();
            mLanguageCheckBoxList.addAll(newList);
        }
    }

    /**
     * The flag is set before the request so its callbacks navigate back. If nothing has changed,
     * or the list is null or empty, the screen is left immediately.
     */
    private void updateAndGoBack() {
        mGoBackPressed = true;
        List<Language> updatedList = getUpdatedLanguages();
        if (updatedList != null && !updatedList.isEmpty()) {
            updateUserLanguages(updatedList, null);
        } else {
            resetBackListenderAndGoBack();
        }
    }

    /**
     * Collects the ids of the selected languages; for example, selecting ids 2 and 5 posts deletes
     * [2, 5] with no inserts. Nothing is sent when no language is selected.
     */
    private void callDeleteLanguagesWS() {
        ArrayList<Integer> newList = new ArrayList<>();
        if (mLanguageCheckBoxList != null && !mLanguageCheckBoxList.isEmpty()) {
            for (Language language : mLanguageCheckBoxList) {
                if (language.isSelected()) {
                    newList.add(language.getIdLanguage());
                }
            }
        }

        if (newList != null && !newList.isEmpty()) {
            updateUserLanguages(null, newList);
        }
    }

    /**
     * Keeps only languages whose id is absent from deletedList; for ids [1, 2, 3] and deleted [2]
     * the list becomes [1, 3]. A null or empty deletedList keeps every language.
     */
    private void updateAdapterWithRemovedElements(List<Integer> deletedList) {
        if (mLanguageCheckBoxList != null && !mLanguageCheckBoxList.isEmpty()) {
            ArrayList<Language> newList = new ArrayList<>();
            boolean hobbyNotDeleted;

            for (Language language : mLanguageCheckBoxList) {
                if (deletedList != null && !deletedList.isEmpty()) {
                    hobbyNotDeleted = true;
                    for (Integer deletedKey : deletedList) {
                        if ((deletedKey).intValue() == language.getIdLanguage()) {
                            hobbyNotDeleted = false;
                            break;
                        }
                    }
                    if (hobbyNotDeleted) {
                        newList.add(language);
                    }
                } else {
                    newList.add(language);
                }
            }
            mLanguageCheckBoxList.clear();
            mLanguageCheckBoxList.addAll(newList);
            mAdapter.refresh(mShowDeleteCheckBoxes);
        }
    }

    /**
     * Does nothing while detached, so late network callbacks cannot touch a view that is gone.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        if (isAdded()) {
            if (isVisible && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the user's languages from the web service.
     */
    private void getUserLanguages() {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // A response that arrives while the fragment is detached is ignored. A result
                // that is not a LanguageList leaves the list empty.
                if (isAdded()) {
                    // The old contents are cleared first so a reload replaces the list rather than
                    // appending to it.
                    if (mLanguageCheckBoxList != null) {
                        mLanguageCheckBoxList.clear();
                    }

                    // The list may have been set to null in onDestroy, so it is recreated before
                    // use.
                    if (mLanguageCheckBoxList == null) {
                        mLanguageCheckBoxList = new ArrayList<Language>();
                    }

                    if (object instanceof LanguageList) {
                        LanguageList list = (LanguageList) object;

                        if (list.getLanguageList() != null && !list.getLanguageList().isEmpty()) {
                            mLanguageCheckBoxList.addAll(list.getLanguageList());
                        }

                    }
                    mAdapter.refresh(mShowDeleteCheckBoxes);
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request,
                                          MessageWS messageWS) {
                // Errors that arrive while the activity is paused or the fragment is detached are
                // dropped silently; otherwise a retry snackbar is shown.
                if (getSuperActivity().isPaused() || !isAdded()) {

                } else {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError,
                                    JacksonJsonRequest request) {
                if (getSuperActivity().isPaused() || !isAdded()) {

                } else {
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // The progress bar is shown after the request is queued; every callback branch that runs
        // while attached hides it again.
        RequestManager.getInstance().getLanguagesForUser(response);
        setProgressBarVisibility(true);
    }

    /**
     * The look and the flag change only on transitions: the first ticked box enables the button,
     * and unticking the last one dims it again. Repeated events in the same state do nothing.
     */
    @Override
    public void onLanguageEditCheckBoxClicked(boolean isAtLeastOneCheckBoxActive) {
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

    @Override
    public void doBack() {
        if (isAdded()) {
            updateAndGoBack();
        }
    }

    @Override
    public String getListenerTag() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ProfileEditLanguagesFragmentListener; if it does
            // not, attaching fails with a ClassCastException that names the activity.
            mListener = (ProfileEditLanguagesFragmentListener) activity;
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
        // Cleared so that callbacks arriving after detach skip the host, since they check
        // mListener for null.
        mListener = null;
    }

    /**
     * Called by the host with newly picked languages; non-null ones are appended and mDataChanged
     * is set. Nothing is posted here: on leaving, updateAndGoBack posts the languages whose
     * isChanged returns true.
     */
    public void addNewLanguages(List<Language> newLanguageList) {

        if (mLanguageCheckBoxList == null) {
            mLanguageCheckBoxList = new ArrayList<Language>();
        }

        if (newLanguageList != null && !newLanguageList.isEmpty()) {
            mDataChanged = true;
            for (Language language : newLanguageList) {
                if (language != null) {
                    mLanguageCheckBoxList.add(language);
                }
            }

            if (mAdapter != null) {
                mAdapter.refresh(mShowDeleteCheckBoxes);
            }


        }
    }

    /**
     * Returns null for a null or empty list, and otherwise the languages whose isChanged is true,
     * which may be an empty list; updateAndGoBack treats both null and empty as nothing to save.
     */
    private List<Language> getUpdatedLanguages() {
        List<Language> updatedLanguages = null;

        if (mLanguageCheckBoxList != null && !mLanguageCheckBoxList.isEmpty()) {

            updatedLanguages = new ArrayList<Language>();
            for (Language language : mLanguageCheckBoxList) {
                if (language.isChanged()) {
                    updatedLanguages.add(language);
                }
            }
        }

        return updatedLanguages;
    }

    /**
     * Callers in this file pass exactly one non-null list: inserts from updateAndGoBack or
     * deletions from callDeleteLanguagesWS. Success means a MessageWS result with status 200.
     */
    private void updateUserLanguages(final List<Language> languagesInsert, final List<Integer> languagesDelete) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // A paused activity, a detached fragment or a result that is not a MessageWS is
                // treated as a failure; the dialog appears only if still attached, and this branch
                // does not navigate back.
                if (getSuperActivity().isPaused() || !isAdded() || !(object instanceof MessageWS)) {
                    if (isAdded()) {
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                        setProgressBarVisibility(false);
                    }

                } else {
                    MessageWS msg = (MessageWS) object;
                    if (msg != null && msg.getStatus() == 200) {

                        mDataChanged = true;

                        // Deletion path: drops the removed languages locally and shows a toast
                        // with the count; for example, 3 deletions show "3 " followed by the
                        // multiple-success text, and 1 shows the single-success text.
                        if (languagesDelete != null) {
                            updateAdapterWithRemovedElements(languagesDelete);
                            if (languagesDelete.size() > 1) {
                                Toast.makeText(getActivity(), Integer.toString(languagesDelete.size()) + " " + getString(R.string.profile_edit_languages_delete_multiple_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), Integer.toString(languagesDelete.size()) + " " + getString(R.string.profile_edit_languages_delete_single_success), Toast.LENGTH_SHORT).show();
                            }
                            setProgressBarVisibility(false);

                        } else {
                            if (languagesInsert.size() > 1) {
                            }

                            // Insert path: navigates back only when this post was started by
                            // leaving the screen.
                            if (mGoBackPressed) {
                                resetBackListenderAndGoBack();
                            }
                        }
                    } else {
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                        setProgressBarVisibility(false);
                        // A non-200 status on the insert path with a pending back still leaves the
                        // screen, so a failed save does not stop the user from exiting.
                        if (languagesDelete == null && mGoBackPressed) {
                            resetBackListenderAndGoBack();
                        }
                    }
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request,
                                          MessageWS messageWS) {
                // Functional errors are ignored while paused, detached or without a message;
                // otherwise an error dialog is shown and any pending back is completed.
                if (getSuperActivity().isPaused() || !isAdded() || messageWS == null) {

                } else {
                    getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    setProgressBarVisibility(false);

                    if (mGoBackPressed) {
                        resetBackListenderAndGoBack();
                    }
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError,
                                    JacksonJsonRequest request) {
                if (getSuperActivity().isPaused() || !isAdded()) {

                } else {
                    getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                    setProgressBarVisibility(false);

                    if (mGoBackPressed) {
                        resetBackListenderAndGoBack();
                    }
                }
            }
        };

        // The club id from TeldeZoApplication is sent with both lists, and the progress bar is
        // shown after the request is queued.
        RequestManager.getInstance().postUserLanguages(TeldeZoApplication.getClubId(), languagesInsert, languagesDelete, response);
        setProgressBarVisibility(true);
    }

    /**
     * The listener is removed before onBackPressed so the activity does not call doBack again,
     * which would post the changes a second time.
     */
    private void resetBackListenderAndGoBack() {
        mGoBackPressed = false;
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        getSuperActivity().onBackPressed();
    }

    /**
     * Must be implemented by the host activity, as checked in onAttach.
     */
    public interface ProfileEditLanguagesFragmentListener {
        /**
         * Receives the ids of the languages already listed when the floating button is pressed.
         */
        public void onProfileEditLanguagesShowLanguages(ArrayList<Integer> newListLanguages);

        /**
         * Receives mDataChanged from onStop, but only for screens not opened from the drawer.
         */
        public void onProfileEditLanguagesOnStopCalled(boolean dataChanged);
    }
}
