/*
 * Builds the rows of a three-group expandable list (Morning, Afternoon, Evening/Night) that shows
 * the day's diet plan and lets the user tick planned foods as eaten. Callers fill the child lists
 * with addItem and mark special rows with the add...Item methods. getChildType then turns each
 * header-plus-position key into one of eight row kinds, and getChildView inflates and binds the
 * matching layout. Ticking a plan food goes through addRemoveFoodOnCheckBoxClick, which posts or
 * deletes diary entries through ServerOperations and keeps checkBoxArr, the in-memory record of
 * ticked rows, in step. Diary rows logged outside the plan are listed under each group's add-meal
 * row, and group headers show health-dollar totals; ticks and row edits are refused when the
 * working date is more than 15 days back.
 */
package com.jalvotia.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.FeedbackFrag;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.LogFoodFragment;
import com.jalvotia.models.tos.Breakfast;
import com.jalvotia.models.tos.DietChart;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlanData;
import com.jalvotia.models.tos.Dinner;
import com.jalvotia.models.tos.EveningSnack;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.Lunch;
import com.jalvotia.models.tos.MidMorningSnack;
import com.jalvotia.models.tos.SleepingTime;
import com.jalvotia.models.tos.SwipedData;
import com.jalvotia.models.tos.WakingUp;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.ServerOperations;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.jalvotia.utils.slice.Slice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Group positions 0 to 2 index listDataHeader to find their child lists, while meal-time lookups
 * use header indexes 1, 3 and 5 for those same groups, so listDataHeader needs at least six
 * entries and each index has two roles. Row kinds are keyed by header string and child position,
 * and tick state by child and group position, so these keys must be rebuilt the same way wherever
 * they are read.
 */
public class LogFoodAdapter extends BaseExpandableListAdapter {
    public final Context mContext;
    public final List<String> listDataHeader;
    public final LayoutInflater mInflater;
    public final SessionManager session;
    public Typeface latoBoldTypeface, latoSemiboldTypeface, latoRegularTypeface;
    /**
     * Logged plan foods keyed by food id followed by the lower-case meal name, such as
     * "42breakfast", with values of the form quantity_unit, such as "1.5_cup"; a key present here
     * ticks the matching row when it is bound and supplies the quantity used for health dollars.
     */
    public final Map<String, String> planWiseDietLogList;
    public final DietChart dietChart;
    public final DietPlanData currentDietPlan;
    public final AlertDialogManager alert;
    public final Typeface amaticBold, exoMedium;
    /**
     * Track the last extra-item row that was bound, so getChildView can keep the fragment's
     * finish-my-day control hidden for that row and for the child bound straight after it.
     */
    public int extraItemPrevPosition,  prevGroupPosition;
    public boolean isFirstFoodLogging;
    public final LogFoodFragment dietPhaseDetailsFragment;
    /**
     * Child rows per header string, filled by addItem; entries are meal-time objects such as
     * Breakfast, Lunch or MealGroup, and Utility.getFoodDetails reads their id, name, quantity and
     * unit as strings.
     */
    public final HashMap<String, List<Object>> listDataChild;
    /**
     * Keys made of a header string followed by a child position, such as "Lunch3"; membership in
     * one of these sets decides the row kind returned by getChildType, and a key found in none of
     * them is a plain food row.
     */
    public final TreeSet<String> mOrSet, mAndSet, mCompulsorySet, mExtraItemSet, mAddMealItemSet, mAddFreqItemSet, mNoDataItemSet;
    /**
     * Keys of ticked food rows, built as child position followed by group position; group
     * positions are 0 to 2, so the last digit always names the group, e.g. child 12 in group 1
     * gives "121".
     */
    public final List<String> checkBoxArr;
    /**
     * Working date is the session's dd-MM-yyyy string read once here; the date checks inside
     * listeners parse the session value again at click time, while server calls send this stored
     * copy.
     */
    public final String workingDate, clientId, dayName;
    /**
     * Holder of the food row bound most recently; it is overwritten on each bind, which is why
     * listeners find their row through view tags and not through this field.
     */
    public RowFoodItemViewHolder holder;
    public final Date medicineDate, currentDate;
    public final String phaseName;
    public final WebView webView;
    /**
     * Food ids of logged diary rows stored as Long values under keys "0", "1", ..., with plan ids
     * under "MealTime0", "MealTime1", ...; it is seeded from authors the first time an extra-item
     * row is bound while it is empty, and isAllChecked tests its values.
     */
    public final Map<String, Object> dietLogList;
    public final List<DietDiarySwipe> authors;
    /**
     * Set to true when a no-data row is bound and to false when a food row is bound, so it
     * reflects whichever of the two kinds was drawn last.
     */
    public boolean noData = false;

    /**
     * Needs the fragment to be attached, because its context supplies the inflater, the Lato fonts
     * and the asset typefaces; all fonts are loaded once here and shared by every row the adapter
     * binds.
     */
    public LogFoodAdapter(LogFoodFragment dietPhaseDetailsFragment, List<String> listDataHeader, Map<String, String> planWiseDietLogList, DietChart dietChart, DietPlanData currentDietPlan, WebView webView, Map<String, Object> dietLogList, List<DietDiarySwipe> authors) {
        Calendar calendar;
        this.mContext = dietPhaseDetailsFragment.getContext();
        this.listDataHeader = listDataHeader;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new SessionManager(TWApp.appContext);
        latoBoldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_bold);
        latoSemiboldTypeface = ResourcesCompat.getFont(mContext, R.font.lato_semibold);
        latoRegularTypeface = ResourcesCompat.getFont(mContext, R.font.lato_regular);
        this.planWiseDietLogList = planWiseDietLogList;
        this.dietChart = dietChart;
        this.currentDietPlan = currentDietPlan;
        this.alert = new AlertDialogManager();
        this.amaticBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Amatic-Bold.ttf");
        this.exoMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/Exo2.0-Medium.otf");
        this.isFirstFoodLogging = session.getAfterFoodLoggingIntro();
        this.dietPhaseDetailsFragment = dietPhaseDetailsFragment;

        this.webView = webView;
        this.dietLogList = dietLogList;
        this.authors = authors;

        // The phase name shown and sent to the guideline page is the chart's display name when
        // that is non-empty, otherwise its raw PHASE value; a "No Phase" result later disables the
        // guideline link and the something-else option.
        if (dietChart != null && dietChart.DISPLAYNAME != null && !dietChart.DISPLAYNAME.equals("")) {
            this.phaseName = dietChart.DISPLAYNAME;
        } else {
            this.phaseName =dietChart.PHASE;
        }
        listDataChild = new HashMap<String, List<Object>>();
        mOrSet = new TreeSet<String>();
        mAndSet = new TreeSet<String>();
        mCompulsorySet = new TreeSet<String>();
        mExtraItemSet = new TreeSet<String>();
        mAddMealItemSet = new TreeSet<String>();
        mAddFreqItemSet = new TreeSet<String>();
        mNoDataItemSet = new TreeSet<String>();
        checkBoxArr = new ArrayList<>();
        // Working date and client id are copied from the session once, so a later change of
        // working date in the session is not seen by the queries that use these fields.
        workingDate = session.getWorkingDate();
        clientId = session.getClientId();
        medicineDate = Utility.stringToDate("dd-MM-yyyy", workingDate);
        // Formatting today as dd-MM-yyyy and parsing it back keeps only the day, so currentDate
        // carries no time of day.
        currentDate = Utility.stringToDate("dd-MM-yyyy", (new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())).format(new Date()));
        calendar = Calendar.getInstance();
        // Short weekday name of today in the default locale, for example "Mon" in English.
        dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Looks the list up by the group's header string, so addItem must have stored a list under
     * listDataHeader at that group position before a child is requested.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Must cover every value getChildType returns, 0 to 7, so the list view only hands a
        // recycled view of the same kind back to getChildView.
        return 8; //total item types
    }

    /**
     * Builds the key from the group's header string and the position, e.g. "Lunch" and 3 give
     * "Lunch3". Sets are checked in a fixed order (or, and, compulsory, extra, add-meal, frequent,
     * no-data), so a key registered in two sets takes the earlier kind. The list itself is never
     * indexed, so a position past either end, including a negative one, simply finds no key and
     * returns 0.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        final String compositKey = listDataHeader.get(groupPosition) + childPosition;
        if(mOrSet.contains(compositKey)){
            return 1;
        }else if(mAndSet.contains(compositKey)){
            return 2;
        }else if(mCompulsorySet.contains(compositKey)){
            return 3;
        }else if(mExtraItemSet.contains(compositKey)){
            return 4;
        }else if(mAddMealItemSet.contains(compositKey)){
            return 6;
        }else if(mAddFreqItemSet.contains(compositKey)){
            return 7;
        }else if(mNoDataItemSet.contains(compositKey)){
            return 5;
        }

        return 0;
    }

    /**
     * Binds one child row according to its kind: 0 plan food, 1 or-separator, 2 and-separator, 3
     * compulsory separator, 4 extra item, 5 no data, 6 add-meal button with extra logs, 7 frequent
     * items. Before binding it updates the fragment's finish-my-day visibility: an extra-item row
     * hides it, the child bound next also hides it and clears the marker, and other children show
     * it.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int type = getChildType(groupPosition, childPosition);
        if(type == 4) {
            extraItemPrevPosition = type;
            prevGroupPosition = groupPosition;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);
        }
        else if(extraItemPrevPosition == 4){
            extraItemPrevPosition = type;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);
        }
        else if(prevGroupPosition == 6){
            prevGroupPosition = groupPosition;
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(false);
        }
        else{
            dietPhaseDetailsFragment.setFinishMyDayVisiblity(true);
        }
        // Each case inflates only when no view is recycled; a recycled view is already of the same
        // kind because getChildType drives recycling, so only the per-row data needs rebinding.
        View view = convertView;
        switch (type) {
            case 1: {
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.or_separator_layout, parent, false);
                }
                break;
            }
            case 2: {
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.and_separator_view, parent, false);
                }
                break;
            }
            case 3: {
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.compulsory_separator_view, parent, false);
                    // The compulsory divider is hidden once at inflation, and a recycled
                    // compulsory row keeps that state.
                    view.findViewById(R.id.llCompulsoryDivider).setVisibility(View.GONE);
                }
                break;
            }
            case 0: {
                noData = false;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.row_log_meal_layout, parent, false);
                    holder = new RowFoodItemViewHolder();
                }
                // getRowFoodItemViewHolder finds the row's views once, stores the holder in the
                // view's tag and returns the tagged holder on later calls, so fresh and recycled
                // rows both end up with a bound holder.
                holder = getRowFoodItemViewHolder(view);
                setViewColor(holder.childFrame, groupPosition);
                // Alternatives are laid out as food, or-separator, food; a food row directly above
                // an or-separator shows its bottom "or" label and one directly below shows its top
                // label.
                if (!isLastChild) {
                    int nextItemType = getChildType(groupPosition, childPosition + 1);
                    if(nextItemType == 1){
                        holder.bottomOrTextView.setVisibility(View.VISIBLE);
                    }else{
                        holder.bottomOrTextView.setVisibility(View.GONE);
                    }

                }
                if (childPosition > 0) {
                    int previousItemType = getChildType(groupPosition, childPosition-1);
                    if(previousItemType == 1){
                        holder.topOrTextView.setVisibility(View.VISIBLE);
                    }else{
                        holder.topOrTextView.setVisibility(View.GONE);
                    }
                }

                // Details are read as strings and parsed here, so a non-numeric id or quantity
                // throws; the quantity keeps Float formatting, so a planned 2 shows as "2.0".
                final HashMap<String, String> foodDetailsMap = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition));
                final String foodngrams = foodDetailsMap.get("food_id");
                final Long foodId = Long.parseLong(foodngrams);
                final String foodName = foodDetailsMap.get("food_name");
                final Float quantity = Float.parseFloat(foodDetailsMap.get("food_qty"));
                final String quantityUnit = foodDetailsMap.get("food_unit");
                FoodEntity food = null;
                if (!foodId.toString().isEmpty()) {
                    food = FoodEntity.findById(foodId);
                }
                Boolean isOnOff;
                // Tick key for this row, e.g. child 4 in group 2 gives "42".
                final String checkKey = String.valueOf(childPosition)+groupPosition;
                String aQuantity;
                // Tags store child_group, e.g. "4_2", so the tap and tick listeners recover the
                // row's position from the view itself when they fire, rather than from a holder
                // that may since have been rebound.
                holder.foodRowLayout.setTag(childPosition+"_"+groupPosition);
                holder.tick.setTag(childPosition+"_"+groupPosition);
                holder.mainRowLayout.setTag(childPosition+"_"+groupPosition);
                holder.addImageView.setTag(childPosition + "_" + groupPosition);
                // The old listener is removed before onOff calls setChecked; otherwise rebinding a
                // recycled row would fire addRemoveFoodOnCheckBoxClick and post or delete a diary
                // entry.
                holder.tick.setOnCheckedChangeListener(null);

                if (checkBoxArr.contains(checkKey)) {
                    isOnOff = true;
                } else {
                    isOnOff = false;
                }
                onOff(isOnOff, holder, checkKey);
                // Maps group 0, 1, 2 to header index 1, 3, 5, whose string is the meal-time name
                // used in the diary lookups below.
                int mealTime = 0;
                switch (groupPosition){
                    case 0:
                        mealTime = 1;
                        break;
                    case 1:
                        mealTime = 3;
                        break;
                    case 2:
                        mealTime = 5;
                        break;
                }
                String mealTimeTemp = listDataHeader.get(mealTime);
                // When the diary already holds an entry for this food at this meal time and date,
                // its logged quantity and unit are shown instead of the planned ones, e.g. planned
                // 1 cup but logged "2" shows "2.0 cup".
                DietDiarySwipe mealPlanData = CommonData.getMealPlanLoggedData(workingDate, mealTimeTemp, clientId, foodngrams);
                if (mealPlanData != null) {
                    float tempQnty = Float.parseFloat(mealPlanData.getQty());
                    String tempUnit = mealPlanData.getUnit();
                    aQuantity = tempQnty + " " + tempUnit;
                } else {
                    aQuantity = quantity + " " + quantityUnit;
                }

                holder.foodQuantityTextView.setText(aQuantity);
                // A category entry stands for a choice of foods. In a HomeActivity its tick
                // reflects whether any non-deleted diary row for this date, meal time and client
                // names the category, and the entity's display name replaces the plan name.
                if (Utility.isFoodACategory(foodName, food)) {
                    if (mContext instanceof HomeActivity) {
                        List<DietDiarySwipe> foodDiarySwipeEntityList = Select.from(DietDiarySwipe.class).
                                where(Condition.prop("CATEGORY").eq(food.getFood_name()),
                                        Condition.prop("DATE").eq(session.getWorkingDate()),
                                        Condition.prop("ISDELETED").eq(String.valueOf(0)),
                                        Condition.prop("MEALTIME").eq(listDataHeader.get(mealTime)),
                                        Condition.prop("CLIENTID").eq(clientId))
                                .list();
                        if (foodDiarySwipeEntityList != null && foodDiarySwipeEntityList.size() > 0) {
                            int plus = 0;
                            holder.foodNameTextView.setText(food.getFoodDisPlayName());
                            onOff(true, holder, checkKey);
                            for (DietDiarySwipe entity : foodDiarySwipeEntityList) {
                                SwipedData foodDollor = entity.getFoodDataFromId();
                                if (foodDollor != null) {
                                    if (foodDollor.getHealthDolor() != null) {
                                        plus = plus + foodDollor.getHealthDolor().intValue();
                                    }
                                }
                            }
                        } else {
                            holder.foodNameTextView.setText(food.getFoodDisPlayName());
                            onOff(false, holder, checkKey);
                        }
                    }
                } else {
                    // Ordinary foods show the name from the plan entry unchanged.
                    holder.foodNameTextView.setText(foodName);
                }
                String mQuantity = "";
                String mUnit = "";
                // Each meal-time class builds its key from the food id and that meal's lower-case
                // name; a hit ticks the row and splits the stored quantity_unit, e.g. id 42 under
                // Breakfast gives "42breakfast", and "1.5_cup" gives 1.5 and cup. A child of
                // another class, such as MealGroup, leaves quantity and unit empty so the planned
                // amount is used.
                if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof Breakfast) {
                    String key = String.valueOf(foodId).toLowerCase() + "BREAKFAST".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null) && (!temp.isEmpty())) {
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof Dinner) {
                    String key = String.valueOf(foodId).toLowerCase() + "DINNER".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null) && (!temp.isEmpty())) {
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }

                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof WakingUp) {
                    String key = String.valueOf(foodId).toLowerCase() + "WAKING UP".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null) && (!temp.isEmpty())) {
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof EveningSnack) {
                    String key = String.valueOf(foodId).toLowerCase() + "EVENING SNACKS".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null)&&(!temp.isEmpty())){
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof SleepingTime) {
                    String key = String.valueOf(foodId).toLowerCase() + "SLEEPING TIME".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null)&&(!temp.isEmpty())){
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof Lunch) {
                    String key = String.valueOf(foodId).toLowerCase() + "LUNCH".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null)&&(!temp.isEmpty())){
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                } else if (listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition) instanceof MidMorningSnack) {
                    String key = String.valueOf(foodId).toLowerCase() + "MID MORNING SNACKS".toLowerCase();

                    if (planWiseDietLogList.containsKey(key)) {
                        onOff(true, holder, checkKey);
                        String temp = planWiseDietLogList.get(key);
                        if ((temp != null)&&(!temp.isEmpty())){
                            String[] part = temp.split("_");
                            mQuantity = part[0];
                            mUnit = part[1];
                        }
                    } else {
                        mQuantity = "";
                        mUnit = "";
                    }
                }
                // A food without a health-dollar value, or a conversion that returns null, shows
                // "N/A"; otherwise the converted Long is shown through intValue.
                if (food != null && food.getHealthdollars() != null) {
                    Double pQuantity;
                    if (mQuantity != null && !mQuantity.isEmpty()) {
                        pQuantity = Double.parseDouble(mQuantity);
                    } else {
                        pQuantity = null;
                    }
                    // the logged quantity wins over the planned one when both value and unit are known
                    Long aradollars;
                    if (pQuantity != null && !mUnit.isEmpty()) {
                        aradollars = food.convertHealthDollars(pQuantity, mUnit);
                    } else {
                        aradollars = food.convertHealthDollars((double) quantity, quantityUnit);
                    }
                    if (aradollars != null) {
                        holder.healthDollarTextView.setText(String.valueOf(aradollars.intValue()));
                    } else {
                        holder.healthDollarTextView.setText("N/A");
                    }
                } else {
                    holder.healthDollarTextView.setText("N/A");
                }
                // The tap handler re-reads the position and food details from the tag at click
                // time, then opens the food details or category search for this plan entry, with
                // meal time getMealTime + 1.
                holder.foodRowLayout.setOnClickListener(v -> {
                    try {
                        Date date = new Date();
                        SimpleDateFormat formatssss = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                        String todays = formatssss.format(date);
                        Date today = formatssss.parse(todays);
                        Date workingDate = formatssss.parse(session.getWorkingDate());

                        String[] tags = ((String)v.getTag()).split("_");
                        int childPosition1 = Integer.parseInt(tags[0]);
                        int groupPosition1 = Integer.parseInt(tags[1]);
                        final String checkKey1 = String.valueOf(childPosition1)+groupPosition1;
                        final HashMap<String, String> foodDetailsMap1 = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition1)).get(childPosition1));
                        final String foodngrams1 = foodDetailsMap1.get("food_id");
                        final Long foodId1 = Long.parseLong(foodngrams1);
                        final String foodName1 = foodDetailsMap1.get("food_name");
                        final float quantity1 = Float.parseFloat(foodDetailsMap1.get("food_qty"));
                        final String quantityUnit1 = foodDetailsMap1.get("food_unit");
                        int mealTime1 = Utility.getMealTime(listDataChild.get(listDataHeader.get(groupPosition1)).get(childPosition1))+1;
                        // Both dates come from day-only strings, so the gap counts in days: a
                        // working date 16 days back gives 1,382,400,000 ms, above the
                        // 1,296,000,000 ms limit, while a gap of exactly 15 × 24 hours equals the
                        // limit and is allowed.
                        long difference = today.getTime() - workingDate.getTime();
                        long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                        // entries older than 15 days can no longer be changed
                        if (difference > differenceInDay) {
                            // Dropping the key makes the tick read as off the next time this row
                            // is bound.
                            checkBoxArr.remove(checkKey1);
                            alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                                    false);
                            return;
                        } else {
                            dietPhaseDetailsFragment.showFoodDetailsOrCategorySearch(mContext, "plan", listDataChild.get(listDataHeader.get(groupPosition1)).get(childPosition1), quantity1, quantityUnit1, foodId1, foodName1, this.workingDate, dietChart.ID, mealTime1, currentDietPlan.ID, false, false);
                        }

                    } catch (Exception ex) { FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                });
                // Installed only after binding, so the setChecked calls made while binding never
                // reach it; isLastChild is captured as it was for this bind.
                holder.tick.setOnCheckedChangeListener((buttonView, isChecked) -> addRemoveFoodOnCheckBoxClick(buttonView, isLastChild));
                break;
            }
            case 4: {
                ExtraItemViewHolder extraItemViewHolder;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.mealplan_extra_item_view, parent, false);
                    extraItemViewHolder = new ExtraItemViewHolder();
                }
                extraItemViewHolder = getExtraItemViewHolder(view);
                // dietLogList is seeded from authors only while it is empty, so later binds leave
                // it unchanged; each author adds its food id under its index and, when it has one,
                // its plan id under "MealTime" plus the index. isAllChecked later matches food ids
                // against these values.
                if (dietLogList.size() < 1) {
                    if (authors != null && authors.size() > 0) {
                        for (int i = 0; i < authors.size(); i++) {
                            dietLogList.put("" + i, Long.parseLong(authors.get(i).getFood_id()));
                            if (authors.get(i).getFood_plan_id() != null){
                                dietLogList.put("MealTime" + i, Long.parseLong(authors.get(i).getFood_plan_id()));
                            }

                        }
                    }
                }
                // A "No Phase" chart, in any letter case, greys out the guideline link and makes
                // it not clickable; otherwise a tap opens the server's diet-guideline page with
                // the phase name URL-encoded, e.g. "Phase 1" becomes "Phase%201".
                if (phaseName.equalsIgnoreCase("No Phase")) {
                    extraItemViewHolder.guidelineTextView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                    extraItemViewHolder.guidelineTextView.setClickable(false);
                } else {
                    extraItemViewHolder.guidelineTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!phaseName.isEmpty()) {
                                dietPhaseDetailsFragment.openPhaseDetails(Utility.getServerURI() + "/dietguidelines?phase=" + Uri.encode(phaseName));
                            } else {
                                alert.showAlertDialog(mContext, "Alert", mContext.getString(R.string.do_not_have_preview_for_this_phase), true);
                            }
                        }
                    });
                }
                // The finish-my-day button is greyed only on the working day itself before 19:00
                // local hour, e.g. at 18:30; a past working date, a later hour or a future working
                // date leave its colour as it is.
                Date date = new Date();
                SimpleDateFormat formatssss = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                String todays = formatssss.format(date);
                try {
                    Date today = formatssss.parse(todays);
                    Date workingDate = formatssss.parse(session.getWorkingDate());
                    if ((today.compareTo(workingDate) > 0 || today.compareTo(workingDate) == 0)) {
                        Calendar c = Calendar.getInstance();
                        if (today.compareTo(workingDate) == 0 && c.get(Calendar.HOUR_OF_DAY) < 19) {
                            extraItemViewHolder.finishMyDayTextView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A day already finished for this date and client shows the finished-day label
                // instead.
                if (CommonData.getFinishMyDayBasedOnDate(workingDate, clientId)) {
                    extraItemViewHolder.finishMyDayTextView.setText(R.string.finished_day);
                }
                // finishMyDay is called only when the context, a non-empty working date, the alert
                // helper and the fragment are all present.
                extraItemViewHolder.finishMyDayTextView.setOnClickListener(v -> {
                    if (mContext != null && workingDate != null && !workingDate.isEmpty() && alert != null && dietPhaseDetailsFragment != null) {
                        dietPhaseDetailsFragment.finishMyDay(mContext, this.workingDate, this.alert);
                    }
                });

                // Feedback opens only from a HomeActivity, which hosts the new fragment.
                extraItemViewHolder.generalFeedbackTextView.setOnClickListener(v -> {
                    if (this.mContext instanceof HomeActivity) {
                        FeedbackFrag fragment = new FeedbackFrag();
                        ((HomeActivity) mContext).startNewFragment(fragment, "meal_plan to feed_back");
                    }
                });
                break;
            }
            case 5: {
                // Marks that a no-data row was drawn; its frame is rounded and coloured for the
                // group when it is inflated.
                noData = true;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.mealplan_nodata_view_meal, parent, false);
                    LinearLayout noDataFrame = view.findViewById(R.id.noDataView);
                    Slice slice = new Slice(noDataFrame);
                    setChildLastRowRounded(slice, groupPosition);
                }
                break;
            }
            case 6: {
                AddMealsButtonHolder addMealsButtonHolder;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.extra_meal_log_view, parent, false);
                    addMealsButtonHolder = new AddMealsButtonHolder();
                }
                addMealsButtonHolder = getAddMealsButtonHolder(view);
                // The something-else option is hidden for a "No Phase" chart and shown otherwise.
                if (phaseName.equalsIgnoreCase("No Phase")) {
                    addMealsButtonHolder.somethingElseLayout.setVisibility(View.GONE);
                } else {
                    addMealsButtonHolder.somethingElseLayout.setVisibility(View.VISIBLE);
                }
                LinearLayout frame = addMealsButtonHolder.addMealLayout;
                Slice slice1 = new Slice(frame);
                setChildLastRowRounded(slice1, groupPosition);
                // Header index 1, 3 or 5 for the group; the extra-log list and the add-meal text
                // both use this index, whereas the header's own add-food buttons pass the group
                // position 0, 1 or 2.
                int position = 0;
                switch (groupPosition){
                    case 0:
                        position = 1;
                        break;
                    case 1:
                        position = 3;
                        break;
                    case 2:
                        position = 5;
                        break;
                }
                // Shows this meal time's diary rows that are not part of the plan, or hides the
                // layout when there are none.
                addRemoveExtraFoodLogLayout(addMealsButtonHolder.extraFoodLogLayout, position);
                addMealsButtonHolder.addMealText.setTypeface(exoMedium);
                int finalPosition = position;
                addMealsButtonHolder.addMealText.setOnClickListener(v -> dietPhaseDetailsFragment.addFoodButtonClicked(finalPosition, false));
                break;
            }
            // The frequent-item row is rounded and coloured for its group, and the frequent list
            // for the meal time is fetched; both outcomes of the empty test set the divider and
            // the tab strip to GONE.
            case 7: {
                FreqItemHolder freqItemHolder;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.frequent_items_view, parent, false);
                    freqItemHolder = new FreqItemHolder();
                }
                freqItemHolder = getFreqItemHolder(view);
                LinearLayout freqLayout = freqItemHolder.freqItemsLayout;
                Slice slice = new Slice(freqLayout);
                setChildLastRowRounded(slice, groupPosition);
                HorizontalScrollView freqItemLayout = freqItemHolder.freqItemsTabLayout;
                int position = 0;
                switch (groupPosition){
                    case 0:
                        position = 1;
                        break;
                    case 1:
                        position = 3;
                        break;
                    case 2:
                        position = 5;
                        break;
                }
                List<DietDiarySwipe> listFreq = getFreqItemList(position);
                if (listFreq.isEmpty()) {
                    freqItemHolder.tabLayoutDivider.setVisibility(View.GONE);
                    freqItemLayout.setVisibility(View.GONE);
                } else {
                    freqItemHolder.tabLayoutDivider.setVisibility(View.GONE);
                    freqItemLayout.setVisibility(View.GONE);
                }
                break;
            }
        }
        return view;
    }

    /**
     * Styles a group's closing row with a fixed elevation and radius, top corner flags on, bottom
     * flags off and a bottom-edge shadow, then colours it: group 0 morning, 1 afternoon, any other
     * non-null id evening; a null id leaves the colour unset.
     */
    public final void setChildLastRowRounded(Slice slice, Integer groupid){
        slice.setElevation(2f);
        slice.setRadius(8f);
        slice.showLeftTopRect(true);
        slice.showRightTopRect(true);
        slice.showRightBottomRect(false);
        slice.showLeftBottomRect(false);
        slice.showTopEdgeShadow(false);
        slice.showBottomEdgeShadow(true);
        if(groupid != null) {
            if (groupid.intValue() == 0) {
                slice.setColor(mContext.getResources().getColor(R.color.morning_color));
            }else
            if (groupid.intValue() == 1) {
                slice.setColor(mContext.getResources().getColor(R.color.afternoon_color));
            }else{
                slice.setColor(mContext.getResources().getColor(R.color.evening_color));
            }
        }
    }
    /**
     * Takes a header index (1, 3 or 5 from getChildView), not a group position, and returns the
     * client's frequent foods for that meal time minus those whose name equals a MealGroup child's
     * FOODNAME under the same header. Example: frequent Oats, Tea, Eggs with MealGroup children
     * Oats and Tea gives Eggs. If that header has no child list or an empty one, the result is
     * empty rather than the full frequent list; children of other classes never match.
     */
    public final List<DietDiarySwipe> getFreqItemList(final int groupPosition){
        List<DietDiarySwipe> freqList = CommonData.getFrequentMealTimeList(listDataHeader.get(groupPosition), clientId);
        List<DietDiarySwipe> freqList2 = new ArrayList<DietDiarySwipe>();

        List<Object> items = listDataChild.get(listDataHeader.get(groupPosition));
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < freqList.size(); i++) {
                boolean isItemPresent = false;
                for (int j = 0; j < items.size(); j++) {
                    Object object = items.get(j);
                    if (object instanceof MealGroup) {
                        String foodName = ((MealGroup) object).getFOODNAME();
                        if (foodName != null && !foodName.isEmpty()) {
                            if (foodName.equals(freqList.get(i).getFoodName())) {
                                isItemPresent = true;
                                break;
                            }
                        }
                    }
                }
                if (!isItemPresent) {
                    freqList2.add(freqList.get(i));
                }
            }
        }
        freqList = freqList2;
        return freqList;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no registered list counts as having no children, so the group draws
        // nothing under its header.
        if(listDataChild.get(this.listDataHeader.get(groupPosition)) != null) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }else{
            return 0;
        }

    }
    /**
     * Finds every view of the extra-item layout once and keeps the holder in the view's tag; the
     * card is hidden only when the holder is first built. A tag holding another holder type is
     * replaced by a fresh holder.
     */
    public final ExtraItemViewHolder getExtraItemViewHolder(View view){
        if (!(view.getTag() instanceof ExtraItemViewHolder)) {
            ExtraItemViewHolder extraItemViewHolder = new ExtraItemViewHolder();
            extraItemViewHolder.finishMyDayTextView = view.findViewById(R.id.finish_my_day_text_view);
            extraItemViewHolder.generalFeedbackTextView = view.findViewById(R.id.general_feedback_text_view);
            extraItemViewHolder.guidelineTextView = view.findViewById(R.id.guide_lines_text_view);

            extraItemViewHolder.waterIntakeImageView = view.findViewById(R.id.water_layout);
            extraItemViewHolder.exerciseImageView = view.findViewById(R.id.exercise_layout);
            extraItemViewHolder.positiveImageView = view.findViewById(R.id.positive_layout);
            extraItemViewHolder.stressImageview = view.findViewById(R.id.stress_layout);
            extraItemViewHolder.sleepImageView = view.findViewById(R.id.sleep_layout);
            extraItemViewHolder.glucoseImageView = view.findViewById(R.id.glucose_layout);
            extraItemViewHolder.weightImageView = view.findViewById(R.id.weight_layout);


            extraItemViewHolder.habitsLayout = view.findViewById(R.id.habits_layout);
            extraItemViewHolder.habitsTitleView = view.findViewById(R.id.habits_title_view);
            extraItemViewHolder.habitsListLayout = view.findViewById(R.id.habits_list_layout);
            extraItemViewHolder.addHabitsImageView = view.findViewById(R.id.add_habit_icon);
            extraItemViewHolder.bannerImageView = view.findViewById(R.id.banner_image_view);
            extraItemViewHolder.pendingWorkCardView = view.findViewById(R.id.pending_work_card_view);
            extraItemViewHolder.pendingWorkTextView = view.findViewById(R.id.pending_work_text_view);
            extraItemViewHolder.medicineLayout = view.findViewById(R.id.medicine_layout);
            extraItemViewHolder.noMedicineTextView = view.findViewById(R.id.no_medicine_text_view);
            extraItemViewHolder.medicineTitleView = view.findViewById(R.id.medicine_title_view);
            extraItemViewHolder.medicineListLayout = view.findViewById(R.id.medicine_list_layout);
            extraItemViewHolder.addMedicineImageView = view.findViewById(R.id.add_medicine_icon);
            extraItemViewHolder.motivationLayout = view.findViewById(R.id.motivation_layout);
            extraItemViewHolder.animationImageView = view.findViewById(R.id.animation_motivationView);
            extraItemViewHolder.motivationQuesTextView = view.findViewById(R.id.motivation_ques_text_view);
            extraItemViewHolder.motivationAnsTextView = view.findViewById(R.id.motivation_ans_text_view);
            extraItemViewHolder.extraItemCardView = view.findViewById(R.id.extra_item_card_view);
            extraItemViewHolder.referMealBannerImageview = view.findViewById(R.id.referbanner_image_view);

            extraItemViewHolder.extraItemCardView.setVisibility(View.GONE);
            view.setTag(extraItemViewHolder);
            return extraItemViewHolder;
        } else {
            return (ExtraItemViewHolder) view.getTag();
        }
    }
    /**
     * Fonts are applied only when the holder is first built, since later binds reuse the tagged
     * holder and its styled views.
     */
    public final RowFoodItemViewHolder getRowFoodItemViewHolder(View view){
        if (!(view.getTag() instanceof RowFoodItemViewHolder)) {
            RowFoodItemViewHolder rowFoodItemViewHolder = new RowFoodItemViewHolder();
            rowFoodItemViewHolder.mainRowLayout = view.findViewById(R.id.main_row_layout);
            rowFoodItemViewHolder.foodNameTextView = view.findViewById(R.id.food_name_text_view);
            rowFoodItemViewHolder.foodQuantityTextView = view.findViewById(R.id.food_quantity_text_view);
            rowFoodItemViewHolder.addImageView = view.findViewById(R.id.add_image_view);
            rowFoodItemViewHolder.topOrTextView = view.findViewById(R.id.top_or_text_view);
            rowFoodItemViewHolder.bottomOrTextView = view.findViewById(R.id.bottom_or_text_view);
            rowFoodItemViewHolder.healthDollarTextView = view.findViewById(R.id.health_dolor);
            rowFoodItemViewHolder.foodNameTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
            rowFoodItemViewHolder.foodQuantityTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            rowFoodItemViewHolder.healthDollarTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            rowFoodItemViewHolder.childFrame = view.findViewById(R.id.child_frame);
            rowFoodItemViewHolder.tick = view.findViewById(R.id.tick);
            rowFoodItemViewHolder.foodRowLayout = view.findViewById(R.id.food_row_layout);
            view.setTag(rowFoodItemViewHolder);
            return rowFoodItemViewHolder;
        } else {
            return (RowFoodItemViewHolder) view.getTag();
        }
    }

    /**
     * Same tag caching for the add-meal row; both texts get the semibold face once, though
     * getChildView later sets the add-meal text to the Exo face on every bind.
     */
    public final AddMealsButtonHolder getAddMealsButtonHolder(View view){
        if (!(view.getTag() instanceof AddMealsButtonHolder)) {
            AddMealsButtonHolder addMealsButtonHolder = new AddMealsButtonHolder();
            addMealsButtonHolder.addMealLayout = view.findViewById(R.id.add_meal_layout);
            addMealsButtonHolder.addMealText = view.findViewById(R.id.add_meal_text);
            addMealsButtonHolder.extraFoodLogLayout = view.findViewById(R.id.extra_food_log_layout);
            addMealsButtonHolder.somethingElseLayout = view.findViewById(R.id.something_else_layout);
            addMealsButtonHolder.somethingElseTextView = view.findViewById(R.id.something_else_text_view);

            addMealsButtonHolder.addMealText.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            addMealsButtonHolder.somethingElseTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            view.setTag(addMealsButtonHolder);
            return addMealsButtonHolder;
        }else{
            return (AddMealsButtonHolder) view.getTag() ;
        }
    }

    /**
     * Caches the frequent-item views in the tag the same way.
     */
    public final FreqItemHolder getFreqItemHolder(View view){
        if (!(view.getTag() instanceof FreqItemHolder)) {
            FreqItemHolder freqItemHolder = new FreqItemHolder();
            freqItemHolder.freqItemsLayout = view.findViewById(R.id.frequent_items_layout);
            freqItemHolder.freqItemsTabLayout = view.findViewById(R.id.frequent_items_tabs);
            freqItemHolder.tabLayoutDivider = view.findViewById(R.id.tab_layout_divider);
            view.setTag(freqItemHolder);
            return freqItemHolder;
        }else{
            return (FreqItemHolder) view.getTag();
        }
    }

    /**
     * Caches header views in the tag; the Lato faces set here for the dollar texts are overridden
     * on each bind in getGroupView.
     */
    public final GroupItemViewHolder getGroupItemViewHolder(View view){
        if (!(view.getTag() instanceof GroupItemViewHolder)) {
            GroupItemViewHolder groupItemViewHolder = new GroupItemViewHolder();
            groupItemViewHolder.headerTitle = view.findViewById(R.id.header_title);
            groupItemViewHolder.btnAddFood = view.findViewById(R.id.btn_add_food);
            groupItemViewHolder.tickAll = view.findViewById(R.id.tickAll);
            groupItemViewHolder.headerImage = view.findViewById(R.id.header_image);
            groupItemViewHolder.headerImageAddFood = view.findViewById(R.id.header_image_add_food);
            groupItemViewHolder.frame = view.findViewById(R.id.frame);
            groupItemViewHolder.dollarTextView = view.findViewById(R.id.dollar_text_view);
            groupItemViewHolder.dollarValTextView = view.findViewById(R.id.dollar_val_text_view);
            groupItemViewHolder.headerTitle.setTypeface(latoBoldTypeface, Typeface.BOLD);
            groupItemViewHolder.dollarTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            groupItemViewHolder.dollarValTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            view.setTag(groupItemViewHolder);
            return groupItemViewHolder;
        } else {
            return (GroupItemViewHolder) view.getTag();
        }
    }
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Packs the group id, masked to 31 bits, into the upper half and the child id into the
        // lower half, with the top bits set to 0x7; group 2, child 5 gives 0x7000000200000005.
        return 0x7000000000000000L | (groupId & 0x7FFFFFFF) << 32 | (childId & 0xFFFFFFFF);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Any position other than 0 or 1 is labelled Evening/Night, so the label is never empty.
        String label = "";
        if (groupPosition == 0) {
            label = "Morning";
        } else if (groupPosition == 1) {
            label = "Afternoon";
        } else {
            label = "Evening/Night";
        }
        return label;
    }

    @Override
    public int getGroupCount() {
        // Fixed at three groups, matching the labels in getGroup and the 1/3/5 header mapping.
        return 3;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        final List<Object> child = listDataChild.get(this.listDataHeader.get(groupPosition));
        // The count is captured at bind time and reused by the tick-all handler, so that handler
        // walks the children the group had when the header was last bound.
        int childcount=child.size();
        if(!headerTitle.isEmpty()) {
            View view ;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the root's XML layout parameters are not applied
                // and the list view supplies its own.
                convertView = infalInflater.inflate(R.layout.row_log_meal_header_layout, null);
            }
            view = convertView;
            final GroupItemViewHolder groupItemViewHolder = getGroupItemViewHolder(view);

            TextView headerTitleTV = groupItemViewHolder.headerTitle;

            // These default bold faces replace the Lato faces the holder set when it was built.
            groupItemViewHolder.dollarTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            groupItemViewHolder.dollarValTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // Maps the group to its meal-time header index (0→1, 1→3, 2→5) for the health-dollar
            // query.
            int groupid = 0;
            switch (groupPosition) {
                case 0:
                    groupid = 1;
                    break;
                case 1:
                    groupid = 3;
                    break;
                case 2:
                    groupid =5;
                    break;
            }
            int healthDolorValue = getHealthDollorValue(workingDate, groupid);
            groupItemViewHolder.dollarValTextView.setText(String.valueOf(healthDolorValue));

            CheckBox tickAll = groupItemViewHolder.tickAll;
            if (headerTitleTV != null) {
                headerTitleTV.setText(headerTitle);
                headerTitleTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                LinearLayout linearLayout = groupItemViewHolder.frame;
                Slice slice =setHeaderStyle(linearLayout, headerTitleTV);
                ImageView headerImage = groupItemViewHolder.headerImage;
                setHeaderImagesAndBackgroundColor(groupPosition, headerImage, slice);
            }
            TextView btnAddFood = groupItemViewHolder.btnAddFood;
            if (btnAddFood != null) {
                btnAddFood.setTypeface(exoMedium);
                // Both add-food controls pass the group position 0, 1 or 2 to the fragment.
                btnAddFood.setOnClickListener(v -> dietPhaseDetailsFragment.addFoodButtonClicked(groupPosition, false));
            }
            ImageView btnAddFoodImage = groupItemViewHolder.headerImageAddFood;
            if (btnAddFoodImage != null) {
                btnAddFoodImage.setOnClickListener(v -> dietPhaseDetailsFragment.addFoodButtonClicked(groupPosition, false));
            }
            if (tickAll != null) {
                // Uses a click listener rather than a checked-change listener, so the setChecked
                // call that restores the state below does not post or delete anything. A tap that
                // leaves the box checked posts every plain food row (kind 0) of the group; one
                // that leaves it unchecked deletes them. checkBoxArr is not touched here, so row
                // ticks follow only on their next bind.
                tickAll.setOnClickListener(v -> {
                    CheckBox checkBox = (CheckBox) v;
                    checkBox.setChecked(checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        if (this.mContext != null) {
                            for (int i = 0; i < childcount; i++) {
                                if (getChildType(groupPosition, i) == 0) {
                                    final Object listChildObj = listDataChild.get(listDataHeader.get(groupPosition)).get(i);
                                    ServerOperations.postDietDiaryData(listChildObj, this.mContext, dietChart.ID, workingDate, currentDietPlan.ID, false, "from_plan");
                                }
                            }
                        }
                    } else {
                        if (this.mContext != null) {
                            for (int i = 0; i < childcount; i++) {
                                if (getChildType(groupPosition, i) == 0) {
                                    final Object listChildObj = listDataChild.get(listDataHeader.get(groupPosition)).get(i);
                                    ServerOperations.deletedietDairyFromDietChart(listChildObj, this.mContext, dietChart.ID, workingDate, currentDietPlan.ID, "from_plan");
                                }
                            }
                        }
                    }
                });
                // Shows ticked when isAllChecked finds every food id of the group among
                // dietLogList's values.
                tickAll.setChecked(isAllChecked(groupPosition));
            }
        }else{
            convertView = new FrameLayout(mContext);
        }
        return convertView;
    }

    /**
     * Colours the header slice and sets the time-of-day image according to the group position.
     */
    public final void setHeaderImagesAndBackgroundColor(int groupPosition, ImageView headerImage, Slice slice) {
        switch (groupPosition){
            case 0:
                slice.setColor(mContext.getResources().getColor(R.color.morning_color));
                headerImage.setImageResource(R.drawable.time_morning);
                break;
            case 1:
                slice.setColor(mContext.getResources().getColor(R.color.afternoon_color));
                headerImage.setImageResource(R.drawable.time_afternoon);
                break;

            case 2:
                slice.setColor(mContext.getResources().getColor(R.color.evening_color));
                headerImage.setImageResource(R.drawable.time_evening);
                break;
            case 3:
                slice.setColor(mContext.getResources().getColor(R.color.afternoon_color));
                headerImage.setImageResource(R.drawable.a1_19);
                break;
            case 4:
                slice.setColor(mContext.getResources().getColor(R.color.background_color2));
                headerImage.setImageResource(R.drawable.a1_20);
                break;
            case 5:
                slice.setColor(mContext.getResources().getColor(R.color.evening_color));
                headerImage.setImageResource(R.drawable.a1_21);
                break;
            case 6:
                slice.setColor(mContext.getResources().getColor(R.color.background_color1));
                headerImage.setImageResource(R.drawable.a1_22);
                break;
        }
    }

    /**
     * Counts the group's plain food rows and how many of their ids appear as values in
     * dietLogList, comparing them as Long values. Returns true only when the counts match, so a
     * group with no food rows gives 0 of 0 and counts as all checked. Example: ids 12 and 40 with
     * only 12 logged gives 1 of 2, false.
     */
    public final boolean isAllChecked(int groupPosition1){
        boolean isAllChecked = false;
        final int childCount = getChildrenCount(groupPosition1);
        int checkBoxChecked = 0;
        int totalCheckBox = 0;
        for (int childPosition = 0; childPosition < childCount; childPosition++){
            if (getChildType(groupPosition1 , childPosition) == 0){
                final HashMap<String, String> foodDetailsMap = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition1)).get(childPosition));
                final String foodngrams = foodDetailsMap.get("food_id");
                totalCheckBox++;
                if (dietLogList.containsValue(Long.parseLong(foodngrams))) {
                    checkBoxChecked++;
                }
            }
        }
        if (checkBoxChecked == totalCheckBox){
            isAllChecked = true;
        }
        return isAllChecked;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids are plain positions and change when the data changes, so they are reported as
        // not stable.
        return false;
    }
    /**
     * Replaces any list already stored under the key; the key has to be the header string at the
     * group's index for getChild and getChildrenCount to find it.
     */
    public void addItem(final String key, final List<Object> item) {
        listDataChild.put(key, item);
    }

    /**
     * Registers an or-separator; like the other registration methods it stores the header plus the
     * position, e.g. "Lunch3", matching getChildType's key. Registering a key twice has no further
     * effect because the stores are sets.
     */
    public void addOrSeparatorItem(final String key, final Integer position) {
        mOrSet.add(key+position);
    }

    public void addAndSeparatorItem(final String key, final Integer position) {
        mAndSet.add(key+position);
    }

    public void addCompulsorySeparatorItem(final String key, final Integer position) {
        mCompulsorySet.add(key+position);
    }

    /**
     * An extra-item row also drives the finish-my-day visibility in getChildView and seeds
     * dietLogList when bound.
     */
    public void addExtraItem(final String key, final Integer position) {
        mExtraItemSet.add(key + position);
    }

    /**
     * An add-meal row lists this meal time's extra diary logs and offers the add-food action.
     */
    public void addMealItem(final String key, final Integer position) {
        mAddMealItemSet.add(key + position);
    }

    public void addFreqItem(final String key, final Integer position){
        mAddFreqItemSet.add(key + position);
    }

    /**
     * A no-data row sets noData when bound and is checked after the other kinds, so any other
     * registration for the same key takes precedence.
     */
    public void addNoDataItem(final String key, final Integer position){
        mNoDataItemSet.add(key + position);
    }

    /**
     * Uses the opposite corner and edge-shadow flags to setChildLastRowRounded, so a header and
     * its group's closing row frame the group; the caller colours the returned slice.
     */
    public final Slice setHeaderStyle(View linearLayout, TextView headerTitle) {
        Slice slice = new Slice(linearLayout);
        slice.setElevation(2f);
        slice.setRadius(8f);
        slice.showLeftTopRect(false);
        slice.showRightTopRect(false);
        slice.showRightBottomRect(true);
        slice.showLeftBottomRect(true);
        slice.showTopEdgeShadow(true);
        slice.showBottomEdgeShadow(false);
        return slice;
    }

    /**
     * Sets the tick and records or drops the row key in checkBoxArr; call it only after the tick's
     * change listener is cleared, or the change would post or delete a diary entry. Its Boolean
     * argument is the desired tick state.
     */
    public final void onOff(Boolean errormessage, RowFoodItemViewHolder holder, String key) {
        holder.tick.setChecked(errormessage);
        if (errormessage) {
            checkBoxArr.add(key);
        } else {
            checkBoxArr.remove(key);
        }
    }

    /**
     * Header views looked up once per header view and kept in its tag.
     */
    public static class GroupItemViewHolder {
        public LinearLayout frame;
        public ImageView headerImage, headerImageAddFood;
        public TextView headerTitle, btnAddFood, dollarTextView, dollarValTextView;
        public CheckBox tickAll;

    }
    /**
     * Views of the extra-item layout; this adapter binds the finish-my-day, feedback and guideline
     * texts and hides the card.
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

        public LinearLayout habitsLayout;
        public TextView habitsTitleView;
        public LinearLayout habitsListLayout;
        public ImageView addHabitsImageView;
        public ImageView bannerImageView;
        public CardView pendingWorkCardView;
        public TextView pendingWorkTextView;
        public LinearLayout medicineLayout;
        public TextView noMedicineTextView;
        public TextView medicineTitleView;
        public LinearLayout medicineListLayout;
        public ImageView addMedicineImageView;

        public LinearLayout motivationLayout;
        public ImageView animationImageView;
        public TextView motivationQuesTextView;
        public TextView motivationAnsTextView;
        public CardView extraItemCardView;
        public ImageView referMealBannerImageview;
    }

    /**
     * Views of the add-meal row, including the layout that lists extra diary logs.
     */
    public static class AddMealsButtonHolder {
        public LinearLayout addMealLayout;
        public LinearLayout extraFoodLogLayout;
        public LinearLayout somethingElseLayout;
        public TextView somethingElseTextView;
        public TextView addMealText;
    }

    public static class FreqItemHolder {
        public LinearLayout freqItemsLayout;
        /**
         * Read as a HorizontalScrollView in getChildView, which TabLayout extends.
         */
        public TabLayout freqItemsTabLayout;
        public View tabLayoutDivider;
    }
    /**
     * Views of one plan food row; extra diary rows inflate the same layout but are bound without
     * this holder.
     */
    public static class RowFoodItemViewHolder {
        public RelativeLayout mainRowLayout;
        public TextView foodNameTextView;
        public TextView foodQuantityTextView;
        public ImageView addImageView;
        public TextView topOrTextView;
        public TextView bottomOrTextView;
        public TextView healthDollarTextView;
        public FrameLayout childFrame;
        public CheckBox tick;
        public LinearLayout foodRowLayout;
    }

    /**
     * Takes a header index (1, 3 or 5) and returns the diary rows logged for that meal time, date
     * and client whose food id is not among the plan's food rows in the matching group (3→1, 5→2,
     * anything else→0). Ids are compared as strings. When that group has no food rows, every diary
     * row is returned. Example: plan ids 12 and 40, diary rows 12, 40 and 77 gives only 77.
     */
    public final List<DietDiarySwipe> getExtraFoodLogList(int position){
        List<DietDiarySwipe> diaryList = CommonData.getMealPlanData(workingDate, listDataHeader.get(position), session.getClientId());
        List<DietDiarySwipe> extraFoodList = new ArrayList<>();
        Set<String> existingFoodSet = new HashSet<>();
        int mealTime = -1;
        switch (position){
            case 3:
                mealTime = 1;
                break;
            case 5:
                mealTime = 2;
                break;
            default:
                mealTime = 0;
                break;
        }
        // getChildrenCount and getChildType take a group position, which is why the header index
        // was first turned back into 0, 1 or 2.
        for (int childPosition = 0; childPosition < getChildrenCount(mealTime); childPosition++){
            if (getChildType(mealTime, childPosition) == 0){
                final HashMap<String, String> foodDetailsMap = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(mealTime)).get(childPosition));
                final String foodngrams = foodDetailsMap.get("food_id");
                existingFoodSet.add(foodngrams);
            }
        }
        if(existingFoodSet.size() > 0) {
            for (int entryFoodIndex = 0; entryFoodIndex < diaryList.size(); entryFoodIndex++) {
                if (!existingFoodSet.contains(diaryList.get(entryFoodIndex).getFood_id())) {
                    extraFoodList.add(diaryList.get(entryFoodIndex));
                }
            }
            diaryList = extraFoodList;
        }
        return diaryList;
    }
    /**
     * Rebuilds the layout from scratch with one plan-style row per extra diary entry, each ticked
     * and showing name, quantity and health dollars. mealTime is the header index, and
     * setLayoutMealTime adds one (1→2, 3→4, 5→6) for the search and food-profile calls. If any row
     * fails, for example on an unparseable quantity, id or date, the failure is reported to
     * Crashlytics and rows already added stay in place.
     */
    public final void setExtraFoodLogLayout(LinearLayout linearLayout, List<DietDiarySwipe> extraFoodList, int mealTime){
        try {
            linearLayout.removeAllViews();
            int setLayoutMealTime = mealTime + 1;
            for (int extraFoodIndex = 0; extraFoodIndex < extraFoodList.size(); extraFoodIndex++){
                View view = mInflater.inflate(R.layout.row_log_meal_layout, null);
                TextView foodNameTextView = view.findViewById(R.id.food_name_text_view);
                TextView foodQuantityTextView = view.findViewById(R.id.food_quantity_text_view);
                TextView healthDollorTextView = view.findViewById(R.id.health_dolor);
                foodNameTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
                foodQuantityTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                healthDollorTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
                ImageView addImageView = view.findViewById(R.id.add_image_view);
                CheckBox checkBox = view.findViewById(R.id.tick);
                // Ticked before its listener is attached, so this does not start the removal flow.
                checkBox.setChecked(true);
                LinearLayout extraFoodLogLayout = view.findViewById(R.id.food_row_layout);
                foodNameTextView.setText(extraFoodList.get(extraFoodIndex).getFoodName());
                String quantityUnit = extraFoodList.get(extraFoodIndex).getUnit();
                float quantity = Float.parseFloat(extraFoodList.get(extraFoodIndex).getQty());
                // Float formatting applies here too, so a logged "2" with unit cup shows "2.0
                // cup".
                foodQuantityTextView.setText(quantity + " " + quantityUnit);
                Long foodId = Long.parseLong(extraFoodList.get(extraFoodIndex).getFood_id());
                FoodEntity foodEntity = FoodEntity.findById( foodId);
                // "N/A" covers an unknown food, a food without health dollars and a conversion
                // that returns null.
                if (foodEntity != null) {
                    if (foodEntity.getHealthdollars() != null) {
                        Long part = foodEntity.convertHealthDollars((double) quantity, quantityUnit);
                        if(part!=null){
                            healthDollorTextView.setText(String.valueOf(part.intValue()));
                        }else{
                            healthDollorTextView.setText("N/A");
                        }
                    } else {
                        healthDollorTextView.setText("N/A");
                    }
                }else{
                    healthDollorTextView.setText("N/A");
                }

                // Today and the working date are parsed once while the row is built, and all three
                // listeners below compare these captured values.
                Date date = new Date();
                SimpleDateFormat formatssss = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                String todays = formatssss.format(date);
                Date today = formatssss.parse(todays);
                Date workingDate = formatssss.parse(session.getWorkingDate());
                // Tags hold the index into extraFoodList, so each listener finds its entry through
                // the view it fires on.
                checkBox.setTag(extraFoodIndex);
                extraFoodLogLayout.setTag(extraFoodIndex);
                addImageView.setTag(extraFoodIndex);
                // Acts only when the box is unticked. Over the 15-day limit it alerts and re-ticks
                // the box; that re-tick re-enters this listener with the box checked and does
                // nothing. A category opens the category search for the meal time; any other food
                // asks for confirmation before removal.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    try {
                        CheckBox checkBox1 = (CheckBox) buttonView;
                        if(!checkBox1.isChecked()) {
                            long difference = today.getTime() - workingDate.getTime();
                            long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                            if (difference > differenceInDay) {
                                alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                                        false);
                                checkBox1.setChecked(true);
                                return;
                            } else {
                                int position1 = (Integer) buttonView.getTag();
                                final DietDiarySwipe entry = extraFoodList.get(position1);
                                final String category = entry.getFoodName();
                                final Long foodId1 = Long.parseLong(entry.getFood_id());
                                FoodEntity foodEntity1=null;
                                if (!foodId1.toString().isEmpty()) {
                                    foodEntity1 = FoodEntity.findById(foodId1);
                                }
                                if (Utility.isFoodACategory(category, foodEntity1)) {
                                    if (this.mContext instanceof HomeActivity) {
                                        int planId = -1;
                                        if (currentDietPlan != null && currentDietPlan.ID != null) {
                                            planId = currentDietPlan.ID;
                                        }
                                        ((HomeActivity) mContext).dietPlanToSearch(this.workingDate, setLayoutMealTime, planId, category, false);
                                    }
                                } else {
                                    // Yes: an entry with its send flag set is kept, flagged
                                    // deleted and its send flag cleared, while one without it is
                                    // deleted outright; the list is then rebuilt or hidden when
                                    // empty, a diet upload starts when online, and the fragment's
                                    // plan tabs and health-dollar progress refresh. No re-ticks
                                    // the box.
                                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                if(entry.getSendFlag()){
                                                    entry.setIs_deletedFlag(true);
                                                    entry.setSendFlag(false);
                                                    entry.save();
                                                }else {
                                                    entry.delete();
                                                }
                                                addRemoveExtraFoodLogLayout(linearLayout, mealTime);
                                                if (!Utility.isOffline(mContext)) {
                                                    Utility.syncDataService("dietUpload");
                                                }
                                                dietPhaseDetailsFragment.setPlanTabLayout();
                                                dietPhaseDetailsFragment.setHealthDollorProgress();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                checkBox1.setChecked(true);
                                                break;
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("Are you sure, do you want to remove food log?");
                                    // Not cancelable, so the dialog closes only through Yes or No
                                    // and an unticked box is always resolved one way or the other.
                                    builder.setPositiveButton("Yes", dialogClickListener)
                                            .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
                                }
                            }
                        }
                    }catch (Exception ex) { FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                });
                // Over the limit it only alerts; otherwise a category opens the search and a
                // single food opens its profile through foodItemClick.
                extraFoodLogLayout.setOnClickListener(v -> {
                            try {
                                long difference = today.getTime() - workingDate.getTime();
                                long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                                if (difference > differenceInDay) {
                                    alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                                            false);
                                    return;
                                } else {
                                    int pos = (Integer) v.getTag();
                                    final DietDiarySwipe entry = extraFoodList.get(pos);
                                    final String category = entry.getFoodName();
                                    final Long foodId1 = Long.parseLong(entry.getFood_id());
                                    FoodEntity foodEntity1=null;
                                    if (!foodId1.toString().isEmpty()) {
                                        foodEntity1 = FoodEntity.findById(foodId1);
                                    }
                                    if (Utility.isFoodACategory(category, foodEntity1)) {
                                        if (this.mContext instanceof HomeActivity) {
                                            int planId = -1;
                                            if (currentDietPlan != null && currentDietPlan.ID != null) {
                                                planId = currentDietPlan.ID;
                                            }
                                            ((HomeActivity) mContext).dietPlanToSearch(this.workingDate,setLayoutMealTime,planId,
                                                    category, false);
                                        }
                                    } else {
                                        foodItemClick(entry, setLayoutMealTime,  false);
                                    }
                                }
                            }catch (Exception ex) { FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                        }
                });
                // Offers edit and delete for a single food in a small dialog, while a category
                // goes to the search instead. Edit opens the food profile; delete follows the same
                // flag-or-delete, rebuild, upload and refresh steps as confirming an untick, then
                // closes the dialog.
                addImageView.setOnClickListener(v -> {
                    try {
                        long difference = today.getTime() - workingDate.getTime();
                        long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                        if (difference > differenceInDay) {
                            alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                                    false);
                            return;
                        } else {
                            int position1 = (Integer) addImageView.getTag();
                            final DietDiarySwipe entry = extraFoodList.get(position1);
                            final String category = entry.getFoodName();
                            final Long foodId1 = Long.parseLong(entry.getFood_id());
                            FoodEntity foodEntity1=null;
                            if (!foodId1.toString().isEmpty()) {
                                foodEntity1 = FoodEntity.findById(foodId1);
                            }
                            if (Utility.isFoodACategory(category, foodEntity1)) {
                                if (this.mContext instanceof HomeActivity) {
                                    int planId = -1;
                                    if (currentDietPlan != null && currentDietPlan.ID != null) {
                                        planId = currentDietPlan.ID;
                                    }
                                    ((HomeActivity) mContext).dietPlanToSearch(this.workingDate, setLayoutMealTime,planId,
                                            category, false);
                                }
                            } else {
                                final Dialog dialog = new Dialog(mContext);
                                final View dialogView = mInflater.inflate(R.layout.edit_delete_dialog,
                                        null);
                                dialog.addContentView(dialogView,
                                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT));
                                final TextView editTextView = dialogView
                                        .findViewById(R.id.edit_text_view);
                                final TextView deleteTextView = dialogView
                                        .findViewById(R.id.delete_text_view);
                                Window window = dialog.getWindow();
                                if (window != null) {
                                    // A transparent background inset by 48 pixels, with the window
                                    // shifted by x 300 and y 400 through its layout parameters.
                                    ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
                                    InsetDrawable insetDrawable =
                                            new InsetDrawable(colorDrawable, 48);
                                    window.setBackgroundDrawable(insetDrawable);
// Dim the background
                                    window.setDimAmount(0.6f);
                                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                                    layoutParams.x = 300;
                                    layoutParams.y = 400;
                                    window.setAttributes(layoutParams);
                                }
                                editTextView.setOnClickListener(view1 -> {
                                    foodItemClick(entry, setLayoutMealTime,  false);
                                    dialog.dismiss();
                                });
                                deleteTextView.setOnClickListener(view1 -> {
                                    if(entry.getSendFlag()){
                                        entry.setIs_deletedFlag(true);
                                        entry.setSendFlag(false);
                                        entry.save();
                                    }else {
                                        entry.delete();
                                    }
                                    addRemoveExtraFoodLogLayout(linearLayout, mealTime);
                                    if (!Utility.isOffline(mContext)) {
                                        Utility.syncDataService("dietUpload");
                                    }
                                    dietPhaseDetailsFragment.setPlanTabLayout();
                                    dietPhaseDetailsFragment.setHealthDollorProgress();
                                    dialog.dismiss();
                                });
                                dialog.show();
                            }
                        }
                    }catch (Exception ex) { ex.printStackTrace();
                }
                });
                linearLayout.addView(view);
            }

        }catch (Exception ex){ FirebaseCrashlytics.getInstance().recordException(ex);
        ex.printStackTrace();}
    }
    /**
     * mealTime arrives one above the header index, so Utility.setMealTime receives the header
     * index back, e.g. 4 gives 3; the entry's name, unit, id and quantity fill the MealGroup
     * before it opens in the food profile. A null entry does nothing.
     */
    public final void foodItemClick(DietDiarySwipe entry, int mealTime, boolean isUpdate){
        WakingUp wakingUp = new WakingUp();
        MealGroup mealGroup = Utility.setMealTime(mealTime-1);
        if(entry != null){
            mealGroup.setFOODNAME(entry.getFoodName());
            mealGroup.setFOODUNIT(entry.getUnit());
            mealGroup.setFOODID(Long.parseLong(""+ entry.getFood_id()));
            mealGroup.setQTY(Float.parseFloat(entry.getQty()));
            dietPhaseDetailsFragment.openFoodProfileDietPhaseDetails(mealGroup, mealGroup.getQTY(), mealGroup.getFOODUNIT(), mealGroup.getFOODID(), mealGroup.getFOODNAME(),  false, isUpdate, mealTime);
        }
    }
    /**
     * Shared by the add-meal row and the removal flows: it recomputes the extra entries for the
     * header index and fills and shows the layout, or hides it when nothing remains.
     */
    public final void addRemoveExtraFoodLogLayout(LinearLayout linearLayout, int position){
        List<DietDiarySwipe> diaryList = getExtraFoodLogList(position);
        if (!diaryList.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);
            setExtraFoodLogLayout(linearLayout, diaryList, position);
        }else{
            linearLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Sums health dollars of diary rows for the client, header index and date. A row counts when
     * its send flag is set or it is not flagged deleted, its food id is non-empty, and its food is
     * known with a non-null, non-zero health-dollar value. An empty or
     * unparseable quantity counts as 0, and a null conversion as 0. Conversions are whole numbers,
     * so 3 and 5 give 8. A total of zero or less returns 0.
     */
    public final int getHealthDollorValue(String date, int gId) {
        Double total = 0d;
        // Called from getGroupView with header index 1, 3 or 5; the query does not filter deleted
        // rows, leaving that to the flag test in the loop.
        List<DietDiarySwipe> listMealLog = Select
                .from(DietDiarySwipe.class)
                .where(Condition.prop("CLIENTID").eq(session.getClientId()),
                        Condition.prop("MEALTIME").eq(listDataHeader.get(gId)),
                        Condition.prop("DATE").eq(date))
                .list();
        if (listMealLog != null && listMealLog.size() > 0) {
            for (int i = 0; i < listMealLog.size(); i++) {
                Long mdoubleResult = 0l;
                DietDiarySwipe mDietDiarySwipe = listMealLog.get(i);
                if (mDietDiarySwipe != null) {
                   String foodId = mDietDiarySwipe.getFood_id();
                    if (((mDietDiarySwipe.getSendFlag()
                            || !mDietDiarySwipe.getIs_deletedFlag()))
                            && foodId != null && !foodId.isEmpty()) {
                        FoodEntity mFoodEntity = FoodEntity.findById(Long.valueOf(foodId));
                        if (mFoodEntity != null) {
                            if (mFoodEntity.getHealthdollars() != null && mFoodEntity.getHealthdollars().doubleValue() != 0.0) {
                                double d;
                                String qty = mDietDiarySwipe.getQty();
                                if (qty != null) {
                                    try {
                                        d = qty.isEmpty() ? 0 : Double.parseDouble(qty);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        d = 0;
                                    }
                                } else {
                                    d = 0;
                                }
                                mdoubleResult = mFoodEntity.convertHealthDollars(d, mDietDiarySwipe.getUnit());
                                if (mdoubleResult == null) {
                                    mdoubleResult = 0l;
                                }
                                 total += Double.valueOf(mdoubleResult);
                            }
                        }
                    }

                }
            }
        }
        int healthDollorDayValue = 0;
        if (total > 0) {
            healthDollorDayValue = (int) Math.round(total);
        }
        return healthDollorDayValue;
    }

    /**
     * Runs on each tick change of a plan food row after binding; the tag gives the row and the
     * meal time is getMealTime + 1. Ticking is refused, with the key dropped from checkBoxArr, for
     * a future working date or one more than 15 days back. A category opens the search; otherwise
     * the plan entry is posted and, on success, other ticked alternatives of its or-group are
     * dropped and deleted. Unticking within the limit deletes the entry.
     */
    public final void addRemoveFoodOnCheckBoxClick(View buttonView, boolean isLastChild){
        Utility.doVibrate(mContext);
        CheckBox checkBox = (CheckBox) buttonView;
        String [] tags = ((String)buttonView.getTag()).split("_");
        int childPosition = Integer.parseInt(tags[0]);
        int groupPosition = Integer.parseInt(tags[1]);
        final String checkKey = String.valueOf(childPosition) + groupPosition;
        final HashMap<String, String> foodDetailsMap = Utility.getFoodDetails(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition));
        final Long foodId = Long.parseLong(foodDetailsMap.get("food_id"));
        final String foodName = foodDetailsMap.get("food_name");

        FoodEntity foodEntity =null;
        if(!foodId.toString().isEmpty()){
            foodEntity = FoodEntity.findById(foodId);
        }

        final int mealTime = Utility.getMealTime(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition)) + 1;
        Date date = new Date();
        SimpleDateFormat formatssss = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        String todays = formatssss.format(date);
        if (checkBox.isChecked()) {
            checkBoxArr.add(checkKey);
            try {
                Date today = formatssss.parse(todays);
                Date workingDate = formatssss.parse(session.getWorkingDate());

                // the working date lies in the future
                if ((today.compareTo(workingDate) <= 0) && (today.compareTo(workingDate) != 0)) {
                    checkBoxArr.remove(checkKey);
                    alert.showAlertDialog(mContext, "Alert", mContext.getString(R.string.sorry_you_can_not_add_foods_for_future_dates),
                            false);
                } else {
                    long difference = today.getTime() - workingDate.getTime();
                    long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                    if (difference > differenceInDay) {
                        checkBoxArr.remove(checkKey);
                        alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                                false);
                        return;
                    }
                    if (Utility.isFoodACategory(foodName, foodEntity)) {
                        if (this.mContext instanceof HomeActivity) {
                            int planId = -1;
                            if (currentDietPlan != null && currentDietPlan.ID != null) {
                                planId = currentDietPlan.ID;
                            }
                            ((HomeActivity) mContext).dietPlanToSearch(this.workingDate,mealTime, planId, foodName, false);
                        }
                    } else {
                        // The post's result gates the or-group handling and the fragment refresh;
                        // a failed post leaves the key in checkBoxArr.
                        boolean isFoodPosted = ServerOperations.postDietDiaryData(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, false, "from_plan");
                        if (isFoodPosted) {
                            // checking one alternative of an "or" group unchecks the others
                            if (!isLastChild) {
                                // Alternatives sit two apart with or-separators between them, so
                                // for child p the neighbours are p+2 and p+4 after it and p-2 and
                                // p-4 before it. Example: ticking child 2 of group 1 with
                                // separators at 1 and 3 drops keys "41" and "01" if present. Only
                                // ticked neighbours are deleted, and their ticks are redrawn from
                                // checkBoxArr and the plan log on their next bind.
                                int type = getChildType(groupPosition, childPosition + 1);
                                if (type == 1) {
                                    int entryPos = childPosition + 2;
                                    String checkKey1 = String.valueOf(entryPos) + groupPosition;
                                    if (checkBoxArr.contains(checkKey1)) {
                                        checkBoxArr.remove(checkKey1);
                                        ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(entryPos), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, "from_plan");
                                    }
                                }
                                // Probing p+3 past the end, or p-3 before the start, finds no
                                // registered key and returns 0, which ends the chain.
                                int getTwoAfterType = getChildType(groupPosition, childPosition + 3);
                                if (type == 1 && getTwoAfterType == 1) {
                                    int entryPos = childPosition + 4;
                                    String checkKey1 = String.valueOf(entryPos) + groupPosition;
                                    if (checkBoxArr.contains(checkKey1)) {
                                        checkBoxArr.remove(checkKey1);
                                        ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(entryPos), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, "from_plan");
                                    }
                                }
                            }
                            if (childPosition > 0) {
                                int previousType = getChildType(groupPosition, childPosition - 1);
                                if (previousType == 1) {
                                    int entryPos = childPosition - 2;
                                    String checkKey1 = String.valueOf(entryPos) + groupPosition;
                                    if (checkBoxArr.contains(checkKey1)) {
                                        checkBoxArr.remove(checkKey1);
                                        ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(entryPos), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, "from_plan");
                                    }
                                }
                                int getTwoBeforeType = getChildType(groupPosition, childPosition - 3);
                                if (previousType == 1 && getTwoBeforeType == 1) {
                                    int entryPos = childPosition - 4;
                                    String checkKey1 = String.valueOf(entryPos) + groupPosition;
                                    if (checkBoxArr.contains(checkKey1)) {
                                        checkBoxArr.remove(checkKey1);
                                        ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(entryPos), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, "from_plan");
                                    }
                                }
                            }
                            // The plan tabs and health-dollar progress refresh only after a
                            // successful post.
                            dietPhaseDetailsFragment.setPlanTabLayout();
                            dietPhaseDetailsFragment.setHealthDollorProgress();
                        }
                    }
                }

            } catch (ParseException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            try {
                Date today = formatssss.parse(todays);
                Date workingDate = formatssss.parse(session.getWorkingDate());
                long difference = today.getTime() - workingDate.getTime();
                long differenceInDay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS);
                // Past the limit the key is dropped and an alert shown; the diary entry is left as
                // it is.
                if (difference > differenceInDay) {
                    checkBoxArr.remove(checkKey);
                    alert.showAlertDialog(mContext, "Alert", Utility.getModifiedDietText(mContext,15),
                            false);
                } else {
                    // A category opens the search and keeps its key; a single food loses its key
                    // and its diary entry. Both then refresh the fragment's tabs and progress.
                    if(Utility.isFoodACategory(foodName, foodEntity)){
                        if (this.mContext instanceof HomeActivity) {
                            int planId = -1;
                            if (currentDietPlan != null && currentDietPlan.ID != null) {
                                planId = currentDietPlan.ID;
                            }
                            ((HomeActivity) mContext).dietPlanToSearch(this.workingDate,mealTime, planId, foodName, false);
                        }
                    }else{
                        checkBoxArr.remove(checkKey);
                        ServerOperations.deletedietDairyFromDietChart(listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition), mContext, dietChart.ID, this.workingDate, currentDietPlan.ID, "from_plan");
                    }
                    dietPhaseDetailsFragment.setPlanTabLayout();
                    dietPhaseDetailsFragment.setHealthDollorProgress();
                }
            } catch (Exception ex) { FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }
    }
    /**
     * Same colour rule as setChildLastRowRounded: group 0 morning, 1 afternoon, anything else
     * evening.
     */
    public final void setViewColor(View view, int groupPosition){
        if (groupPosition == 0) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.morning_color));
        } else if (groupPosition == 1) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.afternoon_color));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.evening_color));
        }
    }
}
