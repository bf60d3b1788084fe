package se.evnotor.jp.alarmclock.helpers.callbacks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Common base of the swipe-to-delete callbacks: a left or right swipe hands the row to the
 * adapter's own delete method (which shows the undo snackbar). While swiping, a red background
 * with a delete icon is drawn behind the row.
 *
 * @param <A> the adapter type whose delete method is called
 */
abstract class SwipeToDeleteCallback<A extends RecyclerView.Adapter<?>> extends ItemTouchHelper.SimpleCallback {

    private final A mAdapter;
    private final ColorDrawable mBackground = new ColorDrawable(Color.RED);
    private Drawable mIcon;

    SwipeToDeleteCallback(A adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
    }

    /**
     * Deletes the row through the adapter's existing delete method.
     */
    abstract void deleteItem(A adapter, RecyclerView.ViewHolder viewHolder, int position);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The screens attach a new helper each time they rebuild their list, and the oldest
        // helper takes the swipe, so the adapter the row is bound to is used when it is one of ours.
        A adapter = mAdapter;
        RecyclerView.Adapter<?> boundAdapter = viewHolder.getBindingAdapter();
        if (mAdapter.getClass().isInstance(boundAdapter)) {
            adapter = (A) boundAdapter;
        }
        int countBefore = adapter.getItemCount();
        deleteItem(adapter, viewHolder, position);
        // A failed delete leaves the list unchanged: redraw the row so it slides back.
        if (adapter.getItemCount() == countBefore) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        if (dX == 0) {
            return;
        }
        int left = dX > 0 ? itemView.getLeft() : itemView.getRight() + (int) dX;
        int right = dX > 0 ? itemView.getLeft() + (int) dX : itemView.getRight();
        mBackground.setBounds(left, itemView.getTop(), right, itemView.getBottom());
        mBackground.draw(c);

        if (mIcon == null) {
            mIcon = ContextCompat.getDrawable(recyclerView.getContext(), android.R.drawable.ic_menu_delete);
        }
        if (mIcon != null) {
            int size = mIcon.getIntrinsicHeight();
            int margin = Math.max(0, (itemView.getHeight() - size) / 2);
            int iconLeft = dX > 0 ? itemView.getLeft() + margin : itemView.getRight() - margin - size;
            int iconTop = itemView.getTop() + (itemView.getHeight() - size) / 2;
            mIcon.setBounds(iconLeft, iconTop, iconLeft + size, iconTop + size);
            // Only inside the red area, so the icon does not show through a transparent row.
            c.save();
            c.clipRect(left, itemView.getTop(), right, itemView.getBottom());
            mIcon.draw(c);
            c.restore();
        }
    }
}
