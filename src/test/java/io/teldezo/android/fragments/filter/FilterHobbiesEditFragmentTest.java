/*
 * Robolectric tests of the hobby filter editor, checked against both the screen and the server.
 * Each test first writes three hobbies with level ranges straight to the server, then sets the
 * all-hobbies flag in a separate post. It then opens the filter screen and the hobby editor, acts
 * on the radio buttons, level spinners or delete mode, and taps OK. Helpers turn a row's spinners
 * into "from..to" strings and the stored hobbies into "name from..to" strings, so the assertions
 * compare plain string lists, order included. The private openHobbyFilter must run first, since it
 * sets mHost and mMain, which pickLevel and ok rely on.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static io.teldezo.android.fragments.filter.FilterFragmentTest.loginToContacts;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.openFilter;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.post;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.storedFilter;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The hobby filter: all or specific hobbies, level ranges, delete mode. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterHobbiesEditFragmentTest {

    /**
     * Set only by the private openHobbyFilter; pickLevel and ok read these fields and would throw
     * before it has run.
     */
    private AppHost mHost;
    private Activity mMain;

    /** A device's spinner tells its listener of a selection once, at layout; Robolectric's own also tells it at once. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Cleared after each test so tests that run later in the same JVM get Robolectric's
        // default spinner behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Logs in with Tennis 3..5, Guitar 1..2 and Chess 4..6 in the filter and opens the hobby filter. */
    private void openHobbyFilter(String email, String allHobbies) throws Exception {
        mHost = new AppHost();
        mMain = loginToContacts(mHost, email, "Female");
        // This post always sends allhobbiesselected 0 together with the three hobbies, so the list
        // is stored even in the test that then switches to all hobbies with "1" in the second
        // post; the 1..3 suffixes of the keys count up to numberhobbiesinsert 3.
        post("filter/update", "allhobbiesselected", "0", "numberhobbiesinsert", "3",
                "hobbyinsertkey1", "3", "hobbyinsertlevelfrom1", "3", "hobbyinsertlevelto1", "5",
                "hobbyinsertkey2", "21", "hobbyinsertlevelfrom2", "1", "hobbyinsertlevelto2", "2",
                "hobbyinsertkey3", "29", "hobbyinsertlevelfrom3", "4", "hobbyinsertlevelto3", "6");
        post("filter/update", "allhobbiesselected", allHobbies);
        // The filter screen must be open first, because the static overload taps that screen's
        // hobby box.
        openFilter(mHost, mMain);
        openHobbyFilter(mHost, mMain);
    }

    /** Taps the filter screen's hobby box and waits until the hobby filter has loaded. */
    static void openHobbyFilter(AppHost host, Activity main) throws Exception {
        main.findViewById(R.id.item_filter_box_edit).performClick();
        until(host, () -> loaded(main, R.id.filter_hobbies_layout_root));
        host.pass(50);
    }

    /** The screen with this root is shown and not loading. */
    static boolean loaded(Activity main, int rootId) {
        View root = main.findViewById(rootId);
        // A null root means the editor is not attached yet, so the check answers false instead of
        // throwing; a visible progress bar means it is still loading.
        return root != null && root.findViewById(R.id.fragment_filter_hobbies_progressbar).getVisibility() == View.GONE;
    }

    /**
     * Only the children the RecyclerView has currently laid out are searched, so a hobby scrolled
     * off screen fails with the same AssertionError as a missing one.
     */
    static View row(Activity main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.filter_hobbies_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_filter_hobby_edit_hobbyname)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** "from..to" as the row's spinners show it (spinner index + 1). */
    static String levels(Activity main, String name) {
        View row = row(main, name);
        // Spinner positions start at 0 while levels start at 1, so the seeded Tennis with
        // positions 2 and 4 reads "3..5".
        return (((Spinner) row.findViewById(R.id.item_filter_hobby_edit_hobbylevel_from_spinner_level)).getSelectedItemPosition() + 1)
                + ".." + (((Spinner) row.findViewById(R.id.item_filter_hobby_edit_hobbylevel_to_spinner_level)).getSelectedItemPosition() + 1);
    }

    /**
     * The reverse mapping: level 2 selects position 1; it does not wait, so callers pass time
     * before reading the other spinner.
     */
    private void pickLevel(String name, int spinnerId, int level) {
        ((Spinner) row(mMain, name).findViewById(spinnerId)).setSelection(level - 1);
    }

    /** The stored filter's hobbies as "name from..to". */
    @SuppressWarnings("unchecked")
    static List<String> storedHobbies() throws Exception {
        List<String> list = new ArrayList<>();
        // The stored order is kept, so assertions also check that the order of hobbies survives;
        // HobbyLevel is the lower bound and HobbyLevelTo the upper one.
        for (Map<String, Object> hobby : (List<Map<String, Object>>) storedFilter().get("Hobbies")) {
            list.add(hobby.get("HobbyName") + " " + hobby.get("HobbyLevel") + ".." + hobby.get("HobbyLevelTo"));
        }
        return list;
    }

    /** Taps OK and waits until the editor is closed and the filter screen has reloaded. */
    private void ok() throws Exception {
        mMain.findViewById(R.id.filter_hobbies_save).performClick();
        // The save button being gone shows the editor closed; the filter screen's progress bar
        // being GONE shows it has reloaded, so the tests' later storedFilter reads come after the
        // save.
        until(mHost, () -> mMain.findViewById(R.id.filter_hobbies_save) == null
                && mMain.findViewById(R.id.fragment_filter_progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void levelRangesOfSpecificHobbiesAreSaved() throws Exception {
        openHobbyFilter("hobbies-levels@example.com", "0");
        assertTrue(((RadioButton) mMain.findViewById(R.id.filter_hobbies_specific)).isChecked());
        assertEquals(Arrays.asList("3..5", "1..2", "4..6"), Arrays.asList(levels(mMain, "Tennis"), levels(mMain, "Guitar"), levels(mMain, "Chess")));

        // "to" below "from" pulls "from" down; "from" above "to" pushes "to" up
        pickLevel("Tennis", R.id.item_filter_hobby_edit_hobbylevel_to_spinner_level, 2);
        pickLevel("Guitar", R.id.item_filter_hobby_edit_hobbylevel_from_spinner_level, 4);
        // Gives the spinners' listeners time to move the partner spinner before the levels are
        // read.
        mHost.pass(100);
        // Tennis 3..5 with "to" set to 2 gives 2..2; Guitar 1..2 with "from" set to 4 gives 4..4.
        assertEquals(Arrays.asList("2..2", "4..4"), Arrays.asList(levels(mMain, "Tennis"), levels(mMain, "Guitar")));
        ok();

        // Chess was not touched and keeps 4..6; the order is still the seeding order.
        assertEquals(Arrays.asList("Tennis 2..2", "Guitar 4..4", "Chess 4..6"), storedHobbies());
        assertEquals(0, storedFilter().get("AllHobbiesSelected"));
        assertTrue(AppHost.texts(mMain.findViewById(R.id.filter_hobbies_filterboxhobbies)).containsAll(Arrays.asList("Tennis", "Guitar", "Chess")));
    }

    @Test
    public void allHobbiesAndSpecificHobbiesSwitch() throws Exception {
        openHobbyFilter("hobbies-all@example.com", "1");
        assertTrue(((RadioButton) mMain.findViewById(R.id.filter_hobbies_all)).isChecked());
        // With all hobbies selected the list is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.filter_hobbies_recycler_view).getVisibility());

        mMain.findViewById(R.id.filter_hobbies_specific).performClick();
        // Checked right after the click, with no time passed, so the list is shown at once.
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.filter_hobbies_recycler_view).getVisibility());
        ok();
        assertEquals(0, storedFilter().get("AllHobbiesSelected"));
        // The filter screen's all-hobbies default label is hidden once specific hobbies are
        // stored.
        assertEquals(View.GONE, mMain.findViewById(R.id.item_filter_box_all_hobbies_selected_default).getVisibility());

        // Reopened through the static overload, reusing the existing host and activity.
        openHobbyFilter(mHost, mMain);
        mMain.findViewById(R.id.filter_hobbies_all).performClick();
        ok();
        assertEquals(1, storedFilter().get("AllHobbiesSelected"));
        // Choosing all hobbies keeps the three stored hobbies rather than removing them.
        assertEquals(3, storedHobbies().size());
        assertTrue(mMain.findViewById(R.id.item_filter_box_all_hobbies_selected_default).isShown());
    }

    @Test
    public void deletedHobbiesLeaveTheOthersUnchanged() throws Exception {
        openHobbyFilter("hobbies-delete@example.com", "0");
        // Enters delete mode; the pass lets the rows show their delete controls before Guitar's is
        // tapped.
        mMain.findViewById(R.id.filter_hobbies_delete_img).performClick();
        mHost.pass(50);
        row(mMain, "Guitar").findViewById(R.id.item_filter_hobby_edit_hobbylevel_delete).performClick();
        mMain.findViewById(R.id.filter_hobbies_delete_button).performClick();
        // After the deletion the editor reloads in place, so the test waits for its progress bar
        // again.
        until(mHost, () -> loaded(mMain, R.id.filter_hobbies_layout_root));

        assertEquals("1 hobby removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tennis 3..5", "Chess 4..6"), storedHobbies());
        assertEquals(Arrays.asList("3..5", "4..6"), Arrays.asList(levels(mMain, "Tennis"), levels(mMain, "Chess")));

        // the rows shown again are no edits: OK sends nothing, so the server's newer levels stay
        post("filter/update", "allhobbiesselected", "0", "numberhobbiesinsert", "2",
                "hobbyinsertkey1", "3", "hobbyinsertlevelfrom1", "1", "hobbyinsertlevelto1", "1",
                "hobbyinsertkey2", "29", "hobbyinsertlevelfrom2", "1", "hobbyinsertlevelto2", "1");
        ok();
        // The server's 1..1 levels remain instead of the 3..5 and 4..6 still shown on screen.
        assertEquals(Arrays.asList("Tennis 1..1", "Chess 1..1"), storedHobbies());
    }
}
