package io.teldezo.android.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartActivityTest {

    @Test
    public void freshInstallOpensLogin() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.settleUntil(LoginActivity.class, 5000) instanceof LoginActivity);
    }

    @Test
    public void storedSessionIsRestarted() throws Exception {
        AppHost.register("ann@example.com", "secret1", "Ann", "Female", 48.2, 16.37);
        assertTrue(new AppHost().login("ann@example.com", "secret1") instanceof MainActivity);

        AppHost restart = new AppHost();
        restart.launch();
        assertTrue(restart.settleUntil(MainActivity.class, 5000) instanceof MainActivity);
    }
}
