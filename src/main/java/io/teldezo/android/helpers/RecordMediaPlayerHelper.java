/*
 * Plays a remote voice recording with a play/pause toggle and feeds a waveform view from the
 * player's audio session. Calls are expected in this order: setFragment, which supplies the
 * context and weak references, then initMediaPlayer, then playMediaFile as often as needed, and
 * finally releaseMediaPlayer. The first play runs the Player task, which loads and prepares the
 * URL off the UI thread behind a progress dialog and starts playback afterwards. Later calls only
 * start or pause the already prepared player. intialStage and playPause are shared by
 * playMediaFile, the task, the completion listener and release.
 */
package io.teldezo.android.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.views.VisualizerView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RecordMediaPlayerHelper {
    private MediaPlayer mediaPlayer ;
    /**
     * Stays true until a prepare succeeds; while it is true, playMediaFile must go through Player.
     * Completion and release set it back to true.
     */
    private boolean intialStage = true;
    /**
     * Holds whether the user wants playback. If the user taps again during loading, playMediaFile
     * sets it to false, and onPostExecute then prepares the player without starting it.
     */
    private boolean playPause;
    private Visualizer mVisualizer;
    /**
     * Weak references keep the helper from holding the fragment and view alive. Each callback
     * checks for a cleared reference and for isAdded before touching the view.
     */
    private WeakReference<AbstractFragment> mCurrentFragmentWeak;
    private WeakReference<VisualizerView> mVisualizerViewWeak;
    private Context mContext;

    public void setFragment(AbstractFragment fragment,VisualizerView visualizerView) {
        mCurrentFragmentWeak = new WeakReference<AbstractFragment>(fragment);
        mVisualizerViewWeak = new WeakReference<VisualizerView>(visualizerView);
        mContext = fragment.getContext();
    }

    /**
     * Must run before playMediaFile, because playMediaFile and Player use mediaPlayer and
     * mVisualizer without null checks.
     */
    public void initMediaPlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        setupVisualizerFxAndUI();
    }
    /**
     * Treats a music volume of 3 or less as muted, not only zero. For example, volume 2 gives true
     * and 4 gives false. It also returns true when no AudioManager is available.
     */
    private boolean isMute(Context context){
        boolean isMute= true;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            isMute = volume <= 3;
        }
        return  isMute;
    }

    private void setupVisualizerFxAndUI() {
        if(mediaPlayer != null) {
            // Create the Visualizer object and attach it to our media player.
            int audioSessionId = mediaPlayer.getAudioSessionId();
            mVisualizer = new Visualizer(audioSessionId);
            // getCaptureSizeRange returns the minimum and maximum sizes, so index 1 asks for the
            // largest waveform buffer per capture.
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Captures at half the maximum rate with waveform only; fft is off, so
            // onFftDataCapture receives no data.
            mVisualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        public void onWaveFormDataCapture(Visualizer visualizer,
                                                          byte[] bytes, int samplingRate) {
                            if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null && mCurrentFragmentWeak.get().isAdded()) {
                                if(mVisualizerViewWeak != null && mVisualizerViewWeak.get() != null)
                                        mVisualizerViewWeak.get().updateVisualizer(bytes);
                            }
                        }

                        public void onFftDataCapture(Visualizer visualizer,
                                                     byte[] bytes, int samplingRate) {
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true /* waveform */,
                    false /* fft */);
        }
    }

    /**
     * Takes the URL in params[0] and returns true only if setDataSource and prepare both succeed.
     * The dialog is built from mContext, so setFragment must have run before this task is created.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progress = new ProgressDialog(mContext);

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean prepared = false;
            try {
                mediaPlayer.setDataSource(params[0]);
                // On completion, stop and reset put the player back in the idle state and the
                // flags are reset, so the next play goes through Player again and setDataSource is
                // legal.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null && mCurrentFragmentWeak.get().isAdded()) {
                                if(mVisualizerViewWeak != null && mVisualizerViewWeak.get() != null)
                                    mVisualizerViewWeak.get().setVisibility(View.GONE);
                        }
                        intialStage = true;
                        playPause = false;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                });
                // prepare blocks until the stream is ready, which is why it runs in
                // doInBackground.
                mediaPlayer.prepare();
                prepared = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (progress.isShowing()) {
                progress.cancel();
            }

            Log.d("Prepared", "//" + aBoolean);
            // mediaPlayer is null if releaseMediaPlayer ran while the task was loading.
            if (mediaPlayer == null) {
                return;
            }
            // After a failed prepare, reset returns the player to idle and intialStage stays true,
            // so the next tap retries the load.
            if (!aBoolean) {
                mediaPlayer.reset();
                playPause = false;
                return;
            }
            mVisualizer.setEnabled(true);

            if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null && mCurrentFragmentWeak.get().isAdded()) {
                    if(mVisualizerViewWeak != null && mVisualizerViewWeak.get() != null)
                        mVisualizerViewWeak.get().setVisibility(View.VISIBLE);
            }
            if(isMute(mContext) && mCurrentFragmentWeak.get() != null && mCurrentFragmentWeak.get().getSuperActivity()!= null) {
                Toast.makeText(mCurrentFragmentWeak.get().getSuperActivity(), mContext.getResources().getString(R.string.profile_voice_record_colume_mute), Toast.LENGTH_SHORT).show();
            }
            if (playPause) {
                mediaPlayer.start();
            }
            // Marked prepared even when playback was not started, so the next tap takes the start
            // path instead of loading again.
            intialStage = false;
        }

        public Player() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage(mContext.getString(R.string.profile_voice_play_loading));
            progress.show();
        }
    }

    /**
     * strUrl is used only while intialStage is true; later calls ignore it and reuse the loaded
     * source. An empty URL does nothing.
     */
    public void playMediaFile(String strUrl){
        if(!StringUtils.isEmpty(strUrl)) {
            if (!playPause) {
                if (intialStage) {
                    new Player().execute(strUrl);
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        mVisualizer.setEnabled(true);
                    }

                    if (mCurrentFragmentWeak != null && mCurrentFragmentWeak.get() != null && mCurrentFragmentWeak.get().isAdded())
                        if (mVisualizerViewWeak != null && mVisualizerViewWeak.get() != null)
                            mVisualizerViewWeak.get().setVisibility(View.VISIBLE);
                    mediaPlayer.start();
                }
                playPause = true;
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                playPause = false;
            }
        }
    }

    /**
     * Frees the visualizer before the player and resets both flags, so the next initMediaPlayer
     * and play start from a fresh load. It does nothing once mediaPlayer is null.
     */
    public void releaseMediaPlayer(){
        if(mediaPlayer != null) {
            mVisualizer.release();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            intialStage = true;
            playPause = false;
        }
    }

    /**
     * Returns null unless context, id and type are present and the type is recognised. Otherwise
     * it fills the ws_record_url_profile format with the root, the path and the file name; for
     * example, id "abc" with "video/3gpp" gives "abc.3gp" as the third argument.
     */
    public static String getRecordUrl(final Context context ,final String recordId,final String fileType) {
        String voiceRecordUrl = null;
        if(context != null && !StringUtils.isEmpty(recordId) && !StringUtils.isEmpty(fileType)) {
            String fileNameExt = getRecordFileTypeEnding(fileType) != null ? recordId + getRecordFileTypeEnding(fileType) : null;
            if(!StringUtils.isEmpty(fileNameExt)) {
                voiceRecordUrl = String.format(context.getString(R.string.ws_record_url_profile), context.getString(R.string.ws_cloudfront_root), context.getString(R.string.ws_record_url), fileNameExt);
            }
        }
        return voiceRecordUrl;
    }

    /**
     * Only "video/3gpp" maps to ".3gp"; any other value, including empty or null, gives null.
     */
    public static String getRecordFileTypeEnding(final String fileType) {
        String ending = null;

        if(!StringUtils.isEmpty(fileType) && fileType.equals("video/3gpp"))
            ending = ".3gp";

        return ending;
    }
}
