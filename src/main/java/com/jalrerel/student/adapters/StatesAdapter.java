/*
 * Lists ObjectBase entries as one-line text rows and sends a tapped row's entry to a Handler as
 * message what 1, with the entry as obj. fill replaces the list and redraws; until then no rows
 * are shown. The click target is re-tagged on every bind, so recycled rows report the entry they
 * show now.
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

public class StatesAdapter extends BaseAdapter {

    private Activity _activity;
    private Handler _handler;
    private List<ObjectBase> _items;

    public StatesAdapter(Activity activity, Handler handler) {
        _activity = activity;
        _handler = handler;
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public ObjectBase getItem(int position) {
        // Returns null with no list; the zero count keeps the list view from asking.
        return _items == null ? null : _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's id rather than the position.
        return _items == null ? 0 : getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_view_state, parent, false);

        ObjectBase item = getItem(position);

        TextView vwText = convertView.findViewById(R.id.lbl_text);
        View vwHandler = convertView.findViewById(R.id.vw_handler);

        vwText.setText(item.text);

        vwHandler.setTag(item);
        vwHandler.setOnClickListener(view -> {
            // With no handler, taps do nothing.
            if (_handler != null)
                _handler.sendMessage(_handler.obtainMessage(1, view.getTag()));
        });
        return convertView;
    }

    public void fill(List<ObjectBase> items) {
        _items = items;
        notifyDataSetChanged();
    }

}
