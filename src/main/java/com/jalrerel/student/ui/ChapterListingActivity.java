/*
 * Lists the chapters under the item whose id arrives in the "ID" intent extra, titles the screen
 * with the "TEXT" extra, and opens the topic list for a tapped chapter. The adapter reports a tap
 * by sending a Message whose obj is the Chapter. The handler stores that chapter as the selected
 * one, then passes its id and name under the same two extras to TopicListingActivity.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.ChaptersAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;

public class ChapterListingActivity extends BaseActivity {

    private ChaptersAdapter _adapter;
    private long _id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_listing);
        init();
    }

    private void init(){
        AppUtils.loggingContext(getApplicationContext(), ()->{
            // Falls back to 0 when the extra is absent.
            _id = getIntent().getLongExtra("ID", 0);
            ListView lvw_articles = findViewById(R.id.lvw_items);
            _adapter = new ChaptersAdapter(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The cast assumes the adapter always puts a Chapter in msg.obj.
                    Chapter chapter = (Chapter) msg.obj;
                    DataManager.setSelectedChapter(ChapterListingActivity.this, chapter);
                    Intent intent = new Intent(ChapterListingActivity.this, TopicListingActivity.class);
                    // The id and name are read back from DataManager after being stored, not taken
                    // from the local chapter.
                    intent.putExtra("ID", DataManager.getSelectedChapter(ChapterListingActivity.this).id);
                    intent.putExtra("TEXT", DataManager.getSelectedChapter(ChapterListingActivity.this).name);
                    startActivity(intent);
                    return true;
                }
            }));
            lvw_articles.setAdapter(_adapter);
            setTitle(getIntent().getStringExtra("TEXT"));
            loadChapters();
        });
    }

    private void loadChapters(){
        AppUtils.loggingContext(getApplicationContext(), ()->{
            // Fills the adapter with the chapters DataManager returns for the id read in init.
            _adapter.fill(DataManager.getChapters(this, _id));
        });
    }

}
