/*
 * Runs TwSync.commonSync through Utility.syncDataService with different markers and checks both
 * sides of each run. Helpers save local rows with their sent flags false, the shared client field
 * is the stub server's record, and received reads what the server got under a key. Each test signs
 * up, prepares rows, preferences or network state, syncs, and then checks the server's lists, the
 * rows' sent flags and server ids, and the sync timestamps. The tests cover uploads on autoSync,
 * an upload limited to one marker, downloads on wholeSync, no network, a refused session, the
 * force-sync alert, and boot scheduling.
 */
package com.jalvotia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlan;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.models.tos.LoggedMedicine;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.SaveFoodRating;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubserver.AppServer;
import stubserver.SyncRoutes;

/** TwSync.commonSync on the markers that Utility.syncDataService sets, grouped by what the steps move. */
public class SyncTest extends AppTestCase {

    /**
     * One day in milliseconds, used to back-date createdAt and the activation date and to check
     * how far the plan's dates shift.
     */
    private static final long DAY = 86400000L;

    /**
     * Formatted once when the class loads, with an English locale so the date's digits do not
     * depend on the device's locale.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    private JSONObject client;

    /** Runs the sync as the screens start it and waits until it has cleared its marker. */
    private void sync(String marker) throws Exception {
        Utility.syncDataService(marker);
        finishSyncs();
    }

    /**
     * Saved with its sent flag false and the session's client id, so the next sync that uploads
     * answers picks it up.
     */
    private Answer unsentAnswer(int questionId, String text) {
        Answer answer = new Answer();
        answer.setClientId(session.getClientId());
        answer.setQuestionId(questionId);
        answer.setAnswer(text);
        answer.setFordate(TODAY);
        answer.setTimeStamp(new Date());
        answer.setSentFlag(false);
        answer.save();
        return answer;
    }

    /**
     * Like unsentAnswer, this saves the row directly with sentFlag false; the tests later reload
     * it by id or as the only row.
     */
    private WeightRecord unsentWeight(float kg) {
        WeightRecord weight = new WeightRecord();
        weight.date = new Date();
        weight.weight = kg;
        weight.sentFlag = false;
        weight.save();
        return weight;
    }

    /**
     * Scans every stored question and returns null when the id is absent;
     * forceSyncAlertRunsTheWholeSync relies on that null to detect that questions were never
     * downloaded.
     */
    private static Question question(int id) {
        for (Question question : Question.listAll()) {
            if (question.getQuestionId() == id) {
                return question;
            }
        }
        return null;
    }

    private JSONArray received(String key) {
        // A missing key means the server has received nothing under it yet, so an empty array is
        // returned and length() gives 0 without a null check.
        JSONArray list = client.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    @Test
    public void uploadsWhatTheScreensSavedOnAutoSync() throws Exception {
        client = signUp("9876520001", true);
        unsentAnswer(202, "{\"exercise\":\"30\"}");
        // Only the food name, "Vegetable poha", is checked after the sync; the other positional
        // arguments just have to form a valid row.
        new DietDiarySwipe(session.getClientId(), "102", "1", "11", "true", "BREAKFAST", "1", TODAY,
                "bowl", "Vegetable poha", false, false, false, "Breakfast", "false", "false").save();
        unsentWeight(80.5f);
        ClientHabits habit = new ClientHabits();
        habit.setClientId(session.getClientId());
        habit.setHabitsName("Walk after dinner");
        habit.setHabitsFrom(System.currentTimeMillis());
        habit.setActive(true);
        habit.setFrequency("DAILY");
        habit.setSentFlag(false);
        habit.save();
        LoggedHabits loggedHabit = new LoggedHabits();
        loggedHabit.setHabitsName("Walk after dinner");
        loggedHabit.setHabitsDoneOn(System.currentTimeMillis());
        loggedHabit.setSentFlag(false);
        loggedHabit.save();
        LoggedMedicine medicine = new LoggedMedicine();
        medicine.setMedicineName("Metformin");
        medicine.setMedicineDoneOn(System.currentTimeMillis());
        medicine.setSentFlag(false);
        medicine.save();
        new SaveFoodRating(session.getClientId(), "104", "LIKE", false, "").save();
        // FeedbackFrag's and the activation alert's preferences
        AppPreference.putString("feedback_type", "Meal plan", context);
        AppPreference.putString("feedback_CUSTOM", "More millets", context);
        // True here marks feedback as waiting to be sent; the sync sets it to false after
        // uploading, as asserted below.
        AppPreference.putBoolean("feedback_SENT", true, context);
        // The start of today is stored as programStartDate with ConfirmActivation true; the server
        // must get this exact value as syncActivationDate, and isActivationSent must become true.
        long start = SyncRoutes.dayStart(System.currentTimeMillis());
        AppPreference.putString("programStartDate", String.valueOf(start), context);
        AppPreference.putString("ConfirmActivation", "true", context);

        sync("autoSync");

        assertEquals(1, received("syncAnswers").length());
        assertEquals("Vegetable poha", received("syncDietLog").getJSONObject(0).getString("food_name"));
        assertEquals(80.5, received("syncWeights").getJSONObject(0).getDouble("weight"), 0.01);
        assertEquals("Walk after dinner", received("syncClientHabits").getJSONObject(0).getString("habit_name"));
        assertEquals(1, received("syncLoggedHabits").length());
        assertEquals("Metformin", received("syncLoggedMedicine").getJSONObject(0).getString("medicine_name"));
        assertEquals("LIKE", received("syncRatings").getJSONObject(0).getString("food_rating"));
        assertEquals("More millets", received("syncFeedback").getJSONObject(0).getString("feedback_custom"));
        assertEquals(start, client.getLong("syncActivationDate"));
        // each row is marked sent, with the ids the server gave
        assertTrue(SugarRecord.listAll(Answer.class).get(0).getSentFlag());
        assertTrue(SugarRecord.listAll(DietDiarySwipe.class).get(0).getSendFlag());
        assertTrue(SugarRecord.listAll(WeightRecord.class).get(0).sentFlag);
        // The double cast unboxes the stored id, so assertEquals compares two longs; this proves
        // the local habit took the id the server returned.
        assertEquals(received("syncClientHabits").getJSONObject(0).getLong("server_id"),
                (long) (Long) SugarRecord.listAll(ClientHabits.class).get(0).getServerId());
        assertTrue(SugarRecord.listAll(LoggedHabits.class).get(0).getServerId() > 0);
        assertTrue(SugarRecord.listAll(LoggedMedicine.class).get(0).getSentFlag());
        assertTrue(SugarRecord.listAll(SaveFoodRating.class).get(0).getSendFlag());
        assertFalse(AppPreference.getBoolean("feedback_SENT", context));
        assertTrue(AppPreference.getBoolean("isActivationSent", context));
        // The single LIKE rating saved above makes the running count exactly 1.
        assertEquals(1, AppPreference.getInt("totalFoodRatings", context));

        // a second run sends nothing twice
        sync("autoSync");
        assertEquals(1, received("syncAnswers").length());
        assertEquals(1, received("syncFeedback").length());
    }

    @Test
    public void aScreensOwnMarkerRunsOnlyItsUpload() throws Exception {
        client = signUp("9876520002", true);
        unsentAnswer(203, "{\"sleep_level\":\"4\"}");
        WeightRecord weight = unsentWeight(79f);

        // With the answerUpload marker, only answers are sent; the unsent weight stays local and
        // no whole sync is recorded.
        sync("answerUpload");

        assertEquals(1, received("syncAnswers").length());
        assertEquals(0, received("syncWeights").length());
        assertFalse(SugarRecord.findById(WeightRecord.class, weight.getId()).sentFlag);
        assertEquals(0L, (long) AppPreference.getLong("lastWholeSyncTime", context));
    }

    @Test
    public void downloadsWhatTheScreensReadOnWholeSyncAndTheServersChanges() throws Exception {
        client = signUp("9876520003", true);
        // createdAt is two days back, and the first phase's START_DATE should equal the start of
        // that day, for example dayStart(now − 2 × 86400000).
        client.put("createdAt", System.currentTimeMillis() - 2 * DAY);

        sync("wholeSync");

        // questions and the food database update
        assertEquals("How would you rate your program?", question(201).getVerbiage());
        assertTrue(session.getLastTimeQuestionSynced() > 0);
        JSONArray foods = new JSONArray(AppServer.data("sync/foods.json"));
        JSONObject lastFood = foods.getJSONObject(foods.length() - 1);
        assertEquals(lastFood.getString("food_name"), FoodEntity.findById(lastFood.getLong("food_id")).getFood_name());
        // The food sync timestamp only has to fall within the last day, which tolerates the time
        // the run takes.
        assertTrue(AppPreference.getLong("food_db_sync_timestamp", context) > System.currentTimeMillis() - DAY);
        // the diet plan with its phases dated from the program start, the dieticians and their slots
        JSONArray charts = new JSONArray(SugarRecord.listAll(DietPlan.class).get(0).content);
        assertEquals(new JSONObject(AppServer.data("sync/dietplan.json")).getJSONArray("phases").length(), charts.length());
        long firstStart = Long.parseLong(charts.getJSONObject(0).getString("START_DATE"));
        assertEquals(SyncRoutes.dayStart(System.currentTimeMillis() - 2 * DAY), firstStart);
        assertEquals(new JSONArray(AppServer.data("other/dieticians.json")).length(), SugarRecord.count(Dietician.class));
        assertTrue(SugarRecord.count(DieticianSchedule.class) > 0);
        // the client's settings
        assertTrue(new JSONObject(AppPreference.getString("inductionDetails", context)).getBoolean("IS_IN_INDUCTION"));
        assertTrue(AppPreference.getInt("healthDollorBudget", context) > 0);
        assertNotNull(AppPreference.getString("dailyTipsContent", context));
        assertTrue(AppPreference.getLong("lastWholeSyncTime", context) > 0);

        // the server moves the program start: the next sync re-dates the plan and the tip of the day
        String tip = AppPreference.getString("dailyTipsContent", context);
        // Moving the activation date one day earlier, to three days back, should shift the first
        // phase's start by exactly one DAY, from firstStart to firstStart − DAY.
        client.put("syncActivationDate", System.currentTimeMillis() - 3 * DAY);
        sync("wholeSync");
        charts = new JSONArray(SugarRecord.listAll(DietPlan.class).get(0).content);
        assertEquals(firstStart - DAY, Long.parseLong(charts.getJSONObject(0).getString("START_DATE")));
        // Still one DietPlan row, so the re-dated plan replaces the old one instead of being added
        // next to it.
        assertEquals(1, SugarRecord.count(DietPlan.class));
        assertNotEquals(tip, AppPreference.getString("dailyTipsContent", context));
    }

    @Test
    public void offlineSyncKeepsTheMarkerAndTheRows() throws Exception {
        client = signUp("9876520004", true);
        unsentAnswer(202, "{\"exercise\":\"10\"}");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the device look offline to the sync.
        shadowOf(cm).setActiveNetworkInfo(null);

        Utility.syncDataService("answerUpload");
        finishSyncs();

        // The marker is left in "upload" and the answer stays unsent, so a later sync can retry
        // the same upload.
        assertEquals("answerUpload", AppPreference.getString("upload", context));
        assertFalse(SugarRecord.listAll(Answer.class).get(0).getSentFlag());
        assertEquals(0, received("syncAnswers").length());
    }

    @Test
    public void refusedSessionLeavesRowsUnsentButEndsTheRun() throws Exception {
        client = signUp("9876520005", true);
        unsentAnswer(202, "{\"exercise\":\"20\"}");
        // Replaces the session cookie with one the stub server refuses; the answer stays unsent,
        // but last_sync is still set, so the run counts as finished.
        session.editor.putString("session_cookie", "SESSION=expired").commit();

        sync("autoSync");

        assertFalse(SugarRecord.listAll(Answer.class).get(0).getSentFlag());
        assertEquals(0, received("syncAnswers").length());
        assertTrue(AppPreference.getLong("last_sync", context) > 0);
    }

    /** The More menu's sync now is MoreMenuTest's; the dashboard's alert asks for the same whole sync. */
    @Test
    public void forceSyncAlertRunsTheWholeSync() throws Exception {
        client = signUp("9876520006", false);
        AppPreference.putInt("wizard_completed", 1, context);
        unsentWeight(77f);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // Uses an empty title and the same text as the dashboard's alert; only the positive button
        // matters, because clicking it starts the sync.
        new AlertDialogManager().showAlertDialogForForceSync(home, "", "You didn't synced your data for long time. Sync now!");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishSyncs();
        assertTrue(AppPreference.getLong("lastWholeSyncTime", context) > 0);
        assertEquals(1, received("syncWeights").length());
        assertNotNull(question(201));
        // The alert's sync also records sync_alert, besides running the whole sync and the pending
        // weight upload.
        assertTrue(AppPreference.getLong("sync_alert", context) > 0);
    }

    @Test
    public void bootStartsTheSchedulerThatSyncs() throws Exception {
        client = signUp("9876520007", true);
        unsentAnswer(202, "{\"exercise\":\"15\"}");

        // setPackage limits the boot broadcast to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        runFor(100);
        Intent started;
        Intent scheduler = null;
        // Drains every started service and keeps the last CheckMasterSyncService intent, because
        // boot may start other services as well.
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            if (CheckMasterSyncService.class.getName().equals(started.getComponent().getClassName())) {
                scheduler = started;
            }
        }
        assertNotNull("scheduler not started", scheduler);
        // Only create() is called, so the upload that follows is started from the service's
        // creation alone.
        Robolectric.buildService(CheckMasterSyncService.class, scheduler).create();

        waitUntil("scheduled upload", () -> received("syncAnswers").length() == 1);
        finishSyncs();
        assertTrue(SugarRecord.listAll(Answer.class).get(0).getSentFlag());
        // A finished scheduled upload clears the upload marker entirely, unlike the offline case,
        // which keeps it.
        assertNull(AppPreference.getString("upload", context));
    }
}
