/*
 * Robolectric tests for the own profile's voice intro. The custom shadow DeviceRecorder remembers
 * the output path and fills that file on stop, so that recordings have bytes to play and upload.
 * record holds the record button for 2500 ms of app time. sheetOption opens dialogs from the
 * actions sheet. The first test goes from recording through playback and upload to delete,
 * checking the stored user record. The second test builds a RecordDialogHelper directly, so a
 * listener can see which callbacks fire on a refused upload and a cancel.
 */
package io.teldezo.android.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.teldezo.android.AppHost;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.fragments.profile.ProfileFragmentTest;
import io.teldezo.android.utils.interfaces.RecordAudioInterface;

import static io.teldezo.android.fragments.profile.ProfileFragmentTest.account;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.login;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.players;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.profile;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.session;
import static io.teldezo.android.fragments.profile.ProfileFragmentTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice intro of the own profile: recording, playing it back, uploading and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProfileFragmentTest.DeviceVisualizer.class, RecordDialogHelperTest.DeviceRecorder.class})
public class RecordDialogHelperTest {

    /** A device's recorder writes what it heard into its output file; Robolectric's writes nothing. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {

        /**
         * Set by setOutputFile and used by stop, so setOutputFile must come before stop.
         */
        private String mPath;

        @Implementation
        protected void setOutputFile(String path) {
            mPath = path;
            // The parent shadow still records the path, keeping its own state as it would be.
            super.setOutputFile(path);
        }

        @Implementation
        protected void stop() {
            // The parent's stop runs first, so its state checks still apply before the file is
            // written.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(mPath)) {
                // 4000 bytes of content: enough to upload, yet over the 100-byte limit that the
                // second test sets.
                out.write(new byte[4000]);
            } catch (Exception e) {
                // A failed write becomes an unchecked exception, so the test fails instead of
                // going on with an empty file.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void voiceIntroIsRecordedPlayedUploadedAndDeleted() throws Exception {
        AppHost host = new AppHost();
        // Collects the MediaPlayers the app creates; the newest one is the last in the list.
        List<MediaPlayer> players = players();
        String al = account("Al", true);
        MainActivity main = login(host, al);

        Dialog recorder = sheetOption(main, R.id.alertdialog_own_profile_record_voice_la);
        record(host, recorder);
        // Plays the fresh recording inside the dialog, before anything is uploaded.
        recorder.findViewById(R.id.play_imagebutton).performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
        recorder.findViewById(R.id.alert_record_upload).performClick();
        // Polls in 50 ms steps, up to 100 times (5000 ms), until the dialog closes after the
        // upload.
        for (int i = 0; i < 100 && recorder.isShowing(); i++) {
            host.settle(50);
        }
        host.settle(800);

        assertEquals(main.getString(R.string.profile_voice_upload_success), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isShowing());
        Map<String, Object> stored = user(session(al), 0);
        // The voice intro is stored with the file type "video/3gpp".
        assertEquals("video/3gpp", stored.get("RecordFileType"));
        profile(main).getView().findViewById(R.id.profile_fragment_play_sound_imagebutton).performClick();
        host.settle(800);
        MediaPlayer player = players.get(players.size() - 1);
        // The profile's play button streams from the URL built from the stored file name and type,
        // not from the local file.
        assertEquals(DataSource.toDataSource(RecordMediaPlayerHelper.getRecordUrl(main, (String) stored.get("RecordFileName"), "video/3gpp")),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // The delete option opens a confirmation; its positive button deletes.
        Dialog confirm = sheetOption(main, R.id.alertdialog_own_profile_record_voice_delete_la);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(800);
        assertEquals(main.getString(R.string.profile_voice_record_delete_dialog_success), ShadowToast.getTextOfLatestToast());
        // Once deleted, the stored file name is gone and the play button only shows the no-record
        // toast.
        assertNull(user(session(al), 0).get("RecordFileName"));
        profile(main).getView().findViewById(R.id.profile_fragment_play_sound_imagebutton).performClick();
        assertEquals(main.getString(R.string.profile_voice_no_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAndCancelledUploadsReachTheListener() throws Exception {
        AppHost host = new AppHost();
        String al = account("Al", true);
        MainActivity main = login(host, al);
        final List<String> heard = new ArrayList<>();
        // Built directly so the listener records each callback as a word, in the order the
        // callbacks arrive.
        RecordDialogHelper helper = new RecordDialogHelper(profile(main), new RecordAudioInterface() {
            public void audioUploadSucces(String audioUrl) {
                heard.add("success");
            }

            public void audioUploadError() {
                heard.add("error");
            }

            public void audioUploadCanceld() {
                heard.add("cancelled");
            }

            public void audioRecordDeleted() {
                heard.add("deleted");
            }
        });

        // The recording goes to the external cache dir under a fixed 3GPP file name.
        helper.showAudioMessageDialog(main, main.getExternalCacheDir() + "/3GPP_test_.3gp", "3GPP_test_.3gp");
        Dialog dialog = ShadowDialog.getLatestDialog();
        record(host, dialog);
        // The 4000-byte recording is over this 100-byte limit, so the upload is refused. The
        // finally block clears the property for later tests.
        System.setProperty("teldezo.server.maxUploadBytes", "100");
        try {
            dialog.findViewById(R.id.alert_record_upload).performClick();
            host.settle(1500);
        } finally {
            System.clearProperty("teldezo.server.maxUploadBytes");
        }
        // The refusal shows the limit toast and stores nothing.
        assertEquals(main.getString(R.string.profile_voice_record_upload_limit), ShadowToast.getTextOfLatestToast());
        assertNull(user(session(al), 0).get("RecordFileName"));

        dialog.findViewById(R.id.alert_record_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The refused upload reached the listener as "error" and the cancel as "cancelled"; no
        // success callback fired.
        assertEquals("[error, cancelled]", heard.toString());
    }

    /** Opens the own profile's actions sheet and taps the option; returns the dialog it opens. */
    private static Dialog sheetOption(MainActivity main, int option) {
        profile(main).getView().findViewById(R.id.fragment_profile_upload_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Holds the record button for two and a half seconds. */
    private static void record(AppHost host, Dialog dialog) throws Exception {
        View button = dialog.findViewById(R.id.record_audio_start_record_imagebutton);
        // ACTION_DOWN at event time 0, then 2500 ms of app time pass, then ACTION_UP at event time
        // 2500, so the button is held for 2500 ms.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.pass(2500);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
        // Gives the recorder's stop and the dialog's update time to run.
        host.settle(100);
    }
}
