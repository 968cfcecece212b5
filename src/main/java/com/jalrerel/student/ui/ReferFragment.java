/*
 * Collects a friend's name and mobile number and sends them as a referral. onStart wires the
 * continue button. submit validates both fields and builds a Referral carrying the cached
 * profile's id, and the overload that takes a Referral posts it through ApiClient behind a wait
 * dialog. A positive id in the reply pops this fragment off the back stack; any other reply shows
 * a failure toast and leaves the form in place.
 */
package com.jalrerel.student.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.Referral;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferFragment extends Fragment {
    /**
     * Reassigned in each onCreateView, so init in the next onStart binds the listener to the
     * current views.
     */
    private ViewHolder      _viewHolder;

    public static ReferFragment newInstance() {
        return new ReferFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_refer, container, false);
        _viewHolder = new ViewHolder(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // private methods
    private void init() {
        // Runs on every onStart with no guard. setOnClickListener replaces any earlier listener,
        // so repeated calls never stack clicks.
        _viewHolder.btn_continue.setOnClickListener((View v) -> submit());
    }

    private void submit() {
        AppUtils.loggingContext(getActivity(), () -> {
            Referral request = new Referral();
            // The referral's id is the signed-in profile's id, not anything typed in the form.
            // This line needs DataManager to return a profile.
            request.id = DataManager.getProfile(getActivity()).id;
            request.name = _viewHolder.txt_name.getText().toString();
            request.mobile = _viewHolder.txt_mobile.getText().toString();

            // Name is checked before mobile. With both fields blank, only the name toast appears
            // and focus goes to the name field. Whitespace-only input counts as blank because of
            // trim.
            if (request.name == null || request.name.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter name.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_name.requestFocus();
                return;
            }
            if (request.mobile == null || request.mobile.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter mobile number.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_mobile.requestFocus();
                return;
            }

            submit(request);
        });
    }

    /**
     * Posts the referral asynchronously. The dialog is shown before enqueue, hidden in finally on
     * a response and hidden directly on a failure, so it closes on every path.
     */
    private void submit(final Referral request) {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (WaitDialog dialog) -> {
                dialog.show();
                ApiClient.instance.getServices().referFriend(request).enqueue(new Callback<ApiResponse<IdInfo>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                        try {
                            ApiResponse<IdInfo> res = response.body();
                            // Success needs a non-null body with result id greater than 0. For
                            // example, a reply with id 0, or the null body Retrofit gives for an
                            // HTTP error, shows the failure toast instead of closing.
                            if (res != null && res.result != null && res.result.id > 0)
                                getActivity().getSupportFragmentManager().popBackStack();
                            else
                                Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();

                        } finally {
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                        dialog.hide();
                        AppUtils.handleNetworkError(getActivity(), t, "Operation failed, please try again.");
                    }
                });
            });
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // UI View holding class
    private class ViewHolder {
        public EditText                 txt_name;
        public EditText                 txt_mobile;
        public View                     btn_continue;


        /**
         * Binds the three views that submit and init read, from the inflated fragment_refer
         * layout.
         */
        public ViewHolder(View viewRoot) {
            AppUtils.loggingContext(getActivity(), () -> {
                btn_continue = viewRoot.findViewById(R.id.btn_continue);
                txt_mobile = viewRoot.findViewById(R.id.txt_mobile);
                txt_name = viewRoot.findViewById(R.id.txt_name);
            });
        }
    }
}
