package io.teldezo.android.helpers;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The photo URLs that the profile (450), the photo viewer (1, the original) and the lists (125)
 * load: the stored name, the size and the ending of the file type.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImageHelperTest {

    @Test
    public void photoUrlNamesTheSizeAndTheFileType() throws Exception {
        new AppHost();
        Context context = RuntimeEnvironment.getApplication();
        String root = context.getString(R.string.ws_cloudfront_root);

        assertEquals(root + "/photos/7_450.jpg", ImageHelper.getPhotoUrl(context, "photos/7", "image/jpeg", 450));
        assertEquals(root + "/photos/7_1.png", ImageHelper.getPhotoUrl(context, "photos/7", "image/png", 1));
        assertNull(ImageHelper.getPhotoUrl(context, "photos/7", "image/gif", 125));
        assertNull(ImageHelper.getPhotoUrl(context, "", "image/jpeg", 125));
    }
}
