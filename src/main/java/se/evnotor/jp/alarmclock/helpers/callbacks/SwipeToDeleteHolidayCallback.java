package se.evnotor.jp.alarmclock.helpers.callbacks;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.evnotor.jp.alarmclock.adapter.HolidayAdapter;

/**
 * Swipe a holiday date left or right to delete it, with undo. Region rows cannot be swiped: on
 * the dates screen the only one is the empty-list placeholder, which is not a stored holiday.
 */
public class SwipeToDeleteHolidayCallback extends SwipeToDeleteCallback<HolidayAdapter> {

    public SwipeToDeleteHolidayCallback(HolidayAdapter adapter) {
        super(adapter);
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == HolidayAdapter.TYPE_REGION) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    void deleteItem(HolidayAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        adapter.deleteItem(viewHolder, position);
    }
}
