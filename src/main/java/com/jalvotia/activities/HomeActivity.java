/*
 * Hosts the app's main screens in one activity and routes every navigation request through string
 * option names. Tab taps, fragment callbacks, pushes, alarms and install links all end in
 * onFragmentInteraction, either directly or through notificationSelected, which turns a
 * menuSelection name into an option. Each option picks a fragment and places it in main_layout
 * with startNewFragment (pushed), startNewFragmentNoBack (replaced) or openTab (a tab root on an
 * emptied back stack). The tab listener and selectTab share isTabSelectedByCode, so that selecting
 * a tab from code does not open its screen a second time. Appointment callbacks go to the server
 * through postAppointment, and FoodDataTask fills the static food list in the background whenever
 * it is still null.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orm.SugarRecord;
import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.activities.login.SignUpOTPFragment;
import com.jalvotia.activities.login.VersionFragment;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.BuyFoodFragment;
import com.jalvotia.fragments.ChallengeFragment;
import com.jalvotia.fragments.CoinDetailsFragment;
import com.jalvotia.fragments.CourseEnrollFragment;
import com.jalvotia.fragments.CourseListFragment;
import com.jalvotia.fragments.Day3Fragment;
import com.jalvotia.fragments.DonationFragment;
import com.jalvotia.fragments.FreeUserImageFragment;
import com.jalvotia.fragments.GoalFragment;
import com.jalvotia.fragments.HabitsFragment;
import com.jalvotia.fragments.HealthDolorBalanceFragment;
import com.jalvotia.fragments.HomeFragment;
import com.jalvotia.fragments.JoinCommunityFragment;
import com.jalvotia.fragments.LogFoodFragment;
import com.jalvotia.fragments.MealReminderFragment;
import com.jalvotia.fragments.MeditationReminderFragment;
import com.jalvotia.fragments.NotificationReminderFragment;
import com.jalvotia.fragments.NutriListFragment;
import com.jalvotia.fragments.ProfileUpdateFragment;
import com.jalvotia.fragments.ProgressChallengeFragment;
import com.jalvotia.fragments.ShareChallengeFragment;
import com.jalvotia.fragments.StartChallengeFragment;
import com.jalvotia.fragments.TipsLearnPage;
import com.jalvotia.fragments.VideoConsultationFragment;
import com.jalvotia.fragments.VideoViewFragment;
import com.jalvotia.fragments.WalkReminderFragment;
import com.jalvotia.fragments.WaterReminderFragment;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.fragments.WeightReminderFragment;
import com.jalvotia.fragments.WorkoutReminderFragment;
import com.jalvotia.models.tos.Appointment;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.SquareTextView;
import com.jalvotia.utils.Utility;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The main screen: a toolbar, a frame holding the current screen and a tab strip of the main
 * sections. On start it sends a user without a session to login and a user who has not finished
 * the wizard to the wizard; everyone else gets the free (HomeFragment) or paid (DashBoardJalvotia)
 * home, then the screen named by the intent's action.
 */
public class HomeActivity extends AppCompatActivity implements FragmentInteractionListener, NotificationListner,
        DietPhaseDetailsFragment.onDietDiaryRequestedListener, SearchFoodFragment.onSearchListener,
        NotificationFragment.onNotificationSelectedListener, AppointmentFragment.OnAppointmentRequestedListener,
        ListAppointmentsFragment.AppointmentCallbacks, WeightTrackerAnalysis.OnWeightAddRequestedListener,
        WeightTrackerFrag.OnWeightAddedListener {

    // The shop tab's view and web view are kept across visits to the store tab.
    public static WebView webView;
    public static View shopTabView;
    // All visible foods, loaded in the background for SearchFoodFragment.
    public static List<FoodEntity> foodEntityData;

    // Tab options in strip order. Free users have the learn tab at position 3.
    public static final String[] FREE_TABS = {"homeTab", "logFoodFragmentForMealTab", "storeTab", "learnFragment", "socialTab"};
    /**
     * Each title array runs parallel to its option array: index i is the title of the tab tagged
     * with option i, so the two arrays must keep the same length and order.
     */
    public static final int[] FREE_TAB_TITLES = {R.string.home_tab_home, R.string.home_tab_meal, R.string.home_tab_store,
            R.string.home_tab_learn, R.string.home_tab_community};
    /**
     * Paid users get the chat tab at position 2 and the store tab moves to the end, while
     * socialTab has no tab for them.
     */
    public static final String[] PAID_TABS = {"homeTab", "logFoodFragmentForMealTab", "askDieticianFragment", "learnFragment", "storeTab"};
    public static final int[] PAID_TAB_TITLES = {R.string.home_tab_home, R.string.home_tab_meal, R.string.home_tab_chat,
            R.string.home_tab_learn, R.string.home_tab_store};

    public final AlertDialogManager alert = new AlertDialogManager();
    public SessionManager session;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public FrameLayout frameLayout;
    public SquareTextView notificationCountView;
    public String notificationUrl;
    /**
     * True only while selectTab calls tab.select(), so the listener skips opening a screen that
     * the code calling selectTab is already opening.
     */
    public boolean isTabSelectedByCode = false;
    // A guest stays here while the wizard runs, and gets the home screen on return.
    public boolean isWaitingForWizard = false;

    /**
     * Chooses between login, the wizard and the home screen. The session check comes before
     * setContentView, so a user sent to login never builds this screen; the wizard check comes
     * after it, because a guest who waits for the wizard comes back to these same views in
     * onRestart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);

        // No login and no guest session: sign in first
        if (!session.isLoggedIn() && !session.isGuestLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            // Returning straight after finish keeps the rest of onCreate from running on an
            // activity that is already closing.
            finish();
            return;
        }

        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        frameLayout = findViewById(R.id.main_layout);
        tabLayout = findViewById(R.id.home_tab_layout);

        // Only a guest's ConsultFragment ends the wizard without starting this screen again, so a
        // guest keeps this one underneath.
        if (!Utility.isWizardCompleted(this)) {
            startActivity(new Intent(this, WizardActivity.class));
            if (session.isGuestLoggedIn()) {
                // onRestart reads this flag to show the home screen or to finish when the guest
                // comes back.
                isWaitingForWizard = true;
            } else {
                finish();
            }
            // The tab strip is left empty here, which onNewIntent and onResume check for before
            // opening any screen.
            return;
        }
        // Passing the saved state lets showHomeScreen skip opening screens that the fragment
        // manager restores by itself.
        showHomeScreen(savedInstanceState);
    }

    /**
     * Builds the tab strip, then opens the home screen and the screen the intent names, unless the
     * fragment manager is restoring the screens of a recreated activity.
     */
    public final void showHomeScreen(Bundle savedInstanceState) {
        // Decides both the tab set and, through the arrays below, the order of the tabs.
        boolean isFreeUser = Utility.isForFreeUser();
        // The trackers and logs work on this date until the diet plan's date bar picks another
        session.setWorkingDate(new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime()).format(new Date()));
        String[] tabOptions = isFreeUser ? FREE_TABS : PAID_TABS;
        int[] tabTitles = isFreeUser ? FREE_TAB_TITLES : PAID_TAB_TITLES;
        // The strip is built from scratch on every call.
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabOptions.length; i++) {
            // Tabs are added unselected, so building the strip fires no selection and opens
            // nothing; the first screen is opened explicitly further down.
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]).setTag(tabOptions[i]), false);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selections made by selectTab are skipped here, because the code that called it
                // opens the screen itself.
                if (!isTabSelectedByCode) {
                    onFragmentInteraction((String) tab.getTag(), null);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the selected tab again reopens its screen, and through openTab this also
                // empties the back stack above it.
                onFragmentInteraction((String) tab.getTag(), null);
            }
        });

        // The list lives in a static field and is kept across activities; a failed load leaves it
        // null, so the next call of showHomeScreen tries again. THREAD_POOL_EXECUTOR lets it run
        // beside other AsyncTasks instead of queueing behind them.
        if (foodEntityData == null) {
            new FoodDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // On recreation the fragment manager restores the screens and the back stack itself, so
        // opening home and the intent's screen again would stack duplicates.
        if (savedInstanceState != null) {
            return;
        }
        // homeTab goes through openTab: the home tab is selected, the empty back stack is popped,
        // and the home screen replaces the empty main_layout without a back-stack entry, becoming
        // the root that Back returns to.
        onFragmentInteraction("homeTab", null);
        // The home screen is in place before the intent's screen is pushed over it
        getSupportFragmentManager().executePendingTransactions();
        // openIntentScreen uses getIntent, which onNewIntent may have replaced with a newer intent
        // while a guest was still in the wizard.
        openIntentScreen(getIntent());
        // The screen an install link named (the Play referrer LoginActivity keeps) opens once
        String redirectAction = AppPreference.getString("redirectAction", this);
        // The saved action is cleared before use, and notificationSelected returns at once on the
        // empty string, so later launches open nothing extra.
        AppPreference.putString("redirectAction", "", this);
        notificationSelected(redirectAction, false);
    }

    // A push or alarm tapped while this screen is on top (singleTop) arrives here
    @Override
    public void onNewIntent(Intent intent) {
        // Runs for every new intent, even while the home screen is not built yet.
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, so showHomeScreen opens it later if
        // the tabs are not built yet.
        setIntent(intent);
        // With no tabs yet, a guest is still in the wizard and there is no home screen to push
        // onto; the intent is kept and opened by showHomeScreen after the wizard finishes.
        if (tabLayout != null && tabLayout.getTabCount() > 0) {
            openIntentScreen(intent);
        }
    }

    // Pushes pass the action as an extra, alarms and the splash screen as the intent action
    public final void openIntentScreen(Intent intent) {
        String action = intent.getAction();
        // Standard actions such as android.intent.action.MAIN name no screen, so the extra is used
        // instead; for example an intent with action MAIN and the extra action=WATER opens WATER.
        if (action == null || action.startsWith("android.intent.action")) {
            action = intent.getStringExtra("action");
        }
        // Assigned even when the extra is null, so a URL from an earlier intent never carries
        // over; notificationSelected reads and clears it.
        notificationUrl = intent.getStringExtra("notification_url");
        // The -1 default together with the positive check means an intent without the extra, or
        // with id 0, marks nothing as seen.
        long notificationId = intent.getLongExtra("notification_sqlite_id", -1);
        if (notificationId > 0) {
            GCMNotification notification = SugarRecord.findById(GCMNotification.class, notificationId);
            if (notification != null) {
                // A seen notification stops counting towards the badge that showNotificationCount
                // draws.
                notification.isSeen = true;
                notification.save();
            }
        }
        // Without any action only the seen flag is updated; the URL stays in notificationUrl until
        // the next call of notificationSelected.
        if (action != null && !action.isEmpty()) {
            notificationSelected(action, false);
        }
    }

    // Back here from the wizard that a guest was sent to
    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is cleared first, so a later restart, once the home screen is built, does
        // nothing here.
        if (isWaitingForWizard) {
            isWaitingForWizard = false;
            // Leaving the wizard without finishing it leaves the app
            if (Utility.isWizardCompleted(this)) {
                // The fragments may change only once the screen is started again
                frameLayout.post(() -> showHomeScreen(null));
            } else {
                // Closing this screen as well leaves no screen of the app behind the abandoned
                // wizard.
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A push that arrives while this screen shows updates its notification count
        ((TWApp) getApplication()).setCurrentActivity(this);
        // Set when a page opened from the learn tab is left
        if (tabLayout != null && tabLayout.getTabCount() > 0 && AppPreference.getBoolean("selectlearn", this)) {
            AppPreference.putBoolean("selectlearn", false, this);
            onFragmentInteraction("learnFragment", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The application's current activity is cleared only while it still points here, so
        // another activity that has registered itself stays in place.
        if (((TWApp) getApplication()).getCurrentActivity() == this) {
            ((TWApp) getApplication()).setCurrentActivity(null);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // A missing preference compares as false, so any locale other than Hindi, including none
        // at all, gives English.
        if ("Hindi".equalsIgnoreCase(AppPreference.getString("selectedLocale", newBase))) {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, "hi"));
        } else {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /**
     * The first screen is added without a back-stack entry; every later one replaces the current
     * screen and is pushed, so Back returns to it.
     */
    public void startNewFragment(Fragment newFragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Checks main_layout rather than the back stack, so a screen placed by
        // startNewFragmentNoBack also counts and the next push can be undone with Back.
        if (fragmentManager.findFragmentById(R.id.main_layout) != null) {
            ft.replace(R.id.main_layout, newFragment, tag);
            ft.addToBackStack(null);
        } else {
            ft.add(R.id.main_layout, newFragment, tag);
        }
        // Allowing state loss lets a push or a network reply open a screen after
        // onSaveInstanceState; such a change is dropped if the activity is then recreated.
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces whatever is in main_layout without a back-stack entry, so Back cannot return to the
     * screen it replaced; openTab uses it after emptying the stack so that the tab's screen
     * becomes the root.
     */
    public void startNewFragmentNoBack(Fragment newFragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, newFragment, tag)
                .commitAllowingStateLoss();
    }

    // Empties the back stack, leaving the screen that was opened without one.
    public void popBackStack() {
        // The pop is queued ahead of any transaction committed after it, so openTab's replace runs
        // on the emptied stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * A null bundle leaves the fragment's arguments untouched, so callers can pass the optional
     * bundle from onFragmentInteraction as it is.
     */
    public final Fragment withArguments(Fragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    // Selects the tab of an option without opening it again. False when the option has no tab.
    public final boolean selectTab(String option) {
        // Matches the tag set in showHomeScreen, so for example storeTab is found at position 2
        // for free users and at position 4 for paid users.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && option.equals(tab.getTag())) {
                if (!tab.isSelected()) {
                    isTabSelectedByCode = true;
                    tab.select();
                    isTabSelectedByCode = false;
                }
                // True even when the tab was already selected, because the option still has a tab.
                return true;
            }
        }
        return false;
    }

    // A tab's screen is the root of an empty back stack; without a tab it is pushed.
    public final void openTab(String option, Fragment fragment, String tag) {
        // For example learnFragment, which has a tab in both sets, becomes a root screen, while
        // askDieticianFragment for a free user has no tab and is pushed over the current screen.
        if (selectTab(option)) {
            popBackStack();
            startNewFragmentNoBack(fragment, tag);
        } else {
            startNewFragment(fragment, tag);
        }
    }

    /**
     * The URL goes in under webUrl, and the page is pushed so Back returns to the current screen.
     */
    public final void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("webUrl", url);
        startNewFragment(withArguments(new WebViewFragment(), bundle), "webViewFragment");
    }

    @Override
    public void onFragmentInteraction(String option) {
        onFragmentInteraction(option, null);
    }

    /**
     * Routes an option name to its screen. Tab options go through openTab, most others are pushed
     * with startNewFragment, and a few start an activity, show a dialog or send an intent instead.
     * object counts only when it is a Bundle; anything else is treated as no arguments. Unknown
     * names do nothing.
     */
    @Override
    public void onFragmentInteraction(String option, Object object) {
        // A null option would make the switch throw, so it is dropped here.
        if (option == null) {
            return;
        }
        Bundle bundle = object instanceof Bundle ? (Bundle) object : null;
        switch (option) {
            // Tabs
            case "homeTab":
                if (Utility.isForFreeUser()) {
                    // The free and paid home screens use different tags: consult and home.
                    openTab(option, new HomeFragment(), "consult");
                } else {
                    openTab(option, new DashBoardJalvotia(), "home");
                }
                break;
            case "logFoodFragment":
            // Both names land on the meal tab; only the free user's log screen receives the
            // bundle.
            case "logFoodFragmentForMealTab":
                if (Utility.isForFreeUser()) {
                    openTab("logFoodFragmentForMealTab", withArguments(new LogFoodFragment(), bundle), "logFoodFragmentForMealTab");
                } else {
                    // searchTODietDiary looks for the meal_plan tag to return to this screen after
                    // a search.
                    openTab("logFoodFragmentForMealTab", new DietPhaseDetailsFragment(), "meal_plan");
                }
                break;
            case "learnFragment":
                openTab(option, withArguments(new TipsLearnPage(), bundle), "learnFragment");
                break;
            case "storeTab":
                // A STORE link saves the page to open before asking for the store
                String storePageUrl = AppPreference.getString("storePageUrl", this);
                // The saved page replaces any bundle the caller passed and is cleared, so the next
                // visit opens the store's default page.
                if (storePageUrl != null && !storePageUrl.isEmpty()) {
                    AppPreference.putString("storePageUrl", "", this);
                    bundle = new Bundle();
                    bundle.putString("url", storePageUrl);
                }
                openTab("storeTab", withArguments(new BuyFoodFragment(), bundle), "storeTab");
                break;
            case "superfood":
                // Opens the store tab with the caller's bundle without reading or clearing the
                // saved storePageUrl.
                openTab("storeTab", withArguments(new BuyFoodFragment(), bundle), "storeTab");
                break;
            case "askDieticianFragment":
                openTab(option, withArguments(new AskDieticianFragment(), bundle), "askDieticianFragment");
                break;
            case "socialTab":
                // The default community URL is used instead of a tab screen, so the social tab has
                // no fragment of its own.
                openFacebookCommunity(null);
                break;
            case "moreScreen":
                startNewFragment(new MoreItemFragment(), "moreScreen");
                break;

            // Web pages, courses and challenges
            case "webViewFragment":
                startNewFragment(withArguments(new WebViewFragment(), bundle), "webViewFragment");
                break;
            case "videoViewFragment":
                startNewFragment(withArguments(new VideoViewFragment(), bundle), "videoViewFragment");
                break;
            case "course":
            case "coursePage":
            case "courseFragment":
            case "moreScreen7DCProgram":
                startNewFragment(withArguments(new CourseListFragment(), bundle), "coursePage");
                break;
            case "enrollcourse":
                startNewFragment(withArguments(new CourseEnrollFragment(), bundle), "enrollcourse");
                break;
            case "FreeUserImageFragment":
                startNewFragment(new FreeUserImageFragment(), "FreeUserImageFragment");
                break;
            case "challengeFragment":
                startNewFragment(withArguments(new ChallengeFragment(), bundle), "challengeFragment");
                break;
            case "startChallengeFragment":
                startNewFragment(withArguments(new StartChallengeFragment(), bundle), "startChallengeFragment");
                break;
            case "progressChallengeFragment":
                startNewFragment(withArguments(new ProgressChallengeFragment(), bundle), "progressChallengeFragment");
                break;
            case "shareChallengeFragment":
                startNewFragment(withArguments(new ShareChallengeFragment(), bundle), "shareChallengeFragment");
                break;
            case "day3Fragment":
                startNewFragment(withArguments(new Day3Fragment(), bundle), "day3Fragment");
                break;
            case "coinDetailsFragment":
                startNewFragment(new CoinDetailsFragment(), "coinDetailsFragment");
                break;
            case "inviteFriend":
                // Expects object to be a Bundle that carries the invite text under text.
                Utility.sendAppInvite(this, "coins_invite", bundle.getString("text"));
                break;
            case "joinCommunityFragment":
                startNewFragment(new JoinCommunityFragment(), "joinCommunityFragment");
                break;
            case "videoConsultationFragment":
                startNewFragment(withArguments(new VideoConsultationFragment(), bundle), "videoConsultationFragment");
                break;
            case "showTermsCondition":
                DialogFragment termsDialog = new TermsAndCondition();
                termsDialog.setCancelable(true);
                // show commits the given transaction itself, so the terms dialog is added on top
                // without changing main_layout.
                termsDialog.show(getSupportFragmentManager().beginTransaction(), "terms_and_condition");
                break;

            // Health reports, rewards and trackers
            case "healthDolorList":
                startNewFragment(new HealthDolorBalanceFragment(), "healthDolorList");
                break;
            case "DONATION":
                startNewFragment(new DonationFragment(), "DONATION");
                break;
            case "medals":
                startNewFragment(new BadgesWebView(), "medals");
                break;
            case "nutriCert":
            case "certificate_lists":
                startNewFragment(new NutriListFragment(), "certificate_lists");
                break;
            case "monthly_report":
                startNewFragment(new MonthlyReportFragment(), "monthly_report");
                break;
            case "MonthlyReview":
                // The review page is built from the server URI and the session's client id.
                openWebPage(Utility.getServerURI() + "/monthlyReviewForClientSelection/" + session.getClientId());
                break;
            case "abthealthscore":
                startNewFragment(withArguments(new ImproveHealthFragment(), bundle), "abthealthscore");
                break;
            case "Psychology":
                startNewFragment(new PsycologyView(), "Psychology");
                break;
            case "HealthBlueprint":
                Bundle blueprintArgs = new Bundle();
                blueprintArgs.putString("from", "HealthBlueprint");
                // The same screen as Psychology, told through from=HealthBlueprint which page to
                // show, under its own tag.
                startNewFragment(withArguments(new PsycologyView(), blueprintArgs), "HealthBlueprint");
                break;
            case "weight":
                startNewFragment(new WeightTrackerAnalysis(), "WeightTrackerAnalysis");
                break;
            case "GlucoseFrag":
                startNewFragment(new GlucoseWebView(), "GlucoseFrag");
                break;
            case "viewGlucose":
                startNewFragment(new GlucosePageFrag(), "viewGlucose");
                break;
            case "Habit":
                startNewFragment(new HabitsFragment(), "habit");
                break;
            case "schedule":
                // Any stored appointment shows the list; with none stored, booking opens only when
                // the session allows it, otherwise an alert explains why, so zero stored and not
                // allowed gives the alert.
                if (SugarRecord.count(Appointment.class, null, null) > 0) {
                    startNewFragment(new ListAppointmentsFragment(), "list_appointments");
                } else if (session.getBookAppointmentAllowed()) {
                    startNewFragment(new AppointmentFragment(), "schedule");
                } else {
                    alert.showAlertDialog(this, getString(R.string.book_appointment),
                            getString(R.string.home_appointment_not_allowed), Boolean.FALSE);
                }
                break;

            // Reminders
            case "mealReminderFragment":
                // Each reminder screen is tagged with its own option name.
                startNewFragment(new MealReminderFragment(), option);
                break;
            case "waterReminderFragment":
                startNewFragment(new WaterReminderFragment(), option);
                break;
            case "weightReminderFragment":
                startNewFragment(new WeightReminderFragment(), option);
                break;
            case "walkReminderFragment":
                startNewFragment(new WalkReminderFragment(), option);
                break;
            case "workoutReminderFragment":
                startNewFragment(new WorkoutReminderFragment(), option);
                break;
            case "meditationReminderFragment":
                startNewFragment(new MeditationReminderFragment(), option);
                break;

            // More menu and its submenus
            case "general":
                startNewFragment(new MoreItemProfileFragment(), "general");
                break;
            case "Edit profile":
                // The wizard runs as its own activity over this one, marked with isFromHome, so
                // this screen and its back stack stay underneath.
                Intent wizardIntent = new Intent(this, WizardActivity.class);
                wizardIntent.putExtra("isFromHome", true);
                startActivity(wizardIntent);
                break;
            case "shippingaddress":
                startNewFragment(new ShippingAddressView(), option);
                break;
            case "FOOD_PREFERENCE":
                startNewFragment(new FoodPreferenceFragment(), option);
                break;
            case "labtest":
                openWebPage(Utility.getServerURI() + "/mobileLabReport/" + session.getClientId());
                break;
            case "moreActionLabTest":
                String labTestUrl = AppPreference.getString("book_lab_test", this);
                // An empty or missing lab-test URL shows a server error instead of a blank page.
                if (labTestUrl != null && !labTestUrl.isEmpty()) {
                    openWebPage(labTestUrl);
                } else {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                }
                break;
            case "consultation":
                String consultationUrl = AppPreference.getString("consultationUrl", this);
                // The network is checked first, so when offline the toast is shown even if no URL
                // is stored.
                if (Utility.isOffline(this)) {
                    Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
                } else if (consultationUrl != null && !consultationUrl.isEmpty()) {
                    // The consultation page opens in HomeVideoActivity, not in a fragment here.
                    Intent consultationIntent = new Intent(this, HomeVideoActivity.class);
                    consultationIntent.putExtra("url", consultationUrl);
                    startActivity(consultationIntent);
                } else {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                }
                break;
            case "MORE_ACTION_ANNUAL":
                openWebPage(Utility.getBuyPackageUrl());
                break;
            case "goal":
                startNewFragment(new GoalFragment(), "goalFragment");
                break;
            case "notification_control":
                startNewFragment(new NotificationReminderFragment(), option);
                break;
            case "notification":
                startNewFragment(new NotificationFragment(), option);
                break;
            case "Change settings":
                startNewFragment(new ProfileUpdateFragment(), "ProfileUpdateFragment");
                break;
            case "SignUpOTPFragment":
                startNewFragment(withArguments(new SignUpOTPFragment(), bundle), "SignUpOTPFragment");
                break;
            case "logout":
                alert.showAlertDialogForLogout(this, getString(R.string.home_logout_message), getString(R.string.logout));
                break;
            case "sync_now":
                if (Utility.isOffline(this)) {
                    alert.showAlertDialog(this, "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
                } else {
                    Utility.syncDataService("wholeSync");
                    // A click count above 1 makes the sync row show its progress
                    Bundle moreArgs = new Bundle();
                    moreArgs.putInt("clickCount", 2);
                    // Pops the More screen whose row was clicked and pushes a fresh one, so Back
                    // still leads to the screen that was under More.
                    getSupportFragmentManager().popBackStack();
                    startNewFragment(withArguments(new MoreItemFragment(), moreArgs), "moreScreen");
                }
                break;
            case "support":
                startNewFragment(new MoreItemSupportFragment(), option);
                break;
            case "Show Tutorials":
                startNewFragment(new ShowTutorialFragment(), "ShowTutorialFragment");
                break;
            case "FAQs":
                openWebPage(Utility.getServerURI() + "/faqs");
                break;
            case "Contact Customer Support":
                // The message body carries the client id, so support can find the account.
                Utility.sendEmail(this, Utility.SIGN_IN_TROUBLE_EMAIL_ID, getString(R.string.home_support_subject),
                        "Client id : " + session.getClientId() + "\n");
                break;
            case "feedback":
                startNewFragment(new FeedbackFrag(), option);
                break;
            case "Abouttheapp":
                startNewFragment(new MoreItemAboutusFragment(), option);
                break;
            case "version":
                startNewFragment(new VersionFragment(), option);
                break;
            case "aboutus":
                startNewFragment(new AboutUsFragment(), option);
                break;
            default:
                // Header rows ("track", "empty") and referFriends, which its row handles itself
                break;
        }
    }

    /**
     * Opens the screen a push, alarm, pending task or strip names with a menuSelection name. Any
     * other name opens the push's notification_url when it has one.
     */
    public void notificationSelected(String action, boolean fromPendingTask) {
        // An empty action, such as a cleared redirectAction, opens nothing and leaves
        // notificationUrl in place.
        if (action == null || action.isEmpty()) {
            return;
        }
        // The URL is taken and cleared on every call, so it serves only the first action after the
        // intent that carried it.
        String url = notificationUrl;
        notificationUrl = null;
        menuSelection selection = null;
        // Names are compared ignoring case, so water and Water both pick WATER; the loop keeps the
        // last match.
        for (menuSelection item : menuSelection.values()) {
            if (item.name().equalsIgnoreCase(action)) {
                selection = item;
            }
        }
        // A name outside menuSelection opens the pushed URL when one came with it, and otherwise
        // nothing.
        if (selection == null) {
            if (url != null && !url.isEmpty()) {
                openWebPage(url);
            }
            return;
        }
        Bundle bundle;
        switch (selection) {
            case HOME:
            case DIET_SCORE:
            case VIDEO_TUTORIAL:
            case TRIAL_VIDEO:
                // Several actions share the home screen as their target.
                onFragmentInteraction("homeTab", null);
                break;
            case ASK_DIETICIAN:
            case ASK_DIETICIAN_TRIAL:
                onFragmentInteraction("askDieticianFragment", null);
                break;
            case APPOINTMENT:
                onFragmentInteraction("schedule", null);
                break;
            case WEIGHT:
                onFragmentInteraction("weight", null);
                break;
            case DIET_CHARTS:
                onFragmentInteraction("logFoodFragmentForMealTab", null);
                break;
            case FEEDBACK:
                onFragmentInteraction("feedback", null);
                break;
            case PLAY_STORE:
                Utility.moveToPlayStore(this);
                break;
            case FOOD_PREFERENCE:
                onFragmentInteraction("FOOD_PREFERENCE", null);
                break;
            case COMMUNITY:
            case SOCIAL:
                onFragmentInteraction("socialTab", null);
                break;
            case PROFILEPIC:
            // Both land on the More screen rather than a screen of their own.
            case REFER_FRIENDS:
                onFragmentInteraction("moreScreen", null);
                break;
            case TIPS:
                onFragmentInteraction("learnFragment", null);
                break;
            case GLUCOSE_UPDATE:
                onFragmentInteraction("GlucoseFrag", null);
                break;
            case MONTHLY_REVIEW:
                onFragmentInteraction("MonthlyReview", null);
                break;
            case HEALTH_BLUEPRINT:
                onFragmentInteraction("HealthBlueprint", null);
                break;
            case IMPROVE_HS30:
                // The same screen as IMPROVE_HS, but told through category to show the last 30
                // days' score.
                bundle = new Bundle();
                bundle.putString("category", "last30DayScore");
                onFragmentInteraction("abthealthscore", bundle);
                break;
            case IMPROVE_HS:
                onFragmentInteraction("abthealthscore", null);
                break;
            case LAB_REPORT:
                onFragmentInteraction("labtest", null);
                break;
            case COURSES:
            case ENROL_DIABETES:
                onFragmentInteraction("coursePage", null);
                break;
            case STORE:
                onFragmentInteraction("storeTab", null);
                break;
            case BOOKCONS_DEEPLINK:
            case BOOK_CONSULTATION:
                onFragmentInteraction("consultation", null);
                break;
            case CHALLENGE_START:
            case BOOT_CAMP:
                onFragmentInteraction("challengeFragment", null);
                break;
            case CHALLENGE_DAY:
                onFragmentInteraction("startChallengeFragment", null);
                break;
            case OFFER_PAGE:
                openWebPage(Utility.getServerURI() + "/clientOfferPage?client_id=" + session.getClientId() + "&source=Trial");
                break;
            case GOAL_PAGE:
                onFragmentInteraction("goal", null);
                break;
            case WATER:
                // The trackers are pushed directly, without going through an option.
                startNewFragment(new WaterTrackerFrag(), "WaterTrackerFrag");
                break;
            case EXERCISE:
                startNewFragment(new ExerciseTrackerFrag(), "ExerciseTrackerFrag");
                break;
            case REMINDER:
                onFragmentInteraction("notification_control", null);
                break;
            case DEBUG:
                // Opens nothing and also drops any pushed URL that came with it.
                break;
            default:
                // A known name without its own case falls back to the pushed URL, as an unknown
                // name does.
                if (url != null && !url.isEmpty()) {
                    openWebPage(url);
                }
                break;
        }
    }

    public void openFacebookCommunity(String url) {
        // A null or empty URL falls back to the community URL resource.
        if (url == null || url.isEmpty()) {
            url = getString(R.string.home_community_url);
        }
        if (url.contains("facebook.com")) {
            // Restarts the week the home screens wait before showing the missed-community card
            AppPreference.putLong("communityDate", new Date().getTime(), this);
        }
        // Only a facebook.com link, when Utility.isAvailable reports the com.facebook.katana app,
        // goes to an external viewer and is tracked; any other URL, or no such app, opens in
        // WebViewFragment.
        if (url.contains("facebook.com") && Utility.isAvailable(this, "com.facebook.katana")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Utility.trackFacebookEvents(this);
        } else {
            openWebPage(url);
        }
    }

    /**
     * A signed-in user with an email is logged in to the shop first (action 174 through the store
     * fragment, whose reply calls setCookiesAndLoadUrl); anyone else gets the page as it is.
     */
    public void loadShopTabView(WebView webView, String url) {
        // The settings are applied before the empty-URL return, so the web view is set up even
        // when nothing is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (url == null || url.isEmpty()) {
            return;
        }
        // Looks up the fragment that openTab tagged storeTab. Login is attempted only when that
        // fragment is a BuyFoodFragment and the user is signed in, not as a guest, with a
        // non-empty email; otherwise the page loads directly.
        Fragment storeFragment = getSupportFragmentManager().findFragmentByTag("storeTab");
        String email = session.getEmailId();
        if (storeFragment instanceof BuyFoodFragment && !session.isGuestLoggedIn() && email != null && !email.isEmpty()) {
            ((BuyFoodFragment) storeFragment).createJWTNewAndLogin(url, this);
        } else {
            webView.loadUrl(url);
        }
    }

    // cookie holds the shop's "name=value" pairs separated by ";"
    public void setCookiesAndLoadUrl(String cookie, String url, WebView webView) {
        // Nothing loads without both a web view and a URL, and cookies are set only when a URL is
        // there to attach them to.
        if (webView == null || url == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (cookie != null && !cookie.isEmpty()) {
            // Each pair is set on its own against the page URL, so a=1; b=2 sets a=1 and then b=2,
            // and the empty piece after a trailing semicolon is skipped.
            for (String value : cookie.split(";")) {
                if (!value.trim().isEmpty()) {
                    cookieManager.setCookie(url, value.trim());
                }
            }
            // flush writes the new cookies to storage; it is skipped when there are no cookies to
            // write.
            cookieManager.flush();
        }
        webView.loadUrl(url);
    }

    /**
     * Shows the number of unseen notifications (of one action, or of all when action is null) on
     * the badge, and hides the badge when there are none.
     */
    public void showNotificationCount(SquareTextView textView, String action) {
        try {
            // The badge view is kept so that OnNotificationReceivedCount can refresh it later; the
            // last view passed in wins.
            notificationCountView = textView;
            List<GCMNotification> gcmNotificationList;
            if (action != null && !action.isEmpty()) {
                // The stored action column is matched exactly, so one badge can count a single
                // kind of notification.
                gcmNotificationList = SugarRecord.find(GCMNotification.class, "action = ?", action);
            } else {
                gcmNotificationList = SugarRecord.listAll(GCMNotification.class);
            }
            // Counts only the unseen ones; for example 5 stored notifications with 2 seen give a
            // badge of 3.
            int count = 0;
            if (gcmNotificationList != null) {
                for (GCMNotification gcmNotification : gcmNotificationList) {
                    if (!gcmNotification.isSeen) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText("" + count);
            } else {
                textView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Called from the push service's thread as well as from screens that mark notifications seen
    @Override
    public void OnNotificationReceivedCount(String PushType) {
        // The badge may only be touched on the UI thread, hence runOnUiThread. With no badge
        // registered yet nothing happens, and the refresh always counts every action because it
        // passes null.
        runOnUiThread(() -> {
            if (notificationCountView != null) {
                showNotificationCount(notificationCountView, null);
            }
        });
    }

    @Override
    public void onNotificationSelected(GCMNotification notification) {
        // A tapped notification follows the same path as a pushed action, using whatever
        // notificationUrl is pending.
        if (notification != null) {
            notificationSelected(notification.action, false);
        }
    }

    @Override
    public void dietPlanToSearch(String workingDate, int selectedMealTime, Long currentMealplanId,
                                 String category, boolean isFromSearch) {
        // The search screen is pushed, so Back or searchTODietDiary returns to the plan it came
        // from.
        startNewFragment(SearchFoodFragment.newInstance(workingDate, selectedMealTime, currentMealplanId, category,
                isFromSearch), "SearchFoodFragment");
    }

    // The adapters call with an int or long plan id, and a meal time that is an int or an Integer
    public void dietPlanToSearch(String workingDate, int selectedMealTime, long currentMealplanId,
                                 String category, boolean isFromSearch) {
        // Boxes the id and calls the Long overload; an int id widens to long on the way in.
        dietPlanToSearch(workingDate, selectedMealTime, Long.valueOf(currentMealplanId), category, isFromSearch);
    }

    public void dietPlanToSearch(String workingDate, Integer selectedMealTime, long currentMealplanId,
                                 String category, boolean isFromSearch) {
        // selectedMealTime must not be null, because intValue unboxes it.
        dietPlanToSearch(workingDate, selectedMealTime.intValue(), Long.valueOf(currentMealplanId), category, isFromSearch);
    }

    /**
     * Back to the diet plan the search was opened from, on the searched date.
     */
    @Override
    public void searchTODietDiary(String dietChartContent, String workingDate, Long currentDietPlanId, int currentMealTime) {
        // The keyboard is hidden first, because the search screen that raised it is about to go.
        Utility.hideKeyboard(this);
        if (workingDate != null && !workingDate.isEmpty()) {
            // Only a non-empty date replaces the working date; otherwise the plan keeps the one it
            // had.
            session.setWorkingDate(workingDate);
        }
        // Records that the return comes from a search before the plan is shown again.
        session.setIsFromSearch(true);
        // findFragmentByTag also finds fragments held on the back stack, so when the meal plan is
        // under the search screen one pop returns to it; otherwise the meal tab is opened fresh.
        if (getSupportFragmentManager().findFragmentByTag("meal_plan") != null) {
            getSupportFragmentManager().popBackStack();
        } else {
            onFragmentInteraction("logFoodFragmentForMealTab", null);
        }
    }

    @Override
    public void OnWeightAddedRequested() {
        // The entry screen is pushed over the analysis screen, so Back returns to it.
        startNewFragment(new WeightTrackerFrag(), "WeightTrackerFrag");
    }

    /**
     * AppointmentFragment has saved the appointment; it is sent to the server and kept only when
     * the server books it.
     */
    @Override
    public void OnAppointmentRequested(Appointment appointment) {
        // Booking passes true so that a failed or offline request deletes the appointment saved
        // before the call.
        postAppointment("/m/bookappointment", appointment, true);
    }

    @Override
    public void OnScheduleNotAvailable() {
        // Pops the booking screen that found no free schedule.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void OnAppointmentCancellationRequested(Appointment selectedAppointment) {
        // With no appointment chosen, the list screen is just closed.
        if (selectedAppointment == null) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        postAppointment("/m/cancelappointment", selectedAppointment, false);
    }

    @Override
    public void OnAppointmentRescheduleRequested() {
        // The list is popped and the booking screen is pushed in its place, so Back skips the old
        // list.
        getSupportFragmentManager().popBackStack();
        startNewFragment(new AppointmentFragment(), "schedule");
    }

    /**
     * Posts the appointment with the field names the appointment details (action 137) reply uses.
     * The reply is {"status":"success"} when the server has booked or cancelled it.
     */
    public final void postAppointment(String path, Appointment appointment, boolean isBooking) {
        // When offline a new booking is deleted again, so no unsent appointment stays stored; a
        // cancellation keeps the stored appointment.
        if (Utility.isOffline(this)) {
            if (isBooking) {
                appointment.delete();
            }
            alert.showAlertDialog(this, "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
            return;
        }
        String dieticianServerId = "";
        List<Dietician> dieticians = SugarRecord.listAll(Dietician.class);
        // dieticianType is an index into the stored dieticians; an index out of range, such as 3
        // with 2 stored, sends an empty DIETICIAN_ID.
        if (dieticians != null && appointment.dieticianType >= 0 && appointment.dieticianType < dieticians.size()) {
            dieticianServerId = dieticians.get(appointment.dieticianType).serverId;
        }
        // hh with a gives a 12-hour time with an AM/PM marker, in the locale from
        // Utility.getLocalTime.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Utility.getLocalTime());
        RequestParams params = new RequestParams();
        // An appointment without a date sends an empty time rather than failing.
        params.put("APPOINTMENT_TIME", appointment.appointmentDate != null ? format.format(appointment.appointmentDate) : "");
        params.put("APPOINTMENT_TYPE", String.valueOf(appointment.appointmentType));
        params.put("DIETICIAN_TYPE", String.valueOf(appointment.dieticianType));
        params.put("DIETICIAN_ID", dieticianServerId);
        params.put("DURATION", String.valueOf(appointment.appointmentDuration));

        // The dialog cannot be dismissed by the user and stays until a reply or a failure closes
        // it.
        final ProgressDialog prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getString(R.string.please_wait));
        prgDialog.setCancelable(false);
        prgDialog.show();

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String sessionCookie = session.getSessionCookie();
        if (sessionCookie != null && !sessionCookie.isEmpty()) {
            // The stored session cookie goes with the request so the server knows the client;
            // without one the request is sent without it.
            client.addHeader("Cookie", sessionCookie);
        }
        client.setTimeout(Utility.SERVER_TIMEOUT);
        client.post(Utility.getServerURI() + path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                // Only an explicit success status counts; a normal reply with any other status, or
                // none, goes to failed like a network error.
                if (response != null && "success".equalsIgnoreCase(response.optString("status"))) {
                    // Pops the booking or list screen that started the request.
                    getSupportFragmentManager().popBackStack();
                    if (isBooking) {
                        // The server keeps one upcoming appointment: a new booking replaces the old
                        SugarRecord.deleteAll(Appointment.class, "ID != ?", String.valueOf(appointment.getId()));
                        Toast.makeText(HomeActivity.this, R.string.home_appointment_booked, Toast.LENGTH_LONG).show();
                        startNewFragment(new ListAppointmentsFragment(), "list_appointments");
                    } else {
                        // A cancellation leaves no stored appointment, so schedule offers booking
                        // again next time.
                        SugarRecord.deleteAll(Appointment.class);
                        Toast.makeText(HomeActivity.this, R.string.home_appointment_cancelled, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A reply without success is handled exactly as a failed request.
                    failed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                failed();
            }

            // Shared by every failure path: the dialog is closed, a booking that the server did
            // not confirm is deleted, and the user is told to try again.
            public void failed() {
                if (prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                if (isBooking) {
                    appointment.delete();
                }
                alert.showAlertDialog(HomeActivity.this, "Error", getString(R.string.please_try_after_some_time), Boolean.FALSE);
            }
        });
    }

    /**
     * Loads the visible foods off the main thread and hands them back on the main thread in
     * onPostExecute, which publishes them to the static foodEntityData.
     */
    public class FoodDataTask extends AsyncTask<Void, Void, List<FoodEntity>> {
        @Override
        public List<FoodEntity> doInBackground(Void... voids) {
            try {
                // Any exception is recorded and ends in null, so a failed load never replaces a
                // list already loaded.
                return CommonData.getAllVisibleFoods();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(List<FoodEntity> foods) {
            // A null result leaves foodEntityData unchanged, so showHomeScreen starts another load
            // next time.
            if (foods != null) {
                foodEntityData = foods;
            }
        }
    }
}
