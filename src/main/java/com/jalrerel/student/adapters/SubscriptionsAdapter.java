/*
 * Binds subscription summaries to list rows, showing expiry, status, product, amount, tag and
 * balance, and passes a row's summary to the callback when its pay button is pressed. The host
 * supplies data through fill, which triggers a redraw, and getView reads each row back through
 * getItem.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class SubscriptionsAdapter extends BaseAdapter {

	private IResultCallback<SubscriptionSummary> _callback;
	private Activity _activity;
	private List<SubscriptionSummary> _items;
	
	public SubscriptionsAdapter(Activity activity, IResultCallback<SubscriptionSummary> callback) {
		_activity = activity;
		_callback = callback;
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public SubscriptionSummary getItem(int position) {
		// With no list yet, a blank SubscriptionSummary stands in, so getItemId reads its id
		// rather than failing on null.
		return _items == null ? new SubscriptionSummary() : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = LayoutInflater.from(_activity).inflate(R.layout.item_view_product_subscribed, parent, false);
		}
		
		SubscriptionSummary item = getItem(position);
		
		// Get all the controls
		TextView lblExpiryDate = view.findViewById(R.id.lbl_expiry);
		TextView lblStatus = view.findViewById(R.id.lbl_status);
		TextView lblProduct = view.findViewById(R.id.lbl_product);
		TextView lblAmount = view.findViewById(R.id.lbl_amount);
		TextView lblSubjectsInvolved = view.findViewById(R.id.lbl_subjects);
		TextView btnPayNow = view.findViewById(R.id.btn_pay_now);
		TextView lblBalance = view.findViewById(R.id.lbl_balance);
		
		// Set the values
		lblExpiryDate.setText("Expiry : " + item.expiryDate);
	
		// Equal expiry and subscribed dates, ignoring case, mark a subscription that has not
		// started. A null date throws here; the exception is logged and the "Expiry : " text
		// stays.
		try {
			if(item.expiryDate.compareToIgnoreCase(item.subscribedDate) == 0) {
				lblExpiryDate.setText("Future Subscription");
			}
		}
		catch (Exception e) {
			AppUtils.logError(_activity, e);
		}
		
		lblStatus.setText(item.isActive ? "ACTIVE" : "");
		// The colour is reset on every bind because a recycled row may still carry the expired
		// colour from an earlier item.
		lblStatus.setTextColor(Color.parseColor("#00AA00"));

		try {
			// Only inactive items whose dates differ count as expired. An inactive item with equal
			// dates keeps an empty status.
			if (!item.isActive) {
				if (item.expiryDate.compareToIgnoreCase(item.subscribedDate) != 0) {

					 lblStatus.setText("EXPIRED");
					 lblStatus.setTextColor(Color.parseColor("#AA0000"));
				 }
			}
		}
		catch (Exception e) {
			AppUtils.logError(_activity, e);
		}

		lblProduct.setText(item.productName);
		// Two decimals in the default locale, so 12.5 shows as 12.50.
		lblAmount.setText(String.format("%.2f", item.amount));
		lblSubjectsInvolved.setText(item.tag);
		lblBalance.setText("Balance : " + String.format("%.2f", item.balance));
		
		// The listener reads the summary from the tag, which is set again on every bind, so a
		// recycled row reports the item it now shows.
		btnPayNow.setTag(item);
		btnPayNow.setOnClickListener(view1 -> {
			IResultCallback<SubscriptionSummary> callback = _callback;
			if(callback != null) {
				callback.result((SubscriptionSummary) view1.getTag());}});
		
		// Both branches set visibility, so a recycled row never keeps another item's state.
		lblBalance.setVisibility(item.isEmiPayAllowed ? View.VISIBLE : View.GONE);
		btnPayNow.setVisibility(item.isEmiPayAllowed ? View.VISIBLE : View.GONE);
		
		return view;
	}

	public void fill(List<SubscriptionSummary> items) {
		_items = items;
		notifyDataSetChanged();
	}
}
