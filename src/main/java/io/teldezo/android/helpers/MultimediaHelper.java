/*
 * Plays short notification sounds, vibrates, wakes the screen and opens web addresses, with the
 * sound features held in one lazily created shared instance. setApplicationContext must run before
 * any sound method: it measures each clip's length, builds a SoundPool, queues the three clips for
 * loading and sets the volume. The make*Sound methods play one clip at a time and use the plays
 * flag as a lock, which a delayed task clears after the clip's measured length. play and stop
 * drive a separate MediaPlayer for any raw resource. The static helpers need only the Context or
 * Activity passed in.
 */
package io.teldezo.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;

import io.teldezo.android.R;
import io.teldezo.android.utils.StringUtils;

/**
 * This is a singleton class that provide methods for handling multimedia features (sound / vibration)
 * PLEASE USE THIS CLASS!
 */
public class MultimediaHelper {
    /**
     * Created on the first getInstance call; the instance holds no context until
     * setApplicationContext is called.
     */
    private static MultimediaHelper sINSTANCE;
    //context hold by the helper
    private Context mContext;

    /**
     * Owned by play and released by stop, either on the next play call or when playback completes.
     */
    private MediaPlayer mMediaPlayer;
    // AudioManager
    private AudioManager mAudioManager;


    // SoundPool
    private SoundPool soundPool;
    // ID for the sound
    private int soundPingPongID;
    /**
     * Sample IDs returned by SoundPool.load in setApplicationContext; they stay 0 until that call.
     */
    private int soundBloppID;
    private int soundWarningID;
    // Is the sound loaded yet?
    private boolean loaded = false;
    /**
     * Read from the notification stream level in setCurrentVolum and passed to SoundPool.play as
     * both the left and right volume.
     */
    private float volume;
    /**
     * Set when a make*Sound method starts a clip and cleared by stopSound or pauseSound; while it
     * is set, further clips and the alarm sound are skipped.
     */
    boolean plays = false;

    /**
     * Fallback lengths in milliseconds, replaced by each clip's measured length when
     * setApplicationContext can open it; they set how long the plays flag is held.
     */
    private int mPingPongSoundDuration = 1500;
    private int mWarningSoundDuration = 1500;
    private int mBloppSoundDuration = 1500;

    private static Ringtone mRingtone;


    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static synchronized MultimediaHelper getInstance() {
        // getInstance is synchronized, so two threads calling at the same moment still receive the
        // same instance.
        if(sINSTANCE==null) {
            sINSTANCE = new MultimediaHelper();
        }
        return sINSTANCE;
    }


    /**
     * Opens the raw resource in a throwaway MediaPlayer only to read its length. Returns -1 when
     * the player can't be created, so the caller keeps its default.
     */
    private int getSoundDuration(int rawId, Context context){
        int duration;
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) {
            return -1;
        }

        duration = player.getDuration();
        player.release();

        return duration;
    }


    /**
     * Sets application context.
     *
     * @param applicationContext the application context
     */
    public void setApplicationContext(Context applicationContext){
        //put protection here if we call this method to often.
        this.mContext = applicationContext;

        // Each measurement replaces the 1500 ms default only when it is non-negative, so a clip
        // that fails to open keeps the fallback.
        int measured = getSoundDuration(R.raw.pingpong,mContext);
        if (measured >= 0) mPingPongSoundDuration = measured;
        measured = getSoundDuration(R.raw.warning,mContext);
        if (measured >= 0) mWarningSoundDuration = measured;
        measured = getSoundDuration(R.raw.blopp,mContext);
        if (measured >= 0) mBloppSoundDuration = measured;

        // API 21 and later configure the pool through AudioAttributes for notification sounds;
        // older versions use the stream-type constructor with up to 5 simultaneous streams.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
        }else{
            soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
        }


        // Load the sound
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Runs once per finished load, so loaded becomes true after the first of the three
                // clips completes, whatever its status.
                loaded = true;
            }
        });

        // Must be fetched before setCurrentVolum below, which does nothing while mAudioManager is
        // null.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Load the sounds
        soundWarningID = soundPool.load(mContext, R.raw.warning, 1);
        soundPingPongID = soundPool.load(mContext, R.raw.pingpong, 1);
        soundBloppID = soundPool.load(mContext, R.raw.blopp, 1);

        setCurrentVolum();
    }

    /**
     * Sets current volum.
     */
    private void setCurrentVolum(){
        // Getting the user sound settings
        if (mAudioManager != null) {
            volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            if (volume > 0 && volume + 1 < mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)) {
                volume = volume + 1;
                volume = volume + 1;
            }
            mAudioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, (int)volume, 0);
        }
    }

    /**
     * Stop.
     */
    public void stop(){
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Play.
     *
     * @param c   the c
     * @param rid the rid
     */
    public void play(Context c, int rid) {
        // Any exception during setup is caught here, including one raised when MediaPlayer.create
        // returns null; in that case no player is left running.
        try	{
            // Releases any previous player first, so only one MediaPlayer exists at a time.
            stop();
            setCurrentVolum();
            mMediaPlayer = MediaPlayer.create(c, rid);
            mMediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Releases the player as soon as the clip ends, and stop also clears
                            // the field for the next play call.
                            stop();
                        }
                    });
            mMediaPlayer.start();

        } catch(Exception e) {
        }
    }

    /**
     * Make alarm.
     *
     * @param milliseconds       the milliseconds
     * @param makeVibration      the make vibration
     * @param makeSound          the make sound
     * @param makeBright         the make bright
     * @param context            the context
     */
    public synchronized void makeAlarm(int milliseconds, boolean makeVibration, boolean makeSound, boolean makeBright, Context context) {
        // The resource flag gates all three effects; when it is false the call does nothing.
        if (context.getResources().getBoolean(R.bool.enable_acoustig_alarm)) {
            if (makeBright) {
                turnScreenOn(context);
            }
            if (makeVibration) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v.hasVibrator()) {
                    v.vibrate(milliseconds);
                }
            }
            // Plays the warning clip without setting plays. The alarm sound is skipped only while
            // a make*Sound clip holds the flag, and it never blocks one.
            if (makeSound && !plays) {
                if (loaded) {
                    soundPool.play(soundWarningID, volume, volume, 1, 0, 1f);
                }
            }
        }
    }

    public synchronized void makeWarningSound(Context context){
        // The clip is skipped unless at least one sample has loaded and no other make*Sound clip
        // holds the flag.
        if (loaded && !plays) {
            plays = true;
            final int streamId = soundPool.play(soundWarningID, volume, volume, 1, 0, 1f);

            // new Handler() binds to the calling thread's Looper, so these methods need a thread
            // that has one, such as the main thread. The posted task releases the flag after the
            // clip's length.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSound(streamId,R.raw.warning);
                }
            }, mWarningSoundDuration);
        }
    }

    public synchronized void makePingPongSound(Context context){
        if (loaded && !plays) {
            plays = true;
            final int streamId = soundPool.play(soundPingPongID, volume, volume, 1, 0, 1f);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSound(streamId, R.raw.pingpong);
                }
            }, mPingPongSoundDuration);
        }
    }

    public synchronized void makeBloppSound(Context context){
        if (loaded && !plays) {
            plays = true;
            final int streamId = soundPool.play(soundBloppID, volume, volume, 1, 0, 1f);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSound(streamId, R.raw.blopp);
                }
            }, mBloppSoundDuration);
        }
    }

    /**
     * Acts only while a clip holds the flag: it pauses the stream, queues the raw resource for
     * loading again and frees the flag.
     */
    public void pauseSound(int soundID, int rawID){
        if (plays) {
            soundPool.pause(soundID);
            soundPool.load(mContext, rawID, 1);
            plays = false;
        }
    }

    /**
     * Called by the delayed task from make*Sound with the stream ID that play returned; it does
     * nothing once the flag is already clear.
     */
    public void stopSound(int soundID, int rawID){
        if (plays) {
            soundPool.stop(soundID);
            soundPool.load(mContext, rawID, 1);
            plays = false;
        }
    }

    /**
     * Same gate and vibration as makeAlarm, but usable without the singleton or a loaded sound
     * pool.
     */
    public static void makeVibration(Context context, int milliseconds){
        if (context.getResources().getBoolean(R.bool.enable_acoustig_alarm)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                v.vibrate(milliseconds);
            }
        }
    }

    /**
     * Turn screen ON even DEVICE locked.
     *
     * @param context the context
     */
    public static void turnScreenOn(Context context){
		// Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on at once; the lock is released
		// right after, so it is not held past this call.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();
		if(wakeLock.isHeld()) {
		    wakeLock.release();
		}
	}

    /**
     * Only looks up the power service; the screen is left as it is.
     *
     * @param context the context
     */
    public static void turnScreenOff(Context context){
    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Open url in external browser.
     *
     * @param inputURL the input url
     * @param context the context
     */
    public static void openURLInExternalBrowser(String inputURL, Activity context){
        if(!StringUtils.isEmpty(inputURL)){
            String URL;
            if(inputURL.startsWith("http://")||inputURL.startsWith("https://")){
                URL = inputURL;
            }else{
                URL = "http://"+inputURL;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            context.startActivity(browserIntent);
        }
    }

    /**
     * Gets hex from decimal.
     *
     * @param d the d
     * @return the hex from decimal
     */
    public static String getHexFromDecimal(int d) {
        String hex = "";

        char[] hexChars = new char[]{
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };

        // Builds the digits from least to most significant by prepending d % 16. For example, 255
        // gives 15 ('F') and then 15 gives 'F', so the result is FF. Zero and negative input skip
        // the loop and return an empty string.
        while(d > 0) {

            int d2 = d % 16;

            hex = hexChars[d2] + hex;

            d = d / 16;
        }

        return hex;
    }
}
