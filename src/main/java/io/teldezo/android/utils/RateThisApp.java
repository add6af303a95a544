package io.teldezo.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import io.teldezo.android.R;

import java.util.Date;

/**
 * Asks the user to rate the app once it has been installed for INSTALL_DAYS days and started
 * LAUNCH_TIMES times. "Rate now" opens the store page and "No, thanks" stop the question for good;
 * "Later" or cancelling starts the count again.
 */
public class RateThisApp {

    private static final String PREF_NAME = "io.teldezo.android.preference.ratethisapp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static final int INSTALL_DAYS = 7;
    private static final int LAUNCH_TIMES = 10;

    private static Config sConfig = new Config();

    public static void init(Config config) {
        sConfig = config;
    }

    /**
     * Counts a launch; the first call also keeps the install date.
     */
    public static void onStart(Context context) {
        countLaunch(context, PREF_NAME, "rta_");
    }

    /**
     * Counts a launch in the given preferences, whose keys carry the prefix; the first call also
     * keeps the install date. Shared with FillOutProfileReminder.
     */
    static void countLaunch(Context context, String prefName, String prefix) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (pref.getLong(prefix + "install_date", 0) == 0) {
            editor.putLong(prefix + "install_date", new Date().getTime());
        }
        editor.putInt(prefix + "launch_times", pref.getInt(prefix + "launch_times", 0) + 1);
        editor.apply();
    }

    /**
     * True when the user has not opted out and both the days since install and the launches reach
     * their minimum.
     */
    static boolean isDue(Context context, String prefName, String prefix, int installDays, int launchTimes) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return !pref.getBoolean(prefix + "opt_out", false)
                && pref.getInt(prefix + "launch_times", 0) >= launchTimes
                && new Date().getTime() - pref.getLong(prefix + "install_date", 0) >= installDays * 24L * 60 * 60 * 1000;
    }

    /**
     * Shows the rate dialog if the criteria are met; true when it was shown.
     */
    public static boolean showRateDialogIfNeeded(final Context context) {
        if (!isDue(context, PREF_NAME, "rta_", INSTALL_DAYS, LAUNCH_TIMES)) {
            return false;
        }
        showRateDialog(context);
        return true;
    }

    private static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sConfig.mUrl)));
                        setOptOut(context);
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSharedPreferences(context);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearSharedPreferences(context);
                    }
                })
                .show();
    }

    private static void setOptOut(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static void clearSharedPreferences(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply();
    }

    public static class Config {
        private String mUrl;

        /**
         * The page that "Rate now" opens.
         */
        public void setUrl(String url) {
            mUrl = url;
        }
    }
}
