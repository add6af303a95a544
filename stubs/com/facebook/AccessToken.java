/*
 * Stand-in for the Facebook SDK's AccessToken, a sign-in service that cannot be had here.
 * Besides the token and the user id it keeps the profile that the login result carried, which
 * GraphRequest answers from.
 */
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    Bundle getProfile() {
        return profile;
    }
}
