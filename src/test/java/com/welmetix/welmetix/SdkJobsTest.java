/*
 * Drives the SDK's work through the app's own entry points and checks what reaches the SDK's local
 * server and preferences. openApp starts SplashActivity with a chosen intent. Tests then wait on
 * the server's records (inits, events, stats, clicks, users) or on values in sdkPrefs() through
 * waitUntil, so SDK work on background threads can finish. Dialogs are found through Robolectric's
 * shown-dialog list, and the started activities and services are built by hand from their intents,
 * since Robolectric only queues them.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.SplashActivity;
import com.jalvotia.utils.AppPreference;
import com.welmetix.welmetix.bot.NotifyChatBotActivity;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;

import stubserver.ChatServer;

/** The SDK's jobs as the app starts them: TWApp's register, a screen's show, Utility's hand-offs. */
public class SdkJobsTest extends SdkTestCase {

    /**
     * Starts SplashActivity with the given intent, keeping its action and data, as a launch or a
     * link would.
     */
    private SplashActivity openApp(Intent intent) {
        return startActivity(SplashActivity.class, intent.setClass(context, SplashActivity.class));
    }

    @Test
    public void firstScreenInitializesTheSdkAndSubscribesTheFcmToken() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN));
        // The stored registration id equals TOKEN once the subscription is done.
        waitUntil("subscription", () -> TOKEN.equals(sdkPrefs().getString("GCM_Registration_ID", "")));
        JSONObject init = sdk.inits().get(0);
        assertEquals("a1b2c3d4e5f60718", init.getString("device_id"));
        // The first open counts as launch 1 in the init.
        assertEquals("1", init.getString("app_launches"));
        assertEquals("a1b2c3d4e5f60718", sdk.subscriber(TOKEN).getString("device_id"));
        // app_launch was queued until the init reply switched events on
        assertEquals("a1b2c3d4e5f60718", event("app_launch").getString("device_id"));
    }

    @Test
    public void aNewSessionAfterHalfAnHourInTheBackground() throws Exception {
        // Kept as a controller, so the test can pause, stop and resume the same activity.
        ActivityController<SplashActivity> app = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitUntil("init", () -> sdk.inits().size() == 1);
        String first = sdk.inits().get(0).getJSONObject("cookieData").getString("session");
        // Pausing and stopping sends the app to the background.
        app.pause().stop();
        // 31 minutes pass in the background
        sdkPrefs().edit().putLong("nv_app_bg_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31)).commit();
        // Returning to the foreground must send a second init.
        app.start().resume();
        waitUntil("init again", () -> sdk.inits().size() == 2);
        String second = sdk.inits().get(1).getJSONObject("cookieData").optString("session");
        // optString gives "" when the session is absent, so the check fails both on a missing
        // session and on a reused one.
        assertFalse(second.isEmpty() || second.equals(first));
    }

    @Test
    public void splashShowsItsInAppMessageAndReportsTheView() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN));
        // The dialog appears only after the SDK's data arrives, so the test polls for it.
        waitUntil("in-app message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome to Jalvotia", shadowOf(dialog).getTitle().toString());
        assertEquals("Plans, recipes and a dietician who knows you. Sign up to start.", shadowOf(dialog).getMessage().toString());
        // The view report is matched by type and notification id among the stats the server
        // received.
        waitUntil("inapp_view", () -> sdk.stats().stream().anyMatch(s -> "inapp_view".equals(s.optString("type"))
                && "501".equals(s.optString("notificationID"))));
    }

    @Test
    public void dieticianChatShowsItsInAppMessageAndItsButtonOpensTheLink() throws Exception {
        signUp("9876500551", true);
        AppPreference.putInt("wizard_completed", 7, context);
        // Stopped in the finally block, so a failure leaves no chat server running into the next
        // test.
        ChatServer chat = ChatServer.start(server);
        try {
            HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
            // Switching to the chat screen by its fragment tag is what makes the SDK show that
            // screen's message.
            home.onFragmentInteraction("askDieticianFragment");
            AlertDialog[] shown = new AlertDialog[1];
            // Found by title because other dialogs may also be showing; the assignment inside the
            // lambda keeps the found dialog for the asserts.
            waitUntil("in-app message", () -> (shown[0] = dialog("Questions for your dietician?")) != null);
            assertEquals("Replies come within a working day.", shadowOf(shown[0]).getMessage().toString());
            // The positive button must start NVClickHandler, which is then built by hand from that
            // same intent.
            shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent click = nextStarted(NVClickHandler.class);
            NVClickHandler handler = Robolectric.buildActivity(NVClickHandler.class, click).setup().get();
            // The handler opens the message's link as a new activity.
            assertEquals("https://push.welmetix.com/media/picture.png", shadowOf(handler).getNextStartedActivity().getDataString());
            // The click is reported with its notification id and clickType "button1".
            waitUntil("inapp_click", () -> sdk.stats().stream().anyMatch(s -> "inapp_click".equals(s.optString("type"))
                    && "521".equals(s.optString("notificationID")) && "button1".equals(s.optString("clickType"))));
        } finally {
            chat.stop();
        }
    }

    @Test
    public void dieticianChatOpensItsChatBotAndALinkInItOpensTheScreenItNames() throws Exception {
        signUp("9876500552", true);
        AppPreference.putInt("wizard_completed", 7, context);
        ChatServer chat = ChatServer.start(server);
        try {
            HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
            // Waiting for isHitEventsApi ensures the SDK's data has arrived before the chat screen
            // opens.
            waitUntil("chat bot data", () -> WelmeTixApiCore.isHitEventsApi);
            home.onFragmentInteraction("askDieticianFragment");
            // The bot is built from the intent the app started.
            NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class, nextStarted(NotifyChatBotActivity.class)).setup().get();
            // The WebView is the first child of mainLayout's last child.
            WebView page = (WebView) ((ViewGroup) bot.mainLayout.getChildAt(bot.mainLayout.getChildCount() - 1)).getChildAt(0);
            waitUntil("chat page", () -> shadowOf(page).getLastLoadedUrl() != null);
            String html;
            // The page is fetched again over HTTP from the URL the WebView last loaded, so its
            // HTML can be searched.
            try (java.io.InputStream in = new java.net.URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
                html = new String(in.readAllBytes(), "UTF-8");
            }
            assertTrue(html, html.contains("What would you like to see?"));
            // Captures the href of the link whose text is "Talk to my dietician".
            Matcher link = Pattern.compile("href=\"([^\"]+)\">Talk to my dietician<").matcher(html);
            assertTrue(html, link.find());
            Fragment chatScreen = home.getSupportFragmentManager().findFragmentByTag("askDieticianFragment");
            // Hands the link to the page's client, as a tap would; this must start an intent with
            // the action ASK_DIETICIAN.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
            // That intent is delivered to the home screen as a new intent.
            home.onNewIntent(nextStartedWith("ASK_DIETICIAN"));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment opened = home.getSupportFragmentManager().findFragmentByTag("askDieticianFragment");
            // A new instance of the chat fragment must have replaced the old one.
            assertTrue(opened != chatScreen && opened.isAdded());
            // the bot opens once per app launch
            for (Intent next; (next = shadowOf((Application) context).getNextStartedActivity()) != null; ) {
                assertNotEquals(NotifyChatBotActivity.class.getName(), next.getComponent().getClassName());
            }
        } finally {
            chat.stop();
        }
    }

    @Test
    public void samsungWithItsBatteryManagerPromptsAndOpensItsBatterySettings() throws Exception {
        // The brand and the battery package installed next together lead the SDK to show its
        // permission prompt.
        ShadowBuild.setBrand("samsung");
        PackageInfo batteryManager = new PackageInfo();
        batteryManager.packageName = "com.samsung.android.lool";
        shadowOf(context.getPackageManager()).installPackage(batteryManager);
        openApp(new Intent(Intent.ACTION_MAIN));
        AlertDialog prompt = dialog("Need Permission");
        // The expected message comes from the app's string resources.
        assertEquals(context.getString(com.jalvotia.controllers.R.string.nv_auto_start_dialog_desc), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must open that package's battery screen.
        assertEquals(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                shadowOf((Application) context).getNextStartedActivity().getComponent());
    }

    /**
     * Searches all shown dialogs. String.valueOf turns a null title into "null", so a dialog
     * without a title is skipped instead of throwing.
     */
    private static AlertDialog dialog(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void appEventsAndUserAttributesReachTheServer() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN));
        waitUntil("events on", () -> WelmeTixApiCore.isHitEventsApi);
        // The email set here becomes the user's uid, as the assertions below show.
        session.setEmailId("asha@example.com");
        Utility.addOrUpdateNVAttributes(context, new JSONObject().put("gender", "female"));
        // Posting attributes makes the SDK send the user record to its server.
        waitUntil("user", () -> sdk.users().size() > 0);
        JSONObject user = sdk.users().values().iterator().next();
        assertEquals("female", user.getJSONObject("attributes").getString("gender"));
        String uid = user.getString("uid");
        // The uid is also stored in the SDK's preferences as userID.
        waitUntil("userID stored", () -> uid.equals(sdkPrefs().getString("userID", "")));

        Utility.postNotifyVisitorEvents(context, "meal_logged", new JSONObject().put("meal", "lunch"), "120", "1");
        // The event received under this name must carry the same userID.
        JSONObject event = event("meal_logged");
        assertEquals("lunch", event.getJSONObject("attributes").getString("meal"));
        assertEquals("asha@example.com", uid);
        assertEquals(uid, event.getString("userID"));
    }

    @Test
    public void deepLinkClickIdIsClaimedAndItsUtmsSent() throws Exception {
        // Registers a click on the server; its id goes into the link as nv_anal_id.
        String click = sdk.newClick("summer");
        openApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jalvotia.com/plans?nv_anal_id=" + click
                + "&utm_source=mail&utm_campaign=summer")));
        // The id appearing in the SDK's preferences shows that the click was claimed.
        waitUntil("click claimed", () -> click.equals(sdkPrefs().getString("nv_anal_id", "")));
        assertEquals("a1b2c3d4e5f60718", sdk.clicks().get(click).getString("device_id"));
        // The link's utm_source and utm_campaign must reach an init as utm_params.
        waitUntil("init with UTMs", () -> sdk.inits().stream().anyMatch(i -> i.has("utm_params")));
    }

    @Test
    public void installReferrerBecomesTheInstallSource() throws Exception {
        String click = sdk.newClick("launch");
        String referrer = "utm_source=google-play&utm_medium=cpc&nv_anal_id=" + click;
        // Installs a Play Store service that answers with this referrer.
        playStoreWithReferrer(referrer);
        // TWApp's start found no Play Store; as on a new install with one, its register asks it
        sdkPrefs().edit().remove("nv_referrer_triggered").commit();
        // register is called again on the same application, now with the service available.
        WelmeTixApplication.register((Application) context);
        // The flag being set again marks the referrer as read.
        waitUntil("referrer read", () -> sdkPrefs().getBoolean("nv_referrer_triggered", false));
        openApp(new Intent(Intent.ACTION_MAIN));
        waitUntil("click claimed", () -> click.equals(sdkPrefs().getString("nv_anal_id", "")));
        // The whole referrer string becomes nv_source on both the claimed click and the first
        // init.
        assertEquals(referrer, sdk.clicks().get(click).getString("nv_source"));
        assertEquals(referrer, sdk.inits().get(0).getString("nv_source"));
    }

    @Test
    public void appUpdateSendsTheUpdateEvent() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN));
        // The first start's update check must send the install event.
        runCheckUpdateService();
        event("install");
        // The installed version code is raised before the replaced-package broadcast, as an update
        // would raise it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        new AppUpdateReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // the updated app's next start
        WelmeTixApi.getInstance(context).firstCall();
        WelmeTixApi.getInstance(context).initialize();
        runCheckUpdateService();
        assertEquals("a1b2c3d4e5f60718", event("update").getString("device_id"));
    }

    @Test
    public void notificationCentreListsThePushesSent() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN));
        waitUntil("subscription", () -> TOKEN.equals(sdkPrefs().getString("GCM_Registration_ID", "")));
        // A push of type "2" with a big image and a url target.
        sdk.sendPush(TOKEN, Map.of("type", "2", "title", "Recipe", "message", "Try it", "bigUrl",
                "https://push.welmetix.com/media/picture.png", "target", "url", "url", "https://www.jalvotia.com/recipes"));
        WelmeTixApi.getInstance(context).firstCall();
        WelmeTixApi.getInstance(context).initialize();
        // Waits until the centre's list holds exactly the one push.
        waitUntil("centre list", () -> WelmeTixApiCore.detailsArrayList != null && WelmeTixApiCore.detailsArrayList.size() == 1);
        assertEquals("2", WelmeTixApiCore.detailsArrayList.get(0).type);
        assertEquals("https://push.welmetix.com/media/picture.png", WelmeTixApiCore.detailsArrayList.get(0).sliderImagesUrl.get(0));
    }

    /** Starts the update check that initialize asked for, as the system starts a service. */
    private void runCheckUpdateService() {
        // Drains the started-services queue; other services are dropped until the check is found.
        Intent started;
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            if (CheckUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                // Builds, creates and starts the service with flags 0 and start id 1, as for a
                // first start.
                Robolectric.buildService(CheckUpdateService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("CheckUpdateService not started");
    }
}
