/*
 * Shows a detail screen for one subject in one of two modes, chosen by the intent's DATA extra: a
 * test report when it is "TEST" in any case, and chapter learning progress for any other value.
 * Both modes read the current profile and look up the subject by the ID extra. Each mode sorts the
 * subject's chapters into counts and passes setPieChart a list of ObjectBase entries, where id
 * carries the slice value, text the legend label and tag the slice colour as a decimal string.
 * Test mode also fills a chapter table whose rows open TestHistoryActivity. init must run after
 * setContentView, because ViewHolder looks its views up in the inflated layout.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ParentCornerDetailsActivity extends BaseActivity {

	private ViewHolder _viewHolder;

	private DBHelper _dbHelper;
	/**
	 * Subject to report on, taken from the ID extra; it is 0 when the extra is absent and is cast
	 * to int for the database queries.
	 */
	private long _subjectId;
	private String _type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_corner_details);

		init();
	}

	private void init() {
		AppUtils.loggingContext(getApplicationContext(), () -> {
			_dbHelper = new DBHelper(ParentCornerDetailsActivity.this);

			Intent intent = getIntent();
			// The TEXT extra becomes the title here and is passed unchanged to TestHistoryActivity
			// from the chapter rows.
			setTitle(intent.getStringExtra("TEXT"));

			_viewHolder = new ViewHolder(this);

			_subjectId = intent.getLongExtra("ID", 0);
			_type = intent.getStringExtra("DATA");

			// The topic progress panel is shown only in learning mode, so it is hidden for the
			// test report.
			if (_type.compareToIgnoreCase("TEST") == 0) {
				_viewHolder.vw_topic_progress.setVisibility(View.GONE);
				loadTestReport();
			} else {
				_viewHolder.vw_topic_progress.setVisibility(View.VISIBLE);
				loadLearningProgress();
			}
		});
	}

	/**
	 * Configures the shared chart and gives it one slice per entry, in list order.
	 */
	private void setPieChart(final List<ObjectBase> entries) {
		AppUtils.loggingContext(getApplicationContext(), () -> {
			_viewHolder.vw_chart.setUsePercentValues(false);
			_viewHolder.vw_chart.getDescription().setEnabled(false);
			_viewHolder.vw_chart.setExtraOffsets(5, 10, 5, 5);
			_viewHolder.vw_chart.setDragDecelerationFrictionCoef(0.9f);
			_viewHolder.vw_chart.setDrawEntryLabels(false);
			_viewHolder.vw_chart.setHoleColor(Color.WHITE);
			_viewHolder.vw_chart.animateY(1000, Easing.EaseInOutCubic);

			ArrayList<PieEntry> values = new ArrayList<>();
			for (ObjectBase o : entries) {
				// The slice value comes from id and the label from text, matching how both load
				// methods pack their entries.
				values.add(new PieEntry(o.id, o.text));
			}

			Legend l = _viewHolder.vw_chart.getLegend();
			l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
			l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
			l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
			l.setTextSize(14f);

			PieDataSet dataSet = new PieDataSet(values, "");
			// Zero decimal places, so chapter counts show as whole numbers rather than, for
			// example, 3.0.
			dataSet.setValueFormatter(new DefaultValueFormatter(0));
			dataSet.setSliceSpace(3f);
			dataSet.setSelectionShift(5f);

			int colors[] = new int[entries.size()];

			// Each entry's tag holds its slice colour; fall back to a stock palette if one is unparsable
			try {
				int index = 0;
				for (ObjectBase o : entries)
					colors[index++] = Integer.parseInt(o.tag);
			} catch (Exception ex) {
				// The stock palette replaces the whole array, not just the entry that failed to
				// parse.
				colors = ColorTemplate.COLORFUL_COLORS;
			}
			dataSet.setColors(colors);

			PieData data = new PieData(dataSet);
			data.setValueTextSize(14f);
			data.setValueTextColor(Color.YELLOW);
			_viewHolder.vw_chart.setData(data);
		});
	}

	/**
	 * Counts each chapter of the subject as passed, failed or pending from its test papers and
	 * draws the counts as a pie. It then lists every tested chapter with its paper count and
	 * score.
	 */
	private void loadTestReport() {
		AppUtils.loggingContext(getApplicationContext(), () -> {
			List<ObjectBase> entries = new ArrayList<>();

			Profile profile = DataManager.getProfile(ParentCornerDetailsActivity.this);
			List<PersonaTestPaperInfo> testPapers = _dbHelper.getTestPapers(profile.id, profile.productId,
					AppUtils.getAcademicYear(), (int) _subjectId);

			// Maps each chapter id to every percentage recorded for it, in the order getTestPapers
			// returned the papers.
			Hashtable<Integer, List<Integer>> chapterWiseTests = new Hashtable<>();
			if (testPapers != null) {
				for (PersonaTestPaperInfo paper : testPapers) {
					if (!chapterWiseTests.containsKey(paper.chapterId)) {
						List<Integer> scores = new ArrayList<>();
						scores.add(paper.percentage);
						chapterWiseTests.put(paper.chapterId, scores);
					} else {
						chapterWiseTests.get(paper.chapterId).add(paper.percentage);
					}
				}
			}

			Subject subject = getSelectedSubject(_subjectId);
			int scored = 0;
			int failed = 0;
			int total = 0;
			if (subject != null && subject.chapters != null) {
				total = subject.chapters.size();
				for (Chapter chapter : subject.chapters) {
					// chapter.id is a long; without the int cast it would box to Long and never
					// equal the Integer keys.
					if (chapterWiseTests.containsKey((int) chapter.id)) {
						List<Integer> scores = chapterWiseTests.get((int) chapter.id);
						if (scores != null && scores.size() > 0) {
							// Only the first recorded score decides the chapter, with 40 as the
							// pass mark: scores [35, 80] count as failed, and [40, 10] count as
							// passed.
							if (scores.get(0) < 40) {
								failed++;
							} else {
								scored++;
							}
						}
					}
				}
			}
			// Example: 10 chapters with 4 passed and 2 failed give a Pending slice of 4. This
			// slice is added whenever the subject has chapters, even when its value works out to
			// 0.
			if (total > 0)
				entries.add(new ObjectBase(total - (scored + failed), "Pending", "" + Color.rgb(255, 140, 0)));
			if (scored > 0) entries.add(new ObjectBase(scored, "Passed", "" + Color.rgb(0, 170, 0)));
			if (failed > 0) entries.add(new ObjectBase(failed, "Failed", "" + Color.rgb(170, 0, 0)));

			setPieChart(entries);

			// Clears rows from any earlier load before the table is rebuilt.
			_viewHolder.vw_test_progress.removeAllViews();

			List<TestSummaryItem> chapterWiseSummary = new ArrayList<>();
			if (subject != null && subject.chapters != null) {
				for (Chapter chapter : subject.chapters) {
					if (chapterWiseTests.containsKey((int) chapter.id)) {
						TestSummaryItem item = new TestSummaryItem();
						item.chapter = new ObjectBase(chapter.id, chapter.name);
						// count is the number of papers for the chapter, and score is its first
						// recorded percentage, matching the pass/fail rule above.
						item.count = chapterWiseTests.get((int) chapter.id).size();
						item.score = chapterWiseTests.get((int) chapter.id).get(0);
						chapterWiseSummary.add(item);
					}
				}

				if (chapterWiseSummary.size() > 0) {
					// A null item renders as the header row
					chapterWiseSummary.add(0, null);

					for (TestSummaryItem item : chapterWiseSummary) {
						View vw_list_item = getLayoutInflater().inflate(R.layout.view_parent_corner_test_detail_item,
								_viewHolder.vw_test_progress, false);
						vw_list_item.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						TextView lbl_chapter_name = vw_list_item.findViewById(R.id.lbl_chapter_name);
						TextView lbl_count = vw_list_item.findViewById(R.id.lbl_count);
						TextView lbl_score = vw_list_item.findViewById(R.id.lbl_score);

						lbl_chapter_name.setText(item == null ? "CHAPTER NAME" : item.chapter.text);
						// The tag carries the item to the click listener, which reads it back from
						// the view.
						vw_list_item.setTag(item);
						lbl_count.setText(item == null ? "COUNT" : "" + item.count);
						lbl_score.setText(item == null ? "SCORE" : item.score + "%");

						// The header row is shaded and gets no listener, so only chapter rows
						// respond to taps.
						if (item == null) {
							vw_list_item.setBackgroundColor(Color.parseColor("#E5E5E5"));
						} else {
							vw_list_item.setClickable(true);
							vw_list_item.setFocusable(true);

							vw_list_item.setOnClickListener(v -> {
								TestSummaryItem testSummaryItem = (TestSummaryItem) v.getTag();

								Intent intent = new Intent(ParentCornerDetailsActivity.this,
										TestHistoryActivity.class);
								intent.putExtra("TEXT",
										ParentCornerDetailsActivity.this.getIntent().getStringExtra("TEXT"));
								// TestHistoryActivity receives the chapter id under ID, not the
								// subject id this screen was opened with.
								intent.putExtra("ID", testSummaryItem.chapter.id);
								startActivity(intent);
							});
						}

						_viewHolder.vw_test_progress.addView(vw_list_item);
					}
				}
			}
		});
	}

	/**
	 * Classes each chapter of the subject as completed, ongoing or not started from its topic
	 * progress. It then fills the four counters and draws the pie.
	 */
	private void loadLearningProgress() {
		AppUtils.loggingContext(getApplicationContext(), () -> {
			List<ObjectBase> entries = new ArrayList<>();

			Profile profile = DataManager.getProfile(ParentCornerDetailsActivity.this);

			int total = 0;
			int completed = 0;
			int ongoing = 0;
			int notStarted = 0;

			Subject subject = getSelectedSubject(_subjectId);

			if (subject != null && subject.chapters != null) {
				total = subject.chapters.size();

				// Maps each chapter id to the sum of the topic percentages reported for that
				// chapter.
				Hashtable<Integer, Integer> chapterTopicCountHash = new Hashtable<>();

				List<PersonaTopicInfo> topics = _dbHelper.getTopics(profile.id, profile.productId,
						AppUtils.getAcademicYear(), (int) _subjectId);

				if (topics != null) {
					for (PersonaTopicInfo t : topics) {
						if (!chapterTopicCountHash.containsKey(t.chapterId)) {
							chapterTopicCountHash.put(t.chapterId, t.percentage);
						} else {
							int percentage = chapterTopicCountHash.get(t.chapterId);
							percentage += t.percentage;

							chapterTopicCountHash.put(t.chapterId, percentage);
						}
					}
				}

				if (subject != null && subject.chapters != null) {
					for (Chapter chapter : subject.chapters) {
						if (chapterTopicCountHash.containsKey((int) chapter.id)) {

							int percentage = 0;
							int count = chapter.topics != null ? chapter.topics.size() : 0;
							// Dividing the summed percentage by the chapter's topic count gives
							// the average topic completion, truncated. For example, 4 topics
							// reporting 100, 100 and 50 sum to 250, and 250 / 4 = 62.5 is stored
							// as 62, so the chapter counts as ongoing.
							percentage = (int) ((chapterTopicCountHash.get((int) chapter.id) * 1.0) / (count * 1.0));

							// Only an exact average of 100 counts as completed; 99.9 truncates to
							// 99 and stays ongoing.
							if (percentage == 100)
								completed++;
							else if (percentage > 0)
								ongoing++;

						}
					}
				}

				// Chapters with no topic rows, or with an average of 0, land in not started here.
				notStarted = total - (ongoing + completed);
			}

			// Slices with a zero count are left out, while the text counters below always show all
			// four values, zeros included.
			if (completed > 0) entries.add(new ObjectBase(completed, "Completed", "" + Color.rgb(0, 170, 0)));
			if (ongoing > 0) entries.add(new ObjectBase(ongoing, "Ongoing", "" + Color.rgb(255, 140, 0)));
			if (notStarted > 0) entries.add(new ObjectBase(notStarted, "Not Started", "" + Color.rgb(170, 0, 0)));

			_viewHolder.lbl_completed_chapters.setText("" + completed);
			_viewHolder.lbl_ongoing_chapters.setText("" + ongoing);
			_viewHolder.lbl_not_started_chapters.setText("" + notStarted);
			_viewHolder.lbl_total_chapters.setText("" + total);

			setPieChart(entries);
		});
	}

	/**
	 * Finds the subject with the given id among the subjects of the current profile's product. It
	 * returns null when there is no product or no match, and any exception is logged and also
	 * gives null.
	 */
	private Subject getSelectedSubject(long id) {
		try {
			Product product = DataManager.getProduct(ParentCornerDetailsActivity.this,
					DataManager.getProfile(ParentCornerDetailsActivity.this).productId);

			if (product != null) {
				for (Subject subject : product.subjects) {
					if (subject.id == id) {
						return subject;
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(getApplicationContext(), ex);
		}

		return null;
	}

	private class ViewHolder {
		public PieChart vw_chart;
		public View vw_topic_progress;
		public TextView lbl_completed_chapters;
		public TextView lbl_ongoing_chapters;
		public TextView lbl_not_started_chapters;
		public TextView lbl_total_chapters;
		public ViewGroup vw_test_progress;

		public ViewHolder(Activity activity) {
			AppUtils.loggingContext(getApplicationContext(), () -> {
				vw_chart = activity.findViewById(R.id.vw_chart);
				vw_topic_progress = activity.findViewById(R.id.vw_topic_progress);
				lbl_completed_chapters = activity.findViewById(R.id.lbl_completed_chapters);
				lbl_ongoing_chapters = activity.findViewById(R.id.lbl_ongoing_chapters);
				lbl_not_started_chapters = activity.findViewById(R.id.lbl_not_started_chapters);
				lbl_total_chapters = activity.findViewById(R.id.lbl_total_chapters);
				vw_test_progress = activity.findViewById(R.id.vw_test_progress);
			});
		}
	}

	/**
	 * One row of the chapter test table: the chapter's id and name, how many papers it has, and
	 * its first recorded percentage.
	 */
	private class TestSummaryItem {
		public ObjectBase chapter;
		public int count;
		public int score;
	}
}
