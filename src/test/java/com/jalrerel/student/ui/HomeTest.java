/*
 * Drives the signed-in main screen under Robolectric through its subject grid, its recent-topics
 * pager, the promo banner, the second-language checkbox and the forced-update dialog. Each test
 * except the bare pager test starts from openHome and then works views by performClick, using
 * idleUntil to wait for work that finishes later. comeBack replays the lifecycle so home repeats
 * its start and resume checks, and shownDialog reports the newest dialog only while it is still
 * up. Selections made between steps are kept in DataManager and MTAContext, so a screen built
 * later reads what an earlier step stored.
 */
package com.jalrerel.student.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;
import com.jalrerel.student.StandInTest;
import com.jalrerel.student.adapters.RecentlyVisitedItemsAdapter;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.common.MTAFileDownloader;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.persona.dto.RecentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 home, J18 promo banner, J19 default second-language video, J20 forced update dialog. */
public class HomeTest extends StandInTest {

    /**
     * Signs in and opens the main screen (home) with its permissions granted and network time on; waits until the
     * quiz (which opens the scholarship screen) and the current product have been answered.
     */
    static ActivityController<MainActivity> openHome(String mobile, String password) throws Exception {
        ActivityController<MainActivity> controller = openMain(mobile, password, true);
        MainActivity main = controller.get();
        // Both conditions must hold: main has started another activity, and the default-language
        // view is on screen. Returning on the first alone could let callers read home's views
        // before it has finished loading.
        idleUntil(() -> nextStarted(main) != null && main.findViewById(R.id.vw_default_language).isShown());
        return controller;
    }

    /** Leaves the screen and comes back to it (home's onStart and onResume run again). */
    static void comeBack(ActivityController<MainActivity> controller) {
        // Robolectric needs lifecycle calls in order, so a stopped activity goes through restart
        // before start and resume.
        controller.pause().stop().restart().start().resume();
    }

    /** The newest dialog still showing, or null. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so isShowing filters it
        // out and callers read null as "nothing on screen".
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void homeShowsStudentSubjectsAndRecentTopics() throws Exception {
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        View home = main.findViewById(R.id.nav_host_fragment);
        assertTrue(shows(home.findViewById(R.id.lbl_name), "Anu Thomas"));
        assertTrue(shows(home.findViewById(R.id.lbl_standard), "Class 8 (CBSE)"));
        GridView subjects = main.findViewById(R.id.lvw_subject_grid);
        assertEquals(2, subjects.getAdapter().getCount());
        assertTrue(shows(subjects, "Maths") && shows(subjects, "Science"));
        // The recent-activity section stays hidden until some topic has been visited.
        assertFalse(main.findViewById(R.id.vw_recent_activity).isShown());

        // The tile reacts through its vw_handler child, not through the grid's item click, so the
        // tap goes to that view.
        subjects.getChildAt(0).findViewById(R.id.vw_handler).performClick();
        // The quiz screen's intent may still be first in the started list, so the wait lasts until
        // the next started intent names another class.
        idleUntil(() -> !nextStarted(main).getComponent().getClassName().endsWith("ScholarshipActivity"));
        Intent chapters = nextStarted(main);
        assertEquals(ChapterListingActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(111, chapters.getLongExtra("ID", 0));

        // A topic opened from the chapters is recorded; home lists it when the user comes back
        Chapter chapter = DataManager.getChapters(context(), 111).get(1);
        // Selecting a chapter and topic and then running TopicDetailsActivity through its whole
        // lifecycle is what records the visit.
        DataManager.setSelectedChapter(context(), chapter);
        DataManager.setSelectedTopic(context(), chapter.topics.get(0));
        Robolectric.buildActivity(TopicDetailsActivity.class).setup().pause().stop().destroy();
        comeBack(controller);
        ViewPager pager = main.findViewById(R.id.vw_pager);
        // The pager creates its child views only after layout, so the assertions wait for at least
        // one.
        idleUntil(() -> pager.getChildCount() > 0);
        assertTrue(main.findViewById(R.id.vw_recent_activity).isShown());
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(shows(pager, "Solving Equations"));
        // Clearing the selected topic first shows that the pager tap itself selects topic 11121,
        // the first topic of the chapter at index 1.
        DataManager.setSelectedTopic(context(), null);
        pager.getChildAt(0).performClick();
        assertEquals(TopicDetailsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(11121, DataManager.getSelectedTopic(context()).id);
    }

    /** A recent-topics pager laid out before its list arrives shows the list once it is filled. */
    @Test
    public void recentTopicsPagerLaidOutBeforeItsList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        RecentlyVisitedItemsAdapter adapter = new RecentlyVisitedItemsAdapter(activity);
        pager.setAdapter(adapter);
        // The first idle lays out the pager while its adapter is still empty.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecentActivity recent = new RecentActivity();
        recent.text = "Solving Equations";
        adapter.fill(Collections.singletonList(recent));
        // This second idle lets the change that fill makes reach the pager before its text is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(pager, "Solving Equations"));
    }

    @Test
    public void promoBannerShowsOnceADay() throws Exception {
        ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.vw_promo_banner);
        ImageView image = main.findViewById(R.id.img_promo_banner);
        assertTrue(banner.isShown());
        // The banner image loads after the view is shown, so the check waits for a drawable.
        idleUntil(() -> image.getDrawable() != null);
        main.findViewById(R.id.btn_close_promo_banner).performClick();
        assertFalse(banner.isShown());

        // Shown today already: not again, also once ten minutes have passed
        MTAContext.getInstance(context()).set("PROMO_BANNER_SHOWN_TIME_11", 0L);
        // Hiding the language view gives a marker: once comeBack has made it visible again, home
        // has repeated its checks, so the banner assertion cannot run too early.
        View language = main.findViewById(R.id.vw_default_language);
        language.setVisibility(View.GONE);
        comeBack(controller);
        idleUntil(language::isShown);
        assertFalse(banner.isShown());
    }

    @Test
    public void secondLanguageChosenOnHomeIsTheTopicsDefault() throws Exception {
        MainActivity main = openHome("9876543210", "secret1").get();
        CheckBox home = main.findViewById(R.id.chk_default_language);
        // The label names the second language that home offers as the default.
        assertTrue(shows(main.findViewById(R.id.vw_default_language), "Set Malayalam as default language"));
        assertFalse(home.isChecked());
        // Checking the box on home should carry over to the topic screen built below.
        home.performClick();

        // Rational Numbers: "Introduction" has a Malayalam video, "Properties" none
        Chapter chapter = DataManager.getChapters(context(), 111).get(0);
        DataManager.setSelectedChapter(context(), chapter);
        DataManager.setSelectedTopic(context(), chapter.topics.get(0));
        // Chapter 0, topic 0 has a second-language video, so its screen shows the checkbox already
        // checked.
        TopicDetailsActivity topic = Robolectric.buildActivity(TopicDetailsActivity.class).setup().get();
        CheckBox box = topic.findViewById(R.id.chk_default_language);
        assertTrue(box.isShown() && box.isChecked());
        topic.findViewById(R.id.vw_video_banner).performClick();
        // The second-language file is the topic's video URL with "-2" before ".mp4", so "a.mp4"
        // becomes "a-2.mp4"; the wait succeeds only once that file has been downloaded.
        String url = chapter.topics.get(0).videoUrl.replace(".mp4", "-2.mp4");
        idleUntil(() -> MTAFileDownloader.getInstance(context()).findDownloadedEncryptedFileIfExists(url) != null);

        DataManager.setSelectedTopic(context(), chapter.topics.get(1));
        topic = Robolectric.buildActivity(TopicDetailsActivity.class).setup().get();
        // Topic 1 has no second-language video, so its screen hides the default-language view.
        assertFalse(topic.findViewById(R.id.vw_default_language).isShown());
    }

    @Test
    public void newerVersionForcesTheUpdate() throws Exception {
        // The update check reads the latest version from this system property; the finally block
        // clears it so later tests do not see it.
        System.setProperty("appupdater.latestVersion", "4.0.12");
        try {
            ActivityController<MainActivity> controller = openHome("9876543210", "secret1");
            MainActivity main = controller.get();
            // At 4.0.12 the home screen opens without any dialog.
            assertNull(shownDialog());

            System.setProperty("appupdater.latestVersion", "4.1.0");
            // The new value counts only when home checks again, which comeBack makes it do.
            comeBack(controller);
            // The cast to the AppCompat AlertDialog gives access to getButton.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) shownDialog();
            assertNotNull(dialog);
            // The dialog cannot be cancelled, so Back cannot dismiss it.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idleUntil(main::isFinishing);
            Intent store = nextStarted(main);
            // Confirming finishes main and opens the store page as an ACTION_VIEW intent.
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.jalrerel.student", store.getDataString());
        } finally {
            System.clearProperty("appupdater.latestVersion");
        }
    }
}
