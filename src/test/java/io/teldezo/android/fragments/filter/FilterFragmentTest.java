/*
 * Holds the helpers that the filter tests share, and tests the filter screen itself. The helpers
 * log a registered user into the contacts screen, open the filter, poll a condition, read a view's
 * text, post forms straight to the server over HTTP with the app's session token, and switch the
 * emulated network. The tests seed the filter through filter/update before opening the screen and
 * compare every value shown. They also check that a load made offline hides the form and is loaded
 * again from the snackbar's Retry once back online.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filter screen: the stored filter shown, and the retry after a failed load. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterFragmentTest {

    /** Signs a user up and logs in through the login screen; the contacts screen is shown. */
    static Activity loginToContacts(AppHost host, String email, String gender) throws Exception {
        // Default coordinates for users whose distance to others does not matter to the test.
        return loginToContacts(host, email, gender, 48.2, 16.37);
    }

    static Activity loginToContacts(AppHost host, String email, String gender, double lat, double lng) throws Exception {
        AppHost.register(email, "secret1", email.substring(0, email.indexOf('@')), gender, lat, lng);
        Activity main = host.login(email, "secret1");
        // The search button leads to the contacts screen; 200 ms of host time lets it load before
        // the caller goes on.
        main.findViewById(R.id.button_search).performClick();
        host.pass(200);
        return main;
    }

    /** Opens the filter from the contacts screen's menu and waits until it shows the stored filter. */
    static void openFilter(AppHost host, final Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_tune);
        // The age-to value is filled only after the stored filter has arrived, so a non-empty text
        // marks the screen as loaded.
        until(host, () -> main.findViewById(R.id.filter_age_to_value) != null && text(main, R.id.filter_age_to_value).length() > 0);
    }

    static void until(AppHost host, Callable<Boolean> condition) throws Exception {
        // The 5 second deadline is wall-clock time, while host.pass(20) moves the host on between
        // checks; a condition that is already true returns without any pass.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pass(20);
        }
    }

    static String text(Activity activity, int id) {
        // Throws a NullPointerException when the view is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Posts a form to the stand-in server in the app's session: test setup and the server's state. */
    static Map<String, Object> post(String path, String... keysAndValues) throws Exception {
        // Uses the token of the session the app holds, so calls act as the user who logged in
        // through the UI.
        return postAs(TeldeZoApplication.getSessionToken(), path, keysAndValues);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> postAs(String sessionToken, String path, String... keysAndValues) throws Exception {
        // Every form carries idclub=1; only values are URL-encoded, keys are sent as given, and
        // the arguments must come in key/value pairs, e.g. post("filter/update", "agefrom", "30")
        // sends "idclub=1&agefrom=30".
        StringBuilder body = new StringBuilder("idclub=1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // A null token sends no session header, as for the login call that obtains a token.
        if (sessionToken != null) {
            connection.setRequestProperty("sessiontoken", sessionToken);
        }
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The JSON response is read into a Map; an error status makes getInputStream throw an
        // IOException.
        return new ObjectMapper().readValue(connection.getInputStream(), Map.class);
    }

    static Map<String, Object> storedFilter() throws Exception {
        // The filter as the server stores it, with keys such as GenderFemale mapped to 0 or 1.
        return post("filter/get");
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is the only network ever set, connected when online and removed otherwise; wifi
        // is always cleared so it cannot keep the app online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @Test
    public void showsEveryCriterionOfTheStoredFilter() throws Exception {
        AppHost host = new AppHost();
        Activity main = loginToContacts(host, "filter-show@example.com", "Female");
        post("filter/update", "genderall", "0", "genderfemale", "1", "gendermale", "0", "agefrom", "25", "ageto", "40",
                "maxrange", "60", "reasonall", "0", "reasonfriend", "1", "reasonrelationship", "1",
                "fitnesslevelall", "0", "fitnesslevelgood", "1", "drinkingall", "0", "drinkingsocially", "1",
                "smokingall", "0", "smokingno", "1", "photoall", "0", "photoyes", "1");
        // Hobbies go in a second update, which turns all-hobbies off and inserts one hobby with
        // levels 2 to 5.
        post("filter/update", "allhobbiesselected", "0", "numberhobbiesinsert", "1",
                "hobbyinsertkey1", "3", "hobbyinsertlevelfrom1", "2", "hobbyinsertlevelto1", "5");

        openFilter(host, main);

        // Each posted criterion shows as its summary, e.g. maxrange 60 as "60 km" and photoyes as
        // "Only with photos".
        assertEquals(Arrays.asList("Women", "25", "40", "60 km", "Friendship, Relationship", "Good", "Socially", "No", "Only with photos"),
                Arrays.asList(text(main, R.id.filter_gender_value), text(main, R.id.filter_age_from_value), text(main, R.id.filter_age_to_value),
                        text(main, R.id.filter_max_range_value), text(main, R.id.filter_reason_value), text(main, R.id.filter_fitness_level_value),
                        text(main, R.id.filter_drinking_value), text(main, R.id.filter_smoking_value), text(main, R.id.filter_photo_value)));
        List<String> hobbies = AppHost.texts(main.findViewById(R.id.filter_hobbies_filterboxhobbies));
        // The inserted hobby is listed by its catalogue name, and the default all-hobbies row is
        // hidden because allhobbiesselected was 0.
        assertTrue(hobbies.toString(), hobbies.contains("Tennis"));
        assertEquals(View.GONE, main.findViewById(R.id.item_filter_box_all_hobbies_selected_default).getVisibility());
    }

    @Test
    public void offlineLoadIsRetriedFromTheSnackbar() throws Exception {
        AppHost host = new AppHost();
        Activity main = loginToContacts(host, "filter-retry@example.com", "Female");
        post("filter/update", "genderall", "0", "gendermale", "1", "agefrom", "30", "ageto", "35");
        // The network is cut only after login and seeding, so that only the filter load fails.
        setOnline(false);
        shadowOf(main).clickMenuItem(R.id.action_tune);
        host.pass(300);
        // With the load failed, the form stays hidden and a snackbar offers Retry.
        assertEquals(View.GONE, main.findViewById(R.id.filter_nestedscrollview).getVisibility());
        TextView retry = (TextView) main.findViewById(R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());

        setOnline(true);
        retry.performClick();
        // A hidden progress bar marks the retried load as finished; the form then shows the seeded
        // Men and 30.
        until(host, () -> main.findViewById(R.id.fragment_filter_progressbar).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_nestedscrollview).getVisibility());
        assertEquals("Men", text(main, R.id.filter_gender_value));
        assertEquals("30", text(main, R.id.filter_age_from_value));
    }
}
