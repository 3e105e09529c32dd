package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.LineData;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.HabitsFragment;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.GlucoseGraph;
import com.jalvotia.models.tos.Habits;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The trackers of a signed-in paid user, opened as the app opens them. */
public class TrackerJobsTest extends AppTestCase {

    private JSONObject client;

    /** A trial user who finished the wizard, synced and then bought the plan. */
    private HomeActivity openHome(String action) throws Exception {
        client = signUp("9876500015", false);
        client.put("wizard", new JSONObject().put("isWizardComplete", 7));
        AppPreference.putInt("wizard_completed", 7, context);
        AppPreference.putString("gender", "Female", context);
        Utility.syncDataService("wholeSync");
        waitUntil("trial sync", () -> AppPreference.getLong("last_sync", context) > 0);
        client.put("TRIAL", false).put("client_status", "active");
        Utility.getClientDataFromServer(context, client.getString("CLIENT_ID"), true, false);
        AppPreference.putLong("last_sync", 0L, context);
        Utility.syncDataService("wholeSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
        Intent intent = new Intent(context, HomeActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        return startActivity(HomeActivity.class, intent);
    }

    private Fragment top(HomeActivity home) {
        runFor(300);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private JSONArray received(String key) throws Exception {
        JSONArray list = server.client(client.getString("CLIENT_ID")).optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    @Test
    public void waterStepsKeepDraftAndSync() throws Exception {
        HomeActivity home = openHome("WATER");
        WaterTrackerFrag water = (WaterTrackerFrag) top(home);
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.minus_image_view).performClick();
        assertEquals("0.5 Ltr", water.alreadyAddedTextView.getText().toString());
        screenshot(home, "h15-water");
        assertTrue(AppPreference.getString("WATER_QUICK", context).contains("0.5"));
        water.getView().findViewById(R.id.doneButtons).performClick();
        waitUntil("water synced", () -> {
            try {
                return received("syncAnswers").length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        Answer answer = SugarRecord.listAll(Answer.class).get(0);
        assertTrue(answer.getAnswer().contains("0.5"));
        assertTrue(received("syncAnswers").getJSONObject(0).toString().contains("0.5"));
    }

    private void waitForServer(String what, String key, int count) {
        waitUntil(what, () -> {
            try {
                return received(key).length() >= count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void weightEnteredIsChartedAndSyncedAndOutOfRangeRefused() throws Exception {
        HomeActivity home = openHome(null);
        home.onFragmentInteraction("weight", null);
        WeightTrackerAnalysis analysis = (WeightTrackerAnalysis) top(home);
        analysis.getView().findViewById(R.id.ibAdd).performClick();
        WeightTrackerFrag entry = (WeightTrackerFrag) top(home);
        entry.etWeight.setText("78.5");
        entry.getView().findViewById(R.id.doneButton).performClick();
        waitForServer("weight synced", "syncWeights", 1);
        assertEquals(78.5, received("syncWeights").getJSONObject(0).getDouble("weight"), 0.01);
        assertEquals(78.5f, SugarRecord.listAll(WeightRecord.class).get(0).weight, 0.01f);

        home.onFragmentInteraction("weight", null);
        analysis = (WeightTrackerAnalysis) top(home);
        LineData chart = ReflectionHelpers.getField(analysis.lineChart, "mData");
        assertEquals(1, chart.getEntryCount());
        screenshot(home, "h15-weight");

        // the quick log of the tracker strip checks the weight before it saves
        analysis.getView().findViewById(R.id.ibAdd).performClick();
        home.onFragmentInteraction("homeTab", null);
        home.startNewFragment(new WaterTrackerFrag(), "WaterTrackerFrag");
        ((WaterTrackerFrag) top(home)).getView().findViewById(R.id.weight).performClick();
        WeightTrackerAnalysis quick = (WeightTrackerAnalysis) top(home);
        quick.etWeight.setText("250");
        quick.btnConfirm.performClick();
        assertEquals(context.getString(R.string.entering_wrong_weight), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SugarRecord.count(WeightRecord.class));
        assertTrue(top(home) == quick);
    }

    private void slide(View bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sleepAndStressSavedFromTheTrackerStrip() throws Exception {
        HomeActivity home = openHome("WATER");
        top(home).getView().findViewById(R.id.sleep).performClick();
        SleepTrackerFrag sleep = (SleepTrackerFrag) top(home);
        slide(sleep.sleepTickbar, 0.8f);
        screenshot(home, "h15-sleep");
        sleep.getView().findViewById(R.id.stress).performClick();
        StressTrackerFrag stress = (StressTrackerFrag) top(home);
        slide(stress.getView().findViewById(R.id.stressTickbar), 0.2f);
        screenshot(home, "h15-stress");
        stress.getView().findViewById(R.id.doneButtons).performClick();
        // the motivation bar was left as it was: confirm it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForServer("answers synced", "syncAnswers", 2);
        String sent = received("syncAnswers").toString();
        assertTrue(sent, sent.contains("sleep_level") && sent.contains("stress"));
        assertEquals(2, SugarRecord.count(Answer.class));
    }

    @Test
    public void habitsAssignedLoggedAndCounted() throws Exception {
        HomeActivity home = openHome(null);
        home.onFragmentInteraction("Habit", null);
        top(home).getView().findViewById(R.id.add_habitsBtn).performClick();
        HabitsHomeFrag assign = (HabitsHomeFrag) top(home);
        assign.newHabitEdit.setText("Walk after dinner");
        assign.getView().findViewById(R.id.doneButtons).performClick();
        runFor(300);
        waitForServer("habit assigned", "syncClientHabits", 1);
        assertEquals("Walk after dinner", received("syncClientHabits").getJSONObject(0).getString("habit_name"));
        assertEquals(1, SugarRecord.count(ClientHabits.class));

        home.onFragmentInteraction("Habit", null);
        HabitsFragment habits = (HabitsFragment) top(home);
        View row = habits.habitListView.getAdapter().getView(0, null, habits.habitListView);
        ((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
        waitForServer("habit logged", "syncLoggedHabits", 1);
        screenshot(home, "h15-habits");
        Utility.calculateHabitDetails(context);
        assertEquals("{\"Walk after dinner\":1}", AppPreference.getString("HABIT_COUNT_DETAILS", context));
        assertEquals("{\"Walk after dinner\":1}", AppPreference.getString("HABIT_LOGGED_DETAILS", context));

        // a habit of the same name is refused
        habits.getView().findViewById(R.id.add_habitsBtn).performClick();
        assign = (HabitsHomeFrag) top(home);
        assign.newHabitEdit.setText("Walk after dinner");
        assign.getView().findViewById(R.id.doneButtons).performClick();
        assertEquals("Habits already present in your list, please create different habits", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Habits.find(Habits.class, "HABIT_NAME = ?", "Walk after dinner").size());
    }

    @Test
    public void glucoseFormReadingIsGraphed() throws Exception {
        HomeActivity home = openHome(null);
        home.onFragmentInteraction("GlucoseFrag", null);
        WebView form = top(home).getView().findViewById(R.id.webviewMain);
        String url = shadowOf(form).getLastLoadedUrl();
        assertEquals(server.url() + "/mobileGlucoseLevelForm/" + client.getString("CLIENT_ID"), url);
        // what the page's form posts
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/save/glucose/" + client.getString("CLIENT_ID")).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("glucoseValue=142&mealType=Fasting&date=" + today).getBytes());
        assertEquals(200, post.getResponseCode());
        shadowOf(form).getWebViewClient().onPageFinished(form, server.url() + "/goBack");
        waitUntil("glucose synced", () -> SugarRecord.count(GlucoseGraph.class) == 1);
        home.onFragmentInteraction("viewGlucose", null);
        runFor(500);
        screenshot(home, "h15-glucose");
        assertEquals(142.0, SugarRecord.listAll(GlucoseGraph.class).get(0).glucoseValue, 0.01);
        assertTrue(top(home).getChildFragmentManager().findFragmentByTag("GlucoseGraphFrag") instanceof GlucoseGraphView);
    }

    @Test
    public void exerciseAndPositiveSavedAndShared() throws Exception {
        HomeActivity home = openHome("EXERCISE");
        ExerciseTrackerFrag exercise = (ExerciseTrackerFrag) top(home);
        exercise.spinnerExercise1.setSelection(2);
        exercise.spinnerExercise2.setSelection(2);
        runFor(100);
        screenshot(home, "h15-exercise");
        exercise.getView().findViewById(R.id.share_button).performClick();
        waitUntil("exercise image shared", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        waitForServer("exercise synced", "syncAnswers", 1);
        assertTrue(received("syncAnswers").toString().contains("exercise_type"));

        exercise.getView().findViewById(R.id.positive).performClick();
        PositiveOfTheDayFragment positive = (PositiveOfTheDayFragment) top(home);
        positive.getView().findViewById(R.id.positive_of_the_day_submit).performClick();
        assertEquals(context.getString(R.string.please_select_at_least_one_answer), ShadowToast.getTextOfLatestToast());
        ListView list = positive.getView().findViewById(R.id.positive_of_the_day_list);
        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
        screenshot(home, "h15-positive");
        positive.getView().findViewById(R.id.positive_of_the_day_submit).performClick();
        waitForServer("positive synced", "syncAnswers", 2);
        assertEquals(2, SugarRecord.count(Answer.class));
    }
}
