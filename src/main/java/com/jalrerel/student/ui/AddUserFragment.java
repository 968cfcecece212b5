/*
 * Collects a sibling's name, school, gender, syllabus and class, checks the input, and posts it
 * with `addSibling`. Each time the screen starts, `init` wires the continue button and fetches the
 * syllabus list for the stored profile's country code. Choosing a syllabus fetches its classes
 * into the second spinner. Each spinner's tag carries the chosen item's id, which `submit()` reads
 * back. On success the new sibling is appended to the locally stored profile and the screen is
 * popped off the back stack.
 */
package com.jalrerel.student.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddUserFragment extends Fragment {
    /**
     * Assigned in `onCreateView`; every other method reaches the form's views through it, so they
     * all require the view to have been created.
     */
    ViewHolder _viewHolder;
    private List<ProductBase> _products;

    public static AddUserFragment newInstance() { return new AddUserFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_user, container, false);
        _viewHolder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running `init` from `onStart` rather than once means each return to this screen
        // refetches the syllabus list and rebuilds both spinners, dropping earlier choices.
        init();
    }

    private void init() {
        AppUtils.loggingContext(getActivity(), () -> {
            _viewHolder.btn_continue.setOnClickListener(view -> submit());
            loadSyllabus();
        });
    }

    private void submit() {
        AppUtils.loggingContext(getActivity(), () -> {
            ProfileBase profile = new ProfileBase();
            profile.name = _viewHolder.txt_name.getText().toString();
            profile.schoolName = _viewHolder.txt_school_name.getText().toString();

            // The spinner tags hold the id of the selected item, 0 when nothing is selected
            int standardId = 0;
            // The tag is either the `Integer` 0 set when a list is filled or the `long` id set on
            // selection; going through `toString` handles both, e.g. tag 42L gives "42" and then
            // 42.
            String standardIdStr = _viewHolder.spn_product.getTag() == null ? null : _viewHolder.spn_product.getTag().toString();
            if (standardIdStr != null && standardIdStr.trim().length() > 0) {
                standardId = Integer.parseInt(standardIdStr);
            }
            profile.productId = standardId;

            // Gives an empty string when neither radio button is checked, which the gender check
            // below rejects.
            profile.gender = _viewHolder.rb_male.isChecked() ? "M" : _viewHolder.rb_female.isChecked() ? "F" : "";
            int syllabusId = 0;
            String syllabusIdStr = _viewHolder.spn_syllabus.getTag() == null ? null : _viewHolder.spn_syllabus.getTag().toString();
            if (syllabusIdStr != null && syllabusIdStr.trim().length() > 0) {
                syllabusId = Integer.parseInt(syllabusIdStr);
            }

            // Checks run in order (name, gender, syllabus, class) and only the first failure is
            // reported; gender requests no focus, the others focus the field at fault.
            if (profile.name == null || profile.name.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter name.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_name.requestFocus();
            } else if (profile.gender == null || profile.gender.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please select gender.", Toast.LENGTH_SHORT).show();
            }
            else if (syllabusId <= 0) {
                Toast.makeText(getActivity(), "Please select syllabus.", Toast.LENGTH_SHORT).show();
                _viewHolder.spn_syllabus.requestFocus();
            }
            else if (profile.productId <= 0) {
                Toast.makeText(getActivity(), "Please select class/standard.", Toast.LENGTH_SHORT).show();
                _viewHolder.spn_product.requestFocus();
            } else {
                submit(profile);
            }
        });
    }

    /**
     * Sends the validated profile and, on a positive returned id, records that id on the same
     * object before storing it locally and leaving the screen.
     */
    private void submit(ProfileBase profile) {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (dialog) -> {
                dialog.show();

                ApiClient.instance.getServices().addSibling(profile).enqueue(new Callback<ApiResponse<IdInfo>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                        try {
                            // A screen left meanwhile has no activity to update.
                            if (!isAdded())
                                return;
                            ApiResponse<IdInfo> apiResponse = response.body();
                            // Retrofit returns a null body for non-success HTTP codes, so those
                            // cases, a missing result, and an id of 0 or below all end in the
                            // failure toast.
                            if (apiResponse != null && apiResponse.result != null && apiResponse.result.id > 0) {
                                profile.id = apiResponse.result.id;
                                // Saving before popping means the stored profile already holds the
                                // new sibling by the time this screen is removed.
                                updateLocalData(profile);
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            // The finally block hides the dialog on every path, including the
                            // early return when the fragment is no longer attached.
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                        // The dialog is hidden unconditionally, but the error is shown only while
                        // the fragment is attached, since `getContext()` is null after detaching.
                        dialog.hide();
                        if (isAdded())
                            AppUtils.handleNetworkError(getContext(), t, "Operation failed, please try again.");
                    }
                });
            });
        });
    }

    /**
     * Reads the stored profile, creates its `siblings` list if absent, appends the sibling and
     * writes the profile back; with no stored profile nothing is saved, and repeated calls append
     * the same sibling again.
     */
    final void updateLocalData(ProfileBase siblingProfile) {
        AppUtils.loggingContext(getActivity(), () -> {
            Profile profile = DataManager.getProfile(getContext());
            if (profile != null) {
                if (profile.siblings == null) {
                    profile.siblings = new ArrayList<>();
                }
                profile.siblings.add(siblingProfile);
                DataManager.setProfile(getActivity(), profile);
            }
        });
    }

    private void loadSyllabus() {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (dialog) -> {
                // Stays empty when there is no stored profile or reading it throws, and is still
                // passed to the syllabus request.
                String cc = "";
                try {
                    Profile profile = DataManager.getProfile(getContext());
                    if (profile != null) {
                        cc = profile.countryCode;
                    }
                } catch (Exception ignored) {}

                dialog.show();
                ApiClient.instance.getServices().getAllSyllabus_V3(cc).enqueue(new Callback<ApiResponse<List<ObjectBase>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<ObjectBase>>> call, Response<ApiResponse<List<ObjectBase>>> response) {
                        try {
                            // A null body or result yields an empty list, so the spinner still
                            // gets its placeholder row.
                            List<ObjectBase> data = new ArrayList<>();
                            ApiResponse<List<ObjectBase>> apiResponse = response.body();
                            if (apiResponse != null && apiResponse.result != null) {
                                data.addAll(apiResponse.result);
                            }
                            fillSyllabus(data);
                        } finally {
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<ObjectBase>>> call, Throwable t) {
                        // On a network failure the syllabus spinner keeps whatever adapter it had
                        // before.
                        Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                    }
                });
            });
        });
    }

    /**
     * Puts a blank placeholder at index 0 ahead of the item texts, so spinner index i maps to
     * `list.get(i - 1)`. For example, with items A (id 5) and B (id 9) the rows are " ", "A", "B",
     * and picking row 2 sets the tag to 9.
     */
    final void fillSyllabus(final List<ObjectBase> list) {
        AppUtils.loggingContext(getActivity(), () -> {
            List<String> strList = new ArrayList<>();
            strList.add(" ");
            for (ObjectBase item : list) {
                strList.add(item.text);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, strList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The tag is reset before the new adapter is set, so an id from an earlier list cannot
            // survive a reload.
            _viewHolder.spn_syllabus.setTag(0);
            _viewHolder.spn_syllabus.setAdapter(spinnerArrayAdapter);
            _viewHolder.spn_syllabus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View v, int index, long id) {
                    try {
                        long syllabusId = 0;
                        if (index == 0) {
                            _viewHolder.spn_syllabus.setTag(0);
                        } else {
                            // `list` is the final parameter captured by this listener, so indexes
                            // always refer to the list this adapter was built from.
                            syllabusId = list.get(index - 1).id;
                            _viewHolder.spn_syllabus.setTag(syllabusId);
                        }
                        ((TextView) av.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        // Runs on every selection, including the placeholder; there `syllabusId`
                        // stays 0, which clears the class spinner. The text-size change above
                        // assumes the first child is the `TextView` from `simple_spinner_item`;
                        // any exception is logged rather than thrown.
                        loadProducts(syllabusId);
                    } catch (Exception ex){
                        AppUtils.logError(getActivity(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> av) {
                }
            });
        });
    }

    /**
     * A non-positive id skips the network call and fills the class spinner with only its
     * placeholder, so a class from a previously chosen syllabus cannot stay selectable.
     */
    final void loadProducts(long syllabusId) {

        if (syllabusId <= 0) {
            fillProducts(null);
            return;
        }

        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (dialog) -> {
                dialog.show();

                ApiClient.instance.getServices().getAllProducts(syllabusId).enqueue(new Callback<ApiResponse<List<ProductBase>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<ProductBase>>> call, Response<ApiResponse<List<ProductBase>>> response) {
                        try {
                            // As with syllabi, a missing body or result becomes an empty list
                            // rather than leaving the old classes in place.
                            List<ProductBase> data = new ArrayList<>();
                            ApiResponse<List<ProductBase>> apiResponse = response.body();
                            if (apiResponse != null && apiResponse.result != null) {
                                data.addAll(apiResponse.result);
                            }
                            fillProducts(data);
                        } finally {
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<ProductBase>>> call, Throwable t) {
                        // On failure the class spinner keeps its previous contents, and its tag
                        // keeps whatever id was last chosen.
                        Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                    }
                });
            });
        });
    }

    /**
     * Accepts null, which gives only the placeholder row, and uses the same index-minus-one
     * mapping as the syllabus spinner; the tag goes back to 0 so `submit()` treats the class as
     * unselected until a row is picked.
     */
    final void fillProducts(final List<ProductBase> list) {
        AppUtils.loggingContext(getActivity(), () -> {
            List<String> strList = new ArrayList<>();
            strList.add(" ");
            if (null != list) {
                for (ProductBase item : list) {
                    strList.add(item.name);
                }
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, strList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            _viewHolder.spn_product.setTag(0);
            _viewHolder.spn_product.setAdapter(spinnerArrayAdapter);
            _viewHolder.spn_product.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View v, int index, long id) {
                    try {
                        if (index == 0) {
                            _viewHolder.spn_product.setTag(0);
                        } else {
                            // Index 1 or above exists only when `list` had items, so `list` is
                            // non-null here.
                            _viewHolder.spn_product.setTag(list.get(index - 1).id);
                        }
                        ((TextView) av.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    } catch (Exception ex){
                        AppUtils.logError(getActivity(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> av) {
                }
            });
        });
    }

    /**
     * Looks up the form's views once from the inflated layout so later methods reuse the
     * references instead of calling `findViewById` again.
     */
    class ViewHolder {
        public android.widget.RadioButton rb_male;
        public android.widget.RadioButton rb_female;
        public EditText txt_name;
        public EditText txt_school_name;
        public Spinner spn_syllabus;
        public Spinner spn_product;
        public View btn_continue;
        public ViewHolder(View view) {
            AppUtils.loggingContext(getActivity(), () -> {
                rb_male = view.findViewById(R.id.rb_male);
                rb_female = view.findViewById(R.id.rb_female);
                txt_name = view.findViewById(R.id.txt_name);
                txt_school_name = view.findViewById(R.id.txt_school_name);
                spn_syllabus = view.findViewById(R.id.spn_syllabus);
                spn_product = view.findViewById(R.id.spn_product);
                btn_continue = view.findViewById(R.id.btn_continue);
            });
        }
    }
}
