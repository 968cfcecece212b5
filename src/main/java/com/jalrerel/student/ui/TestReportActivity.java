/*
 * Shows a score summary for the most recent test paper held by DataManager. onCreate inflates the
 * layout and calls init, which binds the views through ViewHolder, wires the two buttons and then
 * runs loadTestReport to count the paper's items and fill the labels and progress bar. The review
 * button reopens TestActivity in review mode for the same paper, and both buttons close this
 * screen.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperItemInfo;

public class TestReportActivity extends BaseActivity {
    /**
     * Set in init before loadTestReport reads it, so the load depends on that order.
     */
    private ViewHolder _viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_report);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(),()->{

            setTitle("Test Report");

            _viewHolder = new ViewHolder(this);
            _viewHolder.btn_continue.setOnClickListener(e -> finish());
            _viewHolder.btn_review.setOnClickListener(e -> {
                Intent intent = new Intent(this, TestActivity.class);

                // The review intent carries the review tag and the recent paper's uniqueId; the
                // paper is looked up again at click time, so it reflects whatever DataManager
                // holds then.
                intent.putExtra("TAG", new Constants().CONST_TEST_REVIEW);
                intent.putExtra("ID", DataManager.getRecentTestPaper(getApplicationContext()).uniqueId);
                startActivity(intent);
                // Finishing after the launch means going back from the review does not return to
                // this report.
                finish();
            });
            loadTestReport();
        });
    }

    private void loadTestReport() {
        AppUtils.loggingContext(getApplicationContext(),()->{
            // All counts stay zero when there is no paper or it has no item list, and the labels
            // then show zeros.
            int total = 0;
            int correct = 0;
            int answered = 0;
            int unAttempted = 0;
            int marks = 0;
            PersonaTestPaperInfo info = DataManager.getRecentTestPaper(getApplicationContext());

            if (info != null && DataManager.getRecentTestPaper(getApplicationContext()).items != null) {
                total = DataManager.getRecentTestPaper(getApplicationContext()).items.size();
                for (PersonaTestPaperItemInfo item : DataManager.getRecentTestPaper(getApplicationContext()).items) {
                    // An item counts as correct when its selected option equals the correct one;
                    // marks gains one point per correct item and is set to correct after the loop,
                    // so the two always end equal.
                    if (item.selectedOption == item.correctOption) {
                        correct++;
                        marks++;
                    }
                    // Options above zero count as answered and exactly zero as un-attempted; a
                    // negative value would count as neither.
                    if (item.selectedOption > 0)
                        answered++;
                    if (item.selectedOption == 0)
                        unAttempted++;
                }
                marks = correct;
            }

            // Example: 7 correct of 10 gives 0.7 * 100 = 70, and the cast truncates, so 2 of 3
            // shows 66. With no items, 0.0 / 0.0 is NaN and the int cast turns it into 0.
            int perc = (int) ((marks * 1.0) / (total * 1.0) * 100.0);

            // The bar's maximum is the item count and its progress the marks, so it fills in
            // proportion to the score.
            _viewHolder.vw_progress_bar.setMax(total);
            _viewHolder.vw_progress_bar.setProgress(marks);
            _viewHolder.lbl_percentage.setText("" + perc);
            _viewHolder.lbl_correct_questions.setText("" + correct);
            _viewHolder.lbl_answered_questions.setText("" + answered);
            _viewHolder.lbl_un_attempted_questions.setText("" + unAttempted);
            _viewHolder.lbl_total_questions.setText("" + total);
            _viewHolder.lbl_total_marks.setText("" + marks);
        });
    }


    /**
     * Looks up every view this screen uses once, from the given activity, after setContentView has
     * inflated the layout.
     */
    private class ViewHolder {
        public ProgressBar vw_progress_bar;
        public TextView lbl_percentage;
        public TextView lbl_correct_questions;
        public TextView lbl_answered_questions;
        public TextView lbl_un_attempted_questions;
        public TextView lbl_total_questions;
        public TextView lbl_total_marks;
        public View btn_continue;
        public View btn_review;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(),()->{

                vw_progress_bar = activity.findViewById(R.id.vw_progress_bar);
                lbl_percentage = activity.findViewById(R.id.lbl_percentage);
                lbl_correct_questions = activity.findViewById(R.id.lbl_correct_questions);
                lbl_answered_questions = activity.findViewById(R.id.lbl_answered_questions);
                lbl_un_attempted_questions = activity.findViewById(R.id.lbl_un_attempted_questions);
                lbl_total_questions = activity.findViewById(R.id.lbl_total_questions);
                lbl_total_marks = activity.findViewById(R.id.lbl_total_marks);
                btn_continue = activity.findViewById(R.id.btn_continue);
                btn_review = activity.findViewById(R.id.btn_review);
            });
        }
    }
}
