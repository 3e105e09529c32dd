/*
 * Shows one day's challenge screen: two sample meal plates in a side-scrolling pager, a back
 * button, and a done button that records the day's activity as enrolled. Pressing done reads the
 * day's saved JSON from AppPreference under a key built from challengeId, adds the status and a
 * fixed answer, and saves it again. When online, it sends the same answer through MainController.
 * UIHandler then removes the pending status and answer fields from the shared jsonObject once a
 * reply for the same challenge arrives. The fragment also reports the result to a fragment tagged
 * "startChallengeFragment" through onActivityResult.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Day2Fragment extends Fragment {
    /**
     * Read from the "challengeId" argument; if the key is missing it stays 0, so the preference
     * key becomes "challengeDay0".
     */
    public int challengeId;
    public int activityAssociatedCoin;
    public int videoAssociatedCoin;
    /**
     * Holds the last parsed day record, shared between the done click and UIHandler, which edits
     * and saves it again after the server reply.
     */
    public JSONObject jsonObject;
    public FragmentInteractionListener homeScreenListener;
    public Context context;

    /**
     * Builds the whole screen here; every listener below captures context and challengeId as they
     * are once this method has run.
     */
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_day2, viewGroup, false);
        context = getContext();
        Typeface lato_bold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface lato_regular = ResourcesCompat.getFont(context, R.font.lato_regular);
        Typeface lato_semibold = ResourcesCompat.getFont(context, R.font.lato_semibold);

        // Each value is read only when its key is present, so a missing key leaves the field at
        // its previous value, which is 0 on a new instance.
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            if (arguments.containsKey("activityCoin")) {
                this.activityAssociatedCoin = arguments.getInt("activityCoin");
            }
            if (arguments.containsKey("videoCoin")) {
                this.videoAssociatedCoin = arguments.getInt("videoCoin");
            }
            if (arguments.containsKey("challengeId")) {
                this.challengeId = arguments.getInt("challengeId");
            }
        }

        TextView dayTextView = inflate.findViewById(R.id.day_text_view);
        dayTextView.setTypeface(lato_bold, Typeface.BOLD);

        TextView coinTextView = inflate.findViewById(R.id.coin_text_view);
        coinTextView.setTypeface(lato_semibold, Typeface.NORMAL);

        TextView headerTextView = inflate.findViewById(R.id.header_text_view);
        headerTextView.setTypeface(lato_regular, Typeface.NORMAL);

        TextView exampleTextView = inflate.findViewById(R.id.example_text_view);
        exampleTextView.setTypeface(lato_regular, Typeface.NORMAL);

        // Only the count of these strings reaches the pager; PlatesAdapter hands each page just
        // its position, not the text.
        List<String> viewPagerItem = new ArrayList<>();
        viewPagerItem.add("A bowl of dal with spinach  and 2 wheat parathas.");
        viewPagerItem.add("A bowl of curd with vegetables  and wheat parathas.");

        PagerAdapter viewPagerAdapter = new PlatesAdapter(getChildFragmentManager(), viewPagerItem);
        ViewPager viewPager = inflate.findViewById(R.id.plates_view_pager);
        viewPager.setAdapter(viewPagerAdapter);

        LinearLayout backImageLayout = inflate.findViewById(R.id.back_image_layout);
        // Pops the back stack only when hosted by HomeActivity; under any other host the button
        // does nothing.
        backImageLayout.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Shows the stored "totalCoin" value, although the card holding it is hidden on the next
        // lines.
        coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin", context)));
        CardView coinCardView = inflate.findViewById(R.id.coin_card_view);
        coinCardView.setVisibility(View.GONE);
        coinCardView.setOnClickListener(v -> {
            if (homeScreenListener != null) {
                homeScreenListener.onFragmentInteraction("coinDetailsFragment", null);
            }
        });

        ImageView doneImageView = inflate.findViewById(R.id.done_image_view);
        // Pressing done saves the answer locally first, then syncs it to the server when online,
        // then notifies the start-challenge fragment.
        doneImageView.setOnClickListener(v -> {
            // For example, challengeId 5 gives the key "challengeDay5", the same key UIHandler
            // writes back to.
            String dayKey = "challengeDay" + challengeId;
            String data = AppPreference.getString(dayKey, context);
            // With no saved record for the day, nothing is saved or sent, but the start-challenge
            // fragment below is still notified.
            if (data != null && !data.isEmpty()) {
                try {
                    // Leaving the screen comes before parsing, so a JSON error still closes the
                    // screen, and Crashlytics records it.
                    if (getActivity() instanceof HomeActivity) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    jsonObject = new JSONObject(data);
                    // The status and answer are only written when the record already has an
                    // "activity_details" object; otherwise the click saves nothing.
                    JSONObject activityObject = jsonObject.optJSONObject("activity_details");
                    if (activityObject != null) {
                        JSONArray answerArray;
                        JSONObject answerObject;
                        activityObject.put("status", "enrolled");
                        answerArray = new JSONArray();
                        answerObject = new JSONObject();
                        answerObject.put("question", "selected");
                        answerObject.put("answer", "possible plate");
                        answerArray.put(answerObject);
                        activityObject.put("activity_answer", answerArray);
                        // The status and answer go both inside "activity_details" and at the top
                        // level; only the top-level copies are removed after the server replies.
                        jsonObject.put("activity_details", activityObject);
                        jsonObject.put("activity_status", "enrolled");
                        jsonObject.put("activity_answer", answerArray);
                        // Saving before the network call keeps the answer on the device if the app
                        // is offline or the request fails.
                        AppPreference.putString(dayKey, jsonObject.toString(), context);
                        if (!Utility.isOffline(context)) {
                            Map<String, String> activityParam = new HashMap<>();
                            activityParam.put("challengeId", String.valueOf(challengeId));
                            activityParam.put("status", "enrolled");
                            activityParam.put("activity_data", answerArray.toString());
                            // The action code 163 must match the msg.what value that UIHandler
                            // checks, or the reply is ignored.
                            MainController.getMainController().processAction(163, new UIHandler(), activityParam);
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }

            // Looked up by tag on the host activity's fragment manager; if that fragment is
            // absent, no result is delivered.
            Fragment homeFragment = getActivity().getSupportFragmentManager().findFragmentByTag("startChallengeFragment");
            if (homeFragment != null) {
                Intent intent = new Intent();
                intent.putExtra("activityStatus", "enrolled");
                intent.putExtra("selected", "possible plate");
                // Calls onActivityResult on that fragment directly with request code 102 and an
                // intent holding the status and the selected answer.
                homeFragment.onActivityResult(102, Activity.RESULT_OK, intent);
            }
        });

        return inflate;
    }

    // Once the server confirms the activity data, drops the locally pending status and answer.
    public class UIHandler extends Handler {
        private UIHandler() {
            super();
        }

        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Only replies to action 163 are handled; other messages go only to the base Handler.
            if (msg.what == 163) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String data = bundle.getString("data");
                        if (data != null && !data.isEmpty()) {
                            JSONObject object = new JSONObject(data);
                            // The reply's "challenge_id" must equal this fragment's challengeId,
                            // and done must already have filled jsonObject, so a late reply for
                            // another challenge changes nothing.
                            if (jsonObject != null && challengeId == object.optInt("challenge_id")) {
                                jsonObject.remove("activity_status");
                                jsonObject.remove("activity_answer");
                                String dayKey = "challengeDay" + challengeId;
                                AppPreference.putString(dayKey, jsonObject.toString(), context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a PlatesFragment for each position and passes only the index; the pages are managed
     * by the child fragment manager.
     */
    public class PlatesAdapter extends FragmentStatePagerAdapter {
        public List<String> items;

        public PlatesAdapter(FragmentManager fm, List<String> items) {
            super(fm);
            this.items = items;
        }


        /**
         * Each page takes 70% of the pager's width, so with two items the second plate shows in
         * the remaining 30% beside the first.
         */
        public float getPageWidth(int position) {
            return 0.7f;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            Fragment f = new PlatesFragment();
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return items.size();
        }

    }

    /**
     * Hides the host's tab layout while this screen is visible; onStop shows it again, so the two
     * calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentInteractionListener; otherwise attaching
            // throws, and the coin card's click uses this reference.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why the coin card click checks for null before using it.
        homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name each time it resumes, not only when it is first created.
        Utility.setScreenName("Day2Fragment");
    }
}
