/*
 * Shows chapters as numbered rows and forwards a tap on an unlocked chapter to a Handler as
 * message what 0 carrying the Chapter. A tap on a locked chapter only shows a subscribe toast.
 * Rows are numbered from their list position, not from any field of the chapter. fill replaces the
 * list and triggers a redraw; until then the adapter reports no rows.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.Chapter;

import java.util.List;

public class ChaptersAdapter extends BaseAdapter {

    private Activity _activity;
    private Handler _handler;
    private List<Chapter> _items;

    public ChaptersAdapter(Activity activity, Handler handler) {
        _activity = activity;
        _handler = handler;
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public Chapter getItem(int position) {
        // With no list this returns a fresh empty Chapter instead of null, so getItemId and
        // getView always get an object.
        return _items == null ? new Chapter() : _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The chapter's own id is used, so ids follow the data rather than the position.
        return _items == null ? 0 : getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_activity).inflate(R.layout.item_view_chapter, parent, false);

        TextView vwSerial = convertView.findViewById(R.id.lbl_serial);
        TextView vwTitle = convertView.findViewById(R.id.lbl_title);
        TextView vwText = convertView.findViewById(R.id.lbl_text);
        View vwLockedSection = convertView.findViewById(R.id.vw_locked_section);

        Chapter item = getItem(position);
        // Numbering is 1-based: position 0 shows "Chapter 1" and serial "1".
        vwTitle.setText("Chapter " + Integer.toString(position + 1));
        vwText.setText(item.name);
        vwSerial.setText(position + 1 + "");

        // GONE rather than INVISIBLE, so an unlocked row gives no space to the lock section.
        vwLockedSection.setVisibility(item.isLocked ? View.VISIBLE : View.GONE);


        View vwHandler = convertView.findViewById(R.id.vw_handler);
        vwHandler.setTag(item);
        vwHandler.setOnClickListener(view -> {
            if (_handler != null) {
                Chapter chapter = (Chapter) view.getTag();
                // The lock check reads the tag at click time, so a recycled row acts on the
                // chapter it was last bound to.
                if (chapter.isLocked) {
                    Toast.makeText(_activity, "Please subscribe to unlock this chapter.", Toast.LENGTH_SHORT).show();
                } else
                    _handler.sendMessage(_handler.obtainMessage(0, chapter));
            }
        });
        return convertView;
    }

    public void fill(List<Chapter> items) {
        _items = items;
        notifyDataSetChanged();
    }
}
