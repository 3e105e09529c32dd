/*
 * Exercises the More menu opened from HomeActivity's hamburger. The tests check the profile card's
 * links, the sync row's status text through a sync, and which screen or external intent each row
 * opens. openMore starts HomeActivity, stores it in home, and returns the menu list once the
 * moreScreen fragment is resumed. top then reports the fragment currently in the main container,
 * which tells what a tap opened.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.fragments.BuyFoodFragment;
import com.jalvotia.fragments.GoalFragment;
import com.jalvotia.fragments.LogFoodFragment;
import com.jalvotia.fragments.NotificationReminderFragment;
import com.jalvotia.fragments.WebViewFragment;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

/** The More menu (MoreItemFragment): its profile card, sync row and items. */
public class MoreMenuTest extends AppTestCase {

    /**
     * Set by openMore, and read by top and by every tap in the tests.
     */
    private HomeActivity home;

    private AbsListView openMore() {
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        waitUntil("more", () -> home.getSupportFragmentManager().findFragmentByTag("moreScreen") != null
                && home.getSupportFragmentManager().findFragmentByTag("moreScreen").isResumed());
        return home.getSupportFragmentManager().findFragmentByTag("moreScreen").getView().findViewById(R.id.list);
    }

    private Fragment top() {
        // Whatever fragment now fills main_layout is the screen shown, so the tests compare its
        // class after a tap.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** A free user's card: name, trial membership linking the packages, BMI linking the wizard. */
    @Test
    public void profileCardLinksMembershipAndBmi() throws Exception {
        signUp("9876518101", false);
        AppPreference.putInt("wizard_completed", 1, context);
        startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // the free home page (157) brings the package page's address
        waitUntil("package url", () -> !android.text.TextUtils.isEmpty(AppPreference.getString("packageUrl", context)));
        AbsListView list = openMore();
        screenshot(home, "more-free");
        // Row 1 is the profile card; row 0 is the sync status row used in the next test.
        View card = list.getAdapter().getView(1, null, list);
        assertEquals(session.getClientName(), ((TextView) card.findViewById(R.id.name_text_view)).getText().toString());
        TextView membership = card.findViewById(R.id.membership_text_view);
        // The membership line carries two clickable spans: index 0 opens the store and index 1
        // opens the wizard for BMI.
        ClickableSpan[] links = ((Spannable) membership.getText()).getSpans(0, membership.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(membership);
        Intent bmi = nextStarted(WizardActivity.class);
        assertEquals("isFromBmi", bmi.getAction());
        card.findViewById(R.id.view_profile_text_view).performClick();
        runFor(100);
        assertTrue(top() instanceof MoreItemProfileFragment);
        // the store tab opens in place of the menu
        links[0].onClick(membership);
        runFor(100);
        assertTrue(top() instanceof BuyFoodFragment);
        // The store page loads the packageUrl that the launch saved, read from the shared static
        // web view.
        assertEquals(AppPreference.getString("packageUrl", context), shadowOf(HomeActivity.webView).getLastLoadedUrl());
    }

    /** Sync now sends what waits (a weight), shows its progress, then that it is done. */
    @Test
    public void syncNowSendsAndShowsStatus() throws Exception {
        JSONObject client = signUp("9876518102", true);
        AppPreference.putInt("wizard_completed", 7, context);
        WeightRecord weight = new WeightRecord();
        weight.date = new Date();
        weight.weight = 72f;
        weight.sentFlag = false;
        weight.save();
        AbsListView list = openMore();
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.sampleTextView);
        // Before any sync has run the status row reports no sync.
        assertEquals("Sync Now  Last Synced: no sync", status.getText().toString());
        tapRow(home, "moreScreen", "sync_now");
        // The row is built again from the current adapter after the tap, so the syncing text is
        // read from the new state.
        AbsListView syncing = home.getSupportFragmentManager().findFragmentByTag("moreScreen").getView().findViewById(R.id.list);
        status = syncing.getAdapter().getView(0, null, syncing).findViewById(R.id.sampleTextView);
        assertEquals("Syncing...", status.getText().toString());
        screenshot(home, "more-syncing");
        waitUntil("weight sent", () -> client.optJSONArray("syncWeights") != null && client.optJSONArray("syncWeights").length() == 1);
        // last_sync set above 0 marks the end of the sync, after the weight reached the server.
        waitUntil("sync done", () -> AppPreference.getLong("last_sync", context) > 0);
        // Lets 15 s of looper time pass before reading the status view built during syncing; the
        // test expects it to read done and a few seconds ago.
        runFor(15000);
        assertEquals("Sync done   Last Synced:  few secs ago", status.getText().toString());
        // the paid client's settings came with the sync: the lab test page and the referral link
        tapRow(home, "moreScreen", "moreActionLabTest");
        runFor(100);
        // The lab test page address comes from the paid client's settings that arrived with the
        // sync.
        assertEquals(server.url() + "/labTest", ((WebViewFragment) top()).url);
        // Returns to the menu first, since the lab test page replaced it.
        home.onFragmentInteraction("moreScreen");
        tapRow(home, "moreScreen", "referFriends");
        assertEquals(server.url() + "/r/" + client.getString("CLIENT_ID"), nextStartedWith(Intent.ACTION_VIEW).getDataString());
    }

    /** Each item of a free user's menu opens the screen or page it names. */
    @Test
    public void itemsOpenWhatTheyName() throws Exception {
        JSONObject client = signUp("9876518103", false);
        // as the basic profile leaves it, so the sync keeps the wizard done
        client.put("wizard", new JSONObject().put("isWizardComplete", 1));
        AppPreference.putInt("wizard_completed", 1, context);
        // Runs a whole sync directly and waits for last_sync, so the server's wizard record is
        // applied before the menu opens.
        Utility.syncDataService("wholeSync");
        waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > 0);
        openMore();
        // The consultation address arrives only after the menu opens, so it is awaited before its
        // row is tapped.
        waitUntil("consultation url", () -> !android.text.TextUtils.isEmpty(AppPreference.getString("consultationUrl", context)));
        screenshot(home, "more-items");
        // Pairs each row id with the fragment class that tapping it should put on top.
        Object[][] items = {
                {"Edit profile", MoreItemProfileFragment.class}, {"logFoodFragment", LogFoodFragment.class},
                {"weight", WeightTrackerAnalysis.class}, {"moreActionLabTest", WebViewFragment.class},
                {"superfood", BuyFoodFragment.class}, {"goal", GoalFragment.class},
                {"notification_control", NotificationReminderFragment.class}, {"notification", NotificationFragment.class},
                {"support", MoreItemSupportFragment.class}, {"Abouttheapp", MoreItemAboutusFragment.class}};
        for (Object[] item : items) {
            // Each tapped item replaces the menu, so the menu is opened again before every tap.
            home.onFragmentInteraction("moreScreen");
            tapRow(home, "moreScreen", (String) item[0]);
            runFor(100);
            // The row id is the failure message, so a mismatch names the item.
            assertEquals((String) item[0], item[1], top().getClass());
        }
        // Opening the lab test by its id through onFragmentInteraction gives the same page as the
        // row.
        home.onFragmentInteraction("moreActionLabTest");
        runFor(100);
        assertEquals(server.url() + "/labTest", ((WebViewFragment) top()).url);

        home.onFragmentInteraction("moreScreen");
        tapRow(home, "moreScreen", "consultation");
        // Consultation starts HomeVideoActivity with the consultationUrl as its url extra instead
        // of opening a fragment.
        assertEquals(AppPreference.getString("consultationUrl", context), nextStarted(HomeVideoActivity.class).getStringExtra("url"));
        // Refer friends opens the client's referral link in the browser
        tapRow(home, "moreScreen", "referFriends");
        Intent refer = nextStartedWith(Intent.ACTION_VIEW);
        assertEquals(server.url() + "/r/" + client.getString("CLIENT_ID"), refer.getDataString());
        // The referral intent is addressed to the Chrome package explicitly.
        assertEquals("com.android.chrome", refer.getPackage());
    }
}
