/*
 * Backs a RecyclerView whose rows can each use one of six layouts: one to four text lines, a
 * checkbox with a title, or a seekbar with an icon. The caller hands over two parallel lists
 * through setData: the row items and their view type codes. getItemCount reads the first list and
 * getItemViewType the second. onCreateViewHolder inflates the layout for a code and wraps it in
 * the matching holder, and onBindViewHolder reads the same code again to cast the holder and pick
 * the binding method for that type.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.evnotor.jp.alarmclock.R;

public class AddAlarmSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes stored in the types list passed to setData. Each code picks both the layout
     * in onCreateViewHolder and the binding method in onBindViewHolder, and code 0 also serves as
     * the fallback layout for an unknown code.
     */
    public static final int ADAPTER_ONE_ROW_TYPE = 0;
    public static final int ADAPTER_TWO_ROW_TYPE = 1;
    public static final int ADAPTER_THREE_ROW_TYPE = 2;
    public static final int ADAPTER_FOUR_ROW_TYPE = 3;
    public static final int ADAPTER_CHECKBOX_TYPE = 4;
    public static final int ADAPTER_SEEKBAR_TYPE = 5;

    /**
     * Row items and their type codes, matched by position. getItemCount counts only mData, so
     * mTypes needs at least as many entries or getItemViewType throws IndexOutOfBoundsException.
     * Both stay null until setData runs, so the adapter must not be asked for its count before
     * then.
     */
    List<Object> mData;
    List<Integer> mTypes;
    LayoutInflater mInflater;
    Context mContext;

    public AddAlarmSettingsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the given list references as they are and sends no change notification, so the
     * RecyclerView redraws only after the caller notifies it.
     */
    public void setData(List<Object> data, List<Integer> types) {
        mData = data;
        mTypes = types;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case ADAPTER_ONE_ROW_TYPE:
                holder = new OneRowHolder(mInflater.inflate(R.layout.default_list_item_1_row, parent, false));
                break;
            case ADAPTER_TWO_ROW_TYPE:
                holder = new TwoRowHolder(mInflater.inflate(R.layout.default_list_item_2_row, parent, false));
                break;
            case ADAPTER_THREE_ROW_TYPE:
                holder = new ThreeRowHolder(mInflater.inflate(R.layout.default_list_item_3_row, parent, false));
                break;
            case ADAPTER_FOUR_ROW_TYPE:
                holder = new FourRowHolder(mInflater.inflate(R.layout.default_list_item_4_row, parent, false));
                break;
            case ADAPTER_CHECKBOX_TYPE:
                holder = new CheckboxHolder(mInflater.inflate(R.layout.default_list_item_checkbox, parent, false));
                break;
            case ADAPTER_SEEKBAR_TYPE:
                holder = new SeekbarHolder(mInflater.inflate(R.layout.default_list_item_seekbar, parent, false));
                break;
            // Any code outside 0 to 5 gets the one-row holder. For example, code 9 inflates
            // default_list_item_1_row, but onBindViewHolder then finds no case for 9 and leaves
            // the row unbound.
            default:
                holder = new OneRowHolder(mInflater.inflate(R.layout.default_list_item_1_row, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The code is read again from mTypes so each cast matches the holder onCreateViewHolder
        // built for it. If an entry changes without a notify, a reused holder of another class
        // makes the cast throw ClassCastException.
        int type = getItemViewType(position);

        switch (type) {
            case ADAPTER_ONE_ROW_TYPE:
                oneRowLayout((OneRowHolder) holder, position);
                break;
            case ADAPTER_TWO_ROW_TYPE:
                twoRowLayout((TwoRowHolder) holder, position);
                break;
            case ADAPTER_THREE_ROW_TYPE:
                threeRowLayout((ThreeRowHolder) holder, position);
                break;
            case ADAPTER_FOUR_ROW_TYPE:
                fourRowLayout((FourRowHolder) holder, position);
                break;
            case ADAPTER_CHECKBOX_TYPE:
                checkboxRowLayout((CheckboxHolder) holder, position);
                break;
            case ADAPTER_SEEKBAR_TYPE:
                seekbarRowLayout((SeekbarHolder) holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Looks up the code at the same index as the item: with types [0, 4, 5], position 1 gives
        // 4 and so a checkbox row.
        return mTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void oneRowLayout(OneRowHolder holder, int position) {
    }

    private void twoRowLayout(TwoRowHolder holder, int position) {

    }

    private void threeRowLayout(ThreeRowHolder holder, int position) {

    }

    private void fourRowLayout(FourRowHolder holder, int position) {

    }

    private void checkboxRowLayout(CheckboxHolder holder, int position) {

    }

    private void seekbarRowLayout(SeekbarHolder holder, int position) {

    }

    /**
     * The text-row holders find their lines by the shared ids custom_text_1 to custom_text_4, so
     * each of those layouts must use these ids. A missing id leaves the field null.
     */
    class OneRowHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        OneRowHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.custom_text_1);
        }
    }

    class TwoRowHolder extends RecyclerView.ViewHolder {

        TextView titleView, secondRowTextView;

        TwoRowHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.custom_text_1);
            secondRowTextView = itemView.findViewById(R.id.custom_text_2);
        }
    }

    class ThreeRowHolder extends RecyclerView.ViewHolder {

        TextView titleView, secondRowTextView, thirdRowTextView;

        ThreeRowHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.custom_text_1);
            secondRowTextView = itemView.findViewById(R.id.custom_text_2);
            thirdRowTextView = itemView.findViewById(R.id.custom_text_3);
        }
    }

    class FourRowHolder extends RecyclerView.ViewHolder {

        TextView titleView, secondRowTextView, thirdRowTextView, fourthRowTextView;

        FourRowHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.custom_text_1);
            secondRowTextView = itemView.findViewById(R.id.custom_text_2);
            thirdRowTextView = itemView.findViewById(R.id.custom_text_3);
            fourthRowTextView = itemView.findViewById(R.id.custom_text_4);
        }
    }

    /**
     * Holds the title and checkbox from the checkbox layout, found once when the holder is built
     * and reused on every rebind.
     */
    class CheckboxHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        CheckBox checkBoxView;

        CheckboxHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.default_checkbox_item_title);
            checkBoxView = itemView.findViewById(R.id.default_item_checkbox);
        }
    }

    /**
     * Holds the icon and seekbar, looked up by their own ids rather than the shared text ids.
     */
    class SeekbarHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        SeekBar seekBar;

        SeekbarHolder(View viewItem) {
            super(viewItem);

            iconView = viewItem.findViewById(R.id.default_seekbar_item_icon);
            seekBar = viewItem.findViewById(R.id.default_item_seekbar);
        }

    }
}
