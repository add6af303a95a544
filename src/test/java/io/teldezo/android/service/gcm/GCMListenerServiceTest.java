/*
 * Robolectric tests that drive push messages from start to finish. A signed-in user runs on an
 * AppHost, peers write to or favourite that user, and deliverPushes hands the resulting pushes to
 * the app; the assertions then check what the user sees. After host.leave the expected result is a
 * system notification whose saved content intent, opened through the host, lands on the chat or on
 * the sender's profile. While the main screen is in front the result is a snackbar, an update of
 * the open chat or message list, or nothing at all. Each condition goes to until with a
 * millisecond limit, and the private helpers at the end read snackbars, container texts and the
 * profile title from the main screen.
 */
package io.teldezo.android.service.gcm;

import android.app.Notification;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.activities.MainActivityTest.Peer;
import io.teldezo.android.fragments.chat.MessagesDetailFragment;
import io.teldezo.android.fragments.chat.MessagesFragment;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.fragments.profile.ProfileFragmentTest;
import io.teldezo.android.model.ws.results.Message;

import static io.teldezo.android.activities.MainActivityTest.badge;
import static io.teldezo.android.activities.MainActivityTest.installLauncher;
import static io.teldezo.android.activities.MainActivityTest.loggedIn;
import static io.teldezo.android.activities.MainActivityTest.notifications;
import static io.teldezo.android.activities.MainActivityTest.shown;
import static io.teldezo.android.activities.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LazyApplication ON lets Robolectric put off creating the application until a test first needs
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GCMListenerServiceTest {

    @Test
    public void chatPushInTheBackgroundNotifiesAndItsTapOpensTheChat() throws Exception {
        AppHost host = new AppHost();
        loggedIn(host, "push-bg@example.com");
        installLauncher();
        Peer paul = Peer.signUp("push-bg-paul@example.com", "Paul");
        // From here the app is away from the front, so the push is expected to end as a
        // notification rather than a snackbar.
        host.leave();

        paul.write(TeldeZoApplication.getActiveUserId(), "Hi there");
        // deliverPushes returns how many pushes it delivered, and Paul's single message must make
        // exactly one.
        assertEquals(1, host.deliverPushes());
        host.settle(300);
        // The shadow of the NotificationManager lists every notification posted so far, which lets
        // the test check the count as well as the content.
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Paul", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Hi there", shadowOf(shown.get(0)).getContentText().toString());
        // The badge counts the one unread message.
        assertEquals(1, badge());

        // The shadow PendingIntent gives back the Intent that a tap would fire, so the test can
        // open that Intent directly instead of tapping.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        final MainActivity opened;
        synchronized (AppHost.server()) {
            // the server answers once the screen shows (its reply would otherwise beat the window, and the menu, here)
            opened = (MainActivity) host.open(tap);
        }
        until(host, () -> shown(opened, R.id.main_container_detail) instanceof MessagesDetailFragment, 3000);
        MessagesDetailFragment chat = (MessagesDetailFragment) shown(opened, R.id.main_container_detail);
        // The opened chat must be the one the push named, so its request id is compared with that
        // of the Message carried in the tap Intent.
        assertEquals(((Message) tap.getParcelableExtra("bundle.key.message.chat")).getIdRequest(), chat.getCurrentViewedRequestId());
    }

    @Test
    public void chatPushInFrontShowsASnackbarOrGoesIntoTheOpenChat() throws Exception {
        AppHost host = new AppHost();
        // loggedIn returns the MainActivity, which stays in front for the whole test.
        MainActivity main = loggedIn(host, "push-front@example.com");
        Peer paul = Peer.signUp("push-front-paul@example.com", "Paul");
        Peer petra = Peer.signUp("push-front-petra@example.com", "Petra");

        paul.write(TeldeZoApplication.getActiveUserId(), "Hi there");
        host.deliverPushes();
        until(host, () -> !snackbarTexts(main).isEmpty(), 2000);
        // The snackbar text is service_gcm_new_message with the sender's name filled in;
        // snackbar() throws and lists the texts it found when none match.
        View snackbar = snackbar(main, String.format(main.getString(R.string.service_gcm_new_message), "Paul"));
        // The action opens the message list in the main container and Paul's chat in the detail
        // container, as the next assertions check.
        snackbar.findViewById(R.id.snackbar_action).performClick();
        until(host, () -> shows(main, R.id.main_container_detail, "Hi there"), 3000);
        assertTrue(shown(main, R.id.main_container) instanceof MessagesFragment);
        MessagesDetailFragment chat = (MessagesDetailFragment) shown(main, R.id.main_container_detail);
        assertTrue(AppHost.texts(chat.getView()).contains("Hi there"));

        // A second message from the same sender while the chat is open is expected to go straight
        // into the chat, with no snackbar.
        paul.write(TeldeZoApplication.getActiveUserId(), "Are you there?");
        host.deliverPushes();
        until(host, () -> AppHost.texts(chat.getView()).contains("Are you there?"), 3000);
        assertTrue(AppHost.texts(chat.getView()).contains("Are you there?"));
        assertTrue(snackbarTexts(main).isEmpty());

        // another person's message stays out of this chat; the message list under it takes it
        petra.write(TeldeZoApplication.getActiveUserId(), "Hello");
        host.deliverPushes();
        until(host, () -> shows(main, R.id.main_container, "Petra"), 3000);
        assertFalse(AppHost.texts(chat.getView()).contains("Hello"));
        assertTrue(AppHost.texts(shown(main, R.id.main_container).getView()).contains("Petra"));
        // While the screen is in front, none of the three pushes may post a notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void chatPushInFrontRefreshesTheOpenMessageList() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "push-list@example.com");
        Peer paul = Peer.signUp("push-list-paul@example.com", "Paul");
        // Opens the message list and settles so that the list fragment is in place before the push
        // arrives.
        main.findViewById(R.id.button_messages).performClick();
        host.settle(300);

        paul.write(TeldeZoApplication.getActiveUserId(), "Hi there");
        host.deliverPushes();
        until(host, () -> shows(main, R.id.main_container, "Paul"), 3000);
        MessagesFragment list = (MessagesFragment) shown(main, R.id.main_container);
        assertTrue(AppHost.texts(list.getView()).contains("Paul"));
        // The open list refreshes itself, so no snackbar is shown.
        assertTrue(snackbarTexts(main).isEmpty());
    }

    @Test
    public void chatPushOfAnotherClubIsDropped() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "push-club@example.com");
        Peer paul = Peer.signUp("push-club-paul@example.com", "Paul");

        // The service is started with a hand-built Intent so that every extra, clubid among them,
        // can be set freely; all values are passed as strings.
        host.startService(new Intent(RuntimeEnvironment.getApplication(), GCMListenerService.class)
                .putExtra("notificationtype", "1").putExtra("senderid", Integer.toString(paul.id))
                .putExtra("sendername", "Paul").putExtra("clubid", "2").putExtra("requestid", "77")
                .putExtra("definedrequestid", "1").putExtra("message", "Hi there")
                .putExtra("messagesenttime", Long.toString(System.currentTimeMillis())));
        // A fixed settle takes the place of until because the expected outcome is that nothing
        // shows up.
        host.settle(300);
        assertTrue(snackbarTexts(main).isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void favouritePushInFrontShowsASnackbarThatOpensTheSendersProfile() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = loggedIn(host, "fav-front@example.com");
        Peer paul = Peer.signUp("fav-front-paul@example.com", "Paul");

        paul.favourite(TeldeZoApplication.getActiveUserId());
        host.deliverPushes();
        until(host, () -> !snackbarTexts(main).isEmpty(), 2000);
        // The favourite snackbar uses service_gcm_favourites_added with the sender's name.
        View snackbar = snackbar(main, String.format(main.getString(R.string.service_gcm_favourites_added), "Paul"));
        snackbar.findViewById(R.id.snackbar_action).performClick();
        // The title starts with the name and a comma; whatever follows is not checked.
        until(host, () -> profileTitle(main).startsWith("Paul,"), 3000);
        // The profile opened must be the sender's and not the user's own.
        assertFalse(((ProfileFragment) shown(main, R.id.main_container_detail)).isOwnProfile());
        assertTrue(profileTitle(main).startsWith("Paul,"));
    }

    /** Paul has a photo: the notification carries it. */
    @Test
    public void favouritePushInTheBackgroundNotifiesAndItsTapOpensTheSendersProfile() throws Exception {
        AppHost host = new AppHost();
        loggedIn(host, "fav-bg@example.com");
        Peer paul = Peer.signUp("fav-bg-paul@example.com", "Paul");
        // Gives Paul a photo before the user leaves, so the notification's large icon can show it.
        ProfileFragmentTest.photo(ProfileFragmentTest.session("fav-bg-paul@example.com"), "Paul");
        host.leave();

        paul.favourite(TeldeZoApplication.getActiveUserId());
        host.deliverPushes();
        until(host, () -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 3000);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification title is the fixed favourites text, not the sender's name.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_gcm_favourites_added_title),
                shadowOf(shown.get(0)).getContentTitle().toString());
        // ProfileFragmentTest.jpeg() is 40 pixels wide, the default icon 48
        assertEquals(40, shown.get(0).getLargeIcon().getBitmap().getWidth());
        final MainActivity opened = (MainActivity) host.open(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        until(host, () -> profileTitle(opened).startsWith("Paul,"), 3000);
        assertFalse(((ProfileFragment) shown(opened, R.id.main_container_detail)).isOwnProfile());
        assertTrue(profileTitle(opened).startsWith("Paul,"));
    }

    /** The title of the profile shown over the main screen ("" when there is none). */
    private static String profileTitle(MainActivity main) {
        // Returns "" unless the detail container holds a ProfileFragment, so checks made while
        // waiting simply fail rather than throw; a null title becomes "null".
        Fragment profile = shown(main, R.id.main_container_detail);
        return profile instanceof ProfileFragment
                ? String.valueOf(((CollapsingToolbarLayout) profile.getView().findViewById(R.id.collapsing_toolbar)).getTitle()) : "";
    }

    /** Whether a container of the main screen shows this text. */
    private static boolean shows(MainActivity main, int containerId, String text) {
        // The null check comes first so that an empty container gives false, where calling getView
        // on it would throw.
        return shown(main, containerId) != null && AppHost.texts(shown(main, containerId).getView()).contains(text);
    }

    /** The texts of the snackbars on the main screen. */
    private static List<String> snackbarTexts(MainActivity main) {
        List<String> texts = new ArrayList<>();
        // A new list on each call; every view with the snackbar text id under the root is
        // collected, so stacked snackbars all count.
        for (TextView text : snackbarTextViews(main.findViewById(R.id.main_root_framelayout), new ArrayList<TextView>())) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The snackbar that shows this text. */
    private static View snackbar(MainActivity main, String text) {
        for (TextView view : snackbarTextViews(main.findViewById(R.id.main_root_framelayout), new ArrayList<TextView>())) {
            if (view.getText().toString().equals(text)) {
                // Returns the text's parent because the caller then looks up the snackbar_action
                // button beneath it.
                return (View) view.getParent();
            }
        }
        // The message lists the snackbar texts that were shown, to make a mismatch readable.
        throw new AssertionError("no snackbar \"" + text + "\" but " + snackbarTexts(main));
    }

    /**
     * A depth-first walk that adds matches to found in tree order and returns the same list.
     */
    private static List<TextView> snackbarTextViews(View view, List<TextView> found) {
        if (view.getId() == R.id.snackbar_text) {
            found.add((TextView) view);
        }
        // Children are searched even when the view itself matched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbarTextViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
