/*
 * Runs the sign-in screen. On creation it binds the views, wires the buttons and fetches the
 * country-code list from the server, falling back to a fixed list when the reply is empty or the
 * call fails. Both sign-in buttons first ask the server whether the typed mobile number is
 * registered. They then check the country code and number locally before opening a password dialog
 * or an OTP dialog. The dialog's positive button calls signIn; a valid session is stored in the
 * shared context and control passes to the loading screen, which replaces this one.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.dialogs.OtpVerificationDialog;
import com.jalrerel.student.dialogs.PasswordDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.SecurityInfo;
import com.jalrerel.student.dto.UserSession;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Built in init before registerEvents and before the country-code request is queued, because
     * the click handlers and the request callback both read its fields.
     */
    private ViewHolder _viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.colorScreenBackground));
            ActionBar actionBar = this.getSupportActionBar();

            if(actionBar != null) {
                actionBar.hide();
            }

            AppUtils.changeStatusBarColor(this,this.getResources().getColor(R.color.colorPrimary));

            // The ViewHolder must exist before registerEvents runs, because registerEvents
            // attaches listeners to the views this lookup finds.
            _viewHolder = new ViewHolder(this);

            registerEvents();

            ApiClient.instance.getServices().getCountryCodes().enqueue(new Callback<ApiResponse<List<String>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    ApiResponse<List<String>> apiResponse = response.body();

                    // An empty list is handled the same as a missing body, so it also falls back
                    // to the built-in codes instead of leaving the spinner with no entries.
                    if(apiResponse == null || apiResponse.result == null || apiResponse.result.size()  == 0) {
                        loadDefaultCountryCodes();
                    } else {
                        loadCountryCodes(apiResponse.result);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    // A failed request falls back the same way, so the spinner is filled on every
                    // path through this callback.
                    loadDefaultCountryCodes();
                }
            });
        });
    }

    /**
     * Fixed fallback list, used when the server supplies no codes; the codes are plain digit
     * strings and are shown exactly as written.
     */
    final void loadDefaultCountryCodes() {
        List<String> codes = new ArrayList<>();
        codes.add("91");
        codes.add("65");
        codes.add("966");
        codes.add("971");
        codes.add("973");
        codes.add("974");

        loadCountryCodes(codes);
    }

    /**
     * Installs a new adapter each time it is called. The dropdown rows use the same
     * simple_spinner_item layout as the closed spinner.
     */
    final void loadCountryCodes(List<String> codes) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, codes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        _viewHolder.spn_country_codes.setAdapter(adapter);
    }

    private void registerEvents() {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            // The register link opens RegisterActivity and finishes this one, so pressing back
            // there does not return to the login screen.
            _viewHolder.lnk_register.setOnClickListener(view -> {
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
            });

            // Each button passes its own sign-in path as the action that proceedIfValid runs only
            // after the server confirms the number.
            _viewHolder.btn_otp_login.setOnClickListener(view -> this.proceedIfValid(()-> signInWithOtp()));
            _viewHolder.btn_password_login.setOnClickListener(view -> this.proceedIfValid(()-> signInWithPassword()));
        });
    }

    private void signInWithPassword() {
        // The password dialog opens only if showDialog's country-code and mobile checks pass; this
        // listener acts on the positive button only.
        AppUtils.loggingContext(getApplicationContext(), ()-> this.showDialog(()-> new PasswordDialog(this).attachEventListener((base, buttonId, data) -> {
            if(DialogInterface.BUTTON_POSITIVE == buttonId) {
                String password = data.toString();

                // Rejects a password that is empty or only whitespace, for example "   "; a valid
                // password is sent untrimmed.
                if (!password.isEmpty() && password.trim().length() != 0) {
                    // An empty OTP marks this as a password sign-in. The dialog is passed along so
                    // that signIn can close it, which it does only on success.
                    this.signIn(base, password, "");
                } else {
                    Toast.makeText(this, "Please enter valid password.", Toast.LENGTH_LONG).show();
                }
            }
        }).show()));
    }

    // Runs the action only if the mobile number is registered on the server.
    private void proceedIfValid(Runnable runnable) {
        // The number is read once, when the button is clicked; the registration lookup uses it
        // untrimmed.
        String mobileNumber =_viewHolder.txt_mobile.getText().toString();

        AppUtils.runWithWaitDialog(this, dialog -> {
            dialog.show();

            ApiClient.instance.getServices().findCustomerByMobile(mobileNumber).enqueue(new Callback<ApiResponse<IdInfo>>() {
                @Override
                public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                    dialog.hide();

                    try {
                        ApiResponse<IdInfo> apiResponse = response.body();

                        // A missing body, a missing result or an id of zero or less all count as
                        // not registered. For example, result.id = 0 shows the toast and the
                        // action does not run.
                        if (apiResponse == null || apiResponse.result == null || apiResponse.result.id <= 0) {
                            Toast.makeText(LoginActivity.this, "This mobile number is not registered with us", Toast.LENGTH_SHORT).show();
                        } else {
                            // The follow-up action runs inside this try block, so an exception it
                            // throws is also caught, logged and reported below.
                            runnable.run();
                        }
                    } catch (Exception ex) {
                        AppUtils.logError(LoginActivity.this, ex);

                        Toast.makeText(LoginActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                    dialog.hide();

                    // Passes no custom message, unlike signIn's failure path, which supplies one.
                    AppUtils.handleNetworkError(LoginActivity.this, t, null);
                }
            });
        });
    }

    private void signInWithOtp() {
        AppUtils.loggingContext(getApplicationContext(), ()-> this.showDialog(()-> {
            // The OTP is requested as soon as the checks pass, before the dialog appears. The
            // request uses the untrimmed number and the selected country code.
            AppUtils.sendOtp(this, _viewHolder.txt_mobile.getText().toString(), _viewHolder.spn_country_codes.getSelectedItem().toString());

            new OtpVerificationDialog(this).attachEventListener((base, buttonId, data) -> {
                if (DialogInterface.BUTTON_POSITIVE == buttonId) {
                    String otp = data.toString();

                    if (!otp.isEmpty() && otp.trim().length() != 0) {
                        // An empty password marks this as an OTP sign-in. The dialog stays open
                        // until signIn succeeds.
                        this.signIn(base, "", otp);
                    } else {
                        Toast.makeText(this, "Please enter valid OTP.", Toast.LENGTH_LONG).show();
                    }
                } else if(DialogInterface.BUTTON_NEUTRAL == buttonId){
                    AppUtils.sendOtp(this, _viewHolder.txt_mobile.getText().toString(), _viewHolder.spn_country_codes.getSelectedItem().toString());
                }
            }).show();
        }));
    }

    /**
     * Shared check before either dialog: a blank country code or a mobile number shorter than 6
     * characters after trimming stops the flow with a toast and moves focus to that field. For
     * example, " 12345 " is rejected and "123456" passes.
     */
    private void showDialog(Runnable runnable) {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            String countryCode = this._viewHolder.spn_country_codes.getSelectedItem().toString();

            if (countryCode.isEmpty() || countryCode.trim().length() == 0) {
                Toast.makeText(this, "Please select valid country code", Toast.LENGTH_LONG).show();
                this._viewHolder.spn_country_codes.requestFocus();

                return;
            }

            String mobileNumber = this._viewHolder.txt_mobile.getText().toString();

            if (mobileNumber.isEmpty() || mobileNumber.trim().length() < 6) {
                Toast.makeText(this, "Please enter valid mobile number", Toast.LENGTH_LONG).show();
                this._viewHolder.txt_mobile.requestFocus();

                return;
            }

            // The keyboard is hidden before the action runs, so it does not cover the dialog.
            AppUtils.hideKeyboard(this);

            runnable.run();
        });
    }

    /**
     * Called only after signIn has confirmed a positive id and a non-blank token. It stores the
     * token, the user id (boxed as Long) and the mobile, then opens LoadingActivity.
     */
    final void completeSignIn(UserSession userSession) {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            MTAContext.getInstance(this).setToken(userSession.token);
            MTAContext.getInstance(this).set("__USER_ID", Long.valueOf(userSession.id));
            MTAContext.getInstance(this).set("__USER_MOBILE", userSession.mobile);

            Intent intent = new Intent(this, LoadingActivity.class);
            // The extra carries this class's name, so the loading screen receives the screen it
            // was started from.
            intent.putExtra("DATA", LoginActivity.class.getName());
            startActivity(intent);
            // finish removes the login screen, so back from the next screen does not return here.
            finish();
        });
    }

    private void signIn(DialogBase base, String password, String otp) {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            SecurityInfo securityInfo = new SecurityInfo();
            // Only this request trims the number; the registration lookup and the OTP request send
            // the text as typed.
            securityInfo.mobile = _viewHolder.txt_mobile.getText().toString().trim();
            securityInfo.deviceId = AppUtils.getDeviceId(this);
            securityInfo.password = password;
            securityInfo.otp = otp;

            AppUtils.runWithWaitDialog(this, dialog -> {
                dialog.show();

                ApiClient.instance.getServices().signIn(securityInfo).enqueue(new Callback<ApiResponse<UserSession>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<UserSession>> call, Response<ApiResponse<UserSession>> response) {
                        dialog.hide();
                        ApiResponse<UserSession> apiResponse = response.body();

                        // There are three outcomes: a missing body or status gives a generic
                        // error; any status other than SUCCESS (compared ignoring case) gives
                        // "Invalid login details"; success with no positive id or a blank token
                        // also gives "Invalid login details".
                        if (apiResponse == null || apiResponse.status == null) {
                            Toast.makeText(LoginActivity.this, "Operation failed, please try again.", Toast.LENGTH_LONG).show();
                        } else if (apiResponse.status.compareToIgnoreCase("SUCCESS") != 0) {
                            Toast.makeText(LoginActivity.this, "Invalid login details.", Toast.LENGTH_LONG).show();
                        } else {
                            if (apiResponse.result == null || apiResponse.result.id <= 0
                                    || apiResponse.result.token == null || apiResponse.result.token.trim().length() <= 0) {
                                Toast.makeText(LoginActivity.this, "Invalid login details.", Toast.LENGTH_LONG).show();
                            } else {
                                // The session is stored and the next screen started before the
                                // dialog closes; on every failure path the dialog stays open so
                                // the user can retry.
                                LoginActivity.this.completeSignIn(apiResponse.result);
                                base.close();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<UserSession>> call, Throwable t) {
                        dialog.hide();

                        AppUtils.handleNetworkError(LoginActivity.this, t, "Operation failed, please try again.");
                    }
                });
            });
        });
    }

    /**
     * Holds the layout's views, looked up once, so the handlers do not repeat findViewById.
     */
    private class ViewHolder {
        public EditText txt_mobile;
        public AppCompatSpinner spn_country_codes;

        public View btn_password_login;
        public View btn_otp_login;
        public View lnk_register;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), ()-> {
                txt_mobile = activity.findViewById(R.id.txt_mobile);
                btn_password_login = activity.findViewById(R.id.btn_password_login);
                btn_otp_login = activity.findViewById(R.id.btn_otp_login);
                lnk_register = activity.findViewById(R.id.lnk_register);
                spn_country_codes = activity.findViewById(R.id.spn_country_codes);
            });
        }
    }
}
