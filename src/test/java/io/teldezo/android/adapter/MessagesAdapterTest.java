/*
 * A Robolectric test that fills Ann's message overview with conversations from three other
 * accounts and deletes two of them in delete mode. It then enters delete mode again and checks
 * that the Delete button's text colour follows ticking and unticking the conversation that is
 * left.
 */
package io.teldezo.android.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;

import static io.teldezo.android.fragments.chat.MessagesFragmentTest.account;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.id;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.login;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.overview;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.row;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.session;
import static io.teldezo.android.fragments.chat.MessagesFragmentTest.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The overview's rows in delete mode: the Delete button follows the ticked conversations. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesAdapterTest {

    @Test
    public void deleteButtonIsActiveOnlyWhileAConversationIsTicked() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann);
        for (String name : new String[]{"Bob", "Cid", "Dan"}) {
            // Each of the three accounts writes to Ann's id, so her overview starts with three
            // conversations.
            write(session(account(name, false)), id(ta), "From " + name);
        }
        MainActivity main = login(host, ann);
        RecyclerView list = overview(host, main);
        Button delete = (Button) main.findViewById(R.id.message_delete_button);
        // White marks the button as active and grey_medium as inactive.
        int active = ContextCompat.getColor(main, R.color.white), inactive = ContextCompat.getColor(main, R.color.grey_medium);

        shadowOf(main).clickMenuItem(R.id.action_delete);
        // Gives the host time to show the tick boxes before the rows are read.
        host.pass(200);
        row(list, 0).findViewById(R.id.item_message_delete).performClick();
        row(list, 1).findViewById(R.id.item_message_delete).performClick();
        delete.performClick();
        host.pass(1000);
        // Two items remain in the adapter after two of the three conversations are deleted.
        assertEquals(2, list.getAdapter().getItemCount());

        shadowOf(main).clickMenuItem(R.id.action_delete);
        host.pass(200);
        // A fresh delete mode must start with nothing ticked, so the button is inactive.
        assertEquals(inactive, delete.getCurrentTextColor());
        // The first row may be an ad banner, which has no tick box; in that case the conversation
        // is at position 1.
        int left = row(list, 0) instanceof AdView ? 1 : 0;
        row(list, left).findViewById(R.id.item_message_delete).performClick();
        assertEquals(active, delete.getCurrentTextColor());
        row(list, left).findViewById(R.id.item_message_delete).performClick();
        // Unticking the only ticked row turns the button back to inactive.
        assertEquals(inactive, delete.getCurrentTextColor());
    }
}
