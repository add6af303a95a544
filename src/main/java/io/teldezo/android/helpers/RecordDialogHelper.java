/*
 * Drives a modal dialog in which the user holds a button to record a short voice clip, can slide
 * left to cancel it, plays the clip back and uploads it as a multipart POST; a second confirmation
 * dialog sends a delete request for the stored record through RequestManager.
 * showAudioMessageDialog has to run first, because it stores the output path and binds every view
 * field that onRecord, stopRecording, onPlay and the upload task later use. The record button's
 * touch listener calls onRecord, which switches the views and starts or stops a MediaRecorder
 * together with a one-second Timer that counts down from 30 and forces a stop at zero.
 * UploadFileToServer sends the file off the UI thread, reports percentage progress, then resets
 * all state and notifies the RecordAudioInterface listener. onDestroy releases the player,
 * recorder, timer and uploaded file.
 */
package io.teldezo.android.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.AndroidMultiPartEntity;
import io.teldezo.android.utils.interfaces.RecordAudioInterface;
import io.teldezo.android.views.ViewProxy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordDialogHelper {
    public static final String TAG = "DialogHelper";

    private Context mContext;
    private AlertDialog mAlertDialog;
    /**
     * Held weakly so the helper does not keep the fragment alive; the response callbacks, the
     * timer task and setViewVisibility check get() for null before they use it.
     */
    private WeakReference<AbstractFragment> mCurrentFragmentWeak;
    private View mRecordPanelView;
    private TextView mRecordTimeTv;
    private TextView mSlideInfoView, mSlideCancelView;
    private View mSlideView;
    /**
     * Passed to MediaRecorder.setMaxDuration in milliseconds; it is two seconds longer than the
     * 30-second countdown, so the timer's forced stop normally comes before the recorder's own
     * limit.
     */
    private int mMaxDuration = 32000;
    private int mMaxDurationSec = 30;
    /**
     * Seconds left in the current take. The Timer thread writes it and the UI thread reads it, and
     * stopRecording sets it back to 30.
     */
    private long mRemainSec = 30;

    private boolean mIsProgressCompleted;
    private Button mCancelButton, mUploadButton;
    private ImageButton mPlayImageButton, mRecordImageButton;
    private LinearLayout mPlayLinearLayout, mRecordLinearLayout;
    private RecordAudioInterface mListener;
    private RelativeLayout mMainContentLayout, mGreyOutView;
    private Timer mTimer;
    private ImageView imgPreview;

    private double startTime = 0;
    private double finalTime = 0;
    private Handler myHandler = new Handler();
    private SeekBar mSeekBar;

    private CardView mProgressCardView;
    private TextView txtPercentage;
    private ProgressBar progressBar, mPostUploadProgressBar;
    private TextView mTitlePostUploadView;

    /**
     * A value of -1 means no slide-to-cancel drag is being tracked; otherwise it holds the
     * finger's x, in the parent's coordinates, at the point where tracking began.
     */
    private float mStartedDraggingX = -1;
    /**
     * How far left the slide hint can be dragged before it is fully transparent. It also sets the
     * cancel threshold. The value is worked out again each time a drag starts and is capped at
     * dp(80).
     */
    private float mDistCanMove = dp(80);

    private TextView mRecordRedTextView;
    private ImageView mSlideImageView;

    //time
    private long mStartTime = 0;
    /**
     * Elapsed milliseconds of the current take, measured from mStartTime; mUpdatedTime adds
     * mTimeSwapBuff to it before the countdown is derived.
     */
    long mTimeInMilliseconds = 0L;
    long mTimeSwapBuff = 0L;
    long mUpdatedTime = 0L;

    /**
     * Gates the upload button. It becomes true after a normal release and false after a cancel,
     * after a stop while the label still reads "30", and after resetEverythig.
     */
    private boolean mRecordAvailable = false;

    private ProgressDialog mProgressDialog;

    private boolean mIsRecording;
    private File mSourceFile;
    private int mIconPaddingSelectedPx;
    private long totalSize = 0L;

    /**
     * The context is taken from the fragment once, here, and is used later for resources, system
     * services and toasts.
     */
    public RecordDialogHelper(AbstractFragment fragment, RecordAudioInterface listener) {
        mCurrentFragmentWeak = new WeakReference<>(fragment);
        mContext = fragment.getContext();
        mListener = listener;

        // Store the padding of the selected image
        mIconPaddingSelectedPx = (int) DeviceHelper.convertDpToPx(mContext, mContext.getResources().getDimension(R.dimen.profile_voice_icon_padding_selected));
    }


    /**
     * The OK button calls deleteRecord only when RequestManager reports the network as online;
     * otherwise the activity shows the offline message. The cancel button only closes the dialog.
     */
    public void showAudioDeleteDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentFragmentWeak.get().getSuperActivity());
        builder.setMessage(context.getString(R.string.profile_voice_record_delete_dialog));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(context.getString(R.string.profile_voice_record_delete_title_dialog));
        builder.setPositiveButton(context.getString(R.string.general_ok_normal),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (RequestManager.getInstance().isNetworkOnline()) {
                            deleteRecord(context);
                        } else {
                            mCurrentFragmentWeak.get().getSuperActivity().showDialog(context.getString(R.string.error_own_network_offline_dialog_text));
                        }

                    }
                });
        builder.setNegativeButton(context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The request is queued first and the loading dialog is shown right after. Each callback hides
     * that dialog only while the fragment is still referenced and added and its activity is not
     * paused; if any of these fails, the result is dropped.
     */
    private void deleteRecord(final Context context) {
        final TeldeZoResponseListener response = new TeldeZoResponseListener(mCurrentFragmentWeak.get().getSuperActivity()) {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object data) {
                if (null != mCurrentFragmentWeak.get() && mCurrentFragmentWeak.get().isAdded() && !mCurrentFragmentWeak.get().getSuperActivity().isPaused()) {
                    if (data instanceof MessageWS) {

                        MessageWS status = (MessageWS) data;

                        // Only a MessageWS with status 200 counts as success: it shows the success
                        // toast and calls audioRecordDeleted. Any other status or payload type
                        // shows the error toast.
                        if (status != null && status.getStatus() == 200) {
                            mCurrentFragmentWeak.get().hideWSLoadingDialog();

                            Toast.makeText(mCurrentFragmentWeak.get().getSuperActivity(), context.getString(R.string.profile_voice_record_delete_dialog_success), Toast.LENGTH_SHORT).show();
                            if (mListener != null) {
                                mListener.audioRecordDeleted();
                            }
                        } else {
                            mCurrentFragmentWeak.get().hideWSLoadingDialog();
                            Toast.makeText(mCurrentFragmentWeak.get().getSuperActivity(), mCurrentFragmentWeak.get().getResources().getString(R.string.profile_voice_record_delete_dialog_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mCurrentFragmentWeak.get().hideWSLoadingDialog();
                        Toast.makeText(mCurrentFragmentWeak.get().getSuperActivity(), mCurrentFragmentWeak.get().getResources().getString(R.string.profile_voice_record_delete_dialog_error), Toast.LENGTH_SHORT).show();
                    }
                }


            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS status) {
                if (null != mCurrentFragmentWeak.get() && !mCurrentFragmentWeak.get().getSuperActivity().isPaused() && mCurrentFragmentWeak.get().isAdded()) {
                    mCurrentFragmentWeak.get().hideWSLoadingDialog();
                    Toast.makeText(mCurrentFragmentWeak.get().getSuperActivity(), context.getString(R.string.profile_voice_record_delete_dialog_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorHTTP(VolleyError error, JacksonJsonRequest request) {
                if (null != mCurrentFragmentWeak.get() && !mCurrentFragmentWeak.get().getSuperActivity().isPaused() && mCurrentFragmentWeak.get().isAdded()) {
                    mCurrentFragmentWeak.get().hideWSLoadingDialog();
                    // An HTTP-level failure shows a blocking dialog instead of the toast used for
                    // functional errors.
                    mCurrentFragmentWeak.get().getSuperActivity().showDialog(context.getString(R.string.error_webservice_not_available));
                }

            }

        };

        RequestManager.getInstance().deleteAudioRecord(TeldeZoApplication.getClubId(), response);
        mCurrentFragmentWeak.get().getSuperActivity().displayWSLoadingDialog(context.getString(R.string.profile_voice_record_delete_loading));
    }


    /**
     * Returns silently if the fragment is gone. Otherwise it keeps the file name and path used by
     * the recorder, player and upload, inflates the layout, binds the view fields, wires the
     * listeners and shows the dialog.
     */
    public void showAudioMessageDialog(Context context, String recordFilePath, String fileName) {

        if (null == mCurrentFragmentWeak || null == mCurrentFragmentWeak.get()) {
            return;
        }

        this.mRecordFileName = fileName;
        this.mRecordFilePath = recordFilePath;
        AbstractFragment fragment = mCurrentFragmentWeak.get();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getSuperActivity());
        LayoutInflater inflater = fragment.getSuperActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_record_audio_message, null);

        mMainContentLayout = (RelativeLayout) dialogView.findViewById(R.id.record_audio_main_content_relativelayout);
        mPlayImageButton = (ImageButton) dialogView.findViewById(R.id.play_imagebutton);
        mPlayLinearLayout = (LinearLayout) dialogView.findViewById(R.id.play_linearlayout);
        mRecordImageButton = (ImageButton) dialogView.findViewById(R.id.record_audio_start_record_imagebutton);
        mRecordLinearLayout = (LinearLayout) dialogView.findViewById(R.id.recording_linearlayout);
        mRecordRedTextView = (TextView) dialogView.findViewById(R.id.recording_red_textview);
        mSlideImageView = (ImageView) dialogView.findViewById(R.id.record_slide_imageview);
        mSeekBar = (SeekBar) dialogView.findViewById(R.id.record_audio_seekbar);
        mGreyOutView = (RelativeLayout) dialogView.findViewById(R.id.alert_record_voice_upload_background);
        // The grey overlay can only take the content's height after layout has measured it. The
        // listener copies that height once and then removes itself so later layouts don't run it
        // again.
        mMainContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        mMainContentLayout.getHeight());
                mGreyOutView.setLayoutParams(layoutParams2);
                // Remove the layout listener
                ViewTreeObserver obs = mMainContentLayout.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
        txtPercentage = (TextView) dialogView.findViewById(R.id.txtPercentage);
        mProgressCardView = (CardView) dialogView.findViewById(R.id.alert_record_voice_upload_cardview);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.alert_record_voice_progressBar);
        mTitlePostUploadView = (TextView) dialogView.findViewById(R.id.alert_record_voice_post_textview);
        mPostUploadProgressBar = (ProgressBar) dialogView.findViewById(R.id.alert_record_voice_post_progressbar);
        Drawable draw = mContext.getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar.setProgressDrawable(draw);

        mSeekBar.setClickable(false);
        // The recording row starts hidden; setViewVisibility shows it while a take is running.
        mRecordLinearLayout.setVisibility(View.GONE);

        mRecordPanelView = dialogView.findViewById(R.id.record_panel);
        mRecordTimeTv = (TextView) dialogView.findViewById(R.id.recording_time_text);

        mSlideView = dialogView.findViewById(R.id.slideText);
        mSlideCancelView = (TextView)dialogView.findViewById(R.id.slideToCancelTextView);
        mSlideInfoView = (TextView)dialogView.findViewById(R.id.slideInfoTextView);

        mCancelButton = (Button) dialogView.findViewById(R.id.alert_record_cancel);
        mUploadButton = (Button) dialogView.findViewById(R.id.alert_record_upload);


        // Press and hold to record. ACTION_DOWN starts a take and puts the slide hint back at its
        // dp(30) margin, fully opaque. ACTION_UP or ACTION_CANCEL stops and keeps the take. Moving
        // far enough left cancels it.
        mRecordImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlideView.getLayoutParams();
                    params.leftMargin = dp(30);
                    mSlideView.setLayoutParams(params);
                    ViewProxy.setAlpha(mSlideView, 1);
                    mStartedDraggingX = -1;
                    onRecord(true, false);
                    // Stops the parent layout from taking over the gesture when the finger moves,
                    // so MOVE and UP events keep reaching this listener.
                    mRecordImageButton.getParent().requestDisallowInterceptTouchEvent(true);
                    mRecordPanelView.setVisibility(View.VISIBLE);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mStartedDraggingX = -1;
                    onRecord(false, false);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = motionEvent.getX();
                    // getX is relative to the button, so it turns negative once the finger is left
                    // of the button's edge. With mDistCanMove at 80, an x of -81 cancels the take.
                    if (x < -mDistCanMove) {
                        onRecord(false, true);
                    }
                    // Adds the button's own x to convert the position into the parent's
                    // coordinates, the same space used by mStartedDraggingX and the slide view's
                    // x.
                    x = x + ViewProxy.getX(mRecordImageButton);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlideView.getLayoutParams();
                    if (mStartedDraggingX != -1) {

                        float dist = (x - mStartedDraggingX);
                        params.leftMargin = dp(30) + (int) dist;
                        mSlideView.setLayoutParams(params);
                        // Dragging left gives a negative dist, so the hint fades as it moves.
                        // Example: dist -40 with mDistCanMove 80 gives margin dp(30)-40 and alpha
                        // 1 + (-40/80) = 0.5. Values are clamped to 0..1.
                        float alpha = 1.0f + dist / mDistCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(mSlideView, alpha);
                    }
                    // Tracking begins only when the finger comes within dp(30) of the slide view's
                    // right edge, and only once per drag because of the -1 check.
                    if (x <= ViewProxy.getX(mSlideView) + mSlideView.getWidth() + dp(30)) {
                        if (mStartedDraggingX == -1) {
                            mStartedDraggingX = x;
                            // Half of the panel width left over after the slide view and dp(48),
                            // clamped to at most dp(80), with dp(80) also used when the result is
                            // zero or less. Example: panel 400, slide 200 gives (400-200-48)/2 =
                            // 76.
                            mDistCanMove = (mRecordPanelView.getMeasuredWidth() - mSlideView.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (mDistCanMove <= 0) {
                                mDistCanMove = dp(80);
                            } else if (mDistCanMove > dp(80)) {
                                mDistCanMove = dp(80);
                            }
                        }
                    }

                    // A drag back past the starting point, to the right, snaps the hint to its
                    // resting margin and clears tracking so it can start again.
                    if (params.leftMargin > dp(30)) {
                        params.leftMargin = dp(30);
                        mSlideView.setLayoutParams(params);
                        ViewProxy.setAlpha(mSlideView, 1);
                        mStartedDraggingX = -1;
                    }

                }
                // Passes the event to the button's own handling as well. Returning true keeps this
                // listener receiving the rest of the gesture.
                view.onTouchEvent(motionEvent);
                return true;
            }
        });


        mPlayLinearLayout.setVisibility(View.INVISIBLE);
        mPlayImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mStartPlaying is the play/stop toggle. The completion listener in startPlaying
                // also clears it when the clip ends by itself.
                mStartPlaying = !mStartPlaying;
                onPlay(mStartPlaying);

            }
        });

        // Closes the dialog and notifies the listener of the cancel.
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (null != mAlertDialog) {
                    mAlertDialog.cancel();
                }
                if (mListener != null) {
                    mListener.audioUploadCanceld();
                }
            }
        });

        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only after a take was kept; otherwise it shows a toast explaining that
                // no recording exists.
                if (mRecordAvailable) {

                    new UploadFileToServer().execute();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.profile_voice_record_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });


        dialogBuilder.setView(dialogView);
        mAlertDialog = dialogBuilder.create();
        // With cancelable off, the back key and outside touches cannot close the dialog. Only the
        // cancel button or a successful upload close it.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * Runs on the Timer's background thread, first one second after startRecording and then every
     * second. It updates the countdown label on the UI thread and forces a stop once the count
     * reaches zero.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            mTimeInMilliseconds = SystemClock.uptimeMillis() - mStartTime;
            mUpdatedTime = mTimeSwapBuff + mTimeInMilliseconds;
            // Seconds within the current minute: total seconds minus whole minutes in seconds.
            // Example: mUpdatedTime 12500 gives 12 - 0 = 12, so mRemainSec = 30 - 12 = 18.
            long lastsec = TimeUnit.MILLISECONDS.toSeconds(mUpdatedTime) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mUpdatedTime));
            mRemainSec = mMaxDurationSec - lastsec;

            final AbstractFragment fragment = mCurrentFragmentWeak.get();
            if (null != fragment) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (null != mRecordTimeTv) {
                                mRecordTimeTv.setText(Long.toString(mRemainSec));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }


            // When the countdown reaches zero, recording is stopped as if the user had let go.
            // The stop is posted to the UI thread, since it changes views.
            if (mRemainSec <= 0) {
                myHandler.post(new Runnable() {
                    public void run() {
                        onRecord(false, false);
                    }
                });
            }
        }

    }

    /**
     * Polls the player position every 100 ms into the seek bar. When the player is null or
     * playback has completed, it clears every pending message on myHandler, which ends the loop.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (null != mPlayer && !mIsProgressCompleted) {
                startTime = mPlayer.getCurrentPosition();
                mSeekBar.setProgress((int) startTime);
                myHandler.postDelayed(this, 100);
            } else {
                if (null != myHandler) {
                    myHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    };

    /**
     * Blinks the red recording marker by fading alpha from 1 to 0 over 600 ms and back again,
     * repeating until the next call with false clears the animation.
     */
    private void animateRedRecordIcon(boolean isRecording) {
        if (mRecordRedTextView != null) {
            if (isRecording) {
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(600); //You can manage the blinking time with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                mRecordRedTextView.startAnimation(anim);
            } else {
                mRecordRedTextView.clearAnimation();
            }
        }
    }


    /**
     * Central start/stop switch. On stop, mRecordAvailable is set from isCanceld before
     * stopRecording runs, so stopRecording's own check on the "30" label can still clear it for a
     * take shorter than the first tick.
     */
    private void onRecord(boolean start, boolean isCanceld) {
        mIsRecording = start;
        setViewVisibility(mIsRecording, isCanceld);
        if (mIsRecording) {
            startRecording();
        } else {
            if (isCanceld) {
                mRecordAvailable = false;
            } else {
                mRecordAvailable = true;
            }
            stopRecording();

        }

        animateRedRecordIcon(start);
    }


    /**
     * Owner-side cleanup. It stops the handler loop, releases the player, and stops and releases
     * the recorder, releasing it even when stop throws. It also cancels the timer and deletes the
     * file that an upload assigned to mSourceFile.
     */
    public void onDestroy() {
        if (null != myHandler) {

            myHandler.removeCallbacksAndMessages(null);
        }
        if (mPlayer != null) {
            try {
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                mPlayer = null;
            }
        }
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured, so
                // release is repeated in the catch to free the recorder anyway.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            } catch (RuntimeException e) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        if(mTimer != null) {
            mTimer.cancel();
        }


        if (mSourceFile != null) {
            mSourceFile.delete();
        }

        mSourceFile = null;
    }


    /**
     * Releases any earlier player first, then prepares the clip at mRecordFilePath synchronously
     * and starts it. The seek bar range becomes the clip duration in milliseconds, and polling
     * starts 100 ms later. On IOException it only logs, and the seek bar is left as it was.
     */
    private void startPlaying() {
        stopPlaying();
        mPlayer = new MediaPlayer();
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        try {
            int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            mPlayer.setDataSource(mRecordFilePath);
            mPlayer.setVolume(currentVolume, currentVolume);
            mPlayer.prepare();
            // When playback ends by itself, this marks progress as complete so UpdateSongTime
            // stops. It also resets the toggle, icon and seek bar so the next tap plays from the
            // start.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mIsProgressCompleted = true;
                    mStartPlaying = false;
                    mPlayImageButton.setImageResource(R.drawable.ic_play_arrow_black_big);
                    mSeekBar.setProgress(0);
                }
            });

            mPlayer.start();
            finalTime = mPlayer.getDuration();
            startTime = mPlayer.getCurrentPosition();
            mSeekBar.setMax((int) finalTime);
            mSeekBar.setProgress((int) startTime);
            myHandler.postDelayed(UpdateSongTime, 100);


        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            if (null != myHandler) {

                // Removes every pending message on myHandler, not only UpdateSongTime, because it
                // passes null.
                myHandler.removeCallbacksAndMessages(null);
            }

            try {
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                mPlayer = null;
            }
        }
    }

    /**
     * Starts the countdown timer with its first tick after one second, vibrates once, then records
     * from the microphone to mRecordFilePath as MPEG-4/AAC, mono at 16 kHz. If prepare fails, the
     * failure is only logged and the timer keeps running until a stop.
     */
    private void startRecording() {
        mStartTime = SystemClock.uptimeMillis();
        mTimer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        mTimer.schedule(myTimerTask, 1000, 1000);
        vibrate();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFile(mRecordFilePath);
        mRecorder.setMaxDuration(mMaxDuration);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioSamplingRate(16000);
        mRecorder.setAudioChannels(1);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Resets the countdown, releases the recorder (also when stop throws) and cancels the timer.
     * If the label still reads "30", the timer never ticked and the take is marked unavailable.
     * Otherwise the label is reset and the playback row is shown.
     */
    private void stopRecording() {
        mRemainSec = 30;


        if (null != mRecorder) {
            try {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            } catch (RuntimeException stopException) {
                //handle cleanup here
                mRecorder.release();
                mRecorder = null;
            }
        }
        if(null != mTimer) {
            mTimer.cancel();
        }

        if ( mRecordTimeTv.getText().toString().equals("30")) {
            mRecordAvailable = false;
        } else {
            mRecordTimeTv.setText("30");
            vibrate();
            mPlayLinearLayout.setVisibility(View.VISIBLE);
        }

    }

    private static final String LOG_TAG = "AudioRecordTest";
    private boolean mStartRecording = true;
    /**
     * Current state of the play/stop toggle; onPlay picks the button icon from this field.
     */
    private boolean mStartPlaying = false;


    private String mRecordFileName = null;
    private String mRecordFilePath = null;


    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;


    /**
     * Rounds the value up to whole pixels with a factor of 1, so dp(30) is 30 and dp(12.2) is 13.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * Posts the record/idle view state to the UI thread and returns without changes if the
     * fragment is gone. Recording shows a red button, the recording row and the slide-to-cancel
     * hint; idle shows a green button and the info text. A cancel also hides the playback row.
     */
    private void setViewVisibility(final boolean record, final boolean isCanceld) {
        final AbstractFragment fragment = mCurrentFragmentWeak.get();
        if (null == fragment) {
            return;
        }
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mRecordImageButton.setBackgroundResource(record ? R.drawable.shape_round_button_red: R.drawable.shape_round_button_green_dark);
                mRecordLinearLayout.setVisibility(record ? View.VISIBLE : View.INVISIBLE);
                mSlideImageView.setVisibility(record ? View.VISIBLE : View.INVISIBLE);
                mSlideCancelView.setVisibility(record ? View.VISIBLE : View.GONE);
                mSlideInfoView.setVisibility(record ? View.GONE : View.VISIBLE);

                if (isCanceld) {
                    mPlayLinearLayout.setVisibility(View.INVISIBLE);
                }
                mSeekBar.setProgress(0);
            }
        });


    }

    /**
     * Clears the completion flag so UpdateSongTime can run again. The icon follows the field
     * mStartPlaying while the argument picks start or stop; the click listener passes the same
     * value for both.
     */
    private void onPlay(boolean start) {
        mIsProgressCompleted = false;
        if (mStartPlaying) {
            mPlayImageButton.setImageResource(R.drawable.ic_stop_black_big);
        } else {
            mPlayImageButton.setImageResource(R.drawable.ic_play_arrow_black_big);
        }
        mSeekBar.setProgress(0);
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground's blocking POST.
     * While the upload is in progress the overlay blocks the dialog and the buttons are made
     * unclickable.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, MessageWS> {

        @Override
        protected void onPreExecute() {
            setViewsIsAvailable(false);
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible

            mProgressCardView.setVisibility(View.VISIBLE);

            // updating progress bar value
            progressBar.setProgress(progress[0]);

            // updating percentage value
            txtPercentage.setText(progress[0] + "%");

            // At 100% the percentage bar is swapped for the waiting indicator and title while the
            // server responds. If a lower value arrives while the bar is hidden, the swap is
            // reversed.
            if (progress[0] == 100 && progressBar.getVisibility() == View.VISIBLE) {

                mPostUploadProgressBar.setVisibility(View.VISIBLE);
                mTitlePostUploadView.setVisibility(View.VISIBLE);

                txtPercentage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else if (progressBar.getVisibility() == View.GONE) {

                txtPercentage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                mPostUploadProgressBar.setVisibility(View.GONE);
                mTitlePostUploadView.setVisibility(View.GONE);
            }
        }

        @Override
        protected MessageWS doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * msg starts as a 500 error, so a failure, a non-200 reply or bad JSON all return that
         * default. Only a 200 reply with parsable JSON replaces it with the server's "msg" and
         * "status" values.
         */
        private MessageWS uploadFile() {

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(String.format("%s/%s", TeldeZoApplication.getServerAddress(), mContext.getString(R.string.ws_request_record_upload)));

            String responseString = null;
            MessageWS msg = new MessageWS();
            msg.setMsg("Internal Server Error ");
            msg.setStatus(500);
            try {

                // The session token goes in a header; the club id and file type go in the
                // multipart body next to the file.
                httppost.addHeader("sessiontoken", TeldeZoApplication.getSessionToken());
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // The percentage is bytes sent over the total entity length.
                                // Example: 24000 of 48000 bytes gives (int)(0.5 * 100) = 50.
                                // totalSize is set below, before execute starts the transfer.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // Storing the file in the field lets resetEverythig and onDestroy delete it after
                // the upload.
                mSourceFile = new File(mRecordFilePath);
                if (null != mSourceFile) {

                    // Adding file data to http body
                    entity.addPart("profilerecord", new FileBody(mSourceFile));

                    // Extra parameters if you want to pass to server
                    entity.addPart("idclub", new StringBody(Integer.toString(TeldeZoApplication.getClubId())));


                    // The MIME type is guessed from the file name's extension only.
                    String mimeType = URLConnection.guessContentTypeFromName(mSourceFile.getName());

                    entity.addPart("filetype", new StringBody(mimeType));
                    totalSize = entity.getContentLength();
                    httppost.setEntity(entity);

                    // Making server call
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity r_entity = response.getEntity();

                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        // Server response
                        responseString = EntityUtils.toString(r_entity);

                        JSONObject jsonObj = new JSONObject(responseString);

                        msg.setMsg(jsonObj.getString("msg"));
                        msg.setStatus(jsonObj.getInt("status"));


                    } else {

                        responseString = "Error occurred! Http Status Code: "
                                + statusCode;
                    }
                }


            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            } catch (JSONException e) {
                responseString = e.toString();
            } finally {
                // Shuts the client's connections down on every path, including when the request or
                // parsing throws.
                httpclient.getConnectionManager().shutdown();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(MessageWS result) {
            Log.e(TAG, "Response from server: " + result);

            setViewsIsAvailable(true);

            boolean isSuccess = false;
            // Status 200 closes the dialog. Status 800 with message LIMIT_FILE_SIZE gets its own
            // size-limit toast. Every other result, null included, gets the generic upload error
            // toast.
            if (null != result && result.getStatus() == 200) {
                if (mAlertDialog != null) {
                    mAlertDialog.cancel();
                }
                isSuccess = true;
            } else if (null != result && result.getStatus() == 800) {
                if (result.getMsg().equals("LIMIT_FILE_SIZE")) {
                    Toast.makeText(mContext, mContext.getString(R.string.profile_voice_record_upload_limit), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.profile_voice_record_upload_error), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(mContext, mContext.getString(R.string.profile_voice_record_upload_error), Toast.LENGTH_LONG).show();

            }

            // Runs after every outcome, so the recorded file is deleted and the views go back to
            // idle whether or not the upload succeeded.
            resetEverythig();
            mProgressCardView.setVisibility(View.GONE);

            // The listener hears exactly once: audioUploadSucces with the recording path on
            // success, otherwise audioUploadError.
            if (isSuccess && mListener != null) {

                Toast.makeText(mContext, mContext.getString(R.string.profile_voice_upload_success), Toast.LENGTH_LONG).show();
                mListener.audioUploadSucces(mRecordFilePath);
                if (mAlertDialog != null) {
                    mAlertDialog.cancel();
                }
            } else if (mListener != null) {
                mListener.audioUploadError();
            }
            super.onPostExecute(result);
        }

    }


    /**
     * A 150 ms buzz on start and stop. Any exception, such as a missing vibrator service or
     * permission, is printed and ignored so recording goes on.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(150);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the grey overlay and makes the buttons unclickable while busy; reverses both when
     * done.
     */
    private void setViewsIsAvailable(boolean isAvailble) {
        mGreyOutView.setVisibility(isAvailble ? View.GONE : View.VISIBLE);
        mCancelButton.setClickable(isAvailble);
        mUploadButton.setClickable(isAvailble);
        mRecordImageButton.setClickable(isAvailble);
        mPlayImageButton.setClickable(isAvailble);
    }


    /**
     * Deletes the uploaded file, marks that no take is available, stops recorder and player, and
     * puts the views in the idle state with the playback row hidden.
     */
    private void resetEverythig() {

        if (mSourceFile != null) {
            mSourceFile.delete();
        }

        mSourceFile = null;
        mRecordAvailable = false;

        stopRecording();
        stopPlaying();
        setViewVisibility(false, true);
    }


}
