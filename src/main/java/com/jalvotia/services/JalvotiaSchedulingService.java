/*
 * Turns a delivered intent into a meal-logging reminder notification. onHandleIntent reads the
 * optional "meal_types" extra and maps it to a meal-specific message, falling back to a generic
 * one. It then hands the text to sendNotification. That method posts it on channel "ID0" under
 * notification id 1, and tapping it opens HomeActivity with the diet-charts action. Both methods
 * catch and print any exception, so a failure means no notification rather than a crash.
 */
package com.jalvotia.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.triggertrap.seekarc.R;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.models.tos.menuSelection;

import java.util.Arrays;

public class JalvotiaSchedulingService extends IntentService {


    public JalvotiaSchedulingService() {
        // The name given to IntentService labels its worker thread, on which onHandleIntent runs
        // one intent at a time.
        super("SchedulingService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String msg;
        try {
            msg = "Its time to log your meal";
            if (intent != null) {
                if (intent.getStringExtra("meal_types") != null) {
                    String lastSelectedDiet = intent.getStringExtra("meal_types");
                    if (!lastSelectedDiet.isEmpty()) {
                        // The position in this list picks the message. For example, "meal_lunch"
                        // gives 3 and the lunch text. "meal_once" gives 0 and any unlisted value
                        // gives -1; neither has a case below, so both keep the generic text.
                        int i_meal_selection = Arrays.asList("meal_once", "meal_breakfast",
                                "meal_mid_morning",
                                "meal_lunch",
                                "meal_evening_snacks",
                                "meal_dinner").indexOf(lastSelectedDiet);
                        if (i_meal_selection != 0) {
                            switch (i_meal_selection) {
                                case 1:
                                    msg = "Its time to log your breakfast";
                                    break;
                                case 2:
                                    msg = "Its time to log your mid morning snacks";
                                    break;
                                case 3:
                                    msg = "Its time to log your lunch";
                                    break;
                                case 4:
                                    msg = "Its time to log your evening snacks";
                                    break;
                                case 5:
                                    msg = "Its time to log your dinner";
                                    break;
                            }
                        }
                    }
                }
            }
            sendNotification(msg);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void sendNotification(String msg) {
        try {

            // A null or empty message posts nothing and the method returns quietly.
            if (msg != null && !msg.isEmpty()) {


                NotificationManager mNotificationManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent(this, HomeActivity.class);

                intent.setAction(menuSelection.DIET_CHARTS.toString());

                PendingIntent contentIntent;
                // From API 31 on, every PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added there. With request code 0 and FLAG_UPDATE_CURRENT,
                // every call reuses one PendingIntent and refreshes it with this intent.
                if (Build.VERSION.SDK_INT >= 31) {
                    contentIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                // On Android 8.0 and later, the notification only appears on a channel with id
                // "ID0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists changes nothing important, so this
                    // can safely run before every notification.
                    mNotificationManager.createNotificationChannel(new NotificationChannel("ID0", "Jalvotia", NotificationManager.IMPORTANCE_DEFAULT));
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TWApp.appContext, "ID0")
                        .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Jalvotia").setContentText(msg)
                        .setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_DEFAULT);

                mBuilder.setContentIntent(contentIntent);
                // Tapping the notification both launches the content intent and removes the
                // notification.
                mBuilder.setAutoCancel(true);
                // Because the id is always 1, a new reminder replaces one still showing instead of
                // stacking beside it.
                mNotificationManager.notify(1, mBuilder.build());
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
