/*
 * Follows student 1 from the subject grid into chapter and topic lists, through chapter locks for
 * an unpaid order, favourites, notes and demo videos. Each next screen is built with follow from
 * the intent that the previous one recorded, so a test goes from one screen to the next the way
 * the app does. Changes to backend.store made before signIn decide what the splash loads. Writes
 * that reach the server are checked by polling backend.store with idleUntil, and the local note by
 * DBHelper.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.dto.Chapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J22 chapters and topics, J24 favourites, J25 notes, J29 demo videos. */
public class LearningTest extends LearningFlow {

    /**
     * Builds the row afresh from the adapter with no view to reuse, so the lock overlay's
     * visibility follows the adapter's rule for that position; the result is View.VISIBLE or
     * View.GONE.
     */
    private static int lock(ListView chapters, int position) {
        return chapters.getAdapter().getView(position, null, chapters).findViewById(R.id.vw_locked_section).getVisibility();
    }

    /** J22: a subject tile lists its chapters, a chapter its topics; a topic without video says so, one with opens. */
    @Test
    public void subjectTileOpensChaptersAndTopics() throws Exception {
        MainActivity main = openMain(signIn());
        click(main.findViewById(R.id.lvw_subject_grid), 0);
        ChapterListingActivity chapters = follow(main, ChapterListingActivity.class).get();
        assertEquals("Maths", chapters.getTitle());
        ListView chapterList = chapters.findViewById(R.id.lvw_items);
        // Maths (111) has two chapters, 1111 and 1112.
        assertEquals(2, chapterList.getCount());
        assertEquals("Chapter 2", text(chapterList, 1, R.id.lbl_title));
        assertEquals("Linear Equations", text(chapterList, 1, R.id.lbl_text));
        // Student 1's order is paid, so chapter 2 shows no lock.
        assertEquals(View.GONE, lock(chapterList, 1));

        click(chapterList, 1);
        TopicListingActivity topics = follow(chapters, TopicListingActivity.class).get();
        assertEquals("Linear Equations", topics.getTitle());
        ListView topicList = topics.findViewById(R.id.lvw_items);
        assertEquals("Solving Equations", text(topicList, 0, R.id.lbl_text));
        assertEquals("Word Problems", text(topicList, 1, R.id.lbl_text));
        click(topicList, 1);
        // The message dialog is shown through the main looper, so it is idled before reading it.
        idle();
        assertEquals("Sorry Students. Video content will be uploaded soon.", message());
        // Topic 11122 has no video, so the tap opens nothing.
        assertNull(nextStarted(topics));

        click(topicList, 0);
        // Registering with details lets the @After method stop this screen and the download
        // polling it does.
        TopicDetailsActivity details = details(follow(topics, TopicDetailsActivity.class)).get();
        assertEquals(11121, details.getIntent().getLongExtra("ID", 0));
        assertEquals("Linear Equations", text(details, R.id.lbl_chapter_name));
        assertEquals("Solving Equations", text(details, R.id.lbl_topic_name));
    }

    /** Unsubscribed: all but a subject's first chapter locked; an empty chapter shows no videos and no test. */
    @Test
    public void lockedAndEmptyChapters() throws Exception {
        // Marking the order unpaid before signIn makes the splash load the student as
        // unsubscribed.
        backend.store.orders.get(0).paid = false;
        Chapter crops = backend.store.product(11).subjects.get(1).chapters.get(0);
        // Emptying the first Science chapter's topics and questions gives the empty-chapter case.
        crops.topics.clear();
        crops.questions.clear();
        signIn();
        ChapterListingActivity chapters = openChapters(111, "Maths");
        ListView chapterList = chapters.findViewById(R.id.lvw_items);
        assertEquals(View.GONE, lock(chapterList, 0));
        // Unsubscribed, only the first chapter is open and the second shows its lock.
        assertEquals(View.VISIBLE, lock(chapterList, 1));
        click(chapterList, 1);
        // A locked chapter shows a toast instead of opening its topics.
        assertEquals("Please subscribe to unlock this chapter.", ShadowToast.getTextOfLatestToast());

        ChapterListingActivity science = openChapters(112, "Science");
        click(science.findViewById(R.id.lvw_items), 0);
        TopicListingActivity topics = follow(science, TopicListingActivity.class).get();
        // With no topics, the chapter shows its no-video view in place of the video list.
        assertTrue(topics.findViewById(R.id.vw_without_video).isShown());
        assertFalse(topics.findViewById(R.id.vw_with_video).isShown());
        topics.findViewById(R.id.vw_home_test_ex).performClick();
        // With no questions, the test button shows a toast and starts nothing.
        assertEquals("There is no TEST available.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(topics));
    }

    /** J24: a favourite topic is kept here and by the server; My Favourite lists it and opens it. */
    @Test
    public void favouriteTopicIsListedAndOpens() throws Exception {
        // The main-screen intent is kept so main can be opened after the favourite has been saved.
        Intent loaded = signIn();
        // Chapter 0, topic 1 is Properties (11112).
        TopicDetailsActivity details = openTopic(0, 1).get();
        details.findViewById(R.id.btn_favourite).performClick();
        // The button's tag holds the favourite state as a Boolean.
        assertEquals(true, details.findViewById(R.id.btn_favourite).getTag());
        idleUntil(() -> backend.store.topics.values().stream().anyMatch(t -> t.topicId == 11112 && t.isFavourite));

        MainActivity main = openMain(loaded);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_favourite, 0);
        // The menu action swaps in the favourites screen later, so the list is waited for.
        idleUntil(() -> main.findViewById(R.id.lvw_items) != null);
        ListView list = main.findViewById(R.id.lvw_items);
        assertEquals(1, list.getCount());
        assertEquals("Properties", text(list, 0, R.id.lbl_text));
        click(list, 0);
        TopicDetailsActivity opened = details(follow(main, TopicDetailsActivity.class)).get();
        assertEquals("Properties", text(opened, R.id.lbl_topic_name));
        assertEquals("Rational Numbers", text(opened, R.id.lbl_chapter_name));
        // Opening it from the list keeps the favourite state.
        assertEquals(true, opened.findViewById(R.id.btn_favourite).getTag());
    }

    /** J25: a changed note is saved on Back when confirmed (here and by the server), shown again and cleared. */
    @Test
    public void noteIsSavedOnBackShownAgainAndCleared() throws Exception {
        signIn();
        // Chapter 0, topic 0 is Introduction (11111), which the local note check below uses.
        TopicDetailsActivity details = openTopic(0, 0).get();
        details.findViewById(R.id.btn_notes).performClick();
        NoteActivity note = follow(details, NoteActivity.class).get();
        assertEquals("Introduction", text(note, R.id.lbl_topic_name));
        ((EditText) note.findViewById(R.id.txt_text)).setText("0 = 0/1");
        // Back with changed text asks before saving instead of leaving.
        note.onBackPressed();
        assertEquals("Do you want to save the changes?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming finishes the note screen at once; the server write follows later.
        assertTrue(note.isFinishing());
        idleUntil(() -> backend.store.topics.values().stream().anyMatch(t -> "0 = 0/1".equals(t.note)));

        details.findViewById(R.id.btn_notes).performClick();
        NoteActivity again = follow(details, NoteActivity.class).get();
        // Reopening the note shows the saved text.
        assertEquals("0 = 0/1", text(again, R.id.txt_text));
        again.findViewById(R.id.btn_clear).performClick();
        assertEquals("Do you want to clear notes?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the clear empties the field right away.
        assertEquals("", text(again, R.id.txt_text));
        idleUntil(() -> backend.store.topics.values().stream().anyMatch(t -> "".equals(t.note)));
        // The local copy for student 1, this academic year and topic 11111 is cleared as well.
        assertEquals("", new DBHelper(context()).getNote(1, AppUtils.getAcademicYear(), 11111));
        again.onBackPressed();
        // With nothing changed since the clear, Back finishes without asking.
        assertTrue(again.isFinishing());
    }

    /** J29: home's demo videos list the class's demos; one opens its link (the adapter makes it https). */
    @Test
    public void demoVideoOpensItsLink() throws Exception {
        MainActivity main = openMain(signIn());
        ViewGroup home = (ViewGroup) main.findViewById(R.id.lvw_other_items_grid).getParent();
        // The demo grid is found by position: second child of the last child of the container
        // holding lvw_other_items_grid, so reordering that layout breaks this lookup.
        GridView grid = (GridView) ((ViewGroup) home.getChildAt(home.getChildCount() - 1)).getChildAt(1);
        assertEquals(1, grid.getCount());
        assertEquals("Demo: Rational Numbers", text(grid, 0, R.id.vw_text));
        click(grid, 0);
        // The demo opens as an ACTION_VIEW intent rather than an app screen.
        Intent intent = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.jalrerel.example/demo-rational-numbers"), intent.getData());
    }
}
