/*
 * Holds process-wide profile state: the selected profile's product and state ids, and static hash
 * keys for the product and state data the server has. syncProductDataIfRequired compares the
 * server's product hash with the cached product's cachingHash and, only when they differ,
 * downloads the compressed product, decompresses and parses it, and stores it with its expiry. The
 * shared object is reached through the static instance field.
 */
package com.jalrerel.student.common;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The current profile's product and state ids, sent as request headers, and the data hash keys
 * the server last sent back (set by CacheKeyHashInterceptor).
 */
public class ProfileData {

    public static ProfileData instance = new ProfileData();
    public static long recentHashKeySyncTime;
    /**
     * Null or blank means no product hash has been received, and syncProductDataIfRequired then
     * does nothing.
     */
    public static String productDataHashKey;
    public static String stateDataHashKey;

    private int _productId;
    private int _stateId;

    /**
     * A null profile resets both ids to 0.
     */
    public void refresh(Profile profile) {
        // Both ids come from the same profile, so they always belong to one profile.
        _productId = profile != null ? profile.productId : 0;
        _stateId = profile != null ? profile.stateId : 0;
    }

    public int getProductId() {
        return _productId;
    }

    public int getStateId() {
        return _stateId;
    }

    /**
     * Re-fetches the product zip, stored as LoadingActivity stores it, when the server's product
     * hash differs from the cached product's cachingHash. Failures keep the cached product.
     */
    public void syncProductDataIfRequired(Activity activity) {
        try {
            String hashKey = productDataHashKey;
            Context context = activity.getApplicationContext();
            Profile profile = DataManager.getProfile(context);
            // A blank hash or no stored profile ends the sync before any request.
            if (hashKey == null || hashKey.trim().length() == 0 || profile == null)
                return;
            Product cached = DataManager.getProduct(context, profile.productId);
            // Matching hashes mean the cache is current; a missing cached product or a null
            // cachingHash never matches, so the product is fetched.
            if (cached != null && hashKey.equals(cached.cachingHash))
                return;

            ApiClient.instance.getServices()
                    .getProductZip("" + profile.id, "" + profile.productId)
                    .enqueue(new Callback<ApiResponse<String>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                            try {
                                ApiResponse<String> body = response.body();
                                if (body != null && body.result != null && body.result.trim().length() > 0) {
                                    // The result is compressed text; once decompressed it is the
                                    // product's JSON.
                                    Product product = new Gson().fromJson(AppUtils.decompress(body.result), Product.class);
                                    // A product without a positive id is dropped and the cached
                                    // one stays.
                                    if (product != null && product.id > 0) {
                                        // body.message is stored as the expiry for this profile
                                        // and product before the product itself is saved.
                                        DataManager.setProductExpiry(context, profile.id, product.id, body.message);
                                        DataManager.setProduct(context, product);
                                    }
                                }
                            } catch (Exception e) {
                                AppUtils.logError(context, e);
                            }
                        }

                        // A network failure changes nothing, so the next sync still sees differing
                        // hashes and fetches again.
                        @Override
                        public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                        }
                    });
        } catch (Exception e) {
            // Errors raised while building or enqueuing the request are logged, not thrown to the
            // activity.
            AppUtils.logError(activity, e);
        }
    }
}
