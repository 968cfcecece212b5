/*
 * Lets the user pick a state before moving on to postal code selection. init attaches a
 * StatesAdapter to the list and fetches all states. The adapter reports a tap by sending a Handler
 * message whose obj is the chosen ObjectBase. handleResult skips the list when the server returns
 * zero or one state, and continueWithNextScreen opens PostalCodeListingActivity with the state's
 * id. When this screen was started for a result, it starts the postal code screen for a result
 * too, and onActivityResult relays that screen's answer back unchanged.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.adapters.StatesAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.service.ApiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Shows states' list
public class StateListingActivity extends AppCompatActivity {
    private StatesAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_listing);

        // initialize
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the postal code screen returns, including its result code and a null data
        // intent, is passed straight to this screen's caller before it closes.
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.loggingContext(getApplicationContext(), () -> {
            // check for result
                if (data != null) {
                    // get selected state's id
                    long id = data.getLongExtra("ID", 0);
                }

                // back result
                setResult(resultCode, data);
                finish();
            });
    }

    // Private methods
    private void init(){
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("States");

            // provide adapter
            ListView listView = findViewById(R.id.lvw_items);
            // The adapter sends a message when a state is chosen; msg.obj is cast to ObjectBase
            // without a check.
            Handler handler = new Handler(msg -> {
                // move to next screen
                continueWithNextScreen((ObjectBase)msg.obj);
                return false;
            });

            _adapter = new StatesAdapter(this, handler);
            listView.setAdapter(_adapter);

            // load data
            loadStates();
        });
    }

    // handle result
    final void handleResult(ApiResponse<List<ObjectBase>> response) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // list is empty ?
            if (response == null || response.result == null || response.result.size() == 0) {
                // move to next screen
                continueWithNextScreen(null);
                return;
            }

            // list contains only one item ?
            if (response.result.size() == 1) {
                // move to next screen
                continueWithNextScreen(response.result.get(0));
                return;
            }

            // handle multiple items
            _adapter.fill(response.result);
        });
    }

    // continueWithNextScreen
    private void continueWithNextScreen(ObjectBase state){
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // getCallingActivity is non-null only when this screen was started with
            // startActivityForResult, and that decides whether results must be relayed.
            boolean invokedForResult = getCallingActivity() != null;

            // state exists ?
            if(state != null && state.id != 0) {
                // move to next screen
                Intent intent = new Intent(this, PostalCodeListingActivity.class);
                intent.putExtra("ID", state.id);

                if (!invokedForResult) {
                    startActivity(intent);
                    finish();
                } else {
                    // In result mode this screen stays open so onActivityResult can forward the
                    // postal code screen's answer; the request code 1000 is not checked there.
                    startActivityForResult(intent, 1000);
                }
            } else {
                // back to main
                if (!invokedForResult) {
                    Toast.makeText(this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("DATA", PostalCodeListingActivity.class.getName());

                    startActivity(intent);
                }

                finish();
            }
        });
    }

    // load states
    private void loadStates(){
        AppUtils.loggingContext(getApplicationContext(), () -> {
                ApiClient.instance.getServices().getAllStates().enqueue(new Callback<ApiResponse<List<ObjectBase>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<ObjectBase>>> call, Response<ApiResponse<List<ObjectBase>>> response) {
                        // get information
                        ApiResponse<List<ObjectBase>> info = response.body();

                        // handle result
                        handleResult(info);
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<ObjectBase>>> call, Throwable ex) {
                        // network error
                        AppUtils.handleNetworkError(StateListingActivity.this, ex, null);
                    }
                });
        });
    }
}
