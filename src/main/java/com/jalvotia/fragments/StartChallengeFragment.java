/*
 * Renders one day of a seven-day challenge. It shows the day's video, the activity card, day tabs
 * with a progress bar of two segments per day, a discussion preview and two banners, and it routes
 * taps to other screens through the host's FragmentInteractionListener. Day data is a JSON string
 * cached in AppPreference under "challengeDay" plus challengeId. onCreateView renders that cache
 * at once and, when it is missing or stale, requests action 160 from MainController; the reply
 * reaches UIHandler, which caches it again and re-renders. setDayWiseScreenUI is the central
 * renderer and calls setLanguageDetails (which calls setVideoDetails), setTabLayout and
 * setDiscussionId in that order. The shared showNVPopup flag lets a survey shown first suppress
 * the WelmeTix and video-rating popups.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.PopUpSurveyHome1;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SegmentedProgressBar;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogDismissListner so that dialogs which receive this fragment can ask it to redraw
 * from the cache through onDialogDismiss.
 */
public class StartChallengeFragment extends Fragment implements DialogDismissListner {

    /**
     * Receives the action 160 reply. It is created in onCreateView before that request is sent, so
     * it exists when the reply arrives.
     */
    public UIHandler uiHandler;
    public TextView coinTextView, discussChatTextView, discussProfileName,
            writeCommentTextView, viewMoreTextview, dayTextView, getStartedTextView, watchVideoTextView, durationTextView, earnCoinTextView, activityTitleTextView,
            activityMessageTextView, discussTitleTextView, discussionTextView, likesTextView, viewsTextView, challengeDetailsTextView;
    public ImageView lockImageView, forwardImageView, videoProgressImageView, activityProgressImageView, videoBannerImageView;
    public RelativeLayout watchLayout, activityLayout;
    public LinearLayout activityTextLayout;
    public LayoutInflater mInflater;
    public TabLayout dayTabLayout;
    public Typeface latoRegularTypeface, latoBoldTypeface, latoSemiboldTypeface;
    public CardView day1SuccessCardView, activityCardView, languageCardView, videoBannerCardView,
            discussionForumCardView, subtitleCardView, audioCardView;
    /**
     * todayDateStr is built in onCreateView as day-month-year with a zero-based month.
     * currentChallengeDateStr only matches it when stored in that same form. likeStr is filled by
     * setDayWiseScreenUI and reused by setVideoDetails. activityStatus drives the activity card's
     * click branch.
     */
    public String currentChallengeDateStr, todayDateStr, selected, locale, videoUrl, activityStatus, videoShareUrl, videoShareText, likeStr;
    /**
     * Division indexes for segmentedProgressBar, appended in setTabLayout: two per unlocked day,
     * the video first and then the activity.
     */
    public List<Integer> completeList, pendingList;
    public SessionManager session;
    public TextView completedTitleTextView, completedMsgTextView, videoStatusTextView, progressTextView,
            activityStatusTextView;
    public ImageView thumbnailImageView, playImageView;
    public Spinner languageSpinner;
    public FragmentInteractionListener homeScreenListener;
    public ProgressBar progressBar, productProgressBar;
    /**
     * challengeId is the day being viewed and comes from the arguments, defaulting to 0.
     * currentChallengeDay is read from the "currentChallengeId" preference. The "today" checks
     * compare the two.
     */
    public int currentChallengeDay, videoAssociatedCoin, activityAssociatedCoin, videoDuration, playedDuration, challengeId, videoId;
    public int userRegistered, userParticipated;
    public float rating;
    public KonfettiView konfettiView;
    public SegmentedProgressBar segmentedProgressBar;
    public Context context;
    public ImageView productImageView;
    public CircleImageView discussProfileImageView;
    /**
     * Reset to true on every onCreateView. show7DCRatingPopup clears it after showing a survey,
     * which then blocks the WelmeTix popup and showRatingPopup.
     */
    public boolean showNVPopup;
    /**
     * Loaded once per view creation and walked by show7DCRatingPopup.
     */
    public List<Question> alert7DCQuestions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_start_challenge, container, false);
        mInflater = inflater;
        // Kept for the handler, click listeners and Glide callbacks, which all run later and read
        // this field.
        context = getContext();

        Calendar calendar = Calendar.getInstance();

        session = new SessionManager(context);
        showNVPopup = true;
        alert7DCQuestions = Question.findByQuestionType("SEVEN_DC");
        locale = AppPreference.getString("selectedLocale", context);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar.MONTH is zero-based, so 5 March 2024 gives "5-2-2024". This string is the cache
        // date compared below and part of the Glide signature keys.
        todayDateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
        currentChallengeDay = AppPreference.getInt("currentChallengeId", context);
        completeList = new ArrayList<>();
        pendingList = new ArrayList<>();

        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        // Arguments are optional. Any missing key leaves its field at 0, and a challengeId of 0
        // matches no thumbnail, no day tab and no discussion entry.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("challengeId")) {
                challengeId = bundle.getInt("challengeId");
            }
            if (bundle.containsKey("usersRegistered")) {
                userRegistered = bundle.getInt("usersRegistered");
            }
            if (bundle.containsKey("rating")) {
                rating = bundle.getFloat("rating");
            }
            if (bundle.containsKey("userParticipated")) {
                userParticipated = bundle.getInt("userParticipated");
            }
        }

        TextView discussionForumTextView = rootView.findViewById(R.id.discussion_forum_text_view);
        discussionForumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);

        discussTitleTextView = rootView.findViewById(R.id.discuss_title_text_view);
        discussTitleTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        discussChatTextView = rootView.findViewById(R.id.discuss_chat_text_view);
        writeCommentTextView = rootView.findViewById(R.id.write_comment_text_view);
        viewMoreTextview = rootView.findViewById(R.id.view_more_text_view);
        discussionForumCardView = rootView.findViewById(R.id.discussion_forum_card_view);
        discussProfileImageView = rootView.findViewById(R.id.discussion_profile_image);
        discussProfileName = rootView.findViewById(R.id.discuss_name_text_view);
        konfettiView = rootView.findViewById(R.id.konfetti_view);
        segmentedProgressBar = rootView.findViewById(R.id.segmented_progress_bar);
        progressBar = rootView.findViewById(R.id.progress_bar);
        uiHandler = new UIHandler();
        // Both keys are per challenge day. The date is written together with the data in
        // UIHandler, so the stale check at the next line compares against the day that data was
        // fetched.
        String dayWiseData = AppPreference.getString("challengeDay" + challengeId, context);
        String dateFromPref = AppPreference.getString("challengeDate" + challengeId, context);
        boolean isActivityClicked = AppPreference.getBoolean("isActivityClicked", context);
        // Refresh the day data when nothing is cached, the cache is from an earlier day (after 6 AM) or an activity was opened
        if (dayWiseData == null || dayWiseData.isEmpty() || (currentHour >= 6 && !todayDateStr.equalsIgnoreCase(dateFromPref)) || isActivityClicked) {
            // The flag is cleared before the request, so the next screen creation refetches only
            // if the activity card is opened again.
            AppPreference.putBoolean("isActivityClicked", false, context);
            Map<String, String> params = new HashMap<>();
            params.put("challengeId", String.valueOf(challengeId));
            MainController.getMainController().processAction(160, uiHandler, params);
            // The same progressBar is also shown for the referral banner load and WaitTask.
            // Whichever of these finishes first hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        subtitleCardView = rootView.findViewById(R.id.subtitle_audio_card_view);
        // Opens the subtitle dialog for the viewed day. getActivity() is non-null here because the
        // view is only clickable while attached.
        subtitleCardView.setOnClickListener(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogFragment subtitleFragment = new SubtitleDialogFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putInt("challengeId", challengeId);
            subtitleFragment.setArguments(bundle1);
            subtitleFragment.show(ft, "sb_alert");
        });

        audioCardView = rootView.findViewById(R.id.subtitle_audio_card_view1);
        audioCardView.setOnClickListener(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The audio dialog is given this fragment, so it can call onDialogDismiss on this
            // screen.
            DialogFragment audioFragment = new AudioDialogFragment(this);
            Bundle bundle1 = new Bundle();
            bundle1.putInt("challengeId", challengeId);
            audioFragment.setArguments(bundle1);
            audioFragment.show(ft, "ab_alert");
        });

        playImageView = rootView.findViewById(R.id.play_image_view);
        // Starts the video only when online, hosted by HomeActivity, with a listener attached and
        // with a non-empty videoUrl. videoUrl is set only by setVideoDetails, so before a language
        // entry matches, a tap does nothing.
        playImageView.setOnClickListener(v -> {
            if (!Utility.isOffline(context)) {
                if (getActivity() instanceof HomeActivity) {
                    if (videoUrl!=null &&  !videoUrl.isEmpty() && homeScreenListener != null) {
                        if (Utility.isForFreeUser()) {
                            Utility.postEventTracker("start_day" + challengeId + "_video", "CLICK", context);
                        }
                        // The bundle carries the durations, coin values and activity status, so
                        // the player screen gets the day's progress state along with the path.
                        Bundle argument = new Bundle();
                        argument.putString("videoName", "day1Video");
                        argument.putString("videoPath",videoUrl);
                        argument.putInt("videoDuration",videoDuration);
                        argument.putInt("playedDuration",playedDuration);
                        argument.putString("activityStatus",activityStatus);
                        argument.putInt("activityCoin",activityAssociatedCoin);
                        argument.putInt("videoCoin",videoAssociatedCoin);
                        argument.putInt("challengeId",challengeId);
                        argument.putInt("videoId",videoId);
                        homeScreenListener.onFragmentInteraction("videoViewFragment", argument);
                    }
                }
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        });

        discussionTextView = rootView.findViewById(R.id.join_discussion_text_view);
        productProgressBar = rootView.findViewById(R.id.product_progress_bar);
        productImageView = rootView.findViewById(R.id.product_banner_image_view);
        // Must run after productImageView and productProgressBar are found, since it shows both
        // and starts the Glide load into the image.
        setProductBanner();

        ImageView videoTutorialImageView = rootView.findViewById(R.id.video_tutorial_image_view);
        coinTextView = rootView.findViewById(R.id.coin_text_view);
        day1SuccessCardView = rootView.findViewById(R.id.day1_success_card_view);
        completedTitleTextView = rootView.findViewById(R.id.completed_title_text_view);
        completedMsgTextView = rootView.findViewById(R.id.completed_msg_text_view);
        LinearLayout backImageLayout = rootView.findViewById(R.id.back_image_layout);
        dayTextView = rootView.findViewById(R.id.day_text_view);
        getStartedTextView = rootView.findViewById(R.id.get_started_text_view);
        thumbnailImageView = rootView.findViewById(R.id.thumbnail_image_view);
        languageCardView = rootView.findViewById(R.id.language_card_view);
        watchVideoTextView = rootView.findViewById(R.id.watch_video_text_view);
        languageSpinner = rootView.findViewById(R.id.language_spinner);
        durationTextView = rootView.findViewById(R.id.duration_text_view);
        earnCoinTextView = rootView.findViewById(R.id.earn_coin_text_view);
        watchLayout = rootView.findViewById(R.id.watch_layout);
        likesTextView = rootView.findViewById(R.id.likes_text_view);
        viewsTextView = rootView.findViewById(R.id.views_text_view);
        activityCardView = rootView.findViewById(R.id.activity_card_view);
        activityLayout = rootView.findViewById(R.id.activity_layout);
        activityTextLayout = rootView.findViewById(R.id.activity_text_layout);
        lockImageView = rootView.findViewById(R.id.lock_image_view);
        forwardImageView = rootView.findViewById(R.id.forward_image_view);
        activityTitleTextView = rootView.findViewById(R.id.activity_title_text_view);
        activityMessageTextView = rootView.findViewById(R.id.activity_message_text_view);
        dayTabLayout = rootView.findViewById(R.id.day_tab_layout);
        videoBannerCardView = rootView.findViewById(R.id.video_course_card_view);
        videoBannerImageView = rootView.findViewById(R.id.video_course_image_view);
        videoStatusTextView = rootView.findViewById(R.id.video_status_text_view);
        activityStatusTextView = rootView.findViewById(R.id.activity_status_text_view);
        videoProgressImageView = rootView.findViewById(R.id.video_progress_image_view);
        activityProgressImageView = rootView.findViewById(R.id.activity_progress_image_view);
        progressTextView = rootView.findViewById(R.id.progress_text_view);
        challengeDetailsTextView = rootView.findViewById(R.id.challenge_details_text_view);

        // Needs videoBannerCardView, videoBannerImageView and progressBar, so it runs after the
        // lookups above.
        setVideoCourseBanner();

        // For example, challengeId 3 gives "Welcome back on Day 3!". Day 1 keeps the layout's
        // text.
        if (challengeId > 1) {
            String getStartedMsg = "Welcome back on Day "
                    + challengeId +
                    "!";
            getStartedTextView.setText(getStartedMsg);
        }

        // Days 2 to 7 get their own thumbnail. Day 1 and any other id keep the thumbnail from the
        // layout.
        if (challengeId == 2) {
            thumbnailImageView.setImageResource(R.drawable.day_2_video_thumbnail);
        }

        if (challengeId == 3) {
            thumbnailImageView.setImageResource(R.drawable.day_3_video_thumbnail);
        }

        if (challengeId == 4) {
            thumbnailImageView.setImageResource(R.drawable.day_4_video_thumbnail);
        }

        if (challengeId == 5) {
            thumbnailImageView.setImageResource(R.drawable.day_5_video_thumbnail);
        }
        if (challengeId == 6) {
            thumbnailImageView.setImageResource(R.drawable.day_6_video_thumbnail);
        }
        if (challengeId == 7) {
            thumbnailImageView.setImageResource(R.drawable.day_7_video_thumbnail);
        }

        // The tutorial overlay appears once on day 1. The flag is stored as soon as it is shown,
        // and tapping the overlay hides it.
        if (challengeId == 1 && !AppPreference.getBoolean("isVideoTutorialShown", context)) {
            videoTutorialImageView.setVisibility(View.VISIBLE);
            AppPreference.putBoolean("isVideoTutorialShown", true, context);
        } else {
            videoTutorialImageView.setVisibility(View.GONE);
        }

        videoTutorialImageView.setOnClickListener(v -> videoTutorialImageView.setVisibility(View.GONE));

        // Back pops the back stack only when the host is HomeActivity. Other hosts ignore the tap.
        backImageLayout.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Both the day label and the details link open the progress screen with the same
        // arguments, including the flag that says it was opened from here.
        dayTextView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                Bundle args = new Bundle();
                args.putBoolean("isFromStartChallenge", true);
                args.putInt("usersRegistered", userRegistered);
                args.putFloat("rating", rating);
                args.putInt("userParticipated", userParticipated);
                args.putInt("challengeId", challengeId);
                homeScreenListener.onFragmentInteraction("progressChallengeFragment", args);
            }
        });

        challengeDetailsTextView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                Bundle challengeArgs = new Bundle();
                challengeArgs.putBoolean("isFromStartChallenge", true);
                challengeArgs.putInt("usersRegistered", userRegistered);
                challengeArgs.putFloat("rating", rating);
                challengeArgs.putInt("userParticipated", userParticipated);
                challengeArgs.putInt("challengeId",challengeId);
                homeScreenListener.onFragmentInteraction("progressChallengeFragment",challengeArgs);
            }
        });

        // The coin card is hidden just below, but its text is still filled and is refreshed in
        // onActivityResult.
        coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin", context)));

        FrameLayout coinCardView = rootView.findViewById(R.id.coin_card_view);
        coinCardView.setVisibility(View.GONE);
        coinCardView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                homeScreenListener.onFragmentInteraction("coinDetailsFragment", null);
            }
        });

        // Tapping the likes count opens the video rating dialog through showRatingPopup, so it is
        // blocked while showNVPopup is false.
        likesTextView.setOnClickListener(v -> showRatingPopup());

        // Routes by activityStatus: "lock" shows a toast, "unlock" opens the activity web page,
        // and any other value opens a completion dialog. Before day data loads, activityStatus is
        // null, which also falls into that last branch.
        activityCardView.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                if (homeScreenListener != null) {
                    // Free users' taps are tracked only when the activity is not locked.
                    if (Utility.isForFreeUser()) {
                        if (!"lock".equalsIgnoreCase(activityStatus)) {
                            Utility.postEventTracker("start_day" + challengeId + "_activity", "CLICK", context);
                        }
                    }
                    if ("lock".equalsIgnoreCase(activityStatus)) {
                        Toast.makeText(context, R.string.watch_the_v1, Toast.LENGTH_LONG).show();
                    } else if("unlock".equalsIgnoreCase(activityStatus)){
                        // Read back by onCreateView, so returning to this screen after the
                        // activity forces a refetch of the day data.
                        AppPreference.putBoolean("isActivityClicked", true, context);
                        // For example, client 42 on day 3 gives the server URI followed by
                        // "/sdcActivity/42/3".
                        String activityUrl = Utility.getServerURI() + "/sdcActivity/" + session.getClientId() + "/" + challengeId;
                        Bundle args = new Bundle();
                        args.putString("webUrl", activityUrl);
                        homeScreenListener.onFragmentInteraction("webViewFragment", args);
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Day 7 shows the certificate when the "NTLCertificateUrl" preference is
                        // non-empty and the rating dialog otherwise. Other days show the coin
                        // dialog with both coin values.
                        if (challengeId == 7) {
                            String certificate = AppPreference.getString("NTLCertificateUrl", context);
                            if (certificate == null || certificate.isEmpty()) {
                                DialogFragment certificateDialogFragment = new RatingFragment();
                                certificateDialogFragment.show(ft, "rating_alert");
                            } else {
                                DialogFragment certificateDialogFragment = new CertificateFragment();
                                Bundle argument = new Bundle();
                                argument.putString("certificate", certificate);
                                certificateDialogFragment.setArguments(argument);
                                certificateDialogFragment.show(ft, "certificate_alert");
                            }
                        } else {
                            DialogFragment challengeCoinFragment = new DialogFragment2();
                            Bundle argument = new Bundle();
                            argument.putInt("activityCoin", activityAssociatedCoin);
                            argument.putInt("videoCoin", videoAssociatedCoin);
                            argument.putInt("challengeId", challengeId);
                            challengeCoinFragment.setArguments(argument);
                            challengeCoinFragment.show(ft, "store_alert");
                        }
                    }
                }
            }
        });


        // Cached data is drawn straight away, even when a refresh was requested above. The 160
        // reply then redraws with the fresh copy.
        if (dayWiseData != null && !dayWiseData.isEmpty()) {
            setDayWiseScreenUI(dayWiseData);
            setDiscussionCardView(dayWiseData);
        }

        // This must run before the WelmeTix check below. Showing the survey sets showNVPopup
        // to false, and that flag then also suppresses the WelmeTix popup and the video
        // rating popup triggered by the confetti.
        show7DCRatingPopup();
        // Runs after every view field is assigned, because it dereferences them all.
        setTypeface(rootView);

        // Guest sessions never see the WelmeTix popup, and neither does a session for which a
        // survey was just shown.
        if (!new SessionManager(context).isGuestLoggedIn() && showNVPopup) {
            WelmeTixApi.getInstance(context).show(null, null, "ToolsFragment");
        }

        // Runs last so that its rating popup sees the final value of showNVPopup.
        startKonfettiAnimation();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides the host's tab layout while this screen is visible. onStop shows it again.
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must implement FragmentInteractionListener; otherwise attaching fails with
            // a ClassCastException.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach see null. The click handlers check for
        // it before navigating.
        homeScreenListener = null;
    }

    /**
     * Applies the Lato faces to the fields and to two views looked up here. All fields must
     * already be assigned.
     */
    public final void setTypeface(View rootView) {
        coinTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        dayTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        activityTitleTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        earnCoinTextView.setTypeface(latoRegularTypeface, Typeface.BOLD);
        challengeDetailsTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        getStartedTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        watchVideoTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        activityMessageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        likesTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        viewsTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        durationTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        progressTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        completedTitleTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        completedMsgTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        videoStatusTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        activityStatusTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        TextView videoTextView = rootView.findViewById(R.id.video_text_view);
        TextView activityTextView = rootView.findViewById(R.id.activity_text_view);
        videoTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        activityTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
    }

    /**
     * An inner class, so it can read and write this fragment's fields. Its no-argument Handler
     * constructor binds it to the creating thread's Looper, which is the main thread when
     * onCreateView builds it.
     */
    public class UIHandler extends Handler {

        private UIHandler() {
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String dayWiseData;
            // Only what 160 is handled. Other message codes, such as the reply to action 187 sent
            // from setLanguageDetails, fall to default and change nothing.
            switch (msg.what) {
                case 160:
                    try {
                        // The spinner is hidden before parsing, so a failed or empty reply still
                        // removes it.
                        progressBar.setVisibility(View.GONE);
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            dayWiseData = bundle.getString("data");
                            if (dayWiseData != null && !dayWiseData.isEmpty()) {
                                // The reply is an envelope whose "data" field holds the day
                                // object. optString returns that object as JSON text, or "" when
                                // it is absent, in which case nothing is cached and the old cache
                                // stays.
                                JSONObject response = new JSONObject(dayWiseData);
                                dayWiseData = response.optString("data");
                                if (!dayWiseData.isEmpty()) {
                                    AppPreference.putString("challengeDay" + challengeId, dayWiseData, context);
                                    AppPreference.putString("challengeDate" + challengeId, todayDateStr, context);
                                    JSONObject jsonObject = new JSONObject(dayWiseData);
                                    JSONArray challengeDetails = jsonObject.optJSONArray("challenge_details");
                                    if (challengeDetails != null) {
                                        // The array of all days is cached under one shared key
                                        // rather than per day. setTabLayout and setDiscussionId
                                        // read it.
                                        AppPreference.putString("challengeDetails", challengeDetails.toString(), context);
                                    }
                                    setDayWiseScreenUI(dayWiseData);
                                    setDiscussionCardView(dayWiseData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or UI error is logged and the screen keeps whatever it already
                        // showed.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws the video counts, activity card and completion card from one day JSON, then rebuilds
     * the tabs and discussion link. It is called from onCreateView, UIHandler and onDialogDismiss.
     */
    public final void setDayWiseScreenUI(String data) {
        try {
            // Handler and dialog callbacks can arrive after detach, and getResources() and
            // getString() need an attached fragment.
            if (!isAdded()) return;
            JSONObject jsonObject = new JSONObject(data);
            JSONObject videoDetails = jsonObject.optJSONObject("video_details");
            if (videoDetails != null) {
                // For example, challengeId 3 gives "Day 3 of 7" with the "Day 3" part in black.
                String dayText = "<font color='black'>Day " + challengeId + "</font>" + " of 7";
                dayTextView.setText(Html.fromHtml(dayText));
                // For example, 12345 likes gives "  12,345" where the default locale groups with
                // commas. The span over index 0 to 1 replaces the first space with the heart icon,
                // and the second space remains as a gap.
                likeStr = "  " + String.format(Locale.getDefault(), "%,d", videoDetails.optInt("likes"));
                ImageSpan imageSpan = new ImageSpan(context, R.drawable.icons8_heart_outline_2_1);
                SpannableString spannableString = new SpannableString(likeStr);
                spannableString.setSpan(imageSpan, 0, 1, 0);
                likesTextView.setText(spannableString);

                // Views use the raw server text, so 980 gives "  980 Views", and the first space
                // becomes the eye icon.
                String viewCount = "  " + videoDetails.optString("views") + " Views";
                ImageSpan eyeImageSpan = new ImageSpan(context, R.drawable.icons8_eye_1);
                SpannableString viewSpannableString = new SpannableString(viewCount);
                viewSpannableString.setSpan(eyeImageSpan, 0, 1, 0);
                viewsTextView.setText(viewSpannableString);
                // setLanguageDetails reaches setVideoDetails, which reads likeStr. likeStr must
                // therefore be set above before this call.
                String languageSelected = videoDetails.optString("preferred_language");
                JSONArray languageDetails = videoDetails.optJSONArray("languages_details");
                setLanguageDetails(languageDetails, languageSelected);
            }

            JSONObject activityDetails = jsonObject.optJSONObject("activity_details");
            if (activityDetails != null) {
                activityAssociatedCoin = activityDetails.optInt("associated_coins");
                setVideoWatchTextView(watchVideoTextView);
                activityStatus = activityDetails.optString("status");
                // The "today" test, repeated across this class: free user, viewed day equal to the
                // current day (or current day 2 for any viewed day), and stored challenge date
                // equal to today. For example, current day 3 viewed on its own date passes, while
                // viewing day 1 that day does not.
                if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    activityTitleTextView.setText(R.string.today_s_act);
                    JSONObject activityAttrs=new JSONObject();
                    // Pushes the current activity status as a user attribute through
                    // Utility.addOrUpdateNVAttributes.
                    activityAttrs.put("current_activity_status",activityStatus);
                    Utility.addOrUpdateNVAttributes(context, activityAttrs);
                } else {
                    String title = "Day " + challengeId + " Activity";
                    activityTitleTextView.setText(title);
                }

                activityMessageTextView.setText(R.string.watch_the_v1);
                // Unlocked but not done: hides the start texts, swaps the play icon, raises the
                // card, removes the lock and shows the forward arrow.
                if ("unlock".equalsIgnoreCase(activityStatus)) {
                    changeViewsTextView();
                    getStartedTextView.setVisibility(View.GONE);
                    watchVideoTextView.setVisibility(View.GONE);
                    watchLayout.setVisibility(View.GONE);
                    playImageView.setImageResource(R.drawable.watch_again);
                    activityCardView.setCardElevation(6);
                    activityLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    lockImageView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so these values do not scale with screen density.
                    param.setMargins(60, 0, 80, 0);
                    activityTextLayout.setLayoutParams(param);
                    forwardImageView.setVisibility(View.VISIBLE);
                    // One prompt per day from 1 to 6, most ending with the remaining time of the
                    // day. Ids outside 1 to 7 leave the message empty.
                    String activityMessage="";
                    if (challengeId == 1) {
                        activityMessage = "Add a new item in your diet within "
                                + Utility.getRemainingTimeOfDay();
                    }
                    if (challengeId == 2) {
                        activityMessage = "Create your Possible plate within "
                                + Utility.getRemainingTimeOfDay();
                    }
                    if (challengeId == 3) {
                        activityMessage = "Find your why and write it down within "
                                + Utility.getRemainingTimeOfDay();
                    }
                    if (challengeId == 4) {
                        activityMessage = getResources().getString(R.string.log_what_you_are_having);
                    }
                    if (challengeId == 5) {
                        activityMessage = "Choose a hack you will try within "
                                + Utility.getRemainingTimeOfDay();
                    }
                    if (challengeId == 6) {
                        activityMessage = "Choose a protein meal for today within "
                                + Utility.getRemainingTimeOfDay();
                    }
                    // Day 7 sets its title and message here and skips the today test below.
                    if (challengeId == 7) {
                        String title = "Day " + challengeId + " Activity";
                        activityMessage = getResources().getString(R.string.build_your_community);
                        activityTitleTextView.setText(title);
                        activityMessageTextView.setText(activityMessage);
                    }

                    if (challengeId != 7) {
                        // Today: the prompt is shown and the title reset. Otherwise the prompt is
                        // hidden and the same params object gets new margins and is applied again,
                        // pulling the title down.
                        if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                            activityMessageTextView.setText(activityMessage);
                            String tActivity = getString(R.string.today_s_act);
                            ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_20);
                            SpannableString spannableString = new SpannableString(tActivity);
                            int endIndex = tActivity.length();
                            spannableString.setSpan(imageSpan, endIndex - 1, endIndex, 0);
                            activityTitleTextView.setText(tActivity);
                        } else {
                            activityMessageTextView.setVisibility(View.GONE);
                            param.setMargins(60, 20, 0, 0);
                            activityTextLayout.setLayoutParams(param);
                            String title = "Day " + challengeId + " Activity";
                            activityTitleTextView.setText(title);
                        }
                    }
                } else if ("complete".equalsIgnoreCase(activityStatus)) {
                    day1SuccessCardView.setVisibility(View.VISIBLE);
                    String day = "";
                    // For the Hindi locale the title is assembled from escaped literals, with a
                    // per-day literal in the middle. An id outside 1 to 7 leaves that part empty.
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        switch (challengeId) {
                            case 1:
                                day = "\u092a\u0939\u0932\u093e";
                                break;
                            case 2:
                                day = "\u0926\u0942\u0938\u0930\u093e";
                                break;
                            case 3:
                                day = "\u0924\u0940\u0938\u0930\u093e";
                                break;
                            case 4:
                                day = "\u091a\u094c\u0925\u093e";
                                break;
                            case 5:
                                day = "\u092a\u093e\u0901\u091a\u0935\u093e";
                                break;
                            case 6:
                                day = "\u091b\u0920\u093e";
                                break;
                            case 7:
                                day = "\u0938\u093e\u0924\u0935\u093e\u0902";
                                break;
                        }
                        String title = "\u092c\u0939\u0941\u0924 \u092c\u0922\u093c\u093f\u092f\u093e! \u0906\u092a\u0915\u093e "
                                + day + " \u0926\u093f\u0928 \u092a\u0942\u0930\u093e \u0939\u0941\u0906\u0964";
                        completedTitleTextView.setText(title);
                    } else {
                        String title = "Awesome! Day " + challengeId + " is completed";
                        completedTitleTextView.setText(title);
                    }
                    lockImageView.setVisibility(View.GONE);
                    // getSelectedAnswer returns "" when no answer is marked selected, so the
                    // string switches below never see null. An answer with no matching case leaves
                    // lockImageView's image as it was.
                    selected = getSelectedAnswer(activityDetails);

                    if (challengeId == 1) {
                        activityTitleTextView.setText(R.string.eat_more_no);
                        String answer = selected;
                        switch (answer) {
                            case "Salad":
                                lockImageView.setImageResource(R.drawable.salad_cropped);
                                break;
                            case "Nuts":
                                lockImageView.setImageResource(R.drawable.nuts_cropped);
                                break;
                            case "Eggs":
                                lockImageView.setImageResource(R.drawable.eggs_cropped);
                                break;
                            case "Milk":
                                lockImageView.setImageResource(R.drawable.milk_cropped);
                                break;
                            case "Coconut Water":
                                lockImageView.setImageResource(R.drawable.coconut_cropped);
                                break;
                            case "Fruits":
                                lockImageView.setImageResource(R.drawable.fruits_cropped);
                                break;
                        }
                    }

                    if (challengeId == 2) {
                        activityTitleTextView.setText(R.string.create_your);
                        lockImageView.setImageResource(R.drawable.plate_crop);
                    }

                    if (challengeId == 3) {
                        activityTitleTextView.setText(R.string.bigger_the);
                    }

                    if (challengeId == 4) {
                        activityTitleTextView.setText(R.string.never_count);
                    }

                    if (challengeId == 5) {
                        activityTitleTextView.setText(R.string.easy_hacks_);
                        String answer = selected;
                        switch (answer) {
                            case "Drink a glass of water before meals":
                                lockImageView.setImageResource(R.drawable.water_cropped);
                                break;
                            case "Have salads / soups / buttermilk before meals":
                                lockImageView.setImageResource(R.drawable.soups_cropped);
                                break;
                            case "Eat rice in a bowl":
                                lockImageView.setImageResource(R.drawable.rice_cropped);
                                break;
                            case "Have right cutlery":
                                lockImageView.setImageResource(R.drawable.cutlery_cropped);
                                break;
                            case "Make unhealthy foods invisible and healthy foods accessible":
                                lockImageView.setImageResource(R.drawable.uh_foods_cropped);
                                break;
                        }
                    }

                    if (challengeId == 6) {
                        activityTitleTextView.setText(R.string.role_of_pro);
                        String answer = selected;
                        switch (answer) {
                            case "Eggs":
                                lockImageView.setImageResource(R.drawable.eggs_cropped);
                                break;
                            case "Milk":
                                lockImageView.setImageResource(R.drawable.milk_cropped);
                                break;
                            case "Paneer":
                                lockImageView.setImageResource(R.drawable.paneer_cropped);
                                break;
                            case "Soya":
                                lockImageView.setImageResource(R.drawable.soya_cropped);
                                break;
                            case "Legumes / Pulses":
                                lockImageView.setImageResource(R.drawable.legumes_cropped);
                                break;
                        }
                    }

                    if (challengeId == 7) {
                        completedMsgTextView.setText(R.string.seven_day_completed);
                        activityTitleTextView.setText(R.string.power_of_co);
                    } else {
                        // On days 1 to 6 the completion message stays only on the current day's
                        // screen. Day 7 always shows its own message.
                        if (challengeId != currentChallengeDay) {
                            completedMsgTextView.setVisibility(View.GONE);
                        }
                    }
                    changeViewsTextView();
                    getStartedTextView.setVisibility(View.GONE);
                    watchVideoTextView.setVisibility(View.GONE);
                    watchLayout.setVisibility(View.GONE);
                    playImageView.setImageResource(R.drawable.watch_again);
                    activityCardView.setCardElevation(6);
                    activityLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    forwardImageView.setVisibility(View.VISIBLE);
                    // The forward arrow turns into a tick for completed days.
                    forwardImageView.setImageResource(R.drawable.icons8_ok_1);
                    // Both branches hide the activity message; the today branch also empties its
                    // text.
                    if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                        activityMessageTextView.setVisibility(View.GONE);
                        SpannableString spannableString = new SpannableString("");
                        activityMessageTextView.setText("");
                    } else {
                        activityMessageTextView.setVisibility(View.GONE);
                    }
                }
            }
            // The tabs and discussion link are rebuilt from the cached challengeDetails on every
            // render, including renders triggered by onDialogDismiss.
            setTabLayout();
            setDiscussionId();
        } catch (Exception e) {
            // A failure partway leaves the views that were already updated in place.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Chooses the watch prompt. On the current day it shows a remaining-time message; otherwise
     * free users get video_incomplete and others watch_video_complete_activity.
     */
    public final void setVideoWatchTextView(TextView watchVideoTextView) {
        if ((currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
            if (Utility.isForFreeUser()) {
                String tActivity = "Watch the video and complete the activity in next " + Utility.getRemainingTimeOfDay();
                ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_20);
                SpannableString spannableString = new SpannableString(tActivity);
                int endIndex = tActivity.length();
                spannableString.setSpan(imageSpan, endIndex - 1, endIndex, 0);
                watchVideoTextView.setText(tActivity);
            } else {
                watchVideoTextView.setText("Watch the video and complete the activity in next " + Utility.getRemainingTimeOfDay());
            }
        } else {
            if (Utility.isForFreeUser()) {
                watchVideoTextView.setText(R.string.video_incomplete);
            } else {
                watchVideoTextView.setText(R.string.watch_video_complete_activity);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only on day 3, and only for request 101 with RESULT_OK, is the coin text refreshed from
        // the stored total.
        if (challengeId == 3) {
            if ((requestCode == 101) && (resultCode == Activity.RESULT_OK)) {
                coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin", context)));
            }
        }
    }

    /**
     * Rebuilds one tab per day from the cached "challengeDetails" array, records progress
     * segments, blocks taps on locked tabs, selects the viewed day after a short delay and then
     * listens for selection.
     */
    public final void setTabLayout() {
        String challengeData = AppPreference.getString("challengeDetails", context);
        if (challengeData != null && !challengeData.isEmpty()) {
            try {
                // The method runs on every render, so old tabs and listeners are removed first to
                // avoid duplicate tabs and duplicate setSelectedTab calls.
                dayTabLayout.removeAllTabs();
                dayTabLayout.clearOnTabSelectedListeners();

                // Every unlocked day advances this counter twice. For example, day 1 with the
                // video complete and the activity pending, then day 2 with both pending, gives
                // completeList [0] and pendingList [1, 2, 3].
                int position = -1;
                JSONArray cData = new JSONArray(challengeData);
                int enabledTab = 0;
                int vCoinCount = 0;
                int aCoinCount = 0;
                for (int i = 0; i < cData.length(); i++) {
                    JSONObject jsonObject = cData.optJSONObject(i);
                    if (jsonObject != null) {
                        // Every non-null entry becomes a tab, locked or not. Locked tabs keep the
                        // inflated layout's default look.
                        FrameLayout tabView = (CardView) mInflater.inflate(R.layout.tab_item_layout, dayTabLayout, false);
                        String challengeStatus = jsonObject.optString("challenge_status");
                        if (!"lock".equalsIgnoreCase(challengeStatus)) {
                            enabledTab++;
                            RelativeLayout tabContentLayout = tabView.findViewById(R.id.tab_content_layout);
                            tabContentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            ImageView lockImageView = tabView.findViewById(R.id.lock_image_view);
                            lockImageView.setVisibility(View.GONE);
                            LinearLayout contentLayout = tabView.findViewById(R.id.content_layout);
                            contentLayout.setVisibility(View.VISIBLE);
                            TextView dayTextView = tabView.findViewById(R.id.day_text_view);
                            dayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                            TextView dayNumTextView = tabView.findViewById(R.id.day_num_text_view);
                            dayNumTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                            int challengeDay = jsonObject.optInt("challenge_day");
                            dayNumTextView.setText(String.valueOf(challengeDay));

                            View view = tabView.findViewById(R.id.bottom_view);
                            // The bottom strip starts red_p, turns light_white on the current day,
                            // light_yellow when the video is complete and success when the
                            // activity is complete. A later color overwrites an earlier one, so a
                            // finished activity wins.
                            view.setBackgroundColor(getResources().getColor(R.color.red_p));
                            if ((currentChallengeDay == 2 || challengeDay == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                                view.setBackgroundColor(getResources().getColor(R.color.light_white));
                            }

                            // For the viewed day, earned coins hide the views line or the activity
                            // message.
                            if (challengeId == challengeDay) {
                                if (jsonObject.optBoolean("video_coin_earned")) {
                                    viewsTextView.setVisibility(View.GONE);
                                    ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_2);
                                    SpannableString spannableString = new SpannableString("");
                                    viewsTextView.setText("");
                                }
                                if (jsonObject.optBoolean("activity_coin_earned")) {
                                    activityMessageTextView.setVisibility(View.GONE);
                                    ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_3);
                                    SpannableString spannableString = new SpannableString("");
                                    activityMessageTextView.setText("");
                                }
                            }
                            String videoStatus = jsonObject.optString("video_status");
                            String activityStatus = jsonObject.optString("activity_status");
                            if ("complete".equalsIgnoreCase(videoStatus)) {
                                position++;
                                completeList.add(position);
                                view.setBackgroundColor(getResources().getColor(R.color.light_yellow));
                                vCoinCount++;
                            } else {
                                position++;
                                pendingList.add(position);
                            }

                            if ("complete".equalsIgnoreCase(activityStatus)) {
                                position++;
                                completeList.add(position);
                                view.setBackgroundColor(getResources().getColor(R.color.success));
                                aCoinCount++;
                            } else {
                                position++;
                                pendingList.add(position);
                            }
                        }

                        // Packs both statuses as "video_activity", for example "complete_pending".
                        // setSelectedTab splits this string to fill the status rows.
                        String contentDesc = jsonObject.optString("video_status") + "_" + jsonObject.optString("activity_status");

                        TabLayout.Tab tab = dayTabLayout.newTab().setCustomView(tabView).setTag(i).setContentDescription(contentDesc);
                        dayTabLayout.addTab(tab);

                        // The attribute is sent on each iteration with running totals, so the last
                        // send carries the counts over all days.
                        if (Utility.isForFreeUser()) {
                            JSONObject attributes = new JSONObject();
                            attributes.put("video_completed_count", vCoinCount);
                            attributes.put("activity_completed_count", aCoinCount);
                            Utility.addOrUpdateNVAttributes(context, attributes);
                        }
                    }
                }

                // Locked tabs swallow touches so they cannot be selected
                LinearLayout header = (LinearLayout) dayTabLayout.getChildAt(0);
                // This assumes unlocked days come first in the array. For example, 3 unlocked out
                // of 7 blocks tabs 3 to 6, whichever days they hold.
                if (enabledTab < header.getChildCount()) {
                    for (int i = enabledTab; i < header.getChildCount(); i++) {
                        header.getChildAt(i).setOnTouchListener((v, event) -> true);
                    }
                }

                // The tab at challengeId minus 1 is selected 10 ms later, after layout. getTabAt
                // returns null for index -1 or an out-of-range index, and then neither the
                // selection nor the progress bar happens.
                new Handler().postDelayed(() -> {
                    TabLayout.Tab tab = dayTabLayout.getTabAt(challengeId - 1);
                    if (tab != null) {
                        tab.select();
                        setSegmentedProgressBar();
                    }
                }, 10);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        // Registered before the delayed select runs, so that selection reaches setSelectedTab.
        // Reselect is also handled because the first added tab is already selected, and selecting
        // it again only triggers a reselect.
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
     * Fills the video and activity status rows from the tab's "video_activity" content
     * description.
     */
    public final void setSelectedTab(@NonNull TabLayout.Tab tab) {
        try {
            if (!isAdded()) return;
            CharSequence contentDescription = tab.getContentDescription();
            if (contentDescription != null) {
                // For example, "complete_pending" gives two parts: the video is shown completed
                // and the activity pending. "_" alone gives no parts and "complete_" gives one
                // part, because split drops trailing empty strings, so those rows keep their
                // previous state.
                String[] array = contentDescription.toString().split("_");
                if (array.length > 0) {
                    if ("complete".equalsIgnoreCase(array[0])) {
                        videoStatusTextView.setText(R.string.completed);
                        videoStatusTextView.setTextColor(getResources().getColor(R.color.success));
                        videoProgressImageView.setImageResource(R.drawable.icons8_ok_2);
                    } else {
                        videoStatusTextView.setText(R.string.pending);
                        videoStatusTextView.setTextColor(getResources().getColor(R.color.black));
                        videoProgressImageView.setImageResource(R.drawable.in_progress_icon);
                    }
                }

                if (array.length > 1) {
                    if ("complete".equalsIgnoreCase(array[1])) {
                        activityStatusTextView.setText(R.string.completed);
                        activityStatusTextView.setTextColor(getResources().getColor(R.color.success));
                        activityProgressImageView.setImageResource(R.drawable.icons8_ok_2);
                    } else {
                        activityStatusTextView.setText(R.string.pending);
                        activityStatusTextView.setTextColor(getResources().getColor(R.color.black));
                        activityProgressImageView.setImageResource(R.drawable.in_progress_icon);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Applies the BodyCopy style and then hides the views line. Every branch ends hidden; the
     * current-day branch for free users also empties the text.
     */
    public final void changeViewsTextView() {
        viewsTextView.setTextAppearance(context, R.style.BodyCopy);
        if (Utility.isForFreeUser()) {
            if ((currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_2);
                SpannableString spannableString = new SpannableString("");
                viewsTextView.setVisibility(View.GONE);
                viewsTextView.setText("");
            } else {
                viewsTextView.setVisibility(View.GONE);
            }
        } else {
            viewsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Fourteen divisions cover seven days with two segments each, matching the indexes
     * setTabLayout puts into completeList (green) and pendingList (red).
     */
    public final void setSegmentedProgressBar() {
        try {
            if (segmentedProgressBar != null) {
                segmentedProgressBar.setDivisions(14);
                segmentedProgressBar.setProgressBarColor(Color.GREEN);
                segmentedProgressBar.setDividerColor(Color.WHITE);
                segmentedProgressBar.setDividerWidth(0);
                segmentedProgressBar.setDividerEnabled(false);
                segmentedProgressBar.setEnabledDivisions(completeList);
                segmentedProgressBar.setProgressBarDisabledColor(Color.RED);
                segmentedProgressBar.setDisabledDivisions(pendingList);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Copies the chosen language's video fields into the play bundle fields, shows the duration,
     * sets the like icon and reports watch progress for the current day.
     */
    public final void setVideoDetails(JSONObject jsonObject) {
        try {
            videoDuration = jsonObject.optInt("video_duration");
            playedDuration = jsonObject.optInt("played_duration");
            videoId = jsonObject.optInt("video_id");
            // For example, 754 seconds gives second 34 and minute 12, shown as "12:34". Minutes
            // wrap at 60, so whole hours are not shown.
            int second = videoDuration % 60;
            int minute = ((videoDuration / 60) % 60);
            String duration = minute + ":" + second;
            durationTextView.setText(duration);
            videoAssociatedCoin = jsonObject.optInt("associated_coins");
            videoUrl = jsonObject.optString("video_url");
            // Swaps the outline heart for a filled one on the likeStr text already built by
            // setDayWiseScreenUI.
            if (jsonObject.optBoolean("has_liked")) {
                ImageSpan imageSpan = new ImageSpan(context, R.drawable.icons8_heart);
                SpannableString spannableString = new SpannableString(likeStr);
                spannableString.setSpan(imageSpan, 0, 1, 0);
                likesTextView.setText(spannableString);
            }
            if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay) && todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                earnCoinTextView.setText("Watch Video");
                if (videoDuration > 0 && playedDuration > 0) {
                    // Integer percentage, truncated. For example, 90 of 360 seconds gives 25. It
                    // is reported only when both durations are positive, which also avoids
                    // dividing by zero.
                    int percentage = (playedDuration * 100) / videoDuration;
                    JSONObject attributes=new JSONObject();
                    attributes.put("current_video_percentage",percentage);
                    Utility.addOrUpdateNVAttributes(context, attributes);
                }
            } else {
                earnCoinTextView.setText(R.string.watch_video_without_coin);
                earnCoinTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Returns the "answer" of the first "activity_answer" entry whose "question" is "selected",
     * ignoring case. Returns "" for a null object, a missing or empty array, no match, or a parse
     * error.
     */
    public final String getSelectedAnswer(JSONObject activityAnswer) {
        String result = "";
        if (activityAnswer != null) {
            try {
                JSONArray array = activityAnswer.optJSONArray("activity_answer");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject != null && "selected".equalsIgnoreCase(jsonObject.optString("question"))) {
                            result = jsonObject.optString("answer");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * One-shot celebration: the "isShowAnimation" flag is cleared before the animation starts, so
     * the confetti and the rating popup appear once per flag set.
     */
    public final void startKonfettiAnimation() {
        try {
            boolean isShowAnimation = AppPreference.getBoolean("isShowAnimation", context);
            if (isShowAnimation) {
                AppPreference.putBoolean("isShowAnimation", false, context);
                Utility.startKonfettiAnimation(konfettiView);
                showRatingPopup();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Redraws the main day UI from the cache when a dialog asks for it. The discussion card is not
     * redrawn here.
     */
    @Override
    public void onDialogDismiss(boolean updateUI) {
        if (updateUI) {
            String dayWiseData = AppPreference.getString("challengeDay" + challengeId, context);
            if (dayWiseData != null && !dayWiseData.isEmpty()) {
                setDayWiseScreenUI(dayWiseData);
            }
        }
    }

    /**
     * Shows an offer banner from the "productBannerContent" preference when "show_popup" is true
     * and hides it otherwise. With no stored content, the image keeps the layout's visibility.
     */
    public final void setProductBanner() {
        String data = AppPreference.getString("productBannerContent", context);

        if (data != null && !data.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.optBoolean("show_popup")) {
                    String bannerImageUrl;
                    // The Hindi locale uses "offer_banner_url_hi" and falls back to
                    // "offer_banner_url" when it is empty.
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        bannerImageUrl = jsonObject.optString("offer_banner_url_hi");
                        if (bannerImageUrl.isEmpty()) {
                            bannerImageUrl = jsonObject.optString("offer_banner_url");
                        }
                    } else {
                        bannerImageUrl = jsonObject.optString("offer_banner_url");
                    }

                    String productPageUrl = jsonObject.optString("product_page_link");
                    String eventName=jsonObject.optString("event_name");

                    productImageView.setVisibility(View.VISIBLE);
                    productProgressBar.setVisibility(View.VISIBLE);
                    // The signature includes todayDateStr, so the cache key changes each day and
                    // the banner is fetched again once per day.
                    Glide.with(context).load(bannerImageUrl).signature(new ObjectKey(todayDateStr + "_" + bannerImageUrl)).listener(requestListener).into(productImageView);

                    productImageView.setOnClickListener(v -> {
                        if (!Utility.isOffline(context)) {
                            if (homeScreenListener != null) {
                                // Taps do nothing without a product link. The click event is
                                // tracked only when an event name is configured.
                                if (!productPageUrl.isEmpty()) {
                                    if (!eventName.isEmpty()) {
                                        Utility.postEventTracker(eventName, "CLICK", context);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("webUrl", productPageUrl);
                                    bundle.putString("orientation", "landscapeRequired");
                                    bundle.putBoolean("arg_notification", true);
                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                }
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    productImageView.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning false in both callbacks lets Glide continue its default handling of the target. A
     * failure also hides the banner.
     */
    public RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            productProgressBar.setVisibility(View.GONE);
            productImageView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            productProgressBar.setVisibility(View.GONE);
            return false;
        }
    };

    /*Short SDC bottom banner for referral challenge*/
    public final void setVideoCourseBanner() {
        try {
            // The referral image URL is kept for WaitTask, which shares that picture together with
            // videoShareText.
            videoShareUrl = AppPreference.getString("referralImage", context);
            String bannerImg = AppPreference.getString("referralBanner", context);
            String imageHi = AppPreference.getString("referralBannerHi", context);
            // The Hindi locale uses the Hindi banner only when one is stored; otherwise it keeps
            // the default.
            if ("Hindi".equalsIgnoreCase(locale)) {
                if (imageHi != null && !imageHi.isEmpty()) {
                    bannerImg = imageHi;
                }
            }
            videoShareText = AppPreference.getString("referralText", context);
            // If bannerImg is null, isEmpty throws, the catch logs it and the click listener below
            // is never set.
            if (!bannerImg.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                videoBannerCardView.setVisibility(View.VISIBLE);
                Glide.with(context).load(bannerImg).signature(new ObjectKey(todayDateStr + "_" + bannerImg)).listener(videoRequestListener).into(videoBannerImageView);
            }

            videoBannerCardView.setOnClickListener(v -> {
                if (!Utility.isOffline(context)) {
                    String referralType = AppPreference.getString("referralType", context);
                    // A "course" referral shares an image through WaitTask. Any other type opens
                    // "referralLink" in the browser package named in the intent, falling back to
                    // the in-app web view when that fails.
                    if ("course".equalsIgnoreCase(referralType)) {
                        WaitTask();
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreference.getString("referralLink", context)));
                            intent.setPackage("com.android.chrome");
                            startActivity(intent);
                        } catch (Exception e) {
                            Bundle args = new Bundle();
                            args.putString("webUrl", AppPreference.getString("referralLink", context));
                            homeScreenListener.onFragmentInteraction("webViewFragment", args);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        // Free and paid users are tracked under different event names.
                        if (Utility.isForFreeUser()) {
                            Utility.postEventTracker("trial_7dc_referral_challenge", "CLICK", context);
                        } else {
                            Utility.postEventTracker("paid_7dc_referral_challenge", "CLICK", context);
                        }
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
     * Same behavior as requestListener, but for the referral banner: the shared progressBar is
     * hidden either way, and the card is hidden on failure.
     */
    public RequestListener<Drawable> videoRequestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            videoBannerCardView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }
    };

    /**
     * Shows the spinner and, one millisecond later, starts the image download when videoShareUrl
     * is non-empty. onPostExecute hides the spinner.
     */
    public void WaitTask() {
        progressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> {
            if (videoShareUrl != null && !videoShareUrl.isEmpty()) {
                BitmapAsyncTask asyncTask = new BitmapAsyncTask();
                asyncTask.execute(videoShareUrl);
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 1);
    }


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
                // The connection is wrapped by Firebase Performance monitoring, so the request is
                // timed.
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, and IOException also yields
                // null. Either way onPostExecute is handed null.
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                return bmp;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            Utility.shareImage(context, "short_course_referral_challenge", result, videoShareText);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the discussion page in the web view with the toolbar and tab layout flags off. For
     * example, client 42 and discussion 9 give the server URI followed by
     * "/discussion/client/42/9".
     */
    public final void openDiscussionPage(int discussion_id) {
        if (!Utility.isOffline(context)) {
            if (homeScreenListener != null) {
                String url = Utility.getServerURI() + "/discussion/client/" + session.getClientId() + "/" + discussion_id;
                Bundle arg = new Bundle();
                arg.putString("webUrl", url);
                arg.putBoolean("toolbar", false);
                arg.putBoolean("tabLayout", false);
                homeScreenListener.onFragmentInteraction("webViewFragment", arg);
            }
        } else {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the viewed day's discussion id in the cached challengeDetails and wires the join link
     * to it.
     */
    public final void setDiscussionId() {
        int discussionId = 0;
        String challengeData = AppPreference.getString("challengeDetails", context);
        if (challengeData != null && !challengeData.isEmpty()) {
            try {
                JSONArray cData = new JSONArray(challengeData);
                for (int i = 0; i < cData.length(); i++) {
                    JSONObject jsonObject = cData.optJSONObject(i);
                    if (jsonObject != null) {
                        int day = jsonObject.optInt("challenge_day");
                        // The entry whose "challenge_day" matches challengeId supplies the
                        // "discussion_id"; when nothing matches, the join link is hidden.
                        if (challengeId == day) {
                            discussionId = jsonObject.optInt("discussion_id");
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (discussionId == 0) {
            discussionTextView.setVisibility(View.GONE);
        } else {
            // Copied into an effectively final local so the lambda can capture it.
            int finalDiscussionId = discussionId;
            discussionTextView.setOnClickListener(v -> {
                openDiscussionPage(finalDiscussionId);
            });
        }
    }


    /**
     * Picks the video language and loads its details. A stored choice wins; otherwise the server's
     * preferred language is adopted and saved. "Hindi" maps to code "Hi", and everything else,
     * including null, maps to "En".
     */
    public final void setLanguageDetails(JSONArray languageDetails, String videoLang) {
        String languageSelected = AppPreference.getString("languageSelected", context);
        if(languageSelected==null && videoLang!=null && !videoLang.isEmpty()){
            languageSelected=videoLang;
            AppPreference.putString("languageSelected",videoLang,context);
        }
        String lang = "En";
        if ("Hindi".equalsIgnoreCase(languageSelected)) {
            lang = "Hi";
        }

        if (languageDetails != null) {
            for (int i = 0; i < languageDetails.length(); i++) {
                JSONObject jsonObject = languageDetails.optJSONObject(i);
                // A matching entry feeds setVideoDetails, and the full language name is saved and
                // sent as action 187. After the first match, lang holds "Hindi" or "English", so
                // later entries are compared against that name. With no match, videoUrl stays
                // unset.
                if (jsonObject != null && lang.equalsIgnoreCase(jsonObject.optString("languages"))) {
                    setVideoDetails(jsonObject);
                    if ("Hi".equalsIgnoreCase(lang)) lang = "Hindi";
                    else lang = "English";
                    AppPreference.putString("languageSelected", lang, context);

                    Map<String, String> params = new HashMap<>();
                    params.put("language", lang);
                    MainController.getMainController().processAction(187, new UIHandler(), params);
                }
            }
        }

        // Subtitles are offered only when the saved language is not Hindi.
        if ("Hindi".equalsIgnoreCase(AppPreference.getString("languageSelected", context))) {
            subtitleCardView.setVisibility(View.GONE);
        } else {
            subtitleCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the discussion preview from "discuss_details". Both links always get listeners, using
     * discuss_id or 0 when the details are missing or fail to parse.
     */
    public final void setDiscussionCardView(String data) {
        int discussID = 0;
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject discussDetails = jsonObject.optJSONObject("discuss_details");
                if (discussDetails != null) {
                    discussID = discussDetails.optInt("discuss_id");
                    String title = discussDetails.optString("discuss_title");
                    discussTitleTextView.setText(title);
                    String msg = discussDetails.optString("discuss_chat");
                    discussChatTextView.setText(msg);
                    String name = discussDetails.optString("sendby_name");
                    discussProfileName.setText(name);
                    String imageUrl = discussDetails.optString("sendby_image");
                    if (!imageUrl.isEmpty()) {
                        // The avatar is loaded only for a non-empty URL; otherwise the layout's
                        // image remains.
                        Glide.with(context).load(imageUrl).into(discussProfileImageView);
                    }
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        int finalDiscussID = discussID;
        writeCommentTextView.setOnClickListener(v -> openDiscussionPage(finalDiscussID));
        viewMoreTextview.setOnClickListener(v -> openDiscussionPage(finalDiscussID));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name for analytics each time it resumes.
        Utility.setScreenName("StartChallengeFragment");
    }


    /**
     * Shows the video rating dialog for this day and video when showNVPopup allows it and the host
     * is HomeActivity. The dialog receives this fragment.
     */
    @SuppressLint("ConstantConditions")
    public final void showRatingPopup() {
        if (!showNVPopup) {
            return;
        }
        if (getActivity() instanceof HomeActivity) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogFragment fragment = new VideoRatingFragment(this);
            Bundle bundle = new Bundle();
            bundle.putInt("challengeId", challengeId);
            bundle.putInt("videoId", videoId);
            fragment.setArguments(bundle);
            fragment.show(ft, "video_rating_alert");
            showNVPopup = true;
        }
    }

    /**
     * Shows at most one survey per screen creation. It picks the first stored 7DC question that
     * has criteria, has no saved answer, has an "activeDays" operand below challengeId and is on a
     * matching plan.
     */
    @SuppressLint("SuspiciousIndentation")
    public final void show7DCRatingPopup() {
        try {
            Boolean isSyncDone = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);
            // Nothing happens until answers have been synced, because an unsynced local Answer
            // table could make a question look unanswered.
            if (alert7DCQuestions.size() > 0 && isSyncDone) {
                for (Question question : alert7DCQuestions) {
                    if (!showNVPopup)
                        return;

                    String criteria = question.getCriteria();
                    if (criteria != null && !criteria.isEmpty()) {
                        // Uses an ORM query for the first saved Answer with this question id. Any
                        // saved answer skips the question.
                        Answer answer = Select.from(Answer.class)
                                .where(Condition.prop("QUESTIONID")
                                        .eq(question.getQuestionId())).first();
                        if (answer == null) {
                            JSONArray criteriaArray = new JSONArray(criteria);
                            for (int i = 0; i < criteriaArray.length(); i++) {
                                JSONObject jsonObject = criteriaArray.optJSONObject(i);
                                if (jsonObject != null && "activeDays".equalsIgnoreCase(jsonObject.optString("column"))) {
                                    // getInt throws when "operand" is missing, and the outer catch
                                    // then ends the whole scan.
                                    int operand = jsonObject.getInt("operand");
                                    // For example, an operand of 3 shows the survey from day 4
                                    // onward, but not on day 3.
                                    if (challengeId > operand) {
                                        String content = question.getContent();
                                        JSONObject object = new JSONObject(content);
                                        String plan = object.optString("plan");
                                        // The survey appears for users with the pro plan flag or
                                        // when the question's content names the "seven_dc" plan.
                                        if (AppPreference.getBoolean("has_pro_plan", context) || "seven_dc".equalsIgnoreCase(plan)) {
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            FragmentTransaction ft = fm.beginTransaction();
                                            PopUpSurveyHome1 fragment = new PopUpSurveyHome1();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("blogContent", content);
                                            bundle.putInt("questionId", question.getQuestionId());
                                            bundle.putInt("challengeId", challengeId);
                                            bundle.putString("verbiage", question.getVerbiage());
                                            bundle.putString("plan", "SEVEN_DC");
                                            // The survey cannot be cancelled. Clearing showNVPopup
                                            // and breaking ends the inner loop, and the check at
                                            // the top of the outer loop returns.
                                            fragment.setCancelable(false);
                                            fragment.setArguments(bundle);
                                            fragment.show(ft, "survey_rating_questions");
                                            showNVPopup = false;
                                            break;
                                        }
                                    }
                                }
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
}
