package se.evnotor.jp.alarmclock.helpers.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import se.evnotor.jp.alarmclock.adapter.LogEventAdapter;

/**
 * Swipe a log entry left or right to delete it, with undo.
 */
public class SwipeToDeleteLogCallback extends SwipeToDeleteCallback<LogEventAdapter> {

    public SwipeToDeleteLogCallback(LogEventAdapter adapter) {
        super(adapter);
    }

    @Override
    void deleteItem(LogEventAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        adapter.deleteItem((LogEventAdapter.ItemHolder) viewHolder, position);
    }
}
