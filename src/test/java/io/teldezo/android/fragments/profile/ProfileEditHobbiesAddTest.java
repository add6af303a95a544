/*
 * Tests of the hobby picker that opens from the hobbies editor's add button. The picker first
 * lists top-level categories, and a tap on a row moves into it or ticks a hobby. Its search shows
 * matches from every category followed by a suggestion row. The helpers open the picker, read the
 * rows that are laid out, tap rows by text, type searches and press add. Each waits on the
 * picker's progress bar or on the fragment leaving before the next assertion, and the results are
 * checked against the toast and against ProfileEditHobbiesTest.serverHobbies.
 */
package io.teldezo.android.fragments.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditHobbiesAddTest {

    /** Opens the hobbies editor and taps its add button; returns the picker's view. */
    public static View openPicker(AppHost host, FragmentActivity main) throws Exception {
        ProfileEditHobbiesTest.openHobbies(host, main).findViewById(R.id.fragment_profile_edit_hobbies_floatingactionbutton).performClick();
        // Waits until the picker fragment exists and shows at least one row, so the category list
        // has loaded.
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditHobbiesAddFragment") != null && !rows(AppHost.fragmentView(main,
                "ProfileEditHobbiesAddFragment")).isEmpty(), 5000);
        return AppHost.fragmentView(main, "ProfileEditHobbiesAddFragment");
    }

    /** The texts of the picker's rows, with "+" in front of a ticked hobby. */
    public static List<String> rows(View picker) {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.profile_edit_add_categories_recycler_view);
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, so rows scrolled out of view
        // are missing. Each row gives its first text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(R.id.item_hobby_add_checkbox);
            // Category rows have no checkbox and get no prefix; a hobby row gets "+" only when its
            // box is ticked.
            rows.add((box != null && ((CheckBox) box).isChecked() ? "+" : "") + AppHost.texts(list.getChildAt(i)).get(0));
        }
        return rows;
    }

    /** Taps the picker's row that shows this text. */
    public static void tap(AppHost host, View picker, String text) throws Exception {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.profile_edit_add_categories_recycler_view);
        // The first laid-out row whose texts include the text is clicked. If none matches, an
        // AssertionError is thrown instead of returning.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                // A click may load a sub-category, so the helper waits for the progress bar to
                // hide and then lets the list settle.
                host.settleUntil(() -> ProfileEditHobbiesTest.loaded(picker, R.id.fragment_profile_edit_add_categories_progressbar), 5000);
                host.settle(100);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static SearchView search(View picker) {
        // The search field is the action view of the toolbar's search_hobby item, not a view in
        // the layout.
        return (SearchView) ((Toolbar) picker.findViewById(R.id.profile_edit_choose_category_toolbar)).getMenu().findItem(R.id.search_hobby).getActionView();
    }

    /** Types a search as the user does, and waits until the rows show what it finds among all hobbies. */
    public static void type(AppHost host, View picker, String query) throws Exception {
        // false only sets the text; the search runs from the text change, as when typing.
        search(picker).setQuery(query, false);
        host.settleUntil(() -> {
            // While a single row shows, the query is set again to trigger the search once more.
            // The wait ends when there is more than one row and the first row, lower-cased,
            // contains the query. The query itself is not lower-cased, so callers pass it in lower
            // case: "Football" matches "ball".
            if (rows(picker).size() == 1) {
                search(picker).setQuery(query, false);
            }
            return rows(picker).size() > 1 && rows(picker).get(0).toLowerCase().contains(query);
        }, 5000);
    }

    /** Taps the add button and waits until the picker has added and closed. */
    public static void add(AppHost host, FragmentActivity main, View picker) throws Exception {
        picker.findViewById(R.id.profile_edit_add_hobbys_button).performClick();
        // The picker closing is the sign that the add has finished.
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditHobbiesAddFragment") == null, 5000);
    }

    @Test
    public void hobbiesPickedInASubCategoryAreAdded() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbies.add@example.com", "Edda", "Female");
        // The user already owns one hobby: id 3, level 4, frequency 4, no description. The later
        // server check shows it as Tennis.
        ProfileEditHobbiesTest.giveHobbies(3, 4, 4, "");

        View picker = openPicker(host, main);
        assertEquals(Arrays.asList("Sports", "Outdoors", "Music", "Arts and crafts", "Games", "Food and drink"), rows(picker));
        // Each tap goes one level down: a top-level category, then a sub-category, then its
        // hobbies.
        tap(host, picker, "Sports");
        assertEquals(Arrays.asList("Ball sports", "Water sports", "Winter sports", "Fitness"), rows(picker));
        tap(host, picker, "Ball sports");
        assertEquals(Arrays.asList("Football", "Basketball", "Tennis", "Volleyball", "Table tennis"), rows(picker));
        tap(host, picker, "Football");
        tap(host, picker, "Tennis");
        tap(host, picker, "Basketball");
        // Tennis is already owned, so tapping it does not tick it. Only two hobbies are ticked,
        // which is why the toast says two.
        assertEquals(Arrays.asList("+Football", "+Basketball", "Tennis"), rows(picker).subList(0, 3));
        add(host, main, picker);

        assertEquals("2 hobbies added", ShadowToast.getTextOfLatestToast());
        View editor = AppHost.fragmentView(main, "ProfileEditHobbiesFragment");
        // The editor now lists the owned hobby and the two added ones.
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.profile_edit_hobbies_recycler_view)).getAdapter().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("Tennis", "Football", "Basketball")), ProfileEditHobbiesTest.serverHobbies().keySet());
    }

    @Test
    public void searchFindsHobbiesOfEveryCategory() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbies.search@example.com", "Fay", "Female");

        View picker = openPicker(host, main);
        // The search view has to be expanded before a query can be typed.
        search(picker).setIconified(false);
        type(host, picker, "ball");
        // The results come from several categories, with the suggestion row last.
        assertEquals(Arrays.asList("Football", "Basketball", "Volleyball", "Missing a hobby? Suggest it"), rows(picker));
        tap(host, picker, "Volleyball");
        add(host, main, picker);

        assertEquals("Volleyball added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Volleyball"), new ArrayList<>(ProfileEditHobbiesTest.serverHobbies().keySet()));
    }

    @Test
    public void aMissingHobbyIsSuggested() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbies.suggest@example.com", "Gil", "Male");

        View picker = openPicker(host, main);
        tap(host, picker, "Outdoors");
        // The footer row of the Outdoors list opens the suggestion dialog.
        picker.findViewById(R.id.item_hobby_footer_submit_hobby).performClick();
        host.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.suggest_hobby_edittext)).setText("Kite flying");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The suggestion is sent asynchronously, so the wait ends on the first toast.
        host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);

        assertEquals("Thank you for your suggestion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheSearchReturnsToTheHobbiesOfATopLevelCategory() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbies.close@example.com", "Hal", "Male");

        View picker = openPicker(host, main);
        tap(host, picker, "Outdoors");
        search(picker).setIconified(false);
        // Closing the search must bring back the Outdoors hobbies that showed before it was
        // opened, not the top-level list.
        search(picker).setIconified(true);
        host.settle(100);

        assertEquals(Arrays.asList("Hiking", "Climbing", "Camping", "Fishing", "Missing a hobby? Suggest it"), rows(picker));
        // The add button, which is hidden while searching, must be visible again.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.profile_edit_add_hobbys_button).getVisibility());
    }
}
