/*
 * Lists tickets with their created date, text and an OPEN or CLOSED status, and passes a tapped
 * ticket to the callback. It needs only a Context to inflate rows. Tickets arrive through fill,
 * which refreshes the list, and getView reads each one through getItem.
 */
package com.jalrerel.student.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.dto.TicketSummary;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class TicketsAdapter extends BaseAdapter {

	private Context _context;
	private List<TicketSummary> _items;
	private IResultCallback<TicketSummary> _callback;
	
	public TicketsAdapter(Context context, IResultCallback<TicketSummary> callback) {
		_context = context;
		_callback = callback;
	}
	
	@Override
	public int getCount() {
		return (_items == null ? 0 : _items.size());
	}

	@Override
	public TicketSummary getItem(int position) {
		return (_items == null ? null : _items.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(_context);
			convertView = inflater.inflate(R.layout.item_view_doubt_ticket, parent, false);
		}
		
		TicketSummary item = getItem(position);
		
		TextView lblCreatedDate = convertView.findViewById(R.id.lbl_date);
		TextView lblStatus = convertView.findViewById(R.id.lbl_status);
		TextView lblText = convertView.findViewById(R.id.lbl_text);
		View vwHandler = convertView.findViewById(R.id.vw_handler);
		
		// The listener reads the ticket from the tag set just above, so a recycled row reports the
		// ticket it now shows. A missing callback makes taps do nothing.
		vwHandler.setTag(item);
		vwHandler.setOnClickListener(view -> {
			IResultCallback<TicketSummary> callback = _callback;
			if(callback != null) {
				callback.result((TicketSummary) view.getTag());
			}
		});
		
		lblCreatedDate.setText(item.createdDate);
		lblText.setText(item.text);
		// Status text and colour are both set on every bind, so a reused row never keeps the
		// previous ticket's colour. Closed tickets get "#00AA00" and open ones get "#AA0000".
		lblStatus.setText(item.isClosed ? "CLOSED" : "OPEN");
		lblStatus.setTextColor(Color.parseColor(item.isClosed ? "#00AA00" : "#AA0000"));
		
		return convertView;
	}

	/**
	 * Stores the given list and refreshes the view. Passing null empties it.
	 */
	public void fill(List<TicketSummary> tickets) {
		_items = tickets;
		notifyDataSetChanged();
	}
}
