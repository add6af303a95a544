/*
 * Robolectric tests for the periodic refresh of the push token, whose last refresh time the app
 * keeps as a millisecond timestamp under LAST_REFRESH in its shared preferences. Each test
 * backdates that stamp and then calls host.comeBack. At eight days old, with the token renewed in
 * the Google instance-id preferences, the stamp must move forward and a later push must arrive. At
 * six days old no service may start, so together the tests place the limit above six days and at
 * or below eight.
 */
package io.teldezo.android.service.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.activities.MainActivityTest.Peer;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static io.teldezo.android.activities.MainActivityTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GCMRegistrationIntentServiceTest {

    /**
     * Must match the key under which the app stores the time of its last refresh.
     */
    private static final String LAST_REFRESH = "io.teldezo.android.preference.last.date.refresh.gcm.token.date";

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void aRenewedTokenReachesTheServerWhenTheRefreshIsDue() throws Exception {
        AppHost host = new AppHost();
        loggedIn(host, "token-due@example.com");
        Peer paul = Peer.signUp("token-due-paul@example.com", "Paul");
        host.leave();
        // meanwhile Google renewed this install's token, and the last refresh is eight days old
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE)
                .edit().putString("token", "renewed-token").commit();
        SharedPreferences prefs = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
        // Eight days back: now minus 691,200,000 ms.
        long due = System.currentTimeMillis() - 8 * DAY;
        prefs.edit().putLong(LAST_REFRESH, due).commit();

        host.comeBack();
        // Checks up to 50 times, 50 ms apart (about 2.5 s), until the stamp no longer equals the
        // backdated value.
        for (int wait = 0; wait < 50 && prefs.getLong(LAST_REFRESH, 0) == due; wait++) {
            host.settle(50);
        }
        assertTrue(prefs.getLong(LAST_REFRESH, 0) > due);
        paul.favourite(TeldeZoApplication.getActiveUserId());
        // One delivered push shows that the server reached the install through its renewed token.
        assertEquals(1, host.deliverPushes());
    }

    @Test
    public void theTokenIsNotRefreshedBeforeItIsDue() throws Exception {
        AppHost host = new AppHost();
        loggedIn(host, "token-early@example.com");
        host.leave();
        TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().edit()
                .putLong(LAST_REFRESH, System.currentTimeMillis() - 6 * DAY).commit();
        // Clears earlier service starts so that only those caused by comeBack can appear.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        host.comeBack();
        // No queued start means comeBack started no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
