/*
 * Shows per-subject test progress as rows with subject, attended-test count, percentage text and a
 * progress bar, and passes a tapped row's item to the callback. Items arrive through fill, which
 * refreshes the list, and getView reads them back by position.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.TestProgressItem;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class TestProgressAdapter extends BaseAdapter {

	private IResultCallback<TestProgressItem> _callback;
	private Activity _activity;
	private List<TestProgressItem> _items;
	
	public TestProgressAdapter(Activity activity, IResultCallback<TestProgressItem> callback) {
		_activity = activity;
		_callback = callback;
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public TestProgressItem getItem(int position) {
		return _items == null ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = LayoutInflater.from(_activity).inflate(R.layout.item_view_test_progress, parent, false);
		}
		
		// Get all the controls
		TextView lblSubject = view.findViewById(R.id.lbl_subject);
		TextView lblCount = view.findViewById(R.id.lbl_count);
		TextView lblProgress = view.findViewById(R.id.lbl_progress);
		ProgressBar vwProgressBar = view.findViewById(R.id.vw_progress_bar);
		View vwHandler = view.findViewById(R.id.vw_handler);
		
		// Set values
		TestProgressItem item = getItem(position);
		lblSubject.setText(item.subject);
		// %d accepts only integral values, so count and percentage must be integer types or
		// String.format throws. A count of 3 reads "Total 3 test(s) attended".
		lblCount.setText(String.format("Total %d test(s) attended", item.count));
		// "%%" prints a literal percent sign, so 65 becomes "65%".
		lblProgress.setText(String.format("%d%%", item.percentage));
		
		// With a maximum of 100 the percentage maps straight onto the bar, so 65 fills 65 of 100.
		vwProgressBar.setMax(100);
		vwProgressBar.setProgress(item.percentage);

		// The tag is reset on every bind, so a recycled row reports the item it now shows. Taps do
		// nothing when no callback was given.
		vwHandler.setTag(item);
		vwHandler.setOnClickListener(view1 -> {
			IResultCallback<TestProgressItem> callback = _callback;
			if(callback != null) {
				callback.result((TestProgressItem) view1.getTag());
			}
		});
		
		return view;
	}

	public void fill(List<TestProgressItem> items) {
		_items = items;
		notifyDataSetChanged();
	};
}
