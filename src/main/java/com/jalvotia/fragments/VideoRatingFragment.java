/*
 * Shows a dialog in which the user rates a video from one to five stars, ticks reasons, can write
 * a comment, and then submits. onCreateView reads challengeId and videoId from the arguments and
 * titles the dialog by challenge. It wires three listeners: the rating bar switches the stars, the
 * smiley and the reason labels between a liked band (4–5) and a disliked band (1–3); the fifth
 * checkbox toggles the comment field; and the done button checks the input and submits. Submitting
 * passes the rating to MainController as action 167 with a UIHandler that shows a thank-you toast
 * on reply. It then updates the cached challenge-day JSON in AppPreference, tells
 * dialogDismissListner whether the cached like state changed, and dismisses.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in public fields that onCreateView fills and the listeners read later, so the done
 * button depends on ratingSelected having been set by the rating bar first.
 */
public class VideoRatingFragment extends DialogFragment {

    /**
     * Set from getContext() in onCreateView and used afterwards by the click listeners and by
     * UIHandler for toasts; it is null before the view is created.
     */
    public Context context;

    /**
     * Told on submission whether the cached like count changed; it may be null, and the done
     * handler checks for that.
     */
    public DialogDismissListner dialogDismissListner;

    /**
     * Star count last chosen on the rating bar; it stays 0 until the user taps a star, and the
     * done button refuses to submit while it is below 1.
     */
    public int ratingSelected;
    /**
     * Read from the "challengeId" argument; it picks the dialog title (1–7) and forms the
     * preference key, so 3 gives "challengeDay3". It stays 0 when the argument is absent.
     */
    public int challengeId;
    /**
     * Read from the "videoId" argument and sent as reference_id; it stays 0 when absent.
     */
    public int videoId;

    /**
     * Needed because the framework re-creates fragments through the no-argument constructor; an
     * instance built this way has no dismiss listener.
     */
    public VideoRatingFragment(){

    }

    /**
     * Registers the listener to be told on submit; the listener is not stored in the arguments
     * bundle, so a fragment re-created by the framework no longer has it.
     */
    public VideoRatingFragment(DialogDismissListner dialogDismissListner){
        this.dialogDismissListner = dialogDismissListner;
    }

    /**
     * Builds the whole dialog in one pass: it styles the window, reads the arguments, finds and
     * styles the views, then attaches the rating, checkbox and done listeners, which capture the
     * local views and keep using them after this method returns.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_rating, container, false);
        context = getContext();
        Typeface mediumTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface regularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        // getDialog() is null when the fragment is not shown as a dialog, hence the checks. The
        // window background is a fully transparent color inset by 48 pixels on every side, so the
        // layout sits away from the screen edges, and the content behind is dimmed to half.
        Dialog dialog = getDialog();
        if(dialog != null){
            Window window = dialog.getWindow();
            if(window != null) {
                ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
                InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 48);
                window.setBackgroundDrawable(insetDrawable);
                window.setDimAmount(0.5f);
            }
        }

        // Each id stays 0 when the bundle or its key is missing.
        Bundle bundle = getArguments();
        if(bundle != null){
            if(bundle.containsKey("challengeId")){
                challengeId = bundle.getInt("challengeId");
            }
            if(bundle.containsKey("videoId")){
                videoId = bundle.getInt("videoId");
            }

        }

        ImageView closeImageView = rootView.findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(v -> dismiss());

        TextView titleTextView = rootView.findViewById(R.id.title_text_view);
        titleTextView.setTypeface(mediumTypeface, Typeface.BOLD);

        TextView messageTextView = rootView.findViewById(R.id.message_text_view);
        messageTextView.setTypeface(mediumTypeface, Typeface.BOLD);

        ImageView likeImageView = rootView.findViewById(R.id.like_image_view);

        LinearLayout checkBoxLayout = rootView.findViewById(R.id.check_box_layout);

        TextView questionTextView = rootView.findViewById(R.id.question_text_view);
        questionTextView.setTypeface(regularTypeface, Typeface.NORMAL);

        TextView firstTextView = rootView.findViewById(R.id.first_text_view);
        firstTextView.setTypeface(regularTypeface, Typeface.NORMAL);
        CheckBox firstCheckBox = rootView.findViewById(R.id.first_check_box);

        TextView secondTextView = rootView.findViewById(R.id.second_text_view);
        secondTextView.setTypeface(regularTypeface, Typeface.NORMAL);
        CheckBox secondCheckBox = rootView.findViewById(R.id.second_check_box);

        TextView thirdTextView = rootView.findViewById(R.id.third_text_view);
        thirdTextView.setTypeface(regularTypeface, Typeface.NORMAL);
        CheckBox thirdCheckBox = rootView.findViewById(R.id.third_check_box);

        TextView forthTextView = rootView.findViewById(R.id.forth_text_view);
        forthTextView.setTypeface(regularTypeface, Typeface.NORMAL);

        TextView fifthTextView = rootView.findViewById(R.id.fifth_text_view);
        fifthTextView.setTypeface(regularTypeface, Typeface.NORMAL);
        CheckBox forthCheckBox = rootView.findViewById(R.id.forth_check_box);
        CheckBox fifthCheckBox = rootView.findViewById(R.id.fifth_check_box);

        // Comment field; it is visible only while the fifth checkbox is ticked.
        EditText editText = rootView.findViewById(R.id.comment_edit_text);

        // Ids 1 to 7 each get their own title string; any other id, including 0 from missing
        // arguments, keeps the title set in the layout.
        switch (challengeId){

            case 1:
                titleTextView.setText(R.string.eat_more_no);

                break;

            case 2:
                titleTextView.setText(R.string.create_your);

                break;

            case 3:
                titleTextView.setText(R.string.bigger_the);
                break;

            case 4:
                titleTextView.setText(R.string.never_count);
                break;

            case 5:
                titleTextView.setText(R.string.easy_hacks_);
                break;

            case 6:
                titleTextView.setText(R.string.role_of_pro);
                break;

            case 7:
                titleTextView.setText(R.string.power_of_co);
                break;

            default:
                break;
        }

        // The fifth option stands for a free-text reason: ticking it reveals the comment field and
        // unticking hides it.
        fifthCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked){
                editText.setVisibility(View.VISIBLE);
            } else {
                editText.setVisibility(View.GONE);
            }

        });

        // Three star images: start_select for a liked rating, star_red for a disliked one and
        // star_unselect for the stars above the count.
        Drawable fullStar = ResourcesCompat.getDrawable(getResources(), R.drawable.start_select, null);
        Drawable emptyStar = ResourcesCompat.getDrawable(getResources(), R.drawable.star_unselect, null);
        Drawable bedStar = ResourcesCompat.getDrawable(getResources(), R.drawable.star_red, null);
        RatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
        ratingBar.setMaxCount(5);
        // Every change of rating unticks all five checkboxes and clears and hides the comment. The
        // first four labels change meaning between the two bands, so a reason picked for the old
        // rating must not be sent with the new one.
        ratingBar.setOnRatingChangeListener((ratingBar1, previousCount, count) -> {

            checkBoxLayout.setVisibility(View.VISIBLE);
            firstCheckBox.setChecked(false);
            secondCheckBox.setChecked(false);
            thirdCheckBox.setChecked(false);
            forthCheckBox.setChecked(false);
            fifthCheckBox.setChecked(false);
            editText.setVisibility(View.GONE);
            editText.setText("");

            ImageView[] imageViews = ratingBar1.getRatingStar();

            // More than three stars counts as liked. For example, count 4 fills stars 0–3 with the
            // selected image and leaves star 4 empty. Count 2 paints stars 0 and 1 red, leaves
            // stars 2–4 empty and swaps in the negative smiley, question and labels.
            if(count > 3) {

                for (int i = 0; i < imageViews.length; i++) {

                    if(i < count){
                        imageViews[i].setImageDrawable(fullStar);
                    } else {
                        imageViews[i].setImageDrawable(emptyStar);
                    }
                }

                likeImageView.setImageResource(R.drawable.like_smiley);
                questionTextView.setText(R.string.great_for_you);
                firstTextView.setText(R.string.content);
                secondTextView.setText(R.string.usefulness);
                thirdTextView.setText(R.string.time);
                forthTextView.setText(R.string.video_quality);

            } else {
                for (int i = 0; i < imageViews.length; i++) {

                    if(i < count){
                        imageViews[i].setImageDrawable(bedStar);
                    } else {
                        imageViews[i].setImageDrawable(emptyStar);
                    }
                }

                likeImageView.setImageResource(R.drawable.dislike_smiley);
                questionTextView.setText(R.string.why_was_not_good);
                firstTextView.setText(R.string.not_interested);
                secondTextView.setText(R.string.not_useful);
                thirdTextView.setText(R.string.too_lengthy);
                forthTextView.setText(R.string.video_not_clear);

            }

            // Stored after the labels are swapped, so the done button sees the same band that the
            // labels now show.
            ratingSelected = count;

        });

        ImageView doneImageView = rootView.findViewById(R.id.done_image_view);
        // Checks in order: a rating, then a comment if the fifth option is ticked, then the
        // network. Only then does it submit; each failed check shows a toast and leaves the dialog
        // open.
        doneImageView.setOnClickListener(v -> {
            if(ratingSelected<1){
                Toast.makeText(context, R.string.provide_feedback, Toast.LENGTH_LONG).show();
                return;
            }

            String comment = editText.getText().toString();

            // A comment is required only with the fifth option; with it unticked, whatever the
            // field holds is sent, possibly empty.
            if(fifthCheckBox.isChecked() && comment.isEmpty()){
                Toast.makeText(context, R.string.please_enter_the_comment, Toast.LENGTH_LONG).show();
                return;
            }

            if(!Utility.isOffline(context)) {

                // Collects the visible label text of each ticked option among the first four, in
                // display order. For example, a rating of 5 with the first and third options
                // ticked yields a two-element array of those two labels. The fifth option adds
                // nothing here; its content travels as comment.
                JSONArray jsonArray = new JSONArray();
                if(firstCheckBox.isChecked()){
                    jsonArray.put(firstTextView.getText().toString());
                }

                if(secondCheckBox.isChecked()){
                    jsonArray.put(secondTextView.getText().toString());
                }

                if(thirdCheckBox.isChecked()){
                    jsonArray.put(thirdTextView.getText().toString());
                }

                if(forthCheckBox.isChecked()){
                    jsonArray.put(forthTextView.getText().toString());
                }

                // All values are strings: the rating as its digit, reference_id as the video id,
                // and feedback_option as the JSON text of the array, which is "[]" when nothing is
                // ticked.
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("rating", String.valueOf(ratingSelected));
                stringMap.put("comment", comment);
                stringMap.put("reference_id", String.valueOf(videoId));
                stringMap.put("feedback_option", jsonArray.toString());


                // Hands the request to MainController under action code 167. The new UIHandler is
                // created here on the UI thread, so its messages are handled there. The cache
                // update below runs at once, without waiting for that reply.
                MainController.getMainController().processAction(167, new UIHandler(), stringMap);

                // Update the cached like state of the rated video for this challenge day
                boolean isChanged = false;
                // The cached entry is a JSON object whose video_details holds a likes count and a
                // languages_details array; the rated language entry gets its has_liked flag
                // brought in line with the rating. A missing or empty entry skips the update, and
                // isChanged stays false.
                String jsonString = AppPreference.getString("challengeDay" + challengeId, context);
                if (jsonString != null && !jsonString.isEmpty()){

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);

                        JSONObject jsonObject2 = jsonObject.optJSONObject("video_details");

                        if(jsonObject2 != null){
                            JSONArray languagesArray = jsonObject2.optJSONArray("languages_details");
                            if(languagesArray != null){
                                int count = languagesArray.length();
                                // With a single language entry, that entry is the rated one; it is
                                // updated and placed in a fresh array. A rating of 4 with
                                // has_liked false sets the flag true and raises likes from 10 to
                                // 11. A rating of 2 with has_liked true sets it false and lowers
                                // likes from 10 to 9. A rating that already matches the flag
                                // changes nothing.
                                if(count == 1){
                                    JSONObject jsonObject3 = languagesArray.optJSONObject(0);
                                    languagesArray = new JSONArray();

                                    if(ratingSelected > 3 && !jsonObject3.optBoolean("has_liked")){
                                        jsonObject3.put("has_liked", true);
                                        jsonObject2.put("likes", jsonObject2.optInt("likes")+1);
                                        isChanged = true;
                                    }

                                    if(ratingSelected <= 3 && jsonObject3.optBoolean("has_liked")){
                                        jsonObject3.put("has_liked", false);
                                        jsonObject2.put("likes", jsonObject2.optInt("likes")-1);
                                        isChanged = true;
                                    }

                                    languagesArray.put(jsonObject3);

                                } else if(count>1){
                                    // With several entries, the rated one is the first whose
                                    // languages value occurs within the saved languageSelected
                                    // string. If none matches or no language is saved, index 0 is
                                    // used.
                                    int indexInserted = 0;

                                    String languageType = AppPreference.getString("languageSelected", context);
                                    if(languageType!=null && !languageType.isEmpty()){

                                        for(int i=0; i<count; i++){
                                            if(languageType.contains(languagesArray.optJSONObject(i).optString("languages"))){
                                                indexInserted = i;
                                                break;
                                            }
                                        }
                                    }

                                    // The rated entry is at index 0 here. The rebuilt array keeps
                                    // it first, with the other entries after it.
                                    if(indexInserted==0){
                                        JSONObject jsonObject3 = languagesArray.optJSONObject(indexInserted);
                                        JSONObject jsonObject4 = languagesArray.optJSONObject(1);

                                        // Rebuilding the array from its JSON text creates new
                                        // objects. The edited original objects must therefore be
                                        // put back into it, or the like change would be lost.
                                        languagesArray = new JSONArray(languagesArray.toString());

                                        if(ratingSelected > 3 && !jsonObject3.optBoolean("has_liked")){
                                            jsonObject3.put("has_liked", true);
                                            jsonObject2.put("likes", jsonObject2.optInt("likes")+1);
                                            isChanged = true;
                                        }

                                        if(ratingSelected <= 3 && jsonObject3.optBoolean("has_liked")){
                                            jsonObject3.put("has_liked", false);
                                            jsonObject2.put("likes", jsonObject2.optInt("likes")-1);
                                            isChanged = true;
                                        }

                                        // Writing both originals back fills positions 0 and 1;
                                        // entries from index 2 on stay as the rebuilt copies,
                                        // which hold the same values.
                                        languagesArray.put(0, jsonObject3);
                                        languagesArray.put(1, jsonObject4);

                                    } else {
                                        // Here the matched entry sits at a later index. It is
                                        // edited and written back to that same index, and the
                                        // original first entry goes back to index 0, so the cached
                                        // order is kept.
                                        JSONObject jsonObject3 = languagesArray.optJSONObject(indexInserted);
                                        JSONObject jsonObject4 = languagesArray.optJSONObject(0);
                                        languagesArray = new JSONArray(languagesArray.toString());

                                        if(ratingSelected > 3 && !jsonObject3.optBoolean("has_liked")){
                                            jsonObject3.put("has_liked", true);
                                            jsonObject2.put("likes", jsonObject2.optInt("likes")+1);
                                            isChanged = true;
                                        }

                                        if(ratingSelected <= 3 && jsonObject3.optBoolean("has_liked")){
                                            jsonObject3.put("has_liked", false);
                                            jsonObject2.put("likes", jsonObject2.optInt("likes")-1);
                                            isChanged = true;
                                        }

                                        languagesArray.put(0, jsonObject4);
                                        languagesArray.put(indexInserted, jsonObject3);
                                    }

                                }

                                // The array and video_details are stored back even when nothing
                                // changed, and also when languages_details was empty. So the
                                // preference is rewritten on every submit that finds video_details
                                // holding a languages_details array.
                                jsonObject2.put("languages_details", languagesArray);
                                jsonObject.put("video_details", jsonObject2);
                                AppPreference.putString("challengeDay"+challengeId, jsonObject.toString(), context);
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed cached entry is reported to Crashlytics; the click still
                        // goes on to notify the listener and dismiss.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                // Passes isChanged, which is true only when a has_liked flag and the likes count
                // were altered above.
                if (dialogDismissListner != null) {
                    dialogDismissListner.onDialogDismiss(isChanged);
                }

                dismiss();

            } else {
                // When offline, nothing is sent or cached and the dialog stays open, so the user
                // can try again.
                Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
            }

        });

        return rootView;
    }

    /**
     * Inner class, so it can read the fragment's context field; it receives the reply to action
     * 167.
     */
    public class UIHandler extends Handler{

        /**
         * Private, so only this fragment creates it; the no-argument Handler constructor binds it
         * to the looper of the calling thread.
         */
        private UIHandler() {
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only messages tagged 167 are handled. A Bundle whose "data" string is non-empty
            // counts as success and shows the thank-you toast; anything else is ignored. The
            // dialog has usually been dismissed by then, since submitting dismisses it right after
            // sending.
            if(msg.what == 167){
                try {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String jsonData = bundle.getString("data");
                        if (jsonData != null && !jsonData.isEmpty()) {
                            Toast.makeText(context, R.string.thank_you_for_rating, Toast.LENGTH_LONG).show();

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
     * Passes this dialog's screen name to Utility on every resume, including a return from the
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("VideoRatingFragment");
    }
}
