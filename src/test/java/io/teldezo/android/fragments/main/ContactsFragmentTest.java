/*
 * Robolectric tests of the contacts grid on the main screen, run against a server reached over
 * HTTP. Other people are signed up at coordinates through AppHost.register. Their own actions,
 * such as logging in so they count as online, are made with raw form posts, while the device user
 * logs in through the app. Each test uses its own spot so nobody from another test is within the
 * filter's distance. A test typically registers people, waits in loggedIn for the first load, acts
 * on the screen, waits with loaded or until, then compares AppHost.texts of the grid with "Name,
 * age" strings. The public static helpers keep no state of their own between calls.
 */
package io.teldezo.android.fragments.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.filter.FilterFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsFragmentTest {

    /** The age of everyone AppHost.register signs up (born 1 May 1990). */
    public static final String AGE = Integer.toString(Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears());

    @Test
    public void gridShowsWhomTheFilterLetsThroughWithNameAgeAndOnlineDot() throws Exception {
        AppHost host = new AppHost();
        // at holds latitude then longitude; offsets of 0.01 and 0.02 degrees of latitude keep Bob
        // and Eve close, while 9 degrees (about 1000 km) puts Far outside the 800 km filter.
        double[] at = spot(0);
        AppHost.register("grid-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.01, at[1]);
        AppHost.register("grid-eve@example.com", "secret1", "Eve", "Female", at[0] + 0.02, at[1]);
        AppHost.register("grid-far@example.com", "secret1", "Far", "Male", at[0] + 9, at[1]);
        // Only Eve logs in, so she is online and Bob is not.
        session("grid-eve@example.com");
        MainActivity main = loggedIn(host, "grid-me@example.com", at);

        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);
        // Far is absent, which shows that the distance filter applies.
        assertEquals(Arrays.asList("Eve, " + AGE, "Bob, " + AGE), AppHost.texts(grid));
        // Eve's row, the first, shows the online dot; Bob's does not.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_contacts_online_info).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.item_contacts_online_info).getVisibility());
    }

    @Test
    public void pullingDownShowsWhoCameMeanwhile() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(1);
        AppHost.register("pull-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.01, at[1]);
        MainActivity main = loggedIn(host, "pull-me@example.com", at);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);
        assertEquals(Arrays.asList("Bob, " + AGE), AppHost.texts(grid));

        // Ann is signed up after the grid has loaded, so only the pull-down refresh can bring her
        // in.
        AppHost.register("pull-ann@example.com", "secret1", "Ann", "Female", at[0] + 0.02, at[1]);
        pullDown(host, main.findViewById(R.id.fragment_contact_swipe_refresh_layout));
        assertEquals(Arrays.asList("Bob, " + AGE, "Ann, " + AGE), AppHost.texts(grid));
    }

    /** Each scroll to the end asks for 20 more, up to 140. */
    @Test
    public void scrollingToTheEndLoadsTwentyMoreUpTo140() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(2);
        // 150 people, 0.001 degree apart in latitude, all within range and more than the cap of
        // 140.
        for (int i = 0; i < 150; i++) {
            AppHost.register("page-" + i + "@example.com", "secret1", "P" + i, "Male", at[0] + 0.001 * i, at[1]);
        }
        MainActivity main = loggedIn(host, "page-me@example.com", at);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);
        // The first load brings 60.
        assertEquals(60, grid.getAdapter().getItemCount());
        // Five scrolls: 60 grows to 80, 100, 120 and 140, and the fifth leaves 140 although more
        // people remain.
        for (int expected : new int[]{80, 100, 120, 140, 140}) {
            grid.scrollBy(0, 1000000);
            loaded(host, main);
            assertEquals(expected, grid.getAdapter().getItemCount());
        }
    }

    /** The popup's choice goes to the server as orderby and is kept for the next start. */
    @Test
    public void sortPopupOrdersTheGridAndIsRemembered() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(3);
        AppHost.register("sort-near@example.com", "secret1", "Near", "Male", at[0] + 0.01, at[1]);
        // The pauses give each sign-up a distinct time, so the newest order is fixed: New, then
        // Active, then Near.
        Thread.sleep(5);
        AppHost.register("sort-active@example.com", "secret1", "Active", "Male", at[0] + 0.3, at[1]);
        Thread.sleep(5);
        AppHost.register("sort-new@example.com", "secret1", "New", "Male", at[0] + 0.2, at[1]);
        // Active logs in and so is online; by distance the order is Near (0.01), New (0.2), Active
        // (0.3).
        session("sort-active@example.com");
        MainActivity main = loggedIn(host, "sort-me@example.com", at);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);
        assertEquals(Arrays.asList("Active, " + AGE, "Near, " + AGE, "New, " + AGE), AppHost.texts(grid));

        sortBy(host, main, R.id.alertdialog_sort_nearby_image_la);
        assertEquals(Arrays.asList("Near, " + AGE, "New, " + AGE, "Active, " + AGE), AppHost.texts(grid));
        sortBy(host, main, R.id.alertdialog_sort_newest_image_la);
        assertEquals(Arrays.asList("New, " + AGE, "Active, " + AGE, "Near, " + AGE), AppHost.texts(grid));

        // the app is closed and started again
        main.finish();
        // Finishing, closing and launching again acts as a restart; the newest order seen after
        // the restart shows that the choice was kept.
        host.closeFinished();
        host.launch();
        main = (MainActivity) host.settleUntil(MainActivity.class, 5000);
        loaded(host, main);
        grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);
        assertEquals(Arrays.asList("New, " + AGE, "Active, " + AGE, "Near, " + AGE), AppHost.texts(grid));
        sortBy(host, main, R.id.alertdialog_sort_active_la);
        assertEquals(Arrays.asList("Active, " + AGE, "Near, " + AGE, "New, " + AGE), AppHost.texts(grid));
    }

    @Test
    public void emptyGridPromptAndToolbarOpenTheFilter() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "alone-me@example.com", spot(4));
        // spot(4) has nobody else in range, so the grid shows the not-enough prompt.
        assertTrue(AppHost.texts(main.findViewById(R.id.fragment_contacts_root)).contains(main.getString(R.string.profile_not_enough_mingle)));

        main.findViewById(R.id.contacts_update_filter_button).performClick();
        host.settle(300);
        assertTrue(shown(main, R.id.main_container_detail) instanceof FilterFragment);
        // Back returns to the contacts screen so the toolbar route starts from the same place.
        main.onBackPressed();
        host.settle(300);

        main.findViewById(R.id.action_tune).performClick();
        host.settle(300);
        assertTrue(shown(main, R.id.main_container_detail) instanceof FilterFragment);
    }

    @Test
    public void tappingAPersonOpensTheProfile() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(5);
        AppHost.register("tap-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.01, at[1]);
        MainActivity main = loggedIn(host, "tap-me@example.com", at);

        ((RecyclerView) main.findViewById(R.id.fragment_contacts_listview)).getChildAt(0).performClick();
        // until returns whether the condition held within 5 seconds, so the assertion fails if the
        // profile with Bob's name never appears.
        assertTrue(until(host, () -> shown(main, R.id.main_container_detail) instanceof ProfileFragment
                && AppHost.texts(main.getWindow().getDecorView()).contains("Bob, " + AGE)));
    }

    @Test
    public void offlineShowsReloadAndRetryLoadsTheGrid() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(6);
        AppHost.register("retry-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.01, at[1]);
        MainActivity main = loggedIn(host, "retry-me@example.com", at);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.fragment_contacts_listview);

        // The returned infos are kept to restore the network later.
        List<NetworkInfo> network = offline();
        pullDown(host, main.findViewById(R.id.fragment_contact_swipe_refresh_layout));
        // Lets the failed refresh finish before the screen is checked.
        host.pass(2100);
        // The failed refresh empties the grid and shows the reload text and the offline snackbar.
        assertEquals(0, grid.getAdapter().getItemCount());
        TextView reload = (TextView) main.findViewById(R.id.contacts_reload_text);
        assertEquals(main.getString(R.string.error_own_network_offline_dialog_text), reload.getText().toString());
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(main.getString(R.string.error_own_network_offline_dialog_text_snackbar), snackbarText(main));

        online(network);
        main.findViewById(R.id.contacts_reload_iv).performClick();
        loaded(host, main);
        assertEquals(Arrays.asList("Bob, " + AGE), AppHost.texts(grid));
        assertEquals(View.GONE, reload.getVisibility());

        // The second round retries through the snackbar's action instead of the reload image; the
        // list this offline call returns is not needed, since network still holds the original
        // infos.
        offline();
        main.findViewById(R.id.contacts_reload_iv).performClick();
        host.settle(300);
        online(network);
        snackbarAction(main).performClick();
        loaded(host, main);
        assertEquals(Arrays.asList("Bob, " + AGE), AppHost.texts(grid));
    }

    @Test
    public void bannerAdIsShown() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "ad-me@example.com", spot(7));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_adview).getVisibility());
    }

    // ------------------------------------------------------------------ shared by the tests of this area

    /**
     * A place of its own for each test, more than the filter's 800 km away from every other one (and
     * from where the other tests' people are): latitudes 15 degrees apart, longitudes 20. Spot 8
     * stays free: MapsFragmentTest has someone at longitude 0, 714 km from it.
     */
    public static double[] spot(int index) {
        // Integer division picks the row and the remainder the column: index 0 gives (-50, -170),
        // index 5 gives (-50, -70), index 18 gives (-35, -170); 18 columns of 20 degrees span -170
        // to 170.
        return new double[]{-50 + 15 * (index / 18), -170 + 20 * (index % 18)};
    }

    /** Settles until the condition holds, at most 5 seconds; returns whether it holds. */
    public static boolean until(AppHost host, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 50 ms settle, and the loop stops once it holds or
        // 5000 ms of wall-clock time have passed; the last call checks it again, so the result is
        // right even after a timeout.
        for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; ) {
            host.settle(50);
        }
        return condition.call();
    }

    /** Settles until the contacts grid has loaded. */
    public static void loaded(AppHost host, MainActivity main) throws Exception {
        // Settles first so the progress bar can appear before until checks that it is not VISIBLE;
        // otherwise the wait could end before loading began.
        host.settle(100);
        until(host, () -> main.findViewById(R.id.fragment_contacts_progressbar).getVisibility() != View.VISIBLE);
    }

    /** Signs up at a place and logs in on a device that has run the app before; MainActivity shows contacts. */
    public static MainActivity loggedIn(AppHost host, String email, double[] at) throws Exception {
        AppHost.register(email, "secret1", "Me", "Female", at[0], at[1]);
        return loggedInAs(host, email);
    }

    /** Logs a signed-up user in on a device that has run the app before; MainActivity shows contacts. */
    public static MainActivity loggedInAs(AppHost host, String email) throws Exception {
        // a new process: the snackbar queue of an earlier test (whose timeouts never ran) is gone
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        // Makes sure the lazily loaded application exists before the preferences singleton is
        // used.
        RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, so it is stored before the login starts the
        // activity.
        TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().edit()
                .putBoolean("io.teldezo.android.preference.is.first.launch", false).commit();
        MainActivity main = (MainActivity) host.login(email, "secret1");
        loaded(host, main);
        return main;
    }

    /** Opens the drawer and taps one of its items. */
    public static void drawerItem(AppHost host, MainActivity main, int itemId) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        host.pass(400);
    }

    /** Another person logs in (and so is online); returns the session token. */
    public static String session(String email) throws Exception {
        // The email is URL-encoded because '@' must be escaped in a form body; the login reply is
        // read as JSON and SessionToken is cast to a String.
        return (String) post(null, "user/login/local", "logintype=Local&email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1")
                .get("SessionToken");
    }

    /** Another person's call to the server (setup only). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String session, String path, String body) throws Exception {
        // Goes straight to the server, not through the app; for an error status
        // HttpURLConnection.getInputStream throws an IOException, so a failed setup call ends the
        // test.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The login call sends no session, so the header is added only when one is given.
        if (session != null) {
            connection.setRequestProperty("sessiontoken", session);
        }
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return new ObjectMapper().readValue(connection.getInputStream(), Map.class);
    }

    /** The fragment a container of the main screen shows. */
    public static Fragment shown(FragmentActivity activity, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(containerId);
        // Returns null for a fragment that is in the container but not visible, so an instanceof
        // check against it gives false.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** The finger pulls the list down from its top and lets go. */
    public static void pullDown(AppHost host, View swipeRefreshLayout) throws Exception {
        // the spinner's animation runs as the screen's frames are drawn, and the refresh starts at
        // its end; Robolectric draws no frames, so they are drawn here
        ShadowView.setUseRealViewAnimations(true);
        try {
            // The drag goes from y 10 down to 610 in 20-pixel moves at the horizontal centre, with
            // event times rising with y, and is released at 700 ms.
            float x = swipeRefreshLayout.getWidth() / 2f;
            long time = SystemClock.uptimeMillis();
            swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 30; y <= 610; y += 20) {
                swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 610, 0));
            View screen = swipeRefreshLayout.getRootView();
            // An offscreen bitmap the size of the root view is enough to draw into; only the
            // drawing matters.
            Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
            for (int i = 0; i < 20; i++) {
                host.pass(20);
                // The drawing time of mAttachInfo is moved forward before each frame so the
                // animation sees time pass: 20 frames of 20 ms give 400 ms.
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                screen.draw(new Canvas(frame));
            }
        } finally {
            // Reset in finally so that real view animations stay off for later code even if
            // drawing throws.
            ShadowView.setUseRealViewAnimations(false);
        }
        until(host, () -> !((SwipeRefreshLayout) swipeRefreshLayout).isRefreshing());
    }

    /** The device loses its network; returns what it had. */
    public static List<NetworkInfo> offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI; the order mobile, wifi, active is the one
        // online reads back with indexes 0, 1 and 2.
        List<NetworkInfo> had = new ArrayList<>(Arrays.asList(connectivity.getNetworkInfo(0), connectivity.getNetworkInfo(1), connectivity.getActiveNetworkInfo()));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return had;
    }

    /** The device has its network again. */
    public static void online(List<NetworkInfo> had) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, had.get(0));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, had.get(1));
        shadowOf(connectivity).setActiveNetworkInfo(had.get(2));
    }

    /** The text of the snackbar shown on the screen, or null. */
    public static String snackbarText(FragmentActivity activity) {
        View text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The action button of the snackbar shown on the screen. */
    public static View snackbarAction(FragmentActivity activity) {
        return find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_action);
    }

    private static View find(View view, int id) {
        // Only shown views count, so a hidden view with the same id, such as an earlier
        // snackbar's, is skipped.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so the view drawn on top is found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sortBy(AppHost host, MainActivity main, int rowId) throws Exception {
        main.findViewById(R.id.menu_contacts_sort).performClick();
        // Robolectric records the latest popup window; the assertion checks that the sort button
        // opened it before a row is tapped.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(rowId).performClick();
        // Each choice reloads the grid, so the test waits for the load before asserting.
        loaded(host, main);
    }
}
