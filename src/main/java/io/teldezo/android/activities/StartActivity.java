/*
 * Decides at launch whether to open the login screen or resume a stored session and open the main
 * screen. onCreate reads the logout flag and session token from shared preferences and, when
 * own-location tracking is on, waits for a OneTimeLocationHelper callback that may store
 * coordinates in TeldeZoApplication before calling proceedWithCheck. With a usable token,
 * getServerRootAddress fetches the server status and stores its address, then makeUserLogin posts
 * a session restart carrying the token and coordinates. Success clears the logout flag, sets the
 * active user and opens MainActivity; failures either fall back to LoginActivity through a delayed
 * thread or show retry views that rerun the check.
 */
package io.teldezo.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.PermissionHelper;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Status;
import io.teldezo.android.model.ws.results.UserAuth;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

public class StartActivity extends AbstractActivity implements OneTimeLocationHelper.OnGpsSingleLocationListener {

    /**
     * LoginActivityLauncher multiplies this by 1000, so a value of 1 gives a 1000 ms sleep before
     * the login screen opens.
     */
    private static long SLEEP_TIME = 1;    // Sleep time in seconds before launching the login screen
    private String now_playing;
    private String earned;

    private OneTimeLocationHelper mOneTimeLocationHelper;

    /**
     * Defaults to true when the preference key is absent, so a launch with nothing stored goes
     * straight to login.
     */
    private boolean mIsLoggedOut;

    /**
     * Read once in onCreate; sent by makeUserLogin to restart the session, and an empty value
     * sends the user to login instead.
     */
    private String mSessionToken;

    /**
     * The progress bar and the two retry views are always toggled together by setErrorViews, so
     * one group is visible at a time.
     */
    private ProgressBar mProgressBar;

    private TextView mRetryTextView;

    private ImageView mRetryImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startactivity);

        mProgressBar = (ProgressBar) findViewById(R.id.start_progress);
        mRetryTextView = (TextView) findViewById(R.id.start_reload_text);
        mRetryImageView = (ImageView) findViewById(R.id.start_reload_iv);

        // Tapping the retry icon brings back the progress bar and reruns the whole check after
        // 2000 ms, posted through a Handler on the main thread.
        mRetryImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setErrorViews(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proceedWithCheck();


                    }
                }, 2000);
            }
        });


        mOneTimeLocationHelper = new OneTimeLocationHelper(this, false, this);
        mIsLoggedOut = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().getBoolean("io.teldezo.android.preference.logout.boolean", true);
        mSessionToken = TeldeZoSharedPreferencesManager.getInstance().getSession();

        // With tracking on, the check waits for a location callback (request completed, no
        // permission, or settings dialog cancelled), each of which calls proceedWithCheck; with
        // tracking off it runs at once.
        if (TeldeZoApplication.trackOwnLoction()) {
            if (PermissionHelper.accessLocationEnabled(this)) {
                mOneTimeLocationHelper.getLastLocation();
            }
        } else {
            proceedWithCheck();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mOneTimeLocationHelper != null) {
            mOneTimeLocationHelper.onDetachListener();
        }

    }

    /**
     * Only the logout flag being false together with a non-empty token reaches the server check.
     * For example, flag false and empty token still goes to login, and flag true goes to login
     * whatever the token holds.
     */
    private void proceedWithCheck() {
        if (mIsLoggedOut) {
            new LoginActivityLauncher().start();
        } else {
            if (StringUtils.isEmpty(mSessionToken)) {
                new LoginActivityLauncher().start();
            } else {
                getServerRootAddress();
            }
        }
    }


    /**
     * Called from getServerRootAddress once a non-empty server address has been stored. When
     * offline it sends nothing and shows the retry views.
     */
    private void makeUserLogin() {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(this) {

                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object mObject) {
                    // A response that is not a UserAuth, or that has no user, falls back to the
                    // login screen.
                    if (mObject instanceof UserAuth) {

                        UserAuth userAuthEnvelope = (UserAuth) mObject;
                        if (userAuthEnvelope == null || userAuthEnvelope.getUser() == null) {
                            new LoginActivityLauncher().start();
                        } else {
                            userAuthEnvelope.getUser();

                            // Both the user and the default club must be present; a missing club
                            // shows a dialog (only while not paused) and then opens login.
                            boolean error = false;

                            if (userAuthEnvelope.getUser() == null) {
                                error = true;

                                if (!isPaused()) {
                                    showDialog(getString(R.string.error_login_user_null));
                                }
                            } else if (userAuthEnvelope.getDefaultClub() == null) {
                                error = true;

                                if (!isPaused()) {
                                    showDialog(getString(R.string.error_login_organisation_null));
                                }
                            }
                            if (!error) {

                                // Writing the flag as false lets the next launch try the stored
                                // session again; apply writes to disk asynchronously.
                                SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();

                                SharedPreferences.Editor edit = pref.edit();
                                edit.putBoolean("io.teldezo.android.preference.logout.boolean", false);
                                edit.apply();

                                // The user, the token returned by the server and the default club
                                // are handed over before MainActivity starts.
                                TeldeZoApplication.setActiveUser(userAuthEnvelope.getUser(), userAuthEnvelope.getSessionToken(), userAuthEnvelope.getDefaultClub());


                                hideWSLoadingDialog();

                                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so Back from
                                // MainActivity does not return here.
                                finish();

                            } else {
                                new LoginActivityLauncher().start();
                            }
                        }
                    } else {
                        new LoginActivityLauncher().start();
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest mRequest, MessageWS mMsgJson) {
                    // Functional errors go to login without showing a dialog.
                    new LoginActivityLauncher().start();
                }

                @Override
                public void onAuthenticationError(JacksonJsonRequest request, MessageWS msg) {
                    // The server rejected the session: user info is cleared and the logout flag
                    // set to true, so proceedWithCheck on the next launch skips the server and
                    // opens login directly.
                    TeldeZoSharedPreferencesManager.getInstance().deleteUserInfo();

                    SharedPreferences pref = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("io.teldezo.android.preference.logout.boolean", true);
                    edit.apply();
                    new LoginActivityLauncher().start();
                    // The dialog appears while the launcher thread is still sleeping, before
                    // LoginActivity replaces this screen.
                    showDialog(getString(R.string.error_webservice_authentication_fail));
                }

                @Override
                public void onErrorHTTP(VolleyError mError, JacksonJsonRequest mRequest) {
                    // Transport-level failures keep the user on this screen with the retry icon,
                    // unlike functional errors, which go to login.
                    setErrorViews(true);
                }
            };
            // The coordinates are whatever onSingleLocationRequestCompleted stored, or the
            // application's earlier values when no valid location arrived.
            RequestManager.getInstance().postRestartLoginUserLocal(mSessionToken, TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng, response);
        }else{
            setErrorViews(true);
        }

    }

    /**
     * Declining to open settings still continues the check; the passed location is not stored.
     */
    @Override
    public void onSingleLocationGoToSettingsOnCancelClicked(Location location) {
        proceedWithCheck();
    }

    @Override
    public void onSingleLocationNoPermission() {
        proceedWithCheck();
    }

    @Override
    public void onSingleLocationGoToSettingsClicked() {

    }

    @Override
    public void onSingleLocationRequestCompleted(Location location) {
        // Coordinates are stored only when a location exists and isValidLatLng accepts it; the
        // check continues either way.
        if (location != null) {
            if (OneTimeLocationHelper.isValidLatLng(location.getLatitude(), location.getLongitude())) {
                TeldeZoApplication.mUserLat = location.getLatitude();
                TeldeZoApplication.mUserLng = location.getLongitude();
            }
        }
        proceedWithCheck();
    }

    /**
     * true shows the retry icon and text and hides the progress bar; false does the reverse.
     */
    private void setErrorViews(boolean setVisibile) {
        if (setVisibile) {
            mRetryImageView.setVisibility(View.VISIBLE);
            mRetryTextView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mRetryImageView.setVisibility(View.GONE);
            mRetryTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for its status to learn the current server address; success continues to
     * makeUserLogin, and each failure handled here ends with the retry views. Offline, nothing is
     * sent.
     */
    private void getServerRootAddress() {
        if (RequestManager.getInstance().isNetworkOnline()) {
            TeldeZoResponseListener response = new TeldeZoResponseListener(this) {

                @Override
                public void onResponseHTTP(JacksonJsonRequest mRequest, Object mObject) {
                    if (mObject instanceof Status) {

                        Status serverInfoEnvelope = (Status) mObject;
                        if (serverInfoEnvelope != null) {

                            String serverAddress = serverInfoEnvelope.getServerAddress();
                            if (!StringUtils.isEmpty(serverAddress)) {
                                String currentServerAddress = TeldeZoApplication.getServerAddress();
                                // The address is written only when none is stored or it differs;
                                // the login step runs in both cases.
                                if (StringUtils.isEmpty(currentServerAddress) || (!serverAddress.equals(currentServerAddress))) {
                                    TeldeZoApplication.setServerAddress(serverAddress);
                                }
                                makeUserLogin();
                            } else {
                                hideWSLoadingDialog();
                                showDialog(getString(R.string.error_standard_message));
                                setErrorViews(true);
                            }
                        } else {
                            hideWSLoadingDialog();
                            showDialog(getString(R.string.error_standard_message));
                            setErrorViews(true);
                        }
                    } else {
                        showDialog(getString(R.string.error_standard_message));
                        setErrorViews(true);
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest mRequest, MessageWS mMsgJson) {
                    // No dialog while the activity is paused.
                    if (!isPaused()) {
                        hideWSLoadingDialog();
                        showDialog(getString(R.string.error_standard_message));
                    }
                    setErrorViews(true);
                }

                @Override
                public void onErrorHTTP(VolleyError mError, JacksonJsonRequest mRequest) {
                    if (!isPaused()) {
                        hideWSLoadingDialog();
                        showDialog(getString(R.string.error_standard_message));
                    }
                    setErrorViews(true);
                }
            };
            // The retry views are hidden right after sending, so the progress bar shows while the
            // request is in flight.
            RequestManager.getInstance().getServerStatus(response);
            setErrorViews(false);



        } else {
            setErrorViews(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 reruns the last-location read after the permission prompt, whatever the
        // grant results are.
        if (requestCode == 3) {
            mOneTimeLocationHelper.getLastLocation();
        }
    }

    //
    // This Thread will start the LoginActivity by creating an intent and also finish this activity
    //
    private class LoginActivityLauncher extends Thread {

        /**
         * Sleeping on this separate thread keeps the UI thread free during the SLEEP_TIME delay;
         * an interrupted sleep is ignored and login simply opens sooner.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(SLEEP_TIME * 1000);
            } catch (Exception e) {

            }

            // Start the Login Activity
            Intent intent = new Intent(StartActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }


}
