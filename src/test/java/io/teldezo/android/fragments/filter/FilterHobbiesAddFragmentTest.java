/*
 * Tests the screen that adds hobbies to the hobby filter, reached from the filter through the
 * hobby filter once specific hobbies are chosen. Most tests start with Tennis already in the
 * filter and tap rows of the category tree, a search or the import of the user's profile hobbies.
 * They then press the add button and compare the toast and the hobbies stored on the server. The
 * row helpers read the bound rows of the recycler view, marking hobbies already in the filter, and
 * each tap waits until the screen has loaded again. Helpers shared with the edit screen's tests
 * open the hobby filter and read stored hobbies and row levels.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static io.teldezo.android.fragments.filter.FilterFragmentTest.loginToContacts;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.openFilter;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.post;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.postAs;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.setOnline;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.until;
import static io.teldezo.android.fragments.filter.FilterHobbiesEditFragmentTest.levels;
import static io.teldezo.android.fragments.filter.FilterHobbiesEditFragmentTest.loaded;
import static io.teldezo.android.fragments.filter.FilterHobbiesEditFragmentTest.openHobbyFilter;
import static io.teldezo.android.fragments.filter.FilterHobbiesEditFragmentTest.storedHobbies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Adding hobbies to the filter: the category tree, search, the own profile's hobbies, suggestions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterHobbiesAddFragmentTest {

    /**
     * Text of the footer row that ends hobby lists and search results; tapping it opens the
     * suggestion dialog.
     */
    private static final String SUGGEST = "Missing a hobby? Suggest it";

    private AppHost mHost;
    private Activity mMain;

    @Before
    public void realSpinners() {
        // Set before every test of this class and cleared after each, so the property does not
        // carry over to test classes run later in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** From the contacts screen: the filter, its hobby filter set to specific hobbies, then the add screen. */
    private void openAddScreen() throws Exception {
        openFilter(mHost, mMain);
        openHobbyFilter(mHost, mMain);
        // The add button belongs to the specific-hobbies mode, so that mode is chosen first.
        mMain.findViewById(R.id.filter_hobbies_specific).performClick();
        mMain.findViewById(R.id.filter_hobbies_add).performClick();
        // Waits until the root layout has loaded and the list has bound at least one row.
        until(mHost, () -> loaded(mMain, R.id.filter_hobbies_add_layout_root) && list().getChildCount() > 0);
    }

    /** Logs in with Tennis in the filter and opens the add screen. */
    private void openAdd(String email) throws Exception {
        mHost = new AppHost();
        mMain = loginToContacts(mHost, email, "Female");
        // Seeds Tennis with levels 3 to 5 before the filter opens, so the add screen lists it as
        // already chosen.
        post("filter/update", "allhobbiesselected", "0", "numberhobbiesinsert", "1",
                "hobbyinsertkey1", "3", "hobbyinsertlevelfrom1", "3", "hobbyinsertlevelto1", "5");
        openAddScreen();
    }

    private RecyclerView list() {
        return (RecyclerView) mMain.findViewById(R.id.filter_hobbies_add_recycler_view);
    }

    /** The first text of each row; a hobby that is already in the filter is marked with "-". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            View box = row.findViewById(R.id.item_hobby_add_checkbox);
            // Category and import rows have no checkbox and get no mark; a disabled checkbox marks
            // a hobby already in the filter, e.g. "-Tennis".
            rows.add((box != null && !box.isEnabled() ? "-" : "") + AppHost.texts(row).get(0));
        }
        return rows;
    }

    private void tap(String text) throws Exception {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (AppHost.texts(row).get(0).equals(text)) {
                // In the footer row the click goes to its submit view; other rows are clicked
                // whole.
                View footer = row.findViewById(R.id.item_hobby_footer_submit_hobby);
                (footer != null ? footer : row).performClick();
                // A tap may load a new level or list, so the helper waits for the screen and gives
                // the rows 50 ms to bind before the next lookup.
                until(mHost, () -> loaded(mMain, R.id.filter_hobbies_add_layout_root));
                mHost.pass(50);
                return;
            }
        }
        // The message lists the rows that were bound, to show what was on screen.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private void addTicked() throws Exception {
        mMain.findViewById(R.id.filter_hobbies_add_button).performClick();
        // The add screen closes once the ticked hobbies are stored.
        until(mHost, () -> mMain.findViewById(R.id.filter_hobbies_add_layout_root) == null);
    }

    @Test
    public void hobbyFromTheCategoryTreeIsAdded() throws Exception {
        openAdd("add-tree@example.com");
        assertEquals(Arrays.asList("Import my own hobbies", "Sports", "Outdoors", "Music", "Arts and crafts", "Games", "Food and drink"), rows());

        tap("Import my own hobbies");
        // Import without profile hobbies only shows a toast and leaves the tree as it was.
        assertEquals("You have no hobbies in your profile to import", ShadowToast.getTextOfLatestToast());
        tap("Sports");
        assertEquals(Arrays.asList("Import my own hobbies", "Ball sports", "Water sports", "Winter sports", "Fitness"), rows());
        tap("Ball sports");
        assertEquals("Ball sports", ((TextView) mMain.findViewById(R.id.filter_hobbies_add_header)).getText().toString());
        // Tennis, seeded in the filter, is listed with a disabled box.
        assertEquals(Arrays.asList("Football", "Basketball", "-Tennis", "Volleyball", "Table tennis"), rows().subList(0, 5));
        // back goes up a level
        mMain.onBackPressed();
        mHost.pass(100);
        assertEquals(Arrays.asList("Import my own hobbies", "Ball sports", "Water sports", "Winter sports", "Fitness"), rows());
        tap("Ball sports");

        tap("Football");
        addTicked();

        assertEquals("Football added", ShadowToast.getTextOfLatestToast());
        assertNull(mMain.findViewById(R.id.filter_hobbies_add_recycler_view));
        // A hobby added from the tree is stored with levels 1 to 6, next to the seeded Tennis
        // 3..5.
        assertEquals(Arrays.asList("Tennis 3..5", "Football 1..6"), storedHobbies());
        // a catalog hobby comes without levels: its row shows the lowest level
        assertEquals("1..1", levels(mMain, "Football"));
    }

    @Test
    public void searchedHobbiesAreAdded() throws Exception {
        openAdd("add-search@example.com");
        mMain.findViewById(R.id.filter_hobbies_add_search).performClick();
        ((EditText) mMain.findViewById(R.id.filter_hobbies_add_search_et)).setText("BALL");
        // Waits for the four result rows, since the results arrive after the text is typed.
        until(mHost, () -> rows().size() == 4);
        assertEquals(Arrays.asList("Football", "Basketball", "Volleyball", SUGGEST), rows());

        tap("Basketball");
        tap("Volleyball");
        addTicked();

        // Two hobbies give a counted toast, where one hobby gives a toast with its name.
        assertEquals("2 hobbies added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tennis 3..5", "Basketball 1..6", "Volleyball 1..6"), storedHobbies());
    }

    @Test
    public void ownProfileHobbiesAreImported() throws Exception {
        AppHost.register("add-own@example.com", "secret1", "Addown", "Female", 48.2, 16.37);
        // Logs in over HTTP without a token to get the new user's session, then sets two hobbies
        // with levels in the user's profile, not in the filter.
        String token = (String) postAs(null, "user/login/local", "email", "add-own@example.com", "password", "secret1").get("SessionToken");
        postAs(token, "user/club/update", "numberhobbiesinsert", "2", "hobbyinsertkey1", "22", "hobbyinsertlevel1", "4",
                "hobbyinsertkey2", "14", "hobbyinsertlevel2", "2");
        mHost = new AppHost();
        // Logs in through the UI directly, since loginToContacts would register the email again.
        mMain = mHost.login("add-own@example.com", "secret1");
        mMain.findViewById(R.id.button_search).performClick();
        mHost.pass(200);
        openAddScreen();

        tap("Import my own hobbies");
        // Import shows the own interests view, listing the profile hobbies and the suggestion
        // footer.
        assertTrue(mMain.findViewById(R.id.filter_hobbies_own_interests).isShown());
        assertEquals(Arrays.asList("Piano", "Yoga", SUGGEST), rows());
        tap("Piano");
        addTicked();

        assertEquals("Piano added", ShadowToast.getTextOfLatestToast());
        // The imported hobby keeps its profile level as the lower bound and 6 as the upper, giving
        // Piano 4..6; it is the only hobby because this user's filter had none seeded.
        assertEquals(Arrays.asList("Piano 4..6"), storedHobbies());
    }

    @Test
    public void missingHobbyIsSuggested() throws Exception {
        openAdd("add-suggest@example.com");
        tap("Music");
        tap(SUGGEST);
        // The suggestion dialog is the latest dialog shown; its positive button sends the name
        // typed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.suggest_hobby_edittext)).setText("Juggling");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The thank-you toast comes only after the suggestion is sent, so the test waits for it.
        until(mHost, () -> "Thank you for your suggestion".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineCategoriesAreRetriedFromTheSnackbar() throws Exception {
        mHost = new AppHost();
        mMain = loginToContacts(mHost, "add-offline@example.com", "Female");
        openFilter(mHost, mMain);
        openHobbyFilter(mHost, mMain);
        mMain.findViewById(R.id.filter_hobbies_specific).performClick();
        // The network is cut only after the hobby filter has loaded, so the category load of the
        // add screen is the one that fails.
        setOnline(false);
        mMain.findViewById(R.id.filter_hobbies_add).performClick();
        mHost.pass(300);
        TextView retry = (TextView) mMain.findViewById(R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());

        setOnline(true);
        retry.performClick();
        // After Retry the top level loads with the import row and six categories, seven rows in
        // all.
        until(mHost, () -> rows().size() == 7);
    }
}
