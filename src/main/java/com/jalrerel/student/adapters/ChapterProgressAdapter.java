/*
 * Binds a list of chapter progress items to rows that show a subject label, a percentage text and
 * a progress bar, and reports a tapped row's item through an IResultCallback. The list is empty
 * until fill is called. fill swaps in the caller's list and asks the attached list view to redraw.
 * getView reuses recycled rows, rebinds every widget and re-tags the click target with the current
 * item, so the click handler reports the item the row shows now, not the one it was first built
 * for.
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
import com.jalrerel.student.dto.ChapterProgressItem;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class ChapterProgressAdapter extends BaseAdapter {

    private Activity _activity;
    private List<ChapterProgressItem> _items;
    private IResultCallback<ChapterProgressItem> _callback;

    public ChapterProgressAdapter(Activity activity, IResultCallback<ChapterProgressItem> callback) {
        _activity = activity;
        _callback = callback;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items before fill.
        if(_items == null)
            return 0;
        else
            return _items.size();
    }

    @Override
    public ChapterProgressItem getItem(int position) {
        if(_items == null)
            return null;
        else
            return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item across refills.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_view_chapter_progress, parent, false);

        TextView vwSubject = convertView.findViewById(R.id.lbl_subject);
        TextView vwProgress = convertView.findViewById(R.id.lbl_progress);
        ProgressBar vwProgressBar = convertView.findViewById(R.id.vw_progress_bar);
        View vwHandler = convertView.findViewById(R.id.vw_handler);

        ChapterProgressItem item = getItem(position);

        vwSubject.setText(item.subject);
        // "%%" prints a literal percent sign, so a percentage of 75 shows as "75%".
        vwProgress.setText(String.format("%d%%", item.percentage));
        // The bar's maximum is fixed at 100, so percentage is read as a whole-number percent.
        vwProgressBar.setMax(100);
        vwProgressBar.setProgress(item.percentage);

        vwHandler.setTag(item);
        vwHandler.setOnClickListener(view -> {
            // The callback is optional; with none set, taps do nothing.
            if (_callback != null)
                _callback.result((ChapterProgressItem) view.getTag());
        });
        return convertView;
    }

    public void fill(List<ChapterProgressItem> items) {
        _items = items;
        notifyDataSetChanged();
    }

}
