package com.truecaller.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Truecaller SDK's scope (no registry serves it), written from the app's calls:
 * it carries the callback that TruecallerSDK answers.
 */
public class TruecallerSdkScope {

    final ITrueCallback callback;

    private TruecallerSdkScope(ITrueCallback callback) {
        this.callback = callback;
    }

    public static class Builder {

        private final ITrueCallback mCallback;

        public Builder(Context context, ITrueCallback callback) {
            mCallback = callback;
        }

        /**
         * These options are dropped here, while the Truecaller SDK styles its consent screen by
         * them.
         */
        public Builder consentMode(int consentMode) {
            return this;
        }

        public Builder consentTitleOption(int consentTitleOption) {
            return this;
        }

        public Builder footerType(int footerType) {
            return this;
        }

        public TruecallerSdkScope build() {
            return new TruecallerSdkScope(mCallback);
        }
    }
}
