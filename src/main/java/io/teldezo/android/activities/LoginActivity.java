/*
 * Runs the sign-in screen for email and password, Facebook and Google accounts, and routes every
 * attempt through one chain of asynchronous steps. An attempt starts the GCM registration service,
 * whose completion broadcast calls attemptLogin. That method asks OneTimeLocationHelper for a
 * one-off location, and the location callback fetches the server address and finally posts the
 * login request. Fields such as mSocialMediaID, mSocialMediaType, mEmail, mGCMToken and mGPSInfo
 * carry state between these steps, and an empty mSocialMediaID marks a plain email login. When the
 * server answers a first social login with status 810 or 811, a dialog collects missing profile
 * data or links the social account to an existing one, and a successful reply re-runs the login
 * request. The same server-address lookup also comes before the password-reset request.
 */
package io.teldezo.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.helpers.ValidationHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.UserAuth;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.service.gcm.GCMRegistrationIntentService;
import io.teldezo.android.utils.StringUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Implements the single-location callbacks so OneTimeLocationHelper can report back into the login
 * chain, and the connection-failure callback that enableAutoManage uses for the Google API client.
 */
public class LoginActivity extends AbstractActivity implements OneTimeLocationHelper.OnGpsSingleLocationListener, GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Receives Facebook login results that onActivityResult forwards from its default branch; the
     * callback registered in onCreate runs from it.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * SOCIAL_FACEBOOK_TYPE and SOCIAL_GOOGLE_TYPE are the values stored in mSocialMediaType; 0
     * means no social provider is active, which is what logOutFacebook and googleLoginFailed reset
     * it to.
     */
    public static final int SOCIAL_FACEBOOK_TYPE = 50;
    public static final int SOCIAL_GOOGLE_TYPE = 51;
    private int mSocialMediaType = 0;
    /**
     * Null or empty selects the email branch in attemptLogin; set only after a social profile
     * passes proceedWithSocialNetworkUserInfo, and cleared by the email button, conductSignIn and
     * every sign-out or reset method.
     */
    private String mSocialMediaID;
    /**
     * Birthday from the Facebook profile or from the picker in the registration dialog; Google
     * logins leave it null, which forces the user to pick a date before registering.
     */
    private Date mSocialMediaBirthday;
    /**
     * Token read from shared preferences when the registration broadcast arrives, then sent with
     * every login request.
     */
    private String mGCMToken;
    /**
     * Last valid fix from the location step; it keeps its previous value when a new lookup is null
     * or invalid, and callLoginWS falls back to fixed coordinates while it is null.
     */
    private Location mGPSInfo;
    private String mSocialMediaName;
    private GoogleSignInAccount mGoogleInfo;
    /**
     * Request code that matches the Google sign-in intent to its result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Registered in onResume and unregistered in onPause, so a registration broadcast that arrives
     * while the screen is paused is not seen.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private EditText mSocialDateView;
    private ImageButton mSocialDateImageView;
    /**
     * mDay, mMonth and mYear seed the date picker; mMonth is zero-based as in Calendar.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    private Calendar mDateCalendar;
    /**
     * Location chosen for social registration; only updateLocationTextViewSocialSignup sets it,
     * after the address lookup returns a name.
     */
    private Location mSocialLocationSignup;

    private LoginButton mFacebookButton;
    private SignInButton mGoogleButton;
    // UI references.
    private AutoCompleteTextView mEmailView;
    /**
     * Holds the typed email captured at the button tap for email logins, or the profile email for
     * social logins; both paths send it through callLoginWS.
     */
    private String mEmail;
    private EditText mPasswordView;
    private String mPassword;
    private View mProgressView;
    private View mLoginFormView;
    private TextView mLoginProgressView;
    private Button mEmailSignInButton;
    private CheckBox mRememberMeCheckBox;
    private View mSeperator;
    private Button mRegisterButton;
    /**
     * Either "Male" or "Female", normalized in proceedWithSocialNetworkUserInfo and used to
     * preselect the registration dialog's radio button.
     */
    private String mSocialMediaGender;
    /**
     * Holds whichever link-account or registration dialog is current; building a new one dismisses
     * the previous one, and the link and register success callbacks dismiss it.
     */
    private AlertDialog mSocialSignupAlertDialog;
    private TextView mForgotPassword;
    /**
     * Application context, assigned in onCreate after the Play Services check, so it stays null if
     * that check fails.
     */
    private Context mContext;
    private EditText mSocialLocationView;
    /**
     * True when the pending location request fills the registration dialog rather than continuing
     * the login; every location callback branches on it.
     */
    private boolean mSocialSingupGetLastLocationCalled=false;
    /**
     * Set when a social attempt fails or is cancelled, so onResume hides the progress again;
     * showProgress ignores calls while the activity is paused, which is the case while another
     * activity is in front.
     */
    private boolean mSocialNetworkCancelProgress =false;
    /**
     * Request code for the place picker opened from the registration dialog's location field.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 61;
    private OneTimeLocationHelper mOneTimeLocationHelper;
    /**
     * Request code for SignupActivity; an OK result prefills the email field with the new
     * account's address.
     */
    public final int SIGNUP_ACTIVTY = 300;
    /**
     * Null until onCreate looks it up; showProgress does nothing while it is null.
     */
    private View mEmailLoginFormView;
    private GoogleApiClient mGoogleApiClient;

    /**
     * The superclass finishes the screen, then both provider sessions are signed out and the
     * social state is cleared, so no provider session outlives the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        googleLoginFailed(false);
        logOutFacebook();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before the callback manager and LoginManager are used
        // below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        mFacebookCallbackManager = CallbackManager.Factory.create();
        // Clears any leftover Facebook session, so each visit starts a fresh Facebook login.
        LoginManager.getInstance().logOut();

        setContentView(R.layout.activity_login);
        // Without Play Services the rest of setup is skipped, which leaves the views, listeners
        // and mContext unassigned.
        if(!DeviceHelper.checkPlayServices(this)) {
         return;
        }

        mContext=getApplicationContext();

        // Resets the launcher icon's badge count.
        ShortcutBadger.removeCount(mContext);

        // The helper reports back through this activity's OnGpsSingleLocationListener methods.
        mOneTimeLocationHelper = new OneTimeLocationHelper(this,true,this);
        mGoogleButton = (SignInButton) findViewById(R.id.loging_google);

        // Replaces the label of the Google button; setGooglePlusButtonText sets it on the button's
        // first TextView child.
        setGooglePlusButtonText(mGoogleButton,getString(R.string.login_register_google));

        mGoogleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress stays visible until handleGoogleSignInResult or a failure path
                // hides it.
                showProgress(true);
                // The sign-in activity returns its result to onActivityResult under RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                LoginActivity.this.startActivityForResult(signInIntent, RC_SIGN_IN);
            }

        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, (GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mFacebookButton = (LoginButton)findViewById(R.id.login_facebook);
        mLoginProgressView = (TextView)findViewById(R.id.login_progress_text);
        mFacebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows the progress; the login result comes back through the callback
                // registered below.
                showProgress(true);
            }
        });
        mFacebookButton.setReadPermissions(Arrays.asList(new String[]{"email, user_birthday, public_profile"}));
        mSocialMediaID = null;
        // onSuccess fetches the user's profile with a Graph "me" request; onCancel and onError
        // sign out of Facebook and show the permission toast.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(
                            JSONObject me,
                            GraphResponse response) {
                        // A Graph error aborts the attempt; otherwise the profile fields go to the
                        // path shared with Google.
                        if (response.getError() != null) {
                            showFacebookLoginAlert();
                            showProgress(false);
                        } else {
                            String email = me.optString("email");
                            String id = me.optString("id");
                            Date birthdate;
                            String date = me.optString("birthday");
                            // A missing birthday falls back to DateHelper.getAgeDate(30), so the
                            // registration dialog still has a date to show.
                            if(StringUtils.isEmpty(date))
                                birthdate = DateHelper.getAgeDate(30);
                            else
                                birthdate = DateHelper.getFacebookDate(date);

                            String gender = me.optString("gender");
                            String name = me.optString("first_name");

                            // Email, id and gender are validated there; an empty gender from Graph
                            // fails the attempt.
                            proceedWithSocialNetworkUserInfo(email,gender,birthdate,id,name,SOCIAL_FACEBOOK_TYPE);
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // Field list for the me request; each field read in onCompleted must be named here
                // to come back.
                parameters.putString("fields", "id, email, birthday, gender, first_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                showFacebookLoginAlert();
            }

            @Override
            public void onError(FacebookException exception) {
                showFacebookLoginAlert();
            }
        });

        // Runs when the GCM service broadcasts completion: a saved token continues the login
        // through attemptLogin, otherwise the attempt ends with a toast.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
                // An empty or missing value under this key counts as failed registration.
                String sentToken = sharedPreferences.getString("io.teldezo.android.intent.action.gcm.sent.token.string", null);
                if(!StringUtils.isEmpty(sentToken)){
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // Clears the force-refresh flag and records the refresh time alongside the new
                    // token.
                    edit.putBoolean("io.teldezo.android.preference.force.refresh.gcm.token", false);
                    edit.putLong("io.teldezo.android.preference.last.date.refresh.gcm.token.date", new Date().getTime());
                    edit.apply();
                    mGCMToken=sentToken;
                    // Continues the chain started by conductSignIn or
                    // proceedWithSocialNetworkUserInfo.
                    attemptLogin();
                }
                else{

                    // Only a social attempt has a provider session to close; an email attempt just
                    // hides the progress.
                    if(!StringUtils.isEmpty(mSocialMediaID)){
                        switch (mSocialMediaType) {
                            case LoginActivity.SOCIAL_FACEBOOK_TYPE:
                                logOutFacebook();
                                break;
                            case LoginActivity.SOCIAL_GOOGLE_TYPE:
                                googleLoginFailed(false);
                                break;
                        }
                    }

                    LoginActivity.this.showProgress(false);
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.error_gcm_token_error_message), Toast.LENGTH_SHORT).show();
                }
            }
        };

        //Receive Toast String
        Intent intent=getIntent();
        // Callers can pass a message under this extra key to be shown as a toast on arrival.
        if (intent!=null){
            if(intent.hasExtra("bundle.key.login.toast")){
                String toastMsg = intent.getStringExtra("bundle.key.login.toast");
                if(!StringUtils.isEmpty(toastMsg)){
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean result = false;
                // Treats both the custom login IME action and a plain Enter key (IME_NULL) as a
                // tap on the sign-in button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    mEmailSignInButton.performClick();
                    result = true;
                }
                return result;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the attempt as an email login, so attemptLogin later takes the branch that
                // saves or clears the remembered email.
                mSocialMediaID = null;
                DeviceHelper.closeKeyboard(LoginActivity.this, mEmailSignInButton);
                mEmailView.setError(null);
                mPasswordView.setError(null);

                mEmail = mEmailView.getText().toString();
                mPassword = mPasswordView.getText().toString();

                // The password is checked before the email, so when both are empty the email field
                // gets focus, because the later check overwrites focusView.
                boolean cancel = false;
                View focusView = null;

                // Check that a password was entered.
                if (TextUtils.isEmpty(mPassword)) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordView;
                    cancel = true;
                }

                // Check that an email address was entered.
                if (TextUtils.isEmpty(mEmail)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Only presence is checked here; the server judges the credentials.
                    conductSignIn();
                }
            }
        });

        mRememberMeCheckBox = (CheckBox)findViewById(R.id.login_checkbox_remember_me);
        mSeperator=findViewById(R.id.login_seperator);
        mRegisterButton=(Button)findViewById(R.id.login_register);
        mForgotPassword=(TextView)findViewById(R.id.login_forgot_password);

        mForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showResetPasswordDialog();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mEmailLoginFormView = findViewById(R.id.email_login_form);

        SharedPreferences sharedPreferences= TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
        // A stored email means remember-me was on at the last email login; the email is restored
        // and focus jumps to the password.
        String mailShared = sharedPreferences.getString("io.teldezo.android.preference.key.loginemail.member.string", "");
        if (!StringUtils.isEmpty(mailShared)){
            mRememberMeCheckBox.setChecked(Boolean.TRUE);
            mEmailView.setText(mailShared);
            mPasswordView.requestFocus();
        }else{
            mRememberMeCheckBox.setChecked(Boolean.FALSE);
        }

        mRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this, SignupActivity.class);
                // The result arrives in onActivityResult under SIGNUP_ACTIVTY.
                LoginActivity.this.startActivityForResult(intent, SIGNUP_ACTIVTY);
            }
        });

        // Starts with Google signed out and all social state cleared.
        googleLoginFailed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper may be null if onCreate returned early at the Play Services check.
        if(mOneTimeLocationHelper!=null){
            mOneTimeLocationHelper.onDetachListener();
        }
    }

    /**
     * Starts an email login by showing progress and launching GCM registration, whose broadcast
     * resumes the chain; when PermissionHelper.accessLocationEnabled returns false the service is
     * not started here.
     */
    private void conductSignIn() {
        showProgress(true);
        mSocialMediaID = null;

        if (PermissionHelper.accessLocationEnabled(this)) {
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 6 leads to the same location lookup as the registration dialog's location button;
        // code 3 starts GCM registration.
        switch (requestCode) {

            case 6: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setOwnLocationForSocialSingup();
                } else {
                    Toast.makeText(mContext, getString(R.string.error_location_permission_missing), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 3: {

                // Starts registration whether or not the permission was granted.
                Intent intent = new Intent(this, GCMRegistrationIntentService.class);
                startService(intent);

            }
            break;
        }
    }


    /**
     * Shows a loading dialog and requests one location; the flag sends the result to the
     * registration dialog's location field instead of the login chain.
     */
    private void setOwnLocationForSocialSingup() {
        String message = mContext.getString(R.string.general_gps_dialog_message);
        displayWSLoadingDialog(message);

        if(mOneTimeLocationHelper==null){
            mOneTimeLocationHelper = new OneTimeLocationHelper(this,true,this);
        }

        mSocialSingupGetLastLocationCalled=true;
        mOneTimeLocationHelper.getLastLocation();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Enlarges the Facebook icon by 1.45; an icon 24 px wide gets bounds 34 px wide, because
        // the int cast truncates 34.8.
        Drawable fbicon = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        float scale = 1.45f;
        fbicon.setBounds(0, 0, (int)(fbicon.getIntrinsicWidth()*scale), (int)(fbicon.getIntrinsicHeight()*scale));
        // setCompoundDrawables uses the bounds set above, so the scaled size takes effect.
        mFacebookButton.setCompoundDrawables(fbicon,null,null,null);
        mFacebookButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        mFacebookButton.setPadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr), getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0, getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    /**
     * Signs out of Facebook and sets the flag so onResume hides the progress, since showProgress
     * is ignored while paused.
     */
    private void showFacebookLoginAlert(){
        logOutFacebook();
        showProgress(false);
        mSocialNetworkCancelProgress=true;

        Toast.makeText(getApplicationContext(), getString(R.string.login_fb_permission_not_granted), Toast.LENGTH_LONG).show();
    }

    /**
     * Same deferred progress reset as the Facebook alert, but without signing out;
     * googleLoginFailed does the Google sign-out.
     */
    private void showGoogleLoginAlert() {
        showProgress(false);
        mSocialNetworkCancelProgress=true;

        Toast.makeText(getApplicationContext(), getString(R.string.login_google_permission_not_granted), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case SIGNUP_ACTIVTY: {
                if(resultCode==RESULT_OK){
                    // Signup returns the new account's email; it prefills the field, forces the
                    // keyboard up and focuses the password. The success toast appears for any OK
                    // result, with or without an email.
                    String email =data.getStringExtra("bundle.key.signup.email");
                    if (!StringUtils.isEmpty(email)){
                        mEmailView.setText(email);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                        mPasswordView.requestFocus();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.signup_succesful), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case RC_SIGN_IN: {
                // handleGoogleSignInResult ignores a null result.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
            }
            break;
            case PLACE_AUTOCOMPLETE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The chosen place becomes a Location, so it goes through the same address
                    // lookup and checks as a GPS fix.
                    Place place = PlaceAutocomplete.getPlace(this, data);

                    if(place!=null){

                        Location location = new Location("");

                        location.setLatitude(place.getLatLng().latitude);
                        location.setLongitude(place.getLatLng().longitude);
                        updateLocationTextViewSocialSignup(location);
                    }

                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    // RESULT_ERROR shows the places API's own status message; a cancelled pick
                    // changes nothing.
                    Status status = PlaceAutocomplete.getStatus(this, data);
                    Toast.makeText(this, status.getStatusMessage(), Toast.LENGTH_LONG).show();
                }
                break;

            default:{
                // Any other request code, including the one used by the Facebook login, goes to
                // the Facebook callback manager.
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reset dialog: a valid email goes through getServerRootAddress, which posts the reset once
     * the server address is known. An empty entry closes the dialog without any request.
     */
    public void showResetPasswordDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_reset_password_login, null);
        dialogBuilder.setView(dialogView);

        final EditText edt = (EditText) dialogView.findViewById(R.id.reset_password_edittext);

        dialogBuilder.setTitle(getString(R.string.password_reset_title));

        dialogBuilder.setPositiveButton(getString(R.string.general_send), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String email = edt.getText().toString();
                if (!StringUtils.isEmpty(email)){
                    // An invalid email or an offline device shows a message instead; the dialog
                    // has already closed, so the user must open it again.
                    if (ValidationHelper.isEmailValid(email)){
                        if (RequestManager.getInstance().isNetworkOnline() ){

                            getServerRootAddress(email);

                        } else {
                            showDialog(getString(R.string.error_own_network_offline_dialog_text));
                        }

                    } else {
                        showDialog(getString(R.string.error_invalid_email));
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }


    /**
     * Runs from the GCM broadcast. Email logins first save or clear the remembered email according
     * to the checkbox; both branches then request a location through requestUserLogin.
     */
    public void attemptLogin() {

        if (StringUtils.isEmpty(mSocialMediaID)) {
            // Reset errors.
            mEmailView.setError(null);
            mPasswordView.setError(null);


            showProgress(true);

            SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
            SharedPreferences.Editor edit = pref.edit();

            // Stores mEmail as captured at the button tap, not the field's current text.
            if (mRememberMeCheckBox.isChecked()) {
                edit.putString("io.teldezo.android.preference.key.loginemail.member.string", mEmail);
            }else{
                edit.remove("io.teldezo.android.preference.key.loginemail.member.string");
            }
            edit.apply();
            requestUserLogin(false);


        } else {
            // The social branch leaves the remembered-email preference untouched.
            requestUserLogin(true);
        }
    }


    /**
     * Swaps the email form, separator, register button and forgot-password link for the progress
     * views, and back. Does nothing while the activity is paused or before the form view has been
     * looked up.
     */
    public void showProgress(final boolean show) {
        if(isPaused()){
            return;
        }

        if(mEmailLoginFormView==null){
            return;
        }

        // From API 13 on, visibility is set at once and alpha is then animated; each end listener
        // applies the final visibility again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // config_shortAnimTime is the platform's short animation duration in milliseconds.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mEmailLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mSeperator.setVisibility(show ? View.GONE:View.VISIBLE);
            mRegisterButton.setVisibility(show ? View.GONE: View.VISIBLE);
            mForgotPassword.setVisibility(show ? View.GONE : View.VISIBLE);

            mEmailLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0.0f : 1.0f).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            mEmailLoginFormView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                            mSeperator.setVisibility(show ? View.GONE:View.VISIBLE);
                            mRegisterButton.setVisibility(show ? View.GONE : View.VISIBLE);
                            mForgotPassword.setVisibility(show ? View.GONE: View.VISIBLE);
                        }
                    });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1.0f : 0.0f).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            mProgressView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });
        } else {

            // Older releases only toggle visibility, without animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            mEmailLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mSeperator.setVisibility(show ? View.GONE:View.VISIBLE);
            mRegisterButton.setVisibility(show ? View.GONE : View.VISIBLE);
            mForgotPassword.setVisibility(show ? View.GONE : View.VISIBLE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Register
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("io.teldezo.android.intent.action.gcm.registration.complete"));

        // Applies a progress reset that was skipped while the activity was paused.
        if(mSocialNetworkCancelProgress){
            showProgress(false);
            mSocialNetworkCancelProgress=false;
        }
    }


    @Override
    protected void onPause() {
        //Unregister
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Requests one location with the flag cleared, so the result continues to the server-address
     * lookup and from there to callLoginWS(false).
     */
    private void requestUserLogin(boolean isSocialMediaLogin) {
        if(mOneTimeLocationHelper==null){
            mOneTimeLocationHelper = new OneTimeLocationHelper(this,true,this);
        }

        mSocialSingupGetLastLocationCalled=false;
        mOneTimeLocationHelper.getLastLocation();
    }

    /**
     * Posts the credentials, social id and type, GCM token and position. When isSocialMediaLogin
     * is true, a link or registration has just succeeded, so statuses 810 and 811 fall through to
     * the generic failure handling instead of opening the dialogs again.
     */
    private void callLoginWS(final boolean isSocialMediaLogin){

        // Publishes the position app-wide; without a fix, fixed fallback coordinates are used.
        if(mGPSInfo!=null){
            TeldeZoApplication.mUserLat=mGPSInfo.getLatitude();
            TeldeZoApplication.mUserLng=mGPSInfo.getLongitude();
        } else {
            TeldeZoApplication.mUserLat=40.7141667;
            TeldeZoApplication.mUserLng=-74.0063889;
        }

        TeldeZoResponseListener response = new TeldeZoResponseListener(LoginActivity.this) {

            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                // On any HTTP success this signs out of Facebook and clears the social id and type
                // before the payload is examined.
                logOutFacebook();

                boolean progressSetToFalse = false;

                if (object instanceof UserAuth) {
                    UserAuth userAuthEnvelope = (UserAuth) object;
                    if (userAuthEnvelope != null && userAuthEnvelope.getUser() != null) {
                        userAuthEnvelope.getUser();

                        boolean error = false;
                        if (userAuthEnvelope.getUser() == null) {
                            error = true;
                            if(!isPaused()){
                                showDialog(getString(R.string.error_login_user_null));
                            }
                        }
                        else if (userAuthEnvelope.getDefaultClub() == null) {
                            // A login that comes back without a default club is rejected with its
                            // own message.
                            error = true;
                            if(!isPaused()){
                                showDialog(getString(R.string.error_login_organisation_null));
                            }
                        }

                        if (!error) {

                            SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
                            SharedPreferences.Editor edit = pref.edit();
                            // Records that the user is no longer logged out.
                            edit.putBoolean("io.teldezo.android.preference.logout.boolean", false);
                            edit.apply();

                            // Stores the user, session token and default club as the active
                            // session even while paused; opening MainActivity and finishing only
                            // happen while resumed.
                            TeldeZoApplication.setActiveUser(userAuthEnvelope.getUser(),userAuthEnvelope.getSessionToken(),userAuthEnvelope.getDefaultClub());

                            if(!isPaused()){
                                hideWSLoadingDialog();
                                progressSetToFalse=true;
                                logOutFacebook();
                                googleLoginFailed(false);
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }
                    }
                }

                // Payloads that are not UserAuth, and rejected logins, hide the progress here.
                if(!progressSetToFalse){
                    showProgress(false);
                }
                return;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {

                if(!isPaused() && messageWS!=null){

                    // On a first login attempt, 810 opens the registration dialog and 811 the link
                    // dialog; the provider name chosen here is later sent as the account type.
                    if(messageWS.getStatus()==810 && !isSocialMediaLogin){

                        // Defaults to "Facebook" unless Google is the active type.
                        String socialMediaString = "Facebook";
                        if(mSocialMediaType==SOCIAL_GOOGLE_TYPE){
                            socialMediaString = "GooglePlus";
                        }

                        showRegisterSocialProfileDialog(socialMediaString);
                    }
                    else if (messageWS.getStatus()== 811 && !isSocialMediaLogin) {

                        String socialMediaString = "Facebook";
                        if(mSocialMediaType==SOCIAL_GOOGLE_TYPE){
                            socialMediaString = "GooglePlus";
                        }

                        linkSocialAcountDialog(socialMediaString);

                    } else {
                        // Other statuses end the attempt according to the provider; Google's case
                        // hides the dialog and progress through googleLoginFailed.
                        switch (mSocialMediaType){
                            case SOCIAL_FACEBOOK_TYPE:{
                                LoginActivity.this.hideWSLoadingDialog();
                                showDialog(getString(R.string.error_standard_message_short));
                                logOutFacebook();
                                showProgress(false);
                            }
                            break;

                            case SOCIAL_GOOGLE_TYPE:{
                                googleLoginFailed(false);
                            }
                            break;

                            default:{
                                LoginActivity.this.hideWSLoadingDialog();
                                showDialog(getString(R.string.login_error_standard_message_login));
                                logOutFacebook();
                                showProgress(false);
                            }
                        }

                    }

                }

                return;
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if(!isPaused()){

                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.error_webservice_not_available));
                    logOutFacebook();
                    showProgress(false);
                }
                return;
            }
        };
        // Email logins send a null social id and type 0; social logins send the provider id and
        // type together with the profile email.
        RequestManager.getInstance().postLoginUserLocal(mSocialMediaID,TeldeZoApplication.mUserLat,TeldeZoApplication.mUserLng,mSocialMediaType,mEmail,mPassword,mGCMToken,response);
    }

    /**
     * Links the social account to an existing account given by email and password; loginType is
     * "Facebook" or "GooglePlus" and the last argument is the social id.
     */
    private void postLinkSocialAccount(String email,String password,String loginType,String googlePlusId) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(LoginActivity.this) {

            public void onResponseHTTP(JacksonJsonRequest request, Object object) {

                if(!isPaused() && object instanceof MessageWS){
                    MessageWS messageWS = (MessageWS) object;
                    // A status of 200 inside the message means success; any other status shows the
                    // generic error.
                    if(messageWS != null && messageWS.getStatus() == 200){
                        Toast.makeText(LoginActivity.this.getApplicationContext(),getString(R.string.login_link_social_title_success),Toast.LENGTH_LONG).show();

                        if(LoginActivity.this.mSocialSignupAlertDialog!=null && LoginActivity.this.mSocialSignupAlertDialog.isShowing()){
                            LoginActivity.this.mSocialSignupAlertDialog.dismiss();
                        }

                        hideWSLoadingDialog();

                        showProgress(true);

                        // Retries the login directly, reusing the token, position and server
                        // address from the first attempt, with isSocialMediaLogin true so a
                        // repeated 810 or 811 does not reopen the dialogs.
                        callLoginWS(true);

                    }else {
                        showProgress(false);
                        showDialog(getString(R.string.error_standard_message));
                    }
                }
                return;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {

                if(!isPaused() && messageWS!=null){
                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.login_error_standard_message_login));
                }

                showProgress(false);
                return;
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if(!isPaused()){
                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.error_webservice_not_available));

                }
                showProgress(false);
                return;
            }
        };
        // The loading dialog is shown before sending, and the error callbacks hide it while the
        // screen is resumed.
        String message = mContext.getString(R.string.general_loading_dialog_message);
        displayWSLoadingDialog(message);

        RequestManager.getInstance().linkSocialNetworkAccount(email,password,loginType,googlePlusId, response);
    }


    /**
     * Registers a new account from the registration dialog's fields, then logs in the same way as
     * a successful link.
     */
    private void postSignupSocialMediaUser(String accountType, String googlePlusId, String email, String password, String name,
                                           double lat, double lng, Date birthdate,String gender) {

        TeldeZoResponseListener response = new TeldeZoResponseListener(LoginActivity.this) {

            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if(!isPaused() && object instanceof MessageWS){
                    MessageWS messageWS = (MessageWS) object;
                    if(messageWS != null && messageWS.getStatus() == 200){
                        Toast.makeText(LoginActivity.this.getApplicationContext(),getString(R.string.login_social_missing_title_success),Toast.LENGTH_LONG).show();

                        if(LoginActivity.this.mSocialSignupAlertDialog!=null && LoginActivity.this.mSocialSignupAlertDialog.isShowing()){
                            LoginActivity.this.mSocialSignupAlertDialog.dismiss();
                        }

                        hideWSLoadingDialog();

                        showProgress(true);

                        callLoginWS(true);

                    }else {
                        showProgress(false);
                        showDialog(getString(R.string.error_standard_message));
                    }
                }
                return;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {

                if(!isPaused() && messageWS!=null){
                    LoginActivity.this.hideWSLoadingDialog();
                    // Shows the server's own message, where the link request shows a fixed string.
                    showDialog(messageWS.getMsg());
                }

                showProgress(false);
                return;
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                if(!isPaused()){
                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.error_webservice_not_available));
                }

                showProgress(false);
                return;
            }
        };

        String message = mContext.getString(R.string.general_loading_dialog_message);
        displayWSLoadingDialog(message);

        RequestManager.getInstance().postRegisterUser(accountType, googlePlusId, email, password, name, lat, lng,birthdate,gender, response);
    }


    /**
     * Sends the reset once getServerRootAddress has the server address; a 200 status shows a
     * success toast, and every callback hides the progress unless the screen is paused.
     */
    private void postNewPassword(String email) {
        TeldeZoResponseListener response = new TeldeZoResponseListener(this) {

            public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                if (isPaused()) {
                    return;
                }

                if(object instanceof MessageWS){
                    hideWSLoadingDialog();

                    MessageWS msgWs=(MessageWS) object;
                    if(msgWs!=null && msgWs.getStatus()==200){
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.success_request_password_reset), Toast.LENGTH_SHORT).show();
                    } else {
                        showDialog(getString(R.string.error_standard_message));
                    }
                }

                showProgress(false);
                return;
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                if(isPaused()){
                    return;
                }

                if(messageWS!=null) {
                    hideWSLoadingDialog();
                    showDialog(getString(R.string.error_standard_message));
                }
                showProgress(false);
                return;
            }

            @Override
            public void onErrorHTTP(VolleyError volleyError,JacksonJsonRequest request) {
                if(isPaused()){
                    return;
                }
                hideWSLoadingDialog();
                showDialog(getString(R.string.error_webservice_not_available));
                showProgress(false);
                return;
            }
        };
        showProgress(true);

        RequestManager.getInstance().postNewPassword(email, response);
    }

    /**
     * Keeps the new location only if its coordinates pass isValidLatLng, then fetches the server
     * address with no reset email so that the login continues.
     */
    private void proceedWithGetServerRootAddress(Location location){
        if(location!=null && OneTimeLocationHelper.isValidLatLng(location.getLatitude(),location.getLongitude())){
            mGPSInfo=location;
        }

        getServerRootAddress(null);
    }

    /**
     * The user declined the settings prompt; an ongoing login continues with whatever location the
     * helper supplies.
     */
    @Override
    public void onSingleLocationGoToSettingsOnCancelClicked(Location location) {
        hideWSLoadingDialog();
        if(!mSocialSingupGetLastLocationCalled) {
           proceedWithGetServerRootAddress(location);
        }
    }

    /**
     * Without permission an ongoing login continues with no new fix, so mGPSInfo keeps any earlier
     * value or callLoginWS uses the fallback coordinates.
     */
    @Override
    public void onSingleLocationNoPermission(){
        hideWSLoadingDialog();

        if(!mSocialSingupGetLastLocationCalled){
            proceedWithGetServerRootAddress(null);
        }
    }

    /**
     * The user chose to open location settings, so an ongoing login is abandoned and the user is
     * told to switch location on.
     */
    @Override
    public void onSingleLocationGoToSettingsClicked() {
        hideWSLoadingDialog();
        if(!mSocialSingupGetLastLocationCalled){
            showProgress(false);
            logOutFacebook();
            Toast.makeText(this,getResources().getString(R.string.teldezo_access_location_settings_switch_on),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes the fix by the flag: to the registration dialog's location field, or onward in the
     * login chain.
     */
    @Override
    public void onSingleLocationRequestCompleted(Location location) {
        hideWSLoadingDialog();

        if(mSocialSingupGetLastLocationCalled){
            if(location!=null){
               updateLocationTextViewSocialSignup(location);
            } else {
                Toast.makeText(this, getString(R.string.error_standard_message),Toast.LENGTH_LONG).show();
            }

        } else {
            proceedWithGetServerRootAddress(location);
        }
    }

    /**
     * Reverse-geocodes the location into an address name; without a valid position and a non-empty
     * name, the field and mSocialLocationSignup keep their previous values.
     */
    private void updateLocationTextViewSocialSignup(Location location) {

        if(location!=null && OneTimeLocationHelper.isValidLatLng(location.getLatitude(),location.getLongitude())){
            String addressName=OneTimeLocationHelper.getLocationName(mContext,location.getLatitude(),location.getLongitude());
            if(!StringUtils.isEmpty(addressName)){
                mSocialLocationView.setText(addressName);

                this.mSocialLocationSignup=location;

            } else {
                Toast.makeText(this, getString(R.string.error_location_not_valid),Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_location_not_valid),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the server status to learn the current server address, then posts a password reset
     * for a non-empty email or otherwise the login. When offline it aborts at once, signing out of
     * Facebook.
     */
    private void getServerRootAddress(final String resetPasswordEmail) {
        if (RequestManager.getInstance().isNetworkOnline()) {

            TeldeZoResponseListener response = new TeldeZoResponseListener(LoginActivity.this) {

                public void onResponseHTTP(JacksonJsonRequest request, Object object) {
                    if(object instanceof io.teldezo.android.model.ws.results.Status) {
                        io.teldezo.android.model.ws.results.Status status = (io.teldezo.android.model.ws.results.Status) object;
                        if (status != null) {
                            String serverAdress = status.getServerAddress();
                            if (!StringUtils.isEmpty(serverAdress)) {

                                String currentServerAddress = TeldeZoApplication.getServerAddress();
                                // Saves the address only when none is stored or it differs from
                                // the stored one.
                                if(StringUtils.isEmpty(currentServerAddress) || !serverAdress.equals(currentServerAddress)){
                                    TeldeZoApplication.setServerAddress(serverAdress);
                                }

                                // A null email, as passed by proceedWithGetServerRootAddress,
                                // takes the login branch.
                                if(!StringUtils.isEmpty(resetPasswordEmail)){
                                    LoginActivity.this.postNewPassword(resetPasswordEmail);
                                }

                                else {
                                    LoginActivity.this.callLoginWS(false);
                                }
                            }
                        }
                        else {
                            // A null status ends the attempt like any other failure: dialog,
                            // progress hidden, Facebook signed out.
                            LoginActivity.this.hideWSLoadingDialog();
                            showDialog(getString(R.string.error_standard_message));
                            showProgress(false);
                            logOutFacebook();
                        }
                    }
                    else {
                        // A payload of an unexpected type ends the attempt the same way.
                        LoginActivity.this.hideWSLoadingDialog();
                        showDialog(getString(R.string.error_standard_message));
                        showProgress(false);
                        logOutFacebook();
                    }
                    return;
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                    if(isPaused()){
                    return;
                    }

                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.error_standard_message));
                    showProgress(false);
                    logOutFacebook();
                return;
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError,JacksonJsonRequest request) {
                    if(isPaused()){
                        return;
                    }

                    LoginActivity.this.hideWSLoadingDialog();
                    showDialog(getString(R.string.error_standard_message));
                    showProgress(false);
                    logOutFacebook();
                    return;
                }
            };
            RequestManager.getInstance().getServerStatus(response);

            // Only the reset path shows a loading dialog; the login path relies on the progress
            // view.
            if(!StringUtils.isEmpty(resetPasswordEmail)) {
                String message = mContext.getString(R.string.general_loading_dialog_message);

                displayWSLoadingDialog(message);
            }

            showProgress(true);

        } else {
            logOutFacebook();
            hideWSLoadingDialog();
            showProgress(false);
            showDialog(getString(R.string.error_own_network_offline_dialog_text));
        }
    }

    /**
     * Shared entry for both providers: rejects a profile that lacks a valid email, an id or a
     * gender; otherwise it stores the profile and starts GCM registration just as an email login
     * does.
     */
    private void proceedWithSocialNetworkUserInfo(String email,String gender,Date birthdate,String socialMediaId,String name,int socialMediaType){

        if (StringUtils.isEmpty(email) || !ValidationHelper.isEmailValid(email) || StringUtils.isEmpty(socialMediaId) || StringUtils.isEmpty(gender)){
            showProgress(false);
            switch (socialMediaType){
                case SOCIAL_FACEBOOK_TYPE:{
                    showFacebookLoginAlert();
                }
                break;

                case SOCIAL_GOOGLE_TYPE:{
                    googleLoginFailed(true);
                }
                break;
            }
        } else {

            mSocialMediaID=socialMediaId;
            mEmail=email;
            mSocialMediaBirthday=birthdate;
            mSocialMediaName=name;

            // Any value other than "male", such as "female", becomes "Female".
            if (gender.equals("male")) {
                mSocialMediaGender = "Male";
            } else {
                mSocialMediaGender = "Female";
            }

            mSocialMediaType=socialMediaType;

            showProgress(true);

            if(!StringUtils.isEmpty(mSocialMediaID)){
                // As in conductSignIn, registration starts here only when
                // PermissionHelper.accessLocationEnabled returns true.
                if (PermissionHelper.accessLocationEnabled(this)) {
                    Intent intent = new Intent(this, GCMRegistrationIntentService.class);
                    startService(intent);
                }
            } else {
                showProgress(false);
                switch (socialMediaType){
                    case SOCIAL_FACEBOOK_TYPE:{
                        showFacebookLoginAlert();
                    }
                    break;

                    case SOCIAL_GOOGLE_TYPE:{
                        googleLoginFailed(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Besides the SDK sign-out, this clears the social id and type, which makes a later
     * attemptLogin take the email branch, and hides the progress.
     */
    private void logOutFacebook(){
        mSocialMediaID=null;
        mSocialMediaType=0;
        LoginManager.getInstance().logOut();
        showProgress(false);
    }


    /**
     * A successful result needs an email and an id. The gender is passed as "male" and the
     * birthday as null, so the registration dialog preselects Male and requires a date. A null
     * result does nothing.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result != null) {

            if (result.isSuccess()) {

                GoogleSignInAccount googleInfo = result.getSignInAccount();
                if(googleInfo!=null && !StringUtils.isEmpty(googleInfo.getEmail()) && !StringUtils.isEmpty(googleInfo.getId())){

                    mGoogleInfo = googleInfo;

                    proceedWithSocialNetworkUserInfo(googleInfo.getEmail(), "male", null, googleInfo.getId(), googleInfo.getDisplayName(),SOCIAL_GOOGLE_TYPE);
                } else {
                    googleLoginFailed(true);
                }

            } else {
                result.getStatus().toString();
                googleLoginFailed(true);
            }
        }
    }

    /**
     * enableAutoManage reports Play Services connection failures here; they count as a failed
     * Google login and show the warning.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        googleLoginFailed(true);
    }

    /**
     * Common Google reset: signs out only when the client is connected, hides the loading dialog
     * and progress, optionally warns, and clears the social id and type whatever the provider was.
     */
    private void googleLoginFailed(boolean showWarning){
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }
        hideWSLoadingDialog();
        showProgress(false);
        if(showWarning){
            showGoogleLoginAlert();
        }
        mGoogleInfo=null;
        mSocialMediaID=null;
        mSocialMediaType=0;
    }


    /**
     * Dialog for status 811: asks for the existing account's email and password and posts a link
     * request carrying the social id.
     */
    private void linkSocialAcountDialog(final String socialMediaString){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_link_social_info, null);
        dialogBuilder.setView(dialogView);


        final EditText socialEmailEdt = (EditText) dialogView.findViewById(R.id.link_social_email);
        final EditText socialPasswordEdt = (EditText) dialogView.findViewById(R.id.link_social_password);
        TextView socialForgotPswTv = (TextView) dialogView.findViewById(R.id.link_social_forgot_password);

        socialForgotPswTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordDialog();
            }
        });

        // Prefills the profile email, which the user can still change.
        socialEmailEdt.setText(mEmail);
        socialPasswordEdt.requestFocus();

        // The buttons get null listeners here and real handlers in onShow, so a failed check keeps
        // the dialog open instead of the default dismiss on click.
        dialogBuilder.setPositiveButton(getString(R.string.login_action_sign_in),null);

        dialogBuilder.setNegativeButton(getString(R.string.general_cancel),null);

        dialogBuilder.setTitle(getString(R.string.login_link_social_title));

        if(mSocialSignupAlertDialog!=null && mSocialSignupAlertDialog.isShowing()){
            mSocialSignupAlertDialog.dismiss();
        }

        mSocialSignupAlertDialog=dialogBuilder.create();
        // Only the back key can cancel the dialog; the cancel listener then clears both providers'
        // sessions.
        mSocialSignupAlertDialog.setCanceledOnTouchOutside(false);
        mSocialSignupAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                googleLoginFailed(false);
                logOutFacebook();
            }
        });

        mSocialSignupAlertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String email=socialEmailEdt.getText().toString();
                        String password=socialPasswordEdt.getText().toString();

                        socialEmailEdt.setError(null);
                        socialPasswordEdt.setError(null);

                        boolean cancel = false;
                        View focusView = null;

                        // Check that a password was entered.
                        if (TextUtils.isEmpty(password)) {
                            socialPasswordEdt.setError(getString(R.string.error_field_required));
                            focusView = socialPasswordEdt;
                            cancel = true;
                        }

                        // Check that an email address was entered.
                        if (TextUtils.isEmpty(email)) {
                            socialEmailEdt.setError(getString(R.string.error_field_required));
                            focusView = socialEmailEdt;
                            cancel = true;
                        }

                        // As in the email form, the last failing check decides which field gets
                        // focus.
                        if (cancel) {
                            focusView.requestFocus();
                            Toast.makeText(getApplicationContext(),getString(R.string.signup_social_missing_input),Toast.LENGTH_LONG).show();
                        } else {

                            postLinkSocialAccount(email,password,socialMediaString,mSocialMediaID);

                        }
                    }
                });

                Button buttonNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling a Google link ends quietly, while cancelling a Facebook link
                        // shows the permission toast.
                        mSocialSignupAlertDialog.dismiss();
                        if(socialMediaString.equals("GooglePlus")){
                            googleLoginFailed(false);
                        } else if(socialMediaString.equals("Facebook")) {
                            showFacebookLoginAlert();
                        }
                    }
                });
            }
        });

        mSocialSignupAlertDialog.show();
    }

    /**
     * Shows the privacy policy page, whose address comes from a string resource, in a WebView
     * inside a dialog.
     */
    private void showPrivacyPolicyDialog(){

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_privacy, null);
        dialogBuilder.setView(dialogView);

        WebView webview = (WebView) dialogView.findViewById(R.id.alerdialog_privacy_webview);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.fragment_privacy_progressbar);

        // Both URL overrides load links inside the WebView and show the spinner; onPageFinished
        // hides it.
        webview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);

                view.loadUrl(url);
                return true; // indicates we took care of the url. false means we didn't, so the host app should take care
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(request.getUrl().toString());
                return true; // same as above
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView's error description is appended to the message.
                Toast.makeText(LoginActivity.this, mContext.getString(R.string.error_settings_privacypolicy) +description, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });

        webview.loadUrl(mContext.getString(R.string.privacy_policy));

        dialogBuilder.setPositiveButton(getString(R.string.general_ok_normal), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Dialog for status 810: collects name, email, password, gender, birthday and location,
     * prefilled from the social profile, and posts a registration under the given provider name.
     */
    public  void showRegisterSocialProfileDialog(final String socialMediaString){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_register_social_missing_info, null);
        dialogBuilder.setView(dialogView);

        mSocialDateView = (EditText) dialogView.findViewById(R.id.social_dateEditText);
        final EditText socialEdtUsername = (EditText) dialogView.findViewById(R.id.social_signup_name);
        final EditText socialEdtEmail = (EditText) dialogView.findViewById(R.id.social_signup_email);
        final EditText socialEdtPassword = (EditText) dialogView.findViewById(R.id.social_signup_password);
        mSocialLocationView = (EditText) dialogView.findViewById(R.id.social_locationEditText);
        final ImageButton socialIbLocation = (ImageButton) dialogView.findViewById(R.id.social_locationImageButton);
        final RadioGroup socialRadioSexGroup = (RadioGroup) dialogView.findViewById(R.id.social_radioSex);
        final CheckBox socialPolicyCheckbox = (CheckBox)dialogView.findViewById(R.id.social_signup_privacy_policy_checkbox);
        TextView socialPolicyTv=(TextView) dialogView.findViewById(R.id.social_signup_privacy_policy_textview);

        socialPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicyDialog();
            }
        });

        socialIbLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSocialLocationView.setError(null);
                // Fetches the device location only when the social-signup permission check passes.
                if (PermissionHelper.accessLocationEnabledSocialSignup(LoginActivity.this)) {
                    setOwnLocationForSocialSingup();
                }
            }
        });

        mSocialLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSocialLocationView.setError(null);
                // Opens the place picker overlay; if Play Services is unavailable or needs repair,
                // the tap does nothing.
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(LoginActivity.this);
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
            }
        });

        socialEdtEmail.setText(mEmail);
        mSocialDateImageView = (ImageButton) dialogView.findViewById(R.id.social_dateImageButton);

        // Anything other than "Female" selects Male.
        if(mSocialMediaGender.equals("Female")){
            socialRadioSexGroup.check(R.id.social_radioFemale);
        } else {
            socialRadioSexGroup.check(R.id.social_radioMale);
        }

        if(!StringUtils.isEmpty(mSocialMediaName)){
            socialEdtUsername.setText(mSocialMediaName);
        }

        // With no birthday the picker starts at today's date and the field stays empty.
        mDateCalendar = Calendar.getInstance();
        if(mSocialMediaBirthday!=null){
            mDateCalendar.setTime(mSocialMediaBirthday);
        }
        mDay = mDateCalendar.get(Calendar.DAY_OF_MONTH);
        mMonth = mDateCalendar.get(Calendar.MONTH);
        mYear = mDateCalendar.get(Calendar.YEAR);

        if(mSocialMediaBirthday!=null){
            // Months are zero-based, so 5 March 1990 shows as "5 / 3 / 1990".
            mSocialDateView.setText(new StringBuilder().append(mDay).append(" / ").append(mMonth+1).append(" / ").append(mYear));
        }

        //add button listener
        mSocialDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSocialDateView.setError(null);
                showDatePickerDialog();
            }
        });

        mSocialDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSocialDateView.setError(null);
                showDatePickerDialog();
            }
        });

        dialogBuilder.setPositiveButton(getString(R.string.signup_register), null);

        dialogBuilder.setNegativeButton(getString(R.string.general_cancel), null);

        dialogBuilder.setTitle(getString(R.string.login_social_missing_title));

        if(mSocialSignupAlertDialog!=null && mSocialSignupAlertDialog.isShowing()){
            mSocialSignupAlertDialog.dismiss();
        }

        mSocialSignupAlertDialog=dialogBuilder.create();
        mSocialSignupAlertDialog.setCanceledOnTouchOutside(false);
        mSocialSignupAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                googleLoginFailed(false);
                logOutFacebook();
            }
        });

        mSocialSignupAlertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The privacy checkbox must be ticked before any other check runs.
                        if(!socialPolicyCheckbox.isChecked()){
                            showDialog(getString(R.string.signup_privacy_policy_error));
                        } else {

                            socialEdtEmail.setError(null);
                            mSocialLocationView.setError(null);
                            socialEdtPassword.setError(null);
                            socialEdtUsername.setError(null);
                            mSocialDateView.setError(null);

                            String name=socialEdtUsername.getText().toString();
                            int selectedId = socialRadioSexGroup.getCheckedRadioButtonId();
                            String password=socialEdtPassword.getText().toString();
                            String gender=null;

                            // gender stays null if no radio button is checked.
                            switch(selectedId) {
                                case R.id.social_radioMale:
                                    gender = "Male";
                                    break;
                                case R.id.social_radioFemale:
                                    gender = "Female";
                                    break;
                            }

                            String email = socialEdtEmail.getText().toString();

                            boolean cancel = false;
                            View focusView = null;

                            // Check for a valid password, if the user entered one.
                            if (TextUtils.isEmpty(password)) {
                                socialEdtPassword.setError(getString(R.string.error_field_required));
                                focusView = socialEdtPassword;
                                cancel = true;
                            } else if (!ValidationHelper.isPasswordValid(password)) {
                                socialEdtPassword.setError(getString(R.string.error_invalid_password));
                                focusView = socialEdtPassword;
                                cancel = true;
                            }

                            // Check for a valid email address.
                            if (TextUtils.isEmpty(email)) {
                                socialEdtEmail.setError(getString(R.string.error_field_required));
                                focusView = socialEdtEmail;
                                cancel = true;
                            }

                            if (!ValidationHelper.isEmailValid(email)) {
                                socialEdtEmail.setError(getString(R.string.error_invalid_email));
                                focusView = socialEdtEmail;
                                cancel = true;
                            }

                            // Check if name is missing
                            if (TextUtils.isEmpty(name)){
                                socialEdtUsername.setError(getString(R.string.error_field_required));
                                focusView = socialEdtUsername;
                                cancel = true;
                            }

                            if(mSocialMediaBirthday==null){
                                mSocialDateView.setError(getString(R.string.error_field_required));
                                focusView = mSocialDateView;
                                cancel = true;
                            }

                            // The location must be set and must pass isValidLatLng.
                            if(mSocialLocationSignup==null || (mSocialLocationSignup!=null && !OneTimeLocationHelper.isValidLatLng(mSocialLocationSignup.getLatitude(),mSocialLocationSignup.getLongitude()))){
                                mSocialLocationView.setError(getString(R.string.error_field_required));
                                focusView = mSocialLocationView;
                                cancel = true;
                            }

                            // Each failing check overwrites focusView, so focus lands on the last
                            // failing field in check order; for example, with both name and
                            // location missing the location field gets focus.
                            if (cancel) {
                                focusView.requestFocus();
                                Toast.makeText(getApplicationContext(),getString(R.string.signup_social_missing_input),Toast.LENGTH_LONG).show();
                            } else {

                                // mSocialLocationSignup is non-null here, because the check above
                                // cancels otherwise.
                                postSignupSocialMediaUser(socialMediaString,mSocialMediaID,email,password,name,mSocialLocationSignup.getLatitude(),mSocialLocationSignup.getLongitude(),mSocialMediaBirthday,gender);

                            }

                        }

                    }
                });

                Button buttonNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling this dialog warns for Google too, unlike the link dialog.
                        mSocialSignupAlertDialog.dismiss();
                        if(socialMediaString.equals("GooglePlus")){
                            googleLoginFailed(true);
                        } else if(socialMediaString.equals("Facebook")) {
                            showFacebookLoginAlert();
                        }
                    }
                });
            }
        });

        mSocialSignupAlertDialog.show();

    }

    /**
     * Opens a picker at mYear, mMonth and mDay, limited by the age resources: the latest date is
     * today minus the minimum age, and the earliest is today minus the maximum age. With a minimum
     * age of 18, no birthday later than today's date 18 years ago can be picked.
     */
    private void showDatePickerDialog() {
        DatePickerDialog datePickerDialog=new DatePickerDialog(this, datePickerListener, mYear, mMonth, mDay);

        final Calendar cMin = Calendar.getInstance();
        // The ages are negated so that Calendar.add subtracts years.
        int minAge = -mContext.getResources().getInteger(R.integer.criteria_min_age);
        cMin.add(Calendar.YEAR, minAge);

        final Calendar cMax = Calendar.getInstance();
        int maxAge = -mContext.getResources().getInteger(R.integer.criteria_max_age);
        cMax.add(Calendar.YEAR, maxAge);
        datePickerDialog.getDatePicker().setMinDate(cMax.getTimeInMillis());
        datePickerDialog.updateDate(mYear, mMonth, mDay);
        datePickerDialog.getDatePicker().setMaxDate(cMin.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Stores the picked date as the social birthday and mirrors it in the registration dialog's
     * field.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            Calendar calendar = Calendar.getInstance();
            // Hour and minute are set to zero; seconds and milliseconds keep the values of the
            // current time.
            calendar.set(selectedYear,selectedMonth,selectedDay,0,0);
            mSocialMediaBirthday = calendar.getTime();

            // The field is null until a registration dialog has been built.
            if(mSocialDateView!=null){
                mSocialDateView.setText(selectedDay+ " / " + (selectedMonth
                        + 1) + " / " + selectedYear);
            }
        }
    };


    /**
     * Walks the button's direct children and sets the text on the first TextView; if there is
     * none, the label stays unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton,String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }
    

}
