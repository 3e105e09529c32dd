/*
 * Shows a dialog that confirms the user's chosen item for a challenge day, and saves that choice
 * as an enrollment when the done button is tapped. onCreateView reads the fragment arguments and
 * stored preferences, then sets the title, image and activity text by challengeId (1, 5 or 6) and
 * selectedItem. On tap, the JSON stored under "challengeDay" plus the challenge id is marked
 * enrolled with the answer, saved back and, when online, sent through MainController action 163;
 * the fragment tagged "startChallengeFragment" is also told of the result. UIHandler takes the
 * reply and trims the saved JSON through the shared jsonObject field.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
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

public class DialogFragment1 extends DialogFragment {

    public Typeface latoRegularTypeface;
    public String selectedItem;
    public FragmentInteractionListener homeScreenListener;
    public int activityAssociatedCoin;
    public int videoAssociatedCoin;
    public String activityStatus;
    /**
     * Comes from the "challengeId" argument and stays 0 when that key is absent. It picks the text
     * branch and also suffixes the preference key for this day's stored JSON.
     */
    public int challengeId;
    /**
     * Read from the "currentChallengeId" preference. It is compared with 2 and with challengeId to
     * decide whether the "today" wording may be shown.
     */
    public int currentChallengeDay;
    public String todayDateStr;
    public Context context;
    public String currentChallengeDateStr;

    public DialogFragment1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog1, container, false);
        context = getContext();

        // Date key in the form day-month-year (month is zero based)
        Calendar calendar2 = Calendar.getInstance();
        int date2 = calendar2.get(Calendar.DATE);
        int month2 = calendar2.get(Calendar.MONTH);
        int year2 = calendar2.get(Calendar.YEAR);
        todayDateStr = date2 + "-" + month2 + "-" + year2;

        // Compared with todayDateStr as text, so it only matches when it was stored in the same
        // day-month-year form with a zero-based month, such as "5-2-" followed by the year for the
        // fifth day of the third month.
        currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
        currentChallengeDay = AppPreference.getInt("currentChallengeId", context);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        // getDialog is null when the fragment is not shown as a dialog; the window styling is then
        // skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent inset background with a dimmed backdrop
                Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
                // Leaves a 24 pixel transparent margin on every side of the dialog content.
                InsetDrawable insetDrawable = new InsetDrawable(drawable, 24);
                window.setBackgroundDrawable(insetDrawable);
                // A dim amount of 0.9 makes the screen behind the dialog almost fully dark.
                window.setDimAmount(0.9f);
            }
        }

        // Each argument is optional. A missing key leaves the field at 0 or null, and a
        // challengeId of 0 matches none of the branches below.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("activityCoin")) {
                activityAssociatedCoin = bundle.getInt("activityCoin");
            }
            if (bundle.containsKey("videoCoin")) {
                videoAssociatedCoin = bundle.getInt("videoCoin");
            }
            if (bundle.containsKey("activityStatus")) {
                activityStatus = bundle.getString("activityStatus");
            }
            if (bundle.containsKey("challengeId")) {
                challengeId = bundle.getInt("challengeId");
            }
            if (bundle.containsKey("selectedItem")) {
                selectedItem = bundle.getString("selectedItem");
            }
        }

        TextView feedbackTitle = rootView.findViewById(R.id.good_text_view);
        feedbackTitle.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        TextView todayTextView = rootView.findViewById(R.id.today_text_view);
        todayTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

        ImageView selectedImage = rootView.findViewById(R.id.selected_image_view);
        // A null or empty selection skips every branch, so the title, text and image keep their
        // layout defaults.
        if (selectedItem != null && !selectedItem.isEmpty()) {
            //this is day 1
            if (challengeId == 1) {
                feedbackTitle.setText(R.string.good_choice);
                // The "today" wording needs three things: a free user, a stored day of 2 or equal
                // to this challenge, and a stored date equal to today. For example, challengeId 1,
                // stored day 1, matching dates and "Milk" give "Your activity for today is to have
                // a milk". If any of these fails, the text becomes "Your activity for day 1 is to
                // have a milk".
                if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay)) {
                    if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                        String todayStr = "Your activity for today is to have a " + selectedItem.toLowerCase();
                        ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_20);
                        SpannableString spannableString = new SpannableString(todayStr);
                        spannableString.setSpan(imageSpan, todayStr.length() - 1, todayStr.length(), 0);
                        todayTextView.setText(todayStr);
                    } else
                        todayTextView.setText("Your activity for day " + challengeId + " is to have a " + selectedItem.toLowerCase());
                } else
                    todayTextView.setText("Your activity for day " + challengeId + " is to have a " + selectedItem.toLowerCase());
                // The match is exact and case-sensitive. An item not listed leaves the image view
                // as the layout set it.
                switch (selectedItem) {
                    case "Milk": {
                        selectedImage.setImageResource(R.drawable.milk_large);
                        break;
                    }
                    case "Nuts": {
                        selectedImage.setImageResource(R.drawable.nuts_large);
                        break;
                    }
                    case "Eggs": {
                        selectedImage.setImageResource(R.drawable.eggs_large);
                        break;
                    }
                    case "Coconut Water": {
                        selectedImage.setImageResource(R.drawable.coconut_extra_large);
                        break;
                    }
                    case "Fruits": {
                        selectedImage.setImageResource(R.drawable.fruits_large);
                        break;
                    }
                    case "Salad": {
                        selectedImage.setImageResource(R.drawable.salad_large);
                        break;
                    }
                }
            }
            // These are separate ifs rather than else-ifs, but only one can match, because
            // challengeId has a single value.
            if (challengeId == 5) {
                feedbackTitle.setText(R.string.that_brave);
                String todayStr = "";
                String dayStr = "";
                // Both strings start empty, so an item not listed here ends with the text view set
                // to an empty string.
                switch (selectedItem) {
                    case "Eat rice in a bowl": {
                        selectedImage.setImageResource(R.drawable.rice_large);
                        todayStr = "Your activity for today is eat rice in a bowl";
                        dayStr = "Your activity for day " + challengeId + " is eat rice in a bowl";

                        break;
                    }
                    case "Have salads / soups / buttermilk before meals": {
                        selectedImage.setImageResource(R.drawable.soups_large);
                        dayStr = "Your activity for day " + challengeId + " is have salads / soups / buttermilk before meals";
                        todayStr = "Your activity for today is have salads / soups / buttermilk before meals";
                        break;
                    }
                    case "Drink a glass of water before meals": {
                        selectedImage.setImageResource(R.drawable.water_large);
                        dayStr = "Your activity for day " + challengeId + " is to drink a glass of water before meals";
                        todayStr = "Your activity for today is to drink a glass of water before meals";
                        break;
                    }
                    case "Have right cutlery": {
                        selectedImage.setImageResource(R.drawable.cutlery_large);
                        dayStr = "Your activity for day " + challengeId + " is have right cutlery";
                        todayStr = "Your activity for today is have right cutlery";
                        break;
                    }
                    case "Make unhealthy foods invisible and healthy foods accessible": {
                        selectedImage.setImageResource(R.drawable.uh_foods_large);
                        dayStr = "Your activity for day " + challengeId + " is make unhealthy foods invisible and healthy foods accessible";
                        todayStr = "Your activity for today is make unhealthy foods invisible and healthy foods accessible";
                        break;
                    }
                }

                if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay)) {
                    if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                        ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_20);
                        SpannableString spannableString = new SpannableString(todayStr);
                        spannableString.setSpan(imageSpan, todayStr.length() - 1, todayStr.length(), 0);
                        todayTextView.setText(todayStr);
                    } else
                        todayTextView.setText(dayStr);
                } else
                    todayTextView.setText(dayStr);

            }
            // For challenge 6 the text does not depend on the selection; only the image does.
            if (challengeId == 6) {
                feedbackTitle.setText(R.string.enjoy_your_meal);
                if (Utility.isForFreeUser() && (currentChallengeDay == 2 || challengeId == currentChallengeDay)) {
                    if (todayDateStr != null && todayDateStr.equalsIgnoreCase(currentChallengeDateStr)) {
                        String todayStr = "Your activity for today is to have protein rich meal";
                        ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_20);
                        SpannableString spannableString = new SpannableString(todayStr);
                        spannableString.setSpan(imageSpan, todayStr.length() - 1, todayStr.length(), 0);
                        todayTextView.setText(todayStr);
                    } else
                        todayTextView.setText("Your activity for day " + challengeId + " is to have protein rich meal");
                } else
                    todayTextView.setText("Your activity for day " + challengeId + " is to have protein rich meal");
                switch (selectedItem) {
                    case "Milk": {
                        selectedImage.setImageResource(R.drawable.milk_large);
                        break;
                    }
                    case "Soya": {
                        selectedImage.setImageResource(R.drawable.soya_large);
                        break;
                    }
                    case "Eggs": {
                        selectedImage.setImageResource(R.drawable.eggs_large);
                        break;
                    }
                    case "Legumes / Pulses": {
                        selectedImage.setImageResource(R.drawable.legumes_large);
                        break;
                    }
                    case "Paneer": {
                        selectedImage.setImageResource(R.drawable.paneer_large);
                        break;
                    }
                }
            }
        }
        ImageView doneImageView = rootView.findViewById(R.id.done_image_view);
        doneImageView.setOnClickListener(view -> {
            // homeScreenListener is set in onAttach and cleared in onDetach, so taps made while
            // detached do nothing.
            if (homeScreenListener != null) {
                // When nothing is stored for this day, the update and dismiss are skipped, but
                // startChallengeFragment is still notified below.
                String status = AppPreference.getString("challengeDay" + challengeId, context);
                if (status != null && !status.isEmpty()) {
                    try {
                        // The back stack is popped only when the host is HomeActivity, and this
                        // happens before the stored JSON is parsed.
                        if (getActivity() instanceof HomeActivity)
                            getActivity().getSupportFragmentManager().popBackStack();
                        // Kept in a field so that UIHandler can edit and re-save the same object
                        // once the server replies.
                        jsonObject = new JSONObject(status);
                        JSONObject activityJsonObj = jsonObject.optJSONObject("activity_details");
                        // Without activity_details nothing is saved or sent, but the dialog is
                        // still dismissed.
                        if (activityJsonObj != null) {
                            activityJsonObj.put("status", "enrolled");
                            JSONArray answerJsonArray = new JSONArray();
                            JSONObject innerJsonObj = new JSONObject();
                            innerJsonObj.put("question", "selected");
                            innerJsonObj.put("answer", selectedItem);
                            answerJsonArray.put(innerJsonObj);
                            // The answer array is written both inside activity_details and at the
                            // top level. The top-level activity_status and activity_answer stay in
                            // storage until a matching reply to action 163 removes them.
                            activityJsonObj.put("activity_answer", answerJsonArray);

                            jsonObject.put("activity_details", activityJsonObj);
                            jsonObject.put("activity_status", "enrolled");
                            jsonObject.put("activity_answer", answerJsonArray);
                            AppPreference.putString("challengeDay" + challengeId, jsonObject.toString(), context);

                            // When offline the choice is only saved locally, and the top-level
                            // fields stay in place.
                            if (!Utility.isOffline(context)) {
                                Map<String, String> submitObj = new HashMap<>();
                                submitObj.put("challengeId", String.valueOf(challengeId));
                                submitObj.put("status", "enrolled");
                                submitObj.put("activity_data", answerJsonArray.toString());
                                // Action 163 matches the msg.what that UIHandler checks. The
                                // handler is created here, on the thread running the click.
                                MainController.getMainController().processAction(163, new UIHandler(), submitObj);
                            }
                        }
                        dismiss();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
                // Request code 102 with RESULT_OK carries the enrolled status and the selection to
                // the fragment tagged "startChallengeFragment", if it exists.
                Fragment startChallengeFragment = getActivity().getSupportFragmentManager().findFragmentByTag("startChallengeFragment");
                if (startChallengeFragment != null) {
                    Intent intent = new Intent();
                    intent.putExtra("activityStatus", "enrolled");
                    intent.putExtra("selected", selectedItem);
                    startChallengeFragment.onActivityResult(102, Activity.RESULT_OK, intent);
                }
            }
        });
        return rootView;
    }

    /**
     * Null until a tap parses the stored status. UIHandler checks it for null before editing it.
     */
    public JSONObject jsonObject;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context must implement FragmentInteractionListener. Otherwise the cast
            // failure is thrown again with its own message, which stops the attach.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns any later done taps into no-ops.
        homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name every time the fragment resumes.
        Utility.setScreenName("DialogFragment1");
    }

    /**
     * An inner class, so it reads this fragment's jsonObject, challengeId and context. Its private
     * constructor means only this fragment creates it.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 163) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String data = bundle.getString("data");
                        if (data != null && !data.isEmpty()) {
                            JSONObject responseJsonObj = new JSONObject(data);
                            // optInt returns 0 when "challenge_id" is missing, so a reply without
                            // it never matches a real challenge. jsonObject is the object saved by
                            // the last tap.
                            if (jsonObject != null && challengeId == responseJsonObj.optInt("challenge_id")) {
                                // Only the top-level copies are removed. activity_details keeps
                                // the enrolled status and the answer in the re-saved JSON.
                                jsonObject.remove("activity_status");
                                jsonObject.remove("activity_answer");
                                AppPreference.putString("challengeDay" + challengeId, jsonObject.toString(), context);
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

}
