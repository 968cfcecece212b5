/*
 * Shows topic names as rows and posts a tapped topic to a Handler. The caller supplies an Activity
 * and the Handler, then loads topics through fill, which refreshes the list.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.Topic;

import java.util.List;

public class TopicsAdapter extends BaseAdapter {

	private Activity _activity;
	private Handler _handler;
	private List<Topic> _items;
	
	public TopicsAdapter(Activity activity, Handler handler) {
		_activity = activity;
		_handler = handler;
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public Topic getItem(int position) {
		// With no list, a blank Topic stands in for any position instead of null.
		return _items == null ? new Topic() : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the topics' own id fields, or 0 before any list is loaded.
		return _items == null ? 0 : getItem(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = LayoutInflater.from(_activity).inflate(R.layout.item_view_topic, parent, false);
		}
		
		Topic item = getItem(position);
		((TextView) view.findViewById(R.id.lbl_text)).setText(item.name);
		
		View vwHandler = view.findViewById(R.id.vw_handler);
		vwHandler.setTag(item);
		// Each tap sends what code 0 with the tapped topic as obj. The topic is read from the tag,
		// which is reset on every bind. Without a Handler, taps do nothing.
		vwHandler.setOnClickListener(view1 -> {Handler handler = _handler;
            if(handler != null) {
                handler.sendMessage(handler.obtainMessage(0, view1.getTag()));
            }
        });
		
		return view;
	}

	/**
	 * Stores the given list and refreshes the view. Passing null empties it.
	 */
	public void fill(List<Topic> topics) {
		_items = topics;
		notifyDataSetChanged();
	}
}
