/*
 * Shows progress through a multi-day challenge. onCreateView reads the opening arguments and
 * stored AppPreference values, fills in the rating and participant count, and calls
 * setChallengeView to add one row per day from the stored challengeDetails JSON. When the stored
 * current day's activity is complete, setNextDayText may replace the rating card with a countdown
 * to the next day. Navigation goes through the FragmentInteractionListener host set in onAttach:
 * unlocked rows open "startChallengeFragment" with the chosen day, and the how text opens
 * "challengeFragment". The host's tab layout is hidden from onStart to onStop.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressChallengeFragment extends Fragment {

    public Context context;
    public Typeface latoBoldTypeface, latoRegularTypeface, latoSemiboldTypeface;
    /**
     * Both hold day-month-year strings: todayDateStr is built in onCreateView and compared as text
     * with the stored currentChallengeDate in setNextDayText, so both must be written the same
     * way.
     */
    public String currentChallengeDateStr;
    public String todayDateStr;

    /**
     * currentChallengeDay is the stored day whose completed activity triggers the countdown;
     * challengeId is the day this screen was opened with, taken from the arguments.
     */
    public int currentChallengeDay;
    public int challengeId;
    public int userRegistered;
    public int userParticipated;

    /**
     * The rating card swaps visibility with nextDayTextView in setNextDayText.
     */
    public CardView ratingCardView;
    public float rating;

    public TextView participatedTextView;
    public TextView nextDayTextView;
    public TextView seePackagesTextView;
    public TextView howTextView;

    /**
     * Set in onAttach and cleared in onDetach; used for both navigation targets.
     */
    public FragmentInteractionListener homeScreenListener;

    public ProgressChallengeFragment() {
        // Required empty public constructor
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_progress_challenge, container,
                false);

        context = getContext();
        SessionManager session = new SessionManager(context);

        Calendar rightNow = Calendar.getInstance();
        int todayDate = rightNow.get(Calendar.DAY_OF_MONTH);
        int month = rightNow.get(Calendar.MONTH);
        int year = rightNow.get(Calendar.YEAR);
        // Today's date as day, month and year joined by dashes, the form setNextDayText compares
        // with the stored challenge date.
        todayDateStr = todayDate + "-" + month + "-" + year;

        // Read once per view creation, so later changes to the stored values show only in a fresh
        // view.
        currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
        currentChallengeDay = AppPreference.getInt("currentChallengeId", context);

        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        // Each argument is optional; a missing key leaves its field at 0, which hides the
        // participant count and shows a 0.0 rating.
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey("challengeId")) {
                challengeId = data.getInt("challengeId");
            }
            if (data.containsKey("usersRegistered")) {
                userRegistered = data.getInt("usersRegistered");
            }
            if (data.containsKey("rating")) {
                rating = data.getFloat("rating");
            }
            if (data.containsKey("userParticipated")) {
                userParticipated = data.getInt("userParticipated");
            }
        }

        ImageView backImageView = rootView.findViewById(R.id.back_image_view);
        // Back pops the fragment back stack only when the host is HomeActivity; under any other
        // host the tap does nothing.
        backImageView.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        TextView inviteEarnTextView = rootView.findViewById(R.id.invite_earn_text_view);
        inviteEarnTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        // When online, the invite goes through Utility with a source tag for this screen; offline,
        // a long toast is shown instead.
        inviteEarnTextView.setOnClickListener(v -> {
            if (!Utility.isOffline(context)) {
                Utility.sendAppInvite(context, "progress_challenge_invite");
            } else {
                Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
            }
        });

        ratingCardView = rootView.findViewById(R.id.rating_card_view);
        RatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
        Drawable drawable = ratingBar.getProgressDrawable();
        ratingBar.setRating(rating);
        // SRC_ATOP recolours only the pixels the stars already draw, so their shapes stay and
        // their colour becomes the fixed one.
        drawable.setColorFilter(Color.parseColor("#FFDA1C"), PorterDuff.Mode.SRC_ATOP);

        TextView ratingTextView = rootView.findViewById(R.id.rating_text_view);
        ratingTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
        // Float concatenation always prints a decimal, for example a rating of 4.5 shows "4.5/5.0"
        // and 4 shows "4.0/5.0".
        ratingTextView.setText(rating + "/5.0");

        participatedTextView = rootView.findViewById(R.id.participated_text_view);
        participatedTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        // With no positive count the layout's own text stays.
        if (userRegistered > 0) {
            String participating = userRegistered + " users are participating";
            participatedTextView.setText(participating);
        }

        nextDayTextView = rootView.findViewById(R.id.next_day_text_view);
        LinearLayout challengeLayout = rootView.findViewById(R.id.challenge_layout);
        seePackagesTextView = rootView.findViewById(R.id.see_packages_text_view);

        // Must run after ratingCardView and nextDayTextView are found, because a completed current
        // day makes setNextDayText change both.
        setChallengeView(challengeLayout, inflater);


        howTextView = rootView.findViewById(R.id.how_text_view);
        howTextView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                // Passes this fragment's own arguments on unchanged.
                homeScreenListener.onFragmentInteraction("challengeFragment", getArguments());
            }
        });

        // The text and its enclosing layout both open the packages page.
        seePackagesTextView.setOnClickListener(v -> getPackagesDetails());

        LinearLayout seePackagesLayout = rootView.findViewById(R.id.see_packages_layout);
        seePackagesLayout.setOnClickListener(v -> getPackagesDetails());

        CardView seePackagesCardView = rootView.findViewById(R.id.see_packages_card_view);
        LinearLayout winGuaranteedLayout = rootView.findViewById(R.id.win_guaranteed_layout);

        // Free users and guests see the packages card; the win-guaranteed layout stays hidden in
        // both cases.
        if (Utility.isForFreeUser() || session.isGuestLoggedIn()) {
            seePackagesCardView.setVisibility(View.VISIBLE);
            winGuaranteedLayout.setVisibility(View.GONE);
        } else {
            seePackagesCardView.setVisibility(View.GONE);
            winGuaranteedLayout.setVisibility(View.GONE);
        }


        // Runs last because it styles views assigned above.
        setTypeface(rootView);

        return rootView;
    }

    /**
     * Appends one row per object in the stored challengeDetails JSON array and does not clear
     * challengeLayout first, so each call adds a full set of rows. A missing or empty string adds
     * nothing.
     */
    public final void setChallengeView(LinearLayout challengeLayout, LayoutInflater inflater) {

        String challengeDetailStr = AppPreference.getString("challengeDetails", context);

        if (challengeDetailStr != null && !challengeDetailStr.isEmpty()) {

            try {
                LinearLayout unlockLayout, lockLayout;
                TextView dayNumTextView, dayTitleTextView, unlockTitleTextView, coinTextView;

                JSONArray jsonArray = new JSONArray(challengeDetailStr);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    if (jsonObject != null) {
                        // Each row is inflated without a parent and appended at the end of its
                        // iteration, so rows appear in array order and null entries are skipped.
                        LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.challenge_layout, null);

                        dayNumTextView = viewLayout.findViewById(R.id.day_num_text_view);
                        dayNumTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

                        dayTitleTextView = viewLayout.findViewById(R.id.day_title_text_view);
                        dayTitleTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

                        coinTextView = viewLayout.findViewById(R.id.coin_text_view);
                        coinTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
                        // optInt gives 0 for a missing field, so for example video_coins 10 with
                        // no activity_coins shows 10.
                        int totalCoins = jsonObject.optInt("video_coins") + jsonObject.optInt("activity_coins");
                        coinTextView.setText(String.valueOf(totalCoins));

                        unlockTitleTextView = viewLayout.findViewById(R.id.unlock_title_text_view);
                        unlockTitleTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

                        int challengeDay = jsonObject.optInt("challenge_day");

                        // Only days 2 to 7 get their own label and title; any other day, including
                        // 1, keeps the row layout's default text.
                        if (challengeDay == 2) {
                            dayNumTextView.setText(R.string.day_2);
                            dayTitleTextView.setText(R.string.create_your);
                            unlockTitleTextView.setText(R.string.create_your);
                        } else if (challengeDay == 3) {
                            dayNumTextView.setText(R.string.day_3);
                            dayTitleTextView.setText(R.string.bigger_the);
                            unlockTitleTextView.setText(R.string.bigger_the);
                        } else if (challengeDay == 4) {
                            dayNumTextView.setText(R.string.day_4);
                            dayTitleTextView.setText(R.string.never_count);
                            unlockTitleTextView.setText(R.string.never_count);
                        } else if (challengeDay == 5) {
                            dayNumTextView.setText(R.string.day_5);
                            dayTitleTextView.setText(R.string.easy_hacks_);
                            unlockTitleTextView.setText(R.string.easy_hacks_);
                        } else if (challengeDay == 6) {
                            dayNumTextView.setText(R.string.day_6);
                            dayTitleTextView.setText(R.string.role_of_pro);
                            unlockTitleTextView.setText(R.string.role_of_pro);
                        } else if (challengeDay == 7) {
                            dayNumTextView.setText(R.string.day_7);
                            dayTitleTextView.setText(R.string.power_of_co);
                            unlockTitleTextView.setText(R.string.power_of_co);
                        }

                        lockLayout = viewLayout.findViewById(R.id.lock_layout);
                        unlockLayout = viewLayout.findViewById(R.id.unlock_layout);
                        // The day number is stored as the tag and read back in the click listener,
                        // so each row's tap knows its own day.
                        unlockLayout.setTag(challengeDay);

                        // A status of "lock" in any letter case shows the locked row; any other
                        // value, including a missing one, counts as unlocked.
                        if ("lock".equalsIgnoreCase(jsonObject.optString("challenge_status"))) {
                            lockLayout.setVisibility(View.VISIBLE);
                            unlockLayout.setVisibility(View.GONE);
                        } else {
                            lockLayout.setVisibility(View.GONE);
                            unlockLayout.setVisibility(View.VISIBLE);

                            TextView videoTextView = viewLayout.findViewById(R.id.video_text_view);
                            TextView activityTextView = viewLayout.findViewById(R.id.activity_text_view);
                            videoTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                            activityTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

                            TextView videoStatusTextView = viewLayout.findViewById(R.id.video_status_text_view);
                            TextView activityStatusTextView = viewLayout.findViewById(R.id.activity_status_text_view);
                            videoStatusTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
                            activityStatusTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

                            // Only "complete" in any letter case marks a part as done; otherwise
                            // the layout's default status text and icon stay.
                            if ("complete".equalsIgnoreCase(jsonObject.optString("video_status"))) {
                                videoStatusTextView.setText(R.string.completed);
                                videoStatusTextView.setTextColor(getResources().getColor(R.color.success));

                                ImageView videoProgressImageView = viewLayout.findViewById(R.id.video_progress_image_view);
                                videoProgressImageView.setImageResource(R.drawable.icons8_ok_2);
                            }

                            if ("complete".equalsIgnoreCase(jsonObject.optString("activity_status"))) {
                                activityStatusTextView.setText(R.string.completed);
                                activityStatusTextView.setTextColor(getResources().getColor(R.color.success));

                                ImageView activityProgressImageView = viewLayout.findViewById(R.id.activity_progress_image_view);
                                activityProgressImageView.setImageResource(R.drawable.icons8_ok_2);

                                // The countdown is worked out only when the stored current day's
                                // activity is complete; otherwise nextDayTextView and the rating
                                // card keep their layout visibility.
                                if (currentChallengeDay == challengeDay) {
                                    setNextDayText();
                                }
                            }

                            unlockLayout.setOnClickListener(v -> {

                                Object data = v.getTag();
                                if (data instanceof Integer) {
                                    // The clicked day becomes the new challengeId, while the
                                    // participant count, rating and participation flag are passed
                                    // along unchanged.
                                    int day = (int) data;

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("challengeId", day);
                                    bundle.putInt("usersRegistered", userRegistered);
                                    bundle.putFloat("rating", rating);
                                    bundle.putInt("userParticipated", userParticipated);

                                    homeScreenListener.onFragmentInteraction("startChallengeFragment", bundle);
                                }

                            });
                        }

                        challengeLayout.addView(viewLayout);
                    }

                }
            } catch (Exception e) {
                // A parse or view error is reported to Crashlytics and ends the loop; rows added
                // before it stay on screen.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab layout is hidden while this screen is started and shown again in onStop, so the
        // two calls pair up.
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
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so navigation does not go to a detached host; the how-to click checks for null.
        this.homeScreenListener = null;
    }

    /**
     * Expects onCreateView to have assigned nextDayTextView, seePackagesTextView and howTextView;
     * the other views are looked up in the given root.
     */
    public final void setTypeface(View view) {
        nextDayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        TextView challengeTextView = view.findViewById(R.id.challenge_text_view);
        challengeTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);

        TextView possibleCerTextView = view.findViewById(R.id.possible_certificate_text_view);
        possibleCerTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        TextView after7DaysTextView = view.findViewById(R.id.after_7_days_text_view);
        after7DaysTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        seePackagesTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        TextView rewardTextView = view.findViewById(R.id.rewards_text_view);
        rewardTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        TextView winTextView = view.findViewById(R.id.win_text_view);
        winTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        howTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
    }

    /**
     * Needs a network connection and a non-empty stored packageUrl, then opens HomeVideoActivity
     * with the URL as the "url" extra. Offline it shows no_network, and a missing URL shows
     * server_error.
     */
    public final void getPackagesDetails() {
        String url = AppPreference.getString("packageUrl", context);
        if (!Utility.isOffline(context)) {
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(context, HomeVideoActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public final void setNextDayText() {
        try {
            Date currentDate = new Date();
            Date endDate = Utility.getEnd(currentDate);
            long diff = endDate.getTime() - currentDate.getTime();

            // For example, a diff of 5,400,000 ms is 90 minutes, which gives minutes 90 % 60 = 30
            // and hours 1 % 24 = 1.
            int minutes = (int) (diff / (1000 * 60) % 60);
            int hours = (int) (diff / (1000 * 60 * 60) % 24);

            boolean isSixHoursPass = false;

            if (todayDateStr != null) {
                // The challenge date is today: before hour 6 the hours become the hours left until
                // 6, so hour 4 gives 2; from hour 6 on, six hours are added, so 3 remaining
                // becomes 9.
                if (todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    // today
                    isSixHoursPass = true;

                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    if (hour < 6) {
                        hours = (6 - hour);
                    } else {
                        hours = hours + 6;
                    }
                } else {// yesterday
                    // Otherwise both dates are parsed as dd-MM-yyyy and the challenge date plus
                    // one day is compared with today. If they match and at least 18 hours remain,
                    // the countdown shows the hours minus 18, so 20 gives 2.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    Date challengeDate = sdf.parse(currentChallengeDateStr);
                    Calendar cal = Calendar.getInstance();
                    if (challengeDate != null) {
                        cal.setTime(challengeDate);
                        cal.add(Calendar.DATE, 1);

                        Date tomorrowDate = cal.getTime(); // date of tomorrow
                        Date todayDateCompare = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(todayDateStr);


                        if (tomorrowDate.equals(todayDateCompare)) {
                            if (hours >= 18) {
                                isSixHoursPass = true;
                                hours = hours - 18;
                            }
                        }
                    }
                }
            }

            String nextDayHours = "";
            // More than one hour gives for example "9hrs", exactly one gives "1hr", and zero falls
            // back to minutes such as "30mins".
            if (hours > 1) {
                nextDayHours = hours + "hrs";
            } else if (hours == 1) {
                nextDayHours = hours + "hr";
            } else {
                nextDayHours = minutes + "mins";
            }

            // The next-day text replaces the rating card only when a countdown case matched and
            // challengeId is below 7, so challengeId 3 shows "Day 4 starts in 9hrs"; otherwise the
            // rating card shows.
            if ((isSixHoursPass) && challengeId < 7) {

                String nextDay = "Day " + (challengeId + 1) + " starts in " + nextDayHours;

                nextDayTextView.setVisibility(View.VISIBLE);
                nextDayTextView.setText(nextDay);
                ratingCardView.setVisibility(View.GONE);

            } else {
                nextDayTextView.setVisibility(View.GONE);
                ratingCardView.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            // A parse failure leaves both views as they were and is reported to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this screen's name to Utility each time the fragment resumes.
        Utility.setScreenName("ProgressChallengeFragment");
    }
}
