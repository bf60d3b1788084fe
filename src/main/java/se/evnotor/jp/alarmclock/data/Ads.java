package se.evnotor.jp.alarmclock.data;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import timber.log.Timber;

/**
 * This class handle everything that is related to Ads.
 */
public class Ads {

    /**
     * Kept static across calls so that a later call, after ads are removed, can clear the view
     * added earlier. Each call that shows ads replaces it.
     */
    private static AdView mAdView;
    public static final String REMOVE_ADS_KEY = "remove_ads";

    /**
     * Method to load AdMob ads.
     * @param context is the activity context.
     * @param layout is the layout where the ad will be added.
     * @param mainView is the view that the margins will adjust for ad.
     */
    public static void loadAds(Context context, View layout, View mainView) {
        // When ads are removed, only an ad view created by an earlier call in this process is
        // cleared and the padding reset. If no such view exists, nothing changes.
        if(DataModel.getDataModel().getAdsRemoved()) {
            Timber.d("Remove ads purchased, don't show ads");
            if(mAdView != null) {
                mAdView.removeAllViews();
                mainView.setPadding(
                        0, 0, 0, 0
                );
            }
        }
        else {
            // Initiate MobileAds object.
            MobileAds.initialize(context);

            // Creates AdView object. The one an earlier call created is destroyed first.
            if (mAdView != null) mAdView.destroy();
            mAdView = new AdView(context);

            // Get ad size.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            // The cast above requires context to be an Activity, or it throws ClassCastException.
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Adaptive banners take the width in dp. For example, 1080 px at density 2.625 gives
            // 411 dp, with the fraction truncated.
            int adWidth = (int) (widthPixels / density);

            // Set up the ad size and unit ID and load banner ad.
            mAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth));
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest request = new AdRequest.Builder().build();
            // If layout is neither a LinearLayout nor a RelativeLayout, the ad is requested but
            // never attached.
            mAdView.loadAd(request);

            // Add view to the layout.
            if (layout instanceof LinearLayout) {
                ((LinearLayout) layout).removeAllViews();
                ((LinearLayout) layout).addView(mAdView);
            } else if (layout instanceof RelativeLayout) {
                ((RelativeLayout) layout).removeAllViews();
                ((RelativeLayout) layout).addView(mAdView);
            }

            // Implements adListener.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Timber.d("Ad is loaded");
                    // Padding is applied only after a successful load, so a failed load leaves the
                    // content unpadded. The extra 20 px keeps content clear of the banner's edge.
                    mainView.setPadding(
                            0, 0, 0, DataModel.getDataModel().getSmartBannerHeight() + 20
                    );
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Timber.e(loadAdError.getMessage(), "Error while loading ad");
                }
            });
        }
    }
}
