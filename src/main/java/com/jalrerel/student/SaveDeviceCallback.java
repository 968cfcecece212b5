/*
 * Receives the server's reply to saving the device details with an OTP and ends the verification
 * flow that MainActivity started. Either outcome first hides the wait dialog. A reply whose id
 * matches the profile's customerId closes the OTP dialog; otherwise a toast says the OTP is
 * invalid and the OTP dialog is left open for another try.
 */
package com.jalrerel.student;

import android.widget.Toast;

import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.Profile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the response of saving the device details.
 */
class SaveDeviceCallback implements Callback<ApiResponse<IdInfo>> {
    final MainActivity activity;
    final WaitDialog waitDialog;
    final Profile profile;
    final DialogBase otpDialog;

    SaveDeviceCallback(MainActivity activity, WaitDialog waitDialog, Profile profile, DialogBase otpDialog) {
        this.activity = activity;
        this.waitDialog = waitDialog;
        this.profile = profile;
        this.otpDialog = otpDialog;
    }

    @Override
    public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
        // Hidden before the body is read, so a reply that throws below does not leave it showing.
        waitDialog.hide();
        try {
            ApiResponse<IdInfo> respInfo = response.body();
            if (null != respInfo) {
                // Same rule as the check in MainActivity: a null result or a different id, such as
                // 7 against customerId 42, counts as a failed OTP.
                if (null == respInfo.result || respInfo.result.id != profile.customerId) {
                    //Device is not updated
                    Toast.makeText(activity, "Invalid OTP", Toast.LENGTH_SHORT).show();
                } else {
                    //Success
                    otpDialog.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
        waitDialog.hide();
        // AppUtils decides how the error and the fallback message are shown.
        AppUtils.handleNetworkError(activity, t, "Operation failed, please try again.");
    }
}
