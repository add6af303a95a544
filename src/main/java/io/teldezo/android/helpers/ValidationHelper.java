/*
 * Checks the e-mail format and the password length for the sign-up form.
 */
package io.teldezo.android.helpers;

import android.util.Patterns;

import io.teldezo.android.utils.StringUtils;

public class ValidationHelper {

    /**
     * A password needs more than 4 characters.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    public static boolean isEmailValid(String email) {
        // Null or empty input fails before the pattern is tried.
        return !StringUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        // Null counts as invalid; "abcd" fails and "abcde" passes.
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }
}
