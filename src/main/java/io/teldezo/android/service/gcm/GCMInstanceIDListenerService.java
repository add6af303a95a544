/*
 * Restarts GCM registration with the stored session each time the instance ID token is refreshed,
 * and does nothing when no session is stored.
 */
package io.teldezo.android.service.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;
import io.teldezo.android.utils.StringUtils;

/*
 * Listen for new tokens being generated
 */
public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    // log
    private static final String TAG = "GCMInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {

        String session = TeldeZoSharedPreferencesManager.getInstance().getSession();

        // Without a session there is nothing to register the new token against, so the refresh is
        // ignored.
        if (!StringUtils.isEmpty(session)) {
            // Register again with the refreshed token for the current session
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            // The session goes to GCMRegistrationIntentService under this exact extra key.
            intent.putExtra("io.teldezo.android.intent.action.gcm.session.token", session);
            this.startService(intent);
        }
    }
}
