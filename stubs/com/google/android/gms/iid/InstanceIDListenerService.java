/*
 * Stand-in for Google Play services' InstanceIDListenerService, which needs the Google Play services
 * app and cannot be had here. Starting the service tells it the token was refreshed: it calls
 * onTokenRefresh, then stops.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
