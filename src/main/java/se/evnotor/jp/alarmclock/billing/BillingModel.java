package se.evnotor.jp.alarmclock.billing;

import android.app.Activity;
import android.widget.Toast;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

/**
 * In-app purchase of "remove ads". Google Play Billing is not available here, so the purchase
 * goes through the {@link PlayBilling} stand-in, which answers unpaid: ads are only removed on a
 * paid answer.
 */
public class BillingModel {

    private static final String TAG = "BillingModel";
    /** Product id of the one-time "remove ads" purchase. */
    private static final String REMOVE_ADS_PRODUCT_ID = "remove_ads";

    private final Activity mActivity;

    public BillingModel(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks to buy "remove ads". A paid answer removes the ads and recreates the activity; any
     * other answer shows a toast that purchases are unavailable and leaves the ads in place.
     */
    public void startBilling() {
        if (PlayBilling.purchase(mActivity, REMOVE_ADS_PRODUCT_ID)) {
            Timber.tag(TAG).d("Remove ads paid");
            DataModel.getDataModel().setAdsRemoved(true);
            // Build the screen again, so the ad banner and the "remove ads" row go at once
            mActivity.recreate();
        } else {
            Timber.tag(TAG).d("Remove ads not paid");
            Toast.makeText(mActivity, R.string.billing_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
