// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not available
// here. It never sells anything: every purchase answers unpaid.
package se.evnotor.jp.alarmclock.billing;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a Google Play Billing purchase of a one-time product. Every purchase answers
 * unpaid, as if billing were unavailable, unless a test has set {@link #sTestPaid}.
 */
public class PlayBilling {

    private static final String TAG = "PlayBilling";

    /**
     * Makes every purchase answer paid. Only tests set this; app code must never set it.
     */
    public static boolean sTestPaid = false;

    private PlayBilling() {
    }

    /**
     * Asks to buy a one-time product.
     * @param activity is the activity the purchase flow would be shown over.
     * @param productId is the product to buy.
     * @return true only if the product is paid for, which never happens outside tests.
     */
    public static boolean purchase(Activity activity, String productId) {
        if (sTestPaid) {
            Log.d(TAG, "Test switch set: " + productId + " answers paid");
            return true;
        }
        Log.d(TAG, "Google Play Billing is not available: " + productId + " answers unpaid");
        return false;
    }
}
