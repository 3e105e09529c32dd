/*
 * Robolectric tests that open HomeActivity for a signed-up client and check what its home fragment
 * shows for different purchases, plans, weights and pushes. Each test gets the stub server's
 * record for the client from signUp and edits it, either before the activity starts or before home
 * reloads, so the next server call sees the change. Tests set wizard_completed to 1 before
 * starting home. Because home loads its data asynchronously, tests poll AppPreference keys or view
 * state with waitUntil before asserting on views found under the fragment tagged "consult".
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.Message;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.orm.SugarRecord;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvotia.services.FirebaseService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Date;

import stubserver.ChatServer;

/** The free or trial home screen (HomeFragment) of a signed-in user. */
@Config(qualifiers = "w360dp-h1400dp")
public class HomeFragmentTest extends AppTestCase {

    /**
     * Signs up, starts home, and blocks until the three cached responses are non-empty. The extra
     * 500 ms lets views that are bound after those responses catch up before any test reads them.
     */
    private HomeActivity openHome() throws Exception {
        signUp("9876500013", false);
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        waitUntil("home page, banners and lock", () -> has("homePageDetails") && has("mainBannerPage") && has("contentLockDetails"));
        runFor(500);
        return home;
    }

    /**
     * A missing key and an empty string both count as absent, so a key cleared to "" never
     * satisfies a wait.
     */
    private boolean has(String key) {
        String value = AppPreference.getString(key, context);
        return value != null && !value.isEmpty();
    }

    /**
     * Looks the fragment up on every call instead of keeping it, so a test reads whatever view the
     * fragment has at that moment.
     */
    private static View root(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("consult").getView();
    }

    /** Page settings (157), the banner pager (190), the locked content card (193) and the shortcut tabs. */
    @Test
    public void freeHomeShowsBannersLockAndShortcuts() throws Exception {
        HomeActivity home = openHome();
        screenshot(home, "free-home");
        View root = root(home);
        ViewPager banners = root.findViewById(R.id.main_view_pager);
        // The banner adapter is expected to hold exactly two pages for this client.
        assertEquals(2, banners.getAdapter().getCount());
        assertTrue(banners.getAdapter().instantiateItem(banners, 0) instanceof MainBannerFragment);
        assertEquals("Unlock every course with a plan",
                ((TextView) root.findViewById(R.id.content_lock_text_view)).getText().toString());
        // the lock card and a banner open their pages on this server
        root.findViewById(R.id.content_lock_card_view).performClick();
        runFor(300);
        // The URL is built from server.url(), so it checks that the page path is joined onto the
        // server's own base address.
        assertEquals(server.url() + "/m/page/packages", ((WebViewFragment) home.getSupportFragmentManager().findFragmentByTag("webViewFragment")).url);
        // Pops the web view immediately so the next lookup by the same tag finds the fragment the
        // banner opens, not the one the lock card opened.
        home.getSupportFragmentManager().popBackStackImmediate();
        ((MainBannerFragment) banners.getAdapter().instantiateItem(banners, 0)).getView().findViewById(R.id.main_image_view).performClick();
        runFor(300);
        assertEquals(server.url() + "/m/page/course/7", ((WebViewFragment) home.getSupportFragmentManager().findFragmentByTag("webViewFragment")).url);
        home.getSupportFragmentManager().popBackStackImmediate();
        TabLayout shortcuts = root.findViewById(R.id.tabs);
        // Six shortcut tabs are expected. Selecting index 2 is only checked for having opened some
        // web view, not which page.
        assertEquals(6, shortcuts.getTabCount());
        shortcuts.getTabAt(2).select();
        runFor(300);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("webViewFragment"));
        // the boot camp nudge (186) opens its page in a popup
        waitUntil("nudge", () -> home.getSupportFragmentManager().findFragmentByTag("web_view_alert") != null);
        WebView nudge = home.getSupportFragmentManager().findFragmentByTag("web_view_alert").getView().findViewById(R.id.web_view);
        // The popup address ends in the CLIENT_ID the stub server assigned at sign-up, read back
        // from its record found by phone.
        assertEquals(server.url() + "/m/page/popup/" + server.findClient("PHONE", "9876500013").getString("CLIENT_ID"),
                shadowOf(nudge).getLastLoadedUrl());
    }

    /** The diabetes course bought (the order page leaves isDiabetesEnrolledClicked): home enrols the client (181) and shows the course day card (191). */
    @Test
    public void boughtDiabetesCourseShowsDayCard() throws Exception {
        // The purchase is put on the record before home starts, so the first home load already
        // sees it.
        JSONObject client = signUp("9876500013", false);
        client.put("purchases", new JSONArray().put("DRC"));
        // This flag is what the order page would leave behind. Home is expected to clear it once
        // it has enrolled the client.
        AppPreference.putBoolean("isDiabetesEnrolledClicked", true, context);
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        waitUntil("course day card", () -> has("homePageBannerDRC"));
        assertEquals(View.VISIBLE, root(home).findViewById(R.id.day_wise_diabetes_card_view).getVisibility());
        // Enrolment is checked on the server record itself: a "courses" entry under key "5" must
        // exist.
        assertTrue(client.getJSONObject("courses").has("5"));
        assertFalse(AppPreference.getBoolean("isDiabetesEnrolledClicked", context));
        assertEquals("Video 1 of 5", ((TextView) root(home).findViewById(R.id.diabetes_day_text_view)).getText().toString());
    }

    /** The bootcamp bought after the banners were cached: home shows the enrolled card with the bootcamp's lines (180). */
    @Test
    public void boughtBootcampShowsEnrolledCard() throws Exception {
        HomeActivity home = openHome();
        // The purchase is added only after home has cached its banners, so nothing shows it until
        // home reloads.
        server.findClient("PHONE", "9876500013").put("purchases", new JSONArray().put("BOOTCAMP"));
        AppPreference.putBoolean("isChallengeEnrolledClicked", true, context);
        // Sends the home tab interaction to make home fetch again and pick up the new purchase.
        home.onFragmentInteraction("homeTab", null);
        waitUntil("enrolled card", () -> ((LinearLayout) root(home).findViewById(R.id.enroll_details_layout)).getChildCount() > 0);
        assertEquals(View.VISIBLE, root(home).findViewById(R.id.challenge_card_view).getVisibility());
        assertEquals("Live bootcamp with our coaches",
                ((TextView) ((LinearLayout) root(home).findViewById(R.id.enroll_details_layout)).getChildAt(0)).getText().toString());
    }

    /** The bootcamp bought and the challenge not started (YET_TO_START in 190): home shows the bootcamp card with the lines of 178. */
    @Test
    public void bootcampYetToStartShowsItsLines() throws Exception {
        // put returns the same JSONObject, so client is still the live server record with the
        // purchase on it.
        JSONObject client = signUp("9876500013", false).put("purchases", new JSONArray().put("BOOTCAMP"));
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        LinearLayout lines = root(home).findViewById(R.id.enroll_details_layout);
        waitUntil("bootcamp card", () -> lines.getChildCount() > 0);
        assertEquals(View.VISIBLE, root(home).findViewById(R.id.challenge_card_view).getVisibility());
        assertEquals(View.GONE, root(home).findViewById(R.id.main_view_pager).getVisibility());
        // Five lines are expected on the card, and the last one (index 4) carries the start text.
        assertEquals(5, lines.getChildCount());
        assertEquals("Starts next Monday", ((TextView) lines.getChildAt(4)).getText().toString());
        // bought, so the nudge asks for no upgrade
        waitUntil("nudge", () -> has("getBootCampNudgeInfo"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("web_view_alert"));
        // the card opens the 7-day challenge, and its Join enrols the client (161)
        root(home).findViewById(R.id.start_challenge_card_view).performClick();
        runFor(300);
        ChallengeFragment challenge = (ChallengeFragment) home.getSupportFragmentManager().findFragmentByTag("challengeFragment");
        challenge.getView().findViewById(R.id.challenge_text_view).performClick();
        // Waits on the server record rather than the screen, because joining only shows up once
        // the request has reached the server.
        waitUntil("joined", () -> client.has("challenge"));
        assertEquals("7DC", client.getJSONObject("challenge").getString("challenge_type"));
    }

    /** On a pro plan, a coach's message push is counted on the home's chat icon (110). */
    @Test
    public void coachPushCountsOnChatIcon() throws Exception {
        JSONObject client = signUp("9876500013", false);
        // 86400000 ms is one day, so the plan started a day ago and ends 30 days from now, which
        // makes it current.
        client.put("proPlan", new JSONObject().put("start", System.currentTimeMillis() - 86400000L)
                .put("end", System.currentTimeMillis() + 30 * 86400000L));
        com.jalvotia.utils.Utility.syncDataService("wholeSync");
        // The whole sync has to store has_pro_plan before home starts, so home builds the pro
        // layout.
        waitUntil("sync", () -> AppPreference.getBoolean("has_pro_plan", context));
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        runFor(500);
        TextView count = root(home).findViewById(R.id.coach_square_text_view);
        // Before any push, the unread count is hidden.
        assertEquals(View.GONE, count.getVisibility());
        // The message is placed on the server record before the push, so the chat pull that the
        // push causes finds exactly one message.
        client.put(ChatServer.MESSAGES, new JSONArray().put(new JSONObject().put("TIMESTAMP", String.valueOf(System.currentTimeMillis()))
                .put("COMMENTED_BY", "Coach Asha").put("MESSAGE", "Have a glass of water first").put("METADATA", "").put("ROLE", "DIETICIAN")));
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // The push goes through the base class's onFcmThread helper, carrying only an action and a
        // text.
        onFcmThread(() -> service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("action", "ASK_DIETICIAN").addData("message", "Your coach replied").build()));
        waitUntil("count", () -> count.getVisibility() == View.VISIBLE);
        // One pulled message gives an unread count of "1".
        assertEquals("1", count.getText().toString());
        // kept in the inbox, shown, and the chat pulled
        assertEquals("ASK_DIETICIAN", SugarRecord.first(GCMNotification.class).action);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your coach replied", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getBigText().toString());
        assertEquals("Have a glass of water first", SugarRecord.first(Message.class).message);
    }

    /** Weighed 80 kg at the start and 78.4 kg now, aiming at 70: home counts 1.6 kg lost of 8.4 to go. */
    @Test
    public void weightCardCountsKilogramsLostSinceTheStart() throws Exception {
        signUp("9876500013", false);
        // Clears earlier weight rows so only the two saved here enter the calculation.
        SugarRecord.deleteAll(WeightRecord.class);
        for (float kg : new float[]{80f, 78.4f}) {
            WeightRecord weight = new WeightRecord();
            // kg > 79f dates the 80 kg row seven days back and the 78.4 kg row now, so 80 is the
            // starting weight.
            weight.date = new Date(System.currentTimeMillis() - (kg > 79f ? 7 * 86400000L : 0));
            weight.weight = kg;
            weight.sentFlag = true;
            weight.save();
        }
        AppPreference.putString("weight", "78.4", context);
        AppPreference.putString("weightTarget", "70", context);
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // Traced: 80 − 78.4 = 1.6 kg lost, and 78.4 − 70 = 8.4 kg still to go. No wait is used, so
        // the text must already be set when startActivity returns.
        assertEquals("1.6 of 8.4 kgs lost", ((TextView) root(home).findViewById(R.id.weight_text_view)).getText().toString());
    }

    /** Enrolled in the 7-day challenge, home shows the day-wise card from 159 and 160 instead of the pager. */
    @Test
    public void enrolledChallengeShowsDayCard() throws Exception {
        signUp("9876500013", false);
        // Enrols the client through the base class's call helper before home opens, so the first
        // home load already sees the challenge.
        call(161, map("challenge_type", "7DC"));
        AppPreference.putInt("wizard_completed", 1, context);
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        waitUntil("day-wise card", () -> root(home).findViewById(R.id.day_wise_card_view).getVisibility() == View.VISIBLE);
        // The card can be visible before its day details are cached, so both are waited on, plus
        // 500 ms for the tabs to fill.
        waitUntil("day details", () -> has("challengeDetails"));
        runFor(500);
        screenshot(home, "free-home-challenge");
        assertEquals(View.GONE, root(home).findViewById(R.id.main_view_pager).getVisibility());
        // Only checks that at least one day tab was built, not how many.
        assertTrue(((TabLayout) root(home).findViewById(R.id.day_tab_layout)).getTabCount() > 0);
    }
}
