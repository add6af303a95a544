package io.teldezo.android.utils.interfaces;

/**
 * Receives the place name found for a user's location, or null when there is none.
 */
public interface LocationApiInterface {

    void onLocationApiLocationNameReceived(String locationName);
}
