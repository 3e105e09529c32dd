/*
 * Builds and posts a countdown-timer notification from a push intent. sendPush parses the intent
 * with ParsePushData, works out the countdown length, copies text, colours and button data into
 * fields, and starts DownloadImage. DownloadImage's onPostExecute calls goForPushNotification,
 * which fills a collapsed and an expanded RemoteViews with a counting-down chronometer and posts
 * them. timerRunner then schedules a check near the countdown's end that, if the notification is
 * still active, re-sends the intent through DefaultRP or DefaultSP with the alternate title and
 * message. The fields carry state between these asynchronous steps, so a second sendPush on the
 * same instance overwrites what a pending render reads.
 */
package com.welmetix.welmetix.push.timer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.push.rich.DefaultRP;
import com.welmetix.welmetix.push.standard.DefaultSP;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class CustomTP {

    public final String TAG = "NV-CTP";
    public String nv_Msg, nv_Title, nv_Tag, nv_Summary;
    // timerThreshold is a countdown in seconds from now (-1 when absent), timerEnd is seconds left
    // until an absolute end time, and nid is the notification id that is later looked up again in
    // isNotificationInTray.
    public int timerThreshold, nid, timerEnd;
    public String pushBgColor, titleTextColor, msgTextColor;
    public String titleAfterTimerEnd, msgAfterTimerEnd;
    public Context context;
    public Bitmap richImg;
    public NotificationCompat.Builder mBuilder;
    // Static, so it is shared by every instance and reassigned on each sendPush call.
    public static NotificationManager mNotificationManager;
    public AsyncHelper asyncHelper;
    public NVUtils nvUtils;
    public String ctaLabel1, ctaUrl1, ctaLabel2, ctaUrl2;
    public NVPushBuilder notificationBuilder;
    public UIUtils uiUtils;
    public ParsePushData parseNotificationData;
    // The original push intent, kept so the fallback pushes can re-send it; timerRunner writes the
    // alternate title and message into its extras.
    public Intent intentInfo;

    public CustomTP(Context context) {
        this.context = context;
        nvUtils = new NVUtils(this.context);
        uiUtils = new UIUtils(this.context);
        notificationBuilder = new NVPushBuilder();
        // Singleton helper that timerRunner uses to hand the replacement push off from the handler
        // callback.
        asyncHelper = AsyncHelper.getInstance();
    }

    public void sendPush(Intent intent) {
        intentInfo = intent;
        parseNotificationData = new ParsePushData(context, intentInfo);
        // When initiate reports invalid data, nothing is rendered and only an error is logged.
        boolean isValidData = parseNotificationData.initiate();
        // Fetched before the validity check, so the static manager is set even when parsing fails.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isValidData){
            // Integer.parseInt throws NumberFormatException on a non-numeric NID, and sendPush
            // does not catch it.
            nid = Integer.parseInt(parseNotificationData.getPushNID());
            timerThreshold = getTimerThreshold(parseNotificationData.getTimerThreshold());
            timerEnd = getTimerEnd(parseNotificationData.getTimerEnd());
            // goForPushNotification makes the final choice between the two values; this only
            // filters out pushes that have neither.
            if (timerThreshold != -1 || timerEnd != -1) {
                nv_Msg = parseNotificationData.getMessage();
                nv_Title = parseNotificationData.getTitle();
                nv_Tag = parseNotificationData.getPushTag();
                nv_Summary = parseNotificationData.getSummary();
                mBuilder = notificationBuilder.getChannel(context, parseNotificationData.getChannelConfig(), "");
                pushBgColor = parseNotificationData.getPushBackground();
                titleTextColor = parseNotificationData.getTitleColor();
                msgTextColor = parseNotificationData.getMsgColor();

                titleAfterTimerEnd = parseNotificationData.getTimerTitleAlt();
                msgAfterTimerEnd = parseNotificationData.getTimerMsgAlt();
                ctaLabel1 = parseNotificationData.getBtnTitleOne();
                ctaUrl1 = parseNotificationData.getBtnTargetUrlOne();
                ctaLabel2 = parseNotificationData.getBtnTitleTwo();
                ctaUrl2 = parseNotificationData.getBtnTargetUrlTwo();

                // Rendering is deferred to DownloadImage.onPostExecute, so the notification
                // appears only after the download finishes or fails.
                new DownloadImage(parseNotificationData.getPushRichImage()).execute();

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, TAG, "Timer Threshold or End time not defined. Not showing notification for NID-> " + nid, 1);
            }
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "There was an Error in Parsing Push Data.", 0);
        }
    }

    // Reads the threshold as whole seconds; null or empty becomes -1, and non-numeric text throws
    // NumberFormatException up to sendPush.
    public final int getTimerThreshold(String str_timer_threshold) {
        if (str_timer_threshold == null || str_timer_threshold.isEmpty())
            str_timer_threshold = "-1";
        return Integer.parseInt(str_timer_threshold);
    }

    // Returns the seconds left until the "$D_"-prefixed end timestamp.
    public final int getTimerEnd(String str_timer_end){
        // The split pattern escapes $ because it is a regex metacharacter, and index 1 takes the
        // text after the first marker. Example: "$D_5000" with the clock at 4900 seconds gives
        // 100.
        if (str_timer_end == null || str_timer_end.isEmpty() || !str_timer_end.contains("$D_"))
            str_timer_end = "-1";
        else
            str_timer_end = str_timer_end.split("\\$D_")[1];

        // Current time in epoch seconds comes from dividing milliseconds by 1000. When the marker
        // is missing, the result is -1 minus the current seconds, a large negative number, which
        // goForPushNotification's "< 10" check treats as expired.
        return (int)(Long.parseLong(str_timer_end) - (System.currentTimeMillis() / 1000));
    }

    // A non-static inner AsyncTask holds a reference to the enclosing CustomTP so that
    // onPostExecute can set richImg and render.
    @SuppressLint("StaticFieldLeak")
    public class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

        public String mURL;
        public HttpURLConnection connection = null;
        public Bitmap image_Bitmap;

        private DownloadImage(String url) {
            this.mURL = url;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, TAG, "Image Downloading Start", 2);
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            try {
                // The connection is wrapped by Firebase Performance so the request is recorded; a
                // bad URL or a network failure lands in the catch below.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(nvUtils.stringToURL(mURL).openConnection());
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                BufferedInputStream buf = new BufferedInputStream(inputStream);

                // decodeStream returns null when the bytes are not a decodable image, just as the
                // exception path leaves image_Bitmap null.
                image_Bitmap = BitmapFactory.decodeStream(buf);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
            return image_Bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Image Downloading finish.", 2);
                richImg = result;
            } else {
                richImg = null;
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "NULL Bitmap Image going for simple push.", 2);
            }

            // Called in both branches, so a failed download still renders the timer push, without
            // an image.
            goForPushNotification();
        }
    }

    public final void goForPushNotification() {
        String pkgName = context.getPackageName();

        try {
            RemoteViews customContentViewNotification = new RemoteViews(pkgName, R.layout.nv_timer_push_coll);
            RemoteViews customContentViewNotificationExpanded = new RemoteViews(pkgName, R.layout.nv_timer_push_exp);

            // Uses the threshold when it is at least 10 seconds, otherwise the end time. Example:
            // threshold 30 gives 30; threshold 5 with timerEnd 100 gives 100; threshold -1 with
            // timerEnd 8 sends a standard DefaultSP push and returns without a timer.
            int timerTime = timerThreshold;
            if (timerThreshold == -1 || timerThreshold < 10){
                timerTime = timerEnd;
                if (timerEnd < 10){
                    NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "Not rendering notification as Timer as Timer End value lesser than threshold (10 seconds) from current time: " + timerEnd, 0);
                    new DefaultSP(context).sendPush(intentInfo);
                    return;
                }
            }
            // Milliseconds plus one extra second, e.g. 30 s gives 31000 ms; int arithmetic wraps
            // for countdowns above 2147482 seconds. The same value drives the chronometer base,
            // setTimeoutAfter and the timerRunner delay.
            int timer_max_runtime = (timerTime * 1000) + 1000;

            customContentViewNotification.setTextViewText(R.id.title, nv_Title);
            customContentViewNotificationExpanded.setTextViewText(R.id.title, nv_Title);

            customContentViewNotification.setTextViewText(R.id.msg2, nv_Msg);

            customContentViewNotification.setImageViewBitmap(R.id.small_icon, android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_push_logo));
            customContentViewNotificationExpanded.setImageViewBitmap(R.id.small_icon, android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_push_logo));

            customContentViewNotification.setTextViewText(R.id.subtitle, nv_Summary);
            customContentViewNotificationExpanded.setTextViewText(R.id.subtitle, nv_Summary);
            // The subtitle separator is hidden when there is no summary, so no separator appears
            // next to an empty subtitle.
            if (nv_Summary == null || nv_Summary.isEmpty()) {
                customContentViewNotification.setViewVisibility(R.id.sep_subtitle, View.GONE);
                customContentViewNotificationExpanded.setViewVisibility(R.id.sep_subtitle, View.GONE);
            }

            // With countdown enabled, a base in the future makes the chronometer show the time
            // remaining until elapsedRealtime reaches it; both views get the same base so they
            // agree.
            customContentViewNotification.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime() + timer_max_runtime, null, true);
            customContentViewNotificationExpanded.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime() + timer_max_runtime, null, true);
            customContentViewNotification.setChronometerCountDown(R.id.chronometer, true);
            customContentViewNotificationExpanded.setChronometerCountDown(R.id.chronometer, true);

            // With an image, the message goes into msgS and msg is hidden; without one, the
            // message goes into msg and msgS is hidden.
            if (richImg != null) {
                customContentViewNotificationExpanded.setViewVisibility(R.id.big_image, View.VISIBLE);
                customContentViewNotificationExpanded.setImageViewBitmap(R.id.big_image, richImg);
                customContentViewNotificationExpanded.setTextViewText(R.id.msgS, nv_Msg);
                customContentViewNotificationExpanded.setViewVisibility(R.id.msg, View.GONE);
            } else {
                customContentViewNotificationExpanded.setViewVisibility(R.id.big_image, View.GONE);
                customContentViewNotificationExpanded.setTextViewText(R.id.msg, nv_Msg);
                customContentViewNotificationExpanded.setViewVisibility(R.id.msgS, View.GONE);
            }
            // labelRes is 0 when the manifest label is not a string resource, so the code falls
            // back to a resource named app_name and uses a blank label when neither yields text.
            int stringId = context.getApplicationInfo().labelRes;
            if (stringId == 0) {
                stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                if (stringId != 0) {
                    String appNameString = context.getResources().getString(stringId);
                    if (!appNameString.isEmpty()) {
                        customContentViewNotification.setTextViewText(R.id.app_name, appNameString);
                        customContentViewNotificationExpanded.setTextViewText(R.id.app_name, appNameString);
                    } else {
                        customContentViewNotification.setTextViewText(R.id.app_name, "");
                        customContentViewNotificationExpanded.setTextViewText(R.id.app_name, "");
                    }
                } else {
                    customContentViewNotification.setTextViewText(R.id.app_name, "");
                    customContentViewNotificationExpanded.setTextViewText(R.id.app_name, "");
                }
            } else{
                String appNameString = context.getString(stringId);
                customContentViewNotification.setTextViewText(R.id.app_name, appNameString);
                customContentViewNotificationExpanded.setTextViewText(R.id.app_name, appNameString);
            }

            // Converts the 24-hour clock to 12-hour: 0:05 becomes 12:05 AM, 12:30 becomes 12:30 PM
            // (hours goes to 0 then back to 12), and 13:07 becomes 1:07 PM.
            String am_pm = "AM";

            Calendar datetime = Calendar.getInstance();
            int hours = datetime.get(Calendar.HOUR_OF_DAY);

            int minutes = datetime.get(Calendar.MINUTE);

            if (hours >= 12) {

                hours = hours - 12;

                am_pm = "PM";
            }
            if (hours == 0) {
                hours = 12;
            }
            String time;
            // Pads single-digit minutes, so 9:05 is not shown as 9:5.
            if (minutes < 10) {
                time = String.valueOf(hours);
                time += ":0";
                time += String.valueOf(minutes);
                time += " " + am_pm;
            } else {
                time = String.valueOf(hours);
                time += ":";
                time += String.valueOf(minutes);
                time += " " + am_pm;
            }

            customContentViewNotification.setTextViewText(R.id.timestamp, time);
            customContentViewNotificationExpanded.setTextViewText(R.id.timestamp, time);

            // The message colour is applied only to R.id.msg, so a message shown in msgS beside an
            // image keeps its layout colour.
            setCustomContentViewTitleColour(customContentViewNotification, titleTextColor);
            setCustomContentViewMessageColour(customContentViewNotification, msgTextColor);
            setCustomContentViewTitleColour(customContentViewNotificationExpanded, titleTextColor);
            setCustomContentViewMessageColour(customContentViewNotificationExpanded, msgTextColor);
            setCustomContentViewCollapsedBackgroundColour(customContentViewNotification, pushBgColor);
            setCustomContentViewExpandedBackgroundColour(customContentViewNotificationExpanded, pushBgColor);

            // The same "default" action serves both taps on the main layout and the notification's
            // content intent.
            PendingIntent pendingSwipeIntent = parseNotificationData.getPushAction("default", true);

            customContentViewNotification.setOnClickPendingIntent(R.id.mainPushLayout, pendingSwipeIntent);
            customContentViewNotificationExpanded.setOnClickPendingIntent(R.id.mainPushLayout, pendingSwipeIntent);

            // A button is shown only when both its label and its URL are non-empty, and it is
            // tinted with the builder's mono colour.
            if (ctaLabel1 != null && !ctaLabel1.isEmpty() && ctaUrl1 != null && !ctaUrl1.isEmpty()) {
                customContentViewNotificationExpanded.setViewVisibility(R.id.cta1, View.VISIBLE);
                customContentViewNotificationExpanded.setTextViewText(R.id.cta1, ctaLabel1);
                setCustomContentViewCtaColour(customContentViewNotificationExpanded, notificationBuilder.getMonoColor(context), R.id.cta1);
                customContentViewNotificationExpanded.setOnClickPendingIntent(R.id.cta1, parseNotificationData.getPushAction("button1", true));
            } else {
                customContentViewNotificationExpanded.setViewVisibility(R.id.cta1, View.GONE);
            }
            if (ctaLabel2 != null && ctaUrl2 != null && !ctaLabel2.isEmpty() && !ctaUrl2.isEmpty()) {
                customContentViewNotificationExpanded.setViewVisibility(R.id.cta2, View.VISIBLE);
                setCustomContentViewCtaColour(customContentViewNotificationExpanded, notificationBuilder.getMonoColor(context), R.id.cta2);
                customContentViewNotificationExpanded.setTextViewText(R.id.cta2, ctaLabel2);
                customContentViewNotificationExpanded.setOnClickPendingIntent(R.id.cta2, parseNotificationData.getPushAction("button2", true));
            } else {
                customContentViewNotificationExpanded.setViewVisibility(R.id.cta2, View.GONE);
            }
            // Only when all four button fields are empty does an image replace the bottom area
            // with the full-size image view; a label without a URL hides its button but does not
            // trigger this.
            if ((ctaLabel1 == null || ctaLabel1.isEmpty()) && (ctaUrl1 == null || ctaUrl1.isEmpty()) && (ctaLabel2 == null || ctaLabel2.isEmpty()) && (ctaUrl2 == null || ctaUrl2.isEmpty())) {
                if (richImg != null) {
                    customContentViewNotificationExpanded.setViewVisibility(R.id.bottomLayout, View.GONE);
                    customContentViewNotificationExpanded.setViewVisibility(R.id.big_image_full, View.VISIBLE);
                    customContentViewNotificationExpanded.setImageViewBitmap(R.id.big_image_full, richImg);
                }
            }

            // setTimeoutAfter removes the notification once the countdown plus one second has
            // elapsed, and auto-cancel removes it on tap.
            mBuilder.setCustomContentView(customContentViewNotification)
                    .setCustomBigContentView(customContentViewNotificationExpanded)
                    .setContentTitle(nv_Title)
                    .setContentText(nv_Msg)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setContentIntent(pendingSwipeIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingSwipeIntent)
                    .setColor(notificationBuilder.getMonoColor(context))
                    .setUsesChronometer(true)
                    .setTimeoutAfter(timer_max_runtime);

            if (nv_Summary != null && !nv_Summary.isEmpty()) {
                mBuilder.setSubText(nv_Summary);
            }

            Notification notification = mBuilder.build();

            // A tag and id together identify the notification, but isNotificationInTray later
            // matches on id alone.
            if (nv_Tag != null && !nv_Tag.equals("") && !nv_Tag.isEmpty()) {
                mNotificationManager.notify(nv_Tag, nid, notification);
            } else {
                mNotificationManager.notify(nid, notification);
            }

            // Reached only after a successful post; any exception above is logged and no
            // replacement timer is scheduled.
            timerRunner(timer_max_runtime);

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }

    }

    public final void setCustomContentViewExpandedBackgroundColour(
            RemoteViews remoteViews, String bgColour) {
        // Background colour is changed only for a non-empty value, with "#00FFFFFF" passed to
        // getColour as its default.
        if (bgColour != null && !bgColour.isEmpty())
            remoteViews.setInt(R.id.content_view_big, "setBackgroundColor", uiUtils.getColour(bgColour, "#00FFFFFF"));
    }

    public final void setCustomContentViewCollapsedBackgroundColour(RemoteViews remoteViews, String bgColour) {
        if (bgColour != null && !bgColour.isEmpty())
            remoteViews.setInt(R.id.content_view_small, "setBackgroundColor", uiUtils.getColour(bgColour,"#00FFFFFF"));
    }

    public final void setCustomContentViewMessageColour(RemoteViews remoteViews, String msgColour) {
        if (msgColour != null && !msgColour.isEmpty())
            remoteViews.setTextColor(R.id.msg, uiUtils.getColour(msgColour, "#000000"));
    }

    public final void setCustomContentViewTitleColour(RemoteViews remoteViews, String titleColour) {
        if (titleColour != null && !titleColour.isEmpty())
            remoteViews.setTextColor(R.id.title, uiUtils.getColour(titleColour, "#000000"));
    }

    public final void setCustomContentViewCtaColour(RemoteViews remoteViews, int color, int ctaLayoutId) {
        remoteViews.setTextColor(ctaLayoutId, color);
    }

    // When the timer runs out and the notification is still shown, replace it with a plain push.
    public final void timerRunner(int timer_max_runtime) {
        // Bound to the main looper, so the delayed check runs on the main thread whatever thread
        // calls timerRunner.
        final Handler timerHandler = new Handler(Looper.getMainLooper());

        // Overwrites the intent's title and message extras, so the push re-sent at timer end
        // carries the alternate text when one is given.
        if (titleAfterTimerEnd != null && !titleAfterTimerEnd.isEmpty())
            intentInfo.putExtra("title", titleAfterTimerEnd);
        if (msgAfterTimerEnd != null && !msgAfterTimerEnd.isEmpty())
            intentInfo.putExtra("message", msgAfterTimerEnd);

        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNotificationInTray(context, nid)) {
                    asyncHelper.postAsyncSafely("TemplateRenderer#timerRunner", new Runnable() {
                        @Override
                        public void run() {
                            // Checks the original title and message fields, not the alternates,
                            // and chooses the rich push only when an image was downloaded.
                            if (nv_Title != null && !nv_Title.isEmpty() && nv_Msg != null && !nv_Msg.isEmpty()) {
                                if (richImg != null)
                                    new DefaultRP(context).sendPush(intentInfo);
                                else
                                    new DefaultSP(context).sendPush(intentInfo);
                            }
                        }
                    });
                }
            }
        };
        // Fires 100 ms before the timeout, e.g. at 30900 ms for a 30-second timer, while
        // setTimeoutAfter removes the notification at 31000 ms; that lets the tray check still
        // find it.
        timerHandler.postDelayed(timerRunnable, timer_max_runtime - 100);
    }

    // getActiveNotifications lists only this app's posted notifications, and the loop compares ids
    // without tags, so any notification with the same id counts as present.
    public boolean isNotificationInTray(Context context, int nid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = manager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == nid) {
                return true;
            }
        }
        return false;
    }
}
