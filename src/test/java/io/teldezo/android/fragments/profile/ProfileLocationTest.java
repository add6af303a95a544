/*
 * Tests how the own profile's location editor sets a place, both from the place picker and from
 * the device's last known position, and checks the result on screen and on the server. The
 * Geocoder shadow turns the three coordinate pairs these tests use into locality and region names,
 * which the app shows as "locality, region". Accounts come from ProfileFragmentTest and start at
 * the Vienna coordinates, so the profile first reads "Vienna, Vienna". The own-position test also
 * walks the permission request, first denied and then granted.
 */
package io.teldezo.android.fragments.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;

import static io.teldezo.android.fragments.profile.ProfileFragmentTest.account;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.login;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.profile;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.session;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location mode of the own profile: a fixed place from the place picker, or the device's own
 * position with tracking on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ProfileLocationTest.PlaceNames.class)
public class ProfileLocationTest {

    /** The device's geocoder knows the names of the places these tests use; Robolectric's knows none. */
    @Implements(Geocoder.class)
    public static class PlaceNames {

        /**
         * Each entry holds latitude, longitude, locality and admin area. The app shows the last
         * two as "Munich, Bavaria".
         */
        private static final String[][] PLACES = {{"48.2082", "16.3738", "Vienna", "Vienna"},
                {"48.1374", "11.5755", "Munich", "Bavaria"}, {"47.0707", "15.4395", "Graz", "Styria"}};

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (String[] place : PLACES) {
                // A place matches when both coordinates lie within 0.01 degrees. For example,
                // 48.1374, 11.5755 matches Munich, while a point matching no entry gets an empty
                // list.
                if (Math.abs(latitude - Double.parseDouble(place[0])) < 0.01 && Math.abs(longitude - Double.parseDouble(place[1])) < 0.01) {
                    Address address = new Address(Locale.getDefault());
                    address.setLocality(place[2]);
                    address.setAdminArea(place[3]);
                    found.add(address);
                }
            }
            return found;
        }
    }

    @Test
    public void placeFromThePickerIsStoredAndNamed() throws Exception {
        AppHost host = new AppHost();
        String al = account("Al", false);
        MainActivity main = login(host, al);
        // account places every user at 48.2082, 16.3738, which the geocoder names "Vienna,
        // Vienna".
        assertEquals("Vienna, Vienna", text(profile(main).getView(), R.id.profile_location_text));

        View edit = openLocation(host, main);
        // A new account starts in fixed-place mode.
        assertTrue(((RadioButton) edit.findViewById(R.id.profile_location_fixed)).isChecked());
        edit.findViewById(R.id.profile_location_choosen_edit).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker's answer is built by hand, holding only the latitude and longitude extras.
        host.returnResult(main, picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 48.1374).putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, 11.5755));
        host.settle(800);

        assertEquals("Munich, Bavaria", text(edit, R.id.profile_location_choosen_value));
        Map<?, ?> stored = user(session(al), 0);
        // IsOwnLocation 0 marks a fixed place. The own-position test expects 1.
        assertEquals(0, ((Number) stored.get("IsOwnLocation")).intValue());
        // Coordinates are compared with a tolerance of 1e-6.
        assertEquals(48.1374, ((Number) ((Map<?, ?>) stored.get("GeoLocation")).get("Latitude")).doubleValue(), 1e-6);
        main.onBackPressed();
        host.settle(800);
        // After back, the profile shows the new place name too, not only the editor.
        assertEquals("Munich, Bavaria", text(profile(main).getView(), R.id.profile_location_text));
    }

    @Test
    public void ownPositionIsTrackedOnceLocationIsAllowed() throws Exception {
        AppHost host = new AppHost();
        String al = account("Al", false);
        MainActivity main = login(host, al);
        Location graz = new Location(LocationManager.GPS_PROVIDER);
        graz.setLatitude(47.0707);
        graz.setLongitude(15.4395);
        graz.setTime(System.currentTimeMillis());
        // The own position comes from this last known GPS fix at Graz, whose coordinates the
        // geocoder names "Graz, Styria".
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, graz);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions start denied, so the first choice of own position must be
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);

        View edit = openLocation(host, main);
        edit.findViewById(R.id.profile_location_ownlocation).performClick();
        host.settle(300);
        // Without permission, the app asks for it with request code 3, shows a toast and stays in
        // fixed mode.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(main.getString(R.string.error_location_permission_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) edit.findViewById(R.id.profile_location_fixed)).isChecked());

        // the user allows it, then chooses the own position again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The test grants the permissions and calls the result callback itself with the same code
        // 3, as if the user had answered the request.
        main.onRequestPermissionsResult(3, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The first choice was refused, so own position is chosen again.
        edit.findViewById(R.id.profile_location_ownlocation).performClick();
        host.settle(800);

        assertTrue(((RadioButton) edit.findViewById(R.id.profile_location_ownlocation)).isChecked());
        assertEquals("Graz, Styria", text(edit, R.id.profile_location_choosen_value));
        Map<?, ?> stored = user(session(al), 0);
        // IsOwnLocation 1 marks the device's own position.
        assertEquals(1, ((Number) stored.get("IsOwnLocation")).intValue());
        assertEquals(15.4395, ((Number) ((Map<?, ?>) stored.get("GeoLocation")).get("Longitude")).doubleValue(), 1e-6);
        main.onBackPressed();
        host.settle(800);
        TextView location = (TextView) profile(main).getView().findViewById(R.id.profile_location_text);
        assertEquals("Graz, Styria", location.getText().toString());
        // Index 0 is the left compound drawable, which the test expects to be present in
        // own-position mode.
        assertNotNull(location.getCompoundDrawables()[0]);
    }

    private static View openLocation(AppHost host, MainActivity main) throws Exception {
        profile(main).getView().findViewById(R.id.profile_location_edit).performClick();
        // Waits 300 for the editor, then looks it up by its fragment tag.
        host.settle(300);
        return main.getSupportFragmentManager().findFragmentByTag("ProfileEditLocationFragment").getView();
    }

    private static String text(View root, int id) {
        // Throws if no view has this id or if the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
