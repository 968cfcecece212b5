/*
 * Runs TypefaceUtil.overrideFonts with the application context once, when the application process
 * starts and before any activity is created.
 */
package com.jalrerel.student;

import android.app.Application;

import com.jalrerel.student.common.TypefaceUtil;

/**
 * Application to override fonts.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceUtil.overrideFonts(getApplicationContext());
    }
}
