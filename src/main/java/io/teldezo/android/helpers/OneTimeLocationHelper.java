/*
 * Fetches the device's last known location once through the fused location client and hands the
 * outcome to a listener, which is the activity or fragment that created the helper.
 * getLastLocation checks permissions and provider status first. Its completion callback then
 * either reports a location, null when none is usable, or shows a settings dialog when both
 * providers are off and the dialog was requested; in that case the dialog's buttons report to the
 * listener instead. The owner is held only through weak references and looked up again with
 * getActivity at each use. Static helpers validate coordinates and turn them into a readable place
 * name.
 */
package io.teldezo.android.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * This service class is responsible for managing the location status of the device. To handle location requests use the following methods
 * <ul>
 * <li>{@link OnGpsSingleLocationListener#onSingleLocationRequestCompleted(Location)  onSingleLocationRequestCompleted(Location location)}</li>
 * </ul>
 */
public class OneTimeLocationHelper extends Service {

    /**
     * Reset at each getLastLocation call and set in the completion callback; the dialog's cancel
     * button reports its current value.
     */
    private Location location;
    /** The location manager. */
    protected LocationManager locationManager;

	// Flag for GPS status
	private boolean isGPSEnabled = false;

	// Flag for network status
	private boolean isNetworkEnabled = false;

	/**
	 * When true and both GPS and network providers are off, the settings dialog replaces the
	 * completed callback.
	 */
	private boolean mShowGPSAlertDialog = false;

	/**
	 * Only one of these two references is set, depending on the constructor; weak references keep
	 * the helper from holding its owner alive.
	 */
	private WeakReference<Activity> mActivityWeak;
    private WeakReference<AbstractFragment> mFragmentWeak;

	/**
	 * The owner itself, cast to the listener; cleared by onDetachListener.
	 */
	private OnGpsSingleLocationListener mListener;

	private Context mContext;

    /**
     * Built from the owner's activity in the constructor, after initLocationHelper has stored the
     * context.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * The Interface OnGpsSingleLocationListener.
     */
    public interface OnGpsSingleLocationListener {

        /**
		 * On single location request completed.
		 *
         * @param location the location
         */
        public void onSingleLocationRequestCompleted(Location location);

        /**
		 * On single location go to settings clicked.
		 */
        public void onSingleLocationGoToSettingsClicked();

        /**
		 * On single location go to settings on cancel clicked.
		 *
         * @param location the location
         */
        public void onSingleLocationGoToSettingsOnCancelClicked(Location location);

        /**
		 * On single location no permission.
		 */
        public void onSingleLocationNoPermission();
	}

	/**
	 * Instantiates a new gps tracker service.
	 *
	 * @param activity           the activity, which must implement the listener
	 * @param showGPSAlertDialog the show gps alert dialog
	 * @param context            the context
	 */
    public OneTimeLocationHelper(Activity activity, boolean showGPSAlertDialog, Context context) {
        // An owner that does not implement the listener fails the cast, and the exception is
        // rethrown with a message naming the context.
        try {
            mActivityWeak = new WeakReference<>(activity);
            mListener = (OnGpsSingleLocationListener) activity;
            initLocationHelper(showGPSAlertDialog, context);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnGPSTrackerListener");
        }
	}

    /**
     * In the fragment variant the fused client comes from the fragment's getSuperActivity, so the
     * fragment must already have an activity when the helper is built.
     */
    public OneTimeLocationHelper(AbstractFragment fragment, boolean showGPSAlertDialog, Context context) {
        try {
            mFragmentWeak = new WeakReference<AbstractFragment>(fragment);
            mListener = (OnGpsSingleLocationListener) fragment;
            initLocationHelper(showGPSAlertDialog, context);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(fragment.getSuperActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnGPSTrackerListener");
        }
	}

	private void initLocationHelper(boolean showGPSAlertDialog, Context context) {
		this.mShowGPSAlertDialog = showGPSAlertDialog;
		this.mContext = context;
	}

    @SuppressLint("MissingPermission")
	public void getLastLocation( ) {

		try {
            if (TeldeZoApplication.DEBUG) {
                Log.d("Location", "getLastLocation called");
            }
            // Clears any earlier result before the new request.
            location = null;
            // Both provider flags are read here, before the asynchronous request, and the
            // completion callback uses these values.
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            final Activity activity = getActivity();


            // Without a live owner activity the request is abandoned and reported as a settings
            // cancel with a null location.
            if(activity != null) {
                // Treated as no permission only when both fine and coarse location are denied;
                // either one is enough to proceed.
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (TeldeZoApplication.DEBUG) {
                        Log.d("Location", "onSingleLocationNoPermission");
                    }
                    mListener.onSingleLocationNoPermission();
                } else {
                    if (TeldeZoApplication.DEBUG) {
                        Log.d("Location", "start  mFusedLocationClient.getLastLocation()");
                    }

                    // The failure listener only logs. The completion listener below still runs for
                    // a failed task, where isSuccessful is false and location stays null.
                    mFusedLocationClient.getLastLocation()
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (TeldeZoApplication.DEBUG) {
                                        Log.d("Location", "onFailure called");
                                    }
                                }
                            })
                            .addOnCompleteListener(activity, new OnCompleteListener<Location>() {
                                // Registered with the activity, so the Tasks API removes this
                                // listener when that activity stops, and the callback then does
                                // not run.
                                @Override
                                public void onComplete(@NonNull Task<Location> task) {
                                    if (TeldeZoApplication.DEBUG) {
                                        Log.d("Location", "onComplete+ called");
                                    }
                                    location = null;
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        Location lastLocation = task.getResult();
                                        // Discards a result whose coordinates fall outside the
                                        // valid range, so the listener receives null instead.
                                        if (lastLocation != null && isValidLatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                                            location = lastLocation;
                                        }
                                    }

                                    // Example: with GPS off and network on, the listener gets the
                                    // location. With both off and mShowGPSAlertDialog true, the
                                    // dialog is shown and the listener hears through its buttons.
                                    if (!isGPSEnabled && !isNetworkEnabled && mShowGPSAlertDialog) {
                                        if (TeldeZoApplication.DEBUG) {
                                            Log.d("Location", "Show GPS Alert");
                                        }

                                        showGPSAlert();
                                    } else {
                                        if (TeldeZoApplication.DEBUG) {
                                            Log.d("Location", "onSingleLocationRequestCompleted");
                                        }
                                        // The listener may have been detached while the request was running
                                        if (mListener != null) {
                                            mListener.onSingleLocationRequestCompleted(location);
                                        }
                                    }
                                }
                            });

                }
            } else {
                Log.d("Location", "onSingleLocationGoToSettingsOnCancelClicked");
                mListener.onSingleLocationGoToSettingsOnCancelClicked(null);
            }
        } catch (Exception e) {
            // Any exception here is logged only in debug builds, and nothing is reported to the
            // listener.
            if (TeldeZoApplication.DEBUG) {
                Log.e("Location", "Impossible to connect to LocationManager", e);
            }
        }
	}

    /**
     * Prefers the fragment's host activity and falls back to the activity reference; returns null
     * when neither is still available.
     */
    private Activity getActivity() {
        Activity activity = null;
        if (mFragmentWeak != null && mFragmentWeak.get() != null && mFragmentWeak.get().getSuperActivity() != null) {
            activity = mFragmentWeak.get().getSuperActivity();
        } else if (mActivityWeak != null && mActivityWeak.get() != null) {
            activity = mActivityWeak.get();
        }
        return activity;
    }


    /**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options.
	 */
	public void showGPSAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle(R.string.login_GPSAlertDialogTitle);

		// Setting Dialog Message
		alertDialog.setMessage(R.string.teldezo_access_location);

		// On pressing Settings button
		alertDialog.setPositiveButton(R.string.teldezo_access_location_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Looks the activity up again on click, because the owner may have gone while the
				// dialog was open.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                Activity current = getActivity();
                if (current != null) {
                    current.startActivity(intent);
                }
                if (mListener != null) {
                    mListener.onSingleLocationGoToSettingsClicked();
                }
            }
		});

		// on pressing cancel button
		alertDialog.setNegativeButton(R.string.teldezo_access_location_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Reports the location kept from the last completed request, which may be null.
                if (mListener != null) {
                    mListener.onSingleLocationGoToSettingsOnCancelClicked(location);
                }
                dialog.cancel();
            }
		});
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alertDialog.setCancelable(false);
        // Showing Alert Message
        if (mActivityWeak != null && mActivityWeak.get() != null  && !mActivityWeak.get().isFinishing()) {
            // Shown only while the activity owner exists and is not finishing, or while the
            // fragment owner is still referenced; otherwise the dialog is never displayed.
            alertDialog.show();
        } else if (mFragmentWeak != null && mFragmentWeak.get() != null) {
            alertDialog.show();
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so binding to this service yields no interface.
		return null;
	}

    public void onDetachListener() {
        // The completion and dialog callbacks check for null and then skip their report.
        mListener = null;
    }
    /**
     * validate Latitude & Longitude
     *
     * @param latitude
     * @param longitude
     * @return true if valid
     */
    public static boolean isValidLatLng(double latitude, double longitude) {
        // Bounds are inclusive: (90, 180) and (-90, -180) pass, while latitude 90.5 fails.
        return !((latitude < -90) || (latitude > 90) || (longitude < -180) || longitude > 180);
    }

    /**
     * @param p1 latitude
     * @param p2 longitude
     * @return formatted city, state, country
     */
    public static String getLocationName(Context context, double p1, double p2) {

        // Returns null for out-of-range coordinates or a missing context, before any Geocoder is
        // created.
        if (!isValidLatLng(p1, p2) || context == null) {
            return null;
        }

        //Location address
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        String locationName = null;
        String distance = null;

        try {

            // The Geocoder lookup is synchronous and may use the network, so callers should keep
            // it off the main thread; only the first result is read.
            addresses = gcd.getFromLocation(p1, p2, 1);
            if (addresses == null || addresses.isEmpty()) {
                return locationName;
            }
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String countryName = addresses.get(0).getCountryName();

            StringBuilder strReturnedAddress = new StringBuilder();

            // Joins the non-empty parts with ", ". For example, an empty city with state S and
            // country C gives "S, C".
            if (!StringUtils.isEmpty(city)) {
                strReturnedAddress.append(city);
            }
            if (!StringUtils.isEmpty(state)) {
                if (!StringUtils.isEmpty(strReturnedAddress.toString())) {
                    strReturnedAddress.append(", ");
                }
                strReturnedAddress.append(state);
            }
            if (!StringUtils.isEmpty(countryName)) {
                if (!StringUtils.isEmpty(strReturnedAddress.toString())) {
                    strReturnedAddress.append(", ");
                }
                strReturnedAddress.append(countryName);
            }
            locationName = strReturnedAddress.toString();
            // An address with none of the three parts yields null rather than an empty string.
            if (!StringUtils.isEmpty(locationName)) {
                if (!StringUtils.isEmpty(distance)) {
                    locationName += distance;
                }
            } else {
                locationName = null;
            }
            return locationName;
        } catch (IOException e) {
            // An I/O failure from the Geocoder prints the stack trace, and the method then returns
            // null.
            e.printStackTrace();
        }
        return locationName;
    }
}
