/*
 * Robolectric tests drive the meal-plan and food-logging screens of HomeActivity and check both
 * the local Sugar database and what the test server received. Each test first calls openMealTab,
 * which signs up a client, runs a whole sync so that DietPlan and FoodEntity rows exist, and opens
 * the meal tab on a chosen working day. The tests then tap rows that the helpers find by adapter
 * child type and wait for uploads. The fields client and home are filled by openMealTab, so every
 * other helper needs it to have run first.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.fragments.LogFoodFragment;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlan;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Diet plan and food logging jobs for a signed-in paid user whose plan came with the sync. */
public class DietPlanJobsTest extends AppTestCase {

    /**
     * The signed-up client's JSON; fields are written into it before the sync runs, and its
     * CLIENT_ID selects this client's record on the server in received.
     */
    private JSONObject client;
    /**
     * Set by openMealTab; every lookup of a fragment, started activity or dialog in these tests
     * goes through this activity.
     */
    private HomeActivity home;

    /** A paid user after the whole sync, on the meal tab of the given working day (0 today, -1 yesterday). */
    private DietPhaseDetailsFragment openMealTab(int dayOffset) throws Exception {
        // The paid path is expected to put the plan screen under the tag "meal_plan"; if it is not
        // there, the lookup gives null and the caller fails on first use.
        openMealTab(dayOffset, true);
        return (DietPhaseDetailsFragment) home.getSupportFragmentManager().findFragmentByTag("meal_plan");
    }

    private void openMealTab(int dayOffset, boolean paid) throws Exception {
        // The paid flag decides whether the meal tab later shows the plan screen
        // (DietPhaseDetailsFragment) or the free LogFoodFragment.
        client = signUp("9876500014", paid);
        // the program began three days ago
        client.put("syncActivationDate", System.currentTimeMillis() - 3 * 86400000L);
        // waitUntil polls until last_sync becomes positive, which is how the test knows the sync
        // has finished before it reads the database.
        Utility.syncDataService("wholeSync");
        waitUntil("whole sync", () -> AppPreference.getLong("last_sync", context) > 0);
        // Stored before the activity starts, so the activity reads it at launch.
        AppPreference.putInt("wizard_completed", 7, context);
        // Fails early when the sync brought no plan or no food 109, instead of failing later on a
        // confusing missing row.
        assertTrue(SugarRecord.count(DietPlan.class) > 0 && FoodEntity.findById(109L) != null);
        // The static field may still hold a list from an earlier test; clearing it makes the wait
        // below depend on this activity's own load.
        HomeActivity.foodEntityData = null;
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        waitUntil("foods listed", () -> HomeActivity.foodEntityData != null);
        // the app starts on today; the day is picked afterwards, as on the date bar
        session.setWorkingDate(day(dayOffset));
        // The meal tab is asked for again after the working date changes, so that it is built for
        // the chosen day rather than for today.
        home.onFragmentInteraction("logFoodFragmentForMealTab", null);
        runFor(500);
    }

    /**
     * Formats a date offset by whole days as dd-MM-yyyy, e.g. offset -1 gives yesterday's date;
     * the L suffix keeps the millisecond product in long arithmetic.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * Builds a fresh child view from the adapter without a convertView, so the test gets a row
     * even if the list has not laid it out on screen.
     */
    private View row(DietPhaseDetailsFragment plan, int group, int child) {
        return plan.listAdapter.getChildView(group, child, false, null, plan.lview);
    }

    /** The last meal's row with finish my day, feedback and the phase guidelines. */
    private View extraRow(DietPhaseDetailsFragment plan) {
        // Only the last group is searched, and child type 4 is taken as the extra row; an
        // AssertionError is thrown if the group has none.
        int last = plan.listAdapter.getGroupCount() - 1;
        for (int c = 0; c < plan.listAdapter.getChildrenCount(last); c++) {
            if (plan.listAdapter.getChildType(last, c) == 4) {
                return row(plan, last, c);
            }
        }
        throw new AssertionError("no extra row");
    }

    /**
     * Returns the first child of the given type in one group, so a group with several rows of that
     * type yields only the earliest.
     */
    private View childOfType(DietPhaseDetailsFragment plan, int group, int type) {
        for (int c = 0; c < plan.listAdapter.getChildrenCount(group); c++) {
            if (plan.listAdapter.getChildType(group, c) == type) {
                return row(plan, group, c);
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /**
     * Runs the looper for 300 ms first so pending fragment transactions are applied; then it
     * returns whatever now fills main_layout.
     */
    private Fragment top() {
        runFor(300);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** The search screen for the plan's breakfast, opened from its add-food row. */
    private SearchFoodFragment searchBreakfast(DietPhaseDetailsFragment plan) {
        // Tab 1 must be selected before the rows are built; group 1 holds the breakfast, and its
        // type-6 child holds the add-food text.
        plan.twvDietOptions.getTabAt(1).select();
        runFor(200);
        childOfType(plan, 1, 6).findViewById(R.id.add_meal_text).performClick();
        // the first tap shows how adding works, and the search opens from there
        plan.tutorialImage.performClick();
        SearchFoodFragment search = (SearchFoodFragment) top();
        // SearchFoodFragment.mAdapter is static, so the wait checks both that it is set and that
        // this screen's food list has items.
        waitUntil("foods loaded", () -> SearchFoodFragment.mAdapter != null && search.foodEntityMain.size() > 0);
        return search;
    }

    /**
     * True when any object in the server list under KEY has FIELD equal to VALUE; any exception
     * gives false, so the method can be polled inside waitUntil.
     */
    private boolean has(String key, String field, String value) {
        try {
            JSONArray list = received(key);
            for (int i = 0; i < list.length(); i++) {
                if (value.equals(list.getJSONObject(i).optString(field))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A missing list becomes an empty JSONArray, so callers can call length() without a null
     * check.
     */
    private JSONArray received(String key) throws Exception {
        JSONArray list = server.client(client.getString("CLIENT_ID")).optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /**
     * Gives "" when no alert was shown, so contains() checks fail with the text as their message
     * instead of a NullPointerException.
     */
    private String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void followsThePlanAndTicksAPlannedFood() throws Exception {
        DietPhaseDetailsFragment plan = openMealTab(0);
        // the date strip runs into today's phase
        String phases = "";
        // Each phase name is followed by a comma, so "DETOX PHASE," matches only a whole phase
        // name in the date strip.
        for (int i = 0; i < plan.aItems.getCount(); i++) {
            phases += plan.aItems.getItem(i).getPhase() + ",";
        }
        assertTrue(phases, phases.contains("DETOX PHASE,"));
        plan.twvDietOptions.getTabAt(1).select();
        runFor(200);
        screenshot(home, "plan");
        // Ticking the first planned food writes its DietDiarySwipe row at once: the count is
        // checked without running the looper.
        CheckBox tick = row(plan, 0, 0).findViewById(R.id.tick);
        tick.performClick();
        List<DietDiarySwipe> rows = SugarRecord.listAll(DietDiarySwipe.class);
        assertEquals(1, rows.size());
        assertEquals("101", rows.get(0).getFood_id());
        waitUntil("diet log uploaded", () -> {
            try {
                // received throws a checked exception, which a waitUntil lambda cannot pass on, so
                // it is caught and treated as not yet uploaded.
                return received("syncDietLog").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("101", received("syncDietLog").getJSONObject(0).optString("food_id"));
        // the phase of the day, shown once a day (action 134)
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("home_screen_dialog"));
        // the phase guidelines
        extraRow(plan).findViewById(R.id.guide_lines_text_view).performClick();
        runFor(300);
        Fragment top = home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        assertTrue(top instanceof WebViewFragment);
        assertTrue(((WebViewFragment) top).url.endsWith("/dietguidelines?phase=Detox%20phase"));
    }

    @Test
    public void finishesTheDayOnceFiveFoodsAreLogged() throws Exception {
        // Opened on the previous working day, so the finish-my-day button is tested for a day that
        // has already passed.
        DietPhaseDetailsFragment plan = openMealTab(-1);
        plan.twvDietOptions.getTabAt(1).select();
        runFor(200);
        View finish = extraRow(plan).findViewById(R.id.finish_my_day_text_view);
        finish.performClick();
        // No food is logged yet, so the alert asking for at least five items must appear.
        assertTrue(alertText(), alertText().contains("log atleast 5 items"));
        for (int g = 0; g < plan.listAdapter.getGroupCount(); g++) {
            for (int c = 0; c < plan.listAdapter.getChildrenCount(g); c++) {
                // Type-0 children are taken as the planned foods; ticking each in every group is
                // expected to give ten rows, enough to pass the five-item rule.
                if (plan.listAdapter.getChildType(g, c) == 0) {
                    row(plan, g, c).findViewById(R.id.tick).performClick();
                    runFor(100);
                }
            }
        }
        assertEquals(10, SugarRecord.count(DietDiarySwipe.class));
        extraRow(plan).findViewById(R.id.finish_my_day_text_view).performClick();
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("hdGamification"));
        screenshot(home, "finished");
        // Finishing the day marks each stored row, and the marks may land after the click, so they
        // are polled.
        waitUntil("every row finished", () -> {
            for (DietDiarySwipe row : SugarRecord.listAll(DietDiarySwipe.class)) {
                if (!Boolean.TRUE.equals(row.getFinish_my_day())) {
                    return false;
                }
            }
            return true;
        });
        waitUntil("finished day uploaded", () -> AppPreference.getInt("FINISH_MY_DAY_COUNT", context) == 1);
        // The last uploaded log entry is expected to carry the finish_my_day flag.
        JSONArray log = received("syncDietLog");
        assertTrue(log.getJSONObject(log.length() - 1).optBoolean("finish_my_day"));
    }

    @Test
    public void searchesAFoodAndOffersToMailAMissingOne() throws Exception {
        SearchFoodFragment search = searchBreakfast(openMealTab(0));
        // The suggest-food view is a sibling of the no-result text, so it is reached through that
        // text's parent.
        View addFood = ((View) search.noFoodFound.getParent()).findViewById(R.id.tv_suggestFood);
        addFood.performClick();
        assertEquals("Please write food name for suggest.", ShadowToast.getTextOfLatestToast());
        // The search list is read right after setText with no looper run, so the filter is
        // expected to apply at once.
        search.searchBar.setText("apple");
        assertEquals("Apple", SearchFoodFragment.mAdapter.getFoodSearchedList().get(0).getFood_name());
        screenshot(home, "search");
        search.searchBar.setText("chapatti");
        assertTrue(SearchFoodFragment.mAdapter.getFoodSearchedList().isEmpty());
        assertEquals("Sorry no food item found for 'chapatti'", search.noFoodFound.getText().toString());
        // the server's spelling suggestion (113), offered as it is in the food database
        waitUntil("server suggestions", () -> search.suggestion1.getText().length() > 0);
        assertEquals("chapati", search.suggestion1.getText().toString());
        screenshot(home, "search-missing");
        addFood.performClick();
        // The next started intent is expected to wrap the mail intent in EXTRA_INTENT; the inner
        // one holds the mailto: data and the missing food's name.
        Intent mail = shadowOf(home).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", send.getDataString());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("chapatti"));
    }

    @Test
    public void setsThePortionOfAFoundFoodAndSyncsIt() throws Exception {
        SearchFoodFragment search = searchBreakfast(openMealTab(0));
        search.searchBar.setText("paneer");
        // paneer liked from the results; a portion stored without a smiley keeps that
        search.searchListview.getAdapter().getView(0, null, search.searchListview).findViewById(R.id.likeSmileyGreyView).performClick();
        waitUntil("like uploaded", () -> has("syncRatings", "food_rating", "LIKE"));
        // Opens the portion screen for result 0, the food stored later as id 108.
        search.onFoodClick(0, false);
        runFor(300);
        DietChartFoodDescription portion = (DietChartFoodDescription) home.getSupportFragmentManager().findFragmentByTag("dietchart_to_fooddescription");
        screenshot(home, "portion");
        View root = portion.getView();
        // it opens at the food's usual portion, in grams, and settles: the ruler reports no move
        assertEquals(100f, Float.parseFloat(portion.result.getText().toString()), 0.001f);
        assertEquals("gm", portion.result_unit.getText().toString());
        assertEquals("100.0 gm", portion.tvMaiUnitConversion.getText().toString());
        // A one-element array lets the listener lambda change a counter that it captures.
        int[] moves = new int[1];
        portion.ruler.addOnRulerScrollListener(() -> moves[0]++);
        runFor(1000);
        assertEquals(0, moves[0]);
        // nothing is kept for an empty quantity
        portion.result.setText("0");
        root.findViewById(R.id.store).performClick();
        assertTrue(alertText(), alertText().contains(context.getString(R.string.sorry_you_can_not_add_empty_quantity)));
        assertEquals(0, SugarRecord.count(DietDiarySwipe.class));
        // grams step by 10 from the amount shown, and the ruler, laid out again, shows the same amount
        root.findViewById(R.id.plus_sign).performClick();
        root.findViewById(R.id.plus_sign).performClick();
        runFor(300);
        assertEquals(20f, Float.parseFloat(portion.result.getText().toString()), 0.001f);
        // a drag of 125 px to the left adds 10 gm, told once
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 175}, {MotionEvent.ACTION_UP, 175}}) {
            portion.ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 40, 0));
        }
        runFor(1000);
        assertEquals(1, moves[0]);
        String chosen = portion.result.getText().toString();
        assertEquals(30f, Float.parseFloat(chosen), 0.001f);
        root.findViewById(R.id.store).performClick();
        List<DietDiarySwipe> rows = SugarRecord.listAll(DietDiarySwipe.class);
        assertEquals(1, rows.size());
        // The stored quantity must parse to the value shown on screen, and the row must be a
        // breakfast row for food 108, in grams.
        assertEquals(Float.parseFloat(chosen), Float.parseFloat(rows.get(0).getQty()), 0.001f);
        assertEquals("108", rows.get(0).getFood_id());
        assertEquals("BREAKFAST", rows.get(0).getMeal_time());
        assertEquals("gm", rows.get(0).getUnit());
        // Copied into a local so the waitUntil lambda can capture it.
        String qty = rows.get(0).getQty();
        waitUntil("portion uploaded", () -> has("syncDietLog", "qty", qty));
        // After all syncs settle, the LIKE from before the portion was stored must still be on the
        // server.
        finishSyncs();
        assertTrue(has("syncRatings", "food_rating", "LIKE"));
    }

    @Test
    public void likesDislikesAndSendsFeedback() throws Exception {
        DietPhaseDetailsFragment plan = openMealTab(0);
        plan.twvDietOptions.getTabAt(1).select();
        runFor(200);
        // A dislike on the first planned row opens the rating popup and uploads DISLIKE for food
        // 101.
        row(plan, 0, 0).findViewById(R.id.dislikeSmileyGreyView).performClick();
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("foodRatingPopUp"));
        screenshot(home, "dislike");
        waitUntil("rating uploaded", () -> has("syncRatings", "food_rating", "DISLIKE"));
        assertTrue(has("syncRatings", "food_id", "101"));
        // The popup is removed with commitNow, so it is gone before the feedback row is tapped.
        home.getSupportFragmentManager().beginTransaction().remove(home.getSupportFragmentManager().findFragmentByTag("foodRatingPopUp")).commitNow();
        extraRow(plan).findViewById(R.id.general_feedback_text_view).performClick();
        FeedbackFrag feedback = (FeedbackFrag) top();
        View root = feedback.getView();
        // Submitting with no reason selected must only show the toast.
        root.findViewById(R.id.tv_feedback_submit).performClick();
        assertEquals(context.getString(R.string.please_select_any_reason), ShadowToast.getTextOfLatestToast());
        // runFor after each setSelection lets the spinner's selection callback run before the next
        // step.
        feedback.spinnerFeedBackType.setSelection(4);
        runFor(100);
        feedback.spinnerFeedBackOption.setSelection(4);
        runFor(100);
        feedback.edtCustomFeedback.setText("More millet dishes please");
        screenshot(home, "feedback");
        root.findViewById(R.id.tv_feedback_submit).performClick();
        waitUntil("feedback uploaded", () -> has("syncFeedback", "feedback_custom", "More millet dishes please"));
        // Type index 4 is expected to be sent as "Meal plan".
        assertTrue(has("syncFeedback", "feedback_type", "Meal plan"));
    }

    @Test
    public void ratesTheProgramThenOpensThePlayStore() throws Exception {
        openMealTab(0);
        // The rating survey is expected to be up already once the meal tab has opened.
        PopUpSurveyHome1 survey = (PopUpSurveyHome1) home.getSupportFragmentManager().findFragmentByTag("survey_rating_questions");
        View root = survey.getView();
        screenshot(home, "survey");
        assertEquals(View.GONE, root.findViewById(R.id.commentLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ratingLayout).getVisibility());
        root.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please choose the rating to submit", ShadowToast.getTextOfLatestToast());
        // Index 4 is the fifth star; submitting then shows ratingLayout, whose button opens this
        // package's Play Store page.
        survey.ratingBar.getRatingStar()[4].performClick();
        root.findViewById(R.id.submitBtn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.ratingLayout).getVisibility());
        root.findViewById(R.id.submitRating).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        waitUntil("rating uploaded", () -> {
            try {
                // The uploaded rating is found by looking for "ratingcount" anywhere in the
                // syncAnswers text.
                return received("syncAnswers").toString().contains("ratingcount");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void logsMealsOnTheMealTabOfAFreeUser() throws Exception {
        // A free client gets LogFoodFragment on the meal tab instead of the plan screen.
        openMealTab(0, false);
        LogFoodFragment log = (LogFoodFragment) home.getSupportFragmentManager()
                .findFragmentByTag("logFoodFragmentForMealTab");
        assertEquals("Plan A", log.currentDietPlan.PLAN_NAME);
        log.mealPlanTextView.performClick();
        runFor(300);
        DialogFragment plans = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("meal_plan_alert");
        LinearLayout rows = plans.getView().findViewById(R.id.meal_plan_layout);
        // plan rows with a separator between them
        rows.getChildAt(2).performClick();
        runFor(300);
        assertEquals("Plan B", log.currentDietPlan.PLAN_NAME);
        screenshot(home, "log-food");
        int group = 1;
        for (int c = 0; c < log.listAdapter.getChildrenCount(group); c++) {
            if (log.listAdapter.getChildType(group, c) == 0) {
                ((CheckBox) log.listAdapter.getChildView(group, c, false, null, log.lview).findViewById(R.id.tick)).setChecked(true);
                break;
            }
        }
        List<DietDiarySwipe> rowsLogged = SugarRecord.listAll(DietDiarySwipe.class);
        assertEquals(1, rowsLogged.size());
        // brown rice is on Plan B only
        assertEquals("110", rowsLogged.get(0).getFood_id());
        waitUntil("meal uploaded", () -> has("syncDietLog", "food_id", "110"));
        // once a food is logged the plan can no longer be changed
        runFor(300);
        // The plan dialog must then be either absent or no longer added.
        log.mealPlanTextView.performClick();
        runFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("meal_plan_alert") == null
                || !home.getSupportFragmentManager().findFragmentByTag("meal_plan_alert").isAdded());
        // the programme's five stars are kept with the Play Store choice (question 213)
        PopUpSurveyHome1 survey = (PopUpSurveyHome1) home.getSupportFragmentManager().findFragmentByTag("survey_rating_questions");
        // Five stars, submit, then remind-later is expected to upload the answer to question 213.
        survey.ratingBar.getRatingStar()[4].performClick();
        survey.getView().findViewById(R.id.submitBtn).performClick();
        survey.getView().findViewById(R.id.remindLater).performClick();
        waitUntil("rating uploaded", () -> has("syncAnswers", "question_id", "213"));
        // and come back as the programme rating with the next sync
        Utility.syncDataService("bothSync");
        waitUntil("programme rating", () -> AppPreference.getInt("programrating", context) == 5);
        // frequent foods come from the client's own undeleted entries
        String meal = log.listAdapter.listDataHeader.get(group);
        // Oats is this client's entry, Toast is this client's with the flag set true, and Pizza
        // belongs to another id; only Oats is expected back.
        for (Object[] entry : new Object[][] {{client.getString("CLIENT_ID"), "Oats", false, "91"},
                {client.getString("CLIENT_ID"), "Toast", true, "92"}, {"other", "Pizza", false, "93"}}) {
            new DietDiarySwipe((String) entry[0], (String) entry[3], null, null, "false", meal, "1", day(0), "g", (String) entry[1],
                    false, false, (Boolean) entry[2], "", "false", "false").save();
        }
        // The frequent list is read straight from the adapter for the same meal group the rows
        // were saved under.
        List<DietDiarySwipe> frequent = log.listAdapter.getFreqItemList(group);
        assertEquals(1, frequent.size());
        assertEquals("Oats", frequent.get(0).getFoodName());
    }
}
