/*
 * Shows a rating dialog whose done button posts the chosen rating and an optional comment to the
 * controller as action 168, and whose nested UIHandler handles the reply. onCreateView styles the
 * window, reads the challenge id and entry flag from the arguments, then wires the close, rating
 * and done listeners. On a non-empty reply the handler records that a rating was given, thanks the
 * user and dismisses the dialog. When the dialog was not opened from home, it may first show a
 * CertificateFragment if the reply carries a certificate URL.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RatingFragment extends DialogFragment {

    public Context context;
    /**
     * Stays 0 when the "challengeId" argument is absent, and is sent unchanged as challenge_id.
     */
    public int challengeId;
    /**
     * True shows the close icon and skips the certificate step after a successful rating; false
     * hides the close icon.
     */
    public boolean isFromHome;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, container, false);
        context = getContext();

        Typeface mTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                // The inset is 48 raw pixels on every side, not scaled by screen density, so the
                // transparent background leaves that margin around the dialog content.
                final int marginInPixels = 48;
                InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, marginInPixels);
                window.setBackgroundDrawable(insetDrawable);
                // 0.9 on the 0 (no dim) to 1 (opaque) scale darkens the screen behind the dialog
                // almost completely.
                float dimAmountValue = (float) 0.9;
                window.setDimAmount(dimAmountValue);
            }
        }
        // Arguments are read before the views are set up because isFromHome decides the close
        // icon's visibility just below.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("challengeId")) {
                challengeId = bundle.getInt("challengeId");
            }
            if (bundle.containsKey("isFromHome")) {
                isFromHome = bundle.getBoolean("isFromHome");
            }
        }

        TextView rateTextView = view.findViewById(R.id.rate_text_view);
        rateTextView.setTypeface(mTypeface, Typeface.NORMAL);
        TextView howWouldTextView = view.findViewById(R.id.how_would_text_view);
        howWouldTextView.setTypeface(mTypeface, Typeface.NORMAL);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        EditText commentEditText = view.findViewById(R.id.comment_edit_text);
        ImageView closeImageView = view.findViewById(R.id.close_image_view);
        if (isFromHome) {
            closeImageView.setVisibility(View.VISIBLE);
        } else {
            closeImageView.setVisibility(View.GONE);
        }

        closeImageView.setOnClickListener(v -> dismiss());

        ratingBar.setOnRatingChangeListener((ratingBar1, ratingCount, totalStars) -> {
            // When the listener's third argument exceeds 3, the comment box appears; otherwise its
            // text is cleared before hiding, so a hidden box never contributes a comment to the
            // request.
            if (totalStars> 3) {
                commentEditText.setVisibility(View.VISIBLE);
            } else {
                commentEditText.setText("");
                commentEditText.setVisibility(View.GONE);
            }
        });

        ImageView doneImageView = view.findViewById(R.id.done_image_view);
        doneImageView.setOnClickListener(v -> {

            int ratingCount = ratingBar.getCount();
            // A count below 1 only shows the feedback prompt; nothing is sent and the dialog stays
            // open.
            if (ratingCount < 1) {
                Toast.makeText(context, R.string.provide_feedback, Toast.LENGTH_LONG).show();
            } else {
                String commentStr = commentEditText.getText().toString();
                // When offline, a toast is shown and the dialog stays open so the user can tap
                // done again.
                if (Utility.isOffline(context)) {
                    Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("rating", String.valueOf(ratingCount));
                    params.put("challenge_id", String.valueOf(challengeId));
                    // The "comment" key is added only for non-empty text; an empty box sends just
                    // rating and challenge_id.
                    if (!commentStr.isEmpty()) {
                        params.put("comment", commentStr);
                    }
                    // 168 is the same value UIHandler switches on. The handler is built here on
                    // the main thread, so with the no-argument Handler constructor the reply is
                    // delivered on the main looper.
                    MainController.getMainController().processAction(168, new UIHandler(), params);
                }
            }
        });

        return view;
    }

    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 168:
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String result = bundle.getString("data");
                            // A missing or empty "data" string shows the server error toast and
                            // leaves the dialog open.
                            if (result != null && !result.isEmpty()) {
                                JSONObject responseObject = new JSONObject(result);
                                // The isRatingGiven flag and the thank-you toast happen on every
                                // successful reply, whatever the value of isFromHome.
                                AppPreference.putBoolean("isRatingGiven", true, context);
                                Toast.makeText(context, R.string.thank_you_for_rating, Toast.LENGTH_LONG).show();
                                if (!isFromHome) {
                                    // optString returns an empty string when the key is absent,
                                    // which skips the certificate dialog.
                                    String certificateUrl = responseObject.optString("certificate_url");
                                    if (!certificateUrl.isEmpty()) {
                                        // When the fragment is no longer attached, the certificate
                                        // step is skipped but the dialog is still dismissed below.
                                        if (getActivity() != null) {
                                            AppPreference.putString("NTLCertificateUrl", certificateUrl, context);
                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            CertificateFragment certificateFragment = new CertificateFragment();
                                            Bundle certificateBundle = new Bundle();
                                            certificateBundle.putString("certificate", certificateUrl);
                                            certificateFragment.setArguments(certificateBundle);
                                            certificateFragment.show(fragmentTransaction, "certificate_alert");
                                        }
                                    }
                                }
                                dismiss();
                            } else {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Invalid JSON and any other failure are recorded to Crashlytics only; no
                        // toast appears and the dialog stays open.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("RatingFragment");
    }

}
