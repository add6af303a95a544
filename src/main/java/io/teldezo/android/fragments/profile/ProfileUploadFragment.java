/*
 * Shows an image file as a downsampled preview and lets the user add a description and a
 * main-photo flag. It then posts the image as a multipart request on a background task, covering
 * the form and showing progress while that runs. newInstance puts the file path and the
 * taken-photo flag in the arguments, onCreate reads them back, and onCreateView wires the views
 * and draws the preview. The host activity must implement the listener, which onAttach checks; the
 * fragment asks it for a new capture or a gallery pick and tells it when the fragment stops. On
 * success the screen backs out, and on any failure an error dialog is shown.
 */
package io.teldezo.android.fragments.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.fragments.AbstractFragment;
import io.teldezo.android.helpers.DeviceHelper;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.utils.AndroidMultiPartEntity;
import io.teldezo.android.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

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

public class ProfileUploadFragment extends AbstractFragment {

    /*
     * Attributes
     */
    public static final String TAG = "ProfileUploadFragment";
    // LogCat tag

    private ProfileUploadFragmentListener mListener;
    /**
     * Holds the last take-or-choose dialog so that either option can dismiss it before handing
     * control to the listener.
     */
    private AlertDialog mPictureDialog;
    private ProgressBar progressBar;
    /**
     * Stays null when the arguments lack the path key, and onCreateView then shows a toast instead
     * of a preview.
     */
    private String filePath = null;
    /**
     * True when the file came from the camera; it is passed to the save helper and decides whether
     * deleteTempFile removes the file.
     */
    private boolean isTakenPhoto = false;
    private TextView txtPercentage;
    private ImageView imgPreview;
    private Button btnUpload, btnChooseAnother;
    private CheckBox checkbox;
    /**
     * Byte length of the whole multipart body, set just before the request runs; the progress
     * callback divides bytes sent by it.
     */
    private long totalSize = 0;
    /**
     * Downsampled preview kept so onDestroy can recycle its pixel memory.
     */
    private Bitmap mBitmap;
    private ProgressDialog mProgressDialog;
    private Snackbar mSnackbar;
    private EditText mEditText;
    private AppBarLayout mAppBarLayout;
    private CoordinatorLayout mRoot;
    /**
     * Card with the percentage and the progress bars; it is shown on the first progress update and
     * hidden after a handled result.
     */
    private CardView mProgressCardView;
    /**
     * Overlay that covers the form while an upload runs, shown and hidden by setViewsIsAvailable.
     */
    private RelativeLayout mGreyOutView;
    /**
     * Shown with mPostUploadProgressBar once the body is fully sent, while the reply is still
     * awaited.
     */
    private TextView mTitlePostUploadView;
    private ProgressBar mPostUploadProgressBar;
    /**
     * Application context taken in onCreate, used for toasts, screen metrics and the image helpers
     * so they do not hold the activity.
     */
    private Context mContext;
    private Toolbar mToolbar;

    /*
     * Interfaces
     */
    public interface ProfileUploadFragmentListener {

        /**
         * The take-photo option passes a new output URI and true; the choose option passes null
         * and false.
         */
        public void onProfileUploadTakePicture(Uri fileUri, boolean isSaveToInternalStorage);

        /**
         * Called with true from every onStop of this fragment.
         */
        public void onProfileUploadOnStopCalled(boolean isClose);

    }

    /*
     * Constructors
     */
    public static ProfileUploadFragment newInstance(String filePath, boolean isTakenPhoto) {
        // Values go through the arguments bundle rather than fields so they survive recreation of
        // the fragment.
        ProfileUploadFragment myFragment = new ProfileUploadFragment();

        //put the data you want to pass to the fragment in Bundle
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads; the presence of the path key decides
        // whether the fragment stays.
        args.putString("bundle.key.filepath", filePath);
        args.putBoolean("bundle.key.taken.photo", isTakenPhoto);
        myFragment.setArguments(args);

        return myFragment;
    }

    /*
     * Overriding Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creation continues even when the back stack is popped below, because popBackStack is
        // asynchronous, so the later lifecycle steps must cope with a missing path.
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        Bundle bundle = this.getArguments();

        // Both a missing key and an empty path send the user back; with a missing key filePath
        // stays null.
        if (bundle != null && bundle.containsKey("bundle.key.filepath")) {
            // data available
            filePath = bundle.getString("bundle.key.filepath");
            isTakenPhoto = bundle.getBoolean("bundle.key.taken.photo");

            if (StringUtils.isEmpty(filePath)) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        } else {
            // no data available go back
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the activity or by an earlier fragment, so only the
        // back menu remains.
        menu.clear();
        inflater.inflate(R.menu.global_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreateView pops this fragment; the call still falls
            // through to super and returns its result.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_photo_upload, container, false);

        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.upload_fragment_appBarLayout);
        mGreyOutView = (RelativeLayout) view.findViewById(R.id.progress_upload_background);
        // The overlay takes the full screen height so that it covers the whole form rather than
        // the height the layout measured.
        mGreyOutView.getLayoutParams().height = DeviceHelper.getScreenHeight(mContext);
        checkbox = (CheckBox) view.findViewById(R.id.isMainPhoto_checkbox);
        txtPercentage = (TextView) view.findViewById(R.id.txtPercentage);
        btnUpload = (Button) view.findViewById(R.id.btnUpload);
        mProgressCardView = (CardView) view.findViewById(R.id.progress_upload_cardview);
        btnChooseAnother = (Button) view.findViewById(R.id.btnTakeAnother);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTitlePostUploadView = (TextView) view.findViewById(R.id.fragment_profile_photo_upload_post_textview);
        mPostUploadProgressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_photo_upload_post_progresbar);
        Drawable draw = getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar.setProgressDrawable(draw);
        imgPreview = (ImageView) view.findViewById(R.id.imgPreview);
        mEditText = (EditText) view.findViewById(R.id.description);
        mRoot = (CoordinatorLayout) view.findViewById(R.id.profile_upload_photo_linear_layout);

        // Set toolbar
        mToolbar = (Toolbar) view.findViewById(R.id.profile_upload_photo_toolbar);
        mToolbar.setTitle(getString(R.string.photo_upload_title));
        // The toolbar becomes the action bar, which is why setViewsIsAvailable can hide it through
        // getSupportActionBar.
        getSuperActivity().setSupportActionBar(mToolbar);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true);
        getSuperActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnChooseAnother.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Let the user take a new photo or pick another image
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getSuperActivity());
                // Inflated with a null parent because the dialog supplies the container once
                // setView is called.
                View dialogView = getSuperActivity().getLayoutInflater().inflate(R.layout.alertdialog_own_profile_action, null);
                dialogBuilder.setView(dialogView);
                TextView takePhotoText = (TextView) dialogView.findViewById(R.id.alertdialog_own_profile_take_photo);
                TextView choosePhotoText = (TextView) dialogView.findViewById(R.id.alertdialog_own_profile_choose_image);
                LinearLayout takePhotoLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_take_photo_la);
                LinearLayout choosePhotoLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_choose_image_la);
                LinearLayout recordVoiceLa = (LinearLayout) dialogView.findViewById(R.id.alertdialog_own_profile_record_voice_la);
                ImageView takePhotoIcon = (ImageView) dialogView.findViewById(R.id.alertdialog_own_profile_take_photo_iv);
                ImageView choosePhotoIcon = (ImageView) dialogView.findViewById(R.id.alertdialog_own_profile_choose_image_iv);
                // The shared dialog layout also has a voice option, which is hidden here so only
                // the two photo options remain.
                recordVoiceLa.setVisibility(View.GONE);

                View.OnClickListener takePhotoClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mPictureDialog != null) mPictureDialog.dismiss();

                        if (mListener != null) mListener.onProfileUploadTakePicture(ImageHelper.getOutputMediaFileUri(mContext), true);
                    }
                };

                takePhotoLa.setOnClickListener(takePhotoClickListener);

                View.OnClickListener choosePhotoClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mPictureDialog != null) mPictureDialog.dismiss();

                        if (mListener != null) mListener.onProfileUploadTakePicture(null, false);
                    }
                };

                choosePhotoLa.setOnClickListener(choosePhotoClickListener);

                // The dialog is stored before it is shown so that both click listeners above can
                // dismiss it.
                mPictureDialog = dialogBuilder.create();
                mPictureDialog.show();
            }
        });

        // An empty but non-null path still reaches previewMedia, where the decode check handles
        // it.
        if (filePath != null) {
            // Displaying the image in the View
            previewMedia();

        } else {
            Toast.makeText(mContext, "Sorry, file path is missing!", Toast.LENGTH_LONG).show();
        }

        // Click event on Upload button
        btnUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task is built on each click because an AsyncTask instance can only be
                // executed once; onPreExecute then disables this button.
                new UploadFileToServer().execute();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is null after onDetach, so the callback is skipped then.
        if (mListener != null) {
            mListener.onProfileUploadOnStopCalled(true);
        }
    }

    /*
     * Private Methods
     */

    private void showSnackBar(boolean isKeep) {
        // true shows an indefinite snackbar whose action does nothing; false dismisses it only
        // when one is currently showing.
        if (isKeep) { // show snackbar
            mSnackbar = Snackbar.make(mRoot, getString(R.string.error_own_network_offline_dialog_text_snackbar), Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(getString(R.string.error_load_data_action_snackbar_text), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }).show();
        } else if (!isKeep && mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
    }

    /*
     * Displaying captured image/video on screen
     */
    private void previewMedia() {

        // display the image
        imgPreview.setVisibility(View.VISIBLE);

        // bimatp factory
        BitmapFactory.Options options = new BitmapFactory.Options();

        // down sizing image as it throws OutOfMemory Exception for larger
        // images
        options.inSampleSize = 4;

        // inSampleSize 4 decodes a quarter of the width and height, so a 4000x3000 file becomes a
        // 1000x750 bitmap with one sixteenth of the pixels.
        mBitmap = BitmapFactory.decodeFile(filePath,
                options);

        // decodeFile returns null when the file cannot be decoded, and the preview is then left
        // empty with a toast.
        if (mBitmap == null) {
            Toast.makeText(getActivity(),
                    getString(R.string.photo_upload_error_image), Toast.LENGTH_SHORT).show();
        } else {
            imgPreview.setImageBitmap(mBitmap);
        }
    }

    /**
     * Called with false when an upload starts and true when its result is handled, so the form and
     * the up navigation are locked for the whole request.
     */
    private void setViewsIsAvailable(boolean isAvailble) {
        if (isAvailble) {
            getSuperActivity().getSupportActionBar().show();
        } else {
            getSuperActivity().getSupportActionBar().hide();
        }
        // The overlay is visible exactly while the inputs are disabled.
        mGreyOutView.setVisibility(isAvailble ? View.GONE : View.VISIBLE);
        btnUpload.setClickable(isAvailble);
        btnChooseAnother.setClickable(isAvailble);
        checkbox.setClickable(isAvailble);
        mToolbar.setClickable(isAvailble);
        mEditText.setClickable(isAvailble);

        // Clickable alone leaves the widgets looking active, so they are disabled as well.
        btnUpload.setEnabled(isAvailble);
        btnChooseAnother.setEnabled(isAvailble);
        checkbox.setEnabled(isAvailble);
        mToolbar.setEnabled(isAvailble);
        mEditText.setEnabled(isAvailble);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBitmap != null) {
            // recycle frees the pixel memory at once, and clearing the field stops any later use
            // of the recycled bitmap.
            mBitmap.recycle();
            mBitmap = null;
        }

        if (imgPreview != null) imgPreview = null;
    }

    /**
     * Shows alert dialog with given text message
     */
    private void showAlert(String message) {
        // Not cancelable, so the dialog closes only through its OK button, which has no other
        // effect.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle("Error")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uploading the file to server
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, MessageWS> {
        /**
         * Runs on the main thread before the background work: it locks the form and resets the bar
         * so a second upload starts from zero.
         */
        @Override
        protected void onPreExecute() {
            setViewsIsAvailable(false);
            // setting progress bar to zero
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            if (!ProfileUploadFragment.this.isAdded()) {
                // Progress may still arrive after the fragment has left its activity, when the
                // views must not be touched.
                return;
            }

            mProgressCardView.setVisibility(View.VISIBLE);
            // updating progress bar value
            progressBar.setProgress(progress[0]);

            // updating percentage value
            txtPercentage.setText(progress[0] + "%");

            // Make progress bar gone and show post upload progressbar
            if (progress[0] == 100 && progressBar.getVisibility() == View.VISIBLE) {
                // At 100 the body is fully written, so the percentage bar is swapped for the
                // post-upload indicator; the visibility check makes the swap happen only once.
                mPostUploadProgressBar.setVisibility(View.VISIBLE);
                mTitlePostUploadView.setVisibility(View.VISIBLE);
                txtPercentage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            } else if (progressBar.getVisibility() == View.GONE) {
                // If a value under 100 arrives after the swap, the percentage bar and text come
                // back and the post-upload indicator is hidden.
                txtPercentage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                mPostUploadProgressBar.setVisibility(View.GONE);
                mTitlePostUploadView.setVisibility(View.GONE);
            }
        }

        @Override
        protected MessageWS doInBackground(Void... params) {
            // Runs on a worker thread; the result goes to onPostExecute on the main thread.
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private MessageWS uploadFile() {
            HttpClient httpclient = new DefaultHttpClient();
            // The URL is the server address, a slash, and the path held in a string resource.
            HttpPost httppost = new HttpPost(String.format("%s/%s", TeldeZoApplication.getServerAddress(), getString(R.string.ws_request_photo_upload)));
            MessageWS msg = new MessageWS();

            // These defaults are returned on every path that does not parse a 200 reply: a failed
            // save, a non-200 status, or any caught exception.
            msg.setMsg("Internal Server Error ");
            msg.setStatus(500);
            File sourceFile = null;

            try {
                // The session token goes in a header, separate from the multipart body.
                httppost.addHeader("sessiontoken", TeldeZoApplication.getSessionToken());
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // The bytes sent so far become a whole percent, for example 512000
                                // of 1024000 gives 50; the int cast truncates fractions.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // The uploaded file is a re-saved copy of the bitmap, not the original at
                // filePath. It is removed on this thread once the request has ended.
                sourceFile = ImageHelper.saveBitmapToFile(mContext, new File(filePath), isTakenPhoto);
                // When the save helper returns null, no request is sent and the 500 default is
                // returned.
                if (sourceFile != null) {

                    entity.addPart("profilephoto", new FileBody(sourceFile));
                    // Extra parameters if you want to pass to server
                    String description = mEditText.getText().toString();
                    if (description == null) description = "";
                    String isMainPhoto = "0";
                    // The server receives the main-photo flag as the string "1" or "0".
                    if (checkbox.isChecked()) isMainPhoto = "1";
                    entity.addPart("description", new StringBody(description));
                    entity.addPart("ismainphoto", new StringBody(isMainPhoto));
                    entity.addPart("idclub", new StringBody(Integer.toString(TeldeZoApplication.getClubId())));
                    // The content type is guessed from the file extension of the saved copy, for
                    // example a .jpg name gives image/jpeg.
                    String type = URLConnection.guessContentTypeFromName(sourceFile.getName());
                    entity.addPart("filetype", new StringBody(type));

                    // This must be set before execute because the progress callbacks read it while
                    // the body is being written.
                    totalSize = entity.getContentLength();
                    httppost.setEntity(entity);

                    // Making server call
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity r_entity = response.getEntity();

                    int statusCode = response.getStatusLine().getStatusCode();
                    // Only a 200 reply is parsed; its body must be JSON with msg and status, and
                    // that status can differ from the HTTP one, as with 800 below.
                    if (statusCode == 200) {
                        // Server response
                        String responseString = EntityUtils.toString(r_entity);
                        JSONObject jsonObj = new JSONObject(responseString);
                        msg.setMsg(jsonObj.getString("msg"));
                        msg.setStatus(jsonObj.getInt("status"));
                    } else {
                        String responseString = "Error occurred! Http Status Code: " + statusCode;
                    }
                }

            } catch (ClientProtocolException e) {
                // "Error occurred! ClientProtocolException"
                Log.e(TAG, "Error occurred! ClientProtocolException", e);
            } catch (IOException e) {
                // "Error occurred! IOException!"
                Log.e(TAG, "Error occurred! IOException!", e);
            } catch (JSONException e) {
                // A reply without the expected msg or status fields ends here and keeps the 500
                // default.
                Log.e(TAG, "Error occurred! JSONException", e);
            } finally {
                // Runs on every outcome, so the saved copy is removed and the client's connections
                // are closed even after an exception.
                if (sourceFile != null) sourceFile.delete();
                httpclient.getConnectionManager().shutdown();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(MessageWS result) {
            Log.e(TAG, "Response from server: " + result);
            // If the activity is paused or the fragment is detached, the result is dropped. The
            // views stay disabled.
            if (getSuperActivity().isPaused() || !ProfileUploadFragment.this.isAdded()) {
                return;
            }

            // The form is unlocked before the outcome is shown, so the user can act again after
            // any error dialog.
            setViewsIsAvailable(true);

            // On success a toast is shown and onBackPressed leaves the screen.
            if (result != null && result.getStatus() == 200) {
                if (ProfileUploadFragment.this.getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.photo_upload_success), Toast.LENGTH_SHORT).show();
                }
                ProfileUploadFragment.this.getSuperActivity().onBackPressed();
            } else if (result != null && result.getStatus() == 800) {
                // An application status of 800 with message LIMIT_FILE_SIZE gets the size-limit
                // text; any other 800 message gets the generic error.
                if (result.getMsg().equals("LIMIT_FILE_SIZE")) {
                    showAlert(getString(R.string.photo_upload_limit));
                } else {
                    if (ProfileUploadFragment.this.isAdded()) {
                        showAlert(getString(R.string.photo_upload_error));
                    }
                }
            } else {
                if (ProfileUploadFragment.this.isAdded()) {
                    showAlert(getString(R.string.photo_upload_error));
                }
            }
            // The progress card is hidden after every result that passed the guard above.
            mProgressCardView.setVisibility(View.GONE);

            super.onPostExecute(result);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host is checked once at attach, and an activity that does not implement the
            // listener fails at once with a ClassCastException.
            mListener = (ProfileUploadFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks skip callbacks once the fragment has no activity.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes temp files this screen left behind.
        deleteTempFile();
    }

    private void deleteTempFile() {

        // The upload copy is removed by the upload itself, so only a camera capture is deleted,
        // since the app created that file. An image picked from the gallery belongs to the user
        // and is kept.
        if (!StringUtils.isEmpty(filePath) && isTakenPhoto) {
            // Deleting an already missing file simply returns false, so repeated view destruction
            // is harmless.
            File file = new File(filePath);
            file.delete();
            file = null;
        }
    }
}
