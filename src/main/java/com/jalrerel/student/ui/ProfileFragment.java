/*
 * Shows and edits the student's cached profile. onStart calls init once, which wires the save
 * button and the postal-code picker and then fills the form from the profile held by DataManager.
 * Picking a postal code opens StateListingActivity, and onActivityResult writes the returned ID
 * and TEXT into the postal-code field's tag and text. Saving reads the form into a
 * ProfileUpdateInfo, validates it and posts it through ApiClient behind a wait dialog. When the
 * server returns a positive id, the edits are copied into the cached profile and the back stack is
 * popped. The ViewHolder is built in onCreateView, before init reads from it.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.dto.ProfileUpdateInfo;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {
    /**
     * Reassigned on each onCreateView, so it refers to the views of the latest inflation.
     */
    private ViewHolder          _viewHolder;
    /**
     * Set by the first init. Because onStart runs every time the fragment returns to the
     * foreground, this flag stops the listeners from being rewired and stops loadProfile from
     * refilling the form over the user's unsaved edits.
     */
    private boolean             _loaded;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profile, container, false);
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // receive the selected postal code
        AppUtils.loggingContext(getActivity(), () -> {
            // An ID extra that is absent defaults to 0. The id is stored as a Long tag, which
            // saveProfile later turns back into a number with toString and parseLong.
            if (resultCode == new Constants().CONST_ACTIVITY_RESULT_POSTAL_CODE && data != null) {
                ObjectBase response = new ObjectBase();
                response.id = data.getLongExtra("ID", 0);
                response.text = data.getStringExtra("TEXT");
                _viewHolder.txt_postal_code.setTag(Long.valueOf(response.id));
                _viewHolder.txt_postal_code.setText(response.text);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // private methods
    private void init() {
        // Runs its body only once per fragment instance. The listeners are set before loadProfile,
        // but loadProfile may pop this fragment when no valid profile is cached.
        AppUtils.loggingContext(getActivity(), () -> {
            if (_loaded) return;
            _loaded = true;

            _viewHolder.btn_save.setOnClickListener((View v) -> saveProfile());
            _viewHolder.vw_postal_code.setOnClickListener((View v) -> {
                // startActivityForResult sends the picker's answer back to onActivityResult above.
                Intent i = new Intent(getActivity(), StateListingActivity.class);
                startActivityForResult(i, 1000);
            });

            loadProfile();
        });
    }

    private void loadProfile() {
        AppUtils.loggingContext(getActivity(), () -> {
            // A null profile, or an id of 0 or less, skips the form and goes to the else branch.
            // That branch shows a toast and pops this fragment off the back stack.
            Profile profile = DataManager.getProfile(getActivity());
            if (profile != null && profile.id > 0) {
                // A null or blank countryCode, or a countryCode equal to "91" (case-insensitive
                // compare), counts as indian and keeps the postal-code panel visible. Any other
                // value hides the whole panel.
                boolean indian = profile.countryCode == null ||
                        profile.countryCode.trim().length() == 0 ||
                        profile.countryCode.compareToIgnoreCase("91") == 0;
                if (!indian) _viewHolder.vw_postal_code_panel.setVisibility(View.GONE);

                _viewHolder.txt_name.setText(profile.name);
                _viewHolder.txt_mobile.setText(profile.mobile);
                _viewHolder.txt_email.setText(profile.email);
                _viewHolder.txt_school_name.setText(profile.schoolName);
                _viewHolder.txt_referral_code.setText(profile.referralCode);
                _viewHolder.txt_place.setText(profile.place);
                // The tag holds the postal code's id when one is set, and the String "0" when none
                // is. saveProfile parses either form, so a missing postal code is sent as id 0
                // with empty text.
                _viewHolder.txt_postal_code.setTag(profile.postalCode == null ? "0" : profile.postalCode.id);
                _viewHolder.txt_postal_code.setText(profile.postalCode == null ? "" : profile.postalCode.text);

                // Any gender other than "M" in either case, including null, checks the female
                // button. After loading, exactly one radio button is therefore checked.
                if ("M".equalsIgnoreCase(profile.gender)) {
                    _viewHolder.rb_male.setChecked(true);
                    _viewHolder.rb_female.setChecked(false);
                } else {
                    _viewHolder.rb_male.setChecked(false);
                    _viewHolder.rb_female.setChecked(true);
                }
            } else {
                Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void saveProfile() {
        AppUtils.loggingContext(getActivity(), () -> {
            // customerId and id come from the cached profile rather than the form. The remaining
            // fields are read from the current text of each view.
            Profile profile = DataManager.getProfile(getActivity());
            ProfileUpdateInfo request = new ProfileUpdateInfo();
            request.customerId = profile.customerId;
            request.id = profile.id;
            request.name = _viewHolder.txt_name.getText().toString();
            // Maps the radio buttons to "M" or "F". If neither is checked the result is "", which
            // the gender check below rejects.
            request.gender = _viewHolder.rb_male.isChecked() ? "M" : (_viewHolder.rb_female.isChecked() ? "F" : "");
            request.mobile = _viewHolder.txt_mobile.getText().toString();
            request.email = _viewHolder.txt_email.getText().toString();
            request.schoolName = _viewHolder.txt_school_name.getText().toString();
            request.place = _viewHolder.txt_place.getText().toString();
            request.referralCode = _viewHolder.txt_referral_code.getText().toString();
            request.postalCode = new ObjectBase();
            // The tag is a Long after picking (for example 42L, giving "42" and then 42) or a
            // String after loading ("0" gives 0). A tag that fails to parse leaves id at the value
            // new ObjectBase gave it.
            if (_viewHolder.txt_postal_code.getTag() != null) {
                String sz = _viewHolder.txt_postal_code.getTag().toString();
                if (sz != null && sz.trim().length() > 0) {
                    try {
                        request.postalCode.id = Long.parseLong(sz);
                    } catch (Exception e) {
                    }
                }
            }
            request.postalCode.text = _viewHolder.txt_postal_code.getText().toString();

            // Each rule that fails shows a toast and returns, so the request is sent only when a
            // non-blank name and a gender are both present. For the name, focus also moves to the
            // name field.
            if (request.name == null || request.name.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter your name.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_name.requestFocus();
                return;
            }
            if (request.gender == null || request.gender.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please select gender.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (request.name == null || request.name.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter your name.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_name.requestFocus();
                return;
            }

            saveProfile(request);
        });
    }

    /**
     * Sends the update asynchronously. The wait dialog is shown before enqueue. On a response it
     * is hidden in finally, so it still closes if handling the body throws. On a failure it is
     * hidden before the network error is reported.
     */
    private void saveProfile(final ProfileUpdateInfo request) {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (WaitDialog dialog) -> {
                dialog.show();
                ApiClient.instance.getServices().saveProfile(request).enqueue(new Callback<ApiResponse<IdInfo>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                        try {
                            ApiResponse<IdInfo> res = response.body();
                            // Success needs a non-null body whose result id is greater than 0. A
                            // non-2xx reply has a null body in Retrofit, so it reaches the failure
                            // toast and the form stays open for another try.
                            if (res != null && res.result != null && res.result.id > 0) {
                                // The cached profile changes only after the server has accepted
                                // the update. The fragment is popped after that.
                                updateLocalData(request);
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else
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

    /**
     * Re-reads the cached profile, copies the edited fields onto it and stores it again with
     * setProfile. Mobile is sent to the server but is not copied back here, and nothing happens if
     * no profile is cached.
     */
    final void updateLocalData(ProfileUpdateInfo request) {
        AppUtils.loggingContext(getActivity(), () -> {
            Profile profile = DataManager.getProfile(getContext());
            if (profile != null) {
                profile.name = request.name;
                profile.gender = request.gender;
                profile.email = request.email;
                profile.schoolName = request.schoolName;
                profile.place= request.place;
                profile.postalCode = request.postalCode;
                profile.referralCode = request.referralCode;

                // The sibling entry whose id equals this profile's id also gets the new gender,
                // name and school name. The loop stops at the first match, and a null siblings
                // list is skipped.
                if (profile.siblings != null) {
                    for (ProfileBase pb : profile.siblings) {
                        if (pb.id == profile.id) {
                            pb.gender = request.gender;
                            pb.name = request.name;
                            pb.schoolName = request.schoolName;
                            break;
                        }
                    }
                }
                DataManager.setProfile(getActivity(), profile);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // UI View holding class
    private class ViewHolder {
        public EditText         txt_name;
        public RadioButton      rb_male;
        public RadioButton      rb_female;
        public EditText         txt_mobile;
        public EditText         txt_email;
        public EditText         txt_school_name;
        public EditText         txt_referral_code;
        public EditText         txt_place;
        public View             vw_postal_code;
        public EditText         txt_postal_code;
        public View             btn_save;
        public View             vw_postal_code_panel;

        public ViewHolder(View viewRoot) {
            // Looks up each view by id in the freshly inflated root. The fields are public so the
            // enclosing fragment reads them directly.
            AppUtils.loggingContext(getActivity(), () -> {
                txt_name = viewRoot.findViewById(R.id.txt_name);
                rb_male = viewRoot.findViewById(R.id.rb_male);
                rb_female = viewRoot.findViewById(R.id.rb_female);
                txt_mobile = viewRoot.findViewById(R.id.txt_mobile);
                txt_email = viewRoot.findViewById(R.id.txt_email);
                txt_school_name = viewRoot.findViewById(R.id.txt_school_name);
                txt_referral_code = viewRoot.findViewById(R.id.txt_referral_code);
                txt_place = viewRoot.findViewById(R.id.txt_place);
                vw_postal_code = viewRoot.findViewById(R.id.vw_postal_code);
                txt_postal_code = viewRoot.findViewById(R.id.txt_postal_code);
                btn_save = viewRoot.findViewById(R.id.btn_save);
                vw_postal_code_panel = viewRoot.findViewById(R.id.vw_postal_code_panel);
            });
        }
    }
}
