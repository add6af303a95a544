/*
 * Exercises the chat detail screen: opening it from the overview, the picker or a profile, and
 * sending messages. A sent message first shows as a local unsent bubble and becomes an out bubble
 * only after its push echo is delivered with host.deliverPushes. The tests also cover paging older
 * messages by a pull gesture, queueing sends while offline and retrying them, incoming messages,
 * the menu's delete, block and report actions, and the feedback-only system conversation. Setup
 * and server checks use MessagesFragmentTest's statics, and send, bubbles and text here are used
 * in turn by MessagesContactFragmentTest. bubbles tells the three bubble kinds apart only by text
 * colour, so it depends on the colours the item layout uses.
 */
package io.teldezo.android.fragments.chat;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;

import static io.teldezo.android.fragments.chat.MessagesFragmentTest.account;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.badge;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.conversations;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.enc;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.id;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.login;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.messages;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.now;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.online;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.overview;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.picker;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.post;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.row;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.rowNamed;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.session;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.shownProfile;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.waitFor;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen between two accounts, with the server's pushes handed to the app's GCM listener. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesDetailFragmentTest {

    /**
     * Ann opens Bob's conversation, sends two messages, sees them confirmed by their echoes, and
     * then opens Bob's profile from his bubble.
     */
    @Test
    public void chatShowsBothSidesAndTheEchoesReplaceTheSentBubbles() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true));
        write(bob, id(ta), "Hello Ann");
        MainActivity main = login(host, ann);
        // Row 0 is Bob's conversation, the only one Ann has.
        row(overview(host, main), 0).performClick();
        host.pass(600);
        assertEquals("Bob", text(main, R.id.message_detail_title));
        // Bob has just acted on the server, so the subtitle reports him active now.
        assertEquals(main.getString(R.string.profile_last_active_now), text(main, R.id.message_detail_subtitle));

        send(host, main, "Hi Bob");
        send(host, main, "How are you?");
        // Bubbles are newest first, and both sends stay unsent until their echoes arrive.
        assertEquals(Arrays.asList("unsent:How are you?", "unsent:Hi Bob", "in:Hello Ann"), bubbles(main));
        int request = ((Number) conversations(bob).get(0).get("IdRequest")).intValue();
        // The server already holds both texts before any push is delivered, so "unsent" reflects
        // only the missing echo.
        assertEquals(Arrays.asList("How are you?", "Hi Bob", "Hello Ann"), messages(bob, request));
        // There is one echo push for each of the two sends.
        assertEquals(2, host.deliverPushes());
        host.pass(300);
        assertEquals(Arrays.asList("out:How are you?", "out:Hi Bob", "in:Hello Ann"), bubbles(main));

        // Position 2 is Bob's incoming bubble, whose thumbnail opens his profile.
        bubble(main, 2).findViewById(R.id.item_message_detail_thumbnail).performClick();
        host.pass(800);
        assertEquals(id(bob), shownProfile(main));
    }

    /**
     * Writing limit + 1 messages, M0 oldest, leaves exactly one message for the second page; for
     * example, with a limit of 20 the chat first shows M1 to M20, and the pull adds only M0.
     */
    @Test
    public void pullingAtTheOldestMessageLoadsTheOlderOnes() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true));
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.limit_messages_chat);
        for (int i = 0; i <= limit; i++) {
            write(bob, id(ta), "M" + i);
        }
        MainActivity main = login(host, ann);
        row(overview(host, main), 0).performClick();
        host.pass(600);
        RecyclerView chat = (RecyclerView) main.findViewById(R.id.fragment_messages_detail_recyclerview);
        // The first page holds exactly limit bubbles.
        assertEquals(limit, chat.getAdapter().getItemCount());

        // Position limit - 1 is the oldest loaded message, since the order is newest first, and
        // the pull is made from there.
        chat.scrollToPosition(limit - 1);
        host.pass(200);
        pull((SwipeRefreshLayout) main.findViewById(R.id.fragment_message_detail_swipe_refresh_layout));
        // The pull must add exactly one row.
        waitFor(host, () -> chat.getAdapter().getItemCount() == limit + 1, 3000);
        // Scrolling the new row into view is needed because bubbles reports rows without a view
        // holder as "?".
        chat.scrollToPosition(limit);
        host.pass(200);
        // The last two positions must be M1 and then M0, the older message appended after it.
        assertEquals(Arrays.asList("in:M1", "in:M0"), bubbles(main).subList(limit - 1, limit + 1));
    }

    /**
     * Ann winks at Bob from his profile while Cid writes to her, and the chat that opens must stay
     * Bob's.
     */
    @Test
    public void winkFromAProfileStartsAChatThatAnotherConversationDoesNotTakeOver() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true)), cid = session(account("Cid", true));
        MainActivity main = login(host, ann);
        // Opens Bob's profile as a tap in the contact list would.
        main.onContactFragmentUserClicked(id(bob));
        host.pass(1000);
        // Cid's message creates the other conversation, which must not replace the wink chat.
        write(cid, id(ta), "Psst");

        View profile = main.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView();
        ((FloatingActionMenu) profile.findViewById(R.id.fragment_profile_floating_menu)).open(false);
        profile.findViewById(R.id.fragment_profile_wink_floatingactionbutton).performClick();
        // The wink text is the default wink string formatted with the sender's name.
        String wink = String.format(main.getString(R.string.message_fragment_wink_default), "Ann");
        waitFor(host, () -> bubbles(main).equals(Collections.singletonList("unsent:" + wink)), 3000);
        // The wink creates the conversation on Bob's side as well.
        waitFor(host, () -> conversations(bob).size() == 1, 3000);
        assertEquals(wink, conversations(bob).get(0).get("CustomMessage"));
        // Delivering both pending pushes includes Cid's message, yet the title stays Bob's, and
        // the badge counts Cid's unread conversation.
        assertEquals(2, host.deliverPushes());
        host.pass(500);

        assertEquals("Bob", text(main, R.id.message_detail_title));
        assertEquals(Collections.singletonList("out:" + wink), bubbles(main));
        assertEquals("1", badge(main));
    }

    /**
     * After a wink and Bob's answer, the chat is left for his profile and shown again, and the
     * server must still hold the wink only once.
     */
    @Test
    public void aWinkIsSentOnceAlsoWhenTheChatIsShownAgain() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true));
        MainActivity main = login(host, ann);
        main.onContactFragmentUserClicked(id(bob));
        host.pass(1000);
        View profile = main.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView();
        ((FloatingActionMenu) profile.findViewById(R.id.fragment_profile_floating_menu)).open(false);
        profile.findViewById(R.id.fragment_profile_wink_floatingactionbutton).performClick();
        waitFor(host, () -> conversations(bob).size() == 1, 3000);
        int request = ((Number) conversations(bob).get(0).get("IdRequest")).intValue();
        // Bob's answer, once its push is delivered, is bubble 0 and carries his thumbnail.
        write(bob, id(ta), "Hi Ann");
        host.deliverPushes();
        host.pass(500);

        // Bob's profile from his answer, and back to the chat
        bubble(main, 0).findViewById(R.id.item_message_detail_thumbnail).performClick();
        host.pass(800);
        // Back shows the chat again, which must not send the wink a second time.
        main.onBackPressed();
        host.pass(800);
        String wink = String.format(main.getString(R.string.message_fragment_wink_default), "Ann");
        // The whole list is compared, so a second copy of the wink would fail the check.
        assertEquals(Arrays.asList("Hi Ann", wink), messages(bob, request));
    }

    @Test
    public void aSendThatFailsOfflineIsQueuedAndRetriedOnceOnline() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true));
        write(bob, id(ta), "Hello Ann");
        // The conversation id is read from Ann's side before she deletes it.
        int request = ((Number) conversations(ta).get(0).get("IdRequest")).intValue();
        // Ann cleared the conversation earlier: it opens empty from the picker
        post(ta, "request/delete", "numberrequestsdelete=1&requestdeletekey1=" + request);
        post(ta, "user/favourite", "favouriteuserid=" + id(bob) + "&isfavourite=1");
        MainActivity main = login(host, ann);
        rowNamed(picker(host, main), "Bob").performClick();
        host.pass(600);
        // The detail's text view is visible because the conversation holds nothing for Ann.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_messages_detail_textview).getVisibility());

        // online(false) clears both networks, so the send fails at once.
        online(false);
        send(host, main, "One");
        assertEquals(main.getString(R.string.error_own_network_offline_dialog_text), ShadowToast.getTextOfLatestToast());
        // The failed send stays as an unsent bubble, queued for a retry.
        assertEquals(Collections.singletonList("unsent:One"), bubbles(main));
        online(true);
        // the retry timer's first round
        waitFor(host, () -> messages(bob, request).contains("One"), 8000);

        // The second failed send is retried by the network-change broadcast below, not by the
        // timer.
        online(false);
        send(host, main, "Two");
        online(true);
        // A connected wifi NetworkInfo is built for the broadcast's extra.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // The limit here is 3000 ms, against the 8000 ms allowed for the timer's round above.
        waitFor(host, () -> messages(bob, request).contains("Two"), 3000);
        // Each queued text reaches the server exactly once, newest first, after Bob's earlier
        // message.
        assertEquals(Arrays.asList("Two", "One", "Hello Ann"), messages(bob, request));
        host.deliverPushes();
        host.pass(300);
        // "Hello Ann" is no longer shown, because Ann deleted the conversation before sending.
        assertEquals(Arrays.asList("out:Two", "out:One"), bubbles(main));
    }

    /**
     * A message that arrives in the open chat is shown and counted as read.
     */
    @Test
    public void incomingMessageIsAddedToTheOpenChatAndMarkedRead() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true));
        write(session(account("Cid", true)), id(ta), "From Cid");
        write(bob, id(ta), "Hello Ann");
        post(ta, "user/favourite", "favouriteuserid=" + id(bob) + "&isfavourite=1");
        MainActivity main = login(host, ann);
        // Cid's and Bob's conversations are both unread.
        assertEquals("2", badge(main));
        rowNamed(picker(host, main), "Bob").performClick();
        host.pass(600);
        // Opening Bob's chat marks it read, leaving Cid's.
        assertEquals("1", badge(main));

        write(bob, id(ta), "Are you there?");
        // One push carries Bob's new message.
        assertEquals(1, host.deliverPushes());
        host.pass(600);
        assertEquals(Arrays.asList("in:Are you there?", "in:Hello Ann"), bubbles(main));
        // The server still counts one unread conversation, Cid's, so the new message was marked
        // read while the chat was open.
        assertEquals(1, ((Number) post(ta, "status/app", "idclub=1").get("NumberUnreadRequests")).intValue());
        assertEquals("1", badge(main));
    }

    /**
     * Each menu action closes the chat, and the next conversation is opened from the overview left
     * behind.
     */
    @Test
    public void menuDeletesTheChatOrBlocksOrReportsTheOtherPerson() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), cid = session(account("Cid", true));
        write(session(account("Bob", true)), id(ta), "From Bob");
        write(cid, id(ta), "From Cid");
        write(session(account("Dan", true)), id(ta), "From Dan");
        MainActivity main = login(host, ann);

        // Dan's conversation is the newest.
        rowNamed(overview(host, main), "Dan").performClick();
        host.pass(600);
        shadowOf(main).clickMenuItem(R.id.action_settings_delete);
        host.pass(600);
        assertEquals(main.getString(R.string.message_delete_messages_success_singular), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("MessagesDetailFragment"));
        // Only Dan's conversation is gone from the server, leaving Cid's and then Bob's, newest
        // first.
        assertEquals(Arrays.asList("From Cid", "From Bob"), lastTexts(ta));

        // With the detail closed, the overview's list is on screen again.
        rowNamed((RecyclerView) main.findViewById(R.id.fragment_chat_listview), "Cid").performClick();
        host.pass(600);
        shadowOf(main).clickMenuItem(R.id.action_settings_block);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pass(600);
        assertEquals(main.getString(R.string.profile_block_success_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("MessagesDetailFragment"));
        // After the block, the server answers a lookup of Cid's profile with status 820.
        assertEquals(820, ((Number) post(ta, "user/club/get", "idclub=1&iduser=" + id(cid)).get("status")).intValue());

        rowNamed((RecyclerView) main.findViewById(R.id.fragment_chat_listview), "Bob").performClick();
        host.pass(600);
        shadowOf(main).clickMenuItem(R.id.action_settings_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // The report needs a reason and a description before it is sent.
        report.findViewById(R.id.radioReportReason2).performClick();
        ((EditText) report.findViewById(R.id.report_user_description_text)).setText("Rude");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pass(600);
        assertEquals(main.getString(R.string.profile_report_success_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("MessagesDetailFragment"));
    }

    /**
     * A conversation made by request/create with a defined-request id shows a feedback button in
     * place of the input.
     */
    @Test
    public void systemConversationOffersFeedbackInsteadOfTheInput() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann);
        // The conversation is made with request/create, not the plain request/send that write
        // uses.
        post(session(account("Team", true)), "request/create", "idclub=1&iddefinedrequest=3&numberreceivers=1&receiverkey1=" + id(ta)
                + "&message=" + enc("Welcome to TeldeZo") + "&senttime=" + enc(now()) + "&issecondtry=0");
        MainActivity main = login(host, ann);
        row(overview(host, main), 0).performClick();
        host.pass(600);
        // The input area is hidden for this conversation.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_messages_edit_root).getVisibility());

        main.findViewById(R.id.message_send_feedback).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.settings_feedback_send_edittext)).setText("Nice app");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pass(600);
        assertEquals(main.getString(R.string.success_settings_feedback), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** Types a text into the chat's input and taps Send; waits for its bubble. */
    static void send(AppHost host, MainActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.fragment_messages_detail_edittext)).setText(text);
        // The helper returns as soon as the unsent bubble appears, before any echo, so callers
        // deliver the pushes themselves.
        main.findViewById(R.id.fragment_messages_detail_send).performClick();
        waitFor(host, () -> bubbles(main).contains("unsent:" + text), 3000);
    }

    /** The chat's bubbles, newest first: "in:", "out:" or "unsent:" (own, not yet echoed) and the text. */
    static List<String> bubbles(MainActivity main) {
        RecyclerView chat = (RecyclerView) main.findViewById(R.id.fragment_messages_detail_recyclerview);
        List<String> bubbles = new ArrayList<>();
        // The null check yields an empty list when no chat screen is shown.
        for (int i = 0; chat != null && i < chat.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = chat.findViewHolderForAdapterPosition(i);
            // A row without a view holder is not laid out; "?" keeps the positions aligned, so
            // callers scroll the rows they check into view.
            if (holder == null) {
                bubbles.add("?");
                continue;
            }
            TextView text = (TextView) holder.itemView.findViewById(R.id.item_message_view);
            int color = text.getCurrentTextColor();
            // White text marks an incoming bubble, grey_bright an unsent own bubble, and any other
            // colour an echoed own one.
            String side = color == ContextCompat.getColor(main, R.color.white) ? "in:"
                    : color == ContextCompat.getColor(main, R.color.grey_bright) ? "unsent:" : "out:";
            bubbles.add(side + text.getText());
        }
        return bubbles;
    }

    /**
     * The row must be laid out, or findViewHolderForAdapterPosition returns null and this throws.
     */
    static View bubble(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.fragment_messages_detail_recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The last texts of the session user's conversations on the server, newest first. */
    private static List<String> lastTexts(String token) throws Exception {
        // The server's overview gives one last message per conversation.
        List<String> texts = new ArrayList<>();
        for (java.util.Map<String, Object> message : conversations(token)) {
            texts.add((String) message.get("CustomMessage"));
        }
        return texts;
    }

    /**
     * A finger pulls the view down from its top edge. The spinner then runs a view animation whose
     * end hands the pull to the listener; Robolectric does not finish it, so the host does.
     */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        // The finger goes down 10 px below the top, moves ten times by 100 px each, 10 ms apart,
        // and lifts at 1010 px, far past the refresh trigger.
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x, 1010, 0));
        // The refresh state proves the gesture was taken as a pull.
        assertTrue(view.isRefreshing());
        // The listener sits in the private field mListener, so this read breaks if the field is
        // renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }
}
