package com.jalvotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;

import org.junit.Test;

/** The free or trial home screen (HomeFragment) of a signed-in user. */
public class HomeFragmentTest extends AppTestCase {

    private HomeActivity openHome() throws Exception {
        signUp("9876500013", false);
        AppPreference.putInt("wizard_completed", 1, context);
        return startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    @Test
    public void freeHomeShowsPageBannersLockAndTabs() throws Exception {
        HomeActivity home = openHome();
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("consult");
        assertNotNull(fragment);
        waitUntil("home page, banners and lock", () -> !AppPreference.getString("homePageDetails", context).isEmpty()
                && !AppPreference.getString("mainBannerPage", context).isEmpty()
                && !AppPreference.getString("contentLockDetails", context).isEmpty());
        runFor(1000);
        screenshot(home, "h13-free-home");
    }
}
