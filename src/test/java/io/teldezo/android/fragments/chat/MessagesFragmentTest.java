/*
 * Tests the conversation overview: ordering, bold rows for unread conversations, ad rows, paging,
 * the offline retry and delete mode. The file also holds the static helpers that all three chat
 * test classes share. Server-side helpers send form or multipart POSTs over HttpURLConnection to
 * AppHost.server(), add a sessiontoken header when a token is given, and parse the JSON replies
 * with Jackson. UI-side helpers click through MainActivity, fake the network state and let the app
 * run with host.pass. Every account uses the same password, so account, session and login must
 * agree on it.
 */
package io.teldezo.android.fragments.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.profile.ProfileFragment;
import io.teldezo.android.managers.TeldeZoSharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation overview between accounts on the stand-in server. The static methods are shared
 * by the chat tests: the other people act on the server directly, the user through the screens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesFragmentTest {

    /**
     * Added to each e-mail so that accounts made in the same nanosecond still get different
     * addresses.
     */
    private static final AtomicInteger sNext = new AtomicInteger();

    /**
     * Four conversations are set up: Cid's, read by Ann; Ann's own to Dan; Bob's, unread and
     * newest.
     */
    @Test
    public void overviewListsConversationsAndOpensChatOrProfile() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann), bob = session(account("Bob", true)), cid = session(account("Cid", true));
        String dan = session(account("Dan", true));
        write(cid, id(ta), "Old news");
        // Reading Cid's conversation as Ann marks it read, so its row is not bold.
        post(ta, "message/request", "idrequest=" + conversations(ta).get(0).get("IdRequest") + "&limit=60");
        // Ann's own last message shows with the "you" prefix and is not bold.
        write(ta, id(dan), "See you");
        write(bob, id(ta), "Hello Ann");
        MainActivity main = login(host, ann);

        RecyclerView list = overview(host, main);
        assertEquals(Arrays.asList("Bob", "Hello Ann"), texts(list, 0, R.id.item_chat_name, R.id.item_chat_msg));
        assertEquals(Arrays.asList("Dan", main.getString(R.string.chat_you) + " See you"), texts(list, 1, R.id.item_chat_name, R.id.item_chat_msg));
        // An ad sits at position 2, between the second and third conversations.
        assertTrue(row(list, 2) instanceof AdView);
        assertEquals(Arrays.asList("Cid", "Old news"), texts(list, 3, R.id.item_chat_name, R.id.item_chat_msg));
        assertTrue(bold(list, 0));
        assertFalse(bold(list, 1));
        assertFalse(bold(list, 3));
        // Bob has just written, so his row shows the active marker.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.profile_fragment_active_root).getVisibility());

        row(list, 0).performClick();
        host.pass(800);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.message_detail_title)).getText().toString());
        assertTrue(AppHost.texts(main.findViewById(R.id.fragment_messages_detail_recyclerview)).contains("Hello Ann"));
        main.onBackPressed();
        host.pass(800);

        // Tapping the row's image opens the profile instead of the chat.
        row(list, 0).findViewById(R.id.item_chat_image).performClick();
        host.pass(1000);
        assertEquals(id(bob), shownProfile(main));
    }

    /**
     * limit + 2 notes come from accounts P0 to P(limit+1); for example, with a limit of 10 the
     * first page shows 10 conversations and 2 ad rows, and the next page adds the last 2
     * conversations, for 14 rows.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPageFromTheLastRowsDate() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann);
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.limit_messages_overview);
        for (int i = 0; i <= limit + 1; i++) {
            write(session(account("P" + i, false)), id(ta), "Note " + i);
        }
        MainActivity main = login(host, ann);

        RecyclerView list = overview(host, main);
        // a page and two ad rows
        assertEquals(limit + 2, list.getAdapter().getItemCount());
        // Scrolling far past the end triggers the next page.
        list.scrollBy(0, 100000);
        waitFor(host, () -> list.getAdapter().getItemCount() == limit + 4, 3000);
        // A second scroll to the end must not add rows, so the count stays at limit + 4.
        list.scrollBy(0, 100000);
        host.pass(500);
        assertEquals(limit + 4, list.getAdapter().getItemCount());
        list.scrollToPosition(limit + 3);
        host.pass(200);
        // The last row is P0, the oldest note, with P1 before it.
        assertEquals(Arrays.asList("P0", "Note 0"), texts(list, limit + 3, R.id.item_chat_name, R.id.item_chat_msg));
        assertEquals(Arrays.asList("P1", "Note 1"), texts(list, limit + 2, R.id.item_chat_name, R.id.item_chat_msg));
    }

    /**
     * The overview is opened while offline and then reloaded with the retry button.
     */
    @Test
    public void offlineOverviewOffersARetry() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        write(session(account("Bob", true)), id(session(ann)), "Hello Ann");
        MainActivity main = login(host, ann);
        // The network is cut after login and before the overview opens.
        online(false);

        RecyclerView list = overview(host, main);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.error_load_data_action_snackbar_text)));
        online(true);
        main.findViewById(R.id.fragment_chat_no_messages_iv).performClick();
        // One conversation gives one row, with no ad row.
        waitFor(host, () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1, 3000);
        assertEquals(Arrays.asList("Bob", "Hello Ann"), texts(list, 0, R.id.item_chat_name, R.id.item_chat_msg));
    }

    /**
     * Two rows are marked in delete mode and then deleted together.
     */
    @Test
    public void deleteModeDeletesThePickedConversations() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        String ta = session(ann);
        write(session(account("Bob", true)), id(ta), "From Bob");
        write(session(account("Cid", true)), id(ta), "From Cid");
        MainActivity main = login(host, ann);
        RecyclerView list = overview(host, main);

        shadowOf(main).clickMenuItem(R.id.action_delete);
        host.pass(200);
        row(list, 0).findViewById(R.id.item_message_delete).performClick();
        row(list, 1).findViewById(R.id.item_message_delete).performClick();
        main.findViewById(R.id.message_delete_button).performClick();
        host.pass(1000);
        // The plural success message is formatted with the count "2".
        assertEquals(String.format(main.getString(R.string.message_delete_messages_success_plural), "2"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        // The server confirms that both conversations are gone.
        assertTrue(conversations(ta).isEmpty());
    }

    /**
     * The toolbar's delete action must still work after a chat has been opened and left.
     */
    @Test
    public void afterAChatTheOverviewStillOffersDeleteMode() throws Exception {
        AppHost host = new AppHost();
        String ann = account("Ann", true);
        write(session(account("Bob", true)), id(session(ann)), "From Bob");
        MainActivity main = login(host, ann);
        row(overview(host, main), 0).performClick();
        host.pass(800);
        main.onBackPressed();
        host.pass(800);

        Menu menu = ((Toolbar) main.findViewById(R.id.chat_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        // Entering delete mode swaps the delete item for the return item.
        menu.performIdentifierAction(R.id.action_delete, 0);
        host.pass(200);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(menu.findItem(R.id.action_delete_return).isVisible());
    }

    // ------------------------------------------------------------------ shared by the chat tests

    /** Registers an account with a unique e-mail (with a main photo when asked) and returns the e-mail. */
    public static String account(String name, boolean withPhoto) throws Exception {
        // The name, nanoTime and the counter together keep each address unique, so no test reuses
        // an account that is already on the server.
        String email = "chat." + name.toLowerCase() + "." + System.nanoTime() + "." + sNext.incrementAndGet() + "@example.com";
        AppHost.register(email, "secret1", name, "Female", 48.2082, 16.3738);
        if (withPhoto) {
            // The photo is uploaded through a new server session of this account.
            uploadPhoto(session(email));
        }
        return email;
    }

    /** Logs the user in on the server directly (setup and checks only) and returns the session token. */
    public static String session(String email) throws Exception {
        // The token is null because no session exists yet; if the login fails, the reply has no
        // SessionToken and this returns null.
        return (String) post(null, "user/login/local", "email=" + enc(email) + "&password=secret1").get("SessionToken");
    }

    /** The session's user id, from the server. */
    @SuppressWarnings("unchecked")
    public static int id(String token) throws Exception {
        // Club id 1 is the one every helper uses.
        return ((Number) post(token, "user/club/get", "idclub=1").get("IdUser")).intValue();
    }

    /** Logs in through the login screen on a device that has run the app before; MainActivity shows people. */
    public static MainActivity login(AppHost host, String email) throws Exception {
        host.launch();
        // The preference is written after launch and before login.
        TeldeZoSharedPreferencesManager.getInstance().getSharedPreferences().edit()
                .putBoolean("io.teldezo.android.preference.is.first.launch", false).commit();
        host.login(email, "secret1");
        host.pass(300);
        // two main screens are open after logging in; the user sees the newer one
        return (MainActivity) host.top();
    }

    /** Someone writes to a user on the server (request_send: the conversation is made when needed). */
    public static void write(String token, int userId, String text) throws Exception {
        // The send time is given in the format that now() produces.
        post(token, "request/send", "idreceiveruser=" + userId + "&message=" + enc(text) + "&senttime=" + enc(now()));
    }

    /** The time now as the app sends it. */
    public static String now() {
        // A new SimpleDateFormat is made on each call and set to UTC, with milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The overview the server gives the session's user: one message per conversation, newest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> conversations(String token) throws Exception {
        // At most 100 conversations are asked for.
        return (List<Map<String, Object>>) post(token, "message/overview", "idclub=1&limit=100").get("Messages");
    }

    /** The texts of a conversation on the server, newest first, as the session's user reads them. */
    @SuppressWarnings("unchecked")
    public static List<String> messages(String token, int requestId) throws Exception {
        List<String> texts = new ArrayList<>();
        // This is the same message/request call the tests use to mark a conversation read, so it
        // does the same for the token's user; at most 100 messages are fetched.
        for (Map<String, Object> message : (List<Map<String, Object>>) post(token, "message/request", "idrequest=" + requestId + "&limit=100").get("Messages")) {
            texts.add((String) message.get("CustomMessage"));
        }
        return texts;
    }

    /** Taps the messages button of the bottom bar; the overview's list once loaded. */
    public static RecyclerView overview(AppHost host, MainActivity main) throws Exception {
        main.findViewById(R.id.button_messages).performClick();
        // The pause lets the overview load before its list is returned.
        host.pass(600);
        return (RecyclerView) main.findViewById(R.id.fragment_chat_listview);
    }

    /** Opens the overview and taps its new-message button; the picker's list. */
    public static RecyclerView picker(AppHost host, MainActivity main) throws Exception {
        overview(host, main);
        // The button is found once the overview is shown.
        main.findViewById(R.id.fragment_message_send_actionbutton).performClick();
        host.pass(600);
        return (RecyclerView) main.findViewById(R.id.fragment_messages_favourites_listview);
    }

    public static View row(RecyclerView list, int position) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the given views of a row. */
    public static List<String> texts(RecyclerView list, int position, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // The row is looked up again for each id, in the order the ids are given.
            texts.add(((TextView) row(list, position).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The row that shows the name. */
    public static View rowNamed(RecyclerView list, String name) {
        // Only laid-out children are searched, so the row must be on screen; each text is trimmed
        // and must equal the whole name.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String text : AppHost.texts(list.getChildAt(i))) {
                if (text.trim().equals(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The number on the messages button of the bottom bar; "" when it is hidden. */
    public static String badge(MainActivity main) {
        TextView badge = (TextView) main.findViewById(R.id.text_number_unread_messages);
        // A hidden badge reads as "", not as its stale text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The user id of the profile on top. */
    public static int shownProfile(MainActivity main) {
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
        // Gives -1 when no profile fragment is present or visible.
        return profile != null && profile.isVisible() ? profile.getArguments().getInt("bundle.key.userid") : -1;
    }

    private static boolean bold(RecyclerView list, int position) {
        Typeface typeface = ((TextView) row(list, position).findViewById(R.id.item_chat_name)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** The device gains or loses its network. */
    public static void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        // Mobile is always cleared, so wifi alone decides whether the device is online.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The active network follows wifi, so with null the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Runs the app until the condition holds; fails after the given time. */
    public static void waitFor(AppHost host, Condition condition, long millis) throws Exception {
        // The deadline is in wall-clock time while the app runs in steps of 40 ms; for example, a
        // limit of 3000 ms allows about 75 steps.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pass(40);
        }
    }

    /**
     * The interface allows checked exceptions, unlike Runnable-style lambdas, so conditions can
     * call the server helpers.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** A form POST to the server as the session's user; the JSON reply. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String token, String path, String form) throws Exception {
        HttpURLConnection connection = open(token, path);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written before the response code is read, which sends the request.
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // For status 400 and above the error stream is read, so error replies are parsed as JSON
        // maps too.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    /** Uploads a small JPEG as the session user's main photo. */
    private static void uploadPhoto(String token) throws Exception {
        // A 40 by 30 bitmap in one colour is compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The boundary gets the nanoTime, so it differs on each call.
        String boundary = "----chat" + System.nanoTime();
        HttpURLConnection connection = open(token, "photo/upload");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        // The first part carries the image in the profilephoto field.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"profilephoto\"; filename=\"main.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        out.write(jpeg.toByteArray());
        // The second part sets ismainphoto to 1, and the closing boundary ends the body.
        out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"ismainphoto\"\r\n\r\n1\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        // Only a 200 reply is accepted, so a failed upload stops the test setup.
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    private static HttpURLConnection open(String token, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // A login call passes null, since it has no session yet.
        if (token != null) {
            connection.setRequestProperty("sessiontoken", token);
        }
        return connection;
    }

    public static String enc(String text) throws Exception {
        // Form values are URL-encoded as UTF-8, so texts with spaces or symbols survive the form
        // body.
        return URLEncoder.encode(text, "UTF-8");
    }
}
