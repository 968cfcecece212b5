package com.jalrerel.student.service;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Same default base URL as ApiClient but without CacheKeyHashInterceptor, so no product or state id
 * headers are added.
 */
public class PersonaApiClient {

	/**
	 * Read from the mta.persona.api.url system property when the class initializes. instance is
	 * declared after it, so the constructor sees this value, and later changes have no effect.
	 */
	public static String API_URL = System.getProperty("mta.persona.api.url", "https://service.example/");
	/**
	 * Separate from ApiClient.JWT_TOKEN and read on every request, so it must be set on this class
	 * as well.
	 */
	public static String JWT_TOKEN;

	private final IPersonaServices _service;
	public final static PersonaApiClient instance = new PersonaApiClient();

	private PersonaApiClient() {
		OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(chain -> {
			Request.Builder builder = chain.request().newBuilder();
			if (JWT_TOKEN != null && !JWT_TOKEN.trim().isEmpty())
				builder.addHeader("Authorization", "Bearer " + JWT_TOKEN);
			return chain.proceed(builder.build());
		}).build();

		Retrofit retrofit = new Retrofit.Builder().client(client).baseUrl(API_URL)
				.addCallAdapterFactory(RetryCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();
		_service = retrofit.create(IPersonaServices.class);
	}

	/**
	 * Returns the one service proxy built in the constructor.
	 */
	public IPersonaServices getServices() {
		return _service;
	}

}
