package io.teldezo.android.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Static factories that wrap one value (or a map of values) in a Bundle on a Message, plus report
 * helpers that send such messages to a Handler.
 */
public class MessageHelper {
    /**
     * Creates the new message.
     *
     * @param bundleKey   the bundle key
     * @param messageID   the message id
     * @param messageBody the message body
     * @return the message
     */
    public static Message createNewMessage(String bundleKey, int messageID, String messageBody) {
        // Built with no target handler, so the result must go out through Handler.sendMessage,
        // which sets the target; msg.sendToTarget() needs a target set.
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        bdl.putString(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    public static Message createNewMessage(int messageID) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        // A placeholder entry under the key "empty". reportEvent stores its text under "error"
        // instead, so receivers of the two see different keys.
        bdl.putString("empty", "");
        msg.setData(bdl);
        return msg;
    }

    /**
     * Creates the new message.
     *
     * @param bundleKey   the bundle key
     * @param messageID   the message id
     * @param messageBody the message body
     * @return the message
     */
    public static Message createNewMessage(String bundleKey, int messageID, Parcelable messageBody) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        bdl.putParcelable(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    /**
     * Creates the new message.
     *
     * @param bundleKey   the bundle key
     * @param messageID   the message id
     * @param messageBody the message body
     * @return the message
     */
    public static Message createNewMessageFloat(String bundleKey, int messageID, float messageBody) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        bdl.putFloat(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    /**
     * Creates the new message.
     *
     * @param bundleKey   the bundle key
     * @param messageID   the message id
     * @param messageBody the message body
     * @return the message
     */
    public static Message createNewMessageInt(String bundleKey, int messageID, int messageBody) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        bdl.putInt(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    /**
     * Creates the new message.
     *
     * @param parcelableMap the parcelables to put into the bundle, by key
     * @param messageID   the message id
     * @return the message
     */
    public static Message createNewMessage(Map<String, Parcelable> parcelableMap, int messageID) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        // An empty map gives a message with an empty bundle. Map keys are unique, so no entry
        // overwrites another.
        for (Map.Entry<String, Parcelable> entry : parcelableMap.entrySet()) {
            String bundleKey = entry.getKey();
            Parcelable messageBody = entry.getValue();
            bdl.putParcelable(bundleKey, messageBody);
        }
        msg.setData(bdl);
        return msg;
    }

    /**
     * Creates the new message.
     *
     * @param bundleKey   the bundle key
     * @param messageID   the message id
     * @param messageBody the message body
     * @return the message
     */
    public static Message createNewMessage(String bundleKey, int messageID, ArrayList messageBody) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        // The raw ArrayList is not type-checked here; its elements must be Parcelable for the
        // bundle to be parcelled.
        bdl.putParcelableArrayList(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    public static Message createNewMessage(String bundleKey, int messageID, boolean messageBody) {
        Message msg = Message.obtain(null, messageID);
        final Bundle bdl = new Bundle();
        bdl.putBoolean(bundleKey, messageBody);
        msg.setData(bdl);
        return msg;
    }

    /**
     * Report.
     *
     * @param messageID   the message id
     * @param messageBody the message body
     * @param handler     the handler
     */
    public static void report(final int messageID, final String messageBody, final Handler handler) {
        // With a null handler nothing is built or sent, and the caller gets no signal.
        if (handler != null) {
            // obtainMessage takes the message from the pool and sets this handler as its target.
            Message msg = handler.obtainMessage(messageID);
            Bundle bdl = new Bundle();
            // The text always goes under the key "error", even for plain events sent through
            // reportEvent.
            bdl.putString("error", messageBody);
            msg.setData(bdl);
            handler.sendMessage(msg);
        }
    }

    /**
     * Report.
     *
     * @param messageID   the message id
     * @param bundlekey   the bundle key
     * @param messageBody the message body
     * @param handler     the handler
     */
    public static void report(final int messageID, final String bundlekey, final Parcelable messageBody, final Handler handler) {
        if (handler != null) {
            final Message msg = handler.obtainMessage(messageID);
            final Bundle bdl = new Bundle();
            bdl.putParcelable(bundlekey, messageBody);
            msg.setData(bdl);
            handler.sendMessage(msg);
        }
    }

    /**
     * Report.
     *
     * @param messageID   the message id
     * @param bundlekey   the bundle key
     * @param messageBody the message body
     * @param handler     the handler
     */
    public static void report(final int messageID, final String bundlekey, final ArrayList messageBody, final Handler handler) {
        if (handler != null) {
            final Message msg = handler.obtainMessage(messageID);
            final Bundle bdl = new Bundle();
            bdl.putParcelableArrayList(bundlekey, messageBody);
            msg.setData(bdl);
            handler.sendMessage(msg);
        }
    }

    /**
     * Report.
     *
     * @param msg      the msg
     * @param handler the handler
     */
    public static void report(final Message msg, final Handler handler) {
        if (handler != null) {
            // The message must not be queued or in use already; a Message can be in only one queue
            // at a time.
            handler.sendMessage(msg);
        }
    }

    /**
     * Reports the event
     *
     * @param eventID the event ID
     * @param handler the handler
     */
    public static void reportEvent(int eventID, final Handler handler) {
        // The receiver finds the string "empty" under the key "error".
        report(eventID, "empty", handler);
    }

    /**
     * Reports the error
     *
     * @param errorID the error ID
     * @param message optional message for the error identifying the caller
     * @param handler the handler
     */
    public static void reportError(final int errorID, final String message, final Handler handler) {
        // Every error ID other than 400 first sends a 400 with the same text. The handler gets two
        // messages in that order (400, then errorID), and only one when errorID is 400.
        if (errorID != 400) {
            report(400, message, handler);
        }

        report(errorID, message, handler);
    }
}
