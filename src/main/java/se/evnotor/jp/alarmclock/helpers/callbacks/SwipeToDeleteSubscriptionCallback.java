/*
 * Plugs the subscription adapter into the shared swipe handler, which picks the adapter the row is
 * bound to and slides the row back if the delete leaves the item count unchanged.
 */
package se.evnotor.jp.alarmclock.helpers.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import se.evnotor.jp.alarmclock.adapter.SubscriptionListItemAdapter;

/**
 * Swipe an alarm-over-MQTT subscription left or right to delete it, with undo.
 */
public class SwipeToDeleteSubscriptionCallback extends SwipeToDeleteCallback<SubscriptionListItemAdapter> {

    public SwipeToDeleteSubscriptionCallback(SubscriptionListItemAdapter adapter) {
        super(adapter);
    }

    @Override
    void deleteItem(SubscriptionListItemAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        // A row whose holder is not this adapter's ViewHolder would throw ClassCastException here.
        adapter.deleteItem((SubscriptionListItemAdapter.ViewHolder) viewHolder, position);
    }
}
