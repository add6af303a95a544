package io.teldezo.android.fragments.filter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterExploreTest {

    @Test
    public void explore() throws Exception {
        AppHost.register("fx@example.com", "secret1", "Fx", "Female", 48.2, 16.37);
        AppHost host = new AppHost();
        Activity main = host.login("fx@example.com", "secret1");
        host.settle(1000);
        System.out.println("TOP " + main + " " + AppHost.texts(main.getWindow().getDecorView()));
        main.findViewById(R.id.button_search).performClick();
        host.settle(1500);
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        System.out.println("MENU " + shadowOf(main).clickMenuItem(R.id.action_tune));
        host.settle(1500);
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        System.out.println("TEXTS " + AppHost.texts(main.getWindow().getDecorView()));
        main.findViewById(R.id.filter_reason_value).performClick();
        host.settle(1000);
        System.out.println("TEXTS " + AppHost.texts(main.getWindow().getDecorView()));
    }
}
