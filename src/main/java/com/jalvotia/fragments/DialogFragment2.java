/*
 * Shows a celebration popup after a challenge step numbered 1 to 6, picking the picture, headline,
 * copy and action button from the challengeId passed in the arguments. onCreateView reads stored
 * preferences (current challenge id and date, consultation and store urls) and fills the views. It
 * may play a one-shot confetti animation, and for challenge 4 on its current day it starts a
 * countdown that ticks into three text views. The action button dismisses the dialog and then,
 * depending on challengeId, asks the host to open the store, sends an app invite or opens the url
 * in HomeVideoActivity. The host must implement FragmentInteractionListener, which onAttach
 * enforces and onDetach clears, and onDestroyView cancels any running timer.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Calendar;
import java.util.Date;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class DialogFragment2 extends DialogFragment {
    /**
     * Set from the host activity in onAttach and cleared in onDetach; the store button uses it for
     * challenges 1 and 4.
     */
    public FragmentInteractionListener homeScreenListener;
    /**
     * Filled from the "challengeId", "activityCoin" and "videoCoin" arguments, and each stays 0
     * when its key is absent; a challengeId of 0 or above 6 matches no branch, so the layout keeps
     * its own defaults.
     */
    public int challengeId, activityAssociatedCoin, videoAssociatedCoin;
    /**
     * Holds the consultation url for free users and the store url otherwise; it decides the copy
     * for challenges 3 and 6 and is the page their button opens.
     */
    public String url;
    public KonfettiView konfettiView;
    public TextView rupeeTextView;
    /**
     * Assigned at the start of onCreateView; startKonfettiAnimation and the click handler read it,
     * so it must be set before either runs.
     */
    public Context context;
    /**
     * Milliseconds left on the countdown, lowered by 1000 on each tick rather than taken from the
     * timer's own remaining value.
     */
    public long displayTime = 0;
    /**
     * Kept so onDestroyView can cancel it; a CountDownTimer keeps ticking until cancelled.
     */
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_dialog2, container, false);

        context = getContext();

        Calendar calendar = Calendar.getInstance();
        // Builds a day-month-year key from Calendar, whose month is zero-based, so day 5 of the
        // first month gives "5-0-" followed by the year. It is compared case-insensitively with
        // the stored currentChallengeDate to tell whether today is the challenge's current day.
        String currentDatePlus1 = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        String currentChallengeDate = AppPreference.getString("currentChallengeDate", context);
        int currentChallengeId = AppPreference.getInt("currentChallengeId", context);

        Typeface tfBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface tfRegular = ResourcesCompat.getFont(context, R.font.lato_regular);
        Typeface tfSemibold = ResourcesCompat.getFont(context, R.font.lato_semibold);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                // A transparent background inset 24 pixels on each side, so the layout floats with
                // a margin over a 90% dim.
                InsetDrawable inset = new InsetDrawable(back, 24);
                window.setBackgroundDrawable(inset);
                window.setDimAmount(0.90f);
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("activityCoin")) {
                activityAssociatedCoin = bundle.getInt("activityCoin");
            }
            if (bundle.containsKey("videoCoin")) {
                videoAssociatedCoin = bundle.getInt("videoCoin");
            }
            if (bundle.containsKey("challengeId")) {
                challengeId = bundle.getInt("challengeId");
            }
        }

        // Starts with consultationUrl and switches to storeUrl for users that Utility does not
        // treat as free.
        url = AppPreference.getString("consultationUrl", context);
        if (!Utility.isForFreeUser()) {
            url = AppPreference.getString("storeUrl", context);
        }

        konfettiView = mRootView.findViewById(R.id.konfetti_view);
        // Runs after context is assigned above, because the method reads and writes preferences
        // through it.
        startKonfettiAnimation();

        ImageView firstImageView = mRootView.findViewById(R.id.first_image_view);
        TextView startTextView = mRootView.findViewById(R.id.start_text_view);
        startTextView.setTypeface(tfBold, Typeface.BOLD);

        ImageView storeImageView = mRootView.findViewById(R.id.store_image_view);
        TextView earnedTextView = mRootView.findViewById(R.id.earned_text_view);
        // The earned line stays visible only for free users whose stored challenge is 2 or equals
        // this dialog's, and only when today's key equals the stored date; every other case hides
        // it.
        if (Utility.isForFreeUser() && (currentChallengeId == 2 || challengeId == currentChallengeId)) {
            if (currentDatePlus1.equalsIgnoreCase(currentChallengeDate)) {
                earnedTextView.setTypeface(tfRegular, Typeface.NORMAL);

                String possiblePoints = "";
                ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
                SpannableString spannableString = new SpannableString(possiblePoints);

                earnedTextView.setText(possiblePoints);
            } else {
                earnedTextView.setVisibility(View.GONE);
            }
        } else {
            earnedTextView.setVisibility(View.GONE);
        }

        final LinearLayout bottomLayout = mRootView.findViewById(R.id.bottom_layout);
        TextView buyTextView = mRootView.findViewById(R.id.buy_text_view);
        buyTextView.setTypeface(tfRegular, Typeface.NORMAL);

        rupeeTextView = mRootView.findViewById(R.id.rupee_text_view);
        rupeeTextView.setTypeface(tfRegular, Typeface.NORMAL);

        TextView storeTextView = mRootView.findViewById(R.id.store_text_view);
        storeTextView.setTypeface(tfSemibold, Typeface.NORMAL);

        // These branches are separate ifs, but challengeId holds one value, so at most one of them
        // runs.
        if (challengeId == 1) {
            firstImageView.setImageResource(R.drawable.thumbs_up_big);
            startTextView.setText(R.string.great_start);

            storeImageView.setVisibility(View.VISIBLE);

            ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
            SpannableString spannableString = new SpannableString("Buy super foods from our store");
            spannableString.setSpan(imgSpan, 11, 12, 0);
            buyTextView.setText("Buy super foods from our store");

            String possiblePoints = "";
            imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
            spannableString = new SpannableString(possiblePoints);

            rupeeTextView.setText(possiblePoints);

            storeTextView.setText(R.string.visit_our_s);
        }

        if (challengeId == 2) {
            firstImageView.setImageResource(R.drawable.smiley);
            startTextView.setText(R.string.good_going);

            storeImageView.setVisibility(View.GONE);

            buyTextView.setText(R.string.want_to_bri);

            ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points);
            SpannableString spannableString = new SpannableString("Invite your friends for take up the challenge.");

            rupeeTextView.setText("Invite your friends for take up the challenge.");

            imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
            spannableString = new SpannableString("Invite");
            spannableString.setSpan(imgSpan, 5, 6, 0);

            storeTextView.setText("Invite");
        }

        if (challengeId == 3) {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.light_blue));

            firstImageView.setImageResource(R.drawable.hand_2);
            startTextView.setText(R.string.you_re_on_a_streak);

            storeImageView.setVisibility(View.GONE);

            // Paid users, or free users with a shop url, are sent to the store
            if (!Utility.isForFreeUser() || (url != null && !url.isEmpty() && url.contains("shop"))) {
                ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
                SpannableString spannableString = new SpannableString("You can use to buy super foods from our store");
                spannableString.setSpan(imgSpan, 11, 12, 0);
                buyTextView.setText(spannableString);

                String possiblePoints = "";
                imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
                spannableString = new SpannableString(possiblePoints);

                rupeeTextView.setText(possiblePoints);

                storeTextView.setText(R.string.visit_our_s);
            } else {
                // Free users whose url does not contain "shop" get consultation copy instead, and
                // the click handler then opens that consultation url.
                buyTextView.setText(R.string.we_think_you_are_ready_to_talk);
                rupeeTextView.setText(R.string.users_benefited_from_our_experts);
                storeTextView.setText(R.string.book_free_consultation1);
            }
        }

        if (challengeId == 4) {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow_orange_color));

            firstImageView.setImageResource(R.drawable.smiley);
            startTextView.setText(R.string.great_job_done);

            storeImageView.setVisibility(View.GONE);

            buyTextView.setText(R.string.special_offer);

            rupeeTextView.setText(R.string.offer_go_away);
            // The offer text is hidden by default and shown again below only together with the
            // countdown.
            rupeeTextView.setVisibility(View.GONE);

            storeTextView.setText(R.string.know_more);

            // The countdown appears only when this dialog is for the stored current challenge and
            // today's key matches its stored date.
            if (challengeId == currentChallengeId && currentDatePlus1.equalsIgnoreCase(currentChallengeDate)) {
                LinearLayout timingLayout = mRootView.findViewById(R.id.timing_layout);
                rupeeTextView.setVisibility(View.VISIBLE);
                timingLayout.setVisibility(View.VISIBLE);

                TextView hourTextView = mRootView.findViewById(R.id.hour_text_view);
                TextView hourValueTextView = mRootView.findViewById(R.id.hour_value_text_view);
                TextView minuteTextView = mRootView.findViewById(R.id.minute_text_view);
                TextView minuteValueTextView = mRootView.findViewById(R.id.minute_value_text_view);
                TextView secondTextView = mRootView.findViewById(R.id.second_text_view);
                TextView secondValueTextView = mRootView.findViewById(R.id.second_value_text_view);

                hourValueTextView.setTypeface(tfBold, Typeface.BOLD);
                minuteValueTextView.setTypeface(tfBold, Typeface.BOLD);
                secondValueTextView.setTypeface(tfBold, Typeface.BOLD);

                hourTextView.setTypeface(tfRegular, Typeface.NORMAL);
                minuteTextView.setTypeface(tfRegular, Typeface.NORMAL);
                secondTextView.setTypeface(tfRegular, Typeface.NORMAL);

                Date currentDate = new Date();
                Date endDate = Utility.getEnd(currentDate);
                // Passes the milliseconds between now and the Date that Utility.getEnd returns for
                // the same moment; 1 h 2 min 5 s left gives 3,725,000.
                countdownTimer((endDate.getTime() - currentDate.getTime()), hourValueTextView, minuteValueTextView, secondValueTextView);
            }
        }

        if (challengeId == 5) {
            firstImageView.setImageResource(R.drawable.hi_five);
            startTextView.setText(R.string.hi_five);

            storeImageView.setVisibility(View.GONE);

            buyTextView.setText(R.string.want_to_bri);

            ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points);
            SpannableString spannableString = new SpannableString("Invite your friends for take up the challenge.");

            rupeeTextView.setText("Invite your friends for take up the challenge.");

            imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
            spannableString = new SpannableString("Invite");
            spannableString.setSpan(imgSpan, 5, 6, 0);

            storeTextView.setText("Invite");
        }

        if (challengeId == 6) {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.light_blue));

            firstImageView.setImageResource(R.drawable.hand_1);
            startTextView.setText(R.string.just_one_mo);

            storeImageView.setVisibility(View.GONE);

            // Paid users, or free users with a shop url, are sent to the store
            if (!Utility.isForFreeUser() || (url != null && !url.isEmpty() && url.contains("shop"))) {
                ImageSpan imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
                SpannableString spannableString = new SpannableString("You can use to buy super foods from our store");
                spannableString.setSpan(imgSpan, 11, 12, 0);
                buyTextView.setText(spannableString);

                String possiblePoints = "";
                imgSpan = new ImageSpan(context, R.drawable.possible_points_2);
                spannableString = new SpannableString(possiblePoints);

                rupeeTextView.setText(possiblePoints);

                storeTextView.setText(R.string.visit_our_s);
            } else {
                // As with challenge 3, free users without a shop url see consultation copy, here
                // about protein experts.
                buyTextView.setText(R.string.talk_about_protein_experts);
                rupeeTextView.setText(R.string.users_benefited_from_our_experts);
                storeTextView.setText(R.string.book_free_consultation1);
            }
        }

        ImageView closeImageView = mRootView.findViewById(R.id.close_image_view);
        // Close only dismisses; no event is posted and nothing is opened.
        closeImageView.setOnClickListener(v -> dismiss());

        storeTextView.setOnClickListener(view -> {
            // Dismisses first, so the dialog closes even when the network check or url lookup
            // below ends in a toast.
            dismiss();

            if (!Utility.isOffline(context)) {
                // Challenges 1 and 4 read storeUrl fresh from preferences instead of using the url
                // field, and hand it to the host as a "superfood" interaction.
                if (challengeId == 1 || challengeId == 4) {
                    String storeUrl = AppPreference.getString("storeUrl", context);
                    if (storeUrl != null && !storeUrl.isEmpty()) {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("url", storeUrl);
                        homeScreenListener.onFragmentInteraction("superfood", bundle1);
                    } else {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                }

                if (challengeId == 2 || challengeId == 5) {
                    // The event label carries the step number, for example
                    // "challenge_day_2_invite" or "challenge_day_5_invite".
                    Utility.sendAppInvite(context, "challenge_day_" + challengeId + "_invite");
                }

                if (challengeId == 3 || challengeId == 6) {
                    if (url != null && !url.isEmpty()) {
                        // A consultation click is tracked as "book_consultation_day3" or
                        // "book_consultation_day6"; shop urls and paid users' urls are opened
                        // without this event.
                        if (Utility.isForFreeUser() && !url.contains("shop")) {
                            Utility.postEventTracker("book_consultation_day" + challengeId, "CLICK", context);
                        }
                        Intent videoActivityIntent = new Intent(context, HomeVideoActivity.class);
                        videoActivityIntent.putExtra("url", url);
                        startActivity(videoActivityIntent);
                    } else {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        });

        return mRootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time with a ClassCastException when the host does not implement
        // FragmentInteractionListener, rather than later when the store button calls it.
        try {
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        homeScreenListener = null;
    }

    /**
     * Plays confetti only while the "isShowAnimation" flag is true, and clears the flag before
     * animating, so later dialogs stay still until something sets it again. Any failure is
     * recorded to Crashlytics instead of breaking the dialog.
     */
    public final void startKonfettiAnimation() {
        try {
            if (AppPreference.getBoolean("isShowAnimation", context)) {
                AppPreference.putBoolean("isShowAnimation", false, context);
                Utility.startKonfettiAnimation(konfettiView);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Counts down from millis in one-second ticks and writes hours, minutes and seconds, each
     * padded to two digits, into the three views; hours wrap at 24 through the modulo.
     */
    public final void countdownTimer(long millis, TextView hourValueTextView, TextView minuteValueTextView, TextView secondValueTextView) {
        displayTime = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Decrements before formatting, so the first tick already shows one second less
                // than millis.
                displayTime = displayTime - 1000;

                // For example, displayTime 3,724,000 gives 3724 seconds, so second 4, minute 2 and
                // hour 1, shown as "01", "02" and "04".
                int second1 = (int) (displayTime / 1000) % 60;
                int minute1 = (int) ((displayTime / (1000 * 60)) % 60);
                int hour1 = (int) ((displayTime / (1000 * 60 * 60)) % 24);

                String text1 = hour1 + ":" + minute1 + ":" + second1;
                // The chain below pads each single-digit field with a leading "0" and leaves
                // two-digit fields as they are; all zeros is handled first and shown as "00" in
                // every view.
                if (text1.equals("0:0:0")) {
                    hourValueTextView.setText("00");
                    minuteValueTextView.setText("00");
                    secondValueTextView.setText("00");
                } else if (String.valueOf(hour1).length() == 1 && String.valueOf(minute1).length() == 1 && String.valueOf(second1).length() == 1) {
                    hourValueTextView.setText("0" + hour1);
                    minuteValueTextView.setText("0" + minute1);
                    secondValueTextView.setText("0" + second1);
                } else if (String.valueOf(hour1).length() == 1 && String.valueOf(minute1).length() == 1) {
                    hourValueTextView.setText("0" + hour1);
                    minuteValueTextView.setText("0" + minute1);
                    secondValueTextView.setText(second1 + "");
                } else if (String.valueOf(hour1).length() == 1 && String.valueOf(second1).length() == 1) {
                    hourValueTextView.setText("0" + hour1);
                    minuteValueTextView.setText(minute1 + "");
                    secondValueTextView.setText("0" + second1);
                } else if (String.valueOf(minute1).length() == 1 && String.valueOf(second1).length() == 1) {
                    hourValueTextView.setText(hour1 + "");
                    minuteValueTextView.setText("0" + minute1);
                    secondValueTextView.setText("0" + second1);
                } else if (String.valueOf(hour1).length() == 1) {
                    hourValueTextView.setText("0" + hour1);
                    minuteValueTextView.setText(minute1 + "");
                    secondValueTextView.setText(second1 + "");
                } else if (String.valueOf(minute1).length() == 1) {
                    hourValueTextView.setText(hour1 + "");
                    minuteValueTextView.setText("0" + minute1);
                    secondValueTextView.setText(second1 + "");
                } else if (String.valueOf(second1).length() == 1) {
                    hourValueTextView.setText(hour1 + "");
                    minuteValueTextView.setText(minute1 + "");
                    secondValueTextView.setText("0" + second1);
                } else {
                    hourValueTextView.setText(hour1 + "");
                    minuteValueTextView.setText(minute1 + "");
                    secondValueTextView.setText(second1 + "");
                }
            }

            public void onFinish() {
                // When time runs out, the offer text and the three value views are hidden while
                // their unit labels stay.
                rupeeTextView.setVisibility(View.GONE);
                hourValueTextView.setVisibility(View.GONE);
                minuteValueTextView.setVisibility(View.GONE);
                secondValueTextView.setVisibility(View.GONE);
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view goes away stops onTick and onFinish from touching views of
        // the old layout; nulling the field makes a second pass do nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name through Utility each time the dialog resumes.
        Utility.setScreenName("DialogFragment2");
    }
}
