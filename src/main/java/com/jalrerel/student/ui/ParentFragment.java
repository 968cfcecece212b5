/*
 * Builds the parent dashboard's two lists: per-subject learning progress in a grid and per-subject
 * test coverage in a list. Both are recomputed from the database and the current profile's product
 * each time the fragment starts. A row tap opens ParentCornerDetailsActivity with the subject id
 * under ID, its name under TEXT, and "LEARNING" or "TEST" under DATA, which that activity uses to
 * pick its mode. onCreateView must run before init, since the load methods read the views its
 * ViewHolder found.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.ChapterProgressAdapter;
import com.jalrerel.student.adapters.TestProgressAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.ChapterProgressItem;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.TestProgressItem;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ParentFragment extends Fragment {

	private ViewHolder _viewHolder;

	/**
	 * Created on the first start and reused on later starts.
	 */
	private DBHelper _dbHelper;

	public static ParentFragment newInstance() {
		return new ParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_parent, container,
				false);

		_viewHolder = new ViewHolder(root);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reloading here refreshes both lists each time the fragment starts again, such as after
	 * returning from the details screen.
	 */
	@Override
	public void onStart() {
		super.onStart();

		init();
	}

	private void init() {
		AppUtils.loggingContext(getActivity(), () -> {

			if (_dbHelper == null)
				_dbHelper = new DBHelper(getActivity());

			loadLearningProgress();
			loadHomeTestReport();
		});
	}

	/**
	 * Shows each subject's average topic completion across all of its chapters.
	 */
	private void loadLearningProgress() {
		AppUtils.loggingContext(getActivity(), () -> {

			GridView lvw_learning_progress = _viewHolder.lvw_learning_progress;
			ChapterProgressAdapter chapterProgressAdapter = new ChapterProgressAdapter(getActivity(), (progress) -> {
				Intent intent = new Intent(getActivity(), ParentCornerDetailsActivity.class);
				intent.putExtra("ID", progress.subjectId);
				intent.putExtra("TEXT", progress.subject);
				intent.putExtra("DATA", "LEARNING");
				getActivity().startActivity(intent);
			});
			lvw_learning_progress.setAdapter(chapterProgressAdapter);

			List<ChapterProgressItem> items = new ArrayList<>();

			Profile profile = DataManager.getProfile(getActivity());

			// Maps each subject id to the sum of all topic percentages reported for it.
			Hashtable<Integer, Integer> subjectTopicCountHash = new Hashtable<>();

			List<PersonaTopicInfo> topics = _dbHelper.getTopics(profile.id, profile.productId,
					AppUtils.getAcademicYear());

			if (topics != null) {
				for (PersonaTopicInfo t : topics) {

					if (!subjectTopicCountHash.containsKey(t.subjectId)) {
						subjectTopicCountHash.put(t.subjectId, t.percentage);
					} else {
						int percentage = subjectTopicCountHash.get(t.subjectId);
						percentage += t.percentage;

						subjectTopicCountHash.put(t.subjectId, percentage);
					}
				}
			}

			Product product = DataManager.getProduct(getActivity(), profile.productId);
			if (product != null) {
				for (Subject subject : product.subjects) {
					ChapterProgressItem item = new ChapterProgressItem();
					item.subjectId = subject.id;
					item.subject = subject.name;
					item.percentage = 0;

					// The int cast matches the Integer keys, since a boxed Long would never match.
					// Subjects with no topic rows keep a percentage of 0.
					if (subjectTopicCountHash.containsKey((int) subject.id)) {
						try {
							int count = 0;

							// A chapter whose topics list is null throws here; the empty catch
							// swallows it, and the subject keeps 0.
							if (subject.chapters != null) {
								for (Chapter chapter : subject.chapters) {
									// The total topic count across all chapters is the divisor: 10
									// topics whose percentages sum to 450 give 450 / 10 = 45.
									count += chapter.topics.size();
								}
							}

							item.percentage = (int) ((subjectTopicCountHash.get((int) subject.id) * 1.0) / (count
							* 1.0));
						} catch (Exception ex) {
						}
					}

					items.add(item);
				}
			}

			chapterProgressAdapter.fill(items);
			AppUtils.setGridViewHeightBasedOnItems(_viewHolder.lvw_learning_progress, 2);
		});
	}

	/**
	 * Shows, for each subject, what share of its chapters has at least one test paper.
	 */
	private void loadHomeTestReport() {
		AppUtils.loggingContext(getActivity(), () -> {

			ListView lvw_test_progress = _viewHolder.lvw_test_progress;
			TestProgressAdapter testProgressAdapter = new TestProgressAdapter(getActivity(), (progress) -> {
				Intent intent = new Intent(getActivity(), ParentCornerDetailsActivity.class);
				intent.putExtra("ID", progress.subjectId);
				intent.putExtra("TEXT", progress.subject);
				intent.putExtra("DATA", "TEST");
				getActivity().startActivity(intent);
			});
			lvw_test_progress.setAdapter(testProgressAdapter);

			List<TestProgressItem> items = new ArrayList<>();

			Profile profile = DataManager.getProfile(getActivity());

			List<PersonaTestPaperInfo> testPapers = _dbHelper.getTestPapers(profile.id, profile.productId,
					AppUtils.getAcademicYear());

			// Maps each subject id to its distinct attempted chapter ids; the contains check stops
			// repeated papers for one chapter from counting twice.
			Hashtable<Integer, List<Integer>> subjectAttemptedChapterHash = new Hashtable<>();
			if (testPapers != null) {
				for (PersonaTestPaperInfo paper : testPapers) {

					if (!subjectAttemptedChapterHash.containsKey(paper.subjectId)) {
						subjectAttemptedChapterHash.put(paper.subjectId, new ArrayList<Integer>());
					}

					if (!subjectAttemptedChapterHash.get(paper.subjectId).contains(paper.chapterId)) {
						subjectAttemptedChapterHash.get(paper.subjectId).add(paper.chapterId);
					}
				}
			}

			Product product = DataManager.getProduct(getContext(), profile.productId);
			if (product != null && product.subjects != null) {
				for (Subject subject : product.subjects) {
					TestProgressItem item = new TestProgressItem();
					item.subjectId = subject.id;
					item.subject = subject.name;
					item.percentage = 0;

					try {
						if (subjectAttemptedChapterHash.containsKey((int) subject.id)) {
							int attemptedCount = subjectAttemptedChapterHash.get((int) subject.id).size();
							int totalCount = subject.chapters.size();

							// Example: 3 of 8 chapters attempted gives 3 / 8 * 100 = 37.5, stored
							// as 37. Dividing in double before multiplying keeps the fraction from
							// being lost to integer division.
							item.percentage = (int) ((attemptedCount * 1.0) / (totalCount * 1.0) * 100);
							// Subjects with no papers, or with a null chapters list (the exception
							// is swallowed), keep a percentage of 0 and leave count unset.
							item.count = attemptedCount;
						}
					} catch (Exception ex) {
					}

					items.add(item);
				}
			}

			testProgressAdapter.fill(items);
			AppUtils.setListViewHeightBasedOnItems(_viewHolder.lvw_test_progress);
		});
	}

	private class ViewHolder {
		public GridView lvw_learning_progress;
		public ListView lvw_test_progress;

		public ViewHolder(View rootView) {
			AppUtils.loggingContext(getActivity(), () -> {

				lvw_learning_progress = rootView.findViewById(R.id.lvw_learning_progress);
				lvw_test_progress = rootView.findViewById(R.id.lvw_test_progress);
			});
		}
	}
}
