/*
 * Drives a RecyclerView that shows one day of a diet diary for the session's working date. Each
 * Item carries a view type from 0 to 7. getItemViewType returns that type, onCreateViewHolder maps
 * it to a layout and holder, and onBindViewHolder fills the holder, often by querying Sugar ORM
 * tables (diary rows, answers, habits, medicines) for that date. Header rows show per-meal
 * health-dollar totals from getHealthDollorValue; food rows show name, quantity and health
 * dollars; the other types show daily answers, positives, habits, medicines and frequent-item
 * tabs. Clicks go back to DietPhaseDetailsFragment or HomeActivity, and both delete paths go
 * through removeItemFromList, which updates the stored row, edits the shared list in place,
 * rebinds everything and starts an upload when online.
 */
package com.jalvotia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.DietPhaseDetailsFragment;
import com.jalvotia.activities.ExerciseTrackerFrag;
import com.jalvotia.activities.FeedbackFrag;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.SearchFoodFragment;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.models.tos.LoggedMedicine;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.WakingUp;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.jalvotia.utils.slice.Slice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every bind and click reads the working date fresh from the session as dd-MM-yyyy text. So
 * rebinding after the session's working date changes shows that date's rows without building a new
 * adapter. The three slice helpers below shape the rows so that a header, its middle rows and a
 * closing row look like one card.
 */
public class ExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order. This is the list object the caller passed in, and removeItemFromList
     * edits it in place with set and remove, so the caller sees those edits as well. Its size is
     * the item count, and each element's type is the view type.
     */
    public final List<Item> data;
    public final SessionManager session;
    public final AlertDialogManager alert;
    public final CustomTracker tracker;

    /**
     * Set to 2 when an extra row (type 2) is bound, and set to the type of the next row bound
     * after that; any other bind leaves it unchanged. onBindViewHolder reads it to decide whether
     * to hide the finish-my-day control, so its value depends on the order in which rows are
     * bound.
     */
    public int extraItemPrevPosition;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Both fonts are loaded from assets once, in the constructor, and not per bind. exoMedium is
     * applied to food row name, quantity and dollar texts, to the add-meal texts and to the
     * frequent-item tab titles.
     */
    public final Typeface amaticBold, exoMedium;
    public final DietPhaseDetailsFragment dietPhaseDetailsFragment;

    /**
     * The fragment must be attached when this runs, because its context is read at once to get the
     * inflater and load both fonts. The same fragment later receives the finish-my-day visibility
     * calls, floatingBarCall shortcuts, food profile opens and health-dollar progress refreshes.
     */
    public ExpandableListAdapter(DietPhaseDetailsFragment dietPhaseDetailsFragment, List<Item> data,
                                 CustomTracker tracker) {
        this.data = data;
        session = new SessionManager(TWApp.appContext);
        alert = new AlertDialogManager();
        this.tracker = tracker;
        context = dietPhaseDetailsFragment.getContext();
        this.dietPhaseDetailsFragment = dietPhaseDetailsFragment;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        amaticBold = Typeface.createFromAsset(context.getAssets(), "fonts/Amatic-Bold.ttf");
        exoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2.0-Medium.otf");
    }

    /**
     * Maps each view type to a layout: 0 meal header, 1 food row, 2 extra daily-log card, 3
     * add-meal row, 4 positive-of-the-day, 5 frequent items, 6 habits, 7 medicines. The holder
     * class created for a type must be the one onBindViewHolder casts to for that same type, or
     * the cast fails at bind time.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.list_header, parent, false);
                holder = new ListHeaderViewHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.diet_dairy_row_food_item, parent, false);
                holder = new ChildHeaderViewHolder(v);
                break;
            case 2:
                v = inflater.inflate(R.layout.actual_extra_item_view, parent, false);
                holder = new ExtraViewHolder(v);
                break;
            case 3:
                v = inflater.inflate(R.layout.actual_add_meal_view, parent, false);
                holder = new AddMealsHolder(v);
                break;
            case 4:
                v = inflater.inflate(R.layout.actual_positive_of_the_day_view, parent, false);
                holder = new PositiveOfTheDayHolder(v);
                break;
            case 5:
                v = inflater.inflate(R.layout.frequent_items_view, parent, false);
                holder = new FrequentItemsHolder(v);
                break;
            case 6:
                v = inflater.inflate(R.layout.habits_layout, parent, false);
                holder = new HabitsHolder(v);
                break;
            case 7:
                v = inflater.inflate(R.layout.medicine_layout, parent, false);
                holder = new MedicineHolder(v);
                break;
            // Any type outside 0 to 7 yields a null holder, so data must only contain those types.
            default:
                holder = null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Item item = data.get(position);
        // Worked trace: binding a type-2 row hides the control and stores 2. Binding a type-1 row
        // next still hides it and stores 1. Binding a type-0 row after that takes the else branch
        // and shows it again. So the control is hidden while an extra row, or the row bound right
        // after it, is being drawn.
        if (2 == item.type) {
            extraItemPrevPosition = item.type;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);
        } else if (extraItemPrevPosition == 2) {
            extraItemPrevPosition = item.type;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);
        } else {
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(true);
        }
        // Each case casts holder to the class onCreateViewHolder made for the same type. Holders
        // are recycled, so the cases that add child views first clear them with removeAllViews.
        switch (item.type) {
            case 0:
                ListHeaderViewHolder listHeaderViewHolder = (ListHeaderViewHolder) holder;
                // The header title is the meal label in item.header. That same label is the
                // MEALTIME key passed to getHealthDollorValue together with the working date, so
                // the value shown is the total of the stored rows for that meal and day.
                Slice headerSlice = setHeaderStyle(listHeaderViewHolder.frame,
                        listHeaderViewHolder.header_title, item.header);
                listHeaderViewHolder.dollarTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                listHeaderViewHolder.dollarValTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                listHeaderViewHolder.dollarValTextView.setText(String.valueOf(getHealthDollorValue(
                        session.getWorkingDate(), item.header)));
                // Header mealTime is shifted down by one to give the zero-based slot that
                // setHeaderImagesAndBackgroundColor expects. For example, mealTime 1 picks slot 0
                // with the morning image and color, while mealTime 0 gives slot -1, which changes
                // neither the image nor the color.
                setHeaderImagesAndBackgroundColor(item.mealTime - 1, listHeaderViewHolder.headerImage, headerSlice);
                break;
            case 1:
                final ChildHeaderViewHolder childHeaderViewHolder = (ChildHeaderViewHolder) holder;
                if (data.get(position) != null && data.get(position).header != null) {
                    // A type-1 row whose header is "No Data" (any case) is the placeholder that
                    // removeItemFromList puts into a meal section that would otherwise be empty.
                    // It hides every part of the row instead of showing a food.
                    if (data.get(position).header.equalsIgnoreCase("No Data")) {
                        childHeaderViewHolder.childFrame.setVisibility(View.GONE);
                        childHeaderViewHolder.mainRowView.setVisibility(View.GONE);
                        childHeaderViewHolder.hypenView.setVisibility(View.GONE);
                        childHeaderViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        // Every other type-1 row must carry mealData, because the code below reads
                        // it without a null check. Food rows always get the middle-row style
                        // (radius 0), so the section's rounded corners come from the header and
                        // closing-row helpers used by other row types.
                        childHeaderViewHolder.childFrame.setVisibility(View.VISIBLE);
                        Slice childSlice = new Slice(childHeaderViewHolder.childFrame);
                        childSlice.setColor(context.getResources().getColor(R.color.white));

                        childHeaderViewHolder.mainRowView.setVisibility(View.VISIBLE);
                        childHeaderViewHolder.divider.setVisibility(View.VISIBLE);
                        childHeaderViewHolder.tvFoodName.setTypeface(exoMedium);
                        childHeaderViewHolder.tvFoodQty.setTypeface(exoMedium);
                        childHeaderViewHolder.healthDollar.setTypeface(exoMedium);
                        childHeaderViewHolder.hypenView.setVisibility(View.GONE);
                        setChildMiddleRow(childSlice);

                        // Deleting is refused with an alert when the working date is more than 15
                        // days before today. Both dates come from formatting and then parsing,
                        // which puts them at midnight, so the difference is whole days. Fifteen
                        // days is 1,296,000,000 ms: a date 16 days back differs by 1,382,400,000
                        // ms and is blocked, while exactly 15 days back is still allowed.
                        childHeaderViewHolder.cancelImage.setOnClickListener(v -> {
                            SimpleDateFormat currentSdf = new SimpleDateFormat("dd-MM-yyyy",
                                    Utility.getLocalTime());
                            try {
                                Date currentDate = currentSdf.parse(currentSdf.format(new Date()));
                                Date workingDate = currentSdf.parse(session.getWorkingDate());
                                if ((currentDate.getTime() - workingDate.getTime()) > TimeUnit.MILLISECONDS.convert(
                                        15L, TimeUnit.DAYS)) {
                                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                                    alertDialogManager.showAlertDialog(context, "Alert",
                                            Utility.getModifiedDietText(context, 15),
                                            false);
                                } else if (data.get(position).mealData != null) {
                                    DietDiarySwipe mealData = data.get(position).mealData;
                                    String foodName = mealData.getFoodName();
                                    if (foodName != null && !foodName.isEmpty()) {
                                        removeItemFromList(mealData, position);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // The food's article URL decides how the name is drawn. A valid YouTube
                        // URL goes to showNameWitYoutubeUIcon, any other valid URL goes to
                        // showNameWithRecipeIcon, and a non-URL value is passed with the name to
                        // getFoodIconFromJson. With no matching FoodEntity or no article, the
                        // plain name is shown. A non-empty food_id must parse as a long, or
                        // Long.valueOf throws here, outside any try.
                        String articleFoodId = data.get(position).mealData.getFood_id();
                        FoodEntity food = articleFoodId != null && !articleFoodId.isEmpty()
                                ? FoodEntity.findById(Long.valueOf(articleFoodId)) : null;
                        if (food != null && food.getArticleUrl() != null && !food.getArticleUrl().isEmpty()) {
                            if (Utility.isValidUrl(food.getArticleUrl())) {
                                if (Utility.isValidYoutube(food.getArticleUrl())) {
                                    Utility.showNameWitYoutubeUIcon(context, childHeaderViewHolder.tvFoodName,
                                            data.get(position).mealData.getFoodName());
                                } else {
                                    Utility.showNameWithRecipeIcon(context, childHeaderViewHolder.tvFoodName,
                                            data.get(position).mealData.getFoodName());
                                }
                            } else {
                                Utility.getFoodIconFromJson(context, childHeaderViewHolder.tvFoodName,
                                        data.get(position).mealData.getFoodName(), food.getArticleUrl());
                            }
                        } else {
                            childHeaderViewHolder.tvFoodName.setText(data.get(position).mealData.getFoodName());
                        }
                        // Quantity and unit are joined with one space, so quantity 2 and unit cup
                        // show as "2 cup". A null quantity prints as the text null.
                        String qty = data.get(position).mealData.getQty();
                        childHeaderViewHolder.tvFoodQty.setText(qty + " " +
                                data.get(position).mealData.getUnit());
                        FoodEntity foodEntity;
                        String food_id = data.get(position).mealData.getFood_id();
                        if (food_id != null && !food_id.isEmpty()) {
                            foodEntity = FoodEntity.findById(Long.valueOf(food_id));
                        } else {
                            foodEntity = null;
                        }
                        // The health-dollar value and its icon show only when the food has a
                        // non-null, non-zero visibility field. A missing FoodEntity hides both.
                        if (foodEntity != null && foodEntity.getVisibility() != null &&
                                foodEntity.getVisibility() != 0) {
                            childHeaderViewHolder.healthDollar.setVisibility(View.VISIBLE);
                            childHeaderViewHolder.healthDollarImage.setVisibility(View.VISIBLE);
                        } else {
                            childHeaderViewHolder.healthDollar.setVisibility(View.GONE);
                            childHeaderViewHolder.healthDollarImage.setVisibility(View.GONE);
                        }
                        // The quantity text is parsed to a double for convertHealthDollars, and a
                        // null, empty or unparsable quantity counts as 0. For example, quantity 2
                        // goes in as 2.0 with the row's unit, and the returned Long is shown as an
                        // int. The text is N/A when that result is null or when the food has no
                        // healthdollars value.
                        if (foodEntity != null && foodEntity.getHealthdollars() != null) {
                            double d = 0;
                            try {
                                if (qty != null && !qty.isEmpty()) {
                                    d = Double.parseDouble(qty);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Long healthDollarValue = foodEntity.convertHealthDollars(d,
                                    data.get(position).mealData.getUnit());
                            if (healthDollarValue != null) {
                                childHeaderViewHolder.healthDollar.setText("" + healthDollarValue.intValue());
                            } else {
                                childHeaderViewHolder.healthDollar.setText("N/A");
                            }
                        } else {
                            childHeaderViewHolder.healthDollar.setText("N/A");
                        }
                        // Opens the food profile for this diary entry with isFromQuickLog false.
                        // data.get(position) is read at tap time, so it sees the list as it is
                        // then.
                        childHeaderViewHolder.mainRowView.setOnClickListener(v ->
                                foodItemClick(data.get(position).mealData, data.get(position).mealTime,
                                        false));
                    }
                }
                break;
            case 2:
                // The session keeps dates as dd-MM-yyyy, but Answer.FORDATE is compared against a
                // yyyy-MM-dd string, so the working date is reformatted once here and reused by
                // the water, stress and sleep queries.
                Date foundWorkingDate = Utility.stringToDate("dd-MM-yyyy", session.getWorkingDate());
                String foundDate = Utility.dateToString_yyyy_MM_dd(foundWorkingDate);
                final ExtraViewHolder extra = (ExtraViewHolder) holder;
                LinearLayout exerciseListLayout = extra.exerciseListLayout;
                // Exercise rows are rebuilt from scratch on every bind, because the holder may
                // still hold rows from an earlier bind.
                exerciseListLayout.removeAllViews();
                // Questions are walked in the order listAllDescOrder returns them. Each question's
                // type, compared case-insensitively, decides which answer query runs, and a type
                // matches at most one of the four branches.
                List<Question> questionList = Question.listAllDescOrder();
                for (final Question question : questionList) {
                    if (question.getQuestionType().equalsIgnoreCase("EXCERCISE")) {
                        if (foundWorkingDate != null) {
                            // All of this client's answers for the question on the working date
                            // are fetched, newest TIMESTAMP first. Each answer becomes one row, so
                            // repeated logs on one day appear as separate lines in that order.
                            List<Answer> answerList = Select.from(Answer.class)
                                    .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                                            Condition.prop("QUESTIONID").eq(question.getQuestionId()),
                                            Condition.prop("FORDATE").eq(foundDate))
                                    .orderBy("TIMESTAMP DESC").list();
                            if (answerList != null && answerList.size() > 0) {
                                exerciseListLayout.setVisibility(View.VISIBLE);
                                for (final Answer answer : answerList) {
                                    //received answer as Json
                                    String mResponse = answer.getAnswer();
                                    try {
                                        JSONObject jsonObject = new JSONObject(mResponse);
                                        String value = jsonObject.optString("answer");
                                        // Only answers whose JSON answer field equals Yes (any
                                        // case) produce a row. The row shows exercise_type, then "
                                        // for ", then exercise_duration; a missing key appears as
                                        // an empty string.
                                        if ("Yes".equalsIgnoreCase(value)) {
                                            String exerciseName = jsonObject.optString("exercise_type");
                                            String exerciseMinutes = jsonObject.optString("exercise_duration");
                                            View exerciseView = inflater.inflate(R.layout.actual_exercise_list_view, null);
                                            TextView exerciseAnswerText = exerciseView.findViewById(R.id.exercise_value);
                                            exerciseAnswerText.setText(exerciseName + " for " + exerciseMinutes);
                                            ImageView edit_icon = exerciseView.findViewById(R.id.edit_icon);
                                            // The edit icon appears only for answers with a
                                            // non-null, non-zero answer id. Tapping it opens
                                            // ExerciseTrackerFrag with that Answer as a
                                            // serializable argument, and only when the context is
                                            // a HomeActivity.
                                            if (answer.getAnswerId() != null &&
                                                    answer.getAnswerId() != 0) {
                                                edit_icon.setVisibility(View.VISIBLE);
                                                edit_icon.setOnClickListener(v -> {
                                                    if (context instanceof HomeActivity) {
                                                        Fragment exerciseFragment = new ExerciseTrackerFrag();
                                                        Bundle args = new Bundle();
                                                        args.putSerializable("answer", answer);
                                                        exerciseFragment.setArguments(args);
                                                        ((HomeActivity) context).startNewFragment(
                                                                exerciseFragment, "ExerciseTrackerFrag");
                                                    }
                                                });
                                            } else {
                                                edit_icon.setVisibility(View.GONE);
                                            }
                                            exerciseListLayout.addView(exerciseView);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    if (question.getQuestionType().equalsIgnoreCase("WATER")) {
                        // Water, stress and sleep each use only the first matching answer for the
                        // client, question and date, with no ordering. Each only makes its card
                        // visible when an answer exists.
                        Answer answer = Select.from(Answer.class)
                                .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                                        Condition.prop("QUESTIONID").eq(question.getQuestionId()),
                                        Condition.prop("FORDATE").eq(foundDate))
                                .first();
                        if (answer != null) {
                            //received answer as Json
                            String mResponse = answer.getAnswer();
                            try {
                                JSONObject jsonObject = new JSONObject(mResponse);
                                String waterIntake = jsonObject.optString("answer");
                                extra.waterIntakeView.setVisibility(View.VISIBLE);
                                // Shows the answer field followed by the litres suffix, so an
                                // answer of 2 reads "2 Lt(s). of Water".
                                extra.waterIntakeValue.setText(waterIntake + " Lt(s). of Water");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (question.getQuestionType().equalsIgnoreCase("STRESS")) {
                        Answer answer = Select.from(Answer.class)
                                .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                                        Condition.prop("QUESTIONID").eq(question.getQuestionId()),
                                        Condition.prop("FORDATE").eq(foundDate))
                                .first();
                        if (answer != null) {
                            //received answer as Json
                            String mResponse = answer.getAnswer();
                            try {
                                JSONObject jsonObject = new JSONObject(mResponse);
                                String stress_level = jsonObject.optString("stress_level");
                                String motivation_level = jsonObject.optString("motivation_level");
                                extra.stressLevelView.setVisibility(View.VISIBLE);
                                // Html.fromHtml renders both levels in bold. A key missing from
                                // the JSON appears as an empty string, because optString returns
                                // "" for absent keys.
                                extra.stressLevelValue.setText(Html.fromHtml("Stress level is <b>" + stress_level
                                        + "</b> and Motivation level is <b>" + motivation_level + "</b>"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (question.getQuestionType().equalsIgnoreCase("SLEEP")) {
                        Answer answer = Select.from(Answer.class)
                                .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                                        Condition.prop("QUESTIONID").eq(question.getQuestionId()),
                                        Condition.prop("FORDATE").eq(foundDate))
                                .first();
                        if (answer != null) {
                            //received answer as Json
                            String mResponse = answer.getAnswer();
                            try {
                                JSONObject jsonObject = new JSONObject(mResponse);
                                String sleepDuration = jsonObject.optString("sleep_duration");
                                String sleepLevel = jsonObject.optString("sleep_level");
                                extra.sleepLevelView.setVisibility(View.VISIBLE);
                                // The duration and " Hrs" share the bold span. For example,
                                // sleep_duration 7 and sleep_level Good read "Sleep Duration is 7
                                // Hrs and Sleep Quality is Good".
                                extra.sleepLevelValue.setText(Html.fromHtml("Sleep Duration is <b>" + sleepDuration
                                        + " Hrs </b> and Sleep Quality is <b>" + sleepLevel + "</b>"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The finish-log button gets the fixed #d3d3d3 background only when the working
                // date is today and the local hour is below 19. At 18:59 it is set, and at 19:00
                // it is not. Other cases leave the background as it is. Format-then-parse makes
                // compareTo compare calendar days rather than times.
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date currentDate = sdf1.parse(sdf1.format(new Date()));
                    Date workingDate = sdf1.parse(session.getWorkingDate());
                    if ((currentDate.compareTo(workingDate) > 0) || currentDate.compareTo(workingDate) == 0) {
                        Calendar rightNow = Calendar.getInstance();
                        int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                        if (currentDate.compareTo(workingDate) == 0) {
                            if (currentHour < 19) {
                                extra.finishLogView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                            }
                        }
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                // Opens FeedbackFrag through HomeActivity. When the context is not a HomeActivity,
                // the tap does nothing.
                extra.generalFeedBackTextView.setOnClickListener(v -> {
                    if (context instanceof HomeActivity) {
                        FeedbackFrag feedbackFrag = new FeedbackFrag();
                        ((HomeActivity) context).startNewFragment(feedbackFrag,
                                "meal_plan to feed_back");
                    }
                });
                // When CommonData reports the working date as already finished for this client,
                // the label switches to finished_day; otherwise the text is not changed here.
                if (CommonData.getFinishMyDayBasedOnDate(session.getWorkingDate(),
                        session.getClientId())) {
                    extra.finishLogTextView.setText(R.string.finished_day);
                }
                // Finishing is handed to the fragment, using the working date read at tap time,
                // and only when that date is non-empty.
                extra.finishLogView.setOnClickListener(v -> {
                    String selectedDate = session.getWorkingDate();
                    if (context != null && selectedDate != null && !selectedDate.isEmpty()) {
                        if (alert != null) {
                            if (dietPhaseDetailsFragment != null) {
                                dietPhaseDetailsFragment.finishMyDay(context, selectedDate, tracker, alert);
                            }
                        }
                    }
                });
                // Each shortcut passes its own fixed code to floatingBarCall, and the fragment
                // decides what each code opens.
                extra.waterIntakeImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(1);
                });
                extra.exerciseImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(0);
                });
                extra.positiveImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(8);
                });
                // The glucose shortcut is made visible and wired only when the fragment reports a
                // diabetes client.
                if (dietPhaseDetailsFragment.isDiabetesClient()) {
                    extra.glucoseImageView.setVisibility(View.VISIBLE);
                    extra.glucoseImageView.setOnClickListener(v -> {
                        dietPhaseDetailsFragment.floatingBarCall(4);
                    });
                }
                extra.weightImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(2);
                });
                extra.stressImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(6);
                });
                extra.sleepImageView.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.floatingBarCall(7);
                });
                break;
            case 3:
                final AddMealsHolder addMealsHolder = (AddMealsHolder) holder;
                // The add-meal row uses the same frequent-meal query as case 5, keyed by the meal
                // label in item.header. When frequent items exist, it gets the square middle-row
                // style; when there are none, it gets the rounded closing-row style.
                Slice addMealSlice = new Slice(addMealsHolder.addMealLayout);
                addMealSlice.setColor(context.getResources().getColor(R.color.white));
                List<DietDiarySwipe> frequentMealList =
                        CommonData.getFrequentMealTimeList(item.header, session.getClientId());
                if (frequentMealList != null && !frequentMealList.isEmpty()) {
                    setChildMiddleRow(addMealSlice);
                } else {
                    setChildLastRowRounded(addMealSlice, null);
                }
                addMealsHolder.addMealText.setTypeface(exoMedium);
                addMealsHolder.addCheatMealText.setTypeface(exoMedium);
                // Both texts open food search for this item's meal. The cheat-meal text differs
                // only by passing true.
                addMealsHolder.addMealText.setOnClickListener(v ->
                        addFoodButtonClicked(item, false));
                addMealsHolder.addCheatMealText.setOnClickListener(v ->
                        addFoodButtonClicked(item, true));
                break;
            case 4:
                // Only the first POSITIVE question is used, and for it only the first answer from
                // this client on the working date, matched by its yyyy-MM-dd FORDATE.
                List<Question> positiveOfDayQuestion = Question.findByQuestionType("POSITIVE");
                if (positiveOfDayQuestion.size() > 0) {
                    String foundPositiveDate = Utility.dateToString_yyyy_MM_dd(
                            Utility.stringToDate("dd-MM-yyyy", session.getWorkingDate()));
                    Answer answer = Select.from(Answer.class)
                            .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                                    Condition.prop("QUESTIONID").eq(
                                            positiveOfDayQuestion.get(0).getQuestionId()),
                                    Condition.prop("FORDATE").eq(foundPositiveDate))
                            .first();
                    List<String> positiveAnswers = new ArrayList<>();
                    if (answer != null) {
                        //received answer as Json with keys "answ1".."answ23" and "comment"
                        String mResponse = answer.getAnswer();
                        try {
                            JSONObject jsonObject = new JSONObject(mResponse);
                            // Keys answ1 to answ23 are read in order (k runs from 1 to 23), and
                            // empty or absent ones are skipped. A non-empty comment is appended
                            // last. For example, JSON with answ2, answ5 and a comment gives three
                            // rows in that order, with the comment as the rounded last row.
                            for (int k = 1; k < 24; k++) {
                                String positiveAnswerKey = "answ" + k;
                                String positiveAnswer = jsonObject.optString(positiveAnswerKey);
                                if (!positiveAnswer.isEmpty()) {
                                    positiveAnswers.add(positiveAnswer);
                                }
                            }
                            String comment = jsonObject.optString("comment");
                            if (!comment.isEmpty()) {
                                positiveAnswers.add(comment);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // When nothing was collected, this bind leaves the card's views unchanged.
                    if (!positiveAnswers.isEmpty()) {
                        final PositiveOfTheDayHolder positiveHolder = (PositiveOfTheDayHolder) holder;
                        LinearLayout listLayout = positiveHolder.positiveOfTheDayListLayout;
                        LinearLayout layout = positiveHolder.positiveOfTheDayLayout;
                        TextView title = positiveHolder.positiveOfTheDayTitle;
                        listLayout.removeAllViews();
                        listLayout.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                        // The card title gets the header shape in the morning color; the null
                        // title keeps the layout's text but makes it bold. The last answer row
                        // gets the closing-row style with its divider hidden, so the answers close
                        // the card.
                        Slice answSlice = setHeaderStyle(layout, title, null);
                        answSlice.setColor(context.getResources().getColor(R.color.morning_color));
                        for (int i = 0; i < positiveAnswers.size(); i++) {
                            String positiveAnswerValue = positiveAnswers.get(i);
                            if (positiveAnswerValue == null || positiveAnswerValue.isEmpty()) {
                                continue;
                            }
                            View answerView = inflater.inflate(R.layout.actual_positive_of_the_day_list_view,
                                    null);
                            TextView answerText = answerView.findViewById(R.id.positive_of_the_day_ans_text);
                            View divider = answerView.findViewById(R.id.llCompulsoryDivider);
                            answerText.setText(positiveAnswerValue);
                            Slice childSlice = new Slice(answerView);
                            childSlice.setColor(context.getResources().getColor(R.color.white));
                            if (i == positiveAnswers.size() - 1) {
                                setChildLastRowRounded(childSlice, divider);
                            } else {
                                setChildMiddleRow(childSlice);
                            }
                            listLayout.addView(answerView);
                        }
                    }
                }
                break;
            case 5:
                // The frequent-items card is always styled as the closing row of its section. Its
                // tab strip and divider show only when frequent items exist for the meal label.
                FrequentItemsHolder frequentItemsHolder = (FrequentItemsHolder) holder;
                Slice frequentItemsSlice = new Slice(frequentItemsHolder.freqItemsLayout);
                frequentItemsSlice.setColor(context.getResources().getColor(R.color.white));
                setChildLastRowRounded(frequentItemsSlice, null);

                TabLayout freqItemsTabLayout = frequentItemsHolder.freqItemsTabLayout;
                List<DietDiarySwipe> frequentItemsList =
                        CommonData.getFrequentMealTimeList(item.header, session.getClientId());
                if (frequentItemsList != null && !frequentItemsList.isEmpty()) {
                    frequentItemsHolder.tabLayoutDivider.setVisibility(View.VISIBLE);
                    freqItemsTabLayout.setVisibility(View.VISIBLE);
                    // item.mealTime travels into the tabs so that the logged check and later
                    // removals match rows of the same meal.
                    setFrequentItemsTabLayout(freqItemsTabLayout, frequentItemsList, item.mealTime);
                } else {
                    frequentItemsHolder.tabLayoutDivider.setVisibility(View.GONE);
                    freqItemsTabLayout.setVisibility(View.GONE);
                }
                break;
            case 6:
                // The query compares HABITS_DONE_ON with the millisecond value of the working date
                // from stringToDate, so only entries saved with exactly that value match. Entries
                // whose IS_REMOVED is not 0 are left out.
                Date workDate = Utility.stringToDate("dd-MM-yyyy", session.getWorkingDate());
                List<LoggedHabits> habitsList = Select.from(LoggedHabits.class)
                        .where(Condition.prop("CLIENT_ID").eq(session.getClientId()),
                                Condition.prop("IS_REMOVED").eq(0),
                                Condition.prop("HABITS_DONE_ON").eq(workDate.getTime())).list();
                if (habitsList != null && !habitsList.isEmpty()) {
                    final HabitsHolder habitsHolder = (HabitsHolder) holder;
                    LinearLayout habitsLayout = habitsHolder.habitsLayout;
                    habitsLayout.setVisibility(View.VISIBLE);
                    TextView habitsTitleView = habitsHolder.habitsTitleView;
                    LinearLayout habitsListLayout = habitsHolder.habitsListLayout;
                    habitsListLayout.removeAllViews();
                    habitsListLayout.setVisibility(View.VISIBLE);
                    Slice answSlice = setHeaderStyle(habitsLayout, habitsTitleView, null);
                    answSlice.setColor(context.getResources().getColor(R.color.evening_color));
                    // Rows are rebuilt on each bind. The last habit gets the rounded closing style
                    // with its divider hidden, and the others get the middle style. A habit with
                    // an empty or null name keeps the layout's default text.
                    for (int j = 0; j < habitsList.size(); j++) {
                        View habitsListView = inflater.inflate(R.layout.actual_habits_list_layout,
                                null);
                        String habitsName = habitsList.get(j).getHabitsName();
                        if (habitsName != null && !habitsName.isEmpty()) {
                            TextView habitsValue = habitsListView.findViewById(R.id.content_text_view);
                            habitsValue.setText(habitsName);
                        }
                        View divider = habitsListView.findViewById(R.id.llCompulsoryDivider);
                        Slice childSlice = new Slice(habitsListView);
                        childSlice.setColor(context.getResources().getColor(R.color.white));
                        if (j == habitsList.size() - 1) {
                            setChildLastRowRounded(childSlice, divider);
                        } else {
                            setChildMiddleRow(childSlice);
                        }
                        habitsListLayout.addView(habitsListView);
                    }
                }
                break;
            case 7:
                // Matches entries with IS_REMOVED 0 and MEDICINE_DONE_ON equal to the working
                // date's milliseconds. The rows reuse the habits row layout, and the title uses
                // the afternoon color.
                Date workDate_Medicine = Utility.stringToDate("dd-MM-yyyy", session.getWorkingDate());
                List<LoggedMedicine> medicineList = Select.from(LoggedMedicine.class)
                        .where(Condition.prop("IS_REMOVED").eq(0),
                                Condition.prop("MEDICINE_DONE_ON").eq(workDate_Medicine.getTime())).
                                list();
                if (medicineList != null && !medicineList.isEmpty()) {
                    final MedicineHolder medicineHolder = (MedicineHolder) holder;
                    LinearLayout medicineLayout = medicineHolder.medicineLayout;
                    medicineLayout.setVisibility(View.VISIBLE);
                    TextView medicineTitleView = medicineHolder.medicineTitleView;
                    LinearLayout medicineListLayout = medicineHolder.medicineListLayout;
                    medicineListLayout.removeAllViews();
                    medicineListLayout.setVisibility(View.VISIBLE);
                    Slice answSlice = setHeaderStyle(medicineLayout, medicineTitleView, null);
                    answSlice.setColor(context.getResources().getColor(R.color.afternoon_color));
                    for (int j = 0; j < medicineList.size(); j++) {
                        View medicineListView = inflater.inflate(R.layout.actual_habits_list_layout,
                                null);
                        String medicineName = medicineList.get(j).getMedicineName();
                        if (medicineName != null && !medicineName.isEmpty()) {
                            TextView medicineValue =
                                    medicineListView.findViewById(R.id.content_text_view);
                            medicineValue.setText(medicineName);
                        }
                        View divider = medicineListView.findViewById(R.id.llCompulsoryDivider);
                        Slice childSlice = new Slice(medicineListView);
                        childSlice.setColor(context.getResources().getColor(R.color.white));
                        // As with habits, only the final medicine row is rounded and loses its
                        // divider.
                        if (j == medicineList.size() - 1) {
                            setChildLastRowRounded(childSlice, divider);
                        } else {
                            setChildMiddleRow(childSlice);
                        }
                        medicineListLayout.addView(medicineListView);
                    }
                }
                break;
        }
    }

    /**
     * Closing-row shape: radius 8 and elevation 2, with the top corner rect flags on and the
     * bottom ones off, the reverse of setHeaderStyle, plus a bottom edge shadow. A non-null
     * divider is hidden so that no line shows under the card's end.
     */
    public final void setChildLastRowRounded(Slice childSlice, View divider) {
        childSlice.setElevation(2.0f);
        childSlice.setRadius(8.0f);
        childSlice.showLeftTopRect(true);
        childSlice.showRightTopRect(true);
        childSlice.showRightBottomRect(false);
        childSlice.showLeftBottomRect(false);
        childSlice.showTopEdgeShadow(false);
        childSlice.showBottomEdgeShadow(true);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Middle-row shape: elevation 2, radius 0 and no top or bottom edge shadow, so stacked rows
     * join the header and closing row without seams. Corner rect flags are not touched here.
     */
    public final void setChildMiddleRow(Slice childSlice) {
        childSlice.setElevation(2.0f);
        childSlice.setRadius(0.0f);
        childSlice.showTopEdgeShadow(false);
        childSlice.showBottomEdgeShadow(false);
    }

    // mealTime is the zero-based meal slot; unknown slots are left untouched
    public final void setHeaderImagesAndBackgroundColor(int mealTime, ImageView i, Slice headerSlice) {
        // The seven slots cycle the header color through morning, afternoon and evening. For
        // example, slot 4 pairs the time_evening image with the afternoon color, and slot 6
        // returns to the morning color. The early return also skips setImageResource.
        int imageFlag;
        if (mealTime == 0) {
            imageFlag = R.drawable.time_morning;
            headerSlice.setColor(context.getResources().getColor(R.color.morning_color));
        } else if (mealTime == 1) {
            imageFlag = R.drawable.time_afternoon;
            headerSlice.setColor(context.getResources().getColor(R.color.afternoon_color));
        } else if (mealTime == 2) {
            imageFlag = R.drawable.a1_18;
            headerSlice.setColor(context.getResources().getColor(R.color.evening_color));
        } else if (mealTime == 3) {
            imageFlag = R.drawable.a1_19;
            headerSlice.setColor(context.getResources().getColor(R.color.morning_color));
        } else if (mealTime == 4) {
            imageFlag = R.drawable.time_evening;
            headerSlice.setColor(context.getResources().getColor(R.color.afternoon_color));
        } else if (mealTime == 5) {
            imageFlag = R.drawable.a1_21;
            headerSlice.setColor(context.getResources().getColor(R.color.evening_color));
        } else if (mealTime == 6) {
            imageFlag = R.drawable.a1_22;
            headerSlice.setColor(context.getResources().getColor(R.color.morning_color));
        } else {
            return;
        }
        i.setImageResource(imageFlag);
    }

    //Button Click functions section starts
    public final void addFoodButtonClicked(Item item, boolean isCheatMood) {
        // Two checks gate food search. A working date more than 15 days before today shows the
        // modified-diet alert, and a working date after today shows the future-date alert. Only
        // today, or a date up to 15 days back, opens SearchFoodFragment. An unparsable working
        // date is printed and nothing opens.
        Date currentDate = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat
                sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        String currentDateString = sdf.format(currentDate);
        try {
            Date cDate = sdf.parse(currentDateString);
            Date workingDate = sdf.parse(session.getWorkingDate());
            if ((cDate.getTime() - workingDate.getTime()) > TimeUnit.MILLISECONDS
                    .convert(15L, TimeUnit.DAYS)) {
                AlertDialogManager alertDialogManager = new AlertDialogManager();
                alertDialogManager.showAlertDialog(context, "Alert",
                        Utility.getModifiedDietText(context, 15),
                        false);
            } else {
                // "compareTo <= 0 and not == 0" reduces to today being strictly before the working
                // date, that is, a future working date.
                if ((cDate.compareTo(workingDate) <= 0) && !(cDate.compareTo(workingDate) == 0)) {
                    alert.showAlertDialog(context, "Alert",
                            context.getString(R.string.sorry_quantity_or_log_foods_for_future_dates),
                            false);
                } else {
                    if (context instanceof HomeActivity) {
                        // The search screen's stored tab is reset to 0 before opening. The new
                        // fragment receives the working date, this item's mealTime, the working
                        // meal plan, an empty string and the cheat flag.
                        session.setSearchSelectedTab("SearchSelectedTab", 0);
                        SearchFoodFragment searchFoodFragment =
                                SearchFoodFragment.newInstance(session.getWorkingDate(),
                                        item.mealTime, session.getWorkingMealPlan(), "", isCheatMood);
                        ((HomeActivity) context).startNewFragment(
                                searchFoodFragment, "SearchFoodFragment");
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

// Button Click functions section ends

// Recycler view builder Cell section starts
// here 0 means header cell, 1 means food item cell

    @Override
    public int getItemViewType(int position) {
        // The stored Item.type is itself the view type, so onCreateViewHolder receives 0 to 7
        // straight from data.
        return data.get(position).type;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Header shape: radius 8 and elevation 2, with the bottom corner rect flags on, the top ones
     * off and only a top edge shadow, the reverse of setChildLastRowRounded. A given title view is
     * made bold, and its text is replaced only by a non-empty title, so callers passing null keep
     * the layout's text. Callers color the returned Slice themselves.
     */
    public final Slice setHeaderStyle(View view, TextView titleView, String title) {
        Slice headerSlice = new Slice(view);
        headerSlice.setElevation(2.0f);
        headerSlice.setRadius(8.0f);
        headerSlice.showLeftTopRect(false);
        headerSlice.showRightTopRect(false);
        headerSlice.showRightBottomRect(true);
        headerSlice.showLeftBottomRect(true);
        headerSlice.showTopEdgeShadow(true);
        headerSlice.showBottomEdgeShadow(false);
        if (titleView != null) {
            titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            if (title != null && !title.isEmpty()) {
                titleView.setText(title);
            }
        }
        return headerSlice;
    }

    /**
     * Rebuilds the tab strip from frequentItemsList in list order, so tab index k matches list
     * index k. Each tab gets a custom view from item_tab_layout titled with the food name. Each
     * tab is then marked as logged or not by comparing its title with the food names in today's
     * quick-log meal plan for this mealTime.
     */
    public final void setFrequentItemsTabLayout(TabLayout freqItemsTabLayout, List<DietDiarySwipe> frequentItemsList,
                                           final int mealTime) {
        // Tabs left from an earlier bind of this recycled holder are cleared first, so they do not
        // pile up.
        if (freqItemsTabLayout.getTabCount() > 0) {
            freqItemsTabLayout.removeAllTabs();
        }
        for (int k = 0; k < frequentItemsList.size(); k++) {
            TabLayout.Tab currentTab =
                    freqItemsTabLayout.newTab()
                            .setText(frequentItemsList.get(k).getFoodName()).setTag(k);
            RelativeLayout relativeLayout = (RelativeLayout) inflater
                    .inflate(R.layout.item_tab_layout, freqItemsTabLayout, false);
            TextView tabTitleView = relativeLayout.findViewById(R.id.tab_title);
            tabTitleView.setTypeface(exoMedium);
            tabTitleView.setText(currentTab.getText());
            currentTab.setCustomView(relativeLayout);
            freqItemsTabLayout.addTab(currentTab);
        }
        List<DietDiarySwipe> currentMealPlanQuickLogList =
                CommonData.getMealPlanDataFromQuickLog(session.getWorkingDate(),
                        mealTime, session.getClientId());
        for (int tabIndex = 0; tabIndex < freqItemsTabLayout.getTabCount(); tabIndex++) {
            TabLayout.Tab tab = freqItemsTabLayout.getTabAt(tabIndex);
            View customView = tab.getCustomView();
            if (customView != null) {
                // The tab index is stored on the custom view so that the click listener can find
                // both the tab and the matching entry of frequentItemsList.
                customView.setTag(tabIndex);
                TextView title = customView.findViewById(R.id.tab_title);
                // contentDescription doubles as the logged flag that onTabSelectAndReselect reads.
                // It is "1", with a light green background, when a quick-log entry has exactly the
                // same food name (case-sensitive), and "0", with grey, otherwise. A null or empty
                // quick-log list marks every tab "0".
                if (currentMealPlanQuickLogList != null && !currentMealPlanQuickLogList.isEmpty()
                        && title != null) {
                    boolean isFoundInQuickLog = false;
                    for (int idx = 0; idx < currentMealPlanQuickLogList.size(); idx++) {
                        if (currentMealPlanQuickLogList.get(idx).getFoodName().equals(
                                title.getText().toString())) {
                            isFoundInQuickLog = true;
                            break;
                        }
                    }
                    if (isFoundInQuickLog) {
                        freqItemsTabLayout.getTabAt(tabIndex).setContentDescription("1");
                        customView.setBackgroundColor(context.getResources().getColor(R.color.light_green));
                    } else {
                        freqItemsTabLayout.getTabAt(tabIndex).setContentDescription("0");
                        customView.setBackgroundColor(context.getResources().getColor(R.color.grey));
                    }
                } else {
                    freqItemsTabLayout.getTabAt(tabIndex).setContentDescription("0");
                    customView.setBackgroundColor(context.getResources().getColor(R.color.grey));
                }
                customView.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        int index = (int) tag;
                        TabLayout.Tab child = freqItemsTabLayout.getTabAt(index);
                        onTabSelectAndReselect(child, frequentItemsList.get(index), mealTime);
                    }
                });
            }
        }
    }

    /**
     * A tab flagged "0" opens the food profile to log the item, with isFromQuickLog true. A tab
     * flagged "1" is unlogged: after the same 15-day check as deletion, it is flagged "0", the
     * first data row with this mealTime and the same food name is found, and that row is removed
     * through removeItemFromList, which turns the tab grey.
     */
    public final void onTabSelectAndReselect(final TabLayout.Tab tab, final DietDiarySwipe selectedItem, final int mealTime) {
        if (tab != null) {
            View customView = tab.getCustomView();
            if (customView != null) {
                if (tab.getContentDescription().equals("0")) {
                    foodItemClick(selectedItem, mealTime, true);
                } else {
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                    try {
                        Date currentDate = sdf.parse(sdf.format(new Date()));
                        Date workingDate = sdf.parse(session.getWorkingDate());
                        if ((currentDate.getTime() - workingDate.getTime()) > TimeUnit.MILLISECONDS.convert(
                                15L, TimeUnit.DAYS)) {
                            AlertDialogManager alertDialogManager = new AlertDialogManager();
                            alertDialogManager.showAlertDialog(context, "Alert",
                                    Utility.getModifiedDietText(context, 15), false);
                        } else {
                            if (selectedItem != null) {
                                tab.setContentDescription("0");
                                // removePosition stays 0 when no row matches, and the > 0 test
                                // then skips removal, so index 0 is never removed by this path.
                                // The first match wins, so duplicates of the same food in one meal
                                // are removed one tap at a time.
                                int removePosition = 0;
                                for (int index = 0; index < data.size(); index++) {
                                    Item i = data.get(index);
                                    if (i.mealTime == mealTime) {
                                        if (i.mealData != null && i.mealData.getFoodName().equals(
                                                selectedItem.getFoodName())) {
                                            removePosition = index;
                                            break;
                                        }
                                    }
                                }
                                if (removePosition > 0) {
                                    removeItemFromList(data.get(removePosition).mealData, removePosition);
                                    customView.setBackgroundColor(context.getResources().
                                            getColor(R.color.grey));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //food item row and frequent item tab click
    public final void foodItemClick(DietDiarySwipe foodItem, int mealTime, boolean isFromQuickLog) {
        new WakingUp();
        // mealTime is shifted to zero-based for Utility.setMealTime, as it is for the header
        // image. The returned MealGroup is filled with the entry's name, unit, id and quantity and
        // passed to the fragment's food profile. food_id must parse as a long and qty as a float;
        // otherwise the parse throws out of this method, and a null food_id becomes the text null
        // and throws too.
        MealGroup mealGroup = Utility.setMealTime(mealTime - 1);
        if (foodItem != null) {
            mealGroup.setFOODNAME(foodItem.getFoodName());
            mealGroup.setFOODUNIT(foodItem.getUnit());
            mealGroup.setFOODID(Long.parseLong("" + foodItem.getFood_id()));
            mealGroup.setQTY(Float.parseFloat(foodItem.getQty()));
            dietPhaseDetailsFragment.openFoodProfileDietPhaseDetails(mealGroup, mealGroup.getQTY(),
                    mealGroup.getFOODUNIT(),
                    mealGroup.getFOODID(), mealGroup.getFOODNAME(), false, isFromQuickLog, mealTime);
        }
    }

    //cell item cancel button
    public final void removeItemFromList(DietDiarySwipe foodItem, final int position) {
        // The row is reloaded by id so that its current stored flags are used. A row whose send
        // flag is set is kept, but marked deleted with its send flag cleared, which
        // getHealthDollorValue then skips. Any other row is deleted outright.
        DietDiarySwipe dietDiaryItem = SugarRecord.findById(DietDiarySwipe.class,
                foodItem.getId());
        if (dietDiaryItem != null) {
            if (dietDiaryItem.getSendFlag()) {
                dietDiaryItem.setIs_deletedFlag(true);
                dietDiaryItem.setSendFlag(false);
                dietDiaryItem.save();
            } else {
                dietDiaryItem.delete();
            }
            // This list edit keeps each meal section from becoming empty. A food row with headers
            // (type 0) on both sides, or a final row right after a header, is replaced by a type-1
            // "No Data" placeholder instead of being removed. Example: deleting index 1 from
            // [header, food, header] gives [header, No Data, header], while [header, food, food,
            // header] simply loses index 1. Position must be at least 1.
            if (position < (data.size() - 1)) {
                if ((data.get(position - 1).type == 0) && (data.get(position + 1).type == 0)) {
                    data.set(position, new Item(1, "No Data", null, 0));
                    notifyItemChanged(position);
                } else {
                    data.remove(position);  // remove the item from list
                    notifyItemRemoved(position); // notify the adapter about the removed item
                }
            } else if (position == (data.size() - 1)) {
                if (data.get(position - 1).type == 0) {
                    data.set(position, new Item(1, "No Data", null, 0));
                    notifyItemChanged(position);
                } else {
                    data.remove(position);  // remove the item from list
                    notifyItemRemoved(position); // notify the adapter about the removed item
                }
            }
            // notifyDataSetChanged then rebinds every row, which also refreshes header totals and
            // the positions captured by click listeners. The fragment's health-dollar progress is
            // refreshed after that.
            notifyDataSetChanged();
            dietPhaseDetailsFragment.setHealthDollorProgress();
        }
        // The upload sync starts whenever the device is online, even when no stored row was found
        // for the id.
        if (!Utility.isOffline(context)) {
            Utility.syncDataService("dietUpload");
        }
    }

    /**
     * Sums health dollars over this client's diary rows whose MEALTIME equals mealType and whose
     * DATE equals the given date string, skipping foods with null or zero healthdollars. Each row
     * adds convertHealthDollars(qty, unit), with an unparsable quantity treated as 0 and a null
     * result as 0. Example: rows worth 3 and 4 give 7. A null or empty mealType, no rows, or a sum
     * of 0 or less returns 0.
     */
    public final int getHealthDollorValue(String date, String mealType) {
        Double HD = 0.0;
        if (mealType != null && !mealType.isEmpty()) {
            List<DietDiarySwipe> getSchedule =
                    Select.from(DietDiarySwipe.class)
                            .where(Condition.prop("CLIENTID")
                                            .eq(session.getClientId()),
                                    Condition.prop("MEALTIME").eq(mealType),
                                    Condition.prop("DATE").eq(date)).list();
            FoodEntity foodEntity;
            if (getSchedule != null && getSchedule.size() > 0) {
                for (int i = 0; i < getSchedule.size(); i++) {
                    DietDiarySwipe dietDiarySwipe = getSchedule.get(i);
                    if (dietDiarySwipe != null) {
                        String food_id = dietDiarySwipe.getFood_id();
                        // A row is counted unless it is both deleted-flagged and not send-flagged,
                        // which is the state removeItemFromList leaves behind.
                        if (dietDiarySwipe.getSendFlag() || !dietDiarySwipe.getIs_deletedFlag()) {
                            if (food_id != null && !food_id.isEmpty()) {
                                foodEntity = FoodEntity.findById(Long.valueOf(food_id));
                            } else {
                                foodEntity = null;
                            }
                            if (foodEntity != null && foodEntity.getHealthdollars() != null
                                    && foodEntity.getHealthdollars().doubleValue() != 0.0) {
                                double d = 0;
                                String qty = dietDiarySwipe.getQty();
                                try {
                                    if (qty != null && !qty.isEmpty()) {
                                        d = Double.parseDouble(qty);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Long healthDollorValue = foodEntity.convertHealthDollars(d,
                                        dietDiarySwipe.getUnit());
                                if (healthDollorValue == null) {
                                    healthDollorValue = 0L;
                                }
                                HD = HD + healthDollorValue;
                            }
                        }
                    }
                }
            }
        }
        // Each addend is a whole Long, so rounding does not change a sum within int range; a total
        // of 0 or less stays 0.
        int HealthDollor = 0;
        if (HD > 0) {
            HealthDollor = (int) Math.round(HD);
        }
        return HealthDollor;
    }

    /**
     * One row of the list. type selects the holder (0 to 7). mealTime is the meal slot that
     * onBindViewHolder and foodItemClick shift down by one, and it is 0 in the placeholder. header
     * is the meal label that keys the health-dollar and frequent-meal queries, or "No Data".
     * mealData is the diary entry behind a food row and is null in the placeholder.
     */
    public static class Item {
        public final int type;
        public final int mealTime;
        public final String header;
        public final DietDiarySwipe mealData;

        public Item(int type, String header, DietDiarySwipe mealData, int mealTime) {
            this.type = type;
            this.header = header;
            this.mealData = mealData;
            this.mealTime = mealTime;
        }
    }

    /**
     * Holds the list_header views. Bind sets the title, the bold dollar label and value, the meal
     * image and the frame color.
     */
    public static class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView header_title;
        public final TextView dollarTextView;
        public final TextView dollarValTextView;
        public final TextView btn_add_food;
        public final ImageView headerImage;
        public final ImageView headerImageAddFood;
        public final LinearLayout frame;

        public ListHeaderViewHolder(View itemView) {
            super(itemView);
            header_title = itemView.findViewById(R.id.header_title);
            btn_add_food = itemView.findViewById(R.id.btn_add_food);
            headerImage = itemView.findViewById(R.id.header_image);
            headerImageAddFood = itemView.findViewById(R.id.header_image_add_food);
            frame = itemView.findViewById(R.id.frame);
            dollarTextView = itemView.findViewById(R.id.dollar_text_view);
            dollarValTextView = itemView.findViewById(R.id.dollar_val_text_view);
        }
    }

    /**
     * Views of one food row: name, quantity, health-dollar value and icon, the cancel control, and
     * the frame and divider that the "No Data" placeholder hides.
     */
    public static class ChildHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvFoodName;
        public final TextView tvFoodQty;
        public final TextView healthDollar;
        public final ImageView healthDollarImage;
        public final ImageView cancelImage;
        public final TextView hypenView;
        public final LinearLayout mainRowView;
        public final LinearLayout childFrame;
        public final View divider;

        public ChildHeaderViewHolder(View itemView) {
            super(itemView);
            tvFoodName = itemView.findViewById(R.id.tvFoodName);
            tvFoodQty = itemView.findViewById(R.id.tvFoodQty);
            healthDollar = itemView.findViewById(R.id.health_dollor_value);
            healthDollarImage = itemView.findViewById(R.id.health_dollor_image);
            // At creation, the value and icon are hidden when Utility.isHealthDollarVisible()
            // returns false; the bind code then sets their visibility again from the food's
            // visibility field.
            if (!Utility.isHealthDollarVisible()) {
                healthDollar.setVisibility(View.GONE);
                healthDollarImage.setVisibility(View.GONE);
            }
            cancelImage = itemView.findViewById(R.id.cancel_image);
            hypenView = itemView.findViewById(R.id.hyphen_view);
            mainRowView = itemView.findViewById(R.id.main_row_view);
            childFrame = itemView.findViewById(R.id.child_frame);
            divider = itemView.findViewById(R.id.llCompulsoryDivider);
        }
    }

    /**
     * Views for the type-2 card: answer cards for water, stress and sleep, the exercise list, the
     * feedback and finish-my-day controls, and the shortcut layouts that call floatingBarCall.
     */
    public static class ExtraViewHolder extends RecyclerView.ViewHolder {
        public final TextView waterIntakeValue;
        public final CardView waterIntakeView;
        public final CardView stressLevelView;
        public final TextView stressLevelValue;
        public final CardView sleepLevelView;
        public final TextView sleepLevelValue;
        public final LinearLayout exerciseListLayout;
        public final LinearLayout generalFeedBackView;
        public final LinearLayout finishLogView;
        public final TextView finishLogTextView;
        public final TextView generalFeedBackTextView;
        public final LinearLayout waterIntakeImageView;
        public final LinearLayout exerciseImageView;
        public final LinearLayout positiveImageView;
        public final LinearLayout glucoseImageView;
        public final LinearLayout weightImageView;
        public final LinearLayout stressImageView;
        public final LinearLayout sleepImageView;

        public ExtraViewHolder(View itemView) {
            super(itemView);
            waterIntakeValue = itemView.findViewById(R.id.water_intake_value);
            waterIntakeView = itemView.findViewById(R.id.card_water_intake_view);
            stressLevelView = itemView.findViewById(R.id.card_stress_level_view);
            stressLevelValue = itemView.findViewById(R.id.stress_level_value);
            sleepLevelView = itemView.findViewById(R.id.card_sleep_level_view);
            sleepLevelValue = itemView.findViewById(R.id.sleep_level_value);
            exerciseListLayout = itemView.findViewById(R.id.exercise_list_layout);
            generalFeedBackView = itemView.findViewById(R.id.generalFeedBackView);
            finishLogView = itemView.findViewById(R.id.finishLogView);
            finishLogTextView = itemView.findViewById(R.id.finishLogTextView);
            generalFeedBackTextView = itemView.findViewById(R.id.generalFeedBackTextView);
            waterIntakeImageView = itemView.findViewById(R.id.water_layout);
            exerciseImageView = itemView.findViewById(R.id.exercise_layout);
            positiveImageView = itemView.findViewById(R.id.positive_layout);
            glucoseImageView = itemView.findViewById(R.id.glucose_layout);
            weightImageView = itemView.findViewById(R.id.weight_layout);
            stressImageView = itemView.findViewById(R.id.stress_layout);
            sleepImageView = itemView.findViewById(R.id.sleep_layout);
        }
    }

    /**
     * Views for the type-3 row: a card layout shaped by the slice helpers and the two texts that
     * start a normal or cheat-meal search.
     */
    public static class AddMealsHolder extends RecyclerView.ViewHolder {
        public final LinearLayout addMealLayout;
        public final TextView addMealText, addCheatMealText;

        public AddMealsHolder(View itemView) {
            super(itemView);
            addMealLayout = itemView.findViewById(R.id.add_meal_layout);
            addMealText = itemView.findViewById(R.id.add_meal_text);
            addCheatMealText = itemView.findViewById(R.id.add_cheat_meal_text);
        }
    }

    /**
     * Views for the type-4 card: the outer layout, the title that gets the header shape, and the
     * list that receives one row per positive answer.
     */
    public static class PositiveOfTheDayHolder extends RecyclerView.ViewHolder {
        public final LinearLayout positiveOfTheDayLayout;
        public final TextView positiveOfTheDayTitle;
        public final LinearLayout positiveOfTheDayListLayout;

        public PositiveOfTheDayHolder(View itemView) {
            super(itemView);
            positiveOfTheDayLayout = itemView.findViewById(R.id.positive_of_the_day_layout);
            positiveOfTheDayTitle = itemView.findViewById(R.id.positive_of_the_day_title);
            positiveOfTheDayListLayout = itemView.findViewById(R.id.positive_of_the_day_list_layout);
        }
    }

    /**
     * Views for the type-5 row: the card, the tab strip filled by setFrequentItemsTabLayout, and
     * the divider shown only with the tabs.
     */
    public static class FrequentItemsHolder extends RecyclerView.ViewHolder {
        public final LinearLayout freqItemsLayout;
        public final TabLayout freqItemsTabLayout;
        public final View tabLayoutDivider;

        public FrequentItemsHolder(View itemView) {
            super(itemView);
            freqItemsLayout = itemView.findViewById(R.id.frequent_items_layout);
            freqItemsTabLayout = itemView.findViewById(R.id.frequent_items_tabs);
            tabLayoutDivider = itemView.findViewById(R.id.tab_layout_divider);
        }
    }

    /**
     * Views for the type-6 card: outer layout, title and the list rebuilt with one row per habit
     * on each bind.
     */
    public static class HabitsHolder extends RecyclerView.ViewHolder {
        public final LinearLayout habitsLayout;
        public final TextView habitsTitleView;
        public final LinearLayout habitsListLayout;

        public HabitsHolder(View itemView) {
            super(itemView);
            habitsLayout = itemView.findViewById(R.id.habits_layout);
            habitsTitleView = itemView.findViewById(R.id.habits_title_view);
            habitsListLayout = itemView.findViewById(R.id.habits_list_layout);

        }
    }

    /**
     * Views for the type-7 card, which has the same shape as the habits card and is filled from
     * LoggedMedicine rows instead.
     */
    public static class MedicineHolder extends RecyclerView.ViewHolder {
        public final LinearLayout medicineLayout;
        public final TextView medicineTitleView;
        public final LinearLayout medicineListLayout;

        public MedicineHolder(View itemView) {
            super(itemView);
            medicineLayout = itemView.findViewById(R.id.medicine_layout);
            medicineTitleView = itemView.findViewById(R.id.medicine_title_view);
            medicineListLayout = itemView.findViewById(R.id.medicine_list_layout);

        }
    }
}
