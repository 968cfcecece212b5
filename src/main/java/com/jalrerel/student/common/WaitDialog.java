package com.jalrerel.student.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal, non-cancelable "Please wait..." over an activity. show and hide may be called from any
 * thread; both run on the main thread. Showing while shown does nothing, so one hide closes it.
 */
public class WaitDialog {

    private final Activity _activity;
    private Dialog _dialog;

    public WaitDialog(Activity activity) {
        _activity = activity;
    }

    public void show() {
        _activity.runOnUiThread(() -> {
            try {
                // A finishing or destroyed activity has no window to show on.
                if (_activity.isFinishing() || _activity.isDestroyed())
                    return;
                if (_dialog == null) {
                    LinearLayout layout = new LinearLayout(_activity);
                    int padding = (int) AppUtils.convertDpToPixel(20, _activity);
                    layout.setPadding(padding, padding, padding, padding);
                    layout.addView(new ProgressBar(_activity));
                    TextView text = new TextView(_activity);
                    text.setText("Please wait...");
                    text.setPadding(padding, 0, 0, 0);
                    layout.addView(text);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    _dialog = new Dialog(_activity);
                    _dialog.setContentView(layout);
                    _dialog.setCancelable(false);
                }
                if (!_dialog.isShowing())
                    _dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public void hide() {
        _activity.runOnUiThread(() -> {
            // After the activity is gone the dismiss may throw; that is ignored.
            try {
                if (_dialog != null && _dialog.isShowing())
                    _dialog.dismiss();
            } catch (Exception ignored) {
            }
        });
    }
}
