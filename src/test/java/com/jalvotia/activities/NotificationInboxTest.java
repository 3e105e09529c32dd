/*
 * Feeds two pushes through FirebaseService and checks the notification inbox reached from the More
 * menu. It checks the unread badge count, newest-first order, that opening the inbox marks every
 * GCMNotification seen and hides the badge, and that tapping a tips row opens TipsLearnPage. push
 * builds the service through Robolectric and delivers each message on the FCM thread, as a real
 * push would arrive.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.services.FirebaseService;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The notification inbox (More → Notifications): newest first, all read on opening, a tap opens its screen. */
public class NotificationInboxTest extends AppTestCase {

    private void push(String action, String message) {
        // Each call builds and creates a fresh service, and onFcmThread delivers the message off
        // the main thread, as FCM does.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        onFcmThread(() -> service.onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com").addData("action", action).addData("message", message).build()));
    }

    @Test
    public void inboxListsPushesNewestFirstAndTapOpensItsScreen() throws Exception {
        signUp("9876501906", false);
        AppPreference.putInt("wizard_completed", 1, context);
        push("FEEDBACK", "Tell us how your first week went");
        // Pushed second, so it is the newest and is expected at row 0 of the inbox.
        push("TIPS", "A new tip on protein");
        HomeActivity home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.id.hamburgerLogo).performClick();
        showRow(home, "moreScreen", "notification");
        // Both pushes are unread before the inbox opens, so the badge shows 2.
        assertEquals("2", home.notificationCountView.getText().toString());

        tapRow(home, "moreScreen", "notification");
        NotificationFragment inbox = (NotificationFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        screenshot(home, "notification-inbox");
        ListView list = inbox.getListView();
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("A new tip on protein", ((TextView) newest.findViewById(R.id.tvMessage)).getText().toString());
        // Opening the inbox alone must mark every stored notification seen; no row has been tapped
        // yet.
        for (GCMNotification notification : SugarRecord.listAll(GCMNotification.class)) {
            assertTrue(notification.isSeen);
        }
        assertEquals(View.GONE, home.notificationCountView.getVisibility());

        // Tapping the TIPS row is expected to open the tips page in the main container.
        list.performItemClick(newest, 0, 0);
        runFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof com.jalvotia.fragments.TipsLearnPage);
    }
}
