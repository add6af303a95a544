/*
 * Tests of the about-me editor that opens from the profile. Each test signs up and logs in through
 * ProfileEditHobbiesTest.start and opens the editor with openAboutMe, which waits for its data to
 * load. It changes the description or the radio answers and leaves with back, which must save and
 * close the editor. It then checks either the profile's texts or the record the server returns
 * from user/club/get.
 */
package io.teldezo.android.fragments.profile;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileEditAboutMeTest {

    /**
     * Clicks the profile's edit button and waits up to 5000 ms until the fragment tagged
     * ProfileEditAboutMeFragment exists and its progress bar is GONE. Only then are the loaded
     * values in its fields, ready to be read or overwritten.
     */
    private static View openAboutMe(AppHost host, FragmentActivity main) throws Exception {
        main.findViewById(R.id.profile_aboutme_edit).performClick();
        host.settleUntil(() -> AppHost.fragmentView(main, "ProfileEditAboutMeFragment") != null && AppHost.fragmentView(main,
                "ProfileEditAboutMeFragment").findViewById(R.id.fragment_profile_edit_about_me_progressbar).getVisibility() == View.GONE, 5000);
        return AppHost.fragmentView(main, "ProfileEditAboutMeFragment");
    }

    @Test
    public void aboutMeIsSavedOnBackAndShownOnTheProfile() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "aboutme.save@example.com", "Ada", "Female");

        View editor = openAboutMe(host, main);
        ((EditText) editor.findViewById(R.id.profile_edit_description)).setText("Out on the hills every weekend");
        editor.findViewById(R.id.radioReasonFriend).performClick();
        editor.findViewById(R.id.radioFitnessLevelGood).performClick();
        editor.findViewById(R.id.radioSmokingOccasionally).performClick();
        editor.findViewById(R.id.radioDrinkingSocially).performClick();
        ProfileEditHobbiesTest.back(host, main, "ProfileEditAboutMeFragment");
        // The profile shows the description in quotes once it has reloaded, so the wait looks for
        // the quoted text.
        host.settleUntil(() -> AppHost.texts(AppHost.fragmentView(main, "ProfileFragment")).contains("\"Out on the hills every weekend\""), 5000);

        assertNull(AppHost.fragmentView(main, "ProfileEditAboutMeFragment"));
        List<String> profile = AppHost.texts(AppHost.fragmentView(main, "ProfileFragment"));
        // The label texts of the chosen answers must all appear; profile.toString() as the failure
        // message lists every text found.
        assertTrue(profile.toString(), profile.containsAll(Arrays.asList("\"Out on the hills every weekend\"",
                "Friendship", "Good", "Occasionally", "Socially")));
    }

    @Test
    public void aClearedDescriptionIsClearedOnTheServer() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "aboutme.clear@example.com", "Bea", "Female");
        // The server gets "Old words" and zero for every answer before the editor opens, so the
        // editor has to load an existing description.
        AppHost.ask("user/club/update", "idclub", "1", "descriptionvalue", "Old words", "smokingvalue", "0",
                "drinkingvalue", "0", "fitnesslevelvalue", "0", "reasonvalue", "0");

        EditText description = (EditText) openAboutMe(host, main).findViewById(R.id.profile_edit_description);
        assertEquals("Old words", description.getText().toString());
        description.setText("");
        ProfileEditHobbiesTest.back(host, main, "ProfileEditAboutMeFragment");

        // An empty field must overwrite the stored text on the server, not leave "Old words" in
        // place.
        assertEquals("", AppHost.ask("user/club/get").get("Description"));
    }

    @Test
    public void eachAnswerIsSavedWithItsValue() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "aboutme.values@example.com", "Cora", "Female");
        // Each array lists its buttons in the order of the values the server stores, so an index
        // doubles as the expected value.
        int[] reason = {R.id.radioReasonNoAnswer, R.id.radioReasonSportPartner, R.id.radioReasonFriend, R.id.radioReasonRelationship, R.id.radioReasonChat};
        int[] fitness = {R.id.radioFitnessLevelNoAnswer, R.id.radioFitnessLevelExcellent, R.id.radioFitnessLevelGood,
                R.id.radioFitnessLevelAverage, R.id.radioFitnessLevelFair, R.id.radioFitnessLevelPoor};
        // Fitness is the exception: its buttons run from Excellent to Poor, which the server
        // stores as 5 down to 1, while no answer stays 0.
        int[] fitnessValue = {0, 5, 4, 3, 2, 1};
        int[] smoking = {R.id.radioSmokingNoAnwer, R.id.radioSmokingNo, R.id.radioSmokingOccasionally, R.id.radioSmokingOften};
        int[] drinking = {R.id.radioDrinkingNoAnswer, R.id.radioDrinkingNo, R.id.radioDrinkingSocially, R.id.radioDrinkingOften};

        // The answers run from 1 up and end with 0, so the last round checks that a given answer
        // can be reset to no answer. Reason caps at 4 and smoking and drinking at 3. For answer 5
        // the test clicks Chat (4), Poor (1), Often (3) and Often (3).
        for (int answer : new int[] {1, 2, 3, 4, 5, 0}) {
            View editor = openAboutMe(host, main);
            editor.findViewById(reason[Math.min(answer, 4)]).performClick();
            editor.findViewById(fitness[answer]).performClick();
            editor.findViewById(smoking[Math.min(answer, 3)]).performClick();
            editor.findViewById(drinking[Math.min(answer, 3)]).performClick();
            ProfileEditHobbiesTest.back(host, main, "ProfileEditAboutMeFragment");

            Map<String, Object> user = AppHost.ask("user/club/get");
            // The expected int is boxed to Integer, so the server's values must come back as
            // Integer for equals to hold.
            assertEquals("reason " + answer, Math.min(answer, 4), user.get("Reason"));
            assertEquals("fitness " + answer, fitnessValue[answer], user.get("FitnessLevel"));
            assertEquals("smoking " + answer, Math.min(answer, 3), user.get("Smoking"));
            assertEquals("drinking " + answer, Math.min(answer, 3), user.get("Drinking"));
        }
    }
}
