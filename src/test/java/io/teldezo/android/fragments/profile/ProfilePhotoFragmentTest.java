/*
 * Robolectric tests that drive the own profile's full-screen photo viewer through its UI and then
 * check the result in the user record the server stores. Each test starts a fresh AppHost and logs
 * in an account, using the helpers shared from ProfileFragmentTest. withSecondPhoto runs before
 * login, and openViewer runs after it. Checks read the latest toast, look up the fragment tagged
 * "ProfilePhotoFragment" and read the stored user's "Photos" list.
 */
package io.teldezo.android.fragments.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;

import static io.teldezo.android.fragments.profile.ProfileFragmentTest.account;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.jpeg;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.login;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.profile;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.session;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.upload;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen photo viewer of the own profile: browsing, saving a photo's description and main
 * flag, deleting a photo.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfilePhotoFragmentTest {

    @Test
    public void browsedPhotoGetsADescriptionAndBecomesTheMainPhoto() throws Exception {
        AppHost host = new AppHost();
        // The second photo is uploaded before login, so the profile loaded at login already holds
        // two photos: the account's own photo and "In the park".
        String al = withSecondPhoto(account("Al", true));
        MainActivity main = login(host, al);

        // Position 1 is the uploaded photo, so the title shows it one-based as "2/2", with its
        // description and an unchecked main flag (it was sent with ismainphoto 0).
        View view = openViewer(host, main, 1).getView();
        assertEquals(main.getString(R.string.profile_photo_title) + " 2/2", ((Toolbar) view.findViewById(R.id.profile_photo_toolbar)).getTitle().toString());
        assertEquals("In the park", ((TextView) view.findViewById(R.id.item_photo_fullscreen_description_edit_textview)).getText().toString());
        assertFalse(((CheckBox) view.findViewById(R.id.item_photo_ismain_checkbox)).isChecked());

        // The edit menu item comes first; the new text goes into the edittext field, not the
        // textview read above.
        shadowOf(main).clickMenuItem(R.id.action_photo_fragment_edit_photo);
        ((TextView) view.findViewById(R.id.item_photo_fullscreen_description_edittext)).setText("By the sea");
        view.findViewById(R.id.item_photo_ismain_checkbox).performClick();
        // Saving sends the description and the main flag together; settle gives that request time
        // to finish before the checks.
        shadowOf(main).clickMenuItem(R.id.action_photo_fragment_save);
        host.settle(1000);

        assertEquals(main.getString(R.string.profile_photo_update_success), ShadowToast.getTextOfLatestToast());
        // After a successful save the viewer is gone, so the lookup by its tag yields null.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProfilePhotoFragment"));
        List<?> photos = (List<?>) user(session(al), 0).get("Photos");
        // The main flag moved: photo 0 now stores 0 and photo 1 stores 1, both as numbers.
        assertEquals(0, ((Number) ((Map<?, ?>) photos.get(0)).get("IsMainPhoto")).intValue());
        assertEquals(1, ((Number) ((Map<?, ?>) photos.get(1)).get("IsMainPhoto")).intValue());
        assertEquals("By the sea", ((Map<?, ?>) photos.get(1)).get("Description"));
    }

    @Test
    public void deletedPhotoLeavesTheProfile() throws Exception {
        AppHost host = new AppHost();
        String al = withSecondPhoto(account("Al", true));
        MainActivity main = login(host, al);

        View view = openViewer(host, main, 1).getView();
        shadowOf(main).clickMenuItem(R.id.action_photo_fragment_edit_photo);
        // Delete asks for confirmation; here the dialog's negative button carries out the delete,
        // as the success toast checked below shows.
        view.findViewById(R.id.item_photo_fullscreen_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(1500);

        assertEquals(main.getString(R.string.profile_photo_delete_success), ShadowToast.getTextOfLatestToast());
        List<?> photos = (List<?>) user(session(al), 0).get("Photos");
        // Only the account's first photo, "Al at the lake", is left, and the profile pager drops
        // to one page.
        assertEquals(1, photos.size());
        assertEquals("Al at the lake", ((Map<?, ?>) photos.get(0)).get("Description"));
        assertEquals(1, ((ViewPager) profile(main).getView().findViewById(R.id.profile_viewpager)).getAdapter().getCount());
    }

    @Test
    public void photoTappedWhileTheProfileCannotLoadClosesTheViewer() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = login(host, account("Al", true));
        // The tap on the profile image opens the viewer while the network is still up.
        profile(main).getView().findViewById(R.id.item_profile_imageview).performClick();
        host.settle(300);

        // the network drops while the photo is shown; back on the profile, it cannot reload
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and wifi are both marked disconnected, so neither connection type reports a
        // network.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // Back returns to the profile, which now tries to reload without a network.
        main.onBackPressed();
        host.settle(300);

        // Tapping the photo again must not leave the viewer open; the profile stays in front.
        profile(main).getView().findViewById(R.id.item_profile_imageview).performClick();
        host.settle(500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProfilePhotoFragment"));
        assertTrue(profile(main).isVisible());
    }

    /** Gives the user a second photo, with a description, which is not the main photo. */
    private static String withSecondPhoto(String email) throws Exception {
        // Multipart upload fields. ismainphoto "0" keeps the account's first photo as the main
        // one.
        upload(session(email), "photo/upload", "profilephoto", "park.jpg", jpeg(), "description", "In the park",
                "ismainphoto", "0", "idclub", "1", "filetype", "image/jpeg");
        return email;
    }

    /** Swipes the own profile's photos to the position and opens the viewer from the actions sheet. */
    private static Fragment openViewer(AppHost host, MainActivity main, int position) throws Exception {
        // Selecting the pager page first decides which photo the viewer opens on.
        View view = profile(main).getView();
        ((ViewPager) view.findViewById(R.id.profile_viewpager)).setCurrentItem(position);
        // The upload-picture button opens the own profile's actions sheet; the edit-image option
        // on it opens the viewer.
        view.findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_own_profile_edit_image_la).performClick();
        host.settle(500);
        // Null if the viewer did not open within the settle time.
        return main.getSupportFragmentManager().findFragmentByTag("ProfilePhotoFragment");
    }
}
