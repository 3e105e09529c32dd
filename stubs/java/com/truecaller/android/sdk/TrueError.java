package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's error (no registry serves it), written from the app's calls.
 */
public class TrueError {

    public static final int ERROR_TYPE_NOT_INSTALLED = 1;

    private final int mErrorType;

    public TrueError(int errorType) {
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
