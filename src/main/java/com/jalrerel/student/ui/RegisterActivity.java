/*
 * Drives the student sign-up screen: it fills the country-code, syllabus and class spinners from
 * the API, validates the form, and runs a two-step registration confirmed by OTP. Choosing a
 * country code reloads the syllabi, and choosing a syllabus reloads the classes, so each spinner's
 * list depends on the selection above it. The syllabus and class spinners keep the chosen item's
 * id in their view tag, with 0 meaning the placeholder row, and the form reads those tags on
 * submit. Sign-up first posts the form to get a sign-up id, then opens an OTP dialog whose code is
 * posted with that id. A valid session is stored and the app moves on to the loading screen.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.dialogs.OtpVerificationDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.RegistrationCompletionRequest;
import com.jalrerel.student.dto.RegistrationInitRequest;
import com.jalrerel.student.dto.UserSession;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reaches every widget through _viewHolder, which init creates before it attaches any listener or
 * starts any loader.
 */
public class RegisterActivity extends AppCompatActivity {
    //region Init
    ViewHolder _viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The layout must be inflated before init runs, because ViewHolder resolves each widget
        // with findViewById on this content and would otherwise get null.
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _viewHolder = new ViewHolder(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorScreenBackground));
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme provides no action bar, so hide is
            // called only when one exists.
            if (null != actionBar) {
                actionBar.hide();
            }
            AppUtils.changeStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
            _viewHolder.btn_continue.setOnClickListener(view -> handleContinueClick());
            // Going to login finishes this activity, so pressing back from login does not return
            // to the half-filled form.
            _viewHolder.lnk_login.setOnClickListener(view -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
            // The terms link target lives in the view's tag, which loadContactDetails sets once
            // contact info arrives; until then the tag is null and an empty string is passed on.
            _viewHolder.lnk_tnc.setOnClickListener(view -> {
                openBrowser(null == view.getTag() ? "" : view.getTag().toString());
            });
            // Syllabi are loaded once here, before the country spinner has an adapter, so this
            // first request goes out with an empty code; the listener below reloads them whenever
            // a code is selected.
            loadSyllabus();
            _viewHolder.spn_country_codes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    loadSyllabus();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With no code selected, both dependent spinners are reset to their
                    // placeholder rows alone, which also resets their tags to 0.
                    RegisterActivity.this.
                            fillSyllabus(new ArrayList<>());
                    RegisterActivity.this.
                            fillProducts(new ArrayList<>());
                }
            });
            // A null body, a null result, an empty list or any network failure all fall back to
            // the built-in codes, so the country spinner is not left without an adapter.
            ApiClient.instance.getServices().getCountryCodes().enqueue(new Callback<ApiResponse<List<String>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    ApiResponse<List<String>> objRes = response.body();
                    if ((null == objRes) || (null == objRes.result) || (0 == objRes.result.size())) {
                        loadDefaultCountryCodes();
                    } else {
                        loadCountryCodes(objRes.result);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    loadDefaultCountryCodes();
                }
            });
        });
    }

    /**
     * Fallback list for when the server gives no codes; as the first entry, 91 is the spinner's
     * initial selection once the adapter is set.
     */
    final void loadDefaultCountryCodes() {
        List<String> lstCodes = new ArrayList<>();
        lstCodes.add("91");
        lstCodes.add("65");
        lstCodes.add("966");
        lstCodes.add("968");
        lstCodes.add("971");
        lstCodes.add("973");
        lstCodes.add("974");
        loadCountryCodes(lstCodes);
    }

    /**
     * Replaces the country spinner's adapter; its drop-down rows reuse the plain spinner item
     * layout, not the drop-down layout that the other two spinners use.
     */
    final void loadCountryCodes(List<String> codes) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, codes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        _viewHolder.spn_country_codes.setAdapter(adapter);
    }

    private void openBrowser(String url) {
        try {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://" + url;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception ex) {
            AppUtils.logError(getApplicationContext(), ex);
        }
    }
    //endregion

    //region Signup Sequence:
    private void handleContinueClick() {
        // Every field is read into the request first and then checked in screen order; each failed
        // check shows one message, focuses the field where it can, and returns, so one tap reports
        // only the first problem.
        AppUtils.loggingContext(getApplicationContext(), () -> {
            RegistrationInitRequest objRequest = new RegistrationInitRequest();
            objRequest.fullName = _viewHolder.txt_name.getText().toString();
            objRequest.mobile = _viewHolder.txt_mobile.getText().toString();
            try {
                // getSelectedItem returns null when the spinner has no items, and toString then
                // throws; the exception is swallowed, countryCode is left as it was, and the
                // country-code check below reports it.
                objRequest.countryCode = _viewHolder.spn_country_codes.getSelectedItem().toString();
            } catch (Exception ex) {
            }
            // The class spinner's tag holds the chosen product id, or 0 while the placeholder row
            // is selected, as fillProducts sets it.
            objRequest.standard = Integer.parseInt(_viewHolder.spn_product.getTag().toString());
            objRequest.password = _viewHolder.txt_password.getText().toString();
            objRequest.deviceId = AppUtils.getDeviceId(RegisterActivity.this);
            // If neither radio button is checked, gender is left unset and the gender check
            // rejects it; otherwise M or F follows the male button.
            if (_viewHolder.rb_male.isChecked() || _viewHolder.rb_female.isChecked()) {
                objRequest.gender = _viewHolder.rb_male.isChecked() ? "M" : "F";
            }
            // The syllabus id is read from the spinner tag only for validation; it is not put into
            // the request.
            String syllabusTag = _viewHolder.spn_syllabus.getTag().toString();
            long syllabusId = Integer.parseInt(syllabusTag);

            if ((null == objRequest.fullName) || (objRequest.fullName.trim().length() == 0)) {
                Toast.makeText(RegisterActivity.this, "Please enter your name.", Toast.LENGTH_LONG).show();
                _viewHolder.txt_name.requestFocus();
                return;
            }
            if ((null == objRequest.gender) || (objRequest.gender.trim().length() == 0)) {
                Toast.makeText(RegisterActivity.this, "Please select your gender.", Toast.LENGTH_LONG).show();
                return;
            }
            if ((null == objRequest.countryCode) || (objRequest.countryCode.trim().length() == 0)) {
                Toast.makeText(RegisterActivity.this, "Please select your country code.", Toast.LENGTH_LONG).show();
                _viewHolder.spn_country_codes.requestFocus();
                return;
            }
            // The mobile number is trimmed before its length is checked: 12345 with spaces around
            // it trims to 5 characters and is rejected, while 123456 passes.
            if ((null == objRequest.mobile) || (objRequest.mobile.trim().length() < 6)) {
                Toast.makeText(RegisterActivity.this, "Please enter valid mobile number.", Toast.LENGTH_LONG).show();
                _viewHolder.txt_mobile.requestFocus();
                return;
            }
            if (syllabusId <= 0) {
                Toast.makeText(RegisterActivity.this, "Please select any syllabus.", Toast.LENGTH_LONG).show();
                _viewHolder.spn_syllabus.requestFocus();
                return;
            }
            if (objRequest.standard <= 0) {
                Toast.makeText(RegisterActivity.this, "Please select your class.", Toast.LENGTH_LONG).show();
                _viewHolder.spn_product.requestFocus();
                return;
            }
            if ((null == objRequest.password) || (objRequest.password.trim().length() == 0)) {
                Toast.makeText(RegisterActivity.this, "Please enter your new password.", Toast.LENGTH_LONG).show();
                _viewHolder.txt_password.requestFocus();
                return;
            }
            // Unlike the blank check above, this length test does not trim, so four letters plus a
            // trailing space count as 5 characters and pass.
            if ((null == objRequest.password) || (objRequest.password.length() < 5)) {
                Toast.makeText(RegisterActivity.this, "Password should be minimum 5 characters.", Toast.LENGTH_LONG).show();
                _viewHolder.txt_password.requestFocus();
                return;
            }
            if (!_viewHolder.chk_tnc.isChecked()) {
                Toast.makeText(RegisterActivity.this, "Please agree our terms and conditions.", Toast.LENGTH_LONG).show();
                _viewHolder.chk_tnc.requestFocus();
                return;
            }
            // Only a form that passes every check reaches the network call.
            initSignUp(objRequest);
        });
    }

    /**
     * Opens the OTP dialog for the sign-up id returned by initSignUp; the lambda captures
     * signUpId, so each submitted code is sent against that pending registration.
     */
    final void initCompleteSignUp(long signUpId) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            new OtpVerificationDialog(RegisterActivity.this)
                    .attachEventListener((dlgOtp, response, data) -> {
                        // -1: OTP submitted, -3: resend requested
                        if (DialogInterface.BUTTON_POSITIVE == response) {
                            String strData = data.toString();
                            // A blank code gets a message and the listener returns without closing
                            // the dialog, since only a successful completeSignUp closes it.
                            if (strData.isEmpty() || (strData.trim().length() == 0)) {
                                Toast.makeText(RegisterActivity.this, "Please enter valid OTP.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            RegistrationCompletionRequest objRegistrationOtp = new RegistrationCompletionRequest();
                            objRegistrationOtp.deviceId = AppUtils.getDeviceId(RegisterActivity.this);
                            objRegistrationOtp.id = signUpId;
                            objRegistrationOtp.otp = strData;
                            completeSignUp(dlgOtp, objRegistrationOtp);
                        } else if (DialogInterface.BUTTON_NEUTRAL == response) {
                            // Resend reads the mobile number and country code from the form at the
                            // moment of the tap, not from the request that started sign-up.
                            AppUtils.sendOtp(RegisterActivity.this,
                                    _viewHolder.txt_mobile.getText().toString(),
                                    _viewHolder.spn_country_codes.getSelectedItem().toString());
                        }
                    })
                    .show();
        });

    }

    /**
     * Stores the session token, user id and mobile in MTAContext, then starts LoadingActivity with
     * this class's name in the DATA extra and finishes, which takes the register screen off the
     * back stack.
     */
    final void handleResult(UserSession session) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            MTAContext.getInstance(this).setToken(session.token);
            MTAContext.getInstance(this).set("__USER_ID", Long.valueOf(session.id));
            MTAContext.getInstance(this).set("__USER_MOBILE", session.mobile);

            Intent intRegistration = new Intent(RegisterActivity.this, LoadingActivity.class);
            intRegistration.putExtra("DATA", RegisterActivity.class.getName());
            startActivity(intRegistration);
            RegisterActivity.this.finish();
        });
    }

    /**
     * Posts the OTP with the sign-up id; the dialog closes only after a session with a positive id
     * and a non-blank token has been handled, so any other reply leaves it open for another try.
     */
    private void completeSignUp(DialogBase dlgB, RegistrationCompletionRequest objRequest) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (waitDialog) -> {
                waitDialog.show();
                ApiClient.instance.getServices().completeSignUp(objRequest)
                        .enqueue(new Callback<ApiResponse<UserSession>>() {
                            @Override
                            public void onResponse(@NonNull Call<ApiResponse<UserSession>> call, @NonNull Response<ApiResponse<UserSession>> response) {
                                // The wait dialog is hidden first in both callbacks, so it is gone
                                // before any message or screen change.
                                waitDialog.hide();
                                ApiResponse<UserSession> objRes = response.body();
                                // A body whose result has id 0 or a blank token counts as failure,
                                // even though the HTTP call itself succeeded.
                                if ((null != objRes) && (null != objRes.result) && (objRes.result.id > 0) &&
                                        (null != objRes.result.token) && (objRes.result.token.trim().length() > 0)) {
                                    handleResult(objRes.result);
                                    dlgB.close();
                                    return;
                                }
                                Toast.makeText(RegisterActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(@NonNull Call<ApiResponse<UserSession>> call, @NonNull Throwable t) {
                                waitDialog.hide();
                                AppUtils.handleNetworkError(RegisterActivity.this, t, "Operation failed, please try again.");
                            }
                        });

            });
        });
    }

    /**
     * First step of sign-up: posts the validated form and, when the server returns a positive
     * sign-up id, moves on to OTP entry.
     */
    private void initSignUp(RegistrationInitRequest objRequest) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (waitDialog) -> {
                waitDialog.show();
                ApiClient.instance.getServices().initiateSignUp(objRequest)
                        .enqueue(new Callback<ApiResponse<IdInfo>>() {
                            @Override
                            public void onResponse(@NonNull Call<ApiResponse<IdInfo>> call, @NonNull Response<ApiResponse<IdInfo>> response) {
                                waitDialog.hide();
                                ApiResponse<IdInfo> objRes = response.body();
                                // EXIST is tested case-insensitively and before the result, so an
                                // already registered number gets its own message, with the mobile
                                // field focused and selected for editing, whatever the result
                                // holds.
                                if ((null != objRes) && null != objRes.status && (objRes.status.compareToIgnoreCase("EXIST") == 0)) {
                                    Toast.makeText(RegisterActivity.this,
                                            "This mobile number is already registered with us.", Toast.LENGTH_SHORT).show();
                                    _viewHolder.txt_mobile.requestFocus();
                                    _viewHolder.txt_mobile.selectAll();
                                    return;
                                }
                                // Any other body without a result id above 0 is treated as a
                                // generic failure, and the form stays as it is.
                                if ((null != objRes) && (null != objRes.result) && (objRes.result.id > 0)) {
                                    initCompleteSignUp(objRes.result.id);
                                } else {
                                    Toast.makeText(RegisterActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ApiResponse<IdInfo>> call, @NonNull Throwable t) {
                                waitDialog.hide();
                                AppUtils.handleNetworkError(RegisterActivity.this, t, "Operation failed, please try again.");
                            }
                        });
            });
        });
    }
    //endregion

    //region Contact Details:
    private void loadContactDetails() {
        // Runs each time the syllabus list is refilled; a missing or blank terms URL returns early
        // and leaves the link's current tag as it is.
        AppUtils.loggingContext(getApplicationContext(), () -> {
            DataManager.getContactInfo(RegisterActivity.this, (contactInfo -> {
                if ((null == contactInfo) || (null == contactInfo.tncUrl) || (contactInfo.tncUrl.trim().length() <= 0)) {
                    return;
                }
                _viewHolder.lnk_tnc.setTag(contactInfo.tncUrl);
            }));
        });
    }
    //endregion

    //region Syllabus Loading:
    final void loadSyllabus() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (waitDialog -> {
                // The code stays empty when nothing is selected, as on the first call from init;
                // the empty catch covers the null returned by getSelectedItem in that case.
                String countryCode = "";
                try {
                    countryCode = _viewHolder.spn_country_codes.getSelectedItem().toString();
                } catch (Exception ex) {
                }
                waitDialog.show();
                ApiClient.instance.getServices().getAllSyllabus_V3(countryCode)
                        .enqueue(new Callback<ApiResponse<List<ObjectBase>>>() {
                            @Override
                            public void onResponse(@NonNull Call<ApiResponse<List<ObjectBase>>> call, @NonNull Response<ApiResponse<List<ObjectBase>>> response) {
                                // fillSyllabus runs inside try so that the wait dialog is hidden
                                // in finally even if it throws; a null body or result fills the
                                // spinner with only its placeholder.
                                try {
                                    List<ObjectBase> items = new ArrayList<>();
                                    ApiResponse<List<ObjectBase>> objRes = response.body();
                                    if ((null != objRes) && (null != objRes.result)) {
                                        items.addAll(objRes.result);
                                    }
                                    fillSyllabus(items);
                                } finally {
                                    waitDialog.hide();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ApiResponse<List<ObjectBase>>> call, @NonNull Throwable t) {
                                // On failure the syllabus spinner keeps the list it had before.
                                Toast.makeText(RegisterActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                                waitDialog.hide();
                            }
                        });
            }));
        });
    }

    /**
     * Rebuilds the syllabus spinner with a placeholder at position 0, so adapter position p maps
     * to syllabus.get(p - 1): with two syllabi, position 2 stores the id of the list's second item
     * in the tag.
     */
    final void fillSyllabus(List<ObjectBase> syllabus) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            List<String> syllabusNames = new ArrayList<>();
            syllabusNames.add("Select Your Syllabus");
            for (ObjectBase objBase : syllabus) {
                syllabusNames.add(objBase.text);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, syllabusNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The tag is reset to 0 before the new adapter is attached, so an id from the previous
            // list is not submitted with this one.
            _viewHolder.spn_syllabus.setTag(0);
            _viewHolder.spn_syllabus.setAdapter(adapter);
            // A new listener is set on each fill because it captures this call's syllabus list, on
            // which its position mapping depends.
            _viewHolder.spn_syllabus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    long syllabusId = 0;
                    try {
                        // Choosing the placeholder greys its text, stores 0 and still calls
                        // loadProducts with 0, which empties the class spinner.
                        if (position == 0) {
                            _viewHolder.spn_syllabus.setTag(0);
                            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#AAAAAA"));
                        } else {
                            syllabusId = syllabus.get(position - 1).id;
                            _viewHolder.spn_syllabus.setTag(syllabusId);
                        }
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        // A selection reloads the classes for the chosen syllabus, so the class
                        // choice starts over whenever the syllabus changes.
                        loadProducts(syllabusId);
                    } catch (Exception ex) {
                        AppUtils.logError(RegisterActivity.this, ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            loadContactDetails();
        });
    }
    //endregion

    //region Products Loading:
    final void loadProducts(long syllabusId) {
        // A non-positive id makes no network call and resets the class spinner to its placeholder
        // alone.
        if (syllabusId <= 0) {
            fillProducts(null);
            return;
        }
        AppUtils.loggingContext(getApplicationContext(), () -> {
            AppUtils.runWithWaitDialog(this, (waitDialog -> {
                waitDialog.show();
                ApiClient.instance.getServices().getAllProducts(syllabusId)
                        .enqueue(new Callback<ApiResponse<List<ProductBase>>>() {
                            @Override
                            public void onResponse(@NonNull Call<ApiResponse<List<ProductBase>>> call, @NonNull Response<ApiResponse<List<ProductBase>>> response) {
                                // As in syllabus loading, a null body or result gives an empty
                                // list, and the wait dialog is hidden in finally.
                                try {
                                    List<ProductBase> products = new ArrayList<>();
                                    ApiResponse<List<ProductBase>> objRes = response.body();
                                    if ((null != objRes) && (null != objRes.result)) {
                                        products.addAll(objRes.result);
                                    }
                                    fillProducts(products);
                                } finally {
                                    waitDialog.hide();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ApiResponse<List<ProductBase>>> call, @NonNull Throwable t) {
                                Toast.makeText(RegisterActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                                waitDialog.hide();
                            }
                        });
            }));
        });
    }

    /**
     * Treats null as an empty list and rebuilds the class spinner with a placeholder at position
     * 0; the listener maps position p to products.get(p - 1). When products is null, only position
     * 0 exists, so the null list is never indexed.
     */
    final void fillProducts(List<ProductBase> products) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            List<String> productNames = new ArrayList<>();
            productNames.add("Select Your Class");
            if (null != products) {
                for (ProductBase prd : products) {
                    productNames.add(prd.name);
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, productNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The tag is reset before the adapter is set, so a class id from an earlier syllabus
            // cannot reach the request.
            _viewHolder.spn_product.setTag(0);
            _viewHolder.spn_product.setAdapter(adapter);
            _viewHolder.spn_product.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // The placeholder row is greyed and stores 0, which the class check in
                        // handleContinueClick rejects.
                        if (position == 0) {
                            _viewHolder.spn_product.setTag(0);
                            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#AAAAAA"));
                        } else {
                            // This product id is what handleContinueClick parses into the
                            // request's standard field.
                            _viewHolder.spn_product.setTag(products.get(position - 1).id);
                        }
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    } catch (Exception ex) {
                        AppUtils.logError(RegisterActivity.this, ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        });
    }
    //endregion

    class ViewHolder {
        public Spinner spn_syllabus;
        public EditText txt_mobile;
        public EditText txt_name;
        public Spinner spn_product;
        public EditText txt_password;
        public RadioButton rb_male;
        public RadioButton rb_female;
        public View btn_continue;
        public View lnk_login;
        public View lnk_tnc;
        public CheckBox chk_tnc;
        public AppCompatSpinner spn_country_codes;

        /**
         * Looks up every widget on the given activity once; onCreate calls setContentView before
         * init creates this holder.
         */
        public ViewHolder(Activity ctx) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                txt_name = ctx.findViewById(R.id.txt_name);
                txt_mobile = ctx.findViewById(R.id.txt_mobile);
                spn_product = ctx.findViewById(R.id.spn_product);
                spn_syllabus = ctx.findViewById(R.id.spn_syllabus);
                txt_password = ctx.findViewById(R.id.txt_password);
                rb_male = ctx.findViewById(R.id.rb_male);
                rb_female = ctx.findViewById(R.id.rb_female);
                btn_continue = ctx.findViewById(R.id.btn_continue);
                lnk_login = ctx.findViewById(R.id.lnk_login);
                lnk_tnc = ctx.findViewById(R.id.lnk_tnc);
                chk_tnc = ctx.findViewById(R.id.chk_tnc);
                spn_country_codes = ctx.findViewById(R.id.spn_country_codes);
            });
        }
    }
}
