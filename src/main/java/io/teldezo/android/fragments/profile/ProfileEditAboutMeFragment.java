/*
 * Lets the user edit the about-me part of their club profile: a free-text description and four
 * single-choice answers (fitness level, smoking, drinking and reason). On each resume it registers
 * for back presses and, if the network is up, fetches the user from the server, keeps it in mUser
 * and checks the matching radio buttons. Leaving through the toolbar home button or the back key
 * compares the screen with mUser. If anything differs it posts the new values and leaves only once
 * that request has answered or failed; otherwise it leaves at once. In onStop it reports to the
 * host activity whether a save succeeded, unless the screen was opened from the drawer.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

/**
 * The host activity must implement ProfileEditAboutMeFragmentListener, which onAttach enforces. It
 * must also be a MainActivity, because the back-listener calls cast getSuperActivity() to that
 * type.
 */
public class ProfileEditAboutMeFragment extends AbstractFragment implements AbstractFragment.OnBackPressedListener
{
    /**
     * Application context rather than the activity, so holding it does not keep the activity
     * alive.
     */
    private Context mContext;
    private ProfileEditAboutMeFragmentListener mListener;
    private RelativeLayout mHobbyTitleLayout;
    private RelativeLayout mRoot;
    private LinearLayout mNestedLinearLayout;
    private NestedScrollView mNestedScrollView;
    private ScrollView mScrollView;
    /**
     * Returned by getListenerTag so the activity can identify this back-press listener.
     */
    public static final String TAG = "ProfileEditAboutMeFragment";

    /**
     * Server copy of the profile, loaded in getClubUser. It is the baseline that isDataChanged
     * compares the screen against, and it is updated after a successful save so that a second back
     * press finds no changes.
     */
    private User mUser;

    private boolean mLayoutListenerAdded = false;
    /**
     * When true, onStop does not notify mListener.
     */
    private boolean mIsOpenFromDrawer = false;
    private boolean bUpdateFilterWSErrorOccurred = false;
    private boolean bWSUnsuccesfullAttempt = false;
    // Set when the user pressed back/home: once a pending save has finished (or failed), the fragment is left
    private boolean mGoBackPressed = false;
    /**
     * Set only after the server confirms a save with status 200. It is passed to the listener in
     * onStop so the caller knows whether to refresh.
     */
    private boolean mDataChanged = false;


    private RadioGroup mFitnessRadioGroup;
    private  RadioGroup mSmokingRadioGroup;
    private  RadioGroup mReasonRadioGroup;
    private  RadioGroup mDrinkingRadioGroup;

    private RadioButton mFitnessRadioNoAnswer;
    private RadioButton mFitnessRadioExcellent;
    private RadioButton mFitnessRadioGood;
    private RadioButton mFitnessRadioAverage;
    private RadioButton mFitnessRadioFair;
    private RadioButton mFitnessRadioPoor;

    private  RadioButton mSmokingRadioNoAnwer;
    private RadioButton mSmokingRadioNo;
    private RadioButton mSmokingRadioOccasionally;
    private RadioButton mSmokingRadioOften;

    private RadioButton mDrinkingRadioNoAnwer;
    private RadioButton mDrinkingRadioNo;
    private RadioButton mDrinkingRadioSocially;
    private RadioButton mDrinkingRadioOften;

    private RadioButton mReasonRadioNoAnwer;
    private RadioButton mReasonRadioSportPartner;
    private RadioButton mReasonRadioChat;
    private RadioButton mReasonRadioFriend;
    private RadioButton mReasonRadioRelationship;

    private EditText mDescriptionView;

    private Snackbar mSnackbar;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken in onCreate, so the fragment must already be attached to an activity here.
        this.mContext = this.getActivity().getApplicationContext();
        Bundle arguments = getArguments();
        if (arguments != null)
        {

            // A missing key or missing arguments leave the flag false, so a fragment built without
            // newInstance behaves as if it was not opened from the drawer.
            if (arguments.containsKey("bundle.key.user.open.from.drawer"))
            {
                mIsOpenFromDrawer = arguments.getBoolean("bundle.key.user.open.from.drawer", false);
            }
        }

    }

    @Override
    public void onResume()
    {
        // The back listener is registered on every resume and removed in onStop or goBack, so it
        // is only active while the screen is visible.
        super.onResume();
        ((MainActivity) getSuperActivity()).addOnBackPressedListener(this);
        // Check network connection
        tryLoadingUserData();
    }

    @Override
    public void onStop()
    {
        // Unregisters the listener here so a stopped fragment no longer handles back presses.
        super.onStop();
        ((MainActivity)getSuperActivity()).removeOnBackPressedListener(this);

        // The snackbar is indefinite, so it must be dismissed here or it would stay on screen
        // after leaving.
        if (mSnackbar != null)
        {
            mSnackbar.dismiss();
        }

        if ((getSuperActivity() != null) && (mDescriptionView != null))
        {
            DeviceHelper.closeKeyboard(getSuperActivity(), mDescriptionView);
        }

        // Reports mDataChanged, which is true only if a save succeeded while this fragment was
        // shown.
        if (mListener != null && !mIsOpenFromDrawer)
        {
            mListener.onProfileEditAboutMeOnStopCalled(mDataChanged);
        }
    }

    /**
     * Either shows the offline state (toast, retry snackbar, hidden form) or clears the snackbar
     * and starts the user request. It is also the snackbar's retry action, so a user can recover
     * once the network returns.
     */
    private void tryLoadingUserData()
    {
// Check network connection
        if (!RequestManager.getInstance().isNetworkOnline() && isAdded())
        {
            // If no network connection: show toast to user
            Toast.makeText(getActivity(),
                           getString(R.string.error_own_network_offline_dialog_text),
                           Toast.LENGTH_LONG)
                 .show();

            // Display GUI error
            showSnackBar(true, getString(R.string.error_own_network_offline_dialog_text_snackbar));

            // Hide scrollview
            mScrollView.setVisibility(View.GONE);
        }
        else
        {
            showSnackBar(false, null);
            getClubUser();
            // The form is shown before the response arrives; the fields are filled later in the
            // response callback.
            mScrollView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // All views are looked up once here, so methods that touch the radio groups or description
        // assume onCreateView has already run.
        View view = inflater.inflate(R.layout.fragment_profile_edit_aboutme, container, false);
        mRoot = (RelativeLayout) view.findViewById(R.id.profile_edit_root);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_about_me_progressbar);
        mDescriptionView = (EditText) view.findViewById(R.id.profile_edit_description);
        mScrollView = (ScrollView) view.findViewById(R.id.profile_nestedscrollview);
        mFitnessRadioGroup = (RadioGroup) view.findViewById(R.id.radioFitnessLevel);
        mSmokingRadioGroup = (RadioGroup) view.findViewById(R.id.radioSmoking);
        mReasonRadioGroup = (RadioGroup) view.findViewById(R.id.radioReason);
        mDrinkingRadioGroup =(RadioGroup) view.findViewById(R.id.radioDrinking);

        mFitnessRadioNoAnswer = (RadioButton) view.findViewById(R.id.radioFitnessLevelNoAnswer);
        mFitnessRadioExcellent = (RadioButton) view.findViewById(R.id.radioFitnessLevelExcellent);
        mFitnessRadioGood = (RadioButton) view.findViewById(R.id.radioFitnessLevelGood);
        mFitnessRadioAverage = (RadioButton) view.findViewById(R.id.radioFitnessLevelAverage);
        mFitnessRadioFair = (RadioButton) view.findViewById(R.id.radioFitnessLevelFair);
        mFitnessRadioPoor = (RadioButton) view.findViewById(R.id.radioFitnessLevelPoor);

        mSmokingRadioNoAnwer = (RadioButton) view.findViewById(R.id.radioSmokingNoAnwer);
        mSmokingRadioNo = (RadioButton) view.findViewById(R.id.radioSmokingNo);
        mSmokingRadioOccasionally = (RadioButton) view.findViewById(R.id.radioSmokingOccasionally);
        mSmokingRadioOften = (RadioButton) view.findViewById(R.id.radioSmokingOften);

        mDrinkingRadioNoAnwer = (RadioButton) view.findViewById(R.id.radioDrinkingNoAnswer);
        mDrinkingRadioNo = (RadioButton) view.findViewById(R.id.radioDrinkingNo);
        mDrinkingRadioSocially = (RadioButton) view.findViewById(R.id.radioDrinkingSocially);
        mDrinkingRadioOften = (RadioButton) view.findViewById(R.id.radioDrinkingOften);

        mReasonRadioNoAnwer = (RadioButton) view.findViewById(R.id.radioReasonNoAnswer);
        mReasonRadioSportPartner = (RadioButton) view.findViewById(R.id.radioReasonSportPartner);
        mReasonRadioChat = (RadioButton) view.findViewById(R.id.radioReasonChat);
        mReasonRadioFriend = (RadioButton) view.findViewById(R.id.radioReasonFriend);
        mReasonRadioRelationship = (RadioButton) view.findViewById(R.id.radioReasonRelationship);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_edit_aboutme_toolbar);
        toolbar.setTitle(getString(R.string.profile_edit_aboutme_title));
        // The fragment's own toolbar replaces the activity's action bar. setHasOptionsMenu makes
        // onCreateOptionsMenu run, and home-as-up makes the toolbar deliver android.R.id.home to
        // onOptionsItemSelected.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return view;
    }

    /**
     * Stores openFromDrawer under the same key onCreate reads, so the value survives fragment
     * recreation through the arguments bundle.
     */
    public static ProfileEditAboutMeFragment newInstance(boolean openFromDrawer)
    {
        ProfileEditAboutMeFragment myFragment = new ProfileEditAboutMeFragment();
        Bundle args = new Bundle();
        args.putBoolean("bundle.key.user.open.from.drawer", openFromDrawer);
        myFragment.setArguments(args);
        return myFragment;
    }


    /**
     * @param errorMessage            optional String
     */
    private void showSnackBar(boolean show, String errorMessage)
    {
        // Shows an indefinite snackbar anchored to mRoot whose action retries tryLoadingUserData.
        // With show false it only dismisses a snackbar that is currently shown, and errorMessage
        // is ignored.
        if (show)
        {
            mSnackbar = Snackbar.make(mRoot, errorMessage, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(this.getString(R.string.error_load_data_action_snackbar_text),
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        tryLoadingUserData();
                                    }
                                }).show();
        }
        else if (!show && mSnackbar != null && mSnackbar.isShown())
        {
            mSnackbar.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears items added by the activity or other fragments so only the back menu appears.
        menu.clear();
        inflater.inflate(R.menu.global_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home :
                // get back to home view
                mGoBackPressed = true;
                // A changed form is saved before leaving; leaving then happens in the request
                // callback, not here.
                if (isDataChanged())
                {
                    postAboutMeData();
                }
                else
                {
                    goBack();
                }
                break;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the progress bar while a request is running and hides it when the request answers or
     * fails.
     */
    private void setProgressBarVisibility(boolean show)
    {
        if (show && (mProgressBar != null))
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void getClubUser()
    {
        // Each callback hides the progress bar. UI work (filling fields, toasts) runs only while
        // the fragment is added and the activity is not paused, so late responses do not touch a
        // dead view.
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity())
        {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object object)
            {
                if (!getSuperActivity().isPaused() && isAdded())
                {
                    if (object instanceof User)
                    {
                        // Sets the baseline for isDataChanged; until this runs, mUser is null and
                        // leaving never triggers a save.
                        mUser = (User) object;
                        if (mUser != null)
                        {
                            fillFieldsWithUserData(mUser);
                        }
                        else
                        {
                            showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                        }

                    }
                }
                setProgressBarVisibility(false);
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS)
            {
                if (!getSuperActivity().isPaused() && isAdded() && messageWS != null)
                {
                    Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG)
                            .show();
                }
                setProgressBarVisibility(false);
                // The retry snackbar is shown even when the activity is paused, as long as the
                // fragment is still added.
                if (isAdded())
                {
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }


            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request)
            {
                if (!getSuperActivity().isPaused() && isAdded())
                {
                    Toast.makeText(getActivity(),
                                   getString(R.string.error_webservice_not_available),
                                   Toast.LENGTH_LONG)
                         .show();
                }
                setProgressBarVisibility(false);
                if (isAdded())
                {
                    showSnackBar(true, getString(R.string.error_webservice_not_available_short));
                }
            }
        };

        // Uses the active user, club and last known position held by the application.
        RequestManager.getInstance()
                      .getUserClub(TeldeZoApplication.getActiveUserId(),
                                   TeldeZoApplication.getClubId(),
                                   TeldeZoApplication.mUserLat,
                                   TeldeZoApplication.mUserLng,
                                   response);
        // The progress bar is shown after the request is queued; every callback hides it again.
        setProgressBarVisibility(true);
    }

    /**
     * Called by MainActivity on a back press while this fragment is registered. It follows the
     * same save-or-leave path as the toolbar home button.
     */
    @Override
    public void doBack()
    {
        // A detached fragment ignores the back press.
        if (isAdded())
        {
            // get back to home view
            mGoBackPressed = true;
            if (isDataChanged())
            {
                postAboutMeData();
            }
            else
            {
                goBack();
            }
        }
    }

    @Override
    public String getListenerTag()
    {
        return TAG;
    }

    /**
     * Fails fast with ClassCastException if the activity does not implement the listener
     * interface, so mListener is never of the wrong type.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (ProfileEditAboutMeFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }

    /**
     * Maps the stored codes onto the radio buttons. Any code outside the known range falls back to
     * the no-answer button; for example smoking 7 checks mSmokingRadioNoAnwer. Checking one button
     * in a RadioGroup unchecks the others in that group.
     */
    private void fillFieldsWithUserData(User user)
    {
        // An empty description leaves whatever text the field already holds.
        if (!StringUtils.isEmpty(user.getDescription()))
        {
            mDescriptionView.setText(user.getDescription());
        }

        // Fitness codes 1 to 5 run from poor up to excellent, 0 means no answer.
        int fitnessLevel = user.getFitnessLevel();
        switch(fitnessLevel)
        {
            case 0:
                mFitnessRadioNoAnswer.toggle();
                break;
            case 1:
                mFitnessRadioPoor.toggle();
                break;
            case 2:
                mFitnessRadioFair.toggle();
                break;
            case 3:
                mFitnessRadioAverage.toggle();
                break;
            case 4:
                mFitnessRadioGood.toggle();
                break;
            case 5:
                mFitnessRadioExcellent.toggle();
                break;
            default:
                mFitnessRadioNoAnswer.toggle();
                break;
        }
        int smoking = user.getSmoking();
        switch(smoking)
        {
            case 0:
                mSmokingRadioNoAnwer.toggle();
                break;
            case 1:
                mSmokingRadioNo.toggle();
                break;
            case 2:
                mSmokingRadioOccasionally.toggle();
                break;
            case 3:
                mSmokingRadioOften.toggle();
                break;
            default:
                mSmokingRadioNoAnwer.toggle();
                break;
        }
        int drinking = user.getDrinking();
        switch(drinking)
        {
            case 0:
                mDrinkingRadioNoAnwer.toggle();
                break;
            case 1:
                mDrinkingRadioNo.toggle();
                break;
            case 2:
                mDrinkingRadioSocially.toggle();
                break;
            case 3:
                mDrinkingRadioOften.toggle();
                break;
            default:
                mDrinkingRadioNoAnwer.toggle();
                break;
        }

        // Reason codes 1 to 4 are sport partner, friend, relationship and chat, not the order in
        // which the buttons are bound.
        int reason = user.getReason();
        switch(reason)
        {
            case 0:
                mReasonRadioNoAnwer.toggle();
                break;
            case 1:
                mReasonRadioSportPartner.toggle();
                break;
            case 2:
                mReasonRadioFriend.toggle();
                break;
            case 3:
                mReasonRadioRelationship.toggle();
                break;
            case 4:
                mReasonRadioChat.toggle();
                break;
            default:
                mReasonRadioNoAnwer.toggle();
                break;
        }

    }

    /**
     * Returns false when no user has been loaded yet or any view is missing, so leaving before the
     * data arrives never posts. Otherwise it reads each group's value exactly as postAboutMeData
     * sends it and compares it with mUser.
     */
    private boolean isDataChanged()
    {
        if (mUser != null && mFitnessRadioGroup != null && mReasonRadioGroup != null && mSmokingRadioGroup != null && mDrinkingRadioGroup != null && mDescriptionView != null) {
            String descriptionInit = mUser.getDescription();
            int fitnessLevelInit = mUser.getFitnessLevel();
            int smokingInit = mUser.getSmoking();
            int drinkingInit = mUser.getDrinking();
            int reasonInit = mUser.getReason();

            int radioButtonIDFitness = mFitnessRadioGroup.getCheckedRadioButtonId();
            View radioButtonFitness = mFitnessRadioGroup.findViewById(radioButtonIDFitness);
            // The fitness value comes from the checked button's position in the group, translated
            // through getFitnessValue.
            int fitnessLevelNow = getFitnessValue(mFitnessRadioGroup.indexOfChild(radioButtonFitness));

            int radioButtonIDReason = mReasonRadioGroup.getCheckedRadioButtonId();
            View radioButtonReason = mReasonRadioGroup.findViewById(radioButtonIDReason);
            // The other three groups use child position minus one; a checked button at child index
            // 3 gives code 2. This ties the stored codes to the order of children in the layout.
            int reasonNow = mReasonRadioGroup.indexOfChild(radioButtonReason) - 1;

            int radioButtonIDSmoking = mSmokingRadioGroup.getCheckedRadioButtonId();
            View radioButtonSmoking = mSmokingRadioGroup.findViewById(radioButtonIDSmoking);
            int smokingNow = mSmokingRadioGroup.indexOfChild(radioButtonSmoking) - 1;

            int radioButtonIDDrinking = mDrinkingRadioGroup.getCheckedRadioButtonId();
            View radioButtonDrinking = mDrinkingRadioGroup.findViewById(radioButtonIDDrinking);
            int drinkingNow = mDrinkingRadioGroup.indexOfChild(radioButtonDrinking) - 1;

            String descriptionNow = mDescriptionView.getText().toString();

            // Description is compared in three cases: now filled but was empty, now empty but was
            // filled, or both filled but different. Two empty descriptions count as unchanged.
            if (StringUtils.isEmpty(descriptionInit) && !StringUtils.isEmpty(descriptionNow))
            {
                return true;
            }
            if (!StringUtils.isEmpty(descriptionInit) && StringUtils.isEmpty(descriptionNow))
            {
                return true;
            }
            if (!StringUtils.isEmpty(descriptionInit) && !StringUtils.isEmpty(descriptionNow))
            {
                if (!descriptionInit.equals(descriptionNow))
                {
                    return true;
                }

            }

            // The first differing field decides; the remaining fields are not checked.
            if(fitnessLevelInit != fitnessLevelNow)
            {
                return true;
            }

            if(reasonInit != reasonNow)
            {
                return true;
            }

            if(smokingInit != smokingNow)
            {
                return true;
            }

            if(drinkingInit != drinkingNow)
            {
                return true;
            }

        }
        return false;
    }


    // Maps the index of the checked fitness radio button to the stored fitness level
    private int getFitnessValue(int radioValue)
    {
        int valueFitness = radioValue;
        switch (valueFitness)
        {
            case 1:
                valueFitness = 0;
            break;
            case 2:
                valueFitness = 5;
                break;
            case 3:
                valueFitness = 4;
                break;
            case 4:
                valueFitness = 3;
                break;
            case 5:
                valueFitness = 2;
                break;
            case 6:
                valueFitness = 1;
                break;

        }
        return valueFitness;
    }

    /**
     * Sends the current form to the server. Offline, it only warns and, if the user was leaving,
     * leaves without saving. Online, it reads the form as isDataChanged does and posts it. Each
     * callback ends with goBack when mGoBackPressed is set, so the screen closes however the
     * request ends.
     */
    private void postAboutMeData()
    {
        if (!RequestManager.getInstance().isNetworkOnline())
        {
            Toast.makeText(getActivity(),
                    getString(R.string.error_own_network_offline_dialog_text),
                    Toast.LENGTH_LONG)
                    .show();
            bWSUnsuccesfullAttempt = true;
            // Offline while leaving means the edits are dropped and the screen closes.
            if (mGoBackPressed)
            {
                goBack();
            }
        }
        else
        {
            int radioButtonIDFitness = mFitnessRadioGroup.getCheckedRadioButtonId();
            View radioButtonFitness = mFitnessRadioGroup.findViewById(radioButtonIDFitness);
            // Captured as final so the callbacks can copy exactly the values that were sent into
            // mUser.
            final int valueFitness = getFitnessValue(mFitnessRadioGroup.indexOfChild(radioButtonFitness));

            int radioButtonIDReason = mReasonRadioGroup.getCheckedRadioButtonId();
            View radioButtonReason = mReasonRadioGroup.findViewById(radioButtonIDReason);
            final int valueReason = mReasonRadioGroup.indexOfChild(radioButtonReason) - 1;

            int radioButtonIDSmoking = mSmokingRadioGroup.getCheckedRadioButtonId();
            View radioButtonSmoking = mSmokingRadioGroup.findViewById(radioButtonIDSmoking);
            final int valueSmoking = mSmokingRadioGroup.indexOfChild(radioButtonSmoking) - 1;

            int radioButtonIDDrinking = mDrinkingRadioGroup.getCheckedRadioButtonId();
            View radioButtonDrinking = mDrinkingRadioGroup.findViewById(radioButtonIDDrinking);
            final int valueDrinking = mDrinkingRadioGroup.indexOfChild(radioButtonDrinking) - 1;

            final String description = mDescriptionView.getText().toString();

            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity())
            {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object)
                {
                    // A response that arrives after the fragment is detached is dropped entirely,
                    // including the goBack call.
                    if (isAdded())
                    {
                        setProgressBarVisibility(false);
                        if (!getSuperActivity().isPaused())
                        {

                            if (object instanceof MessageWS) {
                                MessageWS msg = (MessageWS) object;
                                // Only status 200 counts as saved. Copying the sent values into
                                // mUser makes isDataChanged return false afterwards, and
                                // mDataChanged makes onStop report the change.
                                if (msg != null && msg.getStatus() == 200) {
                                    // Data has been saved -> update the local user
                                    mUser.setDescription(description);
                                    mUser.setReason(valueReason);
                                    mUser.setSmoking(valueSmoking);
                                    mUser.setDrinking(valueDrinking);
                                    mUser.setFitnessLevel(valueFitness);
                                    bWSUnsuccesfullAttempt = true;
                                    mDataChanged = true;

                                }
                                else
                                {
                                    bWSUnsuccesfullAttempt = true;
                                    Toast.makeText(getActivity(),
                                            getString(R.string.error_standard_message),
                                            Toast.LENGTH_LONG)
                                            .show();

                                }
                            }

                        }

                        // Leaving happens after the result is handled, whether the save succeeded
                        // or not.
                        if (mGoBackPressed)
                        {
                            goBack();
                        }


                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS)
                {
                    if (!getSuperActivity().isPaused() && isAdded() && messageWS != null)
                    {
                        Toast.makeText(getActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG)
                                .show();
                    }
                    // A functional error still closes the screen if the user was leaving; the
                    // edits are not saved.
                    bWSUnsuccesfullAttempt = true;
                    setProgressBarVisibility(false);
                    if (mGoBackPressed)
                    {
                        goBack();
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request)
                {
                    if (!getSuperActivity().isPaused() && isAdded())
                    {
                        Toast.makeText(getActivity(),
                                getString(R.string.error_webservice_not_available),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    bWSUnsuccesfullAttempt = true;

                    setProgressBarVisibility(false);

                    if (mGoBackPressed) {
                        goBack();
                    }
                }
            };

            // The two nulls fill the two parameters between smoking and the listener; the server
            // call gets only the club id, not the user id.
            RequestManager.getInstance().postUserAboutMeInfo(
                    TeldeZoApplication.getClubId(),
                    description,
                    valueReason,
                    valueFitness,
                    valueDrinking,
                    valueSmoking,
                    null,
                    null,
                    response);
            setProgressBarVisibility(true);
        }
    }


    /**
     * Resets the flag and removes this back listener before asking the activity to go back, so the
     * fragment is no longer registered when the activity handles that back press.
     */
    private void goBack()
    {
        mGoBackPressed = false;
        ((MainActivity)getSuperActivity()).removeOnBackPressedListener(this);
        getSuperActivity().onBackPressed();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity; onStop checks for
        // null before calling it.
        mListener = null;
    }

    /**
     * Implemented by the host activity; it receives mDataChanged when the fragment stops, unless
     * the fragment was opened from the drawer.
     */
    public interface ProfileEditAboutMeFragmentListener
    {
        public void onProfileEditAboutMeOnStopCalled(boolean dataChanged);
    }
}
