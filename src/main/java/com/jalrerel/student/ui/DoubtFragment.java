/*
 * Shows the signed-in student's doubt tickets in a list, with a button that opens
 * DoubtTicketActivity to raise a new one and a row tap that opens TicketDetailActivity for that
 * ticket. onCreateView inflates the layout and binds the ViewHolder. onStart then runs init, which
 * wires the click handlers, installs a fresh TicketsAdapter and calls loadTickets. loadTickets
 * fetches the list for the stored profile id and fills that adapter when the reply arrives.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.TicketsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.TicketSummary;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoubtFragment extends Fragment {

	/**
	 * Replaced on every init call; the network callback reads this field when the reply arrives,
	 * so it fills whichever adapter is current at that moment.
	 */
	TicketsAdapter _adapter;

	// ==========================================================================================
	// PUBLIC MEMBERS
	// ==========================================================================================

	public static DoubtFragment newInstance() {
		return new DoubtFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.fragment_doubt, container, false);
		// The holder must exist before onStart, because init dereferences its views without a null
		// check.
		_viewHolder = new ViewHolder(viewRoot);
		return viewRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not just the first, so returning from DoubtTicketActivity rebuilds
		// the adapter and reloads the list, showing a newly raised ticket.
		init();
	}

	// ==========================================================================================
	// PRIVATE MEMBERS
	// ==========================================================================================

	private void init() {
		AppUtils.loggingContext(this.getActivity(), () -> {
			_viewHolder.btn_add.setOnClickListener((view) -> {
				startActivity(new Intent(getActivity(), DoubtTicketActivity.class));
			});
			// Each tap passes the row's ticket id under the "ID" extra, the key
			// TicketDetailActivity receives it under.
			_viewHolder.lvw_items.setAdapter(_adapter = new TicketsAdapter(getContext(), (ticket) -> {
				Intent intent = new Intent(DoubtFragment.this.getActivity(), TicketDetailActivity.class);
				intent.putExtra("ID", ticket.id);
				startActivity(intent);
			}));
			loadTickets();
		});
	}

	private void loadTickets() {
		AppUtils.loggingContext(this.getActivity(), () -> {
			AppUtils.runWithWaitDialog(this.getActivity(), (dialog) -> {
				dialog.show();
				try {
					Profile profile = DataManager.getProfile(this.getContext());
					// The profile id is sent as a string; if getProfile returns null, reading
					// profile.id throws, and the catch below closes the dialog.
					ApiClient.instance.getServices().getDoubtTickets(profile.id + "")
							.enqueue(new Callback<ApiResponse<List<TicketSummary>>>() {
								@Override
								public void onResponse(Call<ApiResponse<List<TicketSummary>>> call,
										Response<ApiResponse<List<TicketSummary>>> response) {
									try {
										// A missing body or a null result is turned into an empty
										// list, so the adapter is cleared rather than left with
										// stale rows.
										List<TicketSummary> list = response.body() == null ? null
												: response.body().result;
										if (list == null) {
											list = new ArrayList<TicketSummary>();
										}
										_adapter.fill(list);
									} finally {
										// Runs in finally so the wait dialog closes even if fill
										// throws.
										dialog.hide();
									}
								}

								@Override
								public void onFailure(Call<ApiResponse<List<TicketSummary>>> call, Throwable t) {
									dialog.hide();
									AppUtils.handleNetworkError(DoubtFragment.this.getActivity(), t,
											"Operation failed, please try again.");
								}
							});
				} catch (Exception e) {
					// Reached only if building or enqueuing the request throws before any callback
					// is registered, so the dialog is closed here instead.
					dialog.hide();
				}
			});
		});
	}

	// ==========================================================================================
	// PRIVATE CLASSES
	// ==========================================================================================

	private ViewHolder _viewHolder;

	/**
	 * Caches the add button and the list view looked up once from the inflated root.
	 */
	private class ViewHolder {
		public ViewHolder(View viewRoot) {
			AppUtils.loggingContext(DoubtFragment.this.getActivity(), () -> {
				this.btn_add = viewRoot.findViewById(R.id.btn_add);
				this.lvw_items = viewRoot.findViewById(R.id.lvw_items);
			});
		}

		public View btn_add;
		public ListView lvw_items;
	}
}
