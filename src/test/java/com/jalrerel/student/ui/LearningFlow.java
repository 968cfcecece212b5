package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.persona.dto.PersonaBaseInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperItemInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the learning tests: the ways into the learning screens that the app takes, for student 1 (class 11,
 * subscribed). Maths 111 has chapters 1111 (topics 11111, 11112; 3 questions) and 1112 (11121, 11122 without video).
 */
abstract class LearningFlow extends StandInTest {
    private static final List<ActivityController<TopicDetailsActivity>> details = new ArrayList<>();

    /** Signs student 1 in and runs the splash; the main screen's intent, taken off the started list. */
    static Intent signIn() throws Exception {
        signInAndLoad("9876543210", "secret1");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The main screen (permissions granted, time automatic) once home has its subjects and today's quiz (the quiz screen passed over). */
    static MainActivity openMain(Intent loaded) {
        MainActivity main = openMain(loaded, true).get();
        GridView subjects = main.findViewById(R.id.lvw_subject_grid);
        idleUntil(() -> subjects.getCount() > 0 && MTAContext.getInstance(context()).get("__QUIZ_INFO") != null);
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        return main;
    }

    /** The chapters of a subject, opened as its home tile opens them. */
    static ChapterListingActivity openChapters(long subjectId, String name) {
        Subject subject = new Subject();
        subject.id = subjectId;
        subject.name = name;
        DataManager.setSelectedSubject(context(), subject);
        return Robolectric.buildActivity(ChapterListingActivity.class, new Intent(context(), ChapterListingActivity.class)
                .putExtra("ID", subjectId).putExtra("TEXT", name)).setup().get();
    }

    /** The topics of the Maths chapter at the position. */
    static TopicListingActivity openTopics(int chapter) {
        ChapterListingActivity chapters = openChapters(111, "Maths");
        click(chapters.findViewById(R.id.lvw_items), chapter);
        return follow(chapters, TopicListingActivity.class).get();
    }

    static ActivityController<TopicDetailsActivity> openTopic(int chapter, int topic) {
        TopicListingActivity topics = openTopics(chapter);
        click(topics.findViewById(R.id.lvw_items), topic);
        return details(follow(topics, TopicDetailsActivity.class));
    }

    /** Keeps topic details to stop after the test: until stopped it polls the download on a thread of its own. */
    static ActivityController<TopicDetailsActivity> details(ActivityController<TopicDetailsActivity> controller) {
        details.add(controller);
        return controller;
    }

    @After
    public void stopTopicDetails() {
        for (ActivityController<TopicDetailsActivity> controller : details)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        details.clear();
    }

    /** Taps a row of a list where its adapter takes taps (vw_handler). */
    static void click(AdapterView<?> list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.vw_handler).performClick();
    }

    static String text(AdapterView<?> list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Builds the activity started next (of the type) once the main looper has run what taps posted. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog; its click reaches the app through the main looper. */
    static void press(int which) {
        press(dialog(), which);
    }

    /**
     * History the server keeps for student 1 (the splash syncs it): topics at 100/50% in chapter 1111, 100/100% in 1112;
     * tests of 1111 at 30% (older) and 80%, of Science's 1121 at 30%, each answering 2 where 3 is right.
     */
    static void seedHistory() {
        for (int[] t : new int[][]{{1111, 11111, 100}, {1111, 11112, 50}, {1112, 11121, 100}, {1112, 11122, 100}}) {
            PersonaTopicInfo topic = base(new PersonaTopicInfo(), 111, t[0]);
            topic.topicId = t[1];
            topic.percentage = t[2];
            backend.store.topics.put(topic.id = topic.getId("__TOPIC", t[1] + ""), topic);
        }
        for (int[] t : new int[][]{{111, 1111, 1000, 30}, {111, 1111, 2000, 80}, {112, 1121, 1500, 30}}) {
            PersonaTestPaperInfo paper = base(new PersonaTestPaperInfo(), t[0], t[1]);
            paper.uniqueId = t[2];
            paper.percentage = t[3];
            paper.date = "0" + t[2] / 500 + " Jan 2025 10:00 AM";
            PersonaTestPaperItemInfo item = new PersonaTestPaperItemInfo();
            item.id = t[1] * 100 + 1;
            item.selectedOption = 2;
            item.correctOption = 3;
            paper.items = List.of(item);
            backend.store.tests.add(paper);
        }
    }

    private static <T extends PersonaBaseInfo> T base(T info, int subjectId, int chapterId) {
        info.studentId = 1;
        info.productId = 11;
        info.academicYear = AppUtils.getAcademicYear();
        info.subjectId = subjectId;
        info.chapterId = chapterId;
        return info;
    }
}
