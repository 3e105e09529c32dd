/*
 * Shows a popup that cannot be cancelled by back or outside touches, with an optional remote image
 * and a close button, each posting an event named by the "event_name" argument through
 * Utility.postEventTracker. Tapping the image posts "CLICK", passes the "url" argument to
 * openFacebookCommunity when the host is a HomeActivity, then dismisses. Closing posts "CLOSE" and
 * dismisses. Any exception during setup or in a click is recorded to Crashlytics, and the root
 * view is still returned.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class DialogPopupFragment extends DialogFragment {
    /**
     * Copied from the arguments and left null when absent, in which case no event is posted and
     * null is what the image tap passes on.
     */
    public String url, eventName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_dialog_popup, container, false);
        try {
            Context context = getContext();

            // These defaults keep the image hidden and the image url empty when the arguments lack
            // these keys.
            boolean isImage = false;
            String imageUrl = "";
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("isImage")) {
                    isImage = bundle.getBoolean("isImage");
                }
                if (bundle.containsKey("imageUrl")) {
                    imageUrl = bundle.getString("imageUrl");
                }
                if (bundle.containsKey("event_name")) {
                    eventName = bundle.getString("event_name");
                }
                if (bundle.containsKey("url")) {
                    url = bundle.getString("url");
                }
            }

            final ImageView backgroundImage = mRootView.findViewById(R.id.backgroundImg);
            final Button closeButton = mRootView.findViewById(R.id.close_icon);
            closeButton.setVisibility(View.VISIBLE);

            Dialog dialog = getDialog();
            // Dim flag set, but with no dimming behind the dialog
            final Window window = dialog != null ? dialog.getWindow() : null;
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.0F);
            }
            // Back presses and outside touches no longer dismiss it, so only the close button or
            // an image tap closes the popup.
            setCancelable(false);
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }

            if (isImage) {
                backgroundImage.setVisibility(View.VISIBLE);
                try {
                    RequestOptions requestOptions = new RequestOptions();
                    // With DiskCacheStrategy.NONE, Glide neither writes this image to its disk
                    // cache nor reads it from there.
                    requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
                    requestOptions.getDiskCacheStrategy();

                    // Glide.with(this) ties the request to this fragment's lifecycle, so the load
                    // stops when the fragment goes away.
                    Glide.with(this).applyDefaultRequestOptions(requestOptions).load(imageUrl).into(backgroundImage);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else {
                // Without an image, the close button is the only control left to interact with.
                backgroundImage.setVisibility(View.GONE);
            }

            backgroundImage.setOnClickListener(v -> {
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        Utility.postEventTracker(eventName, "CLICK", context);
                    }
                    if(context instanceof HomeActivity) {
                        ((HomeActivity) context).openFacebookCommunity(url);
                    }
                    // Dismisses even when the host is not a HomeActivity and nothing was opened.
                    dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });

            closeButton.setOnClickListener(v -> {
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        Utility.postEventTracker(eventName, "CLOSE", context);
                    }
                    dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return mRootView;
    }
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Only delegates; because of setCancelable(false), back presses and outside touches do not
        // cancel the dialog.
        super.onCancel(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name through Utility each time the popup resumes.
        Utility.setScreenName("DialogPopupFragment");
    }
}
