/*
 * Lists post offices as rows showing the postal code, the district and "name, place". A tapped
 * row's PostOffice goes to a Handler as message what 1. fill replaces the list and redraws; before
 * fill, the adapter shows no rows. Each row's click target is tagged with its item at bind time,
 * so recycled rows report the current entry.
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
import com.jalrerel.student.dto.PostOffice;

import java.util.List;

public class PostOfficesAdapter extends BaseAdapter {

    private Activity _activity;
    private Handler _handler;
    private List<PostOffice> _items;

    public PostOfficesAdapter(Activity activity, Handler handler) {
        _activity = activity;
        _handler = handler;
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public PostOffice getItem(int position) {
        // Returns null when no list is set; getCount is then 0, so the list view does not call
        // this.
        return _items == null ? null : _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from PostOffice.id, not from the position.
        return _items == null ? 0 : getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_view_postal_code, parent, false);

        PostOffice item = getItem(position);

        TextView vwPostalCode = convertView.findViewById(R.id.lbl_postal_code);
        TextView vwDistrict = convertView.findViewById(R.id.lbl_district);
        TextView vwPlace = convertView.findViewById(R.id.lbl_place);
        View vwHandler = convertView.findViewById(R.id.vw_handler);

        vwPostalCode.setText(item.postalCode);
        vwDistrict.setText(item.district);
        // Joins two fields with a comma: name "Central" and place "North" show as "Central,
        // North".
        vwPlace.setText(String.format("%s, %s", item.name, item.place));

        vwHandler.setTag(item);
        vwHandler.setOnClickListener(view -> {
            if (_handler != null)
                _handler.sendMessage(_handler.obtainMessage(1, view.getTag()));
        });
        return convertView;
    }

    public void fill(List<PostOffice> items) {
        _items = items;
        notifyDataSetChanged();
    }

}
