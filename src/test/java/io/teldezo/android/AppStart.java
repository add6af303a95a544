package io.teldezo.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import io.teldezo.android.fragments.profile.ProfileFragmentTest;

/**
 * Starts the app as its host does (mvn -B test -Dtest=AppStart): the application, then the launcher
 * activity, through the start flow; prints what the top screen shows and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ProfileFragmentTest.DeviceVisualizer.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Activity top = host.settle(Long.getLong("teldezo.start.millis", 5000L));
        System.out.println("Screen: " + top.getClass().getSimpleName());
        for (String text : AppHost.texts(top.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        AppHost.screenshot(top, new File("target/screen.png"));
    }
}
