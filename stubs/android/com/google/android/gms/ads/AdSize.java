// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java and the stand-in AdView use.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for a banner size. Only the height matters here: the placeholder banner fills the
 * width of its container and is {@link #BANNER_HEIGHT_DP} high.
 */
public class AdSize {

    /** Height of the placeholder banner, in dp. */
    static final int BANNER_HEIGHT_DP = 50;

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the placeholder banner size.
     * @param context is not used here.
     * @param width is the banner width in dp; not used, since the placeholder fills its container.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(BANNER_HEIGHT_DP);
    }
}
