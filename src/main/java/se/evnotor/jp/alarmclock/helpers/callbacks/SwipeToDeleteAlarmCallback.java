package se.evnotor.jp.alarmclock.helpers.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import se.evnotor.jp.alarmclock.adapter.AlarmCardAdapter;

/**
 * Swipe an alarm card left or right to delete it. AlarmCardAdapter may ask for confirmation
 * first and then offers undo.
 */
public class SwipeToDeleteAlarmCallback extends SwipeToDeleteCallback<AlarmCardAdapter> {

    public SwipeToDeleteAlarmCallback(AlarmCardAdapter adapter) {
        super(adapter);
    }

    @Override
    void deleteItem(AlarmCardAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        adapter.deleteItem((AlarmCardAdapter.ViewHolder) viewHolder, position);
    }
}
