/*
 * Shows a two-tab screen: a daily tip (image, title, text and a share action) and a course list
 * built from course JSON, with a challenge card inside the row of the "7DC" course. Course lists,
 * challenge banners and day-by-day challenge details are requested through
 * MainController.processAction with numeric action codes, and the replies arrive on UIHandler,
 * which caches them in AppPreference and re-renders the views. Binding the 7DC row stores that
 * row's cards in fragment fields, and setHomePageBanner, setTabLayout(String) and setNextDayText
 * then fill those cards, so those methods depend on that bind having happened first. Flags kept in
 * AppPreference (selectlearn, opencourse, challenge_open, isClickTipsBanner and others) carry
 * state between lifecycle callbacks and other screens, and several are cleared as soon as they are
 * acted on. Dates are compared as day-month-year strings built from Calendar, whose month field is
 * zero-based.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.WelmeTixApi;
import com.singular.sdk.Singular;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tip views are looked up in onCreateView, but dayWiseCardView, challengeCardView and the
 * views found inside them are assigned only while the 7DC course row is bound. Until then they are
 * null, and the challenge-card methods that use them end in their catch blocks.
 */
public class TipsLearnPage extends Fragment {
    public ImageView contentUrlImageView, shareImageView, completeImageView, shareClickImageView;
    /**
     * dateStr and todayDateStr are both set in onCreateView as day-month-year with Calendar's
     * zero-based month, so on the 5th of March they start with "5-2-". currentChallengeDateStr is
     * read from the "currentChallengeDate" preference, which the 159 reply writes from dateStr, so
     * the equality checks against todayDateStr compare strings of the same shape.
     */
    public String contentUrl, dateStr, locale, currentChallengeDateStr, todayDateStr;
    public ProgressBar progressBar;
    public LinearLayout learnLayout, courseLayout;
    public Context mContext;
    public SessionManager session;
    public KonfettiView konfettiView;
    public UIHandler uiHandler;
    /**
     * smileyBackPressed is set when the tip is shared and is consumed by the next onResume, which
     * then shows the confetti popup once. isAPICallRequired is recomputed in each 152 reply before
     * the course list is rebuilt, and the row bind reads it to choose between cached banners and a
     * new request.
     */
    public boolean smileyBackPressed = false, isAPICallRequired;
    public FragmentInteractionListener homeScreenListener;
    public TabLayout tabLayout, dayTabLayout;
    public RecyclerView courseRecycle;
    /**
     * The rows whose courseId is "1" and "5" are kept here by updateCourseRating, so
     * openCourseFromHome can open them without the adapter. Both stay null until a course list has
     * been parsed.
     */
    public CoursesItem immunityCoursesItem, diabetesCoursesItem;
    public LayoutInflater mInflater;
    /**
     * hours is the hour of day taken once in onCreateView, and isBootcampAPICallRequired uses this
     * value rather than the current clock. challengeId is loaded from the "currentChallengeId"
     * preference in setHomePageBanner, and a value of 0 is shown and sent as day 7.
     */
    public int userRegistered, userParticipated, challengeId, hours;
    public TextView tipTitleTextView, challengeTextView, dayMessageTextView, nextDayTextView, sevenDayTextView, startTextView;
    public AutofitTextView tipContentTextView;
    public CardView dayWiseCardView, challengeCardView, startCardView;
    /**
     * viewHolder is overwritten by each onCreateViewHolder, so it points at the most recently
     * created row, and onPause releases only that row's player.
     */
    public CourseListAdapter.ViewHolder viewHolder;
    /**
     * videoView is set by the last bound row that shows a preview video, meaning a row that has a
     * thumbnail and is not enrolled. onStop releases it.
     */
    public JCVideoPlayerStandard videoView;
    public String challengeType;
    public float rating;
    public View dashedView;
    public Typeface latoBoldTypeface, latoRegularTypeface, latoSemiboldTypeface;

    /**
     * Both outcomes hide the progress bar shown by setContentUrlTitle. Returning false lets Glide
     * go on to put the image, or its error or placeholder drawable, into the target itself.
     */
    public RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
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
     * Same handling as requestListener, attached to the challenge banner load in
     * setChallengeBannerEnrolled, which shows the progress bar before loading.
     */
    public RequestListener<Drawable> enrolledRequestListener = new RequestListener<Drawable>() {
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
     * Context, session, UIHandler and locale are set before the layout is inflated because the
     * later steps read them. Neither page is filled here: setTabLayout only adds the tabs, and the
     * content loads when onResume selects a tab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        session = new SessionManager(getActivity());
        mInflater = inflater;
        uiHandler = new UIHandler();

        locale = AppPreference.getString("selectedLocale", mContext);

        View rootView = inflater.inflate(R.layout.tips_learn_layout, container, false);

        Calendar c = Calendar.getInstance();
        hours = c.get(Calendar.HOUR_OF_DAY);

        // Example: on the 5th of March this gives "5-2-" followed by the year, because
        // Calendar.MONTH counts from 0. The same shape is used for every date key this class
        // writes.
        dateStr = c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
        todayDateStr = c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
        latoBoldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(mContext, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_semibold);

        Utility.setFirebaseProperties(getActivity(), "LEARN_TIPS", "TIPS_OPENED", "LEARN_TIPS", "FREE_USER");

        shareImageView = rootView.findViewById(R.id.share_image_view);
        contentUrlImageView = rootView.findViewById(R.id.tipday);
        progressBar = rootView.findViewById(com.facebook.R.id.progress_bar);

        TextView tipTextView = rootView.findViewById(R.id.tip_text_view);
        tipTextView.setTypeface(null, Typeface.BOLD);

        tipTitleTextView = rootView.findViewById(R.id.tip_title);
        tipTitleTextView.setTypeface(null, Typeface.BOLD);

        shareClickImageView =  rootView.findViewById(R.id.share_click_image_view);

        tipContentTextView = rootView.findViewById(R.id.tip_content);
        tipContentTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        tabLayout = rootView.findViewById(R.id.learn_tablayout);

        courseLayout = rootView.findViewById(R.id.course_layout);

        learnLayout = rootView.findViewById(R.id.learn_layout);

        courseRecycle = rootView.findViewById(R.id.courses_recycle);

        // The back-key listener is installed by a task posted 100 ms later, not directly.
        // learnLayout receives key events only while it holds focus, which setLearnPage requests.
        new Handler().postDelayed(() -> learnLayout.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // On the first back press while isClickTipsBanner is unset, the flag is set and
                // the reminder popup is offered. Returning true consumes the press so the screen
                // stays open. Later presses return false and go back as usual. setLearnPage clears
                // the flag again on a new day.
                if (!AppPreference.getBoolean("isClickTipsBanner", mContext)) {
                    AppPreference.putBoolean("isClickTipsBanner", true, mContext);
                    showReminderScreen();
                    return true;
                }
            }
            return false;
        }), 100);

        // TabLayout selects the first tab added to an empty layout before this listener exists, so
        // no page is loaded here. onResume then picks the tab from the "selectlearn" flag.
        setTabLayout(tabLayout, rootView);
        if (!session.isGuestLoggedIn()) WelmeTixApi.getInstance(mContext).show(null, null, "TipsLearnPage");

        return rootView;
    }

    /**
     * Fills the tip from the cached "dailyTipsContent" JSON and installs the share listener. It
     * runs each time the Learn page is shown past the tutorial, and each run replaces the earlier
     * listener.
     */
    public final void setHomeUI() {
        setContentUrlTitle(AppPreference.getString("dailyTipsContent", mContext));

        shareImageView.setOnClickListener(v -> {
                if (!Utility.isOffline(mContext)) {
                    if (Utility.isPermission(mContext)) {
                        // With network and permission, the share starts WaitTask.
                        // smileyBackPressed makes the next onResume show the confetti popup.
                        // Setting isClickTipsBanner stops the next back press from opening the
                        // reminder popup.
                        smileyBackPressed = true;
                        AppPreference.putBoolean("isClickTipsBanner", true, mContext);
                        WaitTask();
                    } else {
                        // Without permission, only "selectlearn" is stored, so the next onResume
                        // selects the Learn tab again rather than the course tab.
                        AppPreference.putBoolean("selectlearn", true, mContext);
                    }

                } else {
                    Toast.makeText(mContext, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                }
        });
    }

    public final void setTabLayout(TabLayout tabLayout, View rootView) {
        // The tags 0 and 1 are what setTabSelected switches on, so the page shown follows the tag
        // and not the tab's position.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.daily_diet_tab).setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.course_tab).setTag(1));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabSelected(tab, rootView);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Not Implement
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselect goes to the same handler because onResume may select tab 0 while it is
                // already selected, since it was selected automatically when it was added. That
                // arrives as a reselect, and without this branch the Learn page would not load.
                setTabSelected(tab, rootView);
            }
        });
    }

    public final void setTabSelected(TabLayout.Tab tab, View rootView){
        Object object = tab.getTag();
        // Tabs whose tag is not an Integer, or is any value other than 0 or 1, are ignored.
        if(object instanceof Integer) {
            int position = (int) object;
            switch (position) {
                case 0:
                    setLearnPage(rootView);
                    break;
                case 1:
                    setCoursePage(rootView);
                    break;
            }
        }
    }

    /**
     * Shows the Learn layout, hides the course list, resets the daily back-press flag and shows
     * either the tip or a one-time tutorial overlay, depending on "showTutorialScreen".
     */
    public final void setLearnPage(View rootView) {
        courseLayout.setVisibility(View.GONE);
        shareImageView.setVisibility(View.VISIBLE);
        learnLayout.setVisibility(View.VISIBLE);
        // Focus is requested here so the back-key listener installed in onCreateView receives key
        // events. Without focus the reminder popup on back press would not trigger.
        learnLayout.setFocusableInTouchMode(true);
        learnLayout.requestFocus();

        Calendar c = Calendar.getInstance();
        String currentDateStr = c.get(Calendar.DAY_OF_MONTH) + "-"
                + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);

        // "tipsDietDate" is written by showReminderScreen. When it is not today's string,
        // isClickTipsBanner is cleared so the first back press can offer the reminder again, which
        // allows it once per day.
        if (!currentDateStr.equals(AppPreference.getString("tipsDietDate", mContext))) {
            AppPreference.putBoolean("isClickTipsBanner", false, mContext);
        }

        // Once the tutorial has been dismissed, the tip is filled right away. Otherwise the
        // overlay image stays visible, and the first tap on the layout hides it, fills the tip and
        // stores the flag so later visits skip the overlay.
        if (AppPreference.getBoolean("showTutorialScreen", TWApp.appContext)) {
            learnLayout.setAlpha(1);
            setHomeUI();

        } else {
            shareClickImageView.setVisibility(View.VISIBLE);
            learnLayout.setOnClickListener(v -> {
                shareClickImageView.setVisibility(View.GONE);
                learnLayout.setAlpha(1);
                setHomeUI();
                AppPreference.putBoolean("showTutorialScreen", true, TWApp.appContext);
            });
        }
    }

    /**
     * Rebuilds the list from the cached "allcourse" JSON that the 152 reply stores. If nothing is
     * cached yet, the list stays as it was until that reply calls updateCourseRating.
     */
    public final void setCoursePage(View rootView) {
        learnLayout.setVisibility(View.GONE);
        shareImageView.setVisibility(View.GONE);
        shareClickImageView.setVisibility(View.GONE);
        courseLayout.setVisibility(View.VISIBLE);
        String json = AppPreference.getString("allcourse", TWApp.appContext);
        updateCourseRating(json);
    }

    /**
     * Parses the course array into CoursesItem objects, remembers the rows with courseId "1" and
     * "5", sorts by "index" and installs a new adapter. Null or empty JSON leaves the list as it
     * was. An empty array installs an empty adapter.
     */
    public final void updateCourseRating(String json) {
        final ArrayList<CoursesItem> coursesList = new ArrayList<>();
        if (Utility.isNotNull(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CoursesItem coursesItem = new CoursesItem();
                        JSONObject object = jsonArray.optJSONObject(i);
                        coursesItem.titleMsg = object.optString("title");
                        coursesItem.courseName = object.optString("course_name");
                        coursesItem.titleRating = object.optString("avg_rating");
                        coursesItem.noOfFeedback = object.optString("feedback_given");
                        // For the Hindi locale the Hindi banner is preferred, and the code falls
                        // back to "banner_url" when "banner_url_hi" is missing or empty.
                        if ("Hindi".equalsIgnoreCase(locale)) {
                            String imageUrl = object.optString("banner_url_hi");
                            if (imageUrl.isEmpty()) {
                                coursesItem.imageUrl = object.optString("banner_url");
                            } else {
                                coursesItem.imageUrl = imageUrl;
                            }
                        } else {
                            coursesItem.imageUrl = object.optString("banner_url");
                        }
                        coursesItem.hasEnrolled = object.optBoolean("is_enrolled");
                        coursesItem.pageUrl = object.optString("banner_link");
                        coursesItem.enrollUrl = object.optString("enroll_url");
                        // optInt gives 0 when "index" is missing, so such rows sort ahead of rows
                        // with positive indexes.
                        coursesItem.indexId = object.optInt("index");
                        coursesItem.courseId = object.optString("courseId");
                        coursesItem.videoThumbnailUrl = object.optString("video_thumbnail_url");
                        coursesItem.videoUrl = object.optString("video_url");
                        coursesItem.callbackUrl = object.optString("callback_url");
                        coursesItem.bootcampStatus = object.optString("bootcamp_status");
                        coursesItem.bootcampUrl = object.optString("bootcamp_url");

                        // Matching uses courseId and ignores case. A later row with the same id
                        // replaces an earlier one in these fields, though both stay in the list.
                        if (coursesItem.courseId.equalsIgnoreCase("1")) {
                            immunityCoursesItem = coursesItem;
                        }
                        if (coursesItem.courseId.equalsIgnoreCase("5")) {
                            diabetesCoursesItem = coursesItem;
                        }
                        coursesList.add(coursesItem);
                    }
                }
                courseRecycle.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                // The rows are ordered by SortByIndexId before the adapter gets the list. Example:
                // indexes 3, 1, 2 display as 1, 2, 3. Collections.sort is stable, so rows with
                // equal indexes keep their JSON order.
                Collections.sort(coursesList, new SortByIndexId());
                courseRecycle.setAdapter(new CourseListAdapter(getContext(), coursesList));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the diabetes course from openCourseFromHome. It does the same as the courseId "5"
     * branch of callEvents, differing only in the analytics event name.
     */
    public final void callForDiabetesCourse(CoursesItem coursesItem) {
        if (!Utility.isOffline(TWApp.appContext)) {
            // An empty or null pageUrl shows the server-error toast, and nothing is opened.
            if (coursesItem.pageUrl != null && !coursesItem.pageUrl.isEmpty()) {
                if (coursesItem.hasEnrolled) {
                    Utility.postEventTracker("course_diabetes_enrolled", "CLICK", mContext);

                    Bundle vbundle = new Bundle();
                    vbundle.putBoolean("openFor", true);
                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    intent.putExtras(vbundle);
                    // Page URLs from the server are relative, so each is prefixed with
                    // Utility.getServerURI().
                    intent.putExtra("url", Utility.getServerURI() + coursesItem.pageUrl);
                    startActivity(intent);

                } else {
                    Utility.postEventTracker("course_diabetes_not_enrolled", "CLICK", mContext);

                    // For a course the user has not enrolled in, the web page opens through the
                    // host activity first. The analytics calls follow in their own try, so a
                    // failure there is recorded after navigation has already happened.
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", Utility.getServerURI() + coursesItem.pageUrl);
                    bundle.putString("data","diabetes");
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("enrolled_date",
                                new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime()).format(new Date()));

                        Utility.postNotifyVisitorEvents(getContext(), "diabetes_enrolled", jsonObject, "10", "1");
                        Utility.postBranchIoEvents(getContext(), "diabetes_enrolled", "enrolled_date",
                                String.valueOf(new Date().getTime()));
                        Singular.event("trial_diabetes_not_enrolled", "click_date", String.valueOf(new Date().getTime()));

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(TWApp.appContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the immunity course from openCourseFromHome or callEvents. A null item returns at
     * once, and any exception thrown below is recorded rather than propagated.
     */
    public final void callForImmunity(CoursesItem coursesItem) {
        if (coursesItem == null) {
            return;
        }

        try {
            // There are three cases. If the user is enrolled and the "shareChallenge" flag is set,
            // the share-challenge screen opens. If enrolled without it, the video page opens when
            // online. If not enrolled, the enrolment events are posted and then the enrol screen
            // opens.
            if (coursesItem.hasEnrolled && AppPreference.getBoolean("shareChallenge", mContext)) {
                Bundle bundle = new Bundle();
                bundle.putString("pageUrl", Utility.getServerURI() + coursesItem.pageUrl);
                homeScreenListener.onFragmentInteraction("shareChallengeFragment", bundle);

            } else if (coursesItem.hasEnrolled) {
                if (!Utility.isOffline(mContext)) {
                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    intent.putExtra("url", Utility.getServerURI() + coursesItem.pageUrl);
                    // "showtutorial" is passed as the string "true", not as a boolean extra.
                    intent.putExtra("showtutorial", "true");
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }

            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("enrolled_date",
                            new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime()).format(new Date()));

                    Utility.postNotifyVisitorEvents(getContext(), "immunity_enrolled", jsonObject, "10", "1");
                    Utility.postBranchIoEvents(getContext(), "immunity_enrolled", "enrolled_date",
                            String.valueOf(new Date().getTime()));

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // The enrol screen receives both the course page URL and the enrol URL, each
                // prefixed with the server URI.
                Bundle bundle = new Bundle();
                bundle.putString("pageUrl", Utility.getServerURI() + coursesItem.pageUrl);
                bundle.putString("enrollUrl", Utility.getServerURI() + coursesItem.enrollUrl);
                homeScreenListener.onFragmentInteraction("enrollcourse", bundle);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The host activity must implement FragmentInteractionListener. Any other host fails here with
     * a ClassCastException, so the navigation calls below never run without a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the player of the last created holder is checked, and it is released only when its
        // currentState is 3 or 0.
        if (viewHolder != null && viewHolder.videoView != null) {
            if (viewHolder.videoView.currentState == 3 ||
                    viewHolder.videoView.currentState == 0) {
                viewHolder.videoView.release();
            }
        }
    }

    /**
     * Refreshes the course list from the network, then applies one-shot flags set elsewhere: share
     * challenge, tab choice, courses to open, the immunity video page, and the confetti popup
     * after a share. Exceptions in the flag handling are recorded so the popup step still runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        Utility.setScreenName("TipsLearnPage");

        try{
            if (!Utility.isOffline(mContext)) {
                // After a diabetes enrolment click, action 181 runs first. Its reply clears the
                // flag and then requests the course list with action 152.
                if (AppPreference.getBoolean("isDiabetesEnrolledClickedCourse", mContext)) {
                    progressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(181,
                            uiHandler, null);

                } else {
                    // Throttles the list refresh after the challenge banner was fetched. Example:
                    // a stamp written at 10:00:00 and a resume at 10:01:30 gives a diff of 90,000
                    // ms, so nothing is sent. A resume at 10:02:00 reaches 120,000 ms, clears the
                    // enrolled-click flag, sends 152 and resets the stamp to 0.
                    long bootcampAPICallTime = AppPreference.getLong("bootcampAPICallTime", mContext);
                    if (bootcampAPICallTime > 1) {
                        long currentTimeStamp = new Date().getTime();
                        long diff = currentTimeStamp - bootcampAPICallTime;
                        if (diff >= 120000) {
                            AppPreference.putBoolean("isChallengeEnrolledClickedCourse", false, mContext);
                            MainController.getMainController().processAction(152, uiHandler, null);
                            AppPreference.putLong("bootcampAPICallTime", 0L, mContext);
                        }

                    } else {
                        // With no stamp, meaning 0 or unset, the list is refreshed on every
                        // resume.
                        MainController.getMainController().processAction(152, uiHandler, null);
                    }
                }
            }

            if (AppPreference.getBoolean("share_challenge", TWApp.appContext)) {
                AppPreference.putBoolean("share_challenge", false, TWApp.appContext);
                homeScreenListener.onFragmentInteraction("shareChallengeFragment", null);
            }

            // Tab choice comes from "selectlearn", which onStop and the share paths write.
            // Selecting tab 0 may arrive as a reselect; see setTabLayout.
            if (AppPreference.getBoolean("selectlearn", mContext)) {
                tabLayout.getTabAt(0).select();
            } else {
                tabLayout.getTabAt(1).select();
            }

            // The flags are handled only if the course items were already parsed. Otherwise they
            // stay set, and the call in onBindViewHolder handles them once the list is bound.
            openCourseFromHome();

            if (AppPreference.getBoolean("challenge_open", mContext)) {
                AppPreference.putBoolean("challenge_open", false, mContext);

                if (!Utility.isOffline(mContext)) {
                    AppPreference.putBoolean("isCourseScreenOpened", true, mContext);

                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    // The cached "immunityPage" path is used when present. Otherwise the URL is
                    // built from the client id with the fixed course segment "/1".
                    String videoUrl = AppPreference.getString("immunityPage", getContext());
                    if (Utility.isNotNull(videoUrl)) {
                        intent.putExtra("url", Utility.getServerURI() + videoUrl);
                    } else {
                        intent.putExtra("url", Utility.getServerURI() + "/videoCourses/" + session.getClientId() + "/1");
                    }
                    startActivity(intent);

                } else {
                    Toast.makeText(mContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }
            }

            // "isfromvideolean" forwards to the learn fragment once and is then cleared.
            // "isFromLearnPage" below is only cleared.
            if (AppPreference.getBoolean("isfromvideolean", TWApp.appContext)){
                homeScreenListener.onFragmentInteraction("learnFragment",null);
                AppPreference.putBoolean("isfromvideolean", false, TWApp.appContext);
            }

            if (AppPreference.getBoolean("isFromLearnPage", TWApp.appContext)){
                AppPreference.putBoolean("isFromLearnPage", false, TWApp.appContext);
            }

        } catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Set by a tip share, this shows a full-screen popup with the confetti animation over
        // learnLayout after the user comes back from the share sheet. Clearing the flag limits it
        // to one popup per share.
        if (smileyBackPressed) {
            LayoutInflater layoutInflater
                    = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.tip_newone_layout, null);
            final PopupWindow popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.showAtLocation(learnLayout, Gravity.CENTER, 0, 0);

            ImageView imageViewClose = popupView.findViewById(R.id.imageView_close);
            konfettiView = popupView.findViewById(R.id.konfetti_view);

            TextView titleTextView = popupView.findViewById(R.id.title_text_view);
            titleTextView.setTypeface(null, Typeface.BOLD);
            Utility.startKonfettiAnimation(konfettiView);

            imageViewClose.setOnClickListener(v -> popupWindow.dismiss());

            smileyBackPressed =  false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            boolean tabLearnPosition = false;
            // Stores whether the Learn tab (position 0) is selected, so onResume restores the same
            // tab. A null tabLayout stores false, which selects the course tab next time.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() == 0) {
                tabLearnPosition = true;
            }

            AppPreference.putBoolean("selectlearn",tabLearnPosition, mContext);
            // Releases the preview player of the last bound row when its currentState is 3 or 0.
            if (videoView != null && (videoView.currentState == 3 ||
                    videoView.currentState == 0)) {
                videoView.release();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All players are released when the view is torn down, including rows that viewHolder and
        // videoView no longer point at.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Handles a tap on a course row's image or enrol button. courseId "1" goes to callForImmunity,
     * courseId "5" runs the diabetes flow inline, and the 7DC course opens its enrol web page only
     * when not enrolled. Other courses, and an enrolled 7DC, do nothing here.
     */
    public final void callEvents(CoursesItem coursesItem) {
        if (coursesItem == null) {
            return;
        }
        try {
            if (coursesItem.courseId.equalsIgnoreCase("1")) {
                callForImmunity(coursesItem);

            } else if (coursesItem.courseId.equalsIgnoreCase("5")) {
                // Mirrors callForDiabetesCourse. The analytics events differ only in the name
                // given to Singular.
                if (!Utility.isOffline(TWApp.appContext)) {
                    if (coursesItem.pageUrl != null && !coursesItem.pageUrl.isEmpty()) {
                        if (coursesItem.hasEnrolled) {
                            Utility.postEventTracker("course_diabetes_enrolled", "CLICK", mContext);

                            Bundle vbundle = new Bundle();
                            vbundle.putBoolean("openFor", true);
                            Intent diaintent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                            diaintent.putExtras(vbundle);
                            diaintent.putExtra("url", Utility.getServerURI() + coursesItem.pageUrl);
                            startActivity(diaintent);

                        } else {
                            Utility.postEventTracker("course_diabetes_not_enrolled", "CLICK", mContext);

                            Bundle bundle = new Bundle();
                            bundle.putString("webUrl", Utility.getServerURI() + coursesItem.pageUrl);
                            bundle.putString("data","diabetes");
                            homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("enrolled_date",
                                        new SimpleDateFormat("yyyy-MM-dd",
                                                Utility.getLocalTime()).format(new Date()));

                                Utility.postNotifyVisitorEvents(getContext(),
                                        "diabetes_enrolled", jsonObject, "10", "1");

                                Utility.postBranchIoEvents(getContext(), "diabetes_enrolled",
                                        "enrolled_date", String.valueOf(new Date().getTime()));

                                Singular.event("drc_banner_not_enroll", "click_date", String.valueOf(new Date().getTime()));

                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(TWApp.appContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }
            }else if ("7DC".equalsIgnoreCase(coursesItem.courseName)) {
                // The enrolled 7DC course shows its challenge card in the row, so a tap here acts
                // only before enrolment. The web page receives "bootcamp" as its data key.
                if (!coursesItem.hasEnrolled) {
                    if (!Utility.isOffline(TWApp.appContext)) {
                        Utility.postEventTracker("course_boot_camp_not_enrolled", "CLICK", mContext);

                        Bundle bundle = new Bundle();
                        bundle.putString("webUrl", Utility.getServerURI() + coursesItem.pageUrl);
                        bundle.putString("data", "bootcamp");
                        homeScreenListener.onFragmentInteraction("webViewFragment", bundle);

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("enrolled_date",
                                    new SimpleDateFormat("yyyy-MM-dd",
                                            Utility.getLocalTime()).format(new Date()));

                            Singular.event("7dc_banner_not_enroll", "click_date", String.valueOf(new Date().getTime()));
                            Utility.postNotifyVisitorEvents(getContext(), "nutri_literate_enrolled", jsonObject, "10", "1");
                            Utility.postBranchIoEvents(getContext(), "nutri_literate_enrolled", "enrolled_date", String.valueOf(new Date().getTime()));

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(TWApp.appContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each flag is consumed only when its course item exists, so a flag set before the list loads
     * survives until a later call. This runs from onResume and from every row bind, and clearing
     * the flag first stops it from firing again on each bind.
     */
    public final void openCourseFromHome() {
        if (AppPreference.getBoolean("opencourse", TWApp.appContext) && immunityCoursesItem != null) {
            AppPreference.putBoolean("opencourse", false, TWApp.appContext);
            callForImmunity(immunityCoursesItem);
        }

        if (AppPreference.getBoolean("openDiabetesCourse", TWApp.appContext) && diabetesCoursesItem != null) {
            AppPreference.putBoolean("openDiabetesCourse", false, TWApp.appContext);
            callForDiabetesCourse(diabetesCoursesItem);
        }
    }

    /**
     * Reads the tip for the current locale from the cached JSON and loads its image. The title and
     * text change only when the tip has a non-empty contentUrl.
     */
    public final void setContentUrlTitle(String json) {
        Calendar c = Calendar.getInstance();
        // This local dateStr shadows the field but has the same format. It is used as the Glide
        // cache signature below.
        String dateStr = c.get(Calendar.DAY_OF_MONTH) + "-"
                + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject jsonObjectData = null;
                if (locale != null && !locale.isEmpty()) {
                    // The locale name is lowercased to find its object, so "Hindi" looks up
                    // "hindi". When that key is missing, or no locale is stored, the "english"
                    // object is used.
                    jsonObjectData = jsonObject.optJSONObject(locale.toLowerCase());
                }
                if (jsonObjectData == null) {
                    jsonObjectData = jsonObject.optJSONObject("english");
                }

                if (jsonObjectData != null) {
                    contentUrl = jsonObjectData.optString("contentUrl");
                    String tipContent = jsonObjectData.optString("tipContent");
                    String title = jsonObjectData.optString("title");

                    if (contentUrl != null && !contentUrl.isEmpty()) {
                        progressBar.setVisibility(View.VISIBLE);
                        // ObjectKey(dateStr) changes the cache key every day. Reloads on the same
                        // day come from Glide's cache, and the first load on a new day fetches the
                        // image again even if the URL is unchanged.
                        Glide.with(mContext).load(contentUrl).placeholder(R.drawable.tipday)
                                .signature(new ObjectKey(dateStr))
                                .listener(requestListener).into(contentUrlImageView);
                        tipTitleTextView.setText(title);
                        tipContentTextView.setText(tipContent);
                    }
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the progress bar and, on a runnable posted 1 ms later, starts BitmapAsyncTask with
     * contentUrl. If contentUrl was never set by setContentUrlTitle, nothing is downloaded.
     */
    public void WaitTask() {
        progressBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        Runnable runnable = () -> {
            if (contentUrl != null && !contentUrl.isEmpty()) {
                new BitmapAsyncTask().execute(contentUrl);
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        handler.postDelayed(runnable, 1);
    }

    /**
     * Fills the day-wise challenge card from the cached or fetched home-page banner JSON. It must
     * run after the 7DC row bind assigned dayWiseCardView and challengeCardView. It also looks up
     * the card's inner views that setTabLayout and setNextDayText use later.
     */
    public final void setHomePageBanner(String json) {
        try {
            if (!isAdded()) return;

            JSONObject jsonObject = new JSONObject(json);
            userRegistered = jsonObject.optInt("users_registered");
            rating = (float) jsonObject.optDouble("rating");

            // challengeId and the challenge date are read from preferences, not from the JSON. The
            // 159 reply writes them just before calling this method, so the new day is picked up.
            challengeId = AppPreference.getInt("currentChallengeId", mContext);
            currentChallengeDateStr = AppPreference.getString("currentChallengeDate", mContext);

            // "isFromChallengeDay" is a one-shot flag. It is cleared at once, and the day-wise
            // challenge is opened further down, after the listeners and counts are set.
            boolean isFromChallengeDay = AppPreference.getBoolean("isFromChallengeDay", mContext);
            if (isFromChallengeDay) {
                AppPreference.putBoolean("isFromChallengeDay", false, mContext);
            }

            challengeType = jsonObject.optString("challenge_type");

            dayWiseCardView.setVisibility(View.VISIBLE);
            challengeCardView.setVisibility(View.GONE);

            dashedView = dayWiseCardView.findViewById(R.id.dashed_view);
            challengeTextView = dayWiseCardView.findViewById(R.id.challenge_text_view);
            dayTabLayout = dayWiseCardView.findViewById(R.id.day_tab_layout);
            dayMessageTextView = dayWiseCardView.findViewById(R.id.day_message_text_view);
            ImageView dayImageView = dayWiseCardView.findViewById(R.id.day_image_view);
            RelativeLayout startLayout = dayWiseCardView.findViewById(R.id.start_layout);
            startCardView = dayWiseCardView.findViewById(R.id.start_card_view);
            nextDayTextView = dayWiseCardView.findViewById(R.id.next_day_text_view);
            sevenDayTextView = dayWiseCardView.findViewById(R.id.seven_day_text_view);
            TextView dayTextView = dayWiseCardView.findViewById(R.id.day_text_view);
            startTextView = dayWiseCardView.findViewById(R.id.start_text_view);
            completeImageView = dayWiseCardView.findViewById(R.id.complete_image_view);

            nextDayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            sevenDayTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            dayTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
            dayMessageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            startTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            challengeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

            startLayout.setOnClickListener(v -> startDayWiseChallenge());
            startCardView.setOnClickListener(v -> startDayWiseChallenge());
            challengeTextView.setOnClickListener(v -> startChallenge());

            // userParticipated is read from the same "users_registered" key as userRegistered.
            userParticipated = jsonObject.optInt("users_registered");

            if (isFromChallengeDay) {
                startDayWiseChallenge();
            }

            // On day 1 the divider, the challenge link and the day tabs are hidden. setTabLayout
            // shows them again once day 1's video and activity are both complete.
            if (challengeId == 1) {
                dashedView.setVisibility(View.GONE);
                challengeTextView.setVisibility(View.GONE);
                dayTabLayout.setVisibility(View.GONE);
            } else {
                dashedView.setVisibility(View.VISIBLE);
                challengeTextView.setVisibility(View.VISIBLE);
                dayTabLayout.setVisibility(View.VISIBLE);
            }

            String message = "";
            int imageId = 0;

            // The message and image follow the day number. Example: challengeId 4 shows "Never
            // count calories" with day_4_p. A day 0 falls into the day-7 entry below, and any id
            // outside 0 to 7 leaves the message empty and imageId at 0.
            if (challengeId == 1) {
                message = "Eat more, Not \nless";
                imageId = R.drawable.day_1_p;
            }

            if (challengeId == 2) {
                message = "Create your \nPossible Plate";
                imageId = R.drawable.day_2_p;
            }

            if (challengeId == 3) {
                message = "Bigger the WHY, \nEasier the HOW";
                imageId = R.drawable.day_3_p;
            }

            if (challengeId == 4) {
                message = "Never count \ncalories";
                imageId = R.drawable.day_4_p;
            }

            if (challengeId == 5) {
                message = "5 Easy Hacks to \nEat Healthy";
                imageId = R.drawable.day_5_p;
            }

            if (challengeId == 6) {
                message = "Role of \nprotein";
                imageId = R.drawable.day_6_p;
            }

            if (challengeId == 7 || challengeId == 0) {
                message = "Power of \ncommunity";
                imageId = R.drawable.day_7_p;
            }

            // Example: challengeId 3 shows "Day 3 of 7", while challengeId 0 shows "Day 7 of 7",
            // matching the day-7 message.
            if (challengeId != 0) {
                dayTextView.setText("Day " + challengeId + " of 7");
            } else {
                dayTextView.setText("Day 7 of 7");
            }

            dayMessageTextView.setText(message);
            // When imageId stays 0, the image view keeps whatever it showed before.
            if (imageId > 0) {
                dayImageView.setImageResource(imageId);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the challenge screen with the type, counts and rating that setHomePageBanner stored.
     * It does nothing once the fragment is detached.
     */
    public final void startChallenge(){
        if (homeScreenListener != null) {
            Utility.postEventTracker("course_boot_camp_start_challenge", "CLICK", mContext);

            Bundle bundle = new Bundle();
            bundle.putString("challengeType", challengeType);
            bundle.putInt("usersRegistered", userRegistered);
            bundle.putFloat("rating", rating);
            bundle.putInt("userParticipated", userParticipated);
            homeScreenListener.onFragmentInteraction("challengeFragment", bundle);
        }
    }

    /**
     * Opens the screen for the current day, sending 7 in place of 0 so it matches the "Day 7 of 7"
     * label.
     */
    public final void startDayWiseChallenge(){
        if (homeScreenListener != null) {
            Utility.postEventTracker("course_boot_camp_day_wise", "CLICK", mContext);

            Bundle bundle = new Bundle();
            if (challengeId == 0) {
                bundle.putInt("challengeId", 7);
            } else {
                bundle.putInt("challengeId", challengeId);
            }

            bundle.putInt("usersRegistered", userRegistered);
            bundle.putFloat("rating", rating);
            bundle.putInt("userParticipated", userParticipated);
            homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
        }
    }

    /**
     * Rebuilds the day tabs from the challenge_details array. Unlocked days get a status colour
     * and the current day drives the start, continue or completed state of the card. It needs the
     * views looked up in setHomePageBanner, so it must run after that method.
     */
    public final void setTabLayout(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                // The old tabs and listener are removed before adding new ones. Adding the first
                // tab to an empty layout selects it, and with no listener attached that selection
                // cannot open a challenge screen during the rebuild.
                dayTabLayout.removeAllTabs();
                dayTabLayout.clearOnTabSelectedListeners();

                JSONArray jsonArray = new JSONArray(json);
                int index = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        CardView cardView = (CardView) mInflater.inflate(R.layout.tab_item_layout,
                                dayTabLayout, false);
                        String status = jsonObject.optString("challenge_status");

                        // Any status other than "lock" counts as unlocked. index counts the
                        // unlocked entries, which the touch-blocking loop below uses.
                        if (!"lock".equalsIgnoreCase(status)) {
                            index++;
                            View bottomView = cardView.findViewById(R.id.bottom_view);
                            // The bottom strip colour is written in order, and the last write
                            // wins. It starts red, turns light white for today's current day,
                            // light yellow when the video is complete and success colour when the
                            // activity is complete. Example: video complete with activity pending
                            // ends light yellow.
                            bottomView.setBackgroundColor(getResources().getColor(R.color.red_p));

                            // The inner block runs for the entry whose day equals challengeId, and
                            // for every unlocked entry while challengeId is 2. The start-card
                            // states below need an exact day match.
                            if (challengeId == 2 || challengeId == jsonObject.optInt("challenge_day")) {
                                if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                                    bottomView.setBackgroundColor(getResources().getColor(R.color.light_white));
                                }

                                String videoStatus = jsonObject.optString("video_status");
                                String activityStatus = jsonObject.optString("activity_status");

                                if (challengeId == jsonObject.optInt("challenge_day")) {
                                    startCardView.setVisibility(View.VISIBLE);
                                    // The states for the current day are: video not complete shows
                                    // "start" (plus the seven-day text on day 1); video complete
                                    // with activity pending shows "continue"; both complete shows
                                    // the congratulations message and the tick.
                                    if (!"complete".equalsIgnoreCase(videoStatus)) {
                                        startTextView.setText(R.string.start);
                                        if (challengeId == 1) {
                                            sevenDayTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    if ("complete".equalsIgnoreCase(videoStatus) &&
                                            !"complete".equalsIgnoreCase(activityStatus)) {
                                        startTextView.setText(R.string.continue_);
                                    }
                                    if ("complete".equalsIgnoreCase(videoStatus) &&
                                            "complete".equalsIgnoreCase(activityStatus)) {
                                        if (challengeId == 1) {
                                            dashedView.setVisibility(View.VISIBLE);
                                            challengeTextView.setVisibility(View.VISIBLE);
                                            dayTabLayout.setVisibility(View.VISIBLE);
                                        }

                                        String message = "Congratulations \non completing " +
                                                "\nDay " + challengeId;
                                        dayMessageTextView.setText(message);
                                        startCardView.setVisibility(View.GONE);
                                        completeImageView.setVisibility(View.VISIBLE);

                                        // setNextDayText shows its countdown only while
                                        // startCardView is GONE, so it has to run after the line
                                        // above hides the card.
                                        setNextDayText();
                                    }
                                }
                            }
                            RelativeLayout contentLayout = cardView.findViewById(R.id.tab_content_layout);
                            contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            ImageView lockImageView = cardView.findViewById(R.id.lock_image_view);
                            lockImageView.setVisibility(View.GONE);
                            LinearLayout dayLayout = cardView.findViewById(R.id.content_layout);
                            dayLayout.setVisibility(View.VISIBLE);
                            TextView dayTextView = cardView.findViewById(R.id.day_text_view);
                            dayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                            TextView dayNumTextView = cardView.findViewById(R.id.day_num_text_view);
                            dayNumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                            dayNumTextView.setText(jsonObject.optString("challenge_day"));

                            String videoStatus = jsonObject.optString("video_status");
                            String activityStatus = jsonObject.optString("activity_status");
                            if ("complete".equalsIgnoreCase(videoStatus)) {
                                bottomView.setBackgroundColor(getResources().getColor(R.color.light_yellow));
                            }
                            if ("complete".equalsIgnoreCase(activityStatus)) {
                                bottomView.setBackgroundColor(getResources().getColor(R.color.success));
                            }
                        }

                        // Every non-null entry gets a tab, locked or not. The day number goes into
                        // the content description because setSelectedTab parses it from there.
                        String day = jsonObject.optString("challenge_day");
                        dayTabLayout.addTab(dayTabLayout.newTab().setCustomView(cardView).setTag(i).setContentDescription(day));
                    }
                }

                // The layout's first child is treated as the strip holding one view per tab, and
                // touches on tabs from position index onward are consumed so locked days cannot be
                // selected. Example: 7 tabs with 3 unlocked blocks positions 3 to 6. This assumes
                // unlocked days come first in the array.
                LinearLayout tabStrip = ((LinearLayout) dayTabLayout.getChildAt(0));
                if (index < tabStrip.getChildCount()) {
                    for (int j = index; j < tabStrip.getChildCount(); j++) {
                        tabStrip.getChildAt(j).setOnTouchListener((v, event) -> true);
                    }
                }

                // Scrolls the indicator to the current day's position, one less than challengeId.
                dayTabLayout.setScrollPosition(challengeId - 1, 0, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        // The listener is added only after the tabs exist, so building the tabs never opens a
        // challenge screen. Later taps and reselects open the tapped day.
        dayTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setSelectedTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Not Implement
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setSelectedTab(tab);
            }
        });
    }

    /**
     * Opens the challenge screen for the tapped day. The day number comes from the tab's content
     * description, which setTabLayout sets to "challenge_day". A non-numeric value throws
     * NumberFormatException, which is recorded.
     */
    public final void setSelectedTab(TabLayout.Tab tab) {
        try {
            CharSequence charSequence = tab.getContentDescription();
            if (charSequence != null) {
                Utility.postEventTracker("course_boot_camp_day_wise_num", "CLICK", mContext);

                Bundle bundle = new Bundle();
                bundle.putInt("challengeId", Integer.parseInt(charSequence.toString()));
                bundle.putInt("usersRegistered", userRegistered);
                bundle.putFloat("rating", rating);
                bundle.putInt("userParticipated", userParticipated);
                homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows "Day N starts in …" under the completed-day card. The wait is derived from the time
     * left until Utility.getEnd(now), adjusted by the fixed 6-hour and 18-hour offsets below. The
     * local hours shadows the field.
     */
    public final void setNextDayText() {
        try {
            Date currentDate = new Date();
            // Example: a diff of 19,800,000 ms is 330 minutes, which gives mins 30 and hours 5.
            long diff = Utility.getEnd(currentDate).getTime() - currentDate.getTime();
            int mins = (int) ((diff / (1000 * 60)) % 60);
            int hours = (int) ((diff / (1000 * 60 * 60)) % 24);

            String message;
            boolean isNextDay = false;
            if (todayDateStr != null) {
                // If the challenge day was recorded today, the wait is counted to 6 o'clock.
                // Before 6 it is 6 minus the hour, so at 03:00 the result is 3. Otherwise it is 6
                // plus the hours left, so at 20:00 with 4 hours left the result is 10.
                if (todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    if (hour < 6) {
                        hours = 6 - hour;
                    } else {
                        hours = 6 + hours;
                    }
                    isNextDay = true;
                } else {
                    // If today is the day after the recorded challenge day, the countdown is shown
                    // only while at least 18 hours remain, and it drops by 18. Example: at 02:00
                    // with 22 hours left it shows 4. In any other case isNextDay stays false and
                    // the text is hidden.
                    Date cDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(currentChallengeDateStr);
                    Calendar todayCal = Calendar.getInstance();
                    if (cDate != null) {
                        todayCal.setTime(cDate);
                        todayCal.add(Calendar.DATE, 1);
                        Date currentDate1 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(todayDateStr);
                        if (todayCal.getTime().equals(currentDate1)) {
                            if (hours >= 18) {
                                hours = hours - 18;
                                isNextDay = true;
                            }
                        }
                    }
                }
            }

            // Above one hour the text reads like "10hrs", exactly one reads "1hr", and below that
            // only the minutes are shown, like "30mins".
            if (hours > 1) {
                message = hours + "hrs";
            } else if (hours == 1) {
                message = hours + "hr";
            } else {
                message = mins + "mins";
            }

            // The text appears only before day 7 and while the start card is hidden. Otherwise it
            // is hidden, which also clears text left from an earlier call.
            if (isNextDay && challengeId < 7 && startCardView.getVisibility() == View.GONE) {
                String startsInMessage = "Day " + (challengeId + 1) + " starts in " + message;
                nextDayTextView.setVisibility(View.VISIBLE);
                nextDayTextView.setText(startsInMessage);
            } else {
                nextDayTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public final void setDayWiseChallenge(String json) {
        try {
            // Replies can arrive after the fragment is gone, and isAdded stops the rebuild then,
            // since setTabLayout uses getResources.
            if (!isAdded()) {
                return;
            }
            setTabLayout(json);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Fills the challenge card for an enrolled user whose challenge has not started, or who just
     * enrolled. It shows the banner, the start button and an optional list of detail lines. It
     * needs challengeCardView from the 7DC row bind.
     */
    public final void setChallengeBannerEnrolled(String json) {
        try {
            if (!isAdded()) return;
            JSONObject jsonObject = new JSONObject(json);

            // The progress bar is shown here and hidden by enrolledRequestListener once the banner
            // loads or fails.
            progressBar.setVisibility(View.VISIBLE);

            ImageView challengeBannerImageView = challengeCardView.findViewById(R.id.challenge_banner_image_view);
            TextView startNowTextView = challengeCardView.findViewById(R.id.start_now_text_view);
            TextView congratulationsTextView = challengeCardView.findViewById(R.id.congratulations_text_view);
            TextView challengeEnrolledTextView = challengeCardView.findViewById(R.id.challenge_enrolled_text_view);
            LinearLayout liveLayout = challengeCardView.findViewById(R.id.challenge_live_layout);
            LinearLayout enrollDetailsLayout = challengeCardView.findViewById(R.id.enroll_details_layout);

            TextView challengeIsTextView = challengeCardView.findViewById(R.id.challenge_is_text_view);
            TextView liveTextView = challengeCardView.findViewById(R.id.live_now_text_view);

            congratulationsTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            challengeEnrolledTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            challengeIsTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            liveTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

            // The bundled banner is set first, so something shows before Glide finishes. The daily
            // signature then refetches the remote image once per day.
            challengeBannerImageView.setImageResource(R.drawable.challenge_banner_enrolled);

            Glide.with(mContext).load("https://cdn.example/MobileBanner/challenge_banner_enrolled.png")
                    .placeholder(R.drawable.challenge_banner_enrolled)
                    .signature(new ObjectKey(dateStr))
                    .listener(enrolledRequestListener).into(challengeBannerImageView);

            startNowTextView.setVisibility(View.VISIBLE);
            // The start button only shows a "keep patience" toast and posts an event, whatever the
            // status.
            startNowTextView.setOnClickListener(v -> {
                Toast toast = Toast.makeText(mContext, R.string.keep_patience, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Utility.postEventTracker("course_boot_camp_yet_to_start","CLICK", mContext);
            });

            String status = jsonObject.optString("bootcamp_status");
            // Any status other than ACTIVE or EXPIRED, including a missing one, shows the
            // congratulations texts with a grey button. ACTIVE or EXPIRED shows the live layout
            // with a red button instead.
            if (!"ACTIVE".equalsIgnoreCase(status) && !"EXPIRED".equalsIgnoreCase(status)) {
                congratulationsTextView.setVisibility(View.VISIBLE);
                challengeEnrolledTextView.setVisibility(View.VISIBLE);
                liveLayout.setVisibility(View.GONE);
                startNowTextView.setText(R.string.start_challenge_now);
                startNowTextView.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.rounded_grey,null));

            } else {
                congratulationsTextView.setVisibility(View.GONE);
                challengeEnrolledTextView.setVisibility(View.GONE);
                liveLayout.setVisibility(View.VISIBLE);
                startNowTextView.setText(R.string.start_challenge_now);
                startNowTextView.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.rounded_light_red, null));
            }

            // Each detail string becomes a text view, with a 1-unit white divider between
            // neighbours. Example: 3 details give 3 texts and 2 dividers. removeAllViews first
            // stops repeated calls from stacking duplicates, and a missing or empty array hides
            // the section.
            JSONArray details = jsonObject.optJSONArray("bootcamp");
            if (details != null && details.length() > 0) {
                int detailsCount = details.length();
                enrollDetailsLayout.removeAllViews();
                enrollDetailsLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < detailsCount; i++) {
                    TextView detailTextView = new TextView(mContext);
                    detailTextView.setTextColor(getResources().getColor(R.color.black));
                    detailTextView.setText(details.optString(i));
                    enrollDetailsLayout.addView(detailTextView);

                    if (i != detailsCount - 1) {
                        View view = new View(mContext);
                        view.setBackgroundColor(getResources().getColor(R.color.white));
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                Utility.convertToPixels(1, mContext)));
                        enrollDetailsLayout.addView(view);
                    }
                }
            } else {
                enrollDetailsLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    public final void showReminderScreen() {
        // Guests never see the reminder. For others, writing today's string to "tipsDietDate" at
        // the end both limits the popup and lets setLearnPage tell that a new day has begun.
        if (!session.isGuestLoggedIn()) {
            Calendar c = Calendar.getInstance();
            String currentDateStr = c.get(Calendar.DAY_OF_MONTH) + "-"
                    + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);

            // The reminder popup is shown at most once a day
            if (!currentDateStr.equals(AppPreference.getString("tipsDietDate", mContext))) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View popupView = layoutInflater.inflate(R.layout.smiley_layout, null);

                TextView titleTextView = popupView.findViewById(R.id.title_text_view);
                titleTextView.setTypeface(null, Typeface.BOLD);

                final PopupWindow popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Showing is posted to learnLayout's queue rather than called at once, so the
                // popup is shown after the layout's pending work runs.
                learnLayout.post(() -> popupWindow.showAtLocation(learnLayout, Gravity.CENTER, 0, 0));

                ImageView imageViewClose = popupView.findViewById(R.id.imageView_close);
                ImageView popupShareImageView = popupView.findViewById(R.id.share_image_view);
                // The popup's share button uses the same network and permission checks as the main
                // one. It does not set smileyBackPressed, so sharing from here shows no confetti
                // popup.
                popupShareImageView.setOnClickListener(v -> {
                    if (!Utility.isOffline(mContext)) {
                        if (Utility.isPermission(mContext)) {
                            WaitTask();
                        } else {
                            AppPreference.putBoolean("selectlearn", true, mContext);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                    }
                });

                imageViewClose.setOnClickListener(v -> popupWindow.dismiss());

                AppPreference.putString("tipsDietDate", currentDateStr, mContext);
            }
        }
    }

    // Returns true once per time slot of the day (2, 6, 10, 14, 18 and 22 o'clock)
    public final boolean isBootcampAPICallRequired() {
        // Each slot has its own preference key holding the last dateStr it fired on. Example: with
        // hours 15 the 14 o'clock key is checked; if it does not hold today's string it is set and
        // true is returned, and later calls that day return false. Both hours and dateStr come
        // from onCreateView, so a long-lived fragment keeps its creation slot.
        boolean isRequired = false;

        if (hours >= 2 && hours < 6
                && !dateStr.equals(AppPreference.getString("syncTimeBanner2DateCourse", mContext))) {
            AppPreference.putString("syncTimeBanner2DateCourse", dateStr, mContext);
            isRequired = true;
        }

        if (hours >= 6 && hours < 10
                && !dateStr.equals(AppPreference.getString("syncTimeBanner6DateCourse", mContext))) {
            AppPreference.putString("syncTimeBanner6DateCourse", dateStr, mContext);
            isRequired = true;
        }

        if (hours >= 10 && hours < 14
                && !dateStr.equals(AppPreference.getString("syncTimeBanner10DateCourse", mContext))) {
            AppPreference.putString("syncTimeBanner10DateCourse", dateStr, mContext);
            isRequired = true;
        }

        if (hours >= 14 && hours < 18
                && !dateStr.equals(AppPreference.getString("syncTimeBanner14DateCourse", mContext))) {
            AppPreference.putString("syncTimeBanner14DateCourse", dateStr, mContext);
            isRequired = true;
        }

        if (hours >= 18 && hours < 22
                && !dateStr.equals(AppPreference.getString("syncTimeBanner18DateCourse", mContext))) {
            AppPreference.putString("syncTimeBanner18DateCourse", dateStr, mContext);
            isRequired = true;
        }

        String lastSyncDate22 = AppPreference.getString("syncTimeBanner22DateCourse", mContext);
        // The 22 o'clock slot covers 22:00 to 01:59. At 22 or 23 it stores today's string and
        // fires. Before 2 it compares against yesterday's string: at 01:00, a key that already
        // holds yesterday's string means the 22:00 sync happened, so nothing is required, and the
        // key is rewritten to yesterday either way.
        if ((hours >= 22 || hours < 2) && !dateStr.equals(lastSyncDate22)) {
            if (hours < 2) {
                // Before 2 o'clock the 22 o'clock slot belongs to the previous day
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, -1);
                String yesterdayStr = c.get(Calendar.DAY_OF_MONTH) + "-"
                        + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
                if (lastSyncDate22 == null || lastSyncDate22.isEmpty() || !yesterdayStr.equals(lastSyncDate22)) {
                    isRequired = true;
                }
                AppPreference.putString("syncTimeBanner22DateCourse", yesterdayStr, mContext);
            } else {
                AppPreference.putString("syncTimeBanner22DateCourse", dateStr, mContext);
                isRequired = true;
            }
        }

        return isRequired;
    }

    /**
     * Builds one row per course. Rows for the 7DC course turn into challenge or day-wise cards,
     * and every other course row shows the plain course card.
     */
    public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.ViewHolder> {
        public ArrayList<CoursesItem> coursesArray;

        public CourseListAdapter(Context context, ArrayList<CoursesItem> coursesProducts) {
            // The given list is kept as is, so the order sorted in updateCourseRating is the
            // display order. The context argument is not used.
            coursesArray = coursesProducts;
        }

        @Override
        public CourseListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewRoot = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.courses_layout, parent, false);
            // Each new holder is also stored in the fragment's viewHolder so onPause can reach its
            // player.
            viewHolder = new ViewHolder(viewRoot);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CourseListAdapter.ViewHolder holder, int position) {
            final CoursesItem coursesItem = coursesArray.get(position);

            holder.healthCourseTxt.setText(coursesItem.titleMsg);

            // Rating text appears only when both average and count are non-empty. Example: "4.5"
            // and "120" give "4.5 (120)".
            if (coursesItem.titleRating != null && !coursesItem.titleRating.isEmpty() &&
                    coursesItem.noOfFeedback != null && !coursesItem.noOfFeedback.isEmpty()) {
                holder.healthCourseRating.setVisibility(View.VISIBLE);
                holder.ratingImageView.setVisibility(View.VISIBLE);
                String ratingStr = coursesItem.titleRating + " (" + coursesItem.noOfFeedback + ")";
                holder.healthCourseRating.setText(ratingStr);
            } else {
                holder.healthCourseRating.setVisibility(View.GONE);
                holder.ratingImageView.setVisibility(View.GONE);
            }

            Glide.with(mContext).load(coursesItem.imageUrl).placeholder(R.drawable.courses_placeholder)
                    .into(holder.healthCourse);

            holder.healthCourseTxt.setTypeface(Typeface.DEFAULT_BOLD);


            if (coursesItem.hasEnrolled) {
                holder.enrollStatusTxt.setText("Continue Course");
            } else {
                holder.enrollStatusTxt.setText("Enroll");
            }

            // "isChallengeEnrolledClickedCourse" makes the 7DC row act as enrolled and not yet
            // started, even before the server reports enrolment. onResume clears it two minutes
            // after the banner request.
            boolean isChallengeEnrolled = AppPreference.getBoolean("isChallengeEnrolledClickedCourse", mContext);
            if ("7DC".equalsIgnoreCase(coursesItem.courseName) && (coursesItem.hasEnrolled || isChallengeEnrolled)) {
                // These fields are what setHomePageBanner, setChallengeBannerEnrolled and
                // setTabLayout draw into. Later binds of a 7DC row overwrite them.
                challengeCardView = holder.challengeCardView;
                dayWiseCardView = holder.dayWiseCardView;

                if ("YET_TO_START".equalsIgnoreCase(coursesItem.bootcampStatus) || isChallengeEnrolled) {
                    holder.courseListCardView.setVisibility(View.GONE);
                    holder.challengeCardView.setVisibility(View.VISIBLE);
                    holder.dayWiseCardView.setVisibility(View.GONE);

                    if (isChallengeEnrolled) {
                        // With no banner stamp, action 180 is sent and the stamp is set to now.
                        // Further binds within the throttle window use the cached
                        // "challengeBanner" instead of asking again.
                        long bootcampAPICallTime = AppPreference.getLong("bootcampAPICallTime", mContext);
                        if (bootcampAPICallTime < 1) {
                            progressBar.setVisibility(View.VISIBLE);
                            MainController.getMainController().processAction(180,
                                    uiHandler, null);
                            AppPreference.putLong("bootcampAPICallTime", new Date().getTime(), mContext);

                        } else {
                            String challengeBanner = AppPreference.getString("challengeBanner", mContext);
                            if (challengeBanner != null && !challengeBanner.isEmpty()) {
                                setChallengeBannerEnrolled(challengeBanner);
                            }
                        }
                    } else {
                        String challengeBanner = AppPreference.getString("challengeBanner", mContext);
                        // A banner not yet started uses the cached banner unless a new time slot
                        // has begun. In that case, or with no cache, action 178 requests it from
                        // bootcampUrl.
                        if (challengeBanner != null && !challengeBanner.isEmpty() && !isAPICallRequired) {
                            setChallengeBannerEnrolled(challengeBanner);
                        } else {
                            if (coursesItem.bootcampUrl != null && !coursesItem.bootcampUrl.isEmpty()) {
                                progressBar.setVisibility(View.VISIBLE);
                                Map<String, Object> extras = new HashMap<>();
                                extras.put("bootcampUrl", coursesItem.bootcampUrl);
                                MainController.getMainController().processAction(178,
                                        uiHandler, extras);
                            }
                        }
                    }
                } else {
                    // For a started challenge, the day-wise card is drawn from the cached banner
                    // and details. The cache is used unless a new time slot began or
                    // "isActivityClicked" is set. Otherwise that flag is cleared and action 159
                    // requests fresh data from callbackUrl.
                    holder.courseListCardView.setVisibility(View.GONE);
                    holder.challengeCardView.setVisibility(View.GONE);
                    holder.dayWiseCardView.setVisibility(View.VISIBLE);

                    String homePageBanner = AppPreference.getString("homePageBanner", mContext);
                    boolean isActivityClicked = AppPreference.getBoolean("isActivityClicked", mContext);

                    if (homePageBanner != null && !homePageBanner.isEmpty() &&
                            !isAPICallRequired && !isActivityClicked) {
                        setHomePageBanner(homePageBanner);

                        String challengeDetails = AppPreference.getString("challengeDetails", mContext);
                        if (challengeDetails != null && !challengeDetails.isEmpty()) {
                            setDayWiseChallenge(challengeDetails);
                        }
                    } else {
                        AppPreference.putBoolean("isActivityClicked", false, mContext);
                        if (coursesItem.callbackUrl != null && !coursesItem.callbackUrl.isEmpty()) {
                            progressBar.setVisibility(View.VISIBLE);
                            Map<String, Object> extras = new HashMap<>();
                            extras.put("courseUrl", coursesItem.callbackUrl);
                            MainController.getMainController().processAction(159,
                                    uiHandler, extras);
                        }
                    }
                }
            } else {
                holder.courseListCardView.setVisibility(View.VISIBLE);
                holder.challengeCardView.setVisibility(View.GONE);
                holder.dayWiseCardView.setVisibility(View.GONE);
            }
            // Guests are sent to login from both the enrol text and the image. Signed-in users go
            // through callEvents.
            holder.enrollStatusTxt.setOnClickListener(v -> {
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(mContext);
                } else {
                    callEvents(coursesItem);
                }
            });

            holder.healthCourse.setOnClickListener(v -> {
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(mContext);
                } else {
                    callEvents(coursesItem);
                }
            });

            // Courses the user has not enrolled in that have a thumbnail show the video player in
            // place of the image, and this row becomes the fragment's videoView for onStop.
            if (Utility.isNotNull(coursesItem.videoThumbnailUrl) && !coursesItem.hasEnrolled) {
                videoView = holder.videoView;
                videoView.setVisibility(View.VISIBLE);
                holder.healthCourse.setVisibility(View.GONE);
                holder.videoView.setUp(coursesItem.videoUrl, 0, "");
                Glide.with(mContext)
                        .load(coursesItem.videoThumbnailUrl).
                        placeholder(R.drawable.courses_placeholder)
                        .into(holder.videoView.thumbImageView);
                holder.videoView.fullscreenButton.setVisibility(View.GONE);
                holder.videoView.autoQuitFullscreen();
            } else {
                holder.healthCourse.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
            }

            // Called on every bind so that course flags set before the list existed are acted on
            // once the items are parsed.
            openCourseFromHome();
        }

        @Override
        public long getItemId(int pos) {
            return coursesArray.size();
        }

        @Override
        public int getItemCount() {
            return coursesArray.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so RecyclerView reuses a
            // holder only for the same position.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView healthCourseTxt;
            public final TextView healthCourseRating;
            public final ImageView healthCourse;
            public final TextView enrollStatusTxt;
            public final JCVideoPlayerStandard videoView;
            public final ImageView ratingImageView;
            public final  CardView courseListCardView, challengeCardView, dayWiseCardView;

            public ViewHolder(View view) {
                super(view);
                healthCourseTxt = view.findViewById(R.id.health_course_title);
                healthCourseRating = view.findViewById(R.id.certificate_rating);
                healthCourse = view.findViewById(R.id.healthCourse);
                enrollStatusTxt = view.findViewById(R.id.enrollStatusTxt);
                videoView = view.findViewById(R.id.videoplayer);
                ratingImageView = view.findViewById(R.id.rating_image_view);
                courseListCardView = view.findViewById(R.id.course_list_card_view);
                challengeCardView = view.findViewById(R.id.challenge_card_view);
                dayWiseCardView = view.findViewById(R.id.day_wise_card_view);
            }
        }
    }

    /**
     * Holds one parsed course. The string fields come from optString, so missing keys are empty
     * strings rather than null.
     */
    public class CoursesItem {
        public String pageUrl, enrollUrl, courseName, titleMsg, titleRating, noOfFeedback,
                imageUrl, courseId, videoUrl, videoThumbnailUrl, callbackUrl, bootcampStatus, bootcampUrl;

        public boolean hasEnrolled;
        /**
         * updateCourseRating always fills this from optInt, so parsed items never hold null here.
         */
        public Integer indexId;
    }

    public class SortByIndexId implements Comparator<CoursesItem> {
        private SortByIndexId() {}

        @Override
        public int compare(CoursesItem a, CoursesItem b) {
            // Subtraction orders by ascending index. Example: indexes 2 and 5 give -3, so the item
            // with index 2 comes first.
            return a.indexId - b.indexId;
        }
    }


    /**
     * Downloads the tip image in the background and hands it to the share flow. WaitTask starts it
     * after setContentUrlTitle has set contentUrl.
     */
    @SuppressLint("StaticFieldLeak")
    public class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                // The connection is wrapped by Firebase Performance so the request is measured,
                // then it is opened for input before the stream is decoded.
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                return myBitmap;

            } catch (IOException e) {
                // An IOException leaves the result null, and the null bitmap is still passed to
                // onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // "selectlearn" makes the next onResume reopen the Learn tab after the share sheet.
            // The invite text is looked up under "HEALTH_TIPS" in the client messages.
            AppPreference.putBoolean("selectlearn", true, mContext);
            String invitetext = (String) Utility.getClientMessages().get("HEALTH_TIPS");
            Utility.shareImage(mContext, "tips_invite", result, invitetext);

            progressBar.setVisibility(View.GONE);
        }
    }

    //Handles All the Call Backs From Controller
    public class UIHandler extends Handler {
        /**
         * The handler is created in onCreateView on the main thread, so it is tied to that
         * thread's Looper and handleMessage can update views directly. Each msg.what equals the
         * action code given to processAction, and the reply payload sits under "data".
         */
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            boolean updateFlag = false;
            String jsonData;
            JSONObject jsonObject;

            switch (msg.what) {
                // 181 is the diabetes enrolment reply. On "success" the flag is cleared, the info
                // is stored and the course list is requested with 152, while updateFlag keeps the
                // progress bar showing until that reply hides it.
                case 181:
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String params = bundle.getString("data");
                            if (params != null && !params.isEmpty()) {
                                if ("success".equalsIgnoreCase(params)) {
                                    AppPreference.putBoolean("isDiabetesEnrolledClickedCourse",
                                            false, mContext);
                                    AppPreference.putString("diabetesEnrolledInfo", params, mContext);
                                    MainController.getMainController().processAction(152,
                                            uiHandler, null);
                                    updateFlag = true;
                                }
                            }
                        }

                        if (!updateFlag) {
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;

                case 152:
                    try {
                        // The return leaves handleMessage entirely when the fragment has no
                        // activity.
                        if (getActivity() == null) return;

                        progressBar.setVisibility(View.GONE);
                        jsonData = data.getString("data");
                        if (jsonData != null && !jsonData.isEmpty()) {
                            jsonObject = new JSONObject(jsonData);
                            // The payload wraps the course array as a string under its own "data"
                            // key. The slot check runs before updateCourseRating because the row
                            // binds it causes read isAPICallRequired. The array is cached
                            // afterwards for setCoursePage.
                            jsonData = jsonObject.optString("data");
                            if (!jsonData.isEmpty()) {
                                isAPICallRequired = isBootcampAPICallRequired();
                                updateCourseRating(jsonData);
                                AppPreference.putString("allcourse", jsonData, mContext);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;

                // Both banner requests reply with the same payload. It is drawn into the challenge
                // card and cached under "challengeBanner" for later binds.
                case 178:
                case 180:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String params = bundle.getString("data");
                            if (params != null && !params.isEmpty()) {
                                setChallengeBannerEnrolled(params);
                                AppPreference.putString("challengeBanner", params, mContext);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;

                case 159:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String params = bundle.getString("data");

                            if (params != null && !params.isEmpty()) {
                                jsonObject = new JSONObject(params);
                                jsonData = jsonObject.optString("data");

                                if (!jsonData.isEmpty()) {
                                    // The unwrapped banner is cached for the bind's cache path.
                                    // When the user is enrolled, the day number and any
                                    // certificate URL are stored first, because setHomePageBanner
                                    // reads the day back from preferences.
                                    AppPreference.putString("syncTimeOnce", dateStr, mContext);
                                    AppPreference.putString("homePageBanner", jsonData, mContext);
                                    jsonObject = new JSONObject(jsonData);
                                    boolean isEnrolled = jsonObject.optBoolean("challenge_enrolled");
                                    if (isEnrolled) {
                                        int challengeId = jsonObject.optInt("challenge_day");
                                        String certificateUrl = jsonObject.optString("certificate_url");
                                        if (!certificateUrl.isEmpty()) {
                                            AppPreference.putString("NTLCertificateUrl", certificateUrl, mContext);
                                        }
                                        AppPreference.putInt("currentChallengeId", challengeId, mContext);

                                        // Only a logged-in, non-guest user records today's
                                        // challenge date and requests the day details with action
                                        // 160. A day of 0 is sent as "7".
                                        if (!session.isGuestLoggedIn() && session.isLoggedIn()) {
                                            AppPreference.putString("currentChallengeDate", dateStr, mContext);
                                            progressBar.setVisibility(View.VISIBLE);

                                            Map<String, Object> extras;
                                            extras = new HashMap<>();
                                            if (challengeId != 0) {
                                                extras.put("challengeId", String.valueOf(challengeId));
                                            } else {
                                                extras.put("challengeId", String.valueOf(7));
                                            }
                                            MainController.getMainController().processAction(160, uiHandler, extras);
                                        }
                                    }

                                    // This runs after the preference writes above, so the card
                                    // shows the new day. The 160 reply later fills the day tabs
                                    // into the views it looks up.
                                    setHomePageBanner(jsonData);
                                } else {
                                    Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;

                case 160:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            jsonData = bundle.getString("data");
                            if (jsonData != null && !jsonData.isEmpty()) {
                                jsonObject = new JSONObject(jsonData);
                                jsonData = jsonObject.optString("data");
                                if (!jsonData.isEmpty()) {
                                    // The day payload is cached under a key made from
                                    // "challengeDay" and the stored day number. The date key uses
                                    // the field challengeId, with 0 stored as "challengeDate7".
                                    AppPreference.putString("challengeDay" + AppPreference.getInt("currentChallengeId", mContext), jsonData, mContext);
                                    if (challengeId != 0) {
                                        AppPreference.putString("challengeDate" + challengeId, dateStr, mContext);
                                    } else {
                                        AppPreference.putString("challengeDate7", dateStr, mContext);
                                    }

                                    jsonObject = new JSONObject(jsonData);
                                    // The challenge_details array builds the day tabs and is
                                    // cached as "challengeDetails", which the bind uses when the
                                    // cached path applies.
                                    JSONArray jsonArray = jsonObject.optJSONArray("challenge_details");
                                    if (jsonArray != null) {
                                        setDayWiseChallenge(jsonArray.toString());
                                        AppPreference.putString("challengeDetails", jsonArray.toString(), mContext);
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_LONG).show();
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

}
