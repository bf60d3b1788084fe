/*
 * Shows the alarm tones in a RecyclerView as radio-button rows, plus one special row that opens an
 * "add tone" action. Each row's type is worked out from its item: an ID of -1 with a null URI
 * gives the add-tone layout, and anything else gives a tone row. setData must be called before the
 * list is laid out, because the item count and the view types both read that list. Tapping a
 * tone's text or its radio button first calls the row click listener. It then marks that position
 * as selected and redraws every row, so only the tapped radio stays checked.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;

public class AlarmSoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AlarmSoundListItem> mTonesList;
    private Context mContext;
    /**
     * View type codes. onCreateViewHolder only tests for TYPE_ADD_TONE, so any other code is
     * inflated as a tone row.
     */
    private static int TYPE_TONE =1;
    private static int TYPE_ADD_TONE =2;
    private OnRowClickListener mOnRowClickListener;
    private OnAddToneClickListener mOnAddToneClickListener;
    private CustomItemClickListener listener;
    /**
     * Adapter positions start at 0, so -1 means that no row is checked.
     */
    private int selectedPosition = -1;
    /**
     * Stored by setData and set to null once the user taps a tone row.
     */
    private Uri selectedUri;

    public AlarmSoundAdapter(Context context) {
        mContext = context;

    }

    /**
     * Replaces the list by reference and does not notify the RecyclerView, so the caller must
     * refresh the view itself after changing the data.
     */
    public void setData(ArrayList<AlarmSoundListItem> toneslist, @Nullable Uri selectedUri) {
        mTonesList = toneslist;
        this.selectedUri = selectedUri;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_ADD_TONE) {
            v = LayoutInflater.from(mContext).inflate(R.layout.alarm_sound_row_add_tone, parent, false);
            return new AddToneHolder(v);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.alarm_sound_row, parent, false);
            return new TonesHolder(v);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_TONE) {
            TonesHolder tonesHolder = (TonesHolder) holder;

            // Both branches set the state because holders are recycled. Otherwise a reused row
            // could keep the check mark from the row it showed before.
            if (position == selectedPosition){
                tonesHolder.radioButton.setChecked(true);
            } else tonesHolder.radioButton.setChecked(false);

            // An empty title skips setText, so the view keeps whatever text it already had.
            if (!mTonesList.get(position).getTitle().equals("")){
                tonesHolder.textView.setText(mTonesList.get(position).getTitle());
            }
            // The position is stored as a tag on the text, the radio and the row view, so code
            // holding only the view can read the position back.
            tonesHolder.textView.setTag(position);
            tonesHolder.radioButton.setTag(position);
            tonesHolder.itemView.setTag(position);
        } else {
            AddToneHolder addToneHolder = (AddToneHolder) holder;
            addToneHolder.textView.setText(R.string.sounds_add_tone);
        }
    }

    @Override
    public int getItemViewType(int position) {
        //2 viewtypes, one for normal tones and one for the "add tone" row.
        //The "add tone" row has ID -1 and no uri, so define it depending on that
        AlarmSoundListItem item = mTonesList.get(position);
        if (item.getID() == -1L && item.getUri() == null) {
            return TYPE_ADD_TONE;
        } else {
            return TYPE_TONE;
        }
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    /**
     * Records the new choice, clears the preselected URI and redraws all rows. onBindViewHolder
     * then unchecks the previously selected row and checks this one.
     */
    private void onItemCheckChanged(View view, int position){
        selectedPosition = position;
        selectedUri = null;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mTonesList.size();
    }

    public void setOnRowClickListener(OnRowClickListener listener){
        mOnRowClickListener = listener;
    }

    public void setOnAddToneClickListener(OnAddToneClickListener listener){
        mOnAddToneClickListener = listener;
    }

    public interface OnRowClickListener{
        void onRowClick(View view, int pos);
    }

    public interface OnAddToneClickListener{
        void onAddToneClick(View view, int pos);
    }

    public class TonesHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {
        private TextView textView;
        private RadioButton radioButton;

        TonesHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.alarm_sound_text);
            radioButton = itemView.findViewById(R.id.alarm_sound_radio);
            textView.setOnClickListener(this);
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The outside listener is told before the selection changes. When it runs,
            // selectedPosition still holds the old choice.
            mOnRowClickListener.onRowClick(v, getAdapterPosition());
            onItemCheckChanged(v, getAdapterPosition());
        }
    }

    public class AddToneHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener{
        private TextView textView;

        AddToneHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row is clickable, unlike tone rows, where only the text and the radio
            // listen for taps.
            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.add_tones_text);
        }

        @Override
        public void onClick(View v) {
           mOnAddToneClickListener.onAddToneClick(v,getAdapterPosition());
        }
    }
}
