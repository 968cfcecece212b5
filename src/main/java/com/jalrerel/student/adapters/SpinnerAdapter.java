/*
 * Presents a fixed list of ObjectBase entries with the platform's simple_spinner_dropdown_item
 * layout, showing each entry's text. The list is given once at construction, and there is no fill
 * method. BaseAdapter routes getDropDownView to getView, so the same row is used for both the
 * closed spinner and the drop-down.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerel.student.dto.ObjectBase;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

    private Activity _activity;
    private List<ObjectBase> _items;

    public SpinnerAdapter(Activity activity, List<ObjectBase> items) {
        _activity = activity;
        _items = items;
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
        // Ids come from ObjectBase.id, so a selected id can be read straight from the spinner.
        return _items == null ? 0 : _items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

        // android.R.id.text1 is the single TextView in that platform layout.
        TextView vwText = convertView.findViewById(android.R.id.text1);
        vwText.setText(getItem(position).text);
        // The item is tagged on the TextView, so code that holds only the row view can get back to
        // its ObjectBase.
        vwText.setTag(getItem(position));
        return convertView;
    }

}
