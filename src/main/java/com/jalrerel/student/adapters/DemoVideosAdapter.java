/*
 * Fills a GridView with demo video tiles, each showing a banner image and a title, and opens a
 * tile's video URL in whatever app handles a VIEW intent. The grid supplies the Context for
 * inflation, Glide and startActivity. It is also the target of the height adjustment that fill
 * runs after each data swap. Each tile carries its video URL as a tag, and the click handler reads
 * it back and passes it to openBrowser.
 */
package com.jalrerel.student.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.DemoVideo;

import java.util.List;

public class DemoVideosAdapter extends BaseAdapter {
    /**
     * Kept both as the Context source and so fill can resize the grid.
     */
    private GridView _grid_view;
    private List<DemoVideo> _items;

    public DemoVideosAdapter(GridView grid_view) {
        _grid_view = grid_view;
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public DemoVideo getItem(int position) {
        return _items == null ? null : _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(_grid_view.getContext()).inflate(R.layout.item_view_demo_video, parent, false);

        DemoVideo item = getItem(position);

        ImageView vwImage = convertView.findViewById(R.id.vw_image);
        // The image and text views are null-checked, so a tile layout without them still binds.
        if (vwImage != null) {
            // A blank or whitespace-only banner URL skips the Glide load.
            if (item.bannerUrl != null && item.bannerUrl.trim().length() > 0)
                Glide.with(_grid_view.getContext()).load(item.bannerUrl).into(vwImage);
        }

        TextView vwText = convertView.findViewById(R.id.vw_text);
        if (vwText != null) vwText.setText(item.title);

        View vwHandler = convertView.findViewById(R.id.vw_handler);
        // Only the URL string is tagged, not the DemoVideo itself.
        vwHandler.setTag(item.videoUrl);
        vwHandler.setOnClickListener(view -> {
            String url = view.getTag().toString();
            openBrowser(url);
        });

        return convertView;
    }

    private void openBrowser(String url) {
        try {
            if (!url.startsWith("https://") && !url.startsWith("http://"))
                url = "https://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Any failure here, such as no app being able to handle the intent, is dropped
            // silently.
            _grid_view.getContext().startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    public void fill(List<DemoVideo> demoVideos) {
        _items = demoVideos;
        notifyDataSetChanged();

        // Runs on every fill after notifyDataSetChanged, so the helper works from the new list.
        AppUtils.setGridViewHeightBasedOnItems(_grid_view, 2);
    }

}
