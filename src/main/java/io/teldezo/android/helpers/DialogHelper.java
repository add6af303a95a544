/*
 * Builds and shows app dialogs from a fragment: feedback, a no-profile-picture notice, hobby
 * suggestion, blocking a user and reporting a user. Each dialog's send button hands its input to a
 * private post method. That method checks the network, sends the request through the
 * RequestManager singleton and shows the fragment's loading dialog. The response later hides the
 * loading dialog and reports the outcome: through DialogHelperInterface for block, report and
 * hobby suggestion, and through Toasts and error dialogs for feedback. The fragment is held
 * weakly, and each show method does nothing once the fragment has been collected. Suggest, block
 * and report also need the listener from the two-argument constructor, while feedback and the
 * picture notice work with either constructor.
 */
package io.teldezo.android.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.DialogHelperInterface;

import java.lang.ref.WeakReference;

public class DialogHelper {

    /**
     * Log tag derived from the class name.
     */
    public static final String TAG = DialogHelper.class.getSimpleName();

    /*****
     * Variables
     */
    private WeakReference<AbstractFragment> mCurrentFragmentWeak;
    /**
     * Null when the one-argument constructor is used; in that case showSuggestHobbyDialog,
     * showBlockDialog and showReportDialog return without showing anything.
     */
    private DialogHelperInterface mListener;

    /********
     * Constructor
     */
    public DialogHelper(final AbstractFragment _currentFragment, final DialogHelperInterface listener) {

        // The weak reference lets the fragment be collected while this helper or its dialog
        // callbacks still exist.
        this.mCurrentFragmentWeak = new WeakReference<AbstractFragment>(_currentFragment);
        this.mListener = listener;
    }

    /**
     * Leaves mListener null, so only showFeedbackDialog and showNoProfilePictureDialog have any
     * effect with this helper.
     */
    public DialogHelper(final AbstractFragment _currentFragment) {

        this.mCurrentFragmentWeak = new WeakReference<AbstractFragment>(_currentFragment);
    }

    /********
     * UI
     */

    /**
     * show feedback dialog
     *
     * @param _context
     */
    public void showFeedbackDialog(final Context _context) {
        // Reads the weak reference once into a final local, so the click handlers keep using the
        // same fragment even if the reference is later cleared.
        if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null) {
            final AbstractFragment fragment = mCurrentFragmentWeak.get();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
            LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_settings_feedback, null);
            dialogBuilder.setView(dialogView);

            final EditText edt = (EditText) dialogView.findViewById(R.id.settings_feedback_send_edittext);

            dialogBuilder.setTitle(_context.getString(R.string.settings_feedback_title));

            // configure
            dialogBuilder.setPositiveButton(_context.getString(R.string.general_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String messageBody = edt.getText().toString();
                    // Empty feedback is not sent, but the keyboard is still closed below.
                    if (!StringUtils.isEmpty(messageBody)) {
                        postSendFeedback(_context, messageBody, fragment);
                    }

                    // The keyboard is opened with SHOW_FORCED when the dialog appears, so both
                    // buttons hide it explicitly.
                    closeKeyBoard(edt, fragment);
                }
            });

            // cancel
            dialogBuilder.setNegativeButton(_context.getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    closeKeyBoard(edt, fragment);
                }
            });

            AlertDialog b = dialogBuilder.create();
            b.show();

            InputMethodManager imm = (InputMethodManager) fragment.getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open after the dialog is shown, and then focuses the text
            // field so typing goes into it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            edt.requestFocus();
        }
    }

    /**
     * Uses the activity's input method service and the text field's window token; the fragment
     * must still have its activity when this runs.
     */
    private void closeKeyBoard(EditText edt, final AbstractFragment fragment) {
        InputMethodManager mgr = (InputMethodManager) fragment.getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    /**
     * show no profile picture dialog
     *
     * @param _context
     */
    public void showNoProfilePictureDialog(final Context _context) {
        // A plain notice with only a cancel button; it sends no request and needs no listener.
        if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null) {
            final AbstractFragment fragment = mCurrentFragmentWeak.get();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
            LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_no_profile_picture_available, null);
            dialogBuilder.setView(dialogView);

            // cancel
            dialogBuilder.setNegativeButton(_context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                // Intentionally empty: the builder dismisses the dialog when a button is clicked.
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog b = dialogBuilder.create();
            b.show();
        }
    }

    /**
     * show the suggestion dialog
     * @param _context
     */
    public void showSuggestHobbyDialog(final Context _context, final int clubId) {

        // Needs a listener, because the result of the suggestion is reported only through
        // mListener.
        if (mCurrentFragmentWeak != null && mListener != null && mCurrentFragmentWeak.get() != null) {
            final AbstractFragment fragment = mCurrentFragmentWeak.get();

            // When offline, no dialog is built: any loading dialog is hidden and the offline
            // message is shown instead.
            if (RequestManager.getInstance().isNetworkOnline()) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
                LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alertdialog_suggest_hobby, null);

                final EditText edt = (EditText) dialogView.findViewById(R.id.suggest_hobby_edittext);
                dialogBuilder.setView(dialogView);

                dialogBuilder.setTitle(_context.getString(R.string.profile_edit_hobbies_missing_title));

                // configure
                dialogBuilder.setPositiveButton(_context.getString(R.string.general_send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String suggestedHobby = edt.getText().toString();
                        // An empty suggestion closes the dialog without sending anything.
                        if (!StringUtils.isEmpty(suggestedHobby)) {
                            // Sent under the club the dialog was opened for.
                            postHobbySuggestion(_context, clubId, suggestedHobby, fragment);
                        }
                    }
                });

                // cancel
                dialogBuilder.setNegativeButton(_context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                AlertDialog b = dialogBuilder.create();
                b.show();

            } else {
                fragment.hideWSLoadingDialog();
                fragment.getSuperActivity().showDialog(_context.getString(R.string.error_own_network_offline_dialog_text));
            }
        }
    }

    /**
     * showBlockDialog
     *
     * @param _context
     */
    public void showBlockDialog(final Context _context, final int blockedUserId) {

        // Same guards as the other listener-based dialogs: live fragment, listener present and the
        // network online.
        if (mCurrentFragmentWeak != null && mListener != null && mCurrentFragmentWeak.get() != null) {
            final AbstractFragment fragment = mCurrentFragmentWeak.get();

            if (RequestManager.getInstance().isNetworkOnline()) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
                LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alertdialog_block_user, null);

                dialogBuilder.setView(dialogView);

                dialogBuilder.setTitle(_context.getString(R.string.profile_block_user_title));

                // configure
                dialogBuilder.setPositiveButton(_context.getString(R.string.general_send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Blocking sends an empty description with reason code 0. postSendReport
                        // uses code 0 to pick the block callbacks instead of the report callbacks.
                        String descriptionText = "";
                        int reasonCode = 0;

                        postSendReport(_context, descriptionText, reasonCode, blockedUserId, fragment);
                    }
                });

                // cancel
                dialogBuilder.setNegativeButton(_context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                AlertDialog b = dialogBuilder.create();
                b.show();

            } else {
                fragment.hideWSLoadingDialog();
                fragment.getSuperActivity().showDialog(_context.getString(R.string.error_own_network_offline_dialog_text));
            }
        }
    }

    /**
     * showReportDialog
     *
     * @param _context
     * @param blockedUserId
     */
    public void showReportDialog(final Context _context, final int blockedUserId) {

        // The reason codes sent from this dialog are 1 to 6, never 0, so its results always go to
        // the report callbacks.
        if (mCurrentFragmentWeak != null && mListener != null && mCurrentFragmentWeak.get() != null) {
            final AbstractFragment fragment = mCurrentFragmentWeak.get();

            if (RequestManager.getInstance().isNetworkOnline()) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
                LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alertdialog_report_user, null);

                dialogBuilder.setView(dialogView);

                final EditText edt = (EditText) dialogView.findViewById(R.id.report_user_description_text);

                final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupReport);

                dialogBuilder.setTitle(_context.getString(R.string.profile_report_user_title));

                // configure
                dialogBuilder.setPositiveButton(_context.getString(R.string.general_send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String descriptionText = edt.getText().toString();
                        // Default code, kept when no radio button is checked
                        // (getCheckedRadioButtonId then returns -1) or when the checked id matches
                        // none of the cases.
                        int reasonCode = 6;
                        int selectedId = radioGroup.getCheckedRadioButtonId();

                        switch (selectedId) {
                            case R.id.radioReportReason1:
                                reasonCode = 1;
                                break;
                            case R.id.radioReportReason2:
                                reasonCode = 2;
                                break;
                            case R.id.radioReportReason3:
                                reasonCode = 3;
                                break;
                            case R.id.radioReportReason4:
                                reasonCode = 4;
                                break;
                            case R.id.radioReportReason5:
                                reasonCode = 5;
                                break;
                            case R.id.radioReportReason6:
                                reasonCode = 6;
                                break;
                        }

                        // Anything StringUtils treats as empty is sent as an empty description.
                        if (StringUtils.isEmpty(descriptionText))
                        {
                            descriptionText = "";
                        }

                        postSendReport(_context, descriptionText, reasonCode, blockedUserId, fragment);
                    }
                });

                // cancel
                dialogBuilder.setNegativeButton(_context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                AlertDialog b = dialogBuilder.create();
                b.show();

            } else {
                fragment.hideWSLoadingDialog();
                fragment.getSuperActivity().showDialog(_context.getString(R.string.error_own_network_offline_dialog_text));
            }
        }
    }

    /*****
     * Webservice
     */

    /**
     * postSendReport
     * @param _context
     * @param descriptionText
     * @param reasonCode
     * @param blockedUserId
     * @param fragment
     */
    private void postSendReport(final Context _context, final String descriptionText, final int reasonCode, final int blockedUserId, final AbstractFragment fragment)
    {
        // The network is checked again at send time, because it may have dropped since the dialog
        // was shown.
        if (RequestManager.getInstance().isNetworkOnline()) {

            // The listener is built before the request is sent and closes over reasonCode, so
            // every outcome goes to the callbacks for block (code 0) or report (any other code).
            TeldeZoResponseListener response = new TeldeZoResponseListener(fragment.getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object result) {
                    // Responses are ignored entirely while the fragment is detached or its
                    // activity is paused; in that case no listener method is called and the
                    // loading dialog is not hidden here.
                    if (fragment.isAdded() && !fragment.getSuperActivity().isPaused()) {
                        if (mListener != null) {
                            if (result instanceof MessageWS) {

                                MessageWS status = (MessageWS) result;
                                if (status != null) {
                                    // Success only when the result is a MessageWS with status 200.
                                    // Any other status, a null result or another result type
                                    // counts as an error with argument true.
                                    if (status.getStatus() == 200) {

                                        fragment.hideWSLoadingDialog();
                                        if (reasonCode == 0) mListener.blockMessageSuccess(true); else mListener.reportMessageSuccess(true);
                                    } else {
                                        fragment.hideWSLoadingDialog();
                                        if (reasonCode == 0) mListener.blockMessageError(true); else mListener.reportMessageError(true);
                                    }
                                } else {
                                    fragment.hideWSLoadingDialog();
                                    if (reasonCode == 0) mListener.blockMessageError(true); else mListener.reportMessageError(true);
                                }
                            } else {
                                fragment.hideWSLoadingDialog();
                                if (reasonCode == 0) mListener.blockMessageError(true); else mListener.reportMessageError(true);
                            }
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest jsRequest, MessageWS status) {

                    // Functional errors hide the loading dialog and report an error with argument
                    // true, without showing a dialog.
                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        if (mListener != null) {
                            fragment.hideWSLoadingDialog();
                            if (reasonCode == 0) mListener.blockMessageError(true); else mListener.reportMessageError(true);
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {

                    // HTTP failures show the web-service-unavailable dialog and report an error
                    // with argument false, the same argument the offline branch uses.
                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        if (mListener != null) {
                            fragment.hideWSLoadingDialog();
                            fragment.getSuperActivity().showDialog(_context.getString(R.string.error_webservice_not_available));
                            if (reasonCode == 0) mListener.blockMessageError(false); else mListener.reportMessageError(false);
                        }
                    }
                }
            };

            // The request is sent before the loading dialog is displayed. A response that arrives
            // first would therefore be followed by a loading dialog that nothing hides.
            RequestManager.getInstance().sendReportBlockUser(descriptionText, reasonCode,blockedUserId, response);
            fragment.displayWSLoadingDialog( _context.getString(R.string.general_loading_dialog_message));

        } else {
            // With no listener, the offline case does nothing at all, not even the offline
            // message.
            if (fragment != null && mListener != null) {
                fragment.hideWSLoadingDialog();
                fragment.getSuperActivity().showDialog(_context.getString(R.string.error_own_network_offline_dialog_text));
                // Picks the callback by code, the same way the response handlers do: 0 for block,
                // anything else for report.
                if (reasonCode == 0) mListener.blockMessageError(false); else mListener.reportMessageError(false);
            }
        }
    }

    /**
     * post hobby suggestion
     *
     * @param _context
     * @param clubId
     * @param hobbyName
     * @param fragment
     */
    private void postHobbySuggestion(final Context _context, final int clubId, final String hobbyName, final AbstractFragment fragment)
    {
        // Follows the same flow as postSendReport. Every outcome goes to the report callbacks,
        // because there is no block case here.
        if (RequestManager.getInstance().isNetworkOnline()) {

            TeldeZoResponseListener response = new TeldeZoResponseListener(fragment.getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object result) {
                    if (fragment.isAdded() && !fragment.getSuperActivity().isPaused()) {
                        if (mListener != null) {
                            if (result instanceof MessageWS) {

                                MessageWS status = (MessageWS) result;
                                if (status != null) {
                                    // Only status 200 in a MessageWS result counts as success.
                                    if (status.getStatus() == 200) {

                                        fragment.hideWSLoadingDialog();
                                        mListener.reportMessageSuccess(true);
                                    } else {
                                        fragment.hideWSLoadingDialog();
                                        mListener.reportMessageError(true);
                                    }
                                } else {
                                    fragment.hideWSLoadingDialog();
                                    mListener.reportMessageError(true);
                                }
                            } else {
                                fragment.hideWSLoadingDialog();
                                mListener.reportMessageError(true);
                            }
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest jsRequest, MessageWS status) {

                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        if (mListener != null) {
                            fragment.hideWSLoadingDialog();
                            mListener.reportMessageError(true);
                        }
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {

                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        if (mListener != null) {
                            fragment.hideWSLoadingDialog();
                            fragment.getSuperActivity().showDialog(_context.getString(R.string.error_webservice_not_available));
                            // HTTP failures pass false, as the offline branch does; server-side
                            // failures above pass true.
                            mListener.reportMessageError(false);
                        }
                    }
                }
            };

            // Sends the club id together with the hobby name the user typed.
            RequestManager.getInstance().suggestHobby(clubId, hobbyName, response);
            fragment.displayWSLoadingDialog( _context.getString(R.string.general_loading_dialog_message));

        } else {
            if (fragment != null && mListener != null) {
                fragment.hideWSLoadingDialog();
                fragment.getSuperActivity().showDialog(_context.getString(R.string.error_own_network_offline_dialog_text));
                mListener.reportMessageError(false);
            }
        }
    }

    /**
     * send feedback
     * @param _context
     * @param feedback
     * @param fragment
     */
    private void postSendFeedback(final Context _context, final String feedback, final AbstractFragment fragment)
    {
        // Needs no listener: every outcome is shown directly to the user as a Toast or a dialog.
        if (RequestManager.getInstance().isNetworkOnline()) {

            TeldeZoResponseListener response = new TeldeZoResponseListener(fragment.getSuperActivity()) {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object result) {
                    // As in the other post methods, results are dropped while the fragment is
                    // detached or its activity paused.
                    if (fragment.isAdded() && !fragment.getSuperActivity().isPaused()) {
                        if (result instanceof MessageWS) {

                            MessageWS status = (MessageWS) result;
                            if (status != null) {
                                // Status 200 shows the success Toast. Any other status, a null
                                // result or another result type shows the feedback error Toast.
                                if (status.getStatus() == 200) {

                                    fragment.hideWSLoadingDialog();
                                    Toast.makeText(fragment.getSuperActivity(), _context.getResources().getString(R.string.success_settings_feedback), Toast.LENGTH_SHORT).show();
                                } else {
                                    fragment.hideWSLoadingDialog();
                                    Toast.makeText(fragment.getSuperActivity(), _context.getResources().getString(R.string.error_settings_feedack), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                fragment.hideWSLoadingDialog();
                                Toast.makeText(fragment.getSuperActivity(), _context.getResources().getString(R.string.error_settings_feedack), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            fragment.hideWSLoadingDialog();
                            Toast.makeText(fragment.getSuperActivity(), _context.getResources().getString(R.string.error_settings_feedack), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest jsRequest, MessageWS status) {

                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        fragment.hideWSLoadingDialog();
                        Toast.makeText(fragment.getSuperActivity(), _context.getResources().getString(R.string.error_settings_feedack), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {

                    if (!fragment.getSuperActivity().isPaused() && fragment.isAdded()) {

                        fragment.hideWSLoadingDialog();
                        // HTTP failures show a dialog instead of a Toast, matching the other post
                        // methods.
                        fragment.getSuperActivity().showDialog(_context.getResources().getString(R.string.error_webservice_not_available));
                    }
                }
            };

            // Sent before the loading dialog is displayed, the same order postSendReport uses.
            RequestManager.getInstance().sendFeedback(feedback, response);
            fragment.displayWSLoadingDialog( _context.getResources().getString(R.string.general_loading_dialog_message));

        } else {
            // Unlike the other post methods, this branch does not check for a null fragment or
            // listener before showing the offline dialog.
            fragment.hideWSLoadingDialog();
            fragment.getSuperActivity().showDialog(_context.getResources().getString(R.string.error_own_network_offline_dialog_text));
        }
    }
}
