/*
 * Retrofit callback for the dealer activation key request sent by payUsingDealerKey. A null body
 * or a null result shows the generic failure toast and leaves the key dialog open. Otherwise the
 * key dialog is closed and the result goes to handleActivationCompleted, which uses its orderId to
 * choose between an error and a success message. Transport failures go to
 * AppUtils.handleNetworkError with the same generic message.
 */
package com.jalrerel.student.ui;

import android.widget.Toast;

import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.dto.ActivationResult;
import com.jalrerel.student.dto.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CartSummaryActivity$2 implements Callback<ApiResponse<ActivationResult>> {
    final CartSummaryActivity owner;
    final DialogBase dialog;

    CartSummaryActivity$2(final CartSummaryActivity owner, final DialogBase dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<ApiResponse<ActivationResult>> call, Response<ApiResponse<ActivationResult>> response) {
        ApiResponse<ActivationResult> result = response.body();
        if (result == null || result.result == null) {
            Constants constants = new Constants();
            Toast.makeText(owner, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
        } else {
            dialog.close();
            owner.handleActivationCompleted(result.result);
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<ActivationResult>> call, Throwable t) {
        Constants constants = new Constants();
        AppUtils.handleNetworkError(owner, t, "Operation failed, please try again.");
    }
}
