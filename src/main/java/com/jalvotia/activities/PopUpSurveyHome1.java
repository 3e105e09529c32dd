/*
 * Shows a star-rating survey dialog whose look and choices come from a JSON string in the
 * arguments, and stores the answer as an Answer record before asking for a sync. onCreateView
 * reads the arguments and parses blogContent for the icon, star count and improvement options. It
 * then wires the rating bar, the option toggles and the buttons, and the rating listener keeps
 * ratingSelected and the visible widgets in step. The submit button builds a JSON answer in the
 * shared jsonObject field, then saves it through saveAnswer, closes, or shows a Play Store prompt,
 * depending on plan, user type and rating; the prompt's two buttons go through saveRatingAnswer.
 * The SEVEN_DC plan skips the comment area and the prompt, and adds challengeId to the answers
 * saved from the close icon and the submit button.
 */
package com.jalvotia.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted in a FragmentActivity, because closeDialogWindow uses getSupportFragmentManager;
 * the Play Store button also casts the host to HomeActivity.
 */
public class PopUpSurveyHome1 extends DialogFragment {

    public RatingBar ratingBar;
    public Button option1, option2, option3, option4, option5,option6, submitBtn;
    public String titleName = "", from;
    public TextView menuTitle, starText;
    public SessionManager session;
    public CheckBox complaintCheckBox;
    public LinearLayout commentLayout, ratingLayout;
    public EditText feedBackEV;
    /**
     * Answer being built by the submit button; saveRatingAnswer reuses it for free users so the
     * rating and the Play Store choice land in one record, and the close icon overwrites it for
     * SEVEN_DC.
     */
    public JSONObject jsonObject;
    /**
     * Star count last chosen on the rating bar; 0 means none yet, and submit refuses anything
     * below 1.
     */
    public int ratingSelected = 0;
    public String verbiage = "";
    public String blogContent;
    /**
     * Maximum number of stars, replaced by the count value in blogContent when that parses.
     */
    public int defaultNoOfStars = 5;
    public int questionId;
    /**
     * Improvement labels from the options array of blogContent; setImproveOptions maps the first
     * six onto option1 to option6 in order and ignores the rest.
     */
    public JSONArray optionJsonArray;
    /**
     * Cleared only for the dietician icon; when false, submit saves and closes without the Play
     * Store prompt.
     */
    public boolean isPlayStoreEnabled = true;
    public String userType;
    public String plan;
    public int challengeId;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the window size in pixels before the content is inflated.
        getDialog().getWindow().setLayout(300, 450);

        // Every argument is optional; a missing Bundle or key leaves the field at its default, and
        // a null blogContent sends the first parse into its catch and skips the second.
        final Bundle extras = getArguments();
        if (extras != null) {
            verbiage = extras.getString("verbiage");
            blogContent = extras.getString("blogContent");
            questionId = extras.getInt("questionId");
            userType=extras.getString("usertype");
            from=extras.getString("from");
            plan=extras.getString("plan");
            challengeId=extras.getInt("challengeId");
        }
        // The title feature has to be requested before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.survey_popup2, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.background_rounded);
        Button closeIcon = view.findViewById(R.id.close_icon);


        // Outside touches and the back key are ignored, so the close icon, submit and Play Store
        // buttons are the ways out; only a parse failure below turns cancelling back on.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        // The close icon shows only for free users or the SEVEN_DC plan; other users must submit a
        // rating to leave unless parsing fails below.
        if (Utility.isForFreeUser() || "SEVEN_DC".equalsIgnoreCase(plan)) {
            closeIcon.setVisibility(View.VISIBLE);
        } else {
            closeIcon.setVisibility(View.GONE);
        }

        closeIcon.setOnClickListener(v -> {
            try{
             // For SEVEN_DC, closing still records an answer marking that no rating was given,
             // along with the challenge id, so the skip is stored like a submission.
             if ("SEVEN_DC".equalsIgnoreCase(plan)) {
                 jsonObject = new JSONObject();
                 jsonObject.put("rating_given", false);
                 jsonObject.put("challengeId", challengeId);
                 saveAnswer(jsonObject.toString(), questionId, session);
             }
                getDialog().dismiss();
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });


        ratingBar = view.findViewById(R.id.ratingBar);
        starText = view.findViewById(R.id.starText);

        TextView titleAbvimg = view.findViewById(R.id.titleAbvimg);
        TextView titleMsg = view.findViewById(R.id.titleMsg);
        menuTitle = view.findViewById(R.id.menuTitle);
        feedBackEV = view.findViewById(R.id.feedBackEV);

        option1 = view.findViewById(R.id.option1);
        option2 = view.findViewById(R.id.option2);
        option3 = view.findViewById(R.id.option3);
        option4 = view.findViewById(R.id.option4);
        option5 = view.findViewById(R.id.option5);
        option6 = view.findViewById(R.id.option6);
        submitBtn = view.findViewById(R.id.submitBtn);

        ImageView popUpSmall = view.findViewById(R.id.pop_upsmall);

        Button submitRating = view.findViewById(R.id.submitRating);
        Button remindLater = view.findViewById(R.id.remindLater);

        commentLayout = view.findViewById(R.id.commentLayout);
        ratingLayout = view.findViewById(R.id.ratingLayout);
        complaintCheckBox = view.findViewById(R.id.complaintCheckbox);

        submitBtn.setTypeface(null, Typeface.BOLD);
        menuTitle.setTypeface(null, Typeface.BOLD);
        // The prompt stays hidden until a rating is picked.
        menuTitle.setVisibility(View.INVISIBLE);
        titleAbvimg.setTypeface(null, Typeface.BOLD);
        starText.setTypeface(null, Typeface.BOLD);
        feedBackEV.setTypeface(null, Typeface.BOLD);

        // SEVEN_DC answers carry no free-text feedback, so the comment area is hidden from the
        // start and the rating listener never shows it.
        if("SEVEN_DC".equalsIgnoreCase(plan)){
            feedBackEV.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
        }
        // blogContent drives the header: iconview picks the icon and text, and subtext decides
        // whether the subtitle is filled. A missing iconview or subtext key makes org.json throw,
        // which lands in the catch and leaves the header as laid out.
        try {
            JSONObject obj = new JSONObject(blogContent);
            String iconView = null;

            if (obj.get("iconview") != null)
                iconView = obj.get("iconview").toString();

            Boolean subText = obj.getBoolean("subtext");

            if (iconView != null && !iconView.isEmpty()) {
                // superfood clears the subtitle and leaves titleMsg untouched, while program only
                // sets the message.
                if (iconView.equalsIgnoreCase("superfood")) {
                    titleAbvimg.setText("");
                    popUpSmall.setBackgroundResource(R.drawable.superfood_round);
                } else if (iconView.equalsIgnoreCase("program")) {
                    titleMsg.setText(verbiage);
                    popUpSmall.setBackgroundResource(R.drawable.satisfication_round);
                } else if (iconView.equalsIgnoreCase("dietician")) {
                    // The dietician variant turns off the Play Store prompt for this dialog.
                    isPlayStoreEnabled = false;
                    titleMsg.setText(verbiage);

                    if (subText) {
                        // The subtitle comes from the first stored Dietician record's name,
                        // upper-cased; titleName keeps it for the next step.
                        List<Dietician> list = SugarRecord.listAll(Dietician.class);

                        if (list != null && !list.isEmpty()) {
                            String nameOfDieticia = list.get(0).name;
                            if (nameOfDieticia != null && !nameOfDieticia.isEmpty()) {
                                titleAbvimg.setText(nameOfDieticia.toUpperCase());
                                titleName = nameOfDieticia.toUpperCase();
                            }
                        }
                    }

                    // Rewrites the subtitle from titleName; when no name was found this is still
                    // the empty initial value, so the subtitle is cleared.
                    if (subText) {
                        titleAbvimg.setText(titleName);
                    }

                    popUpSmall.setBackgroundResource(R.drawable.dietician_round);
                } else if ("playstore".equalsIgnoreCase(iconView)) {

                    titleMsg.setText(verbiage);

                    if(subText){
                        // optString gives an empty string when title is absent, so a missing title
                        // blanks the subtitle instead of throwing.
                        titleAbvimg.setText(obj.optString("title"));
                    }

                    popUpSmall.setBackgroundResource(R.drawable.like_smiley);
                } else {
                    // Any other iconview falls back to the logo with no subtitle; an empty
                    // iconview changes nothing.
                    titleAbvimg.setText("");
                    popUpSmall.setBackgroundResource(R.drawable.logo);
                }
            }
        } catch (Exception e) {
            // On any parse failure the dialog becomes cancellable again, so the back key can still
            // dismiss it.
            setCancelable(true);
            e.printStackTrace();
        }

        // With the initial rating 0, no label branch matches; setImproveOptions runs, but
        // optionJsonArray is still null here, so the options keep their laid-out state.
        setStarTextViewValueBasedOnRating(ratingSelected);

        if (null != blogContent) {

            JSONObject object = null;

            try {
                // blogContent is parsed a second time for the star count and the options; for
                // example, a count of 5 gives five stars.
                object = new JSONObject(blogContent);

                String count = null;

                // count can be a JSON number or a string, since it goes through toString before
                // parseInt; a missing key throws JSONException and keeps the default of 5.
                if (object.get("count") != null)
                    count = object.get("count").toString();


                defaultNoOfStars = Integer.parseInt(count);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // object stays null only when the parse itself failed, and then the options stay
                // unset.
                if (object != null)
                    optionJsonArray = object.getJSONArray("options");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The maximum is set before the current count so the count falls within it.
        ratingBar.setMaxCount(defaultNoOfStars);
        ratingBar.setCount(ratingSelected);

        // session is created after the close icon listener is attached, but it is read only on a
        // tap, by which time it exists.
        session = new SessionManager(getActivity());

        // Maps the new count to a label and panel: 1, 2 and 4 show the improvement prompt and hide
        // the complaint box, 3 shows the complaint box, and any other count, such as 5, clears and
        // hides the options. For example, moving from 2 to 5 deselects options picked at 2, so
        // they are not sent.
        ratingBar.setOnRatingChangeListener((ratingBar, previousCount, count) -> {
            if (count == 1) {
                showRateNow(false);
                starText.setText("WORST");
            } else if (count == 2) {
                showRateNow(false);
                starText.setText("BAD");
            } else if (count == 3) {
                // The prompt is hidden here, but for plans other than SEVEN_DC the block below
                // makes it visible again.
                showFeedBackView(true);
                starText.setText("OK");
            } else if (count == 4) {
                starText.setText("GOOD");
                showRateNow(false);
            } else {
                starText.setText("BEST");
                disableOptions();
                showRateNow(true);
            }

            // Stored after the label so submit reads the latest count.
            ratingSelected = count;

            // Outside SEVEN_DC, every rating opens the comment area, and any rating other than 5
            // shows the prompt and fills the options; going back down from 5 brings back the
            // options hidden there.
            if (!"SEVEN_DC".equalsIgnoreCase(plan)) {
                commentLayout.setVisibility(View.VISIBLE);
                if (ratingSelected != 5) {
                    menuTitle.setVisibility(View.VISIBLE);
                    setImproveOptions();
                }
            }
        });

        try {

            // Each option button toggles its selected state and background; submit reads
            // isSelected, not the background, to decide what goes into improve.
            option1.setOnClickListener(v -> {
                if (!option1.isSelected()) {
                    option1.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option1.setSelected(true);
                } else {
                    option1.setBackgroundResource(R.drawable.textview_rounded);
                    option1.setSelected(false);
                }
            });

            option2.setOnClickListener(v -> {
                if (!option2.isSelected()) {
                    option2.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option2.setSelected(true);
                } else {
                    option2.setBackgroundResource(R.drawable.textview_rounded);
                    option2.setSelected(false);
                }
            });

            option3.setOnClickListener(v -> {
                if (!option3.isSelected()) {
                    option3.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option3.setSelected(true);
                } else {
                    option3.setBackgroundResource(R.drawable.textview_rounded);
                    option3.setSelected(false);
                }
            });

            option4.setOnClickListener(v -> {
                if (!option4.isSelected()) {
                    option4.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option4.setSelected(true);
                } else {
                    option4.setBackgroundResource(R.drawable.textview_rounded);
                    option4.setSelected(false);

                }
            });

            option5.setOnClickListener(v -> {
                if (!option5.isSelected()) {
                    option5.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option5.setSelected(true);
                } else {
                    option5.setBackgroundResource(R.drawable.textview_rounded);
                    option5.setSelected(false);
                }
            });
            option6.setOnClickListener(v -> {
                if (!option6.isSelected()) {
                    option6.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option6.setSelected(true);
                } else {
                    option6.setBackgroundResource(R.drawable.textview_rounded);
                    option6.setSelected(false);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
         /*question Submit Button Code Start*/

        submitBtn.setOnClickListener(v -> {

            // A fresh object on every tap, so fields from an earlier tap are not carried over.
            jsonObject = new JSONObject();

            ArrayList<String> improveList = new ArrayList<>();

            // Below 1 means nothing was picked; the dialog stays open and unchanged.
            if (ratingSelected < 1) {
                Toast.makeText(getActivity(), "Please choose the rating to submit", Toast.LENGTH_SHORT).show();
            } else {

                // From here the rating is locked and the feedback field hidden, even if saving
                // below fails.
                ratingBar.setClickable(false);
                ratingBar.setClickRating(false);
                ratingBar.setTouchRating(false);
                feedBackEV.setVisibility(View.INVISIBLE);

                try {
                    jsonObject.put("ratingcount", ratingSelected);
                    jsonObject.put("feedback", feedBackEV.getText());
                    jsonObject.put("unit", "star");

                    // A complaint is raised for 1 or 2 stars, or for 3 with the checkbox ticked; 3
                    // unticked, 4 and 5 give false.
                    if (ratingSelected == 3 && complaintCheckBox.isChecked()) {
                        jsonObject.put("isComplaintRaised", true);
                    } else if (ratingSelected < 3) {
                        jsonObject.put("isComplaintRaised", true);
                    } else {
                        jsonObject.put("isComplaintRaised", false);
                    }

                    // Selected labels are collected in button order, whatever order they were
                    // tapped in.
                    if (option1.isSelected())
                        improveList.add(option1.getText().toString());

                    if (option2.isSelected())
                        improveList.add(option2.getText().toString());

                    if (option3.isSelected())
                        improveList.add(option3.getText().toString());

                    if (option4.isSelected())
                        improveList.add(option4.getText().toString());

                    if (option5.isSelected())
                        improveList.add(option5.getText().toString());

                    if (option6.isSelected())
                        improveList.add(option6.getText().toString());

                    jsonObject.put("improve", improveList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // SEVEN_DC saves with the challenge id and closes for any rating, skipping the
                    // Play Store prompt; without a client id it only shows a toast and keeps the
                    // dialog open.
                    if ("SEVEN_DC".equalsIgnoreCase(plan)) {
                        if (session != null && session.getClientId() != null) {
                            jsonObject.put("challengeId", challengeId);
                            saveAnswer(jsonObject.toString(), questionId, session);
                            submitBtn.setVisibility(View.GONE);
                            ratingLayout.setVisibility(View.GONE);
                            closeDialogWindow();
                        } else {
                            Toast.makeText(getActivity(), "Something went wrong, please try later.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String answervalue = jsonObject.toString();
                        // Paid users' answers are saved at once; the free-user branch also adds
                        // usertype and from, using empty strings for null.
                        if (session != null && session.getClientId() != null) {
                            if (!Utility.isForFreeUser()) {
                                saveAnswer(answervalue, questionId, session);
                            } else {
                                // A free user's 5-star rating with the prompt enabled is not saved
                                // here. saveRatingAnswer later saves it together with the Play
                                // Store choice, reusing this.jsonObject.
                                if (ratingSelected < 5 || !isPlayStoreEnabled) {
                                    jsonObject.put("usertype", (userType != null) ? userType : "");
                                    jsonObject.put("from", (from != null) ? from : "");
                                    saveAnswer(jsonObject.toString(), questionId, session);
                                }
                            }
                            // A 5-star rating with the prompt enabled keeps the dialog open, swaps
                            // submit for the Play Store panel and waits for one of its buttons,
                            // while lower ratings close at once. For example, a paid user giving 5
                            // stars gets one answer saved here and a second, PLAY_STORE answer
                            // from saveRatingAnswer.
                            if (isPlayStoreEnabled) {
                                if (ratingSelected == 5) {
                                    showRateNow(true);
                                    menuTitle.setVisibility(View.VISIBLE);
                                    menuTitle.setPadding(0, 30, 0, 0);
                                    menuTitle.setText("Thanks for your rating. \n\n Please show your support for us on play store!");
                                    submitBtn.setVisibility(View.GONE);
                                    ratingLayout.setVisibility(View.VISIBLE);

                                } else {
                                    submitBtn.setVisibility(View.GONE);
                                    ratingLayout.setVisibility(View.GONE);
                                    closeDialogWindow();
                                }
                            }else{
                                closeDialogWindow();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Something went wrong, please try later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Errors while saving or changing the layout are reported to Crashlytics and
                    // leave the dialog open.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

		  /*question Submit Button Code Finish*/

        submitRating.setOnClickListener(v -> {
            // Records the opened action, then tells the host to open the Play Store selection; the
            // host must be HomeActivity, or the cast throws before the dialog closes.
            saveRatingAnswer("opened");
            ((HomeActivity) getActivity()).notificationSelected(menuSelection.PLAY_STORE.toString(), false);
            closeDialogWindow();
        });

        // remind_later is stored the same way, but nothing else is opened.
        remindLater.setOnClickListener(v -> {
            saveRatingAnswer("remind_later");
            closeDialogWindow();
        });
        return view;
    }

    /**
     * Dismisses this dialog and also any fragment tagged survey_rating_questions, which the cast
     * expects to be a DialogFragment.
     */
    public final void closeDialogWindow() {
        getDialog().dismiss();
        Fragment fragmentBycolor = getActivity().getSupportFragmentManager().findFragmentByTag("survey_rating_questions");
        if (null != fragmentBycolor) {
            ((DialogFragment) fragmentBycolor).dismiss();
        }
    }

    /**
     * Both branches hide the complaint checkbox; false shows the improvement prompt and true hides
     * it.
     */
    public final void showRateNow(boolean isShow) {
        if (isShow) {
            menuTitle.setVisibility(View.INVISIBLE);
        } else {
            menuTitle.setVisibility(View.VISIBLE);
            menuTitle.setText("What can we improve ?");
        }
        complaintCheckBox.setVisibility(View.GONE);
    }

    /**
     * Only the true case does anything: it shows the complaint checkbox and preloads the prompt
     * text while keeping the prompt hidden.
     */
    public final void showFeedBackView(boolean isShow) {
        if (isShow) {
            menuTitle.setVisibility(View.INVISIBLE);
            menuTitle.setText("What can we improve ?");
            complaintCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one button per array entry, up to six, and sets its label; entries past the sixth are
     * ignored, and buttons for missing entries keep their current visibility. An entry getString
     * cannot read stops the loop, leaving the earlier buttons filled.
     */
    public final void setImproveOptions() {
        try {
            if (null != this.optionJsonArray && this.optionJsonArray.length() > 0) {
                for (int i = 0; i < optionJsonArray.length(); i++) {
                    if (i == 0) {
                        option1.setVisibility(View.VISIBLE);
                        option1.setText(optionJsonArray.getString(i));
                    }else if (i == 1) {
                        option2.setVisibility(View.VISIBLE);
                        option2.setText(optionJsonArray.getString(i));
                    } else if (i == 2) {
                        option3.setVisibility(View.VISIBLE);
                        option3.setText(optionJsonArray.getString(i));
                    } else if (i == 3) {
                        option4.setVisibility(View.VISIBLE);
                        option4.setText(optionJsonArray.getString(i));
                    } else if (i == 4) {
                        option5.setVisibility(View.VISIBLE);
                        option5.setText(optionJsonArray.getString(i));
                    } else if (i == 5) {
                        option6.setVisibility(View.VISIBLE);
                        option6.setText(optionJsonArray.getString(i));
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deselecting matters as well as hiding, because submit reads isSelected even on hidden
     * buttons.
     */
    public final void disableOptions() {
        // Deselect all options
        option1.setSelected(false);
        option2.setSelected(false);
        option3.setSelected(false);
        option4.setSelected(false);
        option5.setSelected(false);
        option6.setSelected(false);

        // Hide all options
        option1.setVisibility(View.GONE);
        option2.setVisibility(View.GONE);
        option3.setVisibility(View.GONE);
        option4.setVisibility(View.GONE);
        option5.setVisibility(View.GONE);
        option6.setVisibility(View.GONE);
    }

    /**
     * Builds an unsent Answer for the question, stamped with the current time and the client id,
     * stores it with save(), then asks for an answerUpload sync when online or shows the offline
     * message.
     */
    public final void saveAnswer(String answervalue, Integer qid, SessionManager session) {

        Answer answer = new Answer();
        answer.setAnswer(answervalue);
        answer.setSentFlag(false);
        answer.setQuestionId(qid);
        answer.setTimeStamp(new Date());
        // The session's working date, held as day-month-year, is rewritten as year-month-day; if
        // it is empty or does not parse, fordate stays unset on the answer.
        String fordate = session.getWorkingDate();
        if (null != fordate && !fordate.isEmpty()) {
            Date date = Utility.stringToDate("dd-MM-yyyy", fordate);
            if (null != date) {
                fordate = Utility.dateToString_yyyy_MM_dd(date);
                answer.setFordate(fordate);
            }

        }
        answer.setClientId(session.getClientId());
        answer.save();

        // save() runs before the online check, so the record is stored with sentFlag false either
        // way.
        if (!Utility.isOffline(getContext())) {
            Utility.syncDataService("answerUpload");
        } else {
            try {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the rating listener for a given count: it sets labels for 1 to 5 and, for anything
     * but 5, refills the options; unlike the listener, it never shows the comment area or sets
     * ratingSelected.
     */
    public final void setStarTextViewValueBasedOnRating(int ratingCount) {
        if (ratingCount == 1) {
            showRateNow(false);
            starText.setText("WORST");
        } else if (ratingCount == 2) {
            showRateNow(false);
            starText.setText("BAD");
        } else if (ratingCount == 3) {
            showFeedBackView(true);
            starText.setText("OK");
        } else if (ratingCount == 4) {
            starText.setText("GOOD");
            showRateNow(false);
        } else if (ratingCount == 5) {
            starText.setText("BEST");
            disableOptions();
            showRateNow(true);
        }

        if (ratingCount != 5) {
            setImproveOptions();
        }
    }

    /**
     * Saves the Play Store choice as its own answer under the id of the first PLAY_STORE question.
     */
    public final void saveRatingAnswer(String action) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Free users reuse the object built by submit, so rating, feedback and the Play Store
            // choice go out together. Paid users, whose rating is already saved, send only action,
            // usertype and from, and so does a free user for whom submit never ran.
            if(Utility.isForFreeUser()){
                if(this.jsonObject!=null){
                    jsonObject=this.jsonObject;
                }
            }
            jsonObject.put("playstore", action);
            jsonObject.put("usertype", (userType == null) ? "" : userType);
            jsonObject.put("from", (from != null) ? from : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int qid = -1;
        List<Question> questions = Question.findByQuestionType("PLAY_STORE");
        if (questions != null && questions.size() > 0) {
            qid = questions.get(0).getQuestionId();
        }

        // -1 means no PLAY_STORE question is stored, and 0 is also rejected; in both cases nothing
        // is saved and no sync is requested.
        if (qid != -1 && qid != 0) {
            saveAnswer(jsonObject.toString(), qid, session);
        }
    }


}
