/*
 * Drives the reminder screens through a running HomeActivity and, after each user action, checks
 * three things: the fragment's widgets, the reminder records the test server holds for the client,
 * and the set of alarm request codes scheduled in AlarmManager. openList signs a user up, opens
 * the list from the side menu and waits for the server's reminders. tapReminder lays the list out
 * and clicks a row to reach a reminder's screen, where pickTime, choose and save answer its
 * dialogs and store it. Every test starts with openList, because it sets the client and home
 * fields that the other helpers read.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.receivers.JalvotiaBootReceiver;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

/** The reminder list (More → Reminders, 194) and each reminder's screen (195), which arm the alarms. */
public class RemindersTest extends AppTestCase {

    /**
     * The signed-up client's JSON; its CLIENT_ID selects the server record that reminder reads
     * back.
     */
    private JSONObject client;
    /**
     * Set only by openList; top, choose and armedAlarms reach fragments and alarms through it, so
     * calling them before openList throws a NullPointerException.
     */
    private HomeActivity home;

    /** A signed-in user on the reminder list; the server's reminders have come in. */
    private NotificationReminderFragment openList() throws Exception {
        client = signUp("9876501901", false);
        AppPreference.putInt("wizard_completed", 1, context);
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        tapRow(home, "moreScreen", "notification_control");
        NotificationReminderFragment list = (NotificationReminderFragment) top();
        // The list fills only after the server replies, so the wait is on activeItems rather than
        // on a fixed delay; the extra runFor(100) then gives the adapters time to bind their rows.
        waitUntil("reminders", () -> !list.activeItems.isEmpty());
        runFor(100);
        return list;
    }

    private Fragment top() {
        // Runs first so that a fragment transaction started by the last click has taken effect
        // before main_layout is read; without it the screen just left could be returned.
        runFor(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** The list's row at the position, once the list is laid out. */
    private View row(RecyclerView rows, int position) {
        // A RecyclerView that was never laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null; measuring at an exact 1080 px width
        // with unbounded height lays out every row, so any adapter position can be reached.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and returns the reminder's screen it opens. */
    private Fragment tapReminder(RecyclerView rows, int position) {
        row(rows, position).findViewById(R.id.row_item_layout).performClick();
        return top();
    }

    /** Answers the clock picker the screen opened. */
    private void pickTime(int hour, int minute) {
        // The picker is the latest dialog shown; updateTime sets the clock, and the positive
        // button hands that time to the screen the way a user's OK would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the labelled choice in the dialog fragment shown under the tag and confirms it. */
    private void choose(String tag, int choiceId) {
        runFor(100);
        // Looked up by tag only after runFor, so the dialog's show transaction has been carried
        // out; choiceId is the option to tick and yes_btn confirms it.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(choiceId).performClick();
        dialog.getView().findViewById(R.id.yes_btn).performClick();
        runFor(100);
    }

    private void save(Fragment screen) {
        screen.getView().findViewById(R.id.save_button).performClick();
        runFor(100);
    }

    /** The server's record of the reminder. */
    private JSONObject reminder(int id) {
        try {
            // Reads the server's copy rather than the app's, so a passing check proves the save
            // reached the server; JSON errors and a missing id both fail as AssertionError. In
            // these tests id 1 is weight, 2 meal, 3 water and 4 walk.
            JSONArray reminders = server.client(client.getString("CLIENT_ID")).getJSONArray("reminders");
            for (int i = 0; i < reminders.length(); i++) {
                if (reminders.getJSONObject(i).getInt("id") == id) {
                    return reminders.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no reminder " + id);
    }

    /** Whether the server's meal reminder has the meal of the type selected. */
    private boolean mealSelected(String type) {
        // The meal reminder keeps one entry per meal_type in its frequency array; a missing array
        // or an unlisted type both count as not selected, so false is also the answer before a
        // save arrives.
        JSONArray meals = reminder(2).optJSONArray("frequency");
        for (int i = 0; meals != null && i < meals.length(); i++) {
            if (type.equals(meals.optJSONObject(i).optString("meal_type"))) {
                return meals.optJSONObject(i).optBoolean("is_selected");
            }
        }
        return false;
    }

    private static TreeSet<Integer> codes(Integer... codes) {
        // A sorted set, so comparing with armedAlarms ignores order and duplicates; for example
        // codes(11, 2, 2) equals codes(2, 11).
        return new TreeSet<>(Arrays.asList(codes));
    }

    @Test
    public void listShowsServerRemindersAndArmsTheActiveOnes() throws Exception {
        NotificationReminderFragment list = openList();
        screenshot(home, "reminder-list");
        // Weight, meal and water are on; walk, workout and meditation wait to be set
        assertEquals(3, list.activeReminderRV.getAdapter().getItemCount());
        assertEquals(3, list.setReminderRV.getAdapter().getItemCount());
        assertEquals("Every Sunday", ((TextView) row(list.activeReminderRV, 0).findViewById(R.id.log_time_text_view)).getText().toString());
        // breakfast, lunch, dinner, water every 2 hours, weight weekly
        assertEquals(codes(2, 4, 6, 8, 11), armedAlarms(home));
        // Besides arming the alarms, opening the list leaves the boot receiver component enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, JalvotiaBootReceiver.class)));
    }

    @Test
    public void mealRemindOnceReplacesTheMealAlarms() throws Exception {
        // Row 1 of the active list is the meal reminder, and its breakfast box starts ticked from
        // the server's data.
        MealReminderFragment meal = (MealReminderFragment) tapReminder(openList().activeReminderRV, 1);
        screenshot(home, "meal-reminder");
        assertTrue(meal.breakfastChk.isChecked());
        // Ticking remind once clears all three meal boxes; the next line checks this before
        // anything is saved.
        meal.remindOnceChk.performClick();
        assertFalse(meal.breakfastChk.isChecked() || meal.lunchChk.isChecked() || meal.dinnerChk.isChecked());
        save(meal);
        // Once the server shows the once entry selected, all three meals must be unselected there
        // too; alarms 2, 4 and 6 are gone and 0 joins the untouched water (8) and weight (11)
        // alarms.
        waitUntil("remind once saved", () -> mealSelected("once"));
        assertFalse(mealSelected("breakfast") || mealSelected("lunch") || mealSelected("dinner"));
        assertEquals(codes(0, 8, 11), armedAlarms(home));
    }

    @Test
    public void waterSwitchesBetweenTimesADayAndEveryFewHours() throws Exception {
        WaterReminderFragment water = (WaterReminderFragment) tapReminder(openList().activeReminderRV, 2);
        // Row 2 is water; remind_time_chk chooses the times-a-day mode, whose count comes from the
        // display_times dialog and whose time comes from the clock picker.
        home.findViewById(R.id.remind_time_chk).performClick();
        water.remindTimesTextView.performClick();
        choose("display_times", R.id.times_a_day_3);
        pickTime(10, 0);
        screenshot(home, "water-reminder");
        save(water);
        // After this save the server holds unit "day", frequency "8" and the time as 12-hour text,
        // and the water alarm's request code changes from 8 to 9 while the others stay.
        waitUntil("times a day saved", () -> "day".equals(reminder(3).optString("unit")));
        assertEquals("8", reminder(3).getString("frequency"));
        assertEquals("10:00 AM", reminder(3).getString("time"));
        assertEquals(codes(2, 4, 6, 9, 11), armedAlarms(home));

        // Saving went back to the list, so the row is tapped again from the new list fragment;
        // this half switches to every few hours, which stores unit "hours" and frequency "3" and
        // puts code 8 back in place of 9.
        water = (WaterReminderFragment) tapReminder(((NotificationReminderFragment) top()).activeReminderRV, 2);
        home.findViewById(R.id.remind_every_chk).performClick();
        water.remindEveryHours.performClick();
        choose("display_hours", R.id.every_hours_3);
        pickTime(11, 30);
        save(water);
        waitUntil("every few hours saved", () -> "hours".equals(reminder(3).optString("unit")));
        assertEquals("3", reminder(3).getString("frequency"));
        assertEquals(codes(2, 4, 6, 8, 11), armedAlarms(home));
    }

    /** The water reminder opens on with its every-few-hours box ticked; tapping that box turns it off. */
    @Test
    public void waterTickedBoxTappedTurnsTheReminderOff() throws Exception {
        WaterReminderFragment water = (WaterReminderFragment) tapReminder(openList().activeReminderRV, 2);
        // The box starts ticked, so this click unticks it; saving then marks the reminder inactive
        // on the server and drops water's alarm 8.
        home.findViewById(R.id.remind_every_chk).performClick();
        save(water);
        waitUntil("water reminder off", () -> "inactive".equals(reminder(3).optString("status")));
        assertEquals(codes(2, 4, 6, 11), armedAlarms(home));
    }

    @Test
    public void weightWeekDayComesFromTheDayDialog() throws Exception {
        // Row 0 is weight; remindOnceDay opens the display_weekdays dialog, where week_day_4 is
        // stored on the server as frequency "Wednesday".
        WeightReminderFragment weight = (WeightReminderFragment) tapReminder(openList().activeReminderRV, 0);
        weight.remindOnceDay.performClick();
        choose("display_weekdays", R.id.week_day_4);
        pickTime(19, 0);
        screenshot(home, "weight-reminder");
        save(weight);
        waitUntil("weekday saved", () -> "Wednesday".equals(reminder(1).optString("frequency")));
        assertEquals("07:00 PM", reminder(1).getString("time"));
        // the weekly alarm now falls on Wednesday at 7 PM
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // The weekly alarm is picked out of the scheduled alarms by its pending intent's request
        // code, 11.
        ShadowAlarmManager.ScheduledAlarm weekly = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getRequestCode() == 11).findFirst().get();
        Calendar at = Calendar.getInstance();
        // triggerAtTime is compared with elapsedRealtime here, so the gap between them is added to
        // wall-clock now; an alarm three days past elapsedRealtime lands three days from now, and
        // that must be a Wednesday at hour 19.
        at.setTimeInMillis(System.currentTimeMillis() + weekly.triggerAtTime - SystemClock.elapsedRealtime());
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void walkReminderTurnedOnArmsItsDailyAlarm() throws Exception {
        // walk is the first reminder still to set
        WalkReminderFragment walk = (WalkReminderFragment) tapReminder(openList().setReminderRV, 0);
        // remind_once_chk turns on the walk's single daily time and remindOnceTime opens its
        // picker; the save makes the reminder active with time "06:15 PM" and adds alarm 7 to the
        // five already armed.
        home.findViewById(R.id.remind_once_chk).performClick();
        walk.remindOnceTime.performClick();
        pickTime(18, 15);
        screenshot(home, "walk-reminder");
        save(walk);
        waitUntil("walk saved", () -> "active".equals(reminder(4).optString("status")));
        assertEquals("06:15 PM", reminder(4).getString("time"));
        assertEquals(codes(2, 4, 6, 7, 8, 11), armedAlarms(home));
    }

    @Test
    public void notificationsOffAlertIsPutOffOrLeadsToTheSettings() throws Exception {
        // Notifications are switched off before the list opens, so the list shows its alert as
        // soon as it appears.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        NotificationReminderFragment list = openList();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        Calendar today = Calendar.getInstance();
        // Built the way the message prints the date: day, month counted from 1 and year, unpadded
        // and joined by dashes, so the fifth day of the third month reads 5-3 followed by the
        // year.
        String date = today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR);
        assertTrue(shadowOf(alert).getMessage().toString().contains(" as of " + date + ","));
        // The negative button puts the alert off for today; going to the walk screen and back must
        // show no new alert, which the test checks by finding the same dialog object as the
        // latest.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // put off for today: back on the list it does not come again
        Fragment walk = tapReminder(list.setReminderRV, 0);
        walk.getView().findViewById(R.id.back_image_view).performClick();
        list = (NotificationReminderFragment) top();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());

        // a reminder saved with notifications off: Settings opens the app's settings
        walk = tapReminder(list.setReminderRV, 0);
        // Saving while notifications are still off brings the alert back, and its positive button
        // starts the app-details settings screen for this package.
        save(walk);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStartedWith(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        // turned on there, the user comes back to the list
        shadowOf(manager).setNotificationsEnabled(true);
        walk.getView().findViewById(R.id.back_image_view).performClick();
        top();
        boolean enabled = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            enabled |= item.msg.contains("&ec=notification_enable");
        }
        assertTrue(enabled);
    }
}
