/*
 * Edits the note for the currently selected topic. On creation it shows the selected subject and
 * topic names, loads the stored note from the local database for the profile, academic year and
 * topic, and watches the text for edits. Saving builds a record from the profile and the selected
 * subject, chapter and topic, then writes it locally and posts it to the server on a background
 * thread. Pressing back with unsaved edits asks whether to save; the clear button empties the text
 * and saves without leaving.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;
import com.jalrerel.student.service.PersonaApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoteActivity extends BaseActivity {
    private ViewHolder _viewHolder;
    private DBHelper _dbHelper;
    /**
     * Set by any text change and reset at the end of load and save; onBackPressed reads it to
     * decide whether to ask before leaving.
     */
    boolean _changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        init();
    }

    @Override
    public void onBackPressed() {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            if (_changed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to save the changes?");
                // "Yes" saves and then leaves, through save(true).
                builder.setPositiveButton("Yes", (DialogInterface dialog, int which) -> {
                    this.save(true);
                });

                builder.setNegativeButton("No", (DialogInterface dialog, int which) -> {
                    // "No" discards the edits and leaves without saving.
                    super.onBackPressed();
                });

                builder.create().show();
            } else {
                super.onBackPressed();
            }
        });
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            setTitle("Notes");
            _dbHelper = new DBHelper(this);
            _viewHolder = new ViewHolder(this);

            // Save always leaves the screen after starting the write.
            _viewHolder.btn_save.setOnClickListener((View view) -> {
                save(true);
            });

            _viewHolder.btn_clear.setOnClickListener((View view) -> {
                clear();
            });

            _viewHolder.lbl_subject.setText(DataManager.getSelectedSubject(this.getApplicationContext()).name);
            _viewHolder.lbl_topic_name.setText(DataManager.getSelectedTopic(this.getApplicationContext()).name);

            _viewHolder.txt_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Changes made by code, such as setText in load or clear, also set the flag,
                    // which is why load and save reset it afterwards.
                    _changed = true;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // load runs after the watcher is attached, so its setText marks the note as changed;
            // load then clears the flag as its last step.
            load();
        });
    }

    private void clear() {
        AppUtils.loggingContext(getApplicationContext(), ()-> {
            (new AlertDialog.Builder(this)).setMessage("Do you want to clear notes?")
                    .setPositiveButton("Yes", (DialogInterface dialog, int which) -> {
                        // An empty string is saved as the note, and the screen stays open because
                        // back is false.
                        _viewHolder.txt_text.setText("");
                        this.save(false);
                    })
                    .setNegativeButton("No", (DialogInterface dialog, int which) -> {
                    })
                    .create().show();
        });
    }

    private void load() {
        try {
            Profile profile = DataManager.getProfile(this);
            // Looks the note up by profile id, current academic year and the selected topic's id
            // cast to int, the same key that save writes.
            String note = _dbHelper.getNote(profile.id, AppUtils.getAcademicYear(), (int) DataManager.getSelectedTopic(this.getApplicationContext()).id);
            _viewHolder.txt_text.setText(note);
        } catch (Exception ex) {
            // If loading fails, the error is logged and the text is left as it was; the flag is
            // still reset below.
            AppUtils.logError(this.getApplicationContext(), ex);
        }

        _changed = false;
    }

    private void save(boolean back) {

        try {
            Profile profile = DataManager.getProfile(this);
            PersonaTopicInfo personaTopicInfo = new PersonaTopicInfo();

            // All fields are read on the UI thread before the thread starts, so the background
            // work uses a fixed copy and does not touch the views.
            personaTopicInfo.note = _viewHolder.txt_text.getText().toString();
            personaTopicInfo.academicYear = AppUtils.getAcademicYear();
            personaTopicInfo.studentId = profile.id;
            personaTopicInfo.productId = profile.productId;
            personaTopicInfo.subjectId = (int) DataManager.getSelectedSubject(NoteActivity.this.getApplicationContext()).id;
            personaTopicInfo.chapterId = (int) DataManager.getSelectedChapter(NoteActivity.this.getApplicationContext()).id;
            personaTopicInfo.topicId = (int) DataManager.getSelectedTopic(NoteActivity.this.getApplicationContext()).id;

            // Stores the note locally, then sends it to the server in the background.
            Thread thread = new Thread(() -> {
                try {
                    _dbHelper.saveNote(personaTopicInfo);

                    PersonaApiClient.instance.getServices().saveNote(personaTopicInfo).enqueue(new Callback<ApiResponse<String>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {

                        }

                        @Override
                        public void onFailure(Call<ApiResponse<String>> call, Throwable t) {

                        }
                    });
                } catch (Exception ex) {
                    AppUtils.logError(this.getApplicationContext(), ex);
                }
            });

            thread.start();
        } catch (Exception ex) {
            AppUtils.logError(this.getApplicationContext(), ex);
        }

        // The flag is cleared as soon as the write is started, before the background save finishes
        // and even if building the record threw.
        _changed = false;

        // Calls the parent's back handling directly, skipping this class's override, so the save
        // prompt does not appear again.
        if (back)
            super.onBackPressed();
    }

    /**
     * Holds the note screen's views, looked up once when the screen is created.
     */
    private class ViewHolder {
        public TextView lbl_subject;
        public TextView lbl_topic_name;
        public View btn_save;
        public View btn_clear;
        public EditText txt_text;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), ()-> {
                lbl_subject = activity.findViewById(R.id.lbl_subject);
                lbl_topic_name = activity.findViewById(R.id.lbl_topic_name);
                btn_save = activity.findViewById(R.id.btn_save);
                btn_clear = activity.findViewById(R.id.btn_clear);
                txt_text = activity.findViewById(R.id.txt_text);
            });
        }
    }
}
