/*
 * A Robolectric test in which a chat message fails to send while offline. Faked Wi-Fi state
 * broadcasts are then sent, and the test checks that a connected broadcast makes the app resend
 * the queued text, while a disconnected one does not. The other side of the chat, a Peer account,
 * reads the conversation from the server to see whether the text arrived.
 */
package io.teldezo.android.broadcasts;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.activities.MainActivityTest.Peer;
import io.teldezo.android.fragments.chat.MessagesDetailFragment;

import static io.teldezo.android.activities.MainActivityTest.loggedIn;
import static io.teldezo.android.activities.MainActivityTest.online;
import static io.teldezo.android.activities.MainActivityTest.shown;
import static io.teldezo.android.activities.MainActivityTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WifiReceiverTest {

    @Test
    public void wifiComingBackResendsTheOpenChatsQueuedMessages() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "wifi@example.com");
        Peer paul = Peer.signUp("wifi-paul@example.com", "Paul");
        paul.write(TeldeZoApplication.getActiveUserId(), "Hi there");
        // Delivers Paul's message as a push; the snackbar it raises is tapped below to open the
        // chat.
        host.deliverPushes();
        host.settle(300);
        main.findViewById(R.id.snackbar_action).performClick();
        host.settle(500);
        // The open chat's request id, used later to read the conversation as Paul sees it.
        final int request = ((MessagesDetailFragment) shown(main, R.id.main_container_detail)).getCurrentViewedRequestId();

        // Sending happens while offline, so the message stays queued.
        online(false);
        ((EditText) main.findViewById(R.id.fragment_messages_detail_edittext)).setText("Are you there?");
        main.findViewById(R.id.fragment_messages_detail_send).performClick();
        host.settle(500);
        // back in the chat, the queue's own retry is four seconds away
        host.leave();
        host.comeBack();
        online(true);

        // A disconnect broadcast must not trigger the resend, even though the device is already
        // online again.
        main.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED));
        host.settle(300);
        assertFalse(messages(paul, request).contains("Are you there?"));
        main.sendBroadcast(wifi(NetworkInfo.State.CONNECTED));
        // The wait of 2500 is shorter than the queue's own retry delay, so the connect broadcast
        // is the only thing that can make the message arrive in time.
        until(host, () -> messages(paul, request).contains("Are you there?"), 2500);
        assertTrue(messages(paul, request).contains("Are you there?"));
    }

    /**
     * Builds a network-state-changed intent carrying a Wi-Fi NetworkInfo whose detailed state
     * matches the given state: CONNECTED maps to CONNECTED, and any other state maps to
     * DISCONNECTED.
     */
    private static Intent wifi(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** The texts of a conversation as the other person gets them from the server. */
    @SuppressWarnings("unchecked")
    private static List<String> messages(Peer peer, int request) throws Exception {
        List<String> texts = new ArrayList<>();
        // The server reply holds the texts in a Messages list, each under CustomMessage; the
        // unchecked casts rely on that shape.
        for (Map<String, Object> message : (List<Map<String, Object>>) peer.call("message/request", "idrequest=" + request).get("Messages")) {
            texts.add((String) message.get("CustomMessage"));
        }
        return texts;
    }
}
