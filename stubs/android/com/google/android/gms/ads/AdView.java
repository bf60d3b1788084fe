// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the banner view. It shows a plain grey box with the word "Ad" in place of a
 * banner, and every load fails, since no ads are served here.
 */
public class AdView extends FrameLayout {

    private static final String TAG = "AdView";
    /** Passed to the listener on every load. Free of '%', since data/Ads logs it as a format. */
    private static final String NOT_SERVED_MESSAGE =
            "Ads are not served here (stand-in for the Google Mobile Ads SDK)";

    private final TextView mPlaceholder;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPlaceholder = new TextView(context);
        mPlaceholder.setText("Ad");
        mPlaceholder.setGravity(Gravity.CENTER);
        mPlaceholder.setTextColor(Color.DKGRAY);
        mPlaceholder.setBackgroundColor(Color.LTGRAY);
        addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(AdSize.BANNER_HEIGHT_DP)));
    }

    /**
     * Sets the placeholder's height to the size's height.
     */
    public void setAdSize(AdSize adSize) {
        mPlaceholder.getLayoutParams().height = dpToPx(adSize.getHeight());
        mPlaceholder.requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        Log.d(TAG, "Ad unit " + adUnitId + " is not served here");
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Never loads an ad. The failure is posted to the main thread, so a listener set right after
     * this call, as data/Ads does, still hears it. onAdLoaded is never called.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.d(TAG, NOT_SERVED_MESSAGE);
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(new LoadAdError(NOT_SERVED_MESSAGE));
            }
        });
    }

    /**
     * Ends the banner's work. The stand-in has none to end.
     */
    public void destroy() {
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
