/*
 * Checks both ways the app opens the community page from HomeActivity: the join screen's button
 * loads it in the in-app web view when no Facebook app is installed, and the social tab hands it
 * to an installed app through a view intent. The home helper signs up and launches the activity,
 * and each test calls it for itself.
 */
package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.junit.Test;

/** Joining the community: the join screen, the social tab and the Facebook group. */
public class CommunityTest extends AppTestCase {

    private HomeActivity home() throws Exception {
        signUp("9876517401", false);
        AppPreference.putInt("wizard_completed", 7, context);
        return startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    @Test
    public void joinNowOpensTheGroupPageWithoutTheFacebookApp() throws Exception {
        HomeActivity home = home();
        home.onFragmentInteraction("joinCommunityFragment", null);
        runFor(300);
        JoinCommunityFragment join = (JoinCommunityFragment) home.getSupportFragmentManager().findFragmentByTag("joinCommunityFragment");
        screenshot(home, "join-community");
        TextView joinNow = join.getView().findViewById(R.id.join_now_text_view);
        assertEquals("Join now", joinNow.getText().toString());
        // A positive width shows the button was laid out, not merely present in the view tree.
        assertTrue(joinNow.getWidth() > 0);
        joinNow.performClick();
        runFor(300);
        WebViewFragment page = (WebViewFragment) home.getSupportFragmentManager().findFragmentByTag("webViewFragment");
        WebView webView = page.getView().findViewById(R.id.web_view);
        assertEquals(context.getString(R.string.home_community_url), shadowOf(webView).getLastLoadedUrl());
        // Joining also stores a time under communityDate, so any positive value passes.
        assertTrue(AppPreference.getLong("communityDate", context) > 0);
    }

    @Test
    public void socialTabOpensTheFacebookApp() throws Exception {
        HomeActivity home = home();
        // Installing a package with this name in the shadow package manager is what lets the app
        // find the Facebook app.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebook);
        home.tabLayout.getTabAt(4).select();
        Intent open;
        // Earlier started activities are drained until the first ACTION_VIEW intent; if the queue
        // empties first, the test fails.
        do {
            open = shadowOf((Application) context).getNextStartedActivity();
        } while (open != null && !Intent.ACTION_VIEW.equals(open.getAction()));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(context.getString(R.string.home_community_url), open.getDataString());
    }
}
