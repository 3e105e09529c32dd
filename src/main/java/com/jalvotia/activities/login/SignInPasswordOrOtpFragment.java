/*
 * Shows the second sign-in step, asking for a password or an SMS code depending on the
 * "email_or_mobile" argument, and sends the entry to MainController as action 106 along with the
 * account identifier read from SessionManager. onCreateView fills the request map and signInUser
 * completes it. signInUser runs from the continue button, from the keyboard action, or when a code
 * arrives over the local "smsReceive" broadcast while the fragment is resumed. Replies come back
 * through UIHandler, whose cases match the action ids 103, 106 and 107 passed to processAction. A
 * successful login starts the client data load under a timeout. Two receivers are registered in
 * paired lifecycle callbacks: smsReceiver in onStart/onStop for the system SMS action, and
 * mSmsReceiver in onResume/onPause for the local broadcast.
 */
package com.jalvotia.activities.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.LoginStatusData;
import com.jalvotia.receivers.SmsBroadcastReceiver;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class SignInPasswordOrOtpFragment extends TrackedFragment {

    public EditText passOrOtpText;
    public TextView msgTextView;
    public SessionManager session;
    /**
     * Mode taken from the arguments. Only "email" and "mobile" change the layout, the resend
     * action and the error shown on empty input; any other value leaves both fields as laid out.
     */
    public String mailOrMobile;
    /**
     * Parameters sent with action 106. The "email" key holds the email address in email mode but
     * the phone number in mobile mode, and signInUser adds "password".
     */
    public Map<String, Object> map;
    public UIHandler uiHandler;
    public Typeface latoRegularTypeface;
    public TextView passwordVisibility;
    public TextView passwordInVisibility;
    public EditText otpEditTxt;
    /**
     * Set in onAttach and cleared in onDetach, which is why callers check it for null before use.
     */
    public FragmentInteractionListener mListener;

    /**
     * Registered on the activity between onStart and onStop with intentFilter; it is a separate
     * object from mSmsReceiver, which listens on the local broadcast manager.
     */
    public SmsBroadcastReceiver smsReceiver;
    public IntentFilter intentFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_password_or_otp, container, false);
        latoRegularTypeface = ResourcesCompat.getFont(getContext(), R.font.lato_regular);

        session = new SessionManager(getActivity());
        session.setOTPScreen("SignInPasswordOrOtpFragment");
        session.setIsFromBackPressed(true);
        passOrOtpText = view.findViewById(R.id.pass_or_otp_text);
        passOrOtpText.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        msgTextView = view.findViewById(R.id.msg_text);
        msgTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        TextView resendOtpOrForget = view.findViewById(R.id.resend_otp_or_forget_password);
        resendOtpOrForget.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        ImageButton cont = view.findViewById(R.id.imageButton);
        TextView signInTrouble = view.findViewById(R.id.sign_in_trouble);
        signInTrouble.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        passwordVisibility = view.findViewById(R.id.passwordVisibility);
        passwordInVisibility = view.findViewById(R.id.passwordInVisibility);
        passwordVisibility.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        passwordInVisibility.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        otpEditTxt = view.findViewById(R.id.otpEditTxt);
        otpEditTxt.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        uiHandler = new UIHandler();

        // Receiver for incoming SMS messages
        smsReceiver = new SmsBroadcastReceiver();
        intentFilter = new IntentFilter();
        // Priority 999 places this filter ahead of lower-priority receivers for the ordered
        // SMS_RECEIVED broadcast.
        intentFilter.setPriority(999);
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        map = new HashMap<>();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mailOrMobile = bundle.getString("email_or_mobile");
            // A null or empty mode skips both branches, leaving the map with no "email" entry and
            // both fields visible.
            if (mailOrMobile != null && !mailOrMobile.isEmpty()) {
                if (mailOrMobile.equals("email")) {
                    passOrOtpText.setVisibility(View.VISIBLE);
                    passwordVisibility.setVisibility(View.VISIBLE);
                    passOrOtpText.requestFocus();
                    otpEditTxt.setVisibility(View.GONE);
                    msgTextView.setText(R.string.enter_your_password);
                    resendOtpOrForget.setText(getString(R.string.request_access_password));
                    map.put("email", session.getEmailId());
                    // Masks the typed characters; the passwordVisibility and passwordInVisibility
                    // views switch between this and plain text.
                    passOrOtpText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    // Forces the soft keyboard open and refocuses the password field 100 ms later
                    // rather than immediately.
                    new android.os.Handler().postDelayed(
                            () -> {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInputFromWindow(passOrOtpText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
                                passOrOtpText.requestFocus();
                            }, 100);

                } else if (mailOrMobile.equals("mobile")) {
                    otpEditTxt.setVisibility(View.VISIBLE);
                    otpEditTxt.requestFocus();
                    passOrOtpText.setVisibility(View.GONE);
                    SpannableString content = new SpannableString("Resend code");
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    resendOtpOrForget.setText(content);
                    passwordVisibility.setVisibility(View.GONE);
                    msgTextView.setText(R.string.otp_sent);
                    map.put("email", session.getPhoneNumber());
                    // A code kept in the session is prefilled here; signInUser resets it to an
                    // empty string on every attempt, so it is only prefilled once.
                    if (!session.getOTP().isEmpty()) {
                        otpEditTxt.setText(session.getOTP());
                    } else {
                        msgTextView.setText(R.string.otp_sent);
                    }
                }
            }
        }

        // Any editor action on the password field triggers sign-in; returning false leaves the
        // default action handling in place as well.
        passOrOtpText.setOnEditorActionListener((v, actionId, event) -> {
            signInUser();
            return false;
        });

        cont.setOnClickListener(v -> signInUser());

        // In email mode this requests action 107 with the stored email and switches to the
        // forgot-password screen right away, without waiting for the reply. In mobile mode it
        // requests a new code with action 103 and stays on this screen.
        resendOtpOrForget.setOnClickListener(v -> {
            Utility.hideKeyboard(getActivity());
            if (!Utility.isOffline(getActivity())) {
                if (mailOrMobile != null && !mailOrMobile.isEmpty()) {
                    if (mailOrMobile.equals("email")) {
                        String emailId = session.getEmailId();
                        // A fresh local map shadows the field, so the sign-in parameters in the
                        // field map are not touched.
                        Map<String, Object> map = new HashMap<>();
                        map.put("email", emailId);
                        MainController.getMainController().processAction(107, uiHandler, map);
                        if (mListener != null) {
                            mListener.onFragmentInteraction("SignInForgetPassword", null);
                        }
                    } else if (mailOrMobile.equals("mobile")) {
                        String phoneNumber = session.getPhoneNumber();
                        Map<String, Object> map = new HashMap<>();
                        map.put("mobile", phoneNumber);
                        MainController.getMainController().processAction(103, uiHandler, map);
                    }
                }
            } else {
                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "You are currently offline.", "Please connect to the Internet.", Boolean.FALSE);
            }
        });

        passwordVisibility.setOnClickListener(v -> {
            passOrOtpText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passOrOtpText.setSelection(passOrOtpText.getText().length());
            passwordVisibility.setVisibility(View.GONE);
            passwordInVisibility.setVisibility(View.VISIBLE);
        });

        passwordInVisibility.setOnClickListener(v -> {
            passOrOtpText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passOrOtpText.setSelection(passOrOtpText.getText().length());
            passwordInVisibility.setVisibility(View.GONE);
            passwordVisibility.setVisibility(View.VISIBLE);
        });

        // If user has any trouble signing in, send an email about it
        signInTrouble.setPaintFlags(signInTrouble.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Builds the subject from whatever identifiers the session holds: with phone P and email E
        // it ends in " P and E", and with only one present it ends in " P" or " E".
        signInTrouble.setOnClickListener(v -> {
            String subject = getString(R.string.sign_in_trouble_with_password_or_otp);
            String body = getString(R.string.trouble_in_sign_in_body);
            if (session.getPhoneNumber() != null && !session.getPhoneNumber().isEmpty()) {
                subject = subject + " " + session.getPhoneNumber();
            }
            if (session.getEmailId() != null && !session.getEmailId().isEmpty()) {
                if (session.getPhoneNumber() != null && !session.getPhoneNumber().isEmpty()) {
                    subject = subject + " and " + session.getEmailId();
                } else {
                    subject = subject + " " + session.getEmailId();
                }
            }
            Utility.sendEmail(getContext(), Utility.SIGN_IN_TROUBLE_EMAIL_ID, subject, body);
        });

        // Logs a screen-open event with the stored email and phone, but only when the host is
        // LoginActivity.
        if (getActivity()!=null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                    "Sign In OnCreate" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
        }

        return view;
    }

    /**
     * Picks the typed value, stores it under "password" in the shared map and sends action 106 if
     * online. If both fields are empty, it only marks the field of the current mode with an error.
     */
    public final void signInUser() {
        Utility.hideKeyboard(getActivity());
        // && binds tighter than ||, so this passes when either field holds text.
        if (passOrOtpText != null && passOrOtpText.getText() != null && !passOrOtpText.getText().toString().isEmpty()
                || otpEditTxt != null && otpEditTxt.getText() != null && !otpEditTxt.getText().toString().isEmpty()) {
            // Clears the stored code on each attempt, so onCreateView will not prefill it again.
            session.setOTP("");
            String emailOrMobile = passOrOtpText.getText().toString();
            // The OTP field wins only when it holds at least four characters. For example, "4821"
            // is sent, while "48" falls back to the password field's text. Both modes send the
            // value under the "password" key.
            if (otpEditTxt != null && otpEditTxt.getText().length() > 3) {
                emailOrMobile = otpEditTxt.getText().toString();
            }
            map.put("password", emailOrMobile);
            if (!Utility.isOffline(getActivity())) {
                MainController.getMainController().processAction(106, uiHandler, map);
            } else {
                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
            }
        } else {
            // Reached with both fields empty; nothing is sent.
            if (passOrOtpText != null && mailOrMobile != null && !mailOrMobile.isEmpty()) {
                if (mailOrMobile.equals("email")) {
                    passOrOtpText.setError("Enter Password");
                } else if (mailOrMobile.equals("mobile")) {
                    otpEditTxt.setError("Enter OTP");
                }
            }
        }
        // The click event is logged whether or not a request was actually sent.
        if (getActivity()!=null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                    "Sign In Proceed Button Click" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
        }
    }

    /**
     * The host must implement FragmentInteractionListener; otherwise attachment fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        // Pairs with onPause, so codes from the local "smsReceive" broadcast are only handled
        // while the fragment is resumed.
        super.onResume();
        // Listen for SMS messages broadcast locally.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSmsReceiver, new IntentFilter("smsReceive"));

    }

    @Override
    public void onPause() {
        // Mirrors onResume: once paused, an arriving code is no longer filled in or submitted.
        super.onPause();
        // Unregister the local SMS receiver.
        if (mSmsReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSmsReceiver);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the activity rather than the fragment, so onStop must unregister it from
        // the same activity.
        getActivity().registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister SMS receiver from the activity.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onStop from failing in that case.
            if (smsReceiver != null)
                getActivity().unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in onCreateView on the main thread, so replies are handled on the UI thread. Message
     * ids other than 103, 106 and 107 are ignored.
     */
    public class UIHandler extends Handler {

        private UIHandler() {
        }

        @Override
        public void handleMessage(Message message) {

            super.handleMessage(message);
            Bundle bundleResponse = message.getData();
            switch (message.what) {
                case 103:
                    String json = bundleResponse.getString("data");
                    // The resend-code reply is only logged; the screen does not change.
                    Log.d("Response: ", json);

                    if (getActivity()!=null && getActivity() instanceof LoginActivity) {
                        // Inside UIHandler, this refers to the handler, so these events are tagged
                        // with UIHandler's simple name rather than the fragment's.
                        Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                                "Sign In Handler Post OTP Request" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    }
                    break;
                case 106: {
                    Object controllerData = bundleResponse.getSerializable("data");
                    LoginStatusData loginStatusData = null;
                    // Anything other than LoginStatusData, including a missing entry, is treated
                    // as an error reply.
                    if (controllerData instanceof LoginStatusData) {
                        loginStatusData = (LoginStatusData) bundleResponse.getSerializable("data");
                    }

                    if (loginStatusData == null) {
                        // The dialog shows the server's "message" when present, otherwise a
                        // generic server error. It only appears when the host is LoginActivity and
                        // its alert exists.
                        String error = bundleResponse.getString("message");
                        if (getActivity() instanceof LoginActivity) {
                            if (((LoginActivity) getActivity()).alert != null) {
                                if (error != null && !error.isEmpty()) {
                                    (((LoginActivity) getActivity()).alert).showAlertDialog(getActivity(), "Error", error, Boolean.FALSE);
                                } else {
                                    (((LoginActivity) getActivity()).alert).showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                                }
                            }
                        }
                        if (getActivity()!=null && getActivity() instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                                    "Sign In Handler Login Error" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
                        }
                        // Returning here skips the "Post Login Info" event logged at the end of
                        // this case.
                        return;
                    }

                    // On success, the progress dialog is shown, the user is identified to the
                    // tracker by client id, a timeout is armed, and then the client data load
                    // begins for the same client id.
                    if (loginStatusData.isStatus()) {
                        if (getActivity()!=null && getActivity() instanceof LoginActivity) {
                            (((LoginActivity) getActivity()).prgDialog).setMessage("Login successful!\nPlease wait while we prepare your home screen ...");
                            ((LoginActivity) getActivity()).tracker().identifyUser(getActivity().getApplicationContext(), loginStatusData.getClientId());
                            (((LoginActivity) getActivity()).prgDialog).show();
                            // Shows a server error if loading has not finished after the timeout
                            Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Runs once when the delayed message arrives: it dismisses the
                                    // progress dialog and shows the generic server error, but only
                                    // if the fragment is still hosted by LoginActivity.
                                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                        ((LoginActivity) getActivity()).dismissProgressDialog();
                                        if (((LoginActivity) getActivity()).alert != null) {
                                            (((LoginActivity) getActivity()).alert).showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                                        }
                                    }
                                }
                            };
                            // SERVER_TIMEOUT is 70 s. It is scheduled before the client data request
                            // starts, so the limit covers the whole load.
                            handler.sendMessageDelayed(new Message(), Utility.SERVER_TIMEOUT);
                            // Starts the client data load for the client id from the login reply;
                            // the two flags are passed as false and true.
                            Utility.getClientDataFromServer(getContext(), loginStatusData.getClientId(), false, true);
                        }
                    } else {
                        // A refused login shows the server's message, or a generic one, inline in
                        // msgTextView instead of in a dialog, leaving the entered text in place
                        // for another try.
                        String error = bundleResponse.getString("message");
                        if (error != null && !error.isEmpty()) {
                            msgTextView.setText(bundleResponse.getString("message"));
                        } else {
                            msgTextView.setText(getString(R.string.something_went_wrong_server_side));
                        }
                    }
                    // Logged for both accepted and refused logins, but not for the error path that
                    // returned earlier.
                    if (getActivity()!=null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                                "Sign In Handler Post Login Info" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    }
                    break;
                }
                case 107:
                    // The forgot-password reply is only logged, since the screen was already
                    // switched when the request was sent.
                    String jsonDTO = bundleResponse.getString("data");
                    Log.d("Response: ", jsonDTO);

                    if (getActivity()!=null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity)getActivity()).tracker(), this.getClass().getSimpleName(),
                                "Sign In Handler Forget Password" , session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the local "smsReceive" broadcast: it reads SmsRetriever extras, takes a
     * four-character code from the message and submits it with no user action.
     */
    public final SmsBroadcastReceiver mSmsReceiver
            = new SmsBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only SUCCESS is acted on; any other status code falls through the switch and is
            // ignored.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // After the fixed prefix is removed, the first four characters are taken as
                    // the code. For example, "<#> Greetings! 4821 is your code" becomes "4821 is
                    // your code" and then "4821". A remainder shorter than four characters makes
                    // substring throw StringIndexOutOfBoundsException.
                    String otp = message.replace("<#> Greetings! ", "");
                    otp = otp.substring(0, 4);
                    // Both fields get the code; with four characters in the OTP field, signInUser
                    // sends that field's value under "password".
                    otpEditTxt.setText(otp);
                    passOrOtpText.setText(otp);
                    signInUser();
                    break;
            }
        }
    };


}
