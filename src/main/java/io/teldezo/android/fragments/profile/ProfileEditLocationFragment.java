/*
 * Lets the user choose between following the device's own location and a fixed place picked in the
 * Places autocomplete overlay, and posts the chosen coordinates and mode to the server. A radio
 * click goes through updateRadioButtonStatus to updateLocationModeViews, which either asks
 * OneTimeLocationHelper for a single fix (answered through the OnGpsSingleLocationListener
 * callbacks) or builds a Location from the stored application coordinates; an autocomplete result
 * arrives in onActivityResult. Every path ends in postGeolocationData, with mLocation holding the
 * pending coordinates until the request ends or fails. When an attempt does not succeed,
 * validateRadioGroup sets the radio buttons back to match TeldeZoApplication.trackOwnLoction() and
 * shows a toast naming the cause.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

/**
 * The host activity must implement ProfileEditLocationFragmentListener, because onAttach casts it
 * and throws ClassCastException if it does not.
 */
public class ProfileEditLocationFragment extends AbstractFragment implements OneTimeLocationHelper.OnGpsSingleLocationListener {

    public static final String TAG = "ProfileEditLocationFragment";
    /**
     * onActivityResult never compares the request code, so it handles any result delivered to this
     * fragment the same way.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 50;

    private RelativeLayout mRoot;
    private ProgressBar mProgressBar;
    private Button mEditLocationTextView;
    private TextView mLocationValueTextView;
    private RadioGroup mRadioGroup;
    private RadioButton mOwnLocationRadioButton;
    private RadioButton mFixedLocationRadioButton;
    private ImageView mInfoTrackingImageView;

    /**
     * Set when tracking is chosen without location permission and reset at the start of every mode
     * change; validateRadioGroup gives its toast first priority.
     */
    private boolean mPermissionDenied = false;
    private OneTimeLocationHelper mGPSTracker;
    /**
     * Coordinates waiting to be posted; null means nothing is pending. It is set back to null
     * after every server reply and every failed attempt.
     */
    private Location mLocation;

    /**
     * Cleared by onRequestPermissionsResult when a location permission is denied, and set to true
     * again in updateLocationModeViews once the permission is held.
     */
    private boolean isAccessLocationGranted = true;
    /**
     * Read from the arguments in onCreate; when true, onStop does not notify the listener.
     */
    private boolean mIsOpenFromDrawer = false;
    /**
     * Becomes true after any successful post and stays true for the fragment's lifetime; onStop
     * reports it.
     */
    private boolean mDataChanged = false;

    /**
     * Application context taken in onCreate, used for the icon tint and for address lookups.
     */
    private Context mContext;

    public interface ProfileEditLocationFragmentListener {
        /**
         * Called after the server accepts a post; status is 1 for own location and 0 for a fixed
         * place, together with the posted coordinates.
         */
        void onProfileEditLocationModeChanged(final int status, final double lat, final double lng);

        /**
         * Called from onStop unless the fragment was opened from the drawer, telling the host
         * whether any post succeeded.
         */
        void onProfileEditLocationOnStopCalled(final boolean isAnyDataChanged);
    }
    private ProfileEditLocationFragmentListener mListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        // Same key that newInstance writes; without arguments the fragment behaves as not opened
        // from the drawer.
        if (bundle != null && bundle.containsKey("bundle.key.user.open.from.drawer")) {
            mIsOpenFromDrawer = bundle.getBoolean("bundle.key.user.open.from.drawer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit_location, container, false);

        mRoot = (RelativeLayout) view.findViewById(R.id.profile_edit_location_root);

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_edit_location_progressbar);

        mEditLocationTextView = (Button) view.findViewById(R.id.profile_location_choosen_edit);
        mEditLocationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(getActivity());
                    // Started on the host activity rather than the fragment, so the activity
                    // receives the result first under PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    getActivity().startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException
                        | GooglePlayServicesNotAvailableException e) {
                    // Do nothing.
                }
            }
        });

        mLocationValueTextView = (TextView) view.findViewById(R.id.profile_location_choosen_value);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.profile_location_radiogroup);
        mOwnLocationRadioButton = (RadioButton) view.findViewById(R.id.profile_location_ownlocation);
        mFixedLocationRadioButton = (RadioButton) view.findViewById(R.id.profile_location_fixed);

        mInfoTrackingImageView = (ImageView) view.findViewById(R.id.profile_tracking_info_view);
        // MULTIPLY blends the primary color into the icon's own pixels, tinting it.
        mInfoTrackingImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        mInfoTrackingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getSuperActivity())
                        .setTitle(getString(R.string.profile_edit_location_info_title))
                        .setMessage(R.string.profile_edit_location_info_description)
                        .setPositiveButton(R.string.general_ok_normal, null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });

        // Click listeners are used rather than a checked-change listener, so the setChecked calls
        // in onCreateView and validateRadioGroup do not start another post.
        mOwnLocationRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRadioButtonStatus();
            }
        });

        mFixedLocationRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRadioButtonStatus();
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_edit_location_toolbar);
        toolbar.setTitle(getString(R.string.profile_edit_location_title));
        // The fragment installs its own toolbar as the action bar and enables the up arrow, which
        // onOptionsItemSelected turns into a back press.
        getSuperActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The initial selection follows the stored mode. A missing permission in tracking mode
        // only triggers a warning toast and leaves the selection unchanged. Fixed mode shows the
        // stored address only when the stored coordinates are valid.
        if (TeldeZoApplication.trackOwnLoction()) {
            if (!PermissionHelper.accessLocationEnabled(getSuperActivity())) {
                Toast.makeText(getSuperActivity(), getString(R.string.error_location_permission_missing), Toast.LENGTH_LONG).show();
            }
            mOwnLocationRadioButton.setChecked(true);
            mEditLocationTextView.setVisibility(View.GONE);
            mInfoTrackingImageView.setVisibility(View.VISIBLE);
        } else {
            mFixedLocationRadioButton.setChecked(true);
            mEditLocationTextView.setVisibility(View.VISIBLE);
            mInfoTrackingImageView.setVisibility(View.GONE);
            if (OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
                updateLocationTextView(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored coordinates on every resume so the address shown in tracking mode
        // follows them.
        if (TeldeZoApplication.trackOwnLoction() && mOwnLocationRadioButton.isChecked()) {
            if (OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
                updateLocationTextView(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGPSTracker != null) {
            // Only a GPS attempt creates the helper, so without one there is nothing to detach.
            mGPSTracker.onDetachListener();
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // mListener is null once onDetach has run, and a fragment opened from the drawer is never
        // reported.
        if (mListener != null && !mIsOpenFromDrawer) {
            mListener.onProfileEditLocationOnStopCalled(mDataChanged);
        }
    }

    // newInstance constructor for creating fragment with arguments
    public static ProfileEditLocationFragment newInstance(boolean fromDrawerLayout) {
        ProfileEditLocationFragment myFragment = new ProfileEditLocationFragment();
        Bundle args = new Bundle();
        // Stored under the key that onCreate reads back.
        args.putBoolean("bundle.key.user.open.from.drawer", fromDrawerLayout);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with a valid place posts it, and an invalid or missing place reverts the
        // radio. RESULT_ERROR shows the status message and reverts. RESULT_CANCELED only reverts.
        // Any other code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            Place place = PlaceAutocomplete.getPlace(getActivity(), data);
            if (place != null && OneTimeLocationHelper.isValidLatLng(place.getLatLng().latitude, place.getLatLng().longitude)) {
                // A new Location has altitude 0.0, and only latitude and longitude are set here,
                // so a picked place is posted with altitude 0.0.
                mLocation = new Location("");
                mLocation.setLatitude(place.getLatLng().latitude);
                mLocation.setLongitude(place.getLatLng().longitude);
                postGeolocationData();
            } else {
                validateRadioGroup();
            }
        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
            Status status = PlaceAutocomplete.getStatus(getActivity(), data);
            Toast.makeText(getSuperActivity(), status.getStatusMessage(), Toast.LENGTH_LONG).show();
            validateRadioGroup();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            validateRadioGroup();
        }
    }

    private void updateLocationTextView(double lat, double lng) {
        // An empty name from the geocoding helper falls back to the "no information" string, so
        // the field never stays blank.
        String addressName = OneTimeLocationHelper.getLocationName(mContext, lat, lng);
        if (!StringUtils.isEmpty(addressName)) {
            mLocationValueTextView.setText(addressName);
        } else {
            mLocationValueTextView.setText(R.string.profile_location_no_information);
        }
    }

    private void updateRadioButtonStatus() {
        // getCheckedRadioButtonId returns -1 when nothing is checked; that matches neither case,
        // so nothing happens.
        int selectedId = mRadioGroup.getCheckedRadioButtonId();
        switch (selectedId) {
            case R.id.profile_location_ownlocation:
                updateLocationModeViews(true);
                break;
            case R.id.profile_location_fixed:
                updateLocationModeViews(false);
                break;
        }
    }

    /**
     * Switches between GPS tracking and fixed location mode and posts the resulting location.
     */
    private void updateLocationModeViews(boolean trackingGPSActive) {
        // Reset on every attempt, so a denial from an earlier click does not pick the toast for
        // this one.
        mPermissionDenied = false;
        if (RequestManager.getInstance().isNetworkOnline()) {
            // True means the post waits for onSingleLocationRequestCompleted instead of running at
            // the end of this method.
            boolean getGpsInfoFromProvider = false;
            if (trackingGPSActive) {
                mEditLocationTextView.setVisibility(View.GONE);
                mInfoTrackingImageView.setVisibility(View.VISIBLE);
                if (PermissionHelper.accessLocationEnabled(getSuperActivity())) {
                    // Permission is held now, so an earlier recorded denial no longer applies.
                    isAccessLocationGranted = true;
                    if (isAccessLocationGranted) {
                        if (mGPSTracker == null) {
                            // Created on the first tracking attempt and reused for later ones.
                            mGPSTracker = new OneTimeLocationHelper(this, true, getSuperActivity());
                        }
                        getGpsInfoFromProvider = true;
                        // Asynchronous: the fix, or a failure, arrives through the listener
                        // callbacks below.
                        mGPSTracker.getLastLocation();
                    } else {
                        mLocation = null;
                    }
                } else {
                    // Execution falls through to postGeolocationData. With no request pending,
                    // mLocation is null, so the radio is reverted and validateRadioGroup shows the
                    // permission toast.
                    mPermissionDenied = true;
                }
            } else {
                // Fixed mode posts the stored coordinates straight away, and the edit button lets
                // the user pick a different place afterwards.
                mLocation = new Location("");
                if(OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
                    mLocation.setLatitude(TeldeZoApplication.mUserLat);
                    mLocation.setLongitude(TeldeZoApplication.mUserLng);
                } else {
                    mLocation.setLatitude(40.7141667);// default New York City Hall coordinate.
                    mLocation.setLongitude(-74.0063889);
                }
                mEditLocationTextView.setVisibility(View.VISIBLE);
                mInfoTrackingImageView.setVisibility(View.GONE);
            }
            if (!getGpsInfoFromProvider) {
                postGeolocationData();
            }
        } else {
            // The network is checked before mLocation in validateRadioGroup, so the offline toast
            // is the one shown here.
            validateRadioGroup();
            mLocation = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first means only the global_back items remain, whatever was inflated before.
        menu.clear();
        inflater.inflate(R.menu.global_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the system back button; the item still goes on to the
                // superclass.
                getSuperActivity().onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback interfaces to location fetch callbacks.
     */
    @Override
    public void onSingleLocationGoToSettingsOnCancelClicked(Location gpsLocation) {
        // All three helper failure callbacks end the attempt the same way: the radio is reverted
        // to the stored mode and the pending location is dropped.
        validateRadioGroup();
        mLocation = null;
    }

    @Override
    public void onSingleLocationNoPermission() {
        validateRadioGroup();
        mLocation = null;
    }

    @Override
    public void onSingleLocationGoToSettingsClicked() {
        validateRadioGroup();
        mLocation = null;
    }

    @Override
    public void onSingleLocationRequestCompleted(Location gpsLocation) {
        // A null or invalid fix leaves mLocation unchanged; postGeolocationData then reverts the
        // radio if mLocation is still null.
        if (gpsLocation != null && OneTimeLocationHelper.isValidLatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude())) {
            mLocation = gpsLocation;
        }
        postGeolocationData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The exception is rethrown with the activity's description in its message.
            mListener = (ProfileEditLocationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }
    /**
     * Send geo_location data to server
     * In case of Server error force UI to show old data
     */
    private void postGeolocationData() {
        // Offline, nothing pending, or invalid coordinates all end the attempt without a request.
        if (!RequestManager.getInstance().isNetworkOnline() || mLocation == null || !OneTimeLocationHelper.isValidLatLng(mLocation.getLatitude(), mLocation.getLongitude())) {
            validateRadioGroup();
            mLocation = null;
            return;
        }
        // Location and mode are captured when the request is sent, because mLocation is cleared
        // and the radio can change before the reply arrives.
        final Location location = mLocation;
        // Matches the status passed to onProfileEditLocationModeChanged: 1 for own location, 0 for
        // a fixed place.
        final int mode = mOwnLocationRadioButton.isChecked() ? 1 : 0;
        TeldeZoResponseListener response = new TeldeZoResponseListener(getSuperActivity()) {

            @Override
            public void onResponseHTTP(JacksonJsonRequest currentRequest, final Object object) {
                // Nothing is updated when the fragment is detached. A
                // response that is not a MessageWS is ignored.
                if (!isAdded() || !(object instanceof MessageWS)) {
                    return;
                }
                MessageWS messageWS = (MessageWS) object;
                mDataChanged = true;
                if (mListener != null) {
                    // The listener is called before validateRadioGroup compares the radio with
                    // TeldeZoApplication.trackOwnLoction().
                    mListener.onProfileEditLocationModeChanged(mode, location.getLatitude(), location.getLongitude());
                }
                setProgressBarVisibility(false);
                // Example: the stored mode is fixed and the reply is for "own location"; if the
                // stored mode still says fixed, the radio flips back, a toast shows, and the
                // address stays as it was. When the modes match, the address is refreshed from the
                // posted coordinates.
                boolean valide = validateRadioGroup();
                if(valide) {
                    updateLocationTextView(location.getLatitude(), location.getLongitude());
                }
                mLocation = null;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest currentRequest, final MessageWS messageWS) {
                if (null == messageWS || !isAdded()) {
                    return;
                }
                // A functional error and an HTTP error end the attempt the same way: the progress
                // bar is hidden, the radio reverted and the pending location dropped.
                setProgressBarVisibility(false);
                validateRadioGroup();
                mLocation = null;
            }

            @Override
            public void onErrorHTTP(final VolleyError volleyError, final JacksonJsonRequest currentRequest) {
                if (!isAdded()) {
                    return;
                }
                setProgressBarVisibility(false);
                validateRadioGroup();
                mLocation = null;
            }
        };
        // Altitude is 0.0 for fixed and autocomplete locations, and the provider's value for a GPS
        // fix.
        RequestManager.getInstance().postUserGeoLocation(
                mLocation.getLatitude(), mLocation.getLongitude(),
                mLocation.getAltitude(),
                mode,
                response);
        // The progress bar is shown once the request is queued; each response callback hides it
        // again if the fragment is still added.
        setProgressBarVisibility(true);
    }
    /**
     * Revert changes if rest call was not successful.
     * @return True if the selected mode matches the stored one and no reset was needed, otherwise false.
     */
    private boolean validateRadioGroup() {
        // Example: the stored mode is tracking (true) and "fixed" is checked, so the values
        // differ. "Own location" is checked again, the info icon is shown, and one toast appears,
        // chosen in this order: permission denied, offline, no location, then the standard
        // message. The method returns false.
        boolean result = false;
        if (TeldeZoApplication.trackOwnLoction() != mOwnLocationRadioButton.isChecked()) {
            if (mOwnLocationRadioButton.isChecked()) {
                mFixedLocationRadioButton.setChecked(true);
                mEditLocationTextView.setVisibility(View.VISIBLE);
                mInfoTrackingImageView.setVisibility(View.GONE);
            } else {
                mOwnLocationRadioButton.setChecked(true);
                mEditLocationTextView.setVisibility(View.GONE);
                mInfoTrackingImageView.setVisibility(View.VISIBLE);
            }

            if(mPermissionDenied) {
                Toast.makeText(getSuperActivity(), getString(R.string.error_location_permission_missing), Toast.LENGTH_LONG).show();
            } else if (!RequestManager.getInstance().isNetworkOnline()) {
                Toast.makeText(getSuperActivity(), getString(R.string.error_own_network_offline_dialog_text), Toast.LENGTH_LONG).show();
            } else if (mLocation == null) {
                Toast.makeText(getSuperActivity(), getString(R.string.error_location_not_receive), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getSuperActivity(), getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
            }
        } else {
            result = true;
        }
        return result;
    }

    private void setProgressBarVisibility(boolean isVisible) {
        // No-op while the fragment is detached.
        if (!isAdded()) {
            return;
        }

        if (isVisible && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
        // While a request runs, the group is marked not activated and the edit and info views stop
        // taking clicks; hiding the bar restores them.
        mRadioGroup.setActivated(!isVisible);
        mEditLocationTextView.setClickable(!isVisible);
        mInfoTrackingImageView.setClickable(!isVisible);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 3 are inspected. Any denied fine or coarse location entry
        // clears isAccessLocationGranted, and a grant never sets it back here.
        if (requestCode == 3) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                // Remember when a location permission was denied.
                if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAccessLocationGranted = false;
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks in onStop and in the success callback skip the host once
        // the fragment is detached.
        mListener = null;
    }
}
