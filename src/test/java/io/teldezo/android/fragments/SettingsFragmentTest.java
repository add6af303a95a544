/*
 * Robolectric tests for the settings list reached from the drawer. Each test logs in a new
 * account, opens the list with openSettings and taps rows by adapter position through open, which
 * scrolls the row into view, clicks it and returns the latest dialog. Positions follow the order
 * that labels checks, so for a local account positions 0 to 4 are notifications, map, password,
 * profile and delete. Results are checked in the dialog, in toasts, in the app's stored user and
 * on the server through AppHost.ask and logIn. A Facebook login is simulated by answering the
 * login activity's request with LoginManager extras.
 */
package io.teldezo.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.activities.LoginActivity;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static io.teldezo.android.fragments.main.ContactsFragmentTest.drawerItem;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.loaded;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.loggedIn;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.post;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.spot;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsFragmentTest {

    /** Each row of a local account opens what its label names. */
    @Test
    public void rowsOfALocalAccountOpenWhatTheyName() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-rows@example.com", spot(50));
        RecyclerView rows = openSettings(host, main);
        // A local account has eight rows, in this order.
        assertEquals(Arrays.asList("Notifications", "Show me on the map", "Change password", "Update profile",
                "Delete account", "Rate the app", "Privacy policy", "About"), labels(host, rows));
        // The bound of 8 matches the label count above. Each row is checked in turn, and its
        // dialog is dismissed before the next one.
        for (int i = 0; i < 8; i++) {
            rowOpensWhatItNames(host, main, rows, i);
        }
    }

    /** A Facebook account has no password row, and each row still opens what its label names. */
    @Test
    public void rowsOfAFacebookAccountOpenWhatTheyName() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedInWithFacebook(host, "fb-set-1", "set-fb@example.com", spot(51));
        RecyclerView rows = openSettings(host, main);
        // Compared with the local list, only Change password is missing, so every row after the
        // map row moves up one position.
        assertEquals(Arrays.asList("Notifications", "Show me on the map", "Update profile",
                "Delete account", "Rate the app", "Privacy policy", "About"), labels(host, rows));
        for (int i = 0; i < 7; i++) {
            rowOpensWhatItNames(host, main, rows, i);
        }
    }

    @Test
    public void notificationSwitchesAreKept() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-noti@example.com", spot(52));
        RecyclerView rows = openSettings(host, main);

        AlertDialog dialog = (AlertDialog) open(host, rows, 0);
        Switch popups = (Switch) dialog.findViewById(R.id.settings_noti_popups);
        // The popup switch starts on for a new account; one click turns it off.
        assertTrue(popups.isChecked());
        popups.performClick();
        // The positive button saves the switches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals(main.getString(R.string.success_settings_notifiation), ShadowToast.getTextOfLatestToast());
        // The stored popup flag is now off, while the update alert flag stays on.
        assertFalse(TeldeZoApplication.shouldPopupWhenMessage());
        assertTrue(TeldeZoApplication.shouldAlertWhenUpdate());

        // Reopening the dialog must show the saved state.
        dialog = (AlertDialog) open(host, rows, 0);
        assertFalse(((Switch) dialog.findViewById(R.id.settings_noti_popups)).isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.settings_noti_update)).isChecked());
    }

    @Test
    public void showOnMapIsSaved() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-map@example.com", spot(53));
        RecyclerView rows = openSettings(host, main);

        AlertDialog dialog = (AlertDialog) open(host, rows, 1);
        Switch shown = (Switch) dialog.findViewById(R.id.settings_maps_switch);
        // The map switch starts on; one click turns it off.
        assertTrue(shown.isChecked());
        shown.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(host, () -> main.getString(R.string.success_settings_privacy).equals(ShadowToast.getTextOfLatestToast())));
        // After saving, both the server status and the cached active user report 0.
        assertEquals(0, ((Number) AppHost.ask("status/app").get("ShowOnMaps")).intValue());
        assertEquals(0, TeldeZoApplication.getActiveUser().getShowOnMaps());
    }

    @Test
    public void changedPasswordLeadsBackToLogin() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-pw@example.com", spot(54));
        RecyclerView rows = openSettings(host, main);

        // The first attempt uses a confirmation that differs from the new password, which must
        // give the mismatch toast.
        AlertDialog dialog = (AlertDialog) open(host, rows, 2);
        ((TextView) dialog.findViewById(R.id.reset_inapp_oldpassword_edittext)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.reset_inapp_newpassword_edittext)).setText("secret2");
        ((TextView) dialog.findViewById(R.id.reset_inapp_newpassword_confirm_edittext)).setText("secret3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals(main.getString(R.string.error_password_inapp_reset_not_match), ShadowToast.getTextOfLatestToast());

        dialog = (AlertDialog) open(host, rows, 2);
        ((TextView) dialog.findViewById(R.id.reset_inapp_oldpassword_edittext)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.reset_inapp_newpassword_edittext)).setText("secret2");
        ((TextView) dialog.findViewById(R.id.reset_inapp_newpassword_confirm_edittext)).setText("secret2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A matching change must end at the login screen, waiting up to 5000.
        assertTrue(host.settleUntil(LoginActivity.class, 5000) instanceof LoginActivity);
        assertEquals(main.getString(R.string.success_request_password_reset_in_app), ShadowToast.getTextOfLatestToast());
        // The new password must now log in; logIn returns null when refused, so a non-null token
        // proves the change.
        assertNotNull(logIn("set-pw@example.com", "secret2"));
    }

    @Test
    public void nameAndBirthdateAreUpdated() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-name@example.com", spot(55));
        RecyclerView rows = openSettings(host, main);

        AlertDialog dialog = (AlertDialog) open(host, rows, 3);
        ((TextView) dialog.findViewById(R.id.update_username_edittext)).setText("Mara");
        // Tapping the birthdate field opens a date picker, which is then the latest dialog.
        dialog.findViewById(R.id.update_birthdate_edittext).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // nobody younger than twelve can be picked
        Calendar twelve = Calendar.getInstance();
        twelve.add(Calendar.YEAR, -12);
        // The max date must lie within a minute of today minus twelve years, which allows for time
        // passing between the two clock reads.
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - twelve.getTimeInMillis()) < 60000);
        // DatePicker months are zero-based, so 2 means March: the field then reads 5 / 3 / 1985
        // and the server date 1985-03-05.
        picker.updateDate(1985, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals("5 / 3 / 1985", ((TextView) dialog.findViewById(R.id.update_birthdate_edittext)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(until(host, () -> main.getString(R.string.success_username_update).equals(ShadowToast.getTextOfLatestToast())));
        // The main screen's name view shows the new name too.
        assertEquals("Mara", ((TextView) main.findViewById(R.id.mainNameTextView)).getText().toString());
        Map<String, Object> me = AppHost.ask("user/club/get");
        assertEquals("Mara", me.get("Name"));
        // Birthdate comes back as epoch milliseconds; formatting it in the default zone gives back
        // the picked day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getDefault());
        assertEquals("1985-03-05", day.format(new Date(((Number) me.get("Birthdate")).longValue())));
    }

    @Test
    public void accountIsDeletedAfterFourTaps() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-del@example.com", spot(56));
        RecyclerView rows = openSettings(host, main);

        Dialog dialog = open(host, rows, 4);
        TextView delete = (TextView) dialog.findViewById(R.id.delete_account_delete_textview);
        // Each of the first three taps must leave MainActivity on top; after them the label reads
        // settings_account_press_again3.
        for (int tap = 1; tap <= 3; tap++) {
            delete.performClick();
            host.settle(50);
            assertTrue(host.top() instanceof MainActivity);
        }
        assertEquals(main.getString(R.string.settings_account_press_again3), delete.getText().toString());
        // The fourth tap deletes the account and returns to login.
        delete.performClick();
        assertTrue(host.settleUntil(LoginActivity.class, 5000) instanceof LoginActivity);
        assertEquals(main.getString(R.string.success_profile_delete), ShadowToast.getTextOfLatestToast());
        // The old password no longer logs in, so logIn returns null.
        assertNull(logIn("set-del@example.com", "secret1"));

        // another account logs in on the same device
        AppHost.register("set-del-next@example.com", "secret1", "Next", "Female", spot(56)[0], spot(56)[1]);
        // Another login on the same host after a deletion must still reach MainActivity.
        assertTrue(host.login("set-del-next@example.com", "secret1") instanceof MainActivity);
    }

    @Test
    public void feedbackIsSent() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "set-feed@example.com", spot(57));
        openSettings(host, main);

        // Feedback is opened from the floating button rather than from a row.
        main.findViewById(R.id.fragment_settings_floatingactionbutton).performClick();
        host.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is identified by its title text.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.settings_feedback_title)));
        ((TextView) dialog.findViewById(R.id.settings_feedback_send_edittext)).setText("Nice map");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(host, () -> main.getString(R.string.success_settings_feedback).equals(ShadowToast.getTextOfLatestToast())));
    }

    // ------------------------------------------------------------------ helpers

    private static RecyclerView openSettings(AppHost host, MainActivity main) throws Exception {
        drawerItem(host, main, R.id.nav_settings);
        // The list must exist once the drawer entry is chosen; the assertion fails at once
        // otherwise.
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.fragment_settings_listview);
        assertNotNull(rows);
        return rows;
    }

    /** The row at a position, scrolled into view. */
    private static View row(AppHost host, RecyclerView rows, int row) throws Exception {
        // RecyclerView binds only rows near the screen, so the row is scrolled to and given time
        // to lay out first; findViewHolderForAdapterPosition returns null for a position that is
        // not bound.
        rows.scrollToPosition(row);
        host.settle(50);
        return rows.findViewHolderForAdapterPosition(row).itemView;
    }

    /** The labels of all rows, read while scrolling down the list. */
    private static List<String> labels(AppHost host, RecyclerView rows) throws Exception {
        List<String> labels = new ArrayList<>();
        // Uses the adapter's item count rather than the child count, so rows beyond the screen are
        // included.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) row(host, rows, i).findViewById(R.id.item_settings_name)).getText().toString());
        }
        return labels;
    }

    /** Taps a row; returns the dialog it opened. */
    private static Dialog open(AppHost host, RecyclerView rows, int row) throws Exception {
        row(host, rows, row).performClick();
        host.settle(100);
        // This is the most recently created dialog; if the tap opened none, an earlier dialog
        // comes back.
        return ShadowDialog.getLatestDialog();
    }

    /** The row opens the dialog (or the store page) its label names. */
    private static void rowOpensWhatItNames(AppHost host, MainActivity main, RecyclerView rows, int row) throws Exception {
        View item = row(host, rows, row);
        String label = ((TextView) item.findViewById(R.id.item_settings_name)).getText().toString();
        // Remembered so that a dialog left over from an earlier row cannot pass as the one this
        // tap opened.
        Dialog before = ShadowDialog.getLatestDialog();
        item.performClick();
        // Rate the app starts an ACTION_VIEW activity on the market link for this package instead
        // of opening a dialog. The intent is read from the application's started-activity queue,
        // and the method returns before the settle and the dismiss.
        if (label.equals("Rate the app")) {
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
            return;
        }
        host.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(label, dialog != before && dialog.isShowing());
        List<String> texts = AppHost.texts(dialog.getWindow().getDecorView());
        if (label.equals("Privacy policy")) {
            // The privacy dialog must load the policy URL from string resources into its WebView.
            WebView page = (WebView) dialog.findViewById(R.id.alerdialog_privacy_webview);
            assertEquals(main.getString(R.string.privacy_policy), shadowOf(page).getLastLoadedUrl());
        } else if (label.equals("About")) {
            assertTrue(texts.contains(main.getString(R.string.la_about_text)));
        } else {
            // Other rows are matched by dialog title. Any label not listed falls through to the
            // delete-account title, so Delete account expects settings_delete_account_title.
            int title = label.equals("Notifications") ? R.string.settings_noti_title
                    : label.equals("Show me on the map") ? R.string.settings_google_maps_title
                    : label.equals("Change password") ? R.string.password_reset_title
                    : label.equals("Update profile") ? R.string.settings_profile_title
                    : R.string.settings_delete_account_title;
            assertTrue(label + ": " + texts, texts.contains(main.getString(title)));
        }
        // Dismissed so the next row's tap starts with no dialog open.
        dialog.dismiss();
        host.settle(50);
    }

    /** A password login on the server; returns the session token, or null when refused. */
    private static String logIn(String email, String password) throws Exception {
        // Posts without a session. The password is sent unencoded, so it must need no URL
        // escaping, as secret1 and secret2 do not. A reply without SessionToken yields null.
        return (String) post(null, "user/login/local", "logintype=Local&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + password).get("SessionToken");
    }

    /** Signs a Facebook account up, then logs in with Facebook on a device that has run the app before. */
    private static MainActivity loggedInWithFacebook(AppHost host, String facebookId, String email, double[] at) throws Exception {
        // Registers the Facebook account on the server first, keyed by its social network id, so
        // that the later Facebook login finds it.
        post(null, "user/register", "accounttype=Facebook&socialnetworkid=" + facebookId + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=secret1&name=Fay&gender=Female&birthdate=" + URLEncoder.encode("1990-05-01 00:00:00.000", "UTF-8")
                + "&latitude=" + at[0] + "&longitude=" + at[1]);
        // Sets the design library's static SnackbarManager instance to null by reflection, so
        // snackbar state from earlier launches is dropped.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        // With LazyApplication on, this call makes sure the application exists before the
        // preferences below are used.
        RuntimeEnvironment.getApplication();
        // commit writes at once, so the flag is stored before the app is launched.
        TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().edit()
                .putBoolean("io.teldezo.android.preference.is.first.launch", false).commit();
        AppHost.grantPermissions();
        host.launch();
        Activity login = host.settleUntil(LoginActivity.class, 5000);
        login.findViewById(R.id.login_facebook).performClick();
        // The Facebook button starts an activity for result; its request is answered below in
        // place of a real Facebook login.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Intent result = new Intent();
        result.putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-" + facebookId);
        result.putExtra(LoginManager.EXTRA_ID, facebookId);
        result.putExtra(LoginManager.EXTRA_EMAIL, email);
        result.putExtra(LoginManager.EXTRA_FIRST_NAME, "Fay");
        result.putExtra(LoginManager.EXTRA_GENDER, "female");
        // The birthday is month first, matching the registered date 1990-05-01.
        result.putExtra(LoginManager.EXTRA_BIRTHDAY, "05/01/1990");
        // Returns RESULT_OK with the LoginManager extras for the captured request.
        host.returnResult(login, request.intent, Activity.RESULT_OK, result);
        // Waits up to 10000 for MainActivity, then for its data to load.
        MainActivity main = (MainActivity) host.settleUntil(MainActivity.class, 10000);
        loaded(host, main);
        return main;
    }
}
