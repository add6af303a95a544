package io.teldezo.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;

import java.io.Serializable;

/**
 * This Activity is engaging all common actions and hold common variables for all activities.
 *
 */

public class AbstractActivity extends AppCompatActivity {
    private final static String TAG = AbstractActivity.class.getSimpleName();

    /**
     * This String represent the tag of each fragment contains in ACR Activity
     */
    public static final String TAG_FRAGMENT = "ACR_FRAGMENT";

    private static final String TAG_WS_CALL_DIALOG = "wsCallProgressDialogFragmentTag";

    /**
     * The WS Call Progress Dialog Fragment currently displayed, or null when it is hidden.
     */
    private WSCallProgressDialogFragment mProgressDialogFragment;

    /**
     * Used to manage the generic pop up.
     */
    private CustomDialogFragment mActiveDialogFragment;

    /**
     * This starts false, so dialogs can be shown between onCreate and the first onResume.
     */
    private boolean isPaused = false;

    /**
     * Build the activity, and setup ACR layout factory on the application instance
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ((TeldeZoApplication) getApplication()).setLayoutFactory(getLayoutInflater());
        // The inflater is handed to the application before super.onCreate, so it is set before the
        // base class does any setup.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * This method display a progress dialog with indeterminate progress bar and the message in parameter.
     *
     * @param messageLoading Message to display in the progress dialog
     */
    public void displayWSLoadingDialog(final String messageLoading) {
        // Skipped while paused, because show() commits a normal transaction, and committing after
        // the state is saved throws IllegalStateException. The request is dropped, not queued.
        if (!isPaused()) {
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }
            mProgressDialogFragment = WSCallProgressDialogFragment.newInstance(messageLoading);
            mProgressDialogFragment.show(getSupportFragmentManager().beginTransaction(),
                    TAG_WS_CALL_DIALOG);
        }
    }

    /**
     * Hide the dialog displayed
     */
    public void hideWSLoadingDialog() {
        // The dialog is dismissed even while paused, so it does not remain after onResume. Once the
        // activity is destroyed, the dialog has no fragment manager left and is gone with it.
        if (mProgressDialogFragment != null && mProgressDialogFragment.getFragmentManager() != null) {
            // Allowing state loss lets the dismissal go through even if the state was already
            // saved.
            mProgressDialogFragment.dismissAllowingStateLoss();
            mProgressDialogFragment = null;
        }
    }

    /**
     * Use to hide the keyboard immediately.
     */
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The token comes from the content view, so this works even when no view has focus.
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Called when the back key is pressed while the progress dialog is displayed.
     */
    protected void onProgressDialogDismiss() {
    }

    /**
     * Get the name of last fragment contain in the activity
     *
     * @return the name of last fragment contains in activity
     */
    public String getActiveFragmentTag() {
        String lResult = null;
        if (this != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0) {
                lResult = null;
            } else if (fragmentManager != null) {
                // This is the name of the top back stack entry. It is null when the entry was
                // added without a name.
                lResult = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            }
        }
        return lResult;
    }

    /**
     * Generic Alert Dialog implementation.
     *
     * @param textMessage : The message to be displayed.
     */
    public void showDialog(final String textMessage) {
        if (!isPaused) {
            // Clear all fragment dialog boxes.
            if (mActiveDialogFragment != null) {
                mActiveDialogFragment.dismissAllowingStateLoss();
                mActiveDialogFragment = null;
            }
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Any dialog still attached under the same tag, such as one restored by the system, is
            // removed in the same transaction that adds the new one. This keeps a single generic
            // dialog on screen.
            final Fragment prev = getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            mActiveDialogFragment = CustomDialogFragment.newInstance(textMessage);
            mActiveDialogFragment.show(ft, CustomDialogFragment.TAG);

        }
    }

    /**
     * Generic dialog box with only one button : "OK"
     */
    public static class CustomDialogFragment extends DialogFragment {
        public static final String TAG = "CustomDialogFragment";

        private final static String KEY_DIALOG_MESSAGE = "key_dialog_message";

        /**
         * Create a new instance of CustomDialogFragment, providing the message
         * to display as an argument.
         */
        public static CustomDialogFragment newInstance(String message) {
            CustomDialogFragment frag = new CustomDialogFragment();
            Bundle args = new Bundle();
            args.putString(KEY_DIALOG_MESSAGE, message);
            args.putString(KEY_DIALOG_MESSAGE, message);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Dialog fragment listener
         */
        public interface DialogListener extends Serializable {
            void onDialogClosed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments always come from newInstance and are kept when the system recreates the
            // fragment. A fragment built with the bare constructor has none.
            String message = getArguments().getString(KEY_DIALOG_MESSAGE);

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.general_ok_normal,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * This Dialog is displayed when a call to server is done.
     */
    public static class WSCallProgressDialogFragment extends DialogFragment {

        private final static String KEY_DIALOG_TITLE = "key_dialog_title";

        public static WSCallProgressDialogFragment newInstance(String message) {
            WSCallProgressDialogFragment frag = new WSCallProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString(KEY_DIALOG_TITLE, message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString(KEY_DIALOG_TITLE);

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.service_loading_dialog_service_title));
            dialog.setMessage(message);
            // Back and outside touches must not close the dialog; only hideWSLoadingDialog or the
            // activity removes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                        // onKey fires for both the down and the up event of one press, so
                        // only the up event calls onProgressDialogDismiss.
                        if (getActivity() instanceof AbstractActivity) {
                            ((AbstractActivity) getActivity()).onProgressDialogDismiss();
                        }
                    }
                    // Returning false leaves the key unconsumed. Because the dialog is not
                    // cancelable, back does not close it; the activity hook decides what happens.
                    return false;
                }
            });
            return dialog;
        }
    }
}
