/*
 * Shows one day of a diet plan: a sideways strip of dates grouped by diet phase, tabs for the
 * logged ("ACTUAL") meals and for each plan of the chart that covers the working date, a
 * health-dollar budget bar, a floating menu that opens other trackers, and several popups and
 * tutorial overlays. The working date, a dd-MM-yyyy string, is the state everything shares. It is
 * kept in the session, selects the DietChart from dietCharts, keys the saved tab position, and
 * drives every lookup of logged food and budget. onCreateView loads the charts and the current
 * plan before it builds the tabs. It then sends actions 101 and 134 to MainController, whose
 * replies reach UIhandler, which builds the date strip and may show the phase alert. Tapping a
 * date reruns the chart, plan and tab steps, and tapping a tab switches between the ACTUAL
 * RecyclerView and the plan ExpandableListView.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.adapter.ExpandableListAdapter;
import com.jalvotia.adapter.MealPlanExpandableListAdapter;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.DateBar;
import com.jalvotia.models.tos.DietChart;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlanData;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.Question;
import com.jalvotia.receivers.NetworkStateReceiver;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Constants;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.ProcessMealGroup;
import com.jalvotia.utils.ServerOperations;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;
import com.viewpagerindicator.CirclePageIndicator;
import com.wangjie.androidbucket.utils.ABTextUtil;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

/**
 * The host activity must implement both onDietDiaryRequestedListener and
 * FragmentInteractionListener, or onAttach throws. Floating-menu clicks arrive through the
 * RapidFloatingActionContentLabelList callbacks, and connectivity changes arrive through
 * networkAvailable and networkUnavailable.
 */
public class DietPhaseDetailsFragment extends TrackedFragment implements RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener, NetworkStateReceiverListener {

    /**
     * The chart for the working date. It is set in onCreateView and replaced in dateBarSelection,
     * and the tab, plan and phase-name code reads it without a null check.
     */
    @Expose
    @SerializedName("DIET_CHART")
    public DietChart dietChart;
    public WebView webView;
    public List<String> mealTimes, planWiseDietLogList;
    public MealPlanExpandableListAdapter listAdapter;
    public RecyclerView lviewActual;
    public ExpandableListView lview;
    public AutoScrollViewPager slide, mealTutorialSlide;
    public Context context;
    /**
     * -1 means nothing is pending. onActivityResult reads the stored preference into this field
     * and uses it only when it is not -1.
     */
    public int mealTimeForAdd = -1;
    public CirclePageIndicator indicator;
    /**
     * A 1-based meal slot, with waking up as 1 and sleeping time as 7, as prepareListData's
     * setSelectedGroup(currentMealTime - 1) and prepareMealsData's mealId values show.
     */
    public Integer currentMealTime;
    public LayoutInflater inflater;
    /**
     * Null in a "No Phase" chart or when the first plan has no ID. Otherwise it holds the ID of
     * the plan whose tab is shown, and getDietChartData uses it to pick currentDietPlan.
     */
    public Long currentMealplanId;
    public TabLayout twvDietOptions;
    /**
     * The date cell highlighted in the strip. dateBarSelection un-highlights it before it
     * highlights the new cell, so exactly one cell looks selected.
     */
    public View lastColored;
    public DietPlanData currentDietPlan;
    /**
     * Filled by getSwipedPlanData: key "i" maps to the food id of the i-th logged entry, and
     * "MealTimei" maps to its food plan id when one is present.
     */
    public Map<String, Object> dietLogList;
    public List<DietDiarySwipe> authors;
    public onDietDiaryRequestedListener mListener;
    public FragmentInteractionListener fragListener;
    public ImageView tutorialImage, dotImg;
    /**
     * Set whenever a tutorial overlay hides the activity's tab bar, so that onPause can restore
     * the normal layout.
     */
    public boolean healthDollarIntroflag;
    public boolean isDiabetesClient;
    public int screenWidth;
    /**
     * Today with its time of day stripped, by formatting with sdf and parsing back.
     * showIconOnTopOfDate compares strip dates against it.
     */
    public Date currentDate_DDMMYYYY;
    public Typeface exoMedium;
    public TextView healthDollarText;
    public TextView healthDollarReadMore;
    public TextView healthDollarBudget, dollorBudget, dollorSpent;
    /**
     * The health-dollar budget for the working date. Today's value comes from the
     * "healthDollorBudget" preference, and other dates come from
     * Utility.getBudgetValueBasedOnWorkingDate.
     */
    public int budgetValue;
    public TextView doneButton;
    public RelativeLayout doneButtonLayout;
    public TwoWayView lvTest;
    public MyTwoWayViewAdapter aItems;
    public RapidFloatingActionLayout rfaLayout;
    public RapidFloatingActionButton rfaButton;
    public RapidFloatingActionHelper rfabHelper;
    public TextView finishMyDay;
    /**
     * The working date as dd-MM-yyyy. The session holds the same value, and dateBarSelection
     * updates both together.
     */
    public String workingDate;
    /**
     * The day string used in the product banner's Glide cache signature, so the banner is fetched
     * again once per calendar day.
     */
    public String dateStr;
    public SessionManager session;
    public String locale;
    /**
     * A shared dd-MM-yyyy formatter. Code across the fragment formats a Date with it and parses
     * the result back to drop the time of day, so it must exist before the date strip or the tabs
     * are built.
     */
    public SimpleDateFormat sdf;
    public RelativeLayout offlineAlert;
    public ImageView dollarImageView;
    public List<Question> timeLineQuestions;
    public ImageView productImageView;
    public RelativeLayout dashboardMainLayout;
    /**
     * Cleared when the survey popup or the phase alert is shown. onCreateView checks it before it
     * shows the WelmeTixApi popup.
     */
    public boolean showNVPopup;
    public int numDietPlans;
    public boolean isFirstAddFoodButton;
    public boolean isFirstFoodQuantity;
    public AlertDialogManager alert;
    /**
     * Set when the ACTUAL tab is tapped, so the next setTabLayout call opens tab 0 instead of the
     * saved position.
     */
    public boolean actualSelected;
    public ProgressBar progressBar;
    public ProgressBar healthDollorProgress;
    public String phaseName;
    public String stripAction;

    public String stripActionUrl;

    public List<DietChart> dietCharts;

    private NetworkStateReceiver networkStateReceiver;

    /**
     * Hides the banner spinner when loading ends. On failure it also hides the banner view.
     * Returning false in both callbacks lets Glide carry on with its default handling of the
     * target.
     */
    public RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            productImageView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }
    };

    /**
     * Builds the whole screen. It binds views, fixes the working date, loads the charts, picks the
     * plan, builds the tabs and the floating menu, asks the controller for the date strip and the
     * phase alert, sets up the banner and the network receiver, and then chooses between the
     * survey popup and the WelmeTixApi popup.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_diet_phase_details, container, false);
        this.inflater = inflater;
        context = getActivity();
        progressBar = myInflatedView.findViewById(R.id.progress_bar);
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so in March this builds "5-2-2024". The string only needs
        // to change from day to day, because its sole use is as part of the banner cache key.
        dateStr = day + "-" + month + "-" + year;

        session = new SessionManager(context);
        locale = AppPreference.getString("selectedLocale", context);

        exoMedium = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Exo2.0-Medium.otf");

        healthDollarText = myInflatedView.findViewById(R.id.health_dollor_text);
        healthDollarReadMore = myInflatedView.findViewById(R.id.health_dollor_read_more);
        healthDollarBudget = myInflatedView.findViewById(R.id.health_dollor_balance_value);
        dotImg = myInflatedView.findViewById(R.id.hamburgerLogo);
        healthDollarText.setTypeface(null, Typeface.BOLD);
        healthDollorProgress = myInflatedView.findViewById(R.id.action_bar_progress);
        dollorBudget = myInflatedView.findViewById(R.id.health_dollor_left);
        dollorSpent = myInflatedView.findViewById(R.id.health_dollor_spent);
        dollorBudget.setTypeface(null, Typeface.BOLD);
        dollorSpent.setTypeface(null, Typeface.BOLD);
        dollarImageView = myInflatedView.findViewById(R.id.dollar_image_view);
        dollarImageView.setOnClickListener(v -> {
            if (fragListener != null) {
                fragListener.onFragmentInteraction("healthDolorList");
            }
        });
        webView = myInflatedView.findViewById(R.id.pdfView);
        lview = myInflatedView.findViewById(R.id.lv_dietphase_details);
        lviewActual = myInflatedView.findViewById(R.id.lv_dietphase_actual_details);
        doneButton = myInflatedView.findViewById(R.id.health_dollar_image_intro_done);
        doneButtonLayout = myInflatedView.findViewById(R.id.health_dollar_image_intro_done_layout);
        indicator = myInflatedView.findViewById(R.id.circle_indicator);
        slide = myInflatedView.findViewById(R.id.intro_slide);
        mealTutorialSlide = myInflatedView.findViewById(R.id.meal_tutorial_slide);
        twvDietOptions = myInflatedView.findViewById(R.id.mealPlanTabs);
        offlineAlert = myInflatedView.findViewById(R.id.offlineAlert);
        tutorialImage = myInflatedView.findViewById(R.id.tutorial_image);
        dashboardMainLayout = myInflatedView.findViewById(R.id.dashboard_main_layout);
        lvTest = myInflatedView.findViewById(R.id.lvItems);
        rfaLayout = myInflatedView.findViewById(R.id.label_list_sample_rfal);
        rfaButton = myInflatedView.findViewById(R.id.label_list_sample_rfab);
        finishMyDay = myInflatedView.findViewById(R.id.finish_my_day);

        // The listener checks alert because alert is assigned later in onCreateView. A tap needs a
        // non-empty working date in the session.
        finishMyDay.setOnClickListener(v -> {
            String selectedDate = session.getWorkingDate();
            if (context != null && selectedDate != null && !selectedDate.isEmpty()) {
                if (alert != null)
                    finishMyDay(context, selectedDate, tracker, alert);
            }
        });

        timeLineQuestions = Utility.getTimelineQues();

        // sdf is created before the working date is read or parsed, because every date step below
        // goes through it.
        sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        workingDate = session.getWorkingDate();

        // With no saved working date, today becomes the working date and is written back to the
        // session, so later session reads find a value.
        if (workingDate == null || workingDate.isEmpty()) {
            workingDate = sdf.format(new Date());
            session.setWorkingDate(workingDate);
        }
        showNVPopup = true;
        showStripView(myInflatedView);
        showMealPlanAssignAlert();
        AppPreference.putInt("kidsAnimation", AppPreference.getInt("milestoneCount", getActivity()), getActivity());

        Date workingDateObj = null;

        // If the parse fails, workingDateObj stays null and is passed to Utility.getExactDietChart
        // as null.
        try {
            workingDateObj = sdf.parse(workingDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date();
        String currentDateString = sdf.format(now);
        // today is formatted and parsed back so that the stored value is midnight. A plain new
        // Date() would compare as later than the same calendar day.
        try {
            currentDate_DDMMYYYY = sdf.parse(currentDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        dietLogList = new HashMap<>();
        planWiseDietLogList = new ArrayList<String>();
        alert = new AlertDialogManager();
        isFirstAddFoodButton = session.getAddFoodButtonIntro();
        isFirstFoodQuantity = session.getFoodQuantityIntro();
        // The charts must be loaded and dietChart chosen before setMealTimeAndHealthDollarIntro,
        // getDietChartData and setTabLayout, because all three dereference dietChart.
        dietCharts = Utility.getDietChartList();
        dietChart = Utility.getExactDietChart(dietCharts, workingDateObj);

        // Order matters here. The intro picks currentMealplanId, getDietChartData turns it into
        // currentDietPlan and numDietPlans, and setTabLayout needs both to build the tabs and the
        // list.
        setMealTimeAndHealthDollarIntro();
        getDietChartData();
        setTabLayout(twvDietOptions);
        prepareFloatButton();
        // The reply to action 101 arrives in UIhandler, which builds the date strip only while the
        // fragment is still attached.
        MainController.getMainController().processAction(101, new UIhandler(), null);
        String todayDate = currentDateString;
        // Any date other than today reads its budget from the per-date lookup. Today uses the
        // stored preference.
        if (!todayDate.equals(workingDate)) {
            budgetValue = Utility.getBudgetValueBasedOnWorkingDate(workingDate);
        } else {
            budgetValue = AppPreference.getInt("healthDollorBudget", getActivity());
        }
        productImageView = myInflatedView.findViewById(R.id.product_banner_image_view);
        setProductBanner();
        // Registered here and unregistered in onDestroyView, so its lifetime matches the
        // fragment's view.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        getActivity().registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isDiabetesClient = AppPreference.getBoolean("diabetes_flag", TWApp.appContext);
        Boolean isSyncAnswerDone = AppPreference.getBoolean("sync_answer_done", TWApp.appContext);

        // At most one rating survey is shown: the first viewable SURVEY question whose content
        // JSON has modal set to true and type set to rating. Content missing either key throws,
        // and that question is skipped. Showing the survey suppresses the WelmeTix popup
        // below.
        if (timeLineQuestions.size() > 0 && isSyncAnswerDone) {
            for (Question question : timeLineQuestions) {
                String questionType = question.getQuestionType();
                if (questionType.equalsIgnoreCase("SURVEY") && Utility.isViewable(question)) {
                    String blogContent = question.getContent();
                    int questionId = question.getQuestionId();

                    String verbiage = question.getVerbiage();
                    try {
                        JSONObject jsonObject = new JSONObject(blogContent);
                        boolean modal = jsonObject.getBoolean("modal");
                        String type = jsonObject.getString("type");
                        if (modal && type.equalsIgnoreCase("rating")) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            PopUpSurveyHome1 popUpSurveyHome1 = new PopUpSurveyHome1();
                            Bundle bundle = new Bundle();
                            bundle.putString("blogContent", blogContent);
                            bundle.putInt("questionId", questionId);
                            bundle.putString("verbiage", verbiage);
                            bundle.putString("usertype", "paid");
                            bundle.putString("from", "survey_rate_our_program");
                            popUpSurveyHome1.setCancelable(false);
                            popUpSurveyHome1.setArguments(bundle);
                            popUpSurveyHome1.show(ft, "survey_rating_questions");
                            showNVPopup = false;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Skipped when the survey popup above was shown.
        if (showNVPopup) {
            WelmeTixApi.getInstance(context).show(null, null, "DietPhaseDetailsFragment");
        }
        return myInflatedView;
    }

    /**
     * Requests action 134 when the stored "lastdietphase" is missing or differs from the session's
     * current date. It then stores the working date, so the stored value decides whether the next
     * call sends another request.
     */
    public final void showMealPlanAssignAlert() {
        String lastDate = AppPreference.getString("lastdietphase", context);
        String currentDate = session.getCurrentDate();
        boolean showDietAlert;
        if (lastDate == null) {
            showDietAlert = true;
        } else if (!lastDate.equalsIgnoreCase(currentDate)) {
            showDietAlert = true;
        } else {
            showDietAlert = false;
        }

        if (showDietAlert) {
            String date = session.getWorkingDate();
            MainController.getMainController().processAction(134, new UIhandler(), null);
            AppPreference.putString("lastdietphase", date, context);
        }
    }

    /**
     * Sets currentMealTime from the clock, and takes the first plan's ID as currentMealplanId only
     * when the chart has plans, is not "No Phase", and no plan is chosen yet. It also picks the
     * phase label and starts the health-dollar intro when that feature is visible.
     */
    public final void setMealTimeAndHealthDollarIntro() {
        currentMealTime = Utility.getCurrentMealTime();
        if (dietChart != null) {
            List<DietPlanData> dietPlanDataList = dietChart.DIETPLAN;
            if (dietPlanDataList != null && dietPlanDataList.size() > 0) {
                // The currentMealplanId == null check keeps a plan that was already chosen instead
                // of resetting it to the first plan.
                if (!dietChart.PHASE.equalsIgnoreCase("No Phase") && (currentMealplanId == null)) {
                    currentMealplanId = Long.valueOf(dietChart.DIETPLAN.get(0).ID);
                }
            }
        }
        mealTimes = CommonData.getMealTimesList();
        String phase = null;
        if (dietChart != null) {
            phase = dietChart.DISPLAYNAME;
        }
        // DISPLAYNAME wins when it is present and not empty. Otherwise the raw PHASE is used.
        // dateBarSelection uses the same rule but upper-cases the result.
        if (phase != null && !phase.equals("")) {
            phaseName = dietChart.DISPLAYNAME;
        } else {
            phaseName = dietChart.PHASE;
        }
        if (Utility.isHealthDollarVisible()) {
            healthDollarIntro();
        }
    }

    @Override
    public void networkAvailable() {
        offlineAlert.setVisibility(View.GONE);
    }

    /**
     * Tapping the offline banner opens the system Settings screen. The click listener is set again
     * on each loss of network, which simply replaces the earlier one.
     */
    @Override
    public void networkUnavailable() {
        offlineAlert.setVisibility(View.VISIBLE);
        offlineAlert.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
    }


    /**
     * The marker ProcessMealGroup gives each displayed food. prepareGroup turns AND, OR and
     * COMPULSORY into separator rows after that food, and NONE adds nothing.
     */
    public enum DividerType {
        COMPULSORY,
        AND,
        OR,
        NONE
    }

    /**
     * Built with the no-argument Handler constructor in onCreateView, so messages run on the main
     * thread's looper. Both cases return without action once getActivity() is null, because the
     * fragment has been detached.
     */
    public class UIhandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 101:

                    if (getActivity() != null) {
                        setDateBarAdapter();
                    }

                    break;
                case 134:

                    if (getActivity() != null) {
                        Log.d("checking", message.toString());
                        String assignData = message.getData().getString("data");
                        // An absent, empty or "{}" payload means there is nothing to announce. The
                        // dialog is also skipped when "dietshowntoday" already holds today's date,
                        // which limits it to once per day.
                        if (assignData != null && !assignData.isEmpty() && !assignData.equalsIgnoreCase("{}")) {
                            try {
                                String dietShownToday = AppPreference.getString("dietshowntoday", TWApp.appContext);
                                if (dietShownToday == null || !dietShownToday.equals(Utility.getTodayDate())) {
                                    showPopupAlert(assignData);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Writes today into "dietshowntoday" before it parses, so the dialog counts as shown even if
     * the JSON fails. Missing title or message keys become empty strings through optString.
     */
    public final void showPopupAlert(String data) throws JSONException {
        AppPreference.putString("dietshowntoday", Utility.getTodayDate(), TWApp.appContext);
        JSONObject response = new JSONObject(data);
        String title = response.optString("title");
        String content = response.optString("message");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        DietPhaseAlertDialog alertDialog = new DietPhaseAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        alertDialog.setArguments(bundle);
        alertDialog.setCancelable(true);
        alertDialog.show(ft, "home_screen_dialog");
        showNVPopup = false;
    }

    /**
     * Each item is one bar of the date strip: one phase label over up to seven day cells, every
     * cell a seventh of the screen wide.
     */
    public class MyTwoWayViewAdapter extends ArrayAdapter<DateBar> {
        public final Context mContext;
        public final int resId;
        public final List<DateBar> items;

        public MyTwoWayViewAdapter(Context context, int textViewResourceId, List<DateBar> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            resId = textViewResourceId;
            items = objects;
        }

        @Override
        public DateBar getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds every day cell on each call. The bar and its label are sized to size ×
         * screenWidth / 7, and each cell gets a click listener that calls dateBarSelection with
         * the date stored in its tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(resId, null);
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);

            } else {
                // A recycled view may still carry the highlight colour from an earlier pass, so it
                // is reset first.
                v.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = (ViewHolder) v.getTag();
            }

            // A recycled row still holds the day cells from the last time it was bound. Without
            // this clear they would pile up.
            viewHolder.phaseLinearLayout.removeAllViews();

            List<Date> phaseDateList = items.get(position).getPhaseDateList();
            String phase = items.get(position).getPhase();
            int size = phaseDateList.size();

            // " PHASE" is appended only to bars with a name and more than one day, because a
            // one-day cell is too narrow for the longer label.
            if ((!phase.isEmpty()) && size > 1)
                phase = phase + " PHASE";

            // Example: screenWidth 1080 gives cells of 154 px, so a 3-day bar is 462 px wide.
            // Integer division happens first, which drops any remainder pixels.
            int layoutWidth = screenWidth / 7 * size;
            viewHolder.phaseTextView.setTypeface(exoMedium);
            viewHolder.phaseTextView.setWidth(layoutWidth);
            viewHolder.phaseTextView.setGravity(Gravity.CENTER);
            viewHolder.phaseTextView.setText(phase);
            if (items.get(position).getPhaseIndicator()) {
                viewHolder.verticalDivider.setVisibility(View.VISIBLE);
            } else
                viewHolder.verticalDivider.setVisibility(View.GONE);

            viewHolder.phaseLinearLayout.getLayoutParams().width = layoutWidth;

            View view;

            int viewWidth = screenWidth / 7;
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            // The status icon's row is a quarter of the cell width high, for example 38 px for a
            // 154 px cell.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(viewWidth, viewWidth / 4);

            for (int i = 0; i < phaseDateList.size(); i++) {

                FrameLayout frameLayout = new FrameLayout(context);

                frameLayout.setLayoutParams(textViewParams);

                TextView valuesTV = new TextView(context);
                view = valuesTV;

                view.setLayoutParams(textViewParams);
                ((TextView) view).setGravity(Gravity.CENTER);
                ((TextView) view).setTypeface(exoMedium);
                frameLayout.addView(view);
                Date currentDate = phaseDateList.get(i);
                Date date = currentDate;
                try {
                    // Strips the time of day so that the equals check against the working date
                    // matches on the calendar day. If the parse fails, the unstripped date is used
                    // instead.
                    date = sdf.parse(sdf.format(currentDate));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                frameLayout = showIconOnTopOfDate(frameLayout, date, viewWidth, imageParams);

                // Only the working date's cell shows the month under the day number and gets the
                // highlight. It is recorded in lastColored so the next tap can undo the highlight.
                if (date.equals(Utility.stringToDate("dd-MM-yyyy", workingDate))) {
                    valuesTV.setTextColor(getResources().getColor(R.color.date_slider_text_color_highlighted));
                    valuesTV.setBackgroundResource((R.drawable.btn_yellow));
                    valuesTV.setText(Utility.getDayofMonth(date) + "\n" + Utility.montharr[Utility.getMonth(date)]);
                    lastColored = valuesTV;
                } else {

                    view.setBackgroundColor(Color.TRANSPARENT);
                    valuesTV.setText("" + Utility.getDayofMonth(phaseDateList.get(i)));
                    valuesTV.setTextColor(getResources().getColor(R.color.date_slider_text_color_normal));
                }
                viewHolder.phaseLinearLayout.addView(frameLayout);

                // The tag carries the cell's Date to the click listener, which passes it to
                // dateBarSelection.
                view.setTag(phaseDateList.get(i));
                view.setOnClickListener(v1 -> dateBarSelection((Date) v1.getTag(), v1));
            }
            return v;
        }

        /**
         * With one view type per position, a row is only ever recycled into the same position, so
         * bars of different widths never share a view.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    public static class ViewHolder {
        public final TextView phaseTextView;
        public final View verticalDivider;
        public final LinearLayout phaseLinearLayout;

        public ViewHolder(View v) {
            this.phaseTextView = v.findViewById(R.id.text1);
            this.verticalDivider = v.findViewById(R.id.divider_view);
            this.phaseLinearLayout = v.findViewById(R.id.layout2);
        }
    }

    /**
     * Covers 37 days, from 29 days before today to 7 days after it. Runs of consecutive days with
     * the same phase name become one DateBar, and a run is capped at 7 days. Each bar keeps a
     * reference to its planDates list, so the days appended after the bar is created still show up
     * in it.
     */
    public final void setDateBarAdapter() {
        screenWidth = Utility.findScreenWidth(getActivity());

        List<DateBar> items = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        // Stepping back 30 days and then adding one day at the top of the loop makes the first
        // date today minus 29.
        calendar.add(Calendar.DAY_OF_MONTH, -30);

        String curDate = "temp";
        List<Date> planDates = new ArrayList<>();
        String phase = "dummy";
        for (int i = 0; i < 37; i++) {
            calendar.add(Calendar.DATE, 1);
            String getPhaseName = getPhaseNameBasedOnDate(sdf.format(calendar.getTime()));
            // True when this day's phase differs from the last one finished or started. It is
            // false for a bar that only continues the same phase after the 7-day cap, so no
            // divider is drawn between the two halves.
            boolean phaseIndicator = !getPhaseName.equals(curDate);

            boolean createBar = false;
            // A new phase name, or phase having been reset to "dummy" by the 7-day cap, starts a
            // new list. A continuing day joins the current list, and its name is blanked because
            // that name is only used when a bar is created.
            if (!(phase.equals(getPhaseName))) {
                phase = getPhaseName;
                curDate = phase;
                planDates = new ArrayList<>();
                planDates.add(calendar.getTime());
                createBar = true;
            } else {
                planDates.add(calendar.getTime());
                getPhaseName = "";
            }

            // At 7 days the bar is full. phase becomes "dummy" so the next day starts a new bar
            // even within the same phase, and curDate keeps the real phase for the divider test.
            // Example: a phase of 10 days gives bars of 7 and 3 days.
            if ((planDates.size()) % 7 == 0) {
                curDate = phase;
                phase = "dummy";
            } else if (createBar) {
                // Created on the first day of a run, with that day's list. Later days of the run
                // land in the same list object.
                DateBar options = new DateBar(getPhaseName, planDates, phaseIndicator);
                items.add(options);
            }
        }
        aItems = new MyTwoWayViewAdapter(getActivity(), R.layout.date_bar_view, items);
        lvTest.setAdapter(aItems);

        setWorkingDateInDateBar(items);
    }

    /**
     * numDietPlans comes from the chart's plan count. currentDietPlan is the plan whose ID equals
     * currentMealplanId, or the first plan when no ID is set. If no plan matches, currentDietPlan
     * keeps its previous value. A null chart or an empty plan list is only logged.
     */
    @SuppressLint("DefaultLocale")
    public final void getDietChartData() {
        try {
            numDietPlans = dietChart.DIETPLAN.size();
            List<String> planNames = new ArrayList<>();
            if (dietChart.PHASE.equalsIgnoreCase("No Phase")) {
                planNames.add("No meal plan assigned");
            } else {
                for (int i = 1; i <= numDietPlans; i++) {
                    planNames.add("PLAN " + String.format("%d", i));
                }
            }
        } catch (Exception e) {
            Log.e("JSON Parsing:", "Failed to parse JSON due to: " + e);
        }
        try {
            // The loop compares with longValue() so that two boxed Longs are compared by value,
            // not by identity.
            if (currentMealplanId != null) {
                for (DietPlanData dietPlanData : dietChart.DIETPLAN) {
                    if (dietPlanData.ID.longValue() == currentMealplanId.longValue()) {
                        currentDietPlan = dietPlanData;
                        break;
                    }
                }
            } else
                currentDietPlan = dietChart.DIETPLAN.get(0);
        } catch (Exception e) {
            Log.e("diet plan", "Failed to get due to: " + e);
        }
    }

    @Override
    public void onRFACItemLabelClick(int position, RFACLabelItem item) {
        floatingBarCall(position);
        rfabHelper.toggleContent();
    }

    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem item) {
        floatingBarCall(position);
        rfabHelper.toggleContent();
    }


    /**
     * The position is the item's wrapper value from prepareFloatButton. Date checks compare the
     * current moment with the working date's midnight, so today passes and any later date is
     * refused. The network-only items show the no_network toast when offline.
     */
    public void floatingBarCall(int pos) {
        String selectedDate2 = session.getWorkingDate();
        Date selectedDate = Utility.stringToDate("dd-MM-yyyy", selectedDate2);
        Date today = new Date();
        switch (pos) {
            case 0:
                // today includes the time of day and selectedDate is midnight, so the working date
                // counts as future only when it is after today's calendar date.
                if (today.compareTo(selectedDate) < 0) {
                    Toast.makeText(getActivity(), "You cannot log exercise for future date", Toast.LENGTH_SHORT).show();
                } else {
                    startNewFragment(new ExerciseTrackerFrag(), "ExerciseTrackerFrag");
                }
                break;

            case 1:
                if (today.compareTo(selectedDate) < 0) {
                    Toast.makeText(getActivity(), "You cannot log water intake for future date", Toast.LENGTH_SHORT).show();
                } else {
                    startNewFragment(new WaterTrackerFrag(), "WaterTrackerFrag");
                }
                break;

            case 2:
                if (today.compareTo(selectedDate) < 0) {
                    Toast.makeText(getActivity(), "You cannot log weight for future date", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("quickview", true);
                    Fragment weightTrackerAnalysis = new WeightTrackerAnalysis();
                    weightTrackerAnalysis.setArguments(arguments);
                    startNewFragment(weightTrackerAnalysis, "WeightTrackerAnalysis");
                }
                break;
            case 3:
                if (!Utility.isOffline(context)) {
                    Intent intent = new Intent(context, BlogActivity.class);
                    intent.putExtra("blog_url", Utility.getServerURI() + "/mobileMedicalForm/" + session.getClientId());
                    startActivity(intent);
                } else {
                    Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                if (!Utility.isOffline(context)) {
                    startNewFragment(new GlucoseWebView(), "GlucoseFrag");
                } else {
                    Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                try {
                    if (!Utility.isOffline(context)) {
                        Intent intent = new Intent(getActivity(), BlogActivity.class);
                        intent.putExtra("blog_url", Constants.ADD_MEDICATION_URL + session.getClientId());
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                if (today.compareTo(selectedDate) < 0) {
                    Toast.makeText(getActivity(), "You cannot log stress for future date", Toast.LENGTH_SHORT).show();
                } else {
                    // Time since the working date's midnight, in milliseconds. Example: a working
                    // date three days back opened at 10:00 is 3 days 10 h and passes, while four
                    // days back at 10:00 is 4 days 10 h, which exceeds 4 days and is refused.
                    long dayinmillis = today.getTime() - selectedDate.getTime();
                    if (dayinmillis > TimeUnit.MILLISECONDS.convert(4L, TimeUnit.DAYS)) {
                        Toast.makeText(getActivity(), "You can log stress only for last 3 days", Toast.LENGTH_SHORT).show();
                    } else {
                        startNewFragment(new StressTrackerFrag(), "StressTrackerFrag");
                    }
                }
                break;

            case 7:
                if (today.compareTo(selectedDate) < 0) {
                    Toast.makeText(getActivity(), "You cannot log sleep for future date", Toast.LENGTH_SHORT).show();
                } else {
                    long dayinmillis = today.getTime() - selectedDate.getTime();
                    if (dayinmillis > TimeUnit.MILLISECONDS.convert(4L, TimeUnit.DAYS)) {
                        Toast.makeText(getActivity(), "You can log sleep only for last 3 days", Toast.LENGTH_SHORT).show();
                    } else {
                        startNewFragment(new SleepTrackerFrag(), "SleepTrackerFrag");
                    }
                }
                break;

            case 8:
                String todaysDate = sdf.format(today);
                try {
                    sdf.parse(todaysDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    if (today.compareTo(selectedDate) < 0) {
                        Toast.makeText(getActivity(), "You cannot log Positive of the Day for future date", Toast.LENGTH_SHORT).show();
                    } else {
                        long dayinmillis = today.getTime() - selectedDate.getTime();
                        if (dayinmillis > TimeUnit.MILLISECONDS.convert(4L, TimeUnit.DAYS)) {
                            Toast.makeText(getActivity(), "You can log Positive of the Day only for last 3 days", Toast.LENGTH_SHORT).show();
                        } else {
                            startNewFragment(new PositiveOfTheDayFragment(), "Positiveoftheday");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Builds the six floating-menu entries: exercise, water, weight, lab report, blood glucose and
     * medication. Clicks come back through onRFACItemLabelClick or onRFACItemIconClick, and both
     * pass the position to floatingBarCall.
     */
    public final void prepareFloatButton() {

        RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(getActivity());
        rfaContent.setOnRapidFloatingActionContentLabelListListener(this);
        List<RFACLabelItem> items = new ArrayList<>();
        // The wrapper numbers run 0 to 5 in list order, matching the switch positions in
        // floatingBarCall. Inserting an item means renumbering both places.
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.exercise))
                .setResId(R.drawable.float_btn_exercise)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(0));
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.water))
                .setResId(R.drawable.float_btn_water)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(1));
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.weight_txt))
                .setResId(R.drawable.float_btn_weight_in)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(2));

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.lab_report))
                .setResId(R.drawable.lab_report)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(3));

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.blood_glucose))
                .setResId(R.drawable.float_btn_glucose)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(4));
        items.add(new RFACLabelItem<Integer>()
                .setLabel(getResources().getString(R.string.add_medication))
                .setResId(R.drawable.medication)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setLabelColor(0xff283593)
                .setWrapper(5));

        // Set items
        rfaContent
                .setItems(items)
                .setIconShadowRadius(ABTextUtil.dip2px(getActivity(), 3))
                .setIconShadowColor(0xff888888)
                .setIconShadowDy(ABTextUtil.dip2px(getActivity(), 3));
        // build() connects the layout, the button and the content. rfabHelper must exist before
        // either click callback runs, because both call toggleContent on it.
        rfabHelper = new RapidFloatingActionHelper(
                getActivity(),
                rfaLayout,
                rfaButton,
                rfaContent
        ).build();
    }


    /**
     * Needs at least seven meal-time names in mealTimes and a non-null currentDietPlan. A fresh
     * adapter is filled with one group per meal slot, from waking up to sleeping time, every group
     * is expanded, and the slot in currentMealTime is scrolled to.
     */
    public final void prepareListData() {
        List<String> mealTimesList = new ArrayList<String>(mealTimes);
        if (getActivity() != null) {
            listAdapter = new MealPlanExpandableListAdapter(this, mealTimesList, planWiseDietLogList, dietChart, currentDietPlan,
                    webView, dietLogList, authors, tracker);
        }
        ProcessMealGroup<?> processWakingNUp = new ProcessMealGroup<>(currentDietPlan.WakingUp,
                currentDietPlan);
        Boolean isDummy = false;
        prepareGroup(isDummy, mealTimesList.get(0), processWakingNUp);
        ProcessMealGroup<?> processBreakfast = new ProcessMealGroup<>(currentDietPlan.Breakfast,
                currentDietPlan);
        prepareGroup(isDummy, mealTimesList.get(1), processBreakfast);
        ProcessMealGroup<?> processMidMorning = new ProcessMealGroup<>(currentDietPlan.MidMorningSnacks,
                currentDietPlan);
        prepareGroup(isDummy, mealTimesList.get(2), processMidMorning);
        ProcessMealGroup<?> processLunch = new ProcessMealGroup<>(currentDietPlan.Lunch,
                currentDietPlan);
        prepareGroup(isDummy, mealTimesList.get(3), processLunch);
        ProcessMealGroup<?> processEvening = new ProcessMealGroup<>(currentDietPlan.EveningSnacks,
                currentDietPlan);
        prepareGroup(isDummy, mealTimesList.get(4), processEvening);
        ProcessMealGroup<?> processDinner = new ProcessMealGroup<>(currentDietPlan.Dinner,
                currentDietPlan);
        prepareGroup(isDummy, mealTimesList.get(5), processDinner);
        ProcessMealGroup<?> processSleeping = new ProcessMealGroup<>(currentDietPlan.SleepingTime,
                currentDietPlan);
        // Only the last group, sleeping time, gets the extra trailing row.
        isDummy = true;
        prepareGroup(isDummy, mealTimesList.get(6), processSleeping);

        lview.setAdapter(listAdapter);
        // Expanding every group and swallowing group clicks (the listener returns true) keeps all
        // meals open, so the list stays one fixed-height block.
        for (int i = 0; i < listAdapter.getGroupCount(); i++)
            lview.expandGroup(i);

        lview.setOnGroupClickListener((parent, v, groupPosition, id) -> true);

        lview.setVisibility(View.VISIBLE);
        // currentMealTime is 1-based and groups are 0-based, so meal time 4 selects group 3, which
        // is lunch.
        lview.setSelectedGroup(currentMealTime.intValue() - 1);
        Utility.setListViewHeightBasedOnChildren(lview, 60);
    }

    /**
     * Builds the row list for one meal and registers each special row with the adapter at the
     * index it will take. Example: two foods with AND after the first give food at 0, separator at
     * 1, food at 2, meal row at 3 and frequency row at 4.
     */
    public final void prepareGroup(Boolean isDummy, String phasename, ProcessMealGroup<?> processGrp) {
        processGrp.process();
        List<Object> item = new ArrayList<>();
        List<DividerType> dividerType = processGrp.dividerTypeList;
        if (processGrp.displayList.size() > 0) {
            item.clear();
            for (int i = 0; i < processGrp.displayList.size(); i++) {
                item.add(processGrp.displayList.get(i));
                // The separator is registered at item.size() before the divider marker is added,
                // so the index it records is the marker's own position.
                switch (dividerType.get(i)) {
                    case AND:
                        listAdapter.addAndSeparatorItem(phasename, item.size());
                        item.add(dividerType.get(i));
                        break;
                    case OR:
                        listAdapter.addOrSeparatorItem(phasename, item.size());
                        item.add(dividerType.get(i));
                        break;
                    case COMPULSORY:
                        listAdapter.addCompulsorySeparatorItem(phasename, item.size());
                        item.add(dividerType.get(i));
                        break;
                    default:
                        break;
                }
            }
        } else {
            // An empty meal still gets a placeholder at index 0, registered as the no-data row, so
            // the meal and frequency rows land at 1 and 2.
            item.clear();
            item.add("dummy data");
            listAdapter.addNoDataItem(phasename, 0);
        }

        // Every group ends with a meal row and a frequency row, plus the extra row when isDummy is
        // set. Each is registered at the index its placeholder then takes.
        listAdapter.addMealItem(phasename, item.size());
        item.add("dummy data");

        listAdapter.addFreqItem(phasename, item.size());
        item.add("dummy data");

        if (isDummy) {
            listAdapter.addExtraItem(phasename, item.size());
            item.add("dummy data");
        }
        listAdapter.addItem(phasename, item);
    }

    /**
     * Opens the food profile with source "actual", the working date, the chart ID and the current
     * plan ID. Any exception, such as a null currentDietPlan, is printed and the call does
     * nothing.
     */
    public void openFoodProfileDietPhaseDetails(Object commonModel, Float quantity,
                                                String source, Long food,
                                                String category, boolean isSearch, boolean isEdit, int foodListPosition) {
        try {

            Utility.openFoodProfile(getActivity(), "actual", commonModel, quantity,
                    source, food, category, workingDate, dietChart.ID,
                    foodListPosition, currentDietPlan.ID, tracker, isSearch, isEdit);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both casts must succeed. If either fails, the ClassCastException is rethrown with a single
     * message that mentions the diary listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (onDietDiaryRequestedListener) context;
            fragListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnDietDiaryRequestedListener.");
        }
    }

    /**
     * Clearing both listeners stops later clicks from reaching a detached activity. Each caller
     * checks fragListener for null first.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        fragListener = null;
    }

    // Represents diet Diary request sent
    public interface onDietDiaryRequestedListener {
        void dietPlanToSearch(String workingDate, int selectedMealTime, Long currentMealplanId,
                              String category, boolean isFromSearch);
    }

    /**
     * Tab 0 is always "ACTUAL" with tag 0, and plan tabs follow with tags 1 to n. Old listeners
     * are removed together with the old tabs, so a rebuild does not fire stale callbacks.
     */
    public final void addMealPlanToTab(TabLayout twvDietOptions) {

        if (twvDietOptions.getTabCount() > 0) {
            twvDietOptions.clearOnTabSelectedListeners();
            twvDietOptions.removeAllTabs();
        }
        TabLayout.Tab firstTab = twvDietOptions.newTab().setText("ACTUAL");
        twvDietOptions.addTab(firstTab.setTag(0));
        // More than two plans, meaning four or more tabs, switches to scrolling tabs. Otherwise
        // the tabs share the fixed width.
        if (numDietPlans > 2) {
            twvDietOptions.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            twvDietOptions.setMinimumWidth(100);
            twvDietOptions.setTabMode(TabLayout.MODE_FIXED);
        }

        // A "No Phase" chart still gets one tab per plan entry, each labelled "NO MEAL PLAN".
        for (int i = 0; i < numDietPlans; i++) {
            DietPlanData currentPlan = dietChart.DIETPLAN.get(i);
            if (dietChart.PHASE.equalsIgnoreCase("No Phase")) {
                twvDietOptions.addTab(twvDietOptions.newTab().setText("NO MEAL PLAN").setTag(i + 1));
            } else
                twvDietOptions.addTab(twvDietOptions.newTab().setText(currentPlan.PLAN_NAME).setTag(i + 1));
        }
    }

    /**
     * Saves the tab position under the chart ID joined with the working date, so each day of each
     * chart remembers its own tab, and draws the tab title in white.
     */
    public final void setSelectedTabAndMakeBold(TabLayout.Tab tab) {
        session.setSelectedTab(dietChart.ID + workingDate, tab.getPosition());
        View tabView = tab.getCustomView();
        if (tabView != null) {
            TextView tv = tabView.findViewById(R.id.tab_title);
            tv.setTypeface(exoMedium);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * The ACTUAL tab hides the plan list and shows the RecyclerView. Nested scrolling is turned
     * off so the list scrolls with the outer layout.
     */
    public final void setActualTabLayout() {
        lview.setVisibility(View.GONE);
        lviewActual.setVisibility(View.VISIBLE);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        lviewActual.setLayoutManager(mLayoutManager);
        lviewActual.setNestedScrollingEnabled(false);
        prepareMealsData();
    }

    /**
     * position is 0-based over the chart's plans, one less than the tab position. In a "No Phase"
     * chart the current plan is kept. The logged-food data is loaded before the list is built
     * because prepareListData passes it to the adapter.
     */
    public final void setPlanTabLayout(int position) {
        lviewActual.setVisibility(View.GONE);
        if (!phaseName.equalsIgnoreCase("No Phase")) {
            if (dietChart != null && dietChart.DIETPLAN.get(position) != null) {
                currentMealplanId = (long) dietChart.DIETPLAN.get(position).ID;
                currentDietPlan = dietChart.DIETPLAN.get(position);
            } else {
                currentMealplanId = (long) dietChart.DIETPLAN.get(0).ID;
                currentDietPlan = dietChart.DIETPLAN.get(0);
            }
        }
        // Defaults to 1, the first meal slot, so prepareListData has a group to select.
        if (currentMealTime == null)
            currentMealTime = 1;
        getSwipedPlanData();
        prepareListData();
    }

    /**
     * Rebuilds the tabs with custom title views, selects one and shows its list, and only then
     * adds the selection listener. Because the old listener was removed in addMealPlanToTab, the
     * initial select() does not trigger any list loading.
     */
    public final void setTabLayout(TabLayout twvDietOptions) {
        addMealPlanToTab(twvDietOptions);
        for (int i = 0; i < twvDietOptions.getTabCount(); i++) {
            TabLayout.Tab tab = twvDietOptions.getTabAt(i);
            RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.mealplan_tab_layout, twvDietOptions, false);
            TextView tabTv = relativeLayout.findViewById(R.id.tab_title);
            tabTv.setTypeface(exoMedium);
            tabTv.setText(tab.getText());
            tab.setCustomView(relativeLayout);
        }
        // The saved position is overridden by 0 when the screen comes from a search or when ACTUAL
        // was the last tab tapped.
        Integer selectedPosition = session.getSelectedTab(dietChart.ID + workingDate);

        if (session.getIsFromSearch())
            selectedPosition = 0;

        if (actualSelected)
            selectedPosition = 0;
        // A position saved when the chart had more plans is clamped to the last tab.
        if (selectedPosition >= twvDietOptions.getTabCount())
            selectedPosition = twvDietOptions.getTabCount() - 1;
        TabLayout.Tab tab = twvDietOptions.getTabAt(selectedPosition);
        setSelectedTabAndMakeBold(tab);
        tab.select();

        // The from-search flag is cleared only here, so it affects a single opening of the ACTUAL
        // tab.
        if (selectedPosition == 0) {
            setActualTabLayout();
            session.setIsFromSearch(false);
        } else {
            setPlanTabLayout(selectedPosition - 1);
        }
        // Each rebuild installs a new listener. Both branches check for more than one tab, so with
        // only the ACTUAL tab a tap does nothing but send the tracker event.
        twvDietOptions.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null) {
                    if (tracker != null) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("DietPlan")
                                .setAction("DietOptionClicked")
                                .setLabel((String) session.getUserDetails().get("email"))
                                .build());
                    }
                    // Tab position p maps to plan index p - 1.
                    if (twvDietOptions.getTabCount() > 1 && tab.getPosition() != 0) {
                        setSelectedTabAndMakeBold(tab);
                        actualSelected = false;
                        setPlanTabLayout(tab.getPosition() - 1);
                    }
                    if (twvDietOptions.getTabCount() > 1 && tab.getPosition() == 0) {
                        setSelectedTabAndMakeBold(tab);
                        actualSelected = true;
                        setActualTabLayout();
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("DietPlan")
                                    .setAction("DietLogClicked")
                                    .setLabel((String) session.getUserDetails().get("email"))
                                    .build());
                        }
                    }

                }
            }

            // Unselected titles go back to grey. The selected one turns white in
            // setSelectedTabAndMakeBold.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null) {
                    View tabView = tab.getCustomView();
                    if (tabView != null) {
                        TextView tv = tabView.findViewById(R.id.tab_title);
                        tv.setTypeface(exoMedium);
                        tv.setTextColor(Color.parseColor("#a3a3a3"));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The whole body is guarded, and any failure is reported to Crashlytics instead of crashing
     * the resume.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            Utility.setScreenName("DietPhaseDetailsFragment");
            timeLineQuestions = Utility.getTimelineQues();
            // Each flag is cleared before its sync starts, so one request triggers a single sync.
            if (AppPreference.getBoolean("isFromPendingTask", getContext())) {
                AppPreference.putBoolean("isFromPendingTask", false, getContext());
                Utility.syncDataService("getPendingTask");
            }
            if (AppPreference.getBoolean("isFromMotivationForm", getContext())) {
                AppPreference.putBoolean("isFromMotivationForm", false, getContext());
                Utility.syncDataService("getMotivationForm");
            }
            if (Utility.isHealthDollarVisible()) {
                setTopView();
            }
            // If the food description dialog fragment is still in the back stack, its dialog is
            // shown again on resume.
            Fragment motivationFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dietchart_to_fooddescription");
            if (motivationFragment instanceof DietChartFoodDescription) {
                Dialog dialog = ((DietChartFoodDescription) motivationFragment).getDialog();
                dialog.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * When a tutorial is up, leaving the screen restores the normal layout, so the activity's tab
     * bar does not stay hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (healthDollarIntroflag) {
            setTabLayoutParameter();
        }
    }

    /**
     * Matches the registerReceiver call in onCreateView. Setting the field to null afterwards
     * means a repeated call skips the unregister.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (networkStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(networkStateReceiver);
        }
        networkStateReceiver = null;
    }

    /**
     * The read-more link opens the health-dollar info page in the host's web view fragment. It
     * needs the network, the host listener and a stored URL, and it shows the no_network toast
     * when offline.
     */
    public final void healthDollarReadMore(TextView readmore) {
        if (readmore != null) {
            readmore.setVisibility(View.VISIBLE);
            readmore.setOnClickListener(v -> {
                if (!Utility.isOffline(context)) {
                    String webUrl = AppPreference.getString("health_dollar_info_url", context);
                    if (fragListener != null && webUrl != null && !webUrl.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("webUrl", webUrl);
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
     * Builds the flat row list for the ACTUAL tab: seven meal blocks with mealIds 1 to 7 in the
     * same order as the plan groups, then four trailing rows. It scrolls to the first row whose
     * mealTime equals currentMealTime.
     */
    public final void prepareMealsData() {
        List<ExpandableListAdapter.Item> planMeals = new ArrayList<>();
        String mealWakingUp = "WAKING UP";
        String mealBreakfast = "BREAKFAST";
        String mealLunch = "LUNCH";
        String mealMidMorningSnack = "MID MORNING SNACKS";
        String mealEveningSnacks = "EVENING SNACKS";
        String mealDinner = "DINNER";
        String mealSleepingTime = "SLEEPING TIME";

        prepareMealList(planMeals, mealWakingUp, mealWakingUp, 1);
        prepareMealList(planMeals, mealBreakfast, mealBreakfast, 2);
        prepareMealList(planMeals, mealMidMorningSnack, mealMidMorningSnack, 3);
        prepareMealList(planMeals, mealLunch, mealLunch, 4);
        prepareMealList(planMeals, mealEveningSnacks, mealEveningSnacks, 5);
        prepareMealList(planMeals, mealDinner, mealDinner, 6);
        prepareMealList(planMeals, mealSleepingTime, mealSleepingTime, 7);
        // The trailing rows use -1 as their meal id, so they belong to no meal block.
        planMeals.add(new ExpandableListAdapter.Item(7, "", null, -1));
        planMeals.add(new ExpandableListAdapter.Item(6, "", null, -1));
        planMeals.add(new ExpandableListAdapter.Item(4, "", null, -1));
        planMeals.add(new ExpandableListAdapter.Item(2, "", null, -1));
        ExpandableListAdapter adapter = new ExpandableListAdapter(this, planMeals, tracker);
        lviewActual.setAdapter(adapter);
        // Stops at the first match, which is the earliest row for that meal.
        for (int i = 0; i < planMeals.size(); i++) {
            if (planMeals.get(i).mealTime == (currentMealTime)) {
                lviewActual.scrollToPosition(i);
                break;
            }
        }

    }

    /**
     * Each meal adds a header row of type 0, one row of type 1 per logged food or a single "No
     * Data" row, then rows of types 3 and 5 that carry the meal name. The logged foods are read
     * for the working date and the session's client.
     */
    public final void prepareMealList(List<ExpandableListAdapter.Item> planMeals, String mealName, String mealtime, int mealId) {
        planMeals.add(new ExpandableListAdapter.Item(0, mealtime, null, mealId));
        List<DietDiarySwipe> authors = CommonData.getMealPlanData(workingDate, mealName, session.getClientId());
        if (authors != null && authors.size() > 0) {
            for (DietDiarySwipe dietDiarySwipe : authors) {
                planMeals.add(new ExpandableListAdapter.Item(1, dietDiarySwipe.getFoodName(), dietDiarySwipe, mealId));
            }
        } else {
            planMeals.add(new ExpandableListAdapter.Item(1, "No Data", null, mealId));
        }
        planMeals.add(new ExpandableListAdapter.Item(3, mealName, null, mealId));
        planMeals.add(new ExpandableListAdapter.Item(5, mealName, null, mealId));
    }


    /**
     * Only dates before today get an icon. Which of three icons is shown depends on whether the
     * day was finished and whether that day's health-dollar total is within budgetValue, the
     * working date's budget. Today and later dates, or a null date, leave the cell unchanged.
     */
    public final FrameLayout showIconOnTopOfDate(FrameLayout frameLayout, Date date, int viewWidth, LinearLayout.LayoutParams imageParams) {

        if (currentDate_DDMMYYYY != null && date != null && date.compareTo(currentDate_DDMMYYYY) < 0) {
            ImageView tim = new ImageView(context);
            String dateToSearch = sdf.format(date);
            boolean healthDollorFlag = CommonData.getFinishMyDayBasedOnDate(dateToSearch, session.getClientId());
            // The left padding of two-thirds of the cell and right padding of a sixth push the
            // icon to the cell's top-right corner.
            tim.setPadding(viewWidth * 2 / 3, 0, viewWidth / 6, 0);
            if (healthDollorFlag) {
                if (Utility.getHealthDollorValue(dateToSearch) <= budgetValue)
                    tim.setImageResource(R.drawable.a1_15);
                else
                    tim.setImageResource(R.drawable.a1_14);
            } else {
                tim.setImageResource(R.drawable.a1_13);
            }

            tim.setLayoutParams(imageParams);
            if (frameLayout != null)
                frameLayout.addView(tim);
        }
        return frameLayout;
    }

    /**
     * Moves the highlight to the tapped cell, makes its date the working date in the fragment and
     * the session, then reloads the budget, the chart, the plan, the phase name and the meal time,
     * and rebuilds the data and the tabs for that day.
     */
    public final void dateBarSelection(Date workingDateObject, View v) {
        String threadDateStr = sdf.format(workingDateObject);
        // This runs before workingDate is reassigned, so the old cell's day number is taken from
        // the previous working date, which is the day that cell shows.
        if (lastColored != null) {
            lastColored.setBackgroundColor(Color.TRANSPARENT);
            ((TextView) lastColored).setTextColor(getResources().getColor(R.color.date_slider_text_color_normal));
            ((TextView) lastColored).setText("" + Utility.getDayofMonth(Utility.stringToDate("dd-MM-yyyy", workingDate)));
            lastColored.invalidate();
        }
        ((TextView) v).setTextColor(getResources().getColor(R.color.date_slider_text_color_highlighted));
        ((TextView) v).setText(Utility.getDayofMonth(workingDateObject) + "\n" + Utility.montharr[Utility.getMonth(workingDateObject)]);
        v.setBackgroundResource(R.drawable.btn_yellow);
        workingDate = threadDateStr;

        if (session != null) {
            session.setWorkingDate(workingDate);
        }
        budgetValue = Utility.getBudgetValueBasedOnWorkingDate(workingDate);
        setHealthDollorProgress();
        lastColored = v;
        // The new chart's first plan becomes the current plan. A null ID on that plan clears the
        // selection, as in "No Phase" charts.
        dietChart = Utility.getExactDietChart(dietCharts, workingDateObject);
        if (dietChart.DIETPLAN.get(0).ID == null)
            currentMealplanId = null;
        else
            currentMealplanId = (long) dietChart.DIETPLAN.get(0).ID;

        String dietName = dietChart.DISPLAYNAME;
        if (dietName != null && !dietName.equals("")) {
            phaseName = dietChart.DISPLAYNAME.toUpperCase();
        } else {
            phaseName = dietChart.PHASE.toUpperCase();
        }

        currentMealTime = Utility.getCurrentMealTime();
        getDietChartData();
        setTabLayout(twvDietOptions);
    }

    /**
     * Example: a budget of 100 with 120 spent shows "-20" with the negative-balance text, "120"
     * spent, and a bar with max 100 and progress 120, which ProgressBar clamps to full. Nothing
     * updates when the budget is 0 or less.
     */
    public void setHealthDollorProgress() {
        int sum = Utility.getHealthDollorValue(workingDate);
        if (dollorBudget != null && budgetValue > 0) {
            // Negative balances keep their minus sign and only change the suffix text.
            int balance = budgetValue - sum;
            if (balance >= 0) {
                dollorBudget.setText(balance + " " + getResources().getString(R.string.left));
            } else {
                dollorBudget.setText(balance + " " + getResources().getString(R.string.negative_balance));
            }
            if (dollorSpent != null) {
                dollorSpent.setText(sum + " " + getResources().getString(R.string.spent));
            }
            if (healthDollorProgress != null) {
                healthDollorProgress.setMax(budgetValue);
                if (sum > 0)
                    healthDollorProgress.setProgress(sum);
                else
                    healthDollorProgress.setProgress(0);
            }
        }
    }

    /**
     * Reloads the working date's logged foods into authors and rebuilds both lookups. Example:
     * food id "42" logged at "Lunch" adds "42lunch" to planWiseDietLogList. A food id or plan id
     * that is not numeric throws NumberFormatException out of this method.
     */
    public void getSwipedPlanData() {
        dietLogList.clear();
        planWiseDietLogList.clear();
        authors = CommonData.getSwipedPlanData(workingDate, session.getClientId());
        if (authors != null && authors.size() > 0) {
            for (int i = 0; i < authors.size(); i++) {
                dietLogList.put(i + "", Long.parseLong(authors.get(i).getFood_id()));
                if (authors.get(i).getFood_plan_id() != null) {
                    dietLogList.put("MealTime" + i, Long.parseLong(authors.get(i).getFood_plan_id()));
                }
                planWiseDietLogList.add(authors.get(i).getFood_id().toLowerCase() + authors.get(i).getMeal_time().toLowerCase());
            }
        }
    }

    /**
     * A first-time health-dollar user sees the slide tutorial, and Done swaps it for a full-screen
     * image that restores the layout when tapped. An existing user who has not yet seen the
     * tutorial gets only the image. Both session flags are cleared so neither path runs again.
     */
    public final void healthDollarIntro() {
        boolean healthDollarIntro = session.getHealthDollarIntro();
        boolean isVisitedTutorial = session.getTutorialForExistingUser();

        if (healthDollarIntro) {
            showTutorial(true);
            doneButton.setOnClickListener(v -> {
                tutorialImage.setVisibility(View.VISIBLE);
                dashboardMainLayout.setVisibility(View.GONE);
                tutorialImage.setOnClickListener(v14 -> setTabLayoutParameter());
            });
            session.setHealthDollarInfro(false);
            session.setTutorialForExistingUser(false);
        } else if (isVisitedTutorial) {
            hideLayoutParameter();
            tutorialImage.setVisibility(View.VISIBLE);
            dashboardMainLayout.setVisibility(View.GONE);
            tutorialImage.setOnClickListener(v13 -> setTabLayoutParameter());
            session.setTutorialForExistingUser(false);
        }
    }

    /**
     * Hides the activity's tab bar and shows the auto-scrolling slides. true uses slide with the
     * five HealthDollarIntro pages, and false uses mealTutorialSlide with the two
     * NewMealPlanTutorial pages, where Done restores the layout. The pages change every 12
     * seconds.
     */
    public void showTutorial(boolean ishealthDollorFrag){
        healthDollarIntroflag = true;
        doneButtonLayout.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
        hideLayoutParameter();
        final float density = getResources().getDisplayMetrics().density;
        indicator.setStrokeWidth(1f);
        indicator.setRadius(6 * density);
        indicator.setFillColor(Color.YELLOW);
        MyImgAdapter myImgAdapter = new MyImgAdapter(getChildFragmentManager() , ishealthDollorFrag);
        if(ishealthDollorFrag){
            slide.setVisibility(View.VISIBLE);
            slide.setAdapter(myImgAdapter);
            slide.startAutoScroll(12 * 1000);
            slide.setInterval(12 * 1000);
            slide.setScrollDurationFactor(3);
            slide.setBorderAnimation(false);
            indicator.setViewPager(slide);
        }else {
            mealTutorialSlide.setVisibility(View.VISIBLE);
            mealTutorialSlide.setAdapter(myImgAdapter);
            mealTutorialSlide.startAutoScroll(12 * 1000);
            mealTutorialSlide.setInterval(12 * 1000);
            mealTutorialSlide.setScrollDurationFactor(3);
            mealTutorialSlide.setBorderAnimation(false);
            indicator.setViewPager(mealTutorialSlide);
            doneButton.setOnClickListener(v -> setTabLayoutParameter());
        }
    }

    /**
     * Five pages when isFromMealPlan is true and two otherwise. In the five-page set, any position
     * from 4 up returns HealthDollarIntro5.
     */
    public static class MyImgAdapter extends FragmentPagerAdapter {
        public int mCount = 5;
        public final boolean isFromMealPlan;
        public MyImgAdapter(FragmentManager fm , boolean isFromMealPlan){
            super(fm);
            this.isFromMealPlan = isFromMealPlan;
            if (!isFromMealPlan) {
                mCount = 2;
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (isFromMealPlan) {
                if (position == 0) {
                    return new HealthDollarIntro1();
                } else if (position == 1) {
                    return new HealthDollarIntro2();
                } else if (position == 2) {
                    return new HealthDollarIntro3();
                } else if (position == 3) {
                    return new HealthDollarIntro4();
                } else {
                    return new HealthDollarIntro5();
                }
            } else {
                if (position == 0) {
                    return new NewMealPlanTutorial1();
                } else {
                    return new NewMealPlanTutorial2();
                }
            }

        }

        @Override
        public int getCount() {
            return mCount;
        }
    }

    /**
     * Requires the host to be HomeActivity. It hides that activity's tab bar and gives the content
     * frame the full weight, and it hides the date strip and the floating button.
     */
    public final void hideLayoutParameter() {
        HomeActivity homeActivity = (HomeActivity) getActivity();
        HorizontalScrollView scrollTabLayout = homeActivity.getTabLayout();
        scrollTabLayout.setVisibility(View.GONE);
        FrameLayout mainLayout = homeActivity.getFrameLayout();
        LinearLayout.LayoutParams mainLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        mainLayoutParameter.weight = 1;
        mainLayout.setLayoutParams(mainLayoutParameter);
        lvTest.setVisibility(View.GONE);
        rfaButton.setVisibility(View.GONE);
    }

    /**
     * Undoes hideLayoutParameter and every tutorial view. The frame and the tab bar split the
     * height 0.88 to 0.12, and the dashboard, the date strip and the floating button are shown
     * again.
     */
    public final void setTabLayoutParameter() {
        FrameLayout mainLayout = ((HomeActivity) getActivity()).getFrameLayout();
        LinearLayout.LayoutParams mainLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        mainLayoutParameter.weight = 0.88f;
        mainLayout.setLayoutParams(mainLayoutParameter);
        HorizontalScrollView scrollTabLayout = ((HomeActivity) getActivity()).getTabLayout();
        LinearLayout.LayoutParams tabLayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        tabLayoutParameter.weight = 0.12f;
        scrollTabLayout.setLayoutParams(tabLayoutParameter);
        scrollTabLayout.setVisibility(View.VISIBLE);
        tutorialImage.setVisibility(View.GONE);
        dashboardMainLayout.setVisibility(View.VISIBLE);
        doneButtonLayout.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        slide.setVisibility(View.GONE);
        mealTutorialSlide.setVisibility(View.GONE);
        lvTest.setVisibility(View.VISIBLE);
        rfaButton.setVisibility(View.VISIBLE);
    }

    public final void updateDateViewAdapter() {
        if (aItems != null)
            aItems.notifyDataSetChanged();
    }

    /**
     * currentMealId is 0-based, so the search receives currentMealId + 1. Logging is allowed from
     * today back to 15 days. The first time, a tutorial image is shown first and the search starts
     * when it is tapped.
     */
    public void addFoodButtonClicked(int currentMealId,boolean isAddFood) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("DietPlan")
                .setAction("AddFoodClicked")
                .setLabel((String) session.getUserDetails().get("email"))
                .build());

        Date selectedDate;
        Date currentDate = new Date();
        String todaysDate;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        todaysDate = sdf.format(currentDate);
        final Integer tempMealTime = currentMealId + 1;
        try {
            currentDate = sdf.parse(todaysDate);
            selectedDate = sdf.parse(session.getWorkingDate());

            // Both sides are midnight values from sdf, so this means the working date is today or
            // earlier.
            if (currentDate.compareTo(selectedDate) > 0 || currentDate.compareTo(selectedDate) == 0) {
                if (currentDate.getTime() - selectedDate.getTime() > TimeUnit.MILLISECONDS.convert(15L, TimeUnit.DAYS)) {
                    alert.showAlertDialog(getActivity(), "Alert", Utility.getModifiedDietText(context, 15), false);
                } else {
                    // The flag is cleared in the field and in the session before the image is
                    // shown, so the tutorial appears once.
                    if(isFirstAddFoodButton){
                        isFirstAddFoodButton = false;
                        healthDollarIntroflag = true;
                        session.setAddFoodButtonInfro(false);
                        hideLayoutParameter();
                        tutorialImage.setVisibility(View.VISIBLE);
                        tutorialImage.setBackgroundResource(R.drawable.new_meal_plan4);
                        dashboardMainLayout.setVisibility(View.GONE);
                        tutorialImage.setOnClickListener(v -> {
                            setTabLayoutParameter();
                            mListener.dietPlanToSearch(session.getWorkingDate() , tempMealTime , currentMealplanId ,"", isAddFood);
                        });
                    }else {
                        mListener.dietPlanToSearch(session.getWorkingDate() , tempMealTime , currentMealplanId ,"", isAddFood);
                    }
                }
            } else {
                alert.showAlertDialog(getActivity(), "Alert", getString(R.string.sorry_quantity_or_log_foods_for_future_dates), false);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first quantity entry it applies the 15-day and future-date limits, sends category
     * foods to the host's search with plan ID 0 when none is set, and shows a one-time tutorial
     * before the food description for all other foods. After that it goes straight to the food
     * profile without any date checks.
     */
    public void showFoodDetailsOrCategorySearch(Context context, String sourcePage,
                                                Object foodSearchData, Float quantityEntered,
                                                String foodName, Long foodId, String foodCategory,
                                                String currentDate, Integer foodListPosition,
                                                Integer currentMealId, Integer currentMealplanId,
                                                CustomTracker tracker, boolean isSearch, boolean isEdit) {
        if (isFirstFoodQuantity) {
            healthDollarIntroflag = true;
            Date currentDateObject = new Date();
            String todaysDate;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            todaysDate = sdf.format(currentDateObject);
            FoodEntity foodEntity = null;
            if (foodId != null && !foodId.toString().isEmpty()) {
                foodEntity = FoodEntity.findById(foodId);

            }
            Date selectedDate;
            try {
                currentDateObject = sdf.parse(todaysDate);
                selectedDate = sdf.parse(currentDate);
                if (currentDateObject.getTime() - selectedDate.getTime() > TimeUnit.MILLISECONDS.convert(15L, TimeUnit.DAYS)) {
                    AlertDialogManager alertDialog = new AlertDialogManager();
                    alertDialog.showAlertDialog(context, "Alert", Utility.getModifiedDietText(context, 15), false);
                } else {
                    // Only today or an earlier working date passes. The 15-day check above has
                    // already run.
                    if (currentDateObject.compareTo(selectedDate) > 0 || currentDateObject.compareTo(selectedDate) == 0) {
                        if (Utility.isFoodACategory(foodCategory, foodEntity)) {
                            if (context instanceof HomeActivity) {
                                Integer mealplanID;
                                if (currentMealplanId == null)
                                    mealplanID = 0;
                                else
                                    mealplanID = currentMealplanId;
                                ((HomeActivity) context).dietPlanToSearch(currentDate, currentMealId, ((long) mealplanID), foodCategory, false);
                            }
                        } else {
                            isFirstFoodQuantity = false;

                            session.setFoodQuantityInfro(false);
                            hideLayoutParameter();
                            tutorialImage.setVisibility(View.VISIBLE);
                            tutorialImage.setBackgroundResource(R.drawable.new_meal_plan5);
                            dashboardMainLayout.setVisibility(View.GONE);
                            tutorialImage.setOnClickListener(v -> {
                                setTabLayoutParameter();
                                Utility.dietFoodDescriptionInDietChart(context, sourcePage,
                                        foodSearchData, foodListPosition, quantityEntered, foodName, foodId, foodCategory,
                                        currentDate, currentMealId, currentMealplanId, tracker, isEdit);

                            });
                        }

                    } else {
                        alert.showAlertDialog(context, "Alert", getString(R.string.sorry_quantity_or_log_foods_for_future_dates), false);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // The first-time tutorial path is skipped here, so these arguments go to the food
            // profile unchanged.
            Utility.openFoodProfile(context, sourcePage, foodSearchData, quantityEntered, foodName, foodId, foodCategory, currentDate,
                    foodListPosition, currentMealId, currentMealplanId, tracker, isSearch, isEdit);
        }
    }

    /**
     * Returns the upper-cased display name, or the phase when the display name is empty, of the
     * first chart whose start-to-end range contains the given dd-MM-yyyy date. Returns "" when no
     * chart covers it, and the date strip then shows that day under an empty label.
     */
    public final String getPhaseNameBasedOnDate(String datePrint) {
        String phaseName = "";
        if (dietCharts != null) {
            for (DietChart dietChart : dietCharts) {
                // STARTDATE and ENDDATE hold epoch milliseconds as text. Formatting and re-parsing
                // drops their time of day, so the range check works on calendar days.
                String startStr = sdf.format(new Date(Long.parseLong(dietChart.STARTDATE)));
                String endStr = sdf.format(new Date(Long.parseLong(dietChart.ENDDATE)));
                try {
                    Date startDate = sdf.parse(startStr);
                    Date endDate = sdf.parse(endStr);
                    Date currentDate = sdf.parse(datePrint);
                    if (Utility.isWithinRange(startDate, endDate, currentDate)) {
                        String getPhaseName = dietChart.DISPLAYNAME;
                        if (getPhaseName != null && !getPhaseName.equals("")) {
                            return dietChart.DISPLAYNAME.toUpperCase();
                        } else {
                            return dietChart.PHASE.toUpperCase();
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        return phaseName;
    }

    /**
     * The button shows only when it is enabled, isToday7pmDone is true, a client and a working
     * date are set, the day is not finished yet, at least five foods are logged and at least one
     * of them is at dinner. Every other case hides it.
     */
    public void setFinishMyDayVisiblity(boolean isFinishMyDayEnabled) {
        if (finishMyDay != null) {
            if (isFinishMyDayEnabled) {
                String clientId = session.getClientId();
                if (isToday7pmDone()) {
                    if (clientId != null && !clientId.isEmpty()) {
                        if (workingDate != null && !workingDate.isEmpty()) {
                            boolean healthDollorFlag = CommonData.getFinishMyDayBasedOnDate(workingDate, clientId);
                            if (!healthDollorFlag) {
                                int logCount = CommonData.getSwipedPlanDataCount(workingDate, clientId);
                                int logCountDinner = CommonData.getSwipedPlanDataCountDinner(workingDate, clientId);
                                if (logCount >= 5 && logCountDinner >= 1)
                                    finishMyDay.setVisibility(View.VISIBLE);
                                else
                                    finishMyDay.setVisibility(View.GONE);
                            } else
                                finishMyDay.setVisibility(View.GONE);
                        } else
                            finishMyDay.setVisibility(View.GONE);
                    } else
                        finishMyDay.setVisibility(View.GONE);
                } else
                    finishMyDay.setVisibility(View.GONE);
            } else finishMyDay.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing but alert when the day is already finished. Otherwise it refuses future dates,
     * refuses today before 19:00, and requires five logged foods. If major meals are missing it
     * asks for confirmation first. It then marks the day finished on the server and runs the
     * reward animation.
     */
    public void finishMyDay(Context context, String workingDate, CustomTracker tracker, AlertDialogManager alert) {

        String clientId = session.getClientId();
        boolean flag = CommonData.getFinishMyDayBasedOnDate(workingDate, clientId);

        if (!flag) {
            Utility.playSound(context);

            Date selectedDate;
            Date currentDate = new Date();
            String todaysDate;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
            todaysDate = sdf.format(currentDate);
            try {
                currentDate = sdf.parse(todaysDate);
                selectedDate = sdf.parse(session.getWorkingDate());
                if (currentDate.compareTo(selectedDate) > 0 || currentDate.compareTo(selectedDate) == 0) {
                    Calendar calendar = Calendar.getInstance();
                    // HOUR_OF_DAY is 0 to 23, so on the current date the check passes from 19:00
                    // onward.
                    if (currentDate.compareTo(selectedDate) == 0 && calendar.get(Calendar.HOUR_OF_DAY) < 19) {
                        alert.showAlertDialog(context, "Alert", "For current date, You cannot finish your day before 7pm. ", Boolean.TRUE);
                    } else {
                        int dietCount = CommonData.getSwipedPlanDataCount(workingDate, clientId);
                        if (dietCount >= 5) {
                            String mealPlan = Utility.getFoodNotLogMessage();
                            // A non-empty message names the major meals with no logged food, which
                            // brings up the confirmation dialog. An empty message finishes the day
                            // directly.
                            boolean food_log_flag = !mealPlan.isEmpty();
                            if (food_log_flag) {
                                String appendText = "You have not logged food for major meals " + mealPlan + ". Are you sure you skipped that meal?";
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                builder1.setMessage(appendText)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", (dialog, id) -> {
                                            List<DietDiarySwipe> result = null;
                                            result = CommonData.getSwipedPlanData(session.getWorkingDate(), session.getClientId());
                                            if (result == null || result.size() == 0) {
                                                alert.showAlertDialog(context, "Alert", getString(R.string.you_have_not_logged_any_food_for_this_day), false);
                                            } else {
                                                int bg = Utility.getBudgetValueBasedOnWorkingDate(session.getWorkingDate());
                                                int healthDolorSum = Utility.getHealthDollorValue(workingDate);
                                                int finishMyDayCount = AppPreference.getInt("FINISH_MY_DAY_COUNT", this.context);
                                                // A count of 1, or any multiple of 7, plays the
                                                // finish-my-day image. Other counts, including 0,
                                                // run the regular gamification.
                                                if (finishMyDayCount > 0) {
                                                    boolean is7or14th = checkModOfFinishMyDay(finishMyDayCount);
                                                    if (is7or14th || finishMyDayCount == 1) {
                                                        // A 25 percent margin over the budget still counts
                                                        // as on target. Example: a budget of 100 accepts a
                                                        // total of up to 125.
                                                        boolean isCheck = healthDolorSum <= (bg * 1.25) ? true : false;
                                                        Utility.setFirebaseProperties(getActivity(), "MEAL_SCREEN", "FINISHMYDAY_ANIMATION_EVENT", "ENROLLMENT_SCREEN", "PAID_USER");
                                                        Utility.showFinishMydayImage(context, finishMyDayCount, workingDate, bg, isCheck);
                                                    } else {
                                                        Utility.healthDollarGamification(workingDate, context, bg);
                                                    }
                                                } else {
                                                    Utility.healthDollarGamification(workingDate, context, bg);
                                                }
                                                // The server call, the toast and the strip refresh
                                                // run only after the food check above passes, so the
                                                // finished-day icon appears on the next bind.
                                                ServerOperations.finishMyDay(session.getWorkingDate(), session.getClientId());
                                                Toast.makeText(context, getString(R.string.thanks_your_day_is_finished_now), Toast.LENGTH_SHORT).show();
                                                updateDateViewAdapter();
                                                if (tracker != null)
                                                    tracker.sendGeneric(TWApp.appContext, "Finsh_My_Day", null);
                                            }
                                        })

                                        .setNegativeButton("No", (dialog, id) -> dialog.cancel());
                                android.app.AlertDialog alert11 = builder1.create();
                                alert11.show();
                            } else {
                                ServerOperations.finishMyDay(session.getWorkingDate(), session.getClientId());
                                int bg = Utility.getBudgetValueBasedOnWorkingDate(session.getWorkingDate());
                                Utility.healthDollarGamification(workingDate, context, bg);
                                Toast.makeText(context, getString(R.string.thanks_your_day_is_finished_now), Toast.LENGTH_SHORT).show();
                                updateDateViewAdapter();
                                if (tracker != null)
                                    tracker.sendGeneric(TWApp.appContext, "Finsh_My_Day", null);
                            }
                        } else {
                            alert.showAlertDialog(context, "Alert", "You have not logged 5 food items on this day. You need to log atleast 5 items in a day to Finish Logging.", false);
                        }
                    }

                } else {
                    alert.showAlertDialog(context, "Alert", getString(R.string.you_cannot_finish_day_for_a_future_date), false);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            alert.showAlertDialog(context, "Alert", getString(R.string.already_marked_your_day_as_finished), true);
        }
    }

    /**
     * True for 7, 14, 21 and so on. It is also true for 0, but the only caller checks that the
     * count is above 0 first.
     */
    public final boolean checkModOfFinishMyDay(int finishMyDayCount) {
        return ((finishMyDayCount % 7) == 0);
    }

    /**
     * Returns false only when the working date is today and the hour is before 19. Past dates,
     * future dates and parse failures all return true.
     */
    public final boolean isToday7pmDone() {
        Date currentDate = new Date();
        String todaysDate;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        todaysDate = sdf.format(currentDate);
        try {
            currentDate = sdf.parse(todaysDate);
            Date selectedDate = sdf.parse(session.getWorkingDate());
            if (currentDate.compareTo(selectedDate) > 0 || currentDate.compareTo(selectedDate) == 0) {
                Calendar calendar = Calendar.getInstance();
                if (currentDate.compareTo(selectedDate) == 0 && calendar.get(Calendar.HOUR_OF_DAY) < 19) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Replaces the main container and adds the change to the back stack, so Back returns here.
     * commitAllowingStateLoss lets the commit go through even after the state has been saved.
     */
    public final void startNewFragment(Fragment newFragment, String fragmentName) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_layout, newFragment, fragmentName);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 110 with resultCode -1, which is Activity.RESULT_OK, is the add-food return. The stored meal
     * time is read once and reset to -1, and the tabs and the budget bar are then rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 110) && (resultCode == -1)) {
            mealTimeForAdd = AppPreference.getInt("mealTimeForAdd", context);
            AppPreference.putInt("mealTimeForAdd", -1, context);
            if (mealTimeForAdd != -1)
                currentMealTime = mealTimeForAdd;
            setTabLayout(twvDietOptions);
            setHealthDollorProgress();
        }
    }

    /**
     * Finds the bar and the day index j of the working date and scrolls the strip so that day sits
     * in the middle of the seven visible cells. The switch gives mealTime = 3 - j, so the bar
     * starts 3 - j cells from the left edge and day j lands in the fourth slot.
     */
    public final void setWorkingDateInDateBar(List<DateBar> dateView) {
        int dateObject;
        int mealTime = 0;
        try {
            for (int i = 0; i < dateView.size(); i++) {
                dateObject = 0;
                List<Date> datesList = dateView.get(i).getPhaseDateList();
                for (int j = 0; j < datesList.size(); j++) {
                    String workingDateString = sdf.format(datesList.get(j));
                    Date workingDateObject = sdf.parse(workingDateString);
                    if (workingDateObject != null && workingDateObject.equals(Utility.stringToDate("dd-MM-yyyy", workingDate))) {
                        // Example: j = 5 gives mealTime -2, which shifts the bar two cells left,
                        // so day 5 sits at x = 3 × cell width. Bars never exceed seven days, so j
                        // stays within 0 to 6.
                        switch (j) {
                            case 0:
                                mealTime = 3;
                                break;
                            case 1:
                                mealTime = 2;
                                break;
                            case 2:
                                mealTime = 1;
                                break;
                            case 3:
                                mealTime = 0;
                                break;
                            case 4:
                                mealTime = -1;
                                break;
                            case 5:
                                mealTime = -2;
                                break;
                            case 6:
                                mealTime = -3;
                                break;
                        }
                        // Once the date is found the inner loop breaks, and dateObject = 1 ends
                        // the outer loop.
                        lvTest.setSelectionFromOffset(i, screenWidth / 7 * mealTime);
                        dateObject = 1;
                        break;
                    }
                }
                if (dateObject == 1) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDiabetesClient() {
        return isDiabetesClient;
    }

    public void showMotivationForm(String fragName, Bundle bundle) {
        if (fragListener != null) {
            fragListener.onFragmentInteraction(fragName, bundle);
        }
    }

    /**
     * Shows the tip strip when Utility returns data, hides the title and message rows when they
     * are empty, and loads the icon from icon_url or the default bulb. Any exception is only
     * printed.
     */
    public final void showStripView(View myInflatedView) {
        try {
            CardView stripCard = myInflatedView.findViewById(R.id.strip_card_view);
            Map<String, String> stripShowData = Utility.getStripShowData(context);
            if (!stripShowData.isEmpty()) {
                stripAction = stripShowData.get("action");
                stripActionUrl = stripShowData.get("action_url");
                stripCard.setVisibility(View.VISIBLE);
                ImageView stripImageView = myInflatedView.findViewById(R.id.strip_bulb_image_view);
                TextView stripTitle = myInflatedView.findViewById(R.id.strip_title_text_view);
                TextView stripMessageTextView = myInflatedView.findViewById(R.id.strip_message_text_view);
                String title = stripShowData.get("title");
                if (title != null && !title.isEmpty()) {
                    stripTitle.setText(stripShowData.get("title"));
                } else stripTitle.setVisibility(View.GONE);
                stripTitle.setTypeface(null, Typeface.BOLD);
                stripMessageTextView.setTypeface(null, Typeface.BOLD);
                String message = stripShowData.get("message");
                if (message != null && !message.isEmpty()) {
                    stripMessageTextView.setText(stripShowData.get("message"));
                } else stripMessageTextView.setVisibility(View.GONE);
                String url = stripShowData.get("icon_url");
                if (url != null && !url.isEmpty()) {
                    Glide.with(getContext())
                            .load(url)
                            .placeholder(R.drawable.bulb)
                            .into(stripImageView);
                } else Glide.with(context).asGif().load(R.drawable.bulb).into(stripImageView);
            } else stripCard.setVisibility(View.GONE);
            stripCard.setOnClickListener(v -> {
                // A non-empty action_url opens in the host's web view fragment. Otherwise the
                // action name goes to HomeActivity. The card hides after either one.
                if (stripShowData.containsKey("action_url") && stripActionUrl != null && !stripActionUrl.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", stripActionUrl);
                    fragListener.onFragmentInteraction("webViewFragment", bundle);
                } else if (stripAction != null && !stripAction.isEmpty()) {
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.notificationSelected(stripAction, false);
                }
                // When the data holds "dateStr", that value is saved as "stripOneTimeDay" on tap.
                if (stripShowData.containsKey("dateStr")) {
                    AppPreference.putString("stripOneTimeDay", stripShowData.get("dateStr"), context);
                }
                stripCard.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs only when "productBannerContent" holds JSON with show_popup set to true. Invalid JSON
     * is reported to Crashlytics and the banner stays in its layout state.
     */
    public final void setProductBanner() {
        String productBanner = AppPreference.getString("productBannerContent", context);
        if (productBanner != null && !productBanner.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(productBanner);
                if (jsonObject.optBoolean("show_popup")) {
                    productImageView.setVisibility(View.VISIBLE);
                    String banner_url = "";
                    // The Hindi locale uses the Hindi banner URL and falls back to the default URL
                    // when that one is empty.
                    if ("Hindi".equalsIgnoreCase(locale)) {
                        banner_url = jsonObject.optString("offer_banner_url_hi");
                        if (banner_url.isEmpty())
                            banner_url = jsonObject.optString("offer_banner_url");
                    } else {
                        banner_url = jsonObject.optString("offer_banner_url");
                    }
                    String webUrl = jsonObject.optString("product_page_link");
                    String eventName = jsonObject.optString("event_name");

                    progressBar.setVisibility(View.VISIBLE);
                    // The signature combines the day string with the URL, so Glide's cached image
                    // is reused only for the same URL on the same day.
                    Glide.with(context)
                            .load(banner_url)
                            .signature(new ObjectKey(dateStr + "_" + banner_url))
                            .listener(requestListener)
                            .into(productImageView);

                    productImageView.setOnClickListener(v -> {
                        if (!Utility.isOffline(context)) {
                            if (fragListener != null && !webUrl.isEmpty()) {
                                if (!eventName.isEmpty())
                                    Utility.postEventTracker(eventName, "CLICK", context);
                                Bundle bundle = new Bundle();
                                bundle.putString("webUrl", webUrl);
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
     * Refreshes the health-dollar header: read-more link, budget number, progress bar, and the
     * menu button that asks the host for "moreScreen".
     */
    public final void setTopView() {
        healthDollarReadMore(healthDollarReadMore);
        healthDollarBudget.setText("" + budgetValue);
        setHealthDollorProgress();
        dotImg.setOnClickListener(v -> {
            if (fragListener != null) {
                fragListener.onFragmentInteraction("moreScreen");
            }
        });
    }

    public void openPhaseDetails(String webUrl) {
        if (fragListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", webUrl);
            bundle.putBoolean("tabLayout", true);
            fragListener.onFragmentInteraction("webViewFragment", bundle);
        }
    }
}
