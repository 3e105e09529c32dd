/*
 * Shows a chat bot screen: it finds a story for the screen name passed in the launching intent,
 * builds a header from that story's chat window settings and loads a web chat page for the story.
 * onCreate builds a vertical layout with a spinner and calls fetchData. fetchData reads the screen
 * name, then on a worker thread reads the stored bot data, looks up the story ID and header
 * fields, and posts setActionbar to the main thread. setActionbar adds the header and calls
 * loadChatWebView, whose worker builds the page URL and posts the load back to the main thread.
 * Links the page opens go either to the app's bot click listener (prefix nvinapp) or to an
 * external view intent, and every failure ends in showErrorMsg, which hides the spinner, shows a
 * toast and closes the activity.
 */
package com.welmetix.welmetix.bot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.net.URL;

import org.json.JSONObject;

public class NotifyChatBotActivity extends Activity {
    /**
     * Log tag passed to every NVLogger call in this activity.
     */
    public final String TAG = "NV-NCBA";
    /**
     * Root vertical layout; children are added in this order: spinner container, header, web view
     * container.
     */
    public LinearLayout mainLayout;
    public RelativeLayout progressBarRL;
    public ProgressBar progressBar;

    public UIUtils uiUtils;
    /**
     * screenName comes from the intent extra chat_screen_name; nv_storyID is filled from it by
     * fetchData's worker and later read by loadChatWebView's worker to build the URL.
     */
    public String screenName, nv_storyID;
    /**
     * Header settings written on fetchData's worker thread from the story's chat_window object;
     * setActionbar reads them only after all four are assigned, because it is posted after those
     * assignments.
     */
    public String nv_botName = "Chat", nv_icon, nv_headerBgColor, nv_headerTextColor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The content view must be set before setProgressBar and the later steps add children to
        // mainLayout.
        setContentView(mainLayout);

        // Runs before fetchData, so nv_headerBgColor is still null at this point and the color
        // comes from the app resource or the fixed fallback.
        setStatusBar();

        // The activity draws its own header, so any theme action bar is hidden; a failure here is
        // only logged and startup continues.
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }


        // The spinner goes into mainLayout first, so it sits above the header and web view added
        // later.
        setProgressBar();

        uiUtils = new UIUtils(NotifyChatBotActivity.this);

        // Starts the chain fetchData, then setActionbar, then loadChatWebView; nothing after this
        // line in onCreate depends on its result.
        fetchData();
    }


    public final void setProgressBar() {
        try {
            // With MATCH_PARENT height this container takes the full screen until onPageFinished
            // or showErrorMsg removes it.
            progressBarRL = new RelativeLayout(this);
            RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBarRL.setLayoutParams(rLayoutParams);
            progressBarRL.setGravity(Gravity.CENTER);
            mainLayout.addView(progressBarRL);

            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBarRL.addView(progressBar);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }


    public final void fetchData() {
        // This part runs on the main thread, so each missing-input case calls showErrorMsg(false)
        // directly; that finishes the activity, but the worker below is still started.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null && !extras.isEmpty()) {
                screenName = extras.getString("chat_screen_name");

                if (screenName == null || screenName.isEmpty()) {
                    showErrorMsg(false);

                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + "To use Notify's ChatBot, ScreenName is **MANDATORY**", 0);
                }

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + "ChatBot --> No data found, to show view.", 0);
                showErrorMsg(false);
            }
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + "ChatBot --> No data found, to show view..", 0);
            showErrorMsg(false);
        }


        // File reading and JSON parsing run off the main thread; every failure here uses
        // showErrorMsg(true) so the UI work is posted to the main looper.
        new Thread(new Runnable() {
            public void run() {
                try {
                    NVUtils nvUtils = new NVUtils(NotifyChatBotActivity.this);
                    JSONObject chatBotData = null;

                    try {
                        // If opening the file throws, the error is shown and chatBotData stays
                        // null, so the Error14 branch below also runs.
                        chatBotData = nvUtils.openFile("nv_chatbot_data");
                    } catch (Exception ex) {
                        showErrorMsg(true);
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Notify's CHAT-BOT data doesn't EXIST!!!", 0);
                    }

                    // Expected shape, for example: integrations → {"Home": {"storyID": "s1"}} and
                    // stories → {"s1": {"settings": {"chat_window": {bot_name, bot_icon,
                    // head_bgcolor, head_text_color}}}}; screen name Home then resolves to story
                    // s1.
                    if (chatBotData != null && chatBotData.length() > 0) {
                        if (chatBotData.has("integrations")) {
                            JSONObject integration = chatBotData.getJSONObject("integrations");

                            if (integration.length() > 0 && integration.has(screenName)) {
                                JSONObject screen = integration.getJSONObject(screenName);

                                if (screen.length() > 0 && screen.has("storyID")) {
                                    nv_storyID = screen.getString("storyID");
                                } else {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + "ChatBot --> No STORY found against ScreenName passed as INPUT. Kindly re-check the ScreenName.", 0);
                                    showErrorMsg(true);
                                }
                            } else {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + "ChatBot --> No dat found for integrations!!", 0);
                                showErrorMsg(true);
                            }

                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + "ChatBot --> integrations ISSUE Found!!", 0);
                            showErrorMsg(true);
                        }


                        // The stories lookup runs whether or not the integrations step found a
                        // story ID.
                        if (chatBotData.has("stories")) {
                            JSONObject stories = chatBotData.getJSONObject("stories");

                            if (stories.length() > 0 && stories.has(nv_storyID)) {
                                JSONObject story = stories.getJSONObject(nv_storyID);

                                if (story.length() > 0 && story.has("settings")) {
                                    JSONObject settings = story.getJSONObject("settings");

                                    if (settings.length() > 0 && settings.has("chat_window")) {
                                        JSONObject chatWindow = settings.getJSONObject("chat_window");

                                        if (chatWindow.length() > 0) {
                                            // getString throws JSONException when a key is absent,
                                            // which lands in the outer catch (Error15), so all
                                            // four keys are required before the header is built.
                                            nv_botName = chatWindow.getString("bot_name");
                                            nv_icon = chatWindow.getString("bot_icon");
                                            nv_headerBgColor = chatWindow.getString("head_bgcolor");
                                            nv_headerTextColor = chatWindow.getString("head_text_color");

                                            // Views may only be touched on the main thread, so
                                            // building the header is posted rather than called
                                            // here.
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    setActionbar();
                                                }
                                            });

                                        } else {
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + "ChatBot --> windows data not Found!!", 0);
                                            showErrorMsg(true);
                                        }

                                    } else {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + "ChatBot --> settings ISSUE Found!!", 0);
                                        showErrorMsg(true);
                                    }

                                } else {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + "ChatBot --> storiesID's data ISSUE Found!!", 0);
                                    showErrorMsg(true);
                                }
                            } else {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + "ChatBot --> stories ISSUE Found!!", 0);
                                showErrorMsg(true);
                            }

                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error13 = " + "ChatBot --> Not found any stories!!", 0);
                            showErrorMsg(true);
                        }

                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error14 = No DATA found for ChatBot.", 0);
                        showErrorMsg(true);
                    }

                } catch (Exception ex) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error15 = " + ex, 0);
                    showErrorMsg(true);
                }
            }
        }).start();

    }


    public final void setActionbar() {
        try {
            // The header is added below the spinner container, and the web view container is only
            // created afterwards, which keeps the header above the page in the vertical layout.
            ChatBotActionbar chatBotActionbar = new ChatBotActionbar(NotifyChatBotActivity.this);
            View actionbarView = chatBotActionbar.chatBotActionbarView(nv_headerBgColor, nv_botName, nv_headerTextColor, nv_icon);
            mainLayout.addView(actionbarView);

            loadChatWebView();
        } catch (Exception ex) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error16 = " + ex, 0);
        }
    }


    public final void setStatusBar() {
        try {
            Window window = getWindow();

            // getIdentifier returns 0 when the app defines no color resource named
            // nvCBStatusBarColor.
            int NVStatusBarColor = getResources().getIdentifier("nvCBStatusBarColor", "color", getPackageName());

            // Priority is the header color, then the app resource, then a fixed fallback; a
            // malformed string such as "#12" makes Color.parseColor throw, which is caught and
            // logged, leaving the status bar color unchanged.
            if (nv_headerBgColor != null && !nv_headerBgColor.isEmpty()) {
                window.setStatusBarColor(Color.parseColor(nv_headerBgColor));
            } else if (NVStatusBarColor != 0) {
                window.setStatusBarColor(getResources().getColor(NVStatusBarColor));
            } else {
                window.setStatusBarColor(Color.parseColor("#1890ff"));
            }

        } catch (Exception ex) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error17 = " + ex, 0);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public final void loadChatWebView() {
        RelativeLayout webViewRL = new RelativeLayout(this);
        webViewRL.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The white container shows behind the page while it is still loading.
        webViewRL.setBackgroundColor(Color.WHITE);
        mainLayout.addView(webViewRL);

        WebView webView;
        webView = new WebView(this);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webViewRL.addView(webView);

        webView.setWebViewClient(new WebViewClient());

        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Is Screen Mode is FullScreen? = " + isFullScreen(), 0);
        // If the window was fullscreen the flag is cleared, so the status bar colored in
        // setStatusBar is visible alongside the chat.
        if (isFullScreen()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Manifest, cookie and preference reads happen on a worker thread; only the final load is
        // posted back.
        new Thread(new Runnable() {
            public void run() {
                try {
                    NVManifestWorker manifestWorker = new NVManifestWorker(NotifyChatBotActivity.this);
                    int nvBid = manifestWorker.getNvBid();

                    String cookiesData = null;
                    try {
                        NVCookiesManager cookiesManager = new NVCookiesManager(NotifyChatBotActivity.this);
                        // A cookie failure is only logged, and the URL is then built without
                        // cookieData.
                        cookiesData = cookiesManager.getCookiesData();
                    } catch (Exception ex) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error24 = " + ex, 0);
                    }

                    NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(NotifyChatBotActivity.this);
                    SharedPreferences readP = nvPreferenceManager.readP();
                    // When ANDROID_ID is not stored, an empty device ID is still sent as a
                    // parameter.
                    String deviceID = readP.getString("ANDROID_ID", "");

                    NVUtils nvUtils = new NVUtils(NotifyChatBotActivity.this);
                    final String packageName = nvUtils.getAppPackageName();

                    // A brand ID of 0 counts as missing; the error is posted because
                    // showErrorMsg(false) does UI work inline.
                    if (nvBid == 0 || nv_storyID == null || nv_storyID.isEmpty()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found issue, either with the BrandID or with the StoryID. Kindly re-check.", 0);
                                showErrorMsg(false);
                            }
                        });
                    } else {
                        // Uri.Builder percent-encodes each query value, so for example brandID 42
                        // and storyID s1 give a query starting brandID=42&storyID=s1, and cookie
                        // data containing & or = stays a single parameter.
                        Uri.Builder urlBuilder = new Uri.Builder()
                                .scheme("https")
                                .authority("livechat.welmetix.com")
                                .path("api/chatbot/template")
                                .appendQueryParameter("brandID", String.valueOf(nvBid))
                                .appendQueryParameter("storyID", nv_storyID)
                                .appendQueryParameter("sdk_version", "5.3.6")
                                .appendQueryParameter("deviceID", deviceID)
                                .appendQueryParameter("device", "1");

                        // cookieData and mobile_app_id are appended only when non-empty.
                        if (cookiesData != null && !cookiesData.isEmpty()) {
                            urlBuilder.appendQueryParameter("cookieData", cookiesData);
                        }

                        if (packageName != null && !packageName.isEmpty()) {
                            urlBuilder.appendQueryParameter("mobile_app_id", packageName);
                        }

                        Uri finalUrl = urlBuilder.build();
                        // new URL throws MalformedURLException on an unparsable string, which is
                        // caught below and shown as an error.
                        final URL url = new URL(finalUrl.toString());

                        // loadUrl must run on the main thread; since this method itself runs on
                        // the main thread, the posted load runs only after the settings below have
                        // been applied.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(String.valueOf(url));
                            }
                        });
                    }
                } catch (final Exception ex) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error18 = " + ex, 0);

                    showErrorMsg(true);
                }
            }
        }).start();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Remote debugging of web contents is turned on only when the app is built debuggable,
        // tested by masking FLAG_DEBUGGABLE out of the application flags.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.getSettings().setDomStorageEnabled(true);        //FOR LOCAL STORAGE API
        webView.getSettings().setDatabaseEnabled(true);      //FOR DATABASE API's
        // This client replaces the plain one set earlier and handles both the end of loading and
        // link clicks.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is removed once the first page finishes; the null checks keep this
                // harmless if it was already removed or never created.
                super.onPageFinished(view, url);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (progressBarRL != null && mainLayout != null) {
                    mainLayout.removeView(progressBarRL);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "Load URL in Bots' WebView = " + url, 2);
                try {
                    if (url.startsWith("nvinapp")) {
                        formatDataAndSendCallback(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));

                        startActivity(intent);
                        // Whether the bot page closes after an external link depends on the app's
                        // integer resource.
                        if (checkWhetherDismissBotPage()) {
                            finish();
                        }
                    }
                } catch (Exception ex) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error21 = " + ex, 0);
                    return false;
                }
                return true;
            }
        });
    }


    public final void formatDataAndSendCallback(String url) {
        try {
            String[] outerArr = url.split("://");

            JSONObject finalJSON = new JSONObject();

            String[] innerArr = outerArr[1].split("\\?");

            // Only the first two path segments are used, so "a/b/c" yields pageToLoad "a" and
            // fragmentName "b".
            if (innerArr[0].contains("/")) {
                String[] fragArr = innerArr[0].split("/");
                finalJSON.put("pageToLoad", fragArr[0]);
                finalJSON.put("fragmentName", fragArr[1]);
            } else {
                finalJSON.put("pageToLoad", innerArr[0]);
            }

            // A link with no "?" part has no parameters, so the callback is sent without them.
            String[] parmArr = innerArr.length > 1 ? innerArr[1].split("&") : new String[0];

            JSONObject parmJSON = new JSONObject();

            for (String parm : parmArr) {
                // A pair without "=" has no p[1], so the exception is caught as Error22 and no
                // callback is sent; with repeated keys the last value wins, and "a=b=c" keeps only
                // "b".
                String[] p = parm.split("=");

                parmJSON.put(p[0], p[1]);
            }

            // The parameters key is left out entirely when the link has no pairs.
            if (parmJSON.length() > 0) {
                finalJSON.put("parameters", parmJSON);
            }

            // The listener is a static field on WelmeTixApiCore; if it is null, the resulting
            // NullPointerException is caught and logged and the page is not dismissed.
            WelmeTixApiCore.onNotifyBotClickListener.onInAppRedirection(finalJSON);

            if (checkWhetherDismissBotPage()) {
                finish();
            }

        } catch (Exception ex) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error22 = " + ex, 0);
        }
    }


    public final void showErrorMsg(boolean fromWorker) {
        // Pass true from worker threads so the UI work is posted to the main looper; false runs it
        // inline and must only be used on the main thread. Both branches otherwise do the same
        // steps.
        if (fromWorker) {
            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (progressBarRL != null && mainLayout != null) {
                        mainLayout.removeView(progressBarRL);
                    }

                    try {
                        Toast.makeText(NotifyChatBotActivity.this, "Something Went Wrong!!", Toast.LENGTH_SHORT).show();
                        // Finishing the activity ends the chat after any failure; the toast still
                        // shows because it is tied to the application window, not this layout.
                        NotifyChatBotActivity.this.finish();
                    } catch (Exception ex) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error19 = " + ex, 0);
                    }
                }
            });
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (progressBarRL != null && mainLayout != null) {
                mainLayout.removeView(progressBarRL);
            }

            try {
                Toast.makeText(NotifyChatBotActivity.this, "Something Went Wrong!!", Toast.LENGTH_SHORT).show();
                NotifyChatBotActivity.this.finish();
            } catch (Exception ex) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error20 = " + ex, 0);
            }
        }
    }


    public final boolean isFullScreen() {
        int fullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // Masks the window flags, so the result is true only when the FLAG_FULLSCREEN bit is set.
        boolean isFullScreen = (getWindow().getAttributes().flags & fullScreenFlag) == fullScreenFlag;
        return isFullScreen;
    }


    /**
     * Method to fetch resource added by user, Whether to CLOSE the Page or NOT, after REDIRECTION.
     * NOTE = Developer can ADD resource in res -> values -> resources.xml -> Add this line --> <item name="nvDismissBotPageAfterRedirection" type="integer">1</item>
     *
     * RETURN: TRUE --> (IF) User has set the resource value to 1, then the STORY's page will get **CLOSED**, after redirection.
     *         FALSE --> For any other value, or when the resource is not added.
     * */
    public final boolean checkWhetherDismissBotPage () {
        // Defaults to false, so a missing resource or any error keeps the bot page open.
        boolean status = false;

        try {
            UIUtils uiUtils = new UIUtils(NotifyChatBotActivity.this);
            int intID = uiUtils.checkForIntegerResource("nvDismissBotPageAfterRedirection");

            // An id of 0 is treated as the resource not being defined.
            if (intID != 0) {
                Resources res = getResources();
                // getInteger throws if the id does not name an integer resource; that is caught
                // and false is returned.
                int status1 = res.getInteger(intID);

                if (status1 == 1) {
                    status = true;
                } else {
                    status = false;
                }
            }
        } catch (Exception ex) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error23 = " + ex, 0);
        }

        return status;
    }

}
