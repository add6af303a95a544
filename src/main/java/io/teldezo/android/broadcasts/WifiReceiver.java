/*
 * Forwards Wi-Fi connection events to one registered callback: each broadcast's NetworkInfo extra
 * is checked and, only when it reports connected, the current WifiInfo from WifiManager is passed
 * on. Broadcasts without the extra, or reporting a non-connected state, produce no callback.
 */
package io.teldezo.android.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {

    public interface WifiReceiverCallback {
         void onWifiStateChanged(WifiInfo info);
    }

    /*
        Our main callback/listener
     */
    private WifiReceiverCallback mListener;

    public void setCallback(WifiReceiverCallback wifiReceiverCallback) {
        mListener = wifiReceiverCallback;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(info != null) {
            if (info.isConnected()) {
                WifiManager wManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wManager.getConnectionInfo();
                String name = wifiInfo.getSSID();
                if (mListener != null) {
                    mListener.onWifiStateChanged(wifiInfo);
                }
            }
        }
    }

    /**
     * Broadcasts still arrive after this, but none are forwarded until setCallback is called
     * again.
     */
    public void removeListener() {
        mListener = null;
    }
}
