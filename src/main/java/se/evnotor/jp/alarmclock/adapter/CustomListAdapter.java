/*
 * Shows rows of one to five text lines, and the length of each row's String array picks its
 * layout. addData stores the array and records its length as the row's view type. getItemViewType
 * returns that length, onCreateViewHolder inflates the matching layout, and the bind helpers fill
 * the texts by index. Every bound row hides its divider if it is the last row, and it sends taps
 * to the row listener with the position at the time of the tap. For example,
 * {"Mon","07:00","Work"} becomes a three-line row of type 3.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.evnotor.jp.alarmclock.R;

public class CustomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Each constant equals its number of text lines, so an array's length can be used directly as
	 * its view type.
	 */
	public static final int ADAPTER_ONE_ROW = 1, ADAPTER_TWO_ROW = 2, ADAPTER_THREE_ROW = 3, ADAPTER_FOUR_ROW = 4, ADAPTER_FIVE_ROW = 5;

	/**
	 * mData and mTypes are parallel lists: index i in each describes row i.
	 */
	private List<String[]> mData = new ArrayList<>();
	private List<Integer> mTypes = new ArrayList<>();
	private LayoutInflater mInflater;
	private OnRowClickListener mOnRowClickListener;
	private Context mContext;


	/**
	 * Starts with both lists empty, and rows are added later through addData.
	 */
	public CustomListAdapter(Context context) {
		// Data must be added later
		mInflater = LayoutInflater.from(context);
	}

	public CustomListAdapter(Context context, String[] data, Integer[] types) {
		mData.add(data);
		mTypes = new ArrayList<>(Arrays.asList(types));
		mInflater = LayoutInflater.from(context);
	}

	public void addData(String[] data) {
		//Data closely related to the viewtype, which defines how many strings included in it.
		mData.add(data);
		// The type is the number of strings, so two strings give ADAPTER_TWO_ROW. An array of
		// length 0 or longer than 5 gives a type that none of the case labels below match.
		List<String> typeList = new ArrayList<>(Arrays.asList(data));
		mTypes.add(typeList.size());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		switch (viewType) {
			// default sits just above case ADAPTER_ONE_ROW and falls through to it, so unknown
			// types still get the one-line layout.
			default:
			case ADAPTER_ONE_ROW:
				view = mInflater.inflate(R.layout.default_list_item_1_row, parent, false);
				return new OneRowHolder(view);
			case ADAPTER_TWO_ROW:
				view = mInflater.inflate(R.layout.default_list_item_2_row, parent, false);
				return new TwoRowHolder(view);
			case ADAPTER_THREE_ROW:
				view = mInflater.inflate(R.layout.default_list_item_3_row, parent, false);
				return new ThreeRowHolder(view);
			case ADAPTER_FOUR_ROW:
				view = mInflater.inflate(R.layout.default_list_item_4_row, parent, false);
				return new FourRowHolder(view);
			case ADAPTER_FIVE_ROW:
				view = mInflater.inflate(R.layout.default_list_item_5_row, parent, false);
				return new FiveRowHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// There is no default branch here, so a row whose type is outside 1–5 is inflated but
		// never bound.
		switch (getItemViewType(position)) {
			case ADAPTER_ONE_ROW:
				oneRowLayout((OneRowHolder) holder, position);
				break;
			case ADAPTER_TWO_ROW:
				twoRowLayout((TwoRowHolder) holder, position);
				break;
			case ADAPTER_THREE_ROW:
				threeRowLayout((ThreeRowHolder) holder, position);
				break;
			case ADAPTER_FOUR_ROW:
				fourRowLayout((FourRowHolder) holder, position);
				break;
			case ADAPTER_FIVE_ROW:
				fiveRowLayout((FiveRowHolder) holder, position);
				break;
		}
	}

	/**
	 * Each bind helper reads indices 0 up to its line count minus one. The array length recorded
	 * in addData keeps those indices in range.
	 */
	private void oneRowLayout(OneRowHolder holder, int position) {
		holder.textOne.setText(mData.get(position)[0]);
		// The listener is set again on each bind, replacing the one from the row this recycled
		// view showed before. It reads getAdapterPosition at tap time, so the reported position
		// follows later moves.
		holder.itemView.setOnClickListener(v -> mOnRowClickListener.onRowClick(v, holder.getAdapterPosition()));
		// The divider is hidden only on the last row. With 3 rows, position 2 gives 2 + 1 == 3, so
		// that divider is GONE.
		holder.dividerView.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	private void twoRowLayout(TwoRowHolder holder, int position) {
		holder.textOne.setText(mData.get(position)[0]);
		holder.textTwo.setText(mData.get(position)[1]);
		holder.itemView.setOnClickListener(v -> mOnRowClickListener.onRowClick(v, holder.getAdapterPosition()));
		holder.dividerView.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	private void threeRowLayout(ThreeRowHolder holder, int position) {
		holder.textOne.setText(mData.get(position)[0]);
		holder.textTwo.setText(mData.get(position)[1]);
		holder.textThree.setText(mData.get(position)[2]);
		holder.itemView.setOnClickListener(v -> mOnRowClickListener.onRowClick(v, holder.getAdapterPosition()));
		holder.dividerView.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	private void fourRowLayout(FourRowHolder holder, int position) {
		holder.textOne.setText(mData.get(position)[0]);
		holder.textTwo.setText(mData.get(position)[1]);
		holder.textThree.setText(mData.get(position)[2]);
		holder.textFour.setText(mData.get(position)[3]);
		holder.itemView.setOnClickListener(v -> mOnRowClickListener.onRowClick(v, holder.getAdapterPosition()));
		holder.dividerView.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	private void fiveRowLayout(FiveRowHolder holder, int position) {
		holder.textOne.setText(mData.get(position)[0]);
		holder.textTwo.setText(mData.get(position)[1]);
		holder.textThree.setText(mData.get(position)[2]);
		holder.textFour.setText(mData.get(position)[3]);
		holder.textFive.setText(mData.get(position)[4]);
		holder.itemView.setOnClickListener(v -> mOnRowClickListener.onRowClick(v, holder.getAdapterPosition()));
		holder.dividerView.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the length recorded by addData, or an entry from the types array given to the
		// three-argument constructor.
		return mTypes.get(position);
	}

	public void setOnRowClickListener(OnRowClickListener listener) {
		mOnRowClickListener = listener;
	}

	public interface OnRowClickListener {
		void onRowClick(View view, int pos);
	}

	/**
	 * Every holder looks up the shared ids custom_text_1 to custom_text_5 and custom_list_divider.
	 * Each row layout must therefore define the ids that its holder uses.
	 */
	public class OneRowHolder extends RecyclerView.ViewHolder{
		TextView textOne;
		View dividerView;

		OneRowHolder(@NonNull View itemView) {
			super(itemView);
			textOne = itemView.findViewById(R.id.custom_text_1);
			dividerView = itemView.findViewById(R.id.custom_list_divider);
		}
	}

	public class TwoRowHolder extends RecyclerView.ViewHolder {
		TextView textOne;
		TextView textTwo;
		View dividerView;

		TwoRowHolder(@NonNull View itemView){
			super(itemView);
			textOne = itemView.findViewById(R.id.custom_text_1);
			textTwo = itemView.findViewById(R.id.custom_text_2);
			dividerView = itemView.findViewById(R.id.custom_list_divider);
		}
	}

	public class ThreeRowHolder extends RecyclerView.ViewHolder {
		TextView textOne;
		TextView textTwo;
		TextView textThree;
		View dividerView;

		ThreeRowHolder(@NonNull View itemView){
			super(itemView);
			textOne = itemView.findViewById(R.id.custom_text_1);
			textTwo = itemView.findViewById(R.id.custom_text_2);
			textThree = itemView.findViewById(R.id.custom_text_3);
			dividerView = itemView.findViewById(R.id.custom_list_divider);
		}
	}

	public class FourRowHolder extends RecyclerView.ViewHolder {
		TextView textOne;
		TextView textTwo;
		TextView textThree;
		TextView textFour;
		View dividerView;

		FourRowHolder(@NonNull View itemView){
			super(itemView);
			textOne = itemView.findViewById(R.id.custom_text_1);
			textTwo = itemView.findViewById(R.id.custom_text_2);
			textThree = itemView.findViewById(R.id.custom_text_3);
			textFour = itemView.findViewById(R.id.custom_text_4);
			dividerView = itemView.findViewById(R.id.custom_list_divider);
		}
	}

	public class FiveRowHolder extends RecyclerView.ViewHolder {
		TextView textOne;
		TextView textTwo;
		TextView textThree;
		TextView textFour;
		TextView textFive;
		View dividerView;

		FiveRowHolder(@NonNull View itemView){
			super(itemView);
			textOne = itemView.findViewById(R.id.custom_text_1);
			textTwo = itemView.findViewById(R.id.custom_text_2);
			textThree = itemView.findViewById(R.id.custom_text_3);
			textFour = itemView.findViewById(R.id.custom_text_4);
			textFive = itemView.findViewById(R.id.custom_text_5);
			dividerView = itemView.findViewById(R.id.custom_list_divider);
		}
	}
}
