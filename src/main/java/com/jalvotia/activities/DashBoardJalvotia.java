/*
 * Builds a paid user's home dashboard from cached AppPreference values and local Sugar ORM tables,
 * then runs a chain of one-shot popups and overlays that share the showNVPopup gate. onCreateView
 * inflates three sections (top bar, score pager, user info) into mainHomeScreenLayout, and
 * onResume refreshes pending videos, day-3 challenge data and the add-on tabs. Network work goes
 * through MainController.processAction with numeric action codes, and the replies come back to
 * UIhandler, which updates the pending-video pager, caches challenge data or opens the
 * little-voice dialog. Three Timers auto-advance the banner, pending-video and achievement pagers
 * every six seconds, and onDestroyView cancels them. The host activity must implement
 * FragmentInteractionListener, and every navigation goes through its onFragmentInteraction string
 * keys.
 */
package com.jalvotia.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.AchievementShareFragment;
import com.jalvotia.fragments.ActivationAlertFragment;
import com.jalvotia.fragments.DialogPopupFragment;
import com.jalvotia.fragments.HSViewFragment;
import com.jalvotia.fragments.InfluenceDialogFragment;
import com.jalvotia.fragments.InfluenceFragment;
import com.jalvotia.fragments.JourneyFragment;
import com.jalvotia.fragments.LittleVoiceFragment;
import com.jalvotia.fragments.MainBannerFragment;
import com.jalvotia.fragments.NutriCertAlertFragment;
import com.jalvotia.fragments.PendingVideoFragment;
import com.jalvotia.fragments.VideoAlertFragment;
import com.jalvotia.fragments.WeightUpdateAlert;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.GlucoseGraph;
import com.jalvotia.models.tos.HDBalance;
import com.jalvotia.models.tos.PendingTask;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.GifAnimationDialog;
import com.jalvotia.utils.HeightWrappingViewPager;
import com.jalvotia.utils.MyMarkerView;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the chart gesture and value listeners for the glucose chart, and DialogDismissListner
 * so InfluenceDialogFragment can report its dismissal back through onDialogDismiss.
 */
public class DashBoardJalvotia extends TrackedFragment implements OnChartGestureListener, OnChartValueSelectedListener, DialogDismissListner {

    /**
     * Lato fonts loaded in onCreateView and used only by the challenge popup's text views; they
     * stay null until onCreateView has run.
     */
    private Typeface latoSemiboldTypeface;
    private Typeface latoboldTypeface;
    /**
     * Receives MainController replies; handleMessage reacts to codes 160, 117 and 127 and ignores
     * other codes, such as the 112 and 187 requests sent from here. New instances are created
     * several times in onCreateView and on each little-voice tap; every instance updates this
     * fragment's fields, so which one gets a reply does not change the result.
     */
    private UIhandler uiHandler;
    /**
     * Shared spinner shown while banners load or a share image downloads; the Glide listeners, the
     * 160 reply and BitmapAsyncTask each hide it, so whichever finishes last decides its state.
     */
    private ProgressBar progressBar;
    /**
     * Strip card located in showStripView; setCourseReminderCount hides it when the course overlay
     * takes over, and checks for null because the strip step is skipped when the little-voice
     * puppet is on.
     */
    private CardView stripCardView;
    private RelativeLayout mainRelativeLayout;
    /**
     * Overlay images for the course reminder and the first-run car tutorial, plus the car image
     * that setPossibleCabView slides along the journey track.
     */
    private ImageView courseReminderImageView, carTutorialImageView, carImageView;
    private ProgressBar carProgressBar;
    /**
     * BMI labels on the journey card, filled by setPossibleCarPage with the raw strings from the
     * cached JSON.
     */
    private TextView initialBmiTextView, targetBmiTextView;
    /**
     * Question rows loaded by type in onCreate: HOME_ALERT feeds showReferralPopup, NPS_ALERT
     * feeds showNPS and NOTI_ALERT feeds showServerAlertsNoti.
     */
    private List<Question> alertReferralQuestions, alertNPSQuestions, alertNotiQuestions;
    /**
     * Mirrors the display flag of the cached influenceData JSON; when false the influence card is
     * hidden and showInfluanceDialog returns at once.
     */
    private boolean isDisplay;
    /**
     * Also read by challengeHomePopup, which can run later from a 160 network reply, so a popup
     * already shown in this pass blocks the challenge popup as well.
     */
    private boolean showNVPopup;
    private SessionManager session;
    /**
     * Host activity, cast in onAttach and cleared in onDetach; all navigation from this screen
     * goes through its onFragmentInteraction keys.
     */
    private FragmentInteractionListener homeScreenListener;
    private LayoutInflater inflater;
    /**
     * Parser for dd-MM-yyyy strings, used by showNPS on the stored NPS date and on dateStr.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Day, Calendar.MONTH (which counts from zero) and year joined with hyphens and no zero
     * padding. It keys the daily challenge sync and the community banner's Glide cache signature,
     * and showNPS parses it.
     */
    private String dateStr;
    private Context context;
    private Spinner languageSpinner;
    private ImageView profile_image;
    /**
     * shareImageEventName picks the caption in BitmapAsyncTask; the strip fields hold the tapped
     * strip's target; locale is the selectedLocale preference, compared with Hindi throughout;
     * todayDateStr gates the once-a-day popups.
     */
    private String shareImageEventName, stripAction, stripActionUrl, locale, todayDateStr;
    /**
     * HTML bodies of the four induction tabs; they stay empty strings when the induction data is
     * missing or too short, and the WebView then shows an empty page.
     */
    private String first = "", second = "", third = "", fourth = "";
    /**
     * currentPage is advanced by both the pending-video runnable and the add-on banner runnable,
     * so those two pagers move one shared counter; currentAchievementPage belongs to the
     * achievement pager alone.
     */
    int currentPage = 0, currentAchievementPage = 0;
    /**
     * Influence pager counter, read and advanced by the Update runnable in updateInfluenceLayout.
     */
    private int currentInflucePage = 0;
    private final long DELAY_MS = 6000; //delay in milliseconds before task is to be executed
    private final long PERIOD_MS = 6000; // time in milliseconds between successive task executions.
    /**
     * Timer driving the add-on banner pager; setAddOnView replaces it and onDestroyView cancels
     * it.
     */
    private Timer timer;
    /**
     * Timers for the pending-video and achievement pagers; each is cancelled and replaced whenever
     * its pager is rebuilt, and cancelled again in onDestroyView.
     */
    private Timer videoTimer, achievementTimer;
    /**
     * Outer scroll view; setWebView hands touch control back and forth between it and the embedded
     * page, and onDialogDismiss scrolls it to the influence card.
     */
    private ScrollView scrollView;
    private LinearLayout achievementLayout;
    private ViewPager challengeViewPager;
    /**
     * User info section built in onCreateView and kept so onResume can rebuild the add-on pager
     * and the tab strip inside it.
     */
    private View homeScreenUserInfoView;
    /**
     * IS_IN_INDUCTION from the cached induction details. When true, the tutorial view replaces the
     * health content, and the car tutorial, pending work, glucose graph and the 117 pending-video
     * request are all skipped.
     */
    private boolean isInductionAvailable = false;
    /**
     * Parsed inductionDetails, or null when that preference is missing or not valid JSON.
     */
    private JSONObject inductionResponse;
    /**
     * headTxtStr is the induction header text, reused as the title of the tutorial banner page;
     * homePageAddOnStr is the cached JSON array of extra banners and tab links.
     */
    private String headTxtStr, homePageAddOnStr;
    private ViewPager influencePager;
    private CardView influenceLayout;
    /**
     * Pages of the influence pager; showInfluenceView rebuilds it as a one-element array when
     * display is on and as an empty array otherwise.
     */
    private JSONArray influenceArray;
    /**
     * Pending work card and its parts, located in onCreateView and filled by getPendingWork and by
     * the 117 reply.
     */
    private CardView pendingWorkView;
    private ViewPager videoViewPager;
    private ListView pendingListView;
    /**
     * Links and tags for the optional symptoms and lab tabs, filled by setTabLayout from the
     * add-on JSON and read when those tabs are tapped.
     */
    private String symptomsUrl, symptomsTag, labAnalysisUrl, labAnalysisTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Session and the three alert question lists are loaded before super.onCreate, so they
        // exist by the time onCreateView reads them; an empty list simply skips its popup.
        session = new SessionManager(getActivity());
        alertReferralQuestions = Question.findByQuestionType("HOME_ALERT");
        alertNPSQuestions = Question.findByQuestionType("NPS_ALERT");
        alertNotiQuestions = Question.findByQuestionType("NOTI_ALERT");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated outside the try so the root view is returned even when a later step throws; a
        // failure leaves the remaining sections unbuilt.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        try {
            this.inflater = inflater;
            context = getActivity();
            dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            progressBar = rootView.findViewById(R.id.progress_bar);
            Calendar calendar = Calendar.getInstance();
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // Both strings hold the same value: dateStr keys the daily challenge sync and the
            // banner cache, and todayDateStr keys the once-a-day popups.
            dateStr = (date + "-" + month + "-" + year);
            todayDateStr = (date + "-" + month + "-" + year);
            latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);
            latoboldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
            scrollView = rootView.findViewById(R.id.scrollView);
            Utility.hideKeyboard(getActivity());
            uiHandler = new UIhandler(rootView);
            // onCreate normally creates the session already; this covers the case where it is
            // still null.
            if (session == null) {
                session = new SessionManager(context);
            }
            locale = AppPreference.getString("selectedLocale", context);
            // One-shot redirect: the flag is cleared before navigating, so the community screen
            // opens once each time the flag is set.
            if (AppPreference.getBoolean("isFromBmiPage", getActivity())) {
                AppPreference.putBoolean("isFromBmiPage", false, getActivity());
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("joinCommunityFragment", null);
                }
            }
            // Cached influence JSON; a parse error is recorded and influenceObject stays null,
            // which later makes showInfluenceView skip the card.
            JSONObject influenceObject = null;
            String influenceData = "";
            try {
                influenceData = AppPreference.getString("influenceData", context);
                if (influenceData != null && !influenceData.isEmpty()) {
                    influenceObject = new JSONObject(influenceData);
                    isDisplay = influenceObject.optBoolean("display");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            homePageAddOnStr = AppPreference.getString("getHomePageAddOn", context);
            mainRelativeLayout = rootView.findViewById(R.id.main_relative_layout);
            courseReminderImageView = rootView.findViewById(R.id.course_reminder_image_view);
            carTutorialImageView = rootView.findViewById(R.id.car_tutorial_image_view);
            // Induction state comes from the cached details; a JSON error keeps
            // isInductionAvailable false, so the regular layout is used.
            String inductionCheck = AppPreference.getString("inductionDetails", TWApp.appContext);
            if (inductionCheck != null) {
                try {
                    inductionResponse = new JSONObject(inductionCheck);
                    isInductionAvailable = inductionResponse.optBoolean("IS_IN_INDUCTION");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            final boolean showLittleVoice = AppPreference.getBoolean("showLittleVoice", getActivity());
            // Each popup step below runs in priority order. The first one that shows a dialog or
            // overlay sets showNVPopup to false, and every later step that checks it returns
            // early, so one open of this screen shows at most one such popup. The WelmeTix
            // popup at the end only runs when none of them fired.
            showNVPopup = true;
            // A due monthly review navigates straight to its web page and returns true. In that
            // case none of the popup steps or the WelmeTix call run, though the rest of the screen
            // is still built below.
            if (!showMonthlyReviewView()) {
                // The car tutorial overlay is offered only to users outside induction.
                if (!isInductionAvailable) {
                    showTutorialImageView();
                }
                // While the little-voice puppet is on, neither the strip nor the missing-community
                // card is shown; otherwise the community card appears only when no strip is shown.
                if (!showLittleVoice) {
                    if (!showStripView(rootView)) {
                        showMissingCommunity(rootView);
                    }
                }
                // Not every step reads the gate in the same way: showActivationAlert checks
                // nothing and can open its dialog after an earlier one, the milestone GIF in
                // showMotivationAlerts leaves the gate open, and showReferralPopup checks it
                // inside its loop.
                setCourseReminderCount();
                showActivationAlert();
                showTermsAndConditions();
                showReferralPopup();
                showServerAlertsNoti();
                showNPS();
                showMotivationAlerts();
                showAchievementsDetailsPopup();
                showInfluanceDialog();

                if (showNVPopup) {
                    // Reached only when every earlier step left the gate open; the call passes
                    // this screen's name.
                    WelmeTixApi.getInstance(context).show(null, null, "DashBoardJalvotia");
                }
            }

            LinearLayout mainHomeScreenLayout = rootView.findViewById(R.id.mainViewHomeScreen);

            // Sections are inflated without a parent and added to mainHomeScreenLayout later at
            // indexes 0, 1 and 2; for free users none of them is added.
            final View homeTopView = inflater.inflate(R.layout.home_top_view, null);
            final View scoreView = inflater.inflate(R.layout.home_score_view, null);
            homeScreenUserInfoView = inflater.inflate(R.layout.home_screen_user_info, null);

            ImageView hamburgerLogo = homeTopView.findViewById(R.id.hamburgerLogo);
            hamburgerLogo.setOnClickListener(v -> {
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("moreScreen");
                }
            });
            TextView greetTextView = homeTopView.findViewById(R.id.greet_text_view);
            // The greeting view must be an AutofitTextView in the layout; otherwise the cast
            // throws, and the outer catch ends the rest of the setup.
            setGreetingText((AutofitTextView) greetTextView);
            profile_image = homeTopView.findViewById(R.id.profile_image);
            setProfileImage();
            // The picture chooser opens only when Utility.isPermission allows it; otherwise the
            // tap does nothing.
            profile_image.setOnClickListener(v -> {
                if (Utility.isPermission(context)) {
                    showPictureDialog();
                }
            });
            languageSpinner = homeTopView.findViewById(R.id.language_spinner);
            setAppLanguage();
            ImageView shareImageView = homeTopView.findViewById(R.id.share_image_view);
            shareImageView.setOnClickListener(v -> referralView("app_share_home"));
            TextView headTxtView = homeScreenUserInfoView.findViewById(R.id.headtxt);
            // The puppet GIF takes the place of the strip and community cards; tapping it requests
            // action 127, and UIhandler opens LittleVoiceFragment with the reply.
            if (showLittleVoice) {
                ImageView littleVoiceImageView = rootView.findViewById(R.id.cross_puppet);
                Glide.with(context).asGif().load(R.drawable.puppet_cross).into(littleVoiceImageView);
                littleVoiceImageView.setOnClickListener(v -> {
                    uiHandler = new UIhandler(rootView);
                    MainController.getMainController().processAction(127, uiHandler, null);
                });
            }
            try {

                // A non-empty HEADER_TEXT is shown and kept in headTxtStr for the tutorial banner;
                // an empty one hides the header line.
                if (inductionResponse != null) {
                    String value = inductionResponse.optString("HEADER_TEXT");
                    if (!value.isEmpty()) {
                        headTxtStr = value;
                        headTxtView.setVisibility(View.VISIBLE);
                        headTxtView.setText(value);
                    } else {
                        headTxtView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Free users get no score pager and skip this whole else branch, so the top bar, user
            // info section, glucose graph, challenge popup and sync reminder are all left out for
            // them.
            if (Utility.isForFreeUser()) {
                scoreView.setVisibility(View.GONE);
            } else {
                // During induction the score pager is hidden but is still built and added at index
                // 1.
                if (isInductionAvailable) {
                    scoreView.setVisibility(View.GONE);
                }
                try {
                    ViewPager hsViewPager = scoreView.findViewById(R.id.hs_view_pager);
                    CirclePageIndicator hsCircleIndicator = scoreView.findViewById(R.id.hs_circle_indicator);
                    if (null != hsCircleIndicator && null != hsViewPager) {
                        hsCircleIndicator.setPageColor(getResources().getColor(R.color.grey));
                        final float density = getResources().getDisplayMetrics().density;
                        hsCircleIndicator.setStrokeWidth(1.0f);
                        hsCircleIndicator.setRadius(6 * density);
                        hsCircleIndicator.setFillColor(getResources().getColor(R.color.orangeForTab));
                        if (getActivity() != null) {
                            // Page list for the score pager. With activedays 45 it holds the
                            // last-30-day score first and then the overall score; with 12, or with
                            // a blank or non-numeric value, it holds only the overall score.
                            List<HSData> hsDataList = new ArrayList<>();

                            int overAllScore2 = AppPreference.getInt("last30DayScore", TWApp.appContext);
                            String activeDaysStr2 = AppPreference.getString("activedays", TWApp.appContext);
                            if (activeDaysStr2 != null && !activeDaysStr2.isEmpty()) {
                                try {
                                    if (Integer.parseInt(activeDaysStr2) >= 30) {
                                        hsDataList.add(new HSData(overAllScore2, "last30DayScore"));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }

                            int overAllScore = AppPreference.getInt("overAllScore", TWApp.appContext);
                            hsDataList.add(new HSData(overAllScore, "overAllScore"));
                            // Child fragment manager, so the score pages are tied to this
                            // fragment's lifecycle.
                            FragmentManager fragmentManager = getChildFragmentManager();
                            hsViewPager.setAdapter(new HSViewAdapter(fragmentManager, hsDataList));
                            hsCircleIndicator.setViewPager(hsViewPager);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mainHomeScreenLayout.addView(homeTopView, 0);
                mainHomeScreenLayout.addView(scoreView, 1);

                // healthScrollView and videoTutScrollView swap on the induction flag; the four tab
                // labels and their underline views drive the induction content below.
                FrameLayout healthScrollView = homeScreenUserInfoView.findViewById(R.id.healthScrollView);
                FrameLayout videoTutScrollView = homeScreenUserInfoView.findViewById(R.id.videoTut_card_view);
                final WebView contentWebView = homeScreenUserInfoView.findViewById(R.id.contentFromTag);
                contentWebView.setVerticalScrollBarEnabled(true);
                contentWebView.setHorizontalScrollBarEnabled(true);
                TextView tvHealthBlueprint = homeScreenUserInfoView.findViewById(R.id.healthBluePrint);
                TextView tutorialHead = homeScreenUserInfoView.findViewById(R.id.tutorialHead);
                final TextView firstTab = homeScreenUserInfoView.findViewById(R.id.firstTab);
                final TextView secondTab = homeScreenUserInfoView.findViewById(R.id.secondTab);
                final TextView thirdTab = homeScreenUserInfoView.findViewById(R.id.thirdTab);
                final TextView fourthTab = homeScreenUserInfoView.findViewById(R.id.fourthTab);
                final View firstLine = homeScreenUserInfoView.findViewById(R.id.firstLine);
                final View secondLine = homeScreenUserInfoView.findViewById(R.id.secondLine);
                final View thirdLine = homeScreenUserInfoView.findViewById(R.id.thirdLine);
                final View fourthLine = homeScreenUserInfoView.findViewById(R.id.fourthLine);
                if (isInductionAvailable) {
                    healthScrollView.setVisibility(View.GONE);
                    videoTutScrollView.setVisibility(View.VISIBLE);
                    tvHealthBlueprint.setVisibility(View.VISIBLE);
                    tutorialHead.setVisibility(View.VISIBLE);
                } else {
                    healthScrollView.setVisibility(View.VISIBLE);
                    videoTutScrollView.setVisibility(View.GONE);
                    tvHealthBlueprint.setVisibility(View.GONE);
                    tutorialHead.setVisibility(View.GONE);
                }
                boolean videoTutorial = AppPreference.getBoolean("videoTutorial", TWApp.appContext);
                // Induction tab content needs the parsed response; the tutorial banner is added
                // only when videoTutorial is set.
                if (inductionResponse != null) {
                    if (videoTutorial) {
                        showHealthTutorial(homeScreenUserInfoView, tutorialHead);
                    }
                    try {
                        // The data array must hold at least four entries: get(1) to get(3) throw
                        // on a shorter array, the catch records it, and tabs not yet filled keep
                        // their layout text and an empty body.
                        JSONArray dataJsonArray = inductionResponse.optJSONArray("data");
                        if (dataJsonArray != null && dataJsonArray.length() > 0) {
                            // Hindi reads title_hi and content_hi; any other locale reads title
                            // and content.
                            if ("Hindi".equalsIgnoreCase(locale)) {
                                first = new JSONObject(dataJsonArray.get(0).toString()).get("content_hi").toString();
                                firstTab.setText(new JSONObject(dataJsonArray.get(0).toString()).get("title_hi").toString());
                                second = new JSONObject(dataJsonArray.get(1).toString()).get("content_hi").toString();
                                secondTab.setText(new JSONObject(dataJsonArray.get(1).toString()).get("title_hi").toString());
                                third = new JSONObject(dataJsonArray.get(2).toString()).get("content_hi").toString();
                                thirdTab.setText(new JSONObject(dataJsonArray.get(2).toString()).get("title_hi").toString());
                                fourth = new JSONObject(dataJsonArray.get(3).toString()).get("content_hi").toString();
                                fourthTab.setText(new JSONObject(dataJsonArray.get(3).toString()).get("title_hi").toString());
                            } else {

                                first = new JSONObject(dataJsonArray.get(0).toString()).get("content").toString();
                                firstTab.setText(new JSONObject(dataJsonArray.get(0).toString()).get("title").toString());
                                second = new JSONObject(dataJsonArray.get(1).toString()).get("content").toString();
                                secondTab.setText(new JSONObject(dataJsonArray.get(1).toString()).get("title").toString());
                                third = new JSONObject(dataJsonArray.get(2).toString()).get("content").toString();
                                thirdTab.setText(new JSONObject(dataJsonArray.get(2).toString()).get("title").toString());
                                fourth = new JSONObject(dataJsonArray.get(3).toString()).get("content").toString();
                                fourthTab.setText(new JSONObject(dataJsonArray.get(3).toString()).get("title").toString());
                            }

                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // The first tab's HTML is shown on open, loaded with a null base URL.
                    contentWebView.loadDataWithBaseURL(null, first, "text/html", "utf-8", null);

                    tvHealthBlueprint.setOnClickListener(v -> homeScreenListener.onFragmentInteraction("HealthBlueprint"));

                    // Each tab tap loads its own HTML string and paints its underline and label
                    // orangeForTab, while the other three go back to grey and the platform tab
                    // text colour.
                    firstTab.setOnClickListener(v -> {
                        contentWebView.loadDataWithBaseURL(null, first, "text/html", "utf-8", null);
                        firstLine.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                        secondLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        thirdLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        fourthLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        firstTab.setTextColor(getResources().getColor(R.color.orangeForTab));
                        secondTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        thirdTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        fourthTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                    });
                    secondTab.setOnClickListener(v -> {
                        firstLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        secondLine.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                        thirdLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        fourthLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        contentWebView.loadDataWithBaseURL(null, second, "text/html", "utf-8", null);
                        firstTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        secondTab.setTextColor(getResources().getColor(R.color.orangeForTab));
                        thirdTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        fourthTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                    });
                    thirdTab.setOnClickListener(v -> {
                        firstLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        secondLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        thirdLine.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                        fourthLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        contentWebView.loadDataWithBaseURL(null, third, "text/html", "utf-8", null);
                        firstTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        secondTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        thirdTab.setTextColor(getResources().getColor(R.color.orangeForTab));
                        fourthTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                    });
                    fourthTab.setOnClickListener(v -> {
                        firstLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        secondLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        thirdLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        fourthLine.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                        contentWebView.loadDataWithBaseURL(null, fourth, "text/html", "utf-8", null);
                        firstTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        secondTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        thirdTab.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                        fourthTab.setTextColor(getResources().getColor(R.color.orangeForTab));
                    });
                }

                // The tab strip is built here and rebuilt from onResume after symptoms are added.
                setTabLayout(homeScreenUserInfoView);
                pendingWorkView = homeScreenUserInfoView.findViewById(R.id.pending_work_card_view);
                videoViewPager = homeScreenUserInfoView.findViewById(R.id.pending_video_view_pager);
                pendingListView = homeScreenUserInfoView.findViewById(R.id.pending_list_view);
                // Pending tasks and videos are skipped during induction, and so is the 117 refresh
                // in onResume.
                if (!isInductionAvailable) {
                    getPendingWork();
                }
                // influenceObject is null when the cache was empty or invalid; showInfluenceView
                // then leaves the card in its layout state.
                showInfluenceView(homeScreenUserInfoView, influenceObject, influenceData);
                showShareAchievement(homeScreenUserInfoView);
                WebView mainWebView = homeScreenUserInfoView.findViewById(R.id.main_web_view);
                String homePageUrl = AppPreference.getString("homePageUrl", context);
                // The embedded home page appears only when a homePageUrl is cached; setWebView
                // prefixes it with the server URI.
                if (null != homePageUrl && !homePageUrl.isEmpty()) {
                    setWebView(mainWebView, homePageUrl);
                }

                ImageView referImageView = homeScreenUserInfoView.findViewById(R.id.refer_friend_image_view);
                setReferFriendBanner(referImageView);
                setPossibleCabView(homeScreenUserInfoView);
                // The community banner shows while the stored community count is below 5: a count
                // of 4 shows it, 5 or more leaves it in its layout state.
                int communityCount = AppPreference.getInt("communityCount", context);
                if (communityCount < 5) {
                    setFacebookBanner(homeScreenUserInfoView);
                }
                mainHomeScreenLayout.addView(homeScreenUserInfoView, 2);
                // The glucose card is visible only when diabetes data is complete and the user is
                // not in induction.
                final boolean isDiabetesComplete = AppPreference.getBoolean("diabetes_flag", TWApp.appContext);
                FrameLayout glucoseGraphCardView = rootView.findViewById(R.id.glucose_graph_card_view);
                if (isDiabetesComplete && !isInductionAvailable) {
                    glucoseGraphCardView.setVisibility(View.VISIBLE);
                    displayGlucoseGraph(homeScreenUserInfoView);
                } else {
                    glucoseGraphCardView.setVisibility(View.GONE);
                }
                try {
                    // Client id and email are attached to crash reports; a failure here is
                    // recorded and setup continues.
                    FirebaseCrashlytics.getInstance().setCustomKey("ClientId", session.getClientId());
                    FirebaseCrashlytics.getInstance().setCustomKey("Email", session.getEmailId());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // Uses the challenge data already cached; a fresh copy arriving from the 160
                // request in onResume calls challengePopup again.
                challengePopup();
                // Force-sync reminder: 259200 s is three days and 86400 s is one day. With the
                // last sync four days ago, the last alert two days ago and a network, the dialog
                // shows; a stored value of 0 for either time suppresses it. sync_alert is read
                // here but not written.
                Long lastSyncDate = AppPreference.getLong("last_sync", TWApp.appContext);
                final Long syncAlertDate = AppPreference.getLong("sync_alert", TWApp.appContext);
                long currentDate = new Date().getTime();
                long daysDiffSyncDate = currentDate - lastSyncDate;
                long daysDiffAlertDate = currentDate - syncAlertDate;

                final boolean isSyncDateDiscrepancy = lastSyncDate > 0 && daysDiffSyncDate >= (259200 * 1000L);
                final boolean isSyncAlertDiscrepancy = syncAlertDate > 0 && daysDiffAlertDate >= (86400 * 1000L);
                if (isSyncDateDiscrepancy && isSyncAlertDiscrepancy && !Utility.isOffline(getContext())) {
                    String syncMessage = "You didn't synced your data for long time. Sync now!";
                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                    alertDialogManager.showAlertDialogForForceSync(getActivity(), "", syncMessage);
                }
            }
            // The handler is rebuilt on the final root view before the screen-open event is
            // posted.
            uiHandler = new UIhandler(rootView);
            Utility.postEventTracker("paid_home", "OPEN", context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Builds the influence card from the cached object. The score label and colours follow
     * influential_score (Medium blue, Low red, anything else green), and one pager page combines
     * three title/total/score pairs. A missing key makes getString throw, and the catch leaves the
     * card as far as it had got.
     */
    public void showInfluenceView(View rootView, JSONObject influenceObject, String influenceData) {
        if (null != influenceObject && null != influenceData && !influenceData.isEmpty()) {
            influencePager = rootView.findViewById(R.id.influence_pager);
            influenceLayout = rootView.findViewById(R.id.influence_layout);
            TextView score_text_view = rootView.findViewById(R.id.influenceScroreTextView);
            TextView improve_score = rootView.findViewById(R.id.improve_score);
            TextView score_title = rootView.findViewById(R.id.influenceScroreTitle);
            View score_view = rootView.findViewById(R.id.influenceScoreView);
            score_text_view.setTypeface(null, Typeface.BOLD);
            improve_score.setTypeface(null, Typeface.BOLD);
            score_title.setTypeface(null, Typeface.BOLD);
            ImageView influeceInfoImageView = rootView.findViewById(R.id.info);
            influeceInfoImageView.setOnClickListener(v->openInfoDialog());
            improve_score.setOnClickListener(v->referralView("paid_7dc_referral_home_influence"));
            try {
                // Reset on every call so that a hidden card reports zero pages to its adapter.
                influenceArray = new JSONArray();
                if (isDisplay) {
                    String influencialScore = influenceObject.getString("influential_score");
                    score_title.setText(" " + influencialScore);
                    if ("Medium".equalsIgnoreCase(influencialScore)) {
                        improve_score.setBackground(getResources().getDrawable(R.drawable.rounded_blue_corner));
                        score_view.setBackgroundColor(getResources().getColor(R.color.light_blue_color));
                        score_title.setTextColor(getResources().getColor(R.color.light_blue_color));
                    } else if ("Low".equalsIgnoreCase(influencialScore)) {
                        improve_score.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                        score_view.setBackgroundColor(getResources().getColor(R.color.light_red));
                        score_title.setTextColor(getResources().getColor(R.color.light_red));
                    } else {
                        improve_score.setBackground(getResources().getDrawable(R.drawable.rouned_green_corner));
                        score_view.setBackgroundColor(getResources().getColor(R.color.light_sea_green));
                        score_title.setTextColor(getResources().getColor(R.color.light_sea_green));
                    }

                    // The page object starts as a fresh copy of the whole cached JSON and gains
                    // title, total and score keys for referrals, package purchases and referral
                    // earnings; for example, total comes from total_app_download and score from
                    // app_downloads.
                    JSONObject influenceDataObject = new JSONObject(influenceData);
                    influenceDataObject.put("title", "People referred");
                    influenceDataObject.put("total", influenceObject.getString("total_app_download"));
                    influenceDataObject.put("score", influenceObject.getString("app_downloads"));

                    influenceDataObject.put("title2", "Package Bought");
                    influenceDataObject.put("total2", influenceObject.getString("total_package_bought"));
                    influenceDataObject.put("score2", influenceObject.getString("package_bought"));

                    influenceDataObject.put("title3", "Referral Earned");
                    influenceDataObject.put("total3", influenceObject.getString("total_referral_earned"));
                    influenceDataObject.put("score3", influenceObject.getString("referral_earned"));
                    influenceArray.put(influenceDataObject);
                    influenceLayout.setVisibility(View.VISIBLE);
                    updateInfluenceLayout(influenceData, rootView);
                } else {
                    influenceLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the card when the influence array has pages, hides the dots when there are fewer than
     * two, and binds InfluenceAdapter to the pager. With the single page that showInfluenceView
     * builds, the dots are hidden.
     */
    private void updateInfluenceLayout(String influenceData, View rootView) {
        final Handler handler = new Handler();
        CirclePageIndicator mInfluenceCircleIndicator = rootView.findViewById(R.id.hs_circle_indicator2);
        if (influencePager != null) {
            if (influenceArray.length() > 0) {
                influenceLayout.setVisibility(View.VISIBLE);
            } else {
                influenceLayout.setVisibility(View.GONE);
            }
            if (influenceArray.length() < 2) {
                mInfluenceCircleIndicator.setVisibility(View.GONE);
            }
            if (null != mInfluenceCircleIndicator) {
                try {
                    mInfluenceCircleIndicator.setPageColor(getResources().getColor(R.color.grey));
                    final float density = getResources().getDisplayMetrics().density;
                    mInfluenceCircleIndicator.setStrokeWidth(1.0f);
                    // Influence dots are 3 dp, half the radius used by the score and banner
                    // indicators.
                    mInfluenceCircleIndicator.setRadius(3 * density);
                    mInfluenceCircleIndicator.setFillColor(getResources().getColor(R.color.orangeForTab));
                    influencePager.setAdapter(new InfluenceAdapter(getChildFragmentManager()));
                    mInfluenceCircleIndicator.setViewPager(influencePager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final Runnable Update = () -> {
                if (currentInflucePage == influenceArray.length()) {
                    currentInflucePage = 0;
                }
                influencePager.setCurrentItem(currentInflucePage++, true);
            };
        }
    }

    /**
     * Turns each influenceArray object into an InfluenceFragment holding three title/total/score
     * triples and its position. Totals and scores were stored as strings; optInt converts them, so
     * "12" becomes 12 and a non-numeric value becomes 0.
     */
    public class InfluenceAdapter extends FragmentStatePagerAdapter {
        public InfluenceAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new InfluenceFragment();
            try {
                if (null != influenceArray && influenceArray.length() > position) {
                    Bundle data = new Bundle();
                    JSONObject object = influenceArray.getJSONObject(position);
                    if (null != object) {
                        String title1 = object.optString("title");
                        int total1 = object.optInt("total");
                        int score1 = object.optInt("score");
                        data.putString("title", title1);
                        data.putInt("total", total1);
                        data.putInt("score", score1);

                        String title2 = object.optString("title2");
                        int total2 = object.optInt("total2");
                        int score2 = object.optInt("score2");
                        data.putString("title2", title2);
                        data.putInt("total2", total2);
                        data.putInt("score2", score2);

                        String title3 = object.optString("title3");
                        int total3 = object.optInt("total3");
                        int score3 = object.optInt("score3");
                        data.putString("title3", title3);
                        data.putInt("total3", total3);
                        data.putInt("score3", score3);
                        data.putInt("position", position);
                        fragment.setArguments(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        /**
         * Reads influenceArray at call time, so the count follows whatever showInfluenceView built
         * last.
         */
        @Override
        public int getCount() {
            if (null != influenceArray) {
                return influenceArray.length();
            } else {
                return 0;
            }
        }

        /**
         * Each influence page fills the whole pager width.
         */
        @Override
        public float getPageWidth(int position) {
            return 1;
        }
    }

    /**
     * Weight reminder, used as the last fallback of showMotivationAlerts. It fires when both the
     * last reminder and the newest weight entry are more than 9 days old by
     * Utility.checkDifferenceDate: a reminder 12 days ago with a weight 10 days ago shows it,
     * while a weight 8 days ago does not. No weight record, or a null weight, means no reminder.
     */
    private void showWeightUpdateAlerts() {
        Long weightDate = AppPreference.getLong("weightupdate", TWApp.appContext);
        long diffdate = Utility.checkDifferenceDate(weightDate);
        // Newest weight record: ordered by DATE descending and limited to one row.
        WeightRecord wt = Select.from(WeightRecord.class)
                .orderBy("DATE DESC")
                .limit("1")
                .first();
        if (null != wt && wt.weight != null) {
            long wtdiff = Utility.checkDifferenceDate(wt.date.getTime());
            if (diffdate > 9 && wtdiff > 9) {
                // Stamped before the dialog opens, so the next check waits another 9 days; the
                // dialog is not cancelable, so the user has to act on it.
                AppPreference.putLong("weightupdate", new Date().getTime(), TWApp.appContext);
                FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                DialogFragment dialogFragment = new WeightUpdateAlert();
                dialogFragment.setCancelable(false);
                dialogFragment.show(ft, "weight_update");
                showNVPopup = false;
            }
        }
    }

    /**
     * Picks at most one weekly nudge from an if-else chain in fixed priority, each nudge tied to a
     * weekday and to its own six-day cool-down stamp. When none applies it falls back to the
     * nutrition certificate or course alert, and finally to the weight reminder. dayOfTheWeek is
     * the short weekday name in the device's default locale, compared case-insensitively with
     * English abbreviations such as tue.
     */
    private void showMotivationAlerts() {
        try {
            if (!showNVPopup) return;
            Bundle bundle = new Bundle();
            // One transaction is shared by the video alerts; the certificate branch begins its
            // own.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            int sponseredCount = AppPreference.getInt("milestoneCount", getActivity());
            boolean milestoneAlertShow = AppPreference.getBoolean("canShowMilesStoneAnim", context);
            // The milestone animation is a one-shot flag cleared before showing. It does not close
            // showNVPopup, so one of the alerts below may open on top of it in the same pass.
            if (milestoneAlertShow) {
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "KIDSSPONSERED_ANIMATION", "KIDSSPONSERED_ANIMATION", "PAID_USER");
                AppPreference.putBoolean("canShowMilesStoneAnim", false, context);
                GifAnimationDialog animAlert = new GifAnimationDialog();
                Bundle args = new Bundle();
                args.putString("animationFor", "sponsered");
                args.putInt("sponsercount", sponseredCount);
                animAlert.setArguments(args);
                animAlert.show(getActivity().getSupportFragmentManager(), "animation_gif");
            }

            String dayOfTheWeek = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            Long shownLittleVoiceTime = AppPreference.getLong("LITTLE_VOICE_SHOWN_TIME", TWApp.appContext);
            Long shownHomePageVideoTime = AppPreference.getLong("IS_HP_VIDEO_SHOWN_TIME", TWApp.appContext);
            Long shownHomeTimePageVideoTime = AppPreference.getLong("IS_HPTIME_VIDEO_SHOWN_TIME", TWApp.appContext);
            Long shownMotivationFormTime = AppPreference.getLong("isMotivationFormShown", TWApp.appContext);
            Long certificateDate = AppPreference.getLong("lastcert", TWApp.appContext);
            Long lastNutriCertCourseDate = AppPreference.getLong("nutricourseshown", TWApp.appContext);
            String nutriCourseCompletePercentage = AppPreference.getString("ntlCoursePer", TWApp.appContext);
            // Days since each stored time. Together with the weekday match, a cool-down of more
            // than 6 days lets a branch fire on one of its weekdays and then wait for the next.
            int daysForShownLittleVoice = Utility.checkDifferenceDate(shownLittleVoiceTime);
            int daysForShownHomePageVideo = Utility.checkDifferenceDate(shownHomePageVideoTime);
            int daysForShownHomeTimePageVideo = Utility.checkDifferenceDate(shownHomeTimePageVideoTime);
            int daysForShownMotivationForm = Utility.checkDifferenceDate(shownMotivationFormTime);
            int daysForShownCertificate = Utility.checkDifferenceDate(certificateDate);
            int daysforNutriCertCourse = Utility.checkDifferenceDate(lastNutriCertCourseDate);
            String lvVideoPlayedString = AppPreference.getString("IS_LV_VIDEO_WATCHED", TWApp.appContext);
            String isHomeTimeVideoPlay = AppPreference.getString("IS_PRIORITY_FORM_FILLED", TWApp.appContext);
            String isMotivation = AppPreference.getString("motivation_notification", TWApp.appContext);
            String isNutri = AppPreference.getString("isnutricert", context);
            String nutriCourseImage = AppPreference.getString("nutriimage", getContext());
            String nutriCourseVideo = AppPreference.getString("nutripage", getContext());

            // Little Voice video not yet watched, a Tuesday, and more than 6 days since
            // LITTLE_VOICE_SHOWN_TIME: opens the video alert for videoId 14 and stamps that time.
            if (Utility.isNotNull(lvVideoPlayedString) && lvVideoPlayedString.equalsIgnoreCase("false") && dayOfTheWeek.equalsIgnoreCase("tue") && daysForShownLittleVoice > 6) {
                VideoAlertFragment videoAlert = new VideoAlertFragment();
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "LITTLE_VOICE_INAPP", "LITTLE_VOICE_INAPP", "PAID_USER");
                bundle.putString("videoThumbnailUrl", "https://assets.example/thumbnail_images/Your%20Little%20Voice.png");
                if ("Hindi".equalsIgnoreCase(locale)) {
                    bundle.putString("videoAbout", "आपने अभी तक यह विडियो पूरा देखा नहीं है। यह हमारे प्रोग्राम के सबसे महत्वपूर्ण विडियो में से एक है। \n\nक्या आप कृपया अभी  इसे देखेंगे? यह बस 7-8 मिनिट का है।");
                    bundle.putString("VIDEO_BUTTON", "अभी देखें");
                } else {
                    bundle.putString("videoAbout", "You have still not completed watching this video. It is one of the most important videos of our program. \n\nCan you please watch it now? It’s just 7-8 minutes long.");
                    bundle.putString("VIDEO_BUTTON", "Watch Now");
                }
                bundle.putString("VideoTitle", "");
                bundle.putString("videoID", "14");
                bundle.putString("VideoUrl", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile&videoId=14");
                videoAlert.setCancelable(false);
                videoAlert.setArguments(bundle);
                videoAlert.show(ft, "video_notification");
                AppPreference.putLong("LITTLE_VOICE_SHOWN_TIME", new Date().getTime(), TWApp.appContext);
                showNVPopup = false;
            } else if (Utility.isNotNull(lvVideoPlayedString) && lvVideoPlayedString.equalsIgnoreCase("true") && Utility.isNotNull(isHomeTimeVideoPlay) && isHomeTimeVideoPlay.equalsIgnoreCase("false") && dayOfTheWeek.equalsIgnoreCase("sun") && daysForShownHomeTimePageVideo > 6) {
                VideoAlertFragment videoAlert = new VideoAlertFragment();
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "PRIORITY_FORM_INAPP", "PRIORITY_FORM_INAPP", "PAID_USER");
                bundle.putString("videoThumbnailUrl", "https://assets.example/MobileBanner/Make-your-Health.png");
                if ("Hindi".equalsIgnoreCase(locale)) {
                    bundle.putString("videoAbout", "आपने अपना प्राइऑरटी फॉर्म पूरा नहीं भरा है। यह बहुत महत्वपूर्ण कार्य है।  \n\nइस प्रोग्राम में आपकी सफलता इस कार्य पर निर्भर करती है।");
                    bundle.putString("VideoTitle", "क्या हैल्थ आपके लिए प्राइऑरटी है?");
                    bundle.putString("VIDEO_BUTTON", "अपना फॉर्म पूरा करें");
                } else {
                    bundle.putString("videoAbout", "You have not completed your Priority Form. It’s a super important activity. \n\nYour success in the program depends on this activity.");
                    bundle.putString("VideoTitle", "Is Health your Priority ?");
                    bundle.putString("VIDEO_BUTTON", "Complete your form");
                }
                bundle.putString("VideoUrl", "Psychology");
                videoAlert.setCancelable(false);
                videoAlert.setArguments(bundle);
                videoAlert.show(ft, "video_notification");
                AppPreference.putLong("IS_HPTIME_VIDEO_SHOWN_TIME", new Date().getTime(), TWApp.appContext);
                showNVPopup = false;
            } else if (Utility.isNotNull(lvVideoPlayedString) && lvVideoPlayedString.equalsIgnoreCase("false") && (dayOfTheWeek.equalsIgnoreCase("sun") && daysForShownHomePageVideo > 6)) {
                VideoAlertFragment videoAlert = new VideoAlertFragment();
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "PRIOIRITY_VIDEO_INAPP", "PRIOIRITY_VIDEO_INAPP", "PAID_USER");
                bundle.putString("videoThumbnailUrl", "https://assets.example/thumbnail_images/Priority.png");
                if ("Hindi".equalsIgnoreCase(locale)) {
                    bundle.putString("videoAbout", "आपने अभी तक यह विडियो पूरा नहीं देखा है। कृपया इसे देखें। \n\nयह 3 सबसे महत्वपूर्ण विडियो में से एक है।");
                    bundle.putString("VIDEO_BUTTON", "अभी देखें");
                } else {
                    bundle.putString("videoAbout", "You have not yet completed watching this video. Please watch it. \n\nIt’s one of the 3 most important videos.");
                    bundle.putString("VIDEO_BUTTON", " Watch Now");
                }
                bundle.putString("VideoTitle", "");
                bundle.putString("VideoUrl", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile&videoId=7");
                videoAlert.setCancelable(false);
                videoAlert.setArguments(bundle);
                videoAlert.show(ft, "video_notification");
                AppPreference.putLong("IS_HP_VIDEO_SHOWN_TIME", new Date().getTime(), TWApp.appContext);
                showNVPopup = false;
            } else if (Utility.isNotNull(isMotivation) && isMotivation.equalsIgnoreCase("CONDITION_1") && dayOfTheWeek.equalsIgnoreCase("thu") && daysForShownMotivationForm > 6) {
                VideoAlertFragment videoAlert = new VideoAlertFragment();
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "MOTIVATION_FORM_INAPP", "MOTIVATION_FORM_INAPP", "PAID_USER");
                bundle.putString("videoThumbnailUrl", "https://i.postimg.cc/26jxfK0x/Make-your-Health-1.png");
                if ("Hindi".equalsIgnoreCase(locale)) {
                    bundle.putString("videoAbout", "आपने अपना मोटिवेशन फॉर्म पूरा नहीं भरा है। यह फॉर्म आपकी सफलता के लिए महत्वपूर्ण है। कृपया इसे अभी भरें।");
                    bundle.putString("VideoTitle", "प्रेरित होइए");
                    bundle.putString("VIDEO_BUTTON", "प्रेरित होइए! फॉर्म भरिए");
                } else {
                    bundle.putString("videoAbout", "You have not completed your Motivation Form. This form is critical to your success. Please fill it now.");
                    bundle.putString("VideoTitle", "Get Motivated");
                    bundle.putString("VIDEO_BUTTON", "Get Motivated ! Fill Form");
                }
                bundle.putString("VideoUrl", "Psychology");
                videoAlert.setCancelable(false);
                videoAlert.setArguments(bundle);
                videoAlert.show(ft, "video_notification");
                AppPreference.putLong("isMotivationFormShown", new Date().getTime(), TWApp.appContext);
                showNVPopup = false;
            } else if (Utility.isNotNull(isMotivation) && isMotivation.equalsIgnoreCase("CONDITION_2") && dayOfTheWeek.equalsIgnoreCase("thu") && daysForShownMotivationForm > 6) {
                VideoAlertFragment videoAlert = new VideoAlertFragment();
                Utility.setFirebaseProperties(getActivity(), "HOME_SCREEN", "MOTIVATION_WHY_INAPP", "MOTIVATION_WHY_INAPP", "PAID_USER");
                bundle.putString("videoThumbnailUrl", "https://assets.example/thumbnail_images/Bigger-the-Why-trial.png");
                if ("Hindi".equalsIgnoreCase(locale)) {
                    bundle.putString("videoAbout", "आपने अभी तक यह विडियो पूरा देखा नहीं है। कृपया इसे देखें। आपकी सफलता के लिए यह बहुत ही महत्वपूर्ण विडियो है।");
                    bundle.putString("VideoTitle", "\u091c\u093f\u0924\u0928\u093e \u092c\u095c\u093e '\u0915\u094d\u092f\u094b\u0902', \u0909\u0924\u0928\u093e \u0939\u0940 \u0906\u0938\u093e\u0928 '\u0915\u0948\u0938\u0947'\u0964");
                    bundle.putString("VIDEO_BUTTON", "अभी देखें");
                } else {
                    bundle.putString("videoAbout", "You have not yet completed watching this video. Please watch it. It is a super critical video for your success.");
                    bundle.putString("VideoTitle", "Bigger the WHY, Easier the HOW");
                    bundle.putString("VIDEO_BUTTON", "Watch Now");
                }
                bundle.putString("VideoUrl", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile&videoId=12");
                videoAlert.setCancelable(false);
                videoAlert.setArguments(bundle);
                videoAlert.show(ft, "video_notification");
                AppPreference.putLong("isMotivationFormShown", new Date().getTime(), TWApp.appContext);
                showNVPopup = false;
            } else {
                // When isnutricert is set at all, this branch owns the fallback: a certificate
                // alert (success with the nutricount value when the flag is true, failure
                // otherwise) shows if none was shown before or the last one was more than 15 days
                // ago. On the days in between nothing else runs, not even the weight reminder.
                if (Utility.isNotNull(isNutri)) {
                    if (certificateDate == 0 || daysForShownCertificate > 15) {
                        if (isNutri.equalsIgnoreCase("true")) {
                            bundle.putString("status", "success");
                            String ttl = AppPreference.getString("nutricount", context);
                            bundle.putString("success_key", ttl);
                        } else {
                            bundle.putString("status", "failure");
                        }
                        ft = getActivity().getSupportFragmentManager().beginTransaction();
                        NutriCertAlertFragment certAlertFragment = new NutriCertAlertFragment();
                        certAlertFragment.setCancelable(false);
                        certAlertFragment.setArguments(bundle);
                        certAlertFragment.show(ft, "certificate_notification");
                        AppPreference.putLong("lastcert", new Date().getTime(), TWApp.appContext);
                        showNVPopup = false;
                    }
                } else if (Utility.isNotNull(nutriCourseCompletePercentage) && Long.parseLong(nutriCourseCompletePercentage) < 70 && Utility.isNotNull(nutriCourseImage) && Utility.isNotNull(nutriCourseVideo) && (dayOfTheWeek.equalsIgnoreCase("mon") || dayOfTheWeek.equalsIgnoreCase("wed") || dayOfTheWeek.equalsIgnoreCase("sat")) && (lastNutriCertCourseDate == 0 || daysforNutriCertCourse > 0)) {
                    VideoAlertFragment videoAlert = new VideoAlertFragment();
                    bundle.putString("videoThumbnailUrl", nutriCourseImage);
                    bundle.putString("VideoTitle", "Become Nutri-Literate");
                    bundle.putString("VIDEO_BUTTON", "Watch Now");
                    bundle.putString("VideoUrl", nutriCourseVideo);
                    bundle.putBoolean("isnutrialert", true);
                    videoAlert.setCancelable(false);
                    videoAlert.setArguments(bundle);
                    videoAlert.show(ft, "video_notification");
                    AppPreference.putLong("nutricourseshown", new Date().getTime(), TWApp.appContext);
                    showNVPopup = false;
                } else {
                    // Reached only when neither the nutrition flag nor the course nudge applies.
                    showWeightUpdateAlerts();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on every return to the screen: finishes the pending-task round trip, refreshes pending
     * videos and the day-3 challenge data over the network, and rebuilds the add-on pager and tabs
     * after symptoms were added.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("DashBoardJalvotia");
        // Set by a tap on a pending-task row; cleared first so the resync runs once per tap.
        if (AppPreference.getBoolean("isFromPendingTask", getContext())) {
            AppPreference.putBoolean("isFromPendingTask", false, getContext());
            Utility.syncDataService("getPendingTask");
        }
        // Pending videos (action 117) are refreshed only when online, outside induction and for
        // active or frozen clients; UIhandler handles the reply.
        if (!Utility.isOffline(context) && !isInductionAvailable) {
            if (session.getClientStatus().equalsIgnoreCase("active") || session.getClientStatus().equalsIgnoreCase("frozen")) {
                MainController.getMainController().processAction(117, uiHandler, null);
            }
        }
        boolean isDay3ChallengeData = false;
        Calendar myCalendar = Calendar.getInstance();
        int hours = myCalendar.get(Calendar.HOUR_OF_DAY);

        // Day-3 challenge data: with nothing cached it is fetched at once; otherwise it is fetched
        // once a day from 6 a.m., when the stored sync date differs from dateStr. The reply
        // handler writes that date, so a fetch at 8 a.m. blocks later resumes that day, and a
        // resume at 5 a.m. fetches nothing. isDay3ChallengeData keeps both requests from going out
        // in one pass.
        if (!Utility.isOffline(context) && !Utility.isForFreeUser()) {
            String challengeDay3 = AppPreference.getString("challengeDay3", context);
            if (challengeDay3 == null || challengeDay3.isEmpty()) {
                isDay3ChallengeData = true;
                Map<String, Object> data = new HashMap<>();
                data.put("challengeId", String.valueOf(3));
                MainController.getMainController().processAction(160, uiHandler, data);
            }

            if (hours >= 6 && !dateStr.equals(AppPreference.getString("syncTimeOnceDayWiseChallengeActive", context)) && !isDay3ChallengeData) {
                Map<String, Object> data = new HashMap<>();
                data.put("challengeId", String.valueOf(3));
                MainController.getMainController().processAction(160, uiHandler, data);
            }
        }

        // isSymptomsAdded is a one-shot signal: the add-on list is re-read, the banner pager and
        // tab strip are rebuilt with the icon for the current locale, and then the flag is
        // cleared.
        if (AppPreference.getBoolean("isSymptomsAdded", context)) {
            homePageAddOnStr = AppPreference.getString("getHomePageAddOn", context);
            String symptomIcon = AppPreference.getString("videoTutorialIcon", TWApp.appContext);
            if ("Hindi".equalsIgnoreCase(locale)) {
                String symptomTutorialHiIcon = AppPreference.getString("videoTutorialIconHi", context);
                if (symptomTutorialHiIcon != null && !symptomTutorialHiIcon.isEmpty()) {
                    symptomIcon = symptomTutorialHiIcon;
                }
            }
            setAddOnView(homeScreenUserInfoView, symptomIcon);
            setTabLayout(homeScreenUserInfoView);
            AppPreference.putBoolean("isSymptomsAdded", false, context);
        }
    }

    /**
     * Fails fast when the host does not implement FragmentInteractionListener, since all
     * navigation relies on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
        }
    }

    /**
     * Cleared on detach; click handlers that check for null then do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }

    /**
     * Stops the three Timer threads; otherwise their tasks would keep posting page changes to
     * pagers of a destroyed view.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
        }
        if (videoTimer != null) {
            videoTimer.cancel();
        }
        if (achievementTimer != null) {
            achievementTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * The chart gesture and value callbacks are registered on the glucose chart but left empty;
     * dragging, zooming and the marker come from the chart's own settings.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Draws one glucose series over a window of dates. The meal type of the newest reading (the
     * highest value on ties) picks which readings are shown. The x axis runs from five days before
     * the first reading to five days after the last, one slot per day, with a day-month label for
     * each slot.
     */
    private void displayGlucoseGraph(View rootView) {
        LineChart chart = rootView.findViewById(R.id.chart);
        chart.setOnChartGestureListener(this);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);
        Button viewGraph = rootView.findViewById(R.id.viewgraph);
        Button addGraph = rootView.findViewById(R.id.addGraph);

        viewGraph.setOnClickListener(v -> homeScreenListener.onFragmentInteraction("viewGlucose"));
        addGraph.setOnClickListener(v -> homeScreenListener.onFragmentInteraction("GlucoseFrag"));

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);

        chart.setNoDataText("No Glucose value added.");
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);

        // Tapped points show the custom_marker_view layout as a floating marker.
        MarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);

        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        // The x axis animates over 2000 ms on the first draw.
        chart.animateX(2000);

        XAxis xAxis = chart.getXAxis();
        xAxis.setAvoidFirstLastClipping(false);
        // The x axis starts at 0, and the y values start at 30 on both axes; the right axis is
        // hidden.
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setInverted(false);
        leftAxis.setAxisMinimum(30f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setAxisMinimum(30f);

        List<Entry> values = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();

        // Newest reading by date, highest glucose first on ties; only its mealType is used.
        GlucoseGraph highGrap = Select.from(GlucoseGraph.class)
                .orderBy("DATE_VALUE DESC, GLUCOSE_VALUE DESC").first();
        List<GlucoseGraph> lincChartList = null;
        if (null != highGrap) {
            viewGraph.setVisibility(View.VISIBLE);
            addGraph.setVisibility(View.GONE);
            // All readings of that meal type in ascending date order, so the first and last
            // entries give the date range.
            lincChartList = Select.from(GlucoseGraph.class)
                    .where(Condition.prop("MEAL_TYPE").eq(highGrap.mealType))
                    .orderBy("DATE_VALUE").list();
        } else {
            viewGraph.setVisibility(View.GONE);
            addGraph.setVisibility(View.VISIBLE);
        }

        if (null != lincChartList && lincChartList.size() > 0) {
            long mValue = 1;
            // Span in days between the last and first readings; mValue is at least 1, even when
            // all readings share one date.
            long diff = Utility.getDateDiff(lincChartList.get(lincChartList.size() - 1).dateValue, lincChartList.get(0).dateValue, TimeUnit.DAYS);
            if (diff > 0) {
                mValue = diff;
            }

            // Window: start 5 days before the first reading and run 11+mValue slots. Readings
            // spanning 3 days give 14 slots, x 0 to 13, with the first reading at x 5, the last at
            // x 8 and 5 trailing days.
            Calendar c = Calendar.getInstance();
            c.setTime(lincChartList.get(0).dateValue);
            c.add(Calendar.DAY_OF_MONTH, -5);
            for (int i = 0; i < 11 + mValue; i++) {

                for (int j = 0; j < lincChartList.size(); j++) {
                    // A slot gets a point only when a reading's Date equals the slot time exactly,
                    // and only the first such reading is used; days without a match get a label
                    // but no point.
                    if (c.getTime().equals(lincChartList.get(j).dateValue)) {
                        values.add(new Entry(i, lincChartList.get(j).glucoseValue.floatValue()));
                        break;
                    }
                }
                Date currentDate = c.getTime();
                int date = Utility.getDayofMonth(currentDate);
                int month = Utility.getMonth(currentDate);
                // Label is the day of month and the month name from Utility.montharr, indexed by
                // the calendar month.
                list.add(date + "-" + Utility.montharr[month]);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }

            LineDataSet set1;
            set1 = new LineDataSet(values, " Your " + highGrap.mealType + " Glucose level");
            set1.setColor(getActivity().getResources().getColor(R.color.actionbar_text));
            set1.setCircleColor(getActivity().getResources().getColor(R.color.yellow));
            set1.setLineWidth(1.5f);
            set1.setDrawValues(false);
            // The formatter turns an x value into a label index by truncating it to int.
            xAxis.setValueFormatter((value, axis) -> list.get((int) value));
            LineData data = new LineData(set1);
            chart.setData(data);

            chart.getLegend().setForm(Legend.LegendForm.LINE);

            chart.invalidate();
        } else {
            // No readings for the meal type: the add button replaces the view button and the chart
            // keeps its no-data text.
            viewGraph.setVisibility(View.GONE);
            addGraph.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The terms dialog is shown only when acceptedTerms is false (in any case), the user is online
     * and activation was confirmed. It can be cancelled, so it comes back on the next open while
     * acceptedTerms stays false.
     */
    private void showTermsAndConditions() {
        if (!showNVPopup) return;
        String isTermConditionAccepted = AppPreference.getString("acceptedTerms", TWApp.appContext);
        if (null != isTermConditionAccepted && !isTermConditionAccepted.isEmpty() && isTermConditionAccepted.equalsIgnoreCase("false")) {
            String activationConfirmation = AppPreference.getString("ConfirmActivation", context);
            if (!Utility.isOffline(getContext()) && "true".equalsIgnoreCase(activationConfirmation)) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                DialogFragment dialog = new TermsAndCondition();
                dialog.setCancelable(true);
                dialog.show(ft, "terms_and_condition");
                showNVPopup = false;
            }
        }
    }

    /**
     * Walks the NOTI_ALERT questions in order and opens the first one whose action matches a
     * pending task, whose frequency is ALWAYS or today's short weekday name, and which
     * Utility.isViewable allows, once answers are synced. For example, a question with frequency
     * Mon and action WEIGHT, on a Monday while a WEIGHT task is pending, opens a dialog carrying
     * that task's text.
     */
    private void showServerAlertsNoti() {
        if (!showNVPopup) return;
        final boolean isSyncAnswerDone = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);
        List<PendingTask> pendingTasks = SugarRecord.listAll(PendingTask.class);
        String dayOfTheWeek = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (alertNotiQuestions != null && alertNotiQuestions.size() > 0) {
            String notificationCustomImageUrl = "", title = "", action = "", taskContent = "";
            boolean taskValid = false;
            for (Question question : alertNotiQuestions) {
                JSONObject contentObject = null;
                try {
                    contentObject = new JSONObject(question.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != contentObject) {
                    // Image, title and action come from the question's content JSON; content that
                    // cannot be parsed keeps the values left by the previous question.
                    notificationCustomImageUrl = contentObject.optString("blogImageUrl");
                    title = contentObject.optString("title");
                    action = contentObject.optString("action");
                    // The action match is case-insensitive; task text is passed along only for
                    // WEIGHT and GLUCOSE_UPDATE tasks, in Hindi when the locale is Hindi.
                    for (PendingTask pendingTask : pendingTasks) {
                        if (pendingTask.getAction().equalsIgnoreCase(action)) {
                            if (pendingTask.getAction().equals(menuSelection.WEIGHT.toString()) || pendingTask.getAction().equals(menuSelection.GLUCOSE_UPDATE.toString())) {
                                if ("Hindi".equalsIgnoreCase(locale)) {
                                    taskContent = pendingTask.getContentHi();
                                } else {
                                    taskContent = pendingTask.getContent();
                                }
                            }
                            taskValid = true;
                            break;
                        } else {
                            taskValid = false;
                        }
                    }
                }

                // The first qualifying question opens the dialog and ends the loop.
                if ((question.getFrequency().equalsIgnoreCase("ALWAYS") || dayOfTheWeek.equalsIgnoreCase(question.getFrequency()))
                        && Utility.isViewable(question) && isSyncAnswerDone && taskValid) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DialogFragment dialog = new HomeScreenDialog();
                    Bundle args = new Bundle();
                    args.putString("title", title);
                    args.putBoolean("isImage", Utility.isNotNull(notificationCustomImageUrl));
                    args.putString("imageUrl", notificationCustomImageUrl);
                    args.putString("action", action);
                    args.putString("from", "task");
                    if (Utility.isNotNull(taskContent)) {
                        args.putString("content", taskContent);
                    }
                    args.putInt("questionId", question.getQuestionId());
                    dialog.setArguments(args);
                    dialog.setCancelable(true);
                    dialog.show(ft, "home_screen_dialog");
                    showNVPopup = false;
                    break;
                }
            }
        }
    }

    /**
     * NPS survey built from the first NPS_ALERT question only. If an npsAlertDate is stored and
     * fewer than 7 days have passed since it, nothing shows; otherwise the dialog opens when the
     * question is viewable and answers are synced. The dialog is not cancelable.
     */
    private void showNPS() {
        if (!showNVPopup) return;
        final boolean isSyncAnswerDone = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);
        try {
            if (alertNPSQuestions != null && alertNPSQuestions.size() > 0) {
                int daysDiff = 0;
                String npsAlertDate = AppPreference.getString("npsAlertDate", context);
                if (null != npsAlertDate && !npsAlertDate.isEmpty()) {
                    // A parse error here goes to the outer catch, so no survey shows in that pass.
                    Date convertedNPSDate = dateFormat.parse(npsAlertDate);
                    Date convertedCurrentDate = dateFormat.parse(dateStr);
                    if (convertedNPSDate != null && convertedCurrentDate != null) {
                        daysDiff = Utility.getDateDifferenceInDays(convertedNPSDate, convertedCurrentDate);
                    }
                }

                if (null != npsAlertDate && !npsAlertDate.isEmpty() && daysDiff < 7) {
                    return;
                }

                // title1 and title2 become the dialog's two messages; invalid content leaves them
                // empty and the dialog still opens.
                String title1 = "", title2 = "";
                if (Utility.isNotNull(alertNPSQuestions.get(0).getContent())) {
                    JSONObject contentObject = null;
                    try {
                        contentObject = new JSONObject(alertNPSQuestions.get(0).getContent());
                        title1 = contentObject.optString("title1");
                        title2 = contentObject.optString("title2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (Utility.isViewable(alertNPSQuestions.get(0)) && isSyncAnswerDone) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DialogFragment dialog = new NPSScreenDialog();
                    Bundle args = new Bundle();
                    args.putString("message1", title1);
                    args.putString("message2", title2);
                    args.putInt("questionId", alertNPSQuestions.get(0).getQuestionId());
                    dialog.setArguments(args);
                    dialog.setCancelable(false);
                    dialog.show(ft, "nps_screen_dialog");
                    showNVPopup = false;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Influence dialog at most once a day, and not while showInfluencePopup is set after a true
     * dismiss. The stored count resets to 0 when today is later than influenceDialogDate, and a
     * count of 1 stops it. The count and date are written before the dialog shows.
     */
    private void showInfluanceDialog() {
        if (!showNVPopup) return;
        if (!isDisplay) return;
        Calendar myCalendar = Calendar.getInstance();
        int date = myCalendar.get(Calendar.DAY_OF_MONTH);
        int month = myCalendar.get(Calendar.MONTH);
        int year = myCalendar.get(Calendar.YEAR);
        String todayDay = date + "-" + month + "-" + year;
        String influeceDate = AppPreference.getString("influenceDialogDate", getContext());
        Date currentDate = null;
        Date influenceDateValue = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            currentDate = simpleDateFormat.parse(todayDay);
            influenceDateValue = simpleDateFormat.parse(influeceDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the stored date is missing or unparsable, the catch leaves influenceDateValue null
        // and the count is not reset.
        if (null != currentDate && null != influenceDateValue && currentDate.compareTo(influenceDateValue) > 0) {
            AppPreference.putInt("influenceDialogCount", 0, context);
        }
        boolean showInfluencePopup = AppPreference.getBoolean("showInfluencePopup", context);
        int influenceDialogCount = AppPreference.getInt("influenceDialogCount", context);
        if (influenceDialogCount == 1 || showInfluencePopup) return;
        AppPreference.putInt("influenceDialogCount", 1, context);
        AppPreference.putString("influenceDialogDate", todayDay, getContext());
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // This fragment is passed in as the dismiss listener, so the dialog's result lands in
            // onDialogDismiss.
            DialogFragment dialog = new InfluenceDialogFragment(this);
            dialog.show(ft, "influeance_screen_dialog");
            showNVPopup = false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the pending work card when local PendingTask rows or cached pendingVideos exist; the
     * video pager and the task list are each shown only when their own source is non-empty.
     */
    private void getPendingWork() {
        List<PendingTask> pendingList = SugarRecord.listAll(PendingTask.class);
        String pendingVideoStr = AppPreference.getString("pendingVideos", getContext());
        JSONArray pendingVideos = null;
        try {
            if (pendingVideoStr != null && !pendingVideoStr.isEmpty()) {
                // Invalid cached JSON is treated the same as no pending videos.
                pendingVideos = new JSONArray(pendingVideoStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ((null != pendingList && pendingList.size() > 0) || (null != pendingVideos && pendingVideos.length() > 0)) {
            pendingWorkView.setVisibility(View.VISIBLE);

            if (null != pendingVideos && pendingVideos.length() > 0) {
                videoViewPager.setVisibility(View.VISIBLE);
                setPendingVideoAdapter(videoViewPager, pendingVideos);
            } else {
                videoViewPager.setVisibility(View.GONE);
            }

            if (null != pendingList && pendingList.size() > 0) {
                pendingListView.setVisibility(View.VISIBLE);
                // Rows are bound by CustomAdapters, and the list is then sized by
                // Utility.setListViewHeightBasedOnChildren.
                CustomAdapters adapter = new CustomAdapters<>(getActivity(), R.layout.pending_task_row, pendingList);
                pendingListView.setAdapter(adapter);
                Utility.setListViewHeightBasedOnChildren(pendingListView, 1);
            } else {
                pendingListView.setVisibility(View.GONE);
            }
        } else {
            pendingWorkView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tab strip from scratch: listeners and tabs are cleared so the calls from
     * onCreateView and onResume don't stack. Order: weight loss, then lab analysis and symptoms
     * when the add-on list has them, then health dollars, certificates, sponsored kids, diet log,
     * medals and report. Each tab's tag picks the action in onTabIconSelected.
     */
    private void setTabLayout(View view) {
        final TabLayout tabLayout = view.findViewById(R.id.home_screen_tabs);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.weight_loss_home, getResources().getString(R.string.tab_weight_loss), getWeightLossValue()))
                .setTag("weight_loss"));
        boolean isLabAnalysisRequited = false, isAddSymptomsRequired = false;
        try {
            // Scans the add-on array for add_symptoms and view_lab; a later entry with the same
            // tag overrides the link. The flag is set before getString, so an entry without a link
            // still adds its tab but keeps the old URL, and the catch ends the scan.
            if (homePageAddOnStr != null && !homePageAddOnStr.isEmpty()) {
                JSONArray addOnArray = new JSONArray(homePageAddOnStr);
                if (addOnArray.length() > 0) {
                    for (int i = 0; i < addOnArray.length(); i++) {
                        JSONObject object = addOnArray.getJSONObject(i);
                        String tagName = object.optString("tag");
                        if ("add_symptoms".equalsIgnoreCase(tagName)) {
                            isAddSymptomsRequired = true;
                            symptomsUrl = object.getString("link");
                            symptomsTag = tagName;
                        }
                        if ("view_lab".equalsIgnoreCase(tagName)) {
                            isLabAnalysisRequited = true;
                            labAnalysisUrl = object.getString("link");
                            labAnalysisTag = tagName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (isLabAnalysisRequited) {
            tabLayout.addTab(tabLayout.newTab()
                    .setCustomView(getCustomTabView(R.drawable.lab_analysis_home, getResources().getString(R.string.tab_lab_analysis), ""))
                    .setTag("lab_analysis"));
        }
        if (isAddSymptomsRequired) {
            tabLayout.addTab(tabLayout.newTab()
                    .setCustomView(getCustomTabView(R.drawable.symptoms_home, getResources().getString(R.string.tab_add_symptoms), ""))
                    .setTag("symptoms"));
        }
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.health_balance_home, getResources().getString(R.string.tab_health_dollar), getHealthDollarValue()))
                .setTag("health"));
        // The certificate count shows 0 when nutricount is missing.
        String nutriCount = AppPreference.getString("nutricount", context);
        if (null == nutriCount) {
            nutriCount = "0";
        }
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.nutri_cert, getResources().getString(R.string.tab_certificates), nutriCount))
                .setTag("certificate"));
        int sponderedCount = AppPreference.getInt("milestoneCount", getActivity());
        // Negative sponsored counts show as 0.
        sponderedCount = sponderedCount < 0 ? 0 : sponderedCount;
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.kids_sponsored_home, getResources().getString(R.string.tab_sponsored), "" + sponderedCount))
                .setTag("sponsored"));

        int dietLogPercentage = AppPreference.getInt("dietLogPercentage", getActivity());
        // Diet log percentage clamped to 0..100: 130 shows as 100 and -5 as 0.
        dietLogPercentage = dietLogPercentage > 100 ? 100 : dietLogPercentage;
        dietLogPercentage = dietLogPercentage < 0 ? 0 : dietLogPercentage;
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.diet_log_home, getResources().getString(R.string.tab_diet_log_percentage), "" + dietLogPercentage))
                .setTag("diet_log"));

        int medalCount = AppPreference.getInt("habitMedalsCount", getActivity());
        medalCount = medalCount < 0 ? 0 : medalCount;
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.habit_medals_home, getResources().getString(R.string.tab_medals), "" + medalCount))
                .setTag("medals"));
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabView(R.drawable.monthly_report_home, getResources().getString(R.string.tab_report), ""))
                .setTag("report"));

        // Reselection also dispatches, so tapping the tab that starts selected (the first one
        // added) still navigates.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabIconSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabIconSelected(tab);
            }
        });
    }

    /**
     * Each tab uses a custom view with an icon, a label and a value, inflated without a parent
     * because the tab owns it.
     */
    private RelativeLayout getCustomTabView(int resourceId, String message, String value) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.home_screen_tab_icon, null);
        ImageView iconImageView = view.findViewById(R.id.tab_icon_image_view);
        TextView messageTextView = view.findViewById(R.id.tab_icon_text_view);
        TextView valueTextView = view.findViewById(R.id.tab_value_text_view);
        valueTextView.setText(value);
        messageTextView.setText(message);
        iconImageView.setImageDrawable(getResources().getDrawable(resourceId));
        return view;
    }

    /**
     * Weight lost is the first record minus the last by DATE: 82.5 then 79.0 gives 3.50, and a
     * gain gives a negative value. It is formatted with two decimals in the default locale.
     */
    private String getWeightLossValue() {
        List<WeightRecord> weightList = Select.from(WeightRecord.class).orderBy("DATE").list();
        float value = (float) 0.0;
        if (null != weightList && weightList.size() > 0) {
            float initialWeight = weightList.get(0).weight.floatValue();
            float currentWeight = weightList.get(weightList.size() - 1).weight.floatValue();
            value = initialWeight - currentWeight;
        }
        return String.format("%.2f", value);
    }

    /**
     * The health dollar value is the balance of the first entry of
     * Utility.getOrderedHDBalanceList(false), truncated, so 12.9 shows 12; an empty list or a null
     * balance shows 0.
     */
    private String getHealthDollarValue() {
        List<HDBalance> hdList = Utility.getOrderedHDBalanceList(false);
        int mhd = 0;
        if (hdList != null && hdList.size() > 0) {
            Double balance = hdList.get(0).getBalance();
            if (balance != null) {
                mhd = balance.intValue();
            }
        }
        return mhd + "";
    }

    /**
     * Maps tab tags to navigation keys. Symptoms and lab open the web view only with a non-empty
     * link and post the tag plus _tab_paid as an event; diet log shows an info dialog instead of
     * navigating. With no listener attached, nothing happens.
     */
    private void onTabIconSelected(TabLayout.Tab tab) {
        if (homeScreenListener != null) {
            switch (tab.getTag().toString()) {
                case "weight_loss":
                    this.homeScreenListener.onFragmentInteraction("weight");
                    break;
                case "health":
                    this.homeScreenListener.onFragmentInteraction("healthDolorList");
                    break;
                case "certificate":
                    this.homeScreenListener.onFragmentInteraction("certificate_lists");
                    break;
                case "sponsored":
                    this.homeScreenListener.onFragmentInteraction("DONATION");
                    break;
                case "medals":
                    this.homeScreenListener.onFragmentInteraction("medals");
                    break;
                case "report":
                    this.homeScreenListener.onFragmentInteraction("monthly_report");
                    break;
                case "symptoms":
                    if (null != symptomsUrl && !symptomsUrl.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("tabLayout", true);
                        bundle.putString("webUrl", symptomsUrl);
                        homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                        Utility.postEventTracker(symptomsTag + "_tab_paid", "CLICK", context);
                    }
                    break;
                case "lab_analysis":
                    if (null != labAnalysisUrl && !labAnalysisUrl.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("tabLayout", true);
                        bundle.putString("webUrl", labAnalysisUrl);
                        homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                        Utility.postEventTracker(labAnalysisTag + "_tab_paid", "CLICK", context);
                    }
                    break;
                case "diet_log":
                    String message = getResources().getString(R.string.diet_log_info);
                    AlertDialogManager alertManager = new AlertDialogManager();
                    alertManager.showAlertDialog(getActivity(), getResources().getString(R.string.tab_diet_log_percentage), message, null);
                    break;
            }
        }
    }

    /**
     * Sets up the tutorial banner: the separate video card is hidden, the add-on pager is built
     * with the tutorial page first, and both the card and the header open HomeVideoActivity with
     * the tutorial page URL when online, or show a toast when offline.
     */
    private void showHealthTutorial(View mainView, TextView tutorialHead) {
        FrameLayout videoTutScrollView = mainView.findViewById(R.id.home_video_card_view);
        videoTutScrollView.setVisibility(View.GONE);
        if (isInductionAvailable) {
            final float scale = context.getResources().getDisplayMetrics().density;
            int padding_10dp = (int) (10 * scale);
            int padding_7dp = (int) (7 * scale);
            // Margins of 10, 7, 10 and 10 dp converted to pixels; density 2 gives 20, 14, 20 and
            // 20.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) videoTutScrollView.getLayoutParams();
            layoutParams.setMargins(padding_10dp, padding_7dp, padding_10dp, padding_10dp);
        }
        // Hindi uses its own icon when one is cached; otherwise the default icon is used.
        String urlImage = AppPreference.getString("videoTutorialIcon", TWApp.appContext);
        if ("Hindi".equalsIgnoreCase(locale)) {
            String symptomTutorialHiIcon = AppPreference.getString("videoTutorialIconHi", context);
            if (symptomTutorialHiIcon != null && !symptomTutorialHiIcon.isEmpty()) {
                urlImage = symptomTutorialHiIcon;
            }
        }
        setAddOnView(mainView, urlImage);
        ImageView healthTutorialImage = mainView.findViewById(R.id.home_video_image_view);
        // An invalid or missing URL falls back to the bundled tutorial image.
        if (Utility.isValidUrl(urlImage)) {
            Glide.with(getContext()).load(urlImage).placeholder(R.drawable.home_tutorial_image).into(healthTutorialImage);
        } else {
            healthTutorialImage.setImageResource(R.drawable.home_tutorial_image);
        }
        videoTutScrollView.setOnClickListener(v -> {
            if (!Utility.isOffline(context)) {
                Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                intent.putExtra("url", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile");
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.no_network_msg), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        tutorialHead.setOnClickListener(v -> {
            if (!Utility.isOffline(context)) {
                Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                intent.putExtra("url", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile");
                startActivity(intent);
            } else {
                Toast.makeText(context, getString(R.string.no_network_msg), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Activation reminder when a program start date is stored and ConfirmActivation is false;
     * isActivationSent is reset each time this holds. The dialog opens only for a parsable,
     * positive start date. This step does not check showNVPopup before showing, though it does
     * close it.
     */
    private void showActivationAlert() {
        String userClicked = AppPreference.getString("ConfirmActivation", context);
        String programStartDate = AppPreference.getString("programStartDate", TWApp.appContext);
        if (programStartDate != null && !programStartDate.isEmpty() && "false".equalsIgnoreCase(userClicked)) {
            AppPreference.putBoolean("isActivationSent", false, TWApp.appContext);
            Long programStartLongValue = null;
            try {
                programStartLongValue = Long.parseLong(programStartDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != programStartLongValue && programStartLongValue > 0) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                DialogFragment dialogFragment = new ActivationAlertFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("activationDate", programStartLongValue);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(ft, "activation_alert");
                showNVPopup = false;
            }
        }
    }

    /**
     * Pending task rows with a ViewHolder; the text follows the locale. Each row's position is
     * kept in its TextView tag, so the click listener knows which task it belongs to after the row
     * view is reused.
     */
    private class CustomAdapters<M> extends ArrayAdapter<PendingTask> {

        private int resourceId;
        private List<PendingTask> pendingList;

        private CustomAdapters(FragmentActivity context, int resource, List<PendingTask> objects) {
            super(context, resource, objects);
            this.pendingList = objects;
            this.resourceId = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.contentTextView = convertView.findViewById(R.id.content_text_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.contentTextView.setTag(position);
            if ("Hindi".equalsIgnoreCase(locale)) {
                holder.contentTextView.setText(pendingList.get(position).getContentHi());
            } else {
                holder.contentTextView.setText(pendingList.get(position).getContent());
            }
            // A tap sends the task action to HomeActivity and sets isFromPendingTask, so onResume
            // resyncs the tasks on return; rows with an empty action do nothing.
            holder.contentTextView.setOnClickListener(v -> {
                int getPosition = (Integer) v.getTag();
                String action = pendingList.get(getPosition).getAction();
                if (null != action && !action.isEmpty()) {
                    ((HomeActivity) getActivity()).notificationSelected(action, true);
                    AppPreference.putBoolean("isFromPendingTask", true, getContext());
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView contentTextView;
        }
    }

    /**
     * Binds pending videos to the pager and starts a six-second auto-advance. Pages are half
     * width, so two show at once, and the counter wraps at videoSize-1: with 3 videos it selects
     * 0, 1, then 0 again. The counter is shared with the banner pager.
     */
    private void setPendingVideoAdapter(ViewPager pager, final JSONArray videos) {
        int videoSize = videos.length();
        pager.setAdapter(new PendingVideoAdapter(getChildFragmentManager(), videos));
        final Handler handler = new Handler();
        final Runnable Update = () -> {
            if (currentPage == videoSize - 1) {
                currentPage = 0;
            }
            pager.setCurrentItem(currentPage++, true);
        };
        // The old timer is cancelled first so repeated 117 replies don't leave several timers
        // driving the pager.
        if (videoTimer != null) {
            videoTimer.cancel();
        }
        videoTimer = new Timer();
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer thread; posting to the Handler created on the
                // main thread keeps setCurrentItem on the UI thread.
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);
    }

    /**
     * Each page gets the tutorial page URL for its videoId, plus title, duration, watched share
     * and thumbnail. Missing numbers come through optDouble as NaN, and an empty title or
     * thumbnail is left out of the bundle.
     */
    public class PendingVideoAdapter extends FragmentStatePagerAdapter {

        private final JSONArray videosArray;

        public PendingVideoAdapter(FragmentManager fm, JSONArray videosArray) {
            super(fm);
            this.videosArray = videosArray;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PendingVideoFragment();
            try {
                if (null != videosArray && videosArray.length() > position) {
                    Bundle data = new Bundle();
                    JSONObject object = videosArray.getJSONObject(position);
                    if (null != object) {
                        int videoId = object.optInt("videoId");
                        String url = Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile&videoId=" + videoId;
                        data.putString("url", url);
                        String title = object.optString("title");
                        if (!title.isEmpty()) {
                            data.putString("title", title);
                        }
                        data.putDouble("duration", object.optDouble("duration"));
                        data.putDouble("watchedPercentage", object.optDouble("watchedPercentage"));
                        String smallThumbnailUrl = object.optString("smallThumbnailUrl");
                        if (!smallThumbnailUrl.isEmpty()) {
                            data.putString("smallThumbnailUrl", smallThumbnailUrl);
                        }
                        fragment.setArguments(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (null != videosArray) {
                return videosArray.length();
            } else {
                return 0;
            }
        }

        /**
         * Half-width pages put two videos side by side.
         */
        @Override
        public float getPageWidth(int position) {
            return 0.5f;
        }
    }

    /**
     * Score pages built from hsDataList; the category is added only when it is non-empty.
     */
    public class HSViewAdapter extends FragmentStatePagerAdapter {

        private final List<HSData> hsDataList;

        public HSViewAdapter(FragmentManager fm, List<HSData> hsDataList) {
            super(fm);
            this.hsDataList = hsDataList;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new HSViewFragment();
            try {
                if (null != hsDataList && hsDataList.size() > position) {
                    Bundle data = new Bundle();
                    HSData hsData = hsDataList.get(position);
                    if (null != hsData) {
                        data.putInt("score", hsData.getScore());
                        String category = hsData.getCategory();
                        if (null != category && !category.isEmpty()) {
                            data.putString("category", category);
                        }
                        fragment.setArguments(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (null != hsDataList) {
                return hsDataList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Immutable pair of a score and the preference key it came from, one per score page.
     */
    public class HSData {

        private final int score;
        private final String category;

        public HSData(int score, String category) {
            this.score = score;
            this.category = category;
        }

        public int getScore() {
            return score;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * Course reminder overlay: shown when enrolment is not done and the stored counter is exactly
     * 1; the counter then goes up by one, so later opens skip it. When the gate is already closed
     * the method returns before counting. The overlay hides the main layout and the strip until it
     * is tapped.
     */
    private void setCourseReminderCount() {
        if (!showNVPopup) return;
        int count = AppPreference.getInt("countForCourseReminder", context);
        boolean isCourseEnrollDone = AppPreference.getBoolean("isCourseEnrollDone", context);
        if (!isCourseEnrollDone && count == 1) {
            courseReminderImageView.setVisibility(View.VISIBLE);
            mainRelativeLayout.setVisibility(View.GONE);
            if (stripCardView != null) {
                stripCardView.setVisibility(View.GONE);
            }
            showNVPopup = false;
        } else {
            courseReminderImageView.setVisibility(View.GONE);
            mainRelativeLayout.setVisibility(View.VISIBLE);
        }
        count += 1;
        AppPreference.putInt("countForCourseReminder", count, context);
        // A tap opens the course screen and restores the normal layout.
        courseReminderImageView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                homeScreenListener.onFragmentInteraction("courseFragment", null);
            }
            courseReminderImageView.setVisibility(View.GONE);
            mainRelativeLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Shows the strip from Utility.getStripShowData when that map is non-empty, and reports
     * whether it did. An empty title or message hides its line, and no icon URL means the bundled
     * bulb GIF. A tap opens action_url in the web view when present, otherwise passes action to
     * HomeActivity; it then stores the map's dateStr in stripOneTimeDay when given and hides the
     * strip.
     */
    private boolean showStripView(View view) {
        boolean isStripVisible = false;
        try {
            stripCardView = view.findViewById(R.id.strip_card_view);
            final Map stripData = Utility.getStripShowData(context);
            if (!stripData.isEmpty()) {
                stripAction = (String) stripData.get("action");
                stripActionUrl = (String) stripData.get("action_url");
                stripCardView.setVisibility(View.VISIBLE);
                isStripVisible = true;
                ImageView stripBulbImageView = view.findViewById(R.id.strip_bulb_image_view);
                TextView stripTitleTextView = view.findViewById(R.id.strip_title_text_view);
                TextView stripMessageTextView = view.findViewById(R.id.strip_message_text_view);
                String title = (String) stripData.get("title");
                if (null != title && !title.isEmpty())
                    stripTitleTextView.setText((String) stripData.get("title"));
                else stripTitleTextView.setVisibility(View.GONE);
                stripTitleTextView.setTypeface(null, Typeface.BOLD);
                stripMessageTextView.setTypeface(null, Typeface.BOLD);
                String message = (String) stripData.get("message");
                if (null != message && !message.isEmpty())
                    stripMessageTextView.setText((String) stripData.get("message"));
                else stripMessageTextView.setVisibility(View.GONE);
                String iconUrl = (String) stripData.get("icon_url");
                if (null != iconUrl && !iconUrl.isEmpty()) {
                    Glide.with(getContext())
                            .load(iconUrl)
                            .placeholder(R.drawable.bulb)
                            .into(stripBulbImageView);
                } else {
                    Glide.with(context).asGif().load(R.drawable.bulb).into(stripBulbImageView);
                }
            } else {
                stripCardView.setVisibility(View.GONE);
            }

            stripCardView.setOnClickListener(v -> {
                if (stripData.containsKey("action_url") && null != stripActionUrl && !stripActionUrl.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", stripActionUrl);
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                } else if (null != stripAction && !stripAction.isEmpty()) {
                    ((HomeActivity) getActivity()).notificationSelected(stripAction, false);
                }
                if (stripData.containsKey("dateStr")) {
                    AppPreference.putString("stripOneTimeDay", (String) stripData.get("dateStr"), context);
                }
                stripCardView.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return isStripVisible;
    }

    /**
     * The achievement card shows only when client_achievements is cached; the more link opens the
     * certificate screen.
     */
    private void showShareAchievement(View view) {
        achievementLayout = view.findViewById(R.id.achievement_layout);
        TextView moreAchievement = view.findViewById(R.id.more_achievement);
        challengeViewPager = view.findViewById(R.id.challenge_view_pager);
        String achievements = AppPreference.getString("client_achievements", context);
        if (Utility.isNotNull(achievements)) {
            achievementLayout.setVisibility(View.VISIBLE);
            updateAchievementData(achievements);
        } else {
            achievementLayout.setVisibility(View.GONE);
        }
        moreAchievement.setOnClickListener(v -> homeScreenListener.onFragmentInteraction("nutriCert"));
    }

    /**
     * Parses the achievements JSON, sorts the entries by ascending priority, binds the pager and
     * cycles it every six seconds; priorities 3, 1 and 2 display in the order 1, 2, 3. Invalid
     * JSON or a missing pager hides the card.
     */
    private void updateAchievementData(String achievementUrl) {
        JSONArray achievementJsonArray = null;
        List<AchievementData> achievementList = new ArrayList<>();
        try {
            if (Utility.isNotNull(achievementUrl)) {
                achievementJsonArray = new JSONArray(achievementUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (null != challengeViewPager && null != achievementJsonArray && achievementJsonArray.length() > 0) {
                if (getActivity() != null) {
                    int achievementListSize = achievementJsonArray.length();
                    achievementLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < achievementListSize; i++) {
                        JSONObject object = achievementJsonArray.getJSONObject(i);
                        achievementList.add(new AchievementData(object.optString("url"), object.optInt("priority"), object.optString("achievement_type_id"), object.optString("achievement_name")));
                    }
                    Collections.sort(achievementList, new SortByPriority());
                    challengeViewPager.setAdapter(new AchievementImageAdapter(getChildFragmentManager(), achievementList));
                    final Handler handler = new Handler();
                    final Runnable Update = () -> {
                        // The counter wraps at the list size, so with 3 items the pager selects 0,
                        // 1, 2 and then 0 again.
                        if (currentAchievementPage == achievementListSize) {
                            currentAchievementPage = 0;
                        }
                        challengeViewPager.setCurrentItem(currentAchievementPage++, true);
                    };
                    if (achievementTimer != null) {
                        achievementTimer.cancel();
                    }
                    achievementTimer = new Timer();
                    achievementTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(Update);
                        }
                    }, DELAY_MS, PERIOD_MS);
                }
            } else {
                achievementLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ascending by priority: a negative result puts a first.
     */
    private class SortByPriority implements Comparator<AchievementData> {
        @Override
        public int compare(AchievementData a, AchievementData b) {
            return a.priority - b.priority;
        }
    }

    /**
     * One achievement entry; only imageUrl and typeId reach the page fragment, priority drives the
     * sort, and achievementType is kept but not passed on.
     */
    private class AchievementData {

        final String imageUrl;
        final Integer priority;
        final String typeId;
        final String achievementType;

        private AchievementData(String imageUrl, Integer priority, String typeId, String achievementType) {
            this.imageUrl = imageUrl;
            this.priority = priority;
            this.typeId = typeId;
            this.achievementType = achievementType;
        }
    }

    /**
     * Achievement pages: one image URL and type id per position.
     */
    public class AchievementImageAdapter extends FragmentStatePagerAdapter {

        private final List<AchievementData> achievementList;

        public AchievementImageAdapter(FragmentManager fm, List<AchievementData> questions) {
            super(fm);
            this.achievementList = questions;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new AchievementShareFragment();
            try {
                if (null != achievementList && achievementList.size() > position) {
                    final Bundle bundle = new Bundle();
                    AchievementData achievementData = achievementList.get(position);
                    if (null != achievementData) {
                        bundle.putString("imageUrl", achievementData.imageUrl);
                        bundle.putString("type_id", achievementData.typeId);
                        fragment.setArguments(bundle);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (null != achievementList) {
                return achievementList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Monthly review: when the flag is on, the scheduled date has passed and a URL is cached, the
     * next show date is set to now plus three days and the review opens as a full web page.
     * Returning true tells onCreateView to skip the popup chain. With no listener attached it
     * returns false.
     */
    private boolean showMonthlyReviewView() {
        if (homeScreenListener != null) {
            Calendar c = Calendar.getInstance();
            long currentDate = c.getTimeInMillis();
            final boolean isMonthlyReview = AppPreference.getBoolean("monthlyReviewFlag", context);
            long monthlyReviewShowDate = AppPreference.getLong("monthlyReviewShowDate", context);
            String monthlyReviewUrl = AppPreference.getString("monthlyReviewUrl", context);
            if (isMonthlyReview && monthlyReviewShowDate < currentDate && monthlyReviewUrl != null && !monthlyReviewUrl.isEmpty()) {
                c.add(Calendar.DATE, 3);
                AppPreference.putLong("monthlyReviewShowDate", c.getTimeInMillis(), context);
                Bundle bundle = new Bundle();
                bundle.putString("webUrl", monthlyReviewUrl);
                bundle.putString("data", "");
                bundle.putBoolean("toolbar", false);
                bundle.putBoolean("tabLayout", true);
                homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches MainController replies on the thread where the handler was created, the main
     * thread here, by msg.what: 160 challenge data, 117 pending videos, 127 little voice.
     */
    public class UIhandler extends Handler {

        final View view;

        public UIhandler(View view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 160:
                    try {
                        // Hides the shared spinner, then stores today's sync date once any
                        // non-empty reply arrives, even if its data field is empty, so onResume
                        // does not fetch again today.
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String ciResponse = bundle.getString("data");
                            if (ciResponse != null && !ciResponse.isEmpty()) {
                                AppPreference.putString("syncTimeOnceDayWiseChallengeActive", dateStr, context);
                                JSONObject ciResponseJsonObject = new JSONObject(ciResponse);
                                String responseString = ciResponseJsonObject.optString("data");
                                if (!responseString.isEmpty()) {
                                    // Caches the challenge data and its challenge_details array,
                                    // then re-checks the day-3 popup with the fresh data.
                                    AppPreference.putString("challengeDay3", responseString, context);
                                    JSONObject dataObject = new JSONObject(responseString);
                                    JSONArray challengeDetails = dataObject.optJSONArray("challenge_details");
                                    if (challengeDetails != null) {
                                        AppPreference.putString("challengeDetails", challengeDetails.toString(), context);
                                    }
                                    challengePopup();
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                case 117:
                    try {
                        // Skipped once the fragment is detached. Non-empty videos show the card
                        // and restart the pager timer; an empty or invalid reply only hides the
                        // video pager and leaves the task list as it was.
                        if (getActivity() != null) {
                            String pendingVideoString = msg.getData().getString("data");
                            JSONArray pendingVideos = null;
                            try {
                                if (pendingVideoString != null && !pendingVideoString.isEmpty()) {
                                    pendingVideos = new JSONArray(pendingVideoString);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (null != pendingVideos && pendingVideos.length() > 0) {
                                pendingWorkView.setVisibility(View.VISIBLE);
                                videoViewPager.setVisibility(View.VISIBLE);
                                setPendingVideoAdapter(videoViewPager, pendingVideos);
                            } else {
                                videoViewPager.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                case 127:
                    try {
                        // context is the host activity, cast to FragmentActivity; the raw reply
                        // string goes to LittleVoiceFragment under the key value.
                        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                        final DialogFragment littleVoiceFragment = new LittleVoiceFragment();
                        String jsonData = msg.getData().getString("data");
                        Bundle bundle = new Bundle();
                        bundle.putString("value", jsonData);
                        littleVoiceFragment.setArguments(bundle);
                        littleVoiceFragment.show(ft, "little_voice");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Info dialog that cannot be cancelled; only its OK button closes it.
     */
    public void openInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        Typeface latoRegular = ResourcesCompat.getFont(context, R.font.lato_regular);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.influence_info, null, false);
        TextView info_text_view = view.findViewById(R.id.info_text_view);
        info_text_view.setTypeface(latoRegular, Typeface.NORMAL);
        Button okButton = view.findViewById(R.id.buttonOk);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();


        okButton.setOnClickListener(v->dialog.dismiss());
        dialog.show();
    }

    /**
     * On a true dismiss the page scrolls to 500 px below the influence card, and
     * showInfluencePopup is set, which stops showInfluanceDialog while it stays set.
     */
    @Override
    public void onDialogDismiss(boolean isDismiss) {
        if (isDismiss) {
            scrollView.smoothScrollTo(0, influenceLayout.getBottom() + 500);
            AppPreference.putBoolean("showInfluencePopup", true, context);
        }
    }

    /**
     * Progress value kept across calls: the filler thread counts up from whatever it holds, so a
     * second call starts where the first stopped.
     */
    private int progressBarValue;

    /**
     * Animates the journey car and fills the progress bar from goalAchievePercentage, with
     * negative values counted as 0. progressPercentage uses integer math: 45 gives 3150/100 = 31,
     * a bar target of 61 and a car offset of 310 px. Above 50 the offset gains 20 px, so 80 gives
     * 56, a target of 86 and an offset of 580. When the current BMI is at or below the target, the
     * car goes to 700 px and the bar to 100.
     */
    private void setPossibleCabView(final int currentBmi, final int targetBmi) {

        if (goalAchievePercentage < 0) {
            goalAchievePercentage = 0;
        }
        final float progressPercentage = (70 * goalAchievePercentage) / 100;
        final int maxValue = 30 + Math.round(progressPercentage);
        int maxPb = 100;
        ObjectAnimator animation;
        if (currentBmi <= targetBmi) {
            animation = ObjectAnimator.ofFloat(carImageView, "translationX", 700);
        } else {
            if (goalAchievePercentage <= 50) {
                animation = ObjectAnimator.ofFloat(carImageView, "translationX", (progressPercentage * 10));
            } else {
                animation = ObjectAnimator.ofFloat(carImageView, "translationX", (progressPercentage * 10) + 20);
            }
            maxPb = maxValue;
        }
        animation.setDuration(1600);

        final int maxBreak = maxPb;
        final Handler handler = new Handler();
        // The filler thread adds 1 every 14 ms and posts each value to the main thread; going from
        // 0 to 61 takes about 0.85 s while the car slides for 1.6 s.
        new Thread(() -> {
            while (progressBarValue < maxBreak) {
                progressBarValue += 1;
                handler.post(() -> carProgressBar.setProgress(progressBarValue));
                try {
                    // slows the progress down so it is visible
                    Thread.sleep(14);
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        animation.start();
    }

    /**
     * Goal share from the cached car JSON, used by the animation and passed to JourneyFragment
     * when the card is tapped.
     */
    private int goalAchievePercentage;

    /**
     * Reads the car JSON. BMIs are compared as ints through optInt, so 27.3 against 24.6 compares
     * 27 with 24, while the labels show the raw strings. Missing keys read as 0, and null or empty
     * input leaves the card untouched.
     */
    private void setPossibleCarPage(String jsonString) {
        try {
            if (null != jsonString && !jsonString.isEmpty()) {
                JSONObject jsonObject = new JSONObject(jsonString);
                int currentBmi = jsonObject.optInt("current_bmi");
                int targetBmi = jsonObject.optInt("target_bmi");
                goalAchievePercentage = jsonObject.optInt("goal_achieved_percentage");
                initialBmiTextView.setText(jsonObject.optString("initial_bmi"));
                targetBmiTextView.setText(jsonObject.optString("target_bmi"));
                setPossibleCabView(currentBmi, targetBmi);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * First-run car tutorial overlay: the flag is set as soon as it shows, so later opens skip it;
     * a tap hides it.
     */
    private void showTutorialImageView() {
        if (!showNVPopup) return;
        boolean isCarTutorialImage = AppPreference.getBoolean("carTutorialImage", context);
        if (!isCarTutorialImage) {
            AppPreference.putBoolean("carTutorialImage", true, context);
            carTutorialImageView.setVisibility(View.VISIBLE);
            showNVPopup = false;
        } else {
            carTutorialImageView.setVisibility(View.GONE);
        }
        carTutorialImageView.setOnClickListener(v -> carTutorialImageView.setVisibility(View.GONE));
    }

    /**
     * Day-3 challenge popup check: it runs only while isHomeDay3PopupShown is false and challenge
     * data is cached, and fires when any language's played share reaches 90 percent, e.g. 280 of
     * 300 seconds gives 93. A zero video duration throws on the division and the catch records it.
     */
    private void challengePopup() {
        try {
            boolean showTimeSharePopup = false;
            String challenge = AppPreference.getString("challengeDay3", context);
            boolean isHomeDay3PopupShown = AppPreference.getBoolean("isHomeDay3PopupShown", context);
            if (!isHomeDay3PopupShown && challenge != null && !challenge.isEmpty()) {
                JSONObject dataObject = new JSONObject(challenge);
                JSONObject videoDetails = dataObject.optJSONObject("video_details");
                if (videoDetails != null) {
                    JSONArray languageDetailsArray = videoDetails.optJSONArray("languages_details");
                    if (languageDetailsArray != null) {
                        for (int i = 0; i < languageDetailsArray.length(); i++) {
                            JSONObject languageDetails = languageDetailsArray.optJSONObject(i);
                            int videoDuration = languageDetails.optInt("video_duration");
                            int playedDuration = languageDetails.optInt("played_duration");
                            int percentage = (100 * playedDuration) / videoDuration;
                            if (percentage >= 90) {
                                showTimeSharePopup = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (showTimeSharePopup) {
                challengeHomePopup();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the full-screen day-3 popup at most once a day through challengePopupDate; it also
     * sets isHomeDay3PopupShown, so challengePopup stops calling it while that flag stays set. The
     * window is shown from a post on mainRelativeLayout so it attaches after that view is laid
     * out.
     */
    private void challengeHomePopup() {
        try {
            if (!showNVPopup) return;
            String challengeDate = AppPreference.getString("challengePopupDate", context);
            if (challengeDate != null && !challengeDate.isEmpty() && challengeDate.equalsIgnoreCase(todayDateStr)) {
                return;
            }
            AppPreference.putString("challengePopupDate", todayDateStr, context);
            AppPreference.putBoolean("isHomeDay3PopupShown", true, context);
            showNVPopup = false;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View linkLayout = inflater.inflate(R.layout.challenge_popup, null); // the layout of the popup
            final PopupWindow popupWindow = new PopupWindow(linkLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            mainRelativeLayout.post(() -> popupWindow.showAtLocation(mainRelativeLayout, Gravity.CENTER, 0, 0));

            ImageView cross = linkLayout.findViewById(R.id.refer_close_image_view);
            TextView lovingCourse = linkLayout.findViewById(R.id.loving_course);
            TextView timeShareLove = linkLayout.findViewById(R.id.time_share_love);
            lovingCourse.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            TextView freePassesText = linkLayout.findViewById(R.id.free_passes_text);
            freePassesText.setTypeface(latoboldTypeface, Typeface.BOLD);
            timeShareLove.setTypeface(latoboldTypeface, Typeface.BOLD);
            // Closing only dismisses the window; the shown flags stay set.
            cross.setOnClickListener(v -> {
                popupWindow.dismiss();
            });

            TextView referNow = linkLayout.findViewById(R.id.refer_now_button);
            referNow.setTypeface(latoboldTypeface, Typeface.BOLD);
            // Sharing needs a network and a non-empty bootcamp_share_text; without that text the
            // tap does nothing and the popup stays open.
            referNow.setOnClickListener(v -> {
                if (!Utility.isOffline(context)) {
                    String shareContent = Utility.getMobileAppContent("bootcamp_share_text");
                    if (shareContent != null && !shareContent.isEmpty()) {
                        Utility.postEventTracker("paid_challenge_popup_share", "CLICK", getContext());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Possible offer");
                        startActivity(Intent.createChooser(intent, context.getString(R.string.share_with_friends_using_below_apps)));
                        popupWindow.dismiss();
                    }
                } else {
                    Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Loads a server page into the home WebView when online, adds touch handling that shares
     * scrolling with the outer ScrollView, and routes tapped links: some open apps or other
     * screens, some rewrite the address, and the rest load in place. Offline it only shows a
     * toast.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(WebView view, String url) {
        if (!Utility.isOffline(context)) {
            view.setVisibility(View.VISIBLE);
            view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            view.setWebViewClient(new Browser());
            // Down claims the touch from the ScrollView and records the start point; each move
            // keeps the claim while horizontal travel from there is at least 30 px, so 40 px
            // sideways keeps it and 10 px lets the ScrollView scroll; up releases it. Events are
            // forwarded to the WebView and always consumed.
            view.setOnTouchListener(new View.OnTouchListener() {
                float cx = 0;
                float cy = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            float dx = Math.abs(event.getX() - cx);
                            float dy = Math.abs(event.getX() - cy);
                            scrollView.requestDisallowInterceptTouchEvent(dx >= 30);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            cx = event.getX();
                            cy = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            scrollView.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    v.onTouchEvent(event);
                    return true;
                }
            });
            // The path from the preference is appended to the server URI and tagged with ?paid.
            view.loadUrl(Utility.getServerURI() + url + "?paid");
            // This client replaces the Browser client set above, so its URL routing is the one in
            // effect.
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

                // Checks run in order, and the first one that returns true wins; returning false
                // lets the WebView load the URL itself. Any facebook.com link stamps
                // communityDate, which restarts the seven-day wait in showMissingCommunity.
                @Override
                public boolean shouldOverrideUrlLoading(WebView webviewPage, String url) {
                    try {
                        if (url != null && !url.isEmpty()) {
                            if (url.contains("facebook.com")) {
                                AppPreference.putLong("communityDate", new Date().getTime(), context);
                            }
                            // facebook.com links open outside the WebView only when the
                            // com.facebook.katana package is installed; otherwise they fall
                            // through to the later checks.
                            if (url.contains("facebook.com") && Utility.isAvailable(context, "com.facebook.katana")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                Utility.trackFacebookEvents(context);
                                return true;
                            }
                            if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me")) {
                                PackageInfo info = null;
                                try {
                                    info = context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (info != null) {
                                    webviewPage.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } else {
                                    Toast.makeText(context, getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                            // tw_playstore links are handed to Utility.moveToPlayStore.
                            if (url.contains("tw_playstore")) {
                                Utility.moveToPlayStore(getActivity());
                                return true;
                            }
                            // PDF links load through a hosted document viewer, with the address
                            // URL-encoded.
                            if (url.endsWith(".pdf")) {
                                webviewPage.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                                return true;
                            }
                            // Challenge-day links open the 7-day program screen but still return
                            // false, so the WebView loads the link too.
                            if (url.contains(menuSelection.CHALLENGE_DAY.toString())) {
                                homeScreenListener.onFragmentInteraction("moreScreen7DCProgram", null);
                            } else {
                                // OPEN_BROWSER links go to an outside app through ACTION_VIEW.
                                if (url.contains("OPEN_BROWSER")) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    return true;
                                }
                                // NEW_PAGE links open in a separate web view screen that asks for
                                // landscape orientation.
                                if (url.contains("NEW_PAGE")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("webUrl", url);
                                    bundle.putString("orientation", "landscapeRequired");
                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                    return true;
                                }
                                // Store links save the URL for the store tab and then switch to
                                // that tab.
                                if (url.contains("STORE")) {
                                    AppPreference.putString("storePageUrl", url, context);
                                    homeScreenListener.onFragmentInteraction("storeTab", null);
                                    return true;
                                }
                                if (url.contains("clkn/")) {
                                    String myUrl = url.substring(url.lastIndexOf("clkn/")).replace("clkn/https/", "https://");
                                    view.loadUrl(myUrl);
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } else {
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds the journey card views, opens JourneyFragment with the current goal share on tap, then
     * fills the card from the cached possibleCarContent.
     */
    private void setPossibleCabView(View view) {
        FrameLayout journeyCardView = view.findViewById(R.id.journey_card_view);
        carImageView = view.findViewById(R.id.j_car_image_view);
        carProgressBar = view.findViewById(R.id.cab_progress_bar);
        initialBmiTextView = view.findViewById(R.id.initial_bmi_text_view);
        targetBmiTextView = view.findViewById(R.id.target_bmi_text_view);
        journeyCardView.setOnClickListener(v->{
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                DialogFragment dialogFragment = new JourneyFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("journey_progress", goalAchievePercentage);
                dialogFragment.setArguments(bundle);
                dialogFragment.setCancelable(false);
                dialogFragment.show(ft, "journey_alert");
        });
        setPossibleCarPage(AppPreference.getString("possibleCarContent", context));
    }

    /**
     * Community banner with a locale-specific image. The Glide signature is dateStr, so the cached
     * image is reused within the day and fetched again the next day; fbBannerRequestListener hides
     * the spinner either way.
     */
    private void setFacebookBanner(View view) {
        LinearLayout facebookBannerLayout = view.findViewById(R.id.facebook_banner_layout);
        facebookBannerLayout.setVisibility(View.VISIBLE);
        ImageView facebookBannerImageView = view.findViewById(R.id.facebook_banner_image_view);
        progressBar.setVisibility(View.VISIBLE);
        if ("Hindi".equalsIgnoreCase(locale)) {
            Glide.with(TWApp.appContext)
                    .load("https://assets.example/MobileBanner/fb_banner_image_hi.webp")
                    .placeholder(R.drawable.fb_banner_image)
                    .signature(new ObjectKey(dateStr))
                    .listener(fbBannerRequestListener)
                    .into(facebookBannerImageView);
        } else {
            Glide.with(TWApp.appContext)
                    .load("https://assets.example/MobileBanner/fb_banner_image.png")
                    .placeholder(R.drawable.fb_banner_image)
                    .signature(new ObjectKey(dateStr))
                    .listener(fbBannerRequestListener)
                    .into(facebookBannerImageView);
        }
        facebookBannerLayout.setOnClickListener(v -> {
                if (null != homeScreenListener) {
                    Utility.postEventTracker("paid_banner_social_community", "CLICK", context);
                    homeScreenListener.onFragmentInteraction("socialTab", null);
                }
        });
    }

    /**
     * English greetings by hour: 4 to 11 morning, 12 to 16 afternoon, 17 to 22 evening, and 23 to
     * 3 just the name with an exclamation mark, or empty text when there is no name. Hindi uses
     * one greeting string, with the name appended when there is one.
     */
    private void setGreetingText(AutofitTextView greetTextView) {
        Calendar myCalendar = Calendar.getInstance();
        int hours = myCalendar.get(Calendar.HOUR_OF_DAY);
        String clientName = session.getClientName().trim();
        if ("Hindi".equalsIgnoreCase(locale)) {
            if (!clientName.isEmpty()) {
                String nameWithGreeting = getResources().getString(R.string.greeting) + ", " + clientName;
                greetTextView.setText(nameWithGreeting);
            } else {
                greetTextView.setText(R.string.greeting);
            }
        } else {
            if (!clientName.isEmpty()) {
                if (hours >= 4 && hours < 12) {
                    String nameWithGreeting = "Morning, " + clientName + "!";
                    greetTextView.setText(nameWithGreeting);
                } else if (hours >= 12 && hours < 17) {
                    String nameWithGreeting = "Afternoon, " + clientName + "!";
                    greetTextView.setText(nameWithGreeting);
                } else if (hours >= 17 && hours < 23) {
                    String nameWithGreeting = "Evening, " + clientName + "!";
                    greetTextView.setText(nameWithGreeting);
                } else {
                    String nameWithGreeting = clientName + "!";
                    greetTextView.setText(nameWithGreeting);
                }
            } else {
                if (hours >= 4 && hours < 12) {
                    greetTextView.setText(R.string.good_morning);
                } else if (hours >= 12 && hours < 17) {
                    greetTextView.setText(R.string.good_afternoon);
                } else if (hours >= 17 && hours < 23) {
                    greetTextView.setText(R.string.good_evening);
                } else {
                    greetTextView.setText("");
                }
            }
        }
    }

    /**
     * Request codes for the two picker modes, matched in onActivityResult.
     */
    private final int GALLERY_PROFILE = 3;
    private final int CAMERA_PROFILE = 4;

    /**
     * Two-item chooser: index 0 opens the gallery and index 1 the camera.
     */
    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle(context.getString(R.string.select_action));
        String[] pictureDialogItems = {context.getString(R.string.select_photo_from_gallery), context.getString(R.string.capture_photo_from_camera)};
        pictureDialog.setItems(pictureDialogItems,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            choosePhotoFromGallery();
                            break;
                        case 1:
                            takePhotoFromCamera();
                            break;
                    }
                });
        pictureDialog.show();
    }

    /**
     * Both picker modes ask ImagePickerActivity for a square crop capped at 500 by 500; only
     * image_picker_option differs, 1 for the gallery here and 0 for the camera.
     */
    private void choosePhotoFromGallery() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 500);
        intent.putExtra("max_height", 500);
        startActivityForResult(intent, GALLERY_PROFILE);
    }

    private void takePhotoFromCamera() {

        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 500);
        intent.putExtra("max_height", 500);
        startActivityForResult(intent, CAMERA_PROFILE);
    }

    /**
     * Uploads the bitmap with action 112 only while imageuploadstatus is false.
     */
    private void saveProfileImage(Bitmap bitmap) {
        final boolean isImageUploadStatus = AppPreference.getBoolean("imageuploadstatus", TWApp.appContext);
        if (!isImageUploadStatus && bitmap != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("profile_image_bitmap", bitmap);
            MainController.getMainController().processAction(112, uiHandler, data);
        }
    }

    /**
     * Handles both picker results: decodes the returned image, resets imageuploadstatus so the new
     * image uploads, saves a JPEG copy named after the client id, stores its path in imagepath and
     * shows it. A null uri skips all of this, and an exception, such as one from a missing result
     * Intent, is recorded and leaves the old picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_PROFILE || requestCode == CAMERA_PROFILE) {
            try {
                Uri uri = data.getParcelableExtra("path");
                if (uri != null) {
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), uri);
                    AppPreference.putBoolean("imageuploadstatus", false, TWApp.appContext);
                    saveProfileImage(bitmap);
                    OutputStream fOutputStream;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android Q - 10 and above save on shared/public storage
                        // A MediaStore entry is created in Pictures and written through the
                        // resolver; imagepath stores the Pictures folder name joined with the
                        // content URI string, and setProfileImage finds the file again by its
                        // name.
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, session.getClientId() + ".png");
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        fOutputStream = resolver.openOutputStream(imageUri);
                        File file = new File(Environment.DIRECTORY_PICTURES, imageUri.toString());
                        AppPreference.putString("imagepath", file.toString(), context);
                    } else { // file in the root of external storage
                        File dir = new File(Environment.getExternalStorageDirectory(), session.getClientId() + ".png");
                        AppPreference.putString("imagepath", dir.toString(), context);
                        dir.createNewFile();
                        fOutputStream = new FileOutputStream(dir);
                    }
                    // The bitmap is compressed to JPEG at quality 100 in memory, then written in
                    // one call before the stream is closed.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    fOutputStream.write(bos.toByteArray());
                    fOutputStream.close();
                    if (null != profile_image) {
                        profile_image.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the profile picture. With an imagepath stored, the local copy is decoded (on Android
     * 10 and later, the newest MediaStore image in Pictures whose name contains the client id) and
     * uploaded if it has not been yet. Without a path, the server copy is loaded through Glide.
     */
    private void setProfileImage() {
        String path = AppPreference.getString("imagepath", getContext());
        if (null != path) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = context.getContentResolver();
                if (cr != null) {
                    String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN};
                    String selection = MediaStore.MediaColumns.RELATIVE_PATH + " like ? " + " and " + MediaStore.MediaColumns.DISPLAY_NAME + " like ? ";
                    String[] selectionArgs = new String[]{"%" + Environment.DIRECTORY_PICTURES + "%", "%" + session.getClientId() + ".png%"};
                    String sort = MediaStore.MediaColumns.DATE_TAKEN;
                    // Sorted by DATE_TAKEN ascending, so moveToLast picks the newest match; no
                    // match leaves the stored path unchanged.
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sort);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToLast();
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                            path = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                }
            }
            BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
            bmFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap profilePicBitmap = BitmapFactory.decodeFile(path, bmFactoryOptions);
            profile_image.setImageBitmap(profilePicBitmap);
            final boolean isImageUploadStatus = AppPreference.getBoolean("imageuploadstatus", TWApp.appContext);
            if (!isImageUploadStatus && profilePicBitmap != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("profile_image_bitmap", profilePicBitmap);
                MainController.getMainController().processAction(112, uiHandler, data);
            }
        } else {
            try {
                String fileUrl = Utility.getServerURI() + "/clientprofilepics/" + session.getClientId() + ".png";
                // When session.getFirstTimeOfDay is true, a new signature is stored and the flag
                // cleared, so Glide fetches the picture again instead of reusing what it cached
                // under the old signature.
                if (session.getFirstTimeOfDay()) {
                    session.setGlideSignature(new Date().hashCode());
                    session.setFirstTimeOfDay(false);
                }
                Glide.with(TWApp.appContext)
                        .load(fileUrl)
                        .apply(RequestOptions.placeholderOf(R.drawable.profile_pics).signature(new ObjectKey(session.getGlideSignature())))
                        .into(profile_image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Language spinner: position 0 is a placeholder, 1 is English and 2 is Hindi. When the initial
     * selection reaches onItemSelected and matches the stored locale, changeLanguage returns
     * without doing anything. The selected item's text is made transparent at every position.
     */
    private void setAppLanguage() {
        try {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.language_arr_new, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(adapter);
            if ("Hindi".equalsIgnoreCase(locale))
                languageSpinner.setSelection(2);
            else
                languageSpinner.setSelection(1);

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (position == 0) {
                            if (parent.getChildAt(0) != null) {
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.TRANSPARENT);
                            }
                        } else if (position == 1) {
                            if (parent.getChildAt(0) != null) {
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.TRANSPARENT);
                            }
                            changeLanguage("English");
                        } else if (position == 2) {
                            if (parent.getChildAt(0) != null) {
                                ((TextView) parent.getChildAt(0)).setTextColor(Color.TRANSPARENT);
                            }
                            changeLanguage("Hindi");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Switches language only when it differs from the current locale: stores selectedLocale, posts
     * an event, sends the preference with action 187 and restarts HomeActivity in a cleared task
     * so every screen rebuilds in the new language.
     */
    private void changeLanguage(String language) {
        try {
            if (null != language && !language.isEmpty()) {
                if (language.equalsIgnoreCase(locale)) {
                    return;
                }
                AppPreference.putString("selectedLocale", language, context);
                Utility.postEventTracker("paid_home_language", language, context);
                Map<String, Object> data = new HashMap<>();
                data.put("preferredAppLanguage", language);
                MainController.getMainController().processAction(187, uiHandler, data);
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Referral banner: in Hindi the Hindi URL is used when cached. The signature joins today's
     * date string and the URL, so the image is fetched again each day or when the URL changes. A
     * load failure hides the image, and no URL hides it at once; the tap handler is set in both
     * cases.
     */
    private void setReferFriendBanner(final ImageView referImageView) {
        String referral_banner_url = AppPreference.getString("referralBanner", context);
        String referral_banner_url_hi = AppPreference.getString("referralBannerHi", context);
        if ("Hindi".equalsIgnoreCase(locale) && null != referral_banner_url_hi && !referral_banner_url_hi.isEmpty()) {
            referral_banner_url = referral_banner_url_hi;
        }
        if (null != referral_banner_url && !referral_banner_url.isEmpty()) {
            if (null != progressBar) {
                progressBar.setVisibility(View.VISIBLE);
            }
            referImageView.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            int date = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            String todayDay = date + "-" + month + "-" + year;
            ObjectKey referralSignature = new ObjectKey(todayDay + "_" + referral_banner_url);
            Glide.with(context)
                    .load(referral_banner_url)
                    .signature(referralSignature)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (null != progressBar) {
                                progressBar.setVisibility(View.GONE);
                            }
                            referImageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (null != progressBar) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(referImageView);
        } else {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            referImageView.setVisibility(View.GONE);
        }
        referImageView.setOnClickListener(v->referralView("paid_7dc_referral_home"));
    }

    /**
     * Shared by both community banner loads: hides the spinner on success or failure, and
     * returning false lets Glide set the image or placeholder itself.
     */
    RequestListener<Drawable> fbBannerRequestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }
    };

    /**
     * Downloads the share image from params[0] and hands it to Utility.shareImage. An IOException
     * yields a null bitmap, which is still passed on. The caption is the client message app_share
     * for the app share and referralText otherwise.
     */
    public class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            URL url;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if ("app_share_home".equals(shareImageEventName)) {
                String icoTitle = (String) (Utility.getClientMessages()).get("app_share");
                Utility.shareImage(context, shareImageEventName, bitmap, icoTitle);
            } else {
                String referralText = AppPreference.getString("referralText", context);
                Utility.shareImage(context, shareImageEventName, bitmap, referralText);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner, then after 1 ms starts the download only when Utility.isPermission allows
     * it; otherwise hides the spinner again.
     */
    public void WaitTask(final String url) {
        progressBar.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (Utility.isPermission(context)) {
                new BitmapAsyncTask().execute(url);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }, 1);
    }

    /**
     * Referral tap router, online only. The app_share_home tag shares app_share_image; with
     * referralType course, other tags share referralImage as short_course_referral_home. Otherwise
     * referralLink opens in a fixed browser package, falling back to the in-app web view when that
     * throws, and the tag is posted as a click event.
     */
    private void referralView(String tag) {
        if (!Utility.isOffline(context)) {
            String type = AppPreference.getString("referralType", context);
            if ("course".equalsIgnoreCase(type) || "app_share_home".equals(tag)) {
                if ("app_share_home".equals(tag)) {
                    shareImageEventName = tag;
                    String shareImageUrl = AppPreference.getString("app_share_image", context);
                    WaitTask(shareImageUrl);
                } else {
                    shareImageEventName = "short_course_referral_home";
                    String url = AppPreference.getString("referralImage", context);
                    WaitTask(url);
                }
            } else {
                try {
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreference.getString("referralLink", context)));
                    launchIntent.setPackage("com.android.chrome");
                    startActivity(launchIntent);
                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", AppPreference.getString("referralLink", context));
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                Utility.postEventTracker(tag, "CLICK", context);
            }
        } else {
            Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the banner pager: the video tutorial page comes first, followed by each cached add-on
     * object. Auto-advance every six seconds wraps at the page count, so 3 pages go 0, 1, 2, 0,
     * and it uses the currentPage counter shared with the pending-video pager.
     */
    private void setAddOnView(View rootView, String urlImage) {
        try {
            HeightWrappingViewPager viewPager = rootView.findViewById(R.id.main_view_pager);
            final CirclePageIndicator mCircleIndicator = rootView.findViewById(R.id.page_indicator);
            mCircleIndicator.setPageColor(getResources().getColor(R.color.grey));
            final float density = getResources().getDisplayMetrics().density;
            mCircleIndicator.setStrokeWidth(1.0f);
            mCircleIndicator.setRadius(6 * density);
            mCircleIndicator.setGap(20);
            mCircleIndicator.setFillColor(getResources().getColor(R.color.orangeForTab));
            JSONArray addOnArray = new JSONArray();
            JSONObject videoTutObject = new JSONObject();
            videoTutObject.put("banner_url", urlImage);
            videoTutObject.put("link", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile");
            videoTutObject.put("title", headTxtStr);
            videoTutObject.put("tag", "video_tutorial_banner_paid");
            addOnArray.put(videoTutObject);
            if (null != homePageAddOnStr && !homePageAddOnStr.isEmpty()) {
                JSONArray array = new JSONArray(homePageAddOnStr);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        addOnArray.put(array.getJSONObject(i));
                    }
                }
            }
            final int videoSize = addOnArray.length();
            // videoSize is at least 1 here because the tutorial page is added first, so the pager
            // is made visible; the dots need a second page.
            if (videoSize > 0) {
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setAdapter(new MainBannerAdapter(getChildFragmentManager(), addOnArray));
                viewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                viewPager.setVisibility(View.GONE);
            }
            if (videoSize < 2) {
                mCircleIndicator.setVisibility(View.GONE);
            } else {
                mCircleIndicator.setVisibility(View.VISIBLE);
                mCircleIndicator.setViewPager(viewPager);
            }
            final Handler handler = new Handler();
            final Runnable Update = () -> {
                if (currentPage == videoSize) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            };
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer(); // This will create a new Thread
            timer.schedule(new TimerTask() { // task to be scheduled
                @Override
                public void run() {
                    handler.post(Update);
                }
            }, DELAY_MS, PERIOD_MS);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Banner pages from the add-on JSON: in Hindi banner_url_hi is preferred, falling back to
     * banner_url when empty. link, title and tag are passed on as banner_link, course_name and
     * tag, and the footer is switched on for every page.
     */
    public class MainBannerAdapter extends FragmentStatePagerAdapter {
        private JSONArray mainJsonArray;

        public MainBannerAdapter(FragmentManager fm, JSONArray jsonArray) {
            super(fm);
            this.mainJsonArray = jsonArray;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new MainBannerFragment();
            try {
                JSONObject jsonObject = mainJsonArray.optJSONObject(position);
                if (jsonObject != null) {
                    Bundle data = new Bundle();
                    String imageUrl = "";
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        imageUrl = jsonObject.optString("banner_url_hi");
                        if (imageUrl.isEmpty()) {
                            imageUrl = jsonObject.optString("banner_url");
                        }
                    } else {
                        imageUrl = jsonObject.optString("banner_url");
                    }
                    data.putString("banner_url", imageUrl);
                    String link = jsonObject.optString("link");
                    data.putString("banner_link", link);
                    String title = jsonObject.optString("title");
                    data.putString("course_name", title);
                    data.putBoolean("show_footer", true);
                    String tag = jsonObject.optString("tag");
                    data.putString("tag", tag);
                    fragment.setArguments(data);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mainJsonArray.length();
        }

        @Override
        public float getPageWidth(int position) {
            return 1;
        }
    }

    /**
     * Referral popup from HOME_ALERT questions once answers are synced. A question is eligible
     * when it has no answer or its newest answer is at least 30 days old (2592000000 ms). It then
     * needs action REFER_FRIENDS, a user rating of 0 or above program_rating, weight loss of at
     * least weight_loss and at least od active days; thresholds 7, 3 and 30 with rating 8, loss
     * 4.2 and 45 days show it.
     */
    private void showReferralPopup() {
        try {
            boolean isSyncAnswerDone = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);
            if (alertReferralQuestions.size() > 0 && isSyncAnswerDone) {
                for (Question question : alertReferralQuestions) {
                    if (!showNVPopup) return;
                    if ("HOME_ALERT".equalsIgnoreCase(question.getVerbiage())) {
                        Answer ans = Select.from(Answer.class).where(Condition.prop("QUESTIONID").eq(question.getQuestionId())).orderBy("FORDATE DESC").first();
                        boolean expired = false;
                        if (null != ans) {
                            String fordate = ans.getFordate();
                            if (null != fordate && !fordate.isEmpty()) {
                                Date d = Utility.stringToDate("yyyy-MM-dd", fordate);
                                if (d != null) {
                                    long timeStamp = d.getTime();
                                    long timeNow = new Date().getTime();
                                    if (timeNow - timeStamp >= 2592000000L) {
                                        expired = true;
                                    }
                                }
                            }
                        }

                        if (null == ans || expired) {
                            String content = question.getContent();
                            JSONObject contentObject = new JSONObject(content);
                            String action = contentObject.optString("action");
                            String blogLogoImageUrl = contentObject.optString("blogImageUrl");
                            final int programRating = contentObject.optInt("program_rating");
                            final int od = contentObject.optInt("od");
                            final int weightLoss = contentObject.optInt("weight_loss");
                            int userRating = AppPreference.getInt("programrating", context);
                            String dayCount = AppPreference.getString("activedays", context);
                            // A non-numeric activedays throws here, and the catch ends the whole
                            // loop.
                            int activeDays = (null != dayCount && !dayCount.isEmpty()) ? Integer.parseInt(dayCount) : 0;
                            float wieghtLossValue = Utility.calculateWeightLoss();
                            if ("REFER_FRIENDS".equalsIgnoreCase(action) && (userRating == 0 || userRating > programRating) && wieghtLossValue >= weightLoss && activeDays >= od) {
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                float avgWtLoss = AppPreference.getFloat("awl", context);
                                DialogFragment dialog = new HomeScreenDialog();
                                Bundle args = new Bundle();
                                args.putBoolean("isImage", Utility.isNotNull(blogLogoImageUrl));
                                args.putString("imageUrl", blogLogoImageUrl);
                                args.putString("action", action);
                                args.putString("from", "home_popup");
                                args.putInt("wt_loss_more_than", 0);
                                args.putFloat("avg_wt_loss", avgWtLoss);
                                args.putInt("rating", userRating);
                                args.putInt("active_days", activeDays);
                                args.putFloat("actual_wt_loss", wieghtLossValue);
                                args.putInt("questionId", question.getQuestionId());
                                dialog.setArguments(args);
                                dialog.setCancelable(false);
                                dialog.show(ft, "home_screen_dialog");
                                showNVPopup = false;
                                break;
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

    /**
     * Achievements popup at most once a day: the date is stored as soon as popup data exists and
     * before show_popup is read, so a false flag also counts as today's check.
     */
    private void showAchievementsDetailsPopup() {
        try {
            if (!showNVPopup) return;
            String lastShowDate = AppPreference.getString("showAchievementPopupDate", context);
            if (null == lastShowDate || lastShowDate.isEmpty() || !lastShowDate.equalsIgnoreCase(todayDateStr)) {
                String achievementsObjectString = AppPreference.getString("getAchievementDetailsForPopup", context);
                if (null == achievementsObjectString || achievementsObjectString.isEmpty()) return;
                // Stamped only when popup data exists, so the check repeats on each open until
                // data arrives.
                AppPreference.putString("showAchievementPopupDate", todayDateStr, context);
                JSONObject achievementObject = new JSONObject(achievementsObjectString);
                boolean showPopup = achievementObject.optBoolean("show_popup");
                if (showPopup) {
                    String imageUrl = achievementObject.optString("image_url");
                    String eventName = achievementObject.optString("event_name");
                    String jsonString = achievementObject.optString("url");
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DialogFragment dialog = new DialogPopupFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isImage", Utility.isNotNull(imageUrl));
                    args.putString("imageUrl", imageUrl);
                    args.putString("url", jsonString);
                    args.putString("event_name", eventName);
                    dialog.setArguments(args);
                    dialog.setCancelable(false);
                    dialog.show(ft, "dialog_popup");
                    showNVPopup = false;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Missing-community card: the first call stores the current time and hides the card; later it
     * shows once more than 7 days (604800000 ms) have passed since communityDate, which
     * facebook.com links in setWebView also refresh. Either tap hides the card and opens the
     * community through HomeActivity.
     */
    private void showMissingCommunity(View rootView) {
        try {
            long showCommunity = AppPreference.getLong("communityDate", context);
            final LinearLayout main = rootView.findViewById(R.id.missing_community_layout);
            ImageView faceImageView = rootView.findViewById(R.id.community_face_image_view);
            LinearLayout communityTextLayout = rootView.findViewById(R.id.community_text_layout);
            TextView communityMessage = rootView.findViewById(R.id.community_text_message);
            if (showCommunity <= 0) {
                AppPreference.putLong("communityDate", new Date().getTime(), context);
                main.setVisibility(View.GONE);
            } else {
                if (System.currentTimeMillis() > showCommunity + (7 * 24 * 60 * 60 * 1000)) {
                    main.setVisibility(View.VISIBLE);
                    // The parity of the stored millisecond time picks the variant: an even time
                    // switches to the cat image and the second message, and an odd time keeps the
                    // layout's own image and text.
                    if (showCommunity % 2 == 0) {
                        faceImageView.setImageResource(R.drawable.community_cat);
                    }
                    if (showCommunity % 2 == 0)
                        communityMessage.setText(R.string.community_missed_you2);
                    Utility.postEventTracker("paid_missing_community", "SHOWN", context);
                } else {
                    main.setVisibility(View.GONE);
                }
            }
            faceImageView.setOnClickListener(v->{
                    if (context instanceof HomeActivity) {
                        main.setVisibility(View.GONE);
                        ((HomeActivity) context).openFacebookCommunity(null);
                        Utility.postEventTracker("paid_missing_community", "CLICK", context);
                    }
            });
            communityTextLayout.setOnClickListener(v->{
                    if (context instanceof HomeActivity) {
                        main.setVisibility(View.GONE);
                        ((HomeActivity) context).openFacebookCommunity(null);
                        Utility.postEventTracker("paid_missing_community", "CLICK", context);
                    }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
