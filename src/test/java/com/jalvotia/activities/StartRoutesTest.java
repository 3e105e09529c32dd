package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.testing.AppTestCase;

import org.junit.Test;

/** The app's start routes: launcher → SplashActivity → HomeActivity → the screen for this user. */
public class StartRoutesTest extends AppTestCase {

    private Intent nextStarted() {
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    @Test
    public void newUserGoesFromSplashThroughHomeToLogin() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = startActivity(SplashActivity.class, launch);
        screenshot(splash, "01-splash");
        runFor(2000);
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeActivity = startActivity(HomeActivity.class, home);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = startActivity(LoginActivity.class, login);
        screenshot(loginActivity, "02-login");
    }
}
