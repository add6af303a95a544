package io.teldezo.android.utils.interfaces;

/**
 * Results of the report, suggest and block requests that DialogHelper sends.
 * showNotification is true when the server answered, false when the request failed (HTTP error
 * or offline) and a dialog was already shown.
 */
public interface DialogHelperInterface {

    void reportMessageSuccess(boolean showNotification);

    void reportMessageError(boolean showNotification);

    void blockMessageSuccess(boolean showNotification);

    void blockMessageError(boolean showNotification);
}
