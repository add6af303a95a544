/*
 * Checks where the start screen leads on launch. A fresh install goes to login, and a stored valid
 * session goes to the main screen. A session the server rejects goes to login and is cleared; an
 * offline device or a server error shows a retry control. Each case uses a new AppHost to stand
 * for the next launch after earlier steps, such as registering and logging in, have left state
 * behind. The last test changes shared state, the connectivity shadow and the server address, and
 * restores both before its final reload.
 */
package io.teldezo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.utils.StringUtils;

import static io.teldezo.android.activities.LoginActivityTest.string;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartActivityTest {

    @Test
    public void freshInstallOpensLogin() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.settleUntil(LoginActivity.class, 5000) instanceof LoginActivity);
    }

    @Test
    public void storedSessionIsRestarted() throws Exception {
        // Registers and logs in on one host so a session gets stored; a second host then launches
        // as if the app were started again.
        AppHost.register("ann@example.com", "secret1", "Ann", "Female", 48.2, 16.37);
        assertTrue(new AppHost().login("ann@example.com", "secret1") instanceof MainActivity);

        AppHost restart = new AppHost();
        restart.launch();
        assertTrue(restart.settleUntil(MainActivity.class, 5000) instanceof MainActivity);
    }

    @Test
    public void sessionTheServerNoLongerKnowsGoesToLogin() throws Exception {
        AppHost.register("otto@example.com", "secret1", "Otto", "Male", 48.2, 16.37);
        LoginActivityTest.loginAs(new AppHost(), "otto@example.com", "secret1");
        // After the login, the session is ended on the server side, so the next launch starts with
        // a session the server no longer accepts.
        LoginActivityTest.endSessionOnServer();

        AppHost restart = new AppHost();
        restart.launch();
        // the start screen shows the dialog while it waits to open the login screen
        assertTrue(LoginActivityTest.dialogShown(restart, string(R.string.error_webservice_authentication_fail)));
        assertTrue(restart.settleUntil(LoginActivity.class, 5000) instanceof LoginActivity);
        // Besides moving to login, the start screen must clear the stored session.
        assertTrue(StringUtils.isEmpty(TeldeZoSharedPreferencesManager.getInstance().getSession()));
    }

    @Test
    public void offlineOrServerErrorShowsRetryAndReloadTriesAgain() throws Exception {
        AppHost.register("olga@example.com", "secret1", "Olga", "Female", 48.2, 16.37);
        LoginActivityTest.loginAs(new AppHost(), "olga@example.com", "secret1");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network infos are kept so they can be put back later; setting both mobile
        // and wifi to null makes the device look offline.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        AppHost restart = new AppHost();
        Activity start = restart.launch();
        // After a short settle, the retry image and text must be visible and the progress hidden.
        restart.settle(100);
        assertTrue(start.findViewById(R.id.start_reload_iv).isShown());
        assertTrue(start.findViewById(R.id.start_reload_text).isShown());
        assertFalse(start.findViewById(R.id.start_progress).isShown());

        // online again, but the server answers with an HTTP error
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        String server = TeldeZoApplication.getServerAddress();
        // Binding port 0 gets a free loopback port from the operating system, and closing the
        // socket at once leaves an address where nothing listens, so requests to it fail.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        TeldeZoApplication.setServerAddress("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        reload(start);
        assertTrue(LoginActivityTest.dialogShown(restart, string(R.string.error_standard_message)));
        // Waits up to 5 seconds for the retry image to return once the error has been reported.
        restart.settleUntil(() -> start.findViewById(R.id.start_reload_iv).isShown(), 5000);
        assertTrue(start.findViewById(R.id.start_reload_iv).isShown());

        // Restoring the saved server address lets the next reload succeed and open MainActivity
        // within 10 seconds.
        TeldeZoApplication.setServerAddress(server);
        reload(start);
        assertTrue(restart.settleUntil(MainActivity.class, 10000) instanceof MainActivity);
    }

    /** Taps the retry image: the progress shows while the app waits two seconds before trying again. */
    private static void reload(Activity start) {
        start.findViewById(R.id.start_reload_iv).performClick();
        // The click must hide the retry image and show the progress at once, before any looper
        // time passes.
        assertFalse(start.findViewById(R.id.start_reload_iv).isShown());
        assertTrue(start.findViewById(R.id.start_progress).isShown());
        // Advancing the main looper's clock by two seconds runs the delayed retry without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
