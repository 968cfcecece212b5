// Stand-in for the OTP view library (com.mukesh), which is not served by any reachable registry.
// Told the OTP once all of an OtpView's items are typed.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
