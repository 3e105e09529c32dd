/*
 * Dialog that asks the user for an email address and stores it in the session. The message text
 * comes from cached app content JSON, choosing a referral or a new-user variant by the stored
 * client source type and keeping the layout text when neither is available. Two controls close it:
 * the close icon may dismiss without an address, while the notification button insists on a valid
 * one. A successful save reports true to the optional DialogDismissListner before dismissing.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;

public class EmailAlertFragment extends DialogFragment {
    /**
     * Set only by the one-argument constructor; it is null when the framework recreates the dialog
     * through the no-argument constructor, so each call on it is null-checked.
     */
    public DialogDismissListner dialogDismissListner;
    public Context context;
    public EditText emailEditText;
    public SessionManager session;

    /**
     * Needed by the fragment framework to re-create the dialog after a configuration change or
     * process restart.
     */
    public EmailAlertFragment(){

    }


    public EmailAlertFragment(DialogDismissListner dialogDismissListner) {
        this.dialogDismissListner = dialogDismissListner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_alert, container, false);
        context = getContext();
        session = new SessionManager(context);
        Typeface myfontBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface myfontSemibold = ResourcesCompat.getFont(context, R.font.lato_semibold);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent background inset by 40 pixels on each side gives the card a
                // margin, and a dim level of 0.4 darkens what lies behind it.
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 40);
                window.setBackgroundDrawable(inset);
                window.setDimAmount(0.4f);
            }
        }
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setTypeface(myfontBold, Typeface.BOLD);

        TextView messageTextView = view.findViewById(R.id.message_text_view);
        messageTextView.setTypeface(myfontSemibold, Typeface.NORMAL);

        String mobileAppContent = AppPreference.getString("mobileAppContent", context);
        JSONObject mobileAppContentObject = null;
        // A missing or unparsable cache leaves the object null, so the layout's default message is
        // kept.
        if (mobileAppContent != null && !mobileAppContent.isEmpty()) {
            try {
                mobileAppContentObject = new JSONObject(mobileAppContent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        String clientSourceType = AppPreference.getString("clientSourceType", context);
        if("referral".equalsIgnoreCase(clientSourceType)){
            if (mobileAppContentObject != null) {
                // optString returns an empty string for a missing key, so a missing entry also
                // leaves the default text in place.
                String notificationText = mobileAppContentObject.optString("email_referral_text");
                if (!notificationText.isEmpty()) {
                    messageTextView.setText(notificationText);
                }
            }
        } else{
            if (mobileAppContentObject != null) {
                String notificationText = mobileAppContentObject.optString("email_new_text");
                if (!notificationText.isEmpty()) {
                    messageTextView.setText(notificationText);
                }
            }
        }

        emailEditText = view.findViewById(R.id.email_edit_text);
        emailEditText.setTypeface(myfontSemibold, Typeface.NORMAL);

        ImageView crossImageView = view.findViewById(R.id.close_image_view);
        crossImageView.setOnClickListener(v -> {
            // Closing with an empty field just dismisses without saving or calling the listener;
            // any partial input must be valid before the dialog will close.
            if (emailEditText.length() < 1) {
                dismiss();
            } else if (emailEditText.length() < 3 || !Utility.isValidEmail(emailEditText.getText().toString())) {
                Toast.makeText(context, getString(R.string.please_enter_valid_email), Toast.LENGTH_SHORT).show();
                return;
            }else{
                // Saves the address and hides the keyboard, then notifies the listener before
                // dismissing.
                session.setEmailId(emailEditText.getText().toString());
                Utility.hideKeyboard(getActivity());
                if (dialogDismissListner != null) {
                    dialogDismissListner.onDialogDismiss(true);
                }
                dismiss();
            }
        });

        TextView notificationButton = view.findViewById(R.id.notification_text_view);
        notificationButton.setTypeface(myfontBold, Typeface.BOLD);
        notificationButton.setOnClickListener(v -> {
            try {
                // Unlike the close icon, this button never accepts an empty field.
                if (emailEditText.length() < 3 || !Utility.isValidEmail(emailEditText.getText().toString())) {
                    Toast.makeText(context, getString(R.string.please_enter_valid_email), Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    session.setEmailId(emailEditText.getText().toString());
                    Utility.hideKeyboard(getActivity());
                    if (dialogDismissListner != null) {
                        dialogDismissListner.onDialogDismiss(true);
                    }
                    dismiss();
                }

            } catch (Exception e) {
                // Any failure while saving or notifying is reported to Crashlytics, and the dialog
                // stays open.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("EmailAlertFragment");
    }
}
