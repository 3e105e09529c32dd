/*
 * Shows a dialog announcing the result of a Nutri-Literate certificate attempt. The "status" and
 * "success_key" arguments pick between a success view and a failure view. On creation the fragment
 * pads the dialog with a white inset background and reads its arguments. It then sends action 147
 * to MainController with the flag "nutriLiterateAchieved", with UIhandler as the reply target, and
 * fills in the image and text for the chosen status. A close button dismisses the dialog.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * class for Nutri-Literate Certificate Alert Fragment
 */
public class NutriCertAlertFragment extends DialogFragment {
    public ImageView certImage;
    public TextView certTitle;
    public TextView certTxt;
    public Button closeBtn;
    /**
     * Raw "status" argument, compared without regard to case against "success" and "failure"; any
     * other value, or none, leaves the layout's default image and text.
     */
    public String statusStr;
    /**
     * Level number taken from "success_key"; it is only shown in the success text.
     */
    public String statusKey;
    public UIhandler uiHandler;
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate_alert, container,
                false);
        context = getContext();
        // Created before the try block so the action 147 request below always has a reply target,
        // even if view lookup later fails.
        uiHandler = new UIhandler(view);
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.WHITE);
                // The white background is inset by 40 pixels on every side, so the dialog content
                // sits inside a white margin.
                InsetDrawable inset = new InsetDrawable(back, 40);
                getDialog().getWindow().setBackgroundDrawable(inset);
            }

            certImage = view.findViewById(R.id.cert_image);
            certTitle = view.findViewById(R.id.cert_title);
            certTxt = view.findViewById(R.id.nutri_cert_txt);
            closeBtn = view.findViewById(R.id.close_icon);

            // Each field is set only when its key holds a non-null string, so a missing key leaves
            // the field null and neither branch below runs.
            if (getArguments() != null) {
                if (getArguments().getString("status") != null) {
                    statusStr = getArguments().getString("status");
                }
                if (getArguments().getString("success_key") != null) {
                    statusKey = getArguments().getString("success_key");
                }
            }
            Map<String, String> map = new HashMap<>();
            map.put("flag", "nutriLiterateAchieved");
            // Sent on every creation, before the result is displayed; the reply arrives later on
            // UIhandler as message 147.
            MainController.getMainController().processAction(147, uiHandler, map);
            if (statusStr != null && statusStr.equalsIgnoreCase("success")) {
                Glide.with(Objects.requireNonNull(context))
                        .load(R.drawable.success_cert).placeholder(R.drawable.failure_cert)
                        .into(certImage);
                certTitle.setText("Congratulations!!");
                certTitle.setTextColor(Color.parseColor("#AADB65"));
                certTitle.setTextSize(22);
                certTitle.setTypeface(null, Typeface.BOLD);
                // The level is spliced into HTML, so a success_key of "2" renders "You have won
                // Level 2 of" followed by the certificate name in bold.
                certTxt.setText(Html.fromHtml("You have won Level " + statusKey + " of <b> Nutri-Literate Certificate!</b>"));
            } else if (statusStr != null && statusStr.equalsIgnoreCase("failure")) {
                Glide.with(Objects.requireNonNull(context))
                        .load(R.drawable.failure_cert).placeholder(R.drawable.failure_cert)
                        .into(certImage);
                certTitle.setText("Oops!");
                certTitle.setTextColor(Color.parseColor("#EF4545"));
                certTitle.setTextSize(22);
                certTitle.setTypeface(null, Typeface.BOLD);
                certTxt.setText(Html.fromHtml("You missed out on winning " +
                        "<b>Nutri-Literate Certificate!</b> Please maintain Health Score above 70 " +
                        "and watch a min 70% of videos to earn the certificate."));
            }

            // Both the success and failure layouts close the dialog through this button.
            closeBtn.setOnClickListener(v -> getDialog().dismiss());
        } catch (Exception e) {
            // Any failure while building the dialog shows the server error toast when a context
            // exists, and the partly filled view is still returned.
            if (context != null)
                Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Inner class of type {@link Handler} for handling UI components during operations
     */

    public class UIhandler extends Handler {
        /**
         * Holds the inflated dialog view passed in on creation.
         */
        public final View view;

        public UIhandler(View view) {
            this.view = view;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 147) {
                FragmentActivity activity = getActivity();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through Utility each time the dialog resumes.
        Utility.setScreenName("NutriCertAlertFragment");
    }
}
