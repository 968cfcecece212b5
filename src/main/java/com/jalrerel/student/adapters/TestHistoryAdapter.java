/*
 * Lists past test results as rows of date and percentage, colours each percentage against a mark
 * of 40, and passes a tapped result to the callback. Data comes in through fill, which refreshes
 * the list, and getView reads rows back through getItem.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.TestHistoryItem;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class TestHistoryAdapter extends BaseAdapter {

	private IResultCallback<TestHistoryItem> _callback;
	private Activity _activity;
	private List<TestHistoryItem> _items;
	
	public TestHistoryAdapter(Activity activity, IResultCallback<TestHistoryItem> callback) {
		_activity = activity;
		_callback = callback;
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public TestHistoryItem getItem(int position) {
		return _items == null ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = LayoutInflater.from(_activity).inflate(R.layout.item_view_test_history, parent, false);
		}
		
		// Get all the controls
		TextView lblDate = view.findViewById(R.id.lbl_date);
		TextView lblPercentage = view.findViewById(R.id.lbl_percentage);
		
		// Set values
		TestHistoryItem item = getItem(position);
		lblDate.setText(item.date);
		lblPercentage.setText(item.percentage + "%");
		// Only values below 40 take the first colour, so 39 shows "#AA0000" and 40 shows
		// "#00AA00". Setting the colour on every bind keeps recycled rows from showing a stale
		// colour.
		lblPercentage.setTextColor(Color.parseColor(item.percentage < 40 ? "#AA0000" : "#00AA00"));
		
		// Make the view clickable
		view.setClickable(true);
		view.setFocusable(true);

		// The whole row is the tap target. Its tag is refreshed on each bind, so a recycled row
		// passes its current result to the callback, and taps do nothing when no callback was
		// given.
		view.setTag(item);
		view.setOnClickListener(view1 -> {
			IResultCallback<TestHistoryItem> callback = _callback;
			if(callback != null) {
				callback.result((TestHistoryItem) view1.getTag());
			}
		});
		
		return view;
	}

	/**
	 * Stores the given list and notifies the view. Passing null empties the list.
	 */
	public void fill(List<TestHistoryItem> items) {
		_items = items;
		notifyDataSetChanged();
	};
}
