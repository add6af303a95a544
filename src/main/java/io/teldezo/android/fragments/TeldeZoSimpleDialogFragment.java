/*
 * Builds a plain alert dialog with an optional title, a message and one OK button that dismisses
 * it. A caller passes an instance, which may be a subclass, to newInstance, which stores the title
 * and message in its arguments. onCreateDialog reads them back, and subclasses can override
 * setButtonsOnDialog to change the buttons.
 */
package io.teldezo.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import io.teldezo.android.R;

// use only with new instance
public class TeldeZoSimpleDialogFragment extends DialogFragment {

    private static final String TAG = "TeldeZoSimpleDialogFragment";


    public static final String TAG_FRAGMENT_DIALOG = "dialog";
    private static final String KEY_DIALOG_TITLE = "key_dialog_title";
    private static final String KEY_DIALOG_MESSAGE = "key_dialog_message";

    /**
     * Keeps any arguments already on the instance. The title is stored only when non-null, so an
     * absent key gives a null title and no title bar; the message is always stored, even when
     * null.
     */
    public static TeldeZoSimpleDialogFragment newInstance(TeldeZoSimpleDialogFragment emptyDialog,
                                                           String title,
                                                           String message) {
        Bundle args = emptyDialog.getArguments();

        // check if there is already something in arguments stored
        if(args == null) {
            // no arguments stored
            args = new Bundle();
        }

        if(title != null){
            args.putString(KEY_DIALOG_TITLE, title);
        }
        args.putString(KEY_DIALOG_MESSAGE, message);

        // append arguments to dialog
        emptyDialog.setArguments(args);

        return  emptyDialog;
    }

    public static TeldeZoSimpleDialogFragment newInstance(TeldeZoSimpleDialogFragment emptyDialog,
                                                           String message) {
        // Same as the three-argument form with no title.
        return newInstance(emptyDialog, null, message);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on newInstance having set arguments; otherwise getArguments() is null and this
        // line throws.
        final String title = getArguments().getString(KEY_DIALOG_TITLE);
        final String message = getArguments().getString(KEY_DIALOG_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(title != null)
        {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        setButtonsOnDialog(builder);

        return builder.create();
    }


    /**
     * Override hook for the buttons. The returned builder allows chaining, but onCreateDialog does
     * not use it.
     */
    protected AlertDialog.Builder setButtonsOnDialog(AlertDialog.Builder currentBuilder) {

        currentBuilder.setPositiveButton(R.string.general_ok_normal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return currentBuilder;

    }
}
