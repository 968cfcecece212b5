/*
 * Lists topics for the ID passed in the launching intent and offers home and practice tests for
 * the selected chapter. init binds views, builds a TopicsAdapter whose Handler receives the tapped
 * topic, wires the test buttons and then calls loadTopics to fill the list or show the empty-state
 * view. A tapped topic is stored as DataManager's selected topic and, when it has a video URL,
 * opened in TopicDetailsActivity; both test buttons start TestActivity only after isValidForTest
 * passes.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.TopicsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Topic;

import java.util.List;

public class TopicListingActivity extends BaseActivity {
    private ViewHolder _viewHolder;

    private TopicsAdapter _adapter;
    /**
     * ID from the launching intent's ID extra, 0 when absent, passed to DataManager.getTopics.
     */
    private long _id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_listing);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(),()->{

            _viewHolder = new ViewHolder(this);
            Intent intent = getIntent();
            _id = intent.getLongExtra("ID", 0);
            ListView listView = findViewById(R.id.lvw_items);
            // The adapter reports a tap by sending a message whose obj is the Topic; returning
            // true marks the message handled. The topic is saved as the selected topic first, and
            // the branches below read its fields back from DataManager.
            _adapter = new TopicsAdapter(this,new Handler(msg -> {
                DataManager.setSelectedTopic(getApplicationContext(),(Topic) msg.obj);
                // A null or blank video URL shows a notice instead of opening the details screen.
                if (DataManager.getSelectedTopic(getApplicationContext()).videoUrl == null ||
                        DataManager.getSelectedTopic(getApplicationContext()).videoUrl.trim().length() == 0)
                    new AlertDialog.Builder(this).
                            setMessage("Sorry Students. Video content will be uploaded soon.").
                            setPositiveButton("Ok", (d, e) -> {
                            }).
                            create().
                            show();
                else {
                    Intent detailsIntent = new Intent(this, TopicDetailsActivity.class);
                    detailsIntent.putExtra("ID", DataManager.getSelectedTopic(getApplicationContext()).id);
                    detailsIntent.putExtra("TEXT", DataManager.getSelectedTopic(getApplicationContext()).name);
                    startActivity(detailsIntent);
                }
                return true;
            }));
            listView.setAdapter(_adapter);

            // The extra views forward their clicks with performClick, so they go through the same
            // test check and launch as the main buttons.
            _viewHolder.vw_home_test_ex.setOnClickListener(e->{
                _viewHolder.vw_home_test.performClick();
            });
            _viewHolder.vw_home_test.setOnClickListener(e->{
                if(isValidForTest())
                {
                    Intent testIntent = new Intent(this, TestActivity.class);
                    // Only the test type is passed; this intent carries no ID extra.
                    testIntent.putExtra("TAG", new Constants().CONST_TEST_TYPE_HOME);
                    startActivity(testIntent);
                }
            });

            _viewHolder.vw_practice_questions_ex.setOnClickListener(e->{
                _viewHolder.vw_practice_test.performClick();
            });
            _viewHolder.vw_practice_test.setOnClickListener(e->{
                if(isValidForTest())
                {
                    Intent testIntent = new Intent(this, TestActivity.class);
                    testIntent.putExtra("TAG", new Constants().CONST_TEST_TYPE_PRACTICE);
                    startActivity(testIntent);
                }
            });

            // The title comes from the TEXT extra and is null when the extra is missing.
            setTitle(intent.getStringExtra("TEXT"));
            loadTopics();
        });
    }

    /**
     * A test is allowed only when the selected chapter has at least one question; otherwise a
     * toast is shown. Any exception in the lookup is logged and also blocks the test.
     */
    private boolean isValidForTest() {
        try {
            if (DataManager.getSelectedChapter(getApplicationContext()).questions == null ||
                    DataManager.getSelectedChapter(getApplicationContext()).questions.size() <= 0) {
                Toast.makeText(this, "There is no TEST available.", Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(),e);
            return false;
        }
    }

    private void loadTopics() {
        List<Topic> items = DataManager.getTopics(this,_id);
        // A null or empty list hides the topic list area and shows the no-video view; otherwise
        // the items go to the adapter.
        if (items == null || items.size() <= 0) {
            _viewHolder.vw_with_video.setVisibility(View.GONE);
            _viewHolder.vw_without_video.setVisibility(View.VISIBLE);

        } else {
            _viewHolder.vw_with_video.setVisibility(View.VISIBLE);
            _viewHolder.vw_without_video.setVisibility(View.GONE);
            _adapter.fill(items);
        }
    }


    /**
     * Looks up the test buttons and the two alternative content areas once from the activity.
     */
    private class ViewHolder {
        private View vw_home_test_ex;
        private View vw_home_test;
        private View vw_practice_questions_ex;
        private View vw_practice_test;
        private View vw_without_video;
        private View vw_with_video;

        public ViewHolder(Activity activity) {

            AppUtils.loggingContext(getApplicationContext(),()->{

                vw_practice_test = activity.findViewById(R.id.vw_practice_test);
                vw_home_test = activity.findViewById(R.id.vw_home_test);
                vw_without_video = activity.findViewById(R.id.vw_without_video);
                vw_with_video = activity.findViewById(R.id.vw_with_video);
                vw_practice_questions_ex = activity.findViewById(R.id.vw_practice_questions_ex);
                vw_home_test_ex = activity.findViewById(R.id.vw_home_test_ex);
            });
        }
    }
}
