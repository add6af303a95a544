/*
 * Stand-in for Google Play services' GcmPubSub, which needs the Google Play services app and cannot
 * be had here. There is no GCM server to subscribe at, so subscribing does nothing.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
