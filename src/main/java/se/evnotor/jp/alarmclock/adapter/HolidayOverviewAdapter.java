package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.evnotor.jp.alarmclock.R;

/**
 * To display holidays on recyclerview
 */
public class HolidayOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /** List of each title to display */
    private List<String> mTitlesList;
    /** List of each subtitle to display */
    private List<String> mSubTitlesList;
    /** List of booleans to decide whether or not to display the custom checkbox */
    private List<Boolean> mShowCheckboxList;
    /** List of booleans to decide whether the checkbox is checked or not */
    private List<Boolean> mSetCheckboxList;

    /** Inflater to get the view to display on the screen */
    private LayoutInflater mInflater;

    /** Clicklistener when pressing one of the rows */
    private OnRowClickListener mOnRowClickListener;
    /** Clicklistener when holding one of the rows */
    private ItemContextMenuListener mItemContextMenuListener;

    /** Context */
    Context mContext;

    /**
     * Default constructor
     * @param context Context
     */
    public HolidayOverviewAdapter(Context context){
        this.mContext=context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Set data to show on the screen
     * @param titles Array of title strings
     * @param subtitles Array of subtitle strings
     * @param showCheckboxArray Array to decide whether the checkbox should be shown
     * @param setCheckboxArray Array to decide if the checkbox should be enabled or not
     */
    public void setData(List<String> titles, List<String> subtitles, List<Boolean> showCheckboxArray,
                        List<Boolean> setCheckboxArray){
        // The lists are stored as given, not copied, and no change is announced here, so the
        // caller must notify the adapter afterwards. All four lists must be at least as long as
        // titles, because the count comes from titles and binding reads every list at the same
        // position.
        mTitlesList = titles;
        mSubTitlesList = subtitles;
        mShowCheckboxList = showCheckboxArray;
        mSetCheckboxList = setCheckboxArray;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.holidays_overview_item, parent, false);
        return new OverviewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OverviewHolder mHolder = (OverviewHolder) holder;

        mHolder.titleView.setText(mTitlesList.get(position));
        // An empty subtitle sets the view to GONE so the row collapses to the title alone. A null
        // subtitle entry throws here.
        if(!mSubTitlesList.get(position).equals("")){
            mHolder.subTitleView.setText(mSubTitlesList.get(position));
            mHolder.subTitleView.setVisibility(View.VISIBLE);
        }else{
            mHolder.subTitleView.setVisibility(View.GONE);
        }
        // These are Boolean entries that get unboxed, so a null entry throws. Visibility and
        // checked state are written in every branch because recycled holders still carry the
        // previous row's state.
        if (mShowCheckboxList.get(position)) {
            mHolder.checkBox.setVisibility(View.VISIBLE);
            if (mSetCheckboxList.get(position)) {
                mHolder.checkBox.setChecked(true);
            }else {
                mHolder.checkBox.setChecked(false);
            }
        }else {
            mHolder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // setData must run before the list asks for the count, since mTitlesList stays null until
        // then.
        return mTitlesList.size();
    }

    class OverviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener{

        /** The Title */
        TextView titleView;
        /** The subtitle */
        TextView subTitleView;
        /** The checkbox */
        CheckBox checkBox;

        OverviewHolder(View itemView){
            super(itemView);

            titleView = itemView.findViewById(R.id.holiday_overview_title);
            subTitleView = itemView.findViewById(R.id.holiday_overview_subtitle);
            checkBox = itemView.findViewById(R.id.holiday_overview_checkbox);

            itemView.setOnClickListener(this);
            // The checkbox reports through the same onClick as the row. The listener can tell the
            // two apart only by the view passed to it.
            checkBox.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row listener must be set before the first tap. getAdapterPosition() can be
            // NO_POSITION (-1) while a layout is pending, and that value is passed on unchanged.
            mOnRowClickListener.onRowClick(v, getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A context menu listener must be set before the first long press. The position may
            // also be NO_POSITION here.
            mItemContextMenuListener.onContextMenu(menu, v, getAdapterPosition());
        }
    }

    /**
     * Set the listener for row-click
     * @param onRowClickListener The clicklistener
     */
    public void setOnRowClickListener(OnRowClickListener onRowClickListener){
        this.mOnRowClickListener = onRowClickListener;
    }

    /**
     * Set the listener for row-hold
     * @param onContextMenuListener The clicklistener
     */
    public void setOnContextMenuListener(ItemContextMenuListener onContextMenuListener){
        this.mItemContextMenuListener = onContextMenuListener;
    }

    /**
     * Interface used for clicklistener to implement methods
     */
    public interface OnRowClickListener{
        /**
         * Called when clicking one of the rows
         * @param v The view
         * @param position Position in array
         */
        void onRowClick(View v, int position);
    }

    /**
     * Interface used to implement methods when holding one of the rows
     */
    public interface ItemContextMenuListener{
        /**
         * Called when holding one of the rows
         * @param menu Context menu
         * @param v The view
         * @param position Position in array
         */
        void onContextMenu(ContextMenu menu, View v, int position);
    }
}
