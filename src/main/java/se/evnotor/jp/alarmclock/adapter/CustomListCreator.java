/*
 * Fills a given RecyclerView with a vertical list built from a list of string arrays. Each
 * constructor stores its arguments and calls init right away. init sets a LinearLayoutManager,
 * creates a CustomListAdapter, adds each array as a row in list order and attaches the adapter.
 * The creator registers itself as the adapter's row listener and passes clicks on to its own
 * listener. The arrays are copied into the adapter at construction, so entries added to the
 * ArrayList later do not show up.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomListCreator
		implements CustomListAdapter.OnRowClickListener {

	private Context mContext;
	private RecyclerView mRecyclerView;
	private ArrayList<String[]> mData;
	private CustomListAdapter mAdapter;
	OnRowClickListener mOnRowClickListener;

	public static CustomListCreator getInstance(Context context, RecyclerView recyclerView, ArrayList<String[]> data){
		return new CustomListCreator(context, recyclerView, data);
	}

	public static CustomListCreator getInstance(Context context, RecyclerView recyclerView, ArrayList<String[]> data, OnRowClickListener listener){
		return new CustomListCreator(context, recyclerView, data, listener);
	}

	/**
	 * Starts with no outside listener. Clicks are dropped until setOnRowClickListener is called.
	 */
	public CustomListCreator(Context context, RecyclerView recyclerView, ArrayList<String[]> data) {
		mContext = context;
		mRecyclerView = recyclerView;
		mData = data;
		mOnRowClickListener = null;

		init();
	}

	public CustomListCreator(Context context, RecyclerView recyclerView, ArrayList<String[]> data, OnRowClickListener listener){
		mContext = context;
		mRecyclerView = recyclerView;
		mData = data;
		mOnRowClickListener = listener;

		init();
	}


	private void init(){
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mAdapter = new CustomListAdapter(mContext);

		// Rows appear in the order of the list, and each array's length picks that row's layout.
		for (int i = 0; i < mData.size(); i++) {
			mAdapter.addData(mData.get(i));
		}

		// The adapter always reports to this object, so a listener given later through
		// setOnRowClickListener gets the clicks too.
		mAdapter.setOnRowClickListener(this);

		mRecyclerView.setAdapter(mAdapter);
	}

	public CustomListAdapter getAdapter() {
		return mAdapter;
	}

	public void hideItem(int position) {
		long itemID = mAdapter.getItemId(position);
		int itemIndex = mAdapter.getItemViewType(0);
	}

	@Override
	public void onRowClick(View v, int pos) {
		// Forwards the adapter's row clicks to the outside listener unchanged, if one is set.
		if (mOnRowClickListener != null) mOnRowClickListener.onRowClick(v, pos);
	}

	public void setOnRowClickListener(OnRowClickListener listener){
		mOnRowClickListener = listener;
	}

	public interface OnRowClickListener {
		void onRowClick(View view, int pos);
	}

	/**
	 * The varargs become the array, so createStringArray("Mon","07:00") gives a two-line row.
	 */
	public static String[] createStringArray(String... items) {
		return items;
	}
}
