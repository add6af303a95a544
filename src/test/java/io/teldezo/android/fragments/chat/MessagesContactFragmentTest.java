/*
 * Drives the new-message picker through MainActivity under Robolectric, while the other accounts
 * and the server-side checks go through static helpers borrowed from the two other chat test
 * classes. Each test builds its own AppHost and fresh accounts, lets the app run with host.pass
 * between steps, and then compares the screens with what the server reports.
 */
package io.teldezo.android.fragments.chat;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;

import static io.teldezo.android.fragments.chat.MessagesDetailFragmentTest.bubbles;
import static io.teldezo.android.fragments.chat.MessagesDetailFragmentTest.send;
import static io.teldezo.android.fragments.chat.MessagesDetailFragmentTest.text;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.account;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.badge;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.conversations;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.id;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.login;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.messages;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.picker;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.post;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.rowNamed;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.session;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The new-message picker: the user's favourites; a tap continues their chat or starts one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesContactFragmentTest {

    /**
     * Ann has two conversations, with Bob (read) and Dan (unread), and two favourites, Bob and
     * Cid, so the picker covers both the resume path and the create path.
     */
    @Test
    public void pickerContinuesAnExistingChatOrStartsANewOne() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true)), cid = session(account("Cid", true));
        write(bob, id(ta), "Hello Ann");
        // Reading Bob's conversation on the server as Ann marks it read, so the badge later counts
        // only Dan's; index 0 is Bob's because it is the only conversation at this point.
        post(ta, "message/request", "idrequest=" + conversations(ta).get(0).get("IdRequest") + "&limit=60");
        write(session(account("Dan", true)), id(ta), "From Dan");
        post(ta, "user/favourite", "favouriteuserid=" + id(bob) + "&isfavourite=1");
        post(ta, "user/favourite", "favouriteuserid=" + id(cid) + "&isfavourite=1");
        MainActivity main = login(host, ann);
        // Dan's conversation is the one unread, which gives "1".
        assertEquals("1", badge(main));

        RecyclerView favourites = picker(host, main);
        // Only the two favourites are listed; Dan wrote to Ann but is not a favourite.
        assertEquals(2, favourites.getAdapter().getItemCount());
        rowNamed(favourites, "Bob").performClick();
        host.pass(600);
        assertEquals("Bob", text(main, R.id.message_detail_title));
        // The chat resumes the existing conversation, so Bob's earlier message shows as the single
        // incoming bubble.
        assertEquals(Collections.singletonList("in:Hello Ann"), bubbles(main));
        // Bob's chat was read before: the badge keeps Dan's
        assertEquals("1", badge(main));
        // Back returns to the overview; picker() opens the picker again from there.
        main.onBackPressed();
        host.pass(400);

        rowNamed(picker(host, main), "Cid").performClick();
        host.pass(600);
        assertEquals("Cid", text(main, R.id.message_detail_title));
        // Ann and Cid have no conversation yet, so the chat opens empty.
        assertEquals(Collections.emptyList(), bubbles(main));
        send(host, main, "Hi Cid");
        // Cid's server overview now holds exactly one conversation, created by the send, with the
        // sent text as its last message.
        assertEquals("Hi Cid", conversations(cid).get(0).get("CustomMessage"));
        // The only pending push is the echo of Ann's message, which turns her bubble from unsent
        // to out.
        assertEquals(1, host.deliverPushes());
        host.pass(300);
        assertEquals(Collections.singletonList("out:Hi Cid"), bubbles(main));

        // once created, the chat loads again when the user comes back to it
        write(cid, id(ta), "Hi Ann");
        // Leaving and returning makes the chat load again from the server, now including Cid's
        // reply.
        host.leave();
        host.comeBack();
        host.pass(600);
        assertEquals(Arrays.asList("in:Hi Ann", "out:Hi Cid"), bubbles(main));
        // The conversation id is read from Cid's side, and the server must hold both texts, newest
        // first, in that one conversation.
        int request = ((Number) conversations(cid).get(0).get("IdRequest")).intValue();
        assertEquals(Arrays.asList("Hi Ann", "Hi Cid"), messages(cid, request));
    }

    /**
     * Ann has no main photo, so tapping a favourite must stop at a dialog instead of opening the
     * chat.
     */
    @Test
    public void withoutAnOwnPhotoThePickerAsksForOne() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", false);
        String ta = session(ann);
        post(ta, "user/favourite", "favouriteuserid=" + id(session(account("Bob", true))) + "&isfavourite=1");
        MainActivity main = login(host, ann);

        rowNamed(picker(host, main), "Bob").performClick();
        host.pass(400);
        // ShadowDialog reports the most recently shown dialog, which is the one the tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.la_no_profile_picture_text)));
        // The detail fragment was never added, so the chat did not open behind the dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MessagesDetailFragment"));
    }
}
