/*
 * Checks the screen that adds languages to the own profile. A user starts with one language on the
 * server, the editor's add button opens the picker, and two more languages are chosen and
 * confirmed. The result is then read three ways: from the toast, from the editor's rows and from
 * the server. Seeding and reading go through the helpers in ProfileEditLanguagesTest.
 */
package io.teldezo.android.fragments.profile;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditLanguagesAddTest {

    /** The picker's row that shows this language. */
    private static View row(RecyclerView list, String name) {
        // Only rows the RecyclerView has attached are searched, so a language scrolled out of view
        // is not found. The first row whose texts include the name wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickedLanguagesAreAdded() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "languages.add@example.com", "Kim", "Female");
        // One pair, language id 1 at level 4, which the final assertion expects to come back as
        // English with level 4.
        ProfileEditLanguagesTest.giveLanguages(1, 4);

        ProfileEditLanguagesTest.openLanguages(host, main).findViewById(R.id.fragment_profile_edit_languages_floatingactionbutton).performClick();
        // The picker's rows come from the server, so this waits up to 5000 until the picker exists
        // and its progress bar reports loaded.
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditLanguagesAddFragment") != null && ProfileEditHobbiesTest.loaded(
                AppHost.fragmentView(main, "ProfileEditLanguagesAddFragment"), R.id.fragment_profile_edit_add_languages_progressbar), 5000);
        View picker = AppHost.fragmentView(main, "ProfileEditLanguagesAddFragment");
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.profile_edit_add_languages_recycler_view);
        // English already belongs to the user, so its checkbox must be disabled and cannot be
        // picked again.
        assertFalse(row(list, "English").findViewById(R.id.item_language_add_checkbox).isEnabled());
        row(list, "German").performClick();
        row(list, "French").performClick();
        picker.findViewById(R.id.profile_edit_add_languages_button).performClick();
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditLanguagesAddFragment") == null, 5000);

        // The count covers only the two newly picked languages, not the English the user already
        // had.
        assertEquals("2 languages added", ShadowToast.getTextOfLatestToast());
        View editor = AppHost.fragmentView(main, "ProfileEditLanguagesFragment");
        assertEquals(Arrays.asList("English", "German", "French"), new ArrayList<>(ProfileEditLanguagesTest.rows(editor).keySet()));
        // New languages are stored with level 0, while English keeps its level 4. The ordered map
        // matches the server's order, with English first.
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("English", 4);
        saved.put("German", 0);
        saved.put("French", 0);
        assertEquals(saved, ProfileEditLanguagesTest.serverLanguages());
    }
}
