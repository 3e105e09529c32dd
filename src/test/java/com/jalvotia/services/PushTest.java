/*
 * Delivers push messages and a new push token to FirebaseService the way the messaging host would,
 * then checks notifications, local records, stub server state and SDK work. Plain app pushes go
 * straight through `deliver`. SDK pushes first need WorkManager started in the main process, and a
 * shadowed job scheduler captures the work intent, which the test then hands to PushIntentService
 * itself. `posted` reads every notification from the shadow notification manager for the
 * assertions.
 */
package com.jalvotia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.orm.SugarRecord;
import com.welmetix.welmetix.push.PushIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AppServer;

/** Pushes and the push token, handed to FirebaseService as the host hands them. */
public class PushTest extends AppTestCase {

    /** The host's JobScheduler, keeping the work it is given for the job's service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it is shared across tests. `sdkWork` clears it before each delivery so that
         * only the new push's work is seen.
         */
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the intent before delegating, so the job is still scheduled as usual and the
            // test also gets the exact work the service would receive.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private FirebaseService deliver(RemoteMessage message) {
        // Creates the service through Robolectric's lifecycle and runs the callback through the
        // base class's `onFcmThread` helper rather than directly on the test thread.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        onFcmThread(() -> service.onMessageReceived(message));
        return service;
    }

    /**
     * Delivers an SDK push in the app's main process, where the host starts its start-up provider
     * (WorkManager), and returns the work the SDK's worker hands its PushIntentService job.
     */
    private Intent sdkWork(RemoteMessage message) {
        // Setting the process name to the app's own process, and setting up the startup provider
        // under its authority, lets WorkManager initialise as it would in the app. Without it the
        // SDK's worker would have no job scheduler to enqueue into.
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.jalvotia.controllers.androidx-startup");
        WorkKeepingJobScheduler.work.clear();
        deliver(message);
        // Returns the first work item enqueued after the clear. Any further items are ignored.
        waitUntil("SDK push job", () -> !WorkKeepingJobScheduler.work.isEmpty());
        return WorkKeepingJobScheduler.work.get(0);
    }

    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void weightPushIsKeptRefreshesWeightsAndCountsOnHome() throws Exception {
        JSONObject client = signUp("9876501903", true);
        // Sets the questionnaire counter to 7, the value the onboarding test shows after a
        // completed questionnaire.
        AppPreference.putInt("wizard_completed", 7, context);
        // the coach records a weight, then pushes
        client.put("syncWeights", new JSONArray().put(new JSONObject().put("date", System.currentTimeMillis()).put("weight", 70.2)));
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        showRow(home, "moreScreen", "notification");
        // Before the push the badge is hidden, so the later visible "1" comes from this push
        // alone.
        assertEquals(View.GONE, home.notificationCountView.getVisibility());

        deliver(new RemoteMessage.Builder("app@fcm.googleapis.com").setMessageId("m-19")
                .addData("action", "WEIGHT").addData("message", "Your coach logged your weight").build());

        waitUntil("notification", () -> posted().size() == 1);
        // The push is expected to be stored with its action and as unseen. The weight sync adds
        // exactly the one record placed on the server above.
        GCMNotification kept = SugarRecord.first(GCMNotification.class);
        assertEquals("WEIGHT", kept.action);
        assertFalse(kept.isSeen);
        waitUntil("weights refreshed", () -> SugarRecord.count(WeightRecord.class) == 1);
        assertEquals(70.2f, SugarRecord.first(WeightRecord.class).weight, 0.01f);
        waitUntil("count", () -> home.notificationCountView.getVisibility() == View.VISIBLE);
        assertEquals("1", home.notificationCountView.getText().toString());
        // The message id given to the builder comes back in the delivery receipt on the server.
        waitUntil("delivery receipt", () -> client.has("fcmDelivered"));
        assertEquals("m-19", client.getJSONArray("fcmDelivered").getJSONObject(0).getString("message_id"));
    }

    @Test
    @Config(shadows = WorkKeepingJobScheduler.class)
    public void sdkPushIsShownByTheSdk() throws Exception {
        signUp("9876501904", false);
        Intent work = sdkWork(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("nv_source", "1")
                .addData("nid", "77").addData("type", "1").addData("title", "Sale today").addData("message", "Half price on salads").build());
        // SDK pushes are not stored as app notifications; the count stays zero and the SDK's
        // service posts the notification instead.
        assertEquals(0, SugarRecord.count(GCMNotification.class));
        PushIntentService sdk = Robolectric.buildService(PushIntentService.class).create().get();
        sdk.onHandleWork(work);

        waitUntil("SDK notification", () -> !posted().isEmpty());
        Notification notification = posted().get(0);
        assertEquals("Sale today", shadowOf(notification).getContentTitle().toString());
        assertEquals("Half price on salads", shadowOf(notification).getContentText().toString());
    }

    @Test
    @Config(shadows = WorkKeepingJobScheduler.class)
    public void stickyPushShowsItsLogoAndIcons() throws Exception {
        signUp("9876501906", false);
        Intent work = sdkWork(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("nv_source", "1").addData("nid", "78")
                .addData("type", "11").addData("icon", server.url() + "/m/image/logo.png")
                .addData("stickyIcon1", server.url() + "/m/image/diet.png").addData("stickyText1", "Diet").build());
        Robolectric.buildService(PushIntentService.class).create().get().onHandleWork(work);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("sticky notification", () -> shadowOf(manager).getNotification(PushIntentService.stickyNotificationID) != null);
        // Inflates the notification's RemoteViews into a throwaway parent, so the images can be
        // checked as actually loaded from the stub server rather than just requested.
        View sticky = shadowOf(manager).getNotification(PushIntentService.stickyNotificationID).contentView.apply(context, new FrameLayout(context));
        // the icons are shown, not only set
        assertEquals(View.VISIBLE, sticky.getVisibility());
        assertNotNull(((ImageView) sticky.findViewById(R.id.logoIcon)).getDrawable());
        assertNotNull(((ImageView) sticky.findViewById(R.id.iconOneI)).getDrawable());
        assertNotNull(((ImageView) sticky.findViewById(R.id.closeBtn)).getDrawable());
    }

    @Test
    public void debugPushPostsQueryAndPreferencesToItsUrl() throws Exception {
        signUp("9876502401", false);
        AtomicReference<String> result = new AtomicReference<>();
        // the collector the push names
        server.serve("/debug/result", ex -> {
            result.set(AppServer.body(ex));
            AppServer.reply(ex, 200, "text/plain", "ok");
        });
        RemoteMessage debug = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("action", "DEBUG")
                .addData("sql_query", "SELECT 6 * 7").addData("preference_query", "JalvotiaPref")
                .addData("url", server.url() + "/debug/result").build();
        // a released build runs no pushed query and posts nothing
        deliver(debug);
        assertNull(result.get());

        // a debuggable build does
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        deliver(debug);
        waitUntil("debug result", () -> result.get() != null);
        // The query result 6 × 7 = 42 appears as a line ending " 42". The named preference file
        // contributes its server address line. No notification is posted for a debug push.
        assertTrue(result.get().contains(" 42\n"));
        assertTrue(result.get().contains("server_uri: " + server.url() + "\n"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        JSONObject client = signUp("9876501905", false);
        // Gives the device a fixed Android ID before the token arrives, so the registration runs
        // with a known ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60719");
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        onFcmThread(() -> service.onNewToken("fcm-token-19"));
        waitUntil("device registered", () -> client.has("devices"));
        JSONObject devices = client.getJSONObject("devices");
        // Devices are keyed by a value the test does not check. The first key's entry must carry
        // the new token, which is also kept locally.
        assertEquals("fcm-token-19", devices.getJSONObject(devices.keys().next()).getString("registration_id"));
        assertEquals("fcm-token-19", AppPreference.getString("registration_id", context));
    }
}
