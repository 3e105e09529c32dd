/*
 * Tests the reminder paths that run through broadcasts. A signed-up user's reminder list is
 * fetched from the stub server with call 194 and stored under "clientRemindersData". The tests
 * then either send a broadcast straight to JalvotiaAlarmReceiver with a meal_types extra, or send
 * ACTION_BOOT_COMPLETED. They check the single posted notification, the reminder tracker that the
 * server records, the screen that tapping the notification opens, and the set of alarm ids
 * returned by armedAlarms.
 */
package com.jalvotia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.LogFoodFragment;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

/** A reminder's alarm firing (JalvotiaAlarmReceiver) and the reminders armed again after a reboot. */
public class RemindersTest extends AppTestCase {

    /**
     * The server-side record returned by signUp; tests put fields into it so that the stub server
     * returns them on later calls.
     */
    private JSONObject client;

    /** A signed-in user whose reminder list came from the server, as the reminder screen keeps it. */
    private void signedInWithReminders() throws Exception {
        client = signUp("9876501902", false);
        AppPreference.putInt("wizard_completed", 1, context);
        // Only the "data" member of the response is stored, in the same preference the boot tests
        // later rewrite.
        AppPreference.putString("clientRemindersData", call(194, null).getString("data"), context);
    }

    /** Delivers the alarm's broadcast as AlarmManager does. */
    private void fire(String mealTypes) {
        context.sendBroadcast(new Intent(context, JalvotiaAlarmReceiver.class).putExtra("meal_types", mealTypes));
        // Gives the receiver, and whatever it starts, time to post before the test makes its
        // assertions.
        runFor(100);
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requires exactly one notification, so a duplicate or missing post fails here instead of
        // at a later assertion.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void lunchReminderPostsAndItsTapOpensTheMealTab() throws Exception {
        signedInWithReminders();
        // the meal tab shows the diet chart that the sync brought
        client.put("wizard", new JSONObject().put("isWizardComplete", 1));
        // The whole sync must finish, shown by last_sync rising above zero, before the alarm
        // fires; otherwise the meal tab would have no diet chart when the tap opens it.
        Utility.syncDataService("wholeSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
        fire("meal_lunch");
        Notification notification = posted();
        assertTrue(shadowOf(notification).getContentText().toString().contains("lunch"));
        JSONObject record = server.client(client.getString("CLIENT_ID"));
        waitUntil("reminder tracked", () -> record.has("reminderTracker"));
        JSONObject tracked = record.getJSONArray("reminderTracker").getJSONObject(0);
        assertEquals(2, tracked.getInt("alarm_type"));
        assertEquals("lunch", tracked.getString("tag"));

        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, and
        // launching HomeActivity with it stands in for the user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = startActivity(HomeActivity.class, tap);
        runFor(300);
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // String.valueOf(screen) is the failure message, so a failure names the fragment actually
        // found, or prints "null".
        assertTrue(String.valueOf(screen), screen instanceof LogFoodFragment);
    }

    @Test
    public void monthlyWeightReminderArmsNextMonthsAlarm() throws Exception {
        signedInWithReminders();
        AppPreference.putString("time_freq", "08:00 AM_15", context);
        fire("weight_monthly");
        posted();
        // After the monthly weight reminder fires, only id 12 is armed, so firing it arms that
        // single alarm and nothing else.
        assertEquals(new TreeSet<>(Arrays.asList(12)), armedAlarms(context));
    }

    @Test
    public void bootArmsTheStoredReminders() throws Exception {
        signedInWithReminders();
        // Shows that signing in alone arms nothing, so every id in the next assertion comes from
        // the boot broadcast.
        assertTrue(armedAlarms(context).isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runFor(100);
        // breakfast, lunch, dinner, water every 2 hours, weight weekly
        assertEquals(new TreeSet<>(Arrays.asList(2, 4, 6, 8, 11)), armedAlarms(context));
    }

    @Test
    public void bootWithAWaterReminderWithoutFrequencyArmsTheOthers() throws Exception {
        signedInWithReminders();
        JSONArray reminders = new JSONArray(AppPreference.getString("clientRemindersData", context));
        for (int i = 0; i < reminders.length(); i++) {
            // Gives the entry with id 3 an empty frequency. The expected set then lacks 8, which
            // shows that boot skips this reminder but still arms all the others.
            if (reminders.getJSONObject(i).optInt("id") == 3) {
                reminders.getJSONObject(i).put("unit", "day").put("frequency", "");
            }
        }
        // Written back as a string, because the boot path reads the preference and never sees this
        // parsed copy.
        AppPreference.putString("clientRemindersData", reminders.toString(), context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runFor(100);
        // breakfast, lunch, dinner, weight weekly; no water times
        assertEquals(new TreeSet<>(Arrays.asList(2, 4, 6, 11)), armedAlarms(context));
    }
}
