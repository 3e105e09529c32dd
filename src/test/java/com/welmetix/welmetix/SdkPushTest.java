/*
 * Runs the SDK's push path end to end against the replacement server, with QueuedWork standing in
 * for the system's job queue. receive turns alternating key and value strings into a push that the
 * server sends for TOKEN, hands the returned data to FirebaseService as a RemoteMessage, then
 * takes the job it queued and runs it through a new PushIntentService by hand. deliver adds waits
 * for the server's view stat and for the notification posted under the push's nid, which posted
 * reads back by parsing nid as the notification id. Every test depends on subscribe having run
 * first, which waits until the SDK has stored TOKEN as its registration id.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvotia.activities.SplashActivity;
import com.jalvotia.services.FirebaseService;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.push.PushIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** SDK pushes as FCM hands them to the app's FirebaseService: the notification each kind posts, and a tap. */
@Config(shadows = SdkPushTest.QueuedWork.class)
public class SdkPushTest extends SdkTestCase {

    /**
     * Prefix of every image link the tests put in push fields; only picture.png and icon.png are
     * used under it.
     */
    private static final String MEDIA = "https://push.welmetix.com/media/";

    /** The system's job queue keeping the work items that JobIntentService enqueues, for the test to run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test has no
         * reference to it; a CopyOnWriteArrayList so waitUntil can poll it while items are added.
         * subscribe clears it, so intents never carry over from one test to the next.
         */
        static final List<Intent> work = new CopyOnWriteArrayList<>();

        /**
         * Records the work item's intent, then still schedules the job through the parent shadow,
         * so the job also shows as pending and the app gets that call's result code back.
         */
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return schedule(job);
        }
    }

    @Before
    public void subscribe() throws Exception {
        QueuedWork.work.clear();
        // the app's own process, as on a phone (WorkManager runs work at once only there)
        ShadowApplication.setProcessName(context.getPackageName());
        context.getApplicationInfo().processName = context.getPackageName();
        // Set up before SplashActivity starts, so SDK work started from it finds WorkManager
        // ready; WorkManager.getInstance throws when it has not been initialized.
        WorkManager.initialize(context, new Configuration.Builder().build());
        // Starting the splash screen is what makes the app subscribe; the wait ends once the SDK's
        // preferences hold TOKEN, the token SdkTestCase planted, under GCM_Registration_ID. A
        // missing key reads as "", which keeps the wait going.
        startActivity(SplashActivity.class, new Intent(context, SplashActivity.class));
        waitUntil("subscription", () -> TOKEN.equals(sdkPrefs().getString("GCM_Registration_ID", "")));
    }

    /**
     * The server sends the push; FCM hands it to FirebaseService, and the job it queues runs
     * PushIntentService as the system would. Returns the notification posted.
     */
    private Notification deliver(String... fields) throws Exception {
        // Both the view stat on the server and the posted notification must appear before it
        // returns; posted is called again after the wait to hand back the notification as it then
        // stands.
        String nid = receive(fields);
        waitUntil("view stats " + nid, () -> stat("views", nid) != null);
        waitUntil("notification " + nid, () -> posted(nid) != null);
        return posted(nid);
    }

    /** The push sent and handled by PushIntentService as in deliver; returns its nid. */
    private String receive(String... fields) throws Exception {
        // Fields alternate key and value, so ("type", "1", "title", "Hi") gives {type=1,
        // title=Hi}; the i + 1 bound drops a trailing key that has no value, and LinkedHashMap
        // keeps the given order.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            m.put(fields[i], fields[i + 1]);
        }
        // The server answers with the data payload it sends for the push, nid included, which
        // becomes the message FCM would deliver.
        Map<String, String> data = sdk.sendPush(TOKEN, m);
        Bundle bundle = new Bundle();
        // RemoteMessage takes the sender from the "from" key; the payload keys are copied in
        // beside it.
        bundle.putString("from", "817263540912");
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        // setupService creates the service and runs onCreate; onMessageReceived is then called
        // directly, as FCM would call it for a data message.
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage(bundle));
        // The queued job is run by hand: the first recorded intent is removed and passed to a
        // newly created PushIntentService's onHandleWork, which does the work the job would do
        // when the system runs it.
        waitUntil("push job", () -> !QueuedWork.work.isEmpty());
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(QueuedWork.work.remove(0));
        return data.get("nid");
    }

    /**
     * ShadowNotificationManager gives null for an id with nothing posted, which is what the waits
     * poll on; a nid that is not a number throws NumberFormatException.
     */
    private Notification posted(String nid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Integer.parseInt(nid));
    }

    /**
     * Scans every stat the server has received for the first of that type whose notificationID
     * matches; optString gives "" for a missing field, so such stats never match. Null when there
     * is none yet.
     */
    private JSONObject stat(String type, String nid) {
        for (JSONObject s : sdk.stats()) {
            if (type.equals(s.optString("type")) && nid.equals(s.optString("notificationID"))) {
                return s;
            }
        }
        return null;
    }

    /**
     * Inflates the expanded RemoteViews into a throwaway FrameLayout so its views can be read; a
     * notification without bigContentView throws NullPointerException here.
     */
    private View expanded(Notification n) {
        return n.bigContentView.apply(context, new FrameLayout(context));
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPushKindPostsItsNotification() throws Exception {
        Notification standard = deliver("type", "1", "title", "Water reminder", "message", "Time for a glass of water");
        assertEquals("Water reminder", standard.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for a glass of water", standard.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The rich push's nid is worked out before sending: int plus int is added first, then made
        // a string, so with one push already sent, 1 + 101 gives "102", not "1101". This relies on
        // the server numbering its pushes from 101 in order.
        String rich = sdk.pushes().size() + 101 + "";
        deliver("type", "2", "title", "New recipe", "message", "Palak paneer", "bigUrl", MEDIA + "picture.png");
        // deliver's return value is ignored here; the test polls the posted notification until a
        // version carrying EXTRA_PICTURE appears.
        waitUntil("big picture", () -> posted(rich).extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("New recipe", posted(rich).extras.getString(Notification.EXTRA_TITLE));

        // The carousel field is a JSON array of objects whose d field holds an image link, so two
        // items must give the flipper two children.
        View carousel = expanded(deliver("type", "3", "title", "This week", "message", "Three new plans",
                "crousel", "[{\"d\":\"" + MEDIA + "picture.png\"},{\"d\":\"" + MEDIA + "icon.png\"}]"));
        assertEquals("This week", text(carousel, R.id.nv_flipper_title));
        assertEquals(2, ((ViewGroup) carousel.findViewById(R.id.nv_flipper)).getChildCount());

        // timerEnd carries a time one hour from now in epoch seconds after the $D_ prefix; a clock
        // at 1000 s gives "$D_4600".
        Notification timer = deliver("type", "13", "title", "Offer ends soon", "message", "20% off the yearly plan",
                "timerEnd", "$D_" + (System.currentTimeMillis() / 1000 + 3600), "timerThreshold", "3600");
        // The timer push is checked in the collapsed contentView, by its layout id and title,
        // where the other kinds are read from bigContentView.
        assertEquals(R.layout.nv_timer_push_coll, timer.contentView.getLayoutId());
        assertEquals("Offer ends soon", text(timer.contentView.apply(context, new FrameLayout(context)), R.id.title));

        // The gif field is a JSON array of plain image links, not objects as in the carousel.
        View gif = expanded(deliver("type", "5", "title", "Stretch break", "message", "Follow along",
                "gif", "[\"" + MEDIA + "picture.png\",\"" + MEDIA + "icon.png\"]"));
        assertEquals("Stretch break", text(gif, R.id.nv_flipper_title));

        View rating = expanded(deliver("type", "8", "title", "Rate your dietician", "message", "How was today's call?"));
        assertEquals("Rate your dietician", text(rating, R.id.rating_title));
        assertEquals("Submit", text(rating, R.id.rating_submit));
    }

    @Test
    public void aDeferredPushShowsWhenItsAlarmGoesOff() throws Exception {
        // TIME defers the push by that many seconds
        String nid = receive("type", "1", "title", "Lunch time", "message", "Log your lunch", "TIME", "60");
        // After the SDK has had time to handle the push, nothing may be posted yet, since TIME
        // defers it.
        runFor(100);
        assertNull(posted(nid));
        // The alarm is picked by its trigger time: if the push was handled at t, the alarm is due
        // at t + 60000 ms, and with now = t + d the window (now + 50000, now + 60000] holds for
        // any d under 10 s. get throws if no alarm falls inside it.
        long now = System.currentTimeMillis();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.triggerAtTime > now + 50000 && a.triggerAtTime <= now + 60000).findFirst().get();
        // Sending the PendingIntent stands in for the alarm going off; the SDK then queues a job
        // as it does on arrival, and the test runs that job by hand in the same way.
        alarm.operation.send();
        waitUntil("push job", () -> !QueuedWork.work.isEmpty());
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(QueuedWork.work.remove(0));
        waitUntil("notification " + nid, () -> posted(nid) != null);
        assertEquals("Lunch time", posted(nid).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapOpensTheTargetAndReportsTheClick() throws Exception {
        Notification n = deliver("type", "1", "title", "Your plan is ready", "message", "Open it",
                "target", "url", "url", "https://www.jalvotia.com/plan");
        // This test sends only one push, so the server's first push record is this one.
        String nid = String.valueOf(sdk.pushes().get(0).getString("nid"));
        // getSavedIntent gives the intent wrapped in the contentIntent PendingIntent, so the tap
        // can be replayed without the system.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NVClickHandler.class.getName(), tap.getComponent().getClassName());
        // setup takes the activity through its start-up lifecycle; the handler must already be
        // finishing once it has started the target.
        NVClickHandler handler = Robolectric.buildActivity(NVClickHandler.class, tap).setup().get();
        assertTrue(handler.isFinishing());
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.jalvotia.com/plan", opened.getDataString());
        // The click stat reaches the server later than the tap, so it is awaited; it must carry
        // clickType default and TOKEN as its subscriptionId.
        waitUntil("click stats", () -> stat("clicks", nid) != null);
        assertEquals("default", stat("clicks", nid).getString("clickType"));
        assertEquals(TOKEN, stat("clicks", nid).getString("subscriptionId"));
    }
}
