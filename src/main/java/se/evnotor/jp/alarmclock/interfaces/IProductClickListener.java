/*
 * Single-method callback that reports a clicked view together with its integer position.
 */
package se.evnotor.jp.alarmclock.interfaces;

import android.view.View;

public interface IProductClickListener {
    void onProductClickListener(View views, int position);
}
