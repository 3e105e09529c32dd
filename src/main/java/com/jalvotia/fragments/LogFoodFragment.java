/*
 * Builds the food-logging screen for one working date. The screen has a scrolling date bar grouped
 * by diet phase, a meal-plan chooser, an expandable list of meals for each meal time, a
 * health-dollar budget bar, intro tutorials and a "finish my day" action. onCreateView reads the
 * session and preferences, picks the diet chart covering the working date and wires the views.
 * onStart asks MainController for action 101, whose reply arrives in UIhandler and builds the date
 * bar, while onResume rebuilds the meal list through setPlanTabLayout. The fields workingDate,
 * dietChart, currentDietPlan and currentMealplanId are shared state that most methods read, and
 * tapping a date (dateBarSelection) rewrites all of them before rebuilding. Finishing a day checks
 * the date, the hour and the logged-food counts, then may complete a stored challenge activity and
 * report it to the server.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.DietPhaseAlertDialog;
import com.jalvotia.activities.DietPhaseDetailsFragment;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.NetworkStateReceiverListener;
import com.jalvotia.activities.PopUpSurveyHome1;
import com.jalvotia.activities.TWApp;
import com.jalvotia.adapter.LogFoodAdapter;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DataInteractionListner;
import com.jalvotia.models.tos.DateBar;
import com.jalvotia.models.tos.DietChart;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlanData;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.healthDollarTutorialItems;
import com.jalvotia.receivers.NetworkStateReceiver;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.ProcessMealGroup;
import com.jalvotia.utils.SegmentedProgressBar;
import com.jalvotia.utils.ServerOperations;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

/**
 * Implements NetworkStateReceiverListener so the receiver registered in onCreateView can show or
 * hide the offline banner, and DataInteractionListner so the meal-plan dialog can hand the chosen
 * plan name back through getResponseData.
 */
public class LogFoodFragment extends Fragment implements NetworkStateReceiverListener, DataInteractionListner {

    /**
     * Set to the host activity in onCreateView and used for preferences, fonts, dialogs and the
     * views built in code, so the helper methods below rely on onCreateView having run first.
     */
    public Context context;

    public ProgressBar progressBar;
    public SegmentedProgressBar healthDollorProgress;
    public TextView dollorBudget;
    public TextView dollorSpent;
    public ImageView doneButton;
    public RelativeLayout doneButtonLayout;
    public CirclePageIndicator indicator;
    public AutoScrollViewPager slide;
    public AutoScrollViewPager mealTutorialSlide;
    public RelativeLayout offlineAlert;
    /**
     * Both intro flags are read from the session in onCreateView. isFirstFoodQuantity chooses
     * which path showFoodDetailsOrCategorySearch takes, and that path sets it back to false once a
     * non-category food is opened.
     */
    public boolean isFirstAddFoodButton;
    public boolean isFirstFoodQuantity;
    public RelativeLayout dashboardMainLayout;
    public LayoutInflater inflater;
    public boolean healthDollarIntroflag;
    public Typeface latoBoldTypeface;
    public Typeface exoMedium;
    public Typeface latoSemiboldTypeface;
    public Typeface latoRegularTypeface;
    public ImageView tutorialImage;
    public ImageView tutorialImageSecond;
    public TextView tutorialNextButton;
    public TextView tutorialGotButton;
    public TextView finishMyDay;
    public TextView mealPlanTextView;
    public TextView changePlanTextView;
    public ImageView productImageView;
    /**
     * Glide callback for the product banner. On either outcome it hides the spinner that
     * setProductBanner turned on, and on failure it also removes the banner view. Returning false
     * leaves Glide's own handling of the result in place.
     */
    public RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            productImageView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }
    };
    public TwoWayView lvTest;
    /**
     * Set in onCreateView from the raw Calendar fields, unpadded and with Calendar.MONTH, which
     * counts from zero. It is part of the Glide cache key for the banner, and
     * updateFoodLogActivity compares it with currentChallengeDateStr.
     */
    public String todayDateStr;
    /**
     * Read from preferences in onCreateView. Only updateFoodLogActivity reads these two, to decide
     * whether a free user is on challenge day 2 or 4 today.
     */
    public int currentChallengeDay;
    public String currentChallengeDateStr;

    /**
     * Width of the date bar, captured in setDateBarAdapter. One seventh of it is the width of each
     * date cell, so the bar shows seven days across; it is 0 if read before the bar has been laid
     * out.
     */
    public int screenWidth;
    /**
     * Formats and parses every date string this screen passes to the session, CommonData and
     * Utility, so all of those keys use the dd-MM-yyyy form.
     */
    public SimpleDateFormat sdf;
    public MyTwoWayViewAdapter aItems;
    public ArrayList<String> mealPlanList;

    public List<Question> timeLineQuestions;

    /**
     * Chart whose date range covers workingDate, found with Utility.getExactDietChart. The Gson
     * annotations let it be serialized under the key DIET_CHART. dateBarSelection replaces it when
     * another date is picked.
     */
    @Expose
    @SerializedName("DIET_CHART")
    public DietChart dietChart;

    /**
     * All diet charts. getPhaseNameBasedOnDate and dateBarSelection search this list by date.
     */
    public List<DietChart> dietCharts;
    public String phaseName;
    /**
     * Challenge id sent in the completion request from updateFoodLogActivity and compared with
     * challenge_id in the action 163 reply. Its stored state is kept under the preference key
     * challengeDay4.
     */
    public final int challengeId = 4;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_food, container, false);
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // Everything below uses this context, including SessionManager, AppPreference and the font
        // loads, so it is assigned first.
        context = getActivity();
        session = new SessionManager(context);

        locale = AppPreference.getString("selectedLocale", context);

        // Builds todayDateStr from the day, month and year fields joined by dashes. Because the
        // month comes straight from Calendar.MONTH, this string differs from the dd-MM-yyyy
        // strings that sdf produces.
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DATE);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        todayDateStr = day + "-" + month + "-" + year;

        currentChallengeDateStr = AppPreference.getString("currentChallengeDate", context);
        currentChallengeDay = AppPreference.getInt("currentChallengeId", context);

        // The optional "selected" argument becomes activityDate. updateFoodLogActivity treats the
        // challenge activity as done when activityDate equals the working date.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("selected")) {
            activityDate = bundle.getString("selected");
        }

        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        // Exo is loaded from the assets folder; the Lato faces above come from font resources
        // through ResourcesCompat.
        exoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Exo2.0-Medium.otf");

        // The handler must exist before onStart, because onStart passes it to MainController as
        // the target for the action 101 reply.
        uiHandler = new UIhandler();
        webView = view.findViewById(R.id.pdfView);
        progressBar = view.findViewById(R.id.progress_bar);
        ImageView topHealthDollarImageView = view.findViewById(R.id.top_health_dollar_image_view);
        topHealthDollarImageView.setOnClickListener(v -> {
            if (fragListener != null) {
                fragListener.onFragmentInteraction("healthDolorList", null);
            }
        });
        // productImageView and progressBar are both assigned before setProductBanner runs, because
        // that method shows the spinner and loads into the banner view.
        productImageView = view.findViewById(R.id.product_banner_image_view);
        setProductBanner();
        topVideoCardView = view.findViewById(R.id.top_video_card_view);
        bottomVideoCardView = view.findViewById(R.id.bottom_video_card_view);
        ImageView topImageView = view.findViewById(R.id.top_video_image_view);
        ImageView bottomImageView = view.findViewById(R.id.bottom_video_image_view);
        // Any locale equal to "Hindi", ignoring case, gets the Hindi banner art; every other value
        // gets the default art. setProductBanner uses the same test.
        if ("Hindi".equalsIgnoreCase(locale)) {
            topImageView.setImageResource(R.drawable.food_banner_hi);
            bottomImageView.setImageResource(R.drawable.food_banner_hi);
        } else {
            topImageView.setImageResource(R.drawable.food_banner);
            bottomImageView.setImageResource(R.drawable.food_banner);
        }
        // Only one video card is visible. The top card shows until the stored flag is true, then
        // the bottom card shows. The flag is set when the top card is tapped, or in
        // getSwipedPlanData once any food is logged for the day.
        boolean isMealPlanTopVideoPlayed = AppPreference.getBoolean("isMealPlanTopVideoPlayed", context);
        if (isMealPlanTopVideoPlayed) {
            topVideoCardView.setVisibility(View.GONE);
            bottomVideoCardView.setVisibility(View.VISIBLE);
        } else {
            topVideoCardView.setVisibility(View.VISIBLE);
            bottomVideoCardView.setVisibility(View.GONE);
        }
        // Tapping the top card stores the flag and opens the video, but the cards swap only the
        // next time this view is created or getSwipedPlanData runs.
        topVideoCardView.setOnClickListener(v -> {
            AppPreference.putBoolean("isMealPlanTopVideoPlayed", true, context);
            openWatchVideoView();
        });
        bottomVideoCardView.setOnClickListener(v -> openWatchVideoView());
        TextView headingTextView = view.findViewById(R.id.log_food_heading_text_view);
        headingTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        mealPlanTextView = view.findViewById(R.id.meal_plan_text_view);
        changePlanTextView = view.findViewById(R.id.change_plan_text_view);
        mealPlanTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
        changePlanTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
        lview = view.findViewById(R.id.lv_dietphase_details);
        doneButton = view.findViewById(R.id.health_dollar_image_intro_done);
        doneButtonLayout = view.findViewById(R.id.health_dollar_image_intro_done_layout);
        indicator = view.findViewById(R.id.circle_indicator);
        slide = view.findViewById(R.id.intro_slide);
        mealTutorialSlide = view.findViewById(R.id.meal_tutorial_slide);
        offlineAlert = view.findViewById(R.id.offlineAlert);
        tutorialImage = view.findViewById(R.id.tutorial_image);
        tutorialImageSecond = view.findViewById(R.id.tutorial_image_second);
        tutorialNextButton = view.findViewById(R.id.tutorial_next_button);
        tutorialGotButton = view.findViewById(R.id.tutorial_got_button);
        tutorialNextButton.setTypeface(null, Typeface.BOLD);
        tutorialGotButton.setTypeface(null, Typeface.BOLD);
        dashboardMainLayout = view.findViewById(R.id.dashboard_main_layout);
        lvTest = view.findViewById(R.id.lvItems);
        finishMyDay = view.findViewById(R.id.finish_my_day);
        // The click is ignored unless the session has a working date and the alert manager exists;
        // alert is only created further down in this method.
        finishMyDay.setOnClickListener(v -> {
            String workingDate = session.getWorkingDate();
            if (context != null && workingDate != null && !workingDate.isEmpty() && alert != null) {
                finishMyDay(context, workingDate, alert);
            }
        });
        //fetch time line questions
        timeLineQuestions = Utility.getTimelineQues();

        // Utility.getLocalTime supplies the locale for this format. The same pattern is rebuilt
        // locally in several methods below.
        sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        // With no working date saved, today's date becomes the working date and is written back to
        // the session, so later session reads never see an empty value.
        workingDate = session.getWorkingDate();
        if (workingDate == null || workingDate.isEmpty()) {
            workingDate = sdf.format(new Date());
            session.setWorkingDate(workingDate);
        }
        Date workingDateInDate = null;
        // If parsing fails, workingDateInDate stays null and getExactDietChart is called with
        // null.
        try {
            workingDateInDate = sdf.parse(workingDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Formatting today and parsing it back gives midnight of today. compareTo with other
        // parsed dd-MM-yyyy dates then compares whole days, which setColorBasedOnHealthDollar
        // relies on.
        Date todayDate = new Date();
        String todayDateStr = sdf.format(todayDate);
        try {
            currentDate_DDMMYYYY = sdf.parse(todayDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // These two maps are created once here. getSwipedPlanData clears and refills them for each
        // working date, and the same map instances are passed to LogFoodAdapter.
        dietLogList = new HashMap<>();
        planWiseDietLogList = new HashMap<>();
        alert = new AlertDialogManager();
        isFirstAddFoodButton = session.getAddFoodButtonIntro();
        isFirstFoodQuantity = session.getFoodQuantityIntro();

        //get all diet charts
        dietCharts = Utility.getDietChartList();
        //get the diet chart for the working date
        dietChart = Utility.getExactDietChart(dietCharts, workingDateInDate);

        // Order matters: this call needs dietChart and picks currentMealplanId. getDietChartData
        // uses that id to find currentDietPlan and sets numDietPlans, and setMealPlanList loops up
        // to numDietPlans.
        setMealTimeAndHealthDollarIntro();

        getDietChartData();

        setMealPlanList(mealPlanTextView);

        // For a working date other than today, the budget comes from Utility for that date; for
        // today it is the cached healthDollorBudget preference. setHealthDollarView below reads
        // budgetValue, so it must be set first.
        if (!todayDateStr.equals(workingDate)) {
            budgetValue = Utility.getBudgetValueBasedOnWorkingDate(workingDate);
        } else {
            budgetValue = AppPreference.getInt("healthDollorBudget", getActivity());
        }
        setHealthDollarView(view);


        // The receiver calls networkAvailable or networkUnavailable on connectivity broadcasts.
        // onDestroyView unregisters it, so every view creation pairs one register with one
        // unregister.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        getActivity().registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // Looks for one modal rating survey to show. The loop stops after the first one is shown,
        // and a question whose JSON lacks "modal" or "type" throws JSONException inside the try
        // and is skipped.
        boolean isUnrespondedQuestionExist = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);
        if (timeLineQuestions.size() > 0 && isUnrespondedQuestionExist) {
            for (Question question : timeLineQuestions) {
                if (question.getQuestionType().equalsIgnoreCase("SURVEY") && Utility.isViewable(question)) {
                    String content = question.getContent();
                    try {
                        JSONObject contentJson = new JSONObject(content);
                        boolean modal = contentJson.getBoolean("modal");
                        String type = contentJson.getString("type");
                        if (modal && type.equalsIgnoreCase("rating")) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            PopUpSurveyHome1 surveyFragment = new PopUpSurveyHome1();
                            Bundle bt = new Bundle();
                            bt.putString("blogContent", content);
                            bt.putInt("questionId", question.getQuestionId());
                            bt.putString("verbiage", question.getVerbiage());
                            bt.putString("usertype", "paid");
                            bt.putString("from", "survey_rate_our_program");
                            surveyFragment.setCancelable(false);
                            surveyFragment.setArguments(bt);
                            surveyFragment.show(ft, "survey_rating_questions");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return view;
    }

    /**
     * Only fills currentMealplanId when it is null, so a plan chosen earlier is kept. Charts with
     * no plans, or with phase "No Phase", leave it null. phaseName prefers a non-empty DISPLAYNAME
     * over PHASE and is left untouched when dietChart is null. The health-dollar intro runs only
     * when Utility reports health dollars as visible.
     */
    public final void setMealTimeAndHealthDollarIntro() {
        //set the current meal time
        currentMealTime = Utility.getCurrentMealTime();

        //default to the first plan of the diet chart
        if (dietChart != null && dietChart.DIETPLAN.size() > 0 && !dietChart.PHASE.equalsIgnoreCase("No Phase") && currentMealplanId == null) {
            currentMealplanId = (long) dietChart.DIETPLAN.get(0).ID;
        }

        mealTimes = CommonData.getMealTimesList();

        //set phase name
        if (dietChart != null && dietChart.DISPLAYNAME != null && !dietChart.DISPLAYNAME.equals("")) {
            phaseName = dietChart.DISPLAYNAME;
        } else if (dietChart != null) {
            phaseName = dietChart.PHASE;
        }
        if (Utility.isHealthDollarVisible()) {
            healthDollarIntro();
        }
    }

    @Override
    public void networkAvailable() {
        // Hides the offline banner; networkUnavailable shows it again.
        offlineAlert.setVisibility(View.GONE);
    }

    @Override
    public void networkUnavailable() {
        offlineAlert.setVisibility(View.VISIBLE);
        // While offline, tapping the banner opens the system Settings screen.
        offlineAlert.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        });
    }

    /**
     * Stores today's date under dietshowntoday before showing anything. UIhandler checks that key,
     * so the diet-phase popup appears at most once per day. Bad JSON throws to the caller, and
     * missing title or message keys become empty strings through optString.
     */
    public final void showPopupAlert(String content) throws JSONException {

        AppPreference.putString("dietshowntoday", Utility.getTodayDate(),
                TWApp.appContext);

        JSONObject json = new JSONObject(content);
        String title = json.optString("title");
        String dialogContent = json.optString("message");


        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        DietPhaseAlertDialog dietPhaseAlert = new DietPhaseAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", dialogContent);

        dietPhaseAlert.setArguments(bundle);
        dietPhaseAlert.setCancelable(true);
        dietPhaseAlert.show(transaction, "home_screen_dialog");
    }

    /**
     * Builds the date bar. It covers 37 days, from 29 days before today to 7 days after, grouped
     * into DateBar items. A new group starts where the phase name changes and after every 7 dates.
     * previousPhase holds the last phase seen, and dummy holds the phase of the open group, or the
     * word dummy when no group is open. Each DateBar keeps a reference to its date list, so dates
     * appended after the group is added still appear in it. The adapter is attached and the bar is
     * scrolled to the working date.
     */
    public final void setDateBarAdapter() {

        String previousPhase = "temp";
        String dummy = "dummy";
        // Reading the width here means the bar must already be laid out. This method only runs
        // from UIhandler, after the view exists.
        screenWidth = lvTest.getWidth();

        List<DateBar> dateBarPhases = new ArrayList<DateBar>();
        Calendar cal = Calendar.getInstance();
        List<Date> phaseDateList = new ArrayList<Date>();

        //start 30 days before today
        cal.add(Calendar.DATE, -30);
        // The date moves forward one day before it is used, so the first date is 29 days ago and
        // the last is 7 days ahead.
        for (int i = 0; i < 37; i++) {
            cal.add(Calendar.DATE, 1);
            String phase = getPhaseNameBasedOnDate(sdf.format(cal.getTime()));
            boolean newgroup = true;

            // a divider is shown where the phase changes
            boolean phaseIndicator = !phase.equals(previousPhase);
            // A match with the open group's phase means this date continues the group. The phase
            // is blanked and newgroup is false, so no new DateBar is added.
            if (dummy.equals(phase)) {
                phaseDateList.add(cal.getTime());
                phase = "";
                newgroup = false;
            } else {
                // Starts a fresh list for a new group. For example, 10 days in phase A give a
                // group of 7 with a divider flag, then a group of 3 with no divider, because after
                // the cut previousPhase is still A.
                phaseDateList = new ArrayList<Date>();
                phaseDateList.add(cal.getTime());
                previousPhase = phase;
                dummy = phase;
            }

            // a group holds at most a week of dates
            if (phaseDateList.size() % 7 == 0) {
                previousPhase = dummy;
                dummy = "dummy";
            } else if (newgroup) {
                dateBarPhases.add(new DateBar(phase, phaseDateList, phaseIndicator));
            }
        }

        aItems = new MyTwoWayViewAdapter(getActivity(), R.layout.date_bar_view, dateBarPhases);
        lvTest.setAdapter(aItems);
        setWorkingDateInDateBar(dateBarPhases);
    }

    /**
     * Picks currentDietPlan: the plan whose ID equals currentMealplanId, or the first plan when no
     * id is set. If no plan matches, currentDietPlan keeps its old value. Any exception, such as a
     * null dietChart, is only logged and leaves the fields as they were.
     */
    public final void getDietChartData() {

        try {
            numDietPlans = dietChart.DIETPLAN.size();

            if (currentMealplanId != null) {
                for (DietPlanData dietPlan : dietChart.DIETPLAN) {
                    if (dietPlan.ID.longValue() == currentMealplanId.longValue()) {
                        currentDietPlan = dietPlan;
                        break;
                    }
                }
            } else {
                currentDietPlan = dietChart.DIETPLAN.get(0);
            }

        } catch (Exception e) {
            Log.e("diet plan", "Failed to get due to: " + e);
        }

    }

    /**
     * Adapter for the date bar, with one row per DateBar group. Each row lays out one fixed-width
     * cell per date and a header with the phase name.
     */
    public class MyTwoWayViewAdapter extends ArrayAdapter<DateBar> {

        public final Context mContext;
        public final int resId;
        public final List<DateBar> items;

        public MyTwoWayViewAdapter(Context mContext, int resource,
                                   List<DateBar> items) {
            super(mContext, resource, items);
            this.mContext = mContext;
            this.resId = resource;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DateBar getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position reports its own view type, and getViewTypeCount returns the item count. A
         * recycled row is therefore only handed back to the position it was built for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) mContext
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(resId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // A reused row may still carry the highlight from an earlier selection, so its
                // background is cleared.
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder = (ViewHolder) convertView.getTag();
            }

            // Date cells are rebuilt on every call, so old cells are removed first.
            holder.phaseLinearLayout.removeAllViews();

            List<Date> phaseDateList = items.get(position).getPhaseDateList();
            String phase = items.get(position).getPhase();
            int phaseSize = phaseDateList.size();
            // The " PHASE" suffix is added only when the group has a name and more than one date;
            // a one-day group shows the bare name.
            if (!phase.isEmpty() && (phaseSize > 1)) {
                phase = phase + " PHASE";
            }
            // Group width is one cell per date. For example, screenWidth 1080 gives 154-pixel
            // cells, so a 3-date group is 462 pixels wide.
            int linearWidth = (screenWidth / 7) * phaseSize;

            holder.phaseTextView.setTypeface(exoMedium);
            holder.phaseTextView.setWidth(linearWidth);
            holder.phaseTextView.setGravity(Gravity.CENTER);
            holder.phaseTextView.setText(phase);

            // The first group never shows a divider; later groups show one only when
            // setDateBarAdapter flagged a phase change.
            if (position != 0) {
                if (items.get(position).getPhaseIndicator()) {
                    holder.verticalDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.verticalDivider.setVisibility(View.GONE);
                }
            } else {
                holder.verticalDivider.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams linLayoutParam1 = holder.phaseLinearLayout.getLayoutParams();
            linLayoutParam1.width = linearWidth;

            int fiftyWidth = screenWidth / 7;

            LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                    fiftyWidth, LayoutParams.MATCH_PARENT);

            LayoutParams linLayoutParam3 = new LayoutParams(
                    fiftyWidth, LayoutParams.MATCH_PARENT);

            LinearLayout.LayoutParams linLayoutParam2 = new LinearLayout.LayoutParams(
                    fiftyWidth, fiftyWidth / 4);

            for (int x = 0; x < phaseDateList.size(); x++) {
                FrameLayout fl = new FrameLayout(context);
                fl.setLayoutParams(linLayoutParam);
                TextView dateText = new TextView(context);

                linLayoutParam3.setMargins(0, 0, 0, 30);
                dateText.setLayoutParams(linLayoutParam3);
                dateText.setGravity(Gravity.CENTER);
                dateText.setTypeface(exoMedium);
                fl.addView(dateText);
                Date dateString = phaseDateList.get(x);
                try {
                    // Formatting and parsing back drops the time of day, so the equality test with
                    // the working date compares calendar days only.
                    dateString = sdf.parse(sdf.format(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Utility.getDayName gives the index into Utility.weekDays, and the cell shows the
                // weekday name above the day of month.
                dateText.setText(Utility.weekDays[Utility.getDayName(dateString)] + "\n" + Utility.getDayofMonth(dateString));

                boolean withinRange = Utility.stringToDate("dd-MM-yyyy", workingDate).equals(dateString);

                // The working date's cell gets the yellow border and is remembered in lastColored,
                // so dateBarSelection can clear it when another date is tapped.
                if (withinRange) {
                    dateText.setTextColor(getResources().getColor(R.color.black));
                    dateText.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_border));
                    lastColored = dateText;
                } else {
                    dateText.setBackgroundColor(Color.TRANSPARENT);
                    dateText.setTextColor(getResources().getColor(R.color.date_slider_text_color_normal));
                }

                // Called after the highlight colours, so on today or past dates the finish-state
                // colour replaces the black text even on the selected cell.
                setColorBasedOnHealthDollar(dateText, dateString);
                holder.phaseLinearLayout.addView(fl);

                // The tag holds the original Date from the group list; the click handler passes it
                // to dateBarSelection.
                dateText.setTag(phaseDateList.get(x));
                dateText.setOnClickListener(view -> {
                    Date tempWorkingDate = (Date) view.getTag();
                    dateBarSelection(tempWorkingDate, view);
                });
            }

            return convertView;
        }
    }

    /**
     * Fills the expandable meal list from currentDietPlan. It needs a non-null currentDietPlan,
     * and mealTimes must have at least seven entries, because indexes 0 to 6 are read. Each
     * prepareGroup call pairs one plan section with one meal-time label, and only index 2 gets the
     * extra row.
     */
    public final void prepareListData() {

        List<String> mealList = new ArrayList<String>(mealTimes) ;


        // The adapter is rebuilt only while attached to an activity; it receives the maps and
        // authors list that getSwipedPlanData filled just before.
        if (getActivity() != null) {
            listAdapter = new LogFoodAdapter(this, mealList,
                    planWiseDietLogList, dietChart, currentDietPlan, webView, dietLogList, authors);
        }


        Boolean isExtra = false;

        ProcessMealGroup<?> pmg = new ProcessMealGroup<>(currentDietPlan.Breakfast,  currentDietPlan);
        prepareGroup(isExtra, mealList.get(0), pmg);

        ProcessMealGroup<?> pmg1 = new ProcessMealGroup<>(currentDietPlan.Lunch,  currentDietPlan);
        prepareGroup(isExtra, mealList.get(1), pmg1);

        ProcessMealGroup<?> pmg2 = new ProcessMealGroup<>(currentDietPlan.Dinner, currentDietPlan);
        prepareGroup(true, mealList.get(2), pmg2);

        ProcessMealGroup<?> pmg4 = new ProcessMealGroup<>( currentDietPlan.Lunch, currentDietPlan);
        prepareGroup(isExtra, mealList.get(3), pmg4);

        ProcessMealGroup<?> pmg5 = new ProcessMealGroup<>( currentDietPlan.EveningSnacks, currentDietPlan);
        prepareGroup(isExtra, mealList.get(4), pmg5);

        ProcessMealGroup<?> pmg6 = new ProcessMealGroup<>( currentDietPlan.Dinner, currentDietPlan);
        prepareGroup(isExtra, mealList.get(5), pmg6);

        ProcessMealGroup<?> pmg7 = new ProcessMealGroup<>( currentDietPlan.SleepingTime, currentDietPlan);
        prepareGroup(isExtra, mealList.get(6), pmg7);


        lview.setAdapter(listAdapter);
        // Every group is expanded, and the click listener below keeps them expanded by consuming
        // group clicks.
        for (int position = 0; position < listAdapter.getGroupCount(); position++) {
            lview.expandGroup(position);
        }

        // Group clicks are consumed so the groups stay expanded
        lview.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return true;
        });
        lview.setVisibility(View.VISIBLE);
        // currentMealTime counts from 1, so meal time 1 selects group 0. setPlanTabLayout sets it
        // to 1 when it is null, before this runs.
        lview.setSelectedGroup(currentMealTime - 1);
        // Sizes the list from its children so it shows all rows at once.
        Utility.setListViewHeightBasedOnChildren(lview, 1);
    }

    /**
     * Builds one group's child rows and tells the adapter which index holds each special row.
     * Every displayed item is followed by its divider object when the divider is AND, OR or
     * COMPULSORY; any other value adds nothing. For example, items X, Y with dividers OR then
     * another value give children X, OR, Y, then the meal row at 3, the frequency row at 4, and
     * the extra row at 5 when isExtra is true. An empty section gives a no-data row at 0, meal at
     * 1 and frequency at 2.
     */
    public final void prepareGroup(Boolean isExtra, String mealTime, final ProcessMealGroup<?> pmg) {

        pmg.process();
        List<Object> childList = new ArrayList<Object>();

        // dividerTypeList is read by the same index as displayList, so it must be at least as
        // long.
        List dividerList = pmg.dividerTypeList;

        if (pmg.displayList.size() > 0) {
            childList.clear();
            for (int i = 0; i < pmg.displayList.size(); i++) {
                childList.add(pmg.displayList.get(i));

                switch ((DietPhaseDetailsFragment.DividerType) dividerList.get(i)) {

                    case AND:
                        listAdapter.addAndSeparatorItem(mealTime, childList.size());
                        childList.add(dividerList.get(i));
                        break;

                    case OR:
                        listAdapter.addOrSeparatorItem(mealTime, childList.size());
                        childList.add(dividerList.get(i));
                        break;

                    case COMPULSORY:
                        listAdapter.addCompulsorySeparatorItem(mealTime, childList.size());
                        childList.add(dividerList.get(i));
                        break;

                    default:
                        break;
                }

            }
        } else {
            childList.clear();
            childList.add("dummy data");
            listAdapter.addNoDataItem(mealTime, 0);
        }

        listAdapter.addMealItem(mealTime, childList.size());
        childList.add("dummy data");
        listAdapter.addFreqItem(mealTime, childList.size());
        childList.add("dummy data");
        if (isExtra) {
            listAdapter.addExtraItem(mealTime, childList.size());
            childList.add("dummy data");
        }

        listAdapter.addItem(mealTime, childList);
    }

    /**
     * Opens the food profile for the current chart, plan and working date. Failures, such as a
     * null dietChart or currentDietPlan, are only printed.
     */
    public void openFoodProfileDietPhaseDetails(Object foodDetails, Float quantity, String unit, Long foodId,
                                                String mealTime, boolean isSwaped, boolean isFavourite, int position) {

        try {
            Utility.openFoodProfile(getActivity(), "actual", foodDetails, quantity, unit, foodId, mealTime,
                    workingDate, dietChart.ID, position, currentDietPlan.ID, null, isSwaped, isFavourite);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both listener interfaces; otherwise attaching fails
        // with the ClassCastException below.
        try {
            mListener = (DietPhaseDetailsFragment.onDietDiaryRequestedListener) context;
            fragListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnDietDiaryRequestedListener.");
        }
    }

    /**
     * Called when the fragment is no longer attached to its activity.  This
     * is called after {@link #onDestroy()}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listeners after detach is why click handlers check fragListener for null
        // before calling it.
        mListener = null;
        fragListener = null;
    }

    /**
     * Rebuilds the plan-dependent views. It restores the plan saved for this chart and date, sets
     * the bottom video card margins, labels the plan with a dropdown icon, reloads the logged
     * foods, enables or disables the plan chooser and finally rebuilds the meal list. onResume,
     * dateBarSelection, getResponseData and onActivityResult call it.
     */
    public void setPlanTabLayout() {

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The session key joins the chart ID and the working-date string, so each chart and day
        // keeps its own plan choice. The returned value is used as an index into DIETPLAN.
        int savedSelectedPlanId = session.getSelectedPlanId(dietChart.ID + workingDate);

        if (!phaseName.equalsIgnoreCase("No Phase") && dietChart != null) {
            changePlanTextView.setText(R.string.you_can_change);
            // With a phase, the bottom video card gets a negative top margin of 70 dp; the trial
            // branch below uses a 20 dp top margin instead.
            linLayoutParam.setMargins(Utility.convertToPixels(10, context), Utility.convertToPixels(-70, context), Utility.convertToPixels(10, context), Utility.convertToPixels(5, context));
            if (dietChart.DIETPLAN.get(savedSelectedPlanId) != null) {
                currentMealplanId = (long) dietChart.DIETPLAN.get(savedSelectedPlanId).ID;
                currentDietPlan = dietChart.DIETPLAN.get(savedSelectedPlanId);
            } else {
                currentMealplanId = (long) dietChart.DIETPLAN.get(0).ID;
                currentDietPlan = dietChart.DIETPLAN.get(0);
            }

        } else {
            changePlanTextView.setText(R.string.your_trial_pack);
            linLayoutParam.setMargins(Utility.convertToPixels(10, context), Utility.convertToPixels(20, context), Utility.convertToPixels(10, context), Utility.convertToPixels(5, context));
        }
        bottomVideoCardView.setLayoutParams(linLayoutParam);
        if (currentMealTime == null) {
            currentMealTime = 1;
        }
        // "PLAN" in the name becomes "Meal Plan" and two spaces are appended. The image span
        // covers only the last character. For example, "PLAN A" becomes "Meal Plan A  " with the
        // dropdown icon replacing the final space.
        if(currentDietPlan.PLAN_NAME!=null && !currentDietPlan.PLAN_NAME.isEmpty()) {
            ImageSpan image = new ImageSpan(context, R.drawable.dropdown_icon);
            String mealPlan = currentDietPlan.PLAN_NAME.replace("PLAN", "Meal Plan");
            mealPlan = mealPlan + "  ";
            SpannableString str = new SpannableString(mealPlan);
            int pos = mealPlan.length();
            str.setSpan(image, pos - 1, pos, 0);
            mealPlanTextView.setText(str);
        }else {
            mealPlanTextView.setText(R.string.no_meal_plan);
        }
        // Must run before the clickable test, because getSwipedPlanData sets isMealPlanClickable
        // and refills the maps that prepareListData hands to the adapter.
        getSwipedPlanData();
        // The chooser works only while nothing is logged for the day and a real phase is active;
        // otherwise the click listener is removed.
        if (isMealPlanClickable && !phaseName.equalsIgnoreCase("No Phase")) {
            mealPlanTextView.setOnClickListener(view -> {
                if (getActivity() instanceof HomeActivity) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The dialog gets this fragment and reports the chosen plan name back through
                    // getResponseData.
                    MealDialogFragment mealDialogFragment = new MealDialogFragment(this);
                    Bundle args = new Bundle();
                    args.putStringArrayList("meal_plan_list", mealPlanList);
                    mealDialogFragment.setArguments(args);
                    mealDialogFragment.show(transaction, "meal_plan_alert");
                }
            });
        } else {
            mealPlanTextView.setOnClickListener(null);
        }
        prepareListData();
    }

    @Override
    public void onResume() {
        super.onResume();

        Utility.setScreenName("LogFoodFragment");

        // Questions are reloaded on each resume, and each one-shot preference flag is cleared
        // before its sync starts, so one set flag triggers only one sync.
        timeLineQuestions = Utility.getTimelineQues();

        if (AppPreference.getBoolean("isFromPendingTask", getContext())) {
            AppPreference.putBoolean("isFromPendingTask", false, getContext());
            Utility.syncDataService("getPendingTask");
        }
        if (AppPreference.getBoolean("isFromMotivationForm", getContext())) {
            AppPreference.putBoolean("isFromMotivationForm", false, getContext());
            Utility.syncDataService("getMotivationForm");
        }

        // With no chart for the working date, the plan views and meal list are not rebuilt.
        if (dietChart != null) {
            setPlanTabLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; the null check there stops a second
     * unregister.
     */
    private NetworkStateReceiver networkStateReceiver;

    @Override
    public void onDestroyView() {
        // Unregistering here matches the register in onCreateView, so each new view registers a
        // fresh receiver.
        if (networkStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Asks MainController for action 101 on every start. The reply goes to uiHandler, which
        // rebuilds the date bar once the fragment is attached.
        MainController.getMainController().processAction(
                101, uiHandler, null);
    }

    /**
     * Shows the "read more" link. When tapped it opens the stored info URL in the web view
     * fragment only if the device is online, a listener is attached and the URL is non-empty;
     * offline it shows a toast instead.
     */
    public final void healthDollarReadMore(TextView readMore) {
        if (readMore != null) {

            readMore.setVisibility(View.VISIBLE);
            readMore.setOnClickListener(view -> {
                if (!Utility.isOffline(context)) {
                    String infourl = AppPreference.getString("health_dollar_info_url", context);

                    if (fragListener != null && infourl != null && !infourl.isEmpty()) {

                        Bundle bundle = new Bundle();
                        bundle.putString("webUrl", infourl);
                        bundle.putBoolean("tabLayout", true);

                        fragListener.onFragmentInteraction("webViewFragment", bundle);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Colours only dates on or before today: green when the day was finished for this client, red
     * otherwise. Future dates keep whatever colour the caller set.
     */
    public final void setColorBasedOnHealthDollar(TextView dateText, Date tempDate) {

        if (currentDate_DDMMYYYY != null && tempDate != null && tempDate.compareTo(currentDate_DDMMYYYY) <= 0) {

            boolean isFinishMyDayClicked = CommonData.getFinishMyDayBasedOnDate(sdf.format(tempDate), session.getClientId());

            if (isFinishMyDayClicked) {
                dateText.setTextColor(getResources().getColor(R.color.success));
            } else {
                dateText.setTextColor(getResources().getColor(R.color.red_p));
            }
            dateText.invalidate();
        }
    }

    /**
     * Switches the screen to a tapped date. Dates not covered by any chart are ignored with no
     * change. Otherwise the highlight moves to the tapped cell, the working date is saved, the
     * budget and progress bar are refreshed, and the chart, plan id, phase name and meal time are
     * reset before the plan views are rebuilt.
     */
    public final void dateBarSelection(Date tempWorkingDate, View view) {

        String selectedDate = (sdf.format(tempWorkingDate));
        if (Utility.getExactDietChart(dietCharts, tempWorkingDate) == null) {
            return;
        }
        if (lastColored != null) {
            lastColored.setBackgroundColor(Color.TRANSPARENT);
            lastColored.invalidate();
        }
        // view is the date TextView whose tag held the date; it becomes lastColored so the next
        // selection can clear it.
        view.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_border));
        workingDate = selectedDate;

        if (session != null) {
            session.setWorkingDate(workingDate);
        }

        budgetValue = Utility.getBudgetValueBasedOnWorkingDate(workingDate);
        setHealthDollorProgress();

        lastColored = view;

        dietChart = Utility.getExactDietChart(dietCharts, tempWorkingDate);

        // The first plan's id is set here, but setPlanTabLayout then replaces it with the plan
        // saved for this chart and date, falling back to the first plan.
        if (dietChart.DIETPLAN.get(0).ID == null) {
            currentMealplanId = null;
        } else {
            currentMealplanId = (long) dietChart.DIETPLAN.get(0).ID;
        }

        if (dietChart.DISPLAYNAME != null && !dietChart.DISPLAYNAME.equals("")) {
            phaseName = dietChart.DISPLAYNAME.toUpperCase();
        } else {
            phaseName = dietChart.PHASE.toUpperCase();
        }

        //set the current meal time
        currentMealTime = Utility.getCurrentMealTime();

        getDietChartData();
        setPlanTabLayout();
    }

    /**
     * Updates the budget text and progress bar for the working date. For example, budget 10 and
     * spent 4 give "6 left" and "4 spent", with 10 divisions of which 0 to 3 are enabled. Spent 12
     * gives -2 with the negative-balance text and 12 enabled indexes. With a budget of 0 or less,
     * nothing is updated.
     */
    public void setHealthDollorProgress() {

        int totalSpent = Utility.getHealthDollorValue(workingDate);

        if (dollorBudget != null && budgetValue > 0) {

            int left = budgetValue - totalSpent;
            if (left >= 0) {
                dollorBudget.setText(left + " " + getResources().getString(R.string.left));
            } else {
                dollorBudget.setText(left + " " + getResources().getString(R.string.negative_balance));
            }

            if (dollorSpent != null) {
                dollorSpent.setText(totalSpent + " " + getResources().getString(R.string.spent));
            }
            if (healthDollorProgress != null) {
                healthDollorProgress.setDivisions(budgetValue);
                healthDollorProgress.setDividerWidth(0);
                healthDollorProgress.setDividerEnabled(false);

                List<Integer> enabledSegments = new ArrayList<Integer>();

                if (totalSpent > 0) {
                    for (int i = 0; i < totalSpent; i++) {
                        enabledSegments.add(i);
                    }
                }
                healthDollorProgress.setEnabledDivisions(enabledSegments);
            }
        }
    }

    /**
     * Reloads the foods logged for the working date. dietLogList maps each index to its food id
     * and "MealTime" plus the index to its plan id. planWiseDietLogList maps the lower-cased food
     * id plus meal time to quantity and unit; for example, food "42" at "Lunch", 1.5 cup gives key
     * "42lunch" and value "1.5_cup".
     */
    public void getSwipedPlanData() {
        dietLogList.clear();
        planWiseDietLogList.clear();
        authors = CommonData.getSwipedPlanData(workingDate, session.getClientId());

        // Any logged food for the day locks the plan chooser; an empty or null result unlocks it.
        if (authors != null && authors.size() > 0) {
            isMealPlanClickable = false;
            for (int i = 0; i < authors.size(); i++) {
                dietLogList.put(i + "", Long.parseLong(authors.get(i).getFood_id()));

                if (authors.get(i).getFood_plan_id() != null) {
                    dietLogList.put("MealTime" + i, Long.parseLong(authors.get(i).getFood_plan_id()));
                }
                String qtyUnit = authors.get(i).getQty() + "_" + authors.get(i).getUnit();

                planWiseDietLogList.put(authors.get(i).getFood_id().toLowerCase() + authors.get(i).getMeal_time().toLowerCase(), qtyUnit);
            }
        } else {
            isMealPlanClickable = true;
        }

        boolean isMealPlanTopVideoPlayed = AppPreference.getBoolean("isMealPlanTopVideoPlayed", context);
        // Logging food also retires the top video card the first time, storing the same flag the
        // card's own click sets.
        if (!isMealPlanTopVideoPlayed && (dietLogList.size() > 0)) {
            AppPreference.putBoolean("isMealPlanTopVideoPlayed", true, context);

            topVideoCardView.setVisibility(View.GONE);
            bottomVideoCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs one of two intro flows. For the health-dollar intro, the slider shows first; Done shows
     * the first tutorial image, that image shows the second, and the second restores the normal
     * layout. For existing users only one tutorial image is shown. Both session flags are cleared
     * as soon as the flow starts, so it is not shown again even if the user leaves midway.
     */
    public final void healthDollarIntro() {
        boolean isHealthDollarIntro = session.getHealthDollarIntro();
        boolean isTutorialForExistingUser = session.getTutorialForExistingUser();
        if (isHealthDollarIntro) {
            showTutorial(true);
            doneButton.setOnClickListener(v -> {
                tutorialImage.setVisibility(View.VISIBLE);
                tutorialNextButton.setVisibility(View.VISIBLE);
                dashboardMainLayout.setVisibility(View.GONE);

                tutorialImage.setOnClickListener(v1 -> {
                    tutorialImageSecond.setVisibility(View.VISIBLE);
                    tutorialGotButton.setVisibility(View.VISIBLE);
                });
                tutorialImageSecond.setOnClickListener(v12 -> {
                    setTabLayoutParameter();
                });
            });

            session.setHealthDollarInfro(false);
            session.setTutorialForExistingUser(false);
        } else if (isTutorialForExistingUser) {
            hideLayoutParameter();

            tutorialImage.setVisibility(View.VISIBLE);
            tutorialNextButton.setVisibility(View.VISIBLE);
            dashboardMainLayout.setVisibility(View.GONE);

            tutorialImage.setOnClickListener(view -> {
                setTabLayoutParameter();
            });
            session.setTutorialForExistingUser(false);
        }
    }

    /**
     * Shows the five-page intro pager with its dot indicator and hides the date bar and tab
     * layout. The argument picks which pager is used; healthDollarIntro passes true. The
     * meal-tutorial pager's Done button restores the layout directly.
     */
    public void showTutorial(boolean isHealthDollarIntro) {
        healthDollarIntroflag = true;
        doneButtonLayout.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        hideLayoutParameter();

        // The indicator dot radius is 6 dp turned into pixels with the screen density.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setStrokeWidth(1);
        indicator.setRadius(6 * density);
        indicator.setFillColor(Color.BLACK);


        List<healthDollarTutorialItems> mListScreen = new ArrayList<>();
        mListScreen.add(new healthDollarTutorialItems(getString(R.string.dollar_title_one), getString(R.string.dollar_discription_one), R.drawable.imagex1));
        mListScreen.add(new healthDollarTutorialItems(getString(R.string.dollar_title_two), getString(R.string.dollar_discription_two), R.drawable.imagex2));
        mListScreen.add(new healthDollarTutorialItems(getString(R.string.dollar_title_three), getString(R.string.dollar_discription_three), R.drawable.imagex3));
        mListScreen.add(new healthDollarTutorialItems(getString(R.string.dollar_title_four), getString(R.string.dollar_discription_four), R.drawable.imagex4));
        mListScreen.add(new healthDollarTutorialItems(getString(R.string.dollar_title_five), getString(R.string.dollar_discription_five), R.drawable.imagex5));

        MyImgAdapter imgAdapter = new MyImgAdapter(context, mListScreen);

        if (isHealthDollarIntro) {
            slide.setVisibility(View.VISIBLE);
            slide.setAdapter(imgAdapter);
            // Pages advance automatically every 12000 ms, with the scroll animation slowed by a
            // factor of 3.
            slide.startAutoScroll(12000);
            slide.setInterval(12000);
            slide.setScrollDurationFactor(3);
            slide.setBorderAnimation(false);
            indicator.setViewPager(slide);
        } else {
            mealTutorialSlide.setVisibility(View.VISIBLE);
            mealTutorialSlide.setAdapter(imgAdapter);
            mealTutorialSlide.startAutoScroll(12000);
            mealTutorialSlide.setInterval(12000);
            mealTutorialSlide.setScrollDurationFactor(3);
            mealTutorialSlide.setBorderAnimation(false);
            indicator.setViewPager(mealTutorialSlide);

            doneButton.setOnClickListener(view -> setTabLayoutParameter());
        }
    }

    /**
     * Hides the date bar and gives the host's frame layout a height of 0 with weight 1, so it
     * takes all the space the tab layout had. The host must be a HomeActivity, because the
     * activity is cast without a check.
     */
    public final void hideLayoutParameter() {
        lvTest.setVisibility(View.GONE);
        FrameLayout ll = ((HomeActivity) getActivity()).getFrameLayout();

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, /* height */
                0);
        linLayoutParam.weight = 1;
        ll.setLayoutParams(linLayoutParam);
    }

    /**
     * Undoes hideLayoutParameter and the tutorial views. The frame gets weight 0.88 and the tab
     * layout 0.12, splitting the parent between them. Then it requests action 101 again so the
     * date bar, hidden during the tutorial, is rebuilt. Any exception is recorded to Crashlytics.
     */
    public final void setTabLayoutParameter() {
        try {
            if ((HomeActivity) getActivity() != null) {
                FrameLayout ll = ((HomeActivity) getActivity()).getFrameLayout();
                LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, /* height */
                        0);
                linLayoutParam.weight = 0.88f;
                ll.setLayoutParams(linLayoutParam);

                HorizontalScrollView tabLayout = ((HomeActivity) getActivity()).getTabLayout();

                linLayoutParam = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, /* height */
                        0);
                linLayoutParam.weight = 0.12f;
                tabLayout.setLayoutParams(linLayoutParam);

                tabLayout.setVisibility(View.VISIBLE);
                tutorialImage.setVisibility(View.GONE);
                tutorialNextButton.setVisibility(View.GONE);
                tutorialGotButton.setVisibility(View.GONE);
                tutorialImageSecond.setVisibility(View.GONE);
                dashboardMainLayout.setVisibility(View.VISIBLE);

                doneButtonLayout.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                slide.setVisibility(View.GONE);
                mealTutorialSlide.setVisibility(View.GONE);

                lvTest.setVisibility(View.VISIBLE);

                MainController.getMainController().processAction(
                        101, uiHandler, null);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Redraws the date bar cells, for example so finish-state colours change after a day is
     * finished.
     */
    public final void updateDateViewAdapter() {
        if (aItems != null) {
            aItems.notifyDataSetChanged();
        }
    }

    /**
     * Receives MainController replies for this screen. Action 101 builds the date bar, 134 may
     * show the daily diet-phase popup, and 163 is the reply to the challenge completion request
     * from updateFoodLogActivity.
     */
    public class UIhandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                // A reply can arrive after the fragment is detached; the date bar is then not
                // touched.
                if (getActivity() == null) {
                    return;
                }

                setDateBarAdapter();
            } else if (msg.what == 134) {
                if (getActivity() == null) {
                    return;
                }
                Bundle dataBundle = msg.getData();
                String plan = dataBundle.getString("data");

                // An empty body or "{}" means there is nothing to show. Otherwise the popup
                // appears only if it has not been shown today, according to the date
                // showPopupAlert stores.
                if (plan != null && !plan.isEmpty() && !plan.equalsIgnoreCase("{}")) {
                    try {
                        String dietshowntoday = AppPreference.getString("dietshowntoday", TWApp.appContext);
                        if (dietshowntoday == null || !dietshowntoday.equals(Utility.getTodayDate())) {
                            showPopupAlert(plan);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (msg.what == 163) {
                try {
                    Bundle dataBundle = msg.getData();
                    if (dataBundle != null) {
                        String result = dataBundle.getString("data");
                        if (result != null && !result.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(result);
                            int challenge_id = jsonObject.optInt("challenge_id");
                            // Only a reply for this screen's challenge id is applied. It removes
                            // the two top-level keys that updateFoodLogActivity added and saves
                            // the object again; the "complete" status inside activity_details
                            // stays.
                            if (LogFoodFragment.this.jsonObject != null && challengeId == challenge_id) {
                                LogFoodFragment.this.jsonObject.remove("activity_status");
                                LogFoodFragment.this.jsonObject.remove("activity_answer");
                                AppPreference.putString("challengeDay4", LogFoodFragment.this.jsonObject.toString(), context);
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
     * id is the zero-based meal index, so the meal time sent on is id + 1. Future working dates
     * and dates more than 15 days back show an alert. A date exactly 15 days back passes, because
     * the difference must exceed 15 days in milliseconds.
     */
    public void addFoodButtonClicked(int id, boolean isFavourite) {

        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        String todayDateStr = sdf.format(todayDate);

        Integer mealTime = id + 1;
        try {
            Date todayDate_DDMMYYYY = sdf.parse(todayDateStr);
            Date workingDate_DDMMYYYY = sdf.parse(session.getWorkingDate());

            if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) < 0) {
                alert.showAlertDialog(getActivity(), "Alert", getString(R.string.sorry_quantity_or_log_foods_for_future_dates), false);
            } else if (todayDate_DDMMYYYY.getTime() - workingDate_DDMMYYYY.getTime() > TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS)) {
                alert.showAlertDialog(getActivity(), "Alert", Utility.getModifiedDietText(context, 15), false);
            } else {
                mListener.dietPlanToSearch(session.getWorkingDate(), mealTime, currentMealplanId, "", isFavourite);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isFirstFoodQuantity set, the date is checked first: more than 15 days back alerts,
     * today or earlier continues, and a future date alerts. A category then opens a category
     * search in HomeActivity, with a null id sent as 0. A single food clears the flag and opens
     * its description. Without the flag, the food profile opens directly with no date checks.
     */
    public void showFoodDetailsOrCategorySearch(Context mContext, String fragementName, Object foodDetails, Float quantity, String unit, Long foodId,
                                                String criterion, String selectedDate, Integer displayCount, Integer position, Integer id,
                                                boolean isFavourite, boolean isTab) {
        if (isFirstFoodQuantity) {
            healthDollarIntroflag = true;
            Date todayDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            String todayDateStr = sdf.format(todayDate);

            FoodEntity foodEntities = null;

            if (foodId != null && !foodId.toString().isEmpty()) {
                foodEntities = FoodEntity.findById(foodId);
            }
            try {
                Date todayDate_DDMMYYYY = sdf.parse(todayDateStr);
                Date workingDate_DDMMYYYY = sdf.parse(selectedDate);

                // A future date gives a negative difference, so it passes this test and reaches
                // the future-date alert in the final else.
                if (todayDate_DDMMYYYY.getTime() - workingDate_DDMMYYYY.getTime() > TimeUnit.MILLISECONDS.convert(15, TimeUnit.DAYS)) {

                    new AlertDialogManager().showAlertDialog(mContext,
                            "Alert", Utility.getModifiedDietText(mContext, 15), false);
                } else if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) > 0 || todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) == 0) {

                    if (Utility.isFoodACategory(criterion, foodEntities)) {
                        if (mContext instanceof HomeActivity) {
                            Integer dietPlanId = id == null ? Integer.valueOf(0) : id;
                            ((HomeActivity) mContext).dietPlanToSearch(selectedDate, position, (long) dietPlanId.intValue(), criterion, false);
                        }
                    } else {
                        isFirstFoodQuantity = false;
                        session.setFoodQuantityInfro(isFirstFoodQuantity);
                        dashboardMainLayout.setVisibility(View.VISIBLE);
                        Utility.dietFoodDescriptionInDietChart(mContext, fragementName, foodDetails, displayCount, quantity, unit, foodId, criterion, selectedDate, position,
                                id, null, isTab);

                        // Replacing the listener with an empty one makes taps on the tutorial
                        // image do nothing from now on.
                        tutorialImage.setOnClickListener(view -> {
                        });
                    }
                } else {
                    alert.showAlertDialog(mContext, "Alert", getString(R.string.sorry_quantity_or_log_foods_for_future_dates), false);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {

            Utility.openFoodProfile(mContext, fragementName, foodDetails, quantity, unit, foodId, criterion, selectedDate, displayCount,
                    position, id, null, isFavourite, isTab);
        }
    }

    /**
     * Returns the upper-cased display name or phase of the first chart whose range covers the
     * given dd-MM-yyyy date, or "" when none does. STARTDATE and ENDDATE are millisecond strings;
     * formatting and re-parsing them removes the time of day, so the range test works on whole
     * days. originalEndDate ends up holding the end date of the last chart examined.
     */
    public final String getPhaseNameBasedOnDate(String workingDate2) {
        String phase = "";

        if (dietCharts != null) {
            for (DietChart dietChart : dietCharts) {
                originalEndDate = Long.parseLong(dietChart.ENDDATE);
                String startDateStr = sdf.format(new Date(Long.parseLong(dietChart.STARTDATE)));
                String endDateStr = sdf.format(new Date(Long.parseLong(dietChart.ENDDATE)));
                try {
                    if (Utility.isWithinRange(sdf.parse(startDateStr), sdf.parse(endDateStr), sdf.parse(workingDate2))) {
                        if (dietChart.DISPLAYNAME != null && !dietChart.DISPLAYNAME.equals("")) {
                            phase = dietChart.DISPLAYNAME.toUpperCase();
                        } else {
                            phase = dietChart.PHASE.toUpperCase();
                        }
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return phase;
    }

    /**
     * Shows the finish button only when all of these hold: visibility is requested, the working
     * date is past or it is after 19:00 today, a client id and working date exist, the day is not
     * already finished, and at least 5 items are logged with at least 1 at dinner. Any failed
     * condition hides it.
     */
    public void setFinishMyDayVisiblity(boolean isVisible) {
        if (finishMyDay != null) {
            if (isVisible) {
                String clientId = session.getClientId();
                boolean isTodaysDinnerOver = isToday7pmDone();
                if (isTodaysDinnerOver) {
                    if (clientId != null && !clientId.isEmpty()) {
                        if (workingDate != null && !workingDate.isEmpty()) {
                            boolean isFinishMyDayClicked = CommonData.getFinishMyDayBasedOnDate(workingDate, clientId);
                            if (!isFinishMyDayClicked) {
                                int swipedPlanCount = CommonData.getSwipedPlanDataCount(workingDate, clientId);
                                int swipedPlanDinnerCount = CommonData.getSwipedPlanDataCountDinner(workingDate, clientId);
                                if (swipedPlanCount >= 5 && swipedPlanDinnerCount >= 1) {
                                    finishMyDay.setVisibility(View.VISIBLE);
                                } else {
                                    finishMyDay.setVisibility(View.GONE);
                                }
                            } else {
                                finishMyDay.setVisibility(View.GONE);
                            }
                        } else {
                            finishMyDay.setVisibility(View.GONE);
                        }
                    } else {
                        finishMyDay.setVisibility(View.GONE);
                    }
                } else {
                    finishMyDay.setVisibility(View.GONE);
                }
            } else {
                finishMyDay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishes the working day. An already finished day, a future date, or today before 19:00 each
     * show an alert. Otherwise at least 5 logged items are required. If Utility reports unlogged
     * major meals, a Yes/No dialog asks to confirm; otherwise the day is finished at once. Both
     * paths send the finish to the server, show a toast and redraw the date bar.
     */
    public void finishMyDay(Context mContext, String workingDate,
                            AlertDialogManager alert) {

        String clientId = session.getClientId();
        boolean isFinishMyDayClicked = CommonData.getFinishMyDayBasedOnDate(workingDate, clientId);

        if (!isFinishMyDayClicked) {

            Utility.playSound(mContext);

            Date todayDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            String todayDateStr = sdf.format(todayDate);
            try {
                Date todayDate_DDMMYYYY = sdf.parse(todayDateStr);
                Date workingDate_DDMMYYYY = sdf.parse(session.getWorkingDate());

                if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) > 0 || todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) == 0) {

                    Calendar cal = Calendar.getInstance();

                    // Passes for any earlier date, or for today from 19:00 on.
                    if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) != 0 || cal.get(Calendar.HOUR_OF_DAY) >= 19) {
                        int foodCount = CommonData.getSwipedPlanDataCount(workingDate, clientId);

                        if (foodCount >= 5) {
                            String s = Utility.getFoodNotLogMessage();
                            if (!s.isEmpty()) {
                                String message = "You have not logged food for major meals " + s + ". Are you sure you skipped that meal?";

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", (dialog, id) -> {

                                            // The list is read again when Yes is pressed, so food
                                            // logged while the dialog was open is counted.
                                            List<DietDiarySwipe> foodList = CommonData.getSwipedPlanData(session.getWorkingDate(), session.getClientId());

                                            // Runs before the empty check; a true result means the
                                            // challenge coin dialog was shown, and the
                                            // gamification popups below are then skipped.
                                            boolean isPerformedDay4Activity = updateFoodLogActivity();

                                            if (foodList == null || foodList.size() == 0) {
                                                alert.showAlertDialog(mContext, "Alert", getString(R.string.you_have_not_logged_any_food_for_this_day), false);
                                            } else {
                                                String workingDateObj = session.getWorkingDate();
                                                int budgetValue = Utility.getBudgetValueBasedOnWorkingDate(workingDateObj);
                                                int totalSpent = Utility.getHealthDollorValue(workingDate);

                                                // With a positive stored count, a count of 1 or a
                                                // multiple of 7 shows the finish-day image instead
                                                // of the gamification popup. For example, count 14
                                                // shows the image and count 3 the popup. A count of
                                                // 0 or less takes the popup branch.
                                                int mCount = AppPreference.getInt("FINISH_MY_DAY_COUNT", context);
                                                if (mCount > 0) {
                                                    boolean isFinishMyDaySeventhTime = checkModOfFinishMyDay(mCount);
                                                    if (!isFinishMyDaySeventhTime && mCount != 1) {
                                                        if (!isPerformedDay4Activity) {
                                                            Utility.healthDollarGamification(workingDate, mContext, budgetValue);
                                                        }
                                                    } else {
                                                        boolean isUnderBudget = true;
                                                        // Spending up to 25% over budget still counts as
                                                        // under budget. For example, budget 20 allows 25
                                                        // spent, while 26 does not.
                                                        if (totalSpent > budgetValue * 1.25) {
                                                            isUnderBudget = false;
                                                        }
                                                        Utility.setFirebaseProperties(getActivity(), "MEAL_SCREEN",
                                                                "FINISHMYDAY_ANIMATION_EVENT", "ENROLLMENT_SCREEN", "PAID_USER");
                                                        Utility.showFinishMydayImage(mContext, mCount, workingDate,
                                                                budgetValue, isUnderBudget);
                                                    }
                                                } else {
                                                    if (!isPerformedDay4Activity) {
                                                        Utility.healthDollarGamification(workingDate, mContext, budgetValue);
                                                    }
                                                }

                                                ServerOperations.finishMyDay(session.getWorkingDate(),
                                                        session.getClientId());

                                                Toast.makeText(mContext, getString(R.string.thanks_your_day_is_finished_now), Toast.LENGTH_SHORT).show();

                                                updateDateViewAdapter();
                                            }

                                        })
                                        .setNegativeButton("No", (dialog, id) -> dialog.cancel());

                                builder.create().show();

                            } else {
                                try {
                                    JSONObject event = new JSONObject();
                                    // The event carries the stored count plus one.
                                    event.put("total_count_finish_my_day", AppPreference.getInt("FINISH_MY_DAY_COUNT", TWApp.appContext) + 1);
                                    Utility.postNotifyVisitorEvents(getContext(), "food_log", event, "10", "1");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                                ServerOperations.finishMyDay(session.getWorkingDate(),
                                        session.getClientId());

                                Toast.makeText(mContext, getString(R.string.thanks_your_day_is_finished_now), Toast.LENGTH_SHORT).show();

                                updateDateViewAdapter();

                                boolean isPerformedDay4Activity = updateFoodLogActivity();
                                if (!isPerformedDay4Activity) {
                                    Utility.healthDollarGamification(workingDate, mContext,
                                            Utility.getBudgetValueBasedOnWorkingDate(session.getWorkingDate()));
                                }
                            }
                        } else {
                            alert.showAlertDialog(mContext, "Alert",
                                    "You have not logged 5 food items on this day. You need to log atleast 5 items in a day to Finish Logging.",
                                    false);


                        }
                    } else {
                        alert.showAlertDialog(mContext, "Alert",
                                "For current date, You cannot finish your day before 7pm. ",
                                true);
                    }
                } else {
                    alert.showAlertDialog(mContext, "Alert", getString(R.string.you_cannot_finish_day_for_a_future_date), false);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            alert.showAlertDialog(mContext, "Alert",
                    getString(R.string.already_marked_your_day_as_finished),
                    true);
        }
    }

    /**
     * True for multiples of 7, such as 7 or 14. It is also true for 0, but callers reach it only
     * when the count is above 0.
     */
    public final boolean checkModOfFinishMyDay(int mCount) {
        return mCount % 7 == 0;
    }

    /**
     * Returns false only when the working date is today and the hour is before 19. Past or future
     * working dates, later hours and parse failures all return true.
     */
    public final boolean isToday7pmDone() {
        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        String todayDateStr = sdf.format(todayDate);
        try {
            Date todayDate_DDMMYYYY = sdf.parse(todayDateStr);
            Date workingDate_DDMMYYYY = sdf.parse(session.getWorkingDate());

            if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) > 0 || todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) == 0) {

                Calendar cal = Calendar.getInstance();

                if (todayDate_DDMMYYYY.compareTo(workingDate_DDMMYYYY) == 0 && cal.get(Calendar.HOUR_OF_DAY) < 19) {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Passed to LogFoodAdapter with the other list data; the view comes from R.id.pdfView in
     * onCreateView.
     */
    public WebView webView;

    public LogFoodAdapter listAdapter;
    public ExpandableListView lview;
    /**
     * Date from the "selected" argument, compared with the working date in updateFoodLogActivity.
     */
    public String activityDate;

    public UIhandler uiHandler;
    /**
     * Both listeners are the host activity, set in onAttach and cleared in onDetach.
     */
    public DietPhaseDetailsFragment.onDietDiaryRequestedListener mListener;
    public FragmentInteractionListener fragListener;

    /**
     * Health-dollar budget for the working date, set in onCreateView, dateBarSelection and nowhere
     * else in this class; setHealthDollorProgress skips its update when this is 0 or less.
     */
    public int budgetValue;

    /**
     * Reads the banner settings stored as JSON. With no stored value nothing changes; with
     * show_popup false the banner is hidden. Hindi users get the Hindi image URL, falling back to
     * the default when it is empty. The Glide signature joins todayDateStr and the URL, so the
     * cached image is reused only for the same day and URL. Parse errors are recorded to
     * Crashlytics.
     */
    public final void setProductBanner() {
        String bannerJson = AppPreference.getString("productBannerContent", context);
        if (bannerJson != null && !bannerJson.isEmpty()) {
            try {
                JSONObject bannerObject = new JSONObject(bannerJson);
                boolean showPopup = bannerObject.optBoolean("show_popup");
                if (showPopup) {
                    productImageView.setVisibility(View.VISIBLE);
                    String bannerUrl;
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        bannerUrl = bannerObject.optString("offer_banner_url_hi");
                        if (bannerUrl.isEmpty()) bannerUrl = bannerObject.optString("offer_banner_url");
                    } else {
                        bannerUrl = bannerObject.optString("offer_banner_url");
                    }
                    String link = bannerObject.optString("product_page_link");
                    String eventName = bannerObject.optString("event_name");

                    progressBar.setVisibility(View.VISIBLE);

                    Glide.with(context).load(bannerUrl).signature(new ObjectKey(todayDateStr + "_" + bannerUrl)).listener(requestListener).into(productImageView);

                    // A tap opens the product link in the web view in landscape, only when online,
                    // a listener is attached and the link is non-empty; the event is tracked first
                    // when an event name is set.
                    productImageView.setOnClickListener(v -> {
                        if (!Utility.isOffline(context)) {
                            if (fragListener != null && !link.isEmpty()) {
                                if (!eventName.isEmpty()) {
                                    Utility.postEventTracker(eventName, "CLICK", context);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("webUrl", link);
                                bundle.putString("orientation", "landscapeRequired");
                                bundle.putBoolean("arg_notification", true);

                                fragListener.onFragmentInteraction("webViewFragment", bundle);
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    productImageView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a phase page URL in the web view fragment, with the tab layout kept, when a listener
     * is attached.
     */
    public void openPhaseDetails(String phaseUrl) {
        if (fragListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", phaseUrl);
            bundle.putBoolean("tabLayout", true);

            fragListener.onFragmentInteraction("webViewFragment", bundle);
        }
    }

    /**
     * Lists plan names for the chooser dialog, using numDietPlans from getDietChartData. Charts
     * whose phase is "No Phase" leave the list empty.
     */
    public final void setMealPlanList(TextView mealTabText) {
        mealPlanList = new ArrayList<>();
        for (int x = 0; x < numDietPlans; x++) {
            DietPlanData dietPlan = dietChart.DIETPLAN.get(x);
            if (!dietChart.PHASE.equalsIgnoreCase("No Phase")) {
                mealPlanList.add(dietPlan.PLAN_NAME);
            }
        }
    }

    @Override
    public void getResponseData(String selectedMealPlan, String responseData) {

        this.selectedMealPlan = selectedMealPlan;

        if (selectedMealPlan != null && mealPlanList != null && mealPlanList.size() > 1) {
            for (int meal = 0; meal < mealPlanList.size(); meal++) {
                if (this.selectedMealPlan.equalsIgnoreCase(mealPlanList.get(meal))) {
                    session.setSelectedPlanId(dietChart.ID + workingDate, meal);
                    break;
                }
            }

            setPlanTabLayout();
        }

    }

    public String selectedMealPlan;
    /**
     * Keys are lower-cased food id plus meal time, values are quantity and unit joined by "_"; see
     * getSwipedPlanData.
     */
    public Map<String, String> planWiseDietLogList;

    public Map<String, Object> dietLogList;
    public SessionManager session;


    public AlertDialogManager alert;

    public CardView topVideoCardView;
    public CardView bottomVideoCardView;
    public int numDietPlans;
    public DietPlanData currentDietPlan;
    /**
     * Meal time numbered from 1; prepareListData selects group currentMealTime - 1.
     */
    public Integer currentMealTime;
    public List<String> mealTimes;
    /**
     * ID of the plan shown for the working date, or null when the chart has no usable plan.
     * addFoodButtonClicked passes it to the food search.
     */
    public Long currentMealplanId;

    public long originalEndDate;

    /**
     * Cell currently shown with the yellow border in the date bar.
     */
    public View lastColored;

    /**
     * Midnight of today, parsed in onCreateView. Dates after it are not coloured by finish state.
     */
    public Date currentDate_DDMMYYYY;
    public String workingDate;
    /**
     * Foods logged for the working date and client, reloaded by getSwipedPlanData.
     */
    public List<DietDiarySwipe> authors;

    public boolean isMealPlanClickable;
    public String locale;
    /**
     * -1 means no meal time was handed back by the food search.
     */
    public int mealTimeForAdd = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 110 with an OK result, the meal time stored by the other screen is read and
        // reset to -1, so it is used once. The plan views and budget bar are then refreshed so the
        // new log shows.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            mealTimeForAdd = AppPreference.getInt("mealTimeForAdd", context);
            AppPreference.putInt("mealTimeForAdd", -1, context);
            if (mealTimeForAdd != -1) {
                currentMealTime = mealTimeForAdd;
            }

            setPlanTabLayout();
            setHealthDollorProgress();
        }
    }

    /**
     * Holds the row views found once per inflated row, reused through the row's tag.
     */
    public static class ViewHolder {
        public final TextView phaseTextView;
        public final View verticalDivider;
        public final LinearLayout phaseLinearLayout;

        public ViewHolder(View view) {
            phaseTextView = view.findViewById(R.id.text1);
            verticalDivider = view.findViewById(R.id.divider_view);
            phaseLinearLayout =  view.findViewById(R.id.layout2);
        }
    }

    /**
     * Pager adapter for the intro slides. Each page is inflated when needed and removed when
     * destroyed; instantiateItem returns the page view itself, so isViewFromObject compares it
     * directly.
     */
    public static class MyImgAdapter extends PagerAdapter {
        public Context mContext;
        public List<healthDollarTutorialItems> mListScreen;

        public MyImgAdapter(Context mContext, List<healthDollarTutorialItems> mListScreen) {
            this.mContext = mContext;
            this.mListScreen = mListScreen;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutScreen = layoutInflater.inflate(R.layout.health_dollar_items, null);

            ImageView imgSlide = layoutScreen.findViewById(R.id.intro_img);
            TextView title = layoutScreen.findViewById(R.id.intro_title);
            TextView description = layoutScreen.findViewById(R.id.intro_description);
            title.setTypeface(null, Typeface.BOLD);
            description.setTypeface(null, Typeface.BOLD);

            title.setText(mListScreen.get(position).getTitle());
            description.setText(mListScreen.get(position).getDescription());
            imgSlide.setImageResource(mListScreen.get(position).getScreenImg());

            container.addView(layoutScreen);
            return layoutScreen;
        }

        @Override
        public int getCount() {
            return mListScreen.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Finds the group and the index within it of the working date, then scrolls so that date lands
     * in the middle of the seven visible cells. For example, index 0 gives offset 3, which places
     * the group three cell widths in from the left edge. Index 3 is already central and keeps
     * offset 0. Groups hold at most 7 dates, so every index from 0 to 6 is covered. Errors are
     * only printed.
     */
    public final void setWorkingDateInDateBar(List<DateBar> dateBarPhases) {
        try {
            for (int i = 0; i < dateBarPhases.size(); i++) {
                List<Date> datesList = dateBarPhases.get(i).getPhaseDateList();
                for (int j = 0; j < datesList.size(); j++) {
                    Date sDate = sdf.parse(sdf.format(datesList.get(j)));
                    Date wDate = Utility.stringToDate("dd-MM-yyyy", workingDate);
                    if (sDate != null && sDate.equals(wDate)) {
                        // shift the bar so the working date sits in the middle of the week
                        int offset = 0;
                        switch (j) {
                            case 0:
                                offset = 3;
                                break;
                            case 1:
                                offset = 2;
                                break;
                            case 2:
                                offset = 1;
                                break;
                            case 4:
                                offset = -1;
                                break;
                            case 5:
                                offset = -2;
                                break;
                            case 6:
                                offset = -3;
                                break;
                        }
                        lvTest.setSelectionFromOffset(i, (screenWidth / 7) * offset);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Last challenge JSON parsed by updateFoodLogActivity. UIhandler's action 163 branch edits and
     * saves this same object.
     */
    public JSONObject jsonObject;

    /**
     * Completes the stored challenge activity when its status is "enrolled" and either
     * activityDate or the "selected" answer equals the working date. It marks the activity
     * complete, saves it and sends action 163 when online. In a HomeActivity host it shows the
     * coin dialog and returns true; in every other case it returns false.
     */
    public final boolean updateFoodLogActivity() {
        boolean isShowAlert = false;
        String activityString = AppPreference.getString("challengeDay4", context);
        if (activityString != null && !activityString.isEmpty()) {
            try {
                jsonObject = new JSONObject(activityString);
                JSONObject activityDetailObject = jsonObject.optJSONObject("activity_details");
                if (activityDetailObject == null) {
                    return false;
                }
                String activityStatus = activityDetailObject.optString("status");
                JSONArray answerArray = activityDetailObject.optJSONArray("activity_answer");
                String selectedDate = "";
                if (answerArray != null && answerArray.length() > 0) {
                    for (int i = 0; i < answerArray.length(); i++) {
                        JSONObject answerObject = answerArray.getJSONObject(i);
                        if (answerObject != null && "selected".equalsIgnoreCase(answerObject.optString("question"))) {
                            selectedDate = answerObject.optString("answer");
                            break;
                        }
                    }
                }
                // Because of operator grouping, either date match is enough, but "enrolled" is
                // required in both cases.
                if ((activityDate != null && activityDate.equalsIgnoreCase(session.getWorkingDate())
                        || selectedDate.equalsIgnoreCase(session.getWorkingDate()))
                        && "enrolled".equalsIgnoreCase(activityStatus)) {
                    if (Utility.isForFreeUser()) {
                        Utility.postEventTracker("complete_day4_activity", "CLICK", context);
                    }
                    activityDetailObject.put("status", "complete");
                    jsonObject.put("activity_details", activityDetailObject);
                    jsonObject.put("activity_status", "complete");
                    if (answerArray != null && answerArray.length() > 0) {
                        jsonObject.put("activity_answer", answerArray);
                    }
                    AppPreference.putString("challengeDay4", jsonObject.toString(), context);

                    if (!Utility.isOffline(context)) {
                        Map<String, String> map = new HashMap<>();
                        map.put("challengeId", String.valueOf(challengeId));
                        map.put("status", "complete");
                        if (answerArray != null && answerArray.length() > 0) {
                            map.put("activity_data", answerArray.toString());
                        }
                        MainController.getMainController().processAction(163, uiHandler, map);
                    }

                    if (getActivity() instanceof HomeActivity) {
                        isShowAlert = true;
                        // Video coins come from the first language entry watched far enough. For
                        // example, a 120-second video with 108 seconds played gives 90 and earns
                        // coins, while 107 gives 89 after integer division and earns none.
                        int activityCoin = activityDetailObject.optInt("associated_coins");
                        int videoCoin = 0;
                        JSONObject videoDetailObject = jsonObject.optJSONObject("video_details");
                        if (videoDetailObject != null) {
                            JSONArray videoArray = videoDetailObject.optJSONArray("languages_details");
                            if (videoArray != null && videoArray.length() > 0) {
                                for (int i = 0; i < videoArray.length(); i++) {
                                    JSONObject videoObject = videoArray.optJSONObject(i);
                                    if (videoObject != null) {
                                        int videoDuration = videoObject.optInt("video_duration");
                                        int watchedDuration = videoObject.optInt("played_duration");
                                        // coins for the video are earned after watching at least 90% of it
                                        if (watchedDuration > 0 && ((watchedDuration * 100) / videoDuration) >= 90) {
                                            videoCoin = videoObject.optInt("associated_coins");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        AppPreference.putBoolean("isShowAnimation", true, context);
                        boolean isShow = false;
                        if (Utility.isForFreeUser()) {
                            if (currentChallengeDay == 2 || 4 == currentChallengeDay) {
                                if (todayDateStr != null) {
                                    isShow = todayDateStr.equalsIgnoreCase(currentChallengeDateStr);
                                }
                            }
                        }
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        DialogFragment2 dialogFragment = new DialogFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putInt("activityCoin", activityCoin);
                        bundle.putInt("videoCoin", videoCoin);
                        bundle.putInt("challengeId", challengeId);
                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(ft, "store_alert");
                    }
                    Utility.changeChallengeStatus(context, challengeId, null, "complete");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return isShowAlert;
    }

    /**
     * Wires the health-dollar header: the read-more link, the budget and spent labels, the
     * progress bar and a tap that opens the health-dollar list. budgetValue must be set before
     * this runs, because it fills the bar at once.
     */
    public final void setHealthDollarView(View view) {
        TextView htextView = view.findViewById(R.id.health_dollor_text);
        htextView.setTypeface(null, Typeface.BOLD);
        TextView readMoreText = view.findViewById(R.id.health_dollor_read_more);
        healthDollarReadMore(readMoreText);

        healthDollorProgress = view.findViewById(R.id.health_dollar_bar_progress);

        dollorBudget = view.findViewById(R.id.health_dollor_left);
        dollorBudget.setTypeface(latoBoldTypeface, Typeface.BOLD);
        dollorSpent = view.findViewById(R.id.health_dollor_spent);
        dollorSpent.setTypeface(latoBoldTypeface, Typeface.BOLD);
        setHealthDollorProgress();
        RelativeLayout healthDolorLayout = view.findViewById(R.id.health_dollar_layout);

        healthDolorLayout.setOnClickListener(v -> {
            if (fragListener != null) {
                fragListener.onFragmentInteraction("healthDolorList", null);
            }
        });
    }

    /**
     * Online with a HomeActivity host and attached listener, it asks the listener to show a fixed
     * food-logging video. Offline it only shows a toast.
     */
    public final void openWatchVideoView() {
        if (!Utility.isOffline(context)) {
            if (getActivity() instanceof HomeActivity && fragListener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("videoName", "stopCaloriesCountVideo");
                bundle.putString("videoPath", "https://cdn.example/PreviewVideo/FoodLogCaloriesCounting.mp4");
                fragListener.onFragmentInteraction("videoViewFragment", bundle);
            }

        } else {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();

        }

    }

}
