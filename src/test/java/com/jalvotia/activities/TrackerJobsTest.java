/*
 * Opens each tracker of a signed-in paid user from HomeActivity and works its controls as a user
 * would. It then checks three places: the Sugar ORM tables, the stored preferences and what the
 * test server received. openHome and openMealTab set up the user, run whole syncs and wait for
 * last_sync to be stamped. Both fill the client field, which received and waitForServer read by
 * CLIENT_ID. top waits a little and returns the fragment in main_layout, so every tap is followed
 * by top before the next screen is cast. Waiting uses waitUntil, because syncs and uploads end
 * some time after the tap that starts them.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.LineData;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.HabitsDetailsDialogFragment;
import com.jalvotia.fragments.HabitsFragment;
import com.jalvotia.fragments.UserPicsFragment;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.ClientMedicine;
import com.jalvotia.models.tos.GlucoseGraph;
import com.jalvotia.models.tos.Habits;
import com.jalvotia.models.tos.LoggedMedicine;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The trackers of a signed-in paid user, opened as the app opens them. */
public class TrackerJobsTest extends AppTestCase {

    /**
     * Set by openHome or openMealTab; received and every CLIENT_ID check read it, so one of them
     * must run first.
     */
    private JSONObject client;

    /** A trial user who finished the wizard, synced and then bought the plan. */
    private HomeActivity openHome(String action) throws Exception {
        // The wizard answers go into client before the first whole sync, which runs while the user
        // is still on trial.
        client = signUp("9876500015", false);
        client.put("wizard", new JSONObject().put("isWizardComplete", 7).put("gender", "Female"));
        AppPreference.putInt("wizard_completed", 7, context);
        Utility.syncDataService("wholeSync");
        waitUntil("trial sync", () -> AppPreference.getLong("last_sync", context) > 0);
        // Turning TRIAL off, setting the status to active and fetching the client data again makes
        // the user paid before the second sync.
        client.put("TRIAL", false).put("client_status", "active");
        Utility.getClientDataFromServer(context, client.getString("CLIENT_ID"), true, false);
        // last_sync goes back to 0, so the next wait sees the second sync's stamp and not the one
        // left by the first.
        AppPreference.putLong("last_sync", 0L, context);
        Utility.syncDataService("wholeSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
        Intent intent = new Intent(context, HomeActivity.class);
        // A non-null action such as WATER or EXERCISE makes HomeActivity open that tracker first;
        // null leaves the default screen.
        if (action != null) {
            intent.setAction(action);
        }
        return startActivity(HomeActivity.class, intent);
    }

    private Fragment top(HomeActivity home) {
        // runFor(300) lets the last tap's fragment change run before main_layout is read.
        runFor(300);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private JSONArray received(String key) throws Exception {
        JSONArray list = server.client(client.getString("CLIENT_ID")).optJSONArray(key);
        // An absent key gives an empty array, so length checks need no null test before the server
        // has anything.
        return list == null ? new JSONArray() : list;
    }

    @Test
    public void waterStepsKeepDraftAndSync() throws Exception {
        HomeActivity home = openHome("WATER");
        WaterTrackerFrag water = (WaterTrackerFrag) top(home);
        // Three steps up and one down leave a net two steps, which the screen must show as 0.5
        // Ltr.
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.plus_image_view).performClick();
        water.getView().findViewById(R.id.minus_image_view).performClick();
        assertEquals("0.5 Ltr", water.alreadyAddedTextView.getText().toString());
        screenshot(home, "water");
        // The draft is already in WATER_QUICK before done is tapped.
        assertTrue(AppPreference.getString("WATER_QUICK", context).contains("0.5"));
        water.getView().findViewById(R.id.doneButtons).performClick();
        waitUntil("water synced", () -> {
            // A failed read counts as not yet, so waitUntil keeps polling.
            try {
                return received("syncAnswers").length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Only one Answer row exists here, so the first row is the water entry.
        Answer answer = SugarRecord.listAll(Answer.class).get(0);
        assertTrue(answer.getAnswer().contains("0.5"));
        assertTrue(received("syncAnswers").getJSONObject(0).toString().contains("0.5"));
    }

    /**
     * Waits until the server holds at least count entries under key; a thrown read counts as not
     * yet.
     */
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
        // weight opens WeightTrackerAnalysis, whose add button leads to the WeightTrackerFrag
        // entry screen.
        home.onFragmentInteraction("weight", null);
        WeightTrackerAnalysis analysis = (WeightTrackerAnalysis) top(home);
        analysis.getView().findViewById(R.id.ibAdd).performClick();
        WeightTrackerFrag entry = (WeightTrackerFrag) top(home);
        entry.etWeight.setText("78.5");
        entry.getView().findViewById(R.id.doneButton).performClick();
        waitForServer("weight synced", "syncWeights", 1);
        // The sent weight and the stored one are each compared within 0.01.
        assertEquals(78.5, received("syncWeights").getJSONObject(0).getDouble("weight"), 0.01);
        assertEquals(78.5f, SugarRecord.listAll(WeightRecord.class).get(0).weight, 0.01f);

        // one more, dated 25 days back on the entry screen, is charted beside it
        home.onFragmentInteraction("weight", null);
        ((WeightTrackerAnalysis) top(home)).getView().findViewById(R.id.ibAdd).performClick();
        // The second entry is opened the same way, through the analysis screen's add button.
        entry = (WeightTrackerFrag) top(home);
        entry.getView().findViewById(R.id.datePicker1).performClick();
        runFor(100);
        // Today minus 25 days, so day 30 of a month moves back to day 5; the picker takes the
        // year, month and day of that Calendar.
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DATE, -25);
        // dialog1 is the DatePickerDialog the date fragment keeps; its positive button applies the
        // date to the entry.
        DatePickerDialog picker = ((WeightTrackerFrag.DatePickerFragment) entry.getChildFragmentManager().findFragmentByTag("datePicker")).dialog1;
        picker.updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        entry.etWeight.setText("80.5");
        entry.getView().findViewById(R.id.doneButton).performClick();
        waitForServer("second weight synced", "syncWeights", 2);
        home.onFragmentInteraction("weight", null);
        analysis = (WeightTrackerAnalysis) top(home);
        // mData is the chart's private data, read by reflection; two entries means both weights
        // are plotted.
        LineData chart = ReflectionHelpers.getField(analysis.lineChart, "mData");
        assertEquals(2, chart.getEntryCount());
        screenshot(home, "weight");
        // the weight log table lists it
        analysis.getView().findViewById(R.id.weight_log_table_view).performClick();
        // The log table opens in BlogActivity; fetching its blog_url returns the page, which must
        // list the first weight as a list item.
        URL table = new URL(nextStarted(BlogActivity.class).getStringExtra("blog_url"));
        assertTrue(new String(table.openStream().readAllBytes(), "UTF-8").contains(": 78.5 kg</li>"));

        // the quick log of the tracker strip checks the weight before it saves
        analysis.getView().findViewById(R.id.ibAdd).performClick();
        // Back on the home tab, the water tracker is opened directly so that its weight icon gives
        // the quick log.
        home.onFragmentInteraction("homeTab", null);
        home.startNewFragment(new WaterTrackerFrag(), "WaterTrackerFrag");
        ((WaterTrackerFrag) top(home)).getView().findViewById(R.id.weight).performClick();
        WeightTrackerAnalysis quick = (WeightTrackerAnalysis) top(home);
        // 250 is refused by the quick log, so the confirm must show the wrong-weight toast and
        // save nothing.
        quick.etWeight.setText("250");
        quick.btnConfirm.performClick();
        assertEquals(context.getString(R.string.entering_wrong_weight), ShadowToast.getTextOfLatestToast());
        assertEquals(2, SugarRecord.count(WeightRecord.class));
        // The quick log is still on top after the refusal.
        assertTrue(top(home) == quick);
    }

    /**
     * Taps a bar at a fraction of its width, halfway down: on a bar 500 wide, 0.8 puts the touch
     * at x 400. Down and up 10 apart at the same point make a tap, not a drag.
     */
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
        // Taps at 0.8 of the sleep bar's width; the stress bar is tapped at 0.2 of its width
        // further on.
        slide(sleep.sleepTickbar, 0.8f);
        screenshot(home, "sleep");
        sleep.getView().findViewById(R.id.stress).performClick();
        StressTrackerFrag stress = (StressTrackerFrag) top(home);
        slide(stress.getView().findViewById(R.id.stressTickbar), 0.2f);
        screenshot(home, "stress");
        stress.getView().findViewById(R.id.doneButtons).performClick();
        // the motivation bar was left as it was: confirm it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForServer("answers synced", "syncAnswers", 2);
        String sent = received("syncAnswers").toString();
        // The sent array is the failure message, so a failure shows what was synced.
        assertTrue(sent, sent.contains("sleep_level") && sent.contains("stress"));
        assertEquals(2, SugarRecord.count(Answer.class));
    }

    @Test
    public void habitsAssignedLoggedAndCounted() throws Exception {
        HomeActivity home = openHome(null);
        home.onFragmentInteraction("Habit", null);
        // The habits screen's add button opens HabitsHomeFrag to name a new habit.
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
        // The row view is built from the adapter, not taken from the screen, and ticking its box
        // is expected to log the habit through the row's listener.
        View row = habits.habitListView.getAdapter().getView(0, null, habits.habitListView);
        ((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
        waitForServer("habit logged", "syncLoggedHabits", 1);
        screenshot(home, "habits");
        Utility.calculateHabitDetails(context);
        // calculateHabitDetails writes one count per habit name, so one assigned habit logged once
        // gives 1 in both maps.
        assertEquals("{\"Walk after dinner\":1}", AppPreference.getString("HABIT_COUNT_DETAILS", context));
        assertEquals("{\"Walk after dinner\":1}", AppPreference.getString("HABIT_LOGGED_DETAILS", context));

        // a habit of the same name is refused
        habits.getView().findViewById(R.id.add_habitsBtn).performClick();
        assign = (HabitsHomeFrag) top(home);
        assign.newHabitEdit.setText("Walk after dinner");
        assign.getView().findViewById(R.id.doneButtons).performClick();
        assertEquals("Habits already present in your list, please create different habits", ShadowToast.getTextOfLatestToast());
        // Still one Habits row with that name after the refused second one.
        assertEquals(1, Habits.find(Habits.class, "HABIT_NAME = ?", "Walk after dinner").size());
    }

    @Test
    public void glucoseFormReadingIsGraphed() throws Exception {
        HomeActivity home = openHome(null);
        home.onFragmentInteraction("GlucoseFrag", null);
        // The glucose form is a web page, and the URL it loads must carry the client id.
        WebView form = top(home).getView().findViewById(R.id.webviewMain);
        String url = shadowOf(form).getLastLoadedUrl();
        assertEquals(server.url() + "/mobileGlucoseLevelForm/" + client.getString("CLIENT_ID"), url);
        // what the page's form posts: today's reading and one of nine days before
        Calendar day = Calendar.getInstance();
        // Posts what the page's form would: 142 for today, then 128 nine days before, because day
        // moves back 9 days after each post.
        for (String value : new String[]{"142", "128"}) {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
            HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/save/glucose/" + client.getString("CLIENT_ID")).openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("glucoseValue=" + value + "&mealType=Fasting&date=" + date).getBytes());
            assertEquals(200, post.getResponseCode());
            day.add(Calendar.DATE, -9);
        }
        // A finished load of the goBack page hands control back to the app; two GlucoseGraph rows
        // must follow.
        shadowOf(form).getWebViewClient().onPageFinished(form, server.url() + "/goBack");
        waitUntil("glucose synced", () -> SugarRecord.count(GlucoseGraph.class) == 2);
        home.onFragmentInteraction("viewGlucose", null);
        runFor(500);
        screenshot(home, "glucose");
        // The newest row by DATE_VALUE is today's 142.
        assertEquals(142.0, SugarRecord.find(GlucoseGraph.class, null, null, null, "DATE_VALUE DESC", "1").get(0).glucoseValue, 0.01);
        GlucoseGraphView graph = (GlucoseGraphView) top(home).getChildFragmentManager().findFragmentByTag("GlucoseGraphFrag");
        assertEquals(2, ((LineData) ReflectionHelpers.getField(graph.lineChart, "mData")).getEntryCount());
        // past the first week, the next sync marks the client diabetic and the dashboard shows the glucose card
        client.put("createdAt", System.currentTimeMillis() - 10 * 86400000L);
        Utility.syncDataService("bothSync");
        waitUntil("diabetes flag", () -> AppPreference.getBoolean("diabetes_flag", context));
        home.onFragmentInteraction("homeTab", null);
        assertEquals(View.VISIBLE, top(home).getView().findViewById(R.id.glucose_graph_card_view).getVisibility());
    }

    @Test
    public void glucoseReadingsOfEachDayAreGraphedPerMealType() throws Exception {
        HomeActivity home = openHome(null);
        // fasting readings taken at different times of day, two days apart, and one after lunch
        Calendar day = Calendar.getInstance();
        // Readings start at 8:00, and each next one is a day and 30 minutes earlier: Fasting at
        // 8:00 today, PostLunch at 7:30 a day back, Fasting at 7:00 two days back.
        day.set(Calendar.HOUR_OF_DAY, 8);
        for (String[] reading : new String[][]{{"Fasting", "112"}, {"PostLunch", "150"}, {"Fasting", "118"}}) {
            GlucoseGraph g = new GlucoseGraph();
            g.mealType = reading[0];
            g.glucoseValue = Double.valueOf(reading[1]);
            g.dateValue = day.getTime();
            g.save();
            day.add(Calendar.DATE, -1);
            day.add(Calendar.MINUTE, -30);
        }
        home.onFragmentInteraction("viewGlucose", null);
        runFor(500);
        GlucosePageFrag page = (GlucosePageFrag) top(home);
        GlucoseGraphView fasting = (GlucoseGraphView) page.getChildFragmentManager().findFragmentByTag("GlucoseGraphFrag");
        // Only the two Fasting readings are on the first graph.
        assertEquals(2, ((LineData) ReflectionHelpers.getField(fasting.lineChart, "mData")).getEntryCount());
        // the after-lunch graph takes the place of the fasting one
        ((Spinner) page.getView().findViewById(R.id.glucoseSpinner)).setSelection(1);
        runFor(500);
        // Choosing the second meal type leaves one graph in the container, so it replaces the
        // fasting graph rather than being added beside it.
        assertEquals(1, ((ViewGroup) page.getView().findViewById(R.id.containerGlucoseGraph)).getChildCount());
    }

    @Test
    public void exerciseAndPositiveSavedAndShared() throws Exception {
        HomeActivity home = openHome("EXERCISE");
        ExerciseTrackerFrag exercise = (ExerciseTrackerFrag) top(home);
        // Index 2 is picked on both exercise spinners before sharing.
        exercise.spinnerExercise1.setSelection(2);
        exercise.spinnerExercise2.setSelection(2);
        runFor(100);
        screenshot(home, "exercise");
        exercise.getView().findViewById(R.id.share_button).performClick();
        // The shared image comes some time after the tap, so the wait only peeks and leaves the
        // chooser for the next line.
        waitUntil("exercise image shared", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        waitForServer("exercise synced", "syncAnswers", 1);
        assertTrue(received("syncAnswers").toString().contains("exercise_type"));

        exercise.getView().findViewById(R.id.positive).performClick();
        PositiveOfTheDayFragment positive = (PositiveOfTheDayFragment) top(home);
        positive.getView().findViewById(R.id.positive_of_the_day_submit).performClick();
        // Submitting with nothing ticked only shows the toast.
        assertEquals(context.getString(R.string.please_select_at_least_one_answer), ShadowToast.getTextOfLatestToast());
        ListView list = positive.getView().findViewById(R.id.positive_of_the_day_list);
        // Row 1 is built from the adapter, and ticking its box selects that statement.
        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
        screenshot(home, "positive");
        positive.getView().findViewById(R.id.positive_of_the_day_submit).performClick();
        waitForServer("positive synced", "syncAnswers", 2);
        // The exercise answer and the positive answer make two Answer rows.
        assertEquals(2, SugarRecord.count(Answer.class));
    }

    @Test
    public void positiveAnswersOfEarlierTodayKeptWhenOneIsAdded() throws Exception {
        HomeActivity home = openHome("EXERCISE");
        top(home).getView().findViewById(R.id.positive).performClick();
        PositiveOfTheDayFragment positive = (PositiveOfTheDayFragment) top(home);
        // Row 22 is then built straight from the adapter without any scroll, and it is ticked but
        // not submitted before the exercise button leaves the page.
        ListView list = positive.getView().findViewById(R.id.positive_of_the_day_list);
        // the last statement, scrolled down to, then the user moves on to the exercise tracker
        ((CheckBox) list.getAdapter().getView(22, null, list).findViewById(R.id.check_box)).setChecked(true);
        positive.getView().findViewById(R.id.exercise).performClick();

        // back later the same day: one more is ticked near the top, and the list is not scrolled
        top(home).getView().findViewById(R.id.positive).performClick();
        positive = (PositiveOfTheDayFragment) top(home);
        list = positive.getView().findViewById(R.id.positive_of_the_day_list);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check_box)).setChecked(true);
        // One submit must send both the earlier tick and row 1, which the server check reads as
        // the two statement texts.
        positive.getView().findViewById(R.id.positive_of_the_day_submit).performClick();
        waitForServer("positive synced", "syncAnswers", 1);
        String sent = received("syncAnswers").toString();
        assertTrue(sent, sent.contains("My skin is glowing."));
        assertTrue(sent, sent.contains("I resisted my food monster today."));
    }

    @Test
    public void transformationPicturesUploadedListedMadeIntoVideoAndDeleted() throws Exception {
        HomeActivity home = openHome(null);
        String cid = client.getString("CLIENT_ID");
        // two pictures kept on the server from an earlier phone
        Bitmap bitmap = Bitmap.createBitmap(100, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Server keys are transformation, the client id and a date, and the two dates also name
        // the video file.
        server.files.put("transformation/" + cid + "/2024-1-5", Files.readAllBytes(file.toPath()));
        server.files.put("transformation/" + cid + "/2024-2-5", Files.readAllBytes(file.toPath()));
        home.onFragmentInteraction("weight", null);
        WeightTrackerAnalysis analysis = (WeightTrackerAnalysis) top(home);
        waitUntil("pictures downloaded", () -> analysis.pictureViewPager.getAdapter().getCount() == 2);
        // The video URL must end with both picture dates in order.
        waitUntil("video made", () -> analysis.videoUrl != null && analysis.videoUrl.endsWith("-2024-1-5-2024-2-5.mp4"));
        assertEquals(context.getString(R.string.your_video), analysis.videoTextView.getText().toString());
        analysis.shareVideoButton.performClick();
        Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text ends with the video URL after a colon and a space.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + analysis.videoUrl));

        // a new picture from the gallery, dated today
        analysis.getView().findViewById(R.id.click_picture_button).performClick();
        // Item 0 of the picture source dialog is the gallery, which starts ImagePickerActivity for
        // a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The result is fed back as if ImagePickerActivity had returned the file's Uri under path.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
        runFor(100);
        // Confirming the date picker as shown dates the picture today.
        DialogFragment date = (DialogFragment) analysis.getChildFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog) date.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done when the server holds a third file and the pager shows three pictures.
        waitUntil("picture uploaded", () -> server.files.size() == 3 && analysis.pictureViewPager.getAdapter().getCount() == 3);
        analysis.getView().scrollTo(0, analysis.pictureViewPager.getTop());
        screenshot(home, "pictures");

        // five pictures and a loss of five are needed before a new video
        analysis.makeVideoButton.performClick();
        assertEquals(context.getString(R.string.make_video_text), ShadowToast.getTextOfLatestToast());

        // Finds the picture fragment for the earlier key by its date argument among the analysis
        // screen's child fragments.
        UserPicsFragment first = null;
        for (Fragment f : analysis.getChildFragmentManager().getFragments()) {
            if (f instanceof UserPicsFragment && "2024-1-5".equals(f.getArguments().getString("date"))) {
                first = (UserPicsFragment) f;
            }
        }
        first.getView().findViewById(R.id.pics_remove_image_view).performClick();
        // The delete asks for confirmation before it runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("picture deleted", () -> analysis.pictureViewPager.getAdapter().getCount() == 2);
        // The deleted picture is gone from the server as well as from the pager.
        assertTrue(!server.files.containsKey("transformation/" + cid + "/2024-1-5"));
    }

    /** The meal tab of a paid user three days into the program, with a habit assigned from the start. */
    private DietPhaseDetailsFragment openMealTab(HomeActivity[] home, int dayOffset) throws Exception {
        // syncActivationDate and one active habit from start go into client before the whole sync;
        // start is three days back in milliseconds.
        client = signUp("9876500016", true);
        long start = System.currentTimeMillis() - 3 * 86400000L;
        client.put("syncActivationDate", start).put("syncClientHabits", new JSONArray().put(new JSONObject()
                .put("habit_name", "Walk after dinner").put("server_id", 7).put("habits_from", start).put("active", true)));
        AppPreference.putInt("wizard_completed", 7, context);
        Utility.syncDataService("wholeSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
        // The working date is today plus dayOffset days, formatted as dd-MM-yyyy, so 0 keeps
        // today.
        session.setWorkingDate(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + dayOffset * 86400000L)));
        // home is a one-slot array so the caller gets the activity back along with the returned
        // plan fragment.
        home[0] = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home[0].onFragmentInteraction("logFoodFragmentForMealTab", null);
        runFor(500);
        // The meal tab's plan is found by its meal_plan tag, not by container.
        return (DietPhaseDetailsFragment) home[0].getSupportFragmentManager().findFragmentByTag("meal_plan");
    }

    /** The last meal's row with the habits and medicines. */
    private View extraRow(DietPhaseDetailsFragment plan) {
        // Scans the last group's children for the first of type 4 and builds its view; with none
        // the test fails.
        int last = plan.listAdapter.getGroupCount() - 1;
        for (int c = 0; c < plan.listAdapter.getChildrenCount(last); c++) {
            if (plan.listAdapter.getChildType(last, c) == 4) {
                return plan.listAdapter.getChildView(last, c, false, null, plan.lview);
            }
        }
        throw new AssertionError("no extra row");
    }

    @Test
    public void medicineTickedOnThePlanIsSyncedAndAFutureDayRefused() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        DietPhaseDetailsFragment plan = openMealTab(home, 0);
        // After the sync, the first stored ClientMedicine is checked by name.
        assertEquals("Vitamin D3", SugarRecord.listAll(ClientMedicine.class).get(0).getMedicineName());
        ViewGroup medicines = extraRow(plan).findViewById(R.id.medicine_list_layout);
        assertEquals("Vitamin D3", ((TextView) medicines.getChildAt(0).findViewById(R.id.content_text_view)).getText().toString());
        ((CheckBox) medicines.getChildAt(0).findViewById(R.id.check_box)).setChecked(true);
        waitForServer("medicine synced", "syncLoggedMedicine", 1);
        assertEquals("Vitamin D3", received("syncLoggedMedicine").getJSONObject(0).getString("medicine_name"));
        assertEquals(1, SugarRecord.count(LoggedMedicine.class));

        // Moving the working date a day ahead and reopening the meal tab gives tomorrow's plan.
        session.setWorkingDate(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L)));
        home[0].onFragmentInteraction("logFoodFragmentForMealTab", null);
        runFor(500);
        plan = (DietPhaseDetailsFragment) home[0].getSupportFragmentManager().findFragmentByTag("meal_plan");
        CheckBox tomorrow = ((ViewGroup) extraRow(plan).findViewById(R.id.medicine_list_layout)).getChildAt(0).findViewById(R.id.check_box);
        tomorrow.setChecked(true);
        assertEquals("You cannot log medicine for future date", ShadowToast.getTextOfLatestToast());
        // The refused tick is undone on the box, and no LoggedMedicine row is added.
        assertTrue(!tomorrow.isChecked());
        assertEquals(1, SugarRecord.count(LoggedMedicine.class));
    }

    @Test
    public void habitTickedOnThePlanShowsItsStats() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        DietPhaseDetailsFragment plan = openMealTab(home, 0);
        View habit = ((ViewGroup) extraRow(plan).findViewById(R.id.habits_list_layout)).getChildAt(0);
        ((CheckBox) habit.findViewById(R.id.check_box)).setChecked(true);
        waitForServer("habit logged", "syncLoggedHabits", 1);
        habit.findViewById(R.id.habit_image_layout).performClick();
        runFor(300);
        HabitsDetailsDialogFragment stats = (HabitsDetailsDialogFragment) home[0].getSupportFragmentManager().findFragmentByTag("Habit details");
        // one of the four days since the start
        assertEquals("Walk after dinner", stats.habitTitleTxt.getText().toString());
        // Starting three days back makes four days counting today, so one completed and three
        // skipped give 1 of 4, shown as 25 %.
        assertEquals("25 %", stats.currentActivityScore.getText().toString());
        assertEquals("1", stats.currentCompleted.getText().toString());
        assertEquals("3", stats.currentSkipped.getText().toString());
    }

    @Test
    public void stopMedicineImageSharedFromTheMedicationsPage() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        DietPhaseDetailsFragment plan = openMealTab(home, 0);
        extraRow(plan).findViewById(R.id.add_medicine_icon).performClick();
        // The add medicine icon opens the medications page in BlogActivity.
        Intent page = nextStarted(BlogActivity.class);
        assertTrue(page.getStringExtra("blog_url").endsWith("/medications/" + client.getString("CLIENT_ID")));
        BlogActivity blog = startActivity(BlogActivity.class, page);
        WebView web = blog.findViewById(R.id.blog_web_view);
        // A finished load of the medications URL with shareMedicineToExternal=1 makes the page
        // share the stop-medicine image.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "/medications/" + client.getString("CLIENT_ID") + "?shareMedicineToExternal=1");
        Intent[] chooser = new Intent[1];
        waitUntil("stop-medicine image shared", () -> {
            Intent next = shadowOf(blog).getNextStartedActivity();
            // Keeps the first chooser found and passes over other starts, so a later start that is
            // not a chooser cannot clear it.
            chooser[0] = next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser[0];
            return chooser[0] != null;
        });
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared item is a JPEG passed as EXTRA_STREAM.
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }
}
