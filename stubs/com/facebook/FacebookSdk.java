/*
 * Stand-in for the Facebook SDK's FacebookSdk, a sign-in service that cannot be had here.
 * The stand-in needs no set-up, so initialising does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
