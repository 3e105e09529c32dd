/*
 * Builds the app's home screen and keeps it current. onCreateView binds the views and fills each
 * card from JSON cached in AppPreference. onResume then calls updateHomeScreenFromAPI, which asks
 * MainController for fresh data through numbered actions. UIHandler's case labels match those
 * action numbers; each case stores the reply under the preference key onCreateView reads, then
 * re-renders that section, so cached and live data go through the same rendering methods.
 * Navigation leaves through homeScreenListener with string keys such as "webViewFragment" plus a
 * Bundle. Fields such as dateStr, hours, challengeId, courseName and bootcampStatus are written by
 * one step and read by later ones, and views are bound in onCreateView, setChallengeUI and
 * setDiabetesUI, so those must run before the banner, tab and typeface methods that touch them.
 */
package com.jalvotia.fragments;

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
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.singular.sdk.Singular;
import com.jalvotia.activities.BlogActivity;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.ImagePickerActivity;
import com.jalvotia.activities.NotificationListner;
import com.jalvotia.activities.TWApp;
import com.jalvotia.activities.WaterTrackerFrag;
import com.jalvotia.activities.WeightTrackerAnalysis;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.HeightWrappingViewPager;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.SquareTextView;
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NotificationListner so the host can report an incoming notification through
 * OnNotificationReceivedCount. That callback refreshes the unread badge on the coach-chat icon,
 * and only for pro-plan users who are not guests.
 */
public class HomeFragment extends Fragment implements NotificationListner {

    /**
     * Pattern dd-MM-yyyy with the locale from Utility.getLocalTime(). onCreateView formats today
     * with it as the session working date, and setWaterTextView parses that string back with the
     * same pattern. setHealthDollarTextView uses the same formatted date as its lookup key for the
     * day's budget and consumption, so changing this pattern changes both lookups.
     */
    public SimpleDateFormat sdf;
    /**
     * Taken from getContext() in onCreateView and used by almost every method and by UIHandler's
     * replies; onDetach clears only homeScreenListener, not this field.
     */
    public Context context;
    public ImageView profile_image;
    public CardView tipsBannerCardView, contentLockCardView, dayWiseCardView, dayWiseDiabetesCardView, diabetesStartCardView, challengeCardView, startCardView;
    public LinearLayout mainLinearLayout, challengeLiveLayout, enrollDetailsLayout;
    public AutofitTextView greetTextView;
    public SquareTextView chatSquareTextView;
    public ImageView offerImageView, tipsBannerImageView, contentLockImageView, dayImageView, diabetesDayImageView, challengeBannerImageView;
    /**
     * hours is refreshed in onCreateView, setChallengeUI and updateHomeScreenFromAPI, and
     * UIHandler case 186 reads it later to choose the nudge key. challengeId comes from the
     * currentChallengeId preference in setHomePageBanner. userRegistered and userParticipated come
     * from the same banner JSON and are passed on to the challenge screens.
     */
    public int hours, userRegistered, userParticipated, challengeId;
    public float rating;
    public HeightWrappingViewPager mainViewPager, addOnViewPager;
    public LayoutInflater mInflater;
    public Typeface latoBoldTypeface, latoRegularTypeface, latoSemiboldTypeface;
    public SessionManager session;
    /**
     * dateStr and todayDateStr are day-month-year strings built from Calendar fields, where the
     * month is Calendar's zero-based index (January is 0). They serve as once-a-day keys for the
     * syncTime preferences and as Glide cache signatures, so they only need to change when the day
     * changes. currentChallengeDateStr holds the dateStr saved when the current challenge day was
     * fetched.
     */
    public String dateStr, todayDateStr, currentChallengeDateStr, challengeType, bootcampStatus;
    public TextView dayTextView, nextDayTextView, sevenDayTextView, dayMessageTextView, startTextView, congratulationsTextView, challengeEnrolledTextView, challengeIsTextView, liveNowTextView, diabetesTextView, diabetesDayTextView, diabetesDayMessageTextView, contentLockTextView, challengeTextView, startChallengeTextView, participatedTextView, startChallengeNow;
    public ScrollView scrollView;
    public FragmentInteractionListener homeScreenListener;
    public TabLayout tabLayout, dayTabLayout, dayDiabetesTabLayout;
    public ProgressBar progressBar;
    public UIHandler uiHandler;
    /**
     * showNVPopup is reset to true on every view creation. Showing the notification alert or a
     * boot camp nudge sets it to false, which stops both the nudge and the WelmeTixApi popup at
     * the end of onCreateView, so one screen opening shows at most one of them.
     */
    public boolean showNVPopup, isProPlan;
    public Spinner languageSpinner;
    /**
     * stripAction and stripActionUrl are set in showStripView and read by that strip's click
     * listener. shareImageEventName is set by referralView before BitmapAsyncTask starts and read
     * in onPostExecute. courseUrl and courseName come from the first enrolled item in
     * setMainPageBanner.
     */
    public String locale, stripAction, stripActionUrl, shareImageEventName, courseUrl, courseName;
    public WebView webView;
    public CirclePageIndicator pageIndicator;
    public ImageView completeImageView;
    public View dashedView;
    /**
     * Parallel to textList: index i is the icon of home tab i, and getSelectedTab switches on the
     * same positions 0 to 5. setHomePageTabIcons adds exactly six tabs and indexes both arrays by
     * tab position, so adding a tab means extending both arrays and the switch together.
     */
    public final int[] imageList = {R.drawable.icons_8_restaurant_1,
            R.drawable.icons_8_book_consultation_1,
            R.drawable.icons_8_star_filled_1,
            R.drawable.icons_8_lab_filled,
            R.drawable.icons_8_healthy_recipes_1,
            R.drawable.icons_8_quick_exercises_1};

    /**
     * Label resources for the six home tabs, read at the same index as imageList.
     */
    public final int[] textList = {R.string.log_food,
            R.string.book_consultation_tab,
            R.string.see_packages,
            R.string.book_lab_test_tab,
            R.string.healthy_recipes,
            R.string.quick_exercises};
    /**
     * Request codes given to startActivityForResult by the gallery and camera pickers;
     * onActivityResult handles only these two.
     */
    public final int GALLERY_PROFILE = 3, CAMERA_PROFILE = 4;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Wires every card, loads cached content and decides which one-time popup to show. Network
     * refreshes are left to onResume, which runs right after this.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_home1, container, false);
        // The whole setup sits in one try block. An exception is recorded to Crashlytics, and the
        // partly filled view is still returned, so a failure midway leaves every later step
        // (listeners, banners, typefaces) unapplied.
        try {
            context = getContext();
            mInflater = inflater;
            // This formatter uses the default locale; it parses both the stored disableAlertDate
            // and todayDateStr when checking the notification reminder below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            showNVPopup = true;
            // Created before any processAction call so replies have a target. A Handler built with
            // no arguments binds to the looper of the current thread, here the main thread, so
            // replies are handled where views may be touched.
            uiHandler = new UIHandler();

            Calendar calendar = Calendar.getInstance();
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            // Month is Calendar's zero-based index, so January appears as 0; these strings are
            // compared only with strings built the same way.
            dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
            todayDateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

            latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
            latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
            latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

            session = new SessionManager(getContext());
            locale = AppPreference.getString("selectedLocale", context);
            // Sets the working date to today before setHealthDollarTextView and setWaterTextView
            // run below, because both read the session working date to pick the day's records.
            session.setWorkingDate(sdf.format(new Date()));
            chatSquareTextView = rootView.findViewById(R.id.coach_square_text_view);
            scrollView = rootView.findViewById(R.id.scroll_view);
            progressBar = rootView.findViewById(R.id.progress_bar);
            mainViewPager = rootView.findViewById(R.id.main_view_pager);
            addOnViewPager = rootView.findViewById(R.id.add_on_view_pager);
            pageIndicator = rootView.findViewById(R.id.page_indicator);
            // Computed before the chat icon branch and before any notification callback, both of
            // which depend on it.
            isProPlan = getProPlanCondition();
            // The three cached strings below are replies stored earlier by UIHandler. On a first
            // run they are empty, and their sections stay hidden until updateHomeScreenFromAPI
            // fetches them and the handler renders them.
            String homePageDetails = AppPreference.getString("homePageDetails", context);
            String bootCampNudgeInfo = AppPreference.getString("getBootCampNudgeInfo", context);
            String contentLockDetails = AppPreference.getString("contentLockDetails", context);
            contentLockCardView = rootView.findViewById(R.id.content_lock_card_view);
            contentLockImageView = rootView.findViewById(R.id.content_lock_image_view);
            contentLockTextView = rootView.findViewById(R.id.content_lock_text_view);
            contentLockTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            CardView healthDollarCardView = rootView.findViewById(R.id.health_dollar_card_view);
            // The health dollar, water and weight cards are filled synchronously from local data;
            // none of them waits on the network.
            setHealthDollarTextView(rootView.findViewById(R.id.health_dollar_text_view));
            CardView waterCardView = rootView.findViewById(R.id.water_card_view);
            setWaterTextView(rootView.findViewById(R.id.water_text_view));
            CardView weightCardView = rootView.findViewById(R.id.weight_card_view);
            setWeightTextView(rootView.findViewById(R.id.weight_text_view));
            ImageView chatImageView = rootView.findViewById(R.id.chat_image_view);
            offerImageView = rootView.findViewById(R.id.offer_image_view);
            profile_image = rootView.findViewById(R.id.profile_image);
            // Loads the picture from the saved file path or from the server; profile_image must be
            // bound first, as it is on the line above.
            setProfileImage();
            // Guests are sent to login. Other users get the camera or gallery dialog only when
            // Utility.isPermission reports the needed permission.
            profile_image.setOnClickListener(view -> {
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(context);
                } else {
                    if (Utility.isPermission(context)) {
                        showPictureDialog();
                    }
                }
            });
            // Needs offerImageView bound above. It may also open the offer page immediately when
            // the one-shot isForOffer flag is set.
            setOfferPage();

            ImageView hamBurgerImageView = rootView.findViewById(R.id.hamburgerLogo);
            hamBurgerImageView.setOnClickListener(view -> {
                // The listener is null between onDetach and the next onAttach, so taps in that
                // window do nothing.
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("moreScreen");
                }
            });

            ImageView cartImageView = rootView.findViewById(R.id.cart_image_view);
            cartImageView.setOnClickListener(view -> {
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("storeTab", null);
                }
            });

            tabLayout = rootView.findViewById(R.id.tabs);
            greetTextView = rootView.findViewById(R.id.greet_text_view);
            mainLinearLayout = rootView.findViewById(R.id.main_linear_layout);
            // Needs greetTextView and locale, both set above.
            setGreetingText();

            ImageView shareImageView = rootView.findViewById(R.id.share_image_view);
            shareImageView.setOnClickListener(view -> referralView("app_share_home"));

            // Pro-plan users get the coach icon plus an unread count from stored notifications.
            // Other users keep the plain chat icon with no badge.
            if (isProPlan) {
                chatImageView.setImageResource(R.drawable.coach_chat_icon);
                showNotificationCount(chatSquareTextView, menuSelection.ASK_DIETICIAN.toString());
            } else {
                chatImageView.setImageResource(R.drawable.chat_icon);
            }
            // Builds the add-on carousel from the cached getHomePageAddOn list. onResume calls it
            // again after the isSymptomsAdded flag is set.
            setAddOnViewPager();

            chatImageView.setOnClickListener(v -> {
                // Three destinations in priority order: a guest goes to login, a pro-plan user to
                // the in-app dietician chat tagged as coming from trial_home, and anyone else to a
                // web chat opened inside HomeVideoActivity.
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(context);
                } else if (isProPlan) {
                    if (homeScreenListener != null) {
                        Utility.postEventTracker("trial_coach_chat", "OPEN", getContext());
                        Bundle mBundle = new Bundle();
                        mBundle.putString("from", "trial_home");
                        homeScreenListener.onFragmentInteraction("askDieticianFragment", mBundle);
                    }
                } else {
                    Intent intent = new Intent(context, HomeVideoActivity.class);
                    intent.putExtra("url", "https://app.chatgen.ai/load/CHATGEN_BOT_ID");
                    startActivity(intent);
                    Utility.postEventTracker("home_chat_icon", "OPEN", getContext());
                }
            });

            String dailyTips = AppPreference.getString("dailyTipsContent", context);
            tipsBannerCardView = rootView.findViewById(R.id.tips_banner_card_view);
            tipsBannerImageView = rootView.findViewById(R.id.tips_banner_image_view);
            // Adds six tabs to the freshly inflated TabLayout. Because the layout is new on each
            // onCreateView, tabs do not pile up across recreations.
            setHomePageTabIcons();
            setDailyTipsPage(dailyTips);
            ImageView referFriendImageView = rootView.findViewById(R.id.refer_friend_image_view);
            // The banner image comes from a cached URL and hides itself when that URL is empty or
            // the load fails.
            setReferFriendBanner(referFriendImageView);
            int communityCount = AppPreference.getInt("communityCount", context);
            // The community banner is shown only while the stored community count is below 5.
            if (communityCount < 5) {
                setFacebookBanner(rootView);
            }
            webView = rootView.findViewById(R.id.food_web_view);
            String homePageUrl = AppPreference.getString("homePageUrl", context);
            // Marks the page URL as loaded so UIHandler case 157 does not call setWebView a second
            // time after fetching home page details.
            if (homePageUrl != null && !homePageUrl.isEmpty()) {
                AppPreference.putBoolean("isMainUrlAvailable", true, context);
                setWebView(homePageUrl);
            }

            // Unlike most listeners here, this one calls homeScreenListener without a null check,
            // so it relies on the fragment being attached when tapped.
            healthDollarCardView.setOnClickListener(v -> homeScreenListener.onFragmentInteraction("logFoodFragmentForMealTab", null));
            waterCardView.setOnClickListener(v -> {
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(context);
                } else {
                    // The water tracker opens through HomeActivity.startNewFragmentNoBack, so the
                    // host must be a HomeActivity for this cast to succeed.
                    Fragment fragment = new WaterTrackerFrag();
                    ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "WaterTrackerFrag");
                }
            });
            weightCardView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The quickview flag is passed to WeightTrackerAnalysis in its arguments Bundle.
                bundle.putBoolean("quickview", true);
                Fragment fragment = new WeightTrackerAnalysis();
                fragment.setArguments(bundle);
                ((HomeActivity) getActivity()).startNewFragmentNoBack(fragment, "WeightTrackerAnalysis");
            });
            languageSpinner = rootView.findViewById(R.id.language_spinner);
            // Fills the language spinner and selects the current language before any content that
            // depends on locale is rendered below.
            setAppLanguage();
            // The three cached sections render in this order. setHomePage may open the
            // consultation page from a notification flag, and bootCampNudgePopup may show its
            // popup and clear showNVPopup before the checks further down.
            if (homePageDetails != null && !homePageDetails.isEmpty()) {
                setHomePage(homePageDetails);
            }
            if (bootCampNudgeInfo != null && !bootCampNudgeInfo.isEmpty()) {
                bootCampNudgePopup(bootCampNudgeInfo);
            }
            if (contentLockDetails != null && !contentLockDetails.isEmpty()) {
                setContentLockDetails(contentLockDetails);
            }

            startChallengeNow = rootView.findViewById(R.id.start_now_text_view);
            enrollDetailsLayout = rootView.findViewById(R.id.enroll_details_layout);
            congratulationsTextView = rootView.findViewById(R.id.congratulations_text_view);

            challengeLiveLayout = rootView.findViewById(R.id.challenge_live_layout);
            challengeEnrolledTextView = rootView.findViewById(R.id.challenge_enrolled_text_view);
            challengeIsTextView = rootView.findViewById(R.id.challenge_is_text_view);
            liveNowTextView = rootView.findViewById(R.id.live_now_text_view);

            // Until setChallengeBannerEnrolled runs, this button only shows a wait message and
            // logs an event. Later calls change its text and background but never replace this
            // listener.
            startChallengeNow.setOnClickListener(v -> {
                Toast toast = Toast.makeText(context, R.string.keep_patience, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Utility.postEventTracker("course_boot_camp_yet_to_start", "CLICK", context);
            });

            // Binds the challenge and diabetes views. This must happen before setMainPageBanner,
            // the handler replies and setTypeface, all of which use these views.
            setChallengeUI(rootView);
            setDiabetesUI(rootView);
            String mainBannerJson = AppPreference.getString("mainBannerPage", context);
            if (mainBannerJson != null && !mainBannerJson.isEmpty()) {
                // false marks cached data, which lets setMainPageBanner reuse cached sub-banners
                // instead of fetching them again.
                setMainPageBanner(mainBannerJson, false);
            }
            // One-shot flag left by the BMI page. It is cleared before navigating, so the
            // community screen opens only once per setting.
            boolean isFromBmiPage = AppPreference.getBoolean("isFromBmiPage", getActivity());
            if (isFromBmiPage) {
                AppPreference.putBoolean("isFromBmiPage", false, getActivity());
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("joinCommunityFragment", null);
                }
            }
            // openDiabetesCourse and setDiabetesSelectedTab set isDiabetesCourseClicked when the
            // user leaves for a course page. On return, if the enrolled course is DRC, the banner
            // is fetched again to show progress. courseName and courseUrl are only set if
            // setMainPageBanner found an enrolled item just above.
            boolean isDiabetesClicked = AppPreference.getBoolean("isDiabetesCourseClicked", context);
            if (isDiabetesClicked && "DRC".equalsIgnoreCase(courseName)) {
                if (courseUrl != null && !courseUrl.isEmpty()) {
                    AppPreference.putBoolean("isDiabetesCourseClicked", false, context);
                    progressBar.setVisibility(View.VISIBLE);
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("courseUrl", courseUrl);
                    MainController.getMainController().processAction(191, uiHandler, dataMap);
                }
            }

            // diffDays stays 0 when no disableAlertDate is stored. In that case the empty-string
            // test in the condition below, not the day count, decides.
            int diffDays = 0;
            String dateString = AppPreference.getString("disableAlertDate", context);
            if (dateString != null && !dateString.isEmpty()) {
                Date dateOne = dateFormat.parse(dateString);
                Date dateTwo = dateFormat.parse(todayDateStr);
                if (dateOne != null && dateTwo != null) {
                    diffDays = Utility.getDateDifferenceInDays(dateOne, dateTwo);
                }
            }
            // The notification reminder targets logged-in users who have no stored dismissal date,
            // or whose date is at least 4 days away per Utility.getDateDifferenceInDays. For
            // example, a difference of 4 qualifies and 3 does not. The alert appears only when
            // notifications are turned off, and showing it blocks the WelmeTixApi popup below.
            if (!session.isGuestLoggedIn() && (dateString==null || dateString.isEmpty() || diffDays >= 4)) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                boolean isNotificationEnabled = notificationManager.areNotificationsEnabled();
                if (!isNotificationEnabled) {
                    Utility.showNotificationAlert(context, dateStr);
                    showNVPopup = false;
                }
            }
            if (showNVPopup && !session.isGuestLoggedIn()) {
                // Runs only when no nudge or notification alert was shown during this setup.
                WelmeTixApi.getInstance(context).show(null, null, "HomeFragment");
            }
            // A visible strip takes the place of the missing-community prompt, so at most one of
            // the two appears.
            boolean isStripViewed = showStripView(rootView);
            if (!isStripViewed) {
                showMissingCommunity(rootView);
            }
            Utility.postEventTracker("trial_home", "OPEN", context);
            // Last step because it sets fonts on views bound in setChallengeUI and on the
            // challenge texts bound above; an earlier call would hit unbound views.
            setTypeface();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Stores the host as the navigation listener. A host that does not implement
     * FragmentInteractionListener fails with ClassCastException as soon as the fragment is
     * attached, not on the first tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // This makes sure that the Fragment is attached to one that implements the
            // onFragmentInteractionListener
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    /**
     * Clears the listener so callbacks that check it for null stop navigating. Replies from
     * MainController can still reach UIHandler after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }

    /**
     * Uses only a one-shot flag, isFromConsultationNotification; the JSON passed in is not read.
     * When the flag is set and the fragment is attached, the flag is cleared first and the
     * consultation page opens once.
     */
    public final void setHomePage(String homePageDetails) {
        try {
            if (isAdded()) {
                if (AppPreference.getBoolean("isFromConsultationNotification", context)) {
                    AppPreference.putBoolean("isFromConsultationNotification", false, context);
                    bookConsultation();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Daily tips JSON is keyed by lowercase language name. The current locale is tried first and
     * "english" is the fallback, so locale "Hindi" looks up "hindi". A missing key, missing banner
     * or empty string leaves the card as laid out.
     */
    public final void setDailyTipsPage(String dailyTips) {
        try {
            if (dailyTips != null && !dailyTips.isEmpty()) {
                JSONObject jsonObject = new JSONObject(dailyTips);
                JSONObject dailyTipsObj = null;
                if (locale != null && !locale.isEmpty()) {
                    dailyTipsObj = jsonObject.optJSONObject(this.locale.toLowerCase());
                }
                if (dailyTipsObj == null) {
                    dailyTipsObj = jsonObject.optJSONObject("english");
                }
                if (dailyTipsObj != null) {
                    String bannerUrl = dailyTipsObj.optString("bannerUrl");
                    if (!bannerUrl.isEmpty()) {
                        tipsBannerCardView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        // dateStr as the cache signature makes Glide fetch the banner again once a
                        // day even if the URL is unchanged. requestListener hides the spinner
                        // whether the load succeeds or fails.
                        Glide.with(TWApp.appContext).load(bannerUrl).signature(new ObjectKey(dateStr)).listener(requestListener).into(tipsBannerImageView);
                    }
                }
            }
            // The listener is attached even when no banner was loaded, and also after a JSON error
            // is thrown above, since the catch sits after it.
            tipsBannerCardView.setOnClickListener(view -> {
                if (homeScreenListener != null) {
                    AppPreference.putBoolean("selectlearn", true, context);
                    homeScreenListener.onFragmentInteraction("learnFragment", null);
                    Utility.postEventTracker("diet_tips_home", "CLICK", context);
                }
            });
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Picks a greeting by hour. From 4 to 11 it says morning, from 12 to 16 afternoon, from 17 to
     * 22 evening, and from 23 to 3 it shows the bare name, or nothing when the name is empty. At
     * 13:00 with a name N it shows "Afternoon, N!". Hindi uses one greeting string at any hour.
     */
    public final void setGreetingText() {
        int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // trim() runs on the stored client name, so this expects SessionManager to return a
        // non-null string.
        String userName = session.getClientName().trim();
        if ("Hindi".equalsIgnoreCase(locale)) {
            if (!userName.isEmpty()) {
                userName = getResources().getString(R.string.greeting) + ", " + userName;
                greetTextView.setText(userName);
            } else {
                greetTextView.setText(R.string.greeting);
            }
        } else {
            if (!userName.isEmpty()) {
                if (timeOfDay >= 4 && timeOfDay < 12) {
                    userName = "Morning, " + userName + "!";
                    greetTextView.setText(userName);
                } else if (timeOfDay >= 12 && timeOfDay < 17) {
                    userName = "Afternoon, " + userName + "!";
                    greetTextView.setText(userName);
                } else if (timeOfDay >= 17 && timeOfDay < 23) {
                    userName = "Evening, " + userName + "!";
                    greetTextView.setText(userName);
                } else {
                    greetTextView.setText(userName);
                }
            } else {
                if (timeOfDay >= 4 && timeOfDay < 12) {
                    greetTextView.setText(R.string.good_morning);
                } else if (timeOfDay >= 12 && timeOfDay < 17) {
                    greetTextView.setText(R.string.good_afternoon);
                } else if (timeOfDay >= 17 && timeOfDay < 23) {
                    greetTextView.setText(R.string.good_evening);
                } else {
                    greetTextView.setText("");
                }
            }
        }
    }

    /**
     * Runs on every return to the screen. It refreshes stale data, logs the notification-enabled
     * event, shows the meal plan popup at most once, and handles flags that other screens leave
     * behind.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            Utility.setScreenName("HomeFragment");
            updateHomeScreenFromAPI();
            // The event is logged only when the current time is not past the stored
            // settingClickTime and notifications are now enabled.
            long settingTime = AppPreference.getLong("settingClickTime", context);
            Date date = new Date();
            if (date.getTime() <= settingTime) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                boolean isNotifyEnabled = manager.areNotificationsEnabled();
                if (isNotifyEnabled) {
                    Utility.postEventTracker("notification_enable", "CLICK", getContext());
                }
            }
            showMealPlanBanner();
            // Set by another screen when the user enrolls in the diabetes course. Action 181
            // confirms the enrollment; on success UIHandler clears this flag and requests fresh
            // banners. When offline the flag is kept, so the check repeats on the next resume.
            if (AppPreference.getBoolean("isDiabetesEnrolledClicked", context)) {
                if (!Utility.isOffline(context)) {
                    progressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(181, uiHandler, null);
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                }
            }
            boolean isSymptomsAddedClicked = AppPreference.getBoolean("isSymptomsAdded", context);
            // A one-shot flag: the add-on carousel is rebuilt from the updated cache, and then the
            // flag is cleared.
            if (isSymptomsAddedClicked) {
                setAddOnViewPager();
                AppPreference.putBoolean("isSymptomsAdded", false, context);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes content only when online and the user is a guest or a free user. Any section with
     * no cache at all is fetched at once, and its flag stops a second request for it later in the
     * same call. After that, the day is split into slots 2–6, 6–10, 10–14, 14–18, 18–22 and 22–2,
     * and the first resume inside a slot each day refreshes the main banners and content lock.
     */
    public final void updateHomeScreenFromAPI() {
        Calendar nowCalendar = Calendar.getInstance();
        hours = nowCalendar.get(Calendar.HOUR_OF_DAY);
        // Recomputed here because the fragment can stay alive across midnight between resumes.
        dateStr = nowCalendar.get(Calendar.DAY_OF_MONTH) + "-" + nowCalendar.get(Calendar.MONTH) + "-" + nowCalendar.get(Calendar.YEAR);
        todayDateStr = dateStr;
        if (!Utility.isOffline(context) && (session.isGuestLoggedIn() || Utility.isForFreeUser())) {
            boolean isMainBannerAPICall = false, isHomePageAPICall = false, isContentLockAPICall = false;
            boolean isMorningCallTwo = false, isMorningCallSix = false, isMorningCallTen = false, isMorningCallFourteen = false, isMorningCallEighteen = false;
            boolean isMorningCallTwentyTwo = false;
            String courseNudgeDateStr2 = "";

            String mainBannerJson = AppPreference.getString("mainBannerPage", context);
            if (mainBannerJson == null || mainBannerJson.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(190, uiHandler, null);
                isMainBannerAPICall = true;
            }
            String homePageDetails = AppPreference.getString("homePageDetails", context);
            if (homePageDetails == null || homePageDetails.isEmpty()) {
                MainController.getMainController().processAction(157, uiHandler, null);
                isHomePageAPICall = true;
            }
            String contentLockJson = AppPreference.getString("contentLockDetails", context);
            if (contentLockJson == null || contentLockJson.isEmpty()) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("purchase", false);
                MainController.getMainController().processAction(193, uiHandler, dataMap);
                isContentLockAPICall = true;
            }

            // Each slot stores today's dateStr under its own key once it fires. A second resume in
            // the same slot on the same day finds the date already stored and does nothing.
            if (hours >= 2 && hours < 6) {
                String stringDate2 = AppPreference.getString("syncTimeBanner2Date", context);
                if (!dateStr.equals(stringDate2)) {
                    AppPreference.putString("syncTimeBanner2Date", dateStr, context);
                    isMorningCallTwo = true;
                }
            }
            if (hours >= 6 && hours < 10) {
                String stringDate6 = AppPreference.getString("syncTimeBanner6Date", context);
                if (!dateStr.equals(stringDate6)) {
                    AppPreference.putString("syncTimeBanner6Date", dateStr, context);
                    isMorningCallSix = true;
                }
            }
            if (hours >= 10 && hours < 14) {
                String stringDate10 = AppPreference.getString("syncTimeBanner10Date", context);
                if (!dateStr.equals(stringDate10)) {
                    AppPreference.putString("syncTimeBanner10Date", dateStr, context);
                    isMorningCallTen = true;
                }
            }
            if (hours >= 14 && hours < 18) {
                String stringDate14 = AppPreference.getString("syncTimeBanner14Date", context);
                if (!dateStr.equals(stringDate14)) {
                    AppPreference.putString("syncTimeBanner14Date", dateStr, context);
                    isMorningCallFourteen = true;
                }
            }
            if (hours >= 18 && hours < 22) {
                String stringDate18 = AppPreference.getString("syncTimeBanner18Date", context);
                if (!dateStr.equals(stringDate18)) {
                    AppPreference.putString("syncTimeBanner18Date", dateStr, context);
                    isMorningCallEighteen = true;
                }
            }

            // The 22–2 slot crosses midnight, so it is keyed by the evening's date. At 23:00
            // today's date is stored. At 01:00 the next day the key is compared with yesterday's
            // date; if yesterday is already stored, nothing fires. If the app is first opened at
            // 01:00, the slot fires and yesterday's date is stored.
            String stringDate22 = AppPreference.getString("syncTimeBanner22Date", context);
            // Hours 2 to 21 are outside this slot. At 22 or 23, today's stored date means the slot
            // already fired. At 0 or 1, dateStr is the new day, so the else branch handles the
            // real check against yesterday.
            if ((hours < 22 && hours >= 2) || dateStr.equals(stringDate22)) {
                isMorningCallTwentyTwo = false;
            } else {
                isMorningCallTwentyTwo = true;
                if (hours < 2) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    courseNudgeDateStr2 = cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.YEAR);
                    if (stringDate22 != null && !stringDate22.isEmpty() && courseNudgeDateStr2.equals(stringDate22)) {
                        isMorningCallTwentyTwo = false;
                    }
                    AppPreference.putString("syncTimeBanner22Date", courseNudgeDateStr2, context);
                } else {
                    AppPreference.putString("syncTimeBanner22Date", dateStr, context);
                }
            }
            boolean isCloseTime = false;
            if (isMorningCallTwo || isMorningCallSix || isMorningCallTen || isMorningCallFourteen || isMorningCallEighteen || isMorningCallTwentyTwo) {
                isCloseTime = true;
            }
            // Refreshes when any slot fired or when no main-banner reply has been stored today.
            // Clearing syncTimeOnceMainBanner first means a failed request leaves it empty, so the
            // next resume tries again. UIHandler case 190 writes today's date back on success.
            if (isCloseTime || !dateStr.equals(AppPreference.getString("syncTimeOnceMainBanner", context))) {
                AppPreference.putString("syncTimeOnceMainBanner", "", context);
                if (!isMainBannerAPICall) {
                    progressBar.setVisibility(View.VISIBLE);
                    MainController.getMainController().processAction(190, uiHandler, null);
                }
                if (!isContentLockAPICall) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("purchase", false);
                    MainController.getMainController().processAction(193, uiHandler, dataMap);
                }
            }
            // Home page details are fetched again once a day, from 6:00 onward. UIHandler case 157
            // stores the day in syncTimeOnceHomePage on success.
            if (hours >= 6 && !dateStr.equals(AppPreference.getString("syncTimeOnceHomePage", context))) {
                if (!isHomePageAPICall) {
                    MainController.getMainController().processAction(157, uiHandler, null);
                }

            }
            // The boot camp nudge is asked once a day from 06:00 to 16:59 and once at other hours;
            // case 186 stores the day under the window's key.
            if (!dateStr.equals(AppPreference.getString(hours >= 6 && hours < 17 ? "syncTimeFirstNudge" : "syncTimeSecondNudge", context))) {
                MainController.getMainController().processAction(186, uiHandler, null);
            }
        }
    }

    /**
     * The consultation URL comes from the home page details that UIHandler case 157 caches. An
     * empty URL shows a server error, which is the case before those details are first fetched.
     * URLs containing "shop" open the in-app "superfood" screen. Others open in HomeVideoActivity
     * and send the booking event through several analytics calls, with the event name chosen by
     * guest status.
     */
    public final void bookConsultation() {
        try {
            String consultationUrl = AppPreference.getString("consultationUrl", context);
            if (!Utility.isOffline(context)) {
                if (consultationUrl != null && !consultationUrl.isEmpty()) {
                    if (!consultationUrl.contains("shop")) {
                        Intent intent = new Intent(context, HomeVideoActivity.class);
                        intent.putExtra("url", consultationUrl);
                        startActivity(intent);
                        JSONObject jsonObject = new JSONObject();
                        // The analytics payload uses yyyy-MM-dd, a different pattern from the
                        // dd-MM-yyyy used for the working date.
                        String startDate = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime()).format(new Date());
                        jsonObject.put("consultation_click_date", startDate);
                        if (session.isGuestLoggedIn()) {
                            Utility.postNotifyVisitorEvents(getContext(), "guest_book_consultation", jsonObject, "10", "1");
                        } else {
                            Utility.postNotifyVisitorEvents(getContext(), "book_consultation", jsonObject, "10", "1");
                        }
                        Utility.postBranchIoEvents(getContext(), "free_consultation", "open_date", String.valueOf(new Date().getTime()));
                        Utility.postEventTracker("book_consultation_home", "CLICK", context);
                        Singular.event("trial_free_consultation", "open_date", String.valueOf(new Date().getTime()));
                    } else if (consultationUrl.contains("shop")) {
                        Bundle mBundle = new Bundle();
                        mBundle.putString("url", consultationUrl);
                        homeScreenListener.onFragmentInteraction("superfood", mBundle);
                    }
                } else {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the one-line strip described by Utility.getStripShowData and returns whether it is
     * shown, which onCreateView uses to decide on the missing-community prompt. Hindi reads
     * title_hi and message_hi; other locales read title and message. A missing or empty title or
     * message hides only that text view.
     */
    public final boolean showStripView(View rootView) {
        boolean isStripViewed = false;
        try {
            CardView stripCardView = rootView.findViewById(R.id.strip_card_view);
            Map map = Utility.getStripShowData(context);
            if (!map.isEmpty()) {
                stripAction = (String) map.get("action");
                stripActionUrl = (String) map.get("action_url");
                stripCardView.setVisibility(View.VISIBLE);
                ImageView bulbImageView = rootView.findViewById(R.id.strip_bulb_image_view);
                TextView stripTitleTextView = rootView.findViewById(R.id.strip_title_text_view);
                TextView stripTextView = rootView.findViewById(R.id.strip_message_text_view);
                isStripViewed = true;
                String title = "", message = "";
                if ("Hindi".equalsIgnoreCase(locale)) {
                    title = (String) map.get("title_hi");
                    message = (String) map.get("message_hi");
                } else {
                    title = (String) map.get("title");
                    message = (String) map.get("message");
                }
                if (title != null && !title.isEmpty()) {
                    stripTitleTextView.setText(title);
                } else {
                    stripTitleTextView.setVisibility(View.GONE);
                }
                stripTitleTextView.setTypeface(null, Typeface.BOLD);
                stripTextView.setTypeface(null, Typeface.BOLD);
                if (message != null && !message.isEmpty()) {
                    stripTextView.setText(message);
                } else {
                    stripTextView.setVisibility(View.GONE);
                }
                String iconUrl = (String) map.get("icon_url");
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    // A remote icon loads with the bulb as its placeholder. Without one, the local
                    // bulb drawable is played as a GIF.
                    Glide.with(TWApp.appContext).load(iconUrl).placeholder(R.drawable.bulb).into(bulbImageView);
                } else {
                    Glide.with(TWApp.appContext).asGif().load(R.drawable.bulb).into(bulbImageView);
                }
            } else {
                stripCardView.setVisibility(View.GONE);
            }
            // The listener is attached even when the card is hidden. action_url wins: when present
            // it opens in the in-app web view, and otherwise stripAction goes to
            // HomeActivity.notificationSelected. When the strip carries a dateStr, that date is
            // saved as stripOneTimeDay, and the strip hides after the tap.
            stripCardView.setOnClickListener(view -> {
                if (map.containsKey("action_url") && stripActionUrl != null && !stripActionUrl.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", this.stripActionUrl);
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                } else if (stripAction != null && !stripAction.isEmpty()) {
                    ((HomeActivity) getActivity()).notificationSelected(stripAction, false);
                }
                if (map.containsKey("dateStr")) {
                    AppPreference.putString("stripOneTimeDay", (String) map.get("dateStr"), context);
                }
                stripCardView.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return isStripViewed;
    }

    /**
     * Adds the six home tabs and gives each a custom view, with text and icon taken from the
     * parallel arrays at the tab's index. TabLayout selects the first tab added before the
     * listener exists, so no navigation fires during setup.
     */
    public final void setHomePageTabIcons() {
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Inflated with a null parent, so layout params from the root of custom_tab are not
            // applied until TabLayout hosts the view.
            View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            TextView titleTextView = v.findViewById(R.id.tab_text);
            ImageView iconImageView = v.findViewById(R.id.tab_icon);
            titleTextView.setText(textList[i]);
            iconImageView.setImageResource(imageList[i]);


            tabLayout.getTabAt(i).setCustomView(v);
        }
        // Tabs act as buttons, not pages. Reselection goes to the same handler, so tapping the
        // already-selected first tab still opens food logging.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSelectedTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                getSelectedTab(tab);
            }
        });
    }

    /**
     * Positions follow imageList and textList: 0 food log, 1 consultation, 2 packages, 3 lab
     * tests, 4 recipes, 5 exercises. URLs come from preferences cached by UIHandler case 157 or
     * set elsewhere. The recipe and exercise paths are relative and get Utility.getServerURI()
     * prepended.
     */
    public final void getSelectedTab(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case 0:
                if (homeScreenListener != null) {
                    homeScreenListener.onFragmentInteraction("logFoodFragmentForMealTab", null);
                }
                break;
            case 1:
                bookConsultation();
                break;
            case 2:
                // The package URL is cached by UIHandler case 157. Offline, or with no URL yet, a
                // toast is shown instead of navigating.
                String packageUrl = AppPreference.getString("packageUrl", context);
                if (!Utility.isOffline(context)) {
                    if (packageUrl != null && !packageUrl.isEmpty()) {
                        Utility.postEventTracker("trial_see_packages", "CLICK", context);
                        Bundle bundle = new Bundle();
                        bundle.putString("webUrl", packageUrl);
                        homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                    } else {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                String labTestUrl = AppPreference.getString("book_lab_test", context);
                // With no lab test URL the tap does nothing and shows no message.
                if (labTestUrl != null && !labTestUrl.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", labTestUrl);
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                    Utility.postEventTracker("trial_book_lab_test_tab", "CLICK", context);
                }
                break;
            case 4:
                // Recipes and exercises need a logged-in user, so guests go to login.
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(context);
                } else {
                    String recipeUrl = AppPreference.getString("recipeUrl", context);
                    if (recipeUrl != null && !recipeUrl.isEmpty()) {
                        Intent intent = new Intent(TWApp.appContext, BlogActivity.class);
                        intent.putExtra("open_from", "learn_page");
                        intent.putExtra("blog_url", Utility.getServerURI() + recipeUrl);
                        startActivity(intent);
                    }
                }
                break;
            case 5:
                if (session.isGuestLoggedIn()) {
                    Utility.startLoginActivity(context);
                } else {
                    String exerciseUrl = AppPreference.getString("exerciseUrl", context);
                    if (exerciseUrl != null && !exerciseUrl.isEmpty()) {
                        Intent intent = new Intent(TWApp.appContext, BlogActivity.class);
                        intent.putExtra("open_from", "learn_page");
                        intent.putExtra("blog_url", Utility.getServerURI() + exerciseUrl);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Runs its body only until showMealPlanBanner is set true, which happens at the end even when
     * no popup was shown, so the check happens once for a logged-in user. Utility.getDietPlan is
     * called before the check. The full-screen popup appears only when the isMealGoalSelected flag
     * is set, and that flag is cleared at once.
     */
    public final void showMealPlanBanner() {
        if (!session.isGuestLoggedIn() && !AppPreference.getBoolean("showMealPlanBanner", context)) {
            Utility.getDietPlan();
            boolean isMealGoalSelected = AppPreference.getBoolean("isMealGoalSelected", context);
            if (isMealGoalSelected) {
                AppPreference.putBoolean("isMealGoalSelected", false, context);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = layoutInflater.inflate(R.layout.introduction_banner, null);
                final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Posted to the layout's queue so showAtLocation runs once the view is attached
                // and has a window token; called directly during onResume it could run before that
                // exists.
                mainLinearLayout.post(() -> pw.showAtLocation(mainLinearLayout, Gravity.CENTER, 0, 0));

                ImageView bannerGifImageView = layout.findViewById(R.id.banner_gif);
                TextView clickMealPlanTextView = layout.findViewById(R.id.click_meal_plan);
                clickMealPlanTextView.setTypeface(null, Typeface.BOLD);
                TextView congratulationsTextView = layout.findViewById(R.id.congratulations_text_view);
                congratulationsTextView.setTypeface(null, Typeface.BOLD);
                TextView messageTextView = layout.findViewById(R.id.personalised_meal_plan_text);
                Glide.with(TWApp.appContext).asGif().load(R.drawable.meal_plan).addListener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        Toast.makeText(context, "call after one loop", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Setting the loop count to 1 makes the GIF play once. The 5-second delay
                        // below then reveals the button and the white text after the animation.
                        resource.setLoopCount(1);
                        return false;
                    }
                }).into(bannerGifImageView);
                // The delayed runnable calls getResources() and getString(), so it relies on the
                // fragment still being attached 5 seconds later.
                new Handler().postDelayed(() -> {
                    clickMealPlanTextView.setVisibility(View.VISIBLE);
                    congratulationsTextView.setTextColor(getResources().getColor(R.color.white));
                    messageTextView.setText(getString(R.string.personalised_meal_plan));
                    messageTextView.setTextColor(getResources().getColor(R.color.white));
                }, 5000);
                // The same tap opens food logging and dismisses the popup.
                clickMealPlanTextView.setOnClickListener(view -> {
                    homeScreenListener.onFragmentInteraction("logFoodFragmentForMealTab", null);
                    pw.dismiss();
                });
            }
            AppPreference.putBoolean("showMealPlanBanner", true, context);
        }
    }

    /**
     * Builds the offer URL with the client id, using "0" for guests. If another screen left the
     * one-shot isForOffer flag, the page opens right away and the flag is cleared.
     */
    public final void setOfferPage() {
        String clientId = "0";
        if (!session.isGuestLoggedIn()) {
            clientId = session.getClientId();
        }
        String offerUrl = Utility.getServerURI() + "/clientOfferPage?client_id=" + clientId + "&source=Trial";
        boolean isOfferClicked = AppPreference.getBoolean("isForOffer", context);
        if (isOfferClicked) {
            AppPreference.putBoolean("isForOffer", false, context);
            openOfferPage(offerUrl);
        }
        offerImageView.setOnClickListener(view -> {
            openOfferPage(offerUrl);
        });
    }

    /**
     * Opens the offer page in the in-app web view and logs the tap when online and attached. With
     * no listener a no-network toast is shown; offline, nothing happens.
     */
    public final void openOfferPage(String offerUrl) {
        if (!Utility.isOffline(context)) {
            if (homeScreenListener != null) {
                Utility.postEventTracker("trial_home_offer", "CLICK", getContext());
                Bundle bundle = new Bundle();
                bundle.putString("webUrl", offerUrl);
                homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the boot camp web popup at most once per fetched nudge. UIHandler case 186 sets
     * showBootCampNudgePopup. The flag is cleared before parsing, so a reply is used only once.
     * isBootCampNudgeClicked suppresses the popup entirely. A nudge with show_popup true opens a
     * WebViewFragmentPopup dialog on the server-relative popup_url and sets showNVPopup to false.
     */
    public final void bootCampNudgePopup(String response) {
        try {
            if (!showNVPopup) {
                return;
            }
            boolean showPopup = AppPreference.getBoolean("showBootCampNudgePopup", context);
            boolean isCourseNudgeClicked = AppPreference.getBoolean("isBootCampNudgeClicked", context);
            if (showPopup && !isCourseNudgeClicked) {
                if (!Utility.isOffline(context)) {
                    AppPreference.putBoolean("showBootCampNudgePopup", false, context);
                    JSONObject jsonObject = new JSONObject(response);
                    boolean showCourseNudge = jsonObject.optBoolean("show_popup");
                    if (showCourseNudge) {
                        String showUrl = jsonObject.optString("popup_url");
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        WebViewFragmentPopup newFragment = new WebViewFragmentPopup();
                        Bundle mBundle = new Bundle();
                        mBundle.putString("webUrl", Utility.getServerURI() + showUrl);
                        newFragment.setArguments(mBundle);
                        newFragment.show(ft, "web_view_alert");
                        showNVPopup = false;
                    }
                } else {
                    Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Loads the embedded home page with JavaScript and DOM storage on. A touch listener shares
     * gestures with the enclosing ScrollView, and a WebViewClient routes special links to native
     * screens. Offline, the view is left as it is and only a toast appears.
     */
    public final void setWebView(String mainUrl) {
        if (!Utility.isOffline(context)) {
            webView.setVisibility(View.VISIBLE);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // The client set here is replaced by the anonymous WebViewClient set after loadUrl,
            // since a WebView holds one client at a time.
            webView.setWebViewClient(new Browser());
            // On down, the ScrollView is told not to intercept, so the page gets the gesture. On
            // move, a horizontal drift of 30 px or more from the down point keeps the page in
            // control, and less hands vertical scrolling back to the ScrollView; for example, a 40
            // px sideways drag stays in the page. On up, interception is allowed again.
            webView.setOnTouchListener(new View.OnTouchListener() {
                public float xAxis = 0.0f;
                public float yAxis = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            float xd = Math.abs(event.getX() - xAxis);
                            float yd = Math.abs(event.getX() - yAxis);
                            if (xd >= 30.0f) {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                            } else {
                                scrollView.requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            xAxis = event.getX();
                            yAxis = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            scrollView.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // The event is passed to the WebView's own handler, and true is returned so
                    // the listener consumes it; without this call the page would not receive
                    // touches.
                    v.onTouchEvent(event);
                    return true;
                }
            });

            // mainUrl is expected to be a path relative to the server; "?trial" is appended as a
            // query string.
            String webUrl = Utility.getServerURI() + mainUrl + "?trial";
            webView.loadUrl(webUrl);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (url != null && !url.isEmpty()) {
                            if (url.contains("facebook.com")) {
                                // Saving the time as communityDate restarts the one-week timer
                                // that showMissingCommunity checks.
                                AppPreference.putLong("communityDate", new Date().getTime(), context);
                            }
                            // When the Facebook app is missing, the link falls through to the
                            // keyword checks below and then loads in the page.
                            if (url.contains("facebook.com") && Utility.isAvailable(context, "com.facebook.katana")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                Utility.trackFacebookEvents(context);
                                return true;
                            } else if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me")) {
                                PackageInfo info = null;
                                try {
                                    PackageManager pm = context.getPackageManager();
                                    info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (info != null) {
                                    Intent whatsApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    view.getContext().startActivity(whatsApp);
                                } else {
                                    Toast.makeText(context, HomeFragment.this.getString(R.string.please_install_whats_app), Toast.LENGTH_SHORT).show();
                                }

                                return true;
                            } else if (url.contains("tw_playstore")) {
                                Utility.moveToPlayStore(getActivity());
                                return true;
                            } else if (url.endsWith(".pdf")) {
                                // The PDF address is URL-encoded and passed as a parameter to an
                                // embedded online viewer, which then loads in this same WebView.
                                webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
                                return true;
                            }
                            // This branch sets flags and, for free users, selects the host's
                            // fourth tab (index 3). It does not return true, so the method ends
                            // with false and the WebView also loads the link.
                            if (url.contains(menuSelection.CHALLENGE_DAY.toString())) {
                                AppPreference.putBoolean("isFromChallengeDay", true, context);
                                AppPreference.putBoolean("selectlearn", false, context);
                                if (Utility.isForFreeUser()) {
                                    TabLayout tabLayout = ((HomeActivity) getActivity()).getTabLayout();
                                    if (tabLayout != null && tabLayout.getTabAt(3) != null) {
                                        tabLayout.getTabAt(3).select();
                                    }
                                }
                            } else if (url.contains("OPEN_BROWSER")) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } else if (url.contains("NEW_PAGE")) {
                                // NEW_PAGE links open in a separate in-app web screen that asks
                                // for landscape; guests are sent to login instead.
                                if (!session.isGuestLoggedIn()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("webUrl", url);
                                    bundle.putString("orientation", "landscapeRequired");
                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                } else {
                                    Utility.startLoginActivity(context);
                                }
                                return true;
                            } else if (url.contains("STORE")) {
                                // The store link is saved so the store tab can open at that page.
                                AppPreference.putString("storePageUrl", url, context);
                                homeScreenListener.onFragmentInteraction("storeTab", null);
                                return true;
                            } else if (url.contains("SOCIAL")) {
                                homeScreenListener.onFragmentInteraction("socialTab", null);
                                return true;
                            } else if (url.contains("clkn/")) {
                                int referralUrlIndex = url.lastIndexOf("clkn/");
                                String referralUrl = url.substring(referralUrlIndex).replace("clkn/https/", "https://");
                                view.loadUrl(referralUrl);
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

                }
            });
        } else {
            if (context != null) {
                Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the card with consumed versus budgeted health dollars for the working date. The budget
     * falls back from that day's record to the stored healthDollorBudget and then to 100. With 40
     * consumed and no budget anywhere, English reads "40 of 100" followed by the eaten label, with
     * 40 bold and black. Hindi puts the budget first.
     */
    public final void setHealthDollarTextView(TextView healthDollarTextView) {
        String date = sdf.format(new Date());
        int budget = Utility.getBudgetValueBasedOnWorkingDate(date);
        if (budget <= 0) {
            budget = AppPreference.getInt("healthDollorBudget", getActivity());
        }
        if (budget <= 0) {
            budget = 100;
        }
        String healthDollar = "";
        int consumedHealthDollar = Utility.getHealthDollorValue(date);
        if ("Hindi".equalsIgnoreCase(locale)) {
            healthDollar = budget + " " + getString(R.string.health_dollar_of) + " <b><font color='black'>" + consumedHealthDollar + "</font></b> " + getString(R.string.health_dollar_eaten);
        } else {
            healthDollar = "<b><font color='black'>" + consumedHealthDollar + "</font></b> " + getString(R.string.health_dollar_of) + " " + budget + " " + getString(R.string.health_dollar_eaten);
        }
        // Html.fromHtml renders the bold and font tags. The single-argument form is deprecated on
        // newer API levels but still works.
        healthDollarTextView.setText(Html.fromHtml(healthDollar));
    }

    /**
     * Finds the first question whose type is WATER in listAllDescOrder, then takes the newest
     * answer by timestamp for this client and working date. FORDATE is stored as yyyy-MM-dd, so
     * the dd-MM-yyyy working date is converted first. The answer JSON's "answer" field is the
     * litres drunk. Any failure leaves 0.
     */
    public final void setWaterTextView(TextView waterTextView) {
        float waterIntakeLiters = 0.0f;
        try {
            Question waterQuestion = null;
            List<Question> questionList = Question.listAllDescOrder();
            if (questionList.size() > 0) {
                for (Question question : questionList) {
                    if (question.getQuestionType().equalsIgnoreCase("WATER")) {
                        waterQuestion = question;
                        break;
                    }
                }
            }
            if (waterQuestion != null) {
                String dateStr = "";
                String currentDateStr = session.getWorkingDate();
                Date workingDate = Utility.stringToDate("dd-MM-yyyy", currentDateStr);
                if (workingDate != null) {
                    dateStr = Utility.dateToString_yyyy_MM_dd(workingDate);
                }
                Answer waterAnswer = Select.from(Answer.class)
                        .where(Condition.prop("CLIENTID").eq(session.getClientId()), Condition.prop("FORDATE").eq(dateStr), Condition.prop("QUESTIONID").eq(waterQuestion.getQuestionId()))
                        .orderBy("TIMESTAMP DESC")
                        .first();
                if (waterAnswer != null) {
                    String response = waterAnswer.getAnswer();
                    if (response != null && !response.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(response);
                        waterIntakeLiters = Float.parseFloat(jsonObject.optString("answer"));
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // A float always prints with a decimal, so 2.0 becomes "2.0" and is trimmed to "2"; the
        // 2.5 litre target is fixed in the text.
        String waterValue = String.valueOf(waterIntakeLiters);
        if (waterValue.contains(".0")) waterValue = waterValue.replace(".0", "");
        String waterStr = "";
        if ("Hindi".equalsIgnoreCase(locale)) {
            waterStr = 2.5 + " " + getString(R.string.health_dollar_of) + " <b><font color='black'>" + waterValue + "</font></b> " + getString(R.string.liters_consumed);
        } else {
            waterStr = "<b><font color='black'>" + waterValue + "</font></b> " + getString(R.string.health_dollar_of) + " " + 2.5 + " " + getString(R.string.liters_consumed);
        }
        waterTextView.setText(Html.fromHtml(waterStr));
    }

    /**
     * Shows kilograms lost and kilograms still to go. Preference strings "null" or empty count as
     * absent, and "." is read as 0.0.
     */
    public final void setWeightTextView(TextView weightTextView) {
        try {
            String targetWeightStr = AppPreference.getString("weightTarget", context);
            float targetWeight = 0;
            if (targetWeightStr != null && !targetWeightStr.isEmpty() && !targetWeightStr.equals("null")) {
                targetWeight = Float.parseFloat(targetWeightStr);
            }
            float weightLost = 0;
            float targetRemainingWeight = 0;
            String currentWeightStr = AppPreference.getString("weight", context);
            if (currentWeightStr != null && !currentWeightStr.isEmpty() && !currentWeightStr.equals("null")) {
                float currentWeight = Float.parseFloat(currentWeightStr.equals(".") ? "0.0" : currentWeightStr);
                // Remaining is current minus target, and only when a target exists. Current 78.4
                // with target 70 gives 8.4, while a current weight below target is clamped to 0
                // further down.
                if (targetWeight > 0) {
                    targetRemainingWeight = currentWeight - targetWeight;
                }
                // Records are sorted by DATE, so the first one is the starting weight. weightLost
                // is that weight minus current and can be negative: 80 against 78.4 gives 1.6.
                List<WeightRecord> weightRecordList = Select.from(WeightRecord.class).orderBy("DATE").list();
                if (weightRecordList != null && weightRecordList.size() > 0) {
                    WeightRecord weightRecord = weightRecordList.get(0);
                    weightLost = weightRecord.weight - currentWeight;
                }
            }
            if (targetRemainingWeight < 0) {
                targetRemainingWeight = 0;
            }
            // "#.#" keeps at most one decimal and drops a trailing zero, so 8.40 shows as "8.4"
            // and 3.0 as "3".
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            String weightStr = "";
            if ("Hindi".equalsIgnoreCase(locale)) {
                weightStr = decimalFormat.format(targetRemainingWeight) + " " + getString(R.string.health_dollar_of) + " <b><font color='black'>" + decimalFormat.format(weightLost) + "</font></b> " + getString(R.string.kgs_lost);
            } else {
                weightStr = "<b><font color='black'>" + decimalFormat.format(weightLost) + "</font></b> " + getString(R.string.health_dollar_of) + " " + decimalFormat.format(targetRemainingWeight) + " " + getString(R.string.kgs_lost);
            }
            weightTextView.setText(Html.fromHtml(weightStr));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Decides what the top banner area shows. The first enrolled item sets courseName and
     * courseUrl, and for 7DC also the boot camp status and URL. With nothing enrolled and no
     * pending enrollment, every banner appears in the carousel. Otherwise the carousel hides: 7DC
     * not yet started (or just enrolled) shows the enrolled card, 7DC started shows the day-wise
     * card, and DRC shows the diabetes card. isApiCall is true for fresh server data, which forces
     * sub-banners to be fetched instead of read from cache.
     */
    public final void setMainPageBanner(String bannerJson, boolean isApiCall) {
        try {
            if (isAdded()) {
                boolean isItemAlreadyExist = false;
                JSONArray mainJsonArray = new JSONArray(bannerJson);
                // An empty array hides the carousel and leaves every course card as it is.
                if (mainJsonArray.length() > 0) {
                    String bootCampUrl = "";
                    for (int i = 0; i < mainJsonArray.length(); i++) {
                        JSONObject jsonObject = mainJsonArray.optJSONObject(i);
                        if (jsonObject != null && jsonObject.optBoolean("is_enrolled")) {
                            courseName = jsonObject.optString("course_name");
                            courseUrl = jsonObject.optString("callback_url");
                            if ("7DC".equalsIgnoreCase(courseName)) {
                                bootcampStatus = jsonObject.optString("bootcamp_status");
                                bootCampUrl = jsonObject.optString("bootcamp_url");
                                // The challenge card joins this challenge; 159, when asked, sets the same
                                challengeType = courseName;
                            }
                            isItemAlreadyExist = true;
                            break;
                        }
                    }
                    // Set elsewhere when the user has just enrolled; UIHandler case 190 clears it
                    // once fresh banners arrive, so until then the enrolled card appears even if
                    // the server list has no enrolled item yet.
                    boolean isChallengeEnrolledClicked = AppPreference.getBoolean("isChallengeEnrolledClicked", context);
                    if (!isItemAlreadyExist && !isChallengeEnrolledClicked) {
                        dayWiseCardView.setVisibility(View.GONE);
                        challengeCardView.setVisibility(View.GONE);
                        mainViewPager.setVisibility(View.VISIBLE);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.setPageColor(getResources().getColor(R.color.grey));
                        // The radius is in pixels, so 6 is scaled by density; at density 2.0 the
                        // dots get a 12 px radius.
                        float density = getResources().getDisplayMetrics().density;
                        pageIndicator.setStrokeWidth(1);
                        pageIndicator.setRadius(6 * density);
                        pageIndicator.setGap(20);
                        pageIndicator.setFillColor(getResources().getColor(R.color.orangeForTab));
                        // Uses the child fragment manager so the banner pages belong to this
                        // fragment and go away with it.
                        MainBannerAdapter bannerAdapter = new MainBannerAdapter(getChildFragmentManager(), mainJsonArray, true);
                        mainViewPager.setAdapter(bannerAdapter);
                        mainViewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pageIndicator.setViewPager(mainViewPager);
                    } else {
                        mainViewPager.setVisibility(View.GONE);
                        pageIndicator.setVisibility(View.GONE);
                        if ("7DC".equalsIgnoreCase(courseName) || isChallengeEnrolledClicked) {
                            if ("YET_TO_START".equalsIgnoreCase(bootcampStatus) || isChallengeEnrolledClicked) {
                                // Just enrolled: use the cached enrolled card, or else fetch it
                                // with action 180 plus the content lock with purchase true. The
                                // purchase flag makes UIHandler case 193 reload the web page
                                // afterwards.
                                if (isChallengeEnrolledClicked) {
                                    String challengeBanner = AppPreference.getString("challengeBanner", context);
                                    if (challengeBanner != null && !challengeBanner.isEmpty()) {
                                        setChallengeBannerEnrolled(challengeBanner);
                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                        MainController.getMainController().processAction(180, uiHandler, null);
                                        Map<String, Object> dataMap = new HashMap<>();
                                        dataMap.put("purchase", true);
                                        MainController.getMainController().processAction(193, uiHandler, dataMap);
                                    }
                                } else {
                                    String challengeBanner = AppPreference.getString("challengeBanner", context);
                                    // Not yet started: a fresh server reply always refetches the
                                    // card through action 178 with the boot camp URL. Without a
                                    // URL nothing is requested, and the spinner shown just above
                                    // stays visible.
                                    if (challengeBanner != null && !challengeBanner.isEmpty() && !isApiCall) {
                                        setChallengeBannerEnrolled(challengeBanner);
                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                        if (!bootCampUrl.isEmpty()) {
                                            Map<String, Object> dataMap = new HashMap<>();
                                            dataMap.put("bootcampUrl", bootCampUrl);
                                            MainController.getMainController().processAction(178, uiHandler, dataMap);
                                        }
                                    }
                                }
                            } else {
                                String homePageBanner = AppPreference.getString("homePageBanner", context);
                                boolean isActivityClicked = AppPreference.getBoolean("isActivityClicked", context);
                                // Challenge started: the cached day-wise banner and day list are
                                // reused unless the data is fresh from the server or the user came
                                // back from an activity. In those cases isActivityClicked is
                                // cleared and action 159 refetches through the course URL.
                                if (homePageBanner != null && !homePageBanner.isEmpty() && !isApiCall && !isActivityClicked) {
                                    setHomePageBanner(homePageBanner);
                                    String challengeDetails = AppPreference.getString("challengeDetails", context);
                                    if (challengeDetails != null && !challengeDetails.isEmpty()) {
                                        setDayWiseChallenge(challengeDetails);
                                    }
                                } else {
                                    AppPreference.putBoolean("isActivityClicked", false, context);
                                    progressBar.setVisibility(View.VISIBLE);
                                    Map<String, Object> dataMap = new HashMap<>();
                                    dataMap.put("courseUrl", courseUrl);
                                    MainController.getMainController().processAction(159, uiHandler, dataMap);
                                }
                            }
                        } else if ("DRC".equalsIgnoreCase(courseName)) {
                            String homePageBannerDRC = AppPreference.getString("homePageBannerDRC", context);
                            // DRC uses the cached banner unless there is none or the data is
                            // fresh, in which case action 191 fetches it with the course URL.
                            if (homePageBannerDRC == null || homePageBannerDRC.isEmpty() || isApiCall) {
                                progressBar.setVisibility(View.VISIBLE);
                                Map<String, Object> dataMap = new HashMap<>();
                                dataMap.put("courseUrl", courseUrl);
                                MainController.getMainController().processAction(191, uiHandler, dataMap);
                            } else {
                                setHomePageBannerDRC(homePageBannerDRC);
                            }
                        }
                    }
                } else {
                    mainViewPager.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Guards with isAdded because UIHandler can call it after the fragment has left its activity.
     */
    public final void setDayWiseChallenge(String challengeDetails) {
        try {
            if (isAdded()) {
                setTabLayout(challengeDetails);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the day strip of the 7-day challenge from a JSON array of days. Old tabs and
     * listeners are removed first. An unlocked day gets a white tab with its number and a bottom
     * bar: red by default, light yellow once the video is complete, and the success colour once
     * the activity is complete, which overrides yellow. For the current day the start card
     * switches between Start, Continue and the completed state. The content description carries
     * the day number for setSelectedTab.
     */
    public final void setTabLayout(String challengeDetails) {
        if (challengeDetails != null && !challengeDetails.isEmpty()) {
            try {
                dayTabLayout.removeAllTabs();
                dayTabLayout.clearOnTabSelectedListeners();
                JSONArray jsonArray = new JSONArray(challengeDetails);
                int videoLockCounter = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.optJSONObject(i);
                    if (jObject != null) {
                        CardView tabView = (CardView) mInflater.inflate(R.layout.tab_item_layout, dayTabLayout, false);
                        boolean isVideoLocked = "lock".equalsIgnoreCase(jObject.optString("challenge_status"));
                        if (!isVideoLocked) {
                            videoLockCounter += 1;
                            View bottomView = tabView.findViewById(R.id.bottom_view);
                            int color = getResources().getColor(R.color.red_p);
                            bottomView.setBackgroundColor(color);
                            // When challengeId is 2 every unlocked tab enters this block;
                            // otherwise only the current day's tab does. The bar turns light white
                            // when the day's data was fetched today, and the nested check keeps
                            // the start-card logic on the current day.
                            if (this.challengeId == 2 || this.challengeId == jObject.optInt("challenge_day")) {
                                if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                                    bottomView.setBackgroundColor(getResources().getColor(R.color.light_white));
                                }
                                String videoStatus = jObject.optString("video_status");
                                String activityStatus = jObject.optString("activity_status");
                                if (this.challengeId == jObject.optInt("challenge_day")) {
                                    startCardView.setVisibility(View.VISIBLE);
                                    if (!"complete".equalsIgnoreCase(videoStatus)) {
                                        startTextView.setText(R.string.start);
                                        if (this.challengeId == 1) {
                                            sevenDayTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    if ("complete".equalsIgnoreCase(videoStatus) && !"complete".equalsIgnoreCase(activityStatus)) {
                                        startTextView.setText(R.string.continue_);
                                    }
                                    // Both parts done: the day 1 extras are revealed, the start
                                    // card gives way to the completed image and message, and
                                    // setNextDayText adds the countdown to the next day.
                                    if ("complete".equalsIgnoreCase(videoStatus) && "complete".equalsIgnoreCase(activityStatus)) {
                                        if (this.challengeId == 1) {
                                            dashedView.setVisibility(View.VISIBLE);
                                            challengeTextView.setVisibility(View.VISIBLE);
                                            dayTabLayout.setVisibility(View.VISIBLE);
                                        }
                                        String dayMessage = "";
                                        dayMessage = "Congratulations \non completing \nDay " + this.challengeId;
                                        dayMessageTextView.setText(dayMessage);
                                        startCardView.setVisibility(View.GONE);
                                        completeImageView.setVisibility(View.VISIBLE);
                                        setNextDayText();
                                    }
                                }
                            }
                            RelativeLayout tabContentLayout = tabView.findViewById(R.id.tab_content_layout);
                            color = getResources().getColor(R.color.white);
                            tabContentLayout.setBackgroundColor(color);
                            ImageView lockImageView = tabView.findViewById(R.id.lock_image_view);
                            lockImageView.setVisibility(View.GONE);
                            LinearLayout contentLayout = tabView.findViewById(R.id.content_layout);
                            contentLayout.setVisibility(View.VISIBLE);
                            TextView dayTextView = tabView.findViewById(R.id.day_text_view);
                            dayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                            TextView dayNumTextView = tabView.findViewById(R.id.day_num_text_view);
                            dayNumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                            dayNumTextView.setText(jObject.optString("challenge_day"));
                            String videoStatus = jObject.optString("video_status");
                            String activityStatus = jObject.optString("activity_status");
                            if ("complete".equalsIgnoreCase(videoStatus)) {
                                color = getResources().getColor(R.color.light_yellow);
                                bottomView.setBackgroundColor(color);
                            }
                            if ("complete".equalsIgnoreCase(activityStatus)) {
                                color = getResources().getColor(R.color.success);
                                bottomView.setBackgroundColor(color);
                            }
                        }
                        String contentDes = jObject.optString("challenge_day");
                        // The setTag(i) is the array index, while the content description is the
                        // day number that selection reads.
                        dayTabLayout.addTab(dayTabLayout.newTab().setCustomView(tabView).setTag(i).setContentDescription(contentDes));
                    }
                }
                // locked days ignore touches
                LinearLayout linearLayout = (LinearLayout) dayTabLayout.getChildAt(0);
                if (videoLockCounter < linearLayout.getChildCount()) {
                    for (int i = videoLockCounter; i < linearLayout.getChildCount(); i++) {
                        linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
                // Scrolls the strip so the current day is in view; day 3 scrolls to position 2.
                dayTabLayout.setScrollPosition(challengeId - 1, 0, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        // Selection and reselection both open the day, so tapping the highlighted day again works.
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
     * Opens the chosen day's challenge screen. The content description is parsed as the day
     * number, and the banner stats travel with it. A description that is not a number ends in the
     * catch and nothing opens.
     */
    public final void setSelectedTab(TabLayout.Tab tab) {
        try {
            CharSequence charSequence = tab.getContentDescription();
            if (charSequence != null) {
                Utility.postEventTracker("course_boot_camp_day_wise_num", "CLICK", context);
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
     * Fills the day-wise card from the banner JSON cached by case 159. challengeId and its fetch
     * date come from preferences written in that same handler case. Day 0 is shown as day 7 with
     * day 7's text and image. On day 1 the tab strip, dashed line and challenge link are hidden;
     * setTabLayout shows them again once day 1 is complete.
     */
    public final void setHomePageBanner(String homePageBanner) {
        try {
            if (isAdded()) {
                JSONObject jsonObject = new JSONObject(homePageBanner);
                userRegistered = jsonObject.optInt("users_registered");
                rating = (float) jsonObject.optDouble("rating");
                challengeId = AppPreference.getInt("currentChallengeId", context);
                currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
                // One-shot flag set when the web page opened a CHALLENGE_DAY link. It is cleared
                // here, and the current day's screen opens directly below.
                boolean isFromChallengeDay = AppPreference.getBoolean("isFromChallengeDay", context);
                if (isFromChallengeDay) {
                    AppPreference.putBoolean("isFromChallengeDay", false, context);
                }
                challengeType = jsonObject.optString("challenge_type");
                // Reads users_registered, the same field as userRegistered, so both counts carry
                // the same number.
                userParticipated = jsonObject.optInt("users_registered");
                if (userParticipated > 0) {
                    String message = userParticipated + " users are participating";
                    if (participatedTextView != null) {
                        participatedTextView.setText(message);
                    }
                }
                dayWiseCardView.setVisibility(View.VISIBLE);
                challengeCardView.setVisibility(View.GONE);
                if (isFromChallengeDay) {
                    startDayWiseChallenge();
                }
                if (challengeId == 1) {
                    dashedView.setVisibility(View.GONE);
                    challengeTextView.setVisibility(View.GONE);
                    dayTabLayout.setVisibility(View.GONE);
                }
                String dayMessage = "";
                int imgRes = 0;
                if (challengeId == 1) {
                    dayMessage = "Eat more, Not \nless";
                    imgRes = R.drawable.day_1_p;
                }
                if (challengeId == 2) {
                    dayMessage = "Create your \nPossible Plate";
                    imgRes = R.drawable.day_2_p;
                }
                if (challengeId == 3) {
                    dayMessage = "Bigger the WHY, \nEasier the HOW";
                    imgRes = R.drawable.day_3_p;
                }
                if (challengeId == 4) {
                    dayMessage = "Never count \ncalories";
                    imgRes = R.drawable.day_4_p;
                }
                if (challengeId == 5) {
                    dayMessage = "5 Easy Hacks to \nEat Healthy";
                    imgRes = R.drawable.day_5_p;
                }
                if (challengeId == 6) {
                    dayMessage = "Role of \nprotein";
                    imgRes = R.drawable.day_6_p;
                }
                if (challengeId == 7 || challengeId == 0) {
                    dayMessage = "Power of \ncommunity";
                    imgRes = R.drawable.day_7_p;
                }
                if (challengeId != 0) {
                    String dayStr = "Day " + challengeId + " of 7";
                    dayTextView.setText(dayStr);
                } else {
                    dayTextView.setText("Day 7 of 7");
                }
                dayMessageTextView.setText(dayMessage);
                if (imgRes > 0) {
                    dayImageView.setImageResource(imgRes);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the current day's challenge screen; day 0 is sent as 7, matching how setHomePageBanner
     * displays it.
     */
    public final void startDayWiseChallenge() {
        if (homeScreenListener != null) {
            Utility.postEventTracker("course_boot_camp_day_wise", "CLICK", context);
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
     * Shows the enrolled boot camp card. The JSON is parsed first, so malformed input leaves the
     * card unchanged. ACTIVE or EXPIRED status shows the live layout with a red button; any other
     * status shows the congratulation texts with a grey button.
     */
    public final void setChallengeBannerEnrolled(String challengeBanner) {
        try {
            if (isAdded()) {
                JSONObject jsonObject = new JSONObject(challengeBanner);
                dayWiseCardView.setVisibility(View.GONE);
                challengeCardView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                challengeBannerImageView.setImageResource(R.drawable.challenge_banner_enrolled);
                // The local drawable is set first and also used as the placeholder, so the card is
                // never blank while the remote image loads. The dateStr signature refetches it
                // daily, and enrolledRequestListener hides the spinner on either outcome.
                Glide.with(TWApp.appContext).load("https://cdn.example/MobileBanner/challenge_banner_enrolled.png").placeholder(R.drawable.challenge_banner_enrolled).signature(new ObjectKey(dateStr)).listener(enrolledRequestListener).into(challengeBannerImageView);
                startChallengeNow.setVisibility(View.VISIBLE);
                if ("ACTIVE".equalsIgnoreCase(bootcampStatus) || "EXPIRED".equalsIgnoreCase(bootcampStatus)) {
                    congratulationsTextView.setVisibility(View.GONE);
                    challengeEnrolledTextView.setVisibility(View.GONE);
                    challengeLiveLayout.setVisibility(View.VISIBLE);
                    startChallengeNow.setText(R.string.start_challenge_now);
                    startChallengeNow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_light_red, null));
                } else {
                    congratulationsTextView.setVisibility(View.VISIBLE);
                    challengeEnrolledTextView.setVisibility(View.VISIBLE);
                    challengeLiveLayout.setVisibility(View.GONE);
                    startChallengeNow.setText(R.string.start_challenge_now);
                    startChallengeNow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_grey, null));
                }
                // Each string in "bootcamp" becomes a line of text, with 1 dp white dividers only
                // between lines. Three entries give five child views: text, divider, text,
                // divider, text.
                JSONArray jsonArray = jsonObject.optJSONArray("bootcamp");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int arrayLength = jsonArray.length();
                    enrollDetailsLayout.removeAllViews();
                    enrollDetailsLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < arrayLength; i++) {
                        TextView textView = new TextView(context);
                        textView.setTextColor(getResources().getColor(R.color.black));
                        textView.setText(jsonArray.optString(i));
                        enrollDetailsLayout.addView(textView);
                        if (i != arrayLength - 1) {
                            View view = new View(context);
                            int color = getResources().getColor(R.color.white);
                            view.setBackgroundColor(color);
                            int height = Utility.convertToPixels(1, context);
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                            view.setLayoutParams(layoutParams);
                            enrollDetailsLayout.addView(view);
                        }
                    }
                } else {
                    enrollDetailsLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows "Day N+1 starts in ..." when the current day is complete. The wait counts down to
     * 6:00: if the day's data was fetched today, the target is tomorrow at 6:00, or today at 6:00
     * if it is still before then. At 20:30 about 3 hours are left to midnight, so 6 + 3 shows
     * "9hrs"; at 04:00 it shows "2hrs".
     */
    public final void setNextDayText() {
        try {
            Date currentDate = new Date();
            Date endDate = Utility.getEnd(currentDate);
            long remainingTime = endDate.getTime() - currentDate.getTime();
            // Minutes and hours are taken from the time left until the end of today, as returned
            // by Utility.getEnd. This local hours shadows the field of the same name.
            int minutes = (int) ((remainingTime / (1000 * 60)) % 60);
            int hours = (int) ((remainingTime / (1000 * 60 * 60)) % 24);
            String timeStr = "";
            boolean canShow = false;
            if (todayDateStr != null) {
                if (todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int morningHour = 6;
                    if (currentHour < morningHour) {
                        hours = morningHour - currentHour;
                    } else {
                        hours = morningHour + hours;
                    }
                    canShow = true;
                } else {
                    // Data fetched yesterday: the countdown shows only while at least 18 hours
                    // remain in today, which means before about 6:00. The hours to 6:00 are then
                    // the remaining hours minus 18, so at 02:00 about 21 are left and it shows
                    // "3hrs".
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    Date challengeDate = dateFormat.parse(currentChallengeDateStr);
                    Calendar calendar = Calendar.getInstance();
                    if (challengeDate != null) {
                        calendar.setTime(challengeDate);
                        calendar.add(Calendar.DATE, 1);
                        Date challengeDate2 = calendar.getTime();
                        Date todayDate = dateFormat.parse(todayDateStr);
                        if (challengeDate2.equals(todayDate) && hours >= 18) {
                            canShow = true;
                            int morningHours = 18;
                            hours = hours - morningHours;
                        }
                    }
                }
            }
            // Minutes are shown only when fewer than one whole hour remains, as in "45mins".
            if (hours > 1) {
                timeStr = hours + "hrs";
            } else if (hours == 1) {
                timeStr = hours + "hr";
            } else {
                timeStr = minutes + "mins";
            }
            String nextDayStr = "";
            // Hidden on the last day and while the start card is still showing.
            if (canShow && challengeId < 7 && startCardView.getVisibility() == View.GONE) {
                nextDayStr = "Day " + (challengeId + 1) + " starts in " + timeStr;
                nextDayTextView.setVisibility(View.VISIBLE);
                nextDayTextView.setText(nextDayStr);
            } else {
                nextDayTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Binds the 7-day challenge views and wires their taps. The date fields and fonts are also
     * recomputed, repeating onCreateView. The start layout and start card open the current day;
     * the start-challenge card and the challenge link open the challenge overview.
     */
    public final void setChallengeUI(View rootView) {
        Calendar calendar = Calendar.getInstance();
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        todayDateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);

        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        challengeBannerImageView = rootView.findViewById(R.id.challenge_banner_image_view);
        challengeCardView = rootView.findViewById(R.id.challenge_card_view);
        participatedTextView = rootView.findViewById(R.id.participated_text_view);

        CardView startChallengeCardView = rootView.findViewById(R.id.start_challenge_card_view);
        startChallengeCardView.setOnClickListener(view -> startChallenge());
        startChallengeTextView = rootView.findViewById(R.id.start_challenge_text_view);

        dayWiseCardView = rootView.findViewById(R.id.day_wise_card_view);
        startCardView = rootView.findViewById(R.id.start_card_view);
        startTextView = rootView.findViewById(R.id.start_text_view);
        RelativeLayout startLayout = rootView.findViewById(R.id.start_layout);
        startLayout.setOnClickListener(v -> {
            startDayWiseChallenge();
        });
        startCardView.setOnClickListener(v -> {
            startDayWiseChallenge();
        });
        sevenDayTextView = rootView.findViewById(R.id.seven_day_text_view);
        completeImageView = rootView.findViewById(R.id.complete_image_view);
        dayTextView = rootView.findViewById(R.id.day_text_view);
        dayMessageTextView = rootView.findViewById(R.id.day_message_text_view);
        dayImageView = rootView.findViewById(R.id.day_image_view);
        nextDayTextView = rootView.findViewById(R.id.next_day_text_view);
        dashedView = rootView.findViewById(R.id.dashed_view);
        challengeTextView = rootView.findViewById(R.id.challenge_text_view);
        challengeTextView.setOnClickListener(view -> startChallenge());

        dayTabLayout = rootView.findViewById(R.id.day_tab_layout);
    }

    /**
     * challengeType is set in setMainPageBanner for 7DC and again from the banner JSON in
     * setHomePageBanner; without either it is passed as null.
     */
    public final void startChallenge() {
        if (homeScreenListener != null) {
            Utility.postEventTracker("course_boot_camp_start_challenge", "CLICK", context);
            Bundle bundle = new Bundle();
            bundle.putString("challengeType", challengeType);
            bundle.putInt("usersRegistered", userRegistered);
            bundle.putFloat("rating", rating);
            bundle.putInt("userParticipated", userParticipated);
            homeScreenListener.onFragmentInteraction("challengeFragment", bundle);
        }
    }

    /**
     * Every view here must already be bound by setChallengeUI or onCreateView. A missing one
     * throws, and the exception ends up in onCreateView's catch.
     */
    public final void setTypeface() {
        nextDayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        startChallengeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        sevenDayTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        dayTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        dayMessageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        startTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        challengeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        congratulationsTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        challengeEnrolledTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        challengeIsTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        liveNowTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        greetTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
    }

    /**
     * Fills the diabetes course card from the "data" object. The card is made visible before
     * parsing, so a bad reply still shows it with its previous content. The day text reads "Video
     * day of total", for example "Video 3 of 10". Taps open call_url only when it is present, and
     * the per-video strip comes from daywise_details.
     */
    public final void setHomePageBannerDRC(String homePageDRC) {
        try {
            if (isAdded()) {
                dayWiseDiabetesCardView.setVisibility(View.VISIBLE);
                JSONObject jsonObject = new JSONObject(homePageDRC);
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (dataObj != null) {
                    String title = dataObj.optString("course_name");
                    if (!title.isEmpty()) {
                        diabetesTextView.setText(title);
                    }
                    String dayStr = dataObj.optString("day");
                    String lastDay = dataObj.optString("total_days");
                    String textStr = "Video " + dayStr + " of " + lastDay;

                    diabetesDayTextView.setText(textStr);
                    diabetesDayMessageTextView.setText(dataObj.optString("title"));
                    String imageUrl = dataObj.optString("image_url");
                    if (!imageUrl.isEmpty()) {
                        Glide.with(TWApp.appContext).load(imageUrl).into(diabetesDayImageView);
                    }
                    String url = dataObj.optString("call_url");
                    if (!url.isEmpty()) {
                        diabetesTextView.setOnClickListener(view -> {
                            openDiabetesCourse(url);
                        });
                        diabetesStartCardView.setOnClickListener(view -> {
                            openDiabetesCourse(url);
                        });
                    }
                    JSONArray jsonArray = dataObj.optJSONArray("daywise_details");
                    setDiabetesTabLayout(jsonArray);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Binds the diabetes card views. This must run before setHomePageBannerDRC, which UIHandler
     * case 191 can call at any time.
     */
    public final void setDiabetesUI(View rootView) {
        dayWiseDiabetesCardView = rootView.findViewById(R.id.day_wise_diabetes_card_view);
        diabetesDayTextView = rootView.findViewById(R.id.diabetes_day_text_view);
        diabetesDayMessageTextView = rootView.findViewById(R.id.diabetes_day_message_text_view);
        diabetesDayImageView = rootView.findViewById(R.id.diabetes_day_image_view);
        diabetesStartCardView = rootView.findViewById(R.id.diabetes_start_card_view);
        diabetesTextView = rootView.findViewById(R.id.diabetes_text_view);
        dayDiabetesTabLayout = rootView.findViewById(R.id.day_diabetes_tab_layout);
    }

    /**
     * Sets isDiabetesCourseClicked so that onCreateView, on return, fetches the diabetes banner
     * again to show progress.
     */
    public final void openDiabetesCourse(String url) {
        if (homeScreenListener != null) {
            AppPreference.putBoolean("isDiabetesCourseClicked", true, context);
            Utility.postEventTracker("diabetes_course_from_home", "CLICK", context);
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", Utility.getServerURI() + url);
            homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
        }
    }

    /**
     * Builds one tab per course video, labelled "video" and numbered by its day. A completed video
     * gets the success-coloured bar; nothing is locked. The content description carries the
     * video's relative call_url for setDiabetesSelectedTab. A null or empty array skips the
     * rebuild and leaves the previous tabs.
     */
    public final void setDiabetesTabLayout(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                dayDiabetesTabLayout.removeAllTabs();
                dayDiabetesTabLayout.clearOnTabSelectedListeners();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        CardView tabView = (CardView) mInflater.inflate(R.layout.tab_item_layout, dayDiabetesTabLayout, false);
                        boolean isCompleted = jsonObject.optBoolean("is_completed");
                        String dayStr = jsonObject.optString("day");
                        String videoUrl = jsonObject.optString("call_url");
                        ImageView lockImageView = tabView.findViewById(R.id.lock_image_view);
                        lockImageView.setVisibility(View.GONE);
                        LinearLayout linearLayout = tabView.findViewById(R.id.content_layout);
                        linearLayout.setVisibility(View.VISIBLE);
                        View bottomView = tabView.findViewById(R.id.bottom_view);
                        if (isCompleted) {
                            bottomView.setBackgroundColor(getResources().getColor(R.color.success));
                        }
                        TextView dayTextView = tabView.findViewById(R.id.day_text_view);
                        dayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                        dayTextView.setText(R.string.video);

                        TextView dayNumTextView = tabView.findViewById(R.id.day_num_text_view);
                        dayNumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                        dayNumTextView.setText(dayStr);

                        RelativeLayout tabContentLayout = tabView.findViewById(R.id.tab_content_layout);
                        tabContentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        dayDiabetesTabLayout.addTab(dayDiabetesTabLayout.newTab().setCustomView(tabView).setTag(i).setContentDescription(videoUrl));
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        dayDiabetesTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setDiabetesSelectedTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setDiabetesSelectedTab(tab);
            }
        });
    }

    /**
     * Opens the selected video page with the server address prefixed. It also sets the flag that
     * makes onCreateView refresh the diabetes card on return.
     */
    public final void setDiabetesSelectedTab(TabLayout.Tab tab) {
        try {
            CharSequence charSequence = tab.getContentDescription();
            if (charSequence != null) {
                AppPreference.putBoolean("isDiabetesCourseClicked", true, context);
                Utility.postEventTracker("diabetes_course_day_wise_num", "CLICK", context);
                Bundle bundle = new Bundle();
                bundle.putString("webUrl", Utility.getServerURI() + charSequence.toString());
                homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the content lock card with the message for the current locale; an empty message hides
     * the card. Status "unlock" paints the card black and adds no tap action. Any other status
     * paints it red and, when an action URL exists, opens that URL with action_data in the in-app
     * web view.
     */
    public final void setContentLockDetails(String lockDetailsJson) {
        try {
            if (isAdded()) {
                JSONObject jsonObject = new JSONObject(lockDetailsJson);
                String message = "";
                if ("Hindi".equalsIgnoreCase(locale)) {
                    message = jsonObject.optString("message_hi");
                } else {
                    message = jsonObject.optString("message");
                }
                if (!message.isEmpty()) {
                    contentLockCardView.setVisibility(View.VISIBLE);
                    String status = jsonObject.optString("status");
                    if ("unlock".equalsIgnoreCase(status)) {
                        int color = getResources().getColor(R.color.black);
                        contentLockCardView.setCardBackgroundColor(color);
                    } else {
                        int color = getResources().getColor(R.color.red_color_new);
                        contentLockCardView.setCardBackgroundColor(color);
                        String actionUrl = jsonObject.optString("action");
                        String data = jsonObject.optString("action_data");
                        if (!actionUrl.isEmpty()) {
                            contentLockCardView.setOnClickListener(view -> {
                                Utility.postEventTracker("home_lock_banner", "CLICK", context);
                                Bundle bundle = new Bundle();
                                bundle.putString("webUrl", actionUrl);
                                bundle.putString("data", data);
                                homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                            });
                        }
                    }
                    contentLockTextView.setText(message);
                    String iconUrl = jsonObject.optString("icon_url");
                    if (!iconUrl.isEmpty()) {
                        Glide.with(TWApp.appContext).load(iconUrl).into(contentLockImageView);
                    }
                } else {
                    contentLockCardView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides the spinner when the daily tips banner finishes, whether it loads or fails. Returning
     * false lets Glide go on to set the image or error drawable on the target.
     */
    public RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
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
     * Same as requestListener, but for the enrolled challenge banner.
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
     * Shows the community banner in the user's language. The dateStr signature refreshes it daily,
     * and fbBannerRequestListener hides the spinner. A tap opens the social tab.
     */
    public final void setFacebookBanner(View rootView) {
        LinearLayout facebookBannerLayout = rootView.findViewById(R.id.facebook_banner_layout);
        facebookBannerLayout.setVisibility(View.VISIBLE);
        ImageView facebookBannerImageView = rootView.findViewById(R.id.facebook_banner_image_view);
        progressBar.setVisibility(View.VISIBLE);
        if ("Hindi".equalsIgnoreCase(locale)) {
            Glide.with(TWApp.appContext).load("https://cdn.example/MobileBanner/fb_banner_image_hi.webp").placeholder(R.drawable.fb_banner_image).signature(new ObjectKey(dateStr)).listener(fbBannerRequestListener).into(facebookBannerImageView);
        } else {
            Glide.with(TWApp.appContext).load("https://cdn.example/MobileBanner/fb_banner_image.png").placeholder(R.drawable.fb_banner_image).signature(new ObjectKey(dateStr)).listener(fbBannerRequestListener).into(facebookBannerImageView);
        }
        facebookBannerLayout.setOnClickListener(view -> {
            if (homeScreenListener != null) {
                Utility.postEventTracker("trial_banner_social_community", "CLICK", context);
                homeScreenListener.onFragmentInteraction("socialTab", null);
            }
        });
    }

    /**
     * Hides the spinner when the community banner finishes loading or fails.
     */
    public RequestListener<Drawable> fbBannerRequestListener = new RequestListener<Drawable>() {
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
     * Item order matches the switch: 0 opens the gallery and 1 the camera.
     */
    public final void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle(context.getString(R.string.select_action));
        String[] pictureDialogItems = {
                context.getString(R.string.select_photo_from_gallery),
                context.getString(R.string.capture_photo_from_camera)};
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
     * Option 1 selects the gallery. The picker is asked for a square crop no larger than 500 by
     * 500, and returns the file URI under "path".
     */
    public final void choosePhotoFromGallery() {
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

    /**
     * Same as choosePhotoFromGallery but with option 0 for the camera and result code
     * CAMERA_PROFILE.
     */
    public final void takePhotoFromCamera() {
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
     * imageuploadstatus false means an upload is pending. In that case the bitmap is sent with
     * action 112; a true flag or a null bitmap sends nothing.
     */
    public final void saveProfileImage(Bitmap bitmap) {
        boolean imageUploaded = AppPreference.getBoolean("imageuploadstatus", TWApp.appContext);
        if (!imageUploaded) {
            if (bitmap != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("profile_image_bitmap", bitmap);
                MainController.getMainController().processAction(112, uiHandler, map);
            }
        }
    }

    /**
     * Handles both picker results the same way. It reads the cropped image, marks the upload
     * pending and sends it, and writes a JPEG copy to shared storage. It stores that copy's
     * location as imagepath, which setProfileImage reads on the next launch, and then shows the
     * image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_PROFILE || requestCode == CAMERA_PROFILE) {
            try {
                Uri uri = data.getParcelableExtra("path");
                Bitmap bitmaps = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), uri);
                // The flag is cleared just before saveProfileImage so that the new picture is
                // uploaded even if an earlier one was.
                AppPreference.putBoolean("imageuploadstatus", false, TWApp.appContext);
                saveProfileImage(bitmaps);
                OutputStream fos;
                // From Android 10 (API 29, Q) the copy goes through MediaStore into Pictures,
                // named after the client id. Older versions write it directly to the external
                // storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, session.getClientId() + ".png");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    fos = resolver.openOutputStream(imageUri);
                    File file = new File(Environment.DIRECTORY_PICTURES, imageUri.toString());
                    AppPreference.putString("imagepath", file.toString(), context);
                } else {
                    File fi = new File(Environment.getExternalStorageDirectory(), session.getClientId() + ".png");
                    AppPreference.putString("imagepath", fi.toString(), context);
                    fi.createNewFile();
                    fos = new FileOutputStream(fi);
                }
                // Compressed as JPEG at quality 100 into memory, then written to the chosen stream
                // in one call.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                fos.write(stream.toByteArray());
                fos.close();
                if (profile_image != null) {
                    profile_image.setImageBitmap(bitmaps);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * With a stored imagepath the picture is decoded from local storage. Otherwise it loads from
     * the server, with a placeholder until it arrives.
     */
    public final void setProfileImage() {
        // load image from the selected folder
        String imagePath = AppPreference.getString("imagepath", getContext());
        if (imagePath != null) {
            // From Android 10 onward the stored path is replaced by the newest MediaStore entry in
            // Pictures whose name contains the client id. The results are sorted by DATE_TAKEN and
            // the last row is taken. With no match, the stored string is decoded as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN};
                    String selection = MediaStore.MediaColumns.RELATIVE_PATH + " like ?  and " + MediaStore.MediaColumns.DISPLAY_NAME + " like ? ";
                    String[] selectionArgs = new String[]{'%' + Environment.DIRECTORY_PICTURES + '%', '%' + session.getClientId() + ".png" + '%'};
                    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs, MediaStore.MediaColumns.DATE_TAKEN);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToLast();
                            int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                            imagePath = cursor.getString(dataColumnIndex);
                        }
                        cursor.close();
                    }
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            profile_image.setImageBitmap(bitmap);
            // A pending upload from an earlier session is sent again each time the local picture
            // loads.
            boolean imageUploaded = AppPreference.getBoolean("imageuploadstatus", TWApp.appContext);
            if (!imageUploaded && bitmap != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("profile_image_bitmap", bitmap);
                MainController.getMainController().processAction(112, uiHandler, map);
            }
        } else {
            // downloading image and setting image to a ImageView from Cloud
            try {
                String imageurl = Utility.getServerURI() + "/clientprofilepics/" + session.getClientId() + ".png";
                // A fresh Glide signature is generated on the first load of each day, so the
                // server picture is cached for at most a day.
                Boolean isFirstTime = session.getFirstTimeOfDay();
                if (isFirstTime) {
                    session.setGlideSignature(new Date().hashCode());
                    session.setFirstTimeOfDay(false);
                }
                Glide.with(TWApp.appContext).load(imageurl).apply(RequestOptions.placeholderOf(R.drawable.profile_pics).signature(new ObjectKey(session.getGlideSignature()))).into(profile_image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives MainController replies on the thread the fragment created it on; the case labels
     * match the processAction numbers used above. A reply carries JSON text under "data". Most
     * cases hide the spinner, cache the JSON under the preference key that onCreateView reads, and
     * re-render through the same method used for cached data. The constructor is private, so only
     * the fragment creates it.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isValueAdded = false;
            String resp = "";
            switch (msg.what) {
                // The outer JSON wraps the payload in "data". On success the day is stored for the
                // once-a-day check, and the URLs used by the tabs, the consultation and the web
                // view are cached. The BMI is parsed in its own try, so a bad value does not stop
                // the rest. The web page loads here only if onCreateView did not already load it.
                case 157: // home page details
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(resp);
                                resp = jsonObject.optString("data");
                                if (!resp.isEmpty()) {
                                    // setting next call time
                                    AppPreference.putString("syncTimeOnceHomePage", dateStr, context);
                                    jsonObject = new JSONObject(resp);
                                    AppPreference.putInt("totalCoin", jsonObject.optInt("available_coins"), context);
                                    AppPreference.putString("consultationUrl", jsonObject.optString("consultation_url"), context);
                                    AppPreference.putString("packageUrl", jsonObject.optString("package_url"), context);
                                    AppPreference.putString("storeUrl", jsonObject.optString("store_url"), context);
                                    // store bmi value into preferences
                                    String bmi = jsonObject.optString("bmi");
                                    if (!bmi.isEmpty()) {
                                        try {
                                            AppPreference.putFloat("USER_BMI", Float.parseFloat(bmi), context);
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                    setHomePage(resp);
                                    AppPreference.putString("homePageDetails", resp, context);
                                    String homeUrl = jsonObject.optString("home_page_url");
                                    AppPreference.putString("homePageUrl", homeUrl, context);
                                    AppPreference.putString("exerciseUrl", jsonObject.optString("exercise_url"), context);
                                    AppPreference.putString("recipeUrl", jsonObject.optString("recipe_url"), context);
                                    AppPreference.putString("meditationUrl", jsonObject.optString("meditation_url"), context);
                                    isValueAdded = true;
                                    boolean isHomePageCall = AppPreference.getBoolean("isMainUrlAvailable", context);
                                    if (!isHomePageCall) {
                                        AppPreference.putBoolean("isMainUrlAvailable", true, context);
                                        setWebView(homeUrl);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Caches the day-wise banner. When enrolled, the current day and any certificate
                // URL are stored. Logged-in users also store today's date and request that day's
                // details (action 160), with day 0 sent as 7. The banner is rendered either way. A
                // reply without usable data shows a server error.
                case 159: // boot camp banner
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(resp);
                                resp = jsonObject.optString("data");
                                if (!resp.isEmpty()) {
                                    AppPreference.putString("homePageBanner", resp, context);
                                    jsonObject = new JSONObject(resp);
                                    isValueAdded = true;
                                    boolean isEnrolled = jsonObject.optBoolean("challenge_enrolled");
                                    if (isEnrolled) {
                                        int challengeDay = jsonObject.optInt("challenge_day");
                                        // Challenge Certificate URL
                                        String certificateUrl = jsonObject.optString("certificate_url");
                                        if (!certificateUrl.isEmpty()) {
                                            AppPreference.putString("NTLCertificateUrl", certificateUrl, context);
                                        }
                                        AppPreference.putInt("currentChallengeId", challengeDay, context);
                                        if (!session.isGuestLoggedIn() && session.isLoggedIn()) {
                                            AppPreference.putString("currentChallengeDate", dateStr, context);
                                            progressBar.setVisibility(View.VISIBLE);
                                            Map<String, Object> dataMap = new HashMap<>();
                                            if (challengeDay != 0) {
                                                dataMap.put("challengeId", String.valueOf(challengeDay));
                                            } else {
                                                dataMap.put("challengeId", String.valueOf(7));
                                            }
                                            MainController.getMainController().processAction(160, uiHandler, dataMap);
                                        }
                                    }
                                    setHomePageBanner(resp);
                                }
                            }
                            if (!isValueAdded) {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Caches the day's payload under "challengeDay" plus the stored day id, and
                // today's date under "challengeDate" plus challengeId, with 0 mapped to 7. The
                // challenge_details array then rebuilds the day strip and is cached for the next
                // onCreateView.
                case 160: // challenge day details
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(resp);
                                resp = jsonObject.optString("data");
                                if (!resp.isEmpty()) {
                                    AppPreference.putString("challengeDay" + AppPreference.getInt("currentChallengeId", context), resp, context);
                                    if (challengeId != 0) {
                                        AppPreference.putString("challengeDate" + challengeId, dateStr, context);
                                    } else {
                                        AppPreference.putString("challengeDate7", dateStr, context);
                                    }
                                    isValueAdded = true;
                                    jsonObject = new JSONObject(resp);
                                    JSONArray jsonArray = jsonObject.optJSONArray("challenge_details");
                                    if (jsonArray != null) {
                                        setDayWiseChallenge(jsonArray.toString());
                                        AppPreference.putString("challengeDetails", jsonArray.toString(), context);
                                    }
                                }
                            } else {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Both actions return the same enrolled-card JSON, so one branch renders and
                // caches it.
                case 178: // enrolled challenge banner
                case 180:
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                setChallengeBannerEnrolled(resp);
                                AppPreference.putString("challengeBanner", resp, context);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Only the exact reply "success" counts. Then the enrollment flag is cleared and
                // the main banners and content lock (purchase true) are requested, and the spinner
                // stays until those replies hide it. Any other reply hides the spinner, and the
                // flag remains for the next resume.
                case 181: { // diabetes enrollment result
                    try {
                        boolean isSuccess = false;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty() && "success".equalsIgnoreCase(resp)) {
                                isSuccess = true;
                                AppPreference.putBoolean("isDiabetesEnrolledClicked", false, context);
                                MainController.getMainController().processAction(190, uiHandler, null);
                                Map<String, Object> dataMap = new HashMap<>();
                                dataMap.put("purchase", true);
                                MainController.getMainController().processAction(193, uiHandler, dataMap);
                            }
                        }
                        if (!isSuccess) {
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                break;
                // Success records today in syncTimeOnceMainBanner, which stops
                // updateHomeScreenFromAPI from refetching until the next slot. It also clears the
                // pending-enrollment flag, since the server list now reflects enrollment. The list
                // renders with isApiCall true, so course sub-banners are fetched again; an empty
                // list leaves the previous banners and cache.
                case 190: // main banner page
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                AppPreference.putString("syncTimeOnceMainBanner", dateStr, context);
                                AppPreference.putBoolean("isChallengeEnrolledClicked", false, context);
                                JSONArray jsonArray = new JSONObject(resp).optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    setMainPageBanner(jsonArray.toString(), true);
                                    AppPreference.putString("mainBannerPage", jsonArray.toString(), context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Renders and caches the diabetes course banner.
                case 191: { // diabetes course banner
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                setHomePageBannerDRC(resp);
                                AppPreference.putString("homePageBannerDRC", resp, context);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                break;
                // The popup is marked as due before bootCampNudgePopup runs, so it shows now if
                // allowed; otherwise onCreateView tries it again from the cached info.
                case 186: // boot camp nudge
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                if (hours >= 6 && hours < 17) {
                                    AppPreference.putString("syncTimeFirstNudge", dateStr, context);
                                } else {
                                    AppPreference.putString("syncTimeSecondNudge", dateStr, context);
                                }
                                AppPreference.putBoolean("showBootCampNudgePopup", true, context);
                                AppPreference.putString("getBootCampNudgeInfo", resp, context);
                                bootCampNudgePopup(resp);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                // Updates the badge only for dietician-chat notifications; other actions are
                // ignored.
                case 110: { // notification count
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("data")) {
                        String action = bundle.getString("data");
                        if (menuSelection.ASK_DIETICIAN.toString().equalsIgnoreCase(action)) {
                            showNotificationCount(chatSquareTextView, action);
                        }
                    }
                }
                break;
                // Renders and caches the lock banner. When the reply bundle carries purchase true,
                // as in requests made after an enrollment, the web page reloads so it reflects the
                // new access.
                case 193: // content lock details
                    try {
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            resp = bundle.getString("data");
                            if (resp != null && !resp.isEmpty()) {
                                setContentLockDetails(resp);
                                if (bundle.containsKey("purchase")) {
                                    boolean isPurchased = bundle.getBoolean("purchase");
                                    if (isPurchased) {
                                        String mainUrl = AppPreference.getString("homePageUrl", context);
                                        if (mainUrl != null && !mainUrl.isEmpty()) {
                                            setWebView(mainUrl);
                                        }
                                    }
                                }
                                AppPreference.putString("contentLockDetails", resp, context);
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
     * Fills the spinner and selects the current language: position 2 for Hindi and 1 for anything
     * else. Spinner reports the initial selection after layout. For a user already on that
     * language changeLanguage does nothing; with no saved locale, position 1 saves "English" and
     * restarts once.
     */
    public final void setAppLanguage() {
        try {
            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.language_arr_new, android.R.layout.simple_spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(arrayAdapter);
            if ("Hindi".equalsIgnoreCase(locale)) {
                languageSpinner.setSelection(2);
            } else {
                languageSpinner.setSelection(1);
            }

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Each branch makes the selected item's text transparent with colour 0, so
                        // only the dropdown shows labels. Positions 1 and 2 map to English and
                        // Hindi.
                        if (i == 0) {
                            if (adapterView.getChildAt(0) != null)
                                ((TextView) adapterView.getChildAt(0)).setTextColor(0);
                        } else if (i == 1) {
                            if (adapterView.getChildAt(0) != null)
                                ((TextView) adapterView.getChildAt(0)).setTextColor(0);
                            changeLanguage("English");
                        } else if (i == 2) {
                            if (adapterView.getChildAt(0) != null)
                                ((TextView) adapterView.getChildAt(0)).setTextColor(0);
                            changeLanguage("Hindi");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the language is unchanged, which stops the spinner's first callback from
     * restarting in a loop. A change saves the locale, logs it, reports it to the server through
     * action 187, and restarts HomeActivity in a cleared task so every screen is rebuilt in the
     * new language.
     */
    public final void changeLanguage(String languageStr) {
        try {
            if (languageStr != null && !languageStr.isEmpty() && !languageStr.equalsIgnoreCase(locale)) {
                AppPreference.putString("selectedLocale", languageStr, context);
                Utility.postEventTracker("trial_home_language", languageStr, context);
                Map<String, Object> map = new HashMap<>();
                map.put("preferredAppLanguage", languageStr);
                MainController.getMainController().processAction(187, uiHandler, map);
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the Hindi banner when Hindi is selected and that banner exists, otherwise the default
     * banner. The Glide signature combines the day and the URL, so the image reloads daily or when
     * the URL changes. A failed load hides the image. A tap starts the referral share.
     */
    public final void setReferFriendBanner(ImageView referFriendImageView) {
        String referralBanner = AppPreference.getString("referralBanner", context);
        String referralBannerHi = AppPreference.getString("referralBannerHi", context);
        if ("Hindi".equalsIgnoreCase(locale) && referralBannerHi != null && !referralBannerHi.isEmpty()) {
            referralBanner = referralBannerHi;
        }
        if (referralBanner != null && !referralBanner.isEmpty()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            referFriendImageView.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            String date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
            Glide.with(context).load(referralBanner).signature(new ObjectKey(date + "_" + referralBanner)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    referFriendImageView.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }
            }).into(referFriendImageView);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            referFriendImageView.setVisibility(View.GONE);
        }
        referFriendImageView.setOnClickListener(v -> {
            referralView("trial_7dc_referral_home");
        });
    }

    /**
     * The spinner shows at once. After a 1 ms post, the download starts if permission is granted,
     * and onPostExecute hides the spinner when the share is ready; without permission the spinner
     * is hidden.
     */
    public void WaitTask(String url) {
        progressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> {
            if (Utility.isPermission(context)) {
                new BitmapAsyncTask().execute(url);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }, 1);
    }

    /**
     * Downloads the share image off the main thread and passes it to Utility.shareImage. An
     * IOException yields a null bitmap, which is still handed to the share.
     */
    @SuppressLint("StaticFieldLeak")
    public class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... params) {
            URL url;
            Bitmap myBitmap = null;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return myBitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The home share button uses the client "app_share" message; every other referral uses
            // the cached referralText.
            if ("app_share_home".equals(shareImageEventName)) {
                String message = (String) Utility.getClientMessages().get("app_share");
                Utility.shareImage(context, shareImageEventName, result, message);
            } else {
                Utility.shareImage(context, shareImageEventName, result, AppPreference.getString("referralText", context));
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A pro plan needs the has_pro_plan flag and the current time inside the stored start and end,
     * with both ends included. A missing or failed read leaves it false.
     */
    public final boolean getProPlanCondition() {
        boolean isProPlan = false;
        try {
            boolean hasProPlan = AppPreference.getBoolean("has_pro_plan", context);
            long startTimeMillis = AppPreference.getLong("pro_plan_start_date", context);
            long endTimeMillis = AppPreference.getLong("pro_plan_end_date", context);
            long currentTimeMillis = new Date().getTime();
            if (hasProPlan && startTimeMillis <= currentTimeMillis && endTimeMillis >= currentTimeMillis) {
                isProPlan = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return isProPlan;
    }

    /**
     * Counts unseen stored notifications, only those for the given action when one is passed and
     * all of them otherwise, and shows the count on the badge. Three unseen out of five gives "3";
     * zero hides the badge.
     */
    public void showNotificationCount(SquareTextView textView, String action) {
        try {
            // If user free
            if (!Utility.isForFreeUser()) {
                return;
            }
            List<GCMNotification> gcmNotificationList;
            if (action != null && !action.isEmpty()) {
                gcmNotificationList = SugarRecord.find(GCMNotification.class, "action = ?", action);
            } else {
                gcmNotificationList = SugarRecord.listAll(GCMNotification.class);
            }
            int count = 0;
            if (gcmNotificationList != null && gcmNotificationList.size() > 0) {
                for (int i = 0; i < gcmNotificationList.size(); i++) {
                    GCMNotification gcmNotification = gcmNotificationList.get(i);
                    if (!gcmNotification.isSeen) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText("" + count);
            } else {
                textView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only for pro-plan users who are not guests: action 110 recounts on the controller side, and
     * UIHandler case 110 refreshes the badge.
     */
    @Override
    public void OnNotificationReceivedCount(String from) {
        if (uiHandler != null && isProPlan) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("action", from);
            if (!session.isGuestLoggedIn()) {
                MainController.getMainController().processAction(110, uiHandler, paramMap);
            }
        }
    }

    // adding addon view pager
    public final void setAddOnViewPager() {
        // Maps each add-on entry onto the keys MainBannerAdapter reads (link to banner_link, title
        // to course_name), so one adapter serves both pagers. A non-object entry makes
        // getJSONObject throw, which skips the whole carousel. An empty preference leaves the
        // pager as it is.
        try {
            String addOnHomePage = AppPreference.getString("getHomePageAddOn", context);
            if (addOnHomePage != null && !addOnHomePage.isEmpty()) {
                JSONArray jsonArray = new JSONArray(addOnHomePage);
                JSONArray addOnArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        JSONObject bannerObj = new JSONObject();
                        bannerObj.put("banner_url", jsonObject.optString("banner_url"));
                        bannerObj.put("banner_url_hi", jsonObject.optString("banner_url_hi"));
                        bannerObj.put("banner_link", jsonObject.optString("link"));
                        bannerObj.put("course_name", jsonObject.optString("title"));
                        bannerObj.put("tag", jsonObject.optString("tag"));
                        addOnArray.put(bannerObj);
                    }
                }
                if (addOnArray.length() > 0) {
                    addOnViewPager.setVisibility(View.VISIBLE);
                    // isFullScreen false gives the narrower pages that show part of the next
                    // banner.
                    MainBannerAdapter bannerAdapter = new MainBannerAdapter(getChildFragmentManager(), addOnArray, false);
                    addOnViewPager.setAdapter(bannerAdapter);
                    addOnViewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    addOnViewPager.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // view pager adapter
    public class MainBannerAdapter extends FragmentStatePagerAdapter {
        public JSONArray mainJsonArray;
        public boolean isFullScreen;

        public MainBannerAdapter(FragmentManager fm, JSONArray jsonArray, boolean bool) {
            super(fm);
            this.mainJsonArray = jsonArray;
            this.isFullScreen = bool;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new MainBannerFragment();
            try {
                JSONObject jsonObject = mainJsonArray.optJSONObject(position);
                if (jsonObject != null) {
                    Bundle bundle = new Bundle();
                    String bannerUrl = "";
                    // Hindi prefers banner_url_hi and falls back to banner_url when that is empty.
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        bannerUrl = jsonObject.optString("banner_url_hi");
                        if (bannerUrl.isEmpty()) {
                            bannerUrl = jsonObject.optString("banner_url");
                        }
                    } else {
                        bannerUrl = jsonObject.optString("banner_url");
                    }
                    bundle.putString("banner_url", bannerUrl);
                    bundle.putString("banner_link", jsonObject.optString("banner_link"));
                    bundle.putString("course_name", jsonObject.optString("course_name"));
                    // Corners are rounded to 8 for full-screen banners or a lone add-on; several
                    // add-ons get square corners.
                    int radius = (!isFullScreen && mainJsonArray.length() != 1) ? 0 : 8;
                    bundle.putInt("radius", radius);
                    bundle.putString("tag", jsonObject.optString("tag"));
                    fragment.setArguments(bundle);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return fragment;
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            return mainJsonArray.length();
        }

        @Override
        public float getPageWidth(int position) {
            // A non-full-screen pager with more than one item gives each page 72% of the width, so
            // the next banner peeks in; otherwise pages fill the width.
            return isFullScreen || mainJsonArray.length() == 1 ? 1f : 0.72f;
        }
    }

    /**
     * Invites the user back to the community when more than a week has passed since the stored
     * communityDate. The date is set on the first run, and opening a Facebook link in the web page
     * resets it. The prompt never appears on the first run.
     */
    public final void showMissingCommunity(View rootView) {
        try {
            long missingCommunityDate = AppPreference.getLong("communityDate", context);
            LinearLayout missingCommunityLayout = rootView.findViewById(R.id.missing_community_layout);
            ImageView communityFaceImageView = rootView.findViewById(R.id.community_face_image_view);
            LinearLayout communityTextLayout = rootView.findViewById(R.id.community_text_layout);
            TextView communityTextMessage = rootView.findViewById(R.id.community_text_message);
            if (missingCommunityDate <= 0) {
                AppPreference.putLong("communityDate", new Date().getTime(), context);
                missingCommunityLayout.setVisibility(View.GONE);
            } else if (missingCommunityDate + (60 * 60 * 24 * 7 * 1000) < new Date().getTime()) { // one week
                missingCommunityLayout.setVisibility(View.VISIBLE);
                // The parity of the stored millisecond value picks the variant. Even shows the cat
                // image with the second message; odd keeps the layout's defaults.
                if (missingCommunityDate % 2 == 0) {
                    communityFaceImageView.setImageResource(R.drawable.community_cat);
                }
                if (missingCommunityDate % 2 == 0) {
                    communityTextMessage.setText(R.string.community_missed_you2);
                }
                Utility.postEventTracker("trial_missing_community", "SHOWN", context);
            } else {
                missingCommunityLayout.setVisibility(View.GONE);
            }
            // The tap works only when the context is a HomeActivity, which opens the community;
            // the prompt hides on tap.
            communityFaceImageView.setOnClickListener(view -> {
                if (context instanceof HomeActivity) {
                    missingCommunityLayout.setVisibility(View.GONE);
                    ((HomeActivity) context).openFacebookCommunity(null);
                    Utility.postEventTracker("trial_missing_community", "CLICK", context);
                }
            });
            communityTextLayout.setOnClickListener(view -> {
                if (context instanceof HomeActivity) {
                    missingCommunityLayout.setVisibility(View.GONE);
                    ((HomeActivity) context).openFacebookCommunity(null);
                    Utility.postEventTracker("trial_missing_community", "CLICK", context);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shares or opens the referral. Offline shows a toast. The home share button, or a referral of
     * type "course", downloads an image and shares it with a message. Other referrals open
     * referralLink in the browser package named in the intent. If that start throws, for instance
     * when the package is absent, the link opens in the in-app web view instead.
     */
    public final void referralView(String referralStr) {
        if (!Utility.isOffline(context)) {
            String type = AppPreference.getString("referralType", context);
            if ("course".equalsIgnoreCase(type) || "app_share_home".equals(referralStr)) {
                if ("app_share_home".equals(referralStr)) {
                    shareImageEventName = referralStr;
                    WaitTask(AppPreference.getString("app_share_image", context));
                } else {
                    shareImageEventName = "short_course_referral_home";
                    WaitTask(AppPreference.getString("referralImage", context));
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreference.getString("referralLink", context)));
                    intent.setPackage("com.android.chrome");
                    startActivity(intent);
                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", AppPreference.getString("referralLink", context));
                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // This click event is logged only on the browser path; the image-share path relies
                // on Utility.shareImage receiving the event name.
                Utility.postEventTracker(referralStr, "CLICK", context);
            }
        } else {
            Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
        }
    }

}
