package io.teldezo.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesAddTest;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HobbyAddAdapterTest {

    @Test
    public void ticksStayWithTheirHobbyWhileTheSearchChanges() throws Exception {
        AppHost host = new AppHost();
        AppHost.register("hobbypicks.ticks@example.com", "secret1", "Ola", "Female", 48.2, 16.37);
        FragmentActivity main = (FragmentActivity) host.login("hobbypicks.ticks@example.com", "secret1");

        View picker = ProfileEditHobbiesAddTest.openPicker(host, main);
        ProfileEditHobbiesAddTest.search(picker).setIconified(false);
        ProfileEditHobbiesAddTest.search(picker).setQuery("ball", false);
        host.settle(100);
        ProfileEditHobbiesAddTest.tap(host, picker, "Football");
        ProfileEditHobbiesAddTest.search(picker).setQuery("tennis", false);
        host.settle(100);
        assertEquals(Arrays.asList("Tennis", "Table tennis", "Missing a hobby? Suggest it"), ProfileEditHobbiesAddTest.rows(picker));
        ProfileEditHobbiesAddTest.search(picker).setQuery("ball", false);
        host.settle(100);
        assertEquals(Arrays.asList("+Football", "Basketball", "Volleyball", "Missing a hobby? Suggest it"), ProfileEditHobbiesAddTest.rows(picker));
        picker.findViewById(R.id.profile_edit_add_hobbys_button).performClick();
        host.settle(500);

        assertEquals(Arrays.asList("Football"), new ArrayList<>(ProfileEditHobbiesTest.serverHobbies().keySet()));
    }
}
