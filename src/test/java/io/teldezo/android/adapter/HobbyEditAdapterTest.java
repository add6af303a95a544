/*
 * Exercises the rows of the hobby editor. Each test registers a user, gives them hobbies on the
 * server, opens the editor and works on its rows. It then leaves with back and compares the
 * hobbies the server holds. serverHobbies maps each hobby name to a list of level, frequency and
 * description. The cases covered are: the first edits are saved, recycled rows show their own data
 * and unchanged rows are not sent, and delete mode starts with no ticks.
 */
package io.teldezo.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HobbyEditAdapterTest {

    @Test
    public void theFirstEditOfALowLevelOrADescriptionIsSaved() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbyrows.first@example.com", "Lia", "Female");
        // Groups of four give hobby id, level, frequency and description; id 3 ends up under
        // Tennis and id 1 under Football, as the assertions show.
        ProfileEditHobbiesTest.giveHobbies(3, 1, 1, "Clay", 1, 4, 1, "Sundays");

        // Tennis gets rating 2, which the assertion reads back as level 3 because the stored level
        // is the rating plus one; Football gets "!" appended to its description.
        View editor = ProfileEditHobbiesTest.openHobbies(host, main);
        ((RatingBar) ProfileEditHobbiesTest.row(editor, "Tennis").findViewById(R.id.item_hobby_edit_hobbylevel_ratingbar)).setRating(2f);
        ((EditText) ProfileEditHobbiesTest.row(editor, "Football").findViewById(R.id.item_hobby_edit_description)).append("!");
        // Leaving with back is the point at which the edits are expected on the server.
        ProfileEditHobbiesTest.back(host, main, "ProfileEditHobbiesFragment");

        // Only the edited field changes: Tennis keeps frequency 1 and "Clay", and Football keeps
        // level 4 and frequency 1.
        assertEquals(Arrays.<Object>asList(3, 1, "Clay"), ProfileEditHobbiesTest.serverHobbies().get("Tennis"));
        assertEquals(Arrays.<Object>asList(4, 1, "Sundays!"), ProfileEditHobbiesTest.serverHobbies().get("Football"));
    }

    @Test
    public void scrolledRowsShowTheirOwnHobbyAndAreNotSentUnchanged() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbyrows.scroll@example.com", "Mia", "Female");
        // Eight hobbies, ids 1 to 8, with distinct values, so a row showing another hobby's data
        // would be caught.
        ProfileEditHobbiesTest.giveHobbies(1, 2, 1, "one", 2, 6, 4, "", 3, 1, 6, "three", 4, 4, 2, "",
                5, 5, 5, "five", 6, 3, 3, "", 7, 6, 1, "seven", 8, 2, 6, "");

        View editor = ProfileEditHobbiesTest.openHobbies(host, main);
        // Snapshot of what the editor loaded, taken before the server copy changes.
        Map<String, List<Object>> loaded = ProfileEditHobbiesTest.serverHobbies();
        // meanwhile the hobbies change on another device
        ProfileEditHobbiesTest.giveHobbies(1, 3, 3, "x", 2, 3, 3, "x", 3, 3, 3, "x", 4, 3, 3, "x",
                5, 3, 3, "x", 6, 3, 3, "x", 7, 3, 3, "x", 8, 3, 3, "x");
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.profile_edit_hobbies_recycler_view);
        Set<String> seen = new HashSet<>();
        // Seven scrolls of 350 px down and then seven back up make rows get reused in both
        // directions; every visible row is checked after each step.
        for (int step = 0; step < 14; step++) {
            list.scrollBy(0, step < 7 ? 350 : -350);
            host.settle(50);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                String name = ((TextView) row.findViewById(R.id.item_hobby_edit_hobbyname)).getText().toString();
                // The hobby name doubles as the failure message. Widgets are zero-based, so rating
                // 1 and spinner position 0 stand for level 2 and frequency 1, hence the +1 on
                // each. Each row must match what was loaded for its own name, not the newer server
                // values.
                assertEquals(name, loaded.get(name), Arrays.<Object>asList(
                        (int) ((RatingBar) row.findViewById(R.id.item_hobby_edit_hobbylevel_ratingbar)).getRating() + 1,
                        ((Spinner) row.findViewById(R.id.item_hobby_edit_hobbylevel_spinner_frequency)).getSelectedItemPosition() + 1,
                        ((EditText) row.findViewById(R.id.item_hobby_edit_description)).getText().toString()));
                seen.add(name);
            }
        }
        ProfileEditHobbiesTest.back(host, main, "ProfileEditHobbiesFragment");

        // All eight hobbies must have been shown at least once while scrolling.
        assertEquals(8, seen.size());
        // Every hobby on the server still holds the other device's values, so rows that were only
        // scrolled past were not sent back.
        for (List<Object> hobby : ProfileEditHobbiesTest.serverHobbies().values()) {
            assertEquals(Arrays.<Object>asList(3, 3, "x"), hobby);
        }
    }

    @Test
    public void eachDeleteModeStartsWithNothingTicked() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbyrows.ticks@example.com", "Noa", "Female");
        // Two hobbies: id 1, Football, and id 3, Tennis.
        ProfileEditHobbiesTest.giveHobbies(1, 2, 1, "", 3, 4, 2, "");

        View editor = ProfileEditHobbiesTest.openHobbies(host, main);
        Button delete = (Button) editor.findViewById(R.id.profile_edit_hobbies_delete_button);
        // Delete mode is entered, Football is ticked, and the mode is then left and entered again.
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_hobbies_toolbar, R.id.action_delete);
        ProfileEditHobbiesTest.row(editor, "Football").findViewById(R.id.item_hobby_edit_hobbylevel_delete).performClick();
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_hobbies_toolbar, R.id.action_delete_return);
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_hobbies_toolbar, R.id.action_delete);
        ProfileEditHobbiesTest.row(editor, "Tennis").findViewById(R.id.item_hobby_edit_hobbylevel_delete).performClick();
        // With Tennis as the only tick made in the second delete mode, the delete button text is
        // white.
        assertEquals(ContextCompat.getColor(main, R.color.white), delete.getCurrentTextColor());
        ProfileEditHobbiesTest.row(editor, "Tennis").findViewById(R.id.item_hobby_edit_hobbylevel_delete).performClick();

        // Grey after unticking Tennis shows nothing else is ticked, so Football's tick from the
        // first delete mode did not carry over.
        assertEquals(ContextCompat.getColor(main, R.color.grey_medium), delete.getCurrentTextColor());
    }
}
