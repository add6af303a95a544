/*
 * Drives each criterion editor of the filter screen through the UI and checks three things: the
 * ticks the boxes show, the summary text and stored values after OK, and the contacts list or map
 * after leaving the filter. Each test logs a newly registered user into the contacts screen with
 * the helpers shared from the filter screen's tests and opens the filter. It then repeats
 * openEditor, box or pick, and save for each criterion. Saves are read back from the server with
 * storedFilter, which maps each box to 0 or 1. mHost and mMain are set by open or by the test
 * itself before any other helper runs.
 */
package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static io.teldezo.android.fragments.filter.FilterFragmentTest.loginToContacts;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.openFilter;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.storedFilter;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.text;
import static io.teldezo.android.fragments.filter.FilterFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The criterion editors: what they show, what they save, and the lists that follow the filter. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterDetailFragmentTest {

    /**
     * Box ids in screen order; box(n) takes n from 1 to 8 and maps it to BOXES[n - 1], so box(1)
     * is the first box, the "all" choice in every editor tested here.
     */
    private static final int[] BOXES = {R.id.filter_detail_value_1, R.id.filter_detail_value_2, R.id.filter_detail_value_3,
            R.id.filter_detail_value_4, R.id.filter_detail_value_5, R.id.filter_detail_value_6,
            R.id.filter_detail_value_7, R.id.filter_detail_value_8};

    private AppHost mHost;
    private Activity mMain;

    /**
     * Registers the email as a female user at the helper's default position, logs in and opens the
     * filter; the other helpers read the two fields set here.
     */
    private void open(String email) throws Exception {
        mHost = new AppHost();
        mMain = loginToContacts(mHost, email, "Female");
        openFilter(mHost, mMain);
    }

    /**
     * The editor counts as open once its OK button is shown; if it has not opened after 100 ms of
     * host time, the test fails here rather than in a later box lookup.
     */
    private void openEditor(int valueId) throws Exception {
        mMain.findViewById(valueId).performClick();
        mHost.pass(100);
        assertTrue(mMain.findViewById(R.id.filter_detail_save).isShown());
    }

    private CheckBox box(int n) {
        return (CheckBox) mMain.findViewById(BOXES[n - 1]);
    }

    /** The labels of the visible boxes, a ticked one marked with "+". */
    private List<String> boxes() {
        // Walks all eight boxes and skips hidden ones, so an editor with three choices yields
        // three labels; e.g. the gender editor after ticking Women gives ["All", "+Women", "Men"].
        List<String> list = new ArrayList<>();
        for (int n = 1; n <= 8; n++) {
            if (box(n).getVisibility() == View.VISIBLE) {
                list.add((box(n).isChecked() ? "+" : "") + box(n).getText());
            }
        }
        return list;
    }

    /** Taps the list row that shows the value (its position in the list given), as the user scrolls to it. */
    private void pick(int position, String value) throws Exception {
        RecyclerView list = (RecyclerView) mMain.findViewById(R.id.filter_detail_recyclerview);
        // The list binds only the rows near its visible window, so it is scrolled to the given
        // position and given 50 ms to lay out before the bound children are searched by text.
        list.scrollToPosition(position);
        mHost.pass(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.item_critieria_value_view);
            if (row.getText().toString().equals(value)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached when no bound row has the text, e.g. when the position given does not bring that
        // value on screen.
        throw new AssertionError("no row " + value);
    }

    /** Taps OK and waits until the filter screen has saved the filter. */
    private void save() throws Exception {
        mMain.findViewById(R.id.filter_detail_save).performClick();
        // The editor's OK button vanishing is not enough: the progress bar must also be gone,
        // meaning the filter screen has finished storing the filter, so a following storedFilter
        // reads the new values.
        until(mHost, () -> mMain.findViewById(R.id.filter_detail_save) == null
                && mMain.findViewById(R.id.fragment_filter_progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void genderIsSavedAndTheContactsFollowIt() throws Exception {
        // far from everyone else, so that the list shows these two only
        AppHost.register("detail-ulf@example.com", "secret1", "Ulfdetail", "Male", -41.3, 174.8);
        AppHost.register("detail-vera@example.com", "secret1", "Veradetail", "Female", -41.3, 174.8);
        mHost = new AppHost();
        mMain = loginToContacts(mHost, "detail-gender@example.com", "Female", -41.3, 174.8);
        // Waits until the male user is listed under the default filter, so his later absence comes
        // from the gender filter and not from a slow first load.
        until(mHost, () -> contacts().contains("Ulfdetail"));
        openFilter(mHost, mMain);

        openEditor(R.id.filter_gender_value);
        // The editor opens with only the "all" box ticked, and ticking Women unticks All.
        assertEquals(Arrays.asList("+All", "Women", "Men"), boxes());
        box(2).performClick();
        assertEquals(Arrays.asList("All", "+Women", "Men"), boxes());
        save();

        assertEquals("Women", text(mMain, R.id.filter_gender_value));
        Map<String, Object> filter = storedFilter();
        // Picking Women alone stores GenderAll 0, GenderFemale 1 and GenderMale 0.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(filter.get("GenderAll"), filter.get("GenderFemale"), filter.get("GenderMale")));

        // Back returns to the contacts screen, which reloads under the stored filter, so only the
        // female user remains.
        mMain.onBackPressed();
        until(mHost, () -> !contacts().contains("Ulfdetail"));
        assertTrue(contacts(), contacts().contains("Veradetail"));
    }

    /**
     * Joins the texts of the contacts list into one string, so contains finds a display name
     * anywhere in it.
     */
    private String contacts() {
        return AppHost.texts(mMain.findViewById(R.id.fragment_contacts_listview)).toString();
    }

    @Test
    public void theMapFollowsTheFilter() throws Exception {
        // far from everyone else, so that the map shows these two only
        AppHost.register("detail-map-ulf@example.com", "secret1", "Ulfmap", "Male", 64.1, -21.9);
        AppHost.register("detail-map-vera@example.com", "secret1", "Veramap", "Female", 64.1, -21.9);
        mHost = new AppHost();
        mMain = loginToContacts(mHost, "detail-map@example.com", "Female", 64.1, -21.9);
        // Under the default filter the map header counts both nearby users within 800 km.
        mMain.findViewById(R.id.button_maps).performClick();
        until(mHost, () -> "2 of 2 people within 800 km".equals(mapHeader()));

        // Opens the filter through the tune view rather than the menu, then waits for the age
        // value just as openFilter does.
        mMain.findViewById(R.id.action_tune).performClick();
        until(mHost, () -> mMain.findViewById(R.id.filter_age_to_value) != null && text(mMain, R.id.filter_age_to_value).length() > 0);
        openEditor(R.id.filter_gender_value);
        box(2).performClick();
        save();
        openEditor(R.id.filter_max_range_value);
        pick(9, "400");
        save();
        mMain.onBackPressed();

        // Women only and a 400 km range leave one person, and the header shows the new range.
        until(mHost, () -> "1 of 1 people within 400 km".equals(mapHeader()));
    }

    private String mapHeader() {
        // Returns null while the header is not in the layout, so until keeps polling instead of
        // text failing on a missing view.
        return mMain.findViewById(R.id.maps_overview_textview) == null ? null : text(mMain, R.id.maps_overview_textview);
    }

    @Test
    public void eachReasonHasItsOwnBox() throws Exception {
        open("detail-reason@example.com");

        // Reasons take several ticks; ticking the third and fifth boxes gives the summary
        // "Friendship, Chat".
        openEditor(R.id.filter_reason_value);
        assertEquals(Arrays.asList("+Anything", "Sport partner", "Friendship", "Relationship", "Chat"), boxes());
        box(3).performClick();
        box(5).performClick();
        save();
        assertEquals("Friendship, Chat", text(mMain, R.id.filter_reason_value));
        Map<String, Object> filter = storedFilter();
        // Only the two ticked reasons are stored as 1; All and the rest are 0.
        assertEquals(Arrays.asList(0, 0, 1, 0, 1), Arrays.asList(filter.get("ReasonAll"), filter.get("ReasonSportPartner"),
                filter.get("ReasonFriend"), filter.get("Relationship"), filter.get("ReasonChat")));

        openEditor(R.id.filter_reason_value);
        // Reopening shows the saved ticks, so a further tick adds to them instead of starting
        // over.
        assertEquals(Arrays.asList("Anything", "Sport partner", "+Friendship", "Relationship", "+Chat"), boxes());
        box(4).performClick();
        save();
        assertEquals("Friendship, Relationship, Chat", text(mMain, R.id.filter_reason_value));
        assertEquals(1, storedFilter().get("Relationship"));
    }

    @Test
    public void everyOtherCriterionIsSavedAsPicked() throws Exception {
        open("detail-criteria@example.com");

        // ages: a minimum above the maximum pulls the maximum up, and the other way round
        openEditor(R.id.filter_age_to_value);
        // The age rows are taken to start at 18, so age a sits at position a - 18: 40 at position
        // 22 and 45 at 27.
        pick(40 - 18, "40");
        save();
        openEditor(R.id.filter_age_from_value);
        pick(45 - 18, "45");
        save();
        // Setting the minimum to 45, above the maximum of 40, pulls the maximum up to 45.
        assertEquals(Arrays.asList("45", "45"), Arrays.asList(text(mMain, R.id.filter_age_from_value), text(mMain, R.id.filter_age_to_value)));
        openEditor(R.id.filter_age_to_value);
        // Lowering the maximum to 30, below the minimum of 45, pulls the minimum down, so both end
        // at 30.
        pick(30 - 18, "30");
        save();
        openEditor(R.id.filter_max_range_value);
        pick(3, "25");
        save();

        // ticking every specific box collapses to "all"; unticking the only one ticks "all" again
        openEditor(R.id.filter_drinking_value);
        box(2).performClick();
        box(3).performClick();
        box(4).performClick();
        // Ticking No, Socially and Often ticks every specific box, which collapses back to
        // Anything alone; the next tick of Socially then leaves Socially as the only choice.
        assertEquals(Arrays.asList("+Anything", "No", "Socially", "Often"), boxes());
        box(3).performClick();
        save();
        openEditor(R.id.filter_smoking_value);
        // Ticking and unticking No leaves no specific box, so Anything is ticked again; the later
        // tick of Often stands alone.
        box(2).performClick();
        box(2).performClick();
        assertEquals(Arrays.asList("+Anything", "No", "Occasionally", "Often"), boxes());
        box(4).performClick();
        save();
        openEditor(R.id.filter_fitness_level_value);
        assertEquals(Arrays.asList("+Anything", "Excellent", "Good", "Average", "Fair", "Poor"), boxes());
        box(2).performClick();
        // Excellent and Poor ticked together are summarised as "Excellent, Poor".
        box(6).performClick();
        save();
        openEditor(R.id.filter_photo_value);
        // The third photo box is shown as "Without photos" and stored as PhotoNo.
        box(3).performClick();
        save();

        assertEquals(Arrays.asList("30", "30", "25 km", "Socially", "Often", "Excellent, Poor", "Without photos"),
                Arrays.asList(text(mMain, R.id.filter_age_from_value), text(mMain, R.id.filter_age_to_value),
                        text(mMain, R.id.filter_max_range_value), text(mMain, R.id.filter_drinking_value), text(mMain, R.id.filter_smoking_value),
                        text(mMain, R.id.filter_fitness_level_value), text(mMain, R.id.filter_photo_value)));
        Map<String, Object> f = storedFilter();
        // Ages and range are stored as the numbers 30, 30 and 25, not as the texts shown.
        assertEquals(Arrays.asList(30, 30, 25), Arrays.asList(f.get("AgeFrom"), f.get("AgeTo"), f.get("MaxRange")));
        assertEquals(Arrays.asList(0, 0, 1, 0), Arrays.asList(f.get("DrinkingAll"), f.get("DrinkingNo"), f.get("DrinkingSocially"), f.get("DrinkingOften")));
        assertEquals(Arrays.asList(0, 0, 0, 1), Arrays.asList(f.get("SmokingAll"), f.get("SmokingNo"), f.get("SmokingOccasionally"), f.get("SmokingOften")));
        assertEquals(Arrays.asList(0, 1, 0, 0, 0, 1), Arrays.asList(f.get("FitnessLevelAll"), f.get("FitnessLevelExcellent"),
                f.get("FitnessLevelGood"), f.get("FitnessLevelAverage"), f.get("FitnessLevelFair"), f.get("FitnessLevelPoor")));
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(f.get("PhotoAll"), f.get("PhotoYes"), f.get("PhotoNo")));
    }
}
