package io.teldezo.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    /**
     * Each code must stay distinct, because the result callback tells requests apart only by this
     * number.
     */
    public final static int REQUEST_EXTERNAL_STORAGE = 1;
    public final static int REQUEST_CAMERA = 2;
    public final static int REQUEST_LOCATION = 3;
    public final static int REQUEST_RECORD_AUDIO = 4;
    public final static int REQUEST_PLAY_RECORDED_AUDIO = 5;
    public final static int REQUEST_LOCATION_SOCIAL = 6;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static String [] PERMISSIONS_RECORD_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };



    /**
     * Returns true only when the permission is already granted. Otherwise it opens the system
     * prompt and returns false at once; the answer arrives later in the activity's permission
     * result callback under REQUEST_LOCATION.
     */
    public static boolean accessLocationEnabled(Activity activity) {
        // Check if the Location permission is already available.
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted.

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_LOCATION,
                    REQUEST_LOCATION
            );
            return false;
        }

        return true;
    }

    /**
     * Same check as accessLocationEnabled, but it requests with REQUEST_LOCATION_SOCIAL so the
     * result callback can tell the social signup flow from the plain location request.
     */
    public static boolean accessLocationEnabledSocialSignup(Activity activity) {
        // Check if the Location permission is already available.
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted.

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_LOCATION,
                    REQUEST_LOCATION_SOCIAL
            );
            return false;
        }

        return true;
    }

    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write access is checked, but the prompt asks for both read and write storage
        // permissions.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        } else {
            return true;
        }
    }

    public static boolean verifiyCameraPermission(Activity activity) {
        // Check if the Camera permission is already available.
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
            );
            return false;
        } else {
            return true;
        }
    }

    /**
     * The caller picks the request code, such as REQUEST_RECORD_AUDIO or
     * REQUEST_PLAY_RECORDED_AUDIO, so recording and playback can react differently to the same
     * permission result.
     */
    public static boolean verifiyRecordAudioPermission(Activity activity, int requestCode) {
        // Check if the Record Audio permission is already available.
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Record Audio permission has not been granted.

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_RECORD_AUDIO,
                    requestCode
            );
            return false;
        } else {
            return true;
        }
    }
}
