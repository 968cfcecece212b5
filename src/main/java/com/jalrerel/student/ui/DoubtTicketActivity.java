/*
 * Form for raising a doubt ticket (type "D"): the student picks a subject, a chapter and a topic
 * from cascading spinners built from the locally stored product, enters a remark, may attach
 * files, and submits. Selecting a subject repopulates chapters, and selecting a chapter
 * repopulates topics. Each spinner starts with an empty placeholder whose id is 0. loadUsage
 * fetches the student's monthly ticket usage asynchronously into _usageData, and
 * validateDoubtTicketsCredit reads it whenever a subject is chosen. submit checks the topic and
 * the remark, sends the ticket, and finishes the activity once the server returns a positive id.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.components.AttachmentView;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.Ticket;
import com.jalrerel.student.dto.TicketBase;
import com.jalrerel.student.dto.TicketUsageData;
import com.jalrerel.student.dto.TicketUsageItem;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.service.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoubtTicketActivity extends BaseActivity {

	// ==========================================================================================
	// PUBLIC MEMBERS
	// ==========================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doubt_ticket);
		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards picker results to the attachment view; the guard covers a result arriving
		// before the holder or that view is bound.
		if (_viewHolder != null && _viewHolder.vw_attachments != null) {
			_viewHolder.vw_attachments.injectOnActivityResult(requestCode, resultCode, intent);
		}
	}

	// ==========================================================================================
	// PRIVATE MEMBERS
	// ==========================================================================================

	private boolean _loaded;

	private void init() {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			this.setTitle("Doubt Ticket");
			_viewHolder = new ViewHolder(this);
			// The holder is rebound on every call, but the listeners and loads below run only once
			// per instance.
			if (_loaded) {
				return;
			}
			_loaded = true;
			_viewHolder.btn_continue.setOnClickListener((view) -> {
				submit();
			});
			_viewHolder.spn_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first selection event is usually the placeholder at index 0:
					// loadChapters(0) then yields only a placeholder, and the credit check skips
					// id 0. Clearing the topic tag stops a topic from the previous subject from
					// being submitted.
					ObjectBase objectBase = (ObjectBase) _viewHolder.spn_subject.getSelectedItem();
					loadChapters(objectBase.id);
					_viewHolder.spn_topic.setTag(null);
					validateDoubtTicketsCredit((int) objectBase.id);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			_viewHolder.spn_chapter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ObjectBase objectBase = (ObjectBase) _viewHolder.spn_chapter.getSelectedItem();
					// Changing the chapter rebuilds the topic list and forgets any topic chosen
					// earlier.
					loadTopics(objectBase.id);
					_viewHolder.spn_topic.setTag(null);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			_viewHolder.spn_topic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ObjectBase objectBase = (ObjectBase) _viewHolder.spn_topic.getSelectedItem();
					// The tag holds the chosen topic for submit; choosing the placeholder stores
					// an object with id 0, which submit rejects as no topic.
					_viewHolder.spn_topic.setTag(objectBase);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Subjects come from local data at once, while usage arrives later, so a subject
			// picked before the usage reply is not credit-checked.
			loadSubjects();
			loadUsage();
			// The callback handed to the attachment view closes this form when that view invokes
			// it.
			_viewHolder.vw_attachments.initialize(() -> {
				DoubtTicketActivity.this.finish();
			});
		});
	}

	ViewHolder _viewHolder;
	/**
	 * Stays null until loadUsage gets a reply; while null, validateDoubtTicketsCredit does
	 * nothing.
	 */
	TicketUsageData _usageData;

	final void validateDoubtTicketsCredit(int subjectId) {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			if (subjectId > 0) {
				if (_usageData != null && _usageData.usage != null) {
					// The balance starts at the monthly maximum, and only the first usage entry
					// for this subject is subtracted. With maxTickets 4 and usedCount 3 the
					// balance is 1. With usedCount 5, max(0, -1) gives 0. A subject with no entry
					// keeps the full 4.
					int balance = _usageData.maxTickets;
					for (TicketUsageItem item : _usageData.usage) {
						if (item.subjectId == subjectId) {
							balance = Math.max(0, balance - item.usedCount);
							break;
						}
					}
					_viewHolder.lbl_credit_balance.setText("(" + balance + " credits available)");
					// A balance used up (never shown below zero) shows the limit dialog.
					if (balance == 0) {
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage("Sorry, You have exceeded your doubt tickets limit for this subject. ("
										+ _usageData.maxTickets + " tickets per month)")
								.setPositiveButton("OK", (dialogInterface, which) -> {
									try {
										// Going back to the placeholder fires the subject listener
										// again, which empties the chapters and blocks submission
										// until another subject is chosen.
										_viewHolder.spn_subject.setSelection(0);
									} catch (Exception e) {
										e.printStackTrace();
									}
								})
								.create();
						dialog.show();
					}
				}
			}
		});
	}

	private void loadUsage() {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			AppUtils.runWithWaitDialog(this, (dialog) -> {
				dialog.show();
				Profile profile = DataManager.getProfile(this);
				ApiClient.instance.getServices().getDoubtTicketsUsage(profile.id + "")
						.enqueue(new Callback<ApiResponse<TicketUsageData>>() {
							@Override
							public void onResponse(Call<ApiResponse<TicketUsageData>> call,
									Response<ApiResponse<TicketUsageData>> response) {
								// The dialog closes before parsing, so a parsing exception caught
								// below cannot leave it open.
								dialog.hide();
								try {
									ApiResponse<TicketUsageData> apiResponse = response.body();
									if (apiResponse != null) {
										// A null body leaves any earlier value in place, so the
										// fallback below applies only when nothing has been
										// loaded.
										_usageData = apiResponse.result;
									}
									// Default usage when the server returns none
									if (_usageData == null) {
										_usageData = new TicketUsageData();
										_usageData.maxTickets = 4;
										_usageData.usage = new ArrayList<TicketUsageItem>();
									}
									// Before any subject is chosen the label shows the overall
									// monthly maximum; validateDoubtTicketsCredit later replaces
									// it with the per-subject balance.
									_viewHolder.lbl_credit_balance.setText("(" + _usageData.maxTickets + " credits available)");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Call<ApiResponse<TicketUsageData>> call, Throwable t) {
								// On failure no default is set, so _usageData stays null and
								// subject choices are not credit-checked.
								dialog.hide();
							}
						});
			});
		});
	}

	private void submit() {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			TicketBase ticket = new Ticket();
			ticket.studentId = DataManager.getProfile(this).id;
			ticket.type = "D";
			ticket.category = "";
			ticket.text = _viewHolder.txt_remark.getText().toString();
			if (_viewHolder.spn_topic.getTag() != null) {
				// The id is turned into a string and parsed as an int to fit the ticket's topicId
				// field.
				ticket.topicId = Integer.parseInt(((ObjectBase) _viewHolder.spn_topic.getTag()).id + "");
			}
			ticket.mediaUrl = _viewHolder.vw_attachments.getAudioUrl();
			ticket.docUrl = _viewHolder.vw_attachments.getDocUrl();
			// The topic is checked before the remark, so a form missing both reports only the
			// topic.
			if (ticket.topicId <= 0) {
				Toast.makeText(this, "Please select topic.", Toast.LENGTH_SHORT).show();
				_viewHolder.spn_topic.requestFocus();
				return;
			}
			// A remark made only of whitespace counts as empty.
			if (ticket.text == null || ticket.text.trim().length() == 0) {
				Toast.makeText(this, "Please enter remark.", Toast.LENGTH_SHORT).show();
				_viewHolder.txt_remark.requestFocus();
				return;
			}
			submit(ticket);
		});
	}

	private void submit(final TicketBase ticket) {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			AppUtils.runWithWaitDialog(this, (dialog) -> {
				dialog.show();
				ApiClient.instance.getServices().saveTicket(ticket).enqueue(new Callback<ApiResponse<IdInfo>>() {
					@Override
					public void onResponse(Call<ApiResponse<IdInfo>> call, Response<ApiResponse<IdInfo>> response) {
						try {
							ApiResponse<IdInfo> apiResponse = response.body();
							// Success requires a result with a positive id; any other reply shows
							// a toast and keeps the form open. The finally block still closes the
							// dialog on that early return.
							if (apiResponse == null || apiResponse.result == null || apiResponse.result.id <= 0) {
								Toast.makeText(DoubtTicketActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
								return;
							}
							DoubtTicketActivity.this.finish();
						} finally {
							dialog.hide();
						}
					}

					@Override
					public void onFailure(Call<ApiResponse<IdInfo>> call, Throwable t) {
						dialog.hide();
						AppUtils.handleNetworkError(DoubtTicketActivity.this, t, "Operation failed, please try again.");
					}
				});
			});
		});
	}

	private void loadSubjects() {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			List<ObjectBase> list = new ArrayList<ObjectBase>();
			// The placeholder at index 0 gives the spinner an initial "no subject" state and is
			// the target of setSelection(0) in the limit dialog.
			list.add(new ObjectBase(0L, "", ""));
			Product product = DataManager.getProduct(this);
			if (product != null && product.subjects != null) {
				for (Subject subject : product.subjects) {
					list.add(new ObjectBase(subject.id, subject.name, ""));
				}
			}
			ArrayAdapter<ObjectBase> adapter = new ArrayAdapter<ObjectBase>(this, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_viewHolder.spn_subject.setAdapter(adapter);
		});
	}

	final void loadChapters(long id) {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			List<ObjectBase> list = new ArrayList<ObjectBase>();
			list.add(new ObjectBase(0L, "", ""));
			Product product = DataManager.getProduct(this);
			if (product != null && product.subjects != null) {
				for (Subject subject : product.subjects) {
					if (subject.id == id) {
						if (subject.chapters != null) {
							for (Chapter chapter : subject.chapters) {
								// Locked chapters are left out, so their topics cannot be reached
								// from this form.
								if (!chapter.isLocked) {
									list.add(new ObjectBase(chapter.id, chapter.name, ""));
								}
							}
						}
						// Only the first subject with a matching id is used.
						break;
					}
				}
			}
			ArrayAdapter<ObjectBase> adapter = new ArrayAdapter<ObjectBase>(this, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_viewHolder.spn_chapter.setAdapter(adapter);
			// The topic spinner also gets a new adapter here, so items from the previous subject
			// are replaced.
			adapter = new ArrayAdapter<ObjectBase>(this, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_viewHolder.spn_topic.setAdapter(adapter);
		});
	}

	final void loadTopics(long id) {
		AppUtils.loggingContext(this.getApplicationContext(), () -> {
			List<ObjectBase> list = new ArrayList<ObjectBase>();
			list.add(new ObjectBase(0L, "", ""));
			Product product = DataManager.getProduct(this);
			if (product != null && product.subjects != null) {
				for (Subject subject : product.subjects) {
					if (subject.chapters != null) {
						for (Chapter chapter : subject.chapters) {
							// Chapters are matched by id across every subject; the break ends only
							// that subject's chapter loop, and later subjects are still scanned.
							if (chapter.id == id) {
								if (chapter.topics != null) {
									for (Topic topic : chapter.topics) {
										list.add(new ObjectBase(topic.id, topic.name, ""));
									}
								}
								break;
							}
						}
					}
				}
			}
			ArrayAdapter<ObjectBase> adapter = new ArrayAdapter<ObjectBase>(this, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_viewHolder.spn_topic.setAdapter(adapter);
		});
	}

	class ViewHolder {
		public ViewHolder(Activity activity) {
			AppUtils.loggingContext(DoubtTicketActivity.this.getApplicationContext(), () -> {
				// Runs after setContentView in onCreate, because these lookups need the content
				// view to be set.
				this.lbl_credit_balance = activity.findViewById(R.id.lbl_credit_balance);
				this.spn_subject = activity.findViewById(R.id.spn_subject);
				this.spn_chapter = activity.findViewById(R.id.spn_chapter);
				this.spn_topic = activity.findViewById(R.id.spn_topic);
				this.txt_remark = activity.findViewById(R.id.txt_remark);
				this.btn_continue = activity.findViewById(R.id.btn_continue);
				this.vw_attachments = activity.findViewById(R.id.vw_attachments);
			});
		}

		public TextView lbl_credit_balance;
		public Spinner spn_subject;
		public Spinner spn_chapter;
		public Spinner spn_topic;
		public View btn_continue;
		public EditText txt_remark;
		public AttachmentView vw_attachments;
	}
}
