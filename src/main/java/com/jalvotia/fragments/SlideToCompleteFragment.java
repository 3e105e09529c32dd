/*
 * Shows a full-screen "did you do it?" card for one challenge day, picking the title and image
 * from the challenge id and the selected item passed in the arguments. Sliding the control, with a
 * HomeActivity host, marks the day complete in the JSON cached under "challengeDay<id>". If
 * online, it also sends the completion to the controller as action 163, then pops this fragment
 * and opens DialogFragment2 with the coin amounts. The jsonObject field carries that cached JSON
 * from the slide listener to UIHandler. When the server echoes the same challenge id, UIHandler
 * strips the top-level completion keys and saves the JSON again. onStart and onStop hide and
 * restore the tab layout while the card is visible.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ncorti.slidetoact.SlideToActView;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideToCompleteFragment extends Fragment {

    public Context context;
    public int activityAssociatedCoin;
    public int videoAssociatedCoin;
    public int challengeId;
    public String selectedItem;
    /**
     * Set only in the slide listener and read by UIHandler; it stays null when no cached JSON
     * exists for this challenge, and the handler then saves nothing.
     */
    public JSONObject jsonObject;
    public Typeface latoRegularTypeface;
    public String todayDateStr;
    public String currentChallengeDateStr;
    /**
     * Read from the "currentChallengeId" preference and compared with both 2 and challengeId when
     * deciding whether the free-user message shows.
     */
    public int currentChallengeDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_to_complete, container, false);
        context = getContext();

        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 and nothing is zero-padded, so the 5th of the first month
        // yields a string starting "5-0-". The stored currentChallengeDate must use the same
        // format for the equality test below to match.
        todayDateStr = currentDay + "-" + currentMonth + "-" + currentYear;

        currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
        currentChallengeDay = AppPreference.getInt("currentChallengeId", context);

        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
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
            if (bundle.containsKey("selectedItem")) {
                selectedItem = bundle.getString("selectedItem");
            }
        }
        ImageView selectedImageView = view.findViewById(R.id.selected_image_view);
        TextView foodTitleTextView = view.findViewById(R.id.food_title_text_view);
        foodTitleTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        TextView foodMessageTextView = view.findViewById(R.id.food_message_text_view);
        // The message stays visible only for a free user when the stored current day is 2 or
        // equals this challenge, and today's string equals the stored date ignoring case. Every
        // other combination hides it.
        if (Utility.isForFreeUser()) {
            if (currentChallengeDay == 2 || challengeId == currentChallengeDay) {
                if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                    // Only the typeface is set here; visibility is left as the layout defines it.
                    foodMessageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                } else {
                    foodMessageTextView.setVisibility(View.GONE);
                }
            } else {
                foodMessageTextView.setVisibility(View.GONE);
            }
        } else {
            foodMessageTextView.setVisibility(View.GONE);
        }
        // An absent or empty item leaves the layout's default title and image. Challenge ids other
        // than 1, 2, 5 and 6 also change nothing.
        if (selectedItem != null && !selectedItem.isEmpty()) {
            if (challengeId == 1) {
                // The item is lower-cased here, so "Coconut Water" gives "Have you had your
                // coconut water yet?".
                foodTitleTextView.setText("Have you had your " + selectedItem.toLowerCase() + " yet?");
                // An item with no matching case keeps the layout's default image, while the title
                // above is still set.
                switch (selectedItem) {
                    case "Coconut Water":
                        selectedImageView.setImageResource(R.drawable.coconut_extra_large);
                        break;
                    case "Salad":
                        selectedImageView.setImageResource(R.drawable.salad_extralarge);
                        break;
                    case "Eggs":
                        selectedImageView.setImageResource(R.drawable.eggs_extra_large);
                        break;
                    case "Milk":
                        selectedImageView.setImageResource(R.drawable.milk_extra_large);
                        break;
                    case "Nuts":
                        selectedImageView.setImageResource(R.drawable.nuts_extra_large);
                        break;
                    case "Fruits":
                        selectedImageView.setImageResource(R.drawable.fruits_extra_large);
                        break;
                }
            }
            // Challenge 2 uses a fixed image and title, but still needs a non-empty selectedItem
            // because of the enclosing check.
            if (challengeId == 2) {
                selectedImageView.setImageResource(R.drawable.possible_plate);
                foodTitleTextView.setText(R.string.did_ypu_have_possible_plate_today);
            }
            if (challengeId == 5) {
                foodTitleTextView.setText(R.string.hack_for_today);
                switch (selectedItem) {
                    case "Have right cutlery":
                        selectedImageView.setImageResource(R.drawable.cutlery_extra_large);
                        break;
                    case "Have salads / soups / buttermilk before meals":
                        selectedImageView.setImageResource(R.drawable.soups_extra_large);
                        break;
                    case "Eat rice in a bowl":
                        selectedImageView.setImageResource(R.drawable.rice_extra_large);
                        break;
                    case "Drink a glass of water before meals":
                        selectedImageView.setImageResource(R.drawable.water_extra_large);
                        break;
                    case "Make unhealthy foods invisible and healthy foods accessible":
                        selectedImageView.setImageResource(R.drawable.uh_foods_extra_large);
                        break;
                }
            }
            if (challengeId == 6) {
                // Unlike challenge 1, the item keeps its original case in this title.
                foodTitleTextView.setText("Have you had " + selectedItem + " today?");
                switch (selectedItem) {
                    case "Milk":
                        selectedImageView.setImageResource(R.drawable.milk_extra_large);
                        break;
                    case "Eggs":
                        selectedImageView.setImageResource(R.drawable.eggs_extra_large);
                        break;
                    case "Legumes / Pulses":
                        selectedImageView.setImageResource(R.drawable.legumes_extra_large);
                        break;
                    case "Paneer":
                        selectedImageView.setImageResource(R.drawable.paneer_extralarge);
                        break;
                    case "Soya":
                        selectedImageView.setImageResource(R.drawable.soya_extra_large);
                        break;
                }
            }
        }

        ImageView closeImageView = view.findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(v -> {
            // Closing pops the back stack only when the host is HomeActivity; under any other host
            // the tap does nothing.
            if (getActivity() instanceof HomeActivity) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        SlideToActView slideToActView = view.findViewById(R.id.slide_to_complete_view);
        slideToActView.setRotateIcon(false);
        slideToActView.setIconColor(getResources().getColor(R.color.Black));
        slideToActView.setOuterColor(getResources().getColor(R.color.Black));
        slideToActView.setSliderIcon(R.drawable.icons8_back_2_1);

        // All completion handling, including the local save and the coin dialog, runs only when
        // the host is HomeActivity.
        slideToActView.setOnSlideCompleteListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                if (Utility.isForFreeUser()) {
                    // The event name embeds the id, so challenge 3 is tracked as
                    // "complete_day3_activity".
                    Utility.postEventTracker("complete_day" + challengeId + "_activity", "CLICK", context);
                }

                String challengeDayStr = AppPreference.getString("challengeDay" + challengeId, context);
                if (challengeDayStr != null && !challengeDayStr.isEmpty()) {
                    try {
                        jsonObject = new JSONObject(challengeDayStr);
                        JSONObject activityDetailsObject = jsonObject.optJSONObject("activity_details");
                        JSONArray activityDataArray = null;
                        if (activityDetailsObject != null) {
                            // Completion is written both into the nested activity_details object
                            // and as top-level activity_status. Non-empty answers are copied to a
                            // top-level activity_answer, and those two top-level keys are what
                            // UIHandler later removes.
                            activityDetailsObject.put("status", "complete");
                            activityDataArray = activityDetailsObject.optJSONArray("activity_answer");
                            jsonObject.put("activity_details", activityDetailsObject);
                            jsonObject.put("activity_status", "complete");
                            if (activityDataArray != null && activityDataArray.length() > 0) {
                                jsonObject.put("activity_answer", activityDataArray);
                            }
                        }
                        // The JSON is saved before any network call, so the completion persists
                        // offline. When a cached entry has no activity_details, it is saved back
                        // unchanged.
                        AppPreference.putString("challengeDay" + challengeId, jsonObject.toString(), context);
                        // When offline, no request is sent and the top-level keys stay in the
                        // saved JSON, because only UIHandler removes them.
                        if (!Utility.isOffline(context)) {
                            Map<String, String> params = new HashMap<>();
                            params.put("challengeId", String.valueOf(challengeId));
                            params.put("status", "complete");
                            if (activityDataArray != null && activityDataArray.length() > 0) {
                                params.put("activity_data", activityDataArray.toString());
                            }
                            // 163 matches the case UIHandler handles; activity_data carries the
                            // answers array as a JSON string only when it is non-empty.
                            MainController.getMainController().processAction(163, new UIHandler(), params);
                        }
                    } catch (Exception e) {
                        // A parse or put failure is only recorded; the status change, back-stack
                        // pop and coin dialog below still run.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                if (Utility.isForFreeUser()) {
                    if (currentChallengeDay == 2 || challengeId == currentChallengeDay) {
                        if (todayDateStr != null) {
                            todayDateStr.equalsIgnoreCase(currentChallengeDateStr);
                        }
                    }
                }
                // The isShowAnimation flag is set on every completion, online or offline, just
                // before the challenge status is changed to "complete".
                AppPreference.putBoolean("isShowAnimation", true, context);
                Utility.changeChallengeStatus(context, challengeId, null, "complete");
                // The pop and the dialog use separate transactions on the same manager; the coin
                // dialog is shown even though this fragment is being removed.
                getActivity().getSupportFragmentManager().popBackStack();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                DialogFragment2 dialogFragment2 = new DialogFragment2();
                Bundle coinBundle = new Bundle();
                // The coin amounts and challenge id are passed on exactly as this fragment
                // received them, 0 for any that were absent.
                coinBundle.putInt("activityCoin", activityAssociatedCoin);
                coinBundle.putInt("videoCoin", videoAssociatedCoin);
                coinBundle.putInt("challengeId", challengeId);
                dialogFragment2.setArguments(coinBundle);
                dialogFragment2.show(fragmentTransaction, "store_alert");
            }
        });

        return view;
    }


    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 163:
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String jsonStr = bundle.getString("data");
                            if (jsonStr != null && !jsonStr.isEmpty()) {
                                JSONObject responseObject = new JSONObject(jsonStr);
                                // optInt returns 0 when challenge_id is missing, so a reply
                                // without it never matches a non-zero challengeId, and nothing is
                                // rewritten.
                                if (jsonObject != null && challengeId == responseObject.optInt("challenge_id")) {
                                    // Only the top-level copies are removed; activity_details
                                    // keeps its "complete" status in the resaved JSON.
                                    jsonObject.remove("activity_status");
                                    jsonObject.remove("activity_answer");
                                    AppPreference.putString("challengeDay" + challengeId, jsonObject.toString(), context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is recorded to Crashlytics and the stored JSON keeps its
                        // top-level keys.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden on start and restored in onStop, so the tabs stay out of view only while this
        // fragment is started.
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("SlideToCompleteFragment");
    }

}
