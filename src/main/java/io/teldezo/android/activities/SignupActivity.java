/*
 * Runs the sign-up form: it collects name, e-mail, password, birth date, gender and a location,
 * checks them, and posts the registration through RequestManager. The location comes either from
 * the device, via OneTimeLocationHelper after a permission check, or from a Places autocomplete
 * result. Both paths end in updateLocation, which alone sets mLocation. The date picker alone sets
 * mBirthdate. A loading dialog is shown while a location fix or the request is pending, and the
 * listener callbacks hide it.
 */
package io.teldezo.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import io.teldezo.android.R;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.helpers.ValidationHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Sign-up with e-mail and password. On success it returns RESULT_OK with the e-mail under
 * "bundle.key.signup.email", so that the login screen can fill it in.
 */
public class SignupActivity extends AbstractActivity implements OneTimeLocationHelper.OnGpsSingleLocationListener {

    private EditText mNameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mDateView;
    private EditText mLocationView;
    private RadioGroup mRadioSexGroup;
    private CheckBox mPolicyCheckbox;

    /**
     * Stays null until a date is picked in showDatePickerDialog; attemptSignup refuses to send
     * while it is null.
     */
    private Date mBirthdate;
    /**
     * Set only by updateLocation, after the coordinates pass isValidLatLng; postSignupUser reads
     * its latitude and longitude.
     */
    private Location mLocation;
    private OneTimeLocationHelper mOneTimeLocationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mNameView = (EditText) findViewById(R.id.signup_name);
        mEmailView = (EditText) findViewById(R.id.signup_email);
        mPasswordView = (EditText) findViewById(R.id.signup_password);
        mDateView = (EditText) findViewById(R.id.signup_date);
        mLocationView = (EditText) findViewById(R.id.signup_location);
        ImageButton locationButton = (ImageButton) findViewById(R.id.signup_location_button);
        mRadioSexGroup = (RadioGroup) findViewById(R.id.signup_radio_sex);
        mPolicyCheckbox = (CheckBox) findViewById(R.id.signup_privacy_policy_checkbox);
        TextView policyTextView = (TextView) findViewById(R.id.signup_privacy_policy_textview);
        Button registerButton = (Button) findViewById(R.id.signup_register_button);

        // The activity itself is the listener, so the location results arrive in the
        // onSingleLocation callbacks at the end of this class.
        mOneTimeLocationHelper = new OneTimeLocationHelper(this, true, this);

        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateView.setError(null);
                showDatePickerDialog();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationView.setError(null);
                // When this check does not pass at once, a grant that later arrives under
                // REQUEST_LOCATION_SOCIAL also reaches setOwnLocation, through
                // onRequestPermissionsResult.
                if (PermissionHelper.accessLocationEnabledSocialSignup(SignupActivity.this)) {
                    setOwnLocation();
                }
            }
        });

        mLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationView.setError(null);
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(SignupActivity.this);
                    // The picked place comes back in onActivityResult under the same request-code
                    // constant from LoginActivity.
                    startActivityForResult(intent, LoginActivity.PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
            }
        });

        policyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy))));
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the helper created in onCreate and releases its link to this activity.
        mOneTimeLocationHelper.onDetachListener();
    }

    private void attemptSignup() {
        // The policy box is checked before anything else, so while it is unchecked no field errors
        // are set and nothing is sent.
        if (!mPolicyCheckbox.isChecked()) {
            showDialog(getString(R.string.signup_privacy_policy_error));
            return;
        }

        // Old errors are cleared so that only the failures of this attempt are shown.
        mNameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mDateView.setError(null);
        mLocationView.setError(null);

        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Any selection other than the female button, including no selection at all, is sent as
        // "Male".
        String gender = mRadioSexGroup.getCheckedRadioButtonId() == R.id.signup_radio_female ? "Female" : "Male";

        boolean cancel = false;
        View focusView = null;

        // The checks run from the bottom field up, so focusView ends on the topmost failing field;
        // for example, with an empty name and no location, focus goes to the name field.
        if (mLocation == null) {
            mLocationView.setError(getString(R.string.error_field_required));
            focusView = mLocationView;
            cancel = true;
        }

        if (mBirthdate == null) {
            mDateView.setError(getString(R.string.error_field_required));
            focusView = mDateView;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!ValidationHelper.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!ValidationHelper.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_required));
            focusView = mNameView;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is not null here.
        if (cancel) {
            focusView.requestFocus();
        } else if (!RequestManager.getInstance().isNetworkOnline()) {
            showDialog(getString(R.string.error_own_network_offline_dialog_text));
        } else {
            postSignupUser(email, password, name, gender);
        }
    }

    private void postSignupUser(final String email, String password, String name, String gender) {
        // Each callback acts only while the activity is not paused, and each one hides the loading
        // dialog opened below before showing its result.
        TeldeZoResponseListener response = new TeldeZoResponseListener(SignupActivity.this) {

            // Success needs a MessageWS with status 200; any other object type is ignored. The
            // e-mail is captured as final so that it can go into the result Intent.
            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (!isPaused() && object instanceof MessageWS) {
                    hideWSLoadingDialog();
                    MessageWS messageWS = (MessageWS) object;
                    if (messageWS.getStatus() == 200) {
                        Intent data = new Intent();
                        data.putExtra("bundle.key.signup.email", email);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        showDialog(getString(R.string.error_standard_message));
                    }
                }
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                // Shows the server's own message text when a functional error carries one.
                if (!isPaused() && messageWS != null) {
                    hideWSLoadingDialog();
                    showDialog(messageWS.getMsg());
                }
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                // Any transport or HTTP failure gets the same generic "not available" message.
                if (!isPaused()) {
                    hideWSLoadingDialog();
                    showDialog(getString(R.string.error_webservice_not_available));
                }
            }
        };

        displayWSLoadingDialog(getString(R.string.general_loading_dialog_message));

        // attemptSignup only calls this method once mLocation and mBirthdate are both non-null, so
        // the dereferences here hold.
        RequestManager.getInstance().postRegisterUser("Local", null, email, password, name,
                mLocation.getLatitude(), mLocation.getLongitude(), mBirthdate, gender, response);
    }

    private void showDatePickerDialog() {
        // The picker opens on the date already chosen, or on today when none has been chosen yet.
        final Calendar calendar = Calendar.getInstance();
        if (mBirthdate != null) {
            calendar.setTime(mBirthdate);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                // Hours and minutes are set to zero, but the seconds and milliseconds of the
                // current time remain. The month is zero-based, so the text adds 1; for example,
                // picking 5 March 1990 gives month 2 and the text "5 / 3 / 1990".
                selected.set(year, month, dayOfMonth, 0, 0);
                mBirthdate = selected.getTime();
                mDateView.setText(dayOfMonth + " / " + (month + 1) + " / " + year);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Birth dates between criteria_max_age and criteria_min_age years ago.
        final Calendar cMin = Calendar.getInstance();
        // cMin lies min_age years back and becomes the latest date allowed; cMax lies max_age
        // years back and becomes the earliest. For example, with values of 18 and 99, only birth
        // dates between 99 and 18 years ago can be picked.
        cMin.add(Calendar.YEAR, -getResources().getInteger(R.integer.criteria_min_age));
        final Calendar cMax = Calendar.getInstance();
        cMax.add(Calendar.YEAR, -getResources().getInteger(R.integer.criteria_max_age));
        datePickerDialog.getDatePicker().setMinDate(cMax.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(cMin.getTimeInMillis());

        datePickerDialog.show();
    }

    private void setOwnLocation() {
        // The dialog is hidden again in whichever of the four listener callbacks answers.
        displayWSLoadingDialog(getString(R.string.general_gps_dialog_message));
        mOneTimeLocationHelper.getLastLocation();
    }

    private void updateLocation(Location location) {
        // A null or out-of-range location only shows a toast and leaves any earlier mLocation in
        // place.
        if (location != null && OneTimeLocationHelper.isValidLatLng(location.getLatitude(), location.getLongitude())) {
            mLocation = location;
            String addressName = OneTimeLocationHelper.getLocationName(this, location.getLatitude(), location.getLongitude());
            // Without a place name the coordinates are shown.
            mLocationView.setText(!StringUtils.isEmpty(addressName) ? addressName
                    : location.getLatitude() + ", " + location.getLongitude());
        } else {
            Toast.makeText(this, getString(R.string.error_location_not_valid), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled autocomplete and any other request code are ignored.
        if (requestCode == LoginActivity.PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK) {
            Place place = PlaceAutocomplete.getPlace(this, data);
            if (place != null) {
                // Only the place's coordinates are copied into the Location, which then passes the
                // same check in updateLocation as a GPS fix.
                Location location = new Location("");
                location.setLatitude(place.getLatLng().latitude);
                location.setLongitude(place.getLatLng().longitude);
                updateLocation(location);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_LOCATION_SOCIAL) {
            // An empty grantResults array, as when the request is cancelled, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setOwnLocation();
            } else {
                Toast.makeText(this, getString(R.string.error_location_permission_missing), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSingleLocationRequestCompleted(Location location) {
        hideWSLoadingDialog();
        // A null fix shows a generic error and keeps any earlier mLocation.
        if (location != null) {
            updateLocation(location);
        } else {
            Toast.makeText(this, getString(R.string.error_standard_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSingleLocationGoToSettingsClicked() {
        hideWSLoadingDialog();
        Toast.makeText(this, getString(R.string.teldezo_access_location_settings_switch_on), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSingleLocationGoToSettingsOnCancelClicked(Location location) {
        // The offered location is not used; this callback only closes the loading dialog.
        hideWSLoadingDialog();
    }

    @Override
    public void onSingleLocationNoPermission() {
        // Only closes the loading dialog; no message is shown.
        hideWSLoadingDialog();
    }
}
