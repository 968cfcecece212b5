/*
 * Lists the syllabi for the stored profile's country and moves to product listing when one is
 * tapped. onCreate sets the layout and calls init, which binds a StatesAdapter whose Handler
 * delivers the tapped item, then starts loadSyllabus. The asynchronous response goes to
 * handleResult, which fills the adapter or, when nothing came back, calls continueWithNextScreen
 * with null as the fallback path.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.StatesAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.service.ApiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyllabusListingActivity extends BaseActivity {
    private StatesAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_listing);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called with true on start and false on stop, so the two calls bracket the time the
        // activity is visible.
        SubscribeView.hideIfExist(this, true);

    }

    @Override
    protected void onStop() {
        super.onStop();
        SubscribeView.hideIfExist(this, false);
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("Select Your Syllabus");
            ListView lvw = findViewById(R.id.lvw_items);
            // The tapped item arrives in msg.obj; returning false means the Handler's own
            // handleMessage also runs after this callback.
            lvw.setAdapter(_adapter = new StatesAdapter(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    continueWithNextScreen((ObjectBase) msg.obj);
                    return false;
                }
            })));
            loadSyllabus();
        });
    }

    final void handleResult(ApiResponse<List<ObjectBase>> result) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // A null body, a null result and an empty list are all treated alike and take the
            // no-item path.
            if (result == null || result.result == null || result.result.size() == 0) {
                SyllabusListingActivity.this.continueWithNextScreen(null);
            } else {
                _adapter.fill(result.result);
            }
        });
    }

    private void continueWithNextScreen(ObjectBase item) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // getCallingActivity is non-null only when this activity was started for a result.
            boolean invokedForResult = (this.getCallingActivity() != null);
            // An id of 0 counts as no selection, the same as a null item.
            if (item == null || item.id == 0) {
                // Only a normal launch shows the error and reopens MainActivity with DATA set to
                // the postal-code listing class name; a caller that expects a result gets just the
                // finish.
                if (!invokedForResult) {
                    Toast.makeText(SyllabusListingActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SyllabusListingActivity.this, MainActivity.class);
                    intent.putExtra("DATA", PostalCodeListingActivity.class.getName());
                    startActivity(intent);
                }
                finish();
            } else {
                Intent intent = new Intent(SyllabusListingActivity.this, ProductListingActivity.class);
                // TAG is forwarded unchanged from this activity's own intent; ID and TEXT come
                // from the tapped item.
                intent.putExtra("TAG", this.getIntent().getStringExtra("TAG"));
                intent.putExtra("ID", item.id);
                intent.putExtra("TEXT", item.text);
                // This activity is not finished here, so pressing back returns to the list.
                startActivity(intent);
            }
        });
    }

    private void loadSyllabus() {
        // Read before the call is enqueued; its countryCode selects which syllabi the server
        // returns.
        final Profile profile = DataManager.getProfile(this);
        AppUtils.loggingContext(getApplicationContext(), () -> {
            ApiClient.instance.getServices().getAllSyllabus_V3(profile.countryCode).enqueue(new Callback<ApiResponse<List<ObjectBase>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<ObjectBase>>> call, Response<ApiResponse<List<ObjectBase>>> response) {
                    // body() is null on an unsuccessful HTTP response, which handleResult routes
                    // to the no-item path.
                    handleResult(response.body());
                }

                @Override
                public void onFailure(Call<ApiResponse<List<ObjectBase>>> call, Throwable t) {
                    // A network failure gives no fallback navigation, so the list stays empty.
                    AppUtils.handleNetworkError(SyllabusListingActivity.this, t, null);
                }
            });
        });
    }
}
