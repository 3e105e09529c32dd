/*
 * Shows the in-app store as a web page inside one WebView and signs the user in to it through the
 * app controller. The WebView and its root layout live in static HomeActivity fields, so each new
 * instance of this fragment reuses them. onCreateView picks the start address and hands it to
 * HomeActivity to load, and may show a daily email prompt. createJWTNewAndLogin and UIHandler then
 * run a login/sign-up exchange with MainController: action 174 sends a signed token, action 175
 * sends email and password. Each reply is routed back through UIHandler, which either loads the
 * page with stored cookies or falls back to the other action.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuyFoodFragment extends Fragment implements DialogDismissListner
{
    /**
     * Taken from getContext() in onCreateView; the web client, handler and token code all use this
     * copy rather than asking the fragment again.
     */
    public Context context;
    public SessionManager session;
    /**
     * Set true on each view creation and cleared by showEmailAlert, so the WelmeTixApi popup is
     * skipped on any visit where the email dialog was shown.
     */
    public boolean showNVPopup;
    /**
     * At most one sync task is kept here; SyncWizard sets it back to null when it finishes, so the
     * next sign-up reply can start a fresh one.
     */
    public SyncWizard wizard;
    public ProgressBar progressBar;
    public String dateStr;
    public String argData;
    public UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated only once per process and stored on HomeActivity, so the loaded
        // page and its history survive when this fragment is recreated.
        if (HomeActivity.shopTabView == null)
        {
            HomeActivity.shopTabView = inflater.inflate(R.layout.fragment_buy_food, container, false);
        }
        // The kept view may still hang in the store screen that this one replaces
        if (HomeActivity.shopTabView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) HomeActivity.shopTabView.getParent()).removeView(HomeActivity.shopTabView);
        }
        if (HomeActivity.webView == null)
        {
            HomeActivity.webView = HomeActivity.shopTabView.findViewById(R.id.main_web_view);
        }
        // The progress bar is looked up again on every creation because this instance's field
        // starts out null, even though the view itself is shared.
        progressBar = HomeActivity.shopTabView.findViewById(R.id.progress_bar);

        context = getContext();
        session = new SessionManager(context);
        showNVPopup = true;
        uiHandler = new UIHandler();

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the month part runs 0 to 11. The string is only
        // compared with itself from an earlier day, so that offset does no harm.
        dateStr = calendar.get(Calendar.DATE) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

        //Event tracker
        if (Utility.isForFreeUser())
            Utility.postEventTracker("trial_store_screen", "OPEN", context);
        else
            Utility.postEventTracker("paid_store_screen", "OPEN", context);
        Utility.postBranchIoEvents(context, "shopify", "open_date", String.valueOf(new Date().getTime()));

        String storeUrl;
        //get clicked url deep link
        Bundle bundle = getArguments();
        // An address passed in the arguments takes priority over the saved "storeUrl". It is
        // removed once read, so a later re-creation with the same Bundle falls back to the saved
        // address instead of reopening the link.
        if (bundle != null) {
            if (bundle.containsKey("url")) {
                storeUrl = bundle.getString("url");
                bundle.remove("url");
            } else {
                storeUrl = AppPreference.getString("storeUrl", context);
            }
            if (bundle.containsKey("data")){
                argData = bundle.getString("data");
                bundle.remove("data");
            }
        } else {
            storeUrl = AppPreference.getString("storeUrl", context);
        }

        // When offline, the WebView is hidden and the offline text is shown instead; nothing is
        // loaded, but the client and key listener below are still attached.
        TextView networkMessageTextView = HomeActivity.shopTabView.findViewById(R.id.offline_text_view);
        boolean isOffline = Utility.isOffline(context);
        if (!isOffline) {
            HomeActivity.webView.setVisibility(View.VISIBLE);
            networkMessageTextView.setVisibility(View.GONE);
            // Loading is left to HomeActivity, so the page loads only when the host is that
            // activity.
            if (getActivity() instanceof HomeActivity) {
                progressBar.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).loadShopTabView(HomeActivity.webView, storeUrl);
            }
        } else if (context != null) {
            HomeActivity.webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            networkMessageTextView.setVisibility(View.VISIBLE);
            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }

        // The client is set after loading has been requested; this works because the page is still
        // loading when the client is attached.
        setWebViewClient(HomeActivity.webView);

        String email = session.getEmailId();
        // This must run after dateStr is set, and before the WelmeTixApi check, because it may
        // clear showNVPopup.
        showEmailAlert(email);

        // Back presses step through the WebView's own history first. Returning false on the first
        // page, or for any other key, leaves the press to the activity.
        HomeActivity.webView.setOnKeyListener((v, keyCode, event) -> {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return false;
        });

        //Notify visitor
        if (showNVPopup && !session.isGuestLoggedIn())
        {
            // Runs only for non-guest sessions and only when no email dialog was shown during this
            // creation.
            WelmeTixApi.getInstance(context).show(null,null,"BuyFoodFragment");
        }
        return HomeActivity.shopTabView;
    }

    /**
     * The day is stored before the dialog opens, so a second call on the same day (same dateStr)
     * does nothing even if the dialog was dismissed at once.
     */
    public final void showEmailAlert(String email) {
        //Show the alert at most once per day when no email is set
        if ((email == null || email.isEmpty()) && !dateStr.equals(AppPreference.getString("emailAlertDate", context))) {
            AppPreference.putString("emailAlertDate", dateStr, context);
            // getActivity() is used without a null check, so this needs the fragment to be
            // attached, as it is during onCreateView.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DialogFragment emailAlertFragment = new EmailAlertFragment(BuyFoodFragment.this);
            emailAlertFragment.setCancelable(true);
            emailAlertFragment.show(transaction, "email_alert");
            showNVPopup = false;
        }
    }

    /**
     * Installs the client that hides the progress bar once content is visible and that sends some
     * links outside the WebView; returning true from shouldOverrideUrlLoading stops the WebView
     * from loading that address itself.
     */
    public final void setWebViewClient(WebView webView) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible (WebView view, String url) {
                // onPageCommitVisible fires when the new page's content is first drawn, which can
                // be earlier than onPageFinished.
                super.onPageCommitVisible(view, url);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each matched branch below returns true. Any other address, and any exception,
                // falls through to false, and the WebView then loads it normally.
                try {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (url != null && !url.isEmpty()) {
                        // Chat links open in an external app only when the package named below is
                        // installed; otherwise a toast is shown. The link is consumed in both
                        // cases.
                        if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me")) {
                            PackageInfo info = null;
                            try {
                                // getPackageInfo throws NameNotFoundException when the package is
                                // missing; that is caught here and leaves info null.
                                info = context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (info != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(intent);
                            } else {
                                Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (url.contains("tw_playstore")) {
                            // Any address containing the marker "tw_playstore" leaves the page and
                            // opens the store listing instead.
                            Utility.moveToPlayStore(getActivity());
                            return true;
                        }
                        //open pdfs through the Google Drive viewer
                        else if (url.endsWith(".pdf")) {
                            // The PDF address is encoded with Uri.encode so its own query
                            // characters stay inside the viewer's url parameter.
                            webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                            return true;
                        }
                        if (url.contains("clkn/")) {
                            url = url.substring(url.lastIndexOf("clkn/"));
                            url = url.replace("clkn/https/", "https://");
                            view.loadUrl(url);

                            return true;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The bar is hidden only when progress has reached 80 or more; below that it
                    // is left to the other callbacks.
                    if (progressBar != null && view.getProgress() >= 80)
                        progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a shop login request (action 174) with a token tied to the user's email. The token is
     * built at most once and then cached in preferences under "shopAuthKey". With no cached token
     * and no email, the method returns without sending anything.
     */
    public final void createJWTNewAndLogin(String url, Context context) {
        try {
            String shopAuthKey = AppPreference.getString("shopAuthKey", context);
            if (shopAuthKey == null || shopAuthKey.isEmpty()) {
                String email = session.getEmailId();
                if (email == null || email.isEmpty())
                    return;
                // The JWT signature algorithm we will be using to sign the token
                SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

                // The signing secret is fixed in the code and encoded as UTF-8 bytes for the HMAC
                // key.
                String jwtTokenKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER";

                byte[] jwtSecret = jwtTokenKey.getBytes(StandardCharsets.UTF_8);

                Map<String, String> map = new HashMap<>();
                // The email is the token's only claim; no expiry or issuer is set, so the cached
                // token stays the same across calls.
                map.put("email", email);

                // We will sign our JWT with our jwtSecret
                Key signingKey = Keys.hmacShaKeyFor(jwtSecret);

                shopAuthKey = Jwts.builder().setClaims(map).signWith(signingKey, signatureAlgorithm).compact();
                // Caching the token means later calls reuse it and never build a new one, even
                // after the server rejects it.
                AppPreference.putString("shopAuthKey", shopAuthKey, context);
            }
            if (shopAuthKey != null && !shopAuthKey.isEmpty()) {
                Map<String, String> signUpMap = new HashMap<>();
                signUpMap.put("shopAuthKey", shopAuthKey);
                signUpMap.put("url", url);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                // The reply comes back to uiHandler under case 174 with "data" and "url" in its
                // Bundle.
                MainController.getMainController().processAction(174, uiHandler, signUpMap);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogDismiss(boolean isDataChanged)
    {

    }

    /**
     * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that built it (the main thread, in onCreateView). That lets handleMessage change views
     * directly.
     */
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than 174 and 175 are ignored.
            switch (msg.what) {
                // Shop sign-up response
                case 175:
                    try {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        Bundle data = msg.getData();
                        if (data != null) {
                            String json = data.getString("data");
                            String url = data.getString("url");
                            if (json != null && !json.isEmpty()) {

                                // Any non-empty reply, success or failure, starts a wizard sync
                                // for signed-in users. This happens before the JSON is even
                                // parsed.
                                if (!session.isGuestLoggedIn()) {
                                    if (wizard == null)
                                        wizard = new SyncWizard();
                                    // A task that is still running is left alone. A finished task
                                    // has already set wizard to null in onPostExecute, so a new
                                    // one is built above, because an AsyncTask can run only once.
                                    if (wizard.getStatus() != AsyncTask.Status.RUNNING)
                                        wizard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                JSONObject jsonObject = new JSONObject(json);
                                // optBoolean returns false when "success" is absent, so a
                                // malformed reply takes the failure path.
                                if (jsonObject.optBoolean("success")) {
                                    String COOKIES_HEADER = "shopCookies";
                                    String cookie = AppPreference.getString(COOKIES_HEADER, context);
                                    if (getActivity() instanceof HomeActivity) {
                                        if (progressBar != null)
                                            progressBar.setVisibility(View.VISIBLE);
                                        ((HomeActivity) getActivity()).setCookiesAndLoadUrl(cookie, url, HomeActivity.webView);
                                    }
                                }
                                else {
                                    //create new jwt login
                                    JSONObject jsonData = jsonObject.optJSONObject("data");
                                    // Error code 38 retries with the token path; that adds at most
                                    // one extra round trip here, since a failed 174 reply only
                                    // loops back to 175 on error code 24.
                                    if (jsonData != null && jsonData.optInt("errorCode") == 38) {
                                        createJWTNewAndLogin(url, context);
                                    }
                                    else {
                                        // Any other failure just loads the address without shop
                                        // cookies and leaves a log line in Crashlytics.
                                        if (HomeActivity.webView != null) {
                                            HomeActivity.webView.loadUrl(url);
                                            FirebaseCrashlytics.getInstance().log("JWT Signup is not working");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Shop JWT login response
                case 174:
                    try {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        Bundle data = msg.getData();
                        if (data != null) {
                            String json = data.getString("data");
                            String url = data.getString("url");
                            if (json != null && !json.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.optBoolean("success")) {
                                    String COOKIES_HEADER = "shopCookies";
                                    String cookie = AppPreference.getString(COOKIES_HEADER, context);
                                    if (getActivity() instanceof HomeActivity)
                                        ((HomeActivity) getActivity()).setCookiesAndLoadUrl(cookie, url, HomeActivity.webView);
                                }
                                else {
                                    JSONObject jsonData = jsonObject.optJSONObject("data");
                                    // Error code 24 switches to sign-up (action 175). Its reply
                                    // comes back under case 175, which may in turn call
                                    // createJWTNewAndLogin again.
                                    if (jsonData != null && jsonData.optInt("errorCode") == 24) {
                                        //create jwt new
                                        HashMap<String, String> loginMap = new HashMap<>();
                                        loginMap.put("email", session.getEmailId());
                                        String clientId = session.getClientId();
                                        // A missing client id turns into an empty prefix, so the
                                        // password then starts with "@".
                                        if (clientId == null)
                                            clientId = "";
                                        // The password is the client id, "@", and a value from
                                        // Utility.getPassword(5).
                                        loginMap.put("password", clientId + "@" + Utility.getPassword(5));
                                        loginMap.put("url", url);
                                        if (progressBar != null)
                                            progressBar.setVisibility(View.VISIBLE);
                                        MainController.getMainController().processAction(175, uiHandler, loginMap);
                                    }
                                    else {
                                        if (HomeActivity.webView != null) {
                                            HomeActivity.webView.loadUrl(url);
                                            FirebaseCrashlytics.getInstance().log("JWT Login is not working");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Runs Utility.syncWizardAnswers off the main thread. Its only state is the enclosing wizard
     * field, which it clears when done.
     */
    public class SyncWizard extends AsyncTask<Void, Void, Void>
    {
        private SyncWizard() {}

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // getActivity() may be null if the fragment has been detached by the time this runs on
            // the pool thread; the call receives whatever it returns.
            Utility.syncWizardAnswers(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            wizard = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name each time the fragment becomes visible again, not only when it
        // is first created.
        Utility.setScreenName("BuyFoodFragment");
    }
}
