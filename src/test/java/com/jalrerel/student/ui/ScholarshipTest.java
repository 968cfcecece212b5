/*
 * Opens home through HomeTest.openHome, which starts ScholarshipActivity on its own, and checks
 * answering, skipping and how the home's scholarship button follows the quiz. Answers are read
 * back from backend.store.quizAnswers under key 1L. HomeTest.comeBack resumes MainActivity so the
 * button's visibility is checked again. The quiz's validity window is QuizConfig JSON stored under
 * "__QUIZ_INFO" in MTAContext, which the second test rewrites to expire the quiz.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.dto.QuizConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.jalrerel.student.ui.HomeTest.comeBack;
import static com.jalrerel.student.ui.HomeTest.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J21: today's scholarship quiz opens from home, is answered or skipped; the home button follows its validity. */
public class ScholarshipTest extends StandInTest {

    @Test
    public void quizOpensFromHomeAndIsAnswered() throws Exception {
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        // Opening home starts the quiz by itself, without any tap.
        Intent intent = nextStarted(main);
        assertEquals(ScholarshipActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.btn_scholarship).isShown());

        ScholarshipActivity quiz = Robolectric.buildActivity(ScholarshipActivity.class, intent).setup().get();
        ImageView question = quiz.findViewById(R.id.img_question);
        // Submitting is only meaningful once the question image is loaded and the progress bar is
        // hidden.
        idleUntil(() -> question.getDrawable() != null && !quiz.findViewById(R.id.vw_progress_bar).isShown());
        // Submitting with no option checked shows a toast and records nothing on the backend.
        quiz.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select your answer.", ShadowToast.getTextOfLatestToast());
        assertNull(backend.store.quizAnswers.get(1L));

        ((RadioButton) quiz.findViewById(R.id.rb_option2)).setChecked(true);
        quiz.findViewById(R.id.btn_submit).performClick();
        idleUntil(quiz::isFinishing);
        // The saved answer holds quiz id 5 and option 2, taken from rb_option2.
        assertEquals(5, backend.store.quizAnswers.get(1L).id);
        assertEquals(2, backend.store.quizAnswers.get(1L).selectedOption);
        comeBack(controller);
        // Once the quiz is answered, the home button disappears after home resumes.
        assertFalse(main.findViewById(R.id.btn_scholarship).isShown());
    }

    @Test
    public void skippedQuizStaysOnHomeWhileValid() throws Exception {
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        ScholarshipActivity quiz = Robolectric.buildActivity(ScholarshipActivity.class, nextStarted(main)).setup().get();
        quiz.findViewById(R.id.lnk_skip).performClick();
        // Skipping finishes the screen at once, without waiting on the backend, and records no
        // answer.
        assertTrue(quiz.isFinishing());
        assertNull(backend.store.quizAnswers.get(1L));

        comeBack(controller);
        main.findViewById(R.id.btn_scholarship).performClick();
        Intent again = nextStarted(main);
        assertEquals(ScholarshipActivity.class.getName(), again.getComponent().getClassName());
        // While still valid, the home button starts the same quiz again with its id 5 in "ID".
        assertEquals(5, again.getLongExtra("ID", 0));

        // Past its validity window the quiz is no longer offered
        QuizConfig config = new Gson().fromJson(MTAContext.getInstance(context()).get("__QUIZ_INFO"), QuizConfig.class);
        // The window is 900000 ms, i.e. 15 minutes.
        assertEquals(900_000, config.validTo - config.validFrom);
        // Setting validTo 1 ms in the past expires the quiz without changing the JVM clock.
        config.validTo = System.currentTimeMillis() - 1;
        MTAContext.getInstance(context()).set("__QUIZ_INFO", new Gson().toJson(config));
        // Pausing and resuming makes home read the stored config again, and the button hides.
        controller.pause().resume();
        assertFalse(main.findViewById(R.id.btn_scholarship).isShown());
    }
}
