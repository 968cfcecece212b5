/*
 * Eager singleton that exposes IStudentServices through Retrofit with RetryCallAdapterFactory and
 * Gson conversion. Each request first passes a lambda that adds a bearer header from JWT_TOKEN
 * when it is non-blank, then goes through CacheKeyHashInterceptor.
 */
package com.jalrerel.student.service;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

	public static String API_URL = System.getProperty("mta.api.url", "https://service.example/");
	public static String JWT_TOKEN;

	private final IStudentServices _service;
	/**
	 * Declared after API_URL and JWT_TOKEN so both are initialized before the constructor runs.
	 * API_URL is read only there, so later assignments have no effect on this client.
	 */
	public final static ApiClient instance = new ApiClient();

	private ApiClient() {
		OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(chain -> {
			Request.Builder builder = chain.request().newBuilder();
			if (JWT_TOKEN != null && !JWT_TOKEN.trim().isEmpty())
				builder.addHeader("Authorization", "Bearer " + JWT_TOKEN);

			return chain.proceed(builder.build());
		}).addInterceptor(new CacheKeyHashInterceptor()).build();

		Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(API_URL)
				.addCallAdapterFactory(RetryCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();
		_service = retrofit.create(IStudentServices.class);
	}

	public IStudentServices getServices() {
		return _service;
	}

}
