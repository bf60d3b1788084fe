/*
 * Checks that the ad on the main screen goes away only after a paid remove-ads purchase. Before
 * each test, openSettingsTab starts AlarmsActivity2, checks the ad is shown and switches to the
 * settings tab. The first row there is the remove-ads entry, and clicking it runs the purchase.
 * With no shadow the purchase answers unpaid, so the ad and the row stay. paidPurchaseRemovesAds
 * installs PaidPlayBilling so the purchase returns true, then checks that the stored flag, the ad
 * and the settings list all change.
 */
package se.evnotor.jp.alarmclock.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evnotor.jp.alarmclock.ViewActions.idle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AlarmsActivity2;

/**
 * J30: the main screen shows an ad until "remove ads" is paid; the purchase check answers unpaid
 * here, so the ad stays; a test-only shadow makes a purchase answer paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /**
     * Assigned in openSettingsTab before each test, so every test starts from a fresh activity on
     * the settings tab.
     */
    private ActivityController<AlarmsActivity2> mController;

    @Before
    public void openSettingsTab() {
        DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
        mController = Robolectric.buildActivity(AlarmsActivity2.class).setup();
        idle();
        // The ad must be shown before any purchase; otherwise a false adShown after the purchase
        // would prove nothing.
        assertTrue(adShown(mController.get()));
        mController.get().findViewById(R.id.navigation_settings).performClick();
        idle();
    }

    @Test
    public void unpaidPurchaseKeepsAds() {
        assertEquals(mController.get().getString(R.string.nav_remove_ads), firstRow());
        firstRowView().performClick();
        idle();
        // An unpaid answer is reported to the user with the billing_unavailable toast.
        assertEquals(mController.get().getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(DataModel.getDataModel().getAdsRemoved());
        assertTrue(adShown(mController.get()));
        assertEquals(mController.get().getString(R.string.nav_remove_ads), firstRow());
    }

    /** Test-only shadow: the purchase answers paid, as Google Play would once the user has paid. */
    @Implements(PlayBilling.class)
    public static class PaidPlayBilling {
        /**
         * Replaces PlayBilling.purchase only in tests that list this class in their Config
         * shadows. The activity and product id are ignored.
         */
        @Implementation
        protected static boolean purchase(Activity activity, String productId) {
            return true;
        }
    }

    /**
     * instrumentedPackages names the billing package, so Robolectric instruments PlayBilling and
     * the shadow can replace its static method.
     */
    @Test
    @Config(shadows = PaidPlayBilling.class, instrumentedPackages = "se.evnotor.jp.alarmclock.billing")
    public void paidPurchaseRemovesAds() {
        firstRowView().performClick();
        idle();
        assertTrue(DataModel.getDataModel().getAdsRemoved());
        assertFalse(adShown(mController.get()));
        // Once ads are removed, the remove-ads row leaves the list and the theme row moves up to
        // position 0.
        assertEquals(mController.get().getString(R.string.settings_list_theme), firstRow());
    }

    private View firstRowView() {
        RecyclerView list = mController.get().findViewById(R.id.settings_recyclerview);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; row 0 has
        // been laid out after idle.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private String firstRow() {
        return ((TextView) firstRowView().findViewById(R.id.custom_text_1)).getText().toString();
    }

    /** Whether the ad container shows an ad view with something in it. */
    private static boolean adShown(AlarmsActivity2 activity) {
        ViewGroup container = activity.findViewById(R.id.alarm_list_ad_container);
        // All four checks must hold: the container has exactly one child, that child is an AdView,
        // the AdView has content, and it is on screen (isShown also requires every parent to be
        // visible).
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView
                && ((AdView) container.getChildAt(0)).getChildCount() > 0
                && container.getChildAt(0).isShown();
    }
}
