// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java calls.
package com.google.android.gms.ads;

/**
 * Stand-in for the reason an ad failed to load.
 */
public class LoadAdError {

    private final String mMessage;

    public LoadAdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
