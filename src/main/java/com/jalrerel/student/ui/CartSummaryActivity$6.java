/*
 * Retrofit callback for the request, sent by completeOnlinePayment, that finalises an online
 * payment on the server. A positive activeProductId counts as success: the app restarts through
 * LoadingActivity, with LoginActivity's class name as its DATA extra, and this screen finishes.
 * Any other body, a thrown exception or a transport failure shows the generic failure message, and
 * the wait dialog is hidden in all cases.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.widget.Toast;

import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.PaymentResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CartSummaryActivity$6 implements Callback<ApiResponse<PaymentResult>> {
    final CartSummaryActivity owner;
    final WaitDialog waitDialog;

    CartSummaryActivity$6(final CartSummaryActivity owner, final WaitDialog waitDialog) {
        this.owner = owner;
        this.waitDialog = waitDialog;
    }

    @Override
    public void onResponse(Call<ApiResponse<PaymentResult>> call, Response<ApiResponse<PaymentResult>> response) {
        try {
            final ApiResponse<PaymentResult> result = response.body();
            // A null body, a null result or an activeProductId of zero or less all end in the
            // failure toast.
            if (result != null && result.result != null && result.result.activeProductId > 0) {
                Intent intent = new Intent(owner, LoadingActivity.class);
                Constants constants = new Constants();
                intent.putExtra("DATA", LoginActivity.class.getName());
                owner.startActivity(intent);
                // Finishing removes the cart screen, so Back does not return to it.
                owner.finish();
            } else {
                Constants constants = new Constants();
                Toast.makeText(owner, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Constants constants = new Constants();
            Toast.makeText(owner, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
        } finally {
            waitDialog.hide();
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<PaymentResult>> call, Throwable t) {
        Constants constants = new Constants();
        AppUtils.handleNetworkError(owner, t, "Operation failed, please try again.");
        waitDialog.hide();
    }
}
