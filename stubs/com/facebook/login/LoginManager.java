/*
 * Stand-in for the Facebook SDK's LoginManager, a sign-in service that cannot be had here.
 * A login starts an activity for result (action ACTION_LOGIN, request code LOGIN_REQUEST_CODE,
 * the asked permissions in EXTRA_PERMISSIONS); whatever answers it returns the signed-in user in
 * the result Intent's extras: EXTRA_ACCESS_TOKEN and the profile fields EXTRA_ID (the user id),
 * EXTRA_EMAIL, EXTRA_FIRST_NAME, EXTRA_GENDER ("male"/"female"), EXTRA_BIRTHDAY ("MM/dd/yyyy").
 * RESULT_OK with data gives onSuccess, anything else onCancel; when no activity takes the
 * Intent the callback gets onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_GENDER = "gender";
    public static final String EXTRA_BIRTHDAY = "birthday";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The stand-in keeps no session, so there is nothing to end.
     */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            data.getStringExtra(EXTRA_ID), data.getExtras())));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException("Log in attempt failed: no sign-in activity"));
            }
        }
    }
}
