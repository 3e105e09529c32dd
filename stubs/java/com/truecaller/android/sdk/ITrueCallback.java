package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's callback (no registry serves it), written from the app's calls.
 */
public interface ITrueCallback {

    void onSuccessProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);

    void onVerificationRequired(TrueError trueError);
}
