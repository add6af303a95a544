/*
 * Robolectric tests drive the map tab of the main activity against the local AppHost server. Each
 * test registers other users near a spot and logs in through onMap, which waits for the first
 * load. It then checks the header text, which markers react to taps, where the map is centred, the
 * visibility switch, the info window and how the filter opens. The helpers get the GoogleMap from
 * its MapView through a callback and use the map's projection to turn places into screen pixels
 * and back. They send down/up touch pairs to the map root and settle the host after each step so
 * that posted work runs before the assertions.
 */
package io.teldezo.android.fragments.main;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.filter.FilterFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.fragments.profile.ProfileFragmentTest;

import static io.teldezo.android.fragments.main.ContactsFragmentTest.AGE;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.loggedIn;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.offline;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.online;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.post;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.session;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.shown;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.snackbarAction;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.snackbarText;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.spot;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapsFragmentTest {

    /** Markers only for people with a position who show themselves on the map; the header counts both. */
    @Test
    public void markersOnlyForPeopleWithAPositionWhoShowOnTheMap() throws Exception {
        AppHost host = new AppHost();
        // at longitude 10, 714 km from longitude 0, which the app takes for "no position"
        double[] at = spot(9);
        AppHost.register("mark-vis@example.com", "secret1", "Vis", "Male", at[0] + 0.01, at[1] + 0.01);
        AppHost.register("mark-hid@example.com", "secret1", "Hid", "Male", at[0] - 0.01, at[1] - 0.01);
        // Hid turns off showonmaps on the server, so he keeps a place in the header's count but
        // gets no marker.
        post(session("mark-hid@example.com"), "settings/update/privacy", "showonmaps=0");
        // Nowhere has the same latitude but longitude 0.0, so he is counted without being placed
        // on the map.
        AppHost.register("mark-nowhere@example.com", "secret1", "Nowhere", "Male", at[0], 0.0);
        MainActivity main = onMap(host, "mark-me@example.com", at);

        // The three others are all counted and only Vis is shown; the signed-in user is not part
        // of the count.
        assertEquals("1 of 3 people within 800 km", header(main));
        // Tapping where Hid stands hits no marker, so no info window is inflated and its name view
        // is absent.
        tap(host, main, at[0] - 0.01, at[1] - 0.01);
        assertNull(main.findViewById(R.id.maps_profile_name));
        // Tapping Vis's marker inflates the info window, whose name line joins the name and AGE.
        tap(host, main, at[0] + 0.01, at[1] + 0.01);
        assertEquals("Vis, " + AGE, ((TextView) main.findViewById(R.id.maps_profile_name)).getText().toString());
    }

    /** Without tracking, the map centres on the stored position and marks it; the range comes from the filter. */
    @Test
    public void storedPositionIsMarkedWithTheRange() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(21);
        MainActivity main = onMap(host, "stored-me@example.com", at);
        // The centre is read back through the projection, so the 0.001 degree tolerance absorbs
        // pixel rounding.
        LatLng centre = centre(host, main);
        assertEquals(at[0], centre.latitude, 0.001);
        assertEquals(at[1], centre.longitude, 0.001);
        // the own marker opens no info window
        tap(host, main, at[0], at[1]);
        assertNull(main.findViewById(R.id.maps_profile_name));
    }

    /** With tracking, the map's location layer follows the device's fixes. */
    @Test
    public void trackedPositionFollowsTheDevice() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(22);
        // The user is registered first, so onMap is later called with null and logs in without
        // signing up again.
        AppHost.register("track-me@example.com", "secret1", "Me", "Female", at[0], at[1]);
        // ownlocation=1 stores the position and switches the user to the tracked mode that this
        // test relies on.
        post(session("track-me@example.com"), "location/update", "ownlocation=1&latitude=" + at[0] + "&longitude=" + at[1]);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on the shadow LocationManager before the map opens, so the
        // app's location request can receive fixes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = onMap(host, "track-me@example.com", null);

        // The fix lies half a degree from the stored position, so the centre check tells a
        // followed fix apart from the stored place.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at[0] + 0.5);
        fix.setLongitude(at[1] + 0.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The wait lets the location layer and the camera react to the simulated fix before the
        // centre is read.
        host.settle(200);
        LatLng centre = centre(host, main);
        assertEquals(at[0] + 0.5, centre.latitude, 0.001);
        assertEquals(at[1] + 0.5, centre.longitude, 0.001);
    }

    @Test
    public void returningFromSettingsReloadsTheMap() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(23);
        MainActivity main = onMap(host, "back-me@example.com", at);
        // At first nobody else is near, so the header shows the no-match text.
        assertEquals(main.getString(R.string.error_no_matches), header(main));

        // Bob joins only after the first load, so he can appear only if the map loads again.
        AppHost.register("back-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.01, at[1]);
        ContactsFragmentTest.drawerItem(host, main, R.id.nav_settings);
        // Going to settings through the drawer and back must trigger a reload; until keeps polling
        // because the new header arrives asynchronously.
        main.onBackPressed();
        assertTrue(until(host, () -> "1 of 1 people within 800 km".equals(header(main))));
    }

    @Test
    public void visibilitySwitchIsSavedAndRevertedWhenItCannotBe() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = onMap(host, "vis-me@example.com", spot(24));
        Switch visible = (Switch) main.findViewById(R.id.maps_switch_privacy);
        // The switch starts checked, which means the user is visible.
        assertTrue(visible.isChecked());

        visible.performClick();
        assertTrue(until(host, () -> main.findViewById(R.id.maps_switch_privacy_text_notvisible).getVisibility() == View.VISIBLE));
        // The first click goes through: the not-visible label shows, and the server's status
        // reports ShowOnMaps as 0.
        assertEquals(0, ((Number) post(session("vis-me@example.com"), "status/app", "").get("ShowOnMaps")).intValue());

        // offline hands back the saved network list, which online uses afterwards to restore
        // connectivity.
        List<android.net.NetworkInfo> network = offline();
        visible.performClick();
        host.settle(100);
        // With no network the second click cannot be saved, so the switch reverts to unchecked and
        // a toast explains why.
        assertFalse(visible.isChecked());
        assertEquals(main.getString(R.string.error_own_network_offline_toast), ShadowToast.getTextOfLatestToast());
        online(network);
        // The server still holds 0, which shows that the failed change never reached it.
        assertEquals(0, ((Number) post(session("vis-me@example.com"), "status/app", "").get("ShowOnMaps")).intValue());
    }

    @Test
    public void privacyInfoExplainsTheSwitch() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = onMap(host, "info-me@example.com", spot(25));
        main.findViewById(R.id.maps_info_view).performClick();
        host.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's texts are collected from its decor view, so the check does not depend on
        // which view holds the description.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.maps_privacy_info_description)));
    }

    /** Bob has a photo (he was online to upload it) and shares the own longitude. */
    @Test
    public void markerInfoWindowShowsThePersonAndOpensTheProfile() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(26);
        // Bob stands 0.05 degrees north of the spot, far enough apart to get a marker of his own.
        AppHost.register("win-bob@example.com", "secret1", "Bob", "Male", at[0] + 0.05, at[1]);
        ProfileFragmentTest.photo(session("win-bob@example.com"), "Bob");
        MainActivity main = onMap(host, "win-me@example.com", at);

        tap(host, main, at[0] + 0.05, at[1]);
        // The photo loads asynchronously, so the test waits until the image view holds a
        // BitmapDrawable instead of a placeholder.
        assertTrue(until(host, () -> ((ImageView) main.findViewById(R.id.maps_profile_photo)).getDrawable() instanceof BitmapDrawable));
        View window = main.findViewById(R.id.maps_profile_root);
        assertTrue(AppHost.texts(window).contains("Bob, " + AGE));
        // The last-active line is built from maps_last_active formatted with the "now" text.
        assertTrue(AppHost.texts(window).contains(String.format(main.getString(R.string.maps_last_active),
                main.getString(R.string.profile_last_active_now))));

        View photo = main.findViewById(R.id.maps_profile_photo);
        // The photo is hit by a touch on the map root at the photo's centre, given in the root's
        // coordinates, as a finger would hit it.
        touch(host, main.findViewById(R.id.mapView_root), centreOf(photo, main.findViewById(R.id.mapView_root)));
        // The tap must open a ProfileFragment in the detail container that shows Bob's name line.
        assertTrue(until(host, () -> shown(main, R.id.main_container_detail) instanceof ProfileFragment
                && AppHost.texts(main.getWindow().getDecorView()).contains("Bob, " + AGE)));
    }

    @Test
    public void filterOpensFromTheToolbarAndFromTheNoMatchSnackbar() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = onMap(host, "filter-me@example.com", spot(27));
        // With nobody near, the no-match snackbar appears, and its action leads to the filter.
        assertTrue(until(host, () -> main.getString(R.string.error_no_matches).equals(snackbarText(main))));
        snackbarAction(main).performClick();
        host.settle(300);
        assertTrue(shown(main, R.id.main_container_detail) instanceof FilterFragment);
        // Going back first makes sure the second check sees a filter opened by the toolbar, not
        // the one still shown.
        main.onBackPressed();
        host.settle(300);

        main.findViewById(R.id.action_tune).performClick();
        host.settle(300);
        assertTrue(shown(main, R.id.main_container_detail) instanceof FilterFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in (signing up at the place, unless null) and opens the map tab; waits for the first load. */
    static MainActivity onMap(AppHost host, String email, double[] at) throws Exception {
        // With a place the user signs up there through loggedIn; with null an existing account
        // just logs in.
        MainActivity main = at != null ? loggedIn(host, email, at) : ContactsFragmentTest.loggedInAs(host, email);
        // button_maps switches the main screen to the map tab.
        main.findViewById(R.id.button_maps).performClick();
        host.settle(100);
        // Waits until the overview progress bar exists and is no longer visible, which marks the
        // end of the first load.
        until(host, () -> main.findViewById(R.id.maps_overview_progressbar) != null
                && main.findViewById(R.id.maps_overview_progressbar).getVisibility() != View.VISIBLE);
        return main;
    }

    static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.maps_overview_textview)).getText().toString();
    }

    static GoogleMap map(AppHost host, MainActivity main) throws Exception {
        // The one-element array lets the anonymous callback pass the map out; map[0] stays null if
        // the callback has not run when settle returns.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync delivers the map through a posted callback, so the host must settle before
        // map[0] is read.
        host.settle(50);
        return map[0];
    }

    /** Where the middle of the map shows. */
    static LatLng centre(AppHost host, MainActivity main) throws Exception {
        View mapView = main.findViewById(R.id.mapView);
        // Halving the view's size gives the middle pixel: a 480 by 800 view asks the projection
        // about (240, 400).
        return map(host, main).getProjection().fromScreenLocation(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2));
    }

    /** The finger taps the map where it shows the place. */
    static void tap(AppHost host, MainActivity main, double lat, double lng) throws Exception {
        // The projection turns the place into the pixel where the map draws it, and the touch is
        // sent to the map root there.
        touch(host, main.findViewById(R.id.mapView_root), map(host, main).getProjection().toScreenLocation(new LatLng(lat, lng)));
    }

    static Point centreOf(View view, View in) {
        int[] viewAt = new int[2];
        int[] inAt = new int[2];
        view.getLocationInWindow(viewAt);
        in.getLocationInWindow(inAt);
        // Both window positions are subtracted to get the view's offset inside the other view, and
        // half its size is added. A view at (100, 300) of 80 by 40 inside a view at (0, 200) gives
        // (140, 120).
        return new Point(viewAt[0] - inAt[0] + view.getWidth() / 2, viewAt[1] - inAt[1] + view.getHeight() / 2);
    }

    static void touch(AppHost host, View view, Point point) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Both events share the down time and the same point, which makes them one tap; meta state
        // 0 means no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // The up event comes 50 ms after the down event, short enough to count as a tap rather
        // than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        host.settle(200);
    }
}
