/*
 * A countdown timer subclass built with zero duration and zero interval, whose tick and finish
 * callbacks do nothing.
 */
package com.jalvotia.activities.login;

import android.os.CountDownTimer;

public class SignInCountDownTimer extends CountDownTimer {

    protected SignInCountDownTimer() {
        super(0, 0);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {

    }
}
