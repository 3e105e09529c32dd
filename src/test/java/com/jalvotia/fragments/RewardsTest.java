/*
 * Exercises the rewards screens of HomeActivity against the test server: the donation and
 * health-dollar balance screens, the buy dialog for a lapsed package, coins with the referral link
 * and a coupon redeem, the badges page, certificate sharing and the dashboard's achievement share.
 * openHome signs up a paid client, marks the wizard as done both in the client's server record and
 * in local preferences, and can run whole syncs before the activity starts. shown waits until a
 * fragment with the given tag is resumed, so each test navigates by clicks or
 * onFragmentInteraction and reads a screen only once it is live. Expected values are checked
 * against the client's server JSON, which tests also edit to set up data.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvotia.activities.BlogActivity;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.adapter.HealthDolorAdapter;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Rewards: health dollars and the donation progress, coins and coupons, badges and certificates. */
public class RewardsTest extends AppTestCase {

    /**
     * The client's server record; tests add fields to it (syncDietLog, client_status) that later
     * app requests see, and read coinHistory back from it.
     */
    private JSONObject client;
    private HomeActivity home;

    private void openHome(String mobile) throws Exception {
        // Zero syncs: the activity starts straight after sign-up.
        openHome(mobile, 0);
    }

    /** A paid client's dashboard after the syncs asked for (they bring the messages and achievements). */
    private void openHome(String mobile, int syncs) throws Exception {
        client = signUp(mobile, true);
        // as the paid questionnaire leaves it, so the sync keeps the wizard done
        client.put("wizard", new JSONObject().put("isWizardComplete", 7));
        // Stores the same 7 locally, so the app and the server agree before the activity starts.
        AppPreference.putInt("wizard_completed", 7, context);
        for (int i = 0; i < syncs; i++) {
            // last_sync is read before each sync and the wait is for it to grow, so each round
            // counts as done only once that sync has stamped a newer time.
            long last = AppPreference.getLong("last_sync", context);
            Utility.syncDataService("wholeSync");
            waitUntil("sync", () -> AppPreference.getLong("last_sync", context) > last);
        }
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    private Fragment shown(String tag) {
        // Requires the fragment to be both found and resumed, because a fragment that has been
        // added but has not yet created its view would return null from getView.
        waitUntil(tag, () -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject logged(int daysAgo, int foodId, int qty, String unit) throws Exception {
        // Dates the entry daysAgo whole days before now in dd-MM-yyyy, using 86400000 ms per day,
        // so logged(2, ...) is the day before yesterday; local_id reuses daysAgo, which keeps the
        // two entries distinct.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        return new JSONObject().put("date", day).put("food_id", foodId).put("qty", qty).put("unit", unit).put("local_id", daysAgo);
    }

    /** More → profile → health dollars: the donation progress, then the balance list the server counts from the logged days. */
    @Test
    public void healthDollarBalanceFromTheDonationScreen() throws Exception {
        openHome("9876518001");
        // Two logged days: paneer 200 gm spends 120 of the 300 budget, brown rice 250 gm spends 100
        client.put("syncDietLog", new JSONArray().put(logged(2, 108, 200, "gm")).put(logged(1, 110, 250, "gm")));
        home.findViewById(R.id.hamburgerLogo).performClick();
        tapRow(home, "moreScreen", "Edit profile");
        tapRow(home, "general", "DONATION");
        View donation = shown("DONATION").getView();
        // The help icon opens the what_is_hd_balance dialog; it is dismissed before the balance
        // link is tapped.
        donation.findViewById(R.id.help_icon).performClick();
        runFor(100);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("what_is_hd_balance"));
        screenshot(home, "donation");
        ((WhatisHdBalance) home.getSupportFragmentManager().findFragmentByTag("what_is_hd_balance")).dismiss();

        donation.findViewById(R.id.tv_view_hdbalance).performClick();
        HealthDolorBalanceFragment balance = (HealthDolorBalanceFragment) shown("healthDolorList");
        waitUntil("balances", () -> balance.rvDolorList.getAdapter() != null);
        RecyclerView list = balance.rvDolorList;
        screenshot(home, "hd-balance");
        // The saved total carries a trailing space as the fragment formats it; against the 300
        // budget the two days save 300 − 120 = 180 and 300 − 100 = 200, which add up to 380.
        assertEquals("380 ", balance.healthDollarSavedValue.getText().toString());
        HealthDolorAdapter adapter = (HealthDolorAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The holder for position 1 is created and bound directly rather than through layout, and
        // it must show yesterday's entry.
        HealthDolorAdapter.HomeHolder newest = adapter.onCreateViewHolder(list, 1);
        adapter.onBindViewHolder(newest, 1);
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DATE, -1);
        // The date text must match Utility.getDollarDate for yesterday; spent is brown rice's 100
        // and the running balance after that day is 380.
        assertEquals(Utility.getDollarDate(yesterday.get(java.util.Calendar.DAY_OF_MONTH), yesterday.get(java.util.Calendar.MONTH)),
                newest.tvDate.getText().toString());
        assertEquals("100", newest.tvSpent.getText().toString());
        assertEquals("380", newest.tvBalance.getText().toString());
        // more than the 30 a day that counts is struck through
        assertTrue((newest.tvMaxSaved.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Back on the donation screen the savings of the refresh show
        home.getSupportFragmentManager().popBackStackImmediate();
        // Popping the balance list brings the donation fragment back, and shown waits for it to
        // resume with the refreshed figures.
        View refreshed = shown("DONATION").getView();
        assertEquals("Total savings : 380", text(refreshed, R.id.tv_total_savings));
        // one child sponsored per 100 saved
        assertEquals("Your Record : 3 CHILDREN", text(refreshed, R.id.total_donation));
        // The amount left to reach the next hundred: 400 − 380 = 20.
        assertEquals("Additional savings required : 20", text(refreshed, R.id.tv_additional_savings));
    }

    /** A package that expired meanwhile: the balance link offers the packages instead. */
    @Test
    public void expiredPackageGetsTheBuyDialog() throws Exception {
        openHome("9876518002");
        // Opens the donation screen directly instead of taking the menu path the previous test
        // used.
        home.onFragmentInteraction("DONATION", null);
        View donation = shown("DONATION").getView();
        // The client is made inactive only after the donation screen is showing, and the client
        // data is fetched again, so only the balance link sees the lapsed package and opens
        // buy_dialog instead of the list.
        client.put("client_status", "inactive");
        Utility.getClientDataFromServer(context, client.getString("CLIENT_ID"), true, false);
        donation.findViewById(R.id.tv_view_hdbalance).performClick();
        runFor(100);
        BuyAlertDialog buy = (BuyAlertDialog) home.getSupportFragmentManager().findFragmentByTag("buy_dialog");
        assertNotNull(buy);
        assertEquals(context.getString(R.string.health_dollar_msg), text(buy.getView(), R.id.titleText));
        screenshot(home, "buy-dialog");
        buy.getView().findViewById(R.id.btn_buynow).performClick();
        // Buy now starts BlogActivity with the package URL in blog_url, and the balance list is
        // never added.
        assertEquals(Utility.getBuyPackageUrl(), nextStarted(BlogActivity.class).getStringExtra("blog_url"));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("healthDolorList") == null);
    }

    /** Coins earned in the challenge, an over-balance redeem refused, then a coupon for 50. */
    @Test
    public void coinsRedeemForACoupon() throws Exception {
        openHome("9876518003", 1);
        // Six coin events of type 23, which later show as a balance of 60, or 10 each.
        for (int i = 1; i <= 6; i++) {
            call(172, map("coin_type_id", "23", "comment", "Day " + i + " done"));
        }
        // a friend who signed up with the client's link
        server.newClient().put("referrer", client.getString("CLIENT_ID"));
        home.onFragmentInteraction("coinDetailsFragment", null);
        CoinDetailsFragment coins = (CoinDetailsFragment) shown("coinDetailsFragment");
        waitUntil("balance", () -> "60".contentEquals(coins.pointsValueTextView.getText()));
        waitUntil("invite text", () -> coins.inviteTextView.getText().toString().endsWith("Friends who joined: 1"));
        // invite and earn shares that text with the client's link
        coins.getView().findViewById(R.id.invite_earn_text_view).performClick();
        Intent invite = nextStartedWith(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share, so the inner intent is unpacked from EXTRA_INTENT; its text
        // is the screen's textStr, a newline, and the link made of the server URL, /r/ and
        // CLIENT_ID.
        assertEquals(coins.textStr + "\n" + server.url() + "/r/" + client.getString("CLIENT_ID"), invite.getStringExtra(Intent.EXTRA_TEXT));
        // Three coin rows show at first; tapping history expands the list to all six.
        assertEquals(3, coins.coinsLayout.getChildCount());
        coins.historyTextView.performClick();
        assertEquals(6, coins.coinsLayout.getChildCount());
        coins.getView().findViewById(R.id.use_text_view).performClick();
        runFor(100);
        // The use link opens the points_redeem dialog, which is dismissed so the entry field below
        // can be used.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("points_redeem"));
        screenshot(home, "points-redeem");
        ((PointsRedeemFragment) home.getSupportFragmentManager().findFragmentByTag("points_redeem")).dismiss();

        EditText entry = coins.coinEditText;
        entry.setText("100");
        coins.getView().findViewById(R.id.redeem_text_view).performClick();
        // 100 is more than the 60 balance and is refused with a toast; 50 then goes through and
        // leaves 10.
        assertEquals(context.getString(R.string.entered_points_should_not_be_greater_total_points), ShadowToast.getTextOfLatestToast());
        entry.setText("50");
        coins.getView().findViewById(R.id.redeem_text_view).performClick();
        waitUntil("coupon", () -> "10".contentEquals(coins.pointsValueTextView.getText()));
        screenshot(home, "coins");
        JSONArray history = client.getJSONArray("coinHistory");
        // The six earn events plus the redeem make seven history entries; the last, at index 6,
        // holds the amount and the coupon code that the latest toast ends with.
        assertEquals(7, history.length());
        JSONObject redeemed = history.getJSONObject(6);
        assertEquals(50, redeemed.getInt("amount"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(redeemed.getString("coupon_code")));
    }

    /** Medals open the client's badges page; the certificate list (148) shares a certificate. */
    @Test
    public void badgesAndNutriCertificates() throws Exception {
        openHome("9876518004", 1);
        home.findViewById(R.id.hamburgerLogo).performClick();
        tapRow(home, "moreScreen", "Edit profile");
        tapRow(home, "general", "medals");
        android.webkit.WebView badges = shown("medals").getView().findViewById(R.id.webviewMain);
        // The medals row loads this client's badges page into its WebView, which the check reads
        // from the shadow's last loaded URL.
        assertEquals(server.url() + "/mobileClientBadges/" + client.getString("CLIENT_ID"), shadowOf(badges).getLastLoadedUrl());

        home.onFragmentInteraction("certificate_lists", null);
        NutriListFragment certificates = (NutriListFragment) shown("certificate_lists");
        ListView images = certificates.getView().findViewById(R.id.image_list);
        // The certificate list fills after a server reply, so the wait is on the adapter; the
        // first row's view is then built directly to click its share button.
        waitUntil("certificates", () -> images.getAdapter() != null);
        assertTrue(images.getAdapter().getCount() > 0);
        images.getAdapter().getView(0, null, images).findViewById(R.id.share_button).performClick();
        Intent share = nextStartedWith(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("New achievement unlocked! " + server.url() + "/r/" + client.getString("CLIENT_ID"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The share carries the achievement text with the referral link and an image stream.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The dashboard's achievement (a first weigh-in) and its app share button share with the client's texts. */
    @Test
    public void sharesAchievementAndTheApp() throws Exception {
        // Saved locally with sentFlag false before sign-up, so the first of the two syncs below
        // has a weight to send.
        WeightRecord weight = new WeightRecord();
        weight.date = new Date();
        weight.weight = 80f;
        weight.sentFlag = false;
        weight.save();
        // the weight goes up with the first sync; the next one brings what it earned
        openHome("9876518005", 2);
        String link = server.url() + "/r/" + client.getString("CLIENT_ID");
        // client_achievements holds the achievements as a JSON array string, and the first entry
        // must be FIRST_WEIGHT.
        assertEquals("FIRST_WEIGHT", new JSONArray(AppPreference.getString("client_achievements", context))
                .getJSONObject(0).getString("achievement_type_id"));
        runFor(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.achievement_layout).getVisibility());
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.challenge_view_pager);
        // The pager's first page is created through its adapter and finishUpdate commits it, so
        // the fragment's view exists without any swipe.
        AchievementShareFragment achievement = (AchievementShareFragment) pager.getAdapter().instantiateItem(pager, 0);
        pager.getAdapter().finishUpdate(pager);
        runFor(100);
        screenshot(home, "achievement");
        achievement.getView().findViewById(R.id.share_button).performClick();
        Intent share = nextStartedWith(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("New achievement unlocked! " + link, share.getStringExtra(Intent.EXTRA_TEXT));

        // The dashboard's share icon sends the app text with the same referral link.
        home.findViewById(R.id.share_image_view).performClick();
        share = nextStartedWith(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Eat right with me: " + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
