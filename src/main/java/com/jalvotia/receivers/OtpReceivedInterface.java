/*
 * Callback for an OTP result: onOtpReceived with the code, or onOtpTimeout.
 */
package com.jalvotia.receivers;

public interface OtpReceivedInterface {
    void onOtpReceived(String otp);
    void onOtpTimeout();
}
