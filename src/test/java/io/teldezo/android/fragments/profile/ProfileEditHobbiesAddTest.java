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
        host.settle(300);
        return AppHost.fragmentView(main, "ProfileEditHobbiesAddFragment");
    }

    /** The texts of the picker's rows, with "+" in front of a ticked hobby. */
    public static List<String> rows(View picker) {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.profile_edit_add_categories_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(R.id.item_hobby_add_checkbox);
            rows.add((box != null && ((CheckBox) box).isChecked() ? "+" : "") + AppHost.texts(list.getChildAt(i)).get(0));
        }
        return rows;
    }

    /** Taps the picker's row that shows this text. */
    public static void tap(AppHost host, View picker, String text) throws Exception {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.profile_edit_add_categories_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                host.settle(200);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static SearchView search(View picker) {
        return (SearchView) ((Toolbar) picker.findViewById(R.id.profile_edit_choose_category_toolbar)).getMenu().findItem(R.id.search_hobby).getActionView();
    }

    @Test
    public void hobbiesPickedInASubCategoryAreAdded() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("hobbies.add@example.com", "secret1", "Edda", "Female", 48.2, 16.37);
        FragmentActivity main = (FragmentActivity) host.login("hobbies.add@example.com", "secret1");
        ProfileEditHobbiesTest.giveHobbies(3, 4, 4, "");

        View picker = openPicker(host, main);
        assertEquals(Arrays.asList("Sports", "Outdoors", "Music", "Arts and crafts", "Games", "Food and drink"), rows(picker));
        tap(host, picker, "Sports");
        assertEquals(Arrays.asList("Ball sports", "Water sports", "Winter sports", "Fitness"), rows(picker));
        tap(host, picker, "Ball sports");
        assertEquals(Arrays.asList("Football", "Basketball", "Tennis", "Volleyball", "Table tennis"), rows(picker));
        tap(host, picker, "Football");
        tap(host, picker, "Tennis");
        tap(host, picker, "Basketball");
        assertEquals(Arrays.asList("+Football", "+Basketball", "Tennis"), rows(picker).subList(0, 3));
        picker.findViewById(R.id.profile_edit_add_hobbys_button).performClick();
        host.settle(500);

        assertEquals("2 hobbies added", ShadowToast.getTextOfLatestToast());
        View editor = AppHost.fragmentView(main, "ProfileEditHobbiesFragment");
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.profile_edit_hobbies_recycler_view)).getAdapter().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("Tennis", "Football", "Basketball")), ProfileEditHobbiesTest.serverHobbies().keySet());
    }

    @Test
    public void searchFindsHobbiesOfEveryCategory() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("hobbies.search@example.com", "secret1", "Fay", "Female", 48.2, 16.37);
        FragmentActivity main = (FragmentActivity) host.login("hobbies.search@example.com", "secret1");

        View picker = openPicker(host, main);
        search(picker).setIconified(false);
        search(picker).setQuery("ball", false);
        host.settle(100);
        assertEquals(Arrays.asList("Football", "Basketball", "Volleyball", "Missing a hobby? Suggest it"), rows(picker));
        tap(host, picker, "Volleyball");
        picker.findViewById(R.id.profile_edit_add_hobbys_button).performClick();
        host.settle(500);

        assertEquals("Volleyball added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Volleyball"), new ArrayList<>(ProfileEditHobbiesTest.serverHobbies().keySet()));
    }

    @Test
    public void aMissingHobbyIsSuggested() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("hobbies.suggest@example.com", "secret1", "Gil", "Male", 48.2, 16.37);
        FragmentActivity main = (FragmentActivity) host.login("hobbies.suggest@example.com", "secret1");

        View picker = openPicker(host, main);
        tap(host, picker, "Outdoors");
        picker.findViewById(R.id.item_hobby_footer_submit_hobby).performClick();
        host.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.suggest_hobby_edittext)).setText("Kite flying");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);

        assertEquals("Thank you for your suggestion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheSearchReturnsToTheHobbiesOfATopLevelCategory() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("hobbies.close@example.com", "secret1", "Hal", "Male", 48.2, 16.37);
        FragmentActivity main = (FragmentActivity) host.login("hobbies.close@example.com", "secret1");

        View picker = openPicker(host, main);
        tap(host, picker, "Outdoors");
        search(picker).setIconified(false);
        search(picker).setIconified(true);
        host.settle(100);

        assertEquals(Arrays.asList("Hiking", "Climbing", "Camping", "Fishing", "Missing a hobby? Suggest it"), rows(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.profile_edit_add_hobbys_button).getVisibility());
    }
}
