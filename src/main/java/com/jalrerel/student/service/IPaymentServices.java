/*
 * Retrofit contract for the payment client: one POST that sends an OrderInfo body and returns
 * online-payment init data.
 */
package com.jalrerel.student.service;

import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.OnlinePaymentInitResponse;
import com.jalrerel.student.dto.OrderInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IPaymentServices {

	@POST("secured-api/payment/sezzle/init")
	Call<ApiResponse<OnlinePaymentInitResponse>> initSezzlePay(@Body OrderInfo order);

}
