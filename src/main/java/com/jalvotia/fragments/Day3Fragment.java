/*
 * Shows a writing activity for one challenge day: challengeId 7 asks the user to share their
 * experience, and any other id asks why they chose their goal, with a pager of community posts
 * beneath. Arguments set the coins, challenge id and goal, and the community posts are first drawn
 * from a cached preference string, then redrawn when MainController answers action 170 or 171
 * through UIHandler. Pressing Done checks the text, marks the stored challenge JSON complete and
 * saves it, and when online sends action 163, whose reply clears the pending-sync fields again. It
 * then either opens a follow-up dialog straight away or, when sharing is ticked, posts action 172
 * and opens the dialog only after a successful reply.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement FragmentInteractionListener, because onAttach casts the context
 * to it, and all navigation here goes through the host's support FragmentManager.
 */
public class Day3Fragment extends Fragment {

    /**
     * Receives the results of the MainController actions started here, keyed by msg.what: 163
     * syncs the completion, 170 and 171 load community posts, and 172 shares the answer.
     */
    public UIHandler uiHandler;
    public EditText contentEditText;
    public String selectedItem, todayDateStr, currentChallengeDateStr;
    /**
     * Each keeps 0 when the arguments bundle lacks its key. challengeId 7 picks the
     * share-experience branch, and any other value picks the why-prompt branch.
     */
    public int activityAssociatedCoin=0, videoAssociatedCoin=0, challengeId=0, currentChallengeDay=0;
    public Context context;
    public TextView coinTextView;
    public LinearLayout communityLayout;
    public ViewPager communityViewPager;
    public ProgressBar progressBar;
    /**
     * Holds the challenge record last written by Done. It is assigned before action 163 is posted,
     * so the 163 reply can strip its pending fields.
     */
    public JSONObject jsonObject;

    public Day3Fragment() {
    }

    /**
     * Set in onAttach and cleared in onDetach, so callers check for null before using it.
     */
    public FragmentInteractionListener homeScreenListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails with ClassCastException when the host does not implement the
            // listener, so a wrong host fails at attach time rather than at the first click.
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
    public void onStart() {
        super.onStart();
        // Paired with onStop: the tab layout stays hidden only while this fragment is started.
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Brings back the tab layout hidden in onStart.
        Utility.showTabLayout(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view reference and listener is rebuilt on every inflate, and the handler is created
        // here on the thread that inflates the view.
        View view= inflater.inflate(R.layout.fragment_day3, container, false);
        context=getContext();
        uiHandler=new UIHandler();
        Calendar calendar = Calendar.getInstance();
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, so day 5 of the first month gives "5-0-" followed by
        // the year; this form is compared with the stored challenge date at 276.
        todayDateStr=day+"-"+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.YEAR);

        currentChallengeDateStr=AppPreference.getString("currentChallengeDate",context);
        // Read from the "currentChallengeId" preference, so it is the user's current challenge
        // day, which may differ from challengeId in the arguments.
        currentChallengeDay=AppPreference.getInt("currentChallengeId",context);

        Typeface lato_bold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface lato_regular = ResourcesCompat.getFont(context, R.font.lato_regular);
        Typeface lato_semibold = ResourcesCompat.getFont(context, R.font.lato_semibold);

        Bundle bundle=getArguments();
        if (bundle!=null){
            if (bundle.containsKey("activityCoin")){
                activityAssociatedCoin=bundle.getInt("activityCoin");
            }
            if (bundle.containsKey("videoCoin")){
                videoAssociatedCoin=bundle.getInt("videoCoin");
            }
            if (bundle.containsKey("challengeId")){
                challengeId=bundle.getInt("challengeId");
            }
            if (bundle.containsKey("selectedItem")){
                selectedItem=bundle.getString("selectedItem");
            }
        }
        progressBar =  view.findViewById(com.facebook.R.id.progress_bar);
        communityLayout=view.findViewById(R.id.community_layout);
        communityViewPager=view.findViewById(R.id.community_view_pager);

        TextView dayTextView= view.findViewById(R.id.day_text_view);
        dayTextView.setTypeface(lato_bold, Typeface.BOLD);

        coinTextView= view.findViewById(R.id.coin_text_view);
        coinTextView.setTypeface(lato_semibold, Typeface.NORMAL);

        LinearLayout backImageLayout= view.findViewById(R.id.back_image_layout);
        // Back pops the top back-stack entry only when the host is HomeActivity; otherwise the tap
        // does nothing.
        backImageLayout.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin",context)));

        CardView coinCardView=view.findViewById(R.id.coin_card_view);
        // The card starts hidden, and its listener asks the host to open "coinDetailsFragment".
        coinCardView.setVisibility(View.GONE);
        coinCardView.setOnClickListener(v -> {
            if (homeScreenListener!=null){
                homeScreenListener.onFragmentInteraction("coinDetailsFragment",null);
            }
        });

        // imageId stays 0 when the goal is null, empty or not one of the four listed labels, and 0
        // later selects the plain-text subheader.
        int imageId = 0;
        if (selectedItem!=null && !selectedItem.isEmpty()){
            switch (selectedItem) {
                case "Healthy Lifestyle":
                    imageId = R.drawable.heart_red;
                    break;
                case "Look Better":
                    imageId = R.drawable.smiley2;
                    break;
                case "Improve Strength":
                    imageId = R.drawable.muscles;
                    break;
                case "Lose Weight":
                    imageId = R.drawable.smiley1;
                    break;
            }
        }

        TextView subHeaderTextView= view.findViewById(R.id.sub_header_text_view);
        subHeaderTextView.setTypeface(lato_regular, Typeface.NORMAL);

        TextView headerTextView= view.findViewById(R.id.header_text_view);
        headerTextView.setTypeface(lato_regular, Typeface.NORMAL);

        CheckBox shareCheckBox= view.findViewById(R.id.share_check_box);
        shareCheckBox.setTypeface(lato_regular, Typeface.NORMAL);

        TextView communityTextView= view.findViewById(R.id.community_text_view);
        communityTextView.setTypeface(lato_semibold, Typeface.NORMAL);

        TextView doneTextView= view.findViewById(R.id.done_text_view);
        doneTextView.setTypeface(lato_semibold, Typeface.NORMAL);

        String communityData=null;
        // Both branches draw the cached posts first, at 227, and then request fresh ones; the
        // reply redraws the pager and replaces the cache in UIHandler.
        if (challengeId==7) {
            communityData = AppPreference.getString("storiesFromCommunity",context);
            MainController.getMainController().processAction(171, uiHandler, null);

            dayTextView.setText(R.string.day7_activity);

            subHeaderTextView.setText(R.string.write_a_bit);
            headerTextView.setText(R.string.share_your_experience);

            communityTextView.setText(R.string.stroies_from_community);
            doneTextView.setText(R.string.next_text);

            shareCheckBox.setVisibility(View.GONE);

        }else {
            communityData = AppPreference.getString("whyFromCommunity",context);
            MainController.getMainController().processAction(170, uiHandler, null);

            shareCheckBox.setVisibility(View.GONE);

            // The ImageSpan below replaces exactly one character, so this prefix must keep its two
            // spaces and length for the icon to land between "to" and the goal.
            String text1="Why do you want to  "+selectedItem;
            if (imageId!=0){
                // the second space before the goal text is replaced by the goal icon
                ImageSpan imageSpan = new ImageSpan(context,imageId);
                SpannableString spannableString = new SpannableString(text1);
                // Counting from zero, "Why do you want to  " has its first space after "to" at 18
                // and its second at 19, so the span 19 to 20 covers only that second space.
                spannableString.setSpan(imageSpan, 19, 20, 0);
                subHeaderTextView.setText(spannableString);
            }else {
                subHeaderTextView.setText(text1);
            }

            ImageSpan imageSpan = new ImageSpan(context,R.drawable.possible_points_20);
            SpannableString spannableString = new SpannableString("Share it with the community");
            spannableString.setSpan(imageSpan, 26, 27, 0);
            shareCheckBox.setText("Share it with the community");

        }

        contentEditText= view.findViewById(R.id.content_edit_text);
        contentEditText.setTypeface(lato_regular, Typeface.NORMAL);

        // Draws the cached posts straight away, so the pager has content before the 170 or 171
        // reply arrives.
        setCommunityView(communityData);
        doneTextView.setOnClickListener(v -> {
            // Done does nothing when this challenge has no stored record under "challengeDay" plus
            // its id.
            String supplementJson= AppPreference.getString("challengeDay" +challengeId,context);
            if (supplementJson!=null && !supplementJson.isEmpty()){
                try {
                    String content=contentEditText.getText().toString();
                    // Empty text stops here with a toast, before anything is saved.
                    if (content.isEmpty()){
                        Toast.makeText(context,R.string.write_your_answer, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Sharing, which is always the case for challenge 7 and the ticked box for
                    // challenge 3, needs a connection. It is checked before saving so an offline
                    // share leaves the record untouched.
                    if (((challengeId == 3 && shareCheckBox.isChecked()) || (challengeId == 7)) && Utility.isOffline(context)){
                        Toast.makeText(context,R.string.connect_internet_share_with_community, Toast.LENGTH_LONG).show();
                        return;
                    }

                    jsonObject=new JSONObject(supplementJson);
                    // Without activity_details nothing is saved or sent, but the navigation after
                    // this block still runs.
                    JSONObject activityObj = jsonObject.optJSONObject("activity_details");
                    if (activityObj != null) {
                        if (Utility.isForFreeUser()) {
                            Utility.postEventTracker("complete_day" + challengeId + "_activity","CLICK",context);
                        }
                        activityObj.put("status","complete");
                        JSONArray ansArray= new JSONArray();
                        JSONObject ansObj= new JSONObject();
                        // For challenge 3 the array is [{question "selected", answer goal},
                        // {question prompt, answer text}]; for 7 it holds the single experience
                        // answer; any other id leaves it empty.
                        if (challengeId == 3) {
                            JSONObject selectedObj=new JSONObject();
                            selectedObj.put("question","selected");
                            selectedObj.put("answer",selectedItem);

                            ansArray.put(selectedObj);

                            ansObj.put("question","That’s great! Let’s think deeper.");
                            ansObj.put("answer",contentEditText.getText().toString());
                            ansArray.put(ansObj);
                        }else if (challengeId == 7) {
                            ansObj.put("question","Share your experience with the community");
                            ansObj.put("answer",contentEditText.getText().toString());
                            ansArray.put(ansObj);
                        }
                        activityObj.put("activity_answer", ansArray);
                        jsonObject.put("activity_details", activityObj);
                        // The top-level activity_status and activity_answer copies mark a
                        // completion not yet confirmed by the server. The 163 reply removes them,
                        // so offline saves keep them.
                        jsonObject.put("activity_status","complete");
                        jsonObject.put("activity_answer", ansArray);
                        AppPreference.putString("challengeDay" +challengeId,jsonObject.toString(),context);

                        // Records the completion through Utility in addition to the JSON saved
                        // just above.
                        Utility.changeChallengeStatus(context, challengeId, null, "complete");

                        if (Utility.isForFreeUser()) {
                            if ((currentChallengeDay == 2 || challengeId == currentChallengeDay) && (todayDateStr != null &&  todayDateStr.equalsIgnoreCase(currentChallengeDateStr))) {
                            }
                        }

                        // The server update is skipped offline, and the saved record then keeps
                        // its pending top-level fields.
                        if (!Utility.isOffline(context)) {
                            Map<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("challengeId",String.valueOf(challengeId));
                            paramsMap.put("status","complete");
                            paramsMap.put("activity_data",ansArray.toString());
                            // The 163 reply checks that its challenge_id matches before clearing
                            // the pending fields.
                            MainController.getMainController().processAction(163, uiHandler, paramsMap);

                            if ((challengeId == 3 && shareCheckBox.isChecked()) || (challengeId == 7)) {
                                if (challengeId == 7) {
                                    Utility.postBranchIoEvents(getContext(), "challenge_completed", "finished_date",String.valueOf(new Date().getTime()));
                                }
                            }
                        }
                    }

                    // Unshared answers open the follow-up dialog now. Shared ones wait for the 172
                    // reply, which opens DialogFragment2 itself.
                    if (getActivity() instanceof HomeActivity) {
                        if (!shareCheckBox.isChecked()) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            DialogFragment newFragment;
                            // Challenge 3 pops two back-stack entries, here and at 307, sets the
                            // animation flag and uses DialogFragment2. Any other id pops one entry
                            // and uses RatingFragment.
                            if (challengeId == 3) {
                                getActivity().getSupportFragmentManager().popBackStack();
                                AppPreference.putBoolean("isShowAnimation", true, context);
                                newFragment = new DialogFragment2();
                            } else {
                                newFragment = new RatingFragment();
                            }

                            getActivity().getSupportFragmentManager().popBackStack();

                            // The dialog gets the same coin values and challenge id this fragment
                            // received.
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("activityCoin", activityAssociatedCoin);
                            bundle1.putInt("videoCoin", videoAssociatedCoin);
                            bundle1.putInt("challengeId", challengeId);
                            newFragment.setArguments(bundle1);

                            // Shown in a transaction begun before the pops, under the tag
                            // "store_alert".
                            newFragment.show(ft, "store_alert");

                        }else {
                            // The written text goes as the comment. The progress bar stays visible
                            // until the 172 reply hides it.
                            Map<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("coin_type_id","23");
                            paramsMap.put("comment",content);

                            progressBar.setVisibility(View.VISIBLE);
                            MainController.getMainController().processAction(172, uiHandler, paramsMap);
                        }

                    }

                } catch (Exception e) {
                    // A JSON or other failure in any step above is logged to Crashlytics, and the
                    // steps after it are skipped.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        });

        return view;
    }


    /**
     * Fills the community pager from a JSON array string. It does nothing once the fragment is no
     * longer added, and leaves the layout unchanged for null or empty text. An empty array hides
     * the section, and a parse failure is only logged.
     */
    public final void setCommunityView(String data) {
        try {
            if(isAdded()) {
                if (data!=null && !data.isEmpty()) {
                    JSONArray scheduleArray = new JSONArray(data);
                    if (scheduleArray.length() > 0) {
                        communityLayout.setVisibility(View.VISIBLE);
                        // A new adapter replaces the old one on every call, so the cached render
                        // and the later network render each rebuild all pages.
                        communityViewPager.setAdapter(new CommunityAdapter(getChildFragmentManager(), scheduleArray));
                        communityViewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }else {
                        communityLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("Day3Fragment");
    }

    /**
     * Dispatches on msg.what, reading the response text from the "data" string in the message
     * bundle. A missing bundle or empty text is ignored, and failures are logged.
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
                    if (bundle!=null) {
                        String responseString = bundle.getString("data");
                        if (responseString!=null && !responseString.isEmpty()) {
                            JSONObject responseJson=new JSONObject(responseString);
                            // optInt gives 0 when challenge_id is missing, so the record is
                            // cleared only when the reply names this challenge and Done has
                            // already built jsonObject.
                            if (jsonObject!=null && challengeId==responseJson.optInt("challenge_id")){
                                jsonObject.remove("activity_status");
                                jsonObject.remove("activity_answer");
                                // Re-saving without the pending fields marks the stored completion
                                // as synced.
                                AppPreference.putString("challengeDay" +challengeId,jsonObject.toString(),context);
                            }
                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else if (msg.what == 170) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle!=null) {
                        String responseString = bundle.getString("data");
                        if (responseString!=null && !responseString.isEmpty()) {
                            // Draws first and then caches, so the next open of this screen starts
                            // from these posts.
                            setCommunityView(responseString);
                            AppPreference.putString("whyFromCommunity", responseString, context);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }  else if (msg.what == 171) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle!=null) {
                        String responseString = bundle.getString("data");
                        if (responseString!=null && !responseString.isEmpty()) {
                            // Same flow as 170, but cached under the day-7 stories key.
                            setCommunityView(responseString);
                            AppPreference.putString("storiesFromCommunity", responseString, context);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else if (msg.what == 172) {
                try {
                    // Hidden first, so the spinner goes away even when the reply fails or is not a
                    // success.
                    progressBar.setVisibility(View.GONE);
                    Bundle bundle = msg.getData();
                    if (bundle!=null){
                        String responseString= bundle.getString("data");
                        if (responseString!=null && !responseString.isEmpty()) {
                            JSONObject responseObj = new JSONObject(responseString);

                            // Only a reply with message "success", in any case, and a non-null
                            // data object continues; otherwise the user stays on this screen.
                            if ("success".equalsIgnoreCase(responseObj.optString("message")) && responseObj.optJSONObject("data") != null) {
                                coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin",context)));
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                getActivity().getSupportFragmentManager().popBackStack();
                                AppPreference.putBoolean("isShowAnimation", true, context);

                                // Tells the fragment tagged "startChallengeFragment", when
                                // present, that the activity finished, using request code 101 and
                                // RESULT_OK.
                                Fragment myFragment = (Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("startChallengeFragment");
                                if (myFragment != null) {
                                    myFragment.onActivityResult(101, Activity.RESULT_OK, new Intent());
                                }

                                DialogFragment2 newFragment = new DialogFragment2();
                                // Second pop; with the one at 433, two entries are removed before
                                // the dialog opens, as in the challenge 3 path of Done.
                                getActivity().getSupportFragmentManager().popBackStack();

                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("activityCoin", activityAssociatedCoin);
                                bundle1.putInt("videoCoin", videoAssociatedCoin);
                                bundle1.putInt("challengeId", challengeId);
                                newFragment.setArguments(bundle1);
                                newFragment.show(ft, "store_alert");
                            }

                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One WhyCommunityFragment page per array entry, with each page 0.7 of the pager width.
     */
    public class CommunityAdapter extends FragmentStatePagerAdapter {
        public JSONArray dataArray;
        public CommunityAdapter(FragmentManager fm, JSONArray dataArray) {
            super(fm);
            this.dataArray=dataArray;
        }

        @Override
        public Fragment getItem(int position) {

            // A page is always returned; an entry that is not a JSON object yields a page without
            // arguments.
            Fragment fragment = new WhyCommunityFragment();
            try {
                JSONObject jsonObject=dataArray.optJSONObject(position);
                if (jsonObject!=null) {

                    Bundle bundle = new Bundle();
                    // The text field depends on the day: "stories_from_community" for challenge 7
                    // and "whys_from_community" otherwise.
                    if (challengeId==7) {
                        bundle.putString("content", jsonObject.optString("stories_from_community"));
                    }else {
                        bundle.putString("content", jsonObject.optString("whys_from_community"));
                    }
                    bundle.putString("name", jsonObject.optString("name"));
                    bundle.putString("profile_pic", jsonObject.optString("profile_pic"));

                    fragment.setArguments(bundle);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Matches the array length at construction, so an empty array would give no pages;
            // setCommunityView hides the section in that case instead.
            return dataArray.length();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 70% of the pager width, so part of the next post shows beside the
            // current one.
            return (0.7f);
        }
    }
}
