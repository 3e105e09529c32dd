/*
 * Shows that a new password is on its way to the session email, lets the user ask for it again,
 * and moves on to sign-in. A resend click sends action 107 with that email through MainController,
 * passing uiHandler, and shows the progress bar. UIHandler then hides the bar and puts the answer
 * in msgTextView. Sign in hands "SignInPasswordOrOtpFragment" to the host through mListener, which
 * is set only between onAttach and onDetach.
 */
package com.jalvotia.activities.login;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Forgot-password screen. The screen that opens it has already asked (action 107) for a password
 * to be mailed to the session email. Here the user can ask again, and Sign in goes to the
 * password screen to enter the mailed password.
 */
public class SignInForgetPassword extends TrackedFragment {

    public SessionManager session;
    public TextView msgTextView;
    public ProgressBar progressBar;
    public FragmentInteractionListener mListener;
    public UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_forget_password, container, false);
        session = new SessionManager(getActivity());
        // It is created here, on the thread that inflates the view, so its messages are handled on
        // that thread and may touch the views.
        uiHandler = new UIHandler();
        msgTextView = view.findViewById(R.id.forget_password_msg);
        progressBar = view.findViewById(R.id.forget_password_progress);
        TextView resendTextView = view.findViewById(R.id.forget_password_resend);
        Button signInButton = view.findViewById(R.id.forget_password_sign_in);

        msgTextView.setText("We are sending a new password to " + session.getEmailId()
                + ". Sign in with it once it arrives.");

        // ORs the underline into the existing flags so the other paint flags stay set.
        resendTextView.setPaintFlags(resendTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // When offline, only the dialog is shown.
        resendTextView.setOnClickListener(v -> {
            if (!Utility.isOffline(getActivity())) {
                Map<String, Object> map = new HashMap<>();
                map.put("email", session.getEmailId());
                // The bar stays visible until UIHandler gets the 107 reply; each further click
                // sends another request.
                progressBar.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(107, uiHandler, map);
            } else if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "You are currently offline.", "Please connect to the Internet.", Boolean.FALSE);
            }
        });

        signInButton.setOnClickListener(v -> {
            // mListener is null after onDetach, so a click then does nothing.
            if (mListener != null) {
                mListener.onFragmentInteraction("SignInPasswordOrOtpFragment", "email");
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentInteractionListener; any other host fails
            // here with the message below rather than later on a click.
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the answer to a repeated request inline: the server's message when the reply carries
     * one, else the reply itself, else the generic server error.
     */
    public class UIHandler extends Handler {

        private UIHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Replies with any other what are ignored, and nothing is shown when there is no
            // message view.
            if (message.what != 107 || msgTextView == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            String data = message.getData().getString("data");
            Log.d("Response: ", String.valueOf(data));
            String text = data;
            // Only a body that looks like a JSON object is parsed, and plain text is shown as it
            // is. For {"message":"Mail sent"} the text becomes Mail sent, while
            // {"status":"success"} with no message key shows the whole JSON. A parse failure
            // leaves the raw reply.
            if (data != null && data.trim().startsWith("{")) {
                try {
                    text = new JSONObject(data).optString("message", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null or empty reply, or an empty message field, falls to the generic error.
            // isAdded guards getString, which needs the fragment attached.
            if (text != null && !text.isEmpty()) {
                msgTextView.setText(text);
            } else if (isAdded()) {
                msgTextView.setText(getString(R.string.something_went_wrong_server_side));
            }
        }
    }
}
