/*
 * Runs a multiple-choice chapter test in one of three modes, chosen by the "TAG" extra. A home
 * test is scored and saved. A review shows a saved paper with its answers locked. A practice test
 * shows the correct answer as soon as an option is tapped. init wires the views, loadTestData
 * builds or reloads the paper into _data and sets _position, and loadQuestionByIndex shows the
 * item at _position. Next and Previous first copy the checked radio into the current item and then
 * move; moving past the last item calls completeTest, which submits, opens the report or just
 * closes, depending on the mode.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Question;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperItemInfo;
import com.jalrerel.student.service.PersonaApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestActivity extends BaseActivity {
    /**
     * Caps how many shuffled chapter questions go into one paper: a chapter of 250 questions
     * yields 100 items, and one of 12 yields 12.
     */
    private final int MAX_QUESTIONS_ALLOWED = 100;
    ViewHolder _viewHolder;
    private PersonaTestPaperInfo _data;
    // 1002: home test, 1003: review of a saved home test, anything else: practice test
    private int _testType = 0;
    /**
     * Index into _data.items of the question on screen; -1 means the paper has no items, which
     * init uses to skip loading a question.
     */
    private int _position = -1;
    private DBHelper _dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {

            _dbHelper = new DBHelper(this);

            _viewHolder = new ViewHolder(this);

            Intent intent = getIntent();
            _testType = intent.getIntExtra("TAG", 0);

            if (_testType == new Constants().CONST_TEST_TYPE_HOME) {
                setTitle("Home Test");
            } else if (_testType == new Constants().CONST_TEST_REVIEW) {
                setTitle("Review Home Test");
                // Review locks the four options so the restored answers can't change and attaches
                // no click feedback; loadQuestionByIndex shows the feedback instead.
                _viewHolder.rb_option1.setEnabled(false);
                _viewHolder.rb_option2.setEnabled(false);
                _viewHolder.rb_option3.setEnabled(false);
                _viewHolder.rb_option4.setEnabled(false);
            } else {
                setTitle("Practice Test");
                // Only practice mode reacts to taps, showing the correct answer as soon as an
                // option is chosen; home tests give no feedback.
                _viewHolder.rb_option1.setOnClickListener(view -> {
                    optionClickHandler(1);
                });
                _viewHolder.rb_option2.setOnClickListener(view -> {
                    optionClickHandler(2);
                });
                _viewHolder.rb_option3.setOnClickListener(view -> {
                    optionClickHandler(3);
                });
                _viewHolder.rb_option4.setOnClickListener(view -> {
                    optionClickHandler(4);
                });
            }

            _viewHolder.lbl_chapter_name.setText(DataManager.getSelectedChapter(getApplicationContext()).name);

            _viewHolder.btn_previous.setOnClickListener(view -> {
                gotoPrevious();
            });

            _viewHolder.btn_next.setOnClickListener(view -> {
                gotoNext();
            });

            // Must run after the views and _testType are set, since it reads _testType and decides
            // _position.
            loadTestData();

            _viewHolder.vw_progress_bar.setVisibility(View.GONE);

            if (_position <= -1) {
                _viewHolder.img_question.setImageBitmap(null);
            } else {
                loadQuestionByIndex(_position);
            }
        });
    }

    private void handleOptionSelectedEvent() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Stores the checked radio as 1 to 4; when none is checked, the item's stored choice
            // is left as it was.
            PersonaTestPaperItemInfo testPaperItem = _data.items.get(_position);
            if (_viewHolder.rb_option1.isChecked()) {
                testPaperItem.selectedOption = 1;
            } else if (_viewHolder.rb_option2.isChecked()) {
                testPaperItem.selectedOption = 2;
            } else if (_viewHolder.rb_option3.isChecked()) {
                testPaperItem.selectedOption = 3;
            } else if (_viewHolder.rb_option4.isChecked()) {
                testPaperItem.selectedOption = 4;
            }
        });
    }

    private void loadTestData() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);

            // Review reloads the paper saved under the "ID" extra, which TestHistoryActivity fills
            // with the paper's uniqueId, and starts at the first item.
            if (_testType == new Constants().CONST_TEST_REVIEW) {
                Intent intent = getIntent();
                long id = intent.getLongExtra("ID", 0);
                _data = _dbHelper.getTestPaper(id);
                _position = 0;
            } else {
                _data = new PersonaTestPaperInfo();
                // The creation time in milliseconds becomes the paper's uniqueId, which the
                // history list later uses to reload it for review.
                _data.uniqueId = new Date().getTime();
                _data.academicYear = AppUtils.getAcademicYear();
                _data.studentId = profile.id;
                _data.productId = profile.productId;
                _data.subjectId = (int) DataManager.getSelectedSubject(getApplicationContext()).id;
                _data.chapterId = (int) DataManager.getSelectedChapter(getApplicationContext()).id;
                // This pattern matches the long formatter in TestHistoryActivity, which parses it
                // back; if they differ, the history shows the current date instead.
                _data.date = new SimpleDateFormat("dd MMM yyyy hh:mm a", AppUtils.getDefaultLocale()).format(new Date());
                _data.items = new ArrayList<>();

                _position = -1;
                List<Integer> questionPositions = new ArrayList<>();

                if (DataManager.getSelectedChapter(getApplicationContext()) != null && DataManager.getSelectedChapter(getApplicationContext()).questions != null) {
                    for (int i = 0; i < DataManager.getSelectedChapter(getApplicationContext()).questions.size(); i++) {
                        questionPositions.add(i);
                    }

                    // Indices are shuffled, and each item keeps only the question id and correct
                    // answer; getQuestion looks up the rest again by id.
                    Collections.shuffle(questionPositions);

                    List<Integer> positions = questionPositions.subList(0, Math.min(questionPositions.size(), MAX_QUESTIONS_ALLOWED));

                    // _position stays -1 when the chapter has no questions, leaving the paper
                    // empty.
                    if (positions.size() > 0) {
                        _position = 0;
                    }

                    for (Integer index : positions) {
                        PersonaTestPaperItemInfo testPaperItem = new PersonaTestPaperItemInfo();
                        Question question = DataManager.getSelectedChapter(getApplicationContext()).questions.get(index);
                        testPaperItem.id = question.id;
                        testPaperItem.correctOption = question.answerOption;
                        _data.items.add(testPaperItem);
                    }
                }
            }

        });
    }

    private void gotoNext() {
        AppUtils.loggingContext(getApplicationContext(), () -> {

            handleOptionSelectedEvent();

            // On the last item Next finishes the test instead of moving: with 10 items, Next at
            // position 9 leads to completeTest.
            if (_position < _data.items.size() - 1) {
                _position = Math.min(_data.items.size() - 1, _position + 1);
                loadQuestionByIndex(_position);
            } else {
                completeTest();
            }
        });
    }

    private void gotoPrevious() {
        AppUtils.loggingContext(getApplicationContext(), () -> {

            // The current choice is stored before moving, as gotoNext does.
            handleOptionSelectedEvent();

            // At the first item Previous does nothing beyond storing the choice.
            if (_position > 0) {
                _position = Math.max(0, _position - 1);
                loadQuestionByIndex(_position);
            }
        });
    }

    private void loadQuestionByIndex(int index) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Feedback from the previous question is hidden; in practice mode it only reappears on
            // a new tap.
            _viewHolder.lbl_help_text.setText("");
            _viewHolder.lbl_help_text.setVisibility(View.GONE);

            Question question = getQuestion(index);

            int serial = index + 1;

            _viewHolder.lbl_serial.setText("" + serial);
            _viewHolder.lbl_progress.setText("Question " + serial + " of " + _data.items.size());

            _viewHolder.vw_progress_bar.setVisibility(View.VISIBLE);
            _viewHolder.img_question.setImageBitmap(null);
            _viewHolder.img_question.setTag(null);

            // Clearing any pending load on the image view stops an earlier question's slow image
            // from landing after a quick Next or Previous.
            RequestManager rm = Glide.with(this);
            rm.clear(_viewHolder.img_question);

            // Both callbacks hide the spinner and return false, so Glide still sets the image or
            // error drawable itself; the tag records the URL only after a successful load.
            rm.load(question.imageUrl).addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    _viewHolder.vw_progress_bar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    _viewHolder.img_question.setTag(question.imageUrl);
                    _viewHolder.vw_progress_bar.setVisibility(View.GONE);
                    return false;
                }
            }).error(0).into(_viewHolder.img_question);

            // Every caller passes _position as index, so this is the item whose question was just
            // looked up.
            PersonaTestPaperItemInfo testPaperItem = _data.items.get(_position);

            // Clearing first leaves all four unchecked when the stored choice is 0 or outside 1 to
            // 4.
            _viewHolder.vw_radio_group.clearCheck();

            _viewHolder.rb_option1.setChecked((testPaperItem.selectedOption == 1));
            _viewHolder.rb_option2.setChecked((testPaperItem.selectedOption == 2));
            _viewHolder.rb_option3.setChecked((testPaperItem.selectedOption == 3));
            _viewHolder.rb_option4.setChecked((testPaperItem.selectedOption == 4));

            // Since taps are disabled in review, the restored answer is graded right away by
            // showing the feedback banner.
            if (_testType == new Constants().CONST_TEST_REVIEW) {
                if (_viewHolder.rb_option1.isChecked()) {
                    optionClickHandler(1);
                }

                if (_viewHolder.rb_option2.isChecked()) {
                    optionClickHandler(2);
                }

                if (_viewHolder.rb_option3.isChecked()) {
                    optionClickHandler(3);
                }

                if (_viewHolder.rb_option4.isChecked()) {
                    optionClickHandler(4);
                }
            }

            setMaxOptions(question.maxOptions);
        });
    }

    private void completeTest() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Home tests ask before submitting. Submit scores and saves the paper, then closes
            // this screen; Don't leaves the user on the last question.
            if (_testType == new Constants().CONST_TEST_TYPE_HOME) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TestActivity.this);
                dialogBuilder.setMessage("Do you want to submit this test?");
                dialogBuilder.setPositiveButton("Submit", (dialogInterface, i) -> {
                    submitTestResult();
                    finish();
                });
                dialogBuilder.setNegativeButton("Don't", (dialogInterface, i) -> {
                });

                AlertDialog mdialog = dialogBuilder.create();
                mdialog.show();
            } else if (_testType == new Constants().CONST_TEST_REVIEW) {
                // Review hands the loaded paper to the report screen through DataManager and does
                // not save it again.
                DataManager.setRecentTestPaper(getApplicationContext(), _data);
                Intent intent = new Intent(this, TestReportActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Practice results are discarded.
                finish();
            }
        });
    }

    private void setMaxOptions(int max) {
        // A count of 0 or less means all four options; with a count of 3, the fourth option is
        // hidden but keeps its space, because INVISIBLE is used rather than GONE.
        if (max <= 0) max = 4;

        try {
            _viewHolder.rb_option1.setVisibility(max >= 1 ? View.VISIBLE : View.INVISIBLE);
            _viewHolder.rb_option2.setVisibility(max >= 2 ? View.VISIBLE : View.INVISIBLE);
            _viewHolder.rb_option3.setVisibility(max >= 3 ? View.VISIBLE : View.INVISIBLE);
            _viewHolder.rb_option4.setVisibility(max >= 4 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }
    }

    private void saveTestResult() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // An empty paper is neither stored nor uploaded. The local save comes first, and both
            // upload callbacks are empty, so the upload outcome changes nothing here.
            if (_data != null && _data.items != null && _data.items.size() > 0) {

                _dbHelper.saveTestResult(_data);

                Call<ApiResponse<String>> call = PersonaApiClient.instance.getServices().saveTest(_data);
                call.enqueue(new Callback<ApiResponse<String>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {

                    }

                    @Override
                    public void onFailure(Call<ApiResponse<String>> call, Throwable t) {

                    }
                });
            }
        });
    }

    private void submitTestResult() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            if (_testType == new Constants().CONST_TEST_TYPE_HOME) {
                DataManager.setRecentTestPaper(getApplicationContext(), _data);

                int correct = 0;

                try {
                    int max = _data.items.size();

                    for (PersonaTestPaperItemInfo i : _data.items) {
                        if (i.selectedOption == i.correctOption) {
                            ++correct;
                        }
                    }

                    // The score is correct over total, and the percentage is truncated: 7 correct
                    // of 9 gives "7/9" and 77. With no items, 0.0/0.0 is NaN, which casts to 0,
                    // and saveTestResult then skips the save.
                    _data.score = correct + "/" + max;
                    _data.percentage = (int) (((correct * 1.0) / (max * 1.0)) * 100.0);

                    saveTestResult();
                } catch (Exception e) {
                }

                // The report screen opens whether or not the block above completed.
                Intent intent = new Intent(this, TestReportActivity.class);
                startActivity(intent);
            }
        });
    }

    private void optionClickHandler(int option) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Question q = getQuestion(_position);
            // An answerOption of 1 to 3 maps to A to C, and any other value maps to D. The banner
            // names the correct letter, and its background color shows whether the chosen option
            // matched.
            String ansOption = q.answerOption == 1 ? "A" : q.answerOption == 2 ? "B" : q.answerOption == 3 ? "C" : "D";
            _viewHolder.lbl_help_text.setText("Correct Answer : " + ansOption);
            _viewHolder.lbl_help_text.setBackgroundColor(Color.parseColor(option == q.answerOption ? "#FF00AA00" : "#FFDD0000"));
            _viewHolder.lbl_help_text.setTextColor(Color.WHITE);
            _viewHolder.lbl_help_text.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Scans the selected chapter's questions for the id of the paper item at position. Returns
     * null when no id matches or the lookup throws, for example on an out-of-range position, so a
     * review needs the matching chapter selected first.
     */
    private Question getQuestion(int position) {
        try {
            PersonaTestPaperItemInfo testPaperItem = _data.items.get(position);

            for (Question q : DataManager.getSelectedChapter(getApplicationContext()).questions) {
                if (q.id == testPaperItem.id) {
                    return q;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(), e);
        }
        return null;
    }

    /**
     * Must be built after setContentView, since each field is found in the activity's current
     * layout.
     */
    class ViewHolder {
        public View btn_next;
        public View btn_previous;
        public TextView lbl_chapter_name;
        public TextView lbl_help_text;
        public TextView lbl_serial;
        public TextView lbl_progress;
        public RadioButton rb_option1;
        public RadioButton rb_option2;
        public RadioButton rb_option3;
        public RadioButton rb_option4;
        public ProgressBar vw_progress_bar;
        public ImageView img_question;
        public RadioGroup vw_radio_group;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                this.lbl_help_text = activity.findViewById(R.id.lbl_help_text);
                this.vw_radio_group = activity.findViewById(R.id.vw_radio_group);
                this.lbl_chapter_name = activity.findViewById(R.id.lbl_chapter_name);
                this.lbl_serial = activity.findViewById(R.id.lbl_serial);
                this.lbl_progress = activity.findViewById(R.id.lbl_progress);
                this.img_question = activity.findViewById(R.id.img_question);
                this.btn_next = activity.findViewById(R.id.btn_next);
                this.btn_previous = activity.findViewById(R.id.btn_previous);
                this.rb_option1 = activity.findViewById(R.id.rb_option1);
                this.rb_option2 = activity.findViewById(R.id.rb_option2);
                this.rb_option3 = activity.findViewById(R.id.rb_option3);
                this.rb_option4 = activity.findViewById(R.id.rb_option4);
                this.vw_progress_bar = activity.findViewById(R.id.vw_progress_bar);
            });
        }
    }
}
