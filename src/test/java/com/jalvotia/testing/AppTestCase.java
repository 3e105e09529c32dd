/*
 * Gives each Robolectric test fresh app state, a running local server that the app reaches through
 * its server_uri setting, and helpers that drive the main looper. Before each test, startServer
 * lets syncs from the previous test end and clears static caches that libraries and the SDK keep
 * from the first app they saw. It then starts the server and records its URL in the session, and
 * stopServer stops it after the test. Every helper waits through waitUntil, which idles the main
 * looper between polls, so work that background threads post to the main thread runs while the
 * test waits. call, signUp, nextStarted and the menu helpers all rely on the server and session
 * that startServer set up.
 */
package com.jalvotia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

import com.jalvotia.controllers.MainController;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.AppServer;

/**
 * Base of the job tests: the app (TWApp, created by Robolectric from the manifest) pointed at the
 * replacement server through the server_uri setting, plus the waiting and screenshot helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    /**
     * Started anew for each test in startServer and stopped in stopServer; signUp reads OTPs and
     * client records from it.
     */
    protected AppServer server;
    protected Context context;
    /**
     * Built on this test's application, so edits through its editor land in that app's
     * preferences.
     */
    protected SessionManager session;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // a sync an earlier test started ends first: it would clear this test's marker
        finishSyncs();
        // AppPreference keeps the preferences of the first app it saw; each test has a new app
        AppPreference.sharedPreferences = null;
        // FileProvider keeps the roots (data folders) of the first test's app; each test has new ones
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so access must be forced and the field is read
        // with a null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // WorkManager keeps the first test's instance in static fields; each test's app starts its own
        java.lang.reflect.Field work = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        // Cleared with set(null, null) so that no instance built on an earlier test's app remains
        // in the static field.
        work.setAccessible(true);
        work.set(null, null);
        // Also clears any delegate that an earlier test set through this static hook.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        // AppInitializer's single instance is dropped as well, so its next use is built on this
        // test's application.
        java.lang.reflect.Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        // JobIntentService keeps the first test's JobScheduler per service; each test's app has its own
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The same forced access on a private static map; clearing it means each service's
        // enqueuer is made again for this app.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // the SDK's static state, as in a new process
        com.welmetix.welmetix.NVActivityLifeCycleCallbacks.nv_currentActivitySessionStarted = 0;
        com.welmetix.welmetix.NVActivityLifeCycleCallbacks.isALCActivatedFirstTime = true;
        com.welmetix.welmetix.WelmeTixApiCore.instance = null;
        com.welmetix.welmetix.WelmeTixApiCore.isHitEventsApi = false;
        com.welmetix.welmetix.WelmeTixApiCore.detailsArrayList = null;
        com.welmetix.welmetix.analytics.UTMDetails.utmJSONReceivedInSDK = null;
        // Started only after all the resets; its url() is written into the session right after, so
        // requests the app builds in this test go to this server.
        server = AppServer.start(0);
        session = new SessionManager(context);
        // commit writes synchronously, so the setting is in place before the test's first request
        // and not after a background write.
        session.editor.putString("server_uri", server.url()).commit();
    }

    /**
     * Runs after every test, including a failing one, so the next test can start a server of its
     * own.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and lets background work finish) until the condition holds, at most 15 s. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 15);
    }

    /**
     * The deadline is in wall-clock time. With 15 seconds, end is 15000 ms after the call, and at
     * 20 ms per sleep the loop polls at most about 750 times, fewer when idling takes time.
     */
    private void waitUntil(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (true) {
            // Idling first delivers what background threads have posted to the main looper, so a
            // condition that depends on a main-thread callback can turn true before it is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so one that turns true during the last
            // idle still passes instead of timing out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Gives background threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs what FCM hands the app (a push, a new token) as FCM does: on a worker thread of its
     * own, which has no looper; an Error thrown there fails the test.
     */
    protected void onFcmThread(Runnable delivery) {
        // A one-slot array, because the lambda can capture only effectively final locals; the
        // worker writes it and the test thread reads it.
        Throwable[] thrown = new Throwable[1];
        // A plain Thread never prepares a looper, so code run here sees no Looper for its thread,
        // as on the FCM worker.
        Thread fcm = new Thread(() -> {
            try {
                delivery.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        fcm.start();
        // The main looper keeps being idled meanwhile, so anything the delivery posts to the main
        // thread also runs. Once isAlive returns false, the thread's writes, thrown[0] included,
        // are visible here under the Java memory model.
        waitUntil("FCM thread", () -> !fcm.isAlive());
        if (thrown[0] != null) {
            // Wrapping keeps the original throwable as the cause, so checked exceptions and Errors
            // alike fail the test.
            throw new AssertionError(thrown[0]);
        }
    }

    /** Waits until the syncs started so far (TwSyncServiceTask, on AsyncTask's serial thread) have ended. */
    protected void finishSyncs() throws Exception {
        // Drains main-looper work first, since that work may still start a sync task.
        shadowOf(Looper.getMainLooper()).idle();
        // A no-op marker task; it can only complete after everything queued before it on the
        // serial executor.
        java.util.concurrent.FutureTask<Void> done = new java.util.concurrent.FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so a finished marker means
        // every sync submitted earlier has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done);
        // the main looper keeps running meanwhile: a sync step may wait for it
        waitUntil("earlier syncs", done::isDone, 60);
    }

    /** Lets the main looper run its tasks due within the given time (e.g. a screen's start delay). */
    protected void runFor(long millis) {
        // idleFor advances Robolectric's clock for the main looper, so delayed posts that fall due
        // within millis run now without real waiting. showRow, for instance, uses runFor(100) to
        // let the list lay out after its selection changes.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one MainController action as the screens do and returns the reply's Bundle (what = id). */
    protected Bundle call(int actionId, Map<String, Object> extraData) {
        // Holds the reply for the lambda below; only the first message is kept and later ones are
        // ignored.
        final Bundle[] reply = new Bundle[1];
        // Bound to the main looper, so replies are delivered only while waitUntil idles it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (reply[0] == null) {
                    reply[0] = msg.getData();
                    // The message's what is copied into the Bundle under "what", so callers can
                    // tell the reply kind from the returned Bundle alone.
                    reply[0].putInt("what", msg.what);
                }
            }
        };
        // The controller gets the same handler and extra data that a screen would pass; callers
        // supply the action ids, such as 103 and 104.
        MainController.getMainController().processAction(actionId, handler, extraData);
        // Fails the test after 15 s if no message reaches the handler.
        waitUntil("reply to " + actionId, () -> reply[0] != null);
        return reply[0];
    }

    /**
     * Builds an extra-data map from alternating key and value arguments; keys are cast to String,
     * so a non-String key fails with ClassCastException.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Stops while a full pair remains: for ("a", 1, "b") only a→1 goes in, and the unpaired
        // "b" is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /**
     * Signs a new client up by mobile through the app's own calls (OTP 103, sign-up 104) and fetches
     * the client's data as the sign-up screen does. Returns the server's record of the client.
     * When paid, the server first marks the account active, as a purchase would.
     */
    protected JSONObject signUp(String mobile, boolean paid) throws Exception {
        // The phone is stored and the email cleared in the session before the calls, as the
        // sign-up screen leaves them.
        session.setPhoneNumber(mobile);
        session.setEmailId("");
        call(103, map("mobile", mobile));
        // The OTP comes from the server's record of what it sent to this number, so the sign-up
        // uses a code the server accepts.
        String otp = server.lastOtp(mobile);
        // The password is derived from the OTP: with OTP 4821 it is "Temp@4821".
        Bundle b = call(104, map("email", "", "phone", mobile, "otp", otp, "password", "Temp@" + otp, "is_call_me", false));
        JSONObject client = server.findClient("PHONE", mobile);
        // The reply Bundle goes into the failure message, so a refused sign-up shows what the
        // server answered.
        if (client == null) {
            throw new AssertionError("sign-up refused: " + b);
        }
        if (paid) {
            // Done before getClientDataFromServer below, so the fetch sees the client as active
            // and not on trial.
            client.put("TRIAL", false).put("client_status", "active");
        }
        // Fetches the client's data into the app, as the sign-up screen does.
        Utility.getClientDataFromServer(context, client.getString("CLIENT_ID"), true, false);
        return client;
    }

    protected <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible in one
        // call.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs what the activity posted while starting, so its first screen state is in place when
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits until the app starts an activity of the type; returns its intent. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        // Shared with the lambda, so a match survives between polls.
        Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent next;
            // Drains the app's started-activity queue on each poll. Intents of other types are
            // consumed and dropped, and the loop stops at the first match, so later intents stay
            // queued.
            while (found[0] == null && (next = shadowOf((android.app.Application) context).getNextStartedActivity()) != null) {
                // Intents without an explicit component never match, since only the class name is
                // compared.
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Taps the row whose item id is given on the menu screen shown under the tag (the More menu
     * and its submenus list items with a public id), once that screen is resumed.
     */
    protected void tapRow(androidx.fragment.app.FragmentActivity activity, String tag, String itemId) throws Exception {
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        // Waiting for the fragment to be resumed, not just added, ensures its view and list exist
        // before they are read.
        waitUntil(tag, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).isResumed());
        View root = fm.findFragmentByTag(tag).getView();
        // Tries the platform list id first and then the app's own list id, covering both kinds of
        // list layout.
        android.widget.AbsListView list = root.findViewById(android.R.id.list) != null
                ? root.findViewById(android.R.id.list) : root.findViewById(com.jalvotia.controllers.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Reads each item's public field named id by reflection. An item type without that
            // field throws NoSuchFieldException, which is why the method declares throws
            // Exception.
            if (itemId.equals(item.getClass().getField("id").get(item))) {
                // Clicks by position and passes the position as the row id too; no row view is
                // needed, so a row scrolled off screen can still be tapped.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the id.
        throw new AssertionError("no " + itemId + " on " + tag);
    }

    /** Scrolls the menu list shown under the tag to the row of the item id, so that the row is drawn. */
    protected void showRow(androidx.fragment.app.FragmentActivity activity, String tag, String itemId) throws Exception {
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        waitUntil(tag, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).isResumed());
        // Looks up only the app's own list id.
        android.widget.AbsListView list = fm.findFragmentByTag(tag).getView().findViewById(com.jalvotia.controllers.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (itemId.equals(item.getClass().getField("id").get(item))) {
                // Selecting a position scrolls the list so that this row is laid out.
                list.setSelection(i);
                // Runs 100 ms of posted main-looper work, so the scroll and layout settle before a
                // screenshot.
                runFor(100);
                return;
            }
        }
        throw new AssertionError("no " + itemId + " on " + tag);
    }

    /**
     * Request codes of the alarms set and not cancelled through the context's AlarmManager
     * (JalvotiaAlarmReceiver's ALARM_IDs); each context of Robolectric keeps its own.
     */
    protected java.util.Set<Integer> armedAlarms(Context where) {
        // A TreeSet gives the codes in ascending order and merges alarms that share a request
        // code.
        java.util.Set<Integer> codes = new java.util.TreeSet<>();
        android.app.AlarmManager alarms = (android.app.AlarmManager) where.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The request code is read from each alarm's PendingIntent through its shadow.
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    /** Waits until the app starts an intent with the action (a share chooser, a link); returns it. */
    protected Intent nextStartedWith(String action) {
        Intent[] found = new Intent[1];
        waitUntil(action + " started", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf((android.app.Application) context).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the file. */
    protected File screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so a window that is not yet laid
        // out gets a 1 by 1 bitmap.
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // A relative path, resolved against the test run's working directory; mkdirs creates the
        // folder on the first screenshot.
        File out = new File("target/screens", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /** A Play Store (stand-in) that answers the install referrer service with referrer. */
    protected void playStoreWithReferrer(String referrer) {
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The package is installed with this service listed, so a lookup of the service component
        // finds it.
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        store.services = new ServiceInfo[]{info};
        shadowOf(context.getPackageManager()).installPackage(store);
        // Binding to this component hands back the Stub below instead of a remote service.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }
}
