/*
 * A dialog lets the user pick a unit and quantity for one food, give like or dislike feedback,
 * open recipe links, and save the amount to the diet diary. The factory stores most of its inputs
 * in static fields and the rest in the argument bundle; onCreateView reads both, restores saved
 * state, builds the option rows, unit tabs and ruler, and wires the handlers. Quantity edits from
 * the ruler, the plus and minus buttons and the unit tabs all meet in the result text.
 * calculateMhp and mlgmConversion re-read that text, and the store button parses it before posting
 * it through ServerOperations.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.ServerOperations;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DialogFragment keeps the current amount in two places: diet_Food_Qty, changed by plus, minus
 * and unit taps, and the result TextView, which ruler drags also change. The static fields are
 * written by the factory before an instance exists, so every open dialog shares them and a newer
 * call overwrites what an older dialog reads. mapOfKeyAndValues and mainUnit are likewise static
 * and are reloaded by each gettingFoodUnits call.
 */
public class DietChartFoodDescription extends DialogFragment {

    public String diet_Food_Name;
    public String fromWhichPage;
    /**
     * The amount in diet_Food_Unit. It is kept equal to the result text after plus, minus and unit
     * taps, but a ruler drag changes only the result text until syncQtyFromResult or the store
     * button reads it again.
     */
    public Float diet_Food_Qty;
    public Long diet_Food_id;
    public String diet_Food_Unit;
    public LinearLayout optionViewLayout, scrollLayout;
    // to track actions
    public String userAction = "";
    public TextView tvMaiUnitConversion;
    public ImageView dislikeSmileyGreyView, likeSmileyGreyView, likeSmileyColorView,

            dislikeSmileyColorView, tutorialImage;
    public TextView tutorialGotButton;
    public EditText foodDesText;
    public SessionManager session;
    public TextView tvUnitFirst, tvUnitSecond, tvUnitThree, tvUnitFour;

    public RulerView ruler;
    public TextView result_unit, tvQunatityNumber;
    public TextView result;
    /**
     * last_chosen_unit is the unit that the shown result is expressed in; convertToMainUnit and
     * mlgmConversion take their conversion factor from it. A unit tap updates it only after
     * getQuantity has converted the old amount, so the conversion still sees the previous unit.
     */
    public static String mainUnit, last_chosen_unit, dietChartWorkingDate;
    public static Integer currentDietID;

    public TextView tvMhp;
    /**
     * Maps each unit name to its conversion factor, held as a string and parsed with
     * Float.parseFloat wherever it is used. The "MainUnit" entry is removed into mainUnit as soon
     * as the map is loaded, so the remaining keys are only real units and become the unit tabs.
     */
    public static Map<String, String> mapOfKeyAndValues;
    public int quantityNumber = 1;
    public CardView mainCardView;
    /**
     * Passed untouched to ServerOperations, Utility.getMealTime and Utility.openDislikePop1; the
     * factory casts it to MealGroup when it is not null.
     */
    public static Object dietObject;
    public static Integer dietID;
    public static CustomTracker customTracker;
    /**
     * Set in onAttach from the host activity and cleared in onDetach; the recipe row handlers
     * check it for null before asking the host to open a web view.
     */
    public FragmentInteractionListener homeScreenListener;
    public boolean isFromFreqItem;
    public boolean isJalvotiaFood;

    /**
     * Builds the dialog and its argument bundle. When dietObjectChosen is not null it must be a
     * MealGroup, because the cast throws otherwise; its quantity and unit then replace the
     * food_qty and food_unit parameters in the bundle. The working date, diet object, meal plan
     * id, current diet id and tracker go into static fields rather than the bundle, so a dialog
     * recreated by the system reads whatever the latest factory call left there.
     */
    public static DietChartFoodDescription newInstanceFromDietChart(Object dietObjectChosen, Integer mealplandid, Float food_qty, String food_unit, Long food_id, String diet_food_name,
                                                                    String fromwherewhere, String workingDate, int mealId,
                                                                    Integer curDietID, CustomTracker customtracker, boolean isFromFreqItem) {
        DietChartFoodDescription fragment = new DietChartFoodDescription();
        Bundle args = new Bundle();
        // Static writes are visible to every instance, so opening a second dialog changes the
        // date, diet object and ids that an earlier dialog will save with.
        dietChartWorkingDate = workingDate;
        dietObject = dietObjectChosen;
        dietID = mealplandid;
        currentDietID = curDietID;
        args.putLong("food_id", food_id);
        customTracker = customtracker;
        if (dietObject != null) {
            MealGroup mealGroupItem = (MealGroup) dietObject;
            args.putFloat("food_qty", mealGroupItem.getQTY());
            args.putString("food_unit", mealGroupItem.getFOODUNIT());
        } else {
            args.putFloat("food_qty", food_qty);
            args.putString("food_unit", food_unit);
        }

        args.putString("fromWhere", fromwherewhere);
        args.putString("food_name", diet_food_name);
        args.putBoolean("isFromFreqItem", isFromFreqItem);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is installed, so this runs
        // ahead of inflating and returning the view; it drops the title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dietphase_description, container, false);
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
                // Wrapping a transparent background in a 40 pixel InsetDrawable leaves a 40 pixel
                // see-through margin on every side of the dialog's window.
                InsetDrawable insetDrawable = new InsetDrawable(drawable, 40);
                window.setBackgroundDrawable(insetDrawable);
            }
        }
        Utility.hideKeyboard(getActivity());
        session = new SessionManager(getActivity());
        // Bundle values first. A saved state below overrides quantity, unit and feedback, so a
        // rotated dialog keeps what the user had chosen rather than the factory values.
        diet_Food_id = getArguments().getLong("food_id");
        diet_Food_Name = getArguments().getString("food_name");
        diet_Food_Qty = getArguments().getFloat("food_qty");
        diet_Food_Unit = getArguments().getString("food_unit");
        last_chosen_unit = getArguments().getString("food_unit");
        fromWhichPage = getArguments().getString("fromWhere");
        isFromFreqItem = getArguments().getBoolean("isFromFreqItem");

        optionViewLayout = rootView.findViewById(R.id.option_view_layout);
        scrollLayout = rootView.findViewById(R.id.scroll_layout);
        FoodEntity foodEntity = FoodEntity.findById(diet_Food_id);
        // The quantity was saved as the result text, which may use a comma decimal separator;
        // replacing commas with dots lets Float.parseFloat read "2,5" as 2.5. If parsing fails the
        // bundle quantity is kept. last_chosen_unit follows the restored unit so that later
        // conversions start from the unit the restored amount is in.
        if (savedInstanceState != null) {
            String qty = savedInstanceState.getString("qty");
            if (qty != null && !qty.isEmpty()) {
                try {
                    diet_Food_Qty = Float.parseFloat(qty.replaceAll(",", "."));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            diet_Food_Unit = savedInstanceState.getString("unit");
            last_chosen_unit = diet_Food_Unit;
            userAction = savedInstanceState.getString("userAction");
            String foodComment = savedInstanceState.getString("foodComment");
        }

        // Option rows are built before the rest of the views and need only optionViewLayout and
        // scrollLayout, which are already bound. With a null entity no rows are built and the
        // scroll area keeps its layout defaults.
        showFoodIdOptions(foodEntity, inflater);
        isJalvotiaFood = foodEntity != null && Utility.getJalvotiaFoodListId().contains(foodEntity.getFood_Id().toString());

        TextView tvFoodName = rootView.findViewById(R.id.tvItemName);
        tvFoodName.setText(diet_Food_Name);
        tvFoodName.setTypeface(null, Typeface.BOLD);

        TextView close = rootView.findViewById(R.id.close);

        tvMhp = rootView.findViewById(R.id.tv_mhp);
        tvMaiUnitConversion = rootView.findViewById(R.id.tv_main_unit);

        tvUnitFirst = rootView.findViewById(R.id.textView_unit_first_plate);
        tvUnitSecond = rootView.findViewById(R.id.textView_unit_second_ml);
        tvUnitThree = rootView.findViewById(R.id.textView_unit_third_cup);
        tvUnitFour = rootView.findViewById(R.id.textView_unit_fourth_plate);
        ruler = rootView.findViewById(R.id.ruler);

        // The ruler needs its unit and quantity before createView draws it; a null unit leaves the
        // ruler's own default unit in place.
        if (diet_Food_Unit != null)
            ruler.setScaleUnit(diet_Food_Unit);

        ruler.setScaleQty(diet_Food_Qty);
        ruler.createView();

        result = rootView.findViewById(R.id.result);
        tvQunatityNumber = rootView.findViewById(R.id.textView_quantity_number);
        result_unit = rootView.findViewById(R.id.result_unit);

        // The result text starts as the float's toString, so 2.0 shows as "2.0". Every later
        // reader replaces commas with dots before parsing it.
        if (diet_Food_Qty != null) {
            result.setText(diet_Food_Qty.toString());
            tvQunatityNumber.setText("" + diet_Food_Qty);
        }

        TextView feedbackText = rootView.findViewById(R.id.feedback_text);
        foodDesText = rootView.findViewById(R.id.food_des_feedback);

        tutorialImage = rootView.findViewById(R.id.tutorial_image);
        tutorialGotButton = rootView.findViewById(R.id.tutorial_got_button);
        mainCardView = rootView.findViewById(R.id.food_item_card_view);

        // Runs after mainCardView and both tutorial views are bound, since it toggles their
        // visibility.
        showTutorialScreen();

        LinearLayout itemFeedbackView = rootView.findViewById(R.id.itemFeedbackView);
        dislikeSmileyColorView = rootView.findViewById(R.id.dislikeSmileyColorView);
        dislikeSmileyGreyView = rootView.findViewById(R.id.dislikeSmileyGreyView);
        likeSmileyColorView = rootView.findViewById(R.id.likeSmileyColorView);
        likeSmileyGreyView = rootView.findViewById(R.id.likeSmileyGreyView);

        if (diet_Food_Unit != null) {
            result_unit.setText(diet_Food_Unit);
        }
        itemFeedbackView.setVisibility(View.VISIBLE);
        feedbackText.setText("GIVE FEEDBACK");
        // Both dislike images set the same state: coloured dislike shown, grey like shown, the
        // other pair hidden. userAction is later sent by the store button to
        // Utility.saveFoodRating. The dislike popup needs a live activity, so a detached fragment
        // only updates the icons, and a failure in the popup is printed without undoing the
        // selection.
        dislikeSmileyGreyView.setOnClickListener(v -> {
            userAction = "DISLIKE";
            dislikeSmileyColorView.setVisibility(View.VISIBLE);
            dislikeSmileyGreyView.setVisibility(View.INVISIBLE);
            likeSmileyColorView.setVisibility(View.INVISIBLE);
            likeSmileyGreyView.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            try {
                Utility.openDislikePop1(activity, dietObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        dislikeSmileyColorView.setOnClickListener(v -> {
            userAction = "DISLIKE";
            dislikeSmileyColorView.setVisibility(View.VISIBLE);
            dislikeSmileyGreyView.setVisibility(View.INVISIBLE);
            likeSmileyColorView.setVisibility(View.INVISIBLE);
            likeSmileyGreyView.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            try {
                Utility.openDislikePop1(activity, dietObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        // Like taps only change userAction and swap the four icons; unlike dislike they open no
        // popup. The choice persists only through the store button.
        likeSmileyGreyView.setOnClickListener(v -> {
            userAction = "LIKE";
            likeSmileyColorView.setVisibility(View.VISIBLE);
            likeSmileyGreyView.setVisibility(View.INVISIBLE);
            dislikeSmileyColorView.setVisibility(View.INVISIBLE);
            dislikeSmileyGreyView.setVisibility(View.VISIBLE);
        });

        likeSmileyColorView.setOnClickListener(v -> {
            userAction = "LIKE";
            likeSmileyColorView.setVisibility(View.VISIBLE);
            likeSmileyGreyView.setVisibility(View.INVISIBLE);
            dislikeSmileyColorView.setVisibility(View.INVISIBLE);
            dislikeSmileyGreyView.setVisibility(View.VISIBLE);
        });
        TextView btnStore = rootView.findViewById(R.id.store);
        btnStore.setTypeface(null, Typeface.BOLD);

        // getting units for diet items
        gettingFoodUnits(diet_Food_id.toString());

        // The scroll listener is attached after the ruler has been created, so its initial draw
        // does not trigger onRulerScroll.
        ruler.setScrollContainer(true);
        ruler.addOnRulerScrollListener(rulerOnScroll);

        ImageView plus_sign = rootView.findViewById(R.id.plus_sign);
        ImageView minus_sign = (ImageView) rootView.findViewById(R.id.minus_sign);

        plus_sign.setOnClickListener(v -> {
            // syncQtyFromResult reads the result text first, so plus and minus continue from a
            // value set by dragging the ruler instead of the older diet_Food_Qty.
            syncQtyFromResult();
            // ml and gm step by 10 and other units by 1, so 100 gm becomes 110.
            if (diet_Food_Unit != null && (diet_Food_Unit.startsWith("ml") || diet_Food_Unit.startsWith("gm")))
                diet_Food_Qty = diet_Food_Qty + 10;
            else
                diet_Food_Qty = diet_Food_Qty + 1;

            tvQunatityNumber.setText(String.valueOf(diet_Food_Qty));
            quantityFlow();
        });
        minus_sign.setOnClickListener(v -> {
            syncQtyFromResult();
            // For units starting with ml or gm the step is 10 and applies only above 10, so 25 gm
            // becomes 15 gm while 10 gm stays 10. Other units step by 1 while above zero, so 3
            // cups becomes 2.
            if (diet_Food_Unit != null && (diet_Food_Unit.startsWith("ml") || diet_Food_Unit.startsWith("gm"))) {
                if (diet_Food_Qty > 10)
                    diet_Food_Qty = diet_Food_Qty - 10;
            } else {
                if (diet_Food_Qty > 0)

                    diet_Food_Qty = diet_Food_Qty - 1;
            }

            tvQunatityNumber.setText(String.valueOf(diet_Food_Qty));
            quantityFlow();
        });

        // Sends the analytics close event with the session email as label, then dismisses; a
        // failure to dismiss is printed and the dialog stays open.
        close.setOnClickListener(v -> {
            TWApp.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("FoodDescription")
                    .setAction("CloseClicked")
                    .setLabel((String) session.getUserDetails().get("email"))
                    .build());

            try {
                getDialog().dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        // Validates and saves the amount in the result text. It checks the working date age first
        // and the quantity second, and only then rates, posts and routes the result back to the
        // calling screen. Any exception along the way, such as a date string that does not match
        // dd-MM-yyyy, is printed and leaves the dialog open.
        btnStore.setOnClickListener(v -> {
            String msg = "";
            float doubleValue = 0.0f;
            Date currentWorkingDate = new Date();
            Date setWorkingDate;
            // The same pattern formats and parses both dates, so each becomes midnight of its day
            // and the day difference below ignores the time of day.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            final String errorMsg;

            String tempResultString = "";
            // Commas become dots so a locale-formatted "1,5" parses as 1.5. Empty text keeps
            // doubleValue at 0, which the quantity check below refuses.
            if (result.getText() != null) {
                tempResultString = result.getText().toString().replaceAll(",", ".");
            }
            try {
                if (!tempResultString.isEmpty()) {
                    doubleValue = Float.parseFloat(tempResultString);
                }

                // Formatting today and parsing it back drops the hours, minutes and seconds. An
                // empty static working date falls back to the session's working date.
                String tempCurrentDate = sdf.format(currentWorkingDate);
                currentWorkingDate = sdf.parse(tempCurrentDate);
                if (dietChartWorkingDate == null || dietChartWorkingDate.isEmpty()) {
                    dietChartWorkingDate = session.getWorkingDate();
                }
                setWorkingDate = sdf.parse(dietChartWorkingDate);
                boolean isForFreeUser = Utility.isForFreeUser();
                // The difference is in milliseconds and must be strictly greater than 15 days
                // (1,296,000,000 ms). A working date 15 days before today is still allowed; one 16
                // days before today is refused with the modified diet text.
                if (currentWorkingDate.getTime() - setWorkingDate.getTime() > TimeUnit.MILLISECONDS.convert(15L, TimeUnit.DAYS)) {
                    errorMsg = Utility.getModifiedDietText(getContext(), 15);
                    new AlertDialogManager().showAlertDialog(getActivity(),
                            "Alert",
                            errorMsg,
                            false);
                } else if (doubleValue <= 0.0) {
                    msg = getString(R.string.sorry_you_can_not_add_empty_quantity);
                    new AlertDialogManager().showAlertDialog(getActivity(),
                            "Alert",
                            msg, false);
                } else {
                    // Reached only with a recent enough date and a positive quantity. Analytics,
                    // the food rating and the foodDataSaved timestamp are all written before the
                    // post, so they happen whatever the post returns.
                    TWApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FoodDescription")
                            .setAction("DoneClicked")
                            .setLabel((String) session.getUserDetails().get("email"))
                            .build());
                    Utility.saveFoodRating(userAction, foodEntity.getFood_Id(), "");
                    AppPreference.putLong("foodDataSaved", new Date().getTime(), getContext());
                    // The amount and unit posted are doubleValue and diet_Food_Unit, so a
                    // ruler-dragged value is saved in the currently selected unit. The
                    // Boolean.FALSE, page, frequent-item flag and static ids are passed through
                    // unchanged.
                    boolean isDietDataSaved = ServerOperations.postDietDiaryDataScale(dietObject, doubleValue, diet_Food_Unit, getActivity(), dietID, dietChartWorkingDate, currentDietID, Boolean.FALSE, fromWhichPage, isFromFreqItem);

                    // A true result counts as a new log: it sends the Food Added event and, when a
                    // tracker was given, a FoodLogged event with the client email. A JSON failure
                    // in building that event is printed without stopping the save.
                    if (isDietDataSaved) {
                        TWApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("FoodDescription")
                                .setAction("Food Added")
                                .setLabel((String) session.getUserDetails().get("email"))
                                .build());
                        try {
                            JSONObject logSuccessEvent = new JSONObject();
                            logSuccessEvent.put("ClientId", session.getEmailId());
                            logSuccessEvent.put("FoodLogged", "Success");
                            if (customTracker != null)
                                customTracker.sendGeneric(TWApp.appContext, "FoodLogged", logSuccessEvent);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        int totalFoodRatings = AppPreference.getInt("totalFoodRatings", TWApp.appContext);

                        // On the day's first log while fewer than 15 food ratings are stored, the
                        // flag is cleared and msg stays empty, so no toast is shown. Otherwise the
                        // message wording depends on whether the user is a free user.
                        if (session.getIsFirstLogOfTheDay() && totalFoodRatings < 15) {
                            session.setIsFirstLogOfTheDay(false);
                            String ratingMsg = getActivity().getString(R.string.please_give_rating_for_food);
                            if (ratingMsg != null) {
                                ratingMsg.isEmpty();
                            }

                        } else if (!isForFreeUser) {
                            msg = "Item added successfully. Changed quantity will reflect in your Actual page";
                        } else {
                            msg = "Item added successfully. Changed quantity will reflect in your Log Food page";
                        }
                    } else {
                        // A false result is tracked separately. A message is set only when the
                        // saved amount differs from diet_Food_Qty; because ruler drags do not
                        // update diet_Food_Qty, a dragged amount counts as changed here.
                        TWApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("FoodDescription")
                                .setAction("Food Already addded")
                                .setLabel((String) session.getUserDetails().get("email"))
                                .build());
                        if (diet_Food_Qty.floatValue() != doubleValue) {
                            if (!isForFreeUser) {
                                msg = "Item added successfully. Changed quantity will reflect in your Actual page";
                            } else {
                                msg = "Item added successfully. Changed quantity will reflect in your Log Food page";
                            }
                        }
                    }
                    // Routing depends on substrings of the page name passed to the factory. Plan
                    // and actual pages get a toast only for non-free users with a message, and
                    // then get the frequent item name and the meal time stored in preferences.
                    // Pages matching neither substring get no callback, but the dialog still
                    // closes.
                    if (fromWhichPage.contains("plan") || fromWhichPage.contains("actual")) {
                        if (!isForFreeUser && (!msg.isEmpty())) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                        if (isFromFreqItem) {
                            AppPreference.putString("freqItemForAdd", diet_Food_Name, getContext());
                        }
                        // Stores the meal index from Utility.getMealTime plus one, so a value of 0
                        // from getMealTime is saved as 1.
                        AppPreference.putInt("mealTimeForAdd", Utility.getMealTime(dietObject) + 1, getContext());
                        Fragment fragment = null;
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // Free users are notified through the fragment tagged "logFoodFragment"
                        // and others through "meal_plan"; a missing fragment simply gets no
                        // callback.
                        if (isForFreeUser) {
                            fragment = fragmentManager.findFragmentByTag("logFoodFragment");
                        } else {
                            fragment = fragmentManager.findFragmentByTag("meal_plan");
                        }
                        if (fragment != null) {
                            // Request code 110 tells the plan or log fragment that a food was
                            // saved; the search path below uses 111.
                            fragment.onActivityResult(110, Activity.RESULT_OK, getActivity().getIntent());
                        }
                    } else if (fromWhichPage.contains("search_food")) {
                        if (msg != null && (!msg.isEmpty())) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("SearchFoodFragment");
                        if (fragment != null) {
                            fragment.onActivityResult(111, Activity.RESULT_OK, getActivity().getIntent());
                        }
                    }
                    // Dismissal happens only after a successful validation path; both alert
                    // branches keep the dialog open for correction.
                    dismiss();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
        // Runs after gettingFoodUnits has loaded the unit map and mainUnit, which both of these
        // calls read.
        mlgmConversion(diet_Food_Qty);
        calculateMhp();
        return rootView;
    }


    /**
     * Each drag copies the ruler's value into the result text on the UI thread and then refreshes
     * the gram or millilitre label and the value shown by calculateMhp. It changes neither
     * diet_Food_Qty nor last_chosen_unit.
     */
    public final OnRulerScrollListener rulerOnScroll = new OnRulerScrollListener() {
        @Override
        public void onRulerScroll() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    try {
                        // For ml and gm the ruler's millilitre value is shown with two decimals in
                        // the default locale, such as "150.50", or "150,50" where commas are
                        // decimal separators; readers replace the comma.
                        if (diet_Food_Unit != null && (diet_Food_Unit.startsWith("ml") || diet_Food_Unit.startsWith("gm"))) {
                            result.setText(String.format("%.2f", ruler.getMilliliters()));
                            mlgmConversion(ruler.getMilliliters());
                        } else {
                            // Other units use the ruler's cup value rounded to at most three
                            // decimals with US symbols, so 1.23456 becomes "1.235". Parsing it
                            // back to a float gives the text shown, such as "1.235", or "2.0" for
                            // a whole number.
                            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
                            result.setText(Float.toString(Float.parseFloat(df.format(ruler.getCups()))));
                            mlgmConversion(Float.parseFloat(df.format(ruler.getCups())));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    calculateMhp();
                });
            }
        }
    };

    /**
     * Shows the converted value for the current amount and unit, or hides tvMhp. Nothing changes
     * when the unit or the result text is empty. The food is looked up again on each call, and a
     * missing entity or a visibility of null or 0 hides the view.
     */
    public final void calculateMhp() {
        if (diet_Food_Unit != null && (!diet_Food_Unit.equals(""))) {
            if (result.getText() == null || (result.getText().toString().equals(""))) {
                return;
            }
            // Commas are replaced so "2,5" parses as 2.5. A non-numeric text throws out of this
            // method, and the callers shown sit inside try blocks or run on already validated
            // text.
            double resultText = Double.parseDouble(result.getText().toString().replaceAll(",", "."));

            FoodEntity foodResult = FoodEntity.findById(diet_Food_id);
            if (foodResult == null || foodResult.getVisibility() == null || foodResult.getVisibility() == 0) {
                tvMhp.setVisibility(View.GONE);
                return;
            }

            Long mhpValue = null;
            // Only positive amounts are converted; zero or negative leaves mhpValue null, and a
            // null result from convertHealthDollars hides the view and clears its text.
            if (resultText > 0) {
                mhpValue = foodResult.convertHealthDollars(resultText, diet_Food_Unit);
            }
            if (mhpValue != null) {
                tvMhp.setVisibility(View.VISIBLE);
                tvMhp.setText("" + mhpValue);
            } else {
                tvMhp.setVisibility(View.GONE);
                tvMhp.setText("");
            }
        }
    }

    /**
     * Loads the unit map for the food, moves "MainUnit" into mainUnit, and shows one tab per
     * remaining unit in the map's key order, up to four. The tab matching diet_Food_Unit (ignoring
     * case) is drawn black; the others are grey when there are two or more tabs. It then installs
     * the tap handlers that switch unit and convert the shown amount.
     */
    public final void gettingFoodUnits(String foodId) {
        List<String> listOfKeys = new ArrayList<String>();
        try {
            // A lookup failure is printed and leaves the previous static map in place; a null map
            // skips all tab setup, and mlgmConversion then blanks its label.
            mapOfKeyAndValues = FoodEntity.getFoodUnitsMap(foodId);
            if (mapOfKeyAndValues != null) {
                mainUnit = mapOfKeyAndValues.get("MainUnit");
                mapOfKeyAndValues.remove("MainUnit");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mapOfKeyAndValues != null) {
            // Despite its name this drawable is the underline placed below the selected tab, here
            // and in setTextDrawable.
            Drawable unselectedDrawable = getResources().getDrawable(R.drawable.unselected, getContext().getTheme());

            listOfKeys.addAll(mapOfKeyAndValues.keySet());
            // Sizes other than one to four match no branch, so the four tabs keep whatever text
            // and visibility the layout gave them. With one unit the tab stays in its layout
            // colour unless it matches the current unit.
            if (mapOfKeyAndValues.size() == 1) {
                if (diet_Food_Unit != null && diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(0))) {
                    tvUnitFirst.setTextColor(Color.BLACK);
                    tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                }
                tvUnitFirst.setVisibility(View.VISIBLE);
                tvUnitFirst.setText(listOfKeys.get(0));
                tvUnitSecond.setVisibility(View.GONE);
                tvUnitThree.setVisibility(View.GONE);
                tvUnitFour.setVisibility(View.GONE);
            } else if (mapOfKeyAndValues.size() == 2) {
                tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
                if (diet_Food_Unit != null && diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(0))) {
                    tvUnitFirst.setTextColor(Color.BLACK);
                    tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                }
                if (diet_Food_Unit != null && diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(1))) {
                    tvUnitSecond.setTextColor(Color.BLACK);
                    tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                }
                tvUnitFirst.setVisibility(View.VISIBLE);
                tvUnitSecond.setVisibility(View.VISIBLE);
                tvUnitFirst.setText(listOfKeys.get(0));
                tvUnitSecond.setText(listOfKeys.get(1));
                tvUnitThree.setVisibility(View.GONE);
                tvUnitFour.setVisibility(View.GONE);
            } else if (mapOfKeyAndValues.size() == 3) {
                tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitThree.setTextColor(Color.parseColor("#A3A3A3"));
                if (diet_Food_Unit != null) {
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(0))) {
                        tvUnitFirst.setTextColor(Color.BLACK);
                        tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                    }
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(1))) {
                        tvUnitSecond.setTextColor(Color.BLACK);
                        tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                    }
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(2))) {
                        tvUnitThree.setTextColor(Color.BLACK);
                        tvUnitThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
                    }
                }
                tvUnitFirst.setVisibility(View.VISIBLE);
                tvUnitSecond.setVisibility(View.VISIBLE);
                tvUnitThree.setVisibility(View.VISIBLE);
                tvUnitFirst.setText(listOfKeys.get(0));
                tvUnitSecond.setText(listOfKeys.get(1));
                tvUnitThree.setText(listOfKeys.get(2));
                tvUnitFour.setVisibility(View.GONE);
            } else if (mapOfKeyAndValues.size() == 4) {
                tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitThree.setTextColor(Color.parseColor("#A3A3A3"));
                tvUnitFour.setTextColor(Color.parseColor("#A3A3A3"));
                if (diet_Food_Unit != null) {
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(0))) {
                        // With four tabs only the text colour marks the current unit; no underline
                        // is drawn until the user taps a tab and setTextDrawable runs.
                        tvUnitFirst.setTextColor(Color.BLACK);

                    }
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(1))) {
                        tvUnitSecond.setTextColor(Color.BLACK);

                    }
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(2))) {
                        tvUnitThree.setTextColor(Color.BLACK);

                    }
                    if (diet_Food_Unit.equalsIgnoreCase(listOfKeys.get(3))) {
                        tvUnitFour.setTextColor(Color.BLACK);

                    }
                }
                tvUnitFirst.setVisibility(View.VISIBLE);
                tvUnitSecond.setVisibility(View.VISIBLE);
                tvUnitThree.setVisibility(View.VISIBLE);
                tvUnitFour.setVisibility(View.VISIBLE);
                tvUnitFirst.setText(listOfKeys.get(0));
                tvUnitSecond.setText(listOfKeys.get(1));
                tvUnitThree.setText(listOfKeys.get(2));
                tvUnitFour.setText(listOfKeys.get(3));
            }


            // The four tab handlers differ only in the tab they read. Each takes the tab text as
            // the new unit, parses its factor, and converts the shown amount through getQuantity.
            // It then redraws the ruler, writes the amount into both text views, and updates the
            // underline and value. last_chosen_unit is changed last because getQuantity must
            // convert from the old unit.
            tvUnitFirst.setOnClickListener(v -> {
                try {
                    diet_Food_Unit = (String) tvUnitFirst.getText();
                    // The factor of the new unit, not a quantity; getQuantity divides by it. A
                    // label with no map entry makes parseFloat throw, and the catch skips the
                    // remaining steps.
                    diet_Food_Qty = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                    diet_Food_Qty = getQuantity(diet_Food_Qty);
                    ruler.setScaleUnit(diet_Food_Unit);
                    ruler.setScaleQty(diet_Food_Qty);
                    ruler.createView();
                    tvQunatityNumber.setText("" + diet_Food_Qty);
                    result.setText("" + diet_Food_Qty);
                    setTextDrawable(tvUnitFirst);
                    last_chosen_unit = diet_Food_Unit;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });


            tvUnitSecond.setOnClickListener(v -> {
                try {
                    diet_Food_Unit = (String) tvUnitSecond.getText();
                    diet_Food_Qty = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                    diet_Food_Qty = getQuantity(diet_Food_Qty);
                    ruler.setScaleUnit(diet_Food_Unit);
                    ruler.setScaleQty(diet_Food_Qty);
                    ruler.createView();
                    tvQunatityNumber.setText("" + diet_Food_Qty);
                    result.setText("" + diet_Food_Qty);
                    setTextDrawable(tvUnitSecond);
                    last_chosen_unit = diet_Food_Unit;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            tvUnitThree.setOnClickListener(v -> {
                try {
                    diet_Food_Unit = (String) tvUnitThree.getText();
                    diet_Food_Qty = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                    diet_Food_Qty = getQuantity(diet_Food_Qty);
                    ruler.setScaleUnit(diet_Food_Unit);
                    ruler.setScaleQty(diet_Food_Qty);
                    ruler.createView();
                    tvQunatityNumber.setText("" + diet_Food_Qty);
                    result.setText("" + diet_Food_Qty);
                    setTextDrawable(tvUnitThree);
                    last_chosen_unit = diet_Food_Unit;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            tvUnitFour.setOnClickListener(v -> {
                try {
                    diet_Food_Unit = (String) tvUnitFour.getText();
                    diet_Food_Qty = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));

                    diet_Food_Qty = getQuantity(diet_Food_Qty);
                    ruler.setScaleUnit(diet_Food_Unit);
                    ruler.setScaleQty(diet_Food_Qty);
                    ruler.createView();
                    tvQunatityNumber.setText("" + diet_Food_Qty);
                    result.setText("" + diet_Food_Qty);
                    setTextDrawable(tvUnitFour);
                    last_chosen_unit = diet_Food_Unit;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }


    /**
     * Moves the underline to the given tab, makes its text black and the others grey, and then
     * recomputes the value shown by calculateMhp for the new unit. Only the four unit tabs are
     * recognised; any other view changes nothing.
     */
    public final void setTextDrawable(TextView textView) {
        Drawable unselectedDrawable = getResources().getDrawable(R.drawable.unselected, getContext().getTheme());
        if (textView == tvUnitFirst) {
            tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
            tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFour.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFirst.setTextColor(Color.BLACK);
            tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitThree.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitFour.setTextColor(Color.parseColor("#A3A3A3"));
            calculateMhp();
        } else if (textView == tvUnitSecond) {
            tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
            tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFour.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitSecond.setTextColor(Color.BLACK);
            tvUnitThree.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitFour.setTextColor(Color.parseColor("#A3A3A3"));
            calculateMhp();
        } else if (textView == tvUnitThree) {
            tvUnitThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
            tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFour.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitThree.setTextColor(Color.BLACK);
            tvUnitFour.setTextColor(Color.parseColor("#A3A3A3"));
            calculateMhp();

        } else if (textView == tvUnitFour) {
            tvUnitFour.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselectedDrawable);
            tvUnitFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvUnitFirst.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitSecond.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitThree.setTextColor(Color.parseColor("#A3A3A3"));
            tvUnitFour.setTextColor(Color.BLACK);
            calculateMhp();
        }
    }

    // Method to calculate quantity
    public final Float getQuantity(Float qty) {
        // Converts the amount in the result text from last_chosen_unit into the newly chosen unit,
        // whose factor qty is. The amount is first converted to the main unit, then divided by qty
        // unless the new unit is the main unit. With factors gm "1" and cup "200" and gm as main
        // unit, 2 cups become 400 gm, and 400 gm become 400 / 200 = 2 cups. Without a map it
        // returns 0.
        Float val = 0f;
        if ((mapOfKeyAndValues != null)) {
            Float resultVal = Float.parseFloat(result.getText().toString().replaceAll(",", "."));
            val = convertToMainUnit(resultVal);

            if (diet_Food_Unit.equalsIgnoreCase(mainUnit)) {
                val = val;
            } else {
                val = val / qty;
            }
            return val;
        }
        return val;
    }

    /**
     * Writes the amount as grams when the map has a "gm" unit, else as millilitres when it has
     * "ml" and a last chosen unit exists. A map with neither key leaves the label as it was, and a
     * null map clears it.
     */
    public final void mlgmConversion(Float valueInDouble) {
        if (mapOfKeyAndValues != null) {
            Float quantity = valueInDouble;
            if (mapOfKeyAndValues.containsKey("gm")) {
                // Amounts already in gm are shown as they are. Others are multiplied by the factor
                // of last_chosen_unit, or of diet_Food_Unit when none was chosen: 2 cups at factor
                // 200 show "400.0 gm". A factor that fails to parse leaves qtyFactor at 0, so the
                // label reads "0.0 gm".
                if (last_chosen_unit == null || !last_chosen_unit.equalsIgnoreCase("gm")) {
                    Float qtyFactor = 0f;
                    try {
                        if (last_chosen_unit != null) {
                            qtyFactor = Float.parseFloat(mapOfKeyAndValues.get(last_chosen_unit));
                        } else {
                            qtyFactor = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    quantity = qtyFactor * quantity;
                }
                if (quantity != null) {
                    tvMaiUnitConversion.setText(quantity+" gm");
                }
            } else if (last_chosen_unit != null && mapOfKeyAndValues.containsKey("ml")) {
                // The millilitre branch repeats the gram rule: amounts already in ml are shown as
                // they are, and others are multiplied by the factor of last_chosen_unit.
                if (!last_chosen_unit.equalsIgnoreCase("ml")) {
                    Float qtyFactor = 0f;
                    try {
                        if (last_chosen_unit != null) {
                            qtyFactor = Float.parseFloat(mapOfKeyAndValues.get(last_chosen_unit));
                        } else {
                            qtyFactor = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    quantity = qtyFactor * quantity;
                }
                tvMaiUnitConversion.setText(quantity+" ml");
            }
        } else {
            tvMaiUnitConversion.setText("");
        }
    }


    /**
     * Multiplies value by the factor of last_chosen_unit, or of diet_Food_Unit when
     * last_chosen_unit is not a map key, and returns value unchanged when last_chosen_unit is the
     * main unit. It also sets the unit label to diet_Food_Unit, which getQuantity relies on after
     * a tab tap. With no map it returns 0.
     */
    public final Float convertToMainUnit(Float value) {
        Float fractionalQuantity = 0f;
        if (mapOfKeyAndValues != null) {
            if (mapOfKeyAndValues.containsKey(last_chosen_unit)) {
                fractionalQuantity = Float.parseFloat(mapOfKeyAndValues.get(last_chosen_unit));
                if (last_chosen_unit.equalsIgnoreCase(mainUnit)) {
                    value = value;
                } else {
                    value = fractionalQuantity * value;
                }
            } else {
                // When last_chosen_unit is null, containsKey is false and this branch's
                // equalsIgnoreCase call throws; the tab handlers' catch then stops the unit
                // switch.
                fractionalQuantity = Float.parseFloat(mapOfKeyAndValues.get(diet_Food_Unit));
                if (last_chosen_unit.equalsIgnoreCase(mainUnit)) {
                    value = value;
                } else {
                    value = fractionalQuantity * value;
                }
            }
            result_unit.setText(diet_Food_Unit);
            return value;
        }
        return fractionalQuantity;
    }

    /**
     * Rebuilds the option rows from the food's article field. A valid URL gives one row labelled
     * RECIPE VIDEO or RECIPE. Other non-empty text is read as JSON whose "options" array holds
     * objects, and each key/value pair becomes one row. Empty or null text hides the scroll area.
     * Nothing is built for a null entity.
     */
    public final void showFoodIdOptions(FoodEntity foodEntity, LayoutInflater inflater) {
        if (foodEntity != null) {

            try {
                // Clearing first keeps rows from a previous call from piling up.
                optionViewLayout.removeAllViews();
                LinearLayout foodItemLinearLayout;
                String articleUrl = foodEntity.getArticleUrl();
                foodItemLinearLayout = (LinearLayout) inflater.inflate(R.layout.option_item_view, null, false);
                TextView foodItemNameView = foodItemLinearLayout.findViewById(R.id.option_item_food_name_view);
                // With a single recipe row the scroll area is resized to wrap its content instead
                // of keeping its layout height.
                if (Utility.isValidUrl(articleUrl)) {
                    scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    if(Utility.isValidYoutube(articleUrl)){
                        foodItemNameView.setText("RECIPE VIDEO");
                        foodItemNameView.setTypeface(Typeface.DEFAULT_BOLD);
                        foodItemNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.similar_icon1, 0);
                    } else {
                        foodItemNameView.setText("RECIPE");
                        foodItemNameView.setTypeface(Typeface.DEFAULT_BOLD);
                        foodItemNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.similar_icon1, 0);
                    }
                    // Taps do nothing but show a no-network toast while offline. Online,
                    // "CLIENTID" in the URL is replaced with the session's client id. A
                    // youtube.com link plays in the YouTube app when it is installed; any other
                    // link hides this dialog and asks the host to open "webViewFragment" with the
                    // URL in landscape. Failures are sent to Crashlytics.
                    foodItemLinearLayout.setOnClickListener(v -> {
                        String value = articleUrl;
                        if (!Utility.isOffline(TWApp.appContext)) {
                            if (value.contains("CLIENTID")) {
                                value = value.replaceAll("CLIENTID", session.getClientId());
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                if (value.contains("youtube.com") && YouTubeIntents.isYouTubeInstalled(getActivity())) {
                                    String videoId = Utility.getYoutubeVideoId(value);
                                    startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(),
                                            videoId, true, false));
                                } else if (homeScreenListener != null) {
                                    try {
                                        // The dialog is hidden rather than dismissed, so it can be
                                        // shown again with the user's amount and unit intact when
                                        // the web view is closed.
                                        getDialog().hide();
                                    } catch (Exception ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        ex.printStackTrace();
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("webUrl", value);
                                    bundle.putString("orientation", "landscapeRequired");
                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(TWApp.appContext, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    });
                    optionViewLayout.addView(foodItemLinearLayout);
                } else if (articleUrl != null && (!articleUrl.isEmpty())) {
                    // Text that is not JSON, or that has no "options" array, throws here and is
                    // caught at the end, leaving the option area empty.
                    JSONObject jsonObj = new JSONObject(articleUrl);

                    JSONArray artObj = jsonObj.getJSONArray("options");
                    // One or two options make the scroll area wrap its content; with more rows it
                    // keeps its layout height.
                    if (((artObj != null) && (artObj.length() == 1)) || (artObj.length() == 2)) {
                        scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    if (artObj != null && artObj.length() > 0) {
                        for (int i = 0; i < artObj.length(); i++) {
                            // An object with several keys adds several rows, one per key, each
                            // inflated from the same row layout.
                            JSONObject nestedObject = artObj.getJSONObject(i);
                            Iterator<String> nestedObjectKeys = nestedObject.keys();
                            while (nestedObjectKeys.hasNext()) {
                                String key = String.valueOf(nestedObjectKeys.next());
                                String value = nestedObject.get(key).toString();

                                foodItemLinearLayout = (LinearLayout) inflater.inflate(R.layout.option_item_view, null, false);
                                foodItemNameView = foodItemLinearLayout.findViewById(R.id.option_item_food_name_view);

                                foodItemNameView.setText(key.toUpperCase());
                                foodItemNameView.setTypeface(Typeface.DEFAULT_BOLD);
                                // The icon rules run in order and the last match wins: a "Recipe"
                                // key or a YouTube value gets similar_icon1, and a "Similar
                                // Recipe" key always ends with similar_icon_new.
                                if (key.equalsIgnoreCase("Recipe")) {
                                    foodItemNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.similar_icon1, 0);
                                }

                                if (Utility.isValidYoutube(value)) {
                                    foodItemNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.similar_icon1, 0);
                                }
                                if (key.equalsIgnoreCase("Similar Recipe")) {
                                    foodItemNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.similar_icon_new, 0);
                                }
                                // Only values that pass the URL check are tappable; other rows are
                                // shown as plain labels.
                                if (Utility.isValidUrl(value)) {
                                    foodItemLinearLayout.setOnClickListener(v -> {
                                        String value1 = value;
                                        if (!Utility.isOffline(TWApp.appContext)) {
                                            if (value1.contains("CLIENTID")) {
                                                value1 = value1.replaceAll("CLIENTID", session.getClientId());
                                            }
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            try {
                                                if (value1.contains("youtube.com") && YouTubeIntents.isYouTubeInstalled(getActivity())) {
                                                    String videoId = Utility.getYoutubeVideoId(value1);
                                                    startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(),
                                                            videoId, true, false));
                                                } else if (homeScreenListener != null) {
                                                    try{
                                                        getDialog().hide();
                                                    }catch (Exception ex){
                                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                                        ex.printStackTrace();
                                                    }

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("webUrl", value1);
                                                    bundle.putString("orientation", "landscapeRequired");
                                                    // Unlike the single recipe row, rows from the
                                                    // options list also pass arg_notification set to
                                                    // true to the web view.
                                                    bundle.putBoolean("arg_notification", true);
                                                    homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
                                                }
                                            } catch (Exception ex) {
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(TWApp.appContext, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                                optionViewLayout.addView(foodItemLinearLayout);
                            }
                        }
                    }
                } else {
                    // With no article text there is nothing to list, so the whole option area is
                    // hidden.
                    scrollLayout.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The quantity is saved as the result text rather than diet_Food_Qty, so a value
            // dragged on the ruler survives recreation; onCreateView parses it back. The feedback
            // comment is saved only when the field exists.
            if (result != null && result.getText() != null) {
                outState.putString("qty", result.getText().toString());
            }
            outState.putString("unit", diet_Food_Unit);
            outState.putString("userAction", userAction);
            if (foodDesText != null && foodDesText.getText() != null) {
                outState.putString("foodComment", foodDesText.getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void quantityFlow() {
        // The ruler moves to the amount, so it shows it and a drag goes on from there.
        ruler.setScaleQty(diet_Food_Qty);
        // createView redraws the ruler after its quantity changes. The result text and gram or
        // millilitre label then take the same diet_Food_Qty whatever the unit, and calculateMhp
        // reads the new text last.
        ruler.createView();
        try {
            if (diet_Food_Unit != null && (diet_Food_Unit.startsWith("ml") || diet_Food_Unit.startsWith("gm"))) {
                DecimalFormat df = new DecimalFormat("#.###");
                result.setText("" + diet_Food_Qty);
                mlgmConversion(diet_Food_Qty);
            } else {
                result.setText("" + diet_Food_Qty);
                mlgmConversion(diet_Food_Qty);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        calculateMhp();
    }

    /**
     * On the first run the tutorial image and button are shown and the preference is set at once.
     * Any later dialog then opens straight on the card, even if this tutorial was never tapped
     * away. Tapping the image hides both tutorial views and reveals the card.
     */
    public final void showTutorialScreen() {
        if (AppPreference.getBoolean("foodSearchTutorial", getContext())) {
            mainCardView.setVisibility(View.VISIBLE);
        } else {
            tutorialImage.setVisibility(View.VISIBLE);
            tutorialGotButton.setVisibility(View.VISIBLE);
            tutorialImage.setOnClickListener(v -> {
                tutorialImage.setVisibility(View.GONE);
                tutorialGotButton.setVisibility(View.GONE);
                mainCardView.setVisibility(View.VISIBLE);
            });
            AppPreference.putBoolean("foodSearchTutorial", true, getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("DietChartFoodDescription");
    }


    /**
     * The host activity must implement FragmentInteractionListener; otherwise attaching throws a
     * ClassCastException and the dialog cannot be shown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps the fragment from holding the activity after detaching; the
        // recipe row handlers skip the web view when it is null.
        homeScreenListener = null;
    }

    /**
     * Makes diet_Food_Qty match the visible amount, with commas read as dots. When the text does
     * not parse, the old value stays.
     */
    private void syncQtyFromResult() {
        try {
            diet_Food_Qty = Float.parseFloat(result.getText().toString().replaceAll(",", "."));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
