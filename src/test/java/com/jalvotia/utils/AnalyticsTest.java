/*
 * Checks that screen and app events reach Google Analytics' tracker log and the SDK's server, and
 * that login goes on without a Play Store or a referrer. Each test runs after AppTestCase's setup;
 * startSdk then resets the SDK statics and starts the SDK's server. trackerHit reads Robolectric's
 * log and sdkEvent reads the events that server has received, so tests can wait on either through
 * waitUntil.
 */
package com.jalvotia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.welmetix.welmetix.NVActivityLifeCycleCallbacks;
import com.welmetix.welmetix.WelmeTixApiCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubserver.SdkServer;

/** The events that screens post reach the trackers and the SDK's server; a missing service breaks no screen. */
public class AnalyticsTest extends AppTestCase {

    /**
     * A new server for each test, started after the app server and stopped in stopSdk.
     */
    private SdkServer sdk;

    /**
     * JUnit runs this after the superclass's startServer, so these resets come after the app
     * server is up and before any activity starts.
     */
    @Before
    public void startSdk() throws Exception {
        // the SDK starts once a process: each test's app is a new one
        NVActivityLifeCycleCallbacks.isALCActivatedFirstTime = true;
        NVActivityLifeCycleCallbacks.nv_currentActivitySessionStarted = 0;
        WelmeTixApiCore.instance = null;
        WelmeTixApiCore.isHitEventsApi = false;
        sdk = SdkServer.start();
    }

    @After
    public void stopSdk() {
        sdk.stop();
    }

    /** The hits that CustomTracker handed to Google Analytics' tracker. */
    private static boolean trackerHit(String part) {
        // Matches by substring against every message logged under the tag, so a part such as
        // "&ec=screen_shown" matches any hit that contains it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first received event with that eventName, or null, which lets waitUntil poll on
     * it.
     */
    private JSONObject sdkEvent(String name) {
        for (JSONObject event : sdk.events()) {
            if (name.equals(event.optString("eventName"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void loginScreenReachesTheTrackersAndGoesOnWithoutPlayStoreOrBranch() throws Exception {
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        assertTrue(trackerHit("&t=screenview, &cd=Login"));
        assertTrue(trackerHit("&ec=screen_shown"));
        waitUntil("SDK launch event", () -> sdkEvent("app_launch") != null);
        // Reads the first init the SDK's server received; the test expects its bid to be "1001".
        assertEquals("1001", sdk.inits().get(0).getString("bid"));
        // no Play Store to give the install referrer
        assertNull(AppPreference.getString("referrer_code", context));

        // skipping login posts Branch's event (no Branch key here) and goes on as a guest
        login.findViewById(R.id.guest_login_text_view).performClick();
        // The guest tap must still reach HomeActivity; nextStarted fails after 15 s otherwise.
        nextStarted(HomeActivity.class);
        assertTrue(session.isGuestLoggedIn());
    }

    @Test
    public void appEventReachesTheSdkServerWithItsAttributes() throws Exception {
        // Signed up as paid, so HomeActivity opens for an active client.
        signUp("9876520301", true);
        startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        waitUntil("SDK started", () -> sdkEvent("app_launch") != null);
        // as the food log screen posts it
        Utility.postNotifyVisitorEvents(context, "food_log", new JSONObject().put("meal", "Lunch"), "10", "1");
        waitUntil("food_log event", () -> sdkEvent("food_log") != null);
        JSONObject event = sdkEvent("food_log");
        assertEquals("Lunch", event.getJSONObject("attributes").getString("meal"));
        assertEquals("10", event.getString("ltv"));
    }
}
