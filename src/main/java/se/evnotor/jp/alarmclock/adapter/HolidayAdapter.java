/*
 * Shows a list of holidays that mixes region header rows with date rows, and each row's type comes
 * from its HolidayModel. Date rows show the date, title, note, region and a checkbox. Tapping the
 * row or the box flips the model's enabled flag and then calls the date row listener. deleteItem
 * removes a holiday through HolidayModel and keeps it for a single undo. It then calls the delete
 * listener, animates the removal and shows a snackbar. The snackbar's action runs undoDelete,
 * which adds the holiday back at its old index and reactivates active alarms when the restored
 * holiday is a date.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.data.holidays.HolidayModel;

public class HolidayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = HolidayAdapter.class.getName();
	private List<HolidayModel> mData;
	private LayoutInflater mInflater;
	private OnDeleteListener mOnDeleteListener;
	private OnDateRowClickListener mOnDateRowClickListener;
	private OnRegionRowClickListener mOnRegionRowClickListener;
	private ItemContextMenuListener mItemContextMenuListener;
	/**
	 * These values must match what HolidayModel.getType returns, since getItemViewType passes that
	 * value through unchanged.
	 */
	public static final int TYPE_REGION = 0, TYPE_DATE = 1;
	/**
	 * Only the latest deletion is kept. A second delete overwrites these fields, so undo can
	 * restore only the most recent item.
	 */
	private HolidayModel mHolidayModelLastDeleted;
	private int mLastDeletedPosition;
	Context mContext;

	public HolidayAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is kept by reference, so deleteItem and undoDelete also change the caller's list.
	 * No change is signalled here.
	 */
	public void setData(List<HolidayModel> holidays) {
		mData = holidays;
	}

	public Context getContext(){
		return mContext;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view;

		// Every type other than TYPE_REGION gets the date layout.
		if (viewType == TYPE_REGION) {
			view = mInflater.inflate(R.layout.holiday_region_item, parent, false);
			return new RegionsHolder(view);
		} else {
			view = mInflater.inflate(R.layout.holiday_date_item, parent, false);
			return new DatesHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_REGION) {
			RegionsHolder regionsHolder = (RegionsHolder) holder;
			bindRegionsHolder(regionsHolder, position);
		} else {
			DatesHolder datesHolder = (DatesHolder) holder;
			bindDatesHolder(datesHolder, position);
		}
	}

	private void bindRegionsHolder(RegionsHolder holder, int position) {
		HolidayModel data = mData.get(position);

		String title = data.getCountry();
		holder.regionView.setText(title);

		// A missing note hides the second line. Setting the visibility in both branches resets
		// recycled rows.
		if (data.getNote() != null){
			String note = data.getNote();
			holder.additionalView.setText(note);
			holder.additionalView.setVisibility(View.VISIBLE);
		} else {
			holder.additionalView.setVisibility(View.GONE);
		}
	}

	private void bindDatesHolder(DatesHolder holder, int position) {
		HolidayModel data = mData.get(position);

		String date = data.getFormattedDate();
		holder.dateView.setText(date);

		if (data.getTitle() != null) {
			String title = data.getTitle();
			holder.titleView.setText(title);
		} else {
			// A null title clears the text, so a recycled row does not keep the previous holiday's
			// title.
			holder.titleView.setText("");
		}

		if (data.getNote() != null) {
			String note = data.getNote();
			holder.noteView.setText(note);
			holder.noteView.setVisibility(View.VISIBLE);
		} else {
			holder.noteView.setVisibility(View.GONE);
		}

		String regionAbbreviation = data.getCountry();
		holder.regionView.setText(regionAbbreviation);

		// The checkbox shows the model's enabled flag. Taps write back to the model in
		// DatesHolder.onClick.
		holder.checkBox.setChecked(data.getEnabled());

		Log.d(TAG, "Calendar millis: " + data.getCalendarInstance().getTimeInMillis());
	}

	public void deleteItem(RecyclerView.ViewHolder holder, int position){
		HolidayModel holiday = mData.get(position);

		// If HolidayModel.deleteHoliday reports failure, the method returns before touching the
		// list, the undo fields or the listeners.
		if (!HolidayModel.deleteHoliday(holiday)) { return; }

		mHolidayModelLastDeleted = holiday;
		mLastDeletedPosition = position;

		// The item is removed from the list before notifyItemRemoved, so the item count already
		// agrees with the change the RecyclerView is told about.
		mData.remove(position);

		//Notify the delete listener
		mOnDeleteListener.onDelete(holder.itemView, position);

		notifyItemRemoved(position);

		showUndoSnackbar(holder);
	}

	public void showUndoSnackbar(RecyclerView.ViewHolder holder) {
		// The snackbar is attached to the deleted row's view, and its undo action calls
		// undoDelete.
		Snackbar snackbar = Snackbar.make(holder.itemView, "Test", Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.undo_capital, v -> undoDelete());
		snackbar.show();
	}

	public void undoDelete() {
		HolidayModel.addHoliday(mHolidayModelLastDeleted);
		// The holiday goes back to its old index, so its neighbours shift down one place as they
		// did before the delete.
		mData.add(mLastDeletedPosition, mHolidayModelLastDeleted);

		// The type is read after the holiday is put back, so it is the restored holiday's own
		// type.
		int itemType = getItemViewType(mLastDeletedPosition);
		if (itemType == TYPE_DATE) {
			//If deleted item a date holiday, alarms needs to be set again to take in new item
			AlarmUtils.reActivateAllActiveAlarms(mContext);
		}
		notifyItemInserted(mLastDeletedPosition);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Any value other than TYPE_REGION is drawn and bound as a date row.
		return mData.get(position).getType();
	}

	public List<HolidayModel> getItems() {
		// Returns the same list the adapter uses, not a copy.
		return mData;
	}

	public void setOnDeleteListener(OnDeleteListener listener){
		mOnDeleteListener = listener;
	}

	public void setOnDateRowClickListener(OnDateRowClickListener listener){
		mOnDateRowClickListener = listener;
	}

	public void setOnRegionRowClickListener(OnRegionRowClickListener listener){
		mOnRegionRowClickListener = listener;
	}

	public void setOnContextMenuListener(ItemContextMenuListener listener){
		mItemContextMenuListener = listener;
	}

	public interface OnDeleteListener{
		void onDelete(View view, int pos);
	}

	public interface OnDateRowClickListener {
		void onDateRowClick(View view, int pos);
	}

	public interface OnRegionRowClickListener {
		void onRegionRowClick(View view, int pos);
	}

	public interface ItemContextMenuListener {
		void onContextMenu(ContextMenu menu, View v, int pos);
	}

	public class RegionsHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener{
		TextView regionView;
		TextView additionalView;

		RegionsHolder(@NonNull View itemView) {
			super(itemView);
			regionView = itemView.findViewById(R.id.holiday_region_title);
			additionalView = itemView.findViewById(R.id.holiday_region_additional);

			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			mOnRegionRowClickListener.onRegionRowClick(v, getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			Log.d(TAG, "Contextmenu");
			mItemContextMenuListener.onContextMenu(menu, v, getAdapterPosition());
		}
	}

	public class DatesHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener{
		TextView dateView;
		TextView titleView;
		TextView noteView;
		TextView regionView;
		CheckBox checkBox;

		DatesHolder(@NonNull View itemView) {
			super(itemView);
			dateView = itemView.findViewById(R.id.holiday_date);
			titleView = itemView.findViewById(R.id.holiday_title);
			noteView = itemView.findViewById(R.id.holiday_note);
			regionView = itemView.findViewById(R.id.holiday_region);
			checkBox = itemView.findViewById(R.id.holiday_date_checkbox);

			itemView.setOnClickListener(this);

			checkBox.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			CheckBox checkBox;

			// A tap on the checkbox has already toggled its state. A tap on the rest of the row
			// finds the box inside the row and toggles it here, so both paths end with the box
			// showing the new state.
			if (v instanceof CheckBox){
				checkBox = (CheckBox) v;
			} else {
				checkBox = v.findViewById(R.id.holiday_date_checkbox);
				checkBox.setChecked(!checkBox.isChecked());
			}

			// The model is updated before the listener is called, so the listener sees the new
			// enabled value.
			mData.get(getAdapterPosition()).setEnabled(checkBox.isChecked());
			mOnDateRowClickListener.onDateRowClick(v, getAdapterPosition());
		}
	}
}
