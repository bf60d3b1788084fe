/*
 * Callback that receives the clicked view and its list position.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.view.View;

public interface CustomItemClickListener {
	public void onItemClick(View v, int position);
}
