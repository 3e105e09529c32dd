/*
 * Shows a dialog with one of two panels, chosen by whether a "cta" argument is present. With it,
 * an offer panel shows a title, HTML content and a button that opens the consultation page in
 * HomeVideoActivity. Without it, a phase panel shows, and its button only closes the dialog.
 * onCreateView reads "title", "content" and "cta" into fields, and the button listener reads the
 * same fields at click time. Any exception while building the view is caught and shown as a
 * server-error toast, and the partly bound root is still returned.
 */
package com.jalvotia.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

public class DietPhaseAlertDialog extends DialogFragment {

    /**
     * Set from the arguments in onCreateView. When a key is absent, the field keeps its earlier
     * value, which is null on first creation.
     */
    public String phaseContent;
    /**
     * A non-null value, even an empty string, selects the offer panel and makes the button open
     * the consultation page.
     */
    public String ctaBtnTxt;
    public String phaseTitle;
    public TextView phaseInfo, titlePhase;
    public WebView aboutTextView;
    public Button ready_btn;
    public LinearLayout topViewElement;
    public LinearLayout bottomViewElement;
    public TextView offerTitle;
    public WebView offerContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dietphase_alert, container, false);
        try {
            phaseInfo = root.findViewById(R.id.phase_info);
            titlePhase = root.findViewById(R.id.title_phase);
            aboutTextView = root.findViewById(R.id.content_phase);
            ready_btn =  root.findViewById(R.id.ready_btn);
            topViewElement = root.findViewById(R.id.top_view_element);
            bottomViewElement = root.findViewById(R.id.bottom_view_element);
            offerTitle = root.findViewById(R.id.offer_title);
            offerContent = root.findViewById(R.id.offer_content);
            phaseInfo.setTypeface(null, Typeface.BOLD);
            titlePhase.setTypeface(null, Typeface.BOLD);
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // Wraps a transparent drawable with a 40-pixel inset on all four sides and
                    // uses it as the window background.
                    Drawable d = new ColorDrawable(Color.TRANSPARENT);
                    int insetValue = 40;
                    InsetDrawable inset = new InsetDrawable(d, insetValue);
                    window.setBackgroundDrawable(inset);
                }
            }

            // Each key is read only if it is present, so a bundle without "cta" leaves ctaBtnTxt
            // null and selects the phase panel.
            if(getArguments() != null) {
                if(getArguments().containsKey("title")) {
                    phaseTitle = getArguments().getString("title");
                }
                if(getArguments().containsKey("content")) {
                    phaseContent = getArguments().getString("content");
                }
                if(getArguments().containsKey("cta")) {
                    ctaBtnTxt = getArguments().getString("cta");
                }
            }

            if(ctaBtnTxt != null) {
                topViewElement.setVisibility(View.GONE);
                bottomViewElement.setVisibility(View.VISIBLE);
                ready_btn.setText(ctaBtnTxt);
                offerTitle.setText(phaseTitle);
                // Null or empty content leaves the WebView unloaded; otherwise the HTML string is
                // rendered with no base URL.
                if (phaseContent != null && !phaseContent.isEmpty()) {
                    offerContent.loadDataWithBaseURL(null, phaseContent, "text/html", "utf-8", null);
                }

            } else {
                bottomViewElement.setVisibility(View.GONE);
                topViewElement.setVisibility(View.VISIBLE);
                titlePhase.setText(phaseTitle);
                if (phaseContent != null && !phaseContent.isEmpty()) {
                    aboutTextView.loadDataWithBaseURL(null, phaseContent, "text/html", "utf-8", null);
                }
            }

            // ctaBtnTxt is checked again at click time, and the dialog is dismissed in both
            // branches.
            ready_btn.setOnClickListener(v -> {
                if(ctaBtnTxt != null) {
                    dismiss();
                    String consultationUrl = AppPreference.getString("consultationUrl", getContext());
                    Utility.postEventTracker("book_consultation_v", "CLICK", getContext());
                    // The Intent is built with TWApp.appContext but started through the fragment,
                    // and it carries the stored consultationUrl as its "url" extra.
                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    intent.putExtra("url", consultationUrl);
                    startActivity(intent);
                } else {
                    dismiss();
                }
            });
            ImageView closeIcon = root.findViewById(R.id.imageView_close);
            closeIcon.setOnClickListener(v-> dismiss());
        } catch (Exception ex) {
            // getContext() is null once the fragment is detached, and in that case the toast is
            // skipped.
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
            ex.printStackTrace();
        }

        // The root is returned even after an exception, so the dialog shows whatever was bound
        // before the failure.
        return root;
    }

}
