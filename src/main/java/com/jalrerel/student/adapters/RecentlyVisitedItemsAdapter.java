/*
 * Pages recently visited topics in a ViewPager, with one inflated page per RecentActivity showing
 * its text. Tapping a page looks up the stored subject, chapter and topic ids among the subjects
 * DataManager holds for the current profile's product. It records each match as the selected
 * subject, chapter and topic, then opens TopicDetailsActivity. Pages are added to the container in
 * instantiateItem and removed in destroyItem. The page view itself is the key object, which is why
 * isViewFromObject compares by identity.
 */
package com.jalrerel.student.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.jalrerel.student.R;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.Topic;
import com.jalrerel.student.persona.dto.RecentActivity;
import com.jalrerel.student.ui.TopicDetailsActivity;

import java.util.List;

public class RecentlyVisitedItemsAdapter extends PagerAdapter {

    private Context _context;
    private List<RecentActivity> _items;

    public RecentlyVisitedItemsAdapter(Context context) {
        _context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and added by hand below, because a PagerAdapter must
        // attach the page itself in instantiateItem.
        View view = LayoutInflater.from(_context).inflate(R.layout.item_view_recently_visited, container, false);
        // Any failure while binding is swallowed and the inflated view is still added and returned.
        try {
            RecentActivity item = _items.get(position);
            TextView vwText = view.findViewById(R.id.lbl_text);
            vwText.setText(item.text);
            view.setTag(item);
            view.setOnClickListener(v -> {
                RecentActivity recent_activity = (RecentActivity) v.getTag();
                // The subject list is fetched at click time, so it reflects the profile's product
                // at that moment rather than when the page was created.
                List<Subject> subjects = DataManager.getSubjects(_context, DataManager.getProfile(_context).productId);
                if (subjects != null) {
                    for (Subject subject : subjects) {
                        // The search goes down one level at a time: first the subject by
                        // subjectId, then its chapters by chapterId, then that chapter's topics by
                        // topicId.
                        if (subject.id == recent_activity.subjectId) {
                            // Each selection is stored as its level matches, so a miss at chapter
                            // or topic level leaves the earlier selections set even though the
                            // toast reports failure.
                            DataManager.setSelectedSubject(_context, subject);
                            if (subject.chapters != null) {
                                for (Chapter chapter : subject.chapters) {
                                    if (chapter.id == recent_activity.chapterId) {
                                        DataManager.setSelectedChapter(_context, chapter);
                                        if (chapter.topics != null) {
                                            for (Topic topic : chapter.topics) {
                                                if (topic.id == recent_activity.topicId) {
                                                    DataManager.setSelectedTopic(_context, topic);
                                                    // Reached only when all three ids match; the return
                                                    // skips the failure toast.
                                                    _context.startActivity(new Intent(_context, TopicDetailsActivity.class));
                                                    return;
                                                }
                                            }
                                        }
                                        // Stops at the first chapter with a matching id, whether
                                        // or not a topic matched.
                                        break;
                                    }
                                }
                            }
                            // Likewise stops at the first matching subject, so any later subject
                            // with the same id is never tried.
                            break;
                        }
                    }
                }
                // Reached on any miss: no subjects, no matching subject, chapter or topic, or a
                // null chapter or topic list.
                Toast.makeText(_context, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception ignore) {
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem returned for that page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    public void fill(List<RecentActivity> recentActivities) {
        _items = recentActivities;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view == object;
    }
}
