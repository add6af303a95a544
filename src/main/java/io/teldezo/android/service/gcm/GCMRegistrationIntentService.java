package io.teldezo.android.service.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import io.teldezo.android.R;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.io.IOException;

/**
 * Fetches the GCM token and subscribes it to TOPICS. It stores the token, or clears it on failure,
 * and sends it to the server with the session token. Every path ends with the registration
 * complete local broadcast.
 */
public class GCMRegistrationIntentService extends IntentService
{
    // MARK - Members

    private static final String     TAG         = "RegIntentService";
    /**
     * Each entry is subscribed as "/topics/" plus its name.
     */
    private static final String[]   TOPICS      = {"global"};
    private              String     mSessionToken;

    // MARK - Constructor

    public GCMRegistrationIntentService()
    {
        // The name is used for the IntentService worker thread.
        super(TAG);
    }

    // MARK - Override

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Read the session token before the intent is handed to the worker thread
        Bundle bundle = intent.getExtras();
        // When the start has no extras, the session token from an earlier start is kept.
        if (bundle != null)
            mSessionToken = bundle.getString("io.teldezo.android.intent.action.gcm.session.token", null);

        // The super call is required: it queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Init (SharedPreferences)
        SharedPreferences sharedPreferences = TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String token = null;

        try
        {
            // Init (InstanceID)
            InstanceID instanceID = InstanceID.getInstance(this);

            // Retrieve an existing instance ID token if it has been created, or create a new one.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            // The token value itself is not logged.
            Log.i(TAG, "GCM Registration Token received");

            // Subscribe to topic channels
            subscribeTopics(token);

            // Storing the token in SharedPreferences
            editor.putString("io.teldezo.android.intent.action.gcm.sent.token.string", token);
            // The token is stored only after getToken and every topic subscription succeed.
            editor.apply();
        }
        catch (Exception e)
        {
            // Catches the IOException from getToken or subscribe, or any other failure. The stored
            // token is then cleared, and token stays null, so nothing is sent to the server.
            Log.d(TAG, "Failed to complete token refresh", e);

            // Clear the stored token
            editor.putString("io.teldezo.android.intent.action.gcm.sent.token.string", null);
            editor.apply();
        }

        // Send the token to the server, then notify UI that registration has completed.
        sendRegistrationToServer(token);
    }

    // MARK - S.Methods

    /**
     * Create listener - will broadcast to receiver
     * @param tokenFCM
     */
    private void sendRegistrationToServer(String tokenFCM)
    {
        // Both the FCM token and the session token are required. If either is empty, nothing is
        // sent and the UI is notified at once.
        if (!StringUtils.isEmpty(tokenFCM) && !StringUtils.isEmpty(mSessionToken))
        {
            // Create Response Listener
            TeldeZoResponseListener response = new TeldeZoResponseListener(this)
            {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object responseObject)
                {
                    if (responseObject instanceof MessageWS)
                    {
                        MessageWS messageWS = (MessageWS) responseObject;
                        // Success, functional error and HTTP error all end in returnSuccess, so
                        // the UI always hears that registration finished, whatever the server
                        // answered.
                        if (messageWS.getStatus() == 200)
                        {
                            // success
                        }

                        // Return
                        returnSuccess();
                    }
                }

                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS)
                {
                    returnSuccess();
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request)
                {
                    returnSuccess();
                }
            };

            // Send FCM token to server
            RequestManager.getInstance().updateNotificationToken(tokenFCM, response);
        }
        else
        {
            // Nothing to send, notify UI
            returnSuccess();
        }
    }

    /**
     * Sends the information to mainActivity to update the UI.
     */
    private void returnSuccess()
    {
        // Init (Intent)
        Intent registrationComplete = new Intent("io.teldezo.android.intent.action.gcm.registration.complete");

        // Broadcast the intent to UI that registration has completed, so the progress indicator can be hidden.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Subscribe to the GCM topics.
     *
     * @param token The registration token.
     */
    private void subscribeTopics(String token) throws IOException
    {
        // Init (GcmPubSub)
        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        // Throws on the first failed subscription, so later topics are skipped and the catch in
        // onHandleIntent clears the stored token.
        for (String topic : TOPICS)
            pubSub.subscribe(token, "/topics/" + topic, null);
    }
}
