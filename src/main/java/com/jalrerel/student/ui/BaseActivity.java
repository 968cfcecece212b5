package com.jalrerel.student.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the ui activities. Each live instance is listed in RecentActivities from create to
 * destroy, so SubscribeView can finish them.
 */
public class BaseActivity extends AppCompatActivity {

    // Copy-on-write, so finishing while iterating is safe.
    public static final List<BaseActivity> RecentActivities = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecentActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        RecentActivities.remove(this);
        super.onDestroy();
    }
}
