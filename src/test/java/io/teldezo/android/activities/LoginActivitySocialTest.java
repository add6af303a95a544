/*
 * Robolectric tests of social sign-in on the login screen, for Facebook and for Google. In two of
 * them the server does not know the account, so the sign-up dialog is filled and the app ends on
 * MainActivity. In the other two a local account with the same email was registered on the server
 * first, and the link dialog takes its password. The tests answer in place of the sign-in screens
 * by passing results to the login activity through receiveResult. ShadowDeviceGeocoder stands in
 * for Geocoder in every test here, so the sign-up dialog's GPS button can turn a position into a
 * place name.
 */
package io.teldezo.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static io.teldezo.android.activities.LoginActivityTest.dialogShown;
import static io.teldezo.android.activities.LoginActivityTest.string;
import static io.teldezo.android.activities.LoginActivityTest.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = LoginActivitySocialTest.ShadowDeviceGeocoder.class)
public class LoginActivitySocialTest {

    /** The device's geocoder (Robolectric's knows no places): it knows Vienna, where the tests' device is. */
    @Implements(Geocoder.class)
    public static class ShadowDeviceGeocoder {

        /**
         * Returns one address, locality Vienna and country Austria, when the position lies within
         * 0.2 degrees of 48.2, 16.37 in both latitude and longitude, and an empty list otherwise;
         * maxResults is not used. For example, 48.35, 16.2 matches and 48.45, 16.37 does not.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            if (Math.abs(latitude - 48.2) < 0.2 && Math.abs(longitude - 16.37) < 0.2) {
                Address address = new Address(Locale.getDefault());
                address.setLocality("Vienna");
                address.setCountryName("Austria");
                addresses.add(address);
            }
            return addresses;
        }
    }

    /** The user signs in on the Facebook login screen, which returns the profile. */
    private static void facebookSignsIn(Activity login, String id, String email, String firstName, String gender) {
        login.findViewById(R.id.login_facebook).performClick();
        // The request the click started is kept so the result below answers that same request; if
        // the click started no activity for result this is null and the result line fails.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Intent result = new Intent();
        // The token is built from the id, so fb-1001 gives token-fb-1001.
        result.putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-" + id);
        result.putExtra(LoginManager.EXTRA_ID, id);
        result.putExtra(LoginManager.EXTRA_EMAIL, email);
        result.putExtra(LoginManager.EXTRA_FIRST_NAME, firstName);
        result.putExtra(LoginManager.EXTRA_GENDER, gender);
        // Month/day/year form; the sign-up test expects the dialog to show it as 23 / 11 / 1994.
        result.putExtra(LoginManager.EXTRA_BIRTHDAY, "11/23/1994");
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** The user picks a Google account on the sign-in screen. */
    private static void googleSignsIn(Activity login, String id, String email, String name) {
        login.findViewById(R.id.loging_google).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // this test answers in place of the sign-in screen, so the host does not open it
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent result = new Intent();
        result.putExtra(GoogleSignInApi.EXTRA_ID, id);
        result.putExtra(GoogleSignInApi.EXTRA_EMAIL, email);
        result.putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name);
        // The profile reaches the login activity as the result of the request taken above.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Fills what the social sign-up dialog still lacks (password, location by GPS, policy) and registers. */
    private static void completeSignup(AppHost host, AlertDialog signup) throws Exception {
        ((TextView) signup.findViewById(R.id.social_signup_password)).setText("secret1");
        signup.findViewById(R.id.social_locationImageButton).performClick();
        TextView location = (TextView) signup.findViewById(R.id.social_locationEditText);
        // Runs the host's main looper in 50 ms steps until the location field has text, for at
        // most 10 seconds; if it stays empty the assertion below fails.
        for (long end = System.currentTimeMillis() + 10000; location.length() == 0 && System.currentTimeMillis() < end; ) {
            host.settle(50);
        }
        // Locality and country from ShadowDeviceGeocoder; the callers first call deviceAt(48.2,
        // 16.37), the point the geocoder answers for.
        assertEquals("Vienna, Austria", location.getText().toString());
        ((CheckBox) signup.findViewById(R.id.social_signup_privacy_policy_checkbox)).setChecked(true);
        // Submits the sign-up; the callers then settle until MainActivity is on top.
        signup.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void facebookUnknownAccountSignsUpAndLogsIn() throws Exception {
        // A fresh host for each test, while the server it starts is shared by every test in the
        // run, so each test uses its own emails and social ids.
        AppHost host = new AppHost();
        Activity login = LoginActivityTest.openLogin(host);
        LoginActivityTest.deviceAt(48.2, 16.37);
        // the Facebook button carries its icon (onPostCreate)
        assertNotNull(((TextView) login.findViewById(R.id.login_facebook)).getCompoundDrawables()[0]);

        facebookSignsIn(login, "fb-1001", "nina@example.com", "Nina", "female");
        // An id the server does not know brings up the dialog titled with the missing-details
        // string, filled from the Facebook result.
        assertTrue(dialogShown(host, string(R.string.login_social_missing_title)));
        AlertDialog signup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nina", ((TextView) signup.findViewById(R.id.social_signup_name)).getText().toString());
        assertEquals("nina@example.com", ((TextView) signup.findViewById(R.id.social_signup_email)).getText().toString());
        // The birthday 11/23/1994 given in facebookSignsIn, shown day first.
        assertEquals("23 / 11 / 1994", ((TextView) signup.findViewById(R.id.social_dateEditText)).getText().toString());

        // the privacy policy opens in its own dialog
        signup.findViewById(R.id.social_signup_privacy_policy_textview).performClick();
        // getLatestDialog now returns the policy dialog, which is why the sign-up dialog was kept
        // in its own variable.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.privacy_policy),
                shadowOf((WebView) policy.findViewById(R.id.alerdialog_privacy_webview)).getLastLoadedUrl());
        // Closing the policy leaves the sign-up dialog open for completeSignup.
        policy.dismiss();

        completeSignup(host, signup);
        assertTrue(toastShown(host, string(R.string.login_social_missing_title_success)));
        // settleUntil gives up after 10 seconds and returns whatever is on top, so the instanceof
        // check fails if MainActivity never came.
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
        Calendar birthdate = Calendar.getInstance();
        // The server returns the birthdate in milliseconds for the session the login stored.
        // Calendar months count from zero, so November is 10 in the list compared below.
        birthdate.setTimeInMillis(((Number) AppHost.ask("user/club/get").get("Birthdate")).longValue());
        assertEquals(Arrays.asList(23, Calendar.NOVEMBER, 1994), Arrays.asList(birthdate.get(Calendar.DAY_OF_MONTH),
                birthdate.get(Calendar.MONTH), birthdate.get(Calendar.YEAR)));
    }

    @Test
    public void facebookAccountWithLocalEmailIsLinked() throws Exception {
        // Created on the server directly, before the app starts, so the Facebook email already
        // belongs to a local account.
        AppHost.register("lena@example.com", "secret1", "Lena", "Female", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = LoginActivityTest.openLogin(host);

        facebookSignsIn(login, "fb-2002", "lena@example.com", "Lena", "female");
        // A known email brings up the link dialog instead of sign-up.
        assertTrue(dialogShown(host, string(R.string.login_link_social_title)));
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("lena@example.com", ((TextView) link.findViewById(R.id.link_social_email)).getText().toString());

        // the user forgot the password: a new one comes by mail
        link.findViewById(R.id.link_social_forgot_password).performClick();
        LoginActivityTest.resetPassword("lena@example.com");
        assertTrue(toastShown(host, string(R.string.success_request_password_reset)));
        // The new password is taken as the text after the last space of the first mail the server
        // kept for this address, and is typed into the link dialog below.
        String mail = AppHost.server().takeMails("lena@example.com").get(0);

        ((TextView) link.findViewById(R.id.link_social_password)).setText(mail.substring(mail.lastIndexOf(' ') + 1));
        link.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The link succeeded, and the app moves on to MainActivity.
        assertTrue(toastShown(host, string(R.string.login_link_social_title_success)));
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }

    @Test
    public void googleUnknownAccountSignsUpAndLogsIn() throws Exception {
        AppHost host = new AppHost();
        Activity login = LoginActivityTest.openLogin(host);
        LoginActivityTest.deviceAt(48.2, 16.37);

        googleSignsIn(login, "g-3003", "gus@example.com", "Gus");
        assertTrue(dialogShown(host, string(R.string.login_social_missing_title)));
        AlertDialog signup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Google's result carries no gender, and the dialog shows the male button checked.
        assertTrue(((RadioButton) signup.findViewById(R.id.social_radioMale)).isChecked());

        // Google gives no birthday: the user picks one
        signup.findViewById(R.id.social_dateImageButton).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // One short settle lets the picked date reach the field; the check below tests only that
        // the field is filled, not which date it holds.
        host.settle(50);
        assertTrue(((TextView) signup.findViewById(R.id.social_dateEditText)).length() > 0);

        completeSignup(host, signup);
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }

    @Test
    public void googleAccountWithLocalEmailIsLinked() throws Exception {
        // The same password given here is typed into the link dialog below.
        AppHost.register("gina@example.com", "secret1", "Gina", "Female", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity login = LoginActivityTest.openLogin(host);

        googleSignsIn(login, "g-4004", "gina@example.com", "Gina");
        assertTrue(dialogShown(host, string(R.string.login_link_social_title)));
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) link.findViewById(R.id.link_social_password)).setText("secret1");
        // Confirms the link with the local password, after which the app reaches MainActivity.
        link.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }
}
