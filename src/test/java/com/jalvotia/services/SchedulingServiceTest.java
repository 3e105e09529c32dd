/*
 * Starts JalvotiaSchedulingService directly with a meal_types extra of "meal_dinner" and checks
 * the notification it posts: its text, that its channel is registered with the
 * NotificationManager, and the action of the intent behind a tap on it.
 */
package com.jalvotia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalvotia.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** JalvotiaSchedulingService, when started, posts its meal reminder. */
public class SchedulingServiceTest extends AppTestCase {

    @Test
    public void dinnerReminderIsPostedOnItsChannel() {
        Intent start = new Intent(context, JalvotiaSchedulingService.class).putExtra("meal_types", "meal_dinner");
        // startCommand(0, 1) passes no flags and start id 1, as a first start of the service
        // would.
        Robolectric.buildService(JalvotiaSchedulingService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("reminder", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Its time to log your dinner", shadowOf(notification).getContentText().toString());
        // getNotificationChannel returns null for an id that was never registered, so a non-null
        // result shows the service created the channel it posts on.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("DIET_CHARTS", shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }
}
