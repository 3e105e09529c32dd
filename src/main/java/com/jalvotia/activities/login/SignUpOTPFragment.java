/*
 * Drives the OTP screen used both for finishing a mobile sign-up and for confirming a phone change
 * made from settings, chosen by the "from" argument. onCreateView wires the views, starts a
 * 30-second resend countdown, registers an SMS retriever receiver and prefills any OTP kept in the
 * session. Submissions and resends go to MainController.processAction with the inner UIHandler as
 * the callback, and replies come back through handleMessage keyed by the request id in msg.what.
 * The receiver registered at view creation is unregistered in onStop, and the activity must
 * implement FragmentInteractionListener or onAttach throws.
 */
package com.jalvotia.activities.login;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.LoginStatusData;
import com.jalvotia.receivers.OtpReceivedInterface;
import com.jalvotia.receivers.SmsBroadcastReceiver;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handle Sign Up OTP
 */

public class SignUpOTPFragment extends TrackedFragment implements OtpReceivedInterface {

    /**
     * Set in onAttach and cleared in onDetach, so a null value also tells delayed callbacks that
     * the fragment is no longer attached.
     */
    public FragmentInteractionListener mListener;
    public EditText signUpOTP;
    public LinearLayout googleOption;
    public SessionManager session;
    public Context context;
    /**
     * Filled from the "phone" argument on resend or submit in the settings flow, and written to
     * the session only after a successful profile-update reply.
     */
    public String phoneNoFromProfile;
    public SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Holds the "from" argument; the value "Change settings" switches submit, resend and header
     * visibility to the profile-update path, and any other value, including null, uses the sign-up
     * path.
     */
    public String flowFrom = null;
    /**
     * The fragment arguments, kept so that the settings flow can read "phone", "email" and
     * "password" later from click handlers.
     */
    public Bundle bundle = null;
    /**
     * Created in onCreateView and passed to every processAction call, so it must exist before any
     * submit or resend runs.
     */
    public UIHandler uiHandler;

    public SignUpOTPFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read before anything else because flowFrom decides how the buttons below
        // behave.
        bundle = getArguments();
        if (bundle != null) {
            flowFrom = bundle.getString("from");
        }
        context = getContext();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_otp, container, false);
        signUpOTP = view.findViewById(R.id.sign_up_otp);
        TextView signUpTextView = view.findViewById(R.id.sign_up_text_view);
        TextView resendOtp = view.findViewById(R.id.resend_otp);
        RelativeLayout progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        ProgressBar mProgress = view.findViewById(R.id.circularProgressbar);
        TextView tv = view.findViewById(R.id.tv);
        // Counts down 30 seconds in 1-second ticks; with 12500 ms left the progress and label show
        // 12, since the division drops the fraction.
        CountDownTimer mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int i = (int) (millisUntilFinished / 1000);
                mProgress.setProgress(i);
                tv.setText(String.valueOf(i));
            }

            @Override
            public void onFinish() {
                // When the countdown ends the timer is hidden and the resend link appears, so a
                // resend is only offered once per 30-second window.
                progressBarLayout.setVisibility(View.GONE);
                resendOtp.setVisibility(View.VISIBLE);
            }
        };
        mCountDownTimer.start();

        googleOption = view.findViewById(R.id.google_option);
        ImageButton imageButton = view.findViewById(R.id.imageButton);
        Utility.postEventTracker("otp_sign_up_page", "CLICK", getContext());
        // Registers the SMS receiver before the field is focused, so an OTP that arrives quickly
        // can fill the field through onOtpReceived.
        startSmsListener();
        session = new SessionManager(getActivity());
        // Records which OTP screen is showing in the session.
        session.setOTPScreen("SignUpOTPFragment");
        signUpOTP.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Prefills an OTP stored in the session; signUpOtp and updateProfile clear it to an empty
        // string after sending it, so it is not reused.
        if (!session.getOTP().isEmpty()) {
            signUpOTP.setText(session.getOTP());
        }
        uiHandler = new UIHandler();
        // After 20 seconds the alternative option is revealed, but only while mListener is
        // non-null, meaning the fragment is still attached.
        new Handler().postDelayed(() -> {
            if (mListener != null) {
                googleOption.setVisibility(View.VISIBLE);
            }
        }, 20000);

        // A touch on the option records an event and goes back; returning false leaves the touch
        // unconsumed, so the view still gets it.
        googleOption.setOnTouchListener((v, event) -> {
            Utility.postEventTracker("otp_google_login", "CLICK", getContext());
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return false;
        });

        // Resending hides the keyboard, shows the timer again, restarts the same countdown and
        // sends request 103 with the number to verify.
        resendOtp.setOnClickListener(v -> {
            Utility.hideKeyboard(getActivity());
            progressBarLayout.setVisibility(View.VISIBLE);
            resendOtp.setVisibility(View.GONE);
            mCountDownTimer.start();
            // In the settings flow the number comes from the "phone" argument, and the early
            // return keeps the session number from also being sent.
            if (bundle != null && flowFrom != null && flowFrom.equals("Change settings")) {
                phoneNoFromProfile = bundle.getString("phone");
                Map<String, String> reqMap = new HashMap<>();
                reqMap.put("mobile", phoneNoFromProfile);
                MainController.getMainController().processAction(103, uiHandler, reqMap);
                return;
            }
            // In the sign-up flow the number is the one stored in the session.
            String phone = session.getPhoneNumber();
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("mobile", phone);
            MainController.getMainController().processAction(103, uiHandler, reqMap);

        });

        // The send button and the keyboard's editor action both submit through the same flow
        // choice.
        imageButton.setOnClickListener(v -> {
            if (flowFrom != null && flowFrom.equals("Change settings")) {
                updateProfile();
            } else {
                signUpOtp();
            }
        });
        signUpOTP.setOnEditorActionListener((v, actionId, event) -> {
            if (flowFrom != null && flowFrom.equals("Change settings")) {
                updateProfile();
            } else {
                signUpOtp();
            }
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after the submit.
            return false;
        });

        // The sign-up heading is hidden in the settings flow.
        if (flowFrom != null && flowFrom.equals("Change settings")) {
            signUpTextView.setVisibility(View.GONE);
        } else {
            signUpTextView.setVisibility(View.VISIBLE);
        }
        // The tracker depends on the host: LoginActivity supplies its own, HomeActivity uses
        // Utility.tracker(), and any other host records nothing.
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Oncreate", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Oncreate", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        }
        return view;
    }

    /**
     * Sends the typed OTP as request 104 with the session's email and phone, a password made from
     * the OTP (OTP 4821 gives "Temp@4821") and the saved "isCallMe" preference. An empty field
     * shows an error instead, and the tracking at the end runs either way.
     */
    public final void signUpOtp() {
        Utility.hideKeyboard(getActivity());
        if (signUpOTP != null && signUpOTP.getText() != null && !signUpOTP.getText().toString().isEmpty()) {
            String otp = signUpOTP.getText().toString();
            Map<String, Object> reqMap = new HashMap<>();
            reqMap.put("email", session.getEmailId());
            reqMap.put("phone", session.getPhoneNumber());
            reqMap.put("otp", otp);
            reqMap.put("password", "Temp@" + otp);
            // Clears the stored OTP once it has been used for a request.
            session.setOTP("");
            reqMap.put("is_call_me", AppPreference.getBoolean("isCallMe", context));
            MainController.getMainController().processAction(104, uiHandler, reqMap);
        } else {
            signUpOTP.setError("Enter OTP");
        }
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Proceed Button Click", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Proceed Button Click", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        }
    }

    /**
     * Settings-flow counterpart of signUpOtp: sends request 108 with email, phone and password
     * taken from the fragment arguments plus the typed OTP. It sends nothing when the arguments
     * are null, and an empty field shows an error.
     */
    public final void updateProfile() {
        Utility.hideKeyboard(getActivity());
        if (signUpOTP != null && signUpOTP.getText() != null && !signUpOTP.getText().toString().isEmpty()) {
            if (bundle != null) {
                String otp = signUpOTP.getText().toString();
                Map<String, Object> reqMap = new HashMap<>();
                reqMap.put("email", bundle.getString("email"));
                // Keeps the phone in a field so the 108 reply handler can save it to the session
                // on success.
                phoneNoFromProfile = bundle.getString("phone");
                reqMap.put("phone", phoneNoFromProfile);
                reqMap.put("password", bundle.getString("password"));
                reqMap.put("otp", otp);
                session.setOTP("");
                MainController.getMainController().processAction(108, uiHandler, reqMap);
            }
        } else {
            signUpOTP.setError("Enter OTP");
        }
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Update Profile", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Update Profile", session.getEmailId() + " " + session.getPhoneNumber(), 1);
        }
    }

    @Override
    public void onOtpTimeout() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Setup the communication with activity.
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

    @Override
    public void onOtpReceived(String otp) {
        signUpOTP.setText(otp);
        signUpOTP.setSelection(signUpOTP.getText().length());
        signUpOtp();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in startSmsListener; an exception from unregistering is
        // caught and printed.
        try {
            if (smsBroadcastReceiver != null) {
                getActivity().unregisterReceiver(smsBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to set sign up event to firebase
     */
    public final void setFirebaseSignUpEvent() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("phone", session.getPhoneNumber());
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This Method is used to start sms listener
     */
    public final void startSmsListener() {
        try {
            smsBroadcastReceiver = new SmsBroadcastReceiver();
            smsBroadcastReceiver.setOnOtpListeners(SignUpOTPFragment.this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            getActivity().registerReceiver(smsBroadcastReceiver, intentFilter);
            SmsRetrieverClient client = SmsRetriever.getClient(context);
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(v -> Log.d("started sms", "sucess"));
            task.addOnFailureListener(e -> Log.e("started sms", "failure"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives replies from MainController on the thread this handler was created on; msg.what is
     * the request id and the data bundle's "data" entry holds either a LoginStatusData or a
     * message string.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle responseBundle = msg.getData();
            int reqId = msg.what;
            switch (reqId) {
                case 104: {
                    // The guest flag is cleared before the reply is checked, so it is cleared on
                    // failed replies too.
                    session.setIsGuestLoggedIn(false);
                    LoginStatusData loginStatusData = null;
                    // A non-LoginStatusData payload is read as a string: a non-empty one is shown
                    // as the error, and an empty or missing one gets the generic server error.
                    if (responseBundle.getSerializable("data") instanceof LoginStatusData) {
                        loginStatusData = (LoginStatusData) responseBundle.getSerializable("data");
                    }
                    if (loginStatusData == null) {
                        // Assume error message is coming from API.
                        String errMsg = responseBundle.getString("data");
                        if (errMsg != null && errMsg.isEmpty() == false) {
                            if (getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Error", errMsg, false);
                            } else if (getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).alert.showAlertDialog(getActivity(), "Error", errMsg, false);
                            }
                        } else {
                            if (getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), false);
                            } else if (getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).alert.showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), false);
                            }
                        }
                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Error", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Error", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                        }
                        return;
                    }
                    // On success the user is aliased to the returned client id, client data is
                    // fetched, and if still attached the Firebase event fires and the host moves
                    // to "SignUpTimeFragment". A false status shows nothing, and only the tracking
                    // below runs.
                    if (loginStatusData.isStatus()) {
                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Success", session.getEmailId() + " " + session.getPhoneNumber(), 1);

                            ((LoginActivity) getActivity()).tracker().aliasUser(getActivity().getApplicationContext(), loginStatusData.getClientId());
                        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Success", session.getEmailId() + " " + session.getPhoneNumber(), 1);

                            Utility.tracker().aliasUser(getActivity().getApplicationContext(), loginStatusData.getClientId());
                        }
                        // Request for client data
                        Utility.getClientDataFromServer(context, loginStatusData.getClientId(), false, true);
                        if (null != mListener) {
                            setFirebaseSignUpEvent();
                            mListener.onFragmentInteraction("SignUpTimeFragment", null);
                        }
                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // Under LoginActivity a sign_up event is also posted with today's
                                // date as yyyy-MM-dd and mode "Mobile"; errors go to Crashlytics
                                // and do not stop the handler.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                                jsonObject.put("time", sdf.format(new Date()));
                                jsonObject.put("sign_up_mode", "Mobile");
                                Utility.postNotifyVisitorEvents(context, "sign_up", jsonObject, "10", "1");
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    }
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                        Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    }
                    break;
                }
                case 103: {
                    // Handle response for OTP request
                    Log.d("Response: ", responseBundle.getString("data"));
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Handler Post Otp Request", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                        Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Handler Post Otp Request", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                    }
                    break;
                }

                case 108: {
                    // Only a non-empty reply string is treated as an answer; a missing bundle,
                    // missing string or empty string shows the generic "Some problem occurred"
                    // toast.
                    if (responseBundle != null && responseBundle.getString("data") != null && !responseBundle.getString("data").isEmpty()) {
                        try {
                            String response = responseBundle.getString("data");
                            // Handle response for POST API
                            if (response != null) {
                                // Whatever the server returns is shown to the user as a toast
                                // before the success check below.
                                Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                    Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Handler Profile Update Message : " + response, session.getEmailId() + " " + session.getPhoneNumber(), 1);
                                } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                                    Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Handler Profile Update Message : " + response, session.getEmailId() + " " + session.getPhoneNumber(), 1);
                                }
                            }
                            // Success is detected by a case-insensitive "success" substring
                            // that is not part of "unsuccess". Only then is the new phone saved
                            // and this screen popped.
                            if (response.toLowerCase().contains("success") && !response.toLowerCase().contains("unsuccess")) {
                                session.setPhoneNumber(phoneNoFromProfile);
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Some problem occurred", Toast.LENGTH_SHORT).show();
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                Utility.eventTracker(((LoginActivity) getActivity()).tracker(), getClass().getSimpleName(), "Sign Up Handler Profile Update Error", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                            } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                                Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Handler Profile Update Error", session.getEmailId() + " " + session.getPhoneNumber(), 1);
                            }
                        }
                    }
                    break;
                }

            }
        }
    }
}
