/*
 * Shows a list of courses, each loaded from a cached or freshly fetched JSON array, and turns the
 * row named "7DC" into a seven-day challenge panel with a banner, a per-day tab strip and a
 * countdown to the next day. Cached JSON in AppPreference is drawn first; onResume then asks
 * MainController for fresh data, and results come back to UIHandler by action code (152, 155, 159,
 * 160, 178), which parses them, re-renders and re-caches. Binding the 7DC row points the
 * fragment's challenge and day-wise card fields at that row's views, so setHomePageBanner,
 * setTabLayout, setNextDayText and setChallengeBannerEnrolled draw inside the row. Many view and
 * state fields are shared this way and overwritten in turn. Navigation goes through the host's
 * FragmentInteractionListener or by starting HomeVideoActivity.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.welmetix.welmetix.WelmeTixApi;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds views, challenge state and cached values shared by the adapter, the handler and the render
 * methods; several view fields are first found in the fragment layout and later reassigned to
 * views inside the bound 7DC row.
 */
public class CourseListFragment extends Fragment {
    public TextView nextDayTextView;
    public TextView sevenDayTextView;
    public TextView dayTextView;
    public TextView dayMessageTextView;
    public ImageView dayImageView;
    public TextView challengeTextView;
    public RecyclerView courseView;
    public ImageView completeImageView;
    public View dashedView;
    public TabLayout dayTabLayout;
    public CardView dayWiseCardView;
    public CardView startCardView;
    public TextView startTextView;
    public Context mContext;
    public SessionManager session;
    public LayoutInflater mInflater;
    public ProgressDialog progressDialog;
    public ProgressBar progressBar;
    public CardView challengeCardView;
    public TextView participatedTextView;
    public FragmentInteractionListener homeScreenListener;
    /**
     * Hour of day (0-23), read once in onCreateView; isBootcampAPICallRequired uses it to pick a
     * refresh window, so it does not change while the view lives.
     */
    public int hours;
    /**
     * Day, month and year joined with dashes from Calendar fields as Calendar returns them; used
     * as the per-day value in the sync preferences and as the Glide signature for the challenge
     * banner.
     */
    public String dateStr;
    /**
     * Day on which challenge data was last stored, read from the "currentChallengeDate" preference
     * in setHomePageBanner; setTabLayout and setNextDayText compare it with todayDateStr.
     */
    public String currentChallengeDateStr;
    public String todayDateStr;
    /**
     * Users registered, rating and participants count come from the home banner JSON and are only
     * passed on in navigation bundles or shown as text.
     */
    public int userRegistered;
    public float rating;
    /**
     * Current challenge day read from the "currentChallengeId" preference; 0 is treated as day 7
     * when building bundles, request keys, titles and the day label.
     */
    public int challengeId;
    public String challengeType;
    public TextView startChallengeTextView;
    public int userParticipated;
    /**
     * Set from isBootcampAPICallRequired just before the course list is rebound in handler case
     * 152; while true, binding the 7DC row ignores cached banner data and asks the server again.
     */
    public boolean isAPICallRequired;
    /**
     * Receives every MainController result this fragment asks for; the action code sent in
     * processAction comes back as msg.what.
     */
    public UIHandler uiHandler;
    /**
     * Last video player bound in onBindViewHolder for an unenrolled course with a thumbnail; each
     * such bind overwrites it.
     */
    public JCVideoPlayerStandard videoView;

    /**
     * Page URL stored by callEvents just before action 155 so that handler case 155 can open it
     * once enrollment returns.
     */
    public String callPageUrl;

    public Typeface latoBoldTypeface;
    public Typeface latoRegularTypeface;
    public Typeface latoSemiboldTypeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context, session, inflater and handler are set before any view work because
        // setCoursePage and the adapter it builds use them right away.
        mContext = getContext();
        session = new SessionManager(mContext);
        mInflater = inflater;
        uiHandler = new UIHandler();
        View rootView = inflater.inflate(R.layout.course_list_layout, container, false);

        // Both date strings come from the same Calendar instance, so they are equal when the view
        // is created; todayDateStr is the one compared with the stored challenge date.
        Calendar calendar = Calendar.getInstance();
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        todayDateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

        latoBoldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(mContext, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_semibold);

        progressBar = rootView.findViewById(R.id.progress_bar);
        challengeCardView = rootView.findViewById(R.id.challenge_card_view);
        // The challenge card, the start-challenge card and the challenge text all lead to
        // startChallenge; the start layout and start card lead to startDayWiseChallenge.
        challengeCardView.setOnClickListener(v -> startChallenge());

        participatedTextView = rootView.findViewById(R.id.participated_text_view);

        CardView startChallengeCardView = rootView.findViewById(R.id.start_challenge_card_view);
        startChallengeCardView.setOnClickListener(v -> startChallenge());
        startChallengeTextView = rootView.findViewById(R.id.start_challenge_text_view);
        dayWiseCardView = rootView.findViewById(R.id.day_wise_card_view);
        startCardView = rootView.findViewById(R.id.start_card_view);
        startTextView = rootView.findViewById(R.id.start_text_view);

        RelativeLayout startLayout = rootView.findViewById(R.id.start_layout);
        startLayout.setOnClickListener(v -> startDayWiseChallenge());
        startCardView.setOnClickListener(v -> startDayWiseChallenge());

        sevenDayTextView = rootView.findViewById(R.id.seven_day_text_view);
        completeImageView = rootView.findViewById(R.id.complete_image_view);
        dayTextView = rootView.findViewById(R.id.day_text_view);
        dayMessageTextView = rootView.findViewById(R.id.day_message_text_view);
        dayImageView = rootView.findViewById(R.id.day_image_view);
        nextDayTextView = rootView.findViewById(R.id.next_day_text_view);
        dashedView = rootView.findViewById(R.id.dashed_view);
        challengeTextView = rootView.findViewById(R.id.challenge_text_view);
        challengeTextView.setOnClickListener(v -> startChallenge());
        dayTabLayout = rootView.findViewById(R.id.day_tab_layout);

        courseView = rootView.findViewById(R.id.courses_recycle);
        // Records an analytics property for the screen opening before content is drawn.
        Utility.setFirebaseProperties(getActivity(), "LEARN_TIPS", "TIPS_OPENED", "LEARN_TIPS", "FREE_USER");
        // Draws the cached course list at once; the fresh list is requested later in onResume, so
        // the screen is not blank while offline.
        setCoursePage();
        WelmeTixApi.getInstance(mContext).show(null,null,"CourseListFragment");
        // Must follow the findViewById calls above, since it sets fonts on those fields.
        setTypeface();
        return rootView;
    }

    public void setCoursePage() {
        // Uses the course JSON cached under "allcourse"; if nothing is cached, updateCourseRating
        // draws nothing and leaves any existing adapter.
        updateCourseRating(AppPreference.getString("allcourse", mContext));
    }
    /**
     * Last holder created by CourseListAdapter.onCreateViewHolder; onPause reads its player, so
     * only that one row's video is considered.
     */
    public CourseListAdapter.ViewHolder viewHolder;

    /**
     * Parses a JSON array of courses into CoursesItem objects, sorts them by "index" and puts a
     * new CourseListAdapter on the RecyclerView. Missing string keys become empty strings, a
     * missing index becomes 0 and a missing is_enrolled becomes false through the opt* getters. An
     * empty array still installs an adapter with no rows; a null, empty or unparsable string
     * leaves the current adapter as it was, with a parse error only printed.
     */
    public void updateCourseRating(String allCourses) {
        ArrayList<CoursesItem> coursesArray = new ArrayList<>();
        if (Utility.isNotNull(allCourses)) {
            try {
                JSONArray jsonArray = new JSONArray(allCourses);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CoursesItem coursesItem = new CoursesItem();
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        coursesItem.titleMsg = jsonObject.optString("title");
                        coursesItem.courseName = jsonObject.optString("course_name");
                        coursesItem.titleRating = jsonObject.optString("avg_rating");
                        coursesItem.noOfFeedback = jsonObject.optString("feedback_given");
                        coursesItem.imageUrl = jsonObject.optString("banner_url");
                        coursesItem.hasEnrolled = jsonObject.optBoolean("is_enrolled");
                        coursesItem.pageUrl = jsonObject.optString("banner_link");
                        coursesItem.enrollUrl = jsonObject.optString("enroll_url");
                        coursesItem.indexId = jsonObject.optInt("index");
                        coursesItem.courseId = jsonObject.optString("courseId");
                        coursesItem.videoThumbnailUrl = jsonObject.optString("video_thumbnail_url");
                        coursesItem.videoUrl = jsonObject.optString("video_url");
                        coursesItem.bootcampStatus = jsonObject.optString("bootcamp_status");
                        coursesItem.bootcampUrl = jsonObject.optString("bootcamp_url");
                        coursesItem.callbackUrl = jsonObject.optString("callback_url");
                        coursesArray.add(coursesItem);
                    }
                }
                // The layout manager is replaced on every call, so repeated refreshes start from a
                // fresh vertical layout.
                courseView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                // Orders rows by ascending index; items with index 3, 1, 2 end up in the order 1,
                // 2, 3.
                Collections.sort(coursesArray, new SortByIndexId());
                courseView.setAdapter(new CourseListAdapter(getContext(), coursesArray));
                // Disabling nested scrolling lets the list scroll together with its parent layout
                // instead of on its own.
                courseView.setNestedScrollingEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses what opening the course with id "1" does, checking three things in order: the
     * "shareChallenge" flag opens the share screen with the full page URL, a finished enrollment
     * opens HomeVideoActivity when online, and anything else posts enrollment events and asks the
     * host for the enroll screen.
     */
    public void callForImmunity(String pagePath) {
        if (AppPreference.getBoolean("shareChallenge", mContext)) {
            Bundle bundle = new Bundle();
            // The server URI from Utility is put in front of the relative page path, so pagePath
            // must be relative.
            String url = Utility.getServerURI() + pagePath;
            bundle.putString("pageUrl", url);
            homeScreenListener.onFragmentInteraction("shareChallengeFragment", bundle);
        } else if (AppPreference.getBoolean("isCourseEnrollDone", mContext)) {
            if (!Utility.isOffline(mContext)) {
                // Marks that the course screen was opened before the activity starts, so the flag
                // is already set when it runs.
                AppPreference.putBoolean("isCourseScreenOpened", true, mContext);
                Intent intent = new Intent(mContext, HomeVideoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("openFor", true);
                intent.putExtra("url", Utility.getServerURI() + pagePath);
                intent.putExtra("showtutorial", "true");
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Toast.makeText(mContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                // Stamps the enrollment with the current day as year-month-day in the locale from
                // Utility.getLocalTime.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                jsonObject.put("enrolled_date", sdf.format(new Date()));
                Utility.postNotifyVisitorEvents(getContext(), "immunity_enrolled", jsonObject, "10", "1");
                Utility.postBranchIoEvents(getContext(), "immunity_enrolled", "enrolled_date", String.valueOf(new Date().getTime()));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // Runs even when posting the events threw, because that failure is caught and logged
            // above.
            homeScreenListener.onFragmentInteraction("enrollcourse", null);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement FragmentInteractionListener; any other host makes attach fail
        // with a ClassCastException carrying its own message.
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
        // Cleared on detach; startChallenge and startDayWiseChallenge check for null before using
        // it.
        homeScreenListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the player of the last created holder is checked, and it is released only when its
        // currentState is 3 or 0.
        if (viewHolder != null) {
            JCVideoPlayerStandard mediaPlayer = viewHolder.videoView;
            if (mediaPlayer != null) {
                if (mediaPlayer.currentState == 3 || mediaPlayer.currentState == 0) {
                    mediaPlayer.release();
                }
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every player of the video library when the view goes away, covering rows that
        // onPause did not check.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each one-shot preference flag below is reset before it is acted on, so returning to the
        // screen does not repeat the navigation.
        Utility.setScreenName("CourseListFragment");
        if (AppPreference.getBoolean("share_challenge", mContext)) {
            AppPreference.putBoolean("share_challenge",false,mContext);
            homeScreenListener.onFragmentInteraction("shareChallengeFragment", null);
        }
        if (!Utility.isOffline(mContext)) {
            // Asks for the full course list (action 152) on every resume when online; handler case
            // 152 re-renders and re-caches it.
            MainController.getMainController().processAction(152, uiHandler, null);
        }
        if (AppPreference.getBoolean("opencourse", mContext)) {
            AppPreference.putBoolean("opencourse",false,mContext);

            // Uses the immunity page path that onBindViewHolder or callEvents stored; if none was
            // stored, the flag is consumed with no effect.
            String immunityUrl = AppPreference.getString("immunityPage", getContext());
            if (Utility.isNotNull(immunityUrl)) {
                callForImmunity(immunityUrl);
            }
        }else if(AppPreference.getBoolean("nutricourse",mContext)){
            AppPreference.putBoolean("nutricourse",false,mContext);
            // The nutrition page path comes from the "nutripage" preference, written when the
            // course with id "3" is bound.
            String immunityUrl = AppPreference.getString("nutripage", mContext);
            if (Utility.isNotNull(immunityUrl)) {
                if (!Utility.isOffline(getContext())) {
                    startCourse(immunityUrl);
                } else {
                    Toast.makeText(mContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // This flag is read and cleared through the application context rather than the fragment
        // context.
        if(AppPreference.getBoolean("isfromvideolean", TWApp.appContext)){
            homeScreenListener.onFragmentInteraction("coursePage", null);
            AppPreference.putBoolean("isfromvideolean", false, TWApp.appContext);
        }
    }

    /**
     * Opens HomeVideoActivity with "openFor" set to true and the server URI joined to the relative
     * page path; no network check is made here, so callers check first.
     */
    public void startCourse(String pageUrl) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("openFor", true);
        Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("url", Utility.getServerURI() + pageUrl);
        startActivity(intent);
    }

    /**
     * Handles MainController results by action code. Each payload is a JSON string under the
     * "data" key of the message bundle, and the useful part is itself a string under that JSON's
     * "data" key. Parse errors are logged to Crashlytics and printed, and leave the screen as it
     * was.
     */
    public class UIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 152://All courses
                    try {
                        // Ignores the result when the fragment is no longer attached to an
                        // activity, since rendering needs its context.
                        if (getActivity() != null) {
                            String data = bundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(data);
                                String courseData = jsonObject.optString("data");
                                if (!courseData.isEmpty()) {
                                    // Must run before updateCourseRating, because binding the 7DC
                                    // row reads isAPICallRequired to decide between cached banner
                                    // data and a new request.
                                    isAPICallRequired = isBootcampAPICallRequired();
                                    updateCourseRating(courseData);
                                    // The fresh list is cached only after it has been drawn, so
                                    // setCoursePage shows it on the next view creation.
                                    AppPreference.putString("allcourse", courseData, mContext);
                                }
                            }

                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Result of the enrollment request from callEvents; it closes the progress dialog
                // first whatever the outcome.
                case 155:

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (getActivity() != null) {
                        if (!Utility.isOffline(mContext)) {
                            if (callPageUrl != null && !callPageUrl.isEmpty()) {
                                Intent intent = new Intent(mContext, HomeVideoActivity.class);
                                // The result bundle is copied into the intent extras, and the page
                                // URL saved in callPageUrl is added as "url".
                                intent.putExtras(bundle);
                                intent.putExtra("url", callPageUrl);
                                startActivity(intent);
                            } else {
                                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                // Home banner result. It caches the banner, stores the certificate URL and current
                // day when the challenge is enrolled, then for a logged-in, non-guest user asks
                // for that day's details with action 160. The banner is then drawn by
                // setHomePageBanner.
                case 159:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle homeDataBundle = msg.getData();
                        if (homeDataBundle != null) {
                            String data = homeDataBundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(data);
                                String jsonData = jsonObject.optString("data");
                                if (!jsonData.isEmpty()) {
                                    // Records the date of this sync under "syncTimeOnce" and
                                    // caches the banner JSON that binding later reuses.
                                    AppPreference.putString("syncTimeOnce", dateStr, mContext);
                                    AppPreference.putString("homePageBanner", jsonData, mContext);
                                    JSONObject dataObject = new JSONObject(jsonData);
                                    boolean isChallengeEnrolled = dataObject.optBoolean("challenge_enrolled");
                                    if (isChallengeEnrolled) {
                                        int currentChallengeId = dataObject.optInt("challenge_day");
                                        // An empty certificate URL is not stored, so a previously
                                        // saved one is kept.
                                        String NTLCertificateUrl = dataObject.optString("certificate_url");
                                        if (!NTLCertificateUrl.isEmpty())
                                            AppPreference.putString("NTLCertificateUrl", NTLCertificateUrl, mContext);
                                        AppPreference.putInt("currentChallengeId", currentChallengeId, mContext);
                                        if (!session.isGuestLoggedIn() && session.isLoggedIn()) {
                                            AppPreference.putString("currentChallengeDate", dateStr, mContext);
                                            // A day of 0 requests day 7, following the same
                                            // 0-means-7 rule used elsewhere.
                                            if (currentChallengeId != 0) {
                                                progressBar.setVisibility(View.VISIBLE);
                                                Map<String, String> data1 = new HashMap<>();
                                                data1.put("challengeId", String.valueOf(currentChallengeId));
                                                MainController.getMainController().processAction(160, uiHandler, data1);
                                            } else {
                                                progressBar.setVisibility(View.VISIBLE);
                                                Map<String, String> data1 = new HashMap<>();
                                                data1.put("challengeId", String.valueOf(7));
                                                MainController.getMainController().processAction(160, uiHandler, data1);
                                            }


                                        }
                                    }
                                    // Runs for enrolled and unenrolled users alike;
                                    // setHomePageBanner decides which card is visible.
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
                // Day details result. It caches the JSON under "challengeDay" plus the stored
                // current day, records the fetch date under "challengeDate" plus the challengeId
                // field (7 when it is 0), then builds the tab strip from "challenge_details" and
                // caches that array.
                case 160:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle homeDataBundle = msg.getData();
                        if (homeDataBundle != null) {
                            String data = homeDataBundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(data);
                                String jsonData = jsonObject.optString("data");
                                if (!jsonData.isEmpty()) {
                                    // The cache key uses the stored preference value, while the
                                    // date key below uses the field set by the last
                                    // setHomePageBanner; both are filled by the time case 159 asks
                                    // for action 160.
                                    int currentId = AppPreference.getInt("currentChallengeId", mContext);
                                    AppPreference.putString("challengeDay" + currentId, jsonData, mContext);
                                    if (challengeId != 0)
                                        AppPreference.putString("challengeDate" + challengeId, dateStr, mContext);
                                    else
                                        AppPreference.putString("challengeDate" + 7, dateStr, mContext);
                                    JSONObject jsonObject1 = new JSONObject(jsonData);
                                    JSONArray jsonArray = jsonObject1.optJSONArray("challenge_details");
                                    if (jsonArray != null) {
                                        // Draws the tabs before caching the array; a missing
                                        // "challenge_details" array leaves both the tabs and the
                                        // cache unchanged.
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
                // Challenge banner result for a bootcamp that has not started: it is drawn into
                // the challenge card and cached under "challengeBanner" for later binds.
                case 178://Get Challenge Banner
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle homeDataBundle = msg.getData();
                        if (homeDataBundle != null) {
                            String data = homeDataBundle.getString("data");
                            if (data != null && !data.isEmpty()) {
                                setChallengeBannerEnrolled(data);
                                AppPreference.putString("challengeBanner", data, mContext);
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
     * Asks the host for the challenge screen, passing the challenge type and the counts and rating
     * last read from the banner; nothing happens when detached.
     */
    public void startChallenge() {
        if (homeScreenListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("challengeType", challengeType);
            bundle.putInt("usersRegistered", userRegistered);
            bundle.putFloat("rating", rating);
            bundle.putInt("userParticipated", userParticipated);
            homeScreenListener.onFragmentInteraction("challengeFragment", bundle);
        }
    }

    /**
     * Applies fonts to the views found in onCreateView; setHomePageBanner later applies the same
     * fonts to the matching views inside the day-wise card.
     */
    public void setTypeface() {
        nextDayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        startChallengeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        sevenDayTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        dayTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        dayMessageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        startTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        challengeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
    }

    /**
     * Asks the host for the day screen for the current day, sending 7 when challengeId is 0, with
     * the same counts and rating as startChallenge.
     */
    public void startDayWiseChallenge() {
        if (homeScreenListener != null) {
            Bundle bundle = new Bundle();
            if (challengeId == 0)
                bundle.putInt("challengeId", 7);
            else
                bundle.putInt("challengeId", challengeId);
            bundle.putInt("usersRegistered", userRegistered);
            bundle.putFloat("rating", rating);
            bundle.putInt("userParticipated", userParticipated);
            homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
        }
    }

    /**
     * Rebuilds the day tab strip from a JSON array of day objects. Each object becomes a tab;
     * unlocked days get a colored bottom bar and visible content, and the current day also updates
     * the start card, message and completion state. Tabs at positions from the unlocked count
     * onward then ignore touches, the strip scrolls to the current day, and a selection listener
     * is added.
     */
    public void setTabLayout(String data) {
        // A null or empty string skips the rebuild, but the selection listener below is still
        // added.
        if (data != null && !data.isEmpty())
            try {
                // Removing the old tabs and listeners first keeps repeated calls from doubling
                // tabs or stacking listeners.
                dayTabLayout.removeAllTabs();
                dayTabLayout.clearOnTabSelectedListeners();
                JSONArray jsonArray = new JSONArray(data);
                CardView cardView;
                TextView dayNumTextView;
                TextView dayTextView;
                LinearLayout contentLayout;
                ImageView lockImageView;
                RelativeLayout tabContentLayout;
                // Counts unlocked entries; touch blocking below is positional, so with 7 entries
                // of which 3 are unlocked, tabs at positions 3 to 6 are blocked.
                int totalLength = 0;
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject object = jsonArray.optJSONObject(index);
                    if (object != null) {
                        // Every entry gets a tab; locked ones keep the layout's default look, with
                        // the lock image and no content.
                        cardView = (CardView) mInflater.inflate(R.layout.tab_item_layout, dayTabLayout, false);
                        String status = object.optString("challenge_status");
                        // Status is compared case-insensitively, and anything other than "lock"
                        // (including an empty or missing status) counts as unlocked.
                        if (!"lock".equalsIgnoreCase(status)) {
                            totalLength++;
                            View bottomView = cardView.findViewById(R.id.bottom_view);
                            bottomView.setBackgroundColor(getResources().getColor(R.color.red_p));
                            // Inner checks run for the current day, and for every unlocked tab
                            // when challengeId is 2.
                            if (challengeId == 2 || challengeId == object.optInt("challenge_day")) {
                                // A light bar marks the day whose data was stored today; colors
                                // set further down for finished steps still replace it.
                                if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                                    bottomView.setBackgroundColor(getResources().getColor(R.color.light_white));
                                }
                                String videoStatus = object.optString("video_status");
                                String activityStatus = object.optString("activity_status");
                                if (challengeId == object.optInt("challenge_day")) {
                                    startCardView.setVisibility(View.VISIBLE);
                                    // A video not yet complete shows "start", and on day 1 also
                                    // shows the seven-day text.
                                    if (!"complete".equalsIgnoreCase(videoStatus)) {
                                        startTextView.setText(R.string.start);
                                        if (challengeId == 1) {
                                            sevenDayTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // Video done but activity not done shows "continue" on the
                                    // start card.
                                    if ("complete".equalsIgnoreCase(videoStatus) && !"complete".equalsIgnoreCase(activityStatus)) {
                                        startTextView.setText(R.string.continue_);
                                    }
                                    // When both parts are complete the tab strip is shown even on
                                    // day 1, which setHomePageBanner had hidden, and the start
                                    // card is hidden. Hiding the start card has to come before
                                    // setNextDayText, which only shows the countdown when that
                                    // card is GONE.
                                    if ("complete".equalsIgnoreCase(videoStatus) && "complete".equalsIgnoreCase(activityStatus)) {
                                        if (challengeId == 1) {
                                            dashedView.setVisibility(View.VISIBLE);
                                            challengeTextView.setVisibility(View.VISIBLE);
                                            dayTabLayout.setVisibility(View.VISIBLE);
                                        }
                                        String message = "Congratulations \n" +
                                                "on completing \n" +
                                                "Day " + challengeId;
                                        dayMessageTextView.setText(message);
                                        startCardView.setVisibility(View.GONE);
                                        completeImageView.setVisibility(View.VISIBLE);
                                        setNextDayText();

                                    }
                                }
                            }

                            // Unlocked tabs hide the lock image and show the day number and label.
                            tabContentLayout = cardView.findViewById(R.id.tab_content_layout);
                            tabContentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            lockImageView = cardView.findViewById(R.id.lock_image_view);
                            lockImageView.setVisibility(View.GONE);
                            contentLayout = cardView.findViewById(R.id.content_layout);
                            contentLayout.setVisibility(View.VISIBLE);
                            dayTextView = cardView.findViewById(R.id.day_text_view);
                            dayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                            dayNumTextView = cardView.findViewById(R.id.day_num_text_view);
                            dayNumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                            dayNumTextView.setText(object.optString("challenge_day"));
                            String videoStatus = object.optString("video_status");
                            String activityStatus = object.optString("activity_status");
                            // Order gives the bar color: red by default, yellow once the video is
                            // complete, and green ("success") once the activity is complete, which
                            // wins because it is set last.
                            if ("complete".equalsIgnoreCase(videoStatus)) {
                                bottomView.setBackgroundColor(getResources().getColor(R.color.light_yellow));
                            }
                            if ("complete".equalsIgnoreCase(activityStatus)) {
                                bottomView.setBackgroundColor(getResources().getColor(R.color.success));
                            }
                        }
                        String day = object.optString("challenge_day");
                        // The tab's content description holds the day string, and setSelectedTab
                        // parses it back into the day number; the tag holds the array index.
                        dayTabLayout.addTab(dayTabLayout.newTab().setCustomView(cardView).setTag(index).setContentDescription(day));
                    }
                }
                // Tabs past the unlocked ones swallow touches so they can't be selected
                LinearLayout ll = (LinearLayout) dayTabLayout.getChildAt(0);
                if (totalLength < ll.getChildCount()) {
                    int childCount = totalLength;
                    while (childCount < ll.getChildCount()) {
                        View view = ll.getChildAt(childCount);
                        // Returning true consumes the touch, so the tab never receives the
                        // selection.
                        view.setOnTouchListener((v, event) ->
                                true
                        );
                        childCount++;
                    }
                }
                // Scrolls to the tab at position challengeId minus 1, so day 3 scrolls to position
                // 2.
                dayTabLayout.setScrollPosition(challengeId - 1, 0f, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        // Reselecting a tab also navigates, so tapping the tab already selected still opens that
        // day.
        dayTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setSelectedTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setSelectedTab(tab);
            }
        });
    }

    /**
     * Opens the day screen for the day number stored in the tab's content description; a
     * non-numeric description throws NumberFormatException, which is caught and logged, so nothing
     * opens.
     */
    public void setSelectedTab(TabLayout.Tab tab) {
        try {
            CharSequence charSequence = tab.getContentDescription();
            if (charSequence != null) {
                Bundle bundle = new Bundle();
                int day = Integer.parseInt(charSequence.toString());
                bundle.putInt("challengeId", day);
                bundle.putInt("usersRegistered", userRegistered);
                bundle.putFloat("rating", rating);
                bundle.putInt("userParticipated",userParticipated);
                homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows when the next challenge day begins. It takes the time left until Utility.getEnd of
     * now, splits it into hours and minutes, and shifts the hours by 6 on the day the current
     * day's data was stored, or by minus 18 on the following day after 18 hours remain. The text
     * is shown only when the next day applies, the current day is below 7 and the start card is
     * hidden.
     */
    public void setNextDayText() {
        try {

            Date cTime = new Date();
            Date end = Utility.getEnd(cTime);
            long diffTime = end.getTime() - cTime.getTime();
            // Example: 12,300,000 ms left is 205 minutes, giving minutes 205 % 60 = 25 and hours
            // 3; the local hours hides the field of the same name.
            int minutes = (int) ((diffTime / (1000 * 60)) % 60);
            int hours = (int) ((diffTime / (1000 * 60 * 60)) % 24);


            boolean showNextDay = false;
            if (todayDateStr != null) {
                if (todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    showNextDay = true;
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Example: at 04:00 hours becomes 6 - 4 = 2; at 20:00 with 3 hours left it
                    // becomes 3 + 6 = 9.
                    if (hour < 6)
                        hours = 6 - hour;
                    else
                        hours = hours + 6;
                } else {
                    // The stored date is parsed as day-month-year in the default locale; a parse
                    // failure jumps to the catch and leaves the countdown text as it was.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    Date currentDate = dateFormat.parse(currentChallengeDateStr);
                    Calendar cal = Calendar.getInstance();
                    if (currentDate != null) {
                        cal.setTime(currentDate);
                        cal.add(Calendar.DATE, 1);
                        Date nextDay = cal.getTime();
                        // Only when today is exactly one day after the stored date and at least 18
                        // hours remain; 20 hours left becomes 2.
                        if (nextDay.equals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(todayDateStr)) && hours >= 18) {
                            showNextDay = true;
                            hours = hours - 18;
                        }
                    }

                }
            }
            String dayStartsIn;
            // Example: hours 9 gives "9hrs", hours 1 gives "1hr", hours 0 with 25 minutes gives
            // "25mins".
            if (hours > 1)
                dayStartsIn = hours + "hrs";
            else if (hours == 1)
                dayStartsIn = hours + "hr";
            else {
                dayStartsIn = minutes + "mins";
            }
            // The text names the following day, so current day 3 shows "Day 4 starts in ...".
            if (showNextDay && challengeId < 7 && startCardView.getVisibility() == View.GONE) {
                int nextDay = challengeId + 1;
                String msg = "Day " + nextDay + " starts in " + dayStartsIn;
                nextDayTextView.setVisibility(View.VISIBLE);
                nextDayTextView.setText(msg);
            } else {
                nextDayTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Handler results can arrive after the fragment is detached; the isAdded check stops
     * setTabLayout from reading resources it no longer has.
     */
    public void setDayWiseChallenge(String data) {
        try {
            if(isAdded()) {
                setTabLayout(data);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Binds CoursesItem rows to the course card layout; binding the 7DC row also sets the
     * fragment's shared card fields and may start network requests.
     */
    public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.ViewHolder> {
        public ArrayList<CoursesItem> coursesArray;

        public CourseListAdapter(Context context, ArrayList<CoursesItem> coursesArray) {
            this.coursesArray = coursesArray;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Each holder created is stored in the fragment's viewHolder field, so that field
            // always points at the last holder made.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.courses_layout, viewGroup, false);
            v.setBackgroundColor(getResources().getColor(R.color.white_bg));
            viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        /**
         * Holds the normal course card views plus the challenge and day-wise cards that only the
         * 7DC row shows.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final CardView challengeCardView;
            public final CardView dayWiseCardView;
            public final TextView healthCourseTxt;
            public final TextView healthCourseRating;
            public final ImageView healthCourse;
            public final TextView enrollStatusTxt;
            public final JCVideoPlayerStandard videoView;
            public final CardView courseListCardView;

            public ViewHolder(View view) {
                super(view);
                healthCourseTxt = view.findViewById(R.id.health_course_title);
                healthCourseRating = view.findViewById(R.id.certificate_rating);
                healthCourse = view.findViewById(R.id.healthCourse);
                enrollStatusTxt = view.findViewById(R.id.enrollStatusTxt);
                videoView = view.findViewById(R.id.videoplayer);
                courseListCardView = view.findViewById(R.id.course_list_card_view);
                challengeCardView = view.findViewById(R.id.challenge_card_view);
                dayWiseCardView = view.findViewById(R.id.day_wise_card_view);
            }
        }

        /**
         * Returning the position as view type gives each position its own type, so RecyclerView
         * never recycles a holder from one position into another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return coursesArray.size();
        }

        /**
         * Fills one course row: title, rating, image and enroll label, stores the page and image
         * paths of courses "1" and "3" for onResume, picks video or image, and turns the 7DC row
         * into the challenge panel.
         */
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
            final CoursesItem item = coursesArray.get(i);
            viewHolder.healthCourseTxt.setText(item.titleMsg);
            // Rating and feedback count come out as, for example, "4.5 (120)"; missing values are
            // empty strings.
            viewHolder.healthCourseRating.setText(item.titleRating + " (" + item.noOfFeedback + ")");
            Glide.with(CourseListFragment.this.mContext)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.courses_placeholder)
                    .into(viewHolder.healthCourse);
            viewHolder.healthCourseTxt.setTypeface(Typeface.DEFAULT_BOLD);
            if (item.hasEnrolled) {
                viewHolder.enrollStatusTxt.setText("Continue Course");
            } else {
                viewHolder.enrollStatusTxt.setText("Enroll");
            }

            // Stores the page path that onResume's "opencourse" handling passes to
            // callForImmunity.
            if (Utility.isNotNull(item.courseId) && item.courseId.equalsIgnoreCase("1")) {
                AppPreference.putString("immunityPage", item.pageUrl, CourseListFragment.this.getContext());
                AppPreference.putString("courseImage", item.imageUrl, CourseListFragment.this.getContext());
            }

            // Stores the page path that onResume's "nutricourse" handling opens.
            if (Utility.isNotNull(item.courseId) && item.courseId.equalsIgnoreCase("3")) {
                AppPreference.putString("nutripage", item.pageUrl, CourseListFragment.this.getContext());
                AppPreference.putString("nutriimage", item.imageUrl, CourseListFragment.this.getContext());
            }

            viewHolder.enrollStatusTxt.setOnClickListener(v -> callEvents(item));
            viewHolder.healthCourse.setOnClickListener(v -> callEvents(item));
            // The video player replaces the image only when a thumbnail URL exists and the user is
            // not enrolled; otherwise the image shows and the player is hidden.
            if (Utility.isNotNull(item.videoThumbnailUrl) && !item.hasEnrolled) {
                CourseListFragment.this.videoView = viewHolder.videoView;
                CourseListFragment.this.videoView.setVisibility(View.VISIBLE);
                viewHolder.healthCourse.setVisibility(View.GONE);
                // Sets up the player with the course video URL, mode 0 and an empty title, then
                // loads the thumbnail into it.
                viewHolder.videoView.setUp(item.videoUrl, 0, "");
                Glide.with(CourseListFragment.this.mContext)
                        .load(item.videoThumbnailUrl)
                        .placeholder(R.drawable.courses_placeholder)
                        .into(viewHolder.videoView.thumbImageView);
                viewHolder.videoView.fullscreenButton.setVisibility(View.GONE);
                viewHolder.videoView.autoQuitFullscreen();
            } else {
                viewHolder.healthCourse.setVisibility(View.VISIBLE);
                viewHolder.videoView.setVisibility(View.GONE);
            }
            // The row named "7DC" hides the normal course card, and its challenge and day-wise
            // cards become the fragment's shared card fields used by the render methods.
            if ("7DC".equalsIgnoreCase(item.courseName)) {
                challengeCardView = viewHolder.challengeCardView;
                dayWiseCardView = viewHolder.dayWiseCardView;

                // For a bootcamp that has not started, the cached challenge banner is reused
                // unless a refresh window has opened; otherwise action 178 asks for it, but only
                // if a bootcamp URL exists.
                if ("YET_TO_START".equalsIgnoreCase(item.bootcampStatus)) {
                    viewHolder.courseListCardView.setVisibility(View.GONE);
                    viewHolder.challengeCardView.setVisibility(View.VISIBLE);
                    viewHolder.dayWiseCardView.setVisibility(View.GONE);
                    String challengeBanner = AppPreference.getString("challengeBanner", CourseListFragment.this.mContext);
                    if (challengeBanner != null && !challengeBanner.isEmpty() && !isAPICallRequired) {
                        setChallengeBannerEnrolled(challengeBanner);
                    } else {
                        if (item.bootcampUrl != null && !item.bootcampUrl.isEmpty()) {
                            progressBar.setVisibility(View.VISIBLE);
                            Map<String, String> data = new HashMap<>();
                            data.put("bootcampUrl", item.bootcampUrl);
                            MainController.getMainController().processAction(178, uiHandler, data);
                        }
                    }
                } else {
                    // Any other status shows the day-wise card. The cached banner and day details
                    // are drawn when present, no refresh is due and "isActivityClicked" is false;
                    // otherwise the flag is reset and action 159 asks for the home banner.
                    viewHolder.courseListCardView.setVisibility(View.GONE);
                    challengeCardView.setVisibility(View.GONE);
                    dayWiseCardView.setVisibility(View.VISIBLE);
                    String homePageData = AppPreference.getString("homePageBanner", CourseListFragment.this.mContext);
                    boolean isActivityClicked = AppPreference.getBoolean("isActivityClicked", CourseListFragment.this.mContext);
                    // Cached day details are drawn only after the banner, because
                    // setHomePageBanner points the tab and text fields at this row's views first.
                    if (homePageData != null && !homePageData.isEmpty() && !isAPICallRequired && !isActivityClicked) {
                        setHomePageBanner(homePageData);
                        String challengeDetails = AppPreference.getString("challengeDetails", CourseListFragment.this.mContext);
                        if (challengeDetails != null && !challengeDetails.isEmpty())
                            setDayWiseChallenge(challengeDetails);
                    } else {
                        AppPreference.putBoolean("isActivityClicked",false,CourseListFragment.this.mContext);
                        if (item.callbackUrl != null && !item.callbackUrl.isEmpty()) {
                            progressBar.setVisibility(View.VISIBLE);
                            Map<String, String> data = new HashMap<>();
                            data.put("courseUrl", item.callbackUrl);
                            MainController.getMainController().processAction(159, uiHandler, data);
                        }
                    }

                }

            }

        }



        @Override
        public int getItemCount() {
            return coursesArray.size();
        }


        /**
         * Routes a tap on a course row. Course "1" goes to callForImmunity; course "3" opens the
         * course when enrolled and online, or posts enrollment events and asks the host for the
         * enroll image screen. Other courses open the page when enrolled, or start enrollment
         * through action 155; all of this needs a network connection.
         */
        public void callEvents(CoursesItem item) {
            if (item.courseId.equalsIgnoreCase("1")) {
                AppPreference.putString("immunityPage", item.pageUrl, CourseListFragment.this.getContext());
                callForImmunity(item.pageUrl);
            } else if (item.courseId.equalsIgnoreCase("3")) {
                if (item.hasEnrolled) {
                    if (!Utility.isOffline(TWApp.appContext)) {
                        Utility.setFirebaseProperties(getActivity(), "LEARN_TIPS", "LEARN_TIPS", "LEARN_TIPS_VIDEO_OPENED", "FREE_USER");
                        startCourse(item.pageUrl);
                    } else {
                        Toast.makeText(TWApp.appContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                        jsonObject.put("enrolled_date", sdf.format(new Date()));
                        // Adds the watched percentage stored under "ntlCoursePer" to the
                        // enrollment event.
                        jsonObject.put("watched_percentage", AppPreference.getString("ntlCoursePer", TWApp.appContext));
                        Utility.postNotifyVisitorEvents(getContext(), "nutri_literate_enrolled", jsonObject, "10", "1");
                        Utility.postBranchIoEvents(getContext(), "nutri_literate_enrolled", "enrolled_date", String.valueOf(new Date().getTime()));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    Utility.setFirebaseProperties(getActivity(), "LEARN_TIPS", "LEARN_TIPS_ENROLL", "LEARN_TIPS_ENROLL", "FREE_USER");
                    homeScreenListener.onFragmentInteraction("FreeUserImageFragment", null);
                }
            } else {
                if (!Utility.isOffline(TWApp.appContext)) {
                    if (item.hasEnrolled) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("openFor", true);
                        Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("url", Utility.getServerURI() + item.pageUrl);
                        startActivity(intent);
                    } else {
                        // The diabetes event is posted only when the title contains "Diabetes"
                        // with that exact case; enrollment goes ahead either way.
                        if (item.titleMsg != null && item.titleMsg.contains("Diabetes")) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime());
                                jsonObject.put("enrolled_date", sdf.format(new Date()));
                                Utility.postNotifyVisitorEvents(getContext(), "diabetes_enrolled", jsonObject, "10", "1");
                                Utility.postBranchIoEvents(getContext(), "diabetes_enrolled", "enrolled_date", String.valueOf(new Date().getTime()));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                        HashMap<String, String> data = new HashMap<>();
                        data.put("enroll_url", Utility.getServerURI() + item.enrollUrl);
                        // Saved before the request so handler case 155 knows which page to open;
                        // the dialog shown next is dismissed there.
                        callPageUrl = Utility.getServerURI() + item.pageUrl;
                        progressDialog = ProgressDialog.show(getContext(), "Please wait", "Loading...");
                        MainController.getMainController().processAction(155, uiHandler, data);
                    }
                } else {
                    Toast.makeText(TWApp.appContext, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * One course row, filled from the course JSON in updateCourseRating; its string fields are
     * never null when built there because optString returns an empty string.
     */
    public class CoursesItem {
        public String titleMsg;
        public String titleRating;
        public String courseName;
        public String noOfFeedback;
        public String imageUrl;
        public String pageUrl;
        public String courseId;
        public String enrollUrl;
        /**
         * Sort key; 0 when the JSON has no "index".
         */
        public Integer indexId;
        public boolean hasEnrolled;
        public String videoThumbnailUrl;
        public String videoUrl;
        public String bootcampStatus;
        public String bootcampUrl;
        public String callbackUrl;
    }

    /**
     * Orders courses by ascending indexId, by subtracting the two values.
     */
    public class SortByIndexId implements Comparator<CoursesItem> {
        private SortByIndexId() {
        }

        @Override
        public int compare(CoursesItem a, CoursesItem b) {
            return a.indexId - b.indexId;
        }
    }

    /**
     * Draws the day-wise challenge header from the home banner JSON. It reads counts, rating and
     * type from the JSON and the current day and its date from preferences, and repoints the
     * shared view fields to views inside dayWiseCardView. Then it reapplies fonts and click
     * handlers, uses up the one-shot navigation flags and picks which card shows. Finally it sets
     * the day label, title and image. It does nothing when detached, and parse errors are logged.
     */
    public void setHomePageBanner(String homeDataBanner) {
        try {
            if(isAdded()) {
                JSONObject jsonObject = new JSONObject(homeDataBanner);
                boolean isChallengeEnrolled = jsonObject.optBoolean("challenge_enrolled");
                userRegistered = jsonObject.optInt("users_registered");
                rating = (float) jsonObject.optDouble("rating");
                challengeId = AppPreference.getInt("currentChallengeId", mContext);
                currentChallengeDateStr = AppPreference.getString("currentChallengeDate", mContext);

                challengeType = jsonObject.optString("challenge_type");
                dayWiseCardView.setVisibility(View.VISIBLE);
                challengeCardView.setVisibility(View.GONE);
                // Repointing these fields is what makes later setTabLayout and setNextDayText
                // calls change the 7DC row rather than the fragment's own layout.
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
                // Participants are taken from "users_registered", the same key as userRegistered,
                // so both hold the same count.
                userParticipated = jsonObject.optInt("users_registered");
                // Both one-shot flags are cleared here whatever happens next, but each leads to
                // navigation only in its own branch below.
                boolean isFromStartChallenge = AppPreference.getBoolean("isFromChallengeStart", mContext);
                if (isFromStartChallenge)
                    AppPreference.putBoolean("isFromChallengeStart", false, mContext);
                boolean isFromStartDayWise = AppPreference.getBoolean("isFromChallengeDay", mContext);
                if (isFromStartDayWise) {
                    AppPreference.putBoolean("isFromChallengeDay", false, mContext);
                }
                // Not enrolled and no positive stored day hides both cards; the participant text
                // is set only when the count is above zero.
                if (!isChallengeEnrolled && challengeId <= 0) {
                    dayWiseCardView.setVisibility(View.GONE);
                    challengeCardView.setVisibility(View.GONE);
                    challengeType = jsonObject.optString("challenge_type");
                    userParticipated = jsonObject.optInt("users_registered");
                    if (userParticipated > 0) {
                        String users = userParticipated + " users are participating";
                        participatedTextView.setText(users);
                    }
                    if (isFromStartChallenge) {
                        startChallenge();
                    }

                } else {
                    dayWiseCardView.setVisibility(View.VISIBLE);
                    challengeCardView.setVisibility(View.GONE);
                    if (isFromStartDayWise) {
                        startDayWiseChallenge();
                    }
                }
                // Day 1 hides the dashed line, the challenge text and the tabs; setTabLayout shows
                // them again once both parts of day 1 are complete.
                if (challengeId == 1) {
                    dashedView.setVisibility(View.GONE);
                    challengeTextView.setVisibility(View.GONE);
                    dayTabLayout.setVisibility(View.GONE);
                } else {
                    dashedView.setVisibility(View.VISIBLE);
                    challengeTextView.setVisibility(View.VISIBLE);
                    dayTabLayout.setVisibility(View.VISIBLE);
                }

                // Each day from 1 to 7 has a fixed title and image, and 0 uses day 7's. Any other
                // value leaves the title empty and the previous image in place, because imageId
                // stays 0.
                String title = "";
                int imageId = 0;
                if (challengeId == 1) {
                    title = "Eat more, Not \n" +
                            "less";
                    imageId = R.drawable.day_1_p;
                }
                if (challengeId == 2) {
                    title = "Create your \n" +
                            "Possible Plate";
                    imageId = R.drawable.day_2_p;
                }
                if (challengeId == 3) {
                    title = "Bigger the WHY, \n" +
                            "Easier the HOW";
                    imageId = R.drawable.day_3_p;
                }
                if (challengeId == 4) {
                    title = "Never count \n" +
                            "calories";
                    imageId = R.drawable.day_4_p;
                }
                if (challengeId == 5) {
                    title = "5 Easy Hacks to \n" +
                            "Eat Healthy";
                    imageId = R.drawable.day_5_p;
                }
                if (challengeId == 6) {
                    title = "Role of \n" +
                            "protein";
                    imageId = R.drawable.day_6_p;
                }
                if (challengeId == 7 || challengeId == 0) {
                    title = "Power of \n" +
                            "community";
                    imageId = R.drawable.day_7_p;
                }
                // Example: day 3 shows "Day 3 of 7"; day 0 shows "Day 7 of 7".
                if (challengeId != 0)
                    dayTextView.setText("Day " + challengeId + " of 7");
                else
                    dayTextView.setText("Day 7 of 7");
                dayMessageTextView.setText(title);
                if (imageId > 0) {
                    dayImageView.setImageResource(imageId);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Splits the day into six 4-hour windows starting at 02:00, each with its own preference
     * holding the date it last refreshed. The first call in a window on a new date returns true
     * and records that date; later calls in the same window return false. Example: at hour 15 with
     * the 14:00 key holding an older date, it returns true and stores dateStr, then false until
     * the next window. The hour is the one captured in onCreateView.
     */
    public boolean isBootcampAPICallRequired() {
        boolean isAPICallRequired = false;
        if (hours >= 2 && hours < 6) {
            if (!dateStr.equals(AppPreference.getString("syncTimeBanner2DateCourse", mContext))) {
                isAPICallRequired = true;
                AppPreference.putString("syncTimeBanner2DateCourse", dateStr, mContext);
            }
        }
        if (hours >= 6 && hours < 10) {
            if (!dateStr.equals(AppPreference.getString("syncTimeBanner6DateCourse", mContext))) {
                isAPICallRequired = true;
                AppPreference.putString("syncTimeBanner6DateCourse", dateStr, mContext);
            }
        }
        if (hours >= 10 && hours < 14) {
            if (!dateStr.equals(AppPreference.getString("syncTimeBanner10DateCourse", mContext))) {
                isAPICallRequired = true;
                AppPreference.putString("syncTimeBanner10DateCourse", dateStr, mContext);
            }
        }
        if (hours >= 14 && hours < 18) {
            if (!dateStr.equals(AppPreference.getString("syncTimeBanner14DateCourse", mContext))) {
                isAPICallRequired = true;
                AppPreference.putString("syncTimeBanner14DateCourse", dateStr, mContext);
            }
        }
        if (hours >= 18 && hours < 22) {
            if (!dateStr.equals(AppPreference.getString("syncTimeBanner18DateCourse", mContext))) {
                isAPICallRequired = true;
                AppPreference.putString("syncTimeBanner18DateCourse", dateStr, mContext);
            }
        }
        // The 22:00-02:00 window spans midnight; before 02:00 it is keyed by yesterday's date
        if (hours >= 22 || (hours < 2)) {
            String previousDate = AppPreference.getString("syncTimeBanner22DateCourse", mContext);
            if (!dateStr.equals(previousDate)) {
                // Example at 01:00: if the 22:00 refresh already ran late yesterday the key holds
                // yesterday's string and the result stays false; either way yesterday's string is
                // written, so 22:00 to 02:00 counts as one window.
                if (hours < 2) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -1);
                    String yesterdayDateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
                    if (previousDate == null || previousDate.isEmpty() || !yesterdayDateStr.equals(previousDate)) {
                        isAPICallRequired = true;
                    }
                    AppPreference.putString("syncTimeBanner22DateCourse", yesterdayDateStr, mContext);
                } else {
                    isAPICallRequired = true;
                    AppPreference.putString("syncTimeBanner22DateCourse", dateStr, mContext);
                }

            }
        }

        return isAPICallRequired;
    }


    /**
     * Hides the progress bar when the banner image loads or fails; returning false lets Glide go
     * on to set the image or placeholder into the view as usual.
     */
    public RequestListener<Drawable> enrolledRequestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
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
     * Draws the challenge banner card from the bootcamp JSON. It shows the progress bar until
     * Glide's listener hides it, sets fonts, loads the banner image and wires "start now" to a
     * toast plus a tracking event. ACTIVE or EXPIRED status shows the live layout with a red
     * button, and any other status shows the enrolled texts with a grey button. Then it lists the
     * "bootcamp" lines.
     */
    public void setChallengeBannerEnrolled(String challengeDetails) {
        try {
            JSONObject jsonObject = new JSONObject(challengeDetails);
            progressBar.setVisibility(View.VISIBLE);
            ImageView bannerImageView = challengeCardView.findViewById(R.id.challenge_banner_image_view);
            TextView startNowTextView = challengeCardView.findViewById(R.id.start_now_text_view);
            TextView companyTextView = challengeCardView.findViewById(R.id.congratulations_text_view);
            TextView enrolledTextView = challengeCardView.findViewById(R.id.challenge_enrolled_text_view);
            LinearLayout liveNowLayout = challengeCardView.findViewById(R.id.challenge_live_layout);
            LinearLayout enrollDetailsLayout = challengeCardView.findViewById(R.id.enroll_details_layout);
            TextView shortTextView = challengeCardView.findViewById(R.id.challenge_is_text_view);
            TextView gettingTextView = challengeCardView.findViewById(R.id.live_now_text_view);
            companyTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            enrolledTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            shortTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            gettingTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            // The bundled drawable is set first, so an image shows before the remote banner loads
            // or if it fails.
            bannerImageView.setImageResource(R.drawable.challenge_banner_enrolled);
            Glide.with(mContext)
                    .load("https://banners.example/MobileBanner/challenge_banner_enrolled.png")
                    .placeholder(R.drawable.challenge_banner_enrolled)
                    .signature(new ObjectKey(dateStr))
                    .listener(enrolledRequestListener)
                    .into(bannerImageView);
            startNowTextView.setVisibility(View.VISIBLE);
            startNowTextView.setOnClickListener(v -> {
                Toast toast = Toast.makeText(mContext, R.string.keep_patience, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Utility.postEventTracker("course_boot_camp_yet_to_start", "CLICK", mContext);
            });
            String bootcampStatus = jsonObject.optString("bootcamp_status");
            if ("ACTIVE".equalsIgnoreCase(bootcampStatus) || "EXPIRED".equalsIgnoreCase(bootcampStatus)) {
                companyTextView.setVisibility(View.GONE);
                enrolledTextView.setVisibility(View.GONE);
                liveNowLayout.setVisibility(View.VISIBLE);
                startNowTextView.setText(R.string.start_challenge_now);
                startNowTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_light_red, null));
            } else {
                companyTextView.setVisibility(View.VISIBLE);
                enrolledTextView.setVisibility(View.VISIBLE);
                liveNowLayout.setVisibility(View.GONE);
                startNowTextView.setText(R.string.start_challenge_now);
                startNowTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_grey, null));
            }

            // Each entry of the "bootcamp" array becomes a black text line; an absent or empty
            // array hides the section.
            JSONArray jsonArray = jsonObject.optJSONArray("bootcamp");
            if (jsonArray != null && jsonArray.length() > 0) {
                int length = jsonArray.length();
                // Old lines are removed first so a repeated call does not add the lines twice.
                enrollDetailsLayout.removeAllViews();
                enrollDetailsLayout.setVisibility(View.VISIBLE);
                for (int index = 0; index < length; index++) {
                    TextView textView = new TextView(mContext);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setText(jsonArray.optString(index));
                    enrollDetailsLayout.addView(textView);
                    // Separators go only between lines, so 3 entries get 2 separators.
                    if (index != length - 1) {
                        View view = new View(mContext);
                        view.setBackgroundColor(getResources().getColor(R.color.white));
                        // Each separator is full width, with its height set by
                        // Utility.convertToPixels(1, mContext).
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.convertToPixels(1, mContext)));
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

}
