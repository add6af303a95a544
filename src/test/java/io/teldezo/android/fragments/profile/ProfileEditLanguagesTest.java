/*
 * Tests the own profile's language editor and holds the shared helpers the add-languages test also
 * uses: seeding languages on the server, reading them back, opening the editor and reading its
 * rows. Each test seeds languages through a form request, opens the editor from the profile, acts
 * on its rows and then checks both the rows and the server. A row's spinner shows one below the
 * stored level, and the tests rely on this when comparing the two.
 */
package io.teldezo.android.fragments.profile;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditLanguagesTest {

    /** Gives the logged-in user languages on the server: id and level for each. */
    public static void giveLanguages(int... languages) throws Exception {
        // The arguments are id/level pairs. For example, (1, 2, 2, 4) sends numberlanguagesinsert
        // 2, languageinsertkey1 1, languageinsertlevel1 2, languageinsertkey2 2 and
        // languageinsertlevel2 4. An odd count is not supported: the count rounds down and the
        // last loop step reads past the array.
        List<String> form = new ArrayList<>(Arrays.asList("idclub", "1", "numberlanguagesinsert", Integer.toString(languages.length / 2)));
        for (int i = 0; i < languages.length; i += 2) {
            // Field numbers start at 1, so pair index i maps to n = i / 2 + 1 (i = 0 gives 1, i =
            // 2 gives 2).
            int n = i / 2 + 1;
            form.addAll(Arrays.asList("languageinsertkey" + n, Integer.toString(languages[i]), "languageinsertlevel" + n, Integer.toString(languages[i + 1])));
        }
        AppHost.ask("user/club/update", form.toArray(new String[0]));
    }

    /** The user's languages on the server: name and level. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverLanguages() throws Exception {
        // Keeps the server's order so tests can compare key lists. A repeated language name would
        // keep only its last level.
        Map<String, Object> languages = new LinkedHashMap<>();
        for (Map<String, Object> l : (List<Map<String, Object>>) AppHost.ask("language/user/get").get("Languages")) {
            languages.put((String) l.get("LanguageName"), l.get("LanguageLevel"));
        }
        return languages;
    }

    public static View openLanguages(AppHost host, FragmentActivity main) throws Exception {
        main.findViewById(R.id.profile_languages_edit).performClick();
        // Waits up to 5000 for the editor fragment to exist and for its progress bar to report
        // loaded. The short settle after it gives the rows one more pass before callers read them.
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditLanguagesFragment") != null && ProfileEditHobbiesTest.loaded(
                AppHost.fragmentView(main, "ProfileEditLanguagesFragment"), R.id.fragment_profile_edit_languages_progressbar), 5000);
        host.settle(100);
        return AppHost.fragmentView(main, "ProfileEditLanguagesFragment");
    }

    /** Taps Delete and waits for the server's answer. */
    public static void delete(AppHost host, View editor) throws Exception {
        editor.findViewById(R.id.profile_edit_languages_delete_button).performClick();
        // The editor stays open after Delete, so the wait ends when its progress bar reports
        // loaded again after the server call.
        host.settleUntil(() -> ProfileEditHobbiesTest.loaded(editor, R.id.fragment_profile_edit_languages_progressbar), 5000);
    }

    /** What the editor's rows show: each language with the spinner index of its level. */
    public static Map<String, Integer> rows(View editor) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.profile_edit_languages_recycler_view);
        Map<String, Integer> rows = new LinkedHashMap<>();
        // Only attached rows are read, in display order, so a list longer than the screen would be
        // cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Spinner positions start at 0, so stored level 2 shows as 1 and level 4 shows as 3.
            rows.put(((TextView) row.findViewById(R.id.item_language_edit_languagename)).getText().toString(),
                    ((Spinner) row.findViewById(R.id.item_language_edit_languagelevel_spinner_level)).getSelectedItemPosition());
        }
        return rows;
    }

    /** The shown row of the language with this name. */
    public static View row(View editor, String name) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.profile_edit_languages_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the language name exactly, unlike the picker's lookup, which accepts any
            // text in the row.
            if (name.equals(((TextView) row.findViewById(R.id.item_language_edit_languagename)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void levelChangesAreSavedOnBack() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "languages.edit@example.com", "Ines", "Female");
        // English at level 2 and German at level 4, as the expected map below shows.
        giveLanguages(1, 2, 2, 4);

        View editor = openLanguages(host, main);
        Map<String, Integer> shown = new LinkedHashMap<>();
        shown.put("English", 1);
        shown.put("German", 3);
        assertEquals(shown, rows(editor));
        ((Spinner) row(editor, "English").findViewById(R.id.item_language_edit_languagelevel_spinner_level)).setSelection(2);
        host.settle(100);
        // No save button is pressed: leaving the editor with back is what sends the change.
        ProfileEditHobbiesTest.back(host, main, "ProfileEditLanguagesFragment");

        assertNull(AppHost.fragmentView(main, "ProfileEditLanguagesFragment"));
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("English", 3);
        saved.put("German", 4);
        assertEquals(saved, serverLanguages());
    }

    @Test
    public void deleteModeDeletesTheTickedLanguages() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "languages.delete@example.com", "Jon", "Male");
        giveLanguages(1, 2, 2, 4, 3, 1);

        View editor = openLanguages(host, main);
        // Delete mode is entered from the toolbar menu, and only then are the per-row delete
        // controls used.
        ProfileEditHobbiesTest.menu(host, editor, R.id.profile_edit_languages_toolbar, R.id.action_delete);
        row(editor, "English").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        row(editor, "French").findViewById(R.id.item_language_edit_languagelevel_delete).performClick();
        delete(host, editor);

        assertEquals("2 languages removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("German"), new ArrayList<>(serverLanguages().keySet()));
        assertEquals(Arrays.asList("German"), new ArrayList<>(rows(editor).keySet()));
        // The delete button is hidden again afterwards, which shows that delete mode has ended.
        assertEquals(View.GONE, editor.findViewById(R.id.profile_edit_languages_delete_button).getVisibility());
    }
}
