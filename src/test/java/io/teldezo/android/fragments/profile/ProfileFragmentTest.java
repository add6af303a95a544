/*
 * Drives the app against the test server at AppHost.server(). Helpers register accounts, log in
 * directly over HTTP, and upload photos and voice intros the way other users' devices would. The
 * app itself is then logged in through its own screens and the profile screen is examined. Server
 * state is read back through the same post and reply helpers, so each test checks both what the
 * screen shows and what the server stored. Each test creates its own accounts with unique e-mails.
 * The visualizer shadow gives voice playback a capture range and rate.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.activities.TutorialActivity;
import io.teldezo.android.fragments.chat.MessagesDetailFragment;
import io.teldezo.android.helpers.AttributeConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen: another user's profile with its menu and voice, the own profile with its edit
 * links and action sheet. The static methods set up the other people on the server, as their own
 * devices would, and read what the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ProfileFragmentTest.DeviceVisualizer.class)
public class ProfileFragmentTest {

    /** A device's visualizer tells its capture sizes and rate; Robolectric's knows none. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {

        /**
         * Robolectric's visualizer reports no range, so this returns a fixed 128 to 1024 for any
         * caller.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Android gives this rate in millihertz, so 20000 means 20 captures per second.
            return 20000;
        }
    }

    /**
     * Added to each e-mail alongside System.nanoTime, so two accounts made in the same nanosecond
     * still get different addresses.
     */
    private static final AtomicInteger sNext = new AtomicInteger();

    @Test
    public void otherUsersProfileShowsTheirDetailsAndPlaysTheirVoice() throws Exception {
        AppHost host = new AppHost();
        // With a photo, Bea's main picture carries the description "Bea at the lake", which the
        // photo viewer check reads later.
        String bea = account("Bea", true);
        String tb = session(bea);
        // Hobby key 3 and language key 2 show in the app as Tennis and German, as the assertions
        // below expect. The hobby's description is what the hobby dialog must show.
        post(tb, "user/club/update", "descriptionvalue=" + enc("I like hiking") + "&smokingvalue=1&drinkingvalue=2&fitnesslevelvalue=3&reasonvalue=1"
                + "&numberhobbiesinsert=1&hobbyinsertkey1=3&hobbyinsertlevel1=4&hobbyinsertfrequency1=2&hobbyinsertdescription1=" + enc("Twice a week")
                + "&numberlanguagesinsert=1&languageinsertkey1=2&languageinsertlevel1=3");
        voice(tb);
        // Must run before the app starts playback, since only players created after the listener
        // is set are recorded.
        List<MediaPlayer> players = players();

        MainActivity main = login(host, account("Al", true));
        ProfileFragment profile = openProfile(host, main, id(tb));
        View view = profile.getView();

        assertTrue(((CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar)).getTitle().toString().startsWith("Bea, "));
        List<String> texts = AppHost.texts(view);
        // Passing the text list as the message prints everything on screen if the check fails.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.profile_online)));
        assertTrue(texts.toString(), texts.contains("\"I like hiking\""));
        assertTrue(texts.toString(), texts.contains("Tennis"));
        assertTrue(texts.toString(), texts.contains("German (" + AttributeConverter.getLanguageLevel(main, 3) + ")"));
        // The photo pager has one page because Bea has a single photo.
        assertEquals(1, ((ViewPager) view.findViewById(R.id.profile_viewpager)).getAdapter().getCount());

        // the hobby's detail dialog
        find(view.findViewById(R.id.profile_hobbyview), "Tennis").performClick();
        host.settle(100);
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Twice a week"));
        ShadowDialog.getLatestDialog().dismiss();

        // their photo, full screen, with its description only
        view.findViewById(R.id.item_profile_imageview).performClick();
        // In another user's photo viewer, the description is shown but the delete button is
        // hidden.
        host.settle(300);
        View viewer = main.getSupportFragmentManager().findFragmentByTag("ProfilePhotoFragment").getView();
        assertTrue(AppHost.texts(viewer).contains("Bea at the lake"));
        ImageView picture = (ImageView) viewer.findViewById(R.id.item_photo_fullscreen_imageview);
        // The picture loads asynchronously, so this waits up to 3000 for a drawable.
        host.settleUntil(() -> picture.getDrawable() != null, 3000);
        assertNotNull(picture.getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.item_photo_fullscreen_delete).getVisibility());
        main.onBackPressed();
        host.settle(800);
        // After back, the profile view is fetched again instead of reusing the old reference,
        // since the fragment's view may be recreated when the viewer is popped.
        view = profile(main).getView();

        // their voice intro
        view.findViewById(R.id.profile_fragment_play_sound_imagebutton).performClick();
        host.settle(1000);
        // The newest player is the one the play button just created.
        MediaPlayer player = players.get(players.size() - 1);
        // The expected URL fills the ws_record_url_profile format with the cloudfront root, the
        // record path and the server's RecordFileName plus ".3gp".
        String record = (String) user(tb, id(tb)).get("RecordFileName");
        assertEquals(DataSource.toDataSource(String.format(main.getString(R.string.ws_record_url_profile),
                main.getString(R.string.ws_cloudfront_root), main.getString(R.string.ws_record_url), record + ".3gp")),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, view.findViewById(R.id.myvisualizerview).getVisibility());
    }

    @Test
    public void menuButtonsFavouriteMessageAndWink() throws Exception {
        AppHost host = new AppHost();
        String tb = session(account("Bea", false));
        String al = account("Al", true);
        MainActivity main = login(host, al);
        View view = openProfile(host, main, id(tb)).getView();
        FloatingActionMenu menu = (FloatingActionMenu) view.findViewById(R.id.fragment_profile_floating_menu);

        // open(false) opens the floating menu without animation. The menu is reopened before each
        // button press.
        menu.open(false);
        view.findViewById(R.id.fragment_profile_favourites_floatingactionbutton).performClick();
        host.settle(800);
        assertEquals(main.getString(R.string.favourite_added_succesfull), ShadowToast.getTextOfLatestToast());
        // Checked through Al's own server session: IsFavourite is 1 after the first press and 0
        // after the second, so the same button toggles.
        assertEquals(1, ((Number) user(session(al), id(tb)).get("IsFavourite")).intValue());
        menu.open(false);
        view.findViewById(R.id.fragment_profile_favourites_floatingactionbutton).performClick();
        host.settle(800);
        assertEquals(main.getString(R.string.favourite_delete_succesfull), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Number) user(session(al), id(tb)).get("IsFavourite")).intValue());

        menu.open(false);
        view.findViewById(R.id.fragment_profile_send_message_floatingactionbutton).performClick();
        host.settle(800);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MessagesDetailFragment") instanceof MessagesDetailFragment);
        main.onBackPressed();
        host.settle(500);

        menu.open(false);
        view.findViewById(R.id.fragment_profile_wink_floatingactionbutton).performClick();
        host.settle(1500);
        // The wink is read from Bea's side: the first message in her overview carries the default
        // wink text filled in with the sender's name, Al.
        List<?> messages = (List<?>) post(tb, "message/overview", "idclub=1").get("Messages");
        assertEquals(String.format(main.getString(R.string.message_fragment_wink_default), "Al"),
                ((Map<?, ?>) messages.get(0)).get("CustomMessage"));
    }

    @Test
    public void blockingTellsOfTheBlockAndReportingOfTheReport() throws Exception {
        AppHost host = new AppHost();
        String tb = session(account("Bea", false));
        String tc = session(account("Cid", false));
        String al = account("Al", true);
        MainActivity main = login(host, al);

        openProfile(host, main, id(tb));
        // Menu items are fired on the activity, so the other user's profile must be the fragment
        // on screen. Blocking then needs the dialog's positive button.
        shadowOf(main).clickMenuItem(R.id.action_settings_block);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(800);
        assertEquals(main.getString(R.string.profile_block_success_feedback), ShadowToast.getTextOfLatestToast());
        // The status values are compared exactly as the server reports them for Al's view of each
        // user.
        assertEquals(820, ((Number) user(session(al), id(tb)).get("status")).intValue());

        openProfile(host, main, id(tc));
        shadowOf(main).clickMenuItem(R.id.action_settings_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.radioReportReason2)).setChecked(true);
        ((TextView) report.findViewById(R.id.report_user_description_text)).setText("Spam");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(800);
        assertEquals(main.getString(R.string.profile_report_success_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(200, ((Number) user(session(al), id(tc)).get("status")).intValue());
    }

    @Test
    public void ownProfileHasEditLinksAndTheActionsSheet() throws Exception {
        AppHost host = new AppHost();
        // Cleared before the app starts, so FileProvider does not keep paths it found under an
        // earlier test's data folder.
        forgetFileProviderRoots();
        String al = account("Al", true);
        // With a voice intro on the server, the sheet is expected to offer all five options,
        // including deleting the voice.
        voice(session(al));
        MainActivity main = login(host, al);
        View view = profile(main).getView();

        // On the own profile, the favourite, message and wink menu is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.fragment_profile_floating_menu).getVisibility());
        int[] links = {R.id.profile_location_edit, R.id.profile_hobbies_edit, R.id.profile_aboutme_edit, R.id.profile_languages_edit};
        String[] screens = {"ProfileEditLocationFragment", "ProfileEditHobbiesFragment", "ProfileEditAboutMeFragment", "ProfileEditLanguagesFragment"};
        // links and screens are paired by index, so both arrays must keep the same length and
        // order.
        for (int i = 0; i < links.length; i++) {
            view.findViewById(links[i]).performClick();
            host.settle(300);
            assertTrue(screens[i], main.getSupportFragmentManager().findFragmentByTag(screens[i]).isVisible());
            main.onBackPressed();
            host.settle(800);
            // Fetched again each round, since going back may give the profile a new view.
            view = profile(main).getView();
        }

        view.findViewById(R.id.fragment_profile_upload_picture).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int option : new int[]{R.id.alertdialog_own_profile_take_photo_la, R.id.alertdialog_own_profile_choose_image_la,
                R.id.alertdialog_own_profile_edit_image_la, R.id.alertdialog_own_profile_record_voice_la, R.id.alertdialog_own_profile_record_voice_delete_la}) {
            assertEquals(View.VISIBLE, sheet.findViewById(option).getVisibility());
        }
        sheet.findViewById(R.id.alertdialog_own_profile_take_photo_la).performClick();
        // Taking a photo starts the camera for a result, and no result is returned in this test.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void actionsStillWorkAfterACancelledGalleryPick() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = login(host, account("Al", true));

        profile(main).getView().findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_own_profile_choose_image_la).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A cancelled result with no data, as a gallery closed without a choice would send.
        host.returnResult(main, pick, Activity.RESULT_CANCELED, null);
        host.settle(800);

        profile(main).getView().findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_own_profile_edit_image_la).performClick();
        host.settle(500);
        Fragment viewer = main.getSupportFragmentManager().findFragmentByTag("ProfilePhotoFragment");
        assertTrue(viewer.isVisible());
        // The account has one photo, so the viewer's title ends in " 1/1".
        assertEquals(main.getString(R.string.profile_photo_title) + " 1/1",
                ((Toolbar) viewer.getView().findViewById(R.id.profile_photo_toolbar)).getTitle().toString());
    }

    @Test
    public void voicePlaysAgainAfterComingBackToTheProfile() throws Exception {
        AppHost host = new AppHost();
        String tb = session(account("Bea", true));
        voice(tb);
        List<MediaPlayer> players = players();
        MainActivity main = login(host, account("Al", true));

        View view = openProfile(host, main, id(tb)).getView();
        view.findViewById(R.id.profile_fragment_play_sound_imagebutton).performClick();
        host.settle(800);
        assertTrue(players.get(players.size() - 1).isPlaying());
        view.findViewById(R.id.item_profile_imageview).performClick();
        host.settle(300);
        main.onBackPressed();
        host.settle(800);

        profile(main).getView().findViewById(R.id.profile_fragment_play_sound_imagebutton).performClick();
        host.settle(800);
        // Checks the newest player again: playback must start on the second visit too, not only
        // the first time.
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers a new account with a unique e-mail; with a main photo when asked. Returns the e-mail. */
    public static String account(String name, boolean withPhoto) throws Exception {
        // Gives an address of the form al.<nanoTime>.<counter>@example.com for "Al".
        String email = name.toLowerCase() + "." + System.nanoTime() + "." + sNext.incrementAndGet() + "@example.com";
        // Every account uses password secret1, which session and login rely on. Every account is
        // placed at 48.2082, 16.3738, which ProfileLocationTest's geocoder names "Vienna, Vienna".
        AppHost.register(email, "secret1", name, "Female", 48.2082, 16.3738);
        if (withPhoto) {
            photo(session(email), name + " at the lake");
        }
        return email;
    }

    /** Gives the user a main photo (ProfileFragmentTest.jpeg()), uploaded as the user's phone does. */
    public static void photo(String token, String description) throws Exception {
        // A multipart upload whose file part is named profilephoto, with the description and
        // ismainphoto 1 as text fields.
        upload(token, "photo/upload", "profilephoto", "main.jpg", jpeg(), "description", description,
                "ismainphoto", "1", "idclub", "1", "filetype", "image/jpeg");
    }

    /** FileProvider keeps the roots it found in a static map, but each test has a new data folder. */
    public static void forgetFileProviderRoots() {
        // Overwrites FileProvider's private static sCache through reflection, so the next lookup
        // starts from an empty map.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    /** Gives the user a voice intro, uploaded as the user's phone does. */
    public static void voice(String token) throws Exception {
        // The content is 3000 zero bytes. The tests check only the stored RecordFileName and the
        // playback URL built from it.
        upload(token, "record/upload", "profilerecord", "intro.3gp", new byte[3000], "idclub", "1", "filetype", "video/3gpp");
    }

    /** The media players the app creates from now on, in order. */
    public static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Setting a listener replaces the previous one, so only the list from the latest call
        // keeps growing.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return players;
    }

    /** Logs in through the app's login screen, closes the first launch's tutorial and waits for the own profile. */
    public static MainActivity login(AppHost host, String email) throws Exception {
        MainActivity main = (MainActivity) host.login(email, "secret1");
        host.settle(1000);
        // A first launch may show the tutorial on top, and backing out of it returns to the main
        // activity.
        if (host.top() instanceof TutorialActivity) {
            host.top().onBackPressed();
        }
        host.settle(500);
        return main;
    }

    /** Opens a profile as the people list does when a person is tapped. */
    public static ProfileFragment openProfile(AppHost host, MainActivity main, int userId) throws Exception {
        // Calls the activity's handler directly instead of tapping a list row, then waits 1500 for
        // the profile to load.
        main.onContactFragmentUserClicked(userId);
        host.settle(1500);
        return profile(main);
    }

    public static ProfileFragment profile(Activity main) {
        // Returns null when no fragment has that tag. The cast requires the activity to be an
        // AppCompatActivity.
        return (ProfileFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("ProfileFragment");
    }

    /** The visible TextView with the text, below the view. */
    public static TextView find(View root, String text) {
        // A view that is invisible or gone ends the search for its whole subtree, so hidden copies
        // of a text are never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of the shown CharSequence, so styled text still
        // matches plain text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Searches depth-first and returns the first match in child order.
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small JPEG picture. */
    public static byte[] jpeg() {
        // A 40 by 30 bitmap in a single colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Logs the user in on the server directly (setup and checks only) and returns the session token. */
    public static String session(String email) throws Exception {
        // No session token is sent, because this call is what creates the session. The password
        // must match the one account uses.
        return (String) post(null, "user/login/local", "email=" + enc(email) + "&password=secret1").get("SessionToken");
    }

    /** The user's id, from the server. */
    public static int id(String token) throws Exception {
        // Passing 0 asks for the session's own user, whose IdUser is the id.
        return ((Number) user(token, 0).get("IdUser")).intValue();
    }

    /** The user as the server shows it to the session's user (0: the session's user). */
    public static Map<String, Object> user(String token, int userId) throws Exception {
        // A userId of 0 or below sends only idclub=1 and returns the session's own user. A
        // positive id adds iduser.
        return post(token, "user/club/get", userId > 0 ? "iduser=" + userId + "&idclub=1" : "idclub=1");
    }

    /** A form POST to the server as the session's user; the JSON reply. */
    public static Map<String, Object> post(String token, String path, String form) throws Exception {
        HttpURLConnection connection = open(token, path);
        // The form must already be URL-encoded, with values passed through enc.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // reply asks for the response code, which sends the written body.
        return reply(connection);
    }

    /** A multipart POST with one file part and text fields (name, value, ...); the JSON reply. */
    public static Map<String, Object> upload(String token, String path, String filePart, String fileName, byte[] data, String... fields) throws Exception {
        // A new boundary for each call, built from System.nanoTime.
        String boundary = "----profile" + System.nanoTime();
        HttpURLConnection connection = open(token, path);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        // The file part goes first, sent as application/octet-stream under the given part name and
        // file name.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + filePart + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        // fields are name/value pairs, and an odd count reads past the array. Each pair becomes
        // its own part: for example, "idclub", "1" gives a part named idclub whose body is 1.
        for (int i = 0; i < fields.length; i += 2) {
            out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]).getBytes("UTF-8"));
        }
        // The closing boundary ends with "--", which marks the end of the multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return reply(connection);
    }

    private static HttpURLConnection open(String token, String path) throws Exception {
        // The full address is the server's base URL, a slash, then the path, such as
        // user/club/get.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The sessiontoken header is only sent when a token is given, as for every call except the
        // direct login.
        if (token != null) {
            connection.setRequestProperty("sessiontoken", token);
        }
        return connection;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> reply(HttpURLConnection connection) throws Exception {
        // Codes of 400 and above are read from the error stream, so a failing request still yields
        // its JSON body instead of throwing from getInputStream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The whole body is parsed as one JSON object into a Map, and a body that is not JSON
        // throws.
        Map<String, Object> reply = new ObjectMapper().readValue(in, Map.class);
        in.close();
        return reply;
    }

    public static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
