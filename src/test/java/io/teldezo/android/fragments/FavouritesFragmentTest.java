/*
 * Robolectric tests for the favourites list opened from the drawer, run against accounts
 * registered on the server around a spot chosen per test. The nested shadow replaces Geocoder, so
 * every row's place reads Isla. withFavourites registers people, logs the user in and marks each
 * person as a favourite on the server through idOf, which finds a user id by name. openFavourites
 * then opens the drawer entry and waits for loading to finish. Tests read the screen through rows
 * and the server through favouriteNames.
 */
package io.teldezo.android.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.profile.ProfileFragment;

import static io.teldezo.android.fragments.main.ContactsFragmentTest.AGE;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.drawerItem;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.loggedIn;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.offline;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.online;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.pullDown;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.session;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.shown;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.snackbarAction;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.snackbarText;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.spot;
import static io.teldezo.android.fragments.main.ContactsFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = FavouritesFragmentTest.ShadowDeviceGeocoder.class)
public class FavouritesFragmentTest {

    /** The device's geocoder: everywhere it is Isla. */
    @Implements(Geocoder.class)
    public static class ShadowDeviceGeocoder {

        /**
         * Ignores the coordinates and returns one Address with locality Isla. Wrapping it in a new
         * ArrayList makes the list modifiable, unlike the fixed-size list from Arrays.asList.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality("Isla");
            return new ArrayList<>(Arrays.asList(address));
        }
    }

    @Test
    public void listShowsEachFavouriteWithAgePlaceAndOnlineMarker() throws Exception {
        AppHost host = new AppHost();
        // Each test passes its own number to spot.
        double[] at = spot(40);
        MainActivity main = withFavourites(host, "fav-list", at, "Ann", "Ben");
        // Only Ann gets a session here; the asserts below expect the online marker on her row and
        // not on Ben's.
        session("fav-list-ann@example.com");

        RecyclerView list = openFavourites(host, main);
        // Each favourite gives two texts: the trimmed name, then AGE years with the geocoded
        // place.
        assertEquals(Arrays.asList("Ann", AGE + " years, Isla", "Ben", AGE + " years, Isla"), rows(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.favourite_fragment_active_root).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.favourite_fragment_active_root).getVisibility());
    }

    /** Opening the list offline shows the retry (it crashed before the menu existed); tap, snackbar and swipe reload it. */
    @Test
    public void offlineListReloadsByTapSnackbarAndSwipe() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(41);
        // Ben is registered but not yet a favourite; he becomes one later while the list is on
        // screen, to prove that a reload fetches new data.
        AppHost.register("fav-reload-ben@example.com", "secret1", "Ben", "Male", at[0] + 0.05, at[1]);
        MainActivity main = withFavourites(host, "fav-reload", at, "Ann");

        // Keeps the network list that online later restores.
        List<android.net.NetworkInfo> network = offline();
        RecyclerView list = openFavourites(host, main);
        assertEquals(main.getString(R.string.error_own_network_offline_dialog_text_snackbar), snackbarText(main));
        View reload = main.findViewById(R.id.fragment_favourites_no_messages_iv);
        assertEquals(View.VISIBLE, reload.getVisibility());

        online(network);
        reload.performClick();
        // A tap on the reload icon alone must bring Ann in once the device is online.
        assertTrue(until(host, () -> rows(list).contains("Ann")));

        // Its return value is ignored because the network list is already held.
        offline();
        pullDown(host, main.findViewById(R.id.fragment_favourites_swipe_refresh_layout));
        host.pass(2100);
        assertEquals(main.getString(R.string.error_own_network_offline_dialog_text_snackbar), snackbarText(main));
        online(network);
        // Ben becomes a favourite on the server only now, so his row can come only from the
        // snackbar's retry.
        favourite("Ben");
        snackbarAction(main).performClick();
        assertTrue(until(host, () -> rows(list).contains("Ben")));

        // After Ben is removed on the server, a swipe must shrink the list back to Ann alone.
        unfavourite("Ben");
        pullDown(host, main.findViewById(R.id.fragment_favourites_swipe_refresh_layout));
        assertEquals(Arrays.asList("Ann", AGE + " years, Isla"), rows(list));
    }

    @Test
    public void deleteModeRemovesAFavourite() throws Exception {
        AppHost host = new AppHost();
        double[] at = spot(42);
        MainActivity main = withFavourites(host, "fav-del", at, "Ann", "Ben");
        RecyclerView list = openFavourites(host, main);
        View delete = list.getChildAt(0).findViewById(R.id.item_favourite_delete);
        // Outside delete mode, each row's delete control is hidden.
        assertEquals(View.GONE, delete.getVisibility());

        main.findViewById(R.id.action_favourite_delete).performClick();
        host.settle(100);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_favourite_delete).getVisibility());
        // The return action leaves delete mode and hides the controls again.
        main.findViewById(R.id.action_favourite_delete_return).performClick();
        host.settle(100);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_favourite_delete).getVisibility());

        main.findViewById(R.id.action_favourite_delete).performClick();
        host.settle(100);
        // The first row is Ann's, since rows are listed as Ann, then Ben.
        list.getChildAt(0).findViewById(R.id.item_favourite_delete).performClick();
        assertTrue(until(host, () -> !rows(list).contains("Ann")));
        assertEquals(main.getString(R.string.favourite_delete_succesfull), ShadowToast.getTextOfLatestToast());
        // Checks on the server that the delete was sent, not only hidden on screen.
        assertEquals(Arrays.asList("Ben"), favouriteNames());
    }

    @Test
    public void tappingAFavouriteOpensTheProfile() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = withFavourites(host, "fav-tap", spot(43), "Ann");
        // Tapping the row must open a ProfileFragment in the detail container whose texts include
        // "Ann, " and the age.
        openFavourites(host, main).getChildAt(0).performClick();
        assertTrue(until(host, () -> shown(main, R.id.main_container_detail) instanceof ProfileFragment
                && AppHost.texts(main.getWindow().getDecorView()).contains("Ann, " + AGE)));
    }

    // ------------------------------------------------------------------ helpers

    /** The texts the rows show (a name ends in a space, where the unused second name would go). */
    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (String text : AppHost.texts(list)) {
            // Trimmed so the asserts can compare bare names.
            texts.add(text.trim());
        }
        return texts;
    }

    /** People near a place (e-mail prefix-name@example.com) whom the logged-in user (prefix-me) has made favourites. */
    private static MainActivity withFavourites(AppHost host, String prefix, double[] at, String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            AppHost.register(prefix + "-" + names[i].toLowerCase() + "@example.com", "secret1", names[i], "Male", at[0] + 0.01 * (i + 1), at[1]);
        }
        MainActivity main = loggedIn(host, prefix + "-me@example.com", at);
        // Runs after login, since idOf looks people up relative to the logged-in user.
        for (String name : names) {
            favourite(name);
        }
        return main;
    }

    private static RecyclerView openFavourites(AppHost host, MainActivity main) throws Exception {
        drawerItem(host, main, R.id.nav_favourites);
        // Waits until the progress bar exists and is no longer visible, which is taken as the end
        // of the first load.
        until(host, () -> main.findViewById(R.id.fragment_favourites_progressbar) != null
                && main.findViewById(R.id.fragment_favourites_progressbar).getVisibility() != View.VISIBLE);
        return (RecyclerView) main.findViewById(R.id.fragment_favourites_listview);
    }

    private static void favourite(String name) throws Exception {
        // Sets isfavourite to 1; unfavourite sends 0 for the same id.
        AppHost.ask("user/favourite", "favouriteuserid", Integer.toString(idOf(name)), "isfavourite", "1");
    }

    private static void unfavourite(String name) throws Exception {
        AppHost.ask("user/favourite", "favouriteuserid", Integer.toString(idOf(name)), "isfavourite", "0");
    }

    /** The id of a person near the logged-in user. */
    @SuppressWarnings("unchecked")
    private static int idOf(String name) throws Exception {
        // Lists club 1's users ordered by last activity and returns the first whose Name matches
        // exactly. A name that is not found throws IllegalArgumentException carrying that name.
        for (Map<String, Object> user : (List<Map<String, Object>>) AppHost.ask("user/club/all", "idclub", "1", "orderby", "lastactive").get("Users")) {
            if (name.equals(user.get("Name"))) {
                return ((Number) user.get("IdUser")).intValue();
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The names of the logged-in user's favourites, as the server keeps them. */
    @SuppressWarnings("unchecked")
    private static List<String> favouriteNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Same listing as idOf, but with showfavourites set to 1; names keep the server's order.
        for (Map<String, Object> user : (List<Map<String, Object>>) AppHost.ask("user/club/all", "idclub", "1", "showfavourites", "1").get("Users")) {
            names.add((String) user.get("Name"));
        }
        return names;
    }
}
