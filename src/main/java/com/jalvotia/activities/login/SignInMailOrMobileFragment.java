/*
 * Runs the sign-in screen, where the user enters an email address or a 10-digit mobile number, or
 * picks Google sign-in. Each request goes to MainController.processAction with an integer action
 * code and the fragment's UIHandler. Replies arrive in UIHandler.handleMessage under matching
 * codes, which hides the spinner, shows error text or dialogs, and asks the host activity through
 * FragmentInteractionListener to switch fragments. The map field keeps the last lookup built by
 * signInUser so the reply can tell whether an email or a mobile number was checked, and
 * SessionManager keeps the entered values between screens. The Google path runs signInWithGoogle,
 * then onActivityResult, then getGoogleAccount, and loginFailed resets the Google client when that
 * path ends.
 */
package com.jalvotia.activities.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.LoginStatusData;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInMailOrMobileFragment extends TrackedFragment {
    /**
     * Rebuilt by each signInUser call with exactly one of the keys "email" or "mobile". Case 105
     * of the handler reads it to pick its branch, and while it is still null that case only
     * records the tracking event.
     */
    public Map<String, Object> map;
    public TextView singInErrorMsg;
    public EditText mailOrMobileText;
    public ProgressBar signInprogress;
    public Typeface latoRegularTypeface;
    /**
     * Shows the no-internet alert in signInUser and the register or sign-in dialogs from the
     * handler.
     */
    public final AlertDialogManager alert = new AlertDialogManager();
    /**
     * Every request from this fragment passes this handler, so all replies land in its
     * handleMessage.
     */
    public UIHandler uiHandler;
    public SessionManager session;
    /**
     * Set to this in onCreateView so the timeout handler in waitforprogress can check whether the
     * fragment is still visible before it shows a dialog.
     */
    public SignInMailOrMobileFragment signInMailOrMobileFragment;
    /**
     * Set in onAttach and cleared in onDetach, so each navigation call first checks it for null.
     */
    public FragmentInteractionListener mListener;
    public TextView signInEmail;
    public TextView signInMobile;
    public Context context;
    /**
     * Built in onCreateView. signInWithGoogle uses it to launch the account picker and loginFailed
     * uses it to sign out and revoke access.
     */
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Views are looked up before signInWithGoogle and before the argument handling, because both
     * read them. uiHandler is created before the first processAction call so the reply has
     * somewhere to go.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View signInMailOrMobileView = inflater.inflate(
                R.layout.fragment_sign_in_mail_or_mobile, container, false);

        context = getContext();
        latoRegularTypeface = ResourcesCompat.getFont(getContext(), R.font.lato_regular);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        TextView googleTextView = signInMailOrMobileView.findViewById(R.id.google_sign_txt);
        googleTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        mailOrMobileText = signInMailOrMobileView.findViewById(R.id.email_or_mobile_text);
        mailOrMobileText.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        // Strips leading zeros only in mobile mode. For example, pasting "0098" leaves "98" and
        // shows a toast once.
        mailOrMobileText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = s.toString();
                // signInEmail is visible only after the mobile-mode switch has run, so this check
                // limits the zero stripping to phone input.
                if (signInEmail.getVisibility() == View.VISIBLE) {
                    if (newValue != null && newValue.startsWith("0")) {
                        // Only the leading zeros are dropped. setText calls this watcher again,
                        // and that second pass does nothing because the new text cannot start
                        // with '0'.
                        mailOrMobileText.setText(newValue.replaceFirst("^0+", ""));
                        Toast toast = Toast.makeText(getContext(), R.string.phone_no_should_not_start_with_zero, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        singInErrorMsg = signInMailOrMobileView.findViewById(R.id.sign_in_error_msg);
        singInErrorMsg.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        ImageButton signInImg = signInMailOrMobileView.findViewById(R.id.imageButton);
        signInprogress = signInMailOrMobileView.findViewById(R.id.sign_in_progress);
        TextView signInTroubleTxtVw = signInMailOrMobileView.findViewById(R.id.sign_in_trouble);
        signInTroubleTxtVw.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        signInEmail = signInMailOrMobileView.findViewById(R.id.sign_in_email);
        signInEmail.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        signInMobile = signInMailOrMobileView.findViewById(R.id.sign_in_mobile);
        signInMobile.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        // The no-argument Handler constructor binds to the looper of the current thread, which is
        // the main thread here, so handleMessage may touch views.
        uiHandler = new UIHandler();

        // Fetches tips at start-up with no spinner. The reply is parsed in case 115, but the
        // handler still hides the spinner on arrival like any other reply.
        MainController.getMainController().processAction(115, uiHandler, null);

        session = new SessionManager(getActivity());
        signInMailOrMobileFragment = this;
        TextView signInRequestPassword = signInMailOrMobileView.findViewById(R.id.sign_in_request_password);
        // The request-password link stays hidden unless the fragment was opened with
        // isFromSignUpMail.
        signInRequestPassword.setVisibility(View.INVISIBLE);
        signInprogress.setVisibility(View.GONE);
        mailOrMobileText.requestFocus();

        signInWithGoogle(signInMailOrMobileView);

        // Arguments are acted on only when present and the session does not report a back press.
        // With isFromSignUpMail the stored email is prefilled and the request-password option is
        // shown. Otherwise a stored phone number is prefilled, the host jumps straight to
        // SignInPasswordOrOtpFragment, and request 103 is sent with that number.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (!session.getIsFromBackPressed()) {
                session.setIsFromBackPressed(false);
                if (bundle.getBoolean("isFromSignUpMail")) {
                    if (session.getEmailId() != null && !session.getEmailId().isEmpty()) {
                        mailOrMobileText.setText(session.getEmailId());
                    }
                    TextView signInMessageTxtVw = signInMailOrMobileView.findViewById(R.id.sign_in_message);
                    signInMessageTxtVw.setText("If you are a member and do not have password.");
                    signInRequestPassword.setVisibility(View.VISIBLE);
                    signInRequestPassword.setPaintFlags(signInRequestPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    signInprogress.setVisibility(View.GONE);

                    // Both the link and the message text start the same request, see
                    // requestPassword.
                    signInRequestPassword.setOnClickListener(view -> requestPassword());
                    signInMessageTxtVw.setOnClickListener(view -> requestPassword());
                } else {
                    if (session.getPhoneNumber() != null && !session.getPhoneNumber().isEmpty()) {
                        mailOrMobileText.setText(session.getPhoneNumber());
                        if (mListener != null) {
                            mListener.onFragmentInteraction("SignInPasswordOrOtpFragment", "mobile");
                        }
                        String mobile = session.getPhoneNumber();
                        Map<String, Object> map = new HashMap<>();
                        map.put("mobile", mobile);
                        // The spinner is shown before the request is sent, so the reply's
                        // handleMessage can hide it and the 30-second check then finds nothing to
                        // do.
                        waitforprogress();
                        MainController.getMainController().processAction(103, uiHandler, map);
                    }
                }
            }
        }

        // Any editor action, not only Done, triggers sign-in. Returning false leaves the action
        // unconsumed, so the default handling still runs.
        mailOrMobileText.setOnEditorActionListener((v, actionId, event) -> {
            signInUser();
            return false;
        });

        signInImg.setOnClickListener(view -> signInUser());
        // Switches the field to email mode: clears the text, sets an email keyboard and a
        // 100-character limit, and swaps which toggle is shown.
        signInEmail.setOnClickListener(view -> {
            mailOrMobileText.setText("");
            mailOrMobileText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mailOrMobileText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            mailOrMobileText.setHint("Enter your email address");
            signInEmail.setVisibility(View.GONE);
            signInMobile.setVisibility(View.VISIBLE);
        });

        // Switches to mobile mode: 10 characters at most, digits only, and signInEmail shown,
        // which also turns on the zero stripping in the text watcher.
        signInMobile.setOnClickListener(view -> {
            mailOrMobileText.setText("");
            mailOrMobileText.setInputType(InputType.TYPE_CLASS_PHONE);
            mailOrMobileText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            mailOrMobileText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            mailOrMobileText.setHint("Enter your 10 digit mobile #");
            signInMobile.setVisibility(View.GONE);
            signInEmail.setVisibility(View.VISIBLE);
        });

        signInTroubleTxtVw.setPaintFlags(signInTroubleTxtVw.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Opens an email to the support address. A non-empty field is appended to the subject
        // after a space, so typing 98765 gives the trouble subject followed by " 98765". The body
        // stays fixed.
        signInTroubleTxtVw.setOnClickListener(v -> {
            String emailSubject = getString(R.string.sign_in_trouble_with_email_or_mobile_no);
            String emailBody = getString(R.string.trouble_in_sign_in_body);
            if (mailOrMobileText != null && mailOrMobileText.getText() != null && !mailOrMobileText.getText().toString().isEmpty()) {
                emailSubject = emailSubject + " " + mailOrMobileText.getText().toString();
            }

            Utility.sendEmail(getContext(), Utility.SIGN_IN_TROUBLE_EMAIL_ID, emailSubject, emailBody);
        });

        // Tracking events are sent only when the host is LoginActivity. The label is the stored
        // email and phone joined by a space and may contain "null".
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In OnCreate", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
        }

        ImageView jalvotiaImage = signInMailOrMobileView.findViewById(R.id.jalvotia_logo_img);
        // A long press on the logo opens InternalMasterFragment. Returning true consumes the press
        // so no click follows.
        jalvotiaImage.setOnLongClickListener(view -> {
            if (mListener != null) {
                mListener.onFragmentInteraction("InternalMasterFragment", null);
            }
            return true;
        });

        return signInMailOrMobileView;
    }

    /**
     * Restores the mode from the current state. If the field already holds a valid mobile number
     * it keeps phone input. Otherwise, if the session holds a valid email, it switches to email
     * mode and refills the field with it. Any other content is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isValidMobile(mailOrMobileText.getText().toString())) {
            mailOrMobileText.setInputType(InputType.TYPE_CLASS_PHONE);
            signInMobile.setVisibility(View.GONE);
            signInEmail.setVisibility(View.VISIBLE);
        } else if (Utility.isValidEmail(session.getEmailId())) {
            mailOrMobileText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            mailOrMobileText.setHint("Enter your email address");
            mailOrMobileText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mailOrMobileText.setText(session.getEmailId());
            signInMobile.setVisibility(View.VISIBLE);
            signInEmail.setVisibility(View.GONE);
        } else {
            mailOrMobileText.setText("");
        }
    }

    /**
     * The private constructor means only this fragment creates it. Messages are handled on the
     * looper chosen when it was built.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply hides the spinner first, whatever its code, which also makes the pending
            // timeout in waitforprogress do nothing.
            signInprogress.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            // For case 104 the "data" entry may be a LoginStatusData instead of a String, so this
            // read can give null there.
            String data = bundle.getString("data");
            switch (msg.what) {
                // A reply to the number request clears the stored OTP in the session, then only
                // logs and tracks.
                case 103:
                    session.setOTP("");
                    Log.d("Response: ", data);
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In Handler Post OTP", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    break;
                // The branch follows the request kept in map, and email is checked before mobile.
                // On "success" the host moves to SignInPasswordOrOtpFragment, and for a mobile
                // number the number request is also sent. On failure with a "msg" text, that text
                // is shown along with a sign-up dialog. Without one, a generic server message is
                // shown.
                case 105:
                    Log.d("Response: ", data);
                    if (map != null) {
                        String email = (String) map.get("email");
                        String mobile = (String) map.get("mobile");
                        String msg2 = bundle.getString("msg");

                        if (email != null && !email.isEmpty()) {
                            if ("success".equals(data)) {
                                singInErrorMsg.setVisibility(View.INVISIBLE);
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("SignInPasswordOrOtpFragment", "email");
                                }
                            } else {
                                singInErrorMsg.setVisibility(View.VISIBLE);
                                if (msg2 != null && !msg2.isEmpty()) {
                                    // The keyboard is hidden before the dialog so the dialog is
                                    // not partly covered.
                                    Utility.hideKeyboard(getActivity());
                                    if (mListener != null) {
                                        alert.showAlertDialogForSignInMailOrMobile(getContext(), "Email/Mobile not found.", "Do you want to register as a new user?", mListener);
                                    }
                                    singInErrorMsg.setText(msg2);
                                } else {
                                    singInErrorMsg.setText("Something went wrong from server side. Please try later.");
                                }
                            }
                        } else if (mobile != null && !mobile.isEmpty()) {
                            if ("success".equals(data)) {
                                singInErrorMsg.setVisibility(View.INVISIBLE);
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("SignInPasswordOrOtpFragment", "mobile");
                                }
                                // Reads the number from the session, where signInUser stored it
                                // right after sending the lookup.
                                String mobile1 = session.getPhoneNumber();
                                Map<String, Object> map = new HashMap<>();
                                map.put("mobile", mobile1);
                                waitforprogress();
                                MainController.getMainController().processAction(103, uiHandler, map);

                            } else {
                                singInErrorMsg.setVisibility(View.VISIBLE);
                                if (msg2 != null && !msg2.isEmpty()) {

                                    // Any failure while hiding the keyboard is only printed, so
                                    // the dialog and message below still appear.
                                    try {
                                        if (getView() != null) {
                                            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (mListener != null) {
                                        alert.showAlertDialogForSignInMailOrMobile(getContext(), "It seems you are a new user", "Do you want to sign up?", mListener);
                                    }
                                    singInErrorMsg.setText(msg2);
                                } else {
                                    singInErrorMsg.setText("Something went wrong from server side. Please try later.");
                                }
                            }
                        }
                    }
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In Handler Verify Existence", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    break;
                // Reply to the Google sign-up request. loginFailed(false) runs first whatever the
                // outcome, which hides the spinner and quietly signs the Google client out and
                // revokes its access. The payload is read as LoginStatusData when it is one,
                // otherwise as a message string.
                case 104:
                    loginFailed(false);
                    LoginStatusData loginStatusData = null;
                    String msg1 = "";
                    if (bundle.getSerializable("data") instanceof LoginStatusData) {
                        loginStatusData = (LoginStatusData) bundle.getSerializable("data");
                    }
                    boolean isNumberPresent = bundle.getBoolean("is_number_present");

                    // With no LoginStatusData, the reply is one of these: an existing mobile
                    // number (already-member dialog), exactly one matching email (client data is
                    // fetched for CLIENT_ID), several matching emails (duplicate dialog), or an
                    // error message. The last three cases return early.
                    if (loginStatusData == null) {
                        msg1 = bundle.getString("data");

                        if (isNumberPresent) {
                            alert.showAlertDialogForSignUp(getContext(), "Mobile number already exists!", "It seems you are already a member. Do you want to sign in ?", Boolean.FALSE, mListener);
                        } else {
                            // getInt gives 0 when EMAIL_COUNT is absent, so a reply without it
                            // falls through to the error dialogs below.
                            int emails_cnt = bundle.getInt("EMAIL_COUNT");
                            if (emails_cnt == 1) {
                                Utility.getClientDataFromServer(context, bundle.getString("CLIENT_ID"), false, true);
                                return;
                            }
                            if (emails_cnt > 1) {
                                alert.showAlertDialogForSignUp(getContext(), "Duplicate email found!", "It seems you are already a member. Do you want to sign in ?", Boolean.FALSE, mListener);
                                return;
                            }

                            // The error dialog uses the host activity's own alert, so it shows
                            // only when the host is LoginActivity or HomeActivity.
                            if (msg1 != null && !msg1.isEmpty()) {
                                if (getActivity() instanceof LoginActivity) {
                                    ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Error", msg1, Boolean.FALSE);
                                } else if (getActivity() instanceof HomeActivity) {
                                    ((HomeActivity) getActivity()).alert.showAlertDialog(getActivity(), "Error", msg1, Boolean.FALSE);
                                }
                            } else {
                                if (getActivity() instanceof LoginActivity) {
                                    ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                                } else if (getActivity() instanceof HomeActivity) {

                                    ((HomeActivity) getActivity()).alert.showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                                }
                            }
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign Up Get Client Data Error", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                            } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                                Utility.eventTracker(Utility.tracker(), this.getClass().getSimpleName(), "Sign Up Get Client Data Error", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                            }
                            return;
                        }
                    } else {
                        // A true status tracks the sign-up, aliases the tracker user to the client
                        // id, fetches client data, and posts a sign_up event marked as Google.
                        // Only the LoginActivity host does the fetch and the event. The host then
                        // moves to SignUpTimeFragment. A false status only records the tracking
                        // event below, with no message and no navigation.
                        if (loginStatusData.isStatus()) {
                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign Up Get Client Data Success", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                                ((LoginActivity) getActivity()).tracker().aliasUser(getActivity().getApplicationContext(), loginStatusData.getClientId());
                            } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                                Utility.eventTracker(Utility.tracker(), this.getClass().getSimpleName(), "Sign Up Get Client Data Success", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                                Utility.tracker().aliasUser(getActivity().getApplicationContext(), loginStatusData.getClientId());
                            }

                            if (getActivity() != null && getActivity() instanceof LoginActivity) {
                                Utility.getClientDataFromServer(context, loginStatusData.getClientId(), false, true);

                                try {
                                    JSONObject eventCustomData = new JSONObject();
                                    // The date is formatted to day precision as year-month-day,
                                    // using the zone that Utility.getLocalTime returns.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                                    eventCustomData.put("time", sdf.format(new Date()));
                                    eventCustomData.put("sign_up_mode", "Google");
                                    Utility.postNotifyVisitorEvents(context, "sign_up", eventCustomData, "10", "1");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }

                            if (mListener != null) {
                                mListener.onFragmentInteraction("SignUpTimeFragment", null);
                            }
                        }

                        if (getActivity() != null && getActivity() instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                        } else if (getActivity() != null && getActivity() instanceof HomeActivity) {
                            Utility.eventTracker(Utility.tracker(), this.getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                        }
                    }
                    break;
                // After tracking, control falls into case 115, so this reply's data is also parsed
                // as a tips array.
                case 107:
                    Log.d("Response: ", data);
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In Handler Forget password", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    // falls through: the response is also parsed for tips

                case 115:
                    // Only elements whose questionType matches TIPS, ignoring case, become a
                    // Question and are saved. Fields missing from an element come back as "" or 0
                    // from the opt getters. If data is not a JSON array, or an element is not an
                    // object, the exception ends the loop, and tips saved before it stay saved.
                    if (data != null && !data.isEmpty()) {
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                                if (jsonObject != null) {
                                    String questionType = jsonObject.optString("questionType");
                                    if (questionType != null && questionType.equalsIgnoreCase("TIPS")) {
                                        Question questionObj = new Question(jsonObject.optString("verbiage"),
                                                jsonObject.optString("content"),
                                                jsonObject.optString("criteria"),
                                                questionType,
                                                jsonObject.optString("frequency"),
                                                jsonObject.optString("status"),
                                                jsonObject.optInt("id"),
                                                jsonObject.optLong("display_from"),
                                                jsonObject.optLong("display_till"),
                                                jsonObject.optInt("qorder"));
                                        questionObj.save();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Uses the email stored in the session, not the typed text. It sends request 107 and moves the
     * host to SignInForgetPassword straight away, without waiting for the reply.
     */
    public final void requestPassword() {
        String emailId = session.getEmailId();
        Map<String, Object> map = new HashMap<>();
        map.put("email", emailId);
        waitforprogress();
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In Request Password", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
        }

        MainController.getMainController().processAction(107, uiHandler, map);
        if (mListener != null) {
            mListener.onFragmentInteraction("SignInForgetPassword", null);
        }
    }

    /**
     * Hides the keyboard, then checks connectivity. Offline shows an alert, and an empty field
     * does nothing. Trimmed text that passes the email check goes first, then the mobile check.
     * Anything else marks the field "Not Valid". The session is updated after the request is sent,
     * and the email is stored lowercased while the request sends it as typed. The tracking event
     * fires in every case.
     */
    public final void signInUser() {
        Utility.hideKeyboard(getActivity());
        if (!Utility.isOffline(getContext())) {
            if (mailOrMobileText != null && mailOrMobileText.getText() != null && !mailOrMobileText.getText().toString().isEmpty()) {
                String emailOrMobileStr = mailOrMobileText.getText().toString().trim();
                MainController mainCont = MainController.getMainController();
                // A new map for each attempt means case 105 reads the most recent lookup.
                map = new HashMap<>();
                if (Utility.isValidEmail(emailOrMobileStr)) {
                    map.put("email", emailOrMobileStr);
                    waitforprogress();
                    mainCont.processAction(105, uiHandler,
                            map);
                    session.setEmailId(emailOrMobileStr.toLowerCase());
                } else if (Utility.isValidMobile(emailOrMobileStr)) {
                    map.put("mobile", emailOrMobileStr);
                    waitforprogress();
                    mainCont.processAction(105, uiHandler,
                            map);
                    session.setPhoneNumber(emailOrMobileStr);
                } else {
                    signInprogress.setVisibility(View.GONE);
                    mailOrMobileText.setError("Not Valid");
                }
            }
        } else
            alert.showAlertDialog(getContext(), "Alert!",
                    getString(R.string.no_internet_connection_is_available), Boolean.FALSE);

        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            Utility.eventTracker(((LoginActivity) getActivity()).tracker(), this.getClass().getSimpleName(), "Sign In Button Click", session.getEmailId() + " " + session.getPhoneNumber(), 1L);
        }
    }

    /**
     * The host activity must implement FragmentInteractionListener. Otherwise attaching fails with
     * a ClassCastException that names the context.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each call schedules its own timeout. The timeout acts only while the spinner is still
     * visible, and it shows the server-error dialog only if the host is LoginActivity and this
     * fragment is visible.
     */
    public final void waitforprogress() {
        signInprogress.setVisibility(View.VISIBLE);
        // Shows a server error if no response has hidden the progress bar within 30 seconds
        Handler handler = new Handler() {
            public void handleMessage(@NonNull Message msg) {
                if (signInprogress.getVisibility() == View.VISIBLE) {
                    signInprogress.setVisibility(View.GONE);
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        if (signInMailOrMobileFragment.isVisible()) {
                            if (((LoginActivity) getActivity()).alert != null) {
                                ((LoginActivity) getActivity()).alert.showAlertDialog(getActivity(), "Server Error", getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        };
        // A blank Message is enough because the handler reads only the spinner state, not the
        // message contents.
        handler.sendMessageDelayed(new Message(), 30000);
    }

    /**
     * The Google button and the "or" text are shown only when the canShowGoogleLogin preference is
     * true. Otherwise they keep their layout visibility. The click listener is attached either
     * way. Request code 1015 is matched in onActivityResult.
     */
    public final void signInWithGoogle(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.login_google_button);
        TextView textView = view.findViewById(R.id.or_text_view);

        if (AppPreference.getBoolean("canShowGoogleLogin", context)) {
            if (textView != null)
                textView.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
        }
        linearLayout.setOnClickListener(v -> {
            if (!Utility.isOffline(getContext())) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The spinner is shown after the picker launches. onActivityResult reaches
                // loginFailed or, through getGoogleAccount, a 104 reply, and either one hides it
                // again.
                startActivityForResult(signInIntent, 1015);
                waitforprogress();
            } else {
                Toast.makeText(
                        context,
                        context.getString(R.string.no_network), Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Hides the spinner and resets the Google client by signing out and revoking access, so a
     * later attempt starts fresh. With shouldShowError true up to three toasts appear: one at once
     * and one as each task completes, whatever its outcome.
     */
    public final void loginFailed(boolean shouldShowError) {
        // Google Sign In failed, update UI appropriately
        signInprogress.setVisibility(View.GONE);
        if (shouldShowError) {
            Toast.makeText(
                    context,
                    context.getString(R.string.we_are_facing_issue_with_google), Toast.LENGTH_LONG
            ).show();
        }
        mGoogleSignInClient.signOut().addOnCompleteListener(
                task -> {
                    if (shouldShowError) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.something_went_wrong_google), Toast.LENGTH_LONG
                        ).show();
                    }
                });

        mGoogleSignInClient.revokeAccess().addOnCompleteListener(
                task -> {
                    if (shouldShowError) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.something_went_wrong_google), Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * A null account or an empty email ends in loginFailed(true). Otherwise the lowercased email
     * goes to the session, and the profile, tokens, scopes and a generated password are sent as
     * request 104, whose reply is handled in case 104. Any exception while building this is
     * recorded and also ends in loginFailed(true).
     */
    public final void getGoogleAccount(GoogleSignInAccount account) {
        try {
            if (account != null) {
                String email = account.getEmail();
                if (email == null || email.isEmpty()) {
                    loginFailed(true);
                } else {
                    Map<String, Object> googleInfo = new HashMap<>();
                    session.setEmailId(email.toLowerCase());
                    googleInfo.put("email", email);
                    googleInfo.put("photo_url", account.getPhotoUrl());
                    googleInfo.put("server_auth_code", account.getServerAuthCode());
                    googleInfo.put("is_expired", account.isExpired());
                    googleInfo.put("display_name", account.getDisplayName());
                    googleInfo.put("given_name", account.getGivenName());
                    googleInfo.put("family_name", account.getFamilyName());
                    googleInfo.put("id", account.getId());
                    googleInfo.put("id_token", account.getIdToken());
                    googleInfo.put("requested_scopes", account.getRequestedScopes());
                    googleInfo.put("granted_scopes", account.getGrantedScopes());
                    // The password is "Temp@" followed by 32 random characters, 37 characters in
                    // all.
                    googleInfo.put("password", "Temp@" + randomPasswordSuffix());
                    googleInfo.put("source", "google");
                    googleInfo.put("first_name", account.getDisplayName());
                    MainController.getMainController().processAction(104, uiHandler, googleInfo);
                }
            } else {
                loginFailed(true);
            }
        } catch (Exception e) {
            loginFailed(true);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * 24 random bytes encode to exactly 32 base64 characters, because 24 is a multiple of 3.
     * Padding never appears, URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps
     * it on one line.
     */
    private static String randomPasswordSuffix() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google picker's request code is handled. Results for other codes are passed
        // only to the superclass.
        if (requestCode == 1015) {
            try {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when sign-in did not succeed, including a
                // cancelled picker. The catch then resets the Google client without a toast and
                // records the exception.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                getGoogleAccount(account);
            } catch (Exception e) {
                e.printStackTrace();
                loginFailed(false);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
