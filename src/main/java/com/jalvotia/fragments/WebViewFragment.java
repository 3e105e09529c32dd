/*
 * Hosts a web page inside the home screen and turns the page's navigation into app behaviour.
 * onCreate reads the target URL and display options from the arguments, onCreateView wires the
 * hardware Back key and the back-press callback, and setWebView configures the WebView and
 * installs clients. Those clients check each URL and then open external apps, share text, set
 * preference flags or pop fragments. The field blockBack is shared by the back-press callback and
 * the page client: it starts as the launch URL and is replaced by each URL the client sees. A
 * file-chooser request from the page is held in uploadMessageAboveL until the image picker returns
 * in onActivityResult.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.DashBoardJalvotia;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.MyWebClient;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WebViewFragment extends Fragment{

    public ProgressDialog progressBar;
    public Context context;
    public String url;
    /**
     * Last URL seen by the page client, starting as url. The back-press callback checks it for the
     * "#block_back" marker.
     */
    public String blockBack;
    public String data;
    public boolean isTabLayoutVisible;
    public SessionManager session;
    /**
     * Set from "arg_notification". When true, a "goBack" page pops only this fragment instead of
     * resetting to the home screen.
     */
    public boolean isFromGoBack;

    /**
     * Only "landscapeRequired" (case ignored) has an effect: it lets the screen rotate while the
     * fragment is started and forces portrait on stop.
     */
    public String orientationInfo;
    /**
     * Pending file-chooser callback from the page. onActivityResult answers it and then clears it,
     * so a later chooser request can store a new one.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;


    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("webUrl")) {
                url = bundle.getString("webUrl");
            }
            if (bundle.containsKey("data")) {
                data = bundle.getString("data");
            }
            // "tabLayout", "orientation" and "arg_notification" are removed from the live
            // arguments bundle after reading. If the fragment is recreated, these fields fall back
            // to false or null, while "webUrl" and "data" are read again.
            if (bundle.containsKey("tabLayout")) {
                isTabLayoutVisible = bundle.getBoolean("tabLayout");
                bundle.remove("tabLayout");
            }
            if (bundle.containsKey("orientation")) {
                orientationInfo = bundle.getString("orientation");
                bundle.remove("orientation");
            }
            if (bundle.containsKey("arg_notification")) {
                isFromGoBack = bundle.getBoolean("arg_notification");
                bundle.remove("arg_notification");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        context = getContext();
        session = new SessionManager(context);
        WebView webView = view.findViewById(R.id.web_view);
        TextView textView = view.findViewById(R.id.offline_text_view);

        // Handles the hardware Back key before the WebView does, but only on the key-down event.
        webView.setOnKeyListener((v, keyCode, event) -> {
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webVew = (WebView)v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // The selection page URL also contains "monthlyReviewForClient", so
                            // the second test stops it from redirecting to itself. From any other
                            // review page, Back loads the server URI +
                            // "/monthlyReviewForClientSelection/" + the client id, and returning
                            // true consumes the key.
                            if (webVew.getUrl().contains("monthlyReviewForClient") &&
                                    !webVew.getUrl().contains("monthlyReviewForClientSelection")) {
                                String loadUrl = Utility.getServerURI() + "/monthlyReviewForClientSelection/" + session.getClientId();
                                webVew.loadUrl(loadUrl);
                                return true;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // Any other key, or a caught exception, returns false so the WebView handles the key
            // as usual.
            return false;
        });

        blockBack = url;

        //overriding onBackPressed
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    // A URL carrying "#block_back" keeps the user on the page with a toast.
                    // Otherwise the top fragment-manager entry is popped.
                    if (blockBack != null && blockBack.contains("#block_back")) {
                        Toast.makeText(context, R.string.block_back, Toast.LENGTH_SHORT).show();
                    } else {
                        if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        setWebView(webView, textView);
        return view;
    }

    public final void setWebView(WebView webView, TextView textView) {
        // When offline, the WebView is hidden and the offline text is shown instead. No client is
        // installed and no URL is loaded.
        if (!Utility.isOffline(context)) {
            try {
                webView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.computeScroll();
                webView.requestFocus(View.FOCUS_DOWN
                        | View.FOCUS_UP);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                // Web database storage goes to the app-private "databases" directory.
                String databasePath = getContext().getDir("databases",
                        Context.MODE_PRIVATE).getPath();
                webView.getSettings().setDatabasePath(databasePath);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowContentAccess(true);
                webView.setWebViewClient(new Browser());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // This chrome client overrides only the file chooser. It stores the callback and opens
            // the gallery picker, and returning true tells the WebView the callback will be
            // answered later.
            webView.setWebChromeClient(new MyWebClient(getActivity()){
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    uploadMessageAboveL = filePathCallback;
                    openImageChooserActivity();
                    return true;
                }
            });

            //to execute web url writing to url variable.
            if (url != null && !url.isEmpty()) {
                if (url.contains("facebook")) {
                    //To track Facebook Events
                    Utility.trackFacebookEvents(context);
                }
                // Shown only when there is a URL to load. It can be cancelled by the user, and it
                // is also dismissed by onPageCommitVisible or onPageFinished, whichever runs
                // first.
                progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
                progressBar.setCancelable(true);
                webView.loadUrl(url);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (url != null && !url.isEmpty()) {
                            // Each intercepted URL is recorded for the back-press check before any
                            // branch returns.
                            blockBack = url;
                            // Messaging links open in the external app only when the queried
                            // package is installed; otherwise a toast asks the user to install it.
                            // In both cases the WebView does not load the link.
                            if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me") ) {
                                PackageInfo info = null;
                                try {
                                    info = context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (info != null){
                                    view.getContext().startActivity(
                                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }else {
                                    //Handle whatsapp not installed scenario
                                    Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                                }
                                return true;  // then it is not handled by default action
                            }else if (url.contains("tw_playstore")) {
                                Utility.moveToPlayStore(getActivity());
                                return true;
                            } else if (url.endsWith(".pdf")) {
                                webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                                return true;
                            }
                            if (url.contains("clkn/")) {
                                view.loadUrl(url.substring(url.lastIndexOf("clkn/")).replace("clkn/https/", "https://"));
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // Returning false lets the WebView load the URL itself. This is also the
                    // result after any caught exception.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                        if (url != null && !url.isEmpty()) {
                            blockBack = url;
                            // After a completed order, non-guest users get flags set. Both
                            // enrolment flags are set for the data value "bootcamp" or "diabetes"
                            // (case ignored), and isGoalChanged is set whatever data holds.
                            if (url.contains("order-received")) {
                                if (!session.isGuestLoggedIn()) {
                                    if ("bootcamp".equalsIgnoreCase(data)) {
                                        AppPreference.putBoolean("isChallengeEnrolledClicked", true, context);
                                        AppPreference.putBoolean("isChallengeEnrolledClickedCourse", true, context);
                                    }
                                    if ("diabetes".equalsIgnoreCase(data)) {
                                        AppPreference.putBoolean("isDiabetesEnrolledClicked", true, context);
                                        AppPreference.putBoolean("isDiabetesEnrolledClickedCourse", true, context);
                                    }
                                    AppPreference.putBoolean("isGoalChanged", true, context);
                                }
                            }
                            // A "symptoms=added" page starts a data sync and records that symptoms
                            // were added.
                            if (url.contains("symptoms=added")) {
                                Utility.syncDataService("symptomsAdded");
                                AppPreference.putBoolean("isSymptomsAdded", true, context);
                            }
                            if (url.contains("#share")) {
                                shareTextMessage(url);
                            }
                            // "goBack" pages act only inside HomeActivity. Client discussion
                            // pages, "sdcActivity" pages, or a fragment opened with
                            // arg_notification pop only this fragment. Otherwise the activity's
                            // own back stack is popped and a fresh home screen is started:
                            // HomeFragment tagged "consult" for free users, or DashBoardJalvotia
                            // tagged "home".
                            if (getActivity() instanceof HomeActivity) {
                                if (url.contains("goBack")) {
                                    if (url.contains("discussion/client") ||
                                            isFromGoBack || url.contains("sdcActivity")) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        ((HomeActivity) getActivity()).popBackStack();
                                        if (Utility.isForFreeUser()) {
                                            HomeFragment homeFragment = new HomeFragment();
                                            ((HomeActivity) getActivity()).startNewFragment(homeFragment, "consult");
                                        } else {
                                            DashBoardJalvotia homeFragment = new DashBoardJalvotia();
                                            ((HomeActivity) getActivity()).startNewFragment(homeFragment, "home");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (context != null) {
                webView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows or hides the activity's tab layout according to the tabLayout argument. onStop
        // always shows it again, so the next screen gets the tab layout back.
        if ((((HomeActivity) getActivity()).getTabLayout() != null)) {
            if (isTabLayoutVisible) {
                Utility.showTabLayout(getActivity());
            } else {
                Utility.hideTabLayout(getActivity());
            }
        }
        // "landscapeRequired" lets the sensor rotate the screen while this fragment is started.
        // Retaining the instance keeps this fragment's fields across the rotation this allows.
        if (getActivity() != null && "landscapeRequired".equalsIgnoreCase(orientationInfo)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            setRetainInstance(true);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        if ((((HomeActivity) getActivity()).getTabLayout() != null)) {
            Utility.showTabLayout(getActivity());
        }
        if (getActivity() != null && "landscapeRequired".equalsIgnoreCase(orientationInfo)) {
            // Locks the activity back to portrait once the fragment stops.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRetainInstance(true);
        }
    }

    /**
     * Request code 0x0001 equals the 1 that onActivityResult checks.
     */
    public final void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 0x0001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or when no chooser is pending, are left to the
        // superclass.
        if (requestCode == 1 && uploadMessageAboveL != null) {
            Uri[] result = null;
            // A cancelled pick or a missing intent leaves result null, which tells the WebView the
            // chooser was cancelled.
            if (resultCode == Activity.RESULT_OK && data != null) {
                result = uploadMessageAboveLPicked(data, context);
            }
            uploadMessageAboveL.onReceiveValue(result);
            uploadMessageAboveL = null;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the picked image into app-private storage and returns a one-element array holding the
     * copy's file URI. It returns null when the content cannot be opened. The file name is the
     * current time in milliseconds plus ".jpg", so picks made in different milliseconds get
     * different files.
     */
    public Uri[] uploadMessageAboveLPicked(Intent resultIntent, Context context)
    {
        Uri data = Uri.parse(resultIntent.getDataString());
        try
        {
            InputStream is = context.getContentResolver().openInputStream(data);
            Date now = new Date();
            String filename=now.getTime()+".jpg";

            String filepath=saveTemp(context, filename, is);

            Uri uri = Uri.fromFile(new File(filepath));
            return new Uri[]{uri};
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Streams inputStream into an app-private file in chunks of up to 8192 bytes until read
     * returns -1, then returns the file's absolute path. For example, a 20000-byte image read in
     * full chunks takes writes of 8192, 8192 and 3616 bytes. On an IOException it returns an empty
     * string.
     */
    public String saveTemp(Context c, String fileName, InputStream inputStream){
        try
        {
            byte[] buffer = new byte[8192];
            FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            String filePath = c.getFileStreamPath(fileName).getAbsolutePath();
            return filePath;
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("WebViewFragment");
    }

    public final void shareTextMessage(String url) {
        if (url != null && !url.isEmpty() && url.contains("#share")) {
            // parts: [1] encoded text, [2] optional link
            String[] parts = url.split("_\\$_");
            // A URL with no "_$_" separator shares nothing.
            if (parts.length > 1) {
                String finalText = Uri.decode(parts[1]);
                String link = "";
                if (parts.length > 2) {
                    link = parts[2];
                }
                if (link != null && !link.isEmpty()) {
                    finalText += " " + link;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, finalText);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Possible");
                startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with_friends_using_below_apps)));
            }
        }
    }
}
