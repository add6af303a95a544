/*
 * Shows a checklist of every language fetched from the web service and posts the ones the user
 * ticks back to the server. newInstance stores the ids of the languages the user already has in
 * the arguments, and onCreate hands them to a LanguageAddAdapter built over a single list that the
 * response handlers clear and refill in place. onResume starts one load, the adapter reports
 * checkbox changes that switch the add button between its grey and active look, and a click on the
 * active button sends the selected languages through postUserLanguages. When the server answers
 * with status 200, a toast is shown and the selection goes to the host activity, which onAttach
 * requires to implement ProfileAddLanguagesFragmentListener.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.adapter.LanguageAddAdapter;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.Language;
import io.teldezo.android.model.ws.results.LanguageList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lets the user pick languages to add to the profile. Use the
 * {@link ProfileEditLanguagesAddFragment#newInstance} factory method to create an instance of this fragment.
 */
public class ProfileEditLanguagesAddFragment extends AbstractFragment implements LanguageAddAdapter.LanguageClickListener {

    /**
     * Component fields
     */
    static public final String TAG = "ProfileEditLanguagesAddFragment";

    /**
     * newInstance writes the already-added ids under this key and onCreate reads them back, so
     * both sides must use the same constant.
     */
    private static final String BUNDLE_KEY_ALREADY_ADDED_LANGUAGES = "bundle.key.language.list";

    // Flag that indicates if the WS has already been called
    private boolean mFlagWSCalled = false;
    /**
     * Starts true to match the grey filter that onCreateView puts on the button.
     * onLanguageEditCheckBoxClicked flips it only when the selection moves between "none" and "at
     * least one".
     */
    private boolean mAddButtonDisabled = true;

    /**
     * Not assigned anywhere here, so it keeps the int default of 0. Its only use is as the
     * argument of getLanguages, which ignores it.
     */
    private int mLastCategoryId;

    // Array list of languages that already belong to the ex-pat but can't be included in the list
    private List<Integer> mAlreadyAddedLanguageList;
    /**
     * The same list object is given to the adapter in onCreate. Handlers must clear and addAll
     * rather than assign a new list, because the adapter would keep showing the old object.
     */
    private List<Language> mLanguageList;

    // Adapter
    private LanguageAddAdapter mAdapterLanguage;

    // Callback to the parent activity (the one where the fragment is attached to)
    private ProfileAddLanguagesFragmentListener mListener;

    /**
     * View fields
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Application context taken in onCreate; it is used only to build the LinearLayoutManager.
     */
    private Context mContext;
    private RelativeLayout mRoot;
    private Snackbar mSnackbar;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private Button mAddLanguagesButton;


    /**
     * Returns a brand new instance of this fragment
     *
     * @param serializableList ids of the languages the user already has
     * @return the new fragment
     */
    public static ProfileEditLanguagesAddFragment newInstance(ArrayList<Integer> serializableList) {
        ProfileEditLanguagesAddFragment myFragment = new ProfileEditLanguagesAddFragment();

        // Pass the already added languages list as an argument
        Bundle args = new Bundle();
        // A null list is stored as is. onCreate then reads null and the adapter receives null for
        // the already-added ids.
        args.putIntegerArrayList(BUNDLE_KEY_ALREADY_ADDED_LANGUAGES, serializableList);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters
        Bundle args = getArguments();
        // When the arguments or the key are missing, mAlreadyAddedLanguageList stays null and is
        // passed to the adapter that way.
        if (args != null) {
            if (args.containsKey(BUNDLE_KEY_ALREADY_ADDED_LANGUAGES)) {
                mAlreadyAddedLanguageList = args.getIntegerArrayList(BUNDLE_KEY_ALREADY_ADDED_LANGUAGES);
            }
        }

        // The fragment is attached by the time onCreate runs, so getActivity() returns the host
        // here.
        mContext = getActivity().getApplicationContext();

        mLanguageList = new ArrayList<>();

        // Built once per fragment instance, before any view exists. Each call to onCreateView only
        // reattaches this adapter, so the loaded list survives view recreation.
        mAdapterLanguage = new LanguageAddAdapter(mLanguageList, mAlreadyAddedLanguageList, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load data: make the WS call if it hasn't been made before
        if (!mFlagWSCalled) {
            // The flag is set even when the device is offline, so onResume never retries by
            // itself. After the first attempt, only the snackbar action reloads the list, unless
            // a list response was dropped while paused.
            tryLoadingData();
            mFlagWSCalled = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Always hide the snackbar on stop
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Tries to load all the necessary data, firstly checking if there is a connection available
     */
    private void tryLoadingData() {
        // The snackbar branch needs both offline and added. An offline device with a detached
        // fragment falls into the else branch and requests anyway.
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
        } else {
            getLanguages(mLastCategoryId);
            // Hides an earlier offline snackbar, for example after its retry action succeeds in
            // starting a request.
            showSnackBar(false, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_edit_add_languages, container, false);

        // Root view, used to show the snackbar
        mRoot = (RelativeLayout) view.findViewById(R.id.profile_edit_show_categories_root);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_edit_add_languages_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_add_languages_progressbar);
        mAddLanguagesButton = (Button) view.findViewById(R.id.profile_edit_add_languages_button);
        mAddLanguagesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // A click while the button looks grey does nothing. A null or empty selection also
                // sends nothing, so addLanguages always gets at least one language.
                if (!mAddButtonDisabled && mAdapterLanguage != null && mListener != null) {
                    List<Language> languagesAdd = mAdapterLanguage.getSelectedLanguages();
                    if (languagesAdd != null && !languagesAdd.isEmpty()) {
                        addLanguages(languagesAdd);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mAdapterLanguage);

        // Set up the toolbar
        mToolbar = (Toolbar) view.findViewById(R.id.profile_edit_choose_category_toolbar);
        mToolbar.setTitle(getString(R.string.profile_edit_languages_add));
        // The fragment's toolbar becomes the activity's action bar, so getSupportActionBar below
        // returns it. setHasOptionsMenu makes the menu callbacks reach this fragment.
        getSuperActivity().setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);

        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // Applies the disabled look that matches mAddButtonDisabled's starting value.
        // onLanguageEditCheckBoxClicked reapplies the same filter and colour.
        mAddLanguagesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mAddLanguagesButton.setTextColor(getResources().getColor(R.color.grey_medium));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the activity or other fragments, leaving only the Up arrow enabled
        // in onCreateView.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like back. The switch then falls through, and the super result is
                // returned for every item, including home.
                getSuperActivity().onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a message to the user, using a snack bar
     *
     * @param isVisible
     * @param textToShow
     */
    private void showSnackBar(boolean isVisible, String textToShow) {
        // Does nothing when the fragment is not added. A show request with a null mRoot is also
        // ignored.
        if (isAdded()) {
            if (isVisible && mRoot != null) {
                // LENGTH_INDEFINITE keeps the bar up until the hide branch, onStop or the user
                // dismisses it. Its action reruns tryLoadingData, which when online starts a
                // request and hides the bar.
                mSnackbar = Snackbar
                        .make(mRoot, textToShow, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.error_load_data_action_snackbar_text),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tryLoadingData();
                                    }
                                });
                mSnackbar.show();
            } else if (!isVisible) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

            }
        }
    }

    /**
     * Sets the visibility of the progressBar (spinner)
     *
     * @param visible
     */
    private void setProgressBarVisibility(boolean visible) {
        if (isAdded()) {
            if (visible && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Retrieves all the languages from the WS
     *
     * @param idCategory not used, all the languages are retrieved
     */
    private void getLanguages(final int idCategory) {
        // Each request gets its own listener. Every callback checks that the fragment is added and
        // the host is not paused before touching the list or the views.
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest httpRequest, Object objectToDeserialize) {

                // A response that arrives while the host is paused is dropped. The else branch
                // re-arms onResume so it requests again.
                if (isAdded() && !getSuperActivity().isPaused()) {
                    if (mLanguageList != null) {
                        mLanguageList.clear();
                    }

                    // Covers the case where onDestroy already released the list.
                    if (mLanguageList == null) {
                        mLanguageList = new ArrayList<>();
                    }

                    // Any payload that is not a LanguageList, null included, counts as a failure:
                    // the list stays empty and the retry snackbar appears.
                    if (objectToDeserialize instanceof LanguageList) {
                        LanguageList deserializedLanguageList = (LanguageList) objectToDeserialize;
                        // A null or empty language list from the server leaves the screen empty,
                        // with no snackbar.
                        if (deserializedLanguageList.getLanguageList() != null && !deserializedLanguageList.getLanguageList().isEmpty()) {
                            mLanguageList.addAll(deserializedLanguageList.getLanguageList());
                        }
                    } else {
                        mLanguageList.clear();
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    }

                    // The adapter reads the refilled shared list. The spinner is hidden only after
                    // the data is in place.
                    mAdapterLanguage.notifyDataSetChanged();
                    setProgressBarVisibility(false);
                } else {
                    // Let onResume request the list again
                    mFlagWSCalled = false;
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest httpRequest, MessageWS message) {
                // Unlike a dropped success response, this path leaves mFlagWSCalled set, so only
                // the snackbar action retries. A null message skips the whole block.
                if (!getSuperActivity().isPaused() && message != null && isAdded()) {
                    mLanguageList.clear();
                    mAdapterLanguage.notifyDataSetChanged();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest httpRequest) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    mLanguageList.clear();
                    mAdapterLanguage.notifyDataSetChanged();
                    setProgressBarVisibility(false);
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // Make the WS call
        RequestManager.getInstance().getLanguagesAll(response);
        // The spinner appears once the request is queued. Each callback that handles the outcome
        // hides it again.
        setProgressBarVisibility(true);
    }

    @Override
    public void onLanguageClicked(Hobby hobby) {
        // Nothing. Not used for edit
    }

    @Override
    public void onLanguageEditCheckBoxClicked(boolean atLeastOneCheckboxSelected) {
        // The look changes only on transitions. For example, ticking a second box while one is
        // already ticked finds mAddButtonDisabled false and changes nothing.
        if(atLeastOneCheckboxSelected && mAddButtonDisabled){
            mAddLanguagesButton.getBackground().clearColorFilter();
            mAddLanguagesButton.setTextColor(getResources().getColor(R.color.white));
            mAddButtonDisabled = false;
        } else if (!atLeastOneCheckboxSelected && !mAddButtonDisabled) {
            mAddLanguagesButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mAddLanguagesButton.setTextColor(getResources().getColor(R.color.grey_medium));
            mAddButtonDisabled = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener. Otherwise attaching fails with a
            // ClassCastException carrying the activity's description.
            mListener = (ProfileAddLanguagesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the lists and the adapter's listener
        if (mAlreadyAddedLanguageList != null) {
            mAlreadyAddedLanguageList = null;
        }

        if (mLanguageList != null) {
            mLanguageList = null;
        }

        if (mAdapterLanguage != null) {
            // The adapter is told to drop its listener, which is this fragment.
            mAdapterLanguage.removeListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click handler and the add success path both check mListener for null, so callbacks
        // after detach skip notifying the host.
        mListener = null;
    }

    /**
     * Adds a number of languages
     */
    private void addLanguages(final List<Language> languagesAdd) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest httpRequest, Object objectToDeserialize) {
                // The success path needs the host not paused, a MessageWS payload and an attached
                // fragment. Any other payload shows the standard error dialog, but only while
                // attached.
                if (!getSuperActivity().isPaused() && objectToDeserialize instanceof MessageWS && isAdded()) {
                    final MessageWS message = (MessageWS) objectToDeserialize;

                    // Only status 200 counts as success. Any other status in the MessageWS shows
                    // the standard error dialog.
                    if (message != null && message.getStatus() == 200){
                        if (mListener != null) {
                            // With several languages, the count is formatted into the plural
                            // string, for example "3". With exactly one, that language's name is
                            // followed by the single-success text; the list cannot be empty
                            // because the click handler rejects empty selections.
                            if (languagesAdd.size() > 1){
                                Toast.makeText(getActivity(), String.format(getString(R.string.profile_edit_languages_add_multiple_success), Integer.toString(languagesAdd.size())), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), languagesAdd.get(0).getLanguageName() + " " + getString(R.string.profile_edit_languages_add_single_success), Toast.LENGTH_SHORT).show();
                            }

                            // The host receives the same list that was posted, after the toast is
                            // shown.
                            mListener.onProfileAddLanguagesNewLanguagesSelected(languagesAdd);
                        }
                    }
                    else {
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    }
                } else {
                    if (isAdded()) {
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    }
                }
                // Runs after every success callback, including those skipped because the host was
                // paused.
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest httpRequest, MessageWS message) {
                if (!getSuperActivity().isPaused() && message != null && isAdded()) {
                    getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    setProgressBarVisibility(false);
                }
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest httpRequest) {
                if (!getSuperActivity().isPaused() && isAdded()) {
                    getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                    setProgressBarVisibility(false);
                }
            }
        };

        // Make the WS call
        RequestManager.getInstance().postUserLanguages(TeldeZoApplication.getClubId(), languagesAdd, null, response);
        setProgressBarVisibility(true);
    }

    private void fillFieldsWithUserData(User userWS) {

    }

    /**
     * Notifies the activity of certain events (languages added)
     */
    public interface ProfileAddLanguagesFragmentListener {
        /**
         * Called only after the server returns status 200, with the exact list that was sent.
         */
        void onProfileAddLanguagesNewLanguagesSelected(List<Language> languagesAdd);
    }
}
