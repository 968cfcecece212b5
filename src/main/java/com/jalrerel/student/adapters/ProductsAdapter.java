/*
 * Shows selectable products as checkbox rows with a formatted amount and a tag line. The selection
 * is kept in each item's isSelected field, not in the adapter. Every checkbox change writes that
 * flag back to the item and runs the optional Runnable, so the host hears of each change.
 * getSelectedIds and getSelectedItems then scan the same list for flagged items. fill hands in the
 * list, and the adapter shares that list with the caller; getItems returns the same list.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.ProductBase;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapter extends BaseAdapter {

    private Activity _activity;
    private List<ProductBase> _items;
    private Runnable _callback;

    public ProductsAdapter(Activity activity, Runnable callback) {
        _activity = activity;
        _callback = callback;
    }


    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public ProductBase getItem(int position) {
        // With no list a new Product is returned, and getItemId reads its id.
        return _items == null ? new Product() : _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_view_product, parent, false);

        ProductBase item = getItem(position);

        CheckBox chkStandard = convertView.findViewById(R.id.chk_standard);
        TextView vwAmount = convertView.findViewById(R.id.lbl_amount);
        TextView vwSubjects = convertView.findViewById(R.id.lbl_subjects);

        chkStandard.setText(item.name);
        chkStandard.setTag(item);
        // The tag is set before the listener and setChecked. So when a recycled checkbox's old
        // state differs from item.isSelected, the listener fires for the current item, writes the
        // same value back and runs the callback during binding.
        chkStandard.setOnCheckedChangeListener((button, isChecked) -> {
            ProductBase product = (ProductBase) button.getTag();
            if (product != null)
                product.isSelected = button.isChecked();
            if(_callback != null)
                _callback.run();
        });
        // This must follow the tag update; otherwise the listener would write into the item the
        // row showed before.
        chkStandard.setChecked(item.isSelected);

        // Two decimals in the default locale, so an amount of 1500 shows as "1500.00".
        vwAmount.setText(String.format("%.2f", item.amount));
        vwSubjects.setText(item.tag);

        return convertView;
    }

    public List<Long> getSelectedIds() {
        List<Long> result = new ArrayList<>();
        // Scans in list order, so the returned ids keep the display order.
        for (ProductBase item : _items) {
            if (item.isSelected)
                result.add(item.id);
        }
        return result;
    }

    public List<ProductBase> getSelectedItems() {
        List<ProductBase> result = new ArrayList<>();
        for (ProductBase item : _items) {
            if (item.isSelected)
                result.add(item);
        }
        return result;
    }

    public List<ProductBase> getItems() {
        // Returns the same list object given to fill, not a copy.
        return _items;
    }

    public void fill(List<ProductBase> items) {
        _items = items;
        notifyDataSetChanged();
    }

}
