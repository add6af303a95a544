/*
 * Builds the account settings screen: a single-column list whose rows open dialogs for
 * notifications, map visibility, password change, profile (username and birthdate), account
 * deletion, the store link, the privacy policy and an about page. Choices are either written
 * straight to shared preferences or sent through RequestManager with a TeldeZoResponseListener.
 * Each response handler hides the loading dialog and the progress bar, then reports success by
 * toast, by a SettingsFragmentListener callback or by a jump to LoginActivity, or shows an error
 * dialog. The host activity must implement SettingsFragmentListener; it is bound in onAttach and
 * cleared in onDetach. The profile dialog and the date picker share mYear, mMonth, mDay, mDateView
 * and mBirthdate.
 */
package io.teldezo.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.LoginActivity;
import io.teldezo.android.adapter.SettingsAdapter;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.DialogHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The settings screen. Shows different options.
 */
public class SettingsFragment extends AbstractFragment implements SettingsAdapter.SettingsClickListener {
    public static final String TAG = "SettingsFragment";
    /**
     * Application context taken in onCreate and used for the adapter, the privacy policy strings
     * and the feedback dialog. Because it is the application context rather than the activity,
     * holding it does not keep a finished activity alive.
     */
    private Context mContext;
    /**
     * UI
     */
    private ProgressBar mProgressBar;
    /**
     * Only read in onStop, where it is dismissed if non-null.
     */
    private Snackbar mSnackbar;
    private RelativeLayout mRoot;
    /**
     * RecyclerView holding the settings rows. It is fed by mAdapter and laid out in a single
     * column by mLayoutManager.
     */
    private RecyclerView mGridView;
    private TextView mVersionTextView;
    /**
     * Created in onCreate, before any view exists, so the same instance is attached again whenever
     * onCreateView rebuilds the view. Its data is dropped in onDestroy. Row taps come back through
     * onSettingsClicked because this fragment is its click listener.
     */
    SettingsAdapter mAdapter;
    GridLayoutManager mLayoutManager;
    private FloatingActionButton mFeedbackButton;
    /**
     * Tap counter for the confirm text in the delete dialog, ranging from 0 to 3. Each tap below 3
     * changes the text and adds one; a tap at 3 sends the delete request. Cancelling or dismissing
     * the dialog sets it back to 0.
     */
    private int mDeleteState = 0;
    private DialogHelper mDialogHelper;
    /**
     * Kept as a field so the "no" text view inside its own layout can dismiss it. It is replaced
     * each time showAlertDeleteAccount runs.
     */
    public AlertDialog mDeleteDialog;
    /**
     * Birthdate edit field of the profile dialog that is currently or was last open. It is rebound
     * each time that dialog opens and filled by datePickerListener.
     */
    private EditText mDateView;
    private ImageButton mDateImageView;
    /**
     * Date last picked in the date picker, with hour and minute set to zero. It is not cleared
     * when the profile dialog reopens, so a date picked earlier in this fragment's life is still
     * sent if no new one is picked. While it is null, the active user's stored birthdate is sent
     * instead.
     */
    private Date mBirthdate;
    /**
     * Start year, zero-based month and day of the date picker. They are set to today's date each
     * time the profile dialog opens.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Only used to read today's date into mYear, mMonth and mDay.
     */
    private Calendar mDateCalendar;
    /**
     * Event listener
     */
    private SettingsFragmentListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity. onAttach runs before onCreate, so getActivity() is set by
        // this point.
        mContext = getActivity().getApplicationContext();
        // DialogHelper is built around this fragment and later shows the feedback dialog.
        mDialogHelper = new DialogHelper(this);
        // The adapter receives this fragment as its SettingsClickListener, which links row taps to
        // onSettingsClicked.
        mAdapter = new SettingsAdapter(mContext, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_settings_toolbar);
        toolbar.setTitle(getString(R.string.settings_title));
        // Making the toolbar the support action bar lets setHasOptionsMenu route menu creation to
        // onCreateOptionsMenu. The up arrow enabled below arrives as android.R.id.home.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRoot = (RelativeLayout) view.findViewById(R.id.fragment_settings_relative_layout);
        mGridView = (RecyclerView) view.findViewById(R.id.fragment_settings_listview);
        mFeedbackButton = (FloatingActionButton) view.findViewById(R.id.fragment_settings_floatingactionbutton);
        mVersionTextView = (TextView) view.findViewById(R.id.main_version_settings);
        // The floating button opens the feedback dialog, which itself only proceeds when the
        // network is online.
        mFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackDialog();
            }
        });

        // A GridLayoutManager with a span count of 1 lays the rows out as a plain vertical list.
        mLayoutManager = new GridLayoutManager(mContext, 1);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // measuring itself again when rows change.
        mGridView.setHasFixedSize(true);
        mGridView.setLayoutManager(mLayoutManager);
        mGridView.setAdapter(mAdapter);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_settings_progressbar);

        return view;
    }

    /**
     * Show Date Picker
     */
    private void showDatePickerDialog() {
        // The picker opens at mYear/mMonth/mDay and reports the chosen date to datePickerListener.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getSuperActivity(),
                datePickerListener,
                mYear, mMonth, mDay);
        // cMax holds the earliest selectable date: now minus 110 years.
        Calendar cMax = Calendar.getInstance();
        cMax.add(Calendar.YEAR, -110);
        datePickerDialog.getDatePicker().setMinDate(cMax.getTimeInMillis());

        // cMin holds the latest selectable date: now minus 12 years. The picker therefore only
        // accepts ages from 12 to 110. For example, on day D of year Y the range runs from D of
        // Y-110 to D of Y-12.
        Calendar cMin = Calendar.getInstance();
        cMin.add(Calendar.YEAR, -12);
        datePickerDialog.getDatePicker().setMaxDate(cMin.getTimeInMillis());

        // show() returns at once; the chosen date arrives later in datePickerListener.onDateSet.
        datePickerDialog.show();

    }

    /**
     * Stores the picked birthdate and shows it in the date view
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // The month arrives zero-based, as Calendar uses it, and the shown text adds one. Picking
        // 5 March 1990 gives selectedMonth 2 and the text "5 / 3 / 1990".
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            Calendar c = Calendar.getInstance();
            // The five-argument Calendar.set fixes the date and sets hour and minute to 0. Seconds
            // and milliseconds keep the values taken from getInstance().
            c.set(selectedYear, selectedMonth, selectedDay, 0, 0);
            mBirthdate = c.getTime();
            // mDateView stays null until the profile dialog has been opened once.
            if (mDateView != null) {
                mDateView.setText(selectedDay + " / " + (selectedMonth + 1) + " / " + selectedYear);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            // Releases the adapter's rows when the fragment is destroyed. A new adapter is built
            // in the next onCreate.
            mAdapter.removeData();
        }
    }

    @Override
    public void onResume() {
        // Only defers to the superclass; nothing on this screen is refreshed on resume.
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides a progress bar that a pending request may have left visible, and dismisses any
        // snackbar. It then tells the host the screen has stopped.
        if (mProgressBar.isShown()) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        if (mListener != null) {
            // The flag passed here is always true.
            mListener.onSettingsOnStopCalled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key. Execution then still falls through to
                // the superclass handler.
                getSuperActivity().onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void setProgressBarVisibility(boolean isVisible) {
        // The bar is changed only while the host activity is not paused and the fragment is added;
        // otherwise the call does nothing.
        if (!getSuperActivity().isPaused() && isAdded()) {
            if (isVisible && mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a zero-based row position to an action. The row order depends on the login type:
     * Facebook logins have seven rows with no password change, while other logins have eight, with
     * password change third. Every later row therefore shifts by one. For example, position 3
     * becomes i = 4, which opens account deletion for Facebook users and the profile update
     * otherwise. Positions outside the range hit default and do nothing.
     */
    @Override
    public void onSettingsClicked(int position) {
        // Shifts to the one-based numbering that the case labels use.
        int i = position + 1;
        // Social ?
        if (TeldeZoApplication.isFacebookLogin()) {
            switch (i) {
                case 1:
                    showNotifiationDialog();
                    break;
                case 2:
                    showPrivacyDialog();
                    break;
                case 3:
                    showUpdateProfileDialog();
                    break;
                case 4:
                    showAlertDeleteAccount();
                    break;
                case 5:
                    DeviceHelper.openGooglePlayLink(getSuperActivity());
                    break;
                case 6:
                    showPrivacyPolicyDilaog();
                    break;
                case 7:
                    showAboutMeDilaog();
                    break;
                default:
                    break;
            }
        } else {
            switch (i) {
                case 1:
                    showNotifiationDialog();
                    break;
                case 2:
                    showPrivacyDialog();
                    break;
                case 3:
                    showResetPasswordDialog();
                    break;
                case 4:
                    showUpdateProfileDialog();
                    break;
                case 5:
                    showAlertDeleteAccount();
                    break;
                case 6:
                    DeviceHelper.openGooglePlayLink(getSuperActivity());
                    break;
                case 7:
                    showPrivacyPolicyDilaog();
                    break;
                case 8:
                    showAboutMeDilaog();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Delete Account
     */
    private void postDeleteAccount() {
        // When offline, no request is built; any earlier loader is cleared and only the offline
        // dialog appears.
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    // Success means a MessageWS whose status is 200. Any other status, or any
                    // other response type, shows the standard error dialog.
                    if (object instanceof MessageWS) {
                        MessageWS status = (MessageWS) object;
                        if (status != null && status.getStatus() == 200) {
                            hideWSLoadingDialog();
                            setProgressBarVisibility(false);
                            // Local user data is wiped and the logout flag is stored before
                            // LoginActivity starts, so stored state already reflects the deletion.
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background.
                            TeldeZoSharedPreferencesManager.getInstance().deleteUserInfo();
                            SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("io.teldezo.android.preference.logout.boolean", true);
                            edit.apply();
                            // LoginActivity receives the success text under the toast extra key.
                            // The current activity is finished, so back navigation does not return
                            // to it.
                            Intent intent = new Intent(getSuperActivity(), LoginActivity.class);
                            intent.putExtra("bundle.key.login.toast", getString(R.string.success_profile_delete));
                            startActivity(intent);
                            getSuperActivity().finish();
                        } else {
                            hideWSLoadingDialog();
                            setProgressBarVisibility(false);
                            getSuperActivity().showDialog(getString(R.string.error_standard_message));
                        }

                    } else {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                    }
                }
            };
            // deleteAccount may return null; in that case nothing is sent and no loading dialog
            // appears. Otherwise the loading dialog is shown right after queueing, and every
            // response path hides it again.
            Request jsonReq = RequestManager.getInstance().deleteAccount(response);
            if (jsonReq != null) {
                RequestManager.getInstance().sendRequest(jsonReq);
                getSuperActivity().displayWSLoadingDialog(getString(R.string.general_loading_dialog_message));
            }
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }

    }

    /**
     * Send New Profile info
     *
     * @param newUsername
     * @param birthdate
     */
    private void postNewProfileInfo(final String newUsername, final Date birthdate) {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    // A response that arrives after the activity paused or the fragment detached
                    // is dropped before any view or resource is touched.
                    if (getSuperActivity().isPaused() || !isAdded()) {
                        return;
                    }

                    if (object instanceof MessageWS) {
                        MessageWS status = (MessageWS) object;
                        if (status != null && status.getStatus() == 200) {
                            hideWSLoadingDialog();

                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.success_username_update), Toast.LENGTH_SHORT).show();
                            // Only the submitted username is passed on; the birthdate sent with it
                            // is not reported to the host. mListener is null after onDetach, hence
                            // the check.
                            if (mListener != null) {
                                mListener.onSettingsUsernameChanged(newUsername);
                            }

                        } else {
                            hideWSLoadingDialog();
                            setProgressBarVisibility(false);
                            getSuperActivity().showDialog(getString(R.string.error_settings_username_update));
                        }
                    } else {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_settings_username_update));
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        // The server's own message is preferred. Without one, the generic
                        // username-update error is shown.
                        if (messageWS != null && messageWS.getMsg() != null) {
                            getSuperActivity().showDialog(messageWS.getMsg());
                        } else {
                            getSuperActivity().showDialog(getString(R.string.error_settings_username_update));
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_settings_username_update));
                    }
                }
            };
            // The loading dialog is shown right after the request is handed to RequestManager,
            // with no return value checked.
            RequestManager.getInstance().updateProfile(newUsername, birthdate, response);
            displayWSLoadingDialog(getString(R.string.general_loading_dialog_message));
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Send Privacy
     *
     * @param showOnMaps
     */
    private void postPrivacy(final int showOnMaps) {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    // On success, the dialog is hidden and the listener is notified even while the
                    // activity is paused. Only the toast and the error dialogs are guarded by the
                    // paused/added check.
                    if (object instanceof MessageWS) {
                        MessageWS status = (MessageWS) object;
                        if (status != null && status.getStatus() == 200) {
                            hideWSLoadingDialog();
                            if (!getSuperActivity().isPaused() && isAdded()) {
                                Toast.makeText(getSuperActivity(), getResources().getString(R.string.success_settings_privacy),
                                        Toast.LENGTH_SHORT).show();
                            }
                            if (mListener != null) {
                                // The host receives the value chosen in showPrivacyDialog: 1 to
                                // show the user on maps, 0 to hide.
                                mListener.onSettingsPrivacyChanged(showOnMaps);
                            }
                        } else {
                            hideWSLoadingDialog();
                            setProgressBarVisibility(false);
                            if (!getSuperActivity().isPaused() && isAdded()) {
                                getSuperActivity().showDialog(getString(R.string.error_settings_privacy));
                            }
                        }
                    } else {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        if (!getSuperActivity().isPaused() && isAdded()) {
                            getSuperActivity().showDialog(getString(R.string.error_settings_privacy));
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_settings_privacy));
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_settings_privacy));
                    }
                }
            };
            // The server call and the loading dialog follow the same order as the profile update:
            // send first, then show the loader.
            RequestManager.getInstance().updatePrivacy(showOnMaps, response);
            displayWSLoadingDialog(getString(R.string.general_loading_dialog_message));
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }

    }

    /**
     * Update Password For In app User
     *
     * @param old
     * @param newPsw
     * @param confirm
     */
    private void postNewPassword(final String old, final String newPsw, final String confirm) {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if (object instanceof MessageWS) {
                        MessageWS status = (MessageWS) object;
                        if (status != null && status.getStatus() == 200) {
                            hideWSLoadingDialog();
                            // On success, the user is returned to LoginActivity with the success
                            // text as the toast extra, and this activity is finished.
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.success_request_password_reset_in_app),
                                    Toast.LENGTH_SHORT).show();
                            //Redirect To Login and Show Toast
                            Intent intent = new Intent(getSuperActivity(), LoginActivity.class);
                            intent.putExtra("bundle.key.login.toast", getString(R.string.success_request_password_reset_in_app));
                            startActivity(intent);
                            getSuperActivity().finish();

                        } else {
                            hideWSLoadingDialog();
                            setProgressBarVisibility(false);
                            getSuperActivity().showDialog(getString(R.string.error_standard_message));
                        }
                    } else {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_standard_message));
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(messageWS.getMsg());
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                    // Check if activity still hold fragment.
                    if (!getSuperActivity().isPaused() && isAdded()) {
                        hideWSLoadingDialog();
                        setProgressBarVisibility(false);
                        getSuperActivity().showDialog(getString(R.string.error_webservice_not_available));
                    }
                }
            };
            // All three values are sent. showResetPasswordDialog has already checked that none is
            // empty and that the new and confirmation values match.
            RequestManager.getInstance().updatePasswordInApp(old, newPsw, confirm, response);
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Update Username
     */
    public void showUpdateProfileDialog() {
        // The dialog opens only when online. Offline, any loader is cleared and the offline dialog
        // is shown instead.
        if (RequestManager.getInstance().isNetworkOnline()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
            LayoutInflater inflater = getSuperActivity().getLayoutInflater();
            // Inflated with a null root because the AlertDialog supplies the parent once setView
            // is applied.
            View dialogView = inflater.inflate(R.layout.alertdialog_update_username, null);
            dialogBuilder.setView(dialogView);

            final EditText edtUsername = (EditText) dialogView.findViewById(R.id.update_username_edittext);

            TextView textViewUserName = (TextView) dialogView.findViewById(R.id.update_username_textview);
            TextView textViewDatePicker = (TextView) dialogView.findViewById(R.id.update_birthdate_textview);
            mDateImageView = (ImageButton) dialogView.findViewById(R.id.update_birthdate_imageview);
            // Each time the dialog opens, the picker start is reset to today. mBirthdate is left
            // as it was.
            mDateCalendar = Calendar.getInstance();
            mDay = mDateCalendar.get(Calendar.DAY_OF_MONTH);
            mMonth = mDateCalendar.get(Calendar.MONTH);
            mYear = mDateCalendar.get(Calendar.YEAR);
            mDateView = (EditText) dialogView.findViewById(R.id.update_birthdate_edittext);
            // Both the image button and the date field open the same picker, which writes its
            // result into mDateView.
            mDateImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });

            mDateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });
            // The current username and stored birthdate are shown in separate text views, not in
            // the edit fields. If the formatted birthdate is empty, that view keeps its layout
            // text.
            textViewUserName.setText(TeldeZoApplication.getUserName());
            Date birthdate = TeldeZoApplication.getActiveUser().getBirthdate();
            if (birthdate != null) {
                String dateString = DateHelper.getDateForBirthday(birthdate);
                if (!StringUtils.isEmpty(dateString)) {
                    textViewDatePicker.setText(dateString);
                }
            }

            dialogBuilder.setTitle(getString(R.string.settings_profile_title));


            dialogBuilder.setPositiveButton(getString(R.string.general_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty username field means the current name is kept. If the current name
                    // is also empty, nothing is sent. The birthdate is the picked one when there
                    // is one, otherwise the active user's stored one, which may be null.
                    String userNameNew = edtUsername.getText().toString();
                    if (StringUtils.isEmpty(userNameNew)) {
                        userNameNew = TeldeZoApplication.getUserName();
                    }
                    if (!StringUtils.isEmpty(userNameNew)) {
                        Date birthdate = mBirthdate;
                        if (birthdate == null) {
                            birthdate = TeldeZoApplication.getActiveUser().getBirthdate();
                        }
                        postNewProfileInfo(userNameNew, birthdate);
                    }

                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });

            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog b = dialogBuilder.create();
            b.show();
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Privacy Policy
     */
    public void showPrivacyPolicyDilaog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
        LayoutInflater inflater = getSuperActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_privacy, null);
        dialogBuilder.setView(dialogView);

        // Links followed inside the policy page load in this WebView rather than leaving the app.
        // The progress bar shows until onPageFinished hides it.
        final WebView webview = (WebView) dialogView.findViewById(R.id.alerdialog_privacy_webview);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.fragment_privacy_progressbar);
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // show loading dialog
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return true;
            }

            // The system calls this overload from API 24 on; the String overload serves older
            // versions. Both show the bar and load the URL in place.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // This is the older error callback, which takes an int code. The toast appends the
            // description that WebView supplies to the error text.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getSuperActivity(), mContext.getString(R.string.error_settings_privacypolicy) + description,
                        Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }

        });

        // The policy address comes from a string resource. Loading starts before the dialog is
        // shown.
        webview.loadUrl(mContext.getString(R.string.privacy_policy));
        dialogBuilder.setPositiveButton(getString(R.string.general_ok_normal), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * About me
     */
    public void showAboutMeDilaog() {
        // A static layout with only an OK button, whose empty handler just lets the dialog close.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
        LayoutInflater inflater = getSuperActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_aboutme, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.general_ok_normal), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
    }

    /**
     * Alert Delete Account
     */
    private void showAlertDeleteAccount() {
        // Deletion takes four taps on the confirm text: three change its wording and the fourth
        // sends the request.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
        LayoutInflater inflater = getSuperActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_delete_account, null);
        dialogBuilder.setView(dialogView);
        final TextView tvNo = (TextView) dialogView.findViewById(R.id.delete_account_delete_not_textview);
        final TextView tv = (TextView) dialogView.findViewById(R.id.delete_account_delete_textview);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trace: tap 1 at state 0 shows press_again1 and sets 1. Tap 2 shows press_again2
                // and sets 2. Tap 3 shows press_again3 and sets 3. Tap 4 finds 3 and calls
                // postDeleteAccount.
                if (mDeleteState == 3) {
                    postDeleteAccount();
                } else {

                    switch (mDeleteState) {
                        case 0:
                            tv.setText(getString(R.string.settings_account_press_again1));
                            break;
                        case 1:
                            tv.setText(getString(R.string.settings_account_press_again2));
                            break;

                        case 2:
                            tv.setText(getString(R.string.settings_account_press_again3));
                            break;
                        default:
                            break;

                    }
                    mDeleteState = mDeleteState + 1;
                }
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDeleteDialog is assigned before show(), so it is set by the time this text can
                // be tapped.
                if (mDeleteDialog != null) {
                    mDeleteDialog.dismiss();
                }
            }
        });

        dialogBuilder.setTitle(getString(R.string.settings_delete_account_title));

        // The positive button carries the "no" label. It does nothing besides closing the dialog,
        // which fires the dismiss listener.
        dialogBuilder.setPositiveButton(getString(R.string.settings_account_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //pass
            }

        });

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        mDeleteDialog = dialogBuilder.create();
        // Cancel (back key or outside tap) and dismiss both reset the counter, so every new dialog
        // starts at state 0.
        mDeleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDeleteState = 0;
            }
        });
        mDeleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDeleteState = 0;
            }
        });
        mDeleteDialog.show();
    }

    /**
     * Show Feedback Dialog
     */
    public void showFeedbackDialog() {
        // Feedback requires a connection. Offline, only the loading dialog is hidden before the
        // offline message, and the progress bar is left as it is.
        if (RequestManager.getInstance().isNetworkOnline()) {
            mDialogHelper.showFeedbackDialog(mContext);
        } else {
            hideWSLoadingDialog();
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Close onscreen keyboard
     *
     * @param view EditText
     */
    private void closeKeyBoard(EditText view) {
        // Hides the soft keyboard attached to the view's window. A flags value of 0 requests no
        // special hide behaviour.
        InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Notifications
     */
    public void showNotifiationDialog() {
        // Notification choices are stored locally in shared preferences, but the dialog still
        // opens only when online.
        if (RequestManager.getInstance().isNetworkOnline()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
            LayoutInflater inflater = getSuperActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_notifications, null);
            dialogBuilder.setView(dialogView);

            final Switch switchPopups = (Switch) dialogView.findViewById(R.id.settings_noti_popups);
            final Switch switchUpdate = (Switch) dialogView.findViewById(R.id.settings_noti_update);

            TeldeZoApplication.getActiveUser();
            SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
            // Both switches default to on when the preference has never been written.
            final boolean mesPopup = pref.getBoolean("io.teldezo.android.preference.settings.popup.notify", true);
            final boolean updatePopup = pref.getBoolean("io.teldezo.android.preference.settings.update.notify", true);
            switchPopups.setChecked(mesPopup);
            switchUpdate.setChecked(updatePopup);

            dialogBuilder.setTitle(getString(R.string.settings_noti_title));
            dialogBuilder.setPositiveButton(getString(R.string.general_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the preferences whose switch changed are written. If neither changed,
                    // no toast is shown and no callback is made.
                    boolean setChanged = false;
                    if (mesPopup != switchPopups.isChecked()) {
                        SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("io.teldezo.android.preference.settings.popup.notify", switchPopups.isChecked());
                        edit.apply();
                        setChanged = true;
                    }

                    if (updatePopup != switchUpdate.isChecked()) {
                        SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("io.teldezo.android.preference.settings.update.notify", switchUpdate.isChecked());
                        edit.apply();
                        setChanged = true;
                    }

                    // The host receives both current switch states, not just the one that changed.
                    if (setChanged && !getSuperActivity().isPaused()) {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.success_settings_notifiation), Toast
                                .LENGTH_SHORT).show();
                        mListener.onSettingsNotificationChanged(switchPopups.isChecked(), switchUpdate.isChecked());
                    }
                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });

            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            AlertDialog b = dialogBuilder.create();
            b.show();
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Privacy Settings In Order To Show On Maps
     */
    public void showPrivacyDialog() {
        if (RequestManager.getInstance().isNetworkOnline()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
            LayoutInflater inflater = getSuperActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_settings_show_map, null);
            dialogBuilder.setView(dialogView);

            final Switch switchView = (Switch) dialogView.findViewById(R.id.settings_maps_switch);


            // The switch is on only when showOnMaps equals 1. With no active user, it keeps its
            // state from the layout.
            User user = TeldeZoApplication.getActiveUser();
            if (user != null) {
                boolean check = false;
                if (user.getShowOnMaps() == 1) {
                    check = true;
                }
                switchView.setChecked(check);
            }

            // initialState is read after the switch is set, so Send posts only a real change. For
            // example, a stored 1 switched off calls postPrivacy(0), while a stored 1 left on
            // sends nothing.
            final boolean initialState = switchView.isChecked();
            dialogBuilder.setTitle(getString(R.string.settings_google_maps_title));
            dialogBuilder.setPositiveButton(getString(R.string.general_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (initialState != switchView.isChecked()) {
                        int state;
                        if (switchView.isChecked()) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        postPrivacy(state);
                    }
                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });

            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog b = dialogBuilder.create();
            b.show();
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Shows old, new and confirm password fields. It is reached only from the non-Facebook row
     * list in onSettingsClicked.
     */
    public void showResetPasswordDialog() {
        if (RequestManager.getInstance().isNetworkOnline()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getSuperActivity());
            LayoutInflater inflater = getSuperActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_reset_password_inapp, null);
            dialogBuilder.setView(dialogView);

            final EditText edtOld = (EditText) dialogView.findViewById(R.id.reset_inapp_oldpassword_edittext);
            final EditText edtNew = (EditText) dialogView.findViewById(R.id.reset_inapp_newpassword_edittext);
            final EditText edtConfirm = (EditText) dialogView.findViewById(R.id.reset_inapp_newpassword_confirm_edittext);
            // Each field gets the default typeface and password masking, so characters are hidden
            // while the text keeps the standard font.
            edtOld.setTypeface(Typeface.DEFAULT);
            edtOld.setTransformationMethod(new PasswordTransformationMethod());
            edtNew.setTypeface(Typeface.DEFAULT);
            edtNew.setTransformationMethod(new PasswordTransformationMethod());
            edtConfirm.setTypeface(Typeface.DEFAULT);
            edtConfirm.setTransformationMethod(new PasswordTransformationMethod());

            dialogBuilder.setTitle(getString(R.string.password_reset_title));

            dialogBuilder.setPositiveButton(getString(R.string.general_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String passwordOld = edtOld.getText().toString();
                    String passwordNew = edtNew.getText().toString();
                    String passwordConfirm = edtConfirm.getText().toString();

                    // Checks run in order. Any empty field gives the wrong-password toast. Next, a
                    // mismatch between new and confirm gives the not-match toast. Only then is the
                    // request sent. For example, new "b" with confirm "c" shows the not-match
                    // toast and sends nothing.
                    if (!StringUtils.isEmpty(passwordOld) && !StringUtils.isEmpty(passwordNew) && !StringUtils.isEmpty(passwordConfirm)) {
                        if (!passwordNew.equals(passwordConfirm)) {
                            Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_password_inapp_reset_not_match), Toast
                                    .LENGTH_SHORT).show();
                        } else {
                            postNewPassword(passwordOld, passwordNew, passwordConfirm);
                        }
                    } else {
                        Toast.makeText(getSuperActivity(), getResources().getString(R.string.error_password_inapp_reset_wrong_password), Toast
                                .LENGTH_SHORT).show();
                    }
                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //pass
                }
            });

            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog b = dialogBuilder.create();
            b.show();
        } else {
            hideWSLoadingDialog();
            setProgressBarVisibility(false);
            getSuperActivity().showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * The host activity must implement SettingsFragmentListener; otherwise attaching throws a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SettingsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer points at the old activity.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared first, so only the back-navigation menu shows while this
        // fragment is active.
        menu.clear();
        inflater.inflate(R.menu.global_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Settings fragment listener
     */
    public interface SettingsFragmentListener {

        /**
         * Sent after the notification dialog saves at least one change, with both switch states.
         */
        void onSettingsNotificationChanged(boolean showPopups, boolean showUpdates);

        /**
         * Sent from onStop, always with true.
         */
        void onSettingsOnStopCalled(boolean called);

        /**
         * Sent after the server accepts a map-visibility change: 1 to show, 0 to hide.
         */
        void onSettingsPrivacyChanged(int privacy);

        /**
         * Sent after the server accepts a profile update, with the username that was submitted.
         */
        void onSettingsUsernameChanged(String username);

    }

}
