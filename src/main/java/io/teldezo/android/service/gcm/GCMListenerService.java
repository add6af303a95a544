package io.teldezo.android.service.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.activities.MainActivity;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.ImageHelper;
import io.teldezo.android.helpers.MultimediaHelper;
import io.teldezo.android.managers.RequestManager;
import io.teldezo.android.model.ws.results.Message;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Handles GCM pushes of the chat and favourite types. Each push becomes a Message. If the main
 * activity is visible, the Message is broadcast to it. Otherwise the launcher badge is refreshed
 * and, when the user allows popups, a status bar notification is shown.
 */
public class GCMListenerService extends GcmListenerService
{

    // MARK - Members
    private static final String                     TAG                     = "GCMListenerService";
    /**
     * Application context set in onCreate. It is used by the handlers, the status callback and the
     * LoadImage callbacks.
     */
    private       Context                           mContext;
    /**
     * Last unread count pushed to the launcher badge. The badge is only touched when the server
     * returns a different count, so a first reply of 0 leaves the badge as it is.
     */
    private       int                               mNumberUnreadMessages   = 0;

    /**
     * Values of the "notificationtype" payload key. Any other value is ignored in
     * onMessageReceived.
     */
    private final int NOT_TYPE_CHAT         = 1;
    private final int NOT_TYPE_FAVOURITE    = 2;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getApplicationContext();
    }


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A value of 0 means missing or not a number. A notificationType of 0 drops the push.
        int senderId = 0;
        int notificationType = 0;

        if (data != null) {
            try {
                // Integer.valueOf throws NumberFormatException on a null or non-numeric string.
                // Both keys share one try block, so a bad "senderid" also leaves notificationType
                // at 0 and the push is dropped.
                senderId = Integer.valueOf(data.getString("senderid"));
                notificationType = Integer.valueOf(data.getString("notificationtype"));

            } catch (NumberFormatException nfe) {}

            /**
             * Handle only notification if:
             *  - user id != sender id of message
             *  - user id = sender id of message AND main activity is visible
             */
            if (data != null && notificationType != 0
                    && (senderId !=  TeldeZoApplication.getActiveUserId()
                        || (senderId ==  TeldeZoApplication.getActiveUserId() && TeldeZoApplication.isMainActivityVisible())))
            {

                // Unknown types fall through with no action.
                switch (notificationType)
                {
                    case NOT_TYPE_CHAT:
                        handelChatNotification(from, data, senderId);
                        break;
                    case NOT_TYPE_FAVOURITE:
                        handelFavouriteNotification(from, data, senderId);
                        break;
                }
            }
        }
    }


    //region HANDLE NOTIFICATION
    private void handelFavouriteNotification(String from, Bundle data, int senderId) {
        // Stays 0 when "clubid" is absent or not a number.
        int clubId = 0;
        Date msgDate = null;

        //Sender Id
        try {
            String senderIdString = data.getString("senderid");
            if (!StringUtils.isEmpty(senderIdString)) {
                // Re-parses the sender id. When the key is empty or bad, the value passed in from
                // onMessageReceived is kept.
                senderId = Integer.valueOf(senderIdString);
            }
        } catch (NumberFormatException nfe) {}

        //Club Id
        try {
            String clubIdString = data.getString("clubid");
            if (!StringUtils.isEmpty(clubIdString)) {
                clubId = Integer.valueOf(clubIdString);
            }
        } catch (NumberFormatException nfe) {}


        //messagesenttime --> milliseconds
        try {
            String dateMilliUTCString = data.getString("messagesenttime");
            if (!StringUtils.isEmpty(dateMilliUTCString)) {
                long dateMilliUTC = Long.valueOf(dateMilliUTCString);
                // Zero or negative times count as missing, and the receive time is used further
                // down.
                if (dateMilliUTC > 0) {
                    msgDate = new Date(dateMilliUTC);
                }
            }
        } catch (NumberFormatException nfe) {}

        String message          = data.getString("message");
        String senderName       = data.getString("sendername");
        String senderPhotoUrl   = data.getString("senderphotourl");
        String senderPhotoFileType = data.getString("senderphotofiletype");

        //Message
        Message msg = new Message();
        msg.setCustomMessage(message);

        //Sender
        User sender = new User();
        sender.setName(senderName);
        sender.setIdUser(senderId);

        // The sender gets a photo list only when both the URL and the file type are present.
        if (!StringUtils.isEmpty(senderPhotoFileType) && !StringUtils.isEmpty(senderPhotoUrl)) {
            Photo senderMainPhoto = new Photo();
            senderMainPhoto.setPhotoUrl(senderPhotoUrl);
            senderMainPhoto.setFileType(senderPhotoFileType);
            senderMainPhoto.setIsMainPhoto(1);

            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(senderMainPhoto);
            sender.setPhotos(photos);
        }

        msg.setIdSender(senderId);
        msg.setSender(sender);

        //Club
        msg.setIdClub(clubId);

        //Date
        if (msgDate != null) {
            msg.setLocalMessageSentTime(msgDate);
            msg.setMessageSentTimeClient(msgDate);
        } else {
            // No usable sent time, so both dates become the receive time.
            msg.setLocalMessageSentTime(new Date());
            msg.setMessageSentTimeClient(new Date());
        }

        /**
         * Show broadcast when main activity is visible
         * Otherwise update tab bar, and show notification in bar
         */
        if (TeldeZoApplication.isMainActivityVisible()) {

            // Update Main Activity
            updateMainActivity(mContext, msg, NOT_TYPE_FAVOURITE);

        } else {

            // Update home status
            updateStatus();

            // Show notification in bar ?
            if (TeldeZoApplication.shouldPopupWhenMessage()) {

                // The icon is downloaded only when online and a URL exists. Otherwise the default
                // face icon is used straight away, so the notification is not delayed.
                if (!StringUtils.isEmpty(senderPhotoUrl) && RequestManager.getInstance().isNetworkOnline())
                {
                    // The request id is passed as 0 because the favourite notification does not
                    // use it.
                    downloadIcon(msg, message, 0, senderName, senderPhotoUrl, senderPhotoFileType, NOT_TYPE_FAVOURITE);

                } else {
                    // Icon
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_black);

                    // Notification
                    showNotificationFavouriteInBar(msg, largeIcon,
                            message, senderName);
                }
            }
        }
    }

    /**
     * Builds a chat Message from the payload. Every numeric field defaults to 0 when it is absent
     * or not a number.
     */
    private void handelChatNotification(String from, Bundle data, int senderId) {
        int requestId = 0;
        int definedRequestId = 0;
        int clubId = 0;
        Date msgSentTime = null;
        Date msgSentTimeClient = null;

        //Request Id
        try {
            String requestIdString = data.getString("requestid");
            if (!StringUtils.isEmpty(requestIdString)) {
                requestId = Integer.valueOf(requestIdString);
            }
        } catch (NumberFormatException nfe) {}

        //Defined Request Id
        try {
            String definedRequestIdString = data.getString("definedrequestid");
            if (!StringUtils.isEmpty(definedRequestIdString)) {
                definedRequestId = Integer.valueOf(definedRequestIdString);
            }
        } catch (NumberFormatException nfe) {}

        //Sender Id
        try {
            String senderIdString = data.getString("senderid");
            if (!StringUtils.isEmpty(senderIdString)) {
                senderId = Integer.valueOf(senderIdString);
            }
        } catch (NumberFormatException nfe) {}

        //Club Id
        try {
            String clubIdString = data.getString("clubid");
            if (!StringUtils.isEmpty(clubIdString)) {
                clubId = Integer.valueOf(clubIdString);
            }
        } catch (NumberFormatException nfe) {}

        //messagesenttime --> milliseconds
        try {
            String dateMilliUTCString = data.getString("messagesenttime");
            if (!StringUtils.isEmpty(dateMilliUTCString)) {
                long dateMilliUTC = Long.valueOf(dateMilliUTCString);
                if (dateMilliUTC > 0) {
                    msgSentTime = new Date(dateMilliUTC);
                }
            }
        } catch (NumberFormatException nfe) {}

        //messagesenttimeclient --> String value --> client
        try {
            String dateClientString = data.getString("messagesenttimeclient");
            if (!StringUtils.isEmpty(dateClientString)) {
                // Only NumberFormatException is caught around the client date parse.
                msgSentTimeClient = DateHelper.getWSUTCDate(dateClientString);
            }
        } catch (NumberFormatException nfe) {}

        // Fall back to the client time when no sent time is given
        if (msgSentTime == null && msgSentTimeClient != null ) {
            // Example: with no "messagesenttime" but a parsable "messagesenttimeclient", the local
            // sent time equals the client time. With neither, both fall back to the receive time
            // below.
            msgSentTime = msgSentTimeClient;
        }

        String message          = data.getString("message");
        String senderName       = data.getString("sendername");
        String senderPhotoUrl   = data.getString("senderphotourl");
        String senderPhotoFileType = data.getString("senderphotofiletype");

        //Message
        Message msg = new Message();
        msg.setCustomMessage(message);
        msg.setIdDefinedRequest(definedRequestId);
        msg.setIdRequest(requestId);

        //Sender
        User sender = new User();
        sender.setName(senderName);
        sender.setIdUser(senderId);

        if (!StringUtils.isEmpty(senderPhotoFileType) && !StringUtils.isEmpty(senderPhotoUrl)) {
            Photo senderMainPhoto = new Photo();
            senderMainPhoto.setPhotoUrl(senderPhotoUrl);
            senderMainPhoto.setFileType(senderPhotoFileType);
            senderMainPhoto.setIsMainPhoto(1);

            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(senderMainPhoto);
            sender.setPhotos(photos);
        }

        msg.setIdSender(senderId);
        msg.setSender(sender);

        //Club
        msg.setIdClub(clubId);

        //Dates
        if (msgSentTime != null) {
            // Each date falls back to the current time on its own. One can come from the payload
            // while the other is the receive time.
            msg.setLocalMessageSentTime(msgSentTime);
        } else {
            msg.setLocalMessageSentTime(new Date());
        }
        if (msgSentTimeClient != null) {
            msg.setMessageSentTimeClient(msgSentTimeClient);
        } else {
            msg.setMessageSentTimeClient(new Date());
        }

        /**
         * Show broadcast when main activity is visible
         * Otherwise update tab bar, and show notification in bar
         */
        if (TeldeZoApplication.isMainActivityVisible()) {

            // Update Main Activity
            updateMainActivity(mContext, msg, NOT_TYPE_CHAT);

        } else {

            // Update home status
            updateStatus();

            // Show notification in bar ?
            if (TeldeZoApplication.shouldPopupWhenMessage()) {

                if (!StringUtils.isEmpty(senderPhotoUrl) && RequestManager.getInstance().isNetworkOnline())
                {
                    downloadIcon(msg, message, requestId, senderName, senderPhotoUrl, senderPhotoFileType, NOT_TYPE_CHAT);

                } else {
                    // Icon
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_black);

                    // Notification
                    showNotificationMessageInBar(msg, largeIcon,
                            message, requestId, senderName);
                }
            }
        }
    }


    /**
     * Download sender icon
     * @param msg
     * @param message
     * @param senderName
     * @param requestId
     * @param senderPhotoUrl
     * @param senderPhotoFileType
     */
    private void downloadIcon(Message msg, String message, int requestId, String senderName,
                              String senderPhotoUrl, String senderPhotoFileType,
                              int notificationType) {

        String photo150Url = null;
        //We have photo url, continue
        if (!StringUtils.isEmpty(senderPhotoUrl) && !StringUtils.isEmpty(senderPhotoFileType)) {
            // Asks for the 125 size variant of the sender photo. An empty URL result skips the
            // download.
            photo150Url = ImageHelper.getPhotoUrl(mContext, senderPhotoUrl, senderPhotoFileType,
                    125);
        }

            //Call download icon
            if (!StringUtils.isEmpty(photo150Url)) {
                // The bitmap is fetched off the main thread. The notification is posted later from
                // onPostExecute, with a default icon if the fetch fails.
                new LoadImage(msg, message, requestId, senderName, notificationType).execute(photo150Url);
            } else {
                // No icon to download, so the notification is posted with the default icon.
                new LoadImage(msg, message, requestId, senderName, notificationType).onPostExecute(null);
            }
    }

    /**
     * Show notification message in bar
     * @param msg
     * @param message
     * @param requestId
     */
    private void showNotificationMessageInBar(Message msg, Bitmap largeIcon, String message, int requestId,
                                               String senderName) {

        // Intent
        Intent intent = new Intent(this, MainActivity.class);
        // The same extra key is used for the chat broadcast in updateMainActivity, so both paths
        // hand MainActivity the Message under one key.
        intent.putExtra("bundle.key.message.chat", msg);
        // If MainActivity is already in the task, the activities above it are cleared instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, TeldeZoApplication.mNotificationIdCounter, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_face_black)
                .setContentTitle(senderName)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Uri.parse("android.resource://"
                        + getPackageName() + "/2131165185"))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setLights(-16689253, 1400, 1600)
                .setContentIntent(pendingIntent);

        //Increase ID Counter
        TeldeZoApplication.mNotificationIdCounter++;

        // Notification message
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the request id, so a newer message in the same request replaces
        // the earlier notification. Chats with no request id all share slot 0.
        notificationManager.notify(requestId, notificationBuilder.build());

        //Vibrate
        MultimediaHelper.makeVibration(mContext,
                getResources().getInteger(R.integer.chat_message_vibration_milli));
    }


    /**
     * Show notification favourite in bar
     * @param msg
     * @param message
     */
    private void showNotificationFavouriteInBar(Message msg, Bitmap largeIcon, String message, String senderName)
    {
        // Intent
        Intent intent = new Intent(this, MainActivity.class);
        // Same key as the favourite broadcast in updateMainActivity.
        intent.putExtra("bundle.key.notification.favourite", msg);
        // Clears activities above an existing MainActivity, as in the chat notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, TeldeZoApplication.mNotificationIdCounter, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_face_black)
                .setContentTitle(mContext.getResources().getString(R.string.service_gcm_favourites_added_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

       //Increase ID Counter
        TeldeZoApplication.mNotificationIdCounter++;

        // Notification message
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notify - add random number
        notificationManager.notify((int) (Math.random() * 999_999) + 1, notificationBuilder.build());

        //Vibrate
        MultimediaHelper.makeVibration(mContext,
                getResources().getInteger(R.integer.chat_message_vibration_milli));
    }


    /**
     * Update Activites by broadcasting message
     * @param msg
     */
    private void updateMainActivity(Context context, Message msg, int notificationType) {

        //Broacast message to update the activity
        Intent intent = new Intent("io.teldezo.android.intent.intentfilter.broadcast.activity.gcm");
        // Limits delivery to receivers inside this app's package.
        intent.setPackage(context.getPackageName());
        // For any other type, the broadcast is still sent but carries no Message extra.
        switch (notificationType)
        {
            case NOT_TYPE_CHAT:
                intent.putExtra("bundle.key.message.chat", msg);
                break;
            case NOT_TYPE_FAVOURITE:
                intent.putExtra("bundle.key.notification.favourite", msg);
                break;
            default:
                // Do Nothing
        }

        context.sendBroadcast(intent);
    }

    /**
     * Update status to show the correct number unread messages
     */
    private void updateStatus() {

        // When offline, no request is made and the badge keeps its last value.
        if (RequestManager.getInstance().isNetworkOnline()) {

            TeldeZoResponseListener response = new TeldeZoResponseListener()
            {
                @Override
                public void onResponseHTTP(JacksonJsonRequest request, Object responseObject) {
                    // Responses of any other type are ignored.
                    if (responseObject instanceof io.teldezo.android.model.ws.results.Status) {
                        io.teldezo.android.model.ws.results.Status status =
                                (io.teldezo.android.model.ws.results.Status) responseObject;

                        if (status != null) {
                            // Status
                            int numberUnReadMessages = status.getNumberUnreadRequests();
                            // The badge is updated only on a change, to avoid redundant launcher
                            // badge calls.
                            if (numberUnReadMessages != mNumberUnreadMessages) {
                                mNumberUnreadMessages = numberUnReadMessages;

                                if (mNumberUnreadMessages > 0) {
                                    // A positive count shows the number on the launcher icon. Zero
                                    // or a negative count removes the badge.
                                    ShortcutBadger.applyCount(mContext, mNumberUnreadMessages);
                                } else {
                                    ShortcutBadger.removeCount(mContext);
                                }
                            }
                        }
                    }
                }

                // Functional and HTTP errors are ignored, and the badge keeps its value.
                @Override
                public void onErrorFunctional(JacksonJsonRequest request, MessageWS messageWS) {
                }

                @Override
                public void onErrorHTTP(VolleyError volleyError, JacksonJsonRequest request) {
                }
            };
            // The unread count is requested for the default club only.
            RequestManager.getInstance().getStatusRequest(TeldeZoApplication.getDefaultClub().getIdClub(), response);
        }
    }



    /**
     * Downloads the sender icon, then posts the notification that matches notificationType on the
     * main thread.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap>
    {
        String      message                 = "New Message";
        int         requestId               = 0;
        int         definedRequestId        = 0;
        int         senderId                = 0;
        int         clubId                  = 0;
        String      senderName              = "Sender";
        Message     msg;
        int         notificationType        = 0;

        /**
         * The constructor overwrites the "New Message" and "Sender" defaults, even with null.
         */
        public LoadImage(Message msg, String message, int requestId, String senderName, int notificationType) {
            this.message        = message;
            this.requestId      = requestId;
            this.senderName     = senderName;
            this.msg            = msg;
            this.notificationType = notificationType;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                // An IOException leaves the bitmap null, which selects the default icon in
                // onPostExecute.
                URLConnection connection = new URL(args[0]).openConnection();
                try {
                    InputStream inputStream = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. Both branches route by type in the same way; they differ only
         * in the icon.
         */
        protected void onPostExecute(Bitmap image) {

            if(image != null){

                switch (notificationType)
                {
                    case NOT_TYPE_CHAT:
                        showNotificationMessageInBar(msg, image,
                                message, requestId, senderName);
                        break;

                    case NOT_TYPE_FAVOURITE:
                        showNotificationFavouriteInBar(msg, image,
                                message, senderName);
                        break;
                }

            } else {

                // Icon
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_black);

                // Notification
                switch (notificationType)
                {
                    case NOT_TYPE_CHAT:
                        showNotificationMessageInBar(msg, largeIcon, message, requestId, senderName);
                        break;

                    case NOT_TYPE_FAVOURITE:
                        showNotificationFavouriteInBar(msg, largeIcon, message, senderName);
                        break;
                }
            }

        }
    }
}
