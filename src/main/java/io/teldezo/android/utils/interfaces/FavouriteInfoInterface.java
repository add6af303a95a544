package io.teldezo.android.utils.interfaces;

/**
 * Receives the info line of a favourite (location and age), or null when there is none.
 */
public interface FavouriteInfoInterface {

    void onFavouriteInfoLoaded(String favouriteInfo);
}
