/*
 * Retrofit callback for the online payment initialisation request sent by initiateOnlinePayment. A
 * result with a positive orderId goes to confirmOnlinePayment, which asks the user whether to
 * continue to a gateway. A NO_COUPON_EXIST status shows its own toast. Every other outcome,
 * including a thrown exception, shows the generic failure toast, and the wait dialog passed in is
 * hidden on every path.
 */
package com.jalrerel.student.ui;

import android.widget.Toast;

import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.PaymentData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CartSummaryActivity$4 implements Callback<ApiResponse<PaymentData>> {
    final CartSummaryActivity owner;
    final WaitDialog waitDialog;

    CartSummaryActivity$4(final CartSummaryActivity owner, final WaitDialog waitDialog) {
        this.owner = owner;
        this.waitDialog = waitDialog;
    }

    @Override
    public void onResponse(final Call<ApiResponse<PaymentData>> call, Response<ApiResponse<PaymentData>> response) {
        try {
            ApiResponse<PaymentData> result = response.body();
            if (result != null) {
                if (result.result != null && result.result.orderId > 0) {
                    owner.confirmOnlinePayment(result.result);
                    return;
                } else if (result.status != null && result.status.compareToIgnoreCase("NO_COUPON_EXIST") == 0) {
                    Toast.makeText(owner, "", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Constants constants = new Constants();
            Toast.makeText(owner, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Constants constants = new Constants();
            Toast.makeText(owner, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
        } finally {
            // This also runs after the early returns, so the wait dialog is hidden even once the
            // confirmation dialog is on screen.
            waitDialog.hide();
        }
    }

    @Override
    public void onFailure(final Call<ApiResponse<PaymentData>> call, Throwable t) {
        waitDialog.hide();
        Constants constants = new Constants();
        AppUtils.handleNetworkError(owner, t, "Operation failed, please try again.");
    }
}
