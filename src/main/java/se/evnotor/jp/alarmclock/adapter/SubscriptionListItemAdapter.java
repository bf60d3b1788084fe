package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;

import timber.log.Timber;

/**
 * Adapter for list of topics (or more specific, item of each topic)
 * Taking care of delete and click of subscriptions
 */
public class SubscriptionListItemAdapter extends RecyclerView.Adapter<SubscriptionListItemAdapter.ViewHolder> {
    /** The subscription list */
    private List<SubscriptionModel> mData;
    /** The inflater to create views */
    private LayoutInflater mInflater;
    /** Context */
    private Context mContext;

    /** The click listener to attach to implemented class */
    private ItemClickListener mClickListener;

    /** The subscription that was deleted */
    private SubscriptionModel mSubscriptionDeleted;
    /** The position where subscription was deleted */
    private int mLastDeletedPosition;

    /**
     * Default constructor
     * @param context Context
     * @param data List of subscriptions
     */
    public SubscriptionListItemAdapter(Context context, List<SubscriptionModel> data){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, and add, delete and undo change the caller's list
        // directly.
        this.mData = data;
    }

    /**
     * Add a subscription to the list without notifying the adapter
     * @param model Subscription to add
     * @return Position of the added subscription
     */
    public int addItem(SubscriptionModel model){
        // Nothing is notified here. The caller must call notifyItemInserted with the returned
        // index. For example, adding to a list of 3 returns 3.
        mData.add(model);
        return getItemCount() - 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.subscribe_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubscriptionModel currentModel = mData.get(position);
        Timber.d("Time in adapter: %s", currentModel.getLastMsgMillis());
        // A value of 0 means no message time, which is shown as "N/A" instead of a formatted date.
        String time = currentModel.getLastMsgMillis() == 0 ? "N/A" : DateFormat.longToDateTime(currentModel.getLastMsgMillis());
        holder.titleView.setText(currentModel.getTitle());
        holder.topicView.setText(mContext.getString(R.string.subscribe_item_topic, currentModel.getTopic()));
        holder.dateView.setText(mContext.getString(R.string.subscribe_item_date, time));
        // The date text is filled in but the view is always hidden.
        holder.dateView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Delete a subscription and remove from adapter list
     * Delete will be stored and displayed with an undo snackbar
     * @param holder View holder
     * @param position Position of subscription to remove
     */
    public void deleteItem(ViewHolder holder, int position){
        SubscriptionModel model = mData.get(position);
        // If deleteSelf() reports failure, the list, the stored deletion and the snackbar are all
        // left unchanged.
        if(!model.deleteSelf()){
            return;
        }
        // Only the latest deletion is kept for undo, and a newer delete overwrites it.
        mSubscriptionDeleted = model;
        mLastDeletedPosition = position;
        mData.remove(position);

        notifyItemRemoved(position);
        showUndoSnackbar(holder);
    }

    /**
     * Show an undobar when deleting a subscription
     * @param holder View holder
     */
    public void showUndoSnackbar(RecyclerView.ViewHolder holder){
        Snackbar snackbar = Snackbar.make(holder.itemView, "Subscription deleted", Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo_capital, v -> {
            //When pressing undo, undelete item from adapter
            undoDelete();
        });
        snackbar.show();
    }

    /**
     * Undo a delete of a subscription
     * The subscription will be saved again and added back to the list
     */
    public void undoDelete(){
        // The subscription is saved again before it goes back into the list. The saved index must
        // not exceed the current size, and undo needs an earlier successful delete.
        mSubscriptionDeleted.save();
        mData.add(mLastDeletedPosition, mSubscriptionDeleted);
        notifyItemInserted(mLastDeletedPosition);
    }

    /**
     * Get list of all subscriptionModels
     * @return List of subscriptions
     */
    public List<SubscriptionModel> getItems(){
        // This returns the live list, not a copy.
        return mData;
    }

    /**
     * Class for viewholder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /** Views to setup */
        TextView titleView, topicView, dateView;

        ViewHolder(View itemView){
            super(itemView);
            titleView = itemView.findViewById(R.id.subscribe_item_title);
            topicView = itemView.findViewById(R.id.subscribe_item_topic);
            dateView = itemView.findViewById(R.id.subscribe_item_last_time);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click listener must be set before the first tap, and the position can be
            // NO_POSITION.
            mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Set listener to current class
     * @param itemClickListener Listener to add
     */
    public void setClickListener(ItemClickListener itemClickListener){
        this.mClickListener = itemClickListener;
    }

    /**
     * Interface used to implement functions for item
     */
    public interface ItemClickListener{
        /**
         * Called when a row is clicked
         * @param view Clicked view
         * @param position Position of row
         */
        void onItemClick(View view, int position);
    }

}
