/*
 * Callbacks telling whether an image load succeeded or failed.
 */
package io.teldezo.android.utils.listview;

public interface ImageViewListener {
    void onImageLoaded();
    void onImageLoadingFailed();
}
