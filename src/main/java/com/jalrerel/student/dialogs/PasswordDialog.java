/*
 * Shows a password-entry dialog: submit passes the typed text to the listener as a BUTTON_POSITIVE
 * action, and cancel closes the dialog. Both hide the soft keyboard. Views are bound once in init
 * through the view holder, which reads them from the content view set up by the base constructor.
 */
package com.jalrerel.student.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.components.DialogBase;

public class PasswordDialog extends DialogBase {

    private ViewHolder _viewHolder;

    public PasswordDialog(Activity activity) {
        super(activity, R.layout.dialog_password_input);
        init();
    }

    private void init() {
        _viewHolder = new ViewHolder(this);

        // The dialog stays open after submit, and the entered text remains editable. Only the
        // listener, if one is set, can close it.
        _viewHolder.vw_submit.setOnClickListener(view -> {
            if (getListener() != null) {
                // action -1: submit the entered password
                getListener().onAction(this, DialogInterface.BUTTON_POSITIVE, _viewHolder.txt_password.getText());
            }
            AppUtils.hideKeyboard(getActivity());
        });

        _viewHolder.vw_cancel.setOnClickListener(view -> {
            AppUtils.hideKeyboard(getActivity());
            close();
        });
    }

    private class ViewHolder {
        public EditText txt_password;
        public View vw_submit, vw_cancel;

        public ViewHolder(DialogBase holder) {
            txt_password = holder.getContentView().findViewById(R.id.txt_password);
            vw_submit = holder.getContentView().findViewById(R.id.vw_submit);
            vw_cancel = holder.getContentView().findViewById(R.id.vw_cancel);
        }
    }
}
