/*
 * Eager singleton that exposes IPaymentServices through Retrofit with RetryCallAdapterFactory and
 * Gson conversion. Its single interceptor adds a bearer header from this class's own JWT_TOKEN
 * when it is non-blank. It does not read ApiClient.JWT_TOKEN, so each client's token must be set
 * separately.
 */
package com.jalrerel.student.service;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PaymentApiClient {

	/**
	 * Read once during class initialization, from the mta.payment.api.url system property when
	 * that property is set.
	 */
	public static String API_URL = System.getProperty("mta.payment.api.url", "https://billing.example/");
	public static String JWT_TOKEN;

	private final IPaymentServices _service;
	public final static PaymentApiClient instance = new PaymentApiClient();

	private PaymentApiClient() {
		OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(chain -> {
			Request.Builder builder = chain.request().newBuilder();
			if (JWT_TOKEN != null && !JWT_TOKEN.trim().isEmpty())
				builder.addHeader("Authorization", "Bearer " + JWT_TOKEN);
			return chain.proceed(builder.build());
		}).build();

		Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(API_URL)
				.addCallAdapterFactory(RetryCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();
		_service = retrofit.create(IPaymentServices.class);
	}

	public IPaymentServices getServices() {
		return _service;
	}

}
