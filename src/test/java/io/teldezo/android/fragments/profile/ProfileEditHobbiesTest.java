/*
 * Tests of the hobbies editor, with helpers that the about-me and picker tests reuse. The helpers
 * cover sign-up and login, giving the user hobbies on the server directly, reading them back by
 * name, opening the editor and waiting for its progress bar, and pressing back until a tagged
 * screen closes. They also find a hobby row by name and trigger toolbar actions. The tests change
 * a row's rating, frequency and text and check what back saves, and they delete ticked hobbies in
 * delete mode.
 */
package io.teldezo.android.fragments.profile;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditHobbiesTest {

    /** Signs a new user up and logs in through the app. */
    public static FragmentActivity start(AppHost host, String email, String name, String gender) throws Exception {
        // Every user gets the same password and place, and the cast is needed because login
        // returns a plain activity.
        AppHost.register(email, "secret1", name, gender, 48.2, 16.37);
        return (FragmentActivity) host.login(email, "secret1");
    }

    /** Gives the logged-in user hobbies on the server: id, level, frequency, description for each. */
    public static void giveHobbies(Object... hobbies) throws Exception {
        // The form starts with the club id and the number of hobbies, counted as groups of four
        // arguments. The number of arguments must therefore be a multiple of four, or the last
        // group reads past the array.
        List<String> form = new ArrayList<>(Arrays.asList("idclub", "1", "numberhobbiesinsert", Integer.toString(hobbies.length / 4)));
        for (int i = 0; i < hobbies.length; i += 4) {
            // Fields are numbered from 1. giveHobbies(1, 3, 2, "Sundays", 3, 5, 6, "") sends a
            // count of 2, then hobbyinsertkey1=1, level1=3, frequency1=2 and description1=Sundays,
            // then the second group with key2=3.
            int n = i / 4 + 1;
            form.addAll(Arrays.asList("hobbyinsertkey" + n, hobbies[i].toString(), "hobbyinsertlevel" + n, hobbies[i + 1].toString(),
                    "hobbyinsertfrequency" + n, hobbies[i + 2].toString(), "hobbyinsertdescription" + n, hobbies[i + 3].toString()));
        }
        AppHost.ask("user/club/update", form.toArray(new String[0]));
    }

    /** The user's hobbies on the server by name: level, frequency and description. */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Object>> serverHobbies() throws Exception {
        Map<String, List<Object>> hobbies = new HashMap<>();
        for (Map<String, Object> h : (List<Map<String, Object>>) AppHost.ask("hobby/user/get").get("Hobbies")) {
            // Hobbies are keyed by name, so a name that appears twice keeps only its last entry.
            hobbies.put((String) h.get("HobbyName"), Arrays.asList(h.get("HobbyLevel"), h.get("HobbyFrequency"), h.get("HobbyDescription")));
        }
        return hobbies;
    }

    public static View openHobbies(AppHost host, FragmentActivity main) throws Exception {
        main.findViewById(R.id.profile_hobbies_edit).performClick();
        // Waits up to 5000 ms until the editor fragment exists and has loaded, then settles a
        // little more so its rows are laid out.
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditHobbiesFragment") != null && loaded(AppHost.fragmentView(main, "ProfileEditHobbiesFragment"),
                R.id.fragment_profile_edit_hobbies_progressbar), 5000);
        host.settle(100);
        return AppHost.fragmentView(main, "ProfileEditHobbiesFragment");
    }

    /** Whether a screen's progress bar is hidden again. */
    public static boolean loaded(View screen, int progressBar) {
        // Only GONE counts; a bar that is merely INVISIBLE still reads as loading.
        return screen.findViewById(progressBar).getVisibility() == View.GONE;
    }

    /** Presses back and waits until the screen with this tag has saved and closed. */
    public static void back(AppHost host, FragmentActivity main, String tag) throws Exception {
        main.onBackPressed();
        // The wait ends once the tagged fragment has left, which happens after it has saved.
        host.settleUntil(() -> AppHost.fragmentView(main, tag) == null, 5000);
    }

    /** The shown row of the hobby with this name. */
    public static View row(View editor, String name) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.profile_edit_hobbies_recycler_view);
        // Only laid-out rows are searched, and the name must match exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_hobby_edit_hobbyname)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps an action of a screen's toolbar. */
    public static void menu(AppHost host, View screen, int toolbar, int item) throws Exception {
        ((Toolbar) screen.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        host.settle(100);
    }

    @Test
    public void hobbyEditsAreSavedOnBack() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = start(host, "hobbies.edit@example.com", "Cleo", "Female");
        giveHobbies(1, 3, 2, "Sundays", 3, 5, 6, "");

        View editor = openHobbies(host, main);
        View football = row(editor, "Football");
        // The editor shows values one below the server's: level 3 appears as rating 2, and
        // frequency 2 as spinner position 1.
        assertEquals(2f, ((RatingBar) football.findViewById(R.id.item_hobby_edit_hobbylevel_ratingbar)).getRating(), 0f);
        assertEquals(1, ((Spinner) football.findViewById(R.id.item_hobby_edit_hobbylevel_spinner_frequency)).getSelectedItemPosition());
        assertEquals("Sundays", ((EditText) football.findViewById(R.id.item_hobby_edit_description)).getText().toString());
        ((RatingBar) football.findViewById(R.id.item_hobby_edit_hobbylevel_ratingbar)).setRating(4f);
        ((Spinner) football.findViewById(R.id.item_hobby_edit_hobbylevel_spinner_frequency)).setSelection(4);
        ((EditText) football.findViewById(R.id.item_hobby_edit_description)).setText("Sundays in the park");
        // The changes are given time to reach the row's data before back saves it.
        host.settle(100);
        back(host, main, "ProfileEditHobbiesFragment");

        assertNull(AppHost.fragmentView(main, "ProfileEditHobbiesFragment"));
        assertEquals(Arrays.<Object>asList(5, 5, "Sundays in the park"), serverHobbies().get("Football"));
        // The untouched Tennis row must keep its values.
        assertEquals(Arrays.<Object>asList(5, 6, ""), serverHobbies().get("Tennis"));
    }

    @Test
    public void deleteModeDeletesTheTickedHobbies() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = start(host, "hobbies.delete@example.com", "Dora", "Female");
        // Three hobbies with ids 1, 3 and 6, which the assertions below show as Football, Tennis
        // and Swimming.
        giveHobbies(1, 3, 2, "", 3, 5, 6, "", 6, 2, 2, "");

        View editor = openHobbies(host, main);
        // Delete mode shows a tick button on each row and the delete button.
        menu(host, editor, R.id.profile_edit_hobbies_toolbar, R.id.action_delete);
        row(editor, "Football").findViewById(R.id.item_hobby_edit_hobbylevel_delete).performClick();
        row(editor, "Tennis").findViewById(R.id.item_hobby_edit_hobbylevel_delete).performClick();
        editor.findViewById(R.id.profile_edit_hobbies_delete_button).performClick();
        // The delete runs in the background, so the wait ends once the progress bar hides again.
        host.settleUntil(() -> loaded(editor, R.id.fragment_profile_edit_hobbies_progressbar), 5000);

        assertEquals("2 hobbies removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Swimming"), new ArrayList<>(serverHobbies().keySet()));
        // After deleting, the list keeps one row and delete mode has ended, so the delete button
        // and the row's tick button are both hidden.
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.profile_edit_hobbies_recycler_view)).getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.profile_edit_hobbies_delete_button).getVisibility());
        assertEquals(View.GONE, row(editor, "Swimming").findViewById(R.id.item_hobby_edit_hobbylevel_delete).getVisibility());
    }
}
