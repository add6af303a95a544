/*
 * Robolectric tests for adding a profile photo. Each test picks its source from the own profile's
 * actions sheet, answers the started activity through AppHost.returnResult, and then lets crop
 * finish the crop screen and open the upload preview. The preview is driven through its views. The
 * outcome is read from toasts, alert dialogs and the stored user's "Photos" list. One test covers
 * the camera path and a successful upload. The other covers the gallery path, an upload over the
 * size limit, and an upload the server refuses.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.views.ImageCropper.CropImageActivity;

import static io.teldezo.android.fragments.profile.ProfileFragmentTest.account;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.forgetFileProviderRoots;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.jpeg;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.login;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.profile;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.session;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new photo: camera or gallery, the crop screen, the upload preview and the upload with its
 * replies.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileUploadFragmentTest {

    @Test
    public void takenPhotoIsCroppedPreviewedAndUploaded() throws Exception {
        AppHost host = new AppHost();
        // Runs before the camera flow, which gives the camera a content Uri in EXTRA_OUTPUT.
        forgetFileProviderRoots();
        String al = account("Al", true);
        MainActivity main = login(host, al);

        profile(main).getView().findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_own_profile_take_photo_la).performClick();
        // The camera intent is taken from the activities started for a result, so its EXTRA_OUTPUT
        // Uri can be written below.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // the camera app writes its shot behind the Uri it was given
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // The JPEG bytes go through the content resolver to the Uri, where the app reads them
            // once the result comes back.
            out.write(jpeg());
        }
        // RESULT_OK with no data intent, as a camera answers when it was given an output Uri; the
        // app must find the shot through that Uri.
        host.returnResult(main, camera, Activity.RESULT_OK, null);
        Fragment preview = crop(host, main);

        // The preview sets the action bar title and shows the cropped image before anything is
        // uploaded.
        assertEquals(main.getString(R.string.photo_upload_title), main.getSupportActionBar().getTitle().toString());
        assertNotNull(((ImageView) preview.getView().findViewById(R.id.imgPreview)).getDrawable());
        ((TextView) preview.getView().findViewById(R.id.description)).setText("Sunset");
        // Checking the main flag makes the new photo the main one, which is stored as 1 below.
        preview.getView().findViewById(R.id.isMainPhoto_checkbox).performClick();
        preview.getView().findViewById(R.id.btnUpload).performClick();
        host.settle(2000);

        // After the upload the preview closes, and the new photo is index 1 after the account's
        // first photo. The profile pager grows to 2 pages.
        assertEquals(main.getString(R.string.photo_upload_success), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProfileUploadFragment"));
        List<?> photos = (List<?>) user(session(al), 0).get("Photos");
        Map<?, ?> uploaded = (Map<?, ?>) photos.get(1);
        assertEquals("Sunset", uploaded.get("Description"));
        assertEquals("image/jpeg", uploaded.get("FileType"));
        assertEquals(1, ((Number) uploaded.get("IsMainPhoto")).intValue());
        assertEquals(2, ((ViewPager) profile(main).getView().findViewById(R.id.profile_viewpager)).getAdapter().getCount());
    }

    @Test
    public void tooLargeAndFailedUploadsAreTold() throws Exception {
        AppHost host = new AppHost();
        String al = account("Al", true);
        MainActivity main = login(host, al);

        profile(main).getView().findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_own_profile_choose_image_la).performClick();
        // A gallery pick answers with a data intent whose Uri points at the picked file, unlike
        // the camera result above.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File picked = new File(main.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg());
        }
        host.returnResult(main, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Fragment preview = crop(host, main);

        // A 100-byte limit that the picked JPEG is expected to exceed. The finally block clears
        // the property so it cannot reach later uploads or tests.
        System.setProperty("teldezo.server.maxUploadBytes", "100");
        try {
            preview.getView().findViewById(R.id.btnUpload).performClick();
            host.settle(2000);
        } finally {
            System.clearProperty("teldezo.server.maxUploadBytes");
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal comes as the limit dialog, yet the progress text already reads "100%".
        assertEquals(main.getString(R.string.photo_upload_limit), shadowOf(alert).getMessage().toString());
        assertEquals("100%", ((TextView) preview.getView().findViewById(R.id.txtPercentage)).getText().toString());
        alert.dismiss();

        // the session ends elsewhere: the server refuses the upload
        AppHost.ask("user/logout");
        // The same preview retries after the server has ended the session. The error dialog shows,
        // the preview stays open, and the user still has only 1 photo.
        preview.getView().findViewById(R.id.btnUpload).performClick();
        host.settle(2000);
        assertEquals(main.getString(R.string.photo_upload_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(preview.isVisible());
        assertEquals(1, ((List<?>) user(session(al), 0).get("Photos")).size());
    }

    /** The crop screen that the app opened: the user crops, the screen closes, the preview opens. */
    private static Fragment crop(AppHost host, MainActivity main) throws Exception {
        // Waits up to 3000 ms for the crop activity the app started.
        Activity crop = host.settleUntil(CropImageActivity.class, 3000);
        crop.findViewById(R.id.crop_image_crop_button).performClick();
        // The crop activity's result code and intent are handed back to main as the answer to the
        // crop intent main started, which is what opens the preview.
        host.returnResult(main, shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        host.settle(500);
        // Null if the preview did not open within the settle time.
        return main.getSupportFragmentManager().findFragmentByTag("ProfileUploadFragment");
    }
}
