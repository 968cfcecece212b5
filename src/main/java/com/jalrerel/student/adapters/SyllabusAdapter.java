/*
 * Shows syllabus entries as single-text rows and reports a tap by posting the entry to a Handler.
 * The caller passes an Activity and the Handler, then loads entries with fill. A null list yields
 * an empty view.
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
import com.jalrerel.student.dto.ObjectBase;

import java.util.List;

public class SyllabusAdapter extends BaseAdapter {

	private Activity _activity;
	private Handler _handler;
	private List<ObjectBase> _items;
	
	public SyllabusAdapter(Activity activity, Handler handler) {
		_activity = activity;
		_handler = handler;
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public ObjectBase getItem(int position) {
		return _items == null ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the entry's own id field, or 0 while no list is loaded.
		return _items == null ? 0 : getItem(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = LayoutInflater.from(_activity).inflate(R.layout.item_view_syllabus, parent, false);
		}
		
		ObjectBase item = getItem(position);
		
		// Get all the controls
		TextView lblName = view.findViewById(R.id.lbl_text);
		View vwHandler = view.findViewById(R.id.vw_handler);
		
		// Set the values
		lblName.setText(item.text);
		
		vwHandler.setTag(item);
		// Each tap posts a message with what code 1 and the tapped entry, taken from the tag, as
		// obj. Nothing is sent when no Handler was given.
		vwHandler.setOnClickListener(view1 -> {
            Handler handler = _handler;
            if(handler != null) {
                handler.sendMessage(handler.obtainMessage(1, view1.getTag()));}
        });
		
		return view;
	}

	/**
	 * Keeps the given list and asks the view to redraw. Passing null empties the adapter, because
	 * getCount then returns 0.
	 */
	public void fill(List<ObjectBase> subjects) {
		_items = subjects;
		notifyDataSetChanged();
	}
}
