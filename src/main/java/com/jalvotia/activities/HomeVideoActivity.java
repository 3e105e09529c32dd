/*
 * Shows a full-screen WebView for the page named by the intent's "url" extra, which can be a
 * course video, a consultation booking page or a PDF, and turns certain page URLs into app
 * actions. onCreate reads the intent extras first, because skipSlotBooking and the click events
 * depend on them. It then configures the WebView and attaches a client. That client's
 * shouldOverrideUrlLoading takes over WhatsApp, Play Store, share, PDF and referral links, and its
 * onPageFinished sets preferences, shares or finishes based on the loaded URL. Those callbacks
 * write isGoBack, the share flags, fileName and isConsultationBooked, which the back-key listener,
 * the download listener and onBackPressed read later.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.singular.sdk.Singular;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.MyWebClient;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class HomeVideoActivity extends AppCompatActivity {

    public RelativeLayout toolbarLayout;
    public TextView skipTextView, nextTextView;
    public ImageView backImageView, tutorialImage;
    /**
     * isGoBack lets the back key walk WebView history. isSkip comes from the intent and shows the
     * skip toolbar. isConsultationBooked is set once a thank-you URL is intercepted. isOpenFrom
     * holds the "openFor" extra that onBackPressed reads.
     */
    public boolean isGoBack, isSkip, isConsultationBooked,isOpenFrom;
    /**
     * url may be null when the intent lacks the extra, so every use checks it. fileName comes from
     * a courseName query parameter and is passed with each download. userType is the event name
     * posted for video course clicks.
     */
    public String url = "", fileName,userType;
    /**
     * Set when a finished page URL ends with a certificate-share fragment and cleared after the
     * next download, so only one download is marked as a share.
     */
    public boolean isFromShare,isfromDiabetes;

    /**
     * Shared by onCreate and both page callbacks. Whichever of onPageCommitVisible or
     * onPageFinished runs first dismisses it, and the isShowing check makes the second call do
     * nothing.
     */
    public ProgressDialog progressBar;
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_video);
        context = this;

        //Event Tracker
        WelmeTixApi.getInstance(HomeVideoActivity.this).show(null, null, null);

        Utility.activateScreenCapture(context);

        WebView webview = findViewById(R.id.main_web_view);
        tutorialImage = findViewById(R.id.tutorial_image);

        toolbarLayout = findViewById(R.id.toolbar_layout);
        backImageView = findViewById(R.id.back_image_view);
        // The toolbar arrow only finishes, skipping the preference writes that onBackPressed
        // makes.
        backImageView.setOnClickListener(v -> finish());

        skipTextView = findViewById(R.id.skip_text_view);
        nextTextView = findViewById(R.id.next_text_view);
        skipTextView.setVisibility(View.GONE);
        nextTextView.setVisibility(View.GONE);
        // A consultation-skip event is posted only while the label reads "skip" in any letter
        // case, and the session decides between the guest and the registered event names. After
        // that, isFromSkip is set and the activity closes. If building or posting the event
        // throws, the exception is recorded and the activity stays open.
        skipTextView.setOnClickListener(v -> {
            try {
                if (skipTextView.getText().toString().equalsIgnoreCase("skip")) {
                    JSONObject extras = new JSONObject();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Utility.getLocalTime());
                    String currentDate = sdf.format(new Date());
                    extras.put("consultation_click_date", currentDate);

                    if (new SessionManager(context).isGuestLoggedIn()) {
                        Utility.postNotifyVisitorEvents(context, "guest_book_consultation_skip", extras, "10", "1");
                    } else {
                        Utility.postEventTracker("book_consultation_skip","CLICK",context);
                        Utility.postNotifyVisitorEvents(context, "book_consultation_skip", extras, "10", "1");
                    }
                }
                AppPreference.putBoolean("isFromSkip", true, context);
                finish();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        // The Next label is shown only after a consultation thank-you URL. HomeActivity is started
        // only while ISNEWUSER is true, and the flag is cleared right away, so later taps just set
        // the flags and finish.
        nextTextView.setOnClickListener(view -> {
            AppPreference.putBoolean("isFromSkip", true, context);
            Singular.event("book_consultation_next_shop_page", "click_date", String.valueOf(new Date().getTime()));
            if (AppPreference.getBoolean("ISNEWUSER", context)) {
                startActivity(new Intent(HomeVideoActivity.this, HomeActivity.class));
                AppPreference.putBoolean("ISNEWUSER", false, context);
            }
            AppPreference.putBoolean("isGuestSignup", false, context);
            finish();
        });


        // Computed before the intent is read because the videoCourses event below uses it.
        if(Utility.isForFreeUser()){
            userType="trial_video_course";
        }else {
            userType="paid_video_course";
        }

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            isSkip = intent.getBooleanExtra("isSkip", false);
            // The tutorial overlay appears only the first time a caller asks for it: showtutlang
            // is set true on that showing, so later requests leave the image as the layout set it.
            if (intent.getStringExtra("showtutorial") != null &&
                    intent.getStringExtra("showtutorial").equalsIgnoreCase("true")) {
                if (!AppPreference.getBoolean("showtutlang", context)) {
                    AppPreference.putBoolean("showtutlang", true, context);
                    tutorialImage.setVisibility(View.VISIBLE);
                }

            } else {
                tutorialImage.setVisibility(View.GONE);
            }
            tutorialImage.setOnClickListener(v -> tutorialImage.setVisibility(View.GONE));

            if(url!=null && url.contains("Diet%20Plan%20for%20Better%20Immunity")){
                //Event Tracker
                Utility.postEventTracker("trial_weight_loss_plan","CLICK",context);
            }

            if(url!=null && url.contains("/videoCourses/")){
                //Event Tracker
                Utility.postEventTracker(userType,"CLICK",context);
            }
            isOpenFrom = intent.getBooleanExtra("openFor", false);
        }

        // Must run after isSkip is read. With isSkip false the whole toolbar is hidden until a
        // thank-you URL makes it visible again.
        skipSlotBooking();
        // A back key-down is consumed only when the last finished page set isGoBack and the
        // WebView has history. Otherwise returning false lets the activity handle back through
        // onBackPressed.
        webview.setOnKeyListener((view, i, keyEvent) -> {
            try {
                WebView webView = (WebView) view;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_BACK:
                            if (isGoBack && webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return false;
        });

        // When offline the WebView is never configured or loaded; only a toast is shown and the
        // activity stays open.
        if (!Utility.isOffline(context)) {
            webview.setVisibility(View.VISIBLE);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.computeScroll();
            webview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webview.setWebViewClient(new Browser());
            WebChromeClient webViewClient = new MyWebClient(this);
            webview.setWebChromeClient(webViewClient);
            // Page JavaScript reaches this DownloadHelper instance through the global name
            // Android.
            webview.addJavascriptInterface(new DownloadHelper(context), "Android");

            // The progress dialog exists only when there is a URL to load, which is why the page
            // callbacks allow a null progressBar.
            if (url != null && !url.isEmpty()) {
                if (url.contains("videoTutorialPageTrial")) {
                    Utility.setFirebaseProperties(this,
                            "ONLY_VIDEO_SCREEN",
                            "ONLY_VIDEO_SCREEN",
                            "ONLY_VIDEO_SCREEN",
                            "FREE_USER");
                    progressBar = ProgressDialog.show(context, "7 Days Weightloss Course", "Loading...");
                } else {
                    progressBar = ProgressDialog.show(context, "Please wait", "Loading...");
                }
                progressBar.setCancelable(true);
                // A PDF is opened through the Google Drive embedded viewer with the raw URL
                // appended, and cache-first mode lets a reload reuse cached content.
                if (url.endsWith(".pdf")) {
                    webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url);
                } else {
                    webview.loadUrl(url);
                }
            }
            webview.setWebViewClient(new WebViewClient() {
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

                            if (url.contains("consultation/thankyou")) {
                                isConsultationBooked = true;
                                backImageView.setVisibility(View.INVISIBLE);
                                skipTextView.setVisibility(View.GONE);
                                toolbarLayout.setVisibility(View.VISIBLE);
                                nextTextView.setVisibility(View.VISIBLE);

                                SpannableString content = new SpannableString(getResources().getString(R.string.next));
                                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                                content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
                                nextTextView.setText(content);
                            }
                            // WhatsApp links are always consumed. getPackageInfo throws when the
                            // package is not installed, leaving info null, so the install toast is
                            // shown instead of an ACTION_VIEW.
                            if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me")) {
                                PackageManager packageManager = getPackageManager();
                                PackageInfo info = null;
                                try {
                                    info = packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (info != null) {
                                    view.getContext()
                                            .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } else {
                                    Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }

                            // The branches are tested in order and the first match wins. Only the
                            // Play Store, shareOther and PDF branches return here; the analytics
                            // branch falls through to the referral check.
                            if (url.contains("tw_playstore")) {
                                Utility.moveToPlayStore(HomeVideoActivity.this);
                                return true;
                            }else if (url.contains("allVideosListTrial")) {
                                Utility.setFirebaseProperties(HomeVideoActivity.this,
                                        "BookCons_Btn_Video_Page",
                                        "ALLVIDEOS_BTN",
                                        "ALLVIDEOS_BTN",
                                        "FREE_USER");
                            } else if (url.contains("shareOther")) {
                                shareExternally("shareOther");
                                return true;
                            }else if (url.contains("shareOtherVideo")) {
                                shareExternally("shareOtherVideo");
                            }
                            else if (url.contains("shareOtherQuiz")) {
                                shareExternally("shareOtherQuiz");
                            }
                            else if (url.endsWith(".pdf")) {
                                // Uri.encode escapes characters such as ? and &, so the PDF link's
                                // own query string stays inside the viewer's url parameter.
                                webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                                return true;
                            }


                            if (url.contains("clkn/")) {
                                int index = url.lastIndexOf("clkn/");
                                String referralUrl = url.substring(index);
                                referralUrl = referralUrl.replace("clkn/https/", "https://");
                                view.loadUrl(referralUrl);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                // Picks the share text from Utility.getClientMessages by feed type and offers it
                // through a chooser. A type matching none of the listed names leaves the body
                // empty.
                public final void shareExternally(String feed_type) {
                    String body = "";
                    if (feed_type.equalsIgnoreCase("shareOther")) {
                        body = (String) Utility.getClientMessages().get("shareOther");

                    } else if (feed_type.equalsIgnoreCase("shareVideo")) {
                        body = (String) Utility.getClientMessages().get("shareVideo");
                    } else if (feed_type.equalsIgnoreCase("shareQuiz")) {
                        body = (String) Utility.getClientMessages().get("shareQuiz");
                    } else if (feed_type.equalsIgnoreCase("shareText")) {
                        body = (String) Utility.getClientMessages().get("shareText");
                    } else if (feed_type.equalsIgnoreCase("shareTextDiabetes")) {
                        body = (String) Utility.getClientMessages().get("share_diabetes");
                    }

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Possible offer");
                    startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with_friends_using_below_apps)));
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        if (progressBar != null && progressBar.isShowing())
                            progressBar.dismiss();

                        if (!url.isEmpty()) {
                            // Records the immunity challenge as complete in preferences and
                            // closes. finish() only schedules closing, so the checks below still
                            // run for this URL.
                            if(url.contains("#immunityCert")){
                                AppPreference.putBoolean("share_challenge", true, TWApp.appContext);
                                AppPreference.putBoolean("isCourseScreenOpened", false, context);
                                AppPreference.putBoolean("shareChallenge", true, context);
                                AppPreference.putBoolean("isImmunityCompleted", true, context);
                                AppPreference.putBoolean("isCertificationDone", true, context);
                                finish();
                            }

                            // True for PDFs and the two counselling pages and false for every
                            // other page, so back history is walked only there.
                            isGoBack = url.endsWith(".pdf");
                            if (url.contains("app-free-nutrition-counselling") || url.contains("mobileapplf.html?bmiAvailable=true")) {
                                isGoBack = true;
                            }

                            if (url.endsWith("#shareDiabetesCert")) {
                                isfromDiabetes = true;
                            } else if (url.endsWith("#shareCertificate")) {
                                isFromShare = true;
                            }

                            // The '#' is replaced so that a query written after a fragment is
                            // still parsed. Uri treats "page#x?courseName=Yoga" as all fragment,
                            // while "pageax?courseName=Yoga" yields courseName Yoga.
                            if (url.contains("courseName=")) {
                                String parsableUrl = url.replace("#", "a");
                                Uri uri = Uri.parse(parsableUrl);
                                fileName = uri.getQueryParameter("courseName");
                            }

                            // For paid users a learn page falls through to the remaining branches.
                            // A goBack URL closes the activity except on the two counselling
                            // pages, where isGoBack was set true above.
                            if (url.contains("learnPage") && Utility.isForFreeUser()) {
                                AppPreference.putBoolean("isfromvideolean", true, TWApp.appContext);
                                AppPreference.putBoolean("isFromLearnPage", true, TWApp.appContext);
                                finish();
                            } else if (url.contains("goBack")) {
                                if (!url.contains("app-free-nutrition-counselling") && !url.contains("mobileapplf.html?bmiAvailable=true"))
                                    finish();
                            } else if (url.contains("mobileapplf")) {
                                Utility.setFirebaseProperties(HomeVideoActivity.this,
                                        "BookCons_Btn_Video_Page",
                                        "BookCons_Btn_Video_Page",
                                        "BookCons_Btn_Video_Page",
                                        "FREE_USER");
                            } else if (url.contains("#social")) {
                                AppPreference.putBoolean("social_tag", true, context);
                                finish();
                            } else if (url.contains("allVideosListTrial")) {
                                Utility.setFirebaseProperties(HomeVideoActivity.this,
                                        "BookCons_Btn_Video_Page",
                                        "ALLVIDEOS_BTN",
                                        "ALLVIDEOS_BTN",
                                        "FREE_USER");
                            } else if (url.contains("shareOther")) {
                                shareExternally("shareOther");
                            } else if (url.contains("shareVideo")) {
                                shareExternally("shareVideo");
                            } else if (url.contains("shareQuiz")) {
                                shareExternally("shareQuiz");
                            } else if (url.contains("shareText")) {
                                shareExternally("shareText");
                            } else if (url.contains("shareTitle") || url.contains("shareNote")) {
                                shareExternally("shareVideo");
                            } else if (url.contains("share_diabetes")) {
                                shareExternally("shareTextDiabetes");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each download passes the blob URL, fileName and the share flags to DownloadHelper
            // and loads the returned string into the WebView. Only the flags are then cleared, so
            // a later download is not treated as a certificate share; fileName is kept.
            webview.setDownloadListener((s, s1, s2, s3, l) -> {
                try {
                    String webContent = DownloadHelper.getBase64StringFromBlobUrl(s, fileName, isFromShare, isfromDiabetes);
                    webview.loadUrl(webContent);
                    isFromShare = false;
                    isfromDiabetes = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

        } else {
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // For the free trial video page, overwrites the screen properties set in onCreate once the
        // activity stops. Utility.isNotNull guards the url, which may be null.
        if(Utility.isNotNull(url) && url.contains("videoTutorialPageTrial")){
            Utility.setFirebaseProperties(this,null,null,"FREE_USER","FREE_USER");
        }
    }

    @Override
    public void onBackPressed() {
        // Reached when the WebView did not consume the back key. Launches with openFor set
        // isfromvideolean in the app-wide context. Otherwise isFromSkip is set only if a
        // consultation was booked during this visit. Both paths finish.
        if(isOpenFrom){
            AppPreference.putBoolean("isfromvideolean", true, TWApp.appContext);
        }else {
            if (isConsultationBooked)
                AppPreference.putBoolean("isFromSkip", true, context);
        }
        finish();
    }

    /**
     * Shows the toolbar with an underlined bold skip label when the caller passed isSkip. The skip
     * click compares this label's text against "skip".
     */
    public final void skipSlotBooking() {
        if (isSkip) {
            toolbarLayout.setVisibility(View.VISIBLE);
            skipTextView.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(getResources().getString(R.string.skip));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
            skipTextView.setText(content);
        } else {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

}
