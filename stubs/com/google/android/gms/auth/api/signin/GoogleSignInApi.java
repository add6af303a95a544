/*
 * Stand-in for Google Play services' GoogleSignInApi, which needs the Google Play services app and
 * cannot be had here. The sign-in Intent opens ServicesUnavailableActivity; the account is read
 * from the extras of the Intent that comes back (EXTRA_ID, EXTRA_EMAIL, EXTRA_DISPLAY_NAME).
 * Without EXTRA_ID the result is a canceled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ServicesUnavailableActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), ServicesUnavailableActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    /**
     * The stand-in keeps no signed-in account, so there is nothing to sign out of.
     */
    public void signOut(GoogleApiClient client) {
    }
}
