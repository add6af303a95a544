/*
 * Static Android helpers for screen size and density conversion, view positions, Play services and
 * Play Store links, dial support, the soft keyboard and a network time lookup. The tablet check
 * and the dial check each cache their first answer in a static Boolean, so later calls return that
 * answer and ignore the context they are given. The other methods read current device state on
 * every call. getCurrentNetworkTime is the only asynchronous path: it queries a time server over
 * NTP on a background thread and passes the resulting Date, or null, to a callback on the main
 * thread.
 */
package io.teldezo.android.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.teldezo.android.R;
import io.teldezo.android.activities.AbstractActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class DeviceHelper {

    /**
     * Host name resolved again on every getCurrentNetworkTime call; a failed lookup makes the
     * callback receive null.
     */
    public static final String TIME_SERVER = "time-a.nist.gov";

    /**
     * Constants
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Codes returned by getTabletSize; isTablet treats any code other than MOBILE as a tablet.
     */
    public final static int MOBILE = 9;
    public final static int TABLET_SW600DP = 1;
    public final static int TABLET_SW720DP = 2;

    public final static int MINIMUM_7_INCH_WIDTH = 550;
    public final static int MINIMUM_7_INCH_HEIGHT = 900;

    /**
     * isTablet
     * DP
     *
     * @param context
     * @return
     */
    public static boolean isTablet(final Context context) {

        // The first call fixes the answer for the life of the process, because isDeviceTablet is
        // static and never reset. Later calls skip getTabletSize and do not use their context.
        if (isDeviceTablet == null)
            isDeviceTablet = !(getTabletSize(context) == MOBILE);
        return isDeviceTablet;
    }

    /**
     * getTabletSize
     *
     * @param context
     * @return
     */
    public static int getTabletSize(final Context context) {

        // Reads the app's screen_size string resource: "sw600dp" maps to TABLET_SW600DP (1),
        // "sw720dp" maps to TABLET_SW720DP (2), and any other text maps to MOBILE (9).
        String screenSize = (String) context.getResources().getText(R.string.screen_size);
        return "sw600dp".equals(screenSize) ? TABLET_SW600DP
                : "sw720dp".equals(screenSize) ? TABLET_SW720DP : MOBILE;
    }

    /**
     * getScreenHeight
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        // Fills a fresh DisplayMetrics from the default display of the window service, so the
        // result is in physical pixels, not dp.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * getScreenWidth
     *
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * get device density pixel scale
     *
     * @param
     * @return
     */
    public static float getDeviceDensityScale(Context _context) {
        // -1 is returned only when the context is null; otherwise the value is the density scale
        // factor, for example 2.0 on a 320 dpi screen.
        float scale = -1;

        if (_context != null)
            scale = _context.getResources().getDisplayMetrics().density;

        return scale;
    }

    /**
     * convertDpToPx
     *
     * @param context
     * @param dp
     * @return
     */
    public static float convertDpToPx(Context context, float dp)
    {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Scales by densityDpi relative to the 160 dpi baseline, then rounds to a whole pixel
        // before widening back to float. Example: 10dp at densityDpi 480 gives 10 × 3 = 30px.
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * get the left relative of the view
     * @param myView
     * @return
     */
    public static int getRelativeLeft(View myView) {
        // Recursively adds the left offset of this view and of each ancestor until the parent is
        // the root view, so the result is measured from the root. Example: left 10 inside a
        // container at left 20 whose parent is the root gives 30. Every ancestor on the way must
        // be a View for the cast to hold.
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + DeviceHelper.getRelativeLeft((View) myView.getParent());
    }

    /**
     * get the top relative of the view
     * @param myView
     * @return
     */
    public static int getRelativeTop(View myView) {
        // Same recursion as getRelativeLeft, using top offsets.
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + DeviceHelper.getRelativeTop((View) myView.getParent());
    }
    /**
     * convertDpToPx
     *
     * @param dp
     * @return
     */
    public static float convertDpToPx(Context context, String dp) {
        // Stays 0 when the text is not a whole number after the suffix is stripped, so callers get
        // 0px instead of an exception.
        float px = 0;
        if (dp == null)
            throw new IllegalArgumentException("dp can't be null");

        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        // "dp" is stripped before "dip", and "dip" does not contain "dp", so both "16dp" and
        // "16dip" become "16".
        dp = dp.replace("dp", "");
        dp = dp.replace("dip", "");

        try {
            // Only integers parse. "1.5dp" throws NumberFormatException, which is logged, and the
            // method returns 0. The int is widened and passed to the float overload; for example
            // "16dp" at densityDpi 320 gives 32.
            int d = Integer.parseInt(dp);
            px = convertDpToPx(context, d);
        } catch (NumberFormatException nfe) {
            Log.w(DeviceHelper.class.getSimpleName(), nfe.getMessage());
        }
        return px;
    }

    /**
     * convertPxToDp
     *
     * @param context
     * @param px
     * @return
     */
    public int convertPxToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by densityDpi, as convertDpToPx does, so the two agree on one device.
        // Example: 300px at densityDpi 320 gives 150dp.
        int dp = Math.round(px / (metrics.densityDpi / 160f));

        return dp;
    }

    /**
     * checkPlayServices
     *
     * @return
     */
    public static boolean checkPlayServices(Activity mActivity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
        // Returns true only on SUCCESS. Otherwise it returns false after showing a resolution
        // dialog or finishing the activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // The dialog reports its outcome to the activity under
                // PLAY_SERVICES_RESOLUTION_REQUEST.
                googleAPI.getErrorDialog(mActivity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // An error the user cannot resolve ends the calling activity.
                mActivity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * getDeviceName
     *
     * @param _context
     * @return
     */
    public static String getDeviceName(Context _context) {
        // The context is ignored; the model string comes from Build.
        return Build.MODEL;
    }

    /**
     * Open link to the Google Play application
     *
     * @param _activity
     */
    public static void openGooglePlayLink(Activity _activity) {

        // A null activity makes the call do nothing.
        if (_activity != null) {
            Uri uri = Uri.parse("market://details?id="
                    + _activity.getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                _activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // Runs when no app handles the market: scheme, so the same package page opens as a
                // web URL through any app that handles it.
                _activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + _activity.getApplicationContext().getPackageName())));
            }
        }
    }

    /**
     * Figure out if phone is usable
     *
     * @param _context
     * @return
     */
    public static boolean canUseDialIntent(Context _context) {
        // The answer is computed once and cached in the static isPhoneUsable field; later calls do
        // not touch the package manager.
        if (isPhoneUsable == null) {
            isPhoneUsable = false;
            PackageManager packageManager = _context.getPackageManager();
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // The number only supplies a tel: URI, so that dialer activities matching that scheme
            // are found.
            callIntent.setData(Uri.parse("tel:0101010101"));
            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(callIntent, 0);
            // One matching activity is enough to report that dialing is possible.
            if (resolveInfo.size() > 0)
                isPhoneUsable = true;

        }
        return isPhoneUsable;
    }

    /**
     * closeKeyboard
     *
     * @param _activity
     * @param _view
     */
    public static void closeKeyboard(AbstractActivity _activity, View _view) {
        if (_activity != null && _view != null) {
            InputMethodManager mgr = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs the window token of a view in the window that has the keyboard; a view
            // not attached to a window gives a null token.
            mgr.hideSoftInputFromWindow(_view.getWindowToken(), 0);
        }
    }

    /**
     * showKeyboard
     *
     * @param _activity
     */
    public static void showKeyboard(AbstractActivity _activity) {
        if (_activity != null) {
            InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shows the keyboard for the focused view. Without a focused view, toggleSoftInput
            // flips the current state.
            View focus = _activity.getCurrentFocus();
            if (focus != null)
                imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
            else
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }

    /**
     * Cached device capabilities, computed once
     */
    private static Boolean isDeviceTablet = null, isPhoneUsable = null;

    /**
     * Receives the server time, or null when the host cannot be resolved or the query fails or
     * times out.
     */
    public interface CurrentNetworkTimeCallback
    {
        void onCurrentNetworkTimeCallback(Date date);
    }

    /**
     * The callback must not be null, because onPostExecute calls it without checking. Each call
     * starts a new task and a new UDP client.
     */
    public static void getCurrentNetworkTime(final CurrentNetworkTimeCallback callback)
    {
        AsyncTask<Void, String, Date> myTask = new AsyncTask<Void, String, Date>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                int counter = 0 + 1;
            }

            @Override
            protected Date doInBackground(Void... params) {
                // Each call creates its own client and closes it in the finally block, so no
                // socket outlives one query.
                NTPUDPClient timeClient = new NTPUDPClient();
                InetAddress address = null;
                Date returnDate = null;
                try {
                    address = InetAddress.getByName(TIME_SERVER);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                if (address != null) {
                    try {
                        // The 500 ms limit applies to the wait for the reply; a timeout surfaces
                        // as an IOException and leaves returnDate null.
                        timeClient.setDefaultTimeout(500);

                        TimeInfo timeInfo = timeClient.getTime(address);
                        // Uses the server's transmit timestamp as is, with no correction for
                        // network delay.
                        long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   // server time
                        Date time = new Date(returnTime);
                        time.getTime();

                        returnDate = time;

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        timeClient.close();
                    }
                }
                return returnDate;
            }

            @Override
            protected void onPostExecute(Date time) {
                super.onPostExecute(time);

                // AsyncTask runs this on the main thread, so the callback can touch views
                // directly.
                callback.onCurrentNetworkTimeCallback(time);
            }
        };

        // From HONEYCOMB on, plain execute runs tasks one at a time; the thread pool lets this
        // lookup run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            myTask.execute((Void[]) null);
        }
    }
}
