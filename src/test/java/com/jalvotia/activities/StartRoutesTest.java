/*
 * Walks the app's start-up routes under Robolectric. Each test stores preferences or a session,
 * launches an activity, then reads the next intent the shadow application recorded and starts it
 * by hand, because a recorded start opens nothing by itself. launch, startHome and screen chain
 * these steps from the launcher intent to the fragment HomeActivity shows. The started-intent
 * queue is shared within a test, so every start must be read in order.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvotia.activities.login.LoginActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.GuestDetailsFragment;
import com.jalvotia.fragments.HomeFragment;
import com.jalvotia.fragments.TipsLearnPage;
import com.jalvotia.fragments.UpgradeFragment;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.services.FirebaseService;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start routes: launcher → SplashActivity → HomeActivity → the screen for this user. */
public class StartRoutesTest extends AppTestCase {

    /**
     * Pops the oldest recorded start. If the step before started nothing, the test fails here
     * rather than later on a null.
     */
    private Intent nextStarted() {
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /**
     * Compares only the target component's class name; the action and extras are not checked.
     */
    private void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * Opens SplashActivity with the same MAIN and LAUNCHER intent a home screen sends.
     */
    private SplashActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return startActivity(SplashActivity.class, launch);
    }

    /** Launches the app and opens the HomeActivity that the splash screen hands on to. */
    private HomeActivity startHome() {
        // The hand-off to HomeActivity is read only after runFor(2000), the time the splash is
        // given before it moves on.
        launch();
        runFor(2000);
        Intent home = nextStarted();
        assertStarted(HomeActivity.class, home);
        return startActivity(HomeActivity.class, home);
    }

    /**
     * Returns null when nothing is in main_layout, so the instanceof checks fail instead of
     * throwing.
     */
    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * With no session, HomeActivity starts LoginActivity instead of showing a screen of its own.
     */
    @Test
    public void newUserGoesFromSplashThroughHomeToLogin() throws Exception {
        screenshot(launch(), "01-splash");
        runFor(2000);
        Intent home = nextStarted();
        assertStarted(HomeActivity.class, home);
        startActivity(HomeActivity.class, home);
        Intent login = nextStarted();
        assertStarted(LoginActivity.class, login);
        LoginActivity loginActivity = startActivity(LoginActivity.class, login);
        screenshot(loginActivity, "02-login");
    }

    @Test
    public void savedUpgradeShowsUpgradeDialogInsteadOfHome() {
        // As the version sync stores them for this build
        AppPreference.putString("version", String.valueOf(Utility.getAppVersion(context)), context);
        // upgrade and force_upgrade together make the splash show UpgradeFragment without a later
        // button and hand on to nothing.
        AppPreference.putBoolean("upgrade", true, context);
        AppPreference.putBoolean("force_upgrade", true, context);
        SplashActivity splash = launch();
        runFor(2000);
        Fragment dialog = splash.getSupportFragmentManager().findFragmentByTag("Sample Fragment");
        assertTrue(dialog instanceof UpgradeFragment);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.btn_update_later).getVisibility());
        // Null proves the splash stopped at the dialog instead of starting HomeActivity.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void guestFromLoginGoesThroughHomeToWizard() {
        // LoginActivity is opened directly, so the guest link's click is the only thing that
        // starts HomeActivity.
        LoginActivity login = startActivity(LoginActivity.class, new Intent(context, LoginActivity.class));
        login.findViewById(R.id.guest_login_text_view).performClick();
        Intent home = nextStarted(HomeActivity.class);
        assertTrue(session.isGuestLoggedIn());
        startActivity(HomeActivity.class, home);
        // For a new guest, HomeActivity routes on to WizardActivity.
        Intent wizard = nextStarted();
        assertStarted(WizardActivity.class, wizard);
        WizardActivity wizardActivity = startActivity(WizardActivity.class, wizard);
        // A new guest's wizard asks the guest's details first
        assertTrue(wizardActivity.getSupportFragmentManager().findFragmentById(R.id.wizards_container) instanceof GuestDetailsFragment);
    }

    @Test
    public void freeUserWithBasicProfileGetsHomeFragment() throws Exception {
        // false marks the free user of the test's name, for whom a wizard_completed of 1 is enough
        // for HomeFragment.
        signUp("9876500001", false);
        // SignUpTimeFragment's end of a free user's wizard
        AppPreference.putInt("wizard_completed", 1, context);
        assertTrue(screen(startHome()) instanceof HomeFragment);
    }

    @Test
    public void paidUserNeedsWholeWizardThenGetsDashboard() throws Exception {
        // true marks a paid user, whom the same value of 1 still sends on to WizardActivity.
        signUp("9876500002", true);
        AppPreference.putInt("wizard_completed", 1, context);
        startHome();
        // Reading this start empties the queue, so the second startHome reads its own HomeActivity
        // intent.
        assertStarted(WizardActivity.class, nextStarted());
        // WizardFragment7's end of the paid questionnaire
        AppPreference.putInt("wizard_completed", 7, context);
        assertTrue(screen(startHome()) instanceof DashBoardJalvotia);
    }

    @Test
    public void pushActionOpensItsScreen() throws Exception {
        signUp("9876500003", false);
        AppPreference.putInt("wizard_completed", 1, context);
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        onFcmThread(() -> service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("action", "TIPS").addData("message", "A new tip").build()));
        // a later push of another kind leaves the tip's notification as it was
        onFcmThread(() -> service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("action", "FEEDBACK").addData("message", "Tell us how it went").build()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the ordinal of menuSelection.TIPS, so the FEEDBACK
        // push sent after it must not have replaced it.
        Notification notification = shadowOf(manager).getNotification(menuSelection.TIPS.ordinal());
        // The PendingIntent's saved intent is what a tap would deliver to HomeActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = startActivity(HomeActivity.class, tap);
        assertTrue(screen(home) instanceof TipsLearnPage);
        // notification_sqlite_id names the stored GCMNotification row, which opening the tip must
        // mark seen.
        assertTrue(GCMNotification.findById(GCMNotification.class, tap.getLongExtra("notification_sqlite_id", -1)).isSeen);
    }
}
