/*
 * A Robolectric test that ends a logged-in user's session on the server and then makes one more
 * call. It checks that the app returns to LoginActivity, shows the authentication error dialog,
 * and clears the stored session.
 */
package io.teldezo.android.requests;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.LoginActivity;
import io.teldezo.android.activities.LoginActivityTest;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.utils.StringUtils;

import static io.teldezo.android.activities.LoginActivityTest.string;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TeldeZoResponseListenerTest {

    @Test
    public void sessionEndedWhileLoggedInReturnsToLogin() throws Exception {
        // The account is registered before the host starts, so the login below can succeed.
        AppHost.register("max@example.com", "secret1", "Max", "Male", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity main = LoginActivityTest.loginAs(host, "max@example.com", "secret1");
        LoginActivityTest.endSessionOnServer();

        // the next call (the messages list) is answered 801
        main.findViewById(R.id.button_messages).performClick();
        // Waits up to 10000 ms for LoginActivity to appear.
        assertTrue(host.settleUntil(LoginActivity.class, 10000) instanceof LoginActivity);
        assertTrue(LoginActivityTest.dialogShown(host, string(R.string.error_webservice_authentication_fail)));
        // The stored session token is left empty after the return to login.
        assertTrue(StringUtils.isEmpty(TeldeZoSharedPreferencesManager.getInstance().getSession()));
    }
}
