package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;

/**
 * For the sizesnooze-selection radiobuttons
 */
public class RadiobuttonAdapter extends RecyclerView.Adapter<RadiobuttonAdapter.ViewHolder> {
    Context mContext;
    /** The listener to the radiobuttons */
    private OnSelectedItemListener mOnSelectedItemListener;
    /** The last created viewholder */
    private ViewHolder viewHolder;

    /** The list of times that should show on radiobuttons */
    private ArrayList<String> minutesList;

    /** The position that was selected before the current position */
    private int mLastSelectedPosition = 0;
    /** Current selected position */
    private int mSelectedPosition = -1;

    /**
     * Default constructor
     * @param context Context
     * @param arrayList The array of times to show
     * @param selectedPosition Currently selected position
     */
    public RadiobuttonAdapter(Context context, ArrayList<String> arrayList, int selectedPosition){
        this.mContext = context;
        this.minutesList = arrayList;
        // The incoming position is 1-based and is stored 0-based. For example, 3 checks row index
        // 2, and 0 becomes -1, which checks no row.
        this.mSelectedPosition = selectedPosition - 1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snooze_length_row, parent, false);
        // Only the most recently created holder is kept, not one per row.
        viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //Show the current time
        holder.textView.setText(minutesList.get(position));
        //Check radiobutton depending on if position matches selected position
        holder.radioButton.setChecked(position == mSelectedPosition);
        //Tag the current position for textview and radiobutton
        holder.textView.setTag(position);
        // Both the radio button and the row carry the position tag, because onItemCheckChanged
        // reads the selection from whichever view was tapped.
        holder.radioButton.setTag(position);
        holder.itemView.setTag(position);

        //Set on click on radiobutton to save and update UI
        holder.radioButton.setOnClickListener(v -> {
            // The listener must be set, and it is told of the choice before mSelectedPosition
            // changes. The position is the one captured at bind time.
            mOnSelectedItemListener.onSelectedItem(v, position);
            onItemCheckChanged(holder, v);
        });
        //Same as for radiobutton
        holder.itemView.setOnClickListener(v -> {
            mOnSelectedItemListener.onSelectedItem(v, position);
            onItemCheckChanged(holder, v);
        });
    }

    /**
     * Notifies the method to show that one item is not checked and update current checked item
     * @param holder The ViewHolder
     * @param v The clicked view
     */
    private void onItemCheckChanged(ViewHolder holder, View v){
        // A full rebind refreshes every radio button, so the previously checked row clears and
        // only one row stays checked.
        mLastSelectedPosition = mSelectedPosition;
        //Change mSelectedPosition to current position
        mSelectedPosition = (int) v.getTag();
        //Notify adapter to change display
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // minutesList must not be null when the count is read.
        return minutesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView textView;
        private RadioButton radioButton;

        ViewHolder(View itemView){
            super(itemView);
            textView = itemView.findViewById(R.id.snooze_length_txt);
            radioButton = itemView.findViewById(R.id.snooze_length_radio);
        }
    }

    /**
     * Adds listener to this class
     * @param onSelectedItemListener The listener to add
     */
    public void setOnSelectedItemListener(OnSelectedItemListener onSelectedItemListener){
        this.mOnSelectedItemListener = onSelectedItemListener;
    }

    public interface OnSelectedItemListener{
        /**
         * Called when a radiobutton is selected
         * @param v The view
         * @param position Position of view
         */
        void onSelectedItem(View v, int position);
    }
}
