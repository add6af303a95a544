/*
 * Drives a full sign-up through the UI under Robolectric. It starts on the login screen, opens the
 * sign-up screen, fills every field and registers. It then hands the sign-up result back to the
 * login screen and logs in with the new password. The for-result request captured when the
 * register link is tapped is kept, so the result can later be delivered as the reply to that same
 * request. Typing, string lookup and opening the login screen use helpers from LoginActivityTest.
 */
package io.teldezo.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static io.teldezo.android.activities.LoginActivityTest.string;
import static io.teldezo.android.activities.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignupActivityTest {

    @Test
    public void newLocalAccountLogsInWithItsEmailFilledIn() throws Exception {
        AppHost host = new AppHost();
        Activity login = LoginActivityTest.openLogin(host);
        // A device position is set before the location button is tapped further down, where a loop
        // waits for the location field to receive text.
        LoginActivityTest.deviceAt(48.2, 16.37);

        login.findViewById(R.id.login_register).performClick();
        // The started-for-result request is taken right after the click, before any settling, so
        // its intent can be paired with the sign-up screen's result later.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Activity signup = host.settleUntil(SignupActivity.class, 5000);
        type(signup, R.id.signup_name, "Sam");
        type(signup, R.id.signup_email, "sam@example.com");
        type(signup, R.id.signup_password, "secret1");
        // Opening the date field and pressing the picker's positive button accepts whatever date
        // the dialog preselects.
        signup.findViewById(R.id.signup_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        signup.findViewById(R.id.signup_radio_female).performClick();
        signup.findViewById(R.id.signup_location_button).performClick();
        TextView location = (TextView) signup.findViewById(R.id.signup_location);
        // Polls in 50 ms steps for at most 5 seconds of wall-clock time until the location field
        // holds text; if time runs out, the test carries on with the field empty.
        for (long end = System.currentTimeMillis() + 5000; location.length() == 0 && System.currentTimeMillis() < end; ) {
            host.settle(50);
        }
        ((CheckBox) signup.findViewById(R.id.signup_privacy_policy_checkbox)).setChecked(true);
        signup.findViewById(R.id.signup_register_button).performClick();
        // Registering is expected to finish the sign-up screen, and the loop allows up to 10
        // seconds before its result code and intent are read.
        for (long end = System.currentTimeMillis() + 10000; !signup.isFinishing() && System.currentTimeMillis() < end; ) {
            host.settle(50);
        }

        // the device hands the sign-up screen's result back to the login screen
        shadowOf(login).receiveResult(request.intent, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
        // The login email field must now hold the new address, taken from the result intent, and
        // the success toast must have been shown.
        assertEquals("sam@example.com", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertTrue(ShadowToast.showedToast(string(R.string.signup_succesful)));

        // Only the password is typed, since the email is already filled in; reaching MainActivity
        // within 10 seconds shows the new account can log in.
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(host.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }
}
