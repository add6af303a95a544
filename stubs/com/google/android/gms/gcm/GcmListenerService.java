/*
 * Stand-in for Google Play services' GcmListenerService, which needs the Google Play services app
 * and cannot be had here. A push is delivered by starting the service with the push data as the
 * Intent's extras (String values; the sender under "from"): onMessageReceived gets them, then the
 * service stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String EXTRA_FROM = "from";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        String from = null;
        if (data != null) {
            from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
        }
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
