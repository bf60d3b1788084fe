package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.database.LogDatabase;

/**
 * Adapter for the RecyclerView that displays all log events
 * Having most methods needed that takes care of displaying and colouring all logs
 * correctly depending on the log-level
 */
public class LogEventAdapter extends RecyclerView.Adapter<LogEventAdapter.ItemHolder>{

    /** Tag for debugging */
    private static final String TAG = LogEventAdapter.class.getName();

    /** Context */
    private Context mContext;

    /** Listener for click-row click */
    private OnRowClickListener mOnRowClickListener;

    /** List of logs */
    private ArrayList<LogListItem> mLogList;

    /**
     * Default constructor
     * @param context Context
     * @param logList Array of logs
     */
    public LogEventAdapter(Context context, ArrayList<LogListItem> logList){
        // The list is kept by reference. deleteItem and undoDelete change it in place, so the
        // caller's list and getItems() see those changes.
        this.mContext = context;
        this.mLogList = logList;
    }

    /**
     * Set data to show on current adapter
     * @param logList Array of logs
     */
    public void setData(ArrayList<LogListItem> logList){
        // The new list replaces the old one without a notify call, so the caller must refresh the
        // adapter.
        this.mLogList = logList;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.log_event_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        //Get current log at current position
        LogListItem currentItem = mLogList.get(position);

        Log.d(TAG, "Add object. Title: " + currentItem.getTitle());

        //Set time to just weekday and time
        String time = DateFormat.formatTime("E HH:mm:ss", currentItem.getDate());
        // The pattern gives an abbreviated weekday, for example "tis 14:05:09", and only its first
        // character is uppercased to give "Tis 14:05:09". An empty formatted string would throw at
        // charAt(0).
        StringBuilder capitalizedTime = new StringBuilder(time);
        capitalizedTime.replace(0, 1, String.valueOf(time.charAt(0)).toUpperCase());

        //A recycled row may have shown an error or warning, so start from the layout's colours
        holder.titleView.setTextColor(holder.titleColors);
        holder.descriptionView.setTextColor(holder.secondaryColors);
        holder.dateView.setTextColor(holder.secondaryColors);

        //If the log is an error-log, colour everything in red
        if(currentItem.mLevel == LogDatabase.LOG_LEVEL_ERROR){
            holder.titleView.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
            holder.descriptionView.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
            holder.dateView.setTextColor(mContext.getResources().getColor(R.color.error_text_color));

            //Also change the marker to red
            holder.markerLayout.setBackground(mContext.getDrawable(R.drawable.log_event_item_marker_red));
        }else if(currentItem.mLevel == LogDatabase.LOG_LEVEL_WARNING){
            //If warning, change marker to yellow
            holder.markerLayout.setBackground(mContext.getDrawable(R.drawable.log_event_item_marker_yellow));
        }else{
            holder.markerLayout.setBackground(holder.markerBackground);
        }

        holder.titleView.setText(currentItem.getTitle());
        holder.descriptionView.setText(currentItem.getDescription());
        holder.dateView.setText(capitalizedTime.toString());
    }

    @Override
    public int getItemCount() {
        // mLogList must not be null, because the count is read straight from it.
        return mLogList.size();
    }

    /** The item deleted from list for undo */
    private LogListItem mLogListItemDeleted;
    /** The position of item that was swiped away */
    private int mLastDeletedPosition;

    /**
     * Delete item from database and removes from adapter list
     * @param holder The viewholder
     * @param position Position in adapter
     */
    public void deleteItem(ItemHolder holder, int position){
        //Get current item
        LogListItem item = mLogList.get(position);

        //Delete from database
        if(!LogDatabase.deleteLog(item.getId())){
            //If could not delete -> return
            //Just dont remove item from array
            return;
        }

        //Save the item deleted and remove from list
        mLogListItemDeleted = item;
        // Only the latest deletion is remembered, so a second delete before undo replaces the
        // first. The database row is removed before the list entry. If deleteLog fails, the list,
        // the stored item and the snackbar all stay untouched.
        mLastDeletedPosition = position;
        mLogList.remove(position);

        //Alert adapter of removed item
        notifyItemRemoved(position);
        //Show snackbar for undo
        showUndoSnackbar(holder);
    }

    /**
     * Show Snackbar message with undo click
     * @param holder The ViewHolder
     */
    public void showUndoSnackbar(RecyclerView.ViewHolder holder){
        Snackbar snackbar = Snackbar.make(holder.itemView, "Test", Snackbar.LENGTH_LONG);
        // Undo puts the item back at the saved index. That is only its old place if the list has
        // not changed since the delete, and the index must not exceed the current size. Undo also
        // needs an earlier successful delete, or the stored item is null.
        snackbar.setAction(R.string.undo_capital, v -> {
            //When pressing undo, undelete item from adapter
            undoDelete();
        });
        snackbar.show();
    }

    /**
     * Undo the deletion of a log event
     * Will be added back to list of log events from last position where they was swiped
     */
    public void undoDelete(){
        //Add back to database
        LogDatabase.addLog(mLogListItemDeleted);
        //Add to list of adapter
        mLogList.add(mLastDeletedPosition, mLogListItemDeleted);
        //Notify adapter of inserted position
        notifyItemInserted(mLastDeletedPosition);
    }

    /**
     * Get the list of items
     * @return List of LogListItem
     */
    public List<LogListItem> getItems(){
        // This returns the live list, not a copy.
        return mLogList;
    }

    /**
     * Holder for each log row, taking care of the on click listener
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /** The title of the event */
        private TextView titleView;
        /** The date of the event */
        private TextView dateView;
        /** The description of the event */
        private TextView descriptionView;
        /** The marker View, to display marker for log level */
        private LinearLayout markerLayout;
        /** The layout's own text colours (rows that are not errors) and marker (ordinary rows) */
        private ColorStateList titleColors, secondaryColors;
        private Drawable markerBackground;


        ItemHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);

            //Setup views
            markerLayout = itemView.findViewById(R.id.log_event_marker_layout);
            titleView = itemView.findViewById(R.id.log_event_title);
            dateView= itemView.findViewById(R.id.log_event_date);
            descriptionView = itemView.findViewById(R.id.log_event_description);
            titleColors = titleView.getTextColors();
            secondaryColors = descriptionView.getTextColors();
            markerBackground = markerLayout.getBackground();
        }

        @Override
        public void onClick(View view) {
            // A row listener must be set before the first tap, and the position can be
            // NO_POSITION.
            mOnRowClickListener.onRowClick(view, getAdapterPosition());
        }
    }

    /**
     * Set listener to this class
     * @param onRowClickListener ^
     */
    public void setOnRowClickListener(OnRowClickListener onRowClickListener){
        this.mOnRowClickListener = onRowClickListener;
    }

    /**
     * Interface used to implement functions when clicking a row
     */
    public interface OnRowClickListener{
        /**
         * Called when a row is clicked
         * @param v Clicked view
         * @param position Position of row in adapter
         */
        void onRowClick(View v, int position);
    }
}
