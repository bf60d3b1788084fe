// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SDK's start-up entry point. There is nothing to start: it only logs.
 */
public class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "Google Mobile Ads SDK stand-in: nothing to initialize");
    }
}
