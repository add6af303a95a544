/*
 * Stand-in for Google Play services' AdSize, which needs the Google Play services app and cannot be
 * had here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(50);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    /**
     * The height in dp.
     */
    public int getHeight() {
        return mHeight;
    }
}
