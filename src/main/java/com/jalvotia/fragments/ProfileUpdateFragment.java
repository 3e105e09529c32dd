/*
 * Lets a signed-in user edit their email, mobile number and password. The fields are pre-filled
 * from SessionManager, and the update button runs a chain of checks. It then either asks
 * MainController for an OTP (action 103) and hands the data to the OTP screen, or sends the update
 * directly (action 108). Replies arrive on UIHandler, whose message code matches the action code.
 * The host activity must implement FragmentInteractionListener, which onAttach checks and the OTP
 * branch uses to navigate.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class ProfileUpdateFragment extends Fragment implements View.OnClickListener {

    public EditText edtEmail, edtMobileNo, edtPassword;
    /**
     * Created in onCreateView and passed to every processAction call, so the controller's replies
     * arrive as messages on it.
     */
    public UIHandler uiHandler;
    public FragmentInteractionListener mListener;
    public SessionManager session;

    public Button btnUpdateProfile;
    public ProgressBar update_progress;

    public ProfileUpdateFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_update, container, false);

        uiHandler = new UIHandler();
        session = new SessionManager(getActivity());

        edtEmail = rootView.findViewById(R.id.edt_update_email);
        edtPassword = rootView.findViewById(R.id.edt_update_password);
        edtMobileNo = rootView.findViewById(R.id.edt_update_phone);
        edtMobileNo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s2) {
            }

            public void beforeTextChanged(CharSequence s2, int start, int count, int after) {
            }

            // Strips every leading zero as soon as one is typed, for example "0098" becomes "98",
            // and shows a centred warning toast. setText fires this listener again, but the new
            // text no longer starts with "0", so it does not loop.
            public void onTextChanged(CharSequence s2, int start, int before, int count) {
                if (s2.toString().startsWith("0")) {
                    edtMobileNo.setText(s2.toString().replaceFirst("^0+", ""));
                    Toast toast = Toast.makeText(getContext(), R.string.phone_no_should_not_start_with_zero, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
        });
        btnUpdateProfile = rootView.findViewById(R.id.btn_update_profile);
        update_progress = rootView.findViewById(R.id.update_progress);

        Utility.hideKeyboard(getActivity());
        btnUpdateProfile.setOnClickListener(this);

        if (session != null) {
            edtEmail.setText(session.getEmailId());
            // The password field always starts empty, so a non-empty password later means the user
            // typed one now and counts as a change.
            edtPassword.setText("");
            edtMobileNo.setText(session.getPhoneNumber());
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the interface fails as
            // soon as the fragment is attached.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing once the fragment has no activity, because every branch needs it for toasts
        // and for hiding the keyboard.
        if (getActivity() != null) {
            Utility.hideKeyboard(getActivity());

            int viewId = v.getId();
            if (viewId == R.id.btn_update_profile) {

                String email = edtEmail.getText().toString();
                String phone_no = edtMobileNo.getText().toString();
                String password = edtPassword.getText().toString();


                // Checks run in this order and stop at the first failure: network, email and phone
                // both present, something changed, email format, then mobile format. Each failure
                // shows its own toast.
                if (!Utility.isOffline(getActivity())) {
                    if (!email.equals("") && !phone_no.equals("")) {


                        // It counts as a change when the phone or email differs from the session
                        // ignoring case, or when any password was typed. These comparisons use the
                        // untrimmed text, so added spaces alone pass this check even though they
                        // are trimmed below.
                        if (!phone_no.equalsIgnoreCase(session.getPhoneNumber())
                                || !email.equalsIgnoreCase(session.getEmailId())
                                || !password.equals("")
                        ) {

                            if (!email.equals("") && !phone_no.equals("")) {

                                phone_no = phone_no.trim();
                                email = email.trim();

                                if (!Utility.isValidEmail(email)) {
                                    Toast.makeText(getActivity(), getString(R.string.please_enter_valid_email), Toast.LENGTH_SHORT).show();

                                } else if (!Utility.isValidMobile(phone_no)) {
                                    Toast.makeText(getActivity(), getString(R.string.please_enter_valid_10_digit_mobile_number), Toast.LENGTH_SHORT).show();

                                } else {
                                    update_progress.setVisibility(View.VISIBLE);

                                    // A new mobile number first needs an OTP: one is requested for
                                    // the number, and the user moves to SignUpOTPFragment with the
                                    // email, phone, password and a "from" marker. This branch does
                                    // not send the profile itself.
                                    if (!phone_no.equals(session.getPhoneNumber())) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("mobile", phone_no);

                                        if (update_progress != null) {
                                            update_progress.setVisibility(View.GONE);
                                        }

                                        // request an OTP for the new mobile number
                                        MainController.getMainController().processAction(103, uiHandler, params);

                                        if (mListener != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("email", email);
                                            bundle.putString("phone", phone_no);
                                            bundle.putString("password", password);
                                            bundle.putString("from", "Change settings");

                                            mListener.onFragmentInteraction("SignUpOTPFragment", bundle);
                                        }


                                    } else {

                                        // The number is unchanged, so the profile goes straight to
                                        // action 108 with an empty OTP and the session's stored
                                        // OTP is cleared. The button stays disabled until
                                        // UIHandler receives the reply, which blocks a second
                                        // submit.
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("email", email);
                                        params.put("phone", phone_no);
                                        params.put("password", password);
                                        params.put("otp", "");
                                        session.setOTP("");

                                        if (btnUpdateProfile != null) {
                                            btnUpdateProfile.setClickable(false);
                                            btnUpdateProfile.setEnabled(false);
                                        }

                                        // update the profile directly
                                        MainController.getMainController().processAction(108, uiHandler, params);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.nothing_to_update), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.email_and_phone_number_are_required), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * Bound to the main thread's Looper because it is created in onCreateView, so it may touch
     * views. Any reply, whatever its code, hides the progress bar and re-enables the button before
     * the code-specific handling runs.
     */
    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (update_progress != null) {
                update_progress.setVisibility(View.GONE);
            }

            if (btnUpdateProfile != null) {
                btnUpdateProfile.setClickable(true);
                btnUpdateProfile.setEnabled(true);
            }

            Bundle responseBundle = msg.getData();

            switch (msg.what) {
                // The reply to the OTP request is only logged; navigation already happened when
                // the request was sent.
                case 103:
                    Log.d("Response: ", "" + responseBundle.getString("data"));
                    break;
                case 108:
                    String message = responseBundle.getString("data");

                    // The server text for the update is shown as-is while the fragment is
                    // attached; an empty or missing message shows nothing.
                    if (message != null && !message.isEmpty()) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes this screen's name to Utility each time the fragment resumes.
        Utility.setScreenName("ProfileUpdateFragment");
    }
}
