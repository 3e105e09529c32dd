/*
 * Shows a challenge landing screen with a muted, auto-playing preview video, the rating and
 * participant count passed in as arguments, a pager of speaker cards, and buttons to join, see
 * packages or invite friends. onCreateView reads the arguments, builds the player through
 * initializePlayer and then buildMediaSource, and wires the click handlers; onPause, onResume and
 * onDestroyView pause, resume and release that single player. Joining either reopens a saved
 * challenge through the host's FragmentInteractionListener or sends an enroll request to
 * MainController. The reply to that request arrives in UIHandler, which stores the new challenge
 * id and date in AppPreference and asks the host to open the start screen. The host activity must
 * implement FragmentInteractionListener, and homeScreenListener is null whenever the fragment is
 * not attached.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.HeightWrappingViewPager;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeFragment extends Fragment {
    /**
     * Sent as challenge_type in the enroll request; when it is null or empty, the join button
     * shows a server-error toast instead of enrolling.
     */
    public String challengeType;
    public Context context;
    /**
     * Fixed when the view is created, then saved as currentChallengeDate on a successful enroll
     * and passed to the notification alert, so a screen left open past midnight still uses the
     * earlier day.
     */
    public String dateStr;
    public TextView didThisChallenge;
    /**
     * Set in onAttach and cleared in onDetach; every navigation path checks it for null and skips
     * navigation while the fragment is detached.
     */
    public FragmentInteractionListener homeScreenListener;
    /**
     * When true, tapping Continue only pops the back stack and does not open the start screen
     * again.
     */
    public boolean isFromStartChallenge;
    public Typeface latoBoldTypeface;
    public Typeface latoRegularTypeface;
    public Typeface latoSemiboldTypeface;
    public LinearLayout muteLayout;
    /**
     * Owned by this fragment: initializePlayer creates it once per view, and onDestroyView
     * releases it and sets it back to null.
     */
    public SimpleExoPlayer player;
    /**
     * Shown in the rating bar and rating text and forwarded unchanged to the start screen; it
     * stays 0 when the argument is absent.
     */
    public float rating;
    public LinearLayout unmuteLayout;
    /**
     * Not shown on this screen; it is only forwarded in the start-screen bundle.
     */
    public int userParticipated;
    /**
     * Shown as the "did this challenge" count and forwarded to the start screen.
     */
    public int userRegistered;
    public ProgressBar videoProgressBar;
    public PlayerView videoView;

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens before the try, so a view is returned even when later setup throws.
        View view = inflater.inflate(R.layout.fragment_challenge, container, false);
        // All setup after inflation shares one try block, so an exception in any step skips the
        // remaining steps and returns the view with only the earlier parts wired.
        try {
            this.context = getContext();
            Calendar calendar = Calendar.getInstance();
            // The month is zero-based, so the third day of March gives "3-2-" followed by the
            // year. This string is later stored as the challenge start date, so keep this format
            // wherever it is read back.
            this.dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
            this.latoBoldTypeface = ResourcesCompat.getFont(this.context, R.font.lato_bold);
            this.latoRegularTypeface = ResourcesCompat.getFont(this.context, R.font.lato_regular);
            this.latoSemiboldTypeface = ResourcesCompat.getFont(this.context, R.font.lato_semibold);
            // Each argument is read only when its key is present, so a missing key leaves the
            // field at its Java default of null, false or 0.
            Bundle arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey("challengeType")) {
                    this.challengeType = arguments.getString("challengeType");
                }
                if (arguments.containsKey("isFromStartChallenge")) {
                    this.isFromStartChallenge = arguments.getBoolean("isFromStartChallenge");
                }
                if (arguments.containsKey("usersRegistered")) {
                    this.userRegistered = arguments.getInt("usersRegistered");
                }
                if (arguments.containsKey("rating")) {
                    this.rating = arguments.getFloat("rating");
                }
                if (arguments.containsKey("userParticipated")) {
                    this.userParticipated = arguments.getInt("userParticipated");
                }
            }
            this.muteLayout = view.findViewById(R.id.mute_layout);
            this.unmuteLayout = view.findViewById(R.id.unmute_layout);
            this.videoView = view.findViewById(R.id.video_view);
            this.videoProgressBar = view.findViewById(R.id.video_progress_bar);
            // Order matters here: initializePlayer needs videoView from the lines above, and
            // buildMediaSource adds media to the player it creates and uses both mute layouts.
            initializePlayer();
            buildMediaSource(Uri.parse("https://cdn.example/PreviewVideo/Preview.mp4"), view);
            RatingBar ratingBar = view.findViewById(R.id.ratingBar);
            ratingBar.setNumStars(5);
            ratingBar.setRating(this.rating);
            // A step of 0.1 lets a rating such as 4.3 show as partial stars rather than being
            // snapped to a coarser step.
            ratingBar.setStepSize(0.1f);
            TextView ratingTextView = view.findViewById(R.id.rating_text_view);
            ratingTextView.setTypeface(this.latoSemiboldTypeface, Typeface.NORMAL);
            // A float rating of 4.3 is concatenated as "4.3/5.0".
            ratingTextView.setText(this.rating + "/5.0");
            this.didThisChallenge = view.findViewById(R.id.this_challenge_text_view);
            // The %,d format groups digits for the default locale, so 12345 registered users shows
            // as "12,345 did this challenge" in an English locale.
            this.didThisChallenge.setText(String.format(Locale.getDefault(), "%,d", this.userRegistered) + " did this challenge");
            ImageView backImageView = view.findViewById(R.id.back_image_view);
            SessionManager sessionManager = new SessionManager(this.context);
            TextView challengeTextView = view.findViewById(R.id.challenge_text_view);
            challengeTextView.setTypeface(null, Typeface.BOLD);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View v) {
                    ChallengeFragment.this.onBackClick(v);
                }
            });
            // Any stored value above -1 counts as a saved challenge: the button then reads
            // Continue, and onChallengeClick reopens that challenge instead of enrolling.
            final int currentChallengeId = AppPreference.getInt("currentChallengeId", this.context);
            if (currentChallengeId > -1) {
                challengeTextView.setText(R.string.continue_);
            }
            LinearLayout seePackagesLayout = view.findViewById(R.id.see_packages_layout);
            seePackagesLayout.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View v) {
                    ChallengeFragment.this.onSeePackagesClick(v);
                }
            });
            challengeTextView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View v) {
                    // The session manager and the id are captured here, so the click uses the id
                    // as it was when the view was built.
                    ChallengeFragment.this.onChallengeClick(sessionManager, currentChallengeId, v);
                }
            });
            HeightWrappingViewPager viewPager = view.findViewById(R.id.speakers_view_pager);
            // The speaker list is a fixed two-entry array, so the pager always has two pages, with
            // ids 1 and 2.
            JSONArray speakers = new JSONArray();
            speakers.put(new JSONObject().put("id", 1));
            speakers.put(new JSONObject().put("id", 2));
            viewPager.setAdapter(new SpeakersAdapter(getChildFragmentManager(), speakers));
            viewPager.measure(-1, -2);
            CardView referWinCardView = view.findViewById(R.id.refer_win_card_view);
            CardView friendsCardView = view.findViewById(R.id.friends_card_view);
            CardView winGuaranteedCardView = view.findViewById(R.id.win_guaranteed_card_view);
            CardView seePackagesCardView = view.findViewById(R.id.see_packages_card_view);
            TextView inviteFriendTextView = view.findViewById(R.id.invite_friend_text_view);
            inviteFriendTextView.setTypeface(null, Typeface.BOLD);
            inviteFriendTextView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View v) {
                    ChallengeFragment.this.onInviteFriendClick(v);
                }
            });
            // Must run after didThisChallenge is assigned, because setTypeface styles that field
            // directly.
            setTypeface(view);
            // Paid users who are not guests see only the friends card, while free users and guests
            // see only the packages card; the refer and win-guaranteed cards are hidden in both
            // branches.
            if (!Utility.isForFreeUser() && !sessionManager.isGuestLoggedIn()) {
                referWinCardView.setVisibility(View.GONE);
                friendsCardView.setVisibility(View.VISIBLE);
                winGuaranteedCardView.setVisibility(View.GONE);
                seePackagesCardView.setVisibility(View.GONE);
            } else {
                referWinCardView.setVisibility(View.GONE);
                friendsCardView.setVisibility(View.GONE);
                winGuaranteedCardView.setVisibility(View.GONE);
                seePackagesCardView.setVisibility(View.VISIBLE);
            }
            SessionManager sessionManager2 = new SessionManager(this.context);
            // The WelmeTix display call is skipped for guests.
            if (!sessionManager2.isGuestLoggedIn()) {
                WelmeTixApi.getInstance(this.context).show(null, null, "ToolsFragment");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Pops one back-stack entry only when the host is HomeActivity; any other host makes this a
     * no-op.
     */
    private void onBackClick(View view) {
        if (getActivity() instanceof HomeActivity) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void onSeePackagesClick(View view) {
        getPackagesDetails();
    }

    /**
     * Resolves the main button in three ways: guests are sent to login, a saved challenge id
     * reopens that challenge, and otherwise an enroll request is sent for challengeType.
     */
    private void onChallengeClick(SessionManager sessionManager, int currentChallengeId, View view) {
        if (sessionManager.isGuestLoggedIn()) {
            Utility.startLoginActivity(this.context);
            return;
        }
        // currentChallengeId was read from preferences when the view was built. A challenge saved after that shows
        // up here only once the view is recreated.
        if (currentChallengeId > -1) {
            if (this.homeScreenListener != null) {
                if (getActivity() instanceof HomeActivity) {
                    // With more than two back-stack entries, two are popped; otherwise one is
                    // popped. For example, three entries leave one, and two entries also leave
                    // one.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 2) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                if (!this.isFromStartChallenge) {
                    Bundle bundle = new Bundle();
                    // A saved id of 0 is sent as challenge id 7; any other id is passed through
                    // unchanged.
                    if (currentChallengeId == 0) {
                        bundle.putInt("challengeId", 7);
                    } else {
                        bundle.putInt("challengeId", currentChallengeId);
                    }
                    bundle.putInt("usersRegistered", this.userRegistered);
                    bundle.putFloat("rating", this.rating);
                    bundle.putInt("userParticipated", this.userParticipated);
                    this.homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
                    return;
                }
                return;
            }
            return;
        }
        if (this.challengeType != null && !this.challengeType.isEmpty()) {
            // The analytics calls have their own try, so a failure there is recorded and the
            // enroll request below is still sent.
            try {
                JSONObject eventData = new JSONObject();
                // The pattern gives a year-month-day string with a zero-padded month and day,
                // formatted with the Locale that Utility.getLocalTime returns.
                String enrolledDate = new SimpleDateFormat("yyyy-MM-dd", Utility.getLocalTime()).format(new Date());
                eventData.put("enrolled_date", enrolledDate);
                JSONObject attributes = new JSONObject();
                attributes.put("challenge_enrolled_date", enrolledDate);
                Utility.postEventTracker("challenge_enrolled", "CLICK", this.context);
                Utility.addOrUpdateNVAttributes(this.context, attributes);
                Utility.postNotifyVisitorEvents(getContext(), "challenge_enrolled", eventData, "10", "1");
                // The Branch value is the current time in epoch milliseconds, sent as a string.
                Utility.postBranchIoEvents(getContext(), "challenge_enrolled", "enrolled_date", String.valueOf(new Date().getTime()));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // The handler is created on the thread running this click, so handleMessage runs there
            // and may update views; action code 161 is the same code UIHandler checks for.
            UIHandler uiHandler = new UIHandler();
            HashMap params = new HashMap();
            params.put("challenge_type", this.challengeType);
            MainController.getMainController().processAction(161, uiHandler, params);
            // The alert appears right after the request is sent, without waiting for the reply,
            // whenever notifications are turned off for the app.
            if (!NotificationManagerCompat.from(this.context).areNotificationsEnabled()) {
                Utility.showNotificationAlert(this.context, this.dateStr);
            }
        } else {
            Toast.makeText(this.context, R.string.server_error, Toast.LENGTH_LONG).show();
        }
    }

    private void onInviteFriendClick(View view) {
        // Offline devices get a toast and no invite is sent.
        if (!Utility.isOffline(this.context)) {
            Utility.sendAppInvite(this.context, "challenge_invite");
        } else {
            Toast.makeText(this.context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Tabs are hidden while this screen is started and shown again in onStop, so the two calls
        // must stay paired.
        Utility.hideTabLayout(getActivity());
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the view from the player before releasing it unbinds the view from the
        // released player, and setting the field to null lets initializePlayer build a new player
        // when the view is recreated.
        if (this.player != null) {
            this.videoView.setPlayer(null);
            this.player.release();
            this.player = null;
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentInteractionListener fails here with a
            // ClassCastException, so attaching to such an activity crashes.
            this.homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, later clicks and any pending UIHandler reply skip navigation
        // and do not save the challenge.
        this.homeScreenListener = null;
    }

    /**
     * Applies the three Lato faces to fixed text views looked up by id; a missing id yields a null
     * view and a NullPointerException, which onCreateView's try catches, skipping the rest of
     * setup.
     */
    public final void setTypeface(View view) {
        ((TextView) view.findViewById(R.id.speakers_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.day_challenge_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.kick_start_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        // This line uses the field rather than a lookup, so a call before the field is assigned
        // fails.
        this.didThisChallenge.setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.rewards_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.rewards_text_view1)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.win_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.seven_day_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.choice_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.mini_habits_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.certificate_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.weight_loss_journey_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.works_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.next_seven_day_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.day1_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day2_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day3_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day4_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day5_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day6_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day7_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day1_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day2_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day3_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day4_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day5_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day6_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day7_title_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.day1_coin_text_view)).setTypeface(this.latoSemiboldTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.possible_certificate_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.after_7_days_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.see_packages_text_view)).setTypeface(this.latoSemiboldTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.refer_win_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.iphone_text_view)).setTypeface(this.latoBoldTypeface, Typeface.BOLD);
        ((TextView) view.findViewById(R.id.p1_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.p2_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.p3_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.already_member_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.conditions_text_view)).setTypeface(this.latoRegularTypeface, Typeface.NORMAL);
    }

    /**
     * Offline shows the no-network toast; online with a null or empty stored URL shows the
     * server-error toast; otherwise HomeVideoActivity opens with the URL in the url extra.
     */
    public final void getPackagesDetails() {
        // The URL is read from preferences on each tap, so a value saved after the view was built
        // is still used.
        String packageUrl = AppPreference.getString("packageUrl", this.context);
        if (!Utility.isOffline(this.context)) {
            if (packageUrl != null && !packageUrl.isEmpty()) {
                Intent intent = new Intent(this.context, HomeVideoActivity.class);
                intent.putExtra("url", packageUrl);
                startActivity(intent);
                return;
            }
            Toast.makeText(this.context, R.string.server_error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this.context, R.string.no_network, Toast.LENGTH_LONG).show();
    }

    /**
     * The player is built once per view. Later calls keep the existing player and its load control.
     */
    public final void initializePlayer() {
        if (this.player == null) {
            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
            // In order, the values are a 50 s minimum buffer, a 50 s maximum buffer, 1.5 s
            // buffered before playback starts and 5 s buffered after a rebuffer, all in
            // milliseconds.
            builder.setBufferDurationsMs(50000, 50000, 1500, 5000);
            DefaultLoadControl loadControl = builder.build();
            this.player = new SimpleExoPlayer.Builder(this.context).setLoadControl(loadControl).setTrackSelector(new DefaultTrackSelector(this.context)).build();
            this.videoView.setPlayer(this.player);
        }
    }

    public final void buildMediaSource(Uri uri, View view) {
        // A progressive source over a default data source, built with a user agent derived from
        // the app name and a bandwidth meter for this context.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, getString(com.karumi.dexter.R.string.app_name)), new DefaultBandwidthMeter.Builder(this.context).build())).createMediaSource(MediaItem.fromUri(uri));
        // The source is appended to the player's playlist and then prepared; setPlayWhenReady
        // further down starts playback once enough is buffered.
        this.player.addMediaSource(mediaSource);
        this.player.prepare();
        DefaultTimeBar defaultTimeBar = view.findViewById(R.id.exo_progress);
        LinearLayout prevLayout = view.findViewById(R.id.exo_prev_layout);
        LinearLayout rewLayout = view.findViewById(R.id.exo_rew_layout);
        LinearLayout shuffleLayout = view.findViewById(R.id.exo_shuffle_layout);
        LinearLayout repeatToggleLayout = view.findViewById(R.id.exo_repeat_toggle_layout);
        LinearLayout ffwdLayout = view.findViewById(R.id.exo_ffwd_layout);
        LinearLayout nextLayout = view.findViewById(R.id.exo_next_layout);
        LinearLayout vrLayout = view.findViewById(R.id.exo_vr_layout);
        // Only the rewind and fast-forward rows stay visible among the custom controls; the
        // previous, next, shuffle, repeat and VR rows are hidden.
        this.videoView.setUseController(true);
        prevLayout.setVisibility(View.GONE);
        rewLayout.setVisibility(View.VISIBLE);
        shuffleLayout.setVisibility(View.GONE);
        repeatToggleLayout.setVisibility(View.GONE);
        ffwdLayout.setVisibility(View.VISIBLE);
        nextLayout.setVisibility(View.GONE);
        vrLayout.setVisibility(View.GONE);
        // The time bar may be absent from the layout, and in that case the touch hook is skipped.
        if (defaultTimeBar != null) {
            try {
                defaultTimeBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override // android.view.View.OnTouchListener
                    public final boolean onTouch(View v, MotionEvent motionEvent) {
                        return ChallengeFragment.onTimeBarTouch(v, motionEvent);
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        // Original volume, restored when the user unmutes the preview
        final float volume = this.player.getVolume();
        this.videoView.setKeepScreenOn(true);
        // Playback starts as soon as the player is ready, with the keep-screen-on flag set on the
        // view.
        this.player.setPlayWhenReady(true);
        this.player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Buffering shows the spinner and ready hides it. Idle and ended leave the spinner
                // as it was.
                if (playbackState != Player.STATE_BUFFERING) {
                    if (playbackState == Player.STATE_READY) {
                        ChallengeFragment.this.videoProgressBar.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                ChallengeFragment.this.videoProgressBar.setVisibility(View.VISIBLE);
            }
        });
        // The preview starts silent at volume 0 with the mute layout showing; tapping that layout
        // calls onMuteClick with the volume captured above.
        this.muteLayout.setVisibility(View.VISIBLE);
        this.player.setVolume(0.0f);
        this.muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                ChallengeFragment.this.onMuteClick(volume, v);
            }
        });
        this.unmuteLayout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                ChallengeFragment.this.onUnmuteClick(v);
            }
        });
    }

    /**
     * Returning false leaves the touch unconsumed, so the time bar's own drag and seek handling
     * still runs after performClick.
     */
    private static boolean onTimeBarTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        return false;
    }

    /**
     * Tapping the mute layout restores the captured volume and swaps it for the unmute layout, so
     * the two handlers toggle between the layouts.
     */
    private void onMuteClick(float volume, View view) {
        this.muteLayout.setVisibility(View.GONE);
        this.unmuteLayout.setVisibility(View.VISIBLE);
        this.player.setVolume(volume);
    }

    /**
     * Tapping the unmute layout sets the volume back to 0 and shows the mute layout again.
     */
    private void onUnmuteClick(View view) {
        this.muteLayout.setVisibility(View.VISIBLE);
        this.unmuteLayout.setVisibility(View.GONE);
        this.player.setVolume(0.0f);
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        if (this.player != null) {
            // The player is only paused here and keeps its position; it is released only in
            // onDestroyView.
            this.player.setPlayWhenReady(false);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        try {
            Utility.setScreenName("ChallengeFragment");
            if (this.player != null) {
                // The player seeks to its own current position before playback resumes.
                this.player.seekTo(this.player.getCurrentPosition());
                this.player.setPlayWhenReady(true);
            }
            // The event is posted only when the current time is at or before the stored
            // settingClickTime and notifications are now enabled. For example, with a stored time
            // 10 s ahead, each resume within those 10 s posts it once.
            long settingClickTime = AppPreference.getLong("settingClickTime", this.context);
            if (new Date().getTime() <= settingClickTime && NotificationManagerCompat.from(this.context).areNotificationsEnabled()) {
                Utility.postEventTracker("notification_enable", "CLICK", getContext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Receives the enroll reply, which is a JSON string under the key data in the message bundle.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Messages with any other code are passed to the base handler and otherwise ignored.
            if (message.what == 161) {
                try {
                    Bundle data = message.getData();
                    if (data != null) {
                        String reply = data.getString("data");
                        if (reply != null && !reply.isEmpty()) {
                            // optInt gives 0 when challenge_id is missing or not numeric, so such
                            // replies fall through to the server-error toast; a reply that is not
                            // valid JSON throws and is only recorded.
                            int challengeId = new JSONObject(reply).optInt("challenge_id");
                            if (challengeId > 0) {
                                // While the fragment is detached, the id is not saved and no toast
                                // or navigation follows.
                                if (ChallengeFragment.this.homeScreenListener != null) {
                                    if (ChallengeFragment.this.getActivity() instanceof HomeActivity) {
                                        // One back-stack entry is popped so that the start screen
                                        // replaces this one.
                                        ChallengeFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                    // Saving the id makes the next build of this screen show
                                    // Continue; the date saved is dateStr from when this view was
                                    // created.
                                    AppPreference.putInt("currentChallengeId", challengeId, ChallengeFragment.this.context);
                                    AppPreference.putString("currentChallengeDate", ChallengeFragment.this.dateStr, ChallengeFragment.this.context);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("challengeId", challengeId);
                                    bundle.putInt("usersRegistered", ChallengeFragment.this.userRegistered);
                                    bundle.putFloat("rating", ChallengeFragment.this.rating);
                                    bundle.putInt("userParticipated", ChallengeFragment.this.userParticipated);
                                    ChallengeFragment.this.homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
                                    return;
                                }
                                return;
                            }
                            Toast.makeText(ChallengeFragment.this.context, R.string.server_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A reply that is null or empty shows this toast, while a null data bundle
                        // shows nothing.
                        Toast.makeText(ChallengeFragment.this.context, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Backs the speaker pager with a JSON array; each page is a new SpeakersFragment given that
     * entry's id.
     */
    public class SpeakersAdapter extends FragmentStatePagerAdapter {
        public JSONArray speakersJsonArray;

        public SpeakersAdapter(FragmentManager fragmentManager, JSONArray speakersJsonArray) {
            super(fragmentManager);
            this.speakersJsonArray = speakersJsonArray;
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public float getPageWidth(int position) {
            // Each page takes 0.476 of the pager width, so two pages together use 0.952 of it and
            // fit side by side.
            return 0.476f;
        }

        @Override // androidx.fragment.app.FragmentStatePagerAdapter
        public Fragment getItem(int position) {
            Fragment speakersFragment = new SpeakersFragment();
            try {
                // optJSONObject returns null for a position past the end of the array or for an
                // entry that is not an object, and the fragment then gets no arguments.
                JSONObject speaker = this.speakersJsonArray.optJSONObject(position);
                if (speaker != null) {
                    Bundle bundle = new Bundle();
                    // optInt gives 0 when the entry has no id.
                    bundle.putInt("id", speaker.optInt("id"));
                    speakersFragment.setArguments(bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return speakersFragment;
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            // The page count follows the array length, which is 2 for the array built in
            // onCreateView.
            return this.speakersJsonArray.length();
        }
    }
}
