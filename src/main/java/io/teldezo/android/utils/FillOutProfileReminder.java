package io.teldezo.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import io.teldezo.android.R;

/**
 * Reminds the user to fill out the profile once the app has been installed for INSTALL_DAYS days
 * and started LAUNCH_TIMES times. "Yes" (the callback opens the own profile) and "No" stop the
 * reminder for good; cancelling starts the count again.
 */
public class FillOutProfileReminder {

    private static final String PREF_NAME = "io.teldezo.android.preference.filloutprofile";
    private static final String KEY_INSTALL_DATE = "fop_install_date";
    private static final String KEY_LAUNCH_TIMES = "fop_launch_times";
    private static final String KEY_OPT_OUT = "fop_opt_out";

    private static final int INSTALL_DAYS = 2;
    private static final int LAUNCH_TIMES = 5;

    private static FillOutProfileThisAppCallback sCallback;

    public static void setCallback(FillOutProfileThisAppCallback callback) {
        sCallback = callback;
    }

    /**
     * Counts a launch; the first call also keeps the install date.
     */
    public static void onStart(Context context) {
        RateThisApp.countLaunch(context, PREF_NAME, "fop_");
    }

    /**
     * Shows the reminder if the criteria are met; true when it was shown.
     */
    public static boolean showFillOutProfileDialogIfNeeded(final Context context) {
        if (!RateThisApp.isDue(context, PREF_NAME, "fop_", INSTALL_DAYS, LAUNCH_TIMES)) {
            return false;
        }
        showFillOutProfileDialog(context);
        return true;
    }

    private static void showFillOutProfileDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.fill_out_profile_dialog_title)
                .setMessage(R.string.fill_out_profile_dialog_message)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                        if (sCallback != null) sCallback.onYesClicked();
                    }
                })
                .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                        if (sCallback != null) sCallback.onNoClicked();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                                .remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply();
                        if (sCallback != null) sCallback.onCancelClicked();
                    }
                })
                .show();
    }

    private static void setOptOut(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    public interface FillOutProfileThisAppCallback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
