/*
 * Logs a newly registered user in after newProcess and checks that the tutorial opens over the
 * user's own profile. It also checks that the arrows wrap between the first and last of five pages
 * and that dragging zooms pages out. Finally, the button on the last page must close the tutorial
 * and return to the same main activity.
 */
package io.teldezo.android.activities;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.fragments.profile.ProfileFragment;

import static io.teldezo.android.activities.MainActivityTest.newProcess;
import static io.teldezo.android.activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TutorialActivityTest {

    @Test
    public void firstLaunchShowsTheTutorialOverTheOwnProfileUntilItsLastPageClosesIt() throws Exception {
        AppHost host = new AppHost();
        newProcess();
        AppHost.register("tutorial@example.com", "secret1", "Mia", "Female", 48.2, 16.37);
        host.launch();
        MainActivity main = (MainActivity) host.login("tutorial@example.com", "secret1");
        TutorialActivity tutorial = (TutorialActivity) host.settleUntil(TutorialActivity.class, 2000);
        assertTrue(((ProfileFragment) shown(main, R.id.main_container)).isOwnProfile());

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // From page 0 the left arrow wraps to the last page, 4, and the right arrow then wraps
        // back to 0.
        tutorial.findViewById(R.id.arrow_left_tutorial).performClick();
        assertEquals(4, pager.getCurrentItem());
        tutorial.findViewById(R.id.arrow_right_tutorial).performClick();
        assertEquals(0, pager.getCurrentItem());
        tutorial.findViewById(R.id.arrow_right_tutorial).performClick();
        assertEquals(1, pager.getCurrentItem());

        // while a page is dragged aside, the pages zoom out
        pager.beginFakeDrag();
        // Dragging left by half the pager width leaves two pages partly on screen; any child
        // scaled below 1 counts as zoomed out. The scale is read before endFakeDrag, while the
        // drag is still in progress.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        boolean zoomedOut = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            zoomedOut |= pager.getChildAt(i).getScaleX() < 1f;
        }
        pager.endFakeDrag();
        assertTrue(zoomedOut);

        // Two left taps from page 1 go to 0 and then wrap to 4, the last page, which holds the
        // button that ends the tutorial.
        tutorial.findViewById(R.id.arrow_left_tutorial).performClick();
        tutorial.findViewById(R.id.arrow_left_tutorial).performClick();
        host.settle(100);
        assertEquals(4, pager.getCurrentItem());
        tutorial.findViewById(R.id.trips_tutorial_useAppButton).performClick();
        assertTrue(tutorial.isFinishing());
        // settle is expected to return the activity now in front, and it must be the same main
        // activity that logged in.
        assertTrue(host.settle(100) == main);
    }
}
