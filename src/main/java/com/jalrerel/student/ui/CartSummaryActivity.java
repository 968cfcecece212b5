/*
 * Cart checkout screen that lists the cart items passed in the intent, applies a seasonal discount
 * and offers two ways to pay. A dealer activation key goes through ActivationKeyDialog and
 * payUsingDealerKey to the server, and handleActivationCompleted reports the outcome. For online
 * payment, the server first initialises an order, and confirmOnlinePayment shows the amount and
 * stores the returned PaymentData in _data. It then launches Stripe for a non-INR currency or
 * Paytm otherwise, both with the shared request code, and completeOnlinePayment finalises the
 * order from _data. Both successful paths restart the app through LoadingActivity.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dialogs.ActivationKeyDialog;
import com.jalrerel.student.dto.ActivationInfo;
import com.jalrerel.student.dto.ActivationResult;
import com.jalrerel.student.dto.CartItem;
import com.jalrerel.student.dto.OrderInfo;
import com.jalrerel.student.dto.PaymentData;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.service.ApiClient;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.TransactionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CartSummaryActivity extends BaseActivity {
    /**
     * Request code shared by the Stripe and Paytm launches; onActivityResult treats any result
     * with this code and non-null data as a finished payment.
     */
    private final int CONST_PAYMENT_ACTIVITY_REQUEST_CODE = 2222;
    /**
     * Status values compared case-insensitively in handleActivationCompleted to choose a specific
     * error message.
     */
    private final String ERROR_INVALID_COUPON = "INVALID_COUPON";
    private final String ERROR_FUTURE_EMI_NOT_ALLOWED = "FUTURE_EMI_NOT_ALLOWED";
    /**
     * Payment details returned by the server; set only when the user presses Continue in
     * confirmOnlinePayment, and read by both gateway launches and by completeOnlinePayment.
     */
    private PaymentData _data;
    /**
     * Cart parsed from the DATA extra; after init it is never null, and fillSelectedProducts may
     * discount its first item in place, which payUsingDealerKey later checks.
     */
    private List<CartItem> _cartItems;
    /**
     * Currency from the CURRENCY_CODE extra; a non-blank value other than INR sends payment to
     * Stripe.
     */
    private String currencyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because ViewHolder looks its views up in it.
        setContentView(R.layout.activity_cart_summary);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, which makes the same call with false.
        SubscribeView.hideIfExist(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubscribeView.hideIfExist(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked: any return with data triggers completeOnlinePayment, whose
        // server call and activeProductId check decide the outcome.
        if (requestCode == CONST_PAYMENT_ACTIVITY_REQUEST_CODE && data != null) {
            completeOnlinePayment();
        }
    }

    /**
     * Holds the screen's views, looked up once when init builds it.
     */
    private class ViewHolder {
        public View btn_dealer_key_pay;
        public View btn_online_pay;
        public LinearLayout vw_panel;
        public EditText txt_coupon_code;
        public TextView lbl_coupon_code;
        public View vw_coupon_code_panel;
        public TextView lbl_total;
        public EditText txt_agent_code;
        public TextView lbl_total_title;

        public ViewHolder(final Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                this.btn_dealer_key_pay = activity.findViewById(R.id.btn_dealer_key_pay);
                this.btn_online_pay = activity.findViewById(R.id.btn_online_pay);
                this.vw_panel = activity.findViewById(R.id.vw_panel);
                this.txt_coupon_code = activity.findViewById(R.id.txt_coupon_code);
                this.lbl_coupon_code = activity.findViewById(R.id.lbl_coupon_code);
                this.vw_coupon_code_panel = activity.findViewById(R.id.vw_coupon_code_panel);
                this.lbl_total = activity.findViewById(R.id.lbl_total);
                this.txt_agent_code = activity.findViewById(R.id.txt_agent_code);
                this.lbl_total_title = activity.findViewById(R.id.lbl_total_title);
            });
        }

    }

    private ViewHolder _viewHolder;

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("Cart Summary");
            // The holder must exist before the click listeners below and before
            // fillSelectedProducts, since all of them use it.
            this._viewHolder = new ViewHolder(this);
            // Tapping the coupon label reveals the hidden coupon panel and focuses its field.
            this._viewHolder.lbl_coupon_code.setOnClickListener((view) -> {
                _viewHolder.vw_coupon_code_panel.setVisibility(View.VISIBLE);
                _viewHolder.txt_coupon_code.requestFocus();
            });
            this._viewHolder.btn_online_pay.setOnClickListener((view) -> initiateOnlinePayment());
            this._viewHolder.btn_dealer_key_pay.setOnClickListener((view) -> payUsingDealerKey());

            try {
                Intent intent = getIntent();
                Constants constants = new Constants();
                String idList = intent.getStringExtra("DATA");
                // DATA holds a JSON array of CartItem. A missing or blank extra leaves _cartItems
                // null and a malformed one is logged; both cases end in an empty cart below, which
                // shows a total of 0.00.
                if (idList != null && idList.trim().length() > 0) {
                    Type listType = new CartSummaryActivity$1(this).getType();
                    this._cartItems = new Gson().fromJson(idList, listType);
                }
            } catch (Exception e) {
                AppUtils.logError(getApplicationContext(), e);
            }
            if (this._cartItems == null) {
                this._cartItems = new ArrayList<>();
            }
            fillSelectedProducts(this._cartItems);
            loadCurrencyDetails();
        });
    }

    private boolean isYearEndOfferApplicable() {
        // True only from December through March, going by the device's current calendar.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return ((month == Calendar.DECEMBER) || (month == Calendar.JANUARY) || (month == Calendar.FEBRUARY) || (month == Calendar.MARCH));
    }

    private void fillSelectedProducts(final List<CartItem> cartItems) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            float total = 0;
            if (cartItems != null) {
                String offerText = "";
                // The offer applies only to a non-empty cart when the student is not already
                // subscribed, and it changes only the first item.
                if ((cartItems.size() > 0) && isYearEndOfferApplicable() && (!SubscribeView.isSubscribed(this))) {
                    if (cartItems.size() == 1) {
                        cartItems.get(0).offerApplied = true;
                        // Single item: 400.00, for example, becomes 200.00.
                        cartItems.get(0).amount /= 2.0;
                        offerText = "<br><small><font color='#00AA00'>Year End Offer <b>50%</b> applied</font></small>";
                    } else {
                        cartItems.get(0).offerApplied = true;
                        // Several items: the first becomes free, so 400 + 300 leaves a total of
                        // 300.00.
                        cartItems.get(0).amount = 0;
                        offerText = "<br><small><font color='#00AA00'>Year End Combo Offer <b>100%</b> applied</font></small>";
                    }
                }
                // Each item gets its own inflated row in vw_panel, and the total is summed from
                // the already discounted amounts.
                for (CartItem item : cartItems) {
                    View view = getLayoutInflater().inflate(R.layout.item_view_cart, _viewHolder.vw_panel, false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    TextView lbl_product = view.findViewById(R.id.lbl_product);
                    TextView lbl_amount = view.findViewById(R.id.lbl_amount);
                    TextView lbl_info = view.findViewById(R.id.lbl_info);
                    lbl_product.setText(item.name);
                    // %.2f uses the default locale, so the decimal separator follows the device.
                    lbl_amount.setText(String.format("%.2f", item.amount));
                    // The offer note is appended only to rows whose item has offerApplied set,
                    // which here can only be the first.
                    String info = "<small>For <b>" + (item.isFutureSubscription ? "Future" : "This") + "</b> Academic Year</small>" + (item.offerApplied ? offerText : "");
                    lbl_info.setText(Html.fromHtml("<small>" + item.subjectNames + "</small>" + "<br>" + info));
                    total += item.amount;
                    _viewHolder.vw_panel.addView(view);
                }
            }
            // With a null or empty cart the label shows 0.00.
            _viewHolder.lbl_total.setText(String.format("%.2f", total));
        });
    }

    private void loadCurrencyDetails() {
        // Plain title by default; a non-blank code is added trimmed, so " USD " gives "Total (USD)
        // : ".
        _viewHolder.lbl_total_title.setText("Total : ");
        {
            Intent intent = getIntent();
            Constants constants = new Constants();
            currencyCode = intent.getStringExtra("CURRENCY_CODE");
            if (currencyCode != null && currencyCode.trim().length() > 0) {
                _viewHolder.lbl_total_title.setText("Total (" + currencyCode.trim() + ") : ");
            }
        }
    }

    private void payUsingDealerKey() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A dealer key covers a single product, or a two-product combo with the year end offer applied
            boolean isYearEndOfferApplied = ((_cartItems != null) && (_cartItems.size() > 0) && (_cartItems.size() <= 2) && ((_cartItems.size() == 1) || (_cartItems.get(0).offerApplied)));
            // Three or more items, or two items without the offer flag on the first, are refused
            // before any dialog opens.
            if (!isYearEndOfferApplied) {
                Toast.makeText(this, "Sorry, You cannot use Dealer Activation Key for this purchase.", Toast.LENGTH_SHORT).show();
            } else {
                new ActivationKeyDialog(this).attachEventListener((dialog, actionId, value) -> {
                    // Only the positive button is handled; the dialog is passed on so that the
                    // server callback can close it on success.
                    if (DialogInterface.BUTTON_POSITIVE == actionId) {
                        String key = value.toString();
                        if (key.isEmpty() || key.trim().length() == 0) {
                            Toast.makeText(this, "Please enter valid activation key.", Toast.LENGTH_LONG).show();
                        } else {
                            // With two items, the second is the paid product and the first is the
                            // free one, so [A, B] sends productId B and freeProductId A; a single
                            // item sends freeProductId 0.
                            long productId = _cartItems.get(_cartItems.size() == 1 ? 0 : 1).productId;
                            long freeProductId = (_cartItems.size() == 2) ? _cartItems.get(0).productId : 0;
                            payUsingDealerKey(dialog, key, (int) productId, (int) freeProductId);
                        }
                    }
                }).show();
            }
        });
    }

    private void payUsingDealerKey(final DialogBase dialog, final String key, final int productId, final int freeProductId) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);
            // Without a stored profile nothing is sent and no message is shown.
            if (profile != null) {
                ActivationInfo request = new ActivationInfo();
                request.key = key;
                request.studentId = profile.id;
                request.productId = productId;
                request.freeProductId = freeProductId;
                // The agent code is sent as typed, possibly empty.
                request.agentCode = this._viewHolder.txt_agent_code.getText().toString();
                ApiClient.instance.getServices().applyActivationKey_V3(request).enqueue(new CartSummaryActivity$2(this, dialog));
            }
        });
    }

    final void handleActivationCompleted(final ActivationResult result) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A non-positive orderId means the key was not applied; status picks the message, and
            // blank or unknown statuses get the generic one.
            if (result.orderId <= 0) {
                String message = "";
                if (result.status == null || result.status.trim().length() == 0) {
                    Constants constants = new Constants();
                    message = "Operation failed, please try again.";
                } else if (result.status.compareToIgnoreCase(ERROR_INVALID_COUPON) == 0) {
                    message = "Invalid activation key";
                } else if (result.status.compareToIgnoreCase(ERROR_FUTURE_EMI_NOT_ALLOWED) == 0) {
                    message = "EMI key is not allowed for future subscription";
                } else {
                    Constants constants = new Constants();
                    message = "Operation failed, please try again.";
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else {
                // On success a non-blank expiry is appended to any message, so message "Done" and
                // expiry E give "Done<br> Your subscription will expire on <b>E</b>.".
                if ((result.expiry != null) && (result.expiry.trim().length() > 0)) {
                    String prefix = "";
                    if ((result.message != null) && (result.message.trim().length() > 0)) {
                        prefix = result.message + "<br>";
                    }
                    result.message = prefix + " Your subscription will expire on <b>" + result.expiry + "</b>.";
                }
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(Html.fromHtml("Total Amount : <font color='#00AA00'>" + result.amount + "</font>"));
                if (result.message != null && result.message.trim().length() > 0) {
                    dlgBuilder.setMessage(Html.fromHtml(result.message));
                }
                // Confirming restarts the app through LoadingActivity with LoginActivity's class
                // name as DATA, then closes this screen.
                dlgBuilder.setPositiveButton("Ok", (dialog, buttonId) -> {
                    runOnUiThread(() -> {
                        Intent intent = new Intent(CartSummaryActivity.this, LoadingActivity.class);
                        Constants constants = new Constants();
                        intent.putExtra("DATA", LoginActivity.class.getName());
                        startActivity(intent);
                        finish();
                    });
                });
                dlgBuilder.create().show();
            }
        });
    }

    private void initiateOnlinePayment() {
        AppUtils.loggingContext(getApplicationContext(), () -> AppUtils.runWithWaitDialog(this, (dialog) -> {
            dialog.show();
            Intent intent = getIntent();
            Constants constants = new Constants();
            // ID holds a JSON array of product ids, separate from the DATA cart; the coupon and
            // agent codes go as typed.
            String idList = intent.getStringExtra("ID");
            Type listType = new CartSummaryActivity$3(this).getType();
            List<Long> ids = new Gson().fromJson(idList, listType);
            OrderInfo request = new OrderInfo();
            // A stored profile is expected here; its id identifies the student.
            request.studentId = DataManager.getProfile(CartSummaryActivity.this).id;
            request.productIds = ids;
            request.discountCoupon = this._viewHolder.txt_coupon_code.getText().toString();
            request.agentCode = this._viewHolder.txt_agent_code.getText().toString();

            // The wait dialog is handed to the callback, which hides it when the request ends.
            ApiClient.instance.getServices().initPayment_V3(request).enqueue(new CartSummaryActivity$4(this, dialog));
        }));
    }

    final void handleTransactionError() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Constants constants = new Constants();
            Toast.makeText(CartSummaryActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();

        });
    }

    private void startPaymentScreen() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // The gateway order id is appended to the callback URL and is also used, as text, as
            // the Paytm order id.
            String callbackURL = _data.callbackUrl + _data.gatewayOrderId;
            PaytmOrder order = new PaytmOrder("" + _data.gatewayOrderId, _data.merchantId, _data.transactionId, _data.amount, callbackURL);

            TransactionManager transactionManager = new TransactionManager(order, new CartSummaryActivity$5(this));

            transactionManager.setShowPaymentUrl(_data.paymentUrl);
            // The outcome can arrive through the listener and through onActivityResult with this
            // request code; both lead to completeOnlinePayment.
            transactionManager.startTransaction(this, CONST_PAYMENT_ACTIVITY_REQUEST_CODE);
        });
    }

    final void completeOnlinePayment() {
        AppUtils.loggingContext(getApplicationContext(), () -> AppUtils.runWithWaitDialog(this, (dialog) -> {
            dialog.show();
            // Relies on _data having been set by confirmOnlinePayment before any gateway was
            // started.
            ApiClient.instance.getServices().completePayment_V3(_data.orderId, _data.gatewayOrderId).enqueue(new CartSummaryActivity$6(this, dialog));
        }));
    }

    final void confirmOnlinePayment(final PaymentData data) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must choose Continue or Cancel; Cancel does nothing and
            // leaves the cart screen as it was.
            dlgBuilder.setCancelable(false);
            dlgBuilder.setTitle("Total Amount : " + data.amount);
            if (data.message != null && data.message.trim().length() > 0) {
                dlgBuilder.setMessage(data.message);
            }
            dlgBuilder.setPositiveButton("Continue", (dialog, buttonId) -> {
                // _data is stored before either gateway starts, because both launches and
                // completeOnlinePayment read it.
                _data = data;
                if (this.currencyCode != null && (this.currencyCode.trim().length() > 0) && (this.currencyCode.compareToIgnoreCase("INR") != 0)) {
                    startStripePayment();
                } else {
                    startPaymentScreen();
                }
            });
            dlgBuilder.setNeutralButton("Cancel", (dialog, buttonId) -> {
            });
            dlgBuilder.create().show();
        });
    }

    private void startStripePayment() {
        Intent intent = new Intent(CartSummaryActivity.this, StripePaymentActivity.class);
        Constants constants = new Constants();
        // Stripe receives only the payment URL; its result comes back through onActivityResult.
        intent.putExtra("DATA", _data.paymentUrl);
        startActivityForResult(intent, CONST_PAYMENT_ACTIVITY_REQUEST_CODE);
    }

}
