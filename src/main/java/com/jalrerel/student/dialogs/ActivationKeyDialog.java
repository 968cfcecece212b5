/*
 * Shows a key-entry dialog: submit passes the typed text to the registered listener, and cancel
 * closes the dialog. Both buttons hide the soft keyboard. init binds the views once through the
 * view holder, which reads them from the content view that the base constructor sets up from the
 * layout, and the click handlers use those shared references.
 */
package com.jalrerel.student.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.components.DialogBase;

public class ActivationKeyDialog extends DialogBase {

    private ViewHolder _viewHolder;

    public ActivationKeyDialog(Activity activity) {
        super(activity, R.layout.dialog_activation_key_input);
        init();
    }

    private void init() {
        _viewHolder = new ViewHolder(this);

        // Submitting does not close the dialog, so closing is up to the listener. With no
        // listener, the tap only hides the keyboard.
        _viewHolder.vw_submit.setOnClickListener(view -> {
            if (getListener() != null) {
                // action -1: submit the entered key
                getListener().onAction(this, -1, _viewHolder.txt_activation_key.getText());
            }
            AppUtils.hideKeyboard(getActivity());
        });

        _viewHolder.vw_cancel.setOnClickListener(view -> {
            AppUtils.hideKeyboard(getActivity());
            close();
        });
    }

    private class ViewHolder {
        public EditText txt_activation_key;
        public View vw_submit, vw_cancel;

        public ViewHolder(DialogBase holder) {
            txt_activation_key = holder.getContentView().findViewById(R.id.txt_activation_key);
            vw_submit = holder.getContentView().findViewById(R.id.vw_submit);
            vw_cancel = holder.getContentView().findViewById(R.id.vw_cancel);
        }
    }
}
