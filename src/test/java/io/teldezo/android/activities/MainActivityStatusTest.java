/*
 * Tests what MainActivity does when it comes back to the foreground. This covers the unread count
 * and launcher badge, the offer of a newer app version, map visibility and location mode taken
 * from the server, uploads of the device's own location, the upgrade info with its push-token
 * refresh, and reminder dialogs tied to launch counts. Each test logs in with the helpers from
 * MainActivityTest, then changes state on the server (through Peer or raw HTTP) or in shared
 * preferences. It then cycles host.leave() and comeBack() to trigger a resume, and polls with
 * until() before asserting. Static fields on TeldeZoApplication are read directly. The version
 * test puts the server's published version back in a finally block, so later tests see the
 * original value.
 */
package io.teldezo.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.activities.MainActivityTest.Peer;
import io.teldezo.android.fragments.chat.MessagesFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static io.teldezo.android.activities.MainActivityTest.badge;
import static io.teldezo.android.activities.MainActivityTest.installLauncher;
import static io.teldezo.android.activities.MainActivityTest.loggedIn;
import static io.teldezo.android.activities.MainActivityTest.shown;
import static io.teldezo.android.activities.MainActivityTest.signIn;
import static io.teldezo.android.activities.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityStatusTest {

    @Test
    @SuppressWarnings("unchecked")
    public void resumeShowsTheUnreadCountAndOffersToOpenTheMessages() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "status-unread@example.com");
        // installLauncher clears the broadcasts recorded so far, so badge() only sees counts sent
        // from here on.
        installLauncher();
        // Two different senders write one message each, which gives two unread chats.
        Peer.signUp("status-peer1@example.com", "Paul").write(TeldeZoApplication.getActiveUserId(), "Hi");
        Peer.signUp("status-peer2@example.com", "Petra").write(TeldeZoApplication.getActiveUserId(), "Hello");

        final TextView unread = (TextView) main.findViewById(R.id.text_number_unread_messages);
        // The same MainActivity instance stays alive across leave and comeBack, so the view read
        // above reflects the refresh done on resume.
        host.leave();
        host.comeBack();
        // Waits up to 3000 ms for both the count and the snackbar; if they never appear, the
        // assertions below fail.
        until(host, () -> "2".equals(unread.getText().toString()) && main.findViewById(R.id.snackbar_text) != null, 3000);
        assertTrue(unread.isShown());
        assertEquals("2", unread.getText().toString());
        assertEquals(2, badge());
        // The plural message formatted with the count "2".
        assertEquals(String.format(main.getString(R.string.main_new_messages_plural), "2"),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

        // The snackbar's action takes the user to the messages screen.
        main.findViewById(R.id.snackbar_action).performClick();
        host.settle(300);
        assertTrue(shown(main, R.id.main_container) instanceof MessagesFragment);

        // read on another device: the count and the launcher's badge go
        Peer otherDevice = new Peer("status-unread@example.com", "secret1");
        // A second login with the same account plays another device; it marks each chat of club 1
        // as read by its IdRequest.
        for (Map<String, Object> chat : (List<Map<String, Object>>) otherDevice.call("message/overview", "idclub=1").get("Messages")) {
            otherDevice.call("request/read/update", "idclub=1&idrequest=" + chat.get("IdRequest"));
        }
        host.leave();
        host.comeBack();
        // After the next resume, the count view hides and the last badge broadcast carries 0.
        until(host, () -> !unread.isShown(), 3000);
        assertFalse(unread.isShown());
        assertEquals(0, badge());
    }

    @Test
    public void resumeOffersANewerVersionEverySixthStatusWhileDeclined() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "status-update@example.com");
        final String title = main.getString(R.string.alertdialog_new_android_version_title);
        // Saved through reflection, because the request below changes the server's published
        // version for every later test.
        Object published = ReflectionHelpers.getField(AppHost.server(), "latestAndroidVersion");
        try {
            // Reports one version above the app's own, so the server now has a newer version than
            // this app.
            newerVersionTalksToTheServer(TeldeZoApplication.getVersionNumber(main) + 1);
            host.leave();
            host.comeBack();
            // The first status after that shows the offer exactly once, and the test declines it
            // with the negative button.
            until(host, () -> dialogsShowing(title) == 1, 3000);
            ((AlertDialog) showing(title)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            // Statuses 2 to 6 stay silent; the next one, status 7, offers again, six statuses
            // after the declined one.
            for (int status = 2; status <= 6; status++) {
                host.leave();
                host.comeBack();
                // Gives a dialog 200 ms to appear before counting.
                host.settle(200);
                assertEquals(0, dialogsShowing(title));
            }
            host.leave();
            host.comeBack();
            until(host, () -> dialogsShowing(title) == 1, 3000);
            ((AlertDialog) showing(title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the click's startActivity be recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store intent must be a VIEW intent whose data names this app's package.
            assertTrue(store.getDataString().contains("id=" + main.getPackageName()));
        } finally {
            // Restored even if an assertion failed.
            ReflectionHelpers.setField(AppHost.server(), "latestAndroidVersion", published);
        }
    }

    @Test
    public void resumeTakesMapVisibilityAndLocationModeFromTheServer() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "status-settings@example.com");
        // A second login with the same account changes settings the way another device would.
        Peer otherDevice = new Peer("status-settings@example.com", "secret1");
        // Hides the user from maps, and switches to a fixed, non-own location at the given
        // coordinates.
        otherDevice.call("settings/update/privacy", "showonmaps=0");
        otherDevice.call("location/update", "ownlocation=0&latitude=47.07&longitude=15.44");

        host.leave();
        host.comeBack();
        // Polls until the app's static latitude takes the server's value.
        until(host, () -> TeldeZoApplication.mUserLat == 47.07, 3000);
        assertEquals(0, TeldeZoApplication.getActiveUser().getShowOnMaps());
        assertEquals(0, TeldeZoApplication.getActiveUser().getIsOwnLocation());
        assertEquals(47.07, TeldeZoApplication.mUserLat, 1e-9);
        assertEquals(15.44, TeldeZoApplication.mUserLng, 1e-9);
        // With own location off, the app keeps no listener on the LocationManager.
        assertTrue(shadowOf(locations(main)).getLocationUpdateListeners().isEmpty());

        // Switching own location back on must reach the stored user in preferences and register
        // location listeners again.
        otherDevice.call("location/update", "ownlocation=1&latitude=47.07&longitude=15.44");
        host.leave();
        host.comeBack();
        until(host, () -> TeldeZoApplication.getActiveUser().getIsOwnLocation() == 1, 3000);
        assertEquals(1, TeldeZoSharedPreferencesManager.getInstance().getUser().getIsOwnLocation());
        assertFalse(shadowOf(locations(main)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ownLocationUpdatesReachTheServerWhileTracked() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("own-location@example.com", "secret1", "Mia", "Female", 48.2, 16.37);
        // Own location is switched on before the sign-in, so the app starts tracking right after
        // it logs in.
        new Peer("own-location@example.com", "secret1").call("location/update", "ownlocation=1&latitude=48.2&longitude=16.37");
        MainActivity main = signIn(host, "own-location@example.com");

        assertFalse(shadowOf(locations(main)).getLocationUpdateListeners().isEmpty());
        // The fix is fed to every provider, so it reaches whichever provider the app listens to.
        for (String provider : locations(main).getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(47.81);
            location.setLongitude(13.04);
            location.setTime(System.currentTimeMillis());
            shadowOf(locations(main)).simulateLocation(location);
        }
        // Polls the server's stored location of the active user until the new latitude arrives.
        until(host, () -> ownGeoLocation().get("Latitude").doubleValue() == 47.81, 3000);
        assertEquals(47.81, TeldeZoApplication.mUserLat, 1e-9);
        assertEquals(47.81, ownGeoLocation().get("Latitude").doubleValue(), 1e-9);
        assertEquals(13.04, ownGeoLocation().get("Longitude").doubleValue(), 1e-9);
    }

    @Test
    public void upgradeInfoShowsOncePerNewVersionAndRenewsThePushToken() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "upgrade@example.com");
        String title = main.getString(R.string.update_title);
        host.leave();
        // meanwhile the app is updated to this version from an older one
        final SharedPreferences prefs = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
        // One second in the past, so any new refresh stamp is strictly greater; a last-shown
        // version of 0 makes the current version look like an upgrade.
        final long refreshed = System.currentTimeMillis() - 1000;
        prefs.edit().putLong("io.teldezo.android.preference.last.date.refresh.gcm.token.date", refreshed)
                .putInt("io.teldezo.android.preference.last.version.info.window.shown", 0).commit();
        // Nothing shows while the app is away.
        assertEquals(0, dialogsShowing(title));

        host.comeBack();
        // The token refresh is awaited first; by then the upgrade info must be on screen exactly
        // once.
        until(host, () -> prefs.getLong("io.teldezo.android.preference.last.date.refresh.gcm.token.date", 0) > refreshed, 3000);
        assertEquals(1, dialogsShowing(title));
        assertTrue(prefs.getLong("io.teldezo.android.preference.last.date.refresh.gcm.token.date", 0) > refreshed);
        showing(title).dismiss();

        host.leave();
        host.comeBack();
        host.settle(300);
        // Once the info was shown for this version, the next resume does not show it again.
        assertEquals(0, dialogsShowing(title));
    }

    @Test
    public void remindersComeAtTheirLaunchCounts() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "reminders@example.com");
        // 30 days in milliseconds is 2,592,000,000, which is too large for an int; the 30L keeps
        // the product in long.
        long longAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        // Both reminders get a long-past install date, with launch counts of 3 and 7, so only the
        // number of further launches decides when each appears.
        main.getSharedPreferences("io.teldezo.android.preference.filloutprofile", Context.MODE_PRIVATE).edit()
                .putLong("fop_install_date", longAgo).putInt("fop_launch_times", 3).commit();
        main.getSharedPreferences("io.teldezo.android.preference.ratethisapp", Context.MODE_PRIVATE).edit()
                .putLong("rta_install_date", longAgo).putInt("rta_launch_times", 7).commit();
        // The number of dialogs so far, so a new one can be detected.
        int dialogs = ShadowDialog.getShownDialogs().size();

        host.leave();
        host.comeBack();
        host.settle(200);
        // The first resume adds no dialog; the second brings the fill-out-profile reminder and the
        // third the rating dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        host.leave();
        host.comeBack();
        host.settle(200);
        android.support.v7.app.AlertDialog reminder = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(reminder.getWindow().getDecorView()).contains(main.getString(R.string.fill_out_profile_dialog_title)));
        // Accepting the reminder opens the user's own profile.
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertTrue(((ProfileFragment) shown(main, R.id.main_container)).isOwnProfile());

        host.leave();
        host.comeBack();
        host.settle(200);
        android.support.v7.app.AlertDialog rate = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertTrue(AppHost.texts(rate.getWindow().getDecorView()).contains(main.getString(R.string.rate_dialog_title)));
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling records the store activity that the rating button started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());
    }

    /** Where the server has the user now. */
    @SuppressWarnings("unchecked")
    private static Map<String, Number> ownGeoLocation() throws Exception {
        // AppHost.ask reads the active user's club data from the server; GeoLocation holds
        // Latitude and Longitude as numbers.
        return (Map<String, Number>) AppHost.ask("user/club/get").get("GeoLocation");
    }

    /** The dialog with this text on screen. */
    private static Dialog showing(String text) {
        // Only dialogs still showing count; an AssertionError naming the text fails the test when
        // none is found.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** How many dialogs with this text show on screen. */
    private static int dialogsShowing(String text) {
        // A count rather than a boolean, so tests can tell one dialog apart from the same dialog
        // shown twice.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static LocationManager locations(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** An installed newer version of the app (on another device) talks to the server. */
    private static void newerVersionTalksToTheServer(int version) throws Exception {
        // Reports an Android client of the given version to the status endpoint; this is what
        // changes the server's latestAndroidVersion.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/status/server").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("deviceos", "Android");
        connection.setRequestProperty("version", Integer.toString(version));
        // Closing the output stream without writing sends the POST with an empty body.
        connection.getOutputStream().close();
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }
}
