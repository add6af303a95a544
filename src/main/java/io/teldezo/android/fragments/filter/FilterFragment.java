/*
 * Shows the user's search filter as a list of tappable values, loads it from the web service and
 * uploads each edit right away. onResume registers the fragment as a back listener and calls
 * tryLoadingUserData, which either shows an offline snackbar or starts getFilter; the response
 * fills mFilter and the text views. Each tap passes mFilter and an integer criterion code to
 * openFilterDetailFragment, and an edited Filter returns through updateFilterDerivedByDetail,
 * which refreshes the views and calls updateFilterWS. If an upload fails,
 * bUpdateFilterWSErrorOccurred makes the next back or home press retry the upload first and leave
 * once it finishes. onStop tells the host activity, through FilterFragmentListener, whether any
 * edit was applied.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Filter;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.views.FilterBoxHobbiesView;

/**
 * Implements OnBackPressedListener so that MainActivity can route back presses to doBack while
 * this fragment is registered.
 */
public class FilterFragment extends AbstractFragment implements AbstractFragment.OnBackPressedListener {

    /**
     * Private fields
     */
    public static final String TAG = "FilterFragment";
    private TextView mAgeFromView;
    private TextView mAgeToView;
    /**
     * Holds the application context taken in onCreate, which the Filter text getters use to
     * resolve labels.
     */
    private Context mContext;
    private TextView mDrinkingView;
    private EditText mDescriptionView;
    private RelativeLayout mHobbyTitleLayout;
    private TextView mIntentView;
    private TextView mFitnessLevelView;
    /**
     * Set in onAttach and cleared in onDetach, so onStop has to check it for null.
     */
    private FilterFragmentListener mListener;
    private TextView mGenderView;
    /**
     * Stays null until the first successful load, which is why every click handler checks it
     * before opening an editor.
     */
    private Filter mFilter;
    private FilterBoxHobbiesView mFilterBoxHobbiesView;
    private TextView mProfilesView;
    private ProgressBar mProgressBar;
    private CoordinatorLayout mRoot;
    private ScrollView mScrollView;
    private TextView mSmokingView;
    private TextView mWithinView;
    /**
     * The most recently created snackbar, kept so that showSnackBar and onStop can dismiss it
     * later.
     */
    private Snackbar mSnackbar;

    // flag to check if there was an error updating the filter status
    private boolean bUpdateFilterWSErrorOccurred = false;
    // flag to check if the back button was pressed after an error while updating the filter webservice
    private boolean bIsBackButtonWithPreviousErrorPressed = false;
    // flag to check if the data was changed and needs to be refreshed
    private boolean mDataChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be attached, because getActivity is dereferenced here.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);

        // Passes true, so if a filter is already loaded only its hobbies and all-hobbies flag are
        // taken from the server, and other fields edited locally are kept.
        tryLoadingUserData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container,
            false);

        // init views
        mRoot = (CoordinatorLayout) view.findViewById(R.id.filter_edit_root);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_filter_progressbar);
        mScrollView = (ScrollView) view.findViewById(R.id.filter_nestedscrollview);
        mGenderView = (TextView) view.findViewById(R.id.filter_gender_value);
        mAgeFromView = (TextView) view.findViewById(R.id.filter_age_from_value);
        mAgeToView = (TextView) view.findViewById(R.id.filter_age_to_value);
        mWithinView = (TextView) view.findViewById(R.id.filter_max_range_value);
        mIntentView = (TextView) view.findViewById(R.id.filter_reason_value);
        mFitnessLevelView = (TextView) view.findViewById(R.id.filter_fitness_level_value);
        mDrinkingView = (TextView) view.findViewById(R.id.filter_drinking_value);
        mSmokingView = (TextView) view.findViewById(R.id.filter_smoking_value);
        mProfilesView = (TextView) view.findViewById(R.id.filter_photo_value);
        mFilterBoxHobbiesView = (FilterBoxHobbiesView) view.findViewById(R.id.filter_hobbies_filterboxhobbies);
        // The hobby box gets its own edit callback using criterion 10, the one code that
        // openFilterDetailFragment sends to the hobby editor instead of the generic detail
        // fragment.
        mFilterBoxHobbiesView.setActivity(getSuperActivity(), new FilterBoxHobbiesView.FilterBoxHobbiesListener() {
            @Override
            public void onFilterBoxHobbiesEditClicked() {
                if (mFilter != null) {
                    int filterCriteria = 10;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.filter_toolbar);

        toolbar.setTitle(getString(R.string.filter_title));
        // The toolbar becomes the activity's action bar, and setHasOptionsMenu makes this fragment
        // receive onCreateOptionsMenu and the home (up) item in onOptionsItemSelected.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // set click listener for gender view
        mGenderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 1;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for fromAge View
        mAgeFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 21;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for toAge View
        mAgeToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 23;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for within view
        mWithinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 7;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for intent (reason) view
        mIntentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 6;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for fitness view
        mFitnessLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 5;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for drinking view
        mDrinkingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 3;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for smoking view
        mSmokingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 4;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        // set click listener for profiles view
        mProfilesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilter != null) {
                    int filterCriteria = 8;
                    openFilterDetailFragment(mFilter, filterCriteria);
                }
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }

        if (mListener != null) {
            // mDataChanged is only ever set to true in this class, so once an edit has been
            // applied every later stop reports true.
            mListener.onFilterOnStopCalled(mDataChanged);
        }
    }

    /**
     * Interface for communication with Activity
     */
    public interface FilterFragmentListener {
        /**
         * Receives true when updateFilterDerivedByDetail has accepted at least one edited filter
         * during this fragment's lifetime.
         */
        void onFilterOnStopCalled(boolean pDataChanged);
    }


    @Override
    public void doBack() {
        // The guard matters because the calls below need an attached fragment, for example
        // getSuperActivity and the string lookups done by updateFilterWS.
        if (isAdded() ) {
            // After a failed upload, leaving is put off: the flag is set and the upload retried,
            // and its callbacks call resetBackListenderAndGoBack once a result or an offline check
            // comes back.
            if (bUpdateFilterWSErrorOccurred) {
                // set the flag to true so when we return
                // back from updating the filter webservice we go back right away
                bIsBackButtonWithPreviousErrorPressed = true;
                updateFilterWS();
            } else {
                ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
                getSuperActivity().onBackPressed();
            }
        }
    }

    @Override
    public String getListenerTag() {
        return FilterFragment.TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FilterFragmentListener; otherwise attaching fails
            // with a ClassCastException that names the activity.
            mListener = (FilterFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*
     *  Private Methods
     */

    private void openFilterDetailFragment(Filter pFilter, int pFilterCriteria) {
        // call fragment
        int filterCriteria10 = 10;
        // Criterion 10 opens FilterHobbiesEditFragment, and any other code opens
        // FilterDetailFragment with that code. Both are added rather than replaced into
        // main_container_detail, so this fragment stays underneath with its state, and the tags
        // allow them to be found later.
        if (pFilterCriteria != filterCriteria10) {
            FilterDetailFragment filterDetailFragment = FilterDetailFragment.newInstance(pFilter, pFilterCriteria);
            FragmentTransaction ft = getSuperActivity().getSupportFragmentManager().beginTransaction();
            // add the fragment
            ft.add(R.id.main_container_detail, filterDetailFragment, "FilterDetailFragment");
            ft.commit();
        } else {
            FilterHobbiesEditFragment filterHobbiesEditFragment = FilterHobbiesEditFragment.newInstance(pFilter);
            FragmentTransaction ft = getSuperActivity().getSupportFragmentManager().beginTransaction();
            // add the fragment
            ft.add(R.id.main_container_detail, filterHobbiesEditFragment, "FilterHobbiesEditFragment");
            ft.commit();
        }
    }

    /**
     * A public entry point that reloads with forced update, so an existing filter only gets its
     * hobby data refreshed.
     */
    public void refreshData() {
        tryLoadingUserData(true);
    }


    /**
     * A null filter is ignored. Otherwise it replaces mFilter, marks the data as changed for
     * onStop, redraws the values and uploads at once, because updateFilterWS always sends mFilter.
     */
    public void updateFilterDerivedByDetail(Filter pFilter) {
        if (pFilter != null) {
            this.mFilter = pFilter;
            mDataChanged = true;
            this.updateFilterUiElements(pFilter);
            this.updateFilterWS();
        }
    }


    private void tryLoadingUserData(boolean pForcedUpdate) {
        // The offline branch runs only when the fragment is also attached. Otherwise the else
        // branch starts a request.
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded()) {
            this.showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));
            mScrollView.setVisibility(View.GONE);
        } else {
            // The snackbar is hidden and the content shown as soon as the request starts, before
            // any response arrives.
            getFilter(pForcedUpdate);
            this.showSnackBar(false, null);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void showSnackBar(boolean pIsVisible, String pText) {
        if (pIsVisible) {
            // Each call creates a new indefinite snackbar. Its retry action calls
            // tryLoadingUserData(false), so a successful retry replaces the whole mFilter instead
            // of merging only the hobbies.
            mSnackbar = Snackbar.make(mRoot, pText, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tryLoadingUserData(false);
                }
            })
                .show();
        } else if (!pIsVisible && mSnackbar != null) {
            // Hiding only dismisses a snackbar that is currently shown, and the reference is kept.
            if (mSnackbar.isShown()) {
                mSnackbar.dismiss();
            }
        }
    }


    // Inflate back menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu so that only the global back menu is shown while
        // this fragment is visible.
        menu.clear();
        inflater.inflate(R.menu.global_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Works like doBack: after a failed upload the toolbar up arrow retries the upload
                // and leaves from its callback, and otherwise it forwards a normal back press.
                if (bUpdateFilterWSErrorOccurred ) {
                    bIsBackButtonWithPreviousErrorPressed = true;
                    updateFilterWS();
                } else {
                    getSuperActivity().onBackPressed();
                }
                break;
            default:
                break;
        }

        // The super result is returned even when the home item was handled above.
        return super.onOptionsItemSelected(item);
    }

    private void setProgressBarVisibility(boolean pVisibility) {
        // Does nothing when the fragment is detached, so late callbacks cannot change a view that
        // is gone.
        if (isAdded()) {
            if (pVisibility && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the filter
     */
    private void getFilter(final boolean pForcedUpdate) {
        // Every callback first checks that the activity is not paused and the fragment is
        // attached, and ignores the result otherwise. Example: on the first load mFilter is null,
        // so even with pForcedUpdate true the whole response is assigned. On a later forced load
        // only the hobbies and the all-hobbies flag are copied into the existing mFilter.
        TeldeZoResponseListener listener =
            new TeldeZoResponseListener(getSuperActivity()) {

                @Override
                public void onResponseHTTP(JacksonJsonRequest jsonRequest,
                                           Object pResultObject) {

                    if (!getSuperActivity().isPaused() && isAdded()) {
                        if (pResultObject instanceof Filter) {
                            Filter filter = (Filter) pResultObject;
                            if (pForcedUpdate && mFilter != null) {
                                mFilter.setHobbies(filter.getHobbies());
                                mFilter.setAllHobbiesSelected(filter.getAllHobbiesSelected());
                            } else {
                                mFilter = (Filter) pResultObject;
                            }

                            if (mFilter != null) {
                                updateFilterUiElements(mFilter);
                            } else {
                                showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                            }
                        }
                        // The progress bar is hidden for any response that passes the paused and
                        // attached check, even if the result was not a Filter.
                        setProgressBarVisibility(false);
                    }
                }

                @Override
                public void onErrorFunctional(
                    JacksonJsonRequest jsonRequest,
                    MessageWS pMessageWS) {

                    // A functional error is handled only when a message object is present. It
                    // shows a toast and leaves a retry snackbar.
                    if (!getSuperActivity().isPaused() && pMessageWS != null && isAdded()) {
                        // show a toast
                        Toast.makeText(getSuperActivity(),
                            getString(R.string.error_standard_message),
                            Toast.LENGTH_LONG).show();
                        setProgressBarVisibility(false);
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError pError,
                                        JacksonJsonRequest jsonRequest) {

                    if (!getSuperActivity().isPaused() && isAdded()) {
                        // show a toast
                        Toast.makeText(getSuperActivity(),
                            getString(R.string.error_webservice_not_available),
                            Toast.LENGTH_LONG).show();
                        setProgressBarVisibility(false);
                        showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                    }
                }
            };

        // do the request
        RequestManager.getInstance().getFilter(TeldeZoApplication.getClubId(), listener);
        // The progress bar is shown right after the request is queued, and the three callbacks
        // hide it again.
        setProgressBarVisibility(true);
    }

    /**
     * Integer fields are turned into text with Integer.toString, and the range gets the unit
     * string appended, so a max range of 25 shows as "25 " followed by the unit. The hobby box
     * gets the list plus true for any nonzero allHobbiesSelected, for example 1 gives true and 0
     * gives false.
     */
    private void updateFilterUiElements(Filter pFilter) {
        if (pFilter != null) {
            mGenderView.setText(pFilter.getGenderText(mContext));
            mAgeFromView.setText(Integer.toString(pFilter.getAgeFrom()));
            mAgeToView.setText(Integer.toString(pFilter.getAgeTo()));
            mWithinView.setText(Integer.toString(pFilter.getMaxRange()) + " " + getString(R.string.filter_max_range_unit));
            mIntentView.setText(pFilter.getReasonText(mContext));
            mFitnessLevelView.setText(pFilter.getFitnessLevelText(mContext));
            mDrinkingView.setText(pFilter.getDrinkingText(mContext));
            mSmokingView.setText(pFilter.getSmokingText(mContext));
            mProfilesView.setText(pFilter.getPhotoText(mContext));
            mFilterBoxHobbiesView.setHobbies(pFilter.getHobbies(), pFilter.getAllHobbiesSelected() != 0);
        }
    }


    private void updateFilterWS() {
        // When offline nothing is sent, the error flag is set so the next back press retries, and
        // a back press that is already pending leaves at once with the flag still true.
        if (!RequestManager.getInstance().isNetworkOnline()) {
            Toast.makeText(getSuperActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
            // set flag that user was notified about the missing internet connection
            bUpdateFilterWSErrorOccurred = true;
            // if the webservice is failing and back was pressed
            // just go back and leave the flag on true
            if (bIsBackButtonWithPreviousErrorPressed) {
                resetBackListenderAndGoBack();
            }
        } else {
            TeldeZoResponseListener listener =
                new TeldeZoResponseListener(getSuperActivity()) {

                    @Override
                    public void onResponseHTTP(JacksonJsonRequest jsonRequest,
                                               Object pResultObject) {

                        // Unlike getFilter, the progress bar is hidden before the paused and
                        // attached check, so it is hidden even when the result is ignored.
                        setProgressBarVisibility(false);

                        if (!getSuperActivity().isPaused() && isAdded()) {
                            if (pResultObject instanceof MessageWS) {

                                MessageWS msg = (MessageWS) pResultObject;

                                // Only a MessageWS with status 200 counts as success and clears
                                // the error flag. Any other status shows a toast and keeps the
                                // retry on back press armed.
                                if (msg != null
                                    && msg.getStatus() == HttpURLConnection.HTTP_OK) {
                                    // reset the ErrorOccurred flag
                                    bUpdateFilterWSErrorOccurred = false;
                                } else {
                                    Toast.makeText(getSuperActivity(), getString(R.string.error_standard_message),
                                        Toast.LENGTH_LONG).show();
                                    // set flag that user was notified about the webservice error
                                    bUpdateFilterWSErrorOccurred = true;
                                }

                                // A pending back press leaves after the result whether it
                                // succeeded or not, so one back press triggers at most one retry.
                                if (bIsBackButtonWithPreviousErrorPressed) {
                                    // the update has finished, so go back now
                                    resetBackListenderAndGoBack();
                                }
                            }
                        }
                    }

                    @Override
                    public void onErrorFunctional(
                        JacksonJsonRequest jsonRequest,
                        MessageWS pMessageWS) {

                        if (!getSuperActivity().isPaused() && pMessageWS != null
                            && isAdded()) {

                            Toast.makeText(getSuperActivity(),
                                getString(R.string.error_standard_message),
                                Toast.LENGTH_LONG).show();

                            // set flag that user was notified about the webservice error
                            bUpdateFilterWSErrorOccurred = true;
                            // A functional error counts as a failed upload only when a message is
                            // present, and a pending back press then leaves.
                            if (bIsBackButtonWithPreviousErrorPressed) {
                                resetBackListenderAndGoBack();
                            }
                        }

                        setProgressBarVisibility(false);
                    }

                    // for all other error types
                    @Override
                    public void onErrorHTTP(VolleyError pError,
                                            JacksonJsonRequest jsonRequest) {

                        if (!getSuperActivity().isPaused() && isAdded()) {

                            Toast.makeText(getSuperActivity(),
                                getString(R.string.error_webservice_not_available),
                                Toast.LENGTH_LONG).show();

                            // set flag that user was notified about the webservice error
                            bUpdateFilterWSErrorOccurred = true;
                            // Transport-level failures are treated like functional ones: a toast,
                            // the error flag set, and leaving if a back press was waiting.
                            if (bIsBackButtonWithPreviousErrorPressed) {
                                resetBackListenderAndGoBack();
                            }
                        }

                        setProgressBarVisibility(false);
                    }
                };

            // Sends the current mFilter for the club id kept by the application, with no values in
            // the two middle arguments.
            RequestManager.getInstance().updateFilterCriteria(TeldeZoApplication.getClubId(), mFilter, null, null, listener);
            setProgressBarVisibility(true);
        }
    }

    private void resetBackListenderAndGoBack() {
        // Clears the pending-back flag before leaving, then unregisters and forwards the back
        // press, the same order doBack uses for a normal exit.
        bIsBackButtonWithPreviousErrorPressed = false;
        ((MainActivity) getSuperActivity()).removeOnBackPressedListener(this);
        getSuperActivity().onBackPressed();
    }
}
