/*
 * Lets a user set a new password after confirming a one-time code sent to the mobile number in the
 * stored profile. onCreateView inflates the layout, binds the ViewHolder and wires the continue
 * button. handleContinueClick checks the two fields, sends the code and opens the verification
 * dialog. That dialog's positive button builds a SecurityInfo and hands it to changePassword,
 * which posts it through the API client behind a wait dialog and pops this fragment off the back
 * stack when the server reports success. The ViewHolder must exist before init runs, because init
 * reads its button.
 */
package com.jalrerel.student.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.dialogs.OtpVerificationDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.SecurityInfo;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends Fragment {

    private ViewHolder _viewHolder;

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_change_password, container, false);
        // The holder is built first because init attaches the click listener to one of its views.
        _viewHolder = new ViewHolder(result);
        init();
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Like the other methods here, the body runs inside AppUtils.loggingContext rather than
     * directly.
     */
    private void init(){
        AppUtils.loggingContext(getActivity(), ()->{
            _viewHolder.btn_continue.setOnClickListener((View v)->{
                handleContinueClick();
            });
        });
    }

    /**
     * The checks run in order and stop at the first failure, each moving focus to the field at
     * fault: a blank or whitespace-only password, then one shorter than 5 characters, then a
     * confirmation that differs. Only when all pass is a code sent and the dialog shown.
     */
    private void handleContinueClick(){
        AppUtils.loggingContext(getActivity(), ()->{
            String password =  _viewHolder.txt_password.getText().toString();
            String confirm  =  _viewHolder.txt_confirm_password.getText().toString();

            if(password == null || password.trim().length() == 0 ){
                Toast.makeText(getActivity(), "Please enter valid password.",Toast.LENGTH_LONG).show();
                _viewHolder.txt_password.requestFocus();
            } else if(password == null || password.length() < 5 ){
                Toast.makeText(getActivity(), "Password should be minimum 5 characters.",Toast.LENGTH_LONG).show();
                _viewHolder.txt_password.requestFocus();
            } else if (password.compareTo(confirm) != 0) {
                Toast.makeText(getActivity(), "Password and Confirm Password is not same.",Toast.LENGTH_LONG).show();
                _viewHolder.txt_confirm_password.requestFocus();
            } else{
                // The profile is dereferenced without a null check, so a stored profile must exist
                // when the fields are valid.
                Profile profile = DataManager.getProfile(getActivity());
                AppUtils.sendOtp(getActivity(), profile.mobile, profile.countryCode);
                OtpVerificationDialog dialog = new OtpVerificationDialog(getActivity(), this);
                // The positive button passes the typed code as the argument, and the neutral
                // button resends to the same number captured above. Other buttons are ignored.
                dialog.attachEventListener((DialogBase dbase, int button, Object argument) -> {
                    if (DialogInterface.BUTTON_POSITIVE == button) {
                        String otp = argument.toString();
                        // Rejects an empty code and one made only of spaces.
                        if( !otp.isEmpty() && otp.trim().length() != 0) {
                            SecurityInfo info = new SecurityInfo();
                            info.deviceId = AppUtils.getDeviceId(getActivity());
                            info.password = password;
                            // The mobile number is read again from DataManager instead of reusing
                            // the profile captured above.
                            info.mobile = DataManager.getProfile(getActivity()).mobile;
                            info.otp = otp;
                            changePassword(dbase, info);
                        }else{
                            Toast.makeText(getActivity(), "Please enter valid OTP.",Toast.LENGTH_LONG).show();
                        }
                    } else if (DialogInterface.BUTTON_NEUTRAL == button) {
                        // Resend the OTP
                        AppUtils.sendOtp(getActivity(), profile.mobile, profile.countryCode);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The API call runs asynchronously. The OTP dialog (dbase) is closed only on the response
     * path, and the wait dialog is hidden on both paths.
     */
    private void changePassword(DialogBase dbase, SecurityInfo info){
        AppUtils.loggingContext(getActivity(), ()->{
            AppUtils.runWithWaitDialog(getActivity(), (WaitDialog dialog)->{
                dialog.show();
                ApiClient.instance.getServices()
                        .changePassword(info)
                        .enqueue(new Callback<ApiResponse<String>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                                // The finally block closes the OTP dialog and hides the wait
                                // dialog even if reading the body throws, for example on a null
                                // status.
                                try {
                                    ApiResponse<String> apiResponse = response.body();
                                    // The comparison ignores case, so "success" also counts. Any
                                    // other status, or a missing body, shows the failure toast and
                                    // keeps this screen.
                                    if (apiResponse != null && apiResponse.status.compareToIgnoreCase("SUCCESS") == 0) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }finally {
                                    dbase.close();
                                    dialog.hide();
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                                // On a network failure only the wait dialog is hidden, so the OTP
                                // dialog stays open, unlike the response path.
                                dialog.hide();
                                AppUtils.handleNetworkError(getActivity(), t, "Operation failed, please try again.");
                            }
                        });
            });
        });
    }

    /**
     * Holds the three views looked up once from the inflated layout.
     */
    private class ViewHolder {

        public View btn_continue;
        public EditText txt_password;
        public EditText txt_confirm_password;

        public ViewHolder(View layout){
            AppUtils.loggingContext(getActivity(), ()->{
                btn_continue = layout.findViewById(R.id.btn_continue);
                txt_password = layout.findViewById(R.id.txt_password);
                txt_confirm_password = layout.findViewById(R.id.txt_confirm_password);
            });
        }
    }
}
