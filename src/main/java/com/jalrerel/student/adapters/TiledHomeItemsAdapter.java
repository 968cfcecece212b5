/*
 * Builds home tiles, each with a background colour, an icon chosen from the tile text, and the
 * text itself, and posts a tapped tile to a Handler. The colour comes from the item or, when it
 * has none, from the constant colour array by position. The icon comes from getIconDrawableByKey.
 * Items arrive through fill, which refreshes the view.
 */
package com.jalrerel.student.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.dto.TiledHomeItemInfo;

import java.util.List;

public class TiledHomeItemsAdapter extends BaseAdapter {

	private Context _context;
	private List<TiledHomeItemInfo> _items;
	private Handler _handler;
	
	public TiledHomeItemsAdapter(Context context, Handler handler) {
		_context = context;
		_handler = handler;
	}
	
	@Override
	public int getCount() {
		return (_items == null ? 0 : _items.size());
	}

	@Override
	public TiledHomeItemInfo getItem(int position) {
		return (_items == null ? null : _items.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(_context);
			convertView = inflater.inflate(R.layout.item_view_home_tile, parent, false);
		}
		
		TiledHomeItemInfo item = getItem(position);
		// A null or blank colour falls back to the constant colours, cycled by position. If the
		// array held five colours, position 7 would take index 2. Every colour string passed to
		// Color.parseColor must be valid, or it throws IllegalArgumentException.
		if(item.color == null || item.color.trim().length() == 0) {
			int colorIndex = position % new Constants().CONST_COLORS.length;
			convertView.findViewById(R.id.vw_panel).setBackgroundColor(Color.parseColor(new Constants().CONST_COLORS[colorIndex]));
		}
		else {
			convertView.findViewById(R.id.vw_panel).setBackgroundColor(Color.parseColor(item.color));
		}
		
		((ImageView)convertView.findViewById(R.id.vw_image)).setImageDrawable(getIconDrawableByKey(item.text));
		((TextView)convertView.findViewById(R.id.vw_text)).setText(item.text);
		
		View vwHandler = convertView.findViewById(R.id.vw_handler);
		
		vwHandler.setTag(item);
		// Taps post a message with what code 0 and the tile item as obj. Nothing is sent without a
		// Handler.
		vwHandler.setOnClickListener(view -> {
			Handler handler = _handler;
			if(handler != null) {
				handler.sendMessage(handler.obtainMessage(0, view.getTag()));
			}
		});
		
		return convertView;
	}

	public void fill(List<TiledHomeItemInfo> items) {
		_items = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Chooses a tile icon by checking the upper-cased key for substrings in a fixed order, where
	 * the first match wins. The fallback is the videos image.
	 */
	public Drawable getIconDrawableByKey(String key) {
		// A null key becomes empty, matches nothing and so gets the default image.
		key = key == null ? "" : key;
		key = key.toUpperCase();
		
		int drawableResId = R.drawable.img_tile_videos;
		
		// Order matters here. "Computer Science" matches SCIENCE before COMPUTER is checked, so it
		// gets the physics image. "Practice Test" gets the practice image because PRACTICE is
		// checked before TEST.
		if(key.contains("PHYSICS") || key.contains("SCIENCE")) {
			drawableResId = R.drawable.img_tile_physics;
		}
		else if(key.contains("BIOLOGY")) {
			drawableResId = R.drawable.img_tile_biology;
		}
		else if(key.contains("CHEMISTRY")) {
			drawableResId = R.drawable.img_tile_chemistry;
		}
		else if(key.contains("MATHS")) {
			drawableResId = R.drawable.img_tile_maths;
		}
		else if(key.contains("ENGLISH")) {
			drawableResId = R.drawable.img_tile_english;
		}
		else if(key.contains("GEOGRAPHY")) {
			drawableResId = R.drawable.img_tile_geography;
		}
		else if(key.contains("HISTORY")) {
			drawableResId = R.drawable.img_tile_history;
		}
		else if(key.contains("COMPUTER")) {
			drawableResId = R.drawable.img_tile_computer;
		}
		else if(key.contains("PRACTICE")) {
			drawableResId = R.drawable.img_tile_practice_question_new;
		}
		else if(key.contains("TEST")) {
			drawableResId = R.drawable.img_tile_home_test_new;
		}
		
		return _context.getResources().getDrawable(drawableResId);
	}
}
