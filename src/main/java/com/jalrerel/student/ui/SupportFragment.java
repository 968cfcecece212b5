/*
 * Builds a support-request form from a category spinner, a remark field and an attachment view,
 * then sends it to the server as a ticket of type "S" through the shared API client. The view
 * holder made in onCreateView is the state all other methods read. init runs on every start but
 * wires listeners, attachments and categories only once, guarded by _loaded. Continue validates
 * the input, shows a wait dialog, enqueues saveTicket and pops the back stack when the server
 * returns a positive id. Activity results are passed on to the attachment view.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.components.AttachmentView;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.TicketBase;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportFragment extends Fragment {

    /**
     * Takes no arguments because the fragment reads nothing from a bundle.
     */
    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    /**
     * Set on the first init so that later onStart calls, for example on returning to this screen,
     * do not re-attach listeners or reset the category adapter.
     */
    private boolean _loaded;
    /**
     * Created in onCreateView and used by every later method, so they all assume the view already
     * exists.
     */
    private ViewHolder _viewHolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        _viewHolder = new ViewHolder(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the _loaded flag inside init keeps the wiring to a single pass.
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When either the view holder or the attachment view is absent, the result is dropped
        // rather than dereferencing null.
        if (_viewHolder != null && _viewHolder.vw_attachments != null) {
            _viewHolder.vw_attachments.injectOnActivityResult(requestCode, resultCode, data);
        }
    }

    private void init() {
        AppUtils.loggingContext(getActivity(), () -> {
            if (_loaded) return;
            _loaded = true;
            _viewHolder.btn_continue.setOnClickListener((v) -> submit());
            _viewHolder.vw_attachments.setFragment(SupportFragment.this);
            // The callback given to the attachment view pops the back stack, which closes this
            // form.
            _viewHolder.vw_attachments.initialize(() -> getActivity().getSupportFragmentManager().popBackStack());
            loadCategories();
        });
    }

    private void submit() {
        AppUtils.loggingContext(getActivity(), () -> {
            final TicketBase ticket = new TicketBase();
            ticket.type = "S";
            // getSelectedItem is null when the spinner has no adapter or no selection, and
            // category then stays null.
            if (_viewHolder.spn_category.getSelectedItem() != null) {
                ticket.category = _viewHolder.spn_category.getSelectedItem().toString();
            }
            ticket.text = _viewHolder.txt_remark.getText().toString();
            ticket.mediaUrl = _viewHolder.vw_attachments.getAudioUrl();
            ticket.docUrl = _viewHolder.vw_attachments.getDocUrl();
            // The placeholder entry " " trims to length 0, so leaving the spinner at its first
            // position fails here exactly like a null category.
            if (ticket.category == null || ticket.category.trim().length() == 0) {
                Toast.makeText(getActivity(), "Select any category.", Toast.LENGTH_SHORT).show();
                _viewHolder.spn_category.requestFocus();
            } else if (ticket.text == null || ticket.text.trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter remark.", Toast.LENGTH_SHORT).show();
                _viewHolder.txt_remark.requestFocus();
            } else {
                submit(ticket);
            }
        });
    }

    private void submit(final TicketBase ticket) {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), (dialog) -> {
                // Shown before the call is enqueued; each callback hides it again.
                dialog.show();
                ApiClient.instance.getServices().saveTicket(ticket).enqueue(new Callback<ApiResponse<IdInfo>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
                        // The finally block hides the dialog even when the early return runs or
                        // popBackStack throws.
                        try {
                            // A screen left meanwhile has no activity to update.
                            if (!isAdded())
                                return;
                            ApiResponse<IdInfo> res = response.body();
                            // A missing body, a missing result and a non-positive id, such as 0,
                            // are all reported as failure and keep the form open for another try.
                            if (res == null || res.result == null || res.result.id <= 0) {
                                Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            } else {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } finally {
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
                        // Hidden before the isAdded check, so the dialog is closed even when the
                        // screen has already been left.
                        dialog.hide();
                        if (isAdded())
                            AppUtils.handleNetworkError(getActivity(), t, "Operation failed, please try again.");
                    }
                });
            });
        });
    }

    private void loadCategories() {
        AppUtils.loggingContext(getActivity(), () -> {
            List<String> list = new ArrayList<>();
            // Blank first entry is selected by default, so the user must actively pick a category.
            list.add(" ");
            list.add("Academic");
            list.add("Technical");
            list.add("Other");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _viewHolder.spn_category.setAdapter(adapter);
        });
    }

    private class ViewHolder {
        public Spinner spn_category;
        public EditText txt_remark;
        public View btn_attach_audio;
        public View btn_attach_doc;
        public View btn_continue;
        public AttachmentView vw_attachments;

        /**
         * Looks up each view once, so the other methods never call findViewById again.
         */
        public ViewHolder(View rootView) {
            AppUtils.loggingContext(getActivity(), () -> {
                spn_category = rootView.findViewById(R.id.spn_category);
                txt_remark = rootView.findViewById(R.id.txt_remark);
                btn_attach_audio = rootView.findViewById(R.id.btn_attach_audio);
                btn_attach_doc = rootView.findViewById(R.id.btn_attach_doc);
                btn_continue = rootView.findViewById(R.id.btn_continue);
                vw_attachments = rootView.findViewById(R.id.vw_attachments);
            });
        }
    }
}
