/*
 * Robolectric tests for the login screen, built on an AppHost that launches the app, runs its
 * looper and waits for a given activity to come to the top. Each test first creates any accounts
 * it needs on the server behind AppHost.server(), then opens the login screen, types into its
 * fields and taps. It then checks the activity that results, the field errors, dialogs, toasts or
 * mails sent. The public static helpers cover opening and logging in, typing, waiting for dialog
 * or toast text, ending a session on the server, feeding the device a location, and filling the
 * reset-password dialog. The broadcast reset has to happen before each login screen is created, so
 * that receivers left by earlier screens are dropped first.
 */
package io.teldezo.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginActivityTest {

    /** Starts the app on a fresh install, with the permissions the user allows, and returns the login screen. */
    public static Activity openLogin(AppHost host) throws Exception {
        // Runs before launch so the screens created by this launch register with a brand-new
        // LocalBroadcastManager.
        resetLocalBroadcasts();
        // Granted before launch, so the app sees the permissions from its very first screen.
        AppHost.grantPermissions();
        host.launch();
        // Runs the app for at most 5000 ms until LoginActivity is on top, and returns it so
        // callers can find its views.
        return host.settleUntil(LoginActivity.class, 5000);
    }

    /** Starts the app on a fresh install and logs in on the login screen; returns MainActivity. */
    public static Activity loginAs(AppHost host, String email, String password) throws Exception {
        Activity login = openLogin(host);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        // Logging in needs a server round trip, so the wait for MainActivity below allows 10 s
        // rather than the 5 s used for opening.
        login.findViewById(R.id.email_sign_in_button).performClick();
        return host.settleUntil(MainActivity.class, 10000);
    }

    /**
     * A fresh process has no local broadcast receivers: drops those that the screens of earlier tests
     * (never paused by the host) left registered in the support library's static LocalBroadcastManager.
     */
    public static void resetLocalBroadcasts() throws Exception {
        // The support library's getInstance builds a new manager whenever this static is null, so
        // clearing it leaves no receivers behind.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }

    /**
     * Casts to TextView, so this works for EditText fields too; the text is set directly, without
     * key events.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the app until a dialog has shown the text, at most 10 s. */
    public static boolean dialogShown(AppHost host, String text) throws Exception {
        // Checks first and then runs the app 50 ms per round, against a wall-clock deadline. On
        // timeout it returns false, so the caller's assertTrue fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.settle(50)) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Looks through every dialog Robolectric recorded as shown, using AppHost.texts to
                // collect the texts under each dialog's decor view.
                if (AppHost.texts(dialog.getWindow().getDecorView()).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the app until a toast has shown the text, at most 10 s. */
    public static boolean toastShown(AppHost host, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.settle(50)) {
            // showedToast matches the text against the toasts shown so far in this test.
            if (ShadowToast.showedToast(text)) {
                return true;
            }
        }
        return false;
    }

    public static String string(int id) {
        // Resolved through the app's resources, so assertions compare against the exact strings
        // the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The server ends the app's stored session (as a logout from elsewhere does). */
    public static void endSessionOnServer() throws Exception {
        // Posts to the logout endpoint with the session token the app keeps in its preferences, so
        // the server drops that session while the app still holds it.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/user/logout").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("sessiontoken", TeldeZoSharedPreferencesManager.getInstance().getSession());
        // Writing the empty body sends the POST; the test requires a 200 answer.
        connection.getOutputStream().write(new byte[0]);
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    /** The device's location provider knows where it is. */
    public static void deviceAt(double lat, double lng) {
        // A GPS fix stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager stores this location as the last known one and hands it to
        // the listeners registered at that moment.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Fills the open reset-password dialog and sends it. */
    public static void resetPassword(String email) {
        // Takes the most recently shown dialog, so the forgot-password link must have been tapped
        // just before.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.reset_password_edittext)).setText(email);
        // The positive button sends the request with the e-mail typed above.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void keyboardActionLogsInWithWhatWasTyped() throws Exception {
        // The account exists on the server before the app starts, so the login can succeed.
        AppHost.register("kim@example.com", "secret1", "Kim", "Female", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = openLogin(host);
        type(login, R.id.email, "kim@example.com");
        type(login, R.id.password, "secret1");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(R.id.login);
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }

    @Test
    public void rememberMeKeepsTheEmailUntilUnticked() throws Exception {
        AppHost.register("rita@example.com", "secret1", "Rita", "Female", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = openLogin(host);
        type(login, R.id.email, "rita@example.com");
        type(login, R.id.password, "secret1");
        ((CheckBox) login.findViewById(R.id.login_checkbox_remember_me)).setChecked(true);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // This first login has the box ticked, so the e-mail should be stored.
        host.settleUntil(MainActivity.class, 10000);

        // the login screen opens again (as after a logout): the e-mail is kept
        resetLocalBroadcasts();
        // Opening LoginActivity directly by intent, as a logout would, shows what was stored by
        // the earlier login.
        login = host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals("rita@example.com", ((TextView) login.findViewById(R.id.email)).getText().toString());
        CheckBox rememberMe = (CheckBox) login.findViewById(R.id.login_checkbox_remember_me);
        assertTrue(rememberMe.isChecked());

        // Only the e-mail is kept, so the password is typed again; logging in with the box
        // unticked should remove the stored e-mail.
        rememberMe.setChecked(false);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        host.settleUntil(MainActivity.class, 10000);

        resetLocalBroadcasts();
        login = host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // An empty field and an unticked box show that the unticked login cleared what was kept.
        assertEquals("", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.login_checkbox_remember_me)).isChecked());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        AppHost host = new AppHost();
        Activity login = openLogin(host);
        TextView email = (TextView) login.findViewById(R.id.email);
        EditText password = (EditText) login.findViewById(R.id.password);

        // With both fields empty, each one gets the field-required error.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(string(R.string.error_field_required), email.getError().toString());
        assertEquals(string(R.string.error_field_required), password.getError().toString());

        type(login, R.id.email, "someone@example.com");
        // The editor action validates again: the filled e-mail loses its error, and the password
        // keeps its error.
        password.onEditorAction(R.id.login);
        assertEquals(null, email.getError());
        assertEquals(string(R.string.error_field_required), password.getError().toString());
        // After 300 ms, the screen returned by settle is still the login screen and its form is
        // still shown, so no login was started.
        assertTrue(host.settle(300) instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.email_login_form).isShown());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AppHost.register("will@example.com", "secret1", "Will", "Male", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = openLogin(host);
        type(login, R.id.email, "will@example.com");
        // The password does not match the one registered above.
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The refusal is shown in a dialog with the standard login error, and the app stays on the
        // login screen.
        assertTrue(dialogShown(host, string(R.string.login_error_standard_message_login)));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void forgotPasswordSendsANewOneToAValidEmail() throws Exception {
        AppHost.register("fred@example.com", "secret1", "Fred", "Male", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = openLogin(host);

        login.findViewById(R.id.login_forgot_password).performClick();
        // The malformed address is answered with the invalid-email text in a dialog, so the link
        // is tapped again before the second try.
        resetPassword("fred@example");
        assertTrue(dialogShown(host, string(R.string.error_invalid_email)));

        login.findViewById(R.id.login_forgot_password).performClick();
        resetPassword("fred@example.com");
        assertTrue(toastShown(host, string(R.string.success_request_password_reset)));
        // Exactly one mail for the address, so the refused first attempt sent none.
        assertEquals(1, AppHost.server().takeMails("fred@example.com").size());
    }
}
