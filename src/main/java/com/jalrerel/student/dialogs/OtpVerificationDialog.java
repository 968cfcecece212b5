/*
 * Collects an OTP and runs a 30-second resend countdown. Submit, resend and cancel on a
 * non-cancellable dialog reach the listener as BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE
 * actions. init binds the views through the view holder and starts the countdown at once, so the
 * resend link begins disabled. startCountDown and onClosing share one CountDownTimer, and
 * onClosing stops it when a shown dialog closes.
 */
package com.jalrerel.student.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mukesh.OtpView;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.components.DialogBase;

public class OtpVerificationDialog extends DialogBase {

    private ViewHolder _viewHolder;
    /**
     * Created on the first countdown and reused for every later one.
     */
    private CountDownTimer _timer;

    public OtpVerificationDialog(Activity activity) {
        this(activity, null);
    }

    public OtpVerificationDialog(Activity activity, Fragment parent) {
        super(activity, parent, R.layout.dialog_otp_input);
        init();
    }

    private void init() {
        _viewHolder = new ViewHolder(this);

        _viewHolder.lnk_resend_otp.setOnClickListener(view -> {
            if (getListener() != null) {
                // action -3: request a new OTP
                getListener().onAction(this, DialogInterface.BUTTON_NEUTRAL, "SEND_OTP");
            }
            // The link can only be clicked after the previous countdown finishes, because
            // startCountDown disables it until onFinish. So this restarts an idle timer.
            startCountDown();
        });

        _viewHolder.txt_otp.setOtpCompletionListener(otp -> AppUtils.hideKeyboard(getActivity()));

        _viewHolder.vw_validate.setOnClickListener(view -> {
            // Input shorter than four characters is ignored silently: the listener is not called
            // and the keyboard stays up.
            if (_viewHolder.txt_otp.getText().length() >= 4) {
                if (getListener() != null) {
                    // action -1: submit the entered OTP
                    getListener().onAction(this, DialogInterface.BUTTON_POSITIVE, _viewHolder.txt_otp.getText());
                }
                AppUtils.hideKeyboard(getActivity());
            }
        });

        _viewHolder.vw_cancel.setOnClickListener(view -> {
            // A non-cancellable dialog stays open, and the listener receives an empty-string
            // argument to decide what happens next.
            if (getCancellable()) {
                AppUtils.hideKeyboard(getActivity());
                close();
            }
            else {
                if (getListener() != null) {
                    // action -2: cancel requested on a non-cancellable dialog
                    getListener().onAction(this, DialogInterface.BUTTON_NEGATIVE, "");
                }
            }
        });

        startCountDown();
    }

    /**
     * Stops the countdown only when the dialog is currently shown and a timer exists, then defers
     * to the base class for the close result.
     */
    @Override
    protected boolean onClosing(IDialogEventListener listener, Object argument) {
        // A closed dialog's countdown stops with it.
        if (isShown() && _timer != null)
            _timer.cancel();
        return super.onClosing(listener, argument);
    }

    private void startCountDown() {
        _viewHolder.lnk_resend_otp.setEnabled(false);
        _viewHolder.lnk_resend_otp.setTextColor(getResources().getColor(R.color.colorGrayText));

        if (_timer == null) {
            _timer = new CountDownTimer(30000L, 1000) {
                @Override
                public void onTick(long millis) {
                    // Seconds round down and are then shown plus one. For example, 29998 ms left
                    // gives 29 and the text "Resend OTP [30]", and 1500 ms gives "[2]".
                    long seconds = millis / 1000;
                    _viewHolder.lnk_resend_otp.setText("Resend OTP [" + (seconds + 1) + "]");
                }

                @Override
                public void onFinish() {
                    _viewHolder.lnk_resend_otp.setEnabled(true);
                    _viewHolder.lnk_resend_otp.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    _viewHolder.lnk_resend_otp.setText("Resend OTP");
                }
            };
        }
        _timer.start();
    }

    private class ViewHolder {
        public TextView lnk_resend_otp;
        public OtpView txt_otp;
        public View vw_validate, vw_cancel;

        public ViewHolder(DialogBase holder) {
            lnk_resend_otp = holder.getContentView().findViewById(R.id.lnk_resend_otp);
            txt_otp = holder.getContentView().findViewById(R.id.txt_otp);
            vw_validate = holder.getContentView().findViewById(R.id.vw_validate);
            vw_cancel = holder.getContentView().findViewById(R.id.vw_cancel);
        }
    }
}
