// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not available
// here. It never sells anything: every purchase answers unpaid.
package se.evnotor.jp.alarmclock.billing;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a Google Play Billing purchase of a one-time product. Every purchase answers
 * unpaid, as if billing were unavailable.
 */
public class PlayBilling {

    private static final String TAG = "PlayBilling";

    private PlayBilling() {
    }

    /**
     * Asks to buy a one-time product.
     * @param activity is the activity the purchase flow would be shown over.
     * @param productId is the product to buy.
     * @return whether the product is paid for, which is never.
     */
    public static boolean purchase(Activity activity, String productId) {
        Log.d(TAG, "Google Play Billing is not available: " + productId + " answers unpaid");
        return false;
    }
}
