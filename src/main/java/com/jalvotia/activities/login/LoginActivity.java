/*
 * Runs the sign-up and sign-in entry screen and sends every route to the app's next screen. It
 * covers a typed mobile number, the Google sign-in account picker, a Truecaller profile share and
 * a guest login. Each route sends a numbered action to MainController with a request map. Replies
 * are handled by the inner UIHandler in the case that matches that number. Later steps run as
 * fragments in R.id.container, which replaces the main layout. setEnabled greys out the login
 * buttons and shows the progress bar between a request and its reply, so the order is send,
 * disable, handle reply, re-enable.
 */
package com.jalvotia.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.truecaller.android.sdk.ITrueCallback;
import com.truecaller.android.sdk.TrueError;
import com.truecaller.android.sdk.TrueProfile;
import com.truecaller.android.sdk.TruecallerSDK;
import com.truecaller.android.sdk.TruecallerSdkScope;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.InternalMasterFragment;
import com.jalvotia.activities.TWApp;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.LoginStatusData;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Also acts as the FragmentInteractionListener for its child fragments. They call
 * onFragmentInteraction with their own tag string to move the flow forward.
 */
public class LoginActivity extends FragmentActivity implements FragmentInteractionListener {
    /**
     * Request code for the phone-number hint picker. It only has to differ from the other request
     * codes checked in onActivityResult.
     */
    private static final int HINT_REQUEST = 99;
    /**
     * Request code for the Google sign-in intent. onActivityResult uses it to route the result to
     * getGoogleAccount.
     */
    private static final int RC_SIGN_IN = 1015;
    public final AlertDialogManager alert = new AlertDialogManager();
    /**
     * Set to "Google" or "Truecaller" just before the matching sign-up request is sent. It is
     * reported as sign_up_mode when a sign-up reply succeeds, and stays null for the typed-number
     * route.
     */
    public String signUpMode;
    public Context context;
    public ProgressDialog prgDialog;
    public EditText signUpMobileNo;
    /**
     * Trimmed number saved by callSignUp. The existence-check reply reuses it to ask for the OTP,
     * so it must be set before action 105 is sent.
     */
    public String mobilenoStr;
    public SessionManager session;
    /**
     * Handler that receives MainController replies for this screen. It is built in onCreate, so
     * the no-argument Handler binds it to the main thread's Looper and its cases may touch views.
     */
    public UIHandler uiHandler;
    public View container;
    /**
     * One-shot flag: the hint picker opens only on the first tap of the number field during this
     * activity's life.
     */
    public boolean showRequestHint = true;
    public Typeface latoBoldTypeface;
    public Typeface latoRegularTypeface;
    public LinearLayout trueCallerButton;
    public ProgressBar updateProgress;
    public Activity activity;
    public Typeface latoSemiboldTypeface;
    public Button closeButton;
    public TextView guestLoginTextView;
    public GoogleSignInClient mGoogleSignInClient;
    public LinearLayout googleLoginButton;
    public LinearLayout mainLayout;
    public LinearLayout proceedLayout;
    public ImageView proceedImageView;
    public ImageView truecallerImageView;
    public TextView truecallerSignText;
    public ImageView googleImageView;
    public TextView googleSignText;

    /**
     * Returns the tracker shared through the Application object. The cast requires the app's
     * Application class to be TWApp, or it throws ClassCastException.
     */
    public CustomTracker tracker() {
        TWApp application = (TWApp) getApplication();
        return application.tracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and activity must be set before initiateTruSDK and the handlers below, which
        // read them rather than this.
        context = this;
        activity = this;

        latoBoldTypeface = ResourcesCompat.getFont(this, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        // When this screen is opened from a guest session, the close button is shown instead of
        // the guest-login link. See the visibility switch further down.
        boolean isFromGuestLogin = getIntent().getBooleanExtra("isFromGuestLogin", false);

        WelmeTixApi.getInstance(this).show(null, null, null);

        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // AndroidRuntimeException. That is why the window setup sits above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CalligraphyConfig.initDefault("fonts/Lato-Light.ttf", R.attr.fontPath);
        // Called before the layout exists. It only needs context and the sdkCallback field, which
        // is already initialised when the object is constructed, before onCreate runs.
        initiateTruSDK();
        setContentView(R.layout.login);

        mainLayout = findViewById(R.id.main_layout);

        TextView madeInIndiaTextView = findViewById(R.id.made_in_india_text_view);
        madeInIndiaTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        TextView madeInIndiaNewTextView = findViewById(R.id.made_in_india_new_text_view);
        madeInIndiaNewTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        TextView accountSetUpTextView = findViewById(R.id.account_set_up_text_view);
        accountSetUpTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        // Asks Google for an ID token aimed at the server client id, plus the email.
        // getGoogleAccount later forwards both in the sign-up request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        session = new SessionManager(context);

        // The cleanup and device-id calls are grouped so that any exception from them is only
        // printed and the screen setup below still runs.
        try {
            Utility.sendDeviceIdToBackend(getApplicationContext(), false);
            Utility.deleteSmallCertificate(context);
            Utility.deleteUserPics(context);
            Utility.deletePdfBook(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utility.activateScreenCapture(getApplicationContext());

        // The install referrer is read only while no referrer_code is stored. Once
        // capturePlayReferrerSource stores one, later launches skip the lookup.
        String referrerSourceCode = AppPreference.getString("referrer_code", getApplicationContext());
        if(referrerSourceCode == null) {
            capturePlayReferrerSource();
        }

        uiHandler = new UIHandler();

        Utility.setFirebaseProperties(this, "INSTALLED", AppPreference.getString("USER_STATUS", getApplicationContext()), "INSTALLED_CLIENT", "LOGIN");
        tracker().setScreenName("Login");
        tracker().send(new HitBuilders.ScreenViewBuilder().build());

        container = findViewById(R.id.container);

        // Spinner dialog that cannot be cancelled by the user. onDestroy dismisses it if it is
        // still showing.
        prgDialog = new ProgressDialog(this);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog.setProgress(0);
        prgDialog.setMax(100);
        prgDialog.setCancelable(false);
        signUpMobileNo = findViewById(R.id.sign_up_mobile);
        signUpMobileNo.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        updateProgress = findViewById(R.id.update_progress);
        session.setIsFromBackPressed(false);
        uiHandler = new UIHandler();

        guestLoginTextView = findViewById(R.id.guest_login_text_view);
        guestLoginTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        closeButton = findViewById(R.id.close_button);
        if(isFromGuestLogin) {
            closeButton.setVisibility(View.VISIBLE);
            guestLoginTextView.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.GONE);
            guestLoginTextView.setVisibility(View.VISIBLE);
        }

        trueCallerButton = findViewById(R.id.login_truecaller_button);
        truecallerImageView = findViewById(R.id.truecaller_image_view);
        truecallerSignText = findViewById(R.id.truecaller_sign_txt);
        truecallerSignText.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        googleSignText = findViewById(R.id.google_sign_txt);
        googleSignText.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        proceedLayout = findViewById(R.id.proceed_layout);
        proceedImageView = findViewById(R.id.proceed_image_view);

        // The bold style is built on top of the Truecaller label's current typeface. The Google
        // label, guest link and already-member text then copy that same bold face.
        truecallerSignText.setTypeface(truecallerSignText.getTypeface(), Typeface.BOLD);
        TextView alreadyMemberTextView = findViewById(R.id.already_member_text_view);
        alreadyMemberTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        googleSignText.setTypeface(truecallerSignText.getTypeface(), Typeface.BOLD);
        guestLoginTextView.setTypeface(truecallerSignText.getTypeface(), Typeface.BOLD);
        googleLoginButton = findViewById(R.id.login_google_button);
        googleImageView = findViewById(R.id.google_image_view);

        alreadyMemberTextView.setTypeface(truecallerSignText.getTypeface(), Typeface.BOLD);
        // Tapping the already-member text replaces the main layout with the sign-in fragment
        // directly, without clearing the back stack.
        alreadyMemberTextView.setOnClickListener(v -> {
            startNewFragment(new SignInMailOrMobileFragment(), "SignInMailOrMobileFragment");
        });

        closeButton.setOnClickListener(v -> finish());

        // These calls only attach click listeners. No network work starts until a button is
        // tapped.
        guestLogin();

        proceedLogin();
        googleLogin();
        trueCallerLogin();

        // Requests the tips questions at startup. The reply is handled in case 115, which stores
        // only TIPS entries.
        MainController.getMainController().processAction(115, uiHandler, null);

        signUpMobileNo.requestFocus();
        if(!session.getIsFromBackPressed()) {
            session.setIsFromBackPressed(false);
            // Prefills the number field from the session when an earlier attempt saved one. This
            // happens before the text watcher is attached, so the prefill never triggers a sign-up
            // by itself.
            if(session.getPhoneNumber() != null && !session.getPhoneNumber().isEmpty()) {
                signUpMobileNo.setText(session.getPhoneNumber());
            }
        }

        // The first tap on the field opens the phone-number hint picker. Its result comes back in
        // onActivityResult under HINT_REQUEST.
        signUpMobileNo.setOnClickListener(v -> {
            if(showRequestHint) {
                Utility.postEventTracker("sign_up_number_click", "CLICK", context);
                requestHint();
                showRequestHint = false;
            }
        });

        // The keyboard's action key submits only when at least 10 characters are typed. Returning
        // false lets the default editor action still run.
        signUpMobileNo.setOnEditorActionListener((v, actionId, event) -> {
            if(signUpMobileNo != null && signUpMobileNo.getText() != null && !signUpMobileNo.getText().toString().isEmpty()
                    && signUpMobileNo.getText().toString().length() > 9) {
                callSignUp();
            }
            return false;
        });

        signUpMobileNo.addTextChangedListener(new TextWatcher() {
            // Stays false until the first afterTextChanged. onTextChanged for the very first edit
            // runs before that, so even a first paste of 10 or more digits does not auto-submit;
            // later edits do.
            public boolean isTextChanged = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-submits once the text reaches 10 or more characters. For example, typing
                // the 10th digit of a number calls callSignUp immediately.
                if(s.length() > 9 && isTextChanged) {
                    callSignUp();
                }

                // setText below fires this watcher again with the stripped text. That text no
                // longer starts with 0, so the recursion stops after one step. For example,
                // "00987" becomes "987" and "000" becomes empty.
                String numberString = s.toString();
                if(numberString.startsWith("0")) {
                    // Strip only the leading zeros, keep zeros inside the number
                    signUpMobileNo.setText(numberString.replaceFirst("^0+", ""));
                    Toast toast2 = Toast.makeText(context, R.string.phone_no_should_not_start_with_zero,
                            Toast.LENGTH_SHORT);
                    toast2.setGravity(Gravity.CENTER, 0, 0);
                    toast2.show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                isTextChanged = true;

            }
        });

        // Reports "2" when the canShowGoogleLogin preference is true and "1" otherwise.
        Utility.postEventTracker("screen_shown",
                AppPreference.getBoolean("canShowGoogleLogin", context) ? "2" : "1", context);
    }

    /**
     * Connects to the Play install-referrer service once and stores the referrer string. Any
     * failure to build or connect is recorded in Crashlytics and otherwise ignored.
     */
    public final void capturePlayReferrerSource() {
        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only the OK response is handled. Every other response code falls through,
                    // and nothing is stored.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                if(response != null) {
                                    String referrerURL = response.getInstallReferrer();
                                    // The same referrer string is saved under both referrer_code
                                    // and redirectAction. An empty or null value stores nothing,
                                    // so the lookup is tried again on the next launch.
                                    if(referrerURL != null && !referrerURL.isEmpty()) {
                                        AppPreference.putString("referrer_code",
                                                referrerURL, LoginActivity.this.context);
                                        Log.i("referral_url", referrerURL);
                                        AppPreference.putString("redirectAction", referrerURL, LoginActivity.this.context);
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Ends the client when the service disconnects. Nothing retries the
                    // connection.
                    referrerClient.endConnection();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Flushes pending tracker events before the screen goes away.
        tracker().flush(getApplicationContext());
        // Dismissing a still-showing dialog here avoids a leaked-window error when the activity is
        // destroyed.
        dismissProgressDialog();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the default font set in onCreate applies to
        // inflated views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the buttons every time the screen returns. This also restores them after a
        // Google sign-in that failed without calling loginFailed, because onActivityResult runs
        // before onResume.
        setEnabled(true);
        if (trueCallerButton != null) {
            // The Truecaller button is shown only when the SDK reports it can be used on this
            // device. isUsable is checked on each resume, not once.
            if (TruecallerSDK.getInstance().isUsable()) {
                trueCallerButton.setVisibility(View.VISIBLE);
            } else {
                trueCallerButton.setVisibility(View.GONE);
            }
        }
    }

    public void dismissProgressDialog() {
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
    }

    @Override
    public void onFragmentInteraction(String sender, Object viewObject) {
        // Routes child-fragment requests by the sender string. An unknown sender matches no case
        // and is ignored.
        switch (sender) {
            case "SignUpOTPFragment":
                startNewFragment(new SignUpOTPFragment(), "SignUpOTPFragment");
                break;
            case "SignUpTimeFragment":
                startWizardActivity();
                break;
            case "SignInForgetPassword":
                startNewFragment(new SignInForgetPassword(), "SignInForgetPassword");
                break;
            case "SignInMailOrMobileFragment":
                startSignInMailOrMobileFragment(viewObject);
                break;
            case "SignInPasswordOrOtpFragment":
                Fragment loginOtpFragment = new SignInPasswordOrOtpFragment();
                // The email or mobile is passed to the password/OTP fragment only when the sender
                // supplies a String. Otherwise the fragment is opened without arguments.
                if(viewObject instanceof String) {
                    Bundle args = new Bundle();
                    args.putString("email_or_mobile", (String) viewObject);
                    loginOtpFragment.setArguments(args);
                }

                startNewFragment(loginOtpFragment, "SignInPasswordOrOtpFragment");
                break;
            case "InternalMasterFragment":
                startNewFragment(new InternalMasterFragment(), "InternalMasterFragment");
                break;
        }
    }

    /**
     * Opens the sign-in fragment on an emptied back stack, so pressing back from it does not
     * return to earlier sign-up fragments.
     */
    public final void startSignInMailOrMobileFragment(Object viewObject) {
        Fragment signInFragment = new SignInMailOrMobileFragment();
        // A Boolean payload becomes the isFromSignUpMail argument. Any other payload, including
        // null, leaves the fragment without arguments.
        if(viewObject instanceof Boolean) {
            Bundle args = new Bundle();
            args.putBoolean("isFromSignUpMail", (Boolean) viewObject);
            signInFragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count does not change while the loop runs.
        // The loop therefore queues exactly one pop per existing entry; for example, 3 entries
        // queue 3 pops.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        startNewFragment(signInFragment, "SignInMailOrMobileFragment");
    }

    /**
     * Swaps the main layout for the fragment container. Every sign-up or sign-in step after the
     * first screen is shown this way.
     */
    public final void startNewFragment(Fragment newFragment, String newFragTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        container.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        // The first fragment is added without a back-stack entry. Each later one replaces it and
        // is pushed, so back steps to the previous fragment rather than closing the screen.
        if (fragmentManager.findFragmentById(R.id.container) != null) {
            ft.replace(R.id.container, newFragment, newFragTag);
            ft.addToBackStack(null);
        } else {
            ft.add(R.id.container, newFragment, newFragTag);
        }
        // commitAllowingStateLoss does not throw when called after onSaveInstanceState, for
        // example from a late network reply. The cost is that the transaction can be lost if the
        // state is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        try {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment fragMailOrMobileFragment = fm.findFragmentByTag("SignInMailOrMobileFragment");
            // Back from a visible sign-in fragment removes it and shows the main layout again. The
            // early return skips super.onBackPressed, so the activity stays open.
            if (fragMailOrMobileFragment != null && fragMailOrMobileFragment.isVisible()) {
                fm.beginTransaction().remove(fragMailOrMobileFragment)
                        .commit();
                container.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                return;
            }
            // When the OTP fragment is the root fragment (empty back stack), back restarts a fresh
            // login screen. super.onBackPressed still runs afterwards.
            final Fragment signUpOTPFragment = fm.findFragmentByTag("SignUpOTPFragment");
            if (fm.getBackStackEntryCount() == 0 && signUpOTPFragment != null
                    && signUpOTPFragment.isVisible()) {
                finish();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    public final void initiateTruSDK() {
        try {
            // Builds the Truecaller scope with sdkCallback as the result listener. Any init
            // exception is only printed, and onResume then decides the button's visibility through
            // isUsable.
            TruecallerSdkScope trueScope = new TruecallerSdkScope.Builder(context, sdkCallback)
                    .consentMode(4)
                    .consentTitleOption(4)
                    .footerType(2)
                    .build();
            TruecallerSDK.init(trueScope);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the typed number and starts the existence check. The reply in case 105 chooses
     * between the sign-in dialog and the OTP step.
     */
    public final void callSignUp() {
        Utility.hideKeyboard(this);
        if (Utility.isOffline(TWApp.appContext)) {
            alert.showAlertDialog(context, "Alert!", getString(R.string.no_internet_connection_is_available),
                    Boolean.FALSE);
        } else {
            // Stored in the field, not a local, because case 105 needs it to send the OTP request.
            mobilenoStr = signUpMobileNo.getText().toString().trim();

            if (!Utility.isValidMobile(mobilenoStr)) {
                alert.showAlertDialog(context, "Invalid!", "Mobile Number",
                        Boolean.FALSE);
                signUpMobileNo.requestFocus();
                return;
            }

            Map<String, Object> singupResMap = new HashMap<>();
            singupResMap.put("mobile", mobilenoStr);
            // The session number is saved before the request. The next onCreate can prefill it
            // even if the request fails.
            session.setPhoneNumber(mobilenoStr);
            // Disables the login buttons and shows progress until case 105 re-enables them.
            setEnabled(false);
            // Check whether the mobile number is already registered
            MainController.getMainController().processAction(105, uiHandler, singupResMap);
        }
    }

    /**
     * Inner class with a private constructor, so only this activity creates it. Each case matches
     * an action code that this activity sends to MainController.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle responseBundle = null;
            String responseString = "";
            // Pulls the reply's "data" string for the cases that read it. responseString stays
            // empty when the message has no data bundle.
            if (msg != null) {
                responseBundle = msg.getData();
                if (responseBundle != null) {
                    responseString = responseBundle.getString("data");
                    String message = responseBundle.getString("msg");
                    Log.d("Response: ", "" + responseString);
                }
            }
            switch (msg.what) {
                // Mobile number existence check
                case 105:
                    // The existence reply treats data equal to "success" as "number already
                    // registered" and offers sign-in. A non-empty msg with other data means a new
                    // number: the OTP is requested and the OTP fragment is opened.
                    setEnabled(true);
                    String signupResponseMsg = responseBundle.getString("data");
                    String responseMessage = responseBundle
                            .getString("msg");
                    Log.d("Response: ", "" + signupResponseMsg);
                    if ("success".equals(signupResponseMsg)) {
                        showAlertDialogForSignIn(context, false);
                    } else if (responseMessage != null && !responseMessage.isEmpty()) {
                        Map<String, Object> resMap = new HashMap<>();
                        if (mobilenoStr != null) {
                            resMap.put("mobile", mobilenoStr);
                            MainController.getMainController().processAction(103, uiHandler, resMap);
                        }
                        // The OTP fragment is opened even when mobilenoStr is null and no OTP
                        // request was sent.
                        startNewFragment(new SignUpOTPFragment(), "SignUpOTPFragment");
                    } else {
                        if(context != null)
                            alert.showAlertDialog(context, "Error",
                                    "Something went wrong from server side. Please try later.",
                                    Boolean.FALSE);
                    }

                    if(activity != null && activity instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) activity).tracker(), getClass().getSimpleName(), "Sign Up Handler Verify Exixtence",
                                session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    break;
                // Sign-up OTP request
                case 103:
                    Log.d("Response: ", "" + responseBundle.getString("data"));
                    if(activity != null && activity instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) activity).tracker(), getClass().getSimpleName(), "Sign Up Handler Post Otp Request",
                                session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    break;
                // Google / Truecaller sign-up
                case 104:
                    // Shared by the Google and Truecaller routes. loginFailed(false) silently
                    // signs out and revokes the Google client on every reply, so no Google session
                    // is kept on the device after this point.
                    session.setIsGuestLoggedIn(false);
                    setEnabled(true);
                    loginFailed(false);
                    // A LoginStatusData payload means the sign-up call returned a status object.
                    // Any other payload is read as the fallback fields below.
                    LoginStatusData loginStatusData = null;
                    if(responseBundle.getSerializable("data") instanceof LoginStatusData) {
                        loginStatusData = (LoginStatusData) responseBundle.getSerializable("data");
                    }

                    if(loginStatusData == null) {
                        responseString = responseBundle.getString("data");
                        // Fallback decision order: a number already present shows the sign-in
                        // dialog; exactly one matching email loads that client's data; more than
                        // one shows the duplicate-email dialog; otherwise an error alert is shown.
                        boolean isNumberPresent = responseBundle.getBoolean("is_number_present");
                        if(isNumberPresent) {
                            showAlertDialogForSignIn(context, false);
                            return;
                        }

                        // Bundle.getInt returns 0 when EMAIL_COUNT is absent, so a missing count
                        // falls through to the error alert.
                        int emailCount = responseBundle.getInt("EMAIL_COUNT");
                        if(emailCount == 1) {
                            String clientId = responseBundle.getString("CLIENT_ID");
                            Utility.getClientDataFromServer(context, clientId, false, true);
                            return;
                        }
                        if(emailCount > 1) {
                            showAlertDialogForSignIn(context, true);
                            return;
                        }

                        // Shows the server's own text when present, and the generic server-side
                        // message when empty. The alert is raised through whichever activity type
                        // the activity field holds.
                        if(responseString != null && !responseString.isEmpty()) {
                            if(activity instanceof LoginActivity) {
                                ((LoginActivity) activity).alert.showAlertDialog(activity, "Error",
                                        responseString, Boolean.FALSE);
                            }else if(activity instanceof HomeActivity) {
                                ((HomeActivity) activity).alert.showAlertDialog(activity, "Error",
                                        responseString, Boolean.FALSE);
                            }
                        } else {
                            if(activity instanceof LoginActivity) {
                                ((LoginActivity) activity).alert.showAlertDialog(activity, "Server Error",
                                        getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                            } else if(activity instanceof HomeActivity) {
                                ((HomeActivity) activity).alert.showAlertDialog(activity, "Server Error",
                                        getString(R.string.something_went_wrong_server_side), Boolean.FALSE);
                            }
                        }
                        if(activity != null && activity instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity) activity).tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Error",
                                    session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                        } else if(activity != null && activity instanceof HomeActivity) {
                            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Error",
                                    session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                        }
                        return;
                    }
                    // Only a true status continues the sign-up: the user is aliased in the
                    // tracker, client data is loaded, and the wizard starts. A false status only
                    // records the tracking event below.
                    if(loginStatusData.isStatus()) {
                        if(activity != null && activity instanceof LoginActivity) {
                            Utility.eventTracker(((LoginActivity) activity).tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Success",
                                    session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                            ((LoginActivity) activity).tracker().aliasUser(activity.getApplicationContext(), loginStatusData.getClientId());
                        } else if(activity != null && activity instanceof HomeActivity) {
                            Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Get Client Data Success",
                                    session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                            Utility.tracker().aliasUser(activity.getApplicationContext(), loginStatusData.getClientId());
                        }
                        Utility.getClientDataFromServer(context, loginStatusData.getClientId(), false, true);
                        // startWizardActivity finishes this activity. The event below is still
                        // posted because finish does not stop the running handler.
                        startWizardActivity();
                        try {
                            // Sends the sign-up event with today's date in yyyy-MM-dd form and the
                            // signUpMode chosen by the route. A JSON failure is recorded but does
                            // not undo the sign-up.
                            JSONObject signUpObject = new JSONObject();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                            String date = sdf.format(new Date());
                            signUpObject.put("time", date);
                            signUpObject.put("sign_up_mode", signUpMode);

                            Utility.postNotifyVisitorEvents(context, "sign_up", signUpObject,
                                    "10", "1");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    if(activity != null && activity instanceof LoginActivity) {
                        Utility.eventTracker(((LoginActivity) activity).tracker(), getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info",
                                session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }else if(activity != null && activity instanceof HomeActivity) {
                        Utility.eventTracker(Utility.tracker(), getClass().getSimpleName(), "Sign Up Handler Post Sign Up Info",
                                session.getEmailId() + " " + session.getPhoneNumber(), 1L);
                    }
                    break;
                // Guest login
                case 156:
                    // The guest reply hides the spinner that the guest link showed.
                    updateProgress.setVisibility(View.GONE);
                    try {
                        if(responseBundle != null) {
                            String loginIdJSON = responseBundle.getString("data");
                            // optString yields an empty string when guestLoginId is missing, and
                            // that empty value is still stored in the session.
                            if(loginIdJSON != null && !loginIdJSON.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(loginIdJSON);
                                String guestLoginId = jsonObject.optString("guestLoginId");
                                session.setGuestLoginId(guestLoginId);
                            }
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // The guest session is marked and HomeActivity is opened whether or not the
                    // login id was parsed. A bad reply therefore still enters as a guest.
                    new SessionManager(context).setIsGuestLoggedIn(true);
                    AppPreference.putBoolean("isGuestSignup", true, LoginActivity.this.context);
                    Intent homeIntent = new Intent(LoginActivity.this.context, HomeActivity.class);
                    // NEW_TASK with CLEAR_TASK starts Home as the only activity in a fresh task,
                    // so back cannot return to this login screen.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LoginActivity.this.context.startActivity(homeIntent);
                    LoginActivity.this.finish();
                    break;
                // Tips questions from the server
                case 115:
                    // An empty reply stores nothing. Each TIPS entry is saved as a Question, and
                    // other question types are skipped.
                    if (responseString != null && !responseString.isEmpty()) {
                        try {
                            JSONArray jsonArray = new JSONArray(responseString);
                            for(int i = 0; i < jsonArray.length();i++) {
                                // The cast throws ClassCastException for an element that is not an
                                // object. The catch below then ends the loop, and later entries
                                // are not saved.
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                if(jsonObject != null) {
                                    String questionType = jsonObject.optString("questionType");
                                    // Missing numeric fields become 0 through optInt and optLong,
                                    // and missing strings become empty.
                                    if(questionType.equalsIgnoreCase("TIPS")) {
                                        new Question(jsonObject.optString("verbiage"), jsonObject.optString("content"),
                                                jsonObject.optString("criteria"), questionType, jsonObject.optString("frequency"),
                                                jsonObject.optString("status"),
                                                jsonObject.optInt("id"), jsonObject.optLong("display_from"),
                                                jsonObject.optLong("display_till"), jsonObject.optInt("qorder")).save();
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
     * Offers sign-in to an existing member. The title reflects whether the duplicate is an email
     * (true) or a mobile number (false).
     */
    public final void showAlertDialogForSignIn(Context context, boolean isFromMailVerification) {
        try {
            // Only Yes acts: it opens the sign-in fragment on a cleared back stack. No just closes
            // the dialog and leaves the sign-up screen as it is.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        session.setIsFromBackPressed(false);
                        startSignInMailOrMobileFragment(false);
                        break;
                }
            };

            // The dialog cannot be cancelled by tapping outside or pressing back, so the user must
            // answer Yes or No.
            if(context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(isFromMailVerification) {
                    builder.setTitle("Duplicate email found!");
                } else {
                    builder.setTitle("Mobile number already exists!");
                }

                builder.setMessage("It seems you are already a member. Do you want to sign in ?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the user as new and non-guest, then leaves for the setup wizard. finish removes this
     * screen from the back stack.
     */
    public final void startWizardActivity() {
        session.setIsGuestLoggedIn(false);
        AppPreference.putBoolean("ISNEWUSER", true, this);
        startActivity(new Intent(getApplicationContext(), WizardActivity.class));
        finish();
    }

    /**
     * Turns a Google sign-in result into a sign-up request. It needs a non-null account with a
     * non-empty email, and any other case shows the Google failure toasts through
     * loginFailed(true).
     */
    public final void getGoogleAccount(GoogleSignInAccount account) {
        try {
            if (account != null) {

                String email = account.getEmail();
                if(email != null && !email.isEmpty()) {
                    signUpMode = "Google";
                    Map<String, Object> singupResMap = new HashMap<>();
                    // The session keeps a lower-case email, while the request carries the email
                    // exactly as Google returned it.
                    session.setEmailId(email.toLowerCase());
                    singupResMap.put("email", email);

                    singupResMap.put("photo_url", account.getPhotoUrl());
                    singupResMap.put("server_auth_code", account.getServerAuthCode());
                    singupResMap.put("is_expired", account.isExpired());
                    singupResMap.put("display_name", account.getDisplayName());
                    singupResMap.put("given_name", account.getGivenName());
                    singupResMap.put("family_name", account.getFamilyName());
                    singupResMap.put("id", account.getId());
                    singupResMap.put("id_token", account.getIdToken());
                    singupResMap.put("requested_scopes", account.getRequestedScopes());
                    singupResMap.put("granted_scopes", account.getGrantedScopes());
                    singupResMap.put("password", "Temp@" + email);
                    singupResMap.put("source", "google");
                    singupResMap.put("first_name", account.getDisplayName());

                    // The request goes out with action 104, so the reply is handled in the shared
                    // Google and Truecaller case.
                    MainController.getMainController().processAction(104, uiHandler, singupResMap);
                } else {
                    loginFailed(true);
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
     * Re-enables the buttons and clears the Google client's account through both signOut and
     * revokeAccess. When needToShow is true, up to three toasts appear: one now and one as each
     * task completes.
     */
    public final void loginFailed(boolean needToShow) {
        setEnabled(true);
        if(needToShow) {
            Toast.makeText(context, context.getString(R.string.we_are_facing_issue_with_google), Toast.LENGTH_LONG).show();
        }
        // Both tasks run at once without waiting for each other. Each listener runs on completion
        // whether the task succeeded or failed.
        mGoogleSignInClient.signOut().addOnCompleteListener(task -> {

            if(needToShow) {
                Toast.makeText(context, context.getString(R.string.something_went_wrong_google), Toast.LENGTH_LONG).show();
            }
        });

        mGoogleSignInClient.revokeAccess().addOnCompleteListener(task -> {
            if(needToShow) {
                Toast.makeText(context, context.getString(R.string.something_went_wrong_google), Toast.LENGTH_LONG).show();
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // A hint result is used only when the picker returned RESULT_OK with a credential. A
            // cancelled picker leaves the field untouched.
            if (requestCode == HINT_REQUEST) {
                if (resultCode == RESULT_OK) {
                    Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
                    if (signUpMobileNo != null && credential != null) {
                        // formatNumber groups the number for the device's country code. The split
                        // below keeps every token after the first, so "+44 7700 900123" becomes
                        // "7700900123".
                        String phoneNumber =  PhoneNumberUtils.formatNumber(credential.getId(), Utility.getCountryCode(context));
                        if (phoneNumber != null && !phoneNumber.isEmpty()) {
                            String[] phoneNumberSplit = phoneNumber.split(" ");
                            StringBuilder numberBuilder = new StringBuilder();
                            // A formatted number with no spaces has only one token, so the loop
                            // appends nothing and the field is cleared.
                            for (int i = 1; i < phoneNumberSplit.length; i++) {
                                numberBuilder.append(phoneNumberSplit[i]);
                            }
                            signUpMobileNo.setText(numberBuilder.toString());
                            signUpMobileNo.setSelection(signUpMobileNo.getText().length());

                            // A picked number of 10 or more characters submits at once, just as
                            // typing one would.
                            if(signUpMobileNo != null && signUpMobileNo.getText().length() > 9) {
                                callSignUp();
                            }
                        }
                    }
                }
            }

            // Truecaller profile share result
            if (requestCode == 100) {
                // Forwards the result to the SDK, which reports the outcome through sdkCallback.
                TruecallerSDK.getInstance().onActivityResultObtained(this, requestCode, resultCode, intent);

            }
            if (requestCode == RC_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                // getResult throws ApiException when sign-in was cancelled or failed. The catch
                // below records it, and onResume later re-enables the buttons.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                getGoogleAccount(account);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * true means idle: the progress bar is hidden and every login control accepts taps. false
     * means a request is in flight.
     */
    public void setEnabled(boolean prgmStarUpdatesMode) {
        if (updateProgress != null) {
            if (prgmStarUpdatesMode) {
                updateProgress.setVisibility(View.GONE);
            } else {
                updateProgress.setVisibility(View.VISIBLE);
            }
        }

        // The Truecaller, Google and proceed controls are each disabled as a whole group, so no
        // tap on an icon or label can start a second request.
        trueCallerButton.setEnabled(prgmStarUpdatesMode);
        trueCallerButton.setClickable(prgmStarUpdatesMode);
        truecallerImageView.setEnabled(prgmStarUpdatesMode);
        truecallerImageView.setClickable(prgmStarUpdatesMode);
        truecallerSignText.setEnabled(prgmStarUpdatesMode);
        truecallerSignText.setClickable(prgmStarUpdatesMode);

        googleLoginButton.setEnabled(prgmStarUpdatesMode);
        googleLoginButton.setClickable(prgmStarUpdatesMode);
        googleImageView.setEnabled(prgmStarUpdatesMode);
        googleImageView.setClickable(prgmStarUpdatesMode);
        googleSignText.setEnabled(prgmStarUpdatesMode);
        googleSignText.setClickable(prgmStarUpdatesMode);
        proceedLayout.setClickable(prgmStarUpdatesMode);
        proceedLayout.setEnabled(prgmStarUpdatesMode);
        proceedImageView.setClickable(prgmStarUpdatesMode);
        proceedImageView.setEnabled(prgmStarUpdatesMode);
    }

    /**
     * Opens the phone-number hint picker. Its result is read in onActivityResult under
     * HINT_REQUEST. It returns quietly if the context or the Google client is not set up yet.
     */
    public final void requestHint() {
        try {
            if(context == null) {
                return;
            }
            if(mGoogleSignInClient == null) {
                return;
            }

            HintRequest hintRequest = new HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build();
            // getHintPickerIntent returns a PendingIntent, so it is started through its
            // IntentSender rather than with startActivityForResult.
            PendingIntent intent = Credentials.getClient(this).getHintPickerIntent(hintRequest);
            startIntentSenderForResult(intent.getIntentSender(),
                    HINT_REQUEST, null, 0, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The proceed layout and its image share one handler, so tapping either one submits the same
     * way.
     */
    public final void proceedLogin() {
        proceedLayout.setOnClickListener(v -> {
            proceedClick();
        });

        proceedImageView.setOnClickListener(v -> {
            proceedClick();
        });
    }

    /**
     * The event records whatever text is in the field, even when callSignUp rejects the number.
     */
    public final void proceedClick() {
        callSignUp();
        Utility.postEventTracker("sign_up_number_entered", signUpMobileNo.getText().toString(), context);
    }

    public final void googleLogin() {
        googleLoginButton.setOnClickListener(v -> {
            googleClick();
        });

        googleImageView.setOnClickListener(v -> {
            googleClick();
        });

        googleSignText.setOnClickListener(v -> {
            googleClick();
        });
    }

    /**
     * Network state is checked before the Google picker is launched. The buttons stay disabled
     * until the result returns and onResume re-enables them.
     */
    public final void googleClick() {
        if (Utility.isOffline(context)) {
            Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
        } else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
            setEnabled(false);
        }
    }

    /**
     * The button, icon and label all start the same Truecaller flow.
     */
    public final void trueCallerLogin() {
        trueCallerButton.setOnClickListener(v -> {
            truecallerClick();
        });

        truecallerImageView.setOnClickListener(v -> {
            truecallerClick();
        });

        truecallerSignText.setOnClickListener(v -> {
            truecallerClick();
        });
    }

    public final void truecallerClick() {
        if (Utility.isOffline(context)) {
            Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
        } else {
            // Starts the profile-share flow. The outcome returns through onActivityResult to the
            // SDK, then to sdkCallback, which re-enables the buttons.
            TruecallerSDK.getInstance().getUserProfile(this);
            setEnabled(false);
        }
    }

    /**
     * Guest login shows the spinner, requests a guest id with action 156, and logs a skip_login
     * event with the click time in epoch milliseconds.
     */
    public final void guestLogin() {
        guestLoginTextView.setOnClickListener(v -> {
            if(Utility.isOffline(context)){
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            } else {
                updateProgress.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(156, uiHandler, null);
                Utility.postBranchIoEvents(context, "skip_login", "click_date", String.valueOf(new Date().getTime()));

            }
        });
    }

    /**
     * Interaction without a payload is ignored on this screen.
     */
    @Override
    public void onFragmentInteraction(String sender) {

    }

    /**
     * Receives Truecaller results. A shared profile is turned into the same sign-up request as the
     * Google route, marked with source truecaller.
     */
    public final ITrueCallback sdkCallback = new ITrueCallback() {

        @Override
        public void onSuccessProfileShared(final TrueProfile trueProfile) {

            Log.d("LoginActivity: ", "Verified Successfully : " + trueProfile.firstName);

            // Re-enables the buttons and fetches the tips questions again before handling the
            // profile.
            setEnabled(true);
            signUpMode = "Truecaller";
            MainController.getMainController().processAction(115, uiHandler, null);
            // A profile without a phone number sends no sign-up request, and the screen stays open
            // with the buttons enabled.
            if (trueProfile.phoneNumber != null && !trueProfile.phoneNumber.isEmpty()) {
                AppPreference.putString("first_name", trueProfile.firstName, context);
                AppPreference.putString("location", trueProfile.city, context);
                Map<String, Object> singupResMap = new HashMap<>();
                // The email is added only when the profile has one. Otherwise the request
                // identifies the user by phone alone.
                if (trueProfile.email != null && !trueProfile.email.isEmpty()) {
                    session.setEmailId(trueProfile.email.toLowerCase());
                    singupResMap.put("email", trueProfile.email);
                }
                String phoneNumberString = PhoneNumberUtils.formatNumber(trueProfile.phoneNumber, trueProfile.countryCode);
                Log.d("Phone : ", phoneNumberString);
                // The first space-separated token becomes countryCode and the rest are joined as
                // the phone. For example, "+44 7700 900123" gives "+44" and "7700900123".
                String[] phoneNumberSplit = phoneNumberString.split(" ");
                StringBuilder numberBuilder = new StringBuilder();
                for (int i = 1; i < phoneNumberSplit.length; i++) {
                    numberBuilder.append(phoneNumberSplit[i]);
                }
                singupResMap.put("countryCode", phoneNumberSplit[0]);
                singupResMap.put("phone", numberBuilder.toString());
                session.setPhoneNumber(numberBuilder.toString());
                // Clears any stored OTP, since this route verifies the number through the profile
                // share instead.
                session.setOTP("");
                singupResMap.put("password", "Temp@" + UUID.randomUUID().toString());
                singupResMap.put("source", "truecaller");

                singupResMap.put("first_name", trueProfile.firstName);
                singupResMap.put("last_name", trueProfile.lastName);
                // A gender of "N" is left out of both the request and the stored preferences.
                if(!trueProfile.gender.equalsIgnoreCase("N")) {
                    singupResMap.put("gender", trueProfile.gender);
                    AppPreference.putString("gender", trueProfile.gender, LoginActivity.this.context);
                }
                singupResMap.put("street", trueProfile.street);
                singupResMap.put("city", trueProfile.city);
                singupResMap.put("zip_code", trueProfile.zipcode);
                singupResMap.put("avatar_url", trueProfile.avatarUrl);
                singupResMap.put("company_name", trueProfile.companyName);

                // Sent with the same action code as the Google route, so the reply is handled in
                // case 104.
                MainController.getMainController().processAction(104, uiHandler, singupResMap);

            }
        }

        // A failed or declined share only re-enables the buttons and logs the error type. No
        // message is shown to the user.
        @Override
        public void onFailureProfileShared(final TrueError trueError) {
            setEnabled(true);
            Log.d("LoginActivity: ", "onFailureProfileShared: " + trueError.getErrorType());
        }

        @Override
        public void onVerificationRequired(final TrueError trueError) {
        }
    };
}
