/*
 * Searches and browses foods for one diary date and meal time, then opens a food's profile so it
 * can be logged. The hosting screen configures the fragment through static fields set by
 * `newInstance`, and `onCreateView` reads them to build the tabs, the date label and the meal-time
 * strip. Typed text filters the full food list, which `LoadFoodDataTask` copies off the main
 * thread. With no text, a tab or category list shows instead. When a search finds nothing,
 * spelling suggestions come from a cached `QuickSuggestion` row, the platform spell checker or a
 * `MainController` request answered through `UIHandler`. They are filtered against the database
 * and shown in a list footer.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.adapter.MealTwoWayViewAdapter;
import com.jalvotia.adapter.SearchBarAdapter;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Breakfast;
import com.jalvotia.models.tos.DietChart;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.Dinner;
import com.jalvotia.models.tos.EveningSnack;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.Lunch;
import com.jalvotia.models.tos.MidMorningSnack;
import com.jalvotia.models.tos.QuickSuggestion;
import com.jalvotia.models.tos.SleepingTime;
import com.jalvotia.models.tos.WakingUp;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.SquareTextView;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

/**
 * Fragment that holds the search screen state and implements the spell-checker callback. Most
 * state lives in public fields. The static ones are shared by every instance and by
 * `DatePickerFragment`, so a new `newInstance` call or a date change replaces them for all of
 * them.
 */
@SuppressLint("ValidFragment")
public class SearchFoodFragment extends TrackedFragment
        implements SpellCheckerSession.SpellCheckerSessionListener {
    /**
     * 1-based meal index into `CommonData.getMealTimesList()`; code that reads it first raises
     * values below 1 to 1, then subtracts 1 to index the list.
     */
    public static int currentMealTime = 0;
    public static boolean hadCheatMeal = false;
    public static TextView datePicker;
    public static SessionManager session;
    public static SquareTextView tvNotification;
    /**
     * The two adapters are static so that `DatePickerFragment` can call `notifyDataSetChanged` on
     * them after the working date changes; `mAdapter` points to whichever list is being filtered
     * or browsed.
     */
    public static SearchBarAdapter searchHistoryAdapter;
    public static Integer value;
    public static SearchBarAdapter mAdapter;
    public static String workingDate;
    public static Long currentDietPlanId;
    public static String searchCategory;
    public FragmentInteractionListener fragListener;
    public ProgressDialog pd;
    public ListView searchListview, preSearchDataListView;
    public EditText searchBar;
    public String time, searchedText, prevSearched;
    public String dietChartContent;
    /**
     * Meal-time labels shown in the horizontal strip; `setMeals` replaces this with the list from
     * `CommonData`.
     */
    public List<String> mealTimes = new ArrayList<>();
    /**
     * `foodEntityData` is the list the search adapter filters. It is `foodEntityMain` plus a
     * trailing "SELECT" entry after `LoadFoodDataTask`, and `foodEntityMain` keeps the untouched
     * copy used to reset it.
     */
    public List<FoodEntity> foodEntityData = new ArrayList<>();
    public List<FoodEntity> foodEntityMain = new ArrayList<>();
    /**
     * Diary entries for the working date, rebuilt in place by `getSavedData` with entries for the
     * current meal time first; adapters receive this same list instance, so it is cleared and
     * refilled, never reassigned.
     */
    public final List<DietDiarySwipe> savedData = new ArrayList<>();
    /**
     * Items shown when the search box is empty: recent foods, a tab's list or a category's list;
     * `null` here makes `setPreSearchedData` show the full search list instead.
     */
    public List<FoodEntity> preSearchedFoodData = new ArrayList<>();
    public final Set<String> valueSet = new HashSet<>();
    /**
     * Meal record that receives the chosen food's name, id, unit and quantity before the profile
     * opens; `getPlans` swaps its concrete class to match the meal time.
     */
    public MealGroup meals = new WakingUp();
    @Expose
    @SerializedName("DIET_CHART")
    public final DietChart dietChart = new DietChart();
    public boolean isFirstCheatMealTab;
    public Animation animationBubble;
    public Typeface exoMedium;
    public TabLayout foodSearchTabs;
    public boolean isTextSuggestionFound;
    public ImageView leftArrowMeal, rightArrowMeal;
    public TwoWayView flTwoWayViewMealSearch;
    public TextView tvNoitemForCategory;
    public LayoutInflater inflater;
    public TextView noFoodFound;
    public onSearchListener sListener;
    public UIHandler uiHandler;
    public TextView suggestion1, suggestion2, suggestion3;
    public LinearLayout suggestionLayout;
    public SpellCheckerSession mScs;
    public LoadFoodDataTask foodTask;
    public ImageView tutorialImage;

    /**
     * Stores the arguments in the static fields and returns a bare instance, so the values must be
     * set through this method before the view is created. They are not saved in arguments and
     * survive only as long as the statics.
     */
    public static SearchFoodFragment newInstance(String workDate, int mealTime,
                                                 Long dietPlanId, String category,
                                                 boolean isCheatMeal) {
        workingDate = workDate;
        currentMealTime = mealTime;
        currentDietPlanId = dietPlanId;
        searchCategory = category;
        hadCheatMeal = isCheatMeal;

        return new SearchFoodFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragListener = null;
    }

    @Override
    public void onStop() {
        // Stops the background copy of the food list when the screen leaves view; `true` allows
        // interrupting the worker thread.
        if (foodTask != null && foodTask.getStatus() == AsyncTask.Status.RUNNING) {
            foodTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {
        // Collects every non-empty suggestion from all spell-checker results in order and hands
        // them to `showSuggestion` on the UI thread, because this callback may arrive off the main
        // thread; nothing happens once the fragment is detached.
        final List<String> suggestionsList = new ArrayList<>();
        for (SuggestionsInfo result : results) {
            final int len = result.getSuggestionsCount();
            for (int j = 0; j < len; j++) {
                String suggestionText = result.getSuggestionAt(j);
                if(suggestionText!=null && !suggestionText.isEmpty()) {
                    suggestionsList.add(suggestionText);
                }
            }
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> showSuggestion(suggestionsList));
        }
    }

    @Override
    public void onResume() {
        // Screen tracking and window changes are wrapped in one try block, so any failure is
        // recorded to Crashlytics and skips the remaining steps rather than crashing.
        super.onResume();
        try {
            Utility.setScreenName("SearchFoodFragment");

            if (getActivity() != null) {
                getActivity().getWindow().
                        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }

            // A new English spell-checker session is opened on each resume because `onPause`
            // closes the previous one; `mScs` is null until this runs and stays null if the
            // platform returns no session.
            TextServicesManager tsm = (TextServicesManager) getActivity()
                    .getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
            mScs = tsm.newSpellCheckerSession(null, Locale.ENGLISH,
                    this, false);

            // If a food-description dialog is still registered under this tag, its dialog is shown
            // again so it reappears on top when the screen resumes.
            Fragment currentActiveFragment = getActivity().getSupportFragmentManager()
                    .findFragmentByTag("dietchart_to_fooddescription");
            if (currentActiveFragment instanceof DietChartFoodDescription) {
                ((DietChartFoodDescription)currentActiveFragment).getDialog().show();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Restores the host's tab bar and frame weights, in case the cheat-meal tutorial hid them,
        // before leaving this screen.
        super.onPause();
        setTabLayoutParameter();

        // Hands back a keyboard mode that shows the keyboard and resizes the window, replacing the
        // adjust-nothing mode set in `onResume`.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Closing here pairs with the session opened in `onResume`, so each resume and pause cycle
        // holds exactly one session.
        if(mScs != null) {
            mScs.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is kept so `onTabSelectAndReselect` and other methods can pass it on; setup
        // below runs in a fixed order because later steps read `session`, `time` and the tab
        // position chosen earlier.
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.search_bar_activity, container, false);
        tutorialImage = rootView.findViewById(R.id.tutorial_image);
        exoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Exo2.0-Medium.otf");
        foodSearchTabs = rootView.findViewById(R.id.food_search_tabs);
        // A category search hides the tab strip and shows only that category's foods; without a
        // category all ten tabs are built and listened to.
        if (searchCategory != null && !searchCategory.equals("")) {
            foodSearchTabs.setVisibility(View.GONE);
        } else {
            foodSearchTabs.setVisibility(View.VISIBLE);
            setFoodSearchTabLayout(foodSearchTabs);
        }

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait");
        pd.setCancelable(false);

        session = new SessionManager(getActivity());
        isFirstCheatMealTab = session.getHadCheatFoodIntro();

        // Get tracker and send the visit event.
        Utility.tracker().send(new HitBuilders.EventBuilder()
                .setCategory("SearchFood")
                .setAction("SearchFoodVisited")
                .setLabel((String) session.getUserDetails().get("email"))
                .build());

        Button searchBtn = rootView.findViewById(R.id.btnSearch);
        ImageView searchMic = rootView.findViewById(R.id.search_mic);

        uiHandler = new UIHandler();

        searchListview = rootView.findViewById(R.id.mListView);
        preSearchDataListView = rootView.findViewById(R.id.preserachedListView);
        TextView tvCategoryHeader = rootView.findViewById(R.id.tv_Category_Header);
        tvNoitemForCategory = rootView.findViewById(R.id.tv_no_items_in_category);

        searchBar = rootView.findViewById(R.id.edSearch);

        LinearLayout searchBarLayout = rootView.findViewById(R.id.rlSearchBar);
        datePicker = rootView.findViewById(R.id.DatePicker);
        leftArrowMeal = rootView.findViewById(R.id.previousMeal);
        rightArrowMeal = rootView.findViewById(R.id.nextMeal);
        flTwoWayViewMealSearch = rootView.findViewById(R.id.lvMealTimesSearch);

        tvNotification = rootView.findViewById(R.id.actionbar_notifcation_textview);
        TextView actionbarTV = rootView.findViewById(R.id.actionbar_actual_text_view);

        /**
         * If user is a free user load Health Dollar layout
         * Else Food items count layout
         */
        RelativeLayout rlActual = rootView.findViewById(R.id.ll_actual_items);
        RelativeLayout rlHealth = rootView.findViewById(R.id.ll_health_dollor);
        animationBubble = AnimationUtils.loadAnimation(getActivity(), R.anim.notification_bubble);

        // Meal time is raised to at least 1 so the 1-based index can be turned into a list
        // position. For example, 0 becomes 1 and selects the first label.
        if (currentMealTime < 1) {
            currentMealTime = 1;
        }
        time = CommonData.getMealTimesList().get(currentMealTime - 1);
        // The starting tab is chosen in priority order: a stored tab above 0 that exists, then the
        // CHEAT tab (3) when a cheat meal is flagged, then POPULAR (1) when nothing is logged for
        // this date and meal. Otherwise the stored value, such as 0 for RECENT, is kept.
        int selectedTabPosition = session.getSearchSelectedTab("SearchSelectedTab");
        if (foodSearchTabs != null) {
            if (selectedTabPosition > 0 && foodSearchTabs.getTabCount() > selectedTabPosition) {
                foodSearchTabs.getTabAt(selectedTabPosition).select();
            } else if (hadCheatMeal && foodSearchTabs.getTabCount() > 3) {
                foodSearchTabs.getTabAt(3).select();
                selectedTabPosition = 3;
            } else if (getSavedData().isEmpty() && foodSearchTabs.getTabCount() > 1) {
                foodSearchTabs.getTabAt(1).select();
                selectedTabPosition = 1;
            }
        }
        // Filling the pre-search list must follow the tab choice, and `setMeals` must follow
        // because it reads the clamped `currentMealTime`.
        setPreSearchedData(selectedTabPosition);
        setMeals();
        /*
         * Loading all food itmes in background
         */
        foodTask = new LoadFoodDataTask();
        // An empty food list starts a fresh background copy. If the list already exists but its
        // size differs from the untouched copy, it is reset from that copy here. For example, 500
        // main items and 501 data items, the extra being the "SELECT" entry, trigger the reset.
        if(foodEntityData == null || foodEntityData.size() == 0) {
            foodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (foodEntityData != null && foodEntityData.size() != foodEntityMain.size()) {
            foodEntityData.clear();
            foodEntityData.addAll(foodEntityMain);

            // Builds the same footer that `LoadFoodDataTask.onPostExecute` builds, so the
            // suggestion views and the "suggest a food" action exist on this path too.
            View footer = inflater.inflate(R.layout.list_footer, null, false);
            TextView tvAddFood = footer.findViewById(R.id.tv_suggestFood);
            // adding click listener for suggestion of new food
            suggestionLayout =  footer.findViewById(R.id.suggestion_layout);
            suggestion1 = footer.findViewById(R.id.suggestion1);
            suggestion2 = footer.findViewById(R.id.suggestion2);
            suggestion3 = footer.findViewById(R.id.suggestion3);
            noFoodFound = footer.findViewById(R.id.no_food_found_text);
            // Suggesting a new food opens an email with the typed text and the user's email id; an
            // empty search box only shows a toast.
            tvAddFood.setOnClickListener(v -> {
                if (!searchBar.getText().toString().equals("")) {
                    final String msgForMail = "Hi, \nI would like to suggest the following food: " +
                            " " + searchBar.getText().toString() +
                            ".\n\nUser id: " + session.getEmailId();
                    Utility.sendEmail(getActivity(), Utility.SIGN_IN_TROUBLE_EMAIL_ID,
                            " Android : Please add the following food",
                            msgForMail);
                } else {
                    Toast.makeText(getActivity(), "Please write food name for suggest.", Toast.LENGTH_SHORT).show();
                }
            });
            setSearchTipsView(footer);
            searchListview.addFooterView(footer);
            mAdapter = new SearchBarAdapter(getActivity(), SearchFoodFragment.this, foodEntityData
                    , searchListview, savedData, tracker);
        }

        // Mic button implmentation.
        searchMic.setOnClickListener(v -> {
            // Starts speech recognition with request code 1, which `onActivityResult` handles; the
            // search box is cleared only after the recognizer activity is found, and a missing
            // recognizer shows a toast.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");
            try {
                startActivityForResult(intent, 1);
                searchBar.setText("");
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(), "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT).show();
            }

        });

        // Clear button implmentation.
        searchBtn.setOnClickListener(v -> searchBar.setText(""));

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change re-runs the whole search. The text is lowercased with the
                // locale from `Utility.getLocalTime()`, and any suggestion shown for the previous
                // text is hidden and forgotten.
                String typed = searchBar.getText().toString().toLowerCase(Utility.getLocalTime());
                isTextSuggestionFound = false;
                if(suggestionLayout != null) {
                    suggestionLayout.setVisibility(View.GONE);
                }
                // Text that is empty or a single space counts as no search; anything else,
                // including two spaces, is filtered.
                if (!typed.equals("") && !typed.equals(" ")) {
                    // While searching, every tab is painted as unselected so no tab looks active
                    // over the search results.
                    if (foodSearchTabs != null) {
                        for (int i = 0; i < foodSearchTabs.getTabCount(); i++) {
                            TabLayout.Tab tab = foodSearchTabs.getTabAt(i);
                            if (tab != null) {
                                View tabView = tab.getCustomView();
                                if (tabView != null) {
                                    try {
                                        tabView.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView tvTabTitle = tabView.findViewById(R.id.tab_title);
                                        tvTabTitle.setTypeface(exoMedium);
                                        tvTabTitle.setTextColor(Color.parseColor("#a3a3a3"));
                                        tabView.findViewById(R.id.tab_divider).setBackgroundColor(
                                                getResources().getColor(R.color.body_background));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Analytics events are sent only for three or more characters and only inside
                    // `HomeActivity`, reporting the adapter's item count as the event value.
                    if (typed.length() >= 3 && getActivity() != null && getActivity() instanceof HomeActivity) {
                        Utility.tracker()
                                .send(new HitBuilders.EventBuilder()
                                        .setCategory("SearchFood")
                                        .setAction("Searched for " + typed)
                                        .setLabel((String) session.getUserDetails().get("email"))
                                        .setValue(mAdapter.getCount())
                                        .build());
                        if (tracker != null) {
                            Map<String, String> labelMap = new HashMap<>();
                            labelMap.put("client", session.getClientId());
                            tracker.sendGeneric(TWApp.appContext, "SearchFood", null);
                        }
                    }
                    searchListview.setVisibility(View.VISIBLE);
                    // A category search filters only inside that category; otherwise the filter
                    // runs over all foods.
                    if (searchCategory != null && !searchCategory.equals("")) {
                        mAdapter.filter(typed, true, searchCategory);
                    } else {
                        mAdapter.filter(typed, false, "");
                    }
                    // need to hide the search history layout
                    preSearchDataListView.setVisibility(View.GONE);
                    searchListview.setVisibility(View.VISIBLE);
                    // Added to check if list is empty and show some suggestion.
                    if (mAdapter == null || mAdapter.getFoodSearchedList().isEmpty()) {
                        if(noFoodFound != null) {
                            noFoodFound.setVisibility(View.VISIBLE);
                            String quote = "'";
                            String s1 = quote + typed + quote;
                            noFoodFound.setText("Sorry no food item found for " + s1);
                            final List<String> suggestions = new ArrayList<>();
                            try{
                                final QuickSuggestion quickSuggestion = Select.from(QuickSuggestion.class)
                                        .where(Condition.prop("SEARCHTEXT").eq(typed)).first();
                                if (quickSuggestion != null) {
                                    suggestions.addAll(Arrays.asList(quickSuggestion.getSuggestions().split(",")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if(!suggestions.isEmpty()) {
                                setSuggestionText(suggestions, typed);
                            } else {
                                // With no cached suggestions, the text is kept for
                                // `storeSuggestion`, sent to the spell checker for up to 20
                                // suggestions and, when online, sent to the server.
                                searchedText = typed;
                                if(mScs != null) {
                                    mScs.getSuggestions(new TextInfo(typed), 20);
                                }
                                // The server request is made only when the text grew since the
                                // last change. For example, "chi" to "chic" sends it, "chic" to
                                // "chi" does not, and the first change never does because
                                // `prevSearched` is still null.
                                if (!Utility.isOffline(getActivity()) && prevSearched != null &&
                                        prevSearched.length() < typed.length()) {
                                    final Map<String , String> data = new HashMap<>();
                                    data.put("searchedWord", typed);
                                    MainController.getMainController().processAction(
                                            113,
                                            uiHandler, data);
                                }
                            }
                        }

                    } else {
                        if(noFoodFound != null)
                            noFoodFound.setVisibility(View.GONE);
                    }
                } else {
                    // Empty text still goes through the filter so the adapter resets, then the
                    // pre-search list for the current meal and selected tab is reloaded and shown.
                    if (searchCategory != null && !searchCategory.equals("")) {
                        mAdapter.filter(typed, true, searchCategory);
                    } else {
                        mAdapter.filter(typed, false, "");
                    }
                    searchListview.setVisibility(View.GONE);
                    preSearchDataListView.setVisibility(View.VISIBLE);
                    if (currentMealTime < 1) {
                        currentMealTime = 1;
                    }
                    time = CommonData.getMealTimesList().get(currentMealTime - 1);
                    int selectedTab = 0;
                    if (foodSearchTabs != null)
                        selectedTab = foodSearchTabs.getSelectedTabPosition();
                    setPreSearchedData(selectedTab);
                    if (noFoodFound != null) {
                        noFoodFound.setVisibility(View.GONE);
                    }
                }
                // Saved after every change so the next call can tell whether the text grew.
                prevSearched = typed;
            }
        });

        // Needs `session` and `tvNotification`, both assigned above.
        datePicker();

        //Back button functionality
        rootView.findViewById(R.id.ivPhase).setOnClickListener(v -> {
            // Back leaves this screen only when hosted by `HomeActivity`, hiding the keyboard
            // before popping the back stack.
            FragmentActivity fragActivity = getActivity();
            if (fragActivity instanceof HomeActivity) {
                Utility.hideKeyboard(fragActivity);
                ((HomeActivity) fragActivity).getSupportFragmentManager().popBackStack();
            }
        });

        //Action bar click
        tvNotification.setOnClickListener(view -> {
            // For free users the count badge pops back with a "from search" flag set; other users
            // go to the diet diary through the activity listener.
            if (Utility.isForFreeUser()) {
                session.setIsFromSearch(true);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                sListener.searchTODietDiary(dietChartContent, workingDate, currentDietPlanId, currentMealTime);
            }
        });
        actionbarTV.setOnClickListener(view -> {
            if (Utility.isForFreeUser()) {
                session.setIsFromSearch(true);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                sListener.searchTODietDiary(dietChartContent, workingDate, currentDietPlanId, currentMealTime);
            }
        });

        // Free users see the health-dollar panel, which reports through `fragListener`; other
        // users see the logged-items panel, which opens the diet diary.
        if (Utility.isForFreeUser()) {
            rlHealth.setVisibility(View.VISIBLE);
            rlHealth.setOnClickListener(view -> {
                if (fragListener != null) {
                    fragListener.onFragmentInteraction("healthDolorList", null);
                }
            });
        } else {
            rlActual.setVisibility(View.VISIBLE);
            rlActual.setOnClickListener(view -> {
                if (Utility.isForFreeUser()) {
                    session.setIsFromSearch(true);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    sListener.searchTODietDiary(dietChartContent, workingDate, currentDietPlanId, currentMealTime);
                }
            });
        }

        if (currentMealTime < 1) {
            currentMealTime = 1;
        }

        // Chooses the meal record class for the clamped meal time; for example, meal time 2 gives
        // position 1 and a `Breakfast` record.
        getPlans(currentMealTime - 1, rootView);

        // "freeFood" is a special category: it shows a fixed header and hides the search bar,
        // while any other category keeps the search bar and names the category in the header.
        if (searchCategory != null && !searchCategory.equals("") && !searchCategory.equals("freeFood")) {
            tvCategoryHeader.setVisibility(View.VISIBLE);
            tvCategoryHeader.setText("Select the exact food under " + searchCategory);
            searchBarLayout.setVisibility(View.VISIBLE);
            tvCategoryHeader.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (searchCategory != null && !searchCategory.equals("")
                && searchCategory.equals("freeFood")) {
            tvCategoryHeader.setVisibility(View.VISIBLE);
            tvCategoryHeader.setText("Free Foods ");
            tvCategoryHeader.setTypeface(Typeface.DEFAULT_BOLD);
            searchBarLayout.setVisibility(View.GONE);
        } else {
            tvCategoryHeader.setVisibility(View.GONE);
            searchBarLayout.setVisibility(View.VISIBLE);
        }

        // Touching the results hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        searchListview.setOnTouchListener((v, event) -> {
            Utility.hideKeyboard(getActivity());
            return false;
        });
        return rootView;
    }

    /**
     * Fills the footer's tips pager with child fragments and links the dot indicator; failures are
     * only logged, so a footer without tips still works.
     */
    public final void setSearchTipsView(View view) {
        try {
            CirclePageIndicator circlePageIndicator = view.findViewById(R.id.search_food_tips_circle_indicator);
            float density = getResources().getDisplayMetrics().density;
            circlePageIndicator.setStrokeWidth(1);
            // Dot radius is 6 dp converted to pixels through the display density; for example,
            // density 2.0 gives 12 px.
            circlePageIndicator.setRadius(6 * density);
            circlePageIndicator.setFillColor(getResources().getColor(R.color.search_tips_selected_circle));
            ViewPager pager = view.findViewById(R.id.pager);
            if (getActivity() != null) {
                SearchTipsAdapter adapter = new SearchTipsAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);
                circlePageIndicator.setViewPager(pager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the speech result. Its first transcript goes into the search box with
        // "true" replaced by "tru", and the cursor moves to the end, which also triggers the text
        // watcher.
        if (requestCode == 1) {
            if (data != null) {
                try {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String t = result.get(0).replace("true", "tru");
                    searchBar.setText(t);
                    searchBar.setSelection(searchBar.getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 111
                && resultCode == Activity.RESULT_OK) {
            // Request 111 with an OK result reloads the pre-search list for the selected tab,
            // falling back to tab 0 when there is no tab strip.
            int selectedTab = 0;
            if (foodSearchTabs != null)
                selectedTab = foodSearchTabs.getSelectedTabPosition();
            setPreSearchedData(selectedTab);
        }
    }

    // Added to set date of Search bar
    public final void datePicker() {
        try {
            // The badge shows how many diary records exist for the working date and client.
            value = CommonData.sizeOfDietDiaryRecord(workingDate, session.getClientId());
            tvNotification.setText(value.toString());

            if (workingDate != null) {
                SimpleDateFormat dateSdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date date = (Date) dateSdf.parse(workingDate);
                    String yesterdayORTomorrowOrOther = Utility.formatToYesterdayOrTodayorTomorrow(date);
                    // Relative days are shown as they come back. Any other value is parsed as
                    // "dd-MM-yyyy" and shown as "MMM dd"; if parsing fails the label keeps its
                    // previous text.
                    if (yesterdayORTomorrowOrOther.equalsIgnoreCase("TODAY")
                            || yesterdayORTomorrowOrOther.equalsIgnoreCase("YESTERDAY")
                            || yesterdayORTomorrowOrOther.equalsIgnoreCase("TOMORROW")) {
                        datePicker.setText(yesterdayORTomorrowOrOther);
                    } else {
                        SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd", Utility.getLocalTime());
                        datePicker.setText(dateformat.format((Date) dateSdf.parse(yesterdayORTomorrowOrOther)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //Date picker implementation.
            datePicker.setOnClickListener(text -> {
                // The picker is shown with the child fragment manager so `DatePickerFragment` can
                // reach this fragment through `getParentFragment`.
                FragmentManager fm = getChildFragmentManager();
                DatePickerFragment dialogFragment = new DatePickerFragment();
                dialogFragment.show(fm, "datePicker");
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the profile for the tapped row, reading from the filtered list while searching and
     * from the pre-search list otherwise. A diary entry for the same food id supplies the last
     * unit and quantity; otherwise the food's preferred unit and quantity are used.
     */
    public void onFoodClick(Integer pos, boolean shouldAddQty) {
        boolean flag = false;
        if (preSearchDataListView.getVisibility() != View.VISIBLE) {
            List<FoodEntity> filteredFoodList = mAdapter.getFoodSearchedList();

            // The first saved entry with the same id wins here; the empty-list check runs inside
            // the loop so `get(pos)` is never reached on an empty list.
            for (DietDiarySwipe diaryObj : savedData) {
                if (filteredFoodList != null && filteredFoodList.size() > 0 &&
                        Integer.parseInt(diaryObj.getFood_id()) ==
                        filteredFoodList.get(pos).getFood_Id()) {
                    meals.setFOODUNIT(diaryObj.getUnit());
                    meals.setQTY(Float.parseFloat(diaryObj.getQty()));
                    flag = true;
                    break;
                }
            }
            if (filteredFoodList != null && filteredFoodList.size() > 0) {
                meals.setFOODNAME(filteredFoodList.get(pos).getFood_name());
                meals.setFOODID(Long.parseLong(filteredFoodList.get(pos).getFood_Id() + ""));
                if (!flag) {
                    meals.setFOODUNIT(filteredFoodList.get(pos).getPrefunit());
                    meals.setQTY((float) filteredFoodList.get(pos).getPrefqty());
                }
                // A missing plan id becomes -1 before being narrowed to `int` for the profile
                // call.
                if (currentDietPlanId == null) {
                    currentDietPlanId = -1L;
                }
                Utility.openFoodProfile(getActivity(), "search_food",
                        meals, Float.parseFloat(filteredFoodList
                                .get(pos).getDiet_qty()), filteredFoodList
                                .get(pos).getDiet_unit(),
                        Long.parseLong(filteredFoodList
                                .get(pos).getFood_Id() + ""),
                        filteredFoodList.get(pos).getFood_name(),
                        workingDate, dietChart.ID, currentMealTime, Integer.parseInt(currentDietPlanId + ""),
                        tracker, shouldAddQty, false);
            }
        } else {
            // Pre-search rows built from diary entries, recent tab or tab 3's header, may lack
            // diet quantity, so the profile opens only when `getDiet_qty` is non-null.
            meals.setFOODNAME(preSearchedFoodData.get(pos).getFood_name());
            meals.setFOODID(Long.parseLong(preSearchedFoodData.get(pos).getFood_Id() + ""));

            // This loop does not stop at a match, so the last saved entry with the same id sets
            // the quantity and unit.
            for (DietDiarySwipe diaryObj : savedData) {
                if (Integer.parseInt(diaryObj.getFood_id()) == preSearchedFoodData.get(pos).getFood_Id()) {
                    meals.setQTY(Float.parseFloat(diaryObj.getQty()));
                    meals.setFOODUNIT(diaryObj.getUnit());
                    flag = true;
                }
            }

            if (!flag) {
                meals.setQTY((float) preSearchedFoodData.get(pos).getPrefqty());
                meals.setFOODUNIT(preSearchedFoodData.get(pos).getPrefunit());
            }
            if (currentDietPlanId == null) {
                currentDietPlanId = -1L;
            }
            if (preSearchedFoodData.get(pos) != null && preSearchedFoodData.get(pos).getDiet_qty() != null) {
                Utility.openFoodProfile(getActivity(), "search_food",
                        meals, Float.parseFloat(preSearchedFoodData.get(pos).getDiet_qty()),
                        preSearchedFoodData.get(pos).getDiet_unit(),
                        Long.parseLong(preSearchedFoodData.get(pos).getFood_Id() + ""),
                        preSearchedFoodData.get(pos).getFood_name(),
                        workingDate, dietChart.ID, currentMealTime, Integer.parseInt(currentDietPlanId + ""),
                        tracker, shouldAddQty, false);
            }
        }
    }

    /**
     * `true` shows the search list as it is. `false` shows the pre-search list with a new adapter,
     * then resets the full food list from its untouched copy under a new search adapter.
     * `mAdapter` ends on the search adapter when that copy is non-empty and on the pre-search
     * adapter otherwise.
     */
    public final void setData(boolean setFood) {
        if (setFood) {
            preSearchDataListView.setVisibility(View.GONE);
            searchListview.setVisibility(View.VISIBLE);
        } else {
            preSearchDataListView.setVisibility(View.VISIBLE);
            searchListview.setVisibility(View.GONE);
            if (getActivity() != null) {
                searchHistoryAdapter = new SearchBarAdapter(getActivity(), this, preSearchedFoodData, preSearchDataListView, savedData, tracker);
            }
            mAdapter = searchHistoryAdapter;
            preSearchDataListView.setAdapter(mAdapter);
            if (foodEntityData != null && foodEntityMain != null && foodEntityMain.size() > 0) {
                foodEntityData.clear();
                foodEntityData.addAll(foodEntityMain);
                mAdapter = new SearchBarAdapter(getActivity(), this, foodEntityData, searchListview, savedData, tracker);
                searchListview.setAdapter(mAdapter);
            }

        }
    }

    /**
     * Reloads diary entries for the current meal time and date and reorders them so entries whose
     * meal time matches `time` (case-insensitive) come first. For example, [Lunch A, Breakfast B,
     * Lunch C] with time Lunch becomes [A, C, B].
     */
    public List<DietDiarySwipe> getSavedData() {
        final List<DietDiarySwipe> data = CommonData.getSavedFoodData(time, session.getClientId(), workingDate);
        List<DietDiarySwipe> firstData = new ArrayList<>();
        List<DietDiarySwipe> secondData = new ArrayList<>();
        savedData.clear();
        for (DietDiarySwipe tempObj : data) {
            if (tempObj.getMeal_time().equalsIgnoreCase(time)) {
                firstData.add(tempObj);
            } else {
                secondData.add(tempObj);
            }
        }
        savedData.addAll(firstData);
        savedData.addAll(secondData);

        return savedData;
    }

    /**
     * Refreshes saved entries first because the recent tab and the food-click prefill both read
     * them, then loads either the category list or the tab list and switches the visible list.
     */
    public final void setPreSearchedData(int selectedTabPosition) {
        getSavedData();
        if (searchCategory != null && !searchCategory.equals("")) {
            // Search for category foods
            loadCategoryData();
        } else {
            setSelectedFoodSearchTab(selectedTabPosition);
        }
        // Only a null pre-search list shows the full search list; an empty but non-null list still
        // shows the empty pre-search view.
        boolean fullFood = preSearchedFoodData == null;
        setData(fullFood);
    }

    /**
     * "freeFood" reads the free foods list. Other categories read their own list and show the "no
     * items" label only when it is empty, not when it is null.
     */
    public final void loadCategoryData() {
        if (!searchCategory.equals("freeFood")) {
            preSearchedFoodData = CommonData.getCategoryData(searchCategory);
            if (preSearchedFoodData != null && preSearchedFoodData.size() == 0) {
                tvNoitemForCategory.setVisibility(View.VISIBLE);
            } else {
                tvNoitemForCategory.setVisibility(View.GONE);
            }
        } else {
            preSearchedFoodData = CommonData.getFreeFoods();
        }
    }

    /**
     * Builds the meal-time strip with touch disabled and selects the current meal, converting the
     * 1-based meal time to a 0-based position.
     */
    public final void setMeals() {
        mealTimes.clear();
        mealTimes = CommonData.getMealTimesList();

        MealTwoWayViewAdapter adapter = new MealTwoWayViewAdapter(getActivity(),
                R.layout.row_twowayview_mealtime, mealTimes);
        flTwoWayViewMealSearch.setAdapter(adapter);
        flTwoWayViewMealSearch.setEnabled(false);
        flTwoWayViewMealSearch.setHorizontalScrollBarEnabled(false);
        flTwoWayViewMealSearch
                .setOnItemClickListener((parent, view, position, id) -> {
                    // Stores the 0-based position directly and rebuilds the meal record for it.
                    currentMealTime = position;
                    getPlans(position, view);
                });
        flTwoWayViewMealSearch.setSelection(currentMealTime - 1);
    }

    /**
     * Maps positions 0 to 5 to their meal record classes; every other position, including negative
     * ones, becomes `SleepingTime`. The `view` argument is not read.
     */
    public final void getPlans(int position, View view) {
        if (position == 0) {
            meals = new WakingUp();
        } else if (position == 1) {
            meals = new Breakfast();
        } else if (position == 2) {
            meals = new MidMorningSnack();
        } else if (position == 3) {
            meals = new Lunch();
        } else if (position == 4) {
            meals = new EveningSnack();
        } else if (position == 5) {
            meals = new Dinner();
        } else {
            meals = new SleepingTime();
        }
    }

    /**
     * The host activity must implement both listener interfaces; a failed cast is rethrown with a
     * message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            sListener = (onSearchListener) activity;
            fragListener = (FragmentInteractionListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnDietDiaryRequestedListener.");
        }
    }

    /**
     * Implemented by the host activity to open the diet diary for the given chart content, date,
     * plan and 1-based meal time.
     */
    public interface onSearchListener {
        void searchTODietDiary(String dietChartContent, String workingDate, Long currentDietPlanId, int currentMealTime);
    }

    // Created for search tab
    public final void setFoodSearchTabLayout(TabLayout foodSearchTabs) {
        // Removing old tabs first keeps the ten tabs from doubling. Each tag equals its position,
        // and `onTabSelectAndReselect` reads the tag to pick the list.
        if (foodSearchTabs.getTabCount() > 0) {
            foodSearchTabs.removeAllTabs();
        }
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("RECENT").setTag(0));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("POPULAR").setTag(1));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("FREE").setTag(2));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("CHEAT").setTag(3));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("FRUITS").setTag(4));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("BREADS").setTag(5));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("RICE").setTag(6));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("POSSIBLE").setTag(7));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("CURRIES").setTag(8));
        foodSearchTabs.addTab(foodSearchTabs.newTab().setText("LEGUMES").setTag(9));
        // Reselecting a tab reloads its list the same way a new selection does, so tapping the
        // current tab clears the search and refreshes.
        foodSearchTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabSelectAndReselect(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelectAndReselect(tab);
            }
        });
    }

    /**
     * @param selectedTab tab selected by user
     */
    public final void setSelectedFoodSearchTab(int selectedTab) {
        // The first time the CHEAT tab (3) is chosen with the intro flag set, the flag is cleared
        // in memory and in the session, the host's tab bar is hidden and the tutorial image covers
        // the screen until it is tapped.
        if (foodSearchTabs != null) {
            foodSearchTabs.getTabAt(selectedTab);
            if (isFirstCheatMealTab && selectedTab == 3) {
                isFirstCheatMealTab = false;
                session.setHadCheatFoodIntro(false);
                hideLayoutParameter();
                tutorialImage.setVisibility(View.VISIBLE);
                tutorialImage.setOnClickListener(view -> {
                    setTabLayoutParameter();
                    tutorialImage.setVisibility(View.GONE);
                });

            }
        }
        // The list is cleared and refilled in place because adapters hold this same instance;
        // positions outside 0 to 9 fall back to recent foods.
        preSearchedFoodData.clear();
        switch (selectedTab) {
            case 0:
                prepareRecentSearchFoodData();
                break;
            case 1:
                List<FoodEntity> popularFoodData = CommonData.getPopularityData();
                if (popularFoodData != null && !popularFoodData.isEmpty()) {
                    preSearchedFoodData.addAll(popularFoodData);
                }
                break;
            case 2:
                List<FoodEntity> freeFoodsData = CommonData.getFreeFoods();
                if (freeFoodsData != null && !freeFoodsData.isEmpty()) {
                    preSearchedFoodData.addAll(freeFoodsData);
                }
                break;
            // The CHEAT tab starts with an instruction row that carries only a name, followed by
            // the cheat meals.
            case 3:
                FoodEntity foodEntity = new FoodEntity();
                foodEntity.setFood_name("Select one of the following options, only if you have eaten 3+ foods & it\u2019s difficult to log. Otherwise, log foods separately.");
                preSearchedFoodData.add(foodEntity);
                List<FoodEntity> cheatMealsData = CommonData.getCheatMealsData();
                if (cheatMealsData != null && !cheatMealsData.isEmpty()) {
                    preSearchedFoodData.addAll(cheatMealsData);
                }
                break;
            case 4:
                List<FoodEntity> fruitsData = CommonData.getFruits();
                if (fruitsData != null && !fruitsData.isEmpty()) {
                    preSearchedFoodData.addAll(fruitsData);
                }
                break;
            case 5:
                List<FoodEntity> breadData = CommonData.getBreads();
                if (breadData != null && !breadData.isEmpty())
                    preSearchedFoodData.addAll(breadData);
                break;
            case 6:
                List<FoodEntity> riceFoodData = CommonData.getRiceFood();
                if (riceFoodData != null && !riceFoodData.isEmpty()) {
                    preSearchedFoodData.addAll(riceFoodData);
                }
                break;
            case 7:
                List<FoodEntity> truweightsFoodsData = CommonData.getTruweightsFoods();
                if (truweightsFoodsData != null && !truweightsFoodsData.isEmpty())
                    preSearchedFoodData.addAll(truweightsFoodsData);
                break;
            case 8:
                List<FoodEntity> curriesData = CommonData.getCurries();
                if (curriesData != null && !curriesData.isEmpty()) {
                    preSearchedFoodData.addAll(curriesData);
                }
                break;
            case 9:
                List<FoodEntity> legumesData = CommonData.getLegumes();
                if (legumesData != null && !legumesData.isEmpty()) {
                    preSearchedFoodData.addAll(legumesData);
                }
                break;
            default:
                prepareRecentSearchFoodData();
                break;
        }
    }

    /**
     * Turns each saved diary entry into a lightweight food row with id, name, quantity and unit,
     * keeping the current-meal-first order from `getSavedData`. The id text must parse as an
     * integer.
     */
    public final void prepareRecentSearchFoodData() {
        getSavedData();
        for (DietDiarySwipe item : savedData) {
            FoodEntity foodEntity = new FoodEntity();
            foodEntity.setFood_Id(Integer.parseInt(item.getFood_id()));
            foodEntity.setFood_name(item.getFoodName());
            foodEntity.setFood_qty(item.getQty());
            foodEntity.setFood_unit(item.getUnit());
            preSearchedFoodData.add(foodEntity);
        }

    }

    /**
     * Hides the host's tab bar and gives the content frame the full weight of 1.0, so the tutorial
     * image fills the screen.
     */
    public final void hideLayoutParameter() {
        ((HomeActivity) getActivity()).getTabLayout().setVisibility(View.GONE);
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams frameParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, 0);
        frameParameters.weight = 1.0f;
        frameLayout.setLayoutParams(frameParameters);
    }

    /**
     * Restores the split of 0.88 for content and 0.12 for the tab bar, weights that add up to 1,
     * shows the tab bar again and hides the tutorial image; this also runs on every pause.
     */
    public final void setTabLayoutParameter() {
        FrameLayout frameLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams frameParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, 0);
        frameParameters.weight = 0.88f;
        frameLayout.setLayoutParams(frameParameters);
        HorizontalScrollView tabLayout = ((HomeActivity) getActivity()).getTabLayout();
        LinearLayout.LayoutParams tabParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, 0);
        tabParameters.weight = 0.12f;
        tabLayout.setLayoutParams(tabParameters);
        tabLayout.setVisibility(View.VISIBLE);
        tutorialImage.setVisibility(View.GONE);
    }

    /**
     * Clearing the search text fires the text watcher before the tab's list is loaded. The chosen
     * tab is stored in the session so the next `onCreateView` can reopen it.
     */
    public final void onTabSelectAndReselect(TabLayout.Tab tab) {
        if (searchBar != null) {
            searchBar.setText("");
        }
        try {
            Utility.hideKeyboard(getActivity());
            // Tabs without an integer tag skip loading, but the pre-search list is still shown
            // with a new adapter over whatever list is current.
            if (tab.getTag() != null) {
                int selectedTabPosition = (Integer) tab.getTag();
                setSelectedFoodSearchTab(selectedTabPosition);
                session.setSearchSelectedTab("SearchSelectedTab", selectedTabPosition);
            }
            preSearchDataListView.setVisibility(View.VISIBLE);
            searchListview.setVisibility(View.GONE);
            if (getActivity() != null) {
                searchHistoryAdapter = new SearchBarAdapter(getActivity(), this, preSearchedFoodData, preSearchDataListView, savedData, tracker);
            }
            preSearchDataListView.setAdapter(searchHistoryAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills up to three footer chips from the list's first three items and hides the chips that
     * have no item. Tapping a chip puts its text into the search box, which re-runs the search,
     * and records the choice for the original text. A non-empty list also sets
     * `isTextSuggestionFound` so later server results are ignored.
     */
    public final void setSuggestionText(final List<String> suggestions, final String searchedText) {
        if(suggestions != null && !suggestions.isEmpty()) {
            isTextSuggestionFound = true;
            if (suggestionLayout != null) {
                suggestionLayout.setVisibility(View.VISIBLE);
            }
            // Each chip's listener captures its own string and the original search text, so a
            // later suggestion list cannot change what an earlier tap saves.
            if (suggestions.size() > 0) {
                if (suggestion1 != null) {
                    final String s1 = suggestions.get(0);
                    suggestion1.setVisibility(View.VISIBLE);
                    suggestion1.setText(s1);
                    suggestion1.setOnClickListener(view -> {
                        searchBar.setText(s1);
                        searchBar.setSelection(searchBar.getText().length());
                        suggestionLayout.setVisibility(View.GONE);
                        searchListview.smoothScrollToPosition(0);
                        // to save the selected text by user in DB
                        saveSelectedSuggestion(s1, searchedText);
                    });
                }
            } else {
                if (suggestion1 != null) {
                    suggestion1.setVisibility(View.GONE);
                }
            }
            if (suggestions.size() > 1) {
                if (suggestion2 != null) {
                    final String s2 = suggestions.get(1);
                    suggestion2.setVisibility(View.VISIBLE);
                    suggestion2.setText(s2);
                    suggestion2.setOnClickListener(view -> {
                        searchBar.setText(s2);
                        searchBar.setSelection(searchBar.getText().length());
                        suggestionLayout.setVisibility(View.GONE);
                        searchListview.smoothScrollToPosition(0);
                        // to save the selected text by user in DB
                        saveSelectedSuggestion(s2, searchedText);
                    });
                }
            } else {
                if (suggestion2 != null)
                    suggestion2.setVisibility(View.GONE);
            }
            if (suggestions.size() > 2) {
                if (suggestion3 != null) {
                    final String s3 = suggestions.get(2);
                    suggestion3.setVisibility(View.VISIBLE);
                    suggestion3.setText(s3);
                    suggestion3.setOnClickListener(view -> {
                        searchBar.setText(s3);
                        searchBar.setSelection(searchBar.getText().length());
                        suggestionLayout.setVisibility(View.GONE);
                        searchListview.smoothScrollToPosition(0);
                        // to save the selected text by user in DB
                        saveSelectedSuggestion(s3, searchedText);
                    });
                }
            } else {
                if (suggestion3 != null)
                    suggestion3.setVisibility(View.GONE);
            }
        } else {
            if (suggestionLayout != null) {
                suggestionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns raw suggestions into at most three distinct phrases the database knows. Each phrase
     * keeps the first three words longer than two characters and is trimmed and lowercased. For
     * example, "Ice-cream of oats" gives "ice cream oats".
     */
    public final void showSuggestion(final List<String> suggestions){
        if(suggestions != null && !suggestions.isEmpty()){
            final List<String> newSuggestions = new ArrayList<>();
            int count = 0;
            // The loop stops after three accepted phrases, or at the end of the input; rejected or
            // duplicate phrases do not count.
            for(int i = 0; i < suggestions.size() && count < 3; i++){
                final String suggestion = suggestions.get(i);
                // Splitting on `\W` breaks at every non-word character, so hyphens and apostrophes
                // also separate words.
                final String[] words = suggestion.split("\\W");
                StringBuilder sentence = new StringBuilder();
                int wc = 0; // word count
                for(int i1 = 0; i1 < words.length && wc < 3; i1++) {
                    final String word = words[i1];
                    if(word.length() > 2) {
                        sentence.append(" ").append(word);
                        wc += 1;
                    }
                }
                // A suggestion with no word longer than two characters yields an empty phrase and
                // is skipped.
                if(sentence.length() > 0) {
                    StringBuilder candidate = new StringBuilder(sentence.toString().trim().toLowerCase());
                    if(CommonData.isSuggestedTextPresentInDb(candidate.toString()) &&
                            !newSuggestions.contains(candidate.toString())) {
                        newSuggestions.add(candidate.toString());
                        count += 1;
                    }
                }
            }
            setSuggestionText(newSuggestions, searchedText);
            storeSuggestion(newSuggestions);
        }
    }

    /**
     * Saves the shown phrases as one `QuickSuggestion` row for the last searched text so the same
     * text can reuse them from the database, and attaches the same details to crash reports as a
     * custom key.
     */
    public final void storeSuggestion(final List<String> suggestions) {
        if(searchedText != null && !searchedText.isEmpty() && suggestions != null && !suggestions.isEmpty()) {
            StringBuilder suggestedTxt = new StringBuilder();
            try{
                // Joins with ", ", so ["rice", "dal"] is stored as "rice, dal".
                for(int i = 0; i < suggestions.size(); i++) {
                    if(suggestedTxt.length() > 0) {
                        suggestedTxt.append(", ");
                        suggestedTxt.append(suggestions.get(i));
                    } else {
                        suggestedTxt = new StringBuilder(suggestions.get(i));
                    }
                }
                // The new row is marked unsent and stamped with the current time in milliseconds.
                final QuickSuggestion item = new QuickSuggestion();
                item.setClientId(session.getClientId());
                item.setSearchText(searchedText);
                item.setSuggestions(suggestedTxt.toString());
                item.setTimeStamp(System.currentTimeMillis());
                item.setSentFlag(false);
                item.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logging uses its own try block, so a failed database save still leaves the
            // crash-report key set.
            try{
                JSONObject logInfo = new JSONObject();
                logInfo.put("clientId", session.getClientId());
                logInfo.put("text", searchedText);
                logInfo.put("suggestionsText", suggestedTxt.toString());
                logInfo.put("timeStamp", System.currentTimeMillis());
                FirebaseCrashlytics.getInstance().setCustomKey("suggestions", logInfo.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the tapped suggestion on every stored row for the original search text. A row is
     * rewritten and marked unsent only when its selection is empty or differs, so repeating the
     * same tap writes nothing.
     */
    public final void saveSelectedSuggestion(final String selectedSuggestion, final String searchedTxt) {
        try {
            if(selectedSuggestion != null && !selectedSuggestion.isEmpty()
                    && searchedTxt != null && !searchedTxt.isEmpty()) {
                final List<QuickSuggestion> items = SugarRecord.find(QuickSuggestion.class,
                        "SEARCHTEXT = ?", searchedTxt);
                for(QuickSuggestion item : items) {
                    if(item != null) {
                        final String oldSelectedSuggestion = item.getSelected();
                        if(oldSelectedSuggestion == null || oldSelectedSuggestion.isEmpty() ||
                                !oldSelectedSuggestion.equals(selectedSuggestion)) {
                            item.setSelected(selectedSuggestion);
                            item.setSentFlag(false);
                            item.save();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only word-level results are handled, in `onGetSuggestions`; sentence-level results are
     * ignored.
     */
    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {

    }

    /**
     * Date dialog for the search screen. It reads and writes the parent's static `workingDate`, so
     * a picked date changes the date for every instance.
     */
    public static class DatePickerFragment extends DialogFragment {
        public DatePickerDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.d("selecetDateApp", "inside dialog");

            int year;
            int month;
            int day;
            final Calendar c = Calendar.getInstance();

            // The dialog opens on the working date when it parses as "dd-MM-yyyy", and on today
            // when the date is missing or does not parse.
            if (workingDate != null) {
                final SimpleDateFormat dateSdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                try {
                    final Date date = (Date) dateSdf.parse(workingDate);
                    final Calendar c1 = Calendar.getInstance();
                    c1.setTime(date);
                    year = c1.get(Calendar.YEAR);
                    month = c1.get(Calendar.MONTH);
                    day = c1.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }



            // On a picked date, the new date is stored in the static field and the session, and
            // the label and badge count are refreshed. The host's saved entries are reloaded, and
            // the RECENT tab list is rebuilt only when no category is set and tab 0 is selected.
            dialog = new DatePickerDialog(getActivity(),
                    R.style.DialogTheme, (view, yr, mn, dy) -> {
                final Calendar cx = Calendar.getInstance();
                cx.set(yr, mn, dy);
                final SimpleDateFormat dateSdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                final String dateStr = dateSdf.format(cx.getTime());
                final String yesterdayORTodayOrTomoarrow = Utility.formatToYesterdayOrTodayorTomorrow(cx.getTime());
                workingDate = dateStr;
                datePicker.setText(yesterdayORTodayOrTomoarrow);
                value = CommonData.sizeOfDietDiaryRecord(workingDate, session.getClientId());
                session.setWorkingDate(workingDate);
                final Fragment parent = getParentFragment();
                if (parent instanceof SearchFoodFragment) {
                    final SearchFoodFragment host = (SearchFoodFragment) parent;
                    host.getSavedData();
                    if ((searchCategory == null || searchCategory.equals("")) && host.foodSearchTabs != null
                            && host.foodSearchTabs.getSelectedTabPosition() == 0) {
                        host.setSelectedFoodSearchTab(0);
                    }
                }
                // Adapters are notified after the lists change so rows reflect the new date's
                // saved quantities.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                if (searchHistoryAdapter != null)
                    searchHistoryAdapter.notifyDataSetChanged();
                tvNotification.setText(value.toString());
            }, year, month, day);

            // Limit the selectable range to the last 15 days up to the end of today
            TimeUnit tu = TimeUnit.MILLISECONDS;
            // The earliest selectable date is now minus 15 days in milliseconds; the latest is the
            // end of today from `Utility.getEnd`, so future dates cannot be picked.
            if (tu.convert(15, TimeUnit.DAYS) > 0) {
                long twodaysgonetime = new Date().getTime() - tu.convert(15, TimeUnit.DAYS);
                long maxiumtime = new Date().getTime();
                if (twodaysgonetime >= 15) {
                    dialog.getDatePicker().setMinDate(maxiumtime - tu.convert(15, TimeUnit.DAYS));
                }
            } else {
                dialog.getDatePicker().setMinDate(new Date().getTime() - 1296000000L);
            }
            dialog.getDatePicker().setMaxDate(Utility.getEnd(new Date()).getTime());
            return dialog;
        }
    }

    /**
     * Pages of food search tips in the list footer. Each page is a new tips fragment that receives
     * its 0-based position under the "position" key.
     */
    public class SearchTipsAdapter extends FragmentStatePagerAdapter {
        public SearchTipsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new FoodSearchTipsFragment();
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                fragment.setArguments(bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The pager always has five tip pages, positions 0 to 4.
            return 5;
        }
    }

    /**
     * Copies the foods loaded by `HomeActivity` into this fragment's lists off the main thread,
     * then builds the list footer and attaches the search adapter on the main thread.
     */
    public class LoadFoodDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Replaces `pd` with a new dialog that is never shown, so the dismiss in
            // `onPostExecute` only runs if some other code showed it.
            pd = new ProgressDialog(getActivity());
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Both lists are cleared in place when they exist, so the adapters that hold them see
            // the new contents.
            if (foodEntityData != null) {
                foodEntityData.clear();
            } else {
                foodEntityData = new ArrayList<>();
            }
            if (foodEntityMain != null) {
                foodEntityMain.clear();
            } else {
                foodEntityMain = new ArrayList<>();
            }
            // Reads the food list already held by `HomeActivity`. If that list is null or empty,
            // both lists stay empty except for the trailing "SELECT" row.
            List<FoodEntity> list = HomeActivity.foodEntityData;
            if(list != null && !list.isEmpty()){
                foodEntityMain.addAll(list);
                foodEntityData.addAll(list);
            }
            // Adding "SELECT" food item at the end of the searchable list.
            FoodEntity mFoodEntity = new FoodEntity();
            // The "SELECT" row goes only into the searchable copy, making it one item longer than
            // `foodEntityMain`; `onCreateView` relies on this size difference.
            mFoodEntity.setFood_name("SELECT");
            foodEntityData.add(mFoodEntity);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            try {
                // Footer setup fails quietly if the activity is gone, since `getActivity()` is
                // used without a null check inside the try block.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footer = inflater.inflate(R.layout.list_footer, null, false);
                TextView tvAddFood = footer.findViewById(R.id.tv_suggestFood);
                noFoodFound = footer.findViewById(R.id.no_food_found_text);
                suggestionLayout =  footer.findViewById(R.id.suggestion_layout);
                suggestion1 = footer.findViewById(R.id.suggestion1);
                suggestion2 = footer.findViewById(R.id.suggestion2);
                suggestion3 = footer.findViewById(R.id.suggestion3);
                tvAddFood.setOnClickListener(v -> {
                    if (!searchBar.getText().toString().equals("")) {
                        final String msgForMail = "Hi, \nI would like to suggest the following food: " +
                                " " + searchBar.getText().toString() +
                                ".\n\nUser id: " + session.getEmailId();
                        Utility.sendEmail(getActivity(), Utility.SIGN_IN_TROUBLE_EMAIL_ID,
                                " Android : Please add the following food",
                                msgForMail);
                    } else {
                        Toast.makeText(getActivity(), "Please write food name for suggest.", Toast.LENGTH_SHORT).show();
                    }
                });
                setSearchTipsView(footer);
                searchListview.addFooterView(footer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is attached only if the list has none yet, so an adapter set earlier by
            // `setData` is kept.
            if (searchListview.getAdapter() == null && getActivity() != null) {
                mAdapter = new SearchBarAdapter(getActivity(), SearchFoodFragment.this,
                        foodEntityData, searchListview, savedData, tracker);
                searchListview.setAdapter(mAdapter);
            }


        }
    }

    /**
     * Receives the server's suggestion reply for message code 113 on the thread that created it,
     * the main thread in `onCreateView`, and passes the list under the "data" key to
     * `showSuggestion`.
     */
    @SuppressLint("HandlerLeak")
    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 113) {
                final Bundle bundle = msg.getData();
                if(bundle != null) {
                    final ArrayList<String> suggestions = bundle.getStringArrayList("data");
                    // A late server reply is dropped when a cached or spell-checker suggestion is
                    // already on screen for the current text.
                    if(!isTextSuggestionFound) {
                        showSuggestion(suggestions);
                    }
                }
            }
        }
    }

}
