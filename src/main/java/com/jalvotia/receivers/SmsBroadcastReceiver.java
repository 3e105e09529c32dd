/*
 * Checks each broadcast in order: the action, then a Status extra, then whether a listener is set.
 * Only after that does it act. The public listener field, also set through setOnOtpListeners,
 * decides the route at the moment of delivery: callbacks when it is present, a local rebroadcast
 * when it is null.
 */
package com.jalvotia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the one-time code from an SMS Retriever broadcast. With a listener set, the code (the
 * first run of exactly four digits in the message, e.g. "<#> Greetings! 4821 is your code" gives
 * "4821") goes to onOtpReceived, and a timeout to onOtpTimeout. Without one, the broadcast is
 * passed on locally as "smsReceive" for the sign-in screen.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * The lookarounds reject a digit on either side. In "12345 or 6789" no window of the
     * five-digit run qualifies, so "6789" is the match.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
    public OtpReceivedInterface otpReceivedInterface;

    public void setOnOtpListeners(OtpReceivedInterface otpReceivedInterface) {
        this.otpReceivedInterface = otpReceivedInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and a null intent are dropped before the extras are read.
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Requiring a Status object also guards the cast further down against a missing extra or
        // one of the wrong type.
        if (extras == null || !(extras.get(SmsRetriever.EXTRA_STATUS) instanceof Status)) {
            return;
        }
        // The rebroadcast happens before the status is read, so failures and timeouts are
        // forwarded as well as successes.
        if (otpReceivedInterface == null) {
            Intent localIntent = new Intent("smsReceive");
            localIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // Any status code other than SUCCESS or TIMEOUT matches no case, and no callback is
        // called.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String otp = getOtp((String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE));
                // A message without a four-digit run gives null and is dropped without calling the
                // listener.
                if (otp != null) {
                    otpReceivedInterface.onOtpReceived(otp);
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                otpReceivedInterface.onOtpTimeout();
                break;
        }
    }

    /**
     * Returns the first run of exactly four digits in the message, or null when there is none.
     */
    private static String getOtp(String message) {
        // A success broadcast with no message text also ends here as null.
        if (message == null) {
            return null;
        }
        Matcher matcher = OTP_PATTERN.matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}
