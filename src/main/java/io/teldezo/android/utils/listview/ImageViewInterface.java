package io.teldezo.android.utils.listview;

/**
 * Contract for views that load an image from a url and fall back to a default image.
 */
public interface ImageViewInterface {
    /**
     * Load the image.
     */
    void startLoading(String url, boolean ignoreCache);

    /**
     * Remote image and source placeholder.
     */
    void startLoading(String url, boolean ignoreCache, String sourceDefaultImage);

    /**
     * Remote image, source placeholder and fade option.
     */
    void startLoading(String url, boolean ignoreCache, String sourceDefaultImage, boolean showFade);

    void setDefaultImageResource(int resIdDefaultImage);

    void setDefaultImageResource(int resIdDefaultImage, boolean showFade);

    /**
     * Shows the default image set by setDefaultImageResource.
     */
    void resetImageToDefault();

    void cancelLoading();

    /**
     * Set a listener when the images is loading.
     */
    void setListener(ImageViewListener listener);


}
