/*
 * Builds subscription summary cards straight into a given ViewGroup instead of backing an
 * AdapterView, so every card is a real child of the parent and nothing is recycled. fill clears
 * the parent, then inflates, binds and adds one card per summary in list order; clear only empties
 * it. Each card shows expiry, status, product, amount, subjects and balance. Its pay button
 * reports the card's SubscriptionSummary to the optional callback.
 */
package com.jalrerel.student.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.interfaces.IResultCallback;

import java.util.List;

public class SubscriptionNoScrollAdapter {
    private Activity _activity;
    private ViewGroup _parent;
    private IResultCallback<SubscriptionSummary> _callback;

    public SubscriptionNoScrollAdapter(Activity activity, ViewGroup parent, IResultCallback<SubscriptionSummary> callback) {
        _activity = activity;
        _parent = parent;
        _callback = callback;
    }

    public void clear() {
        _parent.removeAllViews();
    }

    public void fill(List<SubscriptionSummary> subscriptionSummaries) {
        // Clearing first means a repeated fill replaces the cards instead of adding to them.
        _parent.removeAllViews();
        for (SubscriptionSummary item : subscriptionSummaries) {

            // Inflated without attaching, so the layout params and addView below control
            // placement.
            View view = LayoutInflater.from(_activity).inflate(R.layout.item_view_product_subscribed, _parent, false);

            try {
                TextView vwExpiry = view.findViewById(R.id.lbl_expiry);
                TextView vwStatus = view.findViewById(R.id.lbl_status);
                TextView vwProduct = view.findViewById(R.id.lbl_product);
                TextView vwAmount = view.findViewById(R.id.lbl_amount);
                TextView vwSubjects = view.findViewById(R.id.lbl_subjects);
                TextView btnPayNow = view.findViewById(R.id.btn_pay_now);
                TextView vwBalance = view.findViewById(R.id.lbl_balance);

                // Default label; the next block replaces it with "Future Subscription" when the
                // expiry and subscribed dates are equal, ignoring case.
                vwExpiry.setText("Expiry : " + item.expiryDate);
                try {
                    // A failed comparison, such as one on a null date, is logged and the "Expiry :
                    // ..." text stays.
                    if (item.expiryDate.compareToIgnoreCase(item.subscribedDate) == 0)
                        vwExpiry.setText("Future Subscription");
                } catch (Exception e) {
                    AppUtils.logError(_activity, e);
                }

                // Starts as green "ACTIVE" or as empty text. Only an inactive item whose dates
                // differ becomes red "EXPIRED", so an inactive item with equal dates shows no
                // status.
                vwStatus.setText(item.isActive ? "ACTIVE" : "");
                vwStatus.setTextColor(Color.parseColor("#00AA00"));
                try {
                    if (!item.isActive && item.expiryDate.compareToIgnoreCase(item.subscribedDate) != 0) {
                        vwStatus.setText("EXPIRED");
                        vwStatus.setTextColor(Color.parseColor("#AA0000"));
                    }
                } catch (Exception e) {
                    AppUtils.logError(_activity, e);
                }

                vwProduct.setText(item.productName);
                // Two decimals in the default locale, so 249.5 shows as "249.50"; the balance line
                // below uses the same format.
                vwAmount.setText(String.format("%.2f", item.amount));
                vwSubjects.setText(item.tag);

                vwBalance.setText("Balance : " + String.format("%.2f", item.balance));

                btnPayNow.setTag(item);
                btnPayNow.setOnClickListener(view1 -> {
                    if (_callback != null)
                        _callback.result((SubscriptionSummary) view1.getTag());
                });

                // The balance and the pay button appear only when isEmiPayAllowed is true;
                // otherwise they are GONE and take no space.
                vwBalance.setVisibility(item.isEmiPayAllowed ? View.VISIBLE : View.GONE);
                btnPayNow.setVisibility(item.isEmiPayAllowed ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                // Any other binding failure is printed, and the partly bound card is still added
                // below.
                e.printStackTrace();
            }

            // Full width, with the height wrapping the content; these params replace the ones set
            // at inflation.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            _parent.addView(view);
        }
    }
}
