// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java calls.
package com.google.android.gms.ads;

/**
 * Stand-in for the callbacks of an {@link AdView}. The stand-in AdView only ever calls
 * {@link #onAdFailedToLoad(LoadAdError)}.
 */
public abstract class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
