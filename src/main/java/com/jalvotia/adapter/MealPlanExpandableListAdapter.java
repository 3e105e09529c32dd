/*
 * Turns one day's diet plan into an expandable list in which each group is a meal time and each
 * child row is one of eight view types picked by getChildType. Callers fill listDataChild with
 * addItem and tag positions with the add*Item methods before the list is shown. getChildView then
 * builds food rows, separators, the extras panel (medicine, habits, pending work, motivation),
 * add-meal buttons or frequent-item tabs. Ticking a food row posts it through ServerOperations,
 * asks the host fragment to reload, and rebinds the list so header totals are recomputed. Habit,
 * medicine and frequent-item changes are written to Sugar ORM tables, and an upload is requested
 * when the device is online.
 */
package com.jalvotia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.DietPhaseDetailsFragment;
import com.jalvotia.activities.FeedbackFrag;
import com.jalvotia.activities.HabitsHomeFrag;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.HabitsDetailsDialogFragment;
import com.jalvotia.models.tos.Breakfast;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.ClientMedicine;
import com.jalvotia.models.tos.DietChart;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlanData;
import com.jalvotia.models.tos.Dinner;
import com.jalvotia.models.tos.EveningSnack;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.models.tos.LoggedMedicine;
import com.jalvotia.models.tos.Lunch;
import com.jalvotia.models.tos.MidMorningSnack;
import com.jalvotia.models.tos.MotivationForm;
import com.jalvotia.models.tos.PendingTask;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.SaveFoodRating;
import com.jalvotia.models.tos.SleepingTime;
import com.jalvotia.models.tos.SwipedData;
import com.jalvotia.models.tos.WakingUp;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.ServerOperations;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.jalvotia.utils.slice.Slice;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group and child positions index into listDataHeader. listDataChild, the type sets, checkBoxArr
 * and dietLogList are the shared state that every bind reads and that the row listeners change.
 */
public class MealPlanExpandableListAdapter extends BaseExpandableListAdapter {

    public final Context mContext;
    public final DietChart dietChart;
    public final WebView webView;
    public final SessionManager session;
    public final CustomTracker tracker;
    /**
     * Meal time names, one per group, with the index as the group position. The same name is used
     * as the MEALTIME value in the DietDiarySwipe queries, in getHealthDollorValue and in
     * getFreqItemList.
     */
    public final List<String> listDataHeader;
    /**
     * Children per meal name, filled through addItem. getChildrenCount treats a missing key as
     * zero children, but getGroupView and getChild expect the key to be present.
     */
    public final HashMap<String, List<Object>> listDataChild;
    /**
     * Each set holds keys built from the meal name followed by the child position as text, for
     * example "Lunch3". getChildType reads these keys to choose the row type.
     */
    public final TreeSet<String> mOrSet, mAndSet, mCompulsorySet;
    public final TreeSet<String> mExtraItemSet, mAddMealItemSet, mAddFreqItemSet, mNoDataItemSet;
    public final DietPlanData currentDietPlan;
    /**
     * Supplied by the caller and shared with it. isAllChecked looks for food ids among its values.
     * When it arrives empty, the extras row fills it from authors.
     */
    public final Map<String, Object> dietLogList;
    public final List<DietDiarySwipe> authors;
    public final LayoutInflater mInflater;
    public final DietPhaseDetailsFragment dietPhaseDetailsFragment;
    public final AlertDialogManager alert;
    public final Date medicineDate, currentDate;
    public final Typeface amaticBold, exoMedium;
    /**
     * planWiseDietLogList holds lower-cased keys of a food id followed by a meal name, such as
     * "42lunch", that mark a planned food as logged. checkBoxArr holds row keys of child position
     * then group position, e.g. "31" for child 3 of group 1, for rows ticked in this session.
     */
    public final List<String> planWiseDietLogList, checkBoxArr;
    /**
     * workingDate and clientId are read from the session once in the constructor, so later session
     * changes are not seen by this instance.
     */
    public final String phaseName, workingDate, clientId;
    public final List<Question> bannerQuestions;
    /**
     * Short weekday name from the device clock at construction time, not from the working date. It
     * selects which pending task and which motivation answer are shown.
     */
    public final String dayName;
    /**
     * Together with prevGroupPosition, it carries state from one getChildView call to the next to
     * decide whether the finish-my-day icon is visible.
     */
    public int extraItemPrevPosition;
    public int prevGroupPosition;
    /**
     * Holder of the most recently bound food row. getChildView copies it into a local before
     * wiring listeners, because the next bind overwrites this field.
     */
    public RowFoodItemViewHolder holder;
    /**
     * Read from the session once. After the first successful log it is cleared both here and in
     * the session, so the tutorial appears only once.
     */
    public boolean isFirstFoodLogging = false;
    public Typeface latoBoldTypeface, latoSemiboldTypeface, latoRegularTypeface; //fonts
    /**
     * Food rows set it to false and no-data rows set it to true. The add-meal row bound next reads
     * it, so that row's label depends on which of those two rows was bound last.
     */
    public boolean noData = false;

    /**
     * Copies the host fragment's data, loads fonts, and reads the working date and client id from
     * the session once. The context comes from the fragment, so the fragment must be attached when
     * the adapter is built.
     */
    public MealPlanExpandableListAdapter(DietPhaseDetailsFragment dietPhaseDetailsFragment, List<String> listDataHeader,
                                         List<String> planWiseDietLogList, DietChart dietChart, DietPlanData currentDietPlan,
                                         WebView webView, Map<String, Object> dietLogList, List<DietDiarySwipe> authors,
                                         CustomTracker tracker) {
        mContext = dietPhaseDetailsFragment.getContext();
        this.listDataHeader = listDataHeader;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new SessionManager(TWApp.appContext);

        //Set Font
        latoBoldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_bold);
        latoSemiboldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_semibold);
        latoRegularTypeface = ResourcesCompat.getFont(mContext, R.font.lato_regular);

        this.planWiseDietLogList = planWiseDietLogList;
        this.tracker = tracker;
        this.dietChart = dietChart;
        this.currentDietPlan = currentDietPlan;
        alert = new AlertDialogManager();
        amaticBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Amatic-Bold.ttf");
        exoMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/Exo2.0-Medium.otf");
        isFirstFoodLogging = session.getAfterFoodLoggingIntro();

        this.dietPhaseDetailsFragment = dietPhaseDetailsFragment;
        this.webView = webView;
        this.dietLogList = dietLogList;
        this.authors = authors;

        // Falls back to the raw PHASE value when the display name is null or empty.
        if ((dietChart != null)
                && (dietChart.DISPLAYNAME != null)
                && (!dietChart.DISPLAYNAME.equals(""))) {
            phaseName = dietChart.DISPLAYNAME;
        } else {
            phaseName = dietChart.PHASE;
        }

        listDataChild = new HashMap<>();
        mOrSet = new TreeSet<>();
        mAndSet = new TreeSet<>();
        mCompulsorySet = new TreeSet<>();
        mExtraItemSet = new TreeSet<>();
        mAddMealItemSet = new TreeSet<>();
        mAddFreqItemSet = new TreeSet<>();
        mNoDataItemSet = new TreeSet<>();
        checkBoxArr = new ArrayList<>();
        workingDate = session.getWorkingDate();
        clientId = session.getClientId();

        // Both dates come from dd-MM-yyyy strings, so each holds midnight and comparisons run by
        // calendar day. Formatting today and parsing it back drops the time of day.
        medicineDate = Utility.stringToDate("dd-MM-yyyy", this.workingDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Date date = new Date();
        String dateStr = sdf.format(date);
        currentDate = Utility.stringToDate("dd-MM-yyyy", dateStr);

        // Questions of type MEAL_BANNER, loaded once at construction.
        bannerQuestions = Question.findByQuestionType("MEAL_BANNER");
        Calendar calendar = Calendar.getInstance();
        dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Replaces any children stored earlier under the same meal name.
     */
    public void addItem(String item, List<Object> children) {
        this.listDataChild.put(item, children);
    }

    /**
     * Marks a child as an OR separator (type 1). The key is plain string concatenation, so
     * addOrSeparatorItem("Dinner", 2) stores "Dinner2", and getChildType then returns 1 for child
     * 2 of the Dinner group.
     */
    public void addOrSeparatorItem(String item, Integer i) {
        this.mOrSet.add(item + i);
    }

    /**
     * Marks a child as an AND separator (type 2), using the same name-plus-position key.
     */
    public void addAndSeparatorItem(String item, Integer i) {
        this.mAndSet.add(item + i);
    }

    /**
     * Marks a child as a compulsory separator (type 3).
     */
    public void addCompulsorySeparatorItem(String item, Integer i) {
        this.mCompulsorySet.add(item + i);
    }

    /**
     * Marks the child that shows the extras panel (type 4). That row also drives the finish-my-day
     * icon logic in getChildView.
     */
    public void addExtraItem(String item, Integer i) {
        this.mExtraItemSet.add(item + i);
    }

    /**
     * Marks the child that shows the add-meal buttons (type 6).
     */
    public void addMealItem(String item, Integer i) {
        this.mAddMealItemSet.add(item + i);
    }

    /**
     * Marks the child that shows the frequent-item tabs (type 7).
     */
    public void addFreqItem(String item, Integer i) {
        this.mAddFreqItemSet.add(item + i);
    }

    /**
     * Marks a no-data row (type 5). getChildType tests this set last, so a key that is also in
     * another set takes that set's type.
     */
    public void addNoDataItem(String item, Integer i) {
        this.mNoDataItemSet.add(item + i);
    }

    /**
     * Ids are derived from positions and shift when rows are inserted. Returning false tells the
     * list not to rely on them across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Builds a meal header with its health dollar total, add-food actions and a tick-all box. An
     * empty header title yields a bare FrameLayout, so that group shows no header content.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        // The child count is taken at bind time, and the tick-all listener loops over this
        // captured count.
        int itemCount = listDataChild.get(listDataHeader.get(groupPosition)).size();

        View row = convertView;
        GroupItemViewHolder holder;

        if (!headerTitle.isEmpty()) {
            if (row == null) {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = infalInflater.inflate(R.layout.list_group_mealplan, null);
            }

            holder = getGroupItemViewHolder(row);

            holder.dollarTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.dollarValTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // Header cards keep square bottom corners and a top shadow, so the child rows below
            // continue the same card. setHeaderStyle applies the same settings to the extras
            // sections.
            Slice slice = new Slice(holder.frame);
            slice.setElevation(2F);
            slice.setRadius(8F);
            slice.showLeftTopRect(false);
            slice.showRightTopRect(false);
            slice.showRightBottomRect(true);
            slice.showLeftBottomRect(true);
            slice.showTopEdgeShadow(true);
            slice.showBottomEdgeShadow(false);

            TextView headerTitleTextView = holder.headerTitle;

            // Recomputed from the DietDiarySwipe table on every bind; see getHealthDollorValue.
            holder.dollarValTextView.setText(String.valueOf(getHealthDollorValue(workingDate, groupPosition)));

            if (headerTitleTextView != null) {
                headerTitleTextView.setText(headerTitle);
                headerTitleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                // Runs inside the null check, so the colour and image are set only when the title
                // view exists.
                setHeaderImagesAndBackgroundColor(groupPosition, holder.headerImage, slice);
            }

            TextView addFoodButton = holder.btnAddFood;
            if (addFoodButton != null) {
                addFoodButton.setTypeface(exoMedium);
                addFoodButton.setOnClickListener(v -> {
                    dietPhaseDetailsFragment.addFoodButtonClicked(groupPosition, false);
                });
            }

            ImageView addActivityImage = holder.headerImageAddFood;
            if (addActivityImage != null) {
                addActivityImage.setOnClickListener(v -> dietPhaseDetailsFragment.addFoodButtonClicked(groupPosition, false));
            }

            CheckBox tickAll = holder.tickAll;
            if (tickAll != null) {
                // Ticking posts every plain food child (type 0) of the group through
                // postDietDiaryData, and unticking deletes each of them. Separators, extras and
                // button rows are skipped by the type check.
                tickAll.setOnClickListener(view -> {
                    CheckBox checkBox = (CheckBox) view;
                    checkBox.setChecked(checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        if (mContext != null) {
                            for (int i = 0; i < itemCount; i++) {
                                if (getChildType(groupPosition, i) == 0) {
                                    ServerOperations.postDietDiaryData(listDataChild.get(listDataHeader.get(groupPosition)).get(i), mContext, dietChart.ID, workingDate, currentDietPlan.ID, false, "from_plan");
                                }
                            }
                        }

                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("DietPlan")
                                    .setAction("FoodItemSwipeRight")
                                    .setLabel(session.getUserDetails().get("email"))
                                    .build());
                        }

                    } else {
                        if (mContext != null) {
                            for (int i = 0; i < itemCount; i++) {
                                if (getChildType(groupPosition, i) == 0) {
                                    ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(i), mContext, dietChart.ID, workingDate, currentDietPlan.ID, "from_plan");
                                }
                            }
                        }

                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("DietPlan")
                                    .setAction("FoodItemSwipeLeft")
                                    .setLabel(session.getUserDetails().get("email"))
                                    .build());
                        }
                    }
                });

                // Applied after the listener so the box reflects the current logs on every rebind.
                // CheckBox.setChecked does not call an OnClickListener, so this does not post or
                // delete anything.
                tickAll.setChecked(isAllChecked(groupPosition));
            }
        } else {
            // Placeholder for an empty header title; convertView is not reused in this case.
            row = new FrameLayout(mContext);
        }

        return row;
    }

    /**
     * Gives groups 0 to 6 a colour and an icon, with the three colours repeating in order.
     * Positions beyond 6 leave the slice colour and the image unchanged.
     */
    public final void setHeaderImagesAndBackgroundColor(int groupPosition, ImageView headerImageView, Slice slice) {

        switch (groupPosition) {
            case 0:
                slice.setColor(mContext.getResources().getColor(R.color.morning_color));
                headerImageView.setImageResource(R.drawable.time_morning);
                break;

            case 1:
                slice.setColor(mContext.getResources().getColor(R.color.afternoon_color));
                headerImageView.setImageResource(R.drawable.time_afternoon);
                break;

            case 2:
                slice.setColor(mContext.getResources().getColor(R.color.evening_color));
                headerImageView.setImageResource(R.drawable.a1_18);
                break;

            case 3:
                slice.setColor(mContext.getResources().getColor(R.color.morning_color));
                headerImageView.setImageResource(R.drawable.a1_19);
                break;

            case 4:
                slice.setColor(mContext.getResources().getColor(R.color.afternoon_color));
                headerImageView.setImageResource(R.drawable.time_evening);
                break;

            case 5:
                slice.setColor(mContext.getResources().getColor(R.color.evening_color));
                headerImageView.setImageResource(R.drawable.a1_21);
                break;

            case 6:
                slice.setColor(mContext.getResources().getColor(R.color.morning_color));
                headerImageView.setImageResource(R.drawable.a1_22);
                break;

            default:
                break;
        }
    }

    /**
     * Counts the type-0 children of the group and how many of their food ids appear among
     * dietLogList values, and returns true only when the two counts match. Example: three food
     * rows with two logged give 2 against 3, so false. A group with no food rows gives 0 against 0
     * and reads as all checked.
     */
    public final boolean isAllChecked(int groupPosition) {
        boolean isAllChecked = false;
        int checkedCnt = 0;
        int totalCnt = 0;
        for (int i = 0; i < getChildrenCount(groupPosition); i++) {
            if (getChildType(groupPosition, i) == 0) {
                // food_id must parse as a long, because Long.parseLong throws on other text.
                HashMap<String, String> foodDetails = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition)).get(i));
                String foodId = foodDetails.get("food_id");
                totalCnt++;
                if (dietLogList.containsValue(Long.parseLong(foodId))) {
                    checkedCnt++;
                }
            }
        }

        if (checkedCnt == totalCnt) {
            isAllChecked = true;
        }

        return isAllChecked;
    }

    /**
     * Tests the sets in a fixed order and returns the first match, or 0 for a food row. Example:
     * with "Lunch3" only in mAndSet, child 3 of the Lunch group returns 2. Every returned value
     * must stay below getChildTypeCount.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if (mOrSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 1;
        } else if (mAndSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 2;
        } else if (mCompulsorySet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 3;
        } else if (mExtraItemSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 4;
        } else if (mAddMealItemSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 6;
        } else if (mAddFreqItemSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 7;
        } else if (mNoDataItemSet.contains(listDataHeader.get(groupPosition) + childPosition)) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Binds one child row by its type. Types 1, 2, 3 and 5 are styled only when first inflated.
     * Types 0, 4, 6 and 7 rebind their holders on every call, because their content depends on the
     * logs.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Copies of the positions, used for checkBoxArr keys and frequent-item lookups inside the
        // listeners.
        final int varGroupPosition = groupPosition;
        final int varChildPosition = childPosition;

        View rowView = convertView;
        int viewType = getChildType(groupPosition, childPosition);

        // The extras row and the bind right after it hide the finish-my-day icon. If the extras
        // row was in group 6, prevGroupPosition stays 6. Each later bind then hides the icon and
        // copies its own group position, so binds in group 6 keep it hidden. After a bind from
        // another group, the following bind shows the icon again.
        if (4 == viewType) {
            extraItemPrevPosition = viewType;
            prevGroupPosition = groupPosition;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);// hide finish icon
        } else if (extraItemPrevPosition == 4) {
            extraItemPrevPosition = viewType;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);// hide finish icon
        } else if (prevGroupPosition == 6) {
            prevGroupPosition = groupPosition;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);// hide finish icon
        } else {
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(true);// show finish icon
        }

        switch (viewType) {
            case 0://Type Food Item
                noData = false;

                if (rowView == null) {
                    // A new row is inflated only when convertView is null.
                    // getRowFoodItemViewHolder then creates the holder or reads it from the view
                    // tag.
                    rowView = mInflater.inflate(R.layout.row_food_item_meal, parent, false);
                    holder = new RowFoodItemViewHolder();
                }

                holder = getRowFoodItemViewHolder(rowView);
                Slice sliceFoodChild = new Slice(holder.childFrame);
                sliceFoodChild.setColor(mContext.getResources().getColor(R.color.white));
                // Food rows are flat middle segments of the meal card.
                setChildMiddleRow(sliceFoodChild);

                View childRowDivider = holder.childRowDivider;
                // The divider is hidden when the next child is an OR separator, so the separator
                // sits directly under this row. For the last child no key matches, the lookup
                // returns 0, and the divider stays visible.
                if (getChildType(groupPosition, childPosition + 1) == 1) {
                    childRowDivider.setVisibility(View.GONE);
                } else {
                    childRowDivider.setVisibility(View.VISIBLE);
                }

                // Meal time is the 1-based group position
                final Integer mealTime = groupPosition + 1;

                // Utility.getFoodDetails turns the plan object into a string map. food_id and
                // food_qty must be numeric, because parseLong and parseFloat throw on other text.
                HashMap<String, String> foodDetails = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition));
                final Long foodId = Long.parseLong(foodDetails.get("food_id"));
                final String foodName = foodDetails.get("food_name");
                final Float qty = Float.parseFloat(foodDetails.get("food_qty"));
                final String unit = foodDetails.get("food_unit");

                // The local FoodEntity for this id, or null when none is stored. It decides the
                // icon, the health dollars, the badge visibility and the rating widgets.
                final FoodEntity foodEntityTosearch;
                //Check if Food Already Exist in our Database or not
                if (foodId != null && !foodId.toString().isEmpty()) {
                    foodEntityTosearch = FoodEntity.findById(foodId);
                } else {
                    foodEntityTosearch = null;
                }

                if (foodId != null) {
                    // Foods whose id is in Utility's Jalvotia list show the rating star once
                    // logged, and other foods show the feedback view (see onOff).
                    boolean isJalvotiaFood = Utility.getJalvotiaFoodListId().contains(foodId.toString());
                    // First restores the tick from checkBoxArr. The planWiseDietLogList checks
                    // further down can only turn the tick on, never off.
                    onOff(checkBoxArr.contains(String.valueOf(varChildPosition) + varGroupPosition), holder, isJalvotiaFood, foodEntityTosearch);

                    // Local copy of the holder field. The listeners below capture this row's
                    // holder, while the field is replaced on the next bind.
                    RowFoodItemViewHolder holder = this.holder;

                    //Check if the food is a category
                    if (Utility.isFoodACategory(foodName, foodEntityTosearch)) {
                        if (!(mContext == null)
                                && mContext instanceof HomeActivity) {
                            // Swipes for the working date that are not deleted and were logged
                            // under this category name for this meal and client.
                            List dietDiarySwipedListByFoodId = Select.from(DietDiarySwipe.class)
                                    .where(Condition.prop("CATEGORY").eq(foodEntityTosearch.getFood_name()),
                                            Condition.prop("DATE").eq(session.getWorkingDate()),
                                            Condition.prop("ISDELETED").eq(String.valueOf(0)),
                                            Condition.prop("MEALTIME").eq(listDataHeader.get(groupPosition)),
                                            Condition.prop("CLIENTID").eq(clientId))
                                    .list();

                            if (dietDiarySwipedListByFoodId != null && dietDiarySwipedListByFoodId.size() > 0) {
                                this.holder.healthDollarValueView.setVisibility(View.VISIBLE);
                                //Icon based on URL
                                if (foodEntityTosearch.getArticleUrl() != null && !foodEntityTosearch.getArticleUrl().isEmpty()) {
                                    if (Utility.isValidUrl(foodEntityTosearch.getArticleUrl())) {
                                        if (Utility.isValidYoutube(foodEntityTosearch.getArticleUrl())) {
                                            Utility.showNameWitYoutubeUIcon(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName());
                                        } else {
                                            Utility.showNameWithRecipeIcon(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName());
                                        }
                                    } else {
                                        Utility.getFoodIconFromJson(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName(), foodEntityTosearch.getArticleUrl());
                                    }
                                } else {
                                    this.holder.tvFoodName.setText(foodEntityTosearch.getFoodDisPlayName());
                                }

                                this.holder.tvQty.setText(qty + " " + unit);
                                this.holder.tick.setChecked(true);

                                Long totalHealthDollars = 0L;

                                // Adds up the health dollars of each logged item under the
                                // category. Example: two swipes worth 12 and 8 show "20".
                                for (Object objDie : dietDiarySwipedListByFoodId) {
                                    DietDiarySwipe dietDairyObj = (DietDiarySwipe) objDie;
                                    SwipedData swipedData = dietDairyObj.getFoodDataFromId();

                                    if (swipedData != null && swipedData.getHealthDolor() != null) {
                                        totalHealthDollars += swipedData.getHealthDolor();
                                    }
                                }

                                if (totalHealthDollars != null) {
                                    this.holder.dollarValueView.setText(totalHealthDollars.intValue() + "");
                                } else {
                                    this.holder.dollarValueView.setText("N/A");
                                }
                                // Dimmed the same way onOff dims a logged row.
                                this.holder.tvFoodName.setAlpha(0.2f);
                                this.holder.tvQty.setAlpha(0.2f);
                            } else {
                                // Nothing is logged under the category yet, so the row returns to
                                // full opacity and the dollar badge is hidden.
                                this.holder.tvFoodName.setAlpha(1f);
                                this.holder.tvQty.setAlpha(1f);

                                //Icon based on URL
                                if (foodEntityTosearch.getArticleUrl() != null && !foodEntityTosearch.getArticleUrl().isEmpty()) {
                                    if (Utility.isValidUrl(foodEntityTosearch.getArticleUrl())) {
                                        if (Utility.isValidYoutube(foodEntityTosearch.getArticleUrl())) {
                                            Utility.showNameWitYoutubeUIcon(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName());
                                        } else {
                                            Utility.showNameWithRecipeIcon(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName());
                                        }
                                    } else {
                                        Utility.getFoodIconFromJson(mContext, this.holder.tvFoodName, foodEntityTosearch.getFoodDisPlayName(), foodEntityTosearch.getArticleUrl());
                                    }
                                } else {
                                    this.holder.tvFoodName.setText(foodEntityTosearch.getFoodDisPlayName());
                                }

                                this.holder.tvQty.setText(qty + " " + unit);
                                this.holder.healthDollarValueView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        //Icon based on URL
                        if (foodEntityTosearch != null
                                && foodEntityTosearch.getArticleUrl() != null
                                && !foodEntityTosearch.getArticleUrl().isEmpty()) {
                            if (Utility.isValidUrl(foodEntityTosearch.getArticleUrl())) {
                                if (Utility.isValidYoutube(foodEntityTosearch.getArticleUrl())) {
                                    Utility.showNameWitYoutubeUIcon(mContext, this.holder.tvFoodName, foodName);
                                } else {
                                    Utility.showNameWithRecipeIcon(mContext, this.holder.tvFoodName, foodName);
                                }
                            } else {
                                Utility.getFoodIconFromJson(mContext, this.holder.tvFoodName, foodName, foodEntityTosearch.getArticleUrl());
                            }
                        } else {
                            this.holder.tvFoodName.setText(foodName);
                        }

                        this.holder.tvQty.setText(qty + " " + unit);

                        // Health dollars come from the entity's convertHealthDollars for the
                        // planned quantity and unit. A missing entity, missing health dollars or a
                        // null conversion each show "N/A".
                        if (foodEntityTosearch != null && foodEntityTosearch.getHealthdollars() != null) {
                            Long healthDollars = foodEntityTosearch.convertHealthDollars(qty.doubleValue(), unit);
                            if (healthDollars != null) {
                                this.holder.dollarValueView.setText(healthDollars.intValue() + "");
                            } else {
                                this.holder.dollarValueView.setText("N/A");
                            }
                        } else {
                            this.holder.dollarValueView.setText("N/A");
                        }
                    }

                    // The plan object's class names the meal, and a matching key in
                    // planWiseDietLogList ticks the row. Example: food 42 held as a Lunch object
                    // matches "42lunch".
                    if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof Breakfast) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "BREAKFAST".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof Dinner) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "DINNER".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof WakingUp) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "WAKING UP".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof EveningSnack) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "EVENING SNACKS".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof SleepingTime) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "SLEEPING TIME".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof Lunch) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "LUNCH".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    } else if (listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)) instanceof MidMorningSnack) {
                        if (planWiseDietLogList.contains(String.valueOf(foodId).toLowerCase() + "MID MORNING SNACKS".toLowerCase())) {
                            onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                        }
                    }

                    // The stored rating drives the smiley pair. When the rating is neither LIKE
                    // nor DISLIKE, both grey smileys show.
                    if (Utility.getFoodRating(String.valueOf(foodId)).equalsIgnoreCase("DISLIKE")) {
                        setRating(false, holder);
                    } else if (Utility.getFoodRating(String.valueOf(foodId)).equalsIgnoreCase("LIKE")) {
                        setRating(true, holder);
                    } else {
                        holder.likeSmileyColorView.setVisibility(View.GONE);
                        holder.likeSmileyGreyView.setVisibility(View.VISIBLE);
                        holder.dislikeSmileyColorView.setVisibility(View.GONE);
                        holder.dislikeSmileyGreyView.setVisibility(View.VISIBLE);
                    }

                    // The name, the quantity and the details area all open the same food details
                    // or category search, tagged "plan" and passed the 1-based meal time.
                    holder.tvFoodName.setOnClickListener(v -> {
                        dietPhaseDetailsFragment.showFoodDetailsOrCategorySearch(mContext, "plan", listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)),
                                qty, unit, foodId, foodName, workingDate, dietChart.ID, mealTime, currentDietPlan.ID, tracker, false, false);
                    });

                    holder.tvQty.setOnClickListener(v -> {
                        dietPhaseDetailsFragment.showFoodDetailsOrCategorySearch(mContext, "plan", listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)),
                                qty, unit, foodId, foodName, workingDate, dietChart.ID, mealTime, currentDietPlan.ID, tracker, false, false);
                    });

                    holder.itemDetailsView.setOnClickListener(view -> {
                        dietPhaseDetailsFragment.showFoodDetailsOrCategorySearch(mContext, "plan", listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)),
                                qty, unit, foodId, foodName, workingDate, dietChart.ID, mealTime, currentDietPlan.ID, tracker, false, false);
                    });

                    holder.ratingStarImageView.setOnClickListener(view -> {
                        Utility.openFoodRatingPopUpFragment(mContext, foodEntityTosearch, null);
                    });

                    // Utility wires the inline rating bar for this food and id.
                    Utility.ratingBarClick(mContext, holder.checkBoxRatingBar, foodEntityTosearch, foodId);

                    // Pressing dislike from either smiley state saves DISLIKE, shows the coloured
                    // dislike and grey like, then opens the dislike popup for this plan item.
                    holder.dislikeSmileyGreyView.setOnClickListener(view -> {
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FoodDisliked")
                                    .setAction("DislikePressed")
                                    .setLabel(session.getUserDetails().get(("email")))
                                    .build());
                        }

                        Utility.saveFoodRating("DISLIKE", foodId, "");

                        holder.dislikeSmileyColorView.setVisibility(View.VISIBLE);
                        holder.dislikeSmileyGreyView.setVisibility(View.GONE);
                        holder.likeSmileyColorView.setVisibility(View.GONE);
                        holder.likeSmileyGreyView.setVisibility(View.VISIBLE);

                        Object foodItem = listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition));
                        Utility.openDislikePop1(mContext, foodItem);

                    });

                    holder.dislikeSmileyColorView.setOnClickListener(view -> {
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FoodDisliked")
                                    .setAction("DislikePressed")
                                    .setLabel(session.getUserDetails().get(("email")))
                                    .build());
                        }

                        Utility.saveFoodRating("DISLIKE", foodId, "");

                        holder.dislikeSmileyColorView.setVisibility(View.VISIBLE);
                        holder.dislikeSmileyGreyView.setVisibility(View.GONE);
                        holder.likeSmileyColorView.setVisibility(View.GONE);
                        holder.likeSmileyGreyView.setVisibility(View.VISIBLE);

                        Object foodItem = listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition));
                        Utility.openDislikePop1(mContext, foodItem);

                    });

                    // Like saves LIKE and flips the smileys the other way. No popup follows,
                    // unlike a dislike.
                    holder.likeSmileyGreyView.setOnClickListener(view -> {
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FoodLiked")
                                    .setAction("Like button pressed")
                                    .setLabel(session.getUserDetails().get(("email")))
                                    .build());
                        }

                        Utility.saveFoodRating("LIKE", foodId, "");

                        holder.likeSmileyColorView.setVisibility(View.VISIBLE);
                        holder.likeSmileyGreyView.setVisibility(View.GONE);
                        holder.dislikeSmileyColorView.setVisibility(View.GONE);
                        holder.dislikeSmileyGreyView.setVisibility(View.VISIBLE);
                    });

                    holder.likeSmileyColorView.setOnClickListener(view -> {
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Foodliked")
                                    .setAction("Like button pressed")
                                    .setLabel(session.getUserDetails().get(("email")))
                                    .build());
                        }

                        Utility.saveFoodRating("LIKE", foodId, "");

                        holder.likeSmileyColorView.setVisibility(View.VISIBLE);
                        holder.likeSmileyGreyView.setVisibility(View.GONE);
                        holder.dislikeSmileyColorView.setVisibility(View.GONE);
                        holder.dislikeSmileyGreyView.setVisibility(View.VISIBLE);
                    });

                    // Toggling the tick logs or unlogs the food for the working date. Both
                    // directions compare today with the working date by day and refuse a working
                    // date more than 15 days back. For example, 16 days back shows the alert,
                    // while exactly 15 days back is still allowed.
                    holder.tick.setOnClickListener(v -> {

                        Utility.doVibrate(mContext);
                        CheckBox checkBox = (CheckBox) v;

                        // Today is formatted and both dates are parsed with the same pattern, so
                        // both sit at midnight before the millisecond difference is taken.
                        final Date date = new Date();
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                        final String sDate = dateFormat.format(date);

                        if (checkBox.isChecked()) {
                            // Recorded before the checks. Each refusal path below removes the key
                            // again, so a rebind does not restore a tick that was refused.
                            checkBoxArr.add(String.valueOf(varChildPosition) + varGroupPosition);

                            try {

                                Date date1 = dateFormat.parse(sDate);
                                Date date2 = dateFormat.parse(session.getWorkingDate());
                                // current date is greater than or equal to the working date
                                if (date1.compareTo(date2) > 0 || date1.compareTo(date2) == 0) {

                                    // Not allowed to add if its more than 15 days
                                    if (((date1.getTime() - date2.getTime()) > TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS))) {
                                        checkBoxArr.remove(String.valueOf(varChildPosition) + varGroupPosition);
                                        onOff(false, holder, isJalvotiaFood, foodEntityTosearch);
                                        alert.showAlertDialog(mContext, "Alert",
                                                Utility.getModifiedDietText(mContext, 15),
                                                false);
                                        return;
                                    }

                                    // A category cannot be logged directly. HomeActivity opens a
                                    // search for this meal time instead, passing plan id -1 when
                                    // there is no current plan.
                                    boolean isFoodACategory = Utility.isFoodACategory(foodName, foodEntityTosearch);
                                    if (isFoodACategory) {
                                        if (mContext instanceof HomeActivity) {
                                            int dietPlanIdType = -1;
                                            if (currentDietPlan != null && currentDietPlan.ID != null) {
                                                dietPlanIdType = currentDietPlan.ID;
                                            }
                                            ((HomeActivity) mContext).dietPlanToSearch(workingDate, mealTime, (long) dietPlanIdType, foodName, false);
                                        }
                                    } else {

                                        //food selected
                                        onOff(true, holder, isJalvotiaFood, foodEntityTosearch);

                                        // Draws attention to the widget onOff has just shown: the
                                        // feedback view for other foods, or the rating star for
                                        // Jalvotia foods.
                                        if (!isJalvotiaFood) {
                                            Utility.animation(AnimationUtils.loadAnimation(mContext, R.anim.feedback_anim), holder.itemFeedbackView);
                                        } else {
                                            Utility.animation(AnimationUtils.loadAnimation(mContext, R.anim.feedback_anim), holder.ratingStarImageView);
                                        }

                                        // Only a successful post leads to the refresh, the
                                        // costly-item dialog, the tutorial or rating prompt, and
                                        // the FoodLogged event.
                                        if (ServerOperations.postDietDiaryData(listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)), mContext, dietChart.ID, workingDate, currentDietPlan.ID, false, "from_plan")) {
                                            // Reads the dollar text bound earlier. A value above
                                            // 30 opens the costly-item dialog, so "45" does, while
                                            // "30" or "N/A" does not.
                                            String highLigherdollerText = holder.dollarValueView.getText().toString();

                                            if (highLigherdollerText != null && !highLigherdollerText.equals("N/A")) {
                                                int highlighterValue = Integer.parseInt(highLigherdollerText);
                                                if (highlighterValue > 30) {
                                                    Utility.showDialogForCostlyItemIntake(mContext);
                                                }
                                            }

                                            // Reloads the swiped data in the fragment and rebinds
                                            // every row, so ticks, dimming and header totals
                                            // follow the new log.
                                            dietPhaseDetailsFragment.getSwipedPlanData();
                                            notifyDataSetChanged();
                                            //below method call for set the health dollor value
                                            dietPhaseDetailsFragment.setHealthDollorProgress();

                                            // The very first log shows the tutorial and clears the
                                            // flag. Later logs may show the rating prompt instead.
                                            if (isFirstFoodLogging) {
                                                dietPhaseDetailsFragment.showTutorial(false);
                                                isFirstFoodLogging = false;
                                                session.setAfterFoodLoggingInfro(false);
                                            } else {
                                                // Looks for any rating this client saved today. A
                                                // missing rating, or the first log of the day,
                                                // triggers the prompt, which is skipped once 15
                                                // ratings have been given in total.
                                                SaveFoodRating saveFoodRating = Select.from(SaveFoodRating.class)
                                                        .where(Condition.prop("CLIENTID").eq(clientId), Condition.prop("CREATE_DATE").eq(Utility.getTodayDate()))
                                                        .first();

                                                int totalFoodRatings = AppPreference.getInt("totalFoodRatings", TWApp.appContext);

                                                if (session.getIsFirstLogOfTheDay() || saveFoodRating == null) {
                                                    session.setIsFirstLogOfTheDay(false);
                                                    String firstLogOfTheDayMessage = mContext.getString(R.string.please_give_rating_for_food);
                                                    if (firstLogOfTheDayMessage != null && !firstLogOfTheDayMessage.isEmpty() && totalFoodRatings < 15) {
                                                        try {
                                                            Toast toast = Toast.makeText(mContext, firstLogOfTheDayMessage, Toast.LENGTH_LONG);
                                                            toast.setGravity(Gravity.BOTTOM, 0, 0);
                                                            toast.show();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }

                                            // Generic analytics event that carries the session
                                            // email under ClientId.
                                            try {
                                                JSONObject properties = new JSONObject();
                                                properties.put("ClientId", session.getEmailId());
                                                //if foodLogged is set to success
                                                properties.put("FoodLogged", "Success");
                                                // if tracker is not null
                                                if (tracker != null) {
                                                    // add a generic event
                                                    tracker.sendGeneric(TWApp.appContext, "FoodLogged", properties);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Sent whenever the date checks pass, for categories as well
                                    // as plain foods.
                                    if (tracker != null) {
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("DietPlan")
                                                .setAction("FoodItemSwipeRight")
                                                .setLabel(session.getUserDetails().get("email"))
                                                .build());
                                    }

                                } else {
                                    // The working date is in the future, so the tick is undone and
                                    // an alert explains the refusal.
                                    checkBoxArr.remove(String.valueOf(varChildPosition) + varGroupPosition);
                                    onOff(false, holder, isJalvotiaFood, foodEntityTosearch);
                                    alert.showAlertDialog(mContext, "Alert", mContext.getString(R.string.sorry_you_can_not_add_foods_for_future_dates), false);
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {

                            try {
                                Date date1 = dateFormat.parse(sDate);
                                Date date2 = dateFormat.parse(session.getWorkingDate());

                                // Not allowed to delete if its more than 15 days
                                if (((date1.getTime() - date2.getTime()) > TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS))) {
                                    checkBoxArr.remove(String.valueOf(varChildPosition) + varGroupPosition);
                                    onOff(true, holder, isJalvotiaFood, foodEntityTosearch);
                                    alert.showAlertDialog(mContext, "Alert",
                                            Utility.getModifiedDietText(mContext, 15),
                                            false);
                                } else {
                                    // Unticking a category also opens the search screen rather
                                    // than deleting anything.
                                    boolean isFoodACategory = Utility.isFoodACategory(foodName, foodEntityTosearch);
                                    if (isFoodACategory) {
                                        if (mContext != null && mContext instanceof HomeActivity) {
                                            int dietPlanIdType = -1;
                                            if (currentDietPlan != null && currentDietPlan.ID != null) {
                                                dietPlanIdType = currentDietPlan.ID;
                                            }
                                            ((HomeActivity) mContext).dietPlanToSearch(workingDate, mealTime, (long) dietPlanIdType, foodName, false);
                                        }
                                    } else {

                                        // A plain food is unticked, deleted through
                                        // deletedietDairyFromDietChart, and the list and health
                                        // dollar progress are refreshed. Unlike logging, this
                                        // refresh does not wait on a result.
                                        checkBoxArr.remove(String.valueOf(varChildPosition) + varGroupPosition);
                                        onOff(false, holder, isJalvotiaFood, foodEntityTosearch);

                                        if (mContext != null) {

                                            ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get((childPosition)), mContext, dietChart.ID, workingDate, currentDietPlan.ID, "from_plan");
                                            dietPhaseDetailsFragment.getSwipedPlanData();
                                            notifyDataSetChanged();
                                            //below method call for set the health dollor value on delete the food item
                                            dietPhaseDetailsFragment.setHealthDollorProgress();
                                        }
                                    }

                                    if (tracker != null) {
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("DietPlan")
                                                .setAction("FoodItemSwipeLeft")
                                                .setLabel(session.getUserDetails().get("email"))
                                                .build());
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

                break;

            // OR separator: styled once on inflate, with nothing bound per position.
            case 1://Type Or Item
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.or_separator_view, parent, false);
                    RelativeLayout orDividerParentLayout = rowView.findViewById(R.id.orDivider);
                    Slice sliceOrDivider = new Slice(orDividerParentLayout);
                    sliceOrDivider.setColor(mContext.getResources().getColor(R.color.white));
                    setChildMiddleRow(sliceOrDivider);
                }

                break;

            case 2://Type And Item
                // AND separator, with no per-row binding.
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.and_separator_view, parent, false);
                }

                break;

            case 3://Type Compulsory Item
                // Compulsory separator, with its inner divider hidden once on inflate.
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.compulsory_separator_view, parent, false);
                    final View llCompulsoryDivider = rowView.findViewById(R.id.llCompulsoryDivider);
                    llCompulsoryDivider.setVisibility(View.GONE);
                }

                break;

            // Extras panel shown among the meals: medicine, pending work, habits, guidelines,
            // finish-my-day, tracker shortcuts and the motivation form.
            case 4://Row Item From Extra Item
                ExtraItemViewHolder extraItemViewHolder;
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.mealplan_extra_item_view, parent, false);
                    extraItemViewHolder = new ExtraItemViewHolder();
                }

                extraItemViewHolder = getExtraItemViewHolder(rowView);

                // Each section fills and shows its own part of the panel from local tables. Any
                // section that throws is caught inside its method.
                getClientMedicine(extraItemViewHolder);
                getBannerDetails(extraItemViewHolder);
                getClientHabits(extraItemViewHolder);

                // If the caller passed an empty dietLogList, it is filled from authors. Key j maps
                // to the food id, and "MealTime" plus j maps to the plan id when one is present.
                // Example: authors[0] with food id "101" and plan id "3" adds "0"=101 and
                // "MealTime0"=3.
                if (dietLogList.size() < 1) {
                    if (authors != null && authors.size() > 0) {
                        for (int j = 0; j < authors.size(); j++) {
                            int key = j;
                            dietLogList.put("" + key, Long.parseLong(authors.get(j).getFood_id()));
                            if (authors.get(j).getFood_plan_id() != null) {
                                dietLogList.put("MealTime" + key, Long.parseLong(authors.get(j).getFood_plan_id()));
                            }
                        }
                    }
                }

                //if phase name is present then onClick it will open guide lines
                if (phaseName.equalsIgnoreCase("No Phase")) {
                    // A phase named "No Phase" greys the guideline button and makes it
                    // unclickable; any other phase opens the guidelines page.
                    extraItemViewHolder.guidelineTextView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                    extraItemViewHolder.guidelineTextView.setClickable(false);
                } else {
                    extraItemViewHolder.guidelineTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!phaseName.isEmpty()) {
                                // Builds the guideline address with the phase name URI-encoded, so
                                // "Phase 1" is sent as "Phase%201".
                                dietPhaseDetailsFragment.openPhaseDetails(Utility.getServerURI() + "/dietguidelines?phase=" + Uri.encode(phaseName));
                            } else {
                                alert.showAlertDialog(mContext, "Alert", mContext.getString(R.string.do_not_have_preview_for_this_phase), true);
                            }

                            if (tracker != null) {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("DietPlan")
                                        .setAction("DietGuidelinesClicked")
                                        .setLabel(session.getUserDetails().get("email"))
                                        .build());
                            }
                        }
                    });
                }


                //Change finishMyDay Button color depend on time
                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                // Only today's working date can be greyed. Past dates, and future dates that fail
                // the outer check, keep the layout colour.
                final Date date = new Date();
                final String startDate = dateFormat.format(date);
                try {
                    Date firstDate = dateFormat.parse(startDate);
                    Date secondDate = dateFormat.parse(session.getWorkingDate());
                    // current date is greater than or equal to the working date
                    if (firstDate.compareTo(secondDate) > 0 || firstDate.compareTo(secondDate) == 0) {
                        Calendar cal = Calendar.getInstance();
                        int timeOfDay = cal.get(Calendar.HOUR_OF_DAY);
                        // before 7 pm today the finish my day button is greyed out
                        if (firstDate.compareTo(secondDate) == 0 && timeOfDay < 19) {
                            extraItemViewHolder.finishMyDayTextView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A day already finished for this client shows the finished label.
                if (CommonData.getFinishMyDayBasedOnDate(workingDate, clientId)) {
                    extraItemViewHolder.finishMyDayTextView.setText(R.string.finished_day);
                }

                // The fragment runs finishMyDay only when all four guards hold.
                extraItemViewHolder.finishMyDayTextView.setOnClickListener(view -> {
                    if ((mContext != null)
                            && (workingDate != null && !workingDate.isEmpty())
                            && (alert != null)
                            && (dietPhaseDetailsFragment != null)) {
                        dietPhaseDetailsFragment.finishMyDay(mContext, workingDate, tracker, alert);
                    }
                });

                extraItemViewHolder.generalFeedbackTextView.setOnClickListener(view -> {
                    if (mContext instanceof HomeActivity) {
                        FeedbackFrag fragment = new FeedbackFrag();
                        ((HomeActivity) mContext).startNewFragment(fragment, "meal_plan to feed_back");
                    }
                });

                // Each tracker shortcut passes its own fixed code to the fragment's
                // floatingBarCall.
                extraItemViewHolder.waterIntakeImageView.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.floatingBarCall(1);
                });

                extraItemViewHolder.exerciseImageView.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.floatingBarCall(0);
                });

                extraItemViewHolder.positiveImageView.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.floatingBarCall(8);
                });

                // The glucose shortcut is made visible only for diabetes clients, while the stress
                // and sleep shortcuts are made visible on every bind.
                if (dietPhaseDetailsFragment.isDiabetesClient()) {
                    extraItemViewHolder.glucoseImageView.setVisibility(View.VISIBLE);
                    extraItemViewHolder.glucoseImageView.setOnClickListener(view -> {
                        dietPhaseDetailsFragment.floatingBarCall(4);
                    });
                }
                extraItemViewHolder.stressImageview.setVisibility(View.VISIBLE);
                extraItemViewHolder.stressImageview.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.floatingBarCall(6);
                });

                extraItemViewHolder.sleepImageView.setVisibility(View.VISIBLE);

                extraItemViewHolder.sleepImageView.setOnClickListener(view -> dietPhaseDetailsFragment.floatingBarCall(7));

                extraItemViewHolder.weightImageView.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.floatingBarCall(2);
                });

                getMotivationForm(extraItemViewHolder);

                break;

            case 5:
                // Records that this meal has no plan items, so the add-meal row bound next keeps
                // its default label.
                noData = true;

                if (rowView == null) {
                    // The no-data row closes the meal card with the rounded last-row style.
                    rowView = mInflater.inflate(R.layout.mealplan_nodata_view_meal, parent, false);
                    LinearLayout noDataViewLayout = rowView.findViewById(R.id.noDataView);
                    Slice sliceNoData = new Slice(noDataViewLayout);
                    setChildLastRowRounded(sliceNoData);
                }

                break;

            case 6://Row Add Meals Button
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.actual_add_meal_view, parent, false);
                    AddMealsButtonHolder addMealsButtonHolder = new AddMealsButtonHolder();
                }

                AddMealsButtonHolder addMealsButtonHolder = getAddMealsButtonHolder(rowView);

                Slice sliceAddMeals = new Slice(addMealsButtonHolder.addMealLayout);
                // When the meal has frequent items not already in the plan, this row is styled as
                // a middle segment; otherwise it becomes the rounded last row.
                List<DietDiarySwipe> frequentItems = getFreqItemList(varGroupPosition);

                if (frequentItems != null && !frequentItems.isEmpty()) {
                    setChildMiddleRow(sliceAddMeals);
                } else {
                    setChildLastRowRounded(sliceAddMeals);
                }

                addMealsButtonHolder.addMealText.setTypeface(exoMedium);
                addMealsButtonHolder.addCheatMealText.setTypeface(exoMedium);

                // When the previous bind was a food row, noData is false and the label asks about
                // other food. After a no-data row, the layout's own text stays.
                if (!noData) {
                    addMealsButtonHolder.addMealText.setText("Had something else?");
                }

                addMealsButtonHolder.addMealText.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.addFoodButtonClicked(varGroupPosition, false);
                });

                // Both buttons call addFoodButtonClicked for this meal; only the second passes
                // true.
                addMealsButtonHolder.addCheatMealText.setOnClickListener(view -> {
                    dietPhaseDetailsFragment.addFoodButtonClicked(varGroupPosition, true);
                });

                break;

            case 7://Row Frequent Items
                if (rowView == null) {
                    rowView = mInflater.inflate(R.layout.frequent_items_view, parent, false);
                    FreqItemHolder freqItemHolder = new FreqItemHolder();
                }

                FreqItemHolder freqItemHolder = getFreqItemHolder(rowView);

                // Frequent-item tabs, filtered by getFreqItemList. With no items left, the tabs
                // and their divider are hidden. The meal time passed on is the 1-based group
                // position.
                Slice sliceFreqItems = new Slice(freqItemHolder.freqItemsLayout);
                setChildLastRowRounded(sliceFreqItems);

                //Frequent item tab layout
                TabLayout tabLayout = freqItemHolder.freqItemsTabLayout;

                final List<DietDiarySwipe> frequentMealsList = getFreqItemList(varGroupPosition);

                if (frequentMealsList != null && !frequentMealsList.isEmpty()) {

                    freqItemHolder.tabLayoutDivider.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    setFrequentItemsTabLayout(tabLayout, frequentMealsList, (varGroupPosition + 1));

                } else {

                    freqItemHolder.tabLayoutDivider.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);

                }

                break;
        }
        return rowView;
    }

    /**
     * Builds the habits section for the working date. Logged habits are merged as checked with
     * habits active that day as unchecked, then one checkbox row is inflated for each. Errors
     * anywhere are caught and printed, which can leave the section partly built.
     */
    public final void getClientHabits(ExtraItemViewHolder extraItemViewHolder) {

        try {

            // Selects habits of this client whose range covers the working date, or that started
            // on or before it with no end. Dates are compared as epoch milliseconds.
            final List<ClientHabits> habitsList = SugarRecord.findWithQuery(ClientHabits.class, "Select * from CLIENT_HABITS where CLIENT_ID = ?" +
                    " and ((HABITS_FROM <= ? and HABITS_TO >= ?) OR (HABITS_FROM <= ? and HABITS_TO is null))", clientId,
                    Long.toString(medicineDate.getTime()), Long.toString(medicineDate.getTime()), Long.toString(medicineDate.getTime()));

            // Habit logs for that exact day that are not marked removed.
            final List<LoggedHabits> loggedHabitsList = Select.from(LoggedHabits.class)
                    .where(Condition.prop("CLIENT_ID").eq(clientId),
                            Condition.prop("IS_REMOVED").eq(0),
                            Condition.prop("HABITS_DONE_ON").eq(medicineDate.getTime())).list();


            List<HabitList> habitListName = new ArrayList<>();
            boolean isChecked;
            // Logged habits come first and are checked. An active habit is added unchecked only
            // when no logged habit has the same name, ignoring case. Example: logged "Walk" with
            // active "walk" and "Yoga" gives Walk (checked) and Yoga (unchecked).
            for (LoggedHabits obj : loggedHabitsList) {
                habitListName.add(new HabitList(obj.getHabitsName(), true, obj.getHabitsId()));
            }
            for (ClientHabits obj : habitsList) {
                isChecked = false;
                for (HabitList objHabitList : habitListName) {
                    if (obj.getHabitsName().equalsIgnoreCase(objHabitList.name)) {
                        isChecked = true;
                        break;
                    }
                }
                if (!isChecked) {
                    habitListName.add(new HabitList(obj.getHabitsName(), false, obj.getServerId()));
                }
            }

            LinearLayout habitsLayout = extraItemViewHolder.habitsLayout;
            habitsLayout.setVisibility(View.VISIBLE);

            TextView habitsTitle = extraItemViewHolder.habitsTitleView;
            ImageView addImageView = extraItemViewHolder.addHabitsImageView;
            addImageView.setVisibility(View.VISIBLE);

            Slice habitsSlice = setHeaderStyle(habitsLayout, habitsTitle);
            habitsSlice.setColor(mContext.getResources().getColor(R.color.evening_color));

            // Adding habits is blocked for past working dates; today and future dates open the
            // habits screen.
            addImageView.setOnClickListener(view -> {
                if (mContext instanceof HomeActivity) {
                    if (currentDate.compareTo(medicineDate) > 0) {
                        Toast.makeText(mContext, "You cannot assign habits for past date", Toast.LENGTH_SHORT).show();
                    } else {
                        HabitsHomeFrag fragment = new HabitsHomeFrag();
                        ((HomeActivity) mContext).startNewFragment(fragment, "habit");
                    }
                }
            });

            // With no habits, the header itself closes the card, so its bottom corners and shadow
            // change.
            if (habitListName.size() == 0) {
                // if no habits
                habitsSlice.showRightBottomRect(false);
                habitsSlice.showLeftBottomRect(false);
                habitsSlice.showBottomEdgeShadow(true);
            } else {
                //If habits list not empty
                LinearLayout habitsLayoutListView = extraItemViewHolder.habitsListLayout;
                // Rows are rebuilt on every bind, so views left from a recycled panel are cleared
                // first.
                habitsLayoutListView.removeAllViews();
                habitsLayoutListView.setVisibility(View.VISIBLE);

                for (int k = 0; k < habitListName.size(); k++) {
                    final int j = k;
                    View habitsMainRowView = mInflater.inflate(R.layout.habits_listview_item_layout, null);
                    final HabitList habitList = habitListName.get(j);
                    final String name = habitList.name;

                    if (name != null && !name.isEmpty()) {
                        TextView contentTextView = habitsMainRowView.findViewById(R.id.content_text_view);
                        contentTextView.setTag(j);
                        contentTextView.setText(name);
                    }

                    final LinearLayout layout = habitsMainRowView.findViewById(R.id.habit_image_layout);
                    final CheckBox checkBox = habitsMainRowView.findViewById(R.id.check_box);
                    // The listener is cleared before setChecked, so restoring the saved state does
                    // not write a habit log.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(habitList.isChecked);
                    checkBox.setTag(j);

                    // Logging is allowed from the working date itself up to 8 days later, measured
                    // in milliseconds. A future date, or one older than that, unticks the box and
                    // shows a toast. Example: a working date 8 days back is allowed, and 9 days
                    // back is refused.
                    checkBox.setOnCheckedChangeListener((view, isHabitChecked) -> {

                        if (currentDate.compareTo(medicineDate) < 0) {
                            view.setChecked(false);
                            Toast.makeText(mContext, "You cannot log habits for future date", Toast.LENGTH_SHORT).show();
                        } else if ((currentDate.getTime() - medicineDate.getTime()) > TimeUnit.MILLISECONDS.convert(8, TimeUnit.DAYS)) {
                            view.setChecked(false);
                            Toast.makeText(mContext, "You can log habits only for last 7 days", Toast.LENGTH_SHORT).show();
                        } else {
                            Long id = null;
                            String habitName = "";
                            Object object = view.getTag();

                            // The tag is the row index set above, and it selects the habit entry.
                            if (object instanceof Integer) {
                                Integer integer = (Integer) object;
                                HabitList obj2 = habitListName.get(integer);
                                habitName = obj2.name;
                                id = obj2.id;
                            }

                            // Updates the existing log for this client, habit name and day, or
                            // creates one. Ticking twice therefore updates one record instead of
                            // adding another.
                            LoggedHabits loggedHabitsObj = Select.from(LoggedHabits.class)
                                    .where(Condition.prop("CLIENT_ID").eq(clientId),
                                            Condition.prop("HABITS_NAME").eq(habitName),
                                            Condition.prop("HABITS_DONE_ON").eq(medicineDate.getTime())).first();

                            if (loggedHabitsObj == null) {
                                loggedHabitsObj = new LoggedHabits();
                            }

                            // An untick keeps the record but marks it removed, and the record is
                            // marked unsent.
                            loggedHabitsObj.setRemoved(!isHabitChecked);
                            loggedHabitsObj.setSentFlag(false);
                            loggedHabitsObj.setClientId(clientId);
                            loggedHabitsObj.setHabitsId(id);
                            loggedHabitsObj.setHabitsName(name);
                            loggedHabitsObj.setHabitsDoneOn(medicineDate.getTime());
                            loggedHabitsObj.save();

                            // An upload is requested only when online; offline, just the local
                            // record is saved.
                            if (!Utility.isOffline(mContext)) {
                                Utility.syncDataService("habitsUpload");
                            }
                        }
                    });

                    // Shows a details dialog for this habit. It is built from counts that
                    // Utility.calculateHabitDetails stores in preferences as JSON maps keyed by
                    // habit name.
                    layout.setOnClickListener(view -> {

                        Gson gson = new Gson();
                        try {
                            Utility.calculateHabitDetails(mContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Long completedHabit = 0L;
                        Long skippedHabit = 0L;
                        float currentHabitProgress = 0F;
                        float overallHabitProgress = 0F;

                        try {
                            String habitCountDetails = AppPreference.getString("HABIT_COUNT_DETAILS", mContext);
                            String habitLoggedDetails = AppPreference.getString("HABIT_LOGGED_DETAILS", mContext);
                            overallHabitProgress = AppPreference.getFloat("HABIT_OVERALL_PROGRESS", mContext);

                            Type type = new TypeToken<HashMap<String, Long>>() {
                            }.getType();
                            HashMap<String, Long> habitCountMap = null;
                            HashMap<String, Long> habitLoggedMap = null;

                            if (habitCountDetails != null) {
                                habitCountMap = gson.fromJson(habitCountDetails, type);
                            }
                            if (habitLoggedDetails != null) {
                                habitLoggedMap = gson.fromJson(habitLoggedDetails, type);
                            }

                            // Progress is logged days over scheduled days, as a percentage.
                            // Example: 10 scheduled and 7 logged give 70, with 7 completed and 3
                            // skipped. A zero count leaves every value at 0.
                            if (habitCountMap != null && habitCountMap.containsKey(habitList.name)) {
                                Long habitCount = habitCountMap.get(habitList.name);
                                if (habitCount > 0) {
                                    if (habitLoggedMap != null && habitLoggedMap.containsKey(habitList.name)) {
                                        Long habitLogged = habitLoggedMap.get(habitList.name);

                                        if (habitLogged > 0) {
                                            currentHabitProgress = habitLogged * 100f / habitCount;
                                            completedHabit = habitLogged;
                                            skippedHabit = habitCount - habitLogged;
                                        }
                                    } else {
                                        // nothing logged yet, every scheduled day counts as skipped
                                        skippedHabit = habitCount;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            completedHabit = 0L;
                            skippedHabit = 0L;
                            currentHabitProgress = 0F;
                        }

                        HabitsDetailsDialogFragment habitsDetailsDialogFragment = null;
                        try {
                            habitsDetailsDialogFragment = new HabitsDetailsDialogFragment();
                            Bundle bundle = new Bundle();

                            JSONObject properties = new JSONObject();
                            properties.put("habitName", habitList.name);
                            // Percentages are capped at 100 and counts floored at 0 before they go
                            // into the bundle as one JSON string.
                            properties.put("current_Habit", currentHabitProgress > 100 ? 100 : currentHabitProgress);
                            if (overallHabitProgress > 0) {
                                properties.put("overall_Habit", overallHabitProgress > 100 ? 100 : overallHabitProgress);
                            } else {
                                properties.put("overall_Habit", 0);
                            }
                            properties.put("completed_Habit", completedHabit < 0 ? 0 : completedHabit);
                            properties.put("skipped_Habit", skippedHabit < 0 ? 0 : skippedHabit);
                            bundle.putString("habitDetails", properties.toString());
                            habitsDetailsDialogFragment.setArguments(bundle);

                            // The dialog needs the host activity's fragment manager; without an
                            // activity nothing is shown.
                            if (dietPhaseDetailsFragment.getActivity() != null) {
                                habitsDetailsDialogFragment.show(dietPhaseDetailsFragment.getActivity().getSupportFragmentManager(), "Habit details");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    View dividerView = habitsMainRowView.findViewById(R.id.llCompulsoryDivider);
                    Slice otherViewSlice = new Slice(habitsMainRowView);
                    otherViewSlice.setColor(mContext.getResources().getColor(R.color.white));
                    // The last row gets the rounded closing style and its divider is made
                    // invisible; the other rows stay flat.
                    if (j == habitListName.size() - 1) {
                        //hide divider for the last child item
                        dividerView.setVisibility(View.INVISIBLE);
                        setChildLastRowRounded(otherViewSlice);
                    } else {
                        setChildMiddleRow(otherViewSlice);
                    }

                    habitsLayoutListView.addView(habitsMainRowView);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors setHeaderStyle: top rects on, bottom rects off, and the shadow at the bottom edge. A
     * header, flat middle rows and this row therefore read as one rounded card.
     */
    public final void setChildLastRowRounded(Slice slice) {
        slice.setElevation(2F);
        slice.setRadius(8F);
        slice.showLeftTopRect(true);
        slice.showRightTopRect(true);
        slice.showRightBottomRect(false);
        slice.showLeftBottomRect(false);
        slice.showTopEdgeShadow(false);
        slice.showBottomEdgeShadow(true);
    }

    /**
     * Styles a section header as the top of a card and returns the slice, so the caller can set
     * the colour.
     */
    public final Slice setHeaderStyle(View view, TextView titleTextView) {
        Slice otherViewSlice = new Slice(view);

        otherViewSlice.setElevation(2F);
        otherViewSlice.setRadius(8F);
        otherViewSlice.showLeftTopRect(false);
        otherViewSlice.showRightTopRect(false);
        otherViewSlice.showRightBottomRect(true);
        otherViewSlice.showLeftBottomRect(true);
        otherViewSlice.showTopEdgeShadow(true);
        otherViewSlice.showBottomEdgeShadow(false);

        if (titleTextView != null) {
            titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        return otherViewSlice;
    }

    /**
     * Fills only the pending-work banner. Any exception it throws is caught, so the rest of the
     * panel still binds.
     */
    public final void getBannerDetails(ExtraItemViewHolder extraItemViewHolder) {
        try {
            getPendingWork(extraItemViewHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the medicine section for the working date. Each medicine active that day becomes a
     * row, checked when a log with the same name that is not removed exists for that day.
     */
    public final void getClientMedicine(ExtraItemViewHolder extraItemViewHolder) {

        try {

            // Uses the same date rule as habits: a range covering the working date, or an
            // open-ended range that started by then.
            final List<ClientMedicine> clientMedicineList = SugarRecord.findWithQuery(ClientMedicine.class, "Select * from CLIENT_MEDICINE where ((MEDICINE_FROM <= ? and MEDICINE_TO >= ?)" +
                    " OR (MEDICINE_FROM <= ? and MEDICINE_TO is null))", Long.toString(medicineDate.getTime()), Long.toString(medicineDate.getTime()), Long.toString(medicineDate.getTime()));

            final List<LoggedMedicine> loggedMedicineList = Select.from(LoggedMedicine.class)
                    .where(Condition.prop("IS_REMOVED").eq(0),
                            Condition.prop("MEDICINE_DONE_ON").eq(medicineDate.getTime())).list();

            final List<MedicineList> medicineListName = new ArrayList<>();
            boolean isChecked;
            for (ClientMedicine obj : clientMedicineList) {
                isChecked = false;
                for (LoggedMedicine obj2 : loggedMedicineList) {
                    if (obj.getMedicineName().equalsIgnoreCase(obj2.getMedicineName())) {
                        isChecked = true;
                        break;
                    }
                }
                medicineListName.add(new MedicineList(obj.getMedicineName(), isChecked, obj.getMedicineId()));
            }

            // Medicine section is also shown for clients with these conditions
            List<String> diseases = Utility.getDisease();
            // Case-insensitive substring match, so "Type 2 Diabetes" or "PCOS" enables the
            // section; one match is enough.
            boolean isEnabled = false;
            if (diseases != null && !diseases.isEmpty()) {
                for (String diseaseName : diseases) {
                    if (diseaseName.toLowerCase().contains("diabetes")) {
                        isEnabled = true;
                    }

                    if (diseaseName.toLowerCase().contains("thyroid")) {
                        isEnabled = true;
                    }

                    if (diseaseName.toLowerCase().contains("pcod") || diseaseName.toLowerCase().contains("pcos")) {
                        isEnabled = true;
                    }

                    if (diseaseName.toLowerCase().contains("uric acid")) {
                        isEnabled = true;
                    }

                    if (diseaseName.toLowerCase().contains("cholesterol")) {
                        isEnabled = true;
                    }

                    if (diseaseName.toLowerCase().contains("hypertension")) {
                        isEnabled = true;
                    }
                }
            }

            // The section is shown for those conditions even with no medicines; in that case the
            // no-medicine row closes the card.
            if (isEnabled || medicineListName.size() > 0) {

                LinearLayout medicineLayout = extraItemViewHolder.medicineLayout;
                medicineLayout.setVisibility(View.VISIBLE);

                TextView medicineTitle = extraItemViewHolder.medicineTitleView;
                ImageView addImageView = extraItemViewHolder.addMedicineImageView;
                addImageView.setVisibility(View.VISIBLE);

                Slice medicineSlice = setHeaderStyle(medicineLayout, medicineTitle);
                medicineSlice.setColor(mContext.getResources().getColor(R.color.afternoon_color));

                // Changing medicines is blocked for past working dates.
                addImageView.setOnClickListener(view -> {
                    if (mContext instanceof HomeActivity) {
                        if (currentDate.compareTo(medicineDate) > 0) {
                            Toast.makeText(mContext, "You cannot change medicine for past date", Toast.LENGTH_SHORT).show();
                        } else {
                            dietPhaseDetailsFragment.floatingBarCall(5);
                        }
                    }
                });

                if (medicineListName.size() == 0) {
                    //If Medicine list empty
                    extraItemViewHolder.noMedicineTextView.setVisibility(View.VISIBLE);

                    TextView noMedicineTextView = extraItemViewHolder.noMedicineTextView;
                    noMedicineTextView.setVisibility(View.VISIBLE);
                    Slice sliceNoMedicine = new Slice(noMedicineTextView);
                    setChildLastRowRounded(sliceNoMedicine);
                } else {
                    //If Medicine list not empty
                    extraItemViewHolder.noMedicineTextView.setVisibility(View.GONE);

                    LinearLayout medicineListLayout = extraItemViewHolder.medicineListLayout;
                    medicineListLayout.removeAllViews();
                    medicineListLayout.setVisibility(View.VISIBLE);

                    for (int k = 0; k < medicineListName.size(); k++) {
                        final int j = k;
                        View medicineMainRowView = mInflater.inflate(R.layout.habits_listview_item_layout, null);
                        ImageView rightArrowImage = medicineMainRowView.findViewById(R.id.rightarrow_img);
                        rightArrowImage.setVisibility(View.GONE);

                        final MedicineList medicineItem = medicineListName.get(j);
                        final String name = medicineItem.name;

                        if (name != null && !name.isEmpty()) {
                            TextView contentTextView = medicineMainRowView.findViewById(R.id.content_text_view);
                            contentTextView.setTag(j);
                            contentTextView.setText(name);
                        }

                        final CheckBox checkBox = medicineMainRowView.findViewById(R.id.check_box);
                        // The listener is detached first, so restoring a recycled row's state does
                        // not fire the old listener and write a log.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(medicineItem.isChecked);
                        checkBox.setTag(j);

                        // Same window as habits: future dates and dates more than 8 days old are
                        // refused with a toast and the box is unticked.
                        checkBox.setOnCheckedChangeListener((view, isChecked1) -> {
                            if (currentDate.compareTo(medicineDate) < 0) {
                                view.setChecked(false);
                                Toast.makeText(mContext, "You cannot log medicine for future date", Toast.LENGTH_SHORT).show();
                            } else if ((currentDate.getTime() - medicineDate.getTime()) > TimeUnit.MILLISECONDS.convert(8, TimeUnit.DAYS)) {
                                view.setChecked(false);
                                Toast.makeText(mContext, "You can log medicine only for last 7 days", Toast.LENGTH_SHORT).show();
                            } else {
                                String medicineName = "";
                                Long id = null;
                                Object object = view.getTag();

                                if (object instanceof Integer) {
                                    Integer integer = (Integer) object;
                                    MedicineList obj2 = medicineListName.get(integer);
                                    medicineName = obj2.name;
                                    id = obj2.id;
                                }

                                // Lookup by medicine name and day finds the record to update; a
                                // new LoggedMedicine is created when none exists.
                                LoggedMedicine loggedMedicineObj = Select.from(LoggedMedicine.class)
                                        .where(Condition.prop("MEDICINE_NAME").eq(medicineName),
                                                Condition.prop("MEDICINE_DONE_ON").eq(medicineDate.getTime())).first();

                                if (loggedMedicineObj == null) {
                                    loggedMedicineObj = new LoggedMedicine();
                                }

                                // The removed flag mirrors the unticked state, and the record is
                                // marked unsent.
                                loggedMedicineObj.setRemoved(!isChecked1);
                                loggedMedicineObj.setSentFlag(false);
                                loggedMedicineObj.setMedicineId(id);
                                loggedMedicineObj.setMedicineName(name);
                                loggedMedicineObj.setMedicineDoneOn(medicineDate.getTime());
                                loggedMedicineObj.save();

                                if (!Utility.isOffline(mContext)) {
                                    Utility.syncDataService("medicineUpload");
                                }
                            }
                        });

                        View dividerView = medicineMainRowView.findViewById(R.id.llCompulsoryDivider);
                        Slice otherViewSlice = new Slice(medicineMainRowView);
                        otherViewSlice.setColor(mContext.getResources().getColor(R.color.white));
                        // As with habits, the last row closes the card and hides its divider.
                        if (j == medicineListName.size() - 1) {
                            //hide divider for the last child item
                            dividerView.setVisibility(View.INVISIBLE);
                            setChildLastRowRounded(otherViewSlice);
                        } else {
                            setChildMiddleRow(otherViewSlice);
                        }

                        medicineListLayout.addView(medicineMainRowView);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one task by weekday, from Monday at index 0 to Friday at index 4, and only when the
     * list is long enough. For example, Wednesday needs at least three tasks. Weekends show
     * nothing. dayName comes from the default locale, so a match needs these English
     * abbreviations.
     */
    public final void getPendingWork(ExtraItemViewHolder extraItemViewHolder) {
        List<PendingTask> pendingTasksList = SugarRecord.listAll(PendingTask.class);
        if (pendingTasksList != null) {
            if (pendingTasksList.size() > 0 && dayName.equalsIgnoreCase("mon")) {
                pendingWorkView(extraItemViewHolder, pendingTasksList, 0);
            }
            if (pendingTasksList.size() > 1 && dayName.equalsIgnoreCase("tue")) {
                pendingWorkView(extraItemViewHolder, pendingTasksList, 1);
            }
            if (pendingTasksList.size() > 2 && dayName.equalsIgnoreCase("wed")) {
                pendingWorkView(extraItemViewHolder, pendingTasksList, 2);
            }
            if (pendingTasksList.size() > 3 && dayName.equalsIgnoreCase("thu")) {
                pendingWorkView(extraItemViewHolder, pendingTasksList, 3);
            }
            if (pendingTasksList.size() > 4 && dayName.equalsIgnoreCase("fri")) {
                pendingWorkView(extraItemViewHolder, pendingTasksList, 4);
            }
        }
    }

    /**
     * Shows the task content and makes the text blink by fading its alpha from 0 to 1 over 350 ms,
     * reversing forever.
     */
    public final void pendingWorkView(ExtraItemViewHolder extraItemViewHolder, List<PendingTask> pendingTasksList, int i) {
        String pendingTask = "Pending Work : " + pendingTasksList.get(i).getContent();
        extraItemViewHolder.pendingWorkCardView.setVisibility(View.VISIBLE);
        extraItemViewHolder.pendingWorkTextView.setText(pendingTask);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(350);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        extraItemViewHolder.pendingWorkTextView.startAnimation(animation);

        // A click hands the task's action to HomeActivity and sets a preference flag; a task with
        // no action does nothing. The host activity is cast to HomeActivity.
        extraItemViewHolder.pendingWorkCardView.setOnClickListener(view -> {
            String pendingTaskActionText = pendingTasksList.get(i).getAction();
            if (pendingTaskActionText != null && !pendingTaskActionText.isEmpty()) {
                ((HomeActivity) dietPhaseDetailsFragment.getActivity()).notificationSelected(pendingTaskActionText, true);
                AppPreference.putBoolean("isFromPendingTask", true, mContext);
            }
        });
    }

    /**
     * Shown only when at least one motivation form is stored. Both the section and the answer open
     * the form with "from" set to meal_plan, after setting the isFromMotivationForm flag.
     */
    public final void getMotivationForm(ExtraItemViewHolder extraItemViewHolder) {
        List<MotivationForm> motivationFormList = SugarRecord.listAll(MotivationForm.class);

        if (motivationFormList != null && motivationFormList.size() > 0) {
            LinearLayout motivationLayout = extraItemViewHolder.motivationLayout;
            motivationLayout.setVisibility(View.VISIBLE);
            Glide.with(mContext).asGif().load(R.drawable.bulb).into(extraItemViewHolder.animationImageView);

            extraItemViewHolder.motivationAnsTextView.setVisibility(View.VISIBLE);

            Slice motivationFormSlice = setHeaderStyle(motivationLayout, null);
            motivationFormSlice.setColor(mContext.getResources().getColor(R.color.background_color1));

            Slice motivationAnsTextViewSlice = new Slice(extraItemViewHolder.motivationAnsTextView);
            setChildLastRowRounded(motivationAnsTextViewSlice);

            getMotivationAns(extraItemViewHolder.motivationQuesTextView, extraItemViewHolder.motivationAnsTextView, motivationFormList);

            motivationLayout.setOnClickListener(view -> {
                AppPreference.putBoolean("isFromMotivationForm", true, mContext);
                Bundle bundle = new Bundle();
                bundle.putString("from", "meal_plan");
                dietPhaseDetailsFragment.showMotivationForm("Psychology", bundle);
            });

            extraItemViewHolder.motivationAnsTextView.setOnClickListener(view -> {
                AppPreference.putBoolean("isFromMotivationForm", true, mContext);
                Bundle bundle = new Bundle();
                bundle.putString("from", "meal_plan");
                dietPhaseDetailsFragment.showMotivationForm("Psychology", bundle);
            });
        }
    }

    /**
     * Chooses which stored question and answer to show: index 0 on Monday and Friday, 1 on
     * Tuesday, 2 on Wednesday and Saturday, and 3 on Thursday and Sunday, each only when the list
     * is long enough. In the first test && binds tighter than ||, so Friday skips the size check.
     * The only caller passes a non-empty list.
     */
    public final void getMotivationAns(TextView motivationQuesTextView, TextView motivationAnsTextView, List<MotivationForm> motivationFormList) {
        if (motivationFormList != null) {
            if (motivationFormList.size() > 0 && dayName.equalsIgnoreCase("mon") || dayName.equalsIgnoreCase("fri")) {
                showMotivationQuesAns(motivationQuesTextView, motivationAnsTextView, motivationFormList, 0);
            }
            if (motivationFormList.size() > 1 && dayName.equalsIgnoreCase("tue")) {
                showMotivationQuesAns(motivationQuesTextView, motivationAnsTextView, motivationFormList, 1);
            }
            if (motivationFormList.size() > 2 && (dayName.equalsIgnoreCase("wed") || dayName.equalsIgnoreCase("sat"))) {
                showMotivationQuesAns(motivationQuesTextView, motivationAnsTextView, motivationFormList, 2);
            }
            if (motivationFormList.size() > 3 && (dayName.equalsIgnoreCase("thu") || dayName.equalsIgnoreCase("sun"))) {
                showMotivationQuesAns(motivationQuesTextView, motivationAnsTextView, motivationFormList, 3);
            }
        }
    }

    /**
     * Leaves a text view unchanged when its question or answer is null or empty.
     */
    public final void showMotivationQuesAns(TextView motivationQuesTextView, TextView motivationAnsTextView, List<MotivationForm> motivationFormList, int i) {
        MotivationForm motivationForm = motivationFormList.get(i);
        String motivationQues = motivationForm.getQuestion();
        if (motivationQues != null && !motivationQues.isEmpty()) {
            motivationQuesTextView.setText(motivationQues);
        }
        String motivationAns = motivationForm.getAnswer();
        if (motivationAns != null && !motivationAns.isEmpty()) {
            motivationAnsTextView.setText(motivationAns);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A meal with no entry in listDataChild has zero children.
        List<Object> childItems = listDataChild.get(listDataHeader.get(groupPosition));
        if (childItems != null) {
            return childItems.size();
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Expects the meal name to have a children list.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; getCombinedChildId adds the group.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // Eight types, 0 to 7, as returned by getChildType. Adding a type means raising this
        // count.
        return 8;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Packs the group id into bits 32 to 62 and the child id into the low bits, with 7 as the
        // top hex digit. Example: group 2, child 5 gives 0x7000000200000005.
        return 0x7000000000000000L | (groupId & 0x7FFFFFFF) << 32 | (childId & 0xFFFFFFFF);
    }

    /**
     * Row model for one medicine: name, tick state from the day's logs, and medicine id.
     */
    public class MedicineList {
        public final String name;
        public final boolean isChecked;
        public final Long id;

        public MedicineList(String name, boolean isChecked, Long id) {
            this.name = name;
            this.isChecked = isChecked;
            this.id = id;
        }
    }

    /**
     * Row model for one habit. Logged habits carry the habit id, and unlogged ones carry the
     * server id.
     */
    public class HabitList {
        public final String name;
        public final boolean isChecked;
        public final Long id;

        public HabitList(String name, boolean isChecked, Long id) {
            this.name = name;
            this.isChecked = isChecked;
            this.id = id;
        }
    }

    /**
     * Sums the health dollars of this meal's swipes on the given date. An entry counts when it is
     * sent or not deleted and has a food id. Foods missing locally, or with null or zero health
     * dollars, are skipped. The total is rounded, and zero or less returns 0.
     */
    public final int getHealthDollorValue(String workingDate, int position) {
        Double healthDollars = 0.0;
        //get the value according to current working date
        List<DietDiarySwipe> dietDiarySwipeList = Select.from(DietDiarySwipe.class)
                .where(Condition.prop("CLIENTID").eq(session.getClientId()), Condition.prop("MEALTIME").eq(listDataHeader.get(position)), Condition.prop("DATE").eq(workingDate))
                .list();

        if (dietDiarySwipeList != null && dietDiarySwipeList.size() > 0) {

            for (int i = 0; i < dietDiarySwipeList.size(); i++) {
                DietDiarySwipe dietDiarySwipe = dietDiarySwipeList.get(i);

                if (dietDiarySwipe != null) {
                    String foodId = dietDiarySwipe.getFood_id();

                    if ((dietDiarySwipe.getSendFlag() || !dietDiarySwipe.getIs_deletedFlag())
                            && (foodId != null && !foodId.isEmpty())) {
                        FoodEntity foodArray = FoodEntity.findById(Long.valueOf(foodId));

                        if (foodArray == null || foodArray.getHealthdollars() == null || foodArray.getHealthdollars() == 0) {
                            continue;
                        }

                        // An empty or unparsable quantity counts as 0, and the food still adds
                        // convertHealthDollars(0, unit).
                        String sQty = dietDiarySwipe.getQty();
                        double qty = 0.0;

                        try {
                            if (sQty != null && !sQty.isEmpty())
                                qty = Double.parseDouble(sQty);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null conversion adds 0. Example: swipes worth 12 and 7 return 19.
                        Long value = foodArray.convertHealthDollars(qty, dietDiarySwipe.getUnit());

                        if (value == null) {
                            value = 0L;
                        }

                        healthDollars = healthDollars + value;
                    }
                }
            }
        }

        if (healthDollars > 0) {
            healthDollars = (double) Math.round(healthDollars);
        } else {
            return 0;
        }

        return healthDollars.intValue();
    }

    /**
     * Logged rows are ticked and dimmed to 0.2. Jalvotia foods show the rating star and other
     * foods show the feedback view. Unlogged rows are restored to full opacity.
     */
    public final void onOff(Boolean log, RowFoodItemViewHolder holder, boolean isJalvotiaFood, FoodEntity foodEntity) {
        if (log) {
            holder.tick.setChecked(true);
            if (isJalvotiaFood) {
                holder.healthDollarValueView.setVisibility(View.GONE);
                holder.itemFeedbackView.setVisibility(View.GONE);
                holder.ratingStarImageView.setVisibility(View.VISIBLE);
                holder.checkBoxRatingBar.setVisibility(View.GONE);
                // Utility fills the star and rating bar from the food's stored rating.
                Utility.setFoodRating(foodEntity, holder.checkBoxRatingBar, holder.ratingStarImageView);
            } else {
                holder.healthDollarValueView.setVisibility(View.GONE);
                holder.itemFeedbackView.setVisibility(View.VISIBLE);
                holder.ratingStarImageView.setVisibility(View.GONE);
                holder.checkBoxRatingBar.setVisibility(View.GONE);
            }
            holder.tvFoodName.setAlpha(0.2f);
            holder.tvQty.setAlpha(0.2f);
        } else {
            holder.tick.setChecked(false);
            holder.itemFeedbackView.setVisibility(View.GONE);
            holder.ratingStarImageView.setVisibility(View.GONE);
            holder.checkBoxRatingBar.setVisibility(View.GONE);

            // An unlogged row shows the dollar badge only when the entity's visibility is set and
            // non-zero; without an entity the badge stays hidden.
            if (foodEntity != null
                    && (foodEntity.getVisibility() != null)
                    && foodEntity.getVisibility() != 0) {
                holder.healthDollarValueView.setVisibility(View.VISIBLE);
            } else {
                holder.healthDollarValueView.setVisibility(View.GONE);
            }

            holder.tvFoodName.setAlpha(1f);
            holder.tvQty.setAlpha(1f);
        }
    }

    /**
     * This sets all four smiley views, so a recycled row shows only the current rating.
     */
    public final void setRating(Boolean log, RowFoodItemViewHolder holder) {
        if (log) {
            holder.likeSmileyColorView.setVisibility(View.VISIBLE);
            holder.likeSmileyGreyView.setVisibility(View.GONE);
            holder.dislikeSmileyColorView.setVisibility(View.GONE);
            holder.dislikeSmileyGreyView.setVisibility(View.VISIBLE);
        } else {
            holder.dislikeSmileyColorView.setVisibility(View.VISIBLE);
            holder.dislikeSmileyGreyView.setVisibility(View.GONE);
            holder.likeSmileyColorView.setVisibility(View.GONE);
            holder.likeSmileyGreyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flat middle segment with no corner radius and no edge shadows, so it joins the header above
     * and the last row below.
     */
    public final void setChildMiddleRow(Slice slice) {
        slice.setElevation(2F);
        slice.setRadius(0F);
        slice.showTopEdgeShadow(false);
        slice.showBottomEdgeShadow(false);
    }

    /**
     * Builds the holder once per inflated view and caches it in the view tag. A tag of any other
     * type is replaced.
     */
    public final ExtraItemViewHolder getExtraItemViewHolder(View rowView) {
        ExtraItemViewHolder extraItemViewHolder;

        Object tag = rowView.getTag();
        if (!(tag instanceof ExtraItemViewHolder)) {
            extraItemViewHolder = new ExtraItemViewHolder();

            extraItemViewHolder.finishMyDayTextView = rowView.findViewById(R.id.finish_my_day_text_view);
            extraItemViewHolder.generalFeedbackTextView = rowView.findViewById(R.id.general_feedback_text_view);
            extraItemViewHolder.guidelineTextView = rowView.findViewById(R.id.guide_lines_text_view);
            extraItemViewHolder.waterIntakeImageView = rowView.findViewById(R.id.water_layout);
            extraItemViewHolder.exerciseImageView = rowView.findViewById(R.id.exercise_layout);
            extraItemViewHolder.positiveImageView = rowView.findViewById(R.id.positive_layout);
            extraItemViewHolder.stressImageview = rowView.findViewById(R.id.stress_layout);
            extraItemViewHolder.sleepImageView = rowView.findViewById(R.id.sleep_layout);
            extraItemViewHolder.glucoseImageView = rowView.findViewById(R.id.glucose_layout);
            extraItemViewHolder.weightImageView = rowView.findViewById(R.id.weight_layout);

            //HABIT LAYOUT
            extraItemViewHolder.habitsLayout = rowView.findViewById(R.id.habits_layout);
            extraItemViewHolder.habitsTitleView = rowView.findViewById(R.id.habits_title_view);
            extraItemViewHolder.habitsListLayout = rowView.findViewById(R.id.habits_list_layout);
            extraItemViewHolder.addHabitsImageView = rowView.findViewById(R.id.add_habit_icon);
            //BANNER LAYOUT
            extraItemViewHolder.bannerImageView = rowView.findViewById(R.id.banner_image_view);
            extraItemViewHolder.pendingWorkCardView = rowView.findViewById(R.id.pending_work_card_view);
            extraItemViewHolder.pendingWorkTextView = rowView.findViewById(R.id.pending_work_text_view);
            //MEDICINE LAYOUT
            extraItemViewHolder.medicineLayout = rowView.findViewById(R.id.medicine_layout);
            extraItemViewHolder.noMedicineTextView = rowView.findViewById(R.id.no_medicine_text_view);
            extraItemViewHolder.medicineTitleView = rowView.findViewById(R.id.medicine_title_view);
            extraItemViewHolder.medicineListLayout = rowView.findViewById(R.id.medicine_list_layout);
            extraItemViewHolder.addMedicineImageView = rowView.findViewById(R.id.add_medicine_icon);
            //MOTIVATION FORM
            extraItemViewHolder.motivationLayout = rowView.findViewById(R.id.motivation_layout);
            extraItemViewHolder.animationImageView = rowView.findViewById(R.id.animation_motivationView);
            extraItemViewHolder.motivationQuesTextView = rowView.findViewById(R.id.motivation_ques_text_view);
            extraItemViewHolder.motivationAnsTextView = rowView.findViewById(R.id.motivation_ans_text_view);

            extraItemViewHolder.referBannerImageView = rowView.findViewById(R.id.referbanner_image_view);
            extraItemViewHolder.bannerProgressBar = rowView.findViewById(R.id.banner_progress_bar);
            rowView.setTag(extraItemViewHolder);
        } else {
            extraItemViewHolder = (ExtraItemViewHolder) tag;
        }

        return extraItemViewHolder;
    }

    public final FreqItemHolder getFreqItemHolder(View rowView) {
        FreqItemHolder freqItemHolder;
        Object tag = rowView.getTag();

        if (!(tag instanceof FreqItemHolder)) {
            freqItemHolder = new FreqItemHolder();
            freqItemHolder.freqItemsLayout = rowView.findViewById(R.id.frequent_items_layout);
            freqItemHolder.freqItemsTabLayout = rowView.findViewById(R.id.frequent_items_tabs);
            freqItemHolder.tabLayoutDivider = rowView.findViewById(R.id.tab_layout_divider);
            rowView.setTag(freqItemHolder);
        } else {
            freqItemHolder = (FreqItemHolder) tag;
        }

        return freqItemHolder;
    }

    public final AddMealsButtonHolder getAddMealsButtonHolder(View rowView) {
        AddMealsButtonHolder mealsButtonHolder;

        Object tag = rowView.getTag();
        if (!(tag instanceof AddMealsButtonHolder)) {
            mealsButtonHolder = new AddMealsButtonHolder();
            mealsButtonHolder.addMealLayout = rowView.findViewById(R.id.add_meal_layout);
            mealsButtonHolder.addMealText = rowView.findViewById(R.id.add_meal_text);
            mealsButtonHolder.addCheatMealText = rowView.findViewById(R.id.add_cheat_meal_text);
            rowView.setTag(mealsButtonHolder);
        } else {
            mealsButtonHolder = (AddMealsButtonHolder) tag;
        }

        return mealsButtonHolder;
    }

    /**
     * Besides caching the lookups, it hides the star and rating bar and sets fonts only the first
     * time. Later binds rely on onOff for those visibilities.
     */
    public final RowFoodItemViewHolder getRowFoodItemViewHolder(View rowView) {
        RowFoodItemViewHolder rowFoodItemViewHolder;
        Object tag = rowView.getTag();

        if (!(tag instanceof RowFoodItemViewHolder)) {
            rowFoodItemViewHolder = new RowFoodItemViewHolder();
            rowFoodItemViewHolder.itemDetailsView = rowView.findViewById(R.id.itemDetailsView);
            rowFoodItemViewHolder.healthDollarValueView = rowView.findViewById(R.id.healthDollarValueView);
            rowFoodItemViewHolder.itemFeedbackView = rowView.findViewById(R.id.itemFeedbackView);
            rowFoodItemViewHolder.tvFoodName = rowView.findViewById(R.id.itemFoodName);
            rowFoodItemViewHolder.tvQty = rowView.findViewById(R.id.itemFoodQty);
            rowFoodItemViewHolder.dollarValueView = rowView.findViewById(R.id.dollarValueView);
            rowFoodItemViewHolder.dislikeSmileyColorView = rowView.findViewById(R.id.dislikeSmileyColorView);
            rowFoodItemViewHolder.dislikeSmileyGreyView = rowView.findViewById(R.id.dislikeSmileyGreyView);
            rowFoodItemViewHolder.likeSmileyColorView = rowView.findViewById(R.id.likeSmileyColorView);
            rowFoodItemViewHolder.likeSmileyGreyView = rowView.findViewById(R.id.likeSmileyGreyView);
            rowFoodItemViewHolder.ratingStarImageView = rowView.findViewById(R.id.rating_start_image_view);
            rowFoodItemViewHolder.ratingStarImageView.setVisibility(View.GONE);
            rowFoodItemViewHolder.tvFoodName.setTypeface(exoMedium);
            rowFoodItemViewHolder.tvQty.setTypeface(exoMedium);
            rowFoodItemViewHolder.dollarValueView.setTypeface(exoMedium);
            rowFoodItemViewHolder.tick = rowView.findViewById(R.id.tick);
            rowFoodItemViewHolder.childFrame = rowView.findViewById(R.id.child_frame);
            rowFoodItemViewHolder.childRowDivider = rowView.findViewById(R.id.child_row_divider);
            rowFoodItemViewHolder.checkBoxRatingBar = rowView.findViewById(R.id.check_box_rating_bar);
            rowFoodItemViewHolder.checkBoxRatingBar.setVisibility(View.GONE);
            rowView.setTag(rowFoodItemViewHolder);
        } else {
            rowFoodItemViewHolder = (RowFoodItemViewHolder) tag;
        }

        return rowFoodItemViewHolder;
    }

    /**
     * These fonts are set once per view. getGroupView then sets the default bold face on the title
     * and dollar views on every bind.
     */
    public final GroupItemViewHolder getGroupItemViewHolder(View rowView) {
        GroupItemViewHolder groupItemViewHolder;

        Object tag = rowView.getTag();
        if (!(tag instanceof GroupItemViewHolder)) {
            groupItemViewHolder = new GroupItemViewHolder();
            groupItemViewHolder.headerTitle = rowView.findViewById(R.id.header_title);
            groupItemViewHolder.btnAddFood = rowView.findViewById(R.id.btn_add_food);
            groupItemViewHolder.tickAll = rowView.findViewById(R.id.tickAll);
            groupItemViewHolder.headerImage = rowView.findViewById(R.id.header_image);
            groupItemViewHolder.headerImageAddFood = rowView.findViewById(R.id.header_image_add_food);
            groupItemViewHolder.frame = rowView.findViewById(R.id.frame);
            groupItemViewHolder.dollarTextView = rowView.findViewById(R.id.dollar_text_view);
            groupItemViewHolder.dollarValTextView = rowView.findViewById(R.id.dollar_val_text_view);

            //Set Font
            groupItemViewHolder.headerTitle.setTypeface(latoBoldTypeface, Typeface.BOLD);
            groupItemViewHolder.dollarTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            groupItemViewHolder.dollarValTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

            rowView.setTag(groupItemViewHolder);
        } else {
            groupItemViewHolder = (GroupItemViewHolder) tag;
        }

        return groupItemViewHolder;
    }

    /**
     * Rebuilds the frequent-item tabs with one tab per item, then marks each tab as logged or not
     * from the working date's quick-log data. The content description, "1" or "0", is the state
     * that onTabSelectAndReselect reads.
     */
    public final void setFrequentItemsTabLayout(final TabLayout tabLayout, final List<DietDiarySwipe> frequentMealsList, final int mealTime) {
        if (tabLayout.getTabCount() > 0) {
            tabLayout.removeAllTabs();
        }

        // Add a tab for each frequent item
        for (int j = 0; j < frequentMealsList.size(); j++) {
            final TabLayout.Tab t = tabLayout.newTab().setText(frequentMealsList.get(j).getFoodName()).setTag(j);
            RelativeLayout relativeLayout = (RelativeLayout) mInflater.inflate(R.layout.item_tab_layout, tabLayout, false);
            TextView fName = relativeLayout.findViewById(R.id.tab_title);
            fName.setTypeface(exoMedium);
            fName.setText(t.getText());
            t.setCustomView(relativeLayout);
            tabLayout.addTab(t);
        }

        // Quick-log entries for this working date, 1-based meal time and client.
        final List<DietDiarySwipe> swipedData = CommonData.getMealPlanDataFromQuickLog(session.getWorkingDate(), mealTime, session.getClientId());

        for (int k = 0; k < tabLayout.getTabCount(); k++) {
            View customView = tabLayout.getTabAt(k).getCustomView();
            if (customView != null) {
                // The tab index stored on the custom view lets the click listener find both the
                // tab and its item.
                customView.setTag(k);

                TextView tabText = customView.findViewById(R.id.tab_title);
                boolean flag = false;

                if (swipedData != null && !swipedData.isEmpty() && tabText != null) {

                    //Mark frequent meals already logged green, the rest grey
                    for (int l = 0; l < swipedData.size(); l++) {
                        // Matched by exact food name against the tab text; the first match marks
                        // the tab logged.
                        if (swipedData.get(l).getFoodName().equals(tabText.getText().toString())) {
                            flag = true;
                            tabLayout.getTabAt(k).setContentDescription("1");
                            customView.setBackgroundColor(mContext.getResources().getColor(R.color.light_green));
                            break;
                        }
                    }

                    if (!flag) {
                        tabLayout.getTabAt(k).setContentDescription("0");
                        customView.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
                    }
                } else {
                    tabLayout.getTabAt(k).setContentDescription("0");
                    customView.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
                }

                // Clicks go through the custom view and are resolved by the tag, so any tab is
                // handled whatever its selection state.
                customView.setOnClickListener(view -> {
                    Object tagPos = view.getTag();
                    if (tagPos instanceof Integer) {
                        int i = (Integer) tagPos;
                        onTabSelectAndReselect(tabLayout.getTabAt(i), frequentMealsList.get(i), mealTime);
                    }
                });
            }
        }
    }

    /**
     * A tab marked "0" opens the details screen prefilled with this frequent item. A tab marked
     * "1" removes that log, unless the working date is more than 15 days old.
     */
    public final void onTabSelectAndReselect(TabLayout.Tab tab, DietDiarySwipe dietDiarySwipe, int mealTime) {
        if (tab != null) {
            try {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView tabText = customView.findViewById(R.id.tab_title);
                    if (tabText != null) {
                        String foodName = tabText.getText().toString();

                        if (tab.getContentDescription().equals("0")) {
                            new WakingUp();
                            // Utility.setMealTime takes the 0-based meal index, hence mealTime -
                            // 1.
                            MealGroup mealGroup = Utility.setMealTime(mealTime - 1);

                            if (dietDiarySwipe != null) {
                                Long foodId = Long.parseLong(dietDiarySwipe.getFood_id());
                                Float qty = Float.parseFloat(dietDiarySwipe.getQty());
                                mealGroup.setFOODNAME(dietDiarySwipe.getFoodName());
                                mealGroup.setFOODUNIT(dietDiarySwipe.getUnit());
                                mealGroup.setFOODID(foodId);
                                mealGroup.setQTY(qty);

                                dietPhaseDetailsFragment.showFoodDetailsOrCategorySearch(mContext, "plan", mealGroup, qty, dietDiarySwipe.getUnit(), foodId, foodName, workingDate, dietChart.ID, mealTime, currentDietPlan.ID, tracker, false, true);
                            }
                        } else {
                            int maxNumberOfDays = 15;

                            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                            final Date date = new Date();
                            final String startDate = dateFormat.format(date);

                            Date date1 = dateFormat.parse(startDate);
                            Date date2 = dateFormat.parse(session.getWorkingDate());
                            // not allowed to remove if the working date is more than 15 days old
                            if (((date1.getTime() - date2.getTime()) > TimeUnit.MILLISECONDS.convert(maxNumberOfDays, TimeUnit.DAYS))) {
                                AlertDialogManager alert = new AlertDialogManager();
                                alert.showAlertDialog(mContext, "Alert",
                                        Utility.getModifiedDietText(mContext, maxNumberOfDays),
                                        false);
                            } else {
                                if (dietDiarySwipe != null) {
                                    // Records already sent are flagged deleted and marked unsent;
                                    // records never sent are deleted locally outright.
                                    DietDiarySwipe presentObj = SugarRecord.findById(DietDiarySwipe.class, dietDiarySwipe.getId());
                                    if (presentObj != null) {
                                        if (presentObj.getSendFlag()) {
                                            presentObj.setIs_deletedFlag(true);
                                            presentObj.setSendFlag(false);
                                            presentObj.save();
                                        } else {
                                            presentObj.delete();
                                        }
                                    }

                                    if (!Utility.isOffline(mContext)) {
                                        Utility.syncDataService("dietUpload");
                                    }

                                    // Resets the tab to the unlogged state, so the next tap opens
                                    // the details screen.
                                    tab.setContentDescription("0");
                                    customView.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
                                    dietPhaseDetailsFragment.setHealthDollorProgress();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parse failures and missing fields are printed, and the tab stays as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the meal's frequent items, minus those whose name matches a MealGroup child already
     * in the plan. A meal with no children returns an empty list. Example: frequent Tea and Poha
     * with a plan child Tea give only Poha.
     */
    public final List<DietDiarySwipe> getFreqItemList(int position) {
        List<DietDiarySwipe> frequentMealsList = CommonData.getFrequentMealTimeList(listDataHeader.get(position), clientId);
        List<DietDiarySwipe> frequencySortedList = new ArrayList<>();

        List<Object> listDataLogedItemChild = listDataChild.get(listDataHeader.get(position));

        if (listDataLogedItemChild == null || listDataLogedItemChild.isEmpty()) {
            return frequencySortedList;
        }

        for (int j = 0; j < frequentMealsList.size(); j++) {
            boolean isFoundInChildFoodList = false;
            for (int k = 0; k < listDataLogedItemChild.size(); k++) {
                Object obj = listDataLogedItemChild.get(k);
                if (obj instanceof MealGroup) {
                    String foodName = ((MealGroup) obj).getFOODNAME();
                    if (foodName != null && !foodName.isEmpty() && foodName.equals(frequentMealsList.get(j).getFoodName())) {
                        isFoundInChildFoodList = true;
                        break;
                    }
                }
            }

            //check if frequent item is present in child list or not
            //if not then add item to frequent item list
            if (!isFoundInChildFoodList) {
                frequencySortedList.add(frequentMealsList.get(j));
            }
        }

        return frequencySortedList;
    }

    /**
     * Cached views of a meal header row.
     */
    public static class GroupItemViewHolder {
        public TextView headerTitle;
        public ImageView headerImage;
        public ImageView headerImageAddFood;
        public TextView btnAddFood;
        public CheckBox tickAll;
        public LinearLayout frame;
        public TextView dollarTextView;
        public TextView dollarValTextView;
    }

    /**
     * Cached views of the add-meal button row.
     */
    public static class AddMealsButtonHolder {
        public LinearLayout addMealLayout;
        public TextView addMealText;
        public TextView addCheatMealText;
    }

    /**
     * Cached views of the frequent-item tab row.
     */
    public static class FreqItemHolder {
        public LinearLayout freqItemsLayout;
        public TabLayout freqItemsTabLayout;
        public View tabLayoutDivider;
    }

    /**
     * Cached views of one food row; onOff and setRating switch their visibility.
     */
    public static class RowFoodItemViewHolder {
        public LinearLayout itemDetailsView;
        public LinearLayout healthDollarValueView;
        public LinearLayout itemFeedbackView;
        public TextView tvFoodName;
        public TextView tvQty;
        public TextView dollarValueView;
        public ImageView dislikeSmileyColorView;
        public ImageView dislikeSmileyGreyView;
        public ImageView likeSmileyColorView;
        public ImageView likeSmileyGreyView;
        public ImageView ratingStarImageView;
        public CheckBox tick;
        public LinearLayout childFrame;
        public View childRowDivider;
        public RatingBar checkBoxRatingBar;
    }

    /**
     * Cached views of the extras panel, grouped by section.
     */
    public static class ExtraItemViewHolder {
        public TextView finishMyDayTextView;
        public TextView generalFeedbackTextView;
        public TextView guidelineTextView;
        public LinearLayout waterIntakeImageView;
        public LinearLayout exerciseImageView;
        public LinearLayout positiveImageView;

        public LinearLayout stressImageview;
        public LinearLayout sleepImageView;
        public LinearLayout glucoseImageView;
        public LinearLayout weightImageView;

        //BANNER LAYOUT
        public ImageView bannerImageView;
        public CardView pendingWorkCardView;
        public TextView pendingWorkTextView;
        public ImageView referBannerImageView;
        public ProgressBar bannerProgressBar;

        //HABIT LAYOUT
        public LinearLayout habitsLayout;
        public ImageView addHabitsImageView;
        public TextView habitsTitleView;
        public LinearLayout habitsListLayout;


        //MEDICINE LAYOUT
        public LinearLayout medicineLayout;

        public TextView noMedicineTextView;
        public TextView medicineTitleView;
        public LinearLayout medicineListLayout;
        public ImageView addMedicineImageView;

        //MOTIVATION FORM
        public LinearLayout motivationLayout;
        public ImageView animationImageView;
        public TextView motivationQuesTextView;
        public TextView motivationAnsTextView;
    }
}
