/*
 * Checks in the hobby picker that a ticked hobby keeps its tick while the search text changes and
 * the rows are rebuilt. Football is ticked under "ball", drops out of view under "tennis" and
 * shows up again still ticked under "ball". Adding then sends exactly that one hobby to the
 * server.
 */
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
import io.teldezo.android.fragments.profile.ProfileEditHobbiesAddTest;
import io.teldezo.android.fragments.profile.ProfileEditHobbiesTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HobbyAddAdapterTest {

    @Test
    public void ticksStayWithTheirHobbyWhileTheSearchChanges() throws Exception {
        AppHost host = new AppHost();
        FragmentActivity main = ProfileEditHobbiesTest.start(host, "hobbypicks.ticks@example.com", "Ola", "Female");

        View picker = ProfileEditHobbiesAddTest.openPicker(host, main);
        ProfileEditHobbiesAddTest.search(picker).setIconified(false);
        ProfileEditHobbiesAddTest.type(host, picker, "ball");
        ProfileEditHobbiesAddTest.tap(host, picker, "Football");
        ProfileEditHobbiesAddTest.type(host, picker, "tennis");
        // Under "tennis" no row carries a tick, and the suggestion row stays last.
        assertEquals(Arrays.asList("Tennis", "Table tennis", "Missing a hobby? Suggest it"), ProfileEditHobbiesAddTest.rows(picker));
        ProfileEditHobbiesAddTest.type(host, picker, "ball");
        // The "+" prefix returned by rows marks Football as ticked; Basketball and Volleyball,
        // shown beside it, stay unticked.
        assertEquals(Arrays.asList("+Football", "Basketball", "Volleyball", "Missing a hobby? Suggest it"), ProfileEditHobbiesAddTest.rows(picker));
        ProfileEditHobbiesAddTest.add(host, main, picker);

        // The server ends up with Football alone, so the tick was neither lost nor copied onto
        // another row.
        assertEquals(Arrays.asList("Football"), new ArrayList<>(ProfileEditHobbiesTest.serverHobbies().keySet()));
    }
}
