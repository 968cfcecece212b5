/*
 * Lets the user pick a post office by typing the start of a postal code, from a list downloaded
 * once for the partner id in the "ID" extra. onCreate runs init, which starts the download in
 * loadPostalCodes and wires up the list adapter and the text field. Each change to the text calls
 * filterData, which scans the downloaded _data on a background thread and shows up to ten matches.
 * A tap in the adapter reaches savePostalCode through a Handler message. If another activity
 * started this one for a result, the pick is handed back to it; otherwise it is saved on the
 * server and in the local profile, and MainActivity is opened. completeTask is where every
 * finishing path closes the activity.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.PostOfficesAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.PostOffice;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.StatePostOfficeData;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostalCodeListingActivity extends AppCompatActivity {
    /**
     * Looked-up views, set in init before any listener that reads them is attached.
     */
    private ViewHolder _viewHolder;
    /**
     * Downloaded post offices; null until loadPostalCodes parses a response, and read by the
     * filter thread in filterData.
     */
    StatePostOfficeData _data;
    /**
     * Adapter shown in the list, assigned in init; filterData refills it with the current matches.
     */
    private PostOfficesAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postal_code_listing);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("Location Search");
            _viewHolder = new ViewHolder(this);
            // The download is only enqueued here, and its callback runs later on the main thread,
            // by which time _adapter has been assigned; with no partner id, completeTask(null)
            // runs at once and never touches the adapter.
            loadPostalCodes();

            _viewHolder.lvw_items.setAdapter(
                    _adapter = new PostOfficesAdapter(this, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            runOnUiThread(() -> savePostalCode((PostOffice) msg.obj));
                            return false;
                        }
                    })));
            _viewHolder.txt_postal_code.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change to the text, including clearing it, starts a new filter pass.
                    filterData();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        });
    }

    final void savePostalCode(final PostOffice data) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A non-null calling activity means this screen was started for a result, so the pick
            // is only handed back and nothing is saved.
            boolean isSelectionMode = this.getCallingActivity() != null;
            if (isSelectionMode) {
                completeTask(data);
            } else {
                AppUtils.runWithWaitDialog(this, (showDialog) -> {
                    showDialog.show();
                    Callback<ApiResponse<IdInfo>> callback = new Callback<ApiResponse<IdInfo>>() {
                        @Override
                        public void onResponse(@NonNull Call<ApiResponse<IdInfo>> call, @NonNull Response<ApiResponse<IdInfo>> response) {
                            try {
                                ApiResponse<IdInfo> body = response.body();
                                if (body != null) {
                                    IdInfo idInfo = body.result;
                                    // Only a positive id in the result counts as saved; a null
                                    // body, a null result or an id of 0 or less falls through to
                                    // the toast.
                                    if (idInfo != null && idInfo.id > 0) {
                                        updateLocalData(data);
                                        completeTask(data);
                                        // The return still runs the finally block, so the wait
                                        // dialog is hidden on success as well.
                                        return;
                                    }
                                }
                                Toast.makeText(PostalCodeListingActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            } finally {
                                showDialog.hide();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ApiResponse<IdInfo>> call, @NonNull Throwable t) {
                            showDialog.hide();
                            AppUtils.handleNetworkError(PostalCodeListingActivity.this, t, "Operation failed, please try again.");
                        }
                    };
                    // The id is sent as a string, for example id 42 becomes "42".
                    ApiClient.instance.getServices().savePostalCode("" + data.id).enqueue(callback);
                });
            }
        });
    }

    final void updateLocalData(PostOffice data) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(PostalCodeListingActivity.this);
            if (profile != null) {
                // A fresh ObjectBase replaces any earlier postal code; when no profile is stored,
                // nothing is written.
                profile.postalCode = new ObjectBase();
                profile.postalCode.id = data.id;
                profile.postalCode.text = data.name;
                DataManager.setProfile(PostalCodeListingActivity.this, profile);
            }
        });
    }

    final void filterData() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            String inputValue = _viewHolder.txt_postal_code.getText().toString().trim();
            if (inputValue == null || inputValue.trim().length() == 0) {
                // Empty or blank input clears the list instead of showing every post office.
                _adapter.fill(new ArrayList<>());
            } else {
                // Each keystroke starts its own scan thread, and each thread keeps the inputValue
                // it was started with.
                new Thread(() -> {
                    List<PostOffice> data = new ArrayList<>();
                    try {
                        // If _data or its list is not yet set, the loop throws; the catch logs the
                        // error and an empty result is still posted.
                        for (PostOffice item : _data.postOffices) {
                            // This is a prefix match in list order that stops at ten. For input
                            // "56", the first ten post offices whose postalCode starts with "56"
                            // are kept.
                            if (item.postalCode.startsWith(inputValue)) {
                                data.add(item);
                                if (data.size() >= 10) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(PostalCodeListingActivity.this, e);
                    }
                    runOnUiThread(() -> {
                        // A scan for text that has since changed is dropped.
                        if (inputValue.equals(_viewHolder.txt_postal_code.getText().toString().trim()))
                            _adapter.fill(data);
                    });
                }).start();
            }
        });
    }

    private void loadPostalCodes() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Partner id from the "ID" extra. It is 0 when the extra is absent, and then the
            // screen closes at once through completeTask(null).
            long partnerId = getIntent().getLongExtra("ID", 0);
            if (partnerId > 0) {
                AppUtils.runWithWaitDialog(this, (showDialog) -> {
                    showDialog.show();
                    Callback<ApiResponse<String>> callback = new Callback<ApiResponse<String>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                            showDialog.hide();
                            ApiResponse<String> result = response.body();
                            if (result != null) {
                                // A null body or a blank result string does nothing further: the
                                // dialog is already hidden and the screen stays open with no data.
                                if (result.result != null && result.result.trim().length() > 0) {
                                    try {
                                        // The result is a compressed string that
                                        // AppUtils.decompress turns into JSON for Gson to read as
                                        // StatePostOfficeData. A failure in either step is ignored
                                        // and leaves _data as it was.
                                        String json = AppUtils.decompress(result.result);
                                        _data = new Gson().fromJson(json, StatePostOfficeData.class);
                                    } catch (Exception e1) {

                                    }
                                    // handleResult inspects _data, so a failed parse ends in the
                                    // toast and exit there.
                                    handleResult();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                            showDialog.hide();
                            // A null message is passed here, unlike the save path, which supplies
                            // its own text.
                            AppUtils.handleNetworkError(PostalCodeListingActivity.this, t, null);
                        }
                    };
                    ApiClient.instance.getServices().getPostOfficesZip("" + partnerId).enqueue(callback);
                });
            } else {
                completeTask(null);
            }
        });
    }

    final void handleResult() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A missing or empty post office list ends the screen. When data is present nothing
            // happens, and the user can start typing.
            if (_data == null || _data.postOffices == null || _data.postOffices.size() == 0) {
                Toast.makeText(PostalCodeListingActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                completeTask(null);
            }
        });
    }

    final void completeTask(PostOffice data) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            boolean isSelectionMode = this.getCallingActivity() != null;
            if (isSelectionMode) {
                // Without a post office (no data loaded) the caller gets a cancelled result.
                if (data != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ID", data.id);
                    returnIntent.putExtra("TEXT", data.postalCode);
                    // The caller receives the post office id under "ID" and its postal code, not
                    // its name, under "TEXT".
                    setResult(new Constants().CONST_ACTIVITY_RESULT_POSTAL_CODE, returnIntent);
                }
            } else {
                Intent i = new Intent(PostalCodeListingActivity.this, MainActivity.class);
                // "DATA" carries the full name of this class.
                i.putExtra("DATA", PostalCodeListingActivity.class.getName());
                startActivity(i);
            }
            // Reached in both modes, so this screen always closes here.
            finish();
        });
    }

    // view holder to maintain view variables
    private class ViewHolder {
        public EditText txt_postal_code;
        public ListView lvw_items;

        /**
         * Looks up the two views from the activity's layout; it must run after setContentView, or
         * both stay null.
         */
        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                txt_postal_code = activity.findViewById(R.id.txt_postal_code);
                lvw_items = activity.findViewById(R.id.lvw_items);
            });
        }
    }
}
