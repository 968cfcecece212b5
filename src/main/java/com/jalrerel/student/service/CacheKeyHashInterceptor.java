/*
 * OkHttp interceptor that tags each request with the current product and state ids from
 * ProfileData. On a successful response, it copies the product and state hash-key headers back
 * into ProfileData's static fields along with a sync timestamp. Exceptions while reading
 * ProfileData or the response headers are printed rather than thrown, so the request or response
 * still passes through.
 */
package com.jalrerel.student.service;

import com.jalrerel.student.common.ProfileData;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheKeyHashInterceptor implements Interceptor {

	private final String HEADER_PRODUCT_ID = "X-MTA-ProductId";
	private final String HEADER_STATE_ID = "X-MTA-StateId";

	private final String HEADER_PRODUCT_HASH_KEY = "X-MTA-ProductHashKey";
	private final String HEADER_STATE_HASH_KEY = "X-MTA-StateHashKey";

	public CacheKeyHashInterceptor() {

	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		return filterHashKeys(chain.proceed(enrichRequestHeaders(chain.request().newBuilder()).build()));
	}

	private Request.Builder enrichRequestHeaders(Request.Builder builder) {
		try {
			// Ids of zero or less add no header; for example, product 7 and state 0 send only
			// X-MTA-ProductId: 7.
			if (ProfileData.instance.getProductId() > 0)
				builder.addHeader(HEADER_PRODUCT_ID, "" + ProfileData.instance.getProductId());
			if (ProfileData.instance.getStateId() > 0)
				builder.addHeader(HEADER_STATE_ID, "" + ProfileData.instance.getStateId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder;
	}

	private Response filterHashKeys(Response response) {
		try {
			// Error responses leave the stored keys untouched, and a missing or blank header keeps
			// the previous key. recentHashKeySyncTime changes only when at least one key is
			// stored, and both keys share one millisecond timestamp.
			if (response != null && response.isSuccessful()) {
				long ticks = new Date().getTime();
				String productDataHashKey = response.header(HEADER_PRODUCT_HASH_KEY, "");
				if (productDataHashKey != null && productDataHashKey.trim().length() > 0) {
					ProfileData.recentHashKeySyncTime = ticks;
					ProfileData.productDataHashKey = productDataHashKey;
				}
				String stateDataHashKey = response.header(HEADER_STATE_HASH_KEY, "");
				if (stateDataHashKey != null && stateDataHashKey.trim().length() > 0) {
					ProfileData.recentHashKeySyncTime = ticks;
					ProfileData.stateDataHashKey = stateDataHashKey;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
