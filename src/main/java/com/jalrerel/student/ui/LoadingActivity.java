/*
 * Splash screen that refreshes cached data from the server and then routes the user on. onCreate
 * finds the views, starts an asynchronous sync chain chosen by the CONST_EXTRA_DATA extra, and
 * separately fires a fire-and-forget save of the student id. That extra names the launching class.
 * After login, register or postal-code screens, profile, product and usage data are fetched in
 * that order, each callback starting the next whatever its success; after CourseFragment only
 * product data is refreshed. completeLoading then clears DataManager's cache, opens
 * StateListingActivity or MainActivity, and finishes this activity.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.UserHistoryDataSyncManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadingActivity extends AppCompatActivity {

    private ViewHolder _viewHolder;
    /**
     * Assigned in init from the image's background; onResume dereferences it, relying on onCreate
     * having run init first.
     */
    private AnimationDrawable _animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon animation is started here rather than in init, so it begins once the activity
        // is resuming and also restarts after the activity returns to the foreground.
        _animationDrawable.start();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }

            _viewHolder = new ViewHolder(this);
            _viewHolder.img_icons.setBackgroundResource(R.drawable.dr_animated_icons);
            // The resource must be set as background before getBackground is read; the cast
            // requires that drawable to be an AnimationDrawable.
            _animationDrawable = (AnimationDrawable) _viewHolder.img_icons.getBackground();

            // Both calls only start asynchronous work; the sync chain and the student-id save run
            // independently and neither waits for the other.
            loadDataForScreen();
            saveDefaultStudentId();
        });
    }

    /**
     * Called only as the last step of a sync chain from loadDataForScreen, and reached even when
     * earlier steps reported failure.
     */
    private void completeLoading() {

        AppUtils.loggingContext(getApplicationContext(), () -> {
            setProgress("Completed Data Sync");

            // Clear previously cached data
            DataManager.clear(getApplicationContext());

            // Redirect
            Profile profile = DataManager.getProfile(LoadingActivity.this);

            boolean flag = false;
            // Location is required only when the country code is missing, blank or equal to "91".
            // For example, code "91" with a postal code id of 0 opens StateListingActivity. Code
            // "1" always goes to MainActivity.
            if ((profile.countryCode == null || profile.countryCode.trim().length() == 0 || profile.countryCode.compareToIgnoreCase("91") == 0)) {
                // Location data is mandatory
                if (profile.postalCode == null || profile.postalCode.id <= 0) {
                    flag = true;
                }
            }

            if (flag) {
                startActivity(new Intent(LoadingActivity.this, StateListingActivity.class));
            } else {
                startActivity(new Intent(LoadingActivity.this, MainActivity.class));
            }

            // Finishing removes the loading screen from the back stack, so Back from the next
            // screen does not return here.
            finish();
        });
    }

    private void saveDefaultStudentId() {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                // The id defaults to 0 when the extra is absent, and only positive ids are sent;
                // both callbacks are empty, so the outcome never affects routing.
                long studentId = intent.getLongExtra(new Constants().CONST_EXTRA_ID, 0);

                if (studentId > 0) {
                    ApiClient.instance.getServices()
                            .saveDefaultStudentId("" + studentId)
                            .enqueue(new Callback<ApiResponse<IdInfo>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                                }

                                @Override
                                public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                                }
                            });
                }
            }
        });
    }

    private void setProgress(String progress) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                _viewHolder.lbl_progress.setText(progress);
            }
        });
    }

    private void loadDataForScreen() {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                String typeName = intent.getStringExtra(new Constants().CONST_EXTRA_DATA);

                // With no extra, no sync starts and completeLoading is never called, so the screen
                // stays as it is.
                if (typeName == null || typeName.trim().length() <= 0) {
                    return;
                }

                // The extra holds a fully qualified class name, compared ignoring case; a name
                // matching none of the branches also starts no sync.
                if (typeName.compareToIgnoreCase(LoginActivity.class.getName()) == 0
                        || typeName.compareToIgnoreCase(RegisterActivity.class.getName()) == 0
                        || typeName.compareToIgnoreCase(PostalCodeListingActivity.class.getName()) == 0) {

                    setProgress("Syncing Profile Details");
                    // Every callback in the chain ignores its success flag, so a failed profile
                    // fetch still proceeds to product and usage sync and then to routing.
                    loadProfileData(new ISyncCallBack() {
                        @Override
                        public void result(boolean success) {
                            setProgress("Syncing Product Details");
                            loadProductData(new ISyncCallBack() {
                                @Override
                                public void result(boolean success) {
                                    setProgress("Syncing Usage Details");
                                    loadUsageData(new ISyncCallBack() {
                                        @Override
                                        public void result(boolean success) {
                                            completeLoading();
                                        }
                                    });
                                }
                            });
                        }
                    });

                } else if (typeName.compareToIgnoreCase(CourseFragment.class.getName()) == 0) {
                    setProgress("Syncing Product Details");
                    loadProductData(new ISyncCallBack() {
                        @Override
                        public void result(boolean success) {
                            completeLoading();
                        }
                    });
                }
            }
        });
    }

    private void loadProfileData(ISyncCallBack callback) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                long studentId = intent.getLongExtra(new Constants().CONST_EXTRA_ID, 0);

                // Without a positive id in the intent, the cached profile id is used; if that
                // lookup throws or yields no positive id, the request is sent with "0".
                if (studentId <= 0) {
                    try {
                        Profile profile = DataManager.getProfile(LoadingActivity.this);
                        if (profile != null && profile.id > 0) {
                            studentId = profile.id;
                        }
                    } catch (Exception e) {
                    }
                }

                ApiClient.instance.getServices()
                        .getProfile("" + studentId)
                        .enqueue(new Callback<ApiResponse<Profile>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Profile>> call, Response<ApiResponse<Profile>> response) {
                                // Retrofit calls onResponse for any HTTP reply, including error
                                // statuses where body() is null, so success is reported as true
                                // here; processProfileData handles the null.
                                processProfileData(response.body());

                                if (callback != null) {
                                    callback.result(true);
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Profile>> call, Throwable t) {
                                // Transport failures are reported through AppUtils before the
                                // chain continues with false.
                                AppUtils.handleNetworkError(LoadingActivity.this, t, null);

                                if (callback != null) {
                                    callback.result(false);
                                }
                            }
                        });
            }
        });
    }

    private void loadProductData(ISyncCallBack callback) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // Read after the profile step has stored any refreshed profile, so a product
                // change made on the server is picked up.
                String studentId = "" + DataManager.getProfile(LoadingActivity.this).id;
                String productId = "" + DataManager.getProfile(LoadingActivity.this).productId;

                ApiClient.instance.getServices()
                        .getProductZip(studentId, productId)
                        .enqueue(new Callback<ApiResponse<String>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                                // Like the profile step, any HTTP reply counts as success; a null
                                // or blank body is ignored by processProductData.
                                processProductData(response.body());

                                if (callback != null) {
                                    callback.result(true);
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                                AppUtils.handleNetworkError(LoadingActivity.this, t, null);

                                if (callback != null) {
                                    callback.result(false);
                                }
                            }
                        });
            }
        });
    }

    private void loadUsageData(ISyncCallBack callback) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // The callback always reports true, even when the profile lookup or the sync
                // manager throws. The sync manager's own success value is discarded, so the chain
                // always reaches completeLoading.
                try {
                    Profile profile = DataManager.getProfile(LoadingActivity.this);
                    new UserHistoryDataSyncManager(LoadingActivity.this)
                            .start(profile.id, profile.productId, AppUtils.getAcademicYear(), success -> {
                                if (callback != null) {
                                    callback.result(true);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.result(true);
                    }
                }
            }
        });
    }

    final void processProfileData(ApiResponse<Profile> response) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // Only a non-null result replaces the stored profile; otherwise the cached profile
                // is kept for the later steps.
                if (response != null && response.result != null) {
                    DataManager.setProfile(LoadingActivity.this, response.result);
                }
            }
        });
    }

    final void processProductData(ApiResponse<String> response) {
        AppUtils.loggingContext(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // The result is a compressed string that AppUtils.decompress turns into product
                // JSON; a null or blank result leaves the cached product untouched.
                if (response != null && response.result != null && response.result.trim().length() > 0) {
                    try {
                        String json = AppUtils.decompress(response.result);

                        Profile profile = DataManager.getProfile(LoadingActivity.this);
                        Product product = new Gson().fromJson(json, Product.class);

                        // Only a parsed product with a positive id is stored, and the response's
                        // message field is passed to setProductExpiry together with the profile
                        // and product ids. Decompression or parse errors are logged and leave the
                        // cached product as it was.
                        if (product != null && product.id > 0) {
                            DataManager.setProductExpiry(LoadingActivity.this, profile.id, product.id, response.message);
                            DataManager.setProduct(LoadingActivity.this, product);
                        }
                    } catch (Exception e) {
                        AppUtils.logError(getApplicationContext(), e);
                    }
                }
            }
        });
    }

    /**
     * Looks up the progress label and the animated icon image from the activity's layout.
     */
    private class ViewHolder {
        public TextView lbl_progress;
        public ImageView img_icons;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), new Runnable() {
                @Override
                public void run() {
                    lbl_progress = activity.findViewById(R.id.lbl_progress);
                    img_icons = activity.findViewById(R.id.img_icons);
                }
            });
        }
    }

    /**
     * Continuation used to chain the sync steps; each step calls result once, with false only on a
     * network failure in the profile or product steps.
     */
    interface ISyncCallBack {
        void result(boolean success);
    }
}
