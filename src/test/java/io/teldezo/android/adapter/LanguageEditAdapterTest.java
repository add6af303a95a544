/*
 * Robolectric tests that drive the profile's language editor through delete mode, using step
 * helpers from the hobbies and languages profile tests, with a fresh AppHost and a new account in
 * each test. The first test checks that, after a delete, the remaining rows still show the levels
 * loaded when the editor opened, while the server keeps the levels it was given meanwhile. The
 * second test checks that the Delete button's text colour starts over once delete mode is entered
 * a second time.
 */
package io.teldezo.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesTest;
import io.teldezo.android.fragments.profile.ProfileEditLanguagesTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LanguageEditAdapterTest {

    @Test
    public void afterADeleteRowsShowTheirOwnLevelAndAreNotSentUnchanged() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "languagerows.levels@example.com", "Pia", "Female");
        ProfileEditLanguagesTest.giveLanguages(1, 1, 2, 2, 3, 3, 4, 4);

        View editor = ProfileEditLanguagesTest.openLanguages(host, main);
        // meanwhile the levels change on another device
        ProfileEditLanguagesTest.giveLanguages(2, 1, 3, 1, 4, 1);
        // The editor was opened before the server change, so its rows still hold what it loaded
        // first.
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_languages_toolbar, R.id.action_delete);
        ProfileEditLanguagesTest.row(editor, "English").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        // Confirms the delete of the ticked English row.
        ProfileEditLanguagesTest.delete(host, editor);

        // The rows must show the levels read when the editor opened, not the newer server ones.
        Map<String, Integer> shown = new LinkedHashMap<>();
        shown.put("German", 1);
        shown.put("French", 2);
        shown.put("Spanish", 3);
        assertEquals(shown, ProfileEditLanguagesTest.rows(editor));
        // After leaving the editor, the server must still hold level 1 for every remaining
        // language, which is the value set meanwhile. So the differing levels on screen were not
        // written back for rows the user never changed.
        ProfileEditHobbiesTest.back(host, main, "ProfileEditLanguagesFragment");
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("German", 1);
        saved.put("French", 1);
        saved.put("Spanish", 1);
        assertEquals(saved, ProfileEditLanguagesTest.serverLanguages());
    }

    @Test
    public void afterADeleteTheNextDeleteModeStartsWithNothingTicked() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "languagerows.ticks@example.com", "Quin", "Male");
        ProfileEditLanguagesTest.giveLanguages(1, 1, 2, 2, 3, 3, 4, 4);

        View editor = ProfileEditLanguagesTest.openLanguages(host, main);
        // The button is looked up once. Its text is white while a row is ticked and grey_medium
        // while none is.
        Button delete = (Button) editor.findViewById(R.id.profile_edit_languages_delete_button);
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_languages_toolbar, R.id.action_delete);
        ProfileEditLanguagesTest.row(editor, "French").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        ProfileEditLanguagesTest.row(editor, "Spanish").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        // Deletes French and Spanish; the menu is then used again to start a second delete mode.
        ProfileEditLanguagesTest.delete(host, editor);
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_languages_toolbar, R.id.action_delete);
        ProfileEditLanguagesTest.row(editor, "English").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        // One tick turns the button white.
        assertEquals(ContextCompat.getColor(main, R.color.white), delete.getCurrentTextColor());
        ProfileEditLanguagesTest.row(editor, "English").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();

        // Unticking English must leave nothing ticked, so the button goes grey_medium. A tick
        // carried over from the first delete mode would keep it white.
        assertEquals(ContextCompat.getColor(main, R.color.grey_medium), delete.getCurrentTextColor());
    }
}
