/*
 * onCreate reads the guidelines and source Uri extras that CropImage.ActivityBuilder put into the
 * Intent, loads a downsampled and EXIF-rotated bitmap into the CropImageView, and waits for the
 * crop button. cropAndFinish takes the cropped bitmap from the view, stores it as a JPEG in a new
 * temp file and returns the file's Uri with RESULT_OK. Any exception during loading or cropping
 * goes through setErrorResult, which returns it under CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and
 * finishes. CropImage.getActivityResult unpacks these extras on the caller's side.
 */
package io.teldezo.android.views.ImageCropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import io.teldezo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen started by {@link CropImage.ActivityBuilder#start(Activity)}: shows the picture with a
 * square crop frame and writes the cropped part as a JPEG file into the cache directory.
 */
public class CropImageActivity extends Activity {

    /**
     * Longest side of the picture loaded for cropping, in pixels.
     */
    private static final int MAX_SIZE = 2048;

    private CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        mCropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        CropImageView.Guidelines guidelines = (CropImageView.Guidelines) getIntent().getSerializableExtra(CropImage.CROP_IMAGE_EXTRA_GUIDELINES);
        // Without the extra, the view keeps its own default of ON_TOUCH.
        if (guidelines != null) {
            mCropImageView.setGuidelines(guidelines);
        }

        try {
            mCropImageView.setImageBitmap(loadBitmap((Uri) getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE)));
        } catch (Exception e) {
            // Returning here skips setting the button listener; setErrorResult has already called
            // finish.
            setErrorResult(e);
            return;
        }

        findViewById(R.id.crop_image_crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndFinish();
            }
        });
    }

    private Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the header, filling outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles until the longest side fits. Example: 6000x4000 tries 1 (6000)
        // and 2 (3000), then stops at 4 (1500), giving about 1500x1000 pixels.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // decodeStream returns null rather than throwing when the data is not a decodable image.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }

        // Camera pictures are often stored sideways with their orientation in the EXIF data.
        if ("file".equals(uri.getScheme())) {
            // Only a file Uri has a path that ExifInterface can open; pictures from content Uris
            // keep their stored orientation.
            int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientation values other than the three rotations, such as flips, leave the picture
            // unrotated.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // The rotated copy swaps width and height for 90 and 270 degrees; filtering
                // smooths the result.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    private void cropAndFinish() {
        try {
            // getCroppedImage returns null when there is no picture, and compress on null then
            // throws, which ends in the error result below.
            Bitmap cropped = mCropImageView.getCroppedImage();
            // createTempFile picks a unique name, so each crop gets a new file in the cache
            // directory.
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            OutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, Uri.fromFile(file));
            // The result must be set before finish so the caller receives it in onActivityResult.
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            setErrorResult(e);
        }
    }

    private void setErrorResult(Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_ERROR, error);
        // The code 204 lets the caller tell errors apart from RESULT_OK (-1) and RESULT_CANCELED
        // (0), which the back button gives with no result Intent.
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
