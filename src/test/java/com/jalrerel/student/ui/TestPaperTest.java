package com.jalrerel.student.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J26 practice test, J27 home test -> report -> review, J28 a chapter's test history -> review (Maths chapter 1111,
 * whose 3 questions have the answers C, A and B).
 */
public class TestPaperTest extends LearningFlow {

    /** Answers each question on screen with the option (0: none) and goes on, past the last. */
    private static void answer(TestActivity test, int... options) {
        int[] ids = {0, R.id.rb_option1, R.id.rb_option2, R.id.rb_option3, R.id.rb_option4};
        for (int option : options) {
            if (option > 0)
                test.findViewById(ids[option]).performClick();
            test.findViewById(R.id.btn_next).performClick();
        }
    }

    private static TestActivity start(int tile) throws Exception {
        signIn();
        TopicListingActivity topics = openTopics(0);
        topics.findViewById(tile).performClick();
        return follow(topics, TestActivity.class).get();
    }

    /** J26: a practice test tells the right answer at each choice, green or red, and keeps nothing. */
    @Test
    public void practiceTestShowsTheAnswerAndKeepsNothing() throws Exception {
        TestActivity test = start(R.id.vw_practice_questions_ex);
        assertEquals("Practice Test", test.getTitle());
        assertEquals("Rational Numbers", text(test, R.id.lbl_chapter_name));
        for (int i = 1; i <= 3; i++) {
            assertEquals("Question " + i + " of 3", text(test, R.id.lbl_progress));
            test.findViewById(R.id.rb_option1).performClick();
            String help = text(test, R.id.lbl_help_text);
            assertTrue(help.matches("Correct Answer : [ABC]"));
            assertEquals(help.endsWith("A") ? 0xFF00AA00 : 0xFFDD0000, ((ColorDrawable) test.findViewById(R.id.lbl_help_text).getBackground()).getColor());
            test.findViewById(R.id.btn_next).performClick();
        }
        assertTrue(test.isFinishing());
        assertEquals(0, backend.store.tests.size());
        assertEquals(0, new DBHelper(context()).getTestPapers(1, 11, AppUtils.getAcademicYear()).size());
    }

    /**
     * J27: a home test is gone back over (the last answer made just before Previous), submitted, scored (2 of 3 with
     * one blank: 66%), kept here and by the server, reported and reviewed. Every answer here is made 1, since the order
     * on screen is random.
     */
    @Test
    public void homeTestIsSubmittedReportedAndReviewed() throws Exception {
        backend.store.product(11).subjects.get(0).chapters.get(0).questions.forEach(q -> q.answerOption = 1);
        TestActivity test = start(R.id.vw_home_test_ex);
        assertEquals("Home Test", test.getTitle());
        answer(test, 1, 0, 0);
        assertEquals("Do you want to submit this test?", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        test.findViewById(R.id.rb_option1).performClick();
        test.findViewById(R.id.btn_previous).performClick();
        answer(test, 0);
        assertTrue(((RadioButton) test.findViewById(R.id.rb_option1)).isChecked());
        answer(test, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(test.isFinishing());

        TestReportActivity report = follow(test, TestReportActivity.class).get();
        String shown = "";
        for (int id : new int[]{R.id.lbl_percentage, R.id.lbl_correct_questions, R.id.lbl_answered_questions,
                R.id.lbl_un_attempted_questions, R.id.lbl_total_questions, R.id.lbl_total_marks})
            shown += text(report, id) + " ";
        assertEquals("66 2 2 1 3 2 ", shown);
        idleUntil(() -> backend.store.tests.size() == 1);
        PersonaTestPaperInfo saved = backend.store.tests.get(0);
        assertEquals("2/3", saved.score);
        assertEquals(66, saved.percentage);
        assertEquals(1111, saved.chapterId);
        assertEquals(saved.uniqueId, new DBHelper(context()).getTestPapers(1, 11, AppUtils.getAcademicYear()).get(0).uniqueId);

        report.findViewById(R.id.btn_review).performClick();
        TestActivity review = follow(report, TestActivity.class).get();
        assertEquals("Review Home Test", review.getTitle());
        RadioButton first = review.findViewById(R.id.rb_option1);
        assertTrue(first.isChecked());
        assertFalse(first.isEnabled());
        assertEquals("Correct Answer : A", text(review, R.id.lbl_help_text));
        answer(review, 0, 0, 0);
        assertEquals("66", text(follow(review, TestReportActivity.class).get(), R.id.lbl_percentage));
    }

    /** J28: a chapter's history (synced from the server) lists its tests newest first, and one opens for review. */
    @Test
    public void chapterTestHistoryListsNewestFirstAndOpensForReview() throws Exception {
        seedHistory();
        signIn();
        TestHistoryActivity history = Robolectric.buildActivity(TestHistoryActivity.class,
                new Intent(context(), TestHistoryActivity.class).putExtra("TEXT", "Maths").putExtra("ID", 1111L)).setup().get();
        ListView list = history.findViewById(R.id.lvw_items);
        assertEquals(2, list.getCount());
        assertEquals("04 Jan 2025", text(list, 0, R.id.lbl_date));
        assertEquals("80%", text(list, 0, R.id.lbl_percentage));
        assertEquals("30%", text(list, 1, R.id.lbl_percentage));

        list.getAdapter().getView(0, null, list).performClick();
        TestActivity review = follow(history, TestActivity.class).get();
        assertEquals(2000, review.getIntent().getLongExtra("ID", 0));
        assertEquals("Rational Numbers", text(review, R.id.lbl_chapter_name));
        assertEquals("Question 1 of 1", text(review, R.id.lbl_progress));
        assertTrue(((RadioButton) review.findViewById(R.id.rb_option2)).isChecked());
        assertEquals("Correct Answer : C", text(review, R.id.lbl_help_text));
    }
}
