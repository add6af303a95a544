/*
 * Tests MainActivity's navigation, back handling, logout and location-permission flows, and holds
 * the helpers that the other main-screen tests import statically. The helpers log in on a device
 * that has run the app before, reset in-memory state as a new process would, draw frames, poll
 * conditions, read the visible fragment, open drawer items, switch the network, and record
 * launcher badge broadcasts. Tests log in through loggedIn or signIn, drive the screen by clicks
 * and drawer menu actions, let the host run the looper, and assert on visible fragments, toasts,
 * dialogs, broadcasts and notifications. Peer calls the server through ContactsFragmentTest.post
 * with its own session token, to set up data as a second user.
 */
package io.teldezo.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.fragments.FavouritesFragment;
import io.teldezo.android.fragments.SettingsFragment;
import io.teldezo.android.fragments.chat.MessagesFragment;
import io.teldezo.android.fragments.main.ContactsFragment;
import io.teldezo.android.fragments.main.MapsFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.service.GeolocationListener;

import static io.teldezo.android.fragments.main.ContactsFragmentTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    @Test
    public void bottomBarAndDrawerOpenTheirScreens() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "nav@example.com");
        // Contacts is the screen shown first after login.
        assertTrue(shown(main, R.id.main_container) instanceof ContactsFragment);

        // Each bottom-bar tap is followed by a settle, so its fragment transaction has run before
        // the check.
        main.findViewById(R.id.button_maps).performClick();
        host.settle(200);
        assertTrue(shown(main, R.id.main_container) instanceof MapsFragment);
        main.findViewById(R.id.button_messages).performClick();
        host.settle(200);
        assertTrue(shown(main, R.id.main_container) instanceof MessagesFragment);
        main.findViewById(R.id.button_profile).performClick();
        host.settle(200);
        assertTrue(((ProfileFragment) shown(main, R.id.main_container)).isOwnProfile());
        main.findViewById(R.id.button_search).performClick();
        host.settle(200);
        assertTrue(shown(main, R.id.main_container) instanceof ContactsFragment);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens animated; the header tap closes it and opens the own profile, and
        // pass(400) gives the close time to finish.
        drawer.openDrawer(GravityCompat.START);
        main.findViewById(R.id.nav_header_root).performClick();
        host.pass(400);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(((ProfileFragment) shown(main, R.id.main_container)).isOwnProfile());

        // Drawer items open in the detail container, over the main one.
        drawerItem(host, main, R.id.nav_favourites);
        assertTrue(shown(main, R.id.main_container_detail) instanceof FavouritesFragment);
        drawerItem(host, main, R.id.nav_settings);
        assertTrue(shown(main, R.id.main_container_detail) instanceof SettingsFragment);
    }

    @Test
    public void backClosesTheDrawerPopsScreensAndAsksTwiceBeforeLeaving() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "back@example.com");
        main.findViewById(R.id.button_maps).performClick();
        host.settle(200);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation, so it is open at once; closing animates, so frames() draws for
        // 400 ms before the check.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        frames(main, 400);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(main, R.id.main_container) instanceof MapsFragment);

        // Back steps: first the settings detail goes and maps stays, then maps goes back to
        // contacts, then a warning toast, and only the next back finishes.
        drawerItem(host, main, R.id.nav_settings);
        main.onBackPressed();
        host.settle(100);
        assertNull(shown(main, R.id.main_container_detail));
        assertTrue(shown(main, R.id.main_container) instanceof MapsFragment);
        main.onBackPressed();
        host.settle(100);
        assertTrue(shown(main, R.id.main_container) instanceof ContactsFragment);

        main.onBackPressed();
        assertEquals(main.getString(R.string.nav_back_press_exit_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "logout@example.com");
        // The launcher is installed before the message, so the badge broadcast sent on resume is
        // recorded.
        installLauncher();
        Peer peer = Peer.signUp("logout-peer@example.com", "Paul");
        peer.write(TeldeZoApplication.getActiveUserId(), "Hi");
        host.leave();
        host.comeBack();
        until(host, () -> badge() == 1, 3000);
        assertEquals(1, badge());
        // A notification posted directly, so the test can check that logout clears it.
        notifyOnce(main);
        // Kept from before logout, to ask the server afterwards whether this session still works.
        String session = TeldeZoApplication.getSessionToken();

        drawerItem(host, main, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the logout dialog ends on the login screen.
        assertTrue(host.settleUntil(LoginActivity.class, 3000) instanceof LoginActivity);

        // A call with the old token must come back with status 801.
        assertEquals(801, ((Number) post(session, "status/app", "idclub=1").get("status")).intValue());
        // Logout removes the stored user, resets the badge to 0 and cancels every notification.
        assertNull(TeldeZoSharedPreferencesManager.getInstance().getUser());
        assertEquals(0, badge());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void logoutOfflineSaysSoAndStays() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "logout-offline@example.com");
        // No network at all: mobile, Wi-Fi and the active network are all cleared.
        online(false);

        drawerItem(host, main, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(200);
        // The offline logout error is shown, the screen stays open, and the stored user is kept.
        assertTrue(dialogTexts().contains(main.getString(R.string.error_webservice_online_logout)));
        assertFalse(main.isFinishing());
        assertTrue(TeldeZoSharedPreferencesManager.getInstance().getUser() != null);
    }

    @Test
    public void notificationTappedAfterLogoutOpensLogin() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "late-tap@example.com");
        Peer peer = Peer.signUp("late-tap-peer@example.com", "Paul");
        host.leave();
        // The message arrives while the app is in the background; deliverPushes turns it into a
        // notification, whose tap intent is saved for later.
        peer.write(TeldeZoApplication.getActiveUserId(), "Hi");
        host.deliverPushes();
        host.settle(100);
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        host.comeBack();
        drawerItem(host, main, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settleUntil(LoginActivity.class, 3000);

        // The tap comes after logout and in a fresh process, so no user is in memory and it must
        // lead to the login screen.
        newProcess();
        host.open(tap);
        assertTrue(host.settleUntil(LoginActivity.class, 3000) instanceof LoginActivity);
    }

    @Test
    public void locationPermissionGrantedForTheMapTurnsOnMyLocation() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("map-permission@example.com", "secret1", "Mia", "Female", 48.2, 16.37);
        // Own location on, so the map asks for location; the permissions are denied while the app
        // is away.
        new Peer("map-permission@example.com", "secret1").call("location/update", "ownlocation=1&latitude=48.2&longitude=16.37");
        MainActivity main = signIn(host, "map-permission@example.com");
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        host.leave();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        host.comeBack();

        main.findViewById(R.id.button_maps).performClick();
        host.settle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission request must carry request code 3, and nothing listens for locations
        // while it is pending.
        assertEquals(3, asked.requestCode);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // The result is passed to the activity by hand, as the system would after the user allowed
        // it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        host.settle(100);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    // ------------------------------------------------------------------ shared by the main-screen tests

    /** Signs a new user up and logs in on a device that has run the app before; MainActivity shows contacts. */
    public static MainActivity loggedIn(AppHost host, String email) throws Exception {
        // Uses the password secret1, which signIn logs in with.
        AppHost.register(email, "secret1", "Mia", "Female", 48.2, 16.37);
        return signIn(host, email);
    }

    /** Logs a signed-up user (password secret1) in on a device that has run this version of the app before. */
    public static MainActivity signIn(AppHost host, String email) throws Exception {
        // Cleared before launch so no user, club or listener is left over from earlier tests.
        newProcess();
        host.launch();
        // Written after launch: first launch false and the current version as last shown, so
        // neither first-run screens nor upgrade info appear.
        TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().edit()
                .putBoolean("io.teldezo.android.preference.is.first.launch", false)
                .putInt("io.teldezo.android.preference.last.version.info.window.shown",
                        TeldeZoApplication.getVersionNumber(RuntimeEnvironment.getApplication())).commit();
        // Logs in through the host and casts the resulting screen; the 300 ms settle lets contacts
        // appear.
        MainActivity main = (MainActivity) host.login(email, "secret1");
        host.settle(300);
        return main;
    }

    /** The system ended the app's process: what the app keeps in memory (earlier tests' user, club, location listener) is gone. */
    public static void newProcess() {
        // Set to null, as in a process that has just started.
        ReflectionHelpers.setStaticField(TeldeZoApplication.class, "mActiveUser", null);
        ReflectionHelpers.setStaticField(TeldeZoApplication.class, "mDefaultClub", null);
        ReflectionHelpers.setStaticField(TeldeZoApplication.class, "mSessionToken", null);
        ReflectionHelpers.setStaticField(GeolocationListener.class, "mLocationListener", null);
    }

    /** Lets the screen draw its frames for the given time, as a device does: what animates while drawn (the drawer) moves. */
    public static void frames(Activity activity, long millis) {
        // A 1×1 bitmap is enough for a canvas; drawing the decor view every step lets animations
        // advance as they would per frame.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // 16 ms per step; for 400 ms this is 25 steps (0, 16, …, 384).
        for (long passed = 0; passed < millis; passed += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** Runs the app until the condition holds, at most for the given time. */
    public static void until(AppHost host, Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before each 20 ms step; on timeout this returns quietly, and
        // callers assert afterwards.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            host.pass(20);
        }
    }

    /** The fragment a container of the main screen shows. */
    public static Fragment shown(FragmentActivity activity, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(containerId);
        // Null both for an empty container and for a hidden fragment, so assertNull covers a
        // removed detail screen.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Opens the drawer and taps one of its menu items. */
    public static void drawerItem(AppHost host, MainActivity main, int itemId) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Gives the drawer's close animation and the item's screen change 400 ms.
        host.pass(400);
    }

    /** The texts of the dialog on top. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog was shown, so contains checks just fail instead of
        // throwing.
        return dialog == null ? new ArrayList<String>() : AppHost.texts(dialog.getWindow().getDecorView());
    }

    /** The device loses its network, or gets it back on Wi-Fi. */
    public static void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means one connected Wi-Fi network; offline leaves every network info null.
        NetworkInfo wifi = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        // Mobile is always cleared, so Wi-Fi alone decides whether the device is online.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** A launcher that shows badge counts (it takes the common badge broadcast). */
    public static void installLauncher() {
        // A receiver with this action makes the app's badge broadcasts resolvable; the recorded
        // broadcasts are cleared, so badge() reads only new ones.
        ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.BadgeReceiver");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** The count the launcher shows on the app's icon (-1 when the app never set one). */
    public static int badge() {
        // The last matching broadcast wins; -1 when there was none, or when it had no count extra.
        int count = -1;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void notifyOnce(Context context) {
        // Posted with id 1 and a small icon, which the builder needs.
        notifications().notify(1, new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_face_black)
                .setContentTitle("Paul").build());
    }

    /** Another person using the app; acts on the server directly (setup only). */
    public static class Peer {

        /**
         * The user id from the login response, used as the receiver when the app's user writes to
         * this peer.
         */
        public final int id;

        /**
         * Session token sent with every call made by this peer.
         */
        private final String token;

        public static Peer signUp(String email, String name) throws Exception {
            // Registers with password secret1 at a fixed location, then logs in.
            AppHost.register(email, "secret1", name, "Male", 48.21, 16.37);
            return new Peer(email, "secret1");
        }

        @SuppressWarnings("unchecked")
        public Peer(String email, String password) throws Exception {
            // Logs in without a token, URL-encoding the e-mail and password into the form body.
            Map<String, Object> auth = post(null, "user/login/local", "logintype=Local&email="
                    + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
            token = (String) auth.get("SessionToken");
            id = ((Number) ((Map<String, Object>) auth.get("User")).get("IdUser")).intValue();
        }

        public Map<String, Object> call(String path, String body) throws Exception {
            return post(token, path, body);
        }

        public void favourite(int userId) throws Exception {
            // Marks the given user as a favourite of this peer.
            call("user/favourite", "favouriteuserid=" + userId + "&isfavourite=1");
        }

        public void write(int userId, String text) throws Exception {
            // The sent time is formatted in UTC, with milliseconds, as the server's request/send
            // expects.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            call("request/send", "idreceiveruser=" + userId + "&message=" + URLEncoder.encode(text, "UTF-8")
                    + "&senttime=" + URLEncoder.encode(format.format(new Date()), "UTF-8"));
        }
    }
}
