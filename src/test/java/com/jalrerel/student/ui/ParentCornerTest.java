/*
 * Checks the parent corner summary inside MainActivity and the ParentCornerDetailsActivity it
 * opens, using the topic and test history that seedHistory puts on the backend. The summary shows
 * per-subject learning and test percentages. Tapping an item starts the details screen with the
 * subject id in "ID" and "LEARNING" or "TEST" in "DATA". The details screen draws a pie chart of
 * chapter states and, in test mode, one row per tested chapter that opens TestHistoryActivity. The
 * helpers read the chart and rows back as plain strings, so each assertion is a single string or
 * list comparison.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.navigation.NavigationView;
import com.jalrerel.student.MainActivity;
import com.jalrerel.student.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J30 parent corner: learning and test progress per subject; J31 a subject's details, chart and table -> test history. */
public class ParentCornerTest extends LearningFlow {

    /**
     * Builds the details screen directly from its three extras, skipping the summary screen: ID is
     * the subject, TEXT is the name shown, and DATA is the mode ("LEARNING" or "TEST").
     */
    private static ParentCornerDetailsActivity details(long subjectId, String name, String data) {
        return Robolectric.buildActivity(ParentCornerDetailsActivity.class, new Intent(context(), ParentCornerDetailsActivity.class)
                .putExtra("ID", subjectId).putExtra("TEXT", name).putExtra("DATA", data)).setup().get();
    }

    /** The chart's slices as "label=value/colour". */
    private static List<String> slices(ParentCornerDetailsActivity details) {
        // The chart's PieData holds one data set. Colours are indexed by entry position, so slice
        // i's colour is getColor(i).
        PieDataSet set = ((PieChart) details.findViewById(R.id.vw_chart)).getData().getDataSet();
        List<String> slices = new ArrayList<>();
        // The value is cast to int, so 1.0 prints as 1. The colour is the ARGB int in hex without
        // zero padding.
        for (int i = 0; i < set.getEntries().size(); i++)
            slices.add(set.getEntries().get(i).getLabel() + "=" + (int) set.getEntries().get(i).getValue() + "/" + Integer.toHexString(set.getColor(i)));
        return slices;
    }

    /** J30: Maths learning is the mean of its 4 topics (100+50+100+100: 87%), Science 0; tests cover 1 of 2 chapters in each. */
    @Test
    public void parentCornerShowsProgressPerSubject() throws Exception {
        seedHistory();
        MainActivity main = openMain(signIn());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_parent_corner, 0);
        // The menu action swaps in the parent corner fragment, whose view appears only after the
        // looper runs, so the test waits for the grid to exist before reading it.
        idleUntil(() -> main.findViewById(R.id.lvw_learning_progress) != null);
        GridView learning = main.findViewById(R.id.lvw_learning_progress);
        assertEquals("Maths", text(learning, 0, R.id.lbl_subject));
        // The mean of Maths' four topics is 87.5, shown as "87%", so the percentage is truncated
        // rather than rounded.
        assertEquals("87%", text(learning, 0, R.id.lbl_progress));
        assertEquals("0%", text(learning, 1, R.id.lbl_progress));
        ListView tests = main.findViewById(R.id.lvw_test_progress);
        assertEquals("Total 1 test(s) attended", text(tests, 0, R.id.lbl_count));
        // One tested chapter out of two gives 50%, for Science as well as Maths.
        assertEquals("50%", text(tests, 0, R.id.lbl_progress));
        assertEquals("Science", text(tests, 1, R.id.lbl_subject));
        assertEquals("50%", text(tests, 1, R.id.lbl_progress));

        click(learning, 0);
        // follow opens the details screen that the click started, so the intent's extras can be
        // checked.
        Intent intent = follow(main, ParentCornerDetailsActivity.class).getIntent();
        assertEquals(111, intent.getLongExtra("ID", 0));
        assertEquals("LEARNING", intent.getStringExtra("DATA"));
        click(tests, 1);
        intent = follow(main, ParentCornerDetailsActivity.class).getIntent();
        assertEquals(112, intent.getLongExtra("ID", 0));
        assertEquals("TEST", intent.getStringExtra("DATA"));
    }

    /**
     * J31: Maths learning: chapter 1111 ongoing (mean 75), 1112 completed. Tests: 1111 passed on its newest paper (80%),
     * 1112 pending, a row per tested chapter opens its history; Science's 30% fails.
     */
    @Test
    public void subjectDetailsChartAndTableOpenTestHistory() throws Exception {
        seedHistory();
        signIn();
        ParentCornerDetailsActivity learning = details(111, "Maths", "LEARNING");
        // The four counters are joined as completed, ongoing, not started, total: 1 + 1 + 0 = 2
        // chapters.
        assertEquals("1 1 0 2", text(learning, R.id.lbl_completed_chapters) + " " + text(learning, R.id.lbl_ongoing_chapters)
                + " " + text(learning, R.id.lbl_not_started_chapters) + " " + text(learning, R.id.lbl_total_chapters));
        // Only categories with a non-zero count get a slice, so "not started" (0) is missing from
        // the chart.
        assertEquals(List.of("Completed=1/ff00aa00", "Ongoing=1/ffff8c00"), slices(learning));

        ParentCornerDetailsActivity test = details(111, "Maths", "TEST");
        // Test mode hides the topic-progress panel that learning mode shows.
        assertFalse(test.findViewById(R.id.vw_topic_progress).isShown());
        assertEquals(List.of("Pending=1/ffff8c00", "Passed=1/ff00aa00"), slices(test));
        ViewGroup rows = test.findViewById(R.id.vw_test_progress);
        assertEquals(2, rows.getChildCount());
        // Row 1 is chapter 1111, "Rational Numbers", with 2 papers taken and 80% on the newest
        // one.
        assertEquals("Rational Numbers 2 80%", shown(rows.getChildAt(1)));
        rows.getChildAt(1).performClick();
        Intent history = follow(test, TestHistoryActivity.class).getIntent();
        // The history screen gets the chapter id in "ID" and the subject name passed on in "TEXT".
        assertEquals(1111, history.getLongExtra("ID", 0));
        assertEquals("Maths", history.getStringExtra("TEXT"));

        // Science in test mode shows a failed chapter slice next to a pending one.
        assertEquals(List.of("Pending=1/ffff8c00", "Failed=1/ffaa0000"), slices(details(112, "Science", "TEST")));
    }

    /**
     * Joins the chapter name, count and score texts of one test-progress row with single spaces.
     */
    private static String shown(android.view.View row) {
        return ((android.widget.TextView) row.findViewById(R.id.lbl_chapter_name)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.lbl_count)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.lbl_score)).getText();
    }
}
