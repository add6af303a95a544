package io.teldezo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import io.teldezo.android.R;
import io.teldezo.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo URLs, camera and gallery intents, and image files for the upload.
 */
public class ImageHelper {

    /**
     * Path of the file that the last camera intent writes to (set by getOutputMediaFileUri).
     */
    public static String mCurrentPhotoPath;

    /**
     * Longest side, in pixels, of the image that is uploaded.
     */
    private static final int UPLOAD_MAX_SIZE = 1280;

    /**
     * URL of a stored photo in the given size variant (e.g. 125 thumbnail, 450 profile, 1 original):
     * {ws_cloudfront_root}/{photoUrl}_{size}{.jpg|.png}. Null when the photo or its type is missing
     * or the type is neither JPEG nor PNG.
     */
    public static String getPhotoUrl(Context context, String photoUrl, String fileType, int size) {
        String url = null;
        if (context != null && !StringUtils.isEmpty(photoUrl)) {
            String ending = getPhotoFileTypeEnding(fileType);
            if (!StringUtils.isEmpty(ending)) {
                url = context.getString(R.string.ws_cloudfront_root) + "/" + photoUrl + "_" + size + ending;
            }
        }
        return url;
    }

    private static String getPhotoFileTypeEnding(String fileType) {
        String ending = null;
        if ("image/jpeg".equals(fileType))
            ending = ".jpg";
        else if ("image/png".equals(fileType))
            ending = ".png";
        return ending;
    }

    /**
     * A new file in the cache folder "images" for the camera to write to, given as a FileProvider
     * content Uri (authority {package}.fileprovider). Its path is kept in mCurrentPhotoPath.
     */
    public static Uri getOutputMediaFileUri(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "IMG_" + timeStamp + ".jpg");
        mCurrentPhotoPath = file.getAbsolutePath();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Intent getIntentForTakePicture(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent getIntentForPickupPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * A readable file path for a picked image: the path itself for a file Uri, otherwise a copy of
     * the content in the cache folder. Null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            File file;
            OutputStream out = null;
            try {
                file = File.createTempFile("PICK_", ".jpg", context.getCacheDir());
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A round crop of the bitmap (the circle fits the shorter side).
     */
    public static Bitmap getRoundedShape(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Decodes the image, scales it down to at most UPLOAD_MAX_SIZE pixels on its longest side,
     * turns a camera photo upright by its EXIF orientation, and writes it as JPEG into a new file
     * in the cache folder, which the caller deletes. Null when the image cannot be read or written.
     */
    public static File saveBitmapToFile(Context context, File source, boolean isTakenPhoto) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= UPLOAD_MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null)
                return null;

            float scale = Math.min(1f, UPLOAD_MAX_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            if (isTakenPhoto) {
                int orientation = new ExifInterface(source.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    matrix.postRotate(270);
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            File file = File.createTempFile("UPLOAD_", ".jpg", context.getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
