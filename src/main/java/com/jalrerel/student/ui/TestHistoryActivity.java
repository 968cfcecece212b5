/*
 * Lists the saved tests of one chapter and opens any of them for review. The chapter comes from
 * the "ID" extra and the title from the "TEXT" extra. loadTests reads the papers DBHelper stored
 * for the current profile, product and academic year, keeps those of that chapter and turns each
 * into a TestHistoryItem with a short date. Tapping an item runs reviewTest, which selects that
 * chapter and its subject in DataManager so TestActivity can find the questions. It then starts
 * TestActivity in review mode with the paper's uniqueId.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.TestHistoryAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.TestHistoryItem;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestHistoryActivity extends BaseActivity {
    private DBHelper _dbHelper;
    private TestHistoryAdapter _adapter;
    private ViewHolder _viewHolder;
    private SimpleDateFormat _shortDateFormatter = new SimpleDateFormat("dd MMM yyyy", AppUtils.getDefaultLocale());
    /**
     * Parses the date text TestActivity writes; the short formatter rewrites it as day, month and
     * year for the list.
     */
    private SimpleDateFormat _longDateFormatter = new SimpleDateFormat("dd MMM yyyy hh:mm a", AppUtils.getDefaultLocale());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_history);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _dbHelper = new DBHelper(this);

            Intent intent = getIntent();

            setTitle(intent.getStringExtra("TEXT"));

            _viewHolder = new ViewHolder(this);

            loadTests();
        });
    }

    private void loadTests() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            List<TestHistoryItem> testHistoryItems = new ArrayList<>();
            Intent intent = getIntent();
            long chapterId = intent.getLongExtra("ID", 0);

            // A missing or zero chapter id, or no profile, gives an empty list; the adapter is
            // still attached.
            if (chapterId > 0) {
                Profile profile = DataManager.getProfile(this);

                if (profile != null) {
                    List<PersonaTestPaperInfo> testPapers = _dbHelper.getTestPapers(profile.id, profile.productId, AppUtils.getAcademicYear());

                    if (testPapers != null && testPapers.size() > 0) {
                        for (PersonaTestPaperInfo testPaper : testPapers) {
                            if (testPaper.chapterId == chapterId) {
                                // A stored date that fails to parse falls back to the current date
                                // rather than dropping the item.
                                Date date = new Date();
                                try {
                                    date = _longDateFormatter.parse(testPaper.date);
                                } catch (ParseException e) {
                                }

                                TestHistoryItem item = new TestHistoryItem();
                                // uniqueId is the key TestActivity later passes to
                                // DBHelper.getTestPaper to reload the paper.
                                item.id = testPaper.uniqueId;
                                item.chapterId = testPaper.chapterId;
                                item.percentage = testPaper.percentage;
                                item.date = _shortDateFormatter.format(date);

                                testHistoryItems.add(item);
                            }
                        }
                    }
                }
            }

            // Each tap on a row hands that row's item to reviewTest.
            _adapter = new TestHistoryAdapter(this, item -> {
                reviewTest(item);
            });

            _viewHolder.lvw_items.setAdapter(_adapter);
            _adapter.fill(testHistoryItems);

        });
    }

    private void reviewTest(TestHistoryItem item) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            Profile profile = DataManager.getProfile(this);

            if (profile != null) {
                boolean bFound = false;

                Product product = DataManager.getProduct(this, profile.productId);

                if (product != null) {
                    for (Subject subject : product.subjects) {
                        // bFound stops the subject loop once a chapter matches, so the first
                        // subject holding that chapter id is the one selected.
                        if (bFound) {
                            break;
                        }

                        if (subject != null) {
                            for (Chapter chapter : subject.chapters) {
                                if (chapter.id == item.chapterId) {
                                    DataManager.setSelectedSubject(getApplicationContext(), subject);
                                    DataManager.setSelectedChapter(getApplicationContext(), chapter);
                                    bFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The test opens even when no chapter matched; the chapter selected earlier then stays
            // in DataManager.
            Intent intent = new Intent(this, TestActivity.class);
            // 1003: review of a saved home test
            intent.putExtra("TAG", new Constants().CONST_TEST_REVIEW);
            intent.putExtra("ID", item.id);
            startActivity(intent);
        });
    }

    private class ViewHolder {
        public ListView lvw_items;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                this.lvw_items = activity.findViewById(R.id.lvw_items);
            });
        }
    }
}
