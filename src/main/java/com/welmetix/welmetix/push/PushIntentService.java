/*
 * Takes a queued push intent, parses it through ParsePushData, and either defers it with an alarm
 * or shows it as the notification style its payload type selects. onHandleWork fills the shared
 * fields (ids, texts, buttons, icons, channel data) first, and every renderer reads them
 * afterward, so any renderer must run only after that parse. Types that carry images start
 * AsyncTask downloads, and their completion callbacks post or re-post the notification, falling
 * back to the standard layout when no usable image arrives. Nested receivers queue deferred pushes
 * back to the service and cancel the sticky notification. A views stat is sent once rendering has
 * started.
 */
package com.welmetix.welmetix.push;

import static androidx.core.app.NotificationCompat.PRIORITY_HIGH;
import static androidx.core.app.NotificationCompat.PRIORITY_LOW;
import static com.welmetix.welmetix.internal.NVLogger.LogLevel.ERROR;
import static com.welmetix.welmetix.internal.NVLogger.LogLevel.INFO;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.badger.ShortcutBadger;
import com.welmetix.welmetix.center.NVPushAmplification;
import com.welmetix.welmetix.downloaders.BitmapImageTask;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVPreferenceManager;
import com.welmetix.welmetix.push.crousel.CarouselPN;
import com.welmetix.welmetix.push.rate.RatingPN;
import com.welmetix.welmetix.push.rich.CustomRP1;
import com.welmetix.welmetix.push.timer.CustomTP;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work runs on JobIntentService's background thread. The fields hold the current push's parsed
 * data, and the next onHandleWork on the same instance overwrites them. Callbacks posted from one
 * push therefore see whatever values the instance holds at the moment they run.
 */
public class PushIntentService extends JobIntentService {

   /**
    * Log tag shared by the service and its non-static inner tasks. StickyPushCloseReceiver
    * declares its own.
    */
   public final String TAG = "NV-PIS";

   /**
    * Assigned by generateNotification and by sendStickyNotification. The icon runnable and
    * iconImageAsync keep a reference to it so they can rebuild and re-post with a new large icon.
    */
   public NotificationCompat.Builder mBuilder;
   public String nid, sid, message, title, type, summary, bigURL, tag;
   public String btnTitleOne, btnUrlOne, btnTitleTwo, btnUrlTwo, channelDataStr;
   /**
    * Static so that StickyPushCloseReceiver cancels the same ID that sendStickyNotification posts
    * under. Because the ID is fixed, each new sticky push replaces the one before it.
    */
   public static int stickyNotificationID = 1123;
   public Bitmap nv_appIcon;
   public Notification notification;
   /**
    * Stays null unless the payload carries a non-empty stats_url. sendStats chooses its
    * SendStatsClass constructor based on this field.
    */
   public String stats_url = null;
   /**
    * A nonzero value from the payload makes onHandleWork defer the push instead of showing it.
    * showAfterXMillis multiplies it by 1000, so it is counted in seconds.
    */
   public long time = 0;
   /**
    * Read from the "notiID" extra. Bundle.getInt gives 0 when the key is absent. It is used only
    * to cancel a posted notification when the push is deferred.
    */
   public int notiID = 0;
   public String toneResource, nv_journeyInfo;
   public Context context;
   /**
    * Collects the push nid and the formatted payload. Several log calls receive it so that their
    * messages carry this push's context.
    */
   public JSONObject jsonLogs;
   public NVUtils nvUtils;
   public NotificationManager mNotificationManager;
   public NVPushBuilder nvBuilder;
   public ParsePushData parsePushData;

   @Override
   public void onHandleWork(Intent intent) {
      // The service itself acts as the context. Inner tasks and runnables read this field rather
      // than their own.
      context = PushIntentService.this;
      nvUtils = new NVUtils(context);
      nvBuilder = new NVPushBuilder();
      // Nothing else in this method runs unless initiate() returns true. When it returns false,
      // only Error9 is logged and no notification, badge or stat is produced.
      parsePushData = new ParsePushData(context, intent);
      jsonLogs = new JSONObject();
      boolean initiate = parsePushData.initiate();
      if (initiate) {
         nid = parsePushData.getPushNID();
         sid = parsePushData.getSid();
         time = parsePushData.getTime();
         tag = parsePushData.getPushTag();
         nv_journeyInfo = parsePushData.getJourneyInfo();
         nv_appIcon = parsePushData.getAppIcon();
         type = parsePushData.getPushType();
         bigURL = parsePushData.getPushRichImage();
         toneResource = parsePushData.getSoundResName();
         summary = parsePushData.getSummary();
         message = parsePushData.getMessage();
         title = parsePushData.getTitle();
         btnTitleOne = parsePushData.getBtnTitleOne();
         btnUrlOne = parsePushData.getBtnTargetUrlOne();
         btnTitleTwo = parsePushData.getBtnTitleTwo();
         btnUrlTwo = parsePushData.getBtnTargetUrlTwo();
         channelDataStr = parsePushData.getChannelData();
         // This field is declared with the sticky-push fields further down. The large-icon
         // runnable in generateNotification reads it.
         pushBigIcon = parsePushData.getPushBigIcon();

         // isSilent arrives as a string. A missing value keeps 0. A non-numeric value, or missing
         // extras, throws; the throw is logged as Error51 and the value stays 0, so the push is
         // treated as visible.
         int is_nv_silent_push = 0;
         try {
            String SilentPushValue = intent.getExtras().getString("isSilent");
            if (SilentPushValue != null)
               is_nv_silent_push = Integer.parseInt(SilentPushValue);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error51 = " + e, 0);
         }

         // The log context is filled before any rendering, so later log calls that pass jsonLogs
         // include the nid and the payload.
         try {
            jsonLogs.put("PUSH-NID", nid);
            jsonLogs.put("Payload", nvUtils.formatIntentData(intent.getExtras(), false));
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error1 = " + e, 0);
         }
         try {
            notiID = intent.getExtras().getInt("notiID");
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error2 = " + e, 0);
         }
         // The manager is fetched here because both the deferral branch and the renderers need it.
         mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

         // Deferral path. TIME is removed so that the intent handed to the alarm no longer carries
         // it. Any notification already posted under tag and notiID is cancelled, and the method
         // returns before the badge, the receive time and stats are touched.
         if (time != 0) {
            intent.removeExtra("TIME");
            showAfterXMillis(time, context, intent);
            try {
               mNotificationManager.cancel(tag, notiID);
            } catch (Exception e) {
               NVLogger.nv_log(context, ERROR, TAG, "Error3 = " + e, 0);
            }
            return;

         } else {
            NVPreferenceManager manager = new NVPreferenceManager(PushIntentService.this);
            // The badge count is read, incremented and written back before it is shown. For
            // example, a stored 4 becomes 5, and 5 is what ShortcutBadger receives.
            manager.writeP("hitNotificationsApi", true);
            int badge_count = manager.readP().getInt("badge_count", 0);
            badge_count += 1;
            manager.writeP("badge_count", badge_count);

            // The old receive time is deleted and then rewritten, so the stored value always comes
            // from this push.
            if (manager.readP().contains("nvLastPushRecTime"))
               manager.deleteP("nvLastPushRecTime");

            manager.writeP("nvLastPushRecTime", DateUtils.getDateWithAdditionalHrs(null));

            // A final copy is needed because the anonymous Runnable below can only capture
            // effectively final locals.
            final int finalBadge_count = badge_count;
            try {
               nvUtils.deleteStoredFile("nv_push_notifications.txt");
            } catch (Exception e) {
               NVLogger.nv_log(ERROR, TAG, "Error4 = " + e, 0);
            }

            // onHandleWork runs on a worker thread. The badge update is therefore posted to the
            // main looper, and this method does not wait for it.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
               @Override
               public void run() {
                  try {
                     ShortcutBadger.applyCount(PushIntentService.this.context, finalBadge_count);
                  } catch (Exception e) {
                     NVLogger.nv_log(context, ERROR, TAG, "Error5 = " + e, 0);
                  }
               }
            });

            //Get StatsUrl from Push
            try {
               // An absent or empty stats_url leaves the field unchanged, and sendStats then uses
               // the constructor without a URL.
               if (intent.getExtras().containsKey("stats_url")) {
                  String stats_url_temp = intent.getExtras().getString("stats_url");
                  if (stats_url_temp != null && !stats_url_temp.isEmpty()) {
                     stats_url = stats_url_temp;
                  }
               }
            } catch (Exception e) {
               NVLogger.nv_log(context, ERROR, TAG, "Error6 = " + e, 0);
            }

            // A silent push (isSilent nonzero) ends here. The badge and receive time are already
            // updated, but nothing is displayed and no stat is sent.
            if (is_nv_silent_push == 0) {
               // A null or empty nid also suppresses both display and stats, because
               // generateNotification later needs nid as the numeric notification ID.
               if (nid != null && !nid.isEmpty()) {
                  // The nid is stored for the amplification logic before any rendering starts,
                  // even for types that end up showing nothing.
                  new NVPushAmplification(this).storePushDataInPrefForAmplify(nid);
                  String actionParams = null;

                  //--------------------------actionParams----------------------------Start
                  try {
                     actionParams = intent.getExtras().getString("actionParams");
                  } catch (Exception e) {
                     NVLogger.nv_log(context, ERROR, TAG, "Error8 = " + e, 0);
                  }
                  // A null type falls back to a standard notification. A known type goes through
                  // the switch. Type "4" only logs, and any other value shows nothing, yet both
                  // still reach sendStats below.
                  if (type != null) {
                     switch (type) {
                        case "1":
                           generateNotification(context, intent, null, nid, sid, actionParams);
                           break;

                        case "2":
                           // Type "2" becomes rich only when an image URL is present. For example,
                           // bigURL "" leaves ty at 0 and produces a standard push, while a
                           // non-empty URL sets ty to 1 and goes to generateRichNotification.
                           int ty = 0;
                           if (bigURL != null && !bigURL.isEmpty()) {
                              ty = 1;
                           }
                           switch (ty) {
                              case 0:
                                 generateNotification(context, intent, null, nid, sid, actionParams);
                                 break;

                              case 1:
                                 generateRichNotification(context, intent, nid, sid, actionParams);
                                 break;
                           }
                           break;

                        case "11":
                           showStickyPush();
                           break;

                        case "3":
                        case "6":
                           generateCarouselPush(context, intent, type, parsePushData);
                           break;

                        case "13":
                           // The timer layout is used only on API 24 (N) and later. Older devices
                           // get the standard layout with the same texts.
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                              new CustomTP(context).sendPush(intent);
                           } else {
                              generateNotification(context, intent, null, nid, sid, actionParams);
                           }
                           break;

                        case "5":
                           GifPN.getInstance(context).init(intent, parsePushData);
                           break;

                        case "7":
                           new CustomRP1(context).sendPush(intent);
                           break;

                        case "8":
                           new RatingPN(context, intent).initiate();
                           break;

                        case "4":
                           NVLogger.nv_log(context, INFO, TAG, "PushGCM-Message: Modal Push currently not available..", 1);
                           break;

                        default:
                           break;
                     }
                  } else {
                     generateNotification(context, intent, null, nid, sid, actionParams);
                  }

                  // The stat is sent right after a renderer is started, not after it finishes. For
                  // image types it can therefore go out while downloads are still pending, or even
                  // when the download later falls back to standard.
                  sendStats(context, nid, sid);
               }
            }
         }
      } else {
         NVLogger.nv_log(context, ERROR, TAG, "Error9 = Error in Parsing payload ", 0);
      }
   }

   /**
    * A stats_url equal to the literal string "null" counts as absent, the same as null or empty.
    * Every call reports the event name "views".
    */
   public final void sendStats(Context ctx, String nid, String sid) {
      if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
         new SendStatsClass(ctx, nid, sid, "views", "", "", stats_url).sendStats();
      } else {
         new SendStatsClass(ctx, nid, sid, "views", "", "").sendStats();
      }
   }

   /**
    * timeInMillis is treated as seconds: a value of 60 sets the alarm 60 * 1000 = 60000 ms after
    * now. The alarm's broadcast reaches DeferredPushReceiver, which queues the push to this service
    * again. The request code is the current time truncated to int, so two deferred pushes get
    * distinct PendingIntents and one does not replace the other.
    */
   public final void showAfterXMillis(long timeInMillis, final Context context, Intent intent) {
      AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      PendingIntent pendingIntent;
      // The same intent, with all its extras, is retargeted at DeferredPushReceiver. When the
      // alarm fires, the whole payload comes back.
      intent.setClass(context, DeferredPushReceiver.class);
      // From API 23 (M) the PendingIntent is created with FLAG_IMMUTABLE. Below that no flag is
      // passed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
      } else {
         pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, 0);
      }

      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);

      // RTC_WAKEUP counts from wall-clock time and wakes the device. From API 19 on, set() is
      // inexact, so delivery can come later than the computed time.
      if (alarmManager != null) {
         alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timeInMillis * 1000), pendingIntent);
      }
   }

   /**
    * Builds and posts the standard notification under nid, then posts a runnable to the main
    * looper that may re-post it with a different large icon. A non-null bStyle replaces the
    * BigTextStyle, which is how the rich path reuses this method. Any exception, including a
    * non-numeric nid or a null button title or URL, is logged as Error11 and leaves the
    * notification unposted.
    */
   public void generateNotification(Context context, Intent intent, NotificationCompat.Style bStyle, String nid, String sid, String actionParams) {
      try {
         NVLogger.nv_log(context, INFO, TAG, "Going for Standard Push", 1);

         // This local builder shadows the nvBuilder field for the rest of the method.
         NVPushBuilder nvBuilder = new NVPushBuilder();
         // The current time truncated to int. The runnable passes it to iconImageAsync as its
         // notiID.
         int dynamicIcon = (int) System.currentTimeMillis();
         mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         // The channel-specific builder is built from the payload's channel data. Every setting
         // below is applied on top of it.
         mBuilder = nvBuilder.getChannel(context, channelDataStr, "");
         mBuilder.setContentTitle(title)
             .setContentText(message)
             .setLargeIcon(nv_appIcon)
             .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
             .setAutoCancel(true)
             .setPriority(PRIORITY_HIGH)
             .setOnlyAlertOnce(true);

         // Adding a Summary
         if (summary != null && !summary.isEmpty()) {
            mBuilder.setSubText(summary);
         }

         // Small icon lookup. First the string resource nv_monoImageName is read and the drawable
         // it names is looked up; when either is missing, the drawable sm_push_logo is used. For
         // example, nv_monoImageName "ic_mono" with an existing ic_mono drawable uses ic_mono.
         // When neither drawable exists, no small icon is set.
         Boolean checkDrawable = false;
         int monoImageValue = context.getResources().getIdentifier("nv_monoImageName",
             "string", context.getPackageName());

         if (monoImageValue != 0) {
            String mnoImageName = context.getString(monoImageValue);
            int monoImageId = context.getResources().getIdentifier(mnoImageName, "drawable",
                context.getPackageName());
            if (monoImageId != 0) {
               mBuilder.setSmallIcon(monoImageId);
            } else {
               checkDrawable = true;
            }
         } else {
            checkDrawable = true;
         }

         if (checkDrawable == true) {
            int getImgResID = context.getResources().getIdentifier("sm_push_logo", "drawable",
                context.getPackageName());

            if (getImgResID != 0) {
               mBuilder.setSmallIcon(getImgResID);
            }
         }

         // The accent color comes from the app's push_small_icon_background color resource. A
         // fixed fallback color is used when that resource is absent or fails to load.
         int nv_smallIcon_color = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
         if (nv_smallIcon_color == 0) {
            mBuilder.setColor(Color.parseColor("#a03844"));
         } else {
            try {
               int getColor = context.getResources().getColor(nv_smallIcon_color);
               mBuilder.setColor(getColor);
            } catch (Exception e) {
               mBuilder.setColor(Color.parseColor("#a03844"));
            }
         }

         // Vibration depends on the intent extras, and sound on the tone resource name parsed
         // earlier.
         mBuilder = nvBuilder.getVibration(context, mBuilder, intent.getExtras());
         mBuilder.setSound(nvBuilder.getRingtone(context, toneResource));
         notification = mBuilder.build();

         // The tap action is attached first. Each button is added only when both its title and its
         // URL are non-empty, so a button with a title but no URL is skipped.
         PendingIntent resultPendingIntent = parsePushData.getPushAction("default", true);
         mBuilder.setContentIntent(resultPendingIntent);

         if (!btnTitleOne.equals("") && !btnUrlOne.equals("")) {
            resultPendingIntent = parsePushData.getPushAction("button1", true);
            mBuilder.addAction(0, btnTitleOne, resultPendingIntent);
         }

         if (!btnTitleTwo.equals("") && !btnUrlTwo.equals("")) {
            resultPendingIntent = parsePushData.getPushAction("button2", true);
            mBuilder.addAction(0, btnTitleTwo, resultPendingIntent);
         }

         // Setting a style replaces the BigTextStyle set above, so a rich push shows its picture
         // instead of the expanded text.
         if (bStyle != null) {
            mBuilder.setStyle(bStyle);
         }

         notification = mBuilder.build();

         // With a non-empty tag, the notification is posted under the pair of tag and nid. For
         // example, tag "promo" and nid "1052" post under ("promo", 1052). A later post with the
         // same pair replaces this one, which is how the icon step updates it in place.
         if (tag != null && !tag.equals("") && !tag.isEmpty()) {
            mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
         } else {
            mNotificationManager.notify(Integer.parseInt(nid), notification);
         }

         // Getting the Icon
         try {
            // Final locals fix the builder, tag and icon value as they are now. The runnable and
            // iconImageAsync then use these even if a later push changes the fields.
            final NotificationCompat.Builder mBuilder = PushIntentService.this.mBuilder;
            final String tag = PushIntentService.this.tag;
            final String pushBigIcon = PushIntentService.this.pushBigIcon;
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
               @Override
               public void run() {
                  Boolean setDefault = false;
                  // pushBigIcon must be non-null, and "" means no icon. A name ending in .jpg,
                  // .jpeg or .png is downloaded. Any other name is looked up as a drawable.
                  // Anything that matches neither falls back to the app icon, as with "banner.png"
                  // versus a drawable name such as "promo_icon".
                  if (!pushBigIcon.equals("")) {
                     String iconPath = pushBigIcon;
                     int resId = context.getResources().getIdentifier(iconPath, "drawable", context.getPackageName());
                     if (iconPath.endsWith(".jpg") || iconPath.endsWith(".jpeg") || iconPath.endsWith(".png")) {
                        // The task receives the same builder and manager, and it is given nid and
                        // tag so that its re-post replaces the notification posted above.
                        iconImageAsync iconTask = new iconImageAsync(mBuilder, mNotificationManager, dynamicIcon);
                        iconTask.nid = nid;
                        iconTask.tag = tag;
                        iconTask.execute(new String[]{iconPath});

                     } else {
                        // A drawable resource is decoded and posted at once, on the main thread,
                        // with no download.
                        if (resId != 0) {
                           // Device Image
                           Bitmap btmap = BitmapFactory.decodeResource(context.getResources(), resId);
                           mBuilder.setLargeIcon(btmap);
                           notification = mBuilder.build();
                           if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                              mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                           } else {
                              mNotificationManager.notify(Integer.parseInt(nid), notification);
                           }

                        } else {
                           NVLogger.nv_log(INFO, TAG, "\"icon\" key not found in Payload. So, "
                               + "AppIcon will be displayed.", 0, jsonLogs);
                           setDefault = true;
                        }
                     }
                  } else {
                     NVLogger.nv_log(INFO, TAG, "Value in \"icon\" key is not a URL nor "
                         + "Drawable. So, AppIcon will be displayed.", 0, jsonLogs);
                     setDefault = true;
                  }

                  // The fallback re-posts with the app icon, which is the same large icon set
                  // before the first post.
                  if (setDefault == true) {
                     mBuilder.setLargeIcon(nv_appIcon);
                     notification = mBuilder.build();
                     if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                        mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                     } else {
                        mNotificationManager.notify(Integer.parseInt(nid), notification);
                     }
                  }
               }
            });

         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error10 = " + e, 0);
         }

      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error11 = " + e, 0);
      }
   }

   /**
    * Builds a BigPictureStyle and hands it to generateNotification, either with a picture loaded
    * from storage or after a download. The summary text depends on the API level. For example,
    * with message "Sale" and summary "50% off", API 26 shows "Sale" and API 23 shows "50% off".
    */
   public final void generateRichNotification(Context ctx, Intent intent, String nid, String sid, String actionParamsArray) {
      String msgStr = intent.getStringExtra("message");
      String richText = intent.getStringExtra("summary");
      NotificationCompat.BigPictureStyle bigPicNotiStyle = new NotificationCompat.BigPictureStyle();

      // Above API 23 only the message is used. On API 23 and below, the summary is preferred and
      // the message is the fallback.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
         if ((msgStr != null && !msgStr.isEmpty())) {
            bigPicNotiStyle.setSummaryText("" + msgStr);
         }
      } else {
         if ((richText != null && !richText.isEmpty())) {
            bigPicNotiStyle.setSummaryText("" + richText);
         } else if ((msgStr != null && !msgStr.isEmpty())) {
            bigPicNotiStyle.setSummaryText("" + msgStr);
         }
      }

      // An image already saved to internal storage is used directly, otherwise it is downloaded
      if (intent.hasExtra("bigImgBitmap")) {
         String bigImgFN = intent.getStringExtra("bigImgBitmap");
         // The file name is one the carousel path saved into "CrouselFolder". This branch renders
         // from that saved file.
         Bitmap bmp = nvUtils.loadBitmapFromInternalStorage(bigImgFN, "CrouselFolder");
         bigPicNotiStyle.bigPicture(bmp);

         generateNotification(ctx, intent, bigPicNotiStyle, nid, sid, actionParamsArray);

      } else {
         // The URL here is read from the "bigUrl" extra of the intent, not from the parsed bigURL
         // field that selected this path.
         String imageUrl = intent.getStringExtra("bigUrl");
         // The download runs on AsyncTask's default executor. The notification appears only when
         // onPostExecute runs.
         new BigStyleAsync(bigPicNotiStyle, ctx, intent, nid, sid, actionParamsArray).execute(imageUrl);
      }
   }

   /**
    * Carries the style and the generateNotification arguments across the download, so the
    * notification can be built on the main thread once a bitmap, or null, is available.
    */
   @SuppressLint("StaticFieldLeak")
   public class BigStyleAsync extends AsyncTask<String, Void, Bitmap> {
      public NotificationCompat.BigPictureStyle notiStyle;
      public Intent intent;
      public String nid, sid, actionParamsArray;
      public Context context;

      public BigStyleAsync(NotificationCompat.BigPictureStyle notiStyle, Context context, Intent intent, String nid, String sid, String actionParamsArray) {
         this.notiStyle = notiStyle;
         this.context = context;
         this.intent = intent;
         this.nid = nid;
         this.sid = sid;
         this.actionParamsArray = actionParamsArray;
      }

      @Override
      public Bitmap doInBackground(String... params) {
         String imageURL = params[0];
         Bitmap bmImage = null;

         InputStream in = null;
         try {
            in = FirebasePerfUrlConnection.openStream(new URL(imageURL));
            bmImage = BitmapFactory.decodeStream(in);
         } catch (IOException e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error14 = " + e, 0, jsonLogs);
         }

         return bmImage;
      }

      @Override
      public void onPostExecute(Bitmap result) {
         super.onPostExecute(result);
         // When the download fails or decodes to null, the notification is still posted, only
         // without a style.
         if (result != null) {
            notiStyle.bigPicture(result);
            generateNotification(context, intent, notiStyle, nid, sid, actionParamsArray);

         } else {
            NVLogger.nv_log(context, INFO, TAG, "RichImage is not downloaded. So, "
                + "displayed as Standard.", 0, jsonLogs);
            generateNotification(context, intent, null, nid, sid, actionParamsArray);
         }
      }
   }

   /**
    * Clears the stored files for this nid and resolves the carousel icon into slot 0. It then
    * either starts the image download or falls back to a standard notification. Once the download
    * starts, its callback makes the final choice between standard, rich and carousel.
    */
   public void generateCarouselPush(Context mContext, Intent intent, String type, ParsePushData parsePushData) {
      // Only slot 0 is written in this method, with the carousel's icon. The array is passed along
      // to the storage step.
      Bitmap[] nv_crouselIconBitmap = new Bitmap[9999];
      // The nid field is overwritten from the intent extra. The file names and every later post
      // use this value.
      if (intent.hasExtra("nid")) {
         nid = intent.getStringExtra("nid");
      }
      // The file names are keyed by nid. For example, nid "77" gives "crousel_file_custom_77.txt"
      // and "crousel_file_icon_77.txt".
      final String nv_crouselFileName = "crousel_file_custom_" + nid + ".txt";
      final String nv_crouselIconFileName = "crousel_file_icon_" + nid + ".txt";

      try {
         // Files left over from an earlier push with the same nid are removed before new ones are
         // saved. Context.deleteFile returns false rather than throwing when a file does not
         // exist.
         deleteFile(nv_crouselFileName);
         deleteFile(nv_crouselIconFileName);
      } catch (Exception e) {
         NVLogger.nv_log(mContext, ERROR, TAG, "Error15 = " + e, 0);
      }

      Boolean setDefault = false;
      if (intent.hasExtra("icon")) {
         String nvCrouselIcon = intent.getExtras().getString("icon");
         int resId = mContext.getResources().getIdentifier(nvCrouselIcon, "drawable", mContext.getPackageName());
         if (nvCrouselIcon != null && !nvCrouselIcon.isEmpty()) {
            if (nvCrouselIcon.endsWith(".jpg") || nvCrouselIcon.endsWith(".jpeg") || nvCrouselIcon.endsWith(".png")) {
               // The icon download is asynchronous, so slot 0 is filled only when this callback
               // runs. A null result or an exception puts the app icon there instead.
               new BitmapImageTask(new BitmapAsyncResponse() {
                  @Override
                  public void processFinish(Bitmap result) {
                     try {
                        if (result == null) {
                           NVLogger.nv_log(mContext, INFO, TAG, "Crousel-\"icon\" not downloaded. So AppIcon is "
                               + "displayed.", 0, jsonLogs);
                           nv_crouselIconBitmap[0] = nv_appIcon;
                        } else {
                           nv_crouselIconBitmap[0] = result;
                        }

                     } catch (Exception e) {
                        NVLogger.nv_log(mContext, ERROR, TAG, "Error16 = " + e, 0, jsonLogs);
                        nv_crouselIconBitmap[0] = nv_appIcon;
                     }
                  }
               }).execute(nvCrouselIcon);

            } else if (resId != 0) {
               // Device Image
               nv_crouselIconBitmap[0] = BitmapFactory.decodeResource(mContext.getResources(), resId);

            } else {
               NVLogger.nv_log(mContext, INFO, TAG, "Value in Crousel-\"icon\" key is not URL or "
                   + "Drawable. So AppIcon is displayed.", 0, jsonLogs);
               setDefault = true;
            }

         } else {
            NVLogger.nv_log(mContext, INFO, TAG, "Crousel-\"icon\" key is Null/Empty. So AppIcon is "
                + "displayed.", 0, jsonLogs);
            setDefault = true;
         }

      } else {
         NVLogger.nv_log(mContext, INFO, TAG, "Crousel-\"icon\" key is not found in Payload. So AppIcon "
             + "is displayed.", 0, jsonLogs);
         setDefault = true;
      }

      // Covers a missing key, an empty value, and a name that is neither an image URL nor a
      // drawable. All three use the app icon.
      if (setDefault == true) {
         try {
            nv_crouselIconBitmap[0] = nv_appIcon;
         } catch (Exception e) {
            NVLogger.nv_log(mContext, ERROR, TAG, "Error17 = " + e, 0);
         }
      }

      //--------------------------actionParams----------------------------Start
      String actionParamsArray = null;
      try {
         actionParamsArray = intent.getExtras().getString("actionParams");
      } catch (Exception e) {
         NVLogger.nv_log(mContext, ERROR, TAG, "Error18 = " + e, 0);
      }

      //--------------------------sidArray--------------------------------Start
      String sidArray = null;
      try {
         sidArray = intent.getExtras().getString("sid");
      } catch (Exception e) {
         NVLogger.nv_log(mContext, ERROR, TAG, "Error19 = " + e, 0);
      }

      boolean downloadCrouselImages = true;
      // "crousel" holds a JSON array of objects whose "d" key is an image URL. A null string, an
      // empty array or invalid JSON leaves downloadCrouselImages true, which leads to the standard
      // fallback below.
      String crouselString = intent.getExtras().getString("crousel");
      if (crouselString != null && !crouselString.isEmpty()) {
         try {
            JSONArray imgUrls = new JSONArray(crouselString);
            if (imgUrls.length() > 0) {
               downloadCrouselImages = false;
               // The flag is cleared only after the array has parsed and is non-empty. A
               // JSONException from new JSONArray therefore keeps it true.
               downloadCrouselImagesFromUrl(imgUrls, nv_crouselFileName, sidArray, actionParamsArray, intent, nv_crouselIconBitmap, nv_crouselIconFileName, type);

            } else {
               NVLogger.nv_log(mContext, INFO, TAG, "Crousel key is not having array. So, displayed as "
                   + "Standard.", 0, jsonLogs);
            }

         } catch (JSONException e) {
            NVLogger.nv_log(mContext, ERROR, TAG, "Error20 = " + e, 0, jsonLogs);
         }

      } else {
         NVLogger.nv_log(mContext, INFO, TAG, "Crousel key is Null/Empty. So, displayed as Standard.", 0, jsonLogs);
      }

      // Once the download is started, the download callback decides on the standard fallback itself
      if (downloadCrouselImages) {
         setCrouselAsStandard(intent, nid, sidArray, actionParamsArray);
      }
   }

   /**
    * The second parameter, named sid, lands in generateNotification's nid slot. Callers pass the
    * push nid there, and posting parses it as the notification ID.
    */
   public final void setCrouselAsStandard(Intent nvIntent, String sid, String sidArray, String actionParamsArray) {
      generateNotification(PushIntentService.this, nvIntent, null, sid, sidArray, actionParamsArray);
   }

   /**
    * Downloads every carousel image on the shared thread pool instead of the default serial
    * executor, then saves the images and reads the list back. The number of saved images decides
    * the layout: 0 gives standard, 1 gives rich from the saved file, and more than 1 hands off to
    * CarouselPN.
    */
   public final void downloadCrouselImagesFromUrl(final JSONArray imgUrls, final String nv_crouselFileName, final String sidArray, final String actionParamsArray, final Intent intent, final Bitmap[] nv_crouselIconBitmap, final String nv_crouselIconFileName, final String pushType) {
      try {
         new CrousalBitmapImageTask(new CrousalBitmapAsyncResponse() {
            @Override
            public void processFinish(Bitmap[] result) {
               JSONArray crouselSavedImageArray;
               boolean setStandard = true;

               // The downloaded bitmaps and the icon in slot 0 are written under the per-nid file
               // names. A false return sends the push to the standard fallback.
               boolean saveBitmatIntoStorage = nvUtils.saveBitmapToInternalStorage(result, nid, imgUrls, nv_crouselFileName, nv_crouselIconBitmap, nv_crouselIconFileName, "CrouselFolder", pushType);

               if (saveBitmatIntoStorage) {
                  // The saved lists are read back as JSON. Each image entry carries an "imageName"
                  // that generateRichNotification can load.
                  crouselSavedImageArray = nvUtils.openFile(PushIntentService.this, nv_crouselFileName, 1);   //For Crousel Images
                  JSONArray crouselIconImageArray = nvUtils.openFile(PushIntentService.this, nv_crouselIconFileName, 1); //For Crousel ICON50/50
                  if (crouselSavedImageArray != null) {
                     NVLogger.nv_log(PushIntentService.this, INFO, TAG, "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);
                     if (crouselSavedImageArray.length() == 0) {
                        NVLogger.nv_log(PushIntentService.this, INFO, TAG, "Crousel will be display as Standard, no image is found.", 0, jsonLogs);
                     } else if (crouselSavedImageArray.length() == 1) {
                        try {
                           NVLogger.nv_log(PushIntentService.this, INFO, TAG, "Crousel will be display as Rich, only 1 image is downloaded.", 0, jsonLogs);
                           String pushImgUrl = crouselSavedImageArray.getJSONObject(0).getString("imageName");
                           // Setting bigImgBitmap makes generateRichNotification load from storage
                           // instead of downloading again.
                           intent.putExtra("bigImgBitmap", pushImgUrl);
                           generateRichNotification(PushIntentService.this, intent, nid, sidArray, actionParamsArray);
                           // setStandard is cleared only after the rich call returns. A
                           // JSONException reading the entry leaves it true, and the push falls
                           // back to standard.
                           setStandard = false;
                        } catch (JSONException e) {
                           NVLogger.nv_log(context, ERROR, TAG, "Error21 = " + e, 0, jsonLogs);
                        }
                     } else if (crouselSavedImageArray.length() > 1) {
                        // Constructing CarouselPN is the whole hand-off. No further method is
                        // called on it here.
                        new CarouselPN(PushIntentService.this, intent, crouselSavedImageArray, actionParamsArray, crouselIconImageArray, parsePushData);

                        setStandard = false;
                     }

                  } else {
                     NVLogger.nv_log(PushIntentService.this, INFO, TAG, "Crousel will be display as Standard, no image is found..", 0, jsonLogs);
                  }

               } else {
                  NVLogger.nv_log(PushIntentService.this, INFO, TAG, "Crousel will be display as Standard, no image is found...", 0, jsonLogs);
               }

               if (setStandard) {
                  setCrouselAsStandard(intent, nid, sidArray, actionParamsArray);
               }
            }
         }, imgUrls.length(), PushIntentService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrls);

      } catch (Exception e) {
         NVLogger.nv_log(this, INFO, TAG, "Error22 = " + e, 0);
      }
   }

   /**
    * Receives the downloaded bitmaps on the main thread. Index i matches position i of the crousel
    * array, and an entry is null when that image was not downloaded.
    */
   public interface CrousalBitmapAsyncResponse {
      void processFinish(Bitmap[] result);
   }

   /**
    * Downloads every "d" URL of the carousel array in order. Results are stored at matching
    * indexes so that saving can pair each bitmap with its array entry.
    */
   @SuppressLint("StaticFieldLeak")
   public class CrousalBitmapImageTask extends AsyncTask<JSONArray, Void, Bitmap[]> {
      public CrousalBitmapAsyncResponse delegate = null;
      public int bitmapImgSize;
      public Bitmap[] bmImage;
      public Context context;

      public CrousalBitmapImageTask(CrousalBitmapAsyncResponse asyncResponse, int bitmapImgSize, Context context) {
         delegate = asyncResponse;
         this.bitmapImgSize = bitmapImgSize;
         this.context = context;
      }

      @Override
      public Bitmap[] doInBackground(JSONArray jImg[]) {
         // The array size comes from imgUrls.length(). For example, three entries give three
         // slots, and any slot not reached stays null.
         this.bmImage = new Bitmap[bitmapImgSize];
         try {
            JSONArray crouselArray = jImg[0];
            if (crouselArray.length() > 0) {
               for (int i = 0; i < crouselArray.length(); i++) {
                  JSONObject jObj = crouselArray.getJSONObject(i);

                  // Only JSON errors are caught per item. An IOException from one URL goes to the
                  // outer handler, which ends the loop, so that slot and every later slot stay
                  // null.
                  try {
                     String strImgData = jObj.getString("d");
                     if (strImgData != null && !strImgData.isEmpty()) {
                        InputStream in = FirebasePerfUrlConnection.openStream(new URL(strImgData));
                        bmImage[i] = BitmapFactory.decodeStream(in);
                     }
                  } catch (JSONException e) {
                     NVLogger.nv_log(context, ERROR, TAG, "Error23 = " + e, 0, jsonLogs);
                  }
               }
            }

         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error24 = " + e, 0, jsonLogs);
         }
         return bmImage;
      }

      @Override
      public void onPostExecute(Bitmap[] result) {
         NVLogger.nv_log(PushIntentService.this, INFO, TAG, "Crousel Images downloaded..", 2);
         // onPostExecute runs on the main thread, so the delegate's storage and rendering work
         // runs there too.
         delegate.processFinish(result);
      }
   }

   // sticky push Functions
   public ArrayList<Bitmap> iconsList;
   public ArrayList<String> urlList;
   public Bitmap iconLogo, bitmap1, bitmap2, bitmap3, bitmap4;
   public String logoType;
   public String icon1Type, icon2Type, icon3Type, icon4Type, pushBigIcon;
   public int lineAfterIcon, iconTextVisibility;
   public int logoIconColorFilter, iconColorFilter;
   public int closeButtonColorFilter, iconTextSize, iconTextColor;
   public int checkValue;

   /**
    * Starts the logo download and the icon download with execute(), which uses AsyncTask's serial
    * executor. The logo task's background work therefore finishes before the icons start. iconLogo
    * is set by the time sendStickyNotification, called from the icon task, reads it.
    */
   public void showStickyPush() {
      String mPushBigIcon = parsePushData.getPushBigIcon();
      if (mPushBigIcon != null && !mPushBigIcon.equals("")) {
         new DowmloadLogo(mPushBigIcon).execute();
      }

      ArrayList<String> lUrl = parsePushData.getStickyUrlList();
      urlList = lUrl;
      // Without any icon URLs no sticky notification is built. Only Error25 is logged.
      if (urlList != null && urlList.size() > 0) {
         new FetchDataFromUrl(null, urlList).execute();
      } else {
         NVLogger.nv_log(context, ERROR, TAG, "Error25 = Error in icons List", 0);
      }
   }

   //Logo Image
   @SuppressLint("StaticFieldLeak")
   public class DowmloadLogo extends AsyncTask<Void, Void, Bitmap> {
      public String mURL;
      public HttpURLConnection connection = null;

      public DowmloadLogo(String url) {
         mURL = url;
      }

      @Override
      public void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      public Bitmap doInBackground(Void... params) {
         NVUtils nvUtils = new NVUtils(PushIntentService.this.context);
         InputStream in;
         try {
            URL url = nvUtils.stringToURL(mURL);

            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            in = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            // The extension is taken from the last dot, so ".../logo.png" gives ".png".
            // sendStickyNotification tints the logo only for PNG.
            logoType = mURL.substring(mURL.lastIndexOf("."));
            // The bitmap is stored straight into the field instead of passing through
            // onPostExecute. That field is what sendStickyNotification reads.
            iconLogo = BitmapFactory.decodeStream(bis);
         } catch (IOException e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error26 = " + e, 0);
         }
         return iconLogo;
      }

      @Override
      public void onPostExecute(Bitmap result) {
         super.onPostExecute(result);
      }
   }

   @SuppressLint("StaticFieldLeak")
   public class FetchDataFromUrl extends AsyncTask<Void, Void, ArrayList<Bitmap>> {

      public Intent autoSliderIntent;
      public ArrayList urlList;
      public int delay = 10;
      public int urlLength;
      public HttpURLConnection connection = null;

      public FetchDataFromUrl(Intent autoSlider, ArrayList<String> urlList) {
         this.urlList = urlList;
         autoSliderIntent = autoSlider;
      }

      @Override
      public void onPreExecute() {
         super.onPreExecute();
         Log.i("Msg", "Please wait while Download images from Url");
         // The size is read on the main thread before the background loop runs.
         urlLength = urlList.size();
      }

      @Override
      public ArrayList<Bitmap> doInBackground(Void... params) {

         iconsList = new ArrayList<>();
         for (int i = 0; i < urlLength; i++) {
            String imageUrl = urlList.get(i).toString();
            // The "noImage" placeholder is skipped. Its bitmapN field and type stay unset, and
            // iconsList receives nothing for it, so the list's indexes can drift from urlList
            // positions.
            if (!(imageUrl.equals("noImage"))) {
               NVUtils nvUtils = new NVUtils(context);
               InputStream in;
               try {
                  URL url = nvUtils.stringToURL(imageUrl);
                  connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                  connection.connect();
                  in = connection.getInputStream();
                  BufferedInputStream bis = new BufferedInputStream(in);
                  Bitmap bmp = BitmapFactory.decodeStream(bis);
                  String type = imageUrl.substring(imageUrl.lastIndexOf("."));
                  // Positions 0 to 3 fill bitmap1 to bitmap4 and their types. For example,
                  // position 2 sets bitmap3 and icon3Type. Entries beyond 3 appear only in
                  // iconsList.
                  if (i == 0) {
                     bitmap1 = bmp;
                     icon1Type = type;
                  }
                  if (i == 1) {
                     bitmap2 = bmp;
                     icon2Type = type;
                  }
                  if (i == 2) {
                     bitmap3 = bmp;
                     icon3Type = type;
                  }
                  if (i == 3) {
                     bitmap4 = bmp;
                     icon4Type = type;
                  }
                  iconsList.add(bmp);
               } catch (IOException e) {
                  NVLogger.nv_log(context, ERROR, TAG, "Error27 = " + e, 0);
               }
            }
         }
         return iconsList;
      }

      @Override
      public void onPostExecute(ArrayList<Bitmap> result) {
         super.onPostExecute(result);
         Log.i("Msg", "Images Download From Server Successfully");
         // Runs on the main thread once every icon has been tried. The rendering step reads the
         // bitmapN fields, not the list it receives.
         sendStickyNotification(result);
      }
   }

   /**
    * Builds the sticky notification's custom view from the bitmap and type fields and from
    * ParsePushData. It then posts the view as an ongoing notification under the fixed sticky ID.
    * urlList must have at least four entries, because each of positions 0 to 3 is read.
    */
   public final void sendStickyNotification(ArrayList<Bitmap> imgList) {
      String stickyText1 = parsePushData.getStickyText1();
      String stickyText2 = parsePushData.getStickyText2();
      String stickyText3 = parsePushData.getStickyText3();
      String stickyText4 = parsePushData.getStickyText4();

      RemoteViews stickyView = new RemoteViews(context.getPackageName(), R.layout.nv_sticky_push_layout);
      stickyView.setViewVisibility(R.id.mainPushLayout, View.GONE);

      // Logo Image
      if (iconLogo != null) {
         try {
            // Only PNG is tinted. SRC_IN keeps each pixel's alpha, and a JPEG has no transparency,
            // so a tint would fill its whole rectangle.
            if (logoType.equals(".png") || logoType.equals(".PNG")) {
               Bitmap bmp = changeBitmapColor(iconLogo, getLogoColorFromFile());
               stickyView.setImageViewBitmap(R.id.logoIcon, bmp);
            } else {
               stickyView.setImageViewBitmap(R.id.logoIcon, iconLogo);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error28 = " + e, 0);
         }
      }

      // This function Set All Icons Images
      if (!(urlList.get(0).equals("noImage"))) {
         //New Functionality to Colour Change of Your Sticky Icons
         try {
            // Each icon's tint and click handling sit in separate try blocks. A failed tint is
            // logged, and the slot still gets its click action.
            if (icon1Type.equals(".png") || icon1Type.equals(".PNG")) {
               Bitmap bmp = changeBitmapColor(bitmap1, getIconsColorFromFile());
               stickyView.setImageViewBitmap(R.id.iconOneI, bmp);
            } else {
               stickyView.setImageViewBitmap(R.id.iconOneI, bitmap1);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error29 = " + e, 0);
         }
         try {
            // The "image1" key selects the first icon's action from the payload. Slots two to four
            // use "image2" to "image4".
            PendingIntent resultPendingIntent = parsePushData.getPushAction("image1", false);
            stickyView.setOnClickPendingIntent(R.id.layoutOne, resultPendingIntent);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error30 = " + e, 0);
         }
      } else {
         NVLogger.nv_log(context, ERROR, TAG, "Image url for Icon 1 is empty!!", 0);
      }

      if (!(urlList.get(1).equals("noImage"))) {
         try {
            if (icon2Type.equals(".png") || icon2Type.equals(".PNG")) {
               Bitmap bmp = changeBitmapColor(bitmap2, getIconsColorFromFile());
               stickyView.setImageViewBitmap(R.id.iconTwoI, bmp);
            } else {
               stickyView.setImageViewBitmap(R.id.iconTwoI, bitmap2);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error31 = " + e, 0);
         }
         try {
            PendingIntent resultPendingIntent = parsePushData.getPushAction("image2", false);
            stickyView.setOnClickPendingIntent(R.id.layoutTwo, resultPendingIntent);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error32 = " + e, 0);
         }
      }

      if (!(urlList.get(2).equals("noImage"))) {
         try {
            if (icon3Type.equals(".png") || icon3Type.equals(".PNG")) {
               Bitmap bmp = changeBitmapColor(bitmap3, getIconsColorFromFile());
               stickyView.setImageViewBitmap(R.id.iconThreeI, bmp);
            } else {
               stickyView.setImageViewBitmap(R.id.iconThreeI, bitmap3);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error33 = " + e, 0);
         }
         try {
            PendingIntent resultPendingIntent = parsePushData.getPushAction("image3", false);
            stickyView.setOnClickPendingIntent(R.id.layoutThree, resultPendingIntent);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error34 = " + e, 0);
         }
      }

      if (!(urlList.get(3).equals("noImage"))) {
         try {
            if (icon4Type.equals(".png") || icon4Type.equals(".PNG")) {
               Bitmap bmp = changeBitmapColor(bitmap4, getIconsColorFromFile());
               stickyView.setImageViewBitmap(R.id.iconFourI, bmp);
            } else {
               stickyView.setImageViewBitmap(R.id.iconFourI, bitmap4);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error35 = " + e, 0);
         }
         try {
            PendingIntent resultPendingIntent = parsePushData.getPushAction("image4", false);
            stickyView.setOnClickPendingIntent(R.id.layoutFour, resultPendingIntent);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error36 = " + e, 0);
         }
      }

      // Setting Titles of Icons
      try {
         // The integer resource isIconTextVisible controls the labels. When it is absent, the
         // value defaults to 1, which shows them.
         int getImgResID = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
         if (getImgResID != 0) {
            iconTextVisibility = context.getResources().getInteger(getImgResID);
         } else {
            iconTextVisibility = 1;
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error37 = " + e, 0);
      }

      // The condition reduces to a value greater than 0. Both 0 and negative values hide all four
      // labels.
      if (iconTextVisibility == 1 || iconTextVisibility > 0) {
         stickyView.setTextViewText(R.id.tv1, stickyText1);
         stickyView.setTextViewTextSize(R.id.tv1, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
         stickyView.setTextColor(R.id.tv1, getIconTextColorFromFile());

         stickyView.setTextViewText(R.id.tv2, stickyText2);
         stickyView.setTextViewTextSize(R.id.tv2, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
         stickyView.setTextColor(R.id.tv2, getIconTextColorFromFile());

         stickyView.setTextViewText(R.id.tv3, stickyText3);
         stickyView.setTextViewTextSize(R.id.tv3, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
         stickyView.setTextColor(R.id.tv3, getIconTextColorFromFile());

         stickyView.setTextViewText(R.id.tv4, stickyText4);
         stickyView.setTextViewTextSize(R.id.tv4, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
         stickyView.setTextColor(R.id.tv4, getIconTextColorFromFile());
      } else {
         stickyView.setViewVisibility(R.id.tv1, View.GONE);
         stickyView.setViewVisibility(R.id.tv2, View.GONE);
         stickyView.setViewVisibility(R.id.tv3, View.GONE);
         stickyView.setViewVisibility(R.id.tv4, View.GONE);
      }

      // An empty label is hidden even when labels are enabled. For example, texts "A", "", "C",
      // "D" hide only tv2.
      if (stickyText1.equals("")) {
         stickyView.setViewVisibility(R.id.tv1, View.GONE);
      }
      if (stickyText2.equals("")) {
         stickyView.setViewVisibility(R.id.tv2, View.GONE);
      }
      if (stickyText3.equals("")) {
         stickyView.setViewVisibility(R.id.tv3, View.GONE);
      }
      if (stickyText4.equals("")) {
         stickyView.setViewVisibility(R.id.tv4, View.GONE);
      }
      //Line after Icon Visibility

      try {
         // The integer resource isLineVisibleAfterIcon defaults to 0 when absent, and the result
         // is stored in lineAfterIcon.
         int getImgResID = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
         if (getImgResID != 0) {
            lineAfterIcon = context.getResources().getInteger(getImgResID);
         } else {
            lineAfterIcon = 0;
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error38 = " + e, 0);
      }

      String iconUrl1 = parsePushData.getStickyIconUrl1();
      String iconUrl2 = parsePushData.getStickyIconUrl2();
      String iconUrl3 = parsePushData.getStickyIconUrl3();
      String iconUrl4 = parsePushData.getStickyIconUrl4();

      // A slot is hidden when its bitmap never downloaded or its URL is empty. For example, a push
      // with three icons hides layoutFour.
      if (bitmap1 == null || iconUrl1.equals("")) {
         stickyView.setViewVisibility(R.id.layoutOne, View.GONE);
      }

      if (bitmap2 == null || iconUrl2.equals("")) {
         stickyView.setViewVisibility(R.id.layoutTwo, View.GONE);
      }
      if (bitmap3 == null || iconUrl3.equals("")) {
         stickyView.setViewVisibility(R.id.layoutThree, View.GONE);
      }
      if (bitmap4 == null || iconUrl4.equals("")) {
         stickyView.setViewVisibility(R.id.layoutFour, View.GONE);
      }

      // The cast requires cross_nv_new to be a bitmap drawable, not a vector or XML drawable.
      Bitmap close_icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cross_nv_new)).getBitmap();

      // New Functionality to Colour Change of Your Cross Button
      try {
         Bitmap bmp1 = changeBitmapColor(close_icon, getCloseButtonColorFromFile());
         stickyView.setImageViewBitmap(R.id.closeBtn, bmp1);
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error39 = " + e, 0);
      }

      String closeBtnVisibility = parsePushData.getStickyCloseBtn();

      // The value "0" hides the close button area. Any other value shows it.
      if (closeBtnVisibility.equals("0")) {
         stickyView.setViewVisibility(R.id.layoutFive, View.GONE);
      } else {
         stickyView.setViewVisibility(R.id.layoutFive, View.VISIBLE);
      }
      mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String chDataStr = "";
      try {
         chDataStr = parsePushData.getChannelData();
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error40 = " + e, 0);
      }
      // The channel comes from a fresh NVPushBuilder, but the ringtone comes from the nvBuilder
      // field set in onHandleWork, so this method depends on that setup.
      mBuilder = new NVPushBuilder().getChannel(context, chDataStr, "");
      // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away and
      // tapping does not dismiss it. The close button is the way to remove it.
      mBuilder.setSmallIcon(R.drawable.small)
          .setCustomContentView(stickyView)
          .setAutoCancel(false)
          .setOngoing(true)
          .setSound(nvBuilder.getRingtone(context, toneResource))
          .setPriority(PRIORITY_LOW);

      notification = mBuilder.build();
      // StickyPushCloseReceiver is a Service, so the close button uses getService. The fixed
      // request code 780 makes every sticky push reuse the same PendingIntent.
      Intent notIntent = new Intent(context, StickyPushCloseReceiver.class);
      notIntent.putExtra("id", 780);

      // Create pending intent and wrap our intent
      PendingIntent pendingIntent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         pendingIntent = PendingIntent.getService(context, 780, notIntent, PendingIntent.FLAG_IMMUTABLE);
      } else {
         pendingIntent = PendingIntent.getService(context, 780, notIntent, 0);
      }

      stickyView.setOnClickPendingIntent(R.id.layoutFive, pendingIntent);

      // Posting under the fixed stickyNotificationID replaces any earlier sticky notification.
      mNotificationManager.notify(stickyNotificationID, notification);
   }

   public final Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
      // The copy is one pixel narrower and one pixel shorter than the source. For example, a 96×96
      // icon gives a 95×95 result.
      Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
          sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
      Paint p = new Paint();
      // SRC_IN keeps the alpha of the drawn pixels and replaces their color with the given one.
      // Callers wrap this method in try blocks and log any failure.
      ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
      p.setColorFilter(filter);

      Canvas canvas = new Canvas(resultBitmap);
      canvas.drawBitmap(resultBitmap, 0, 0, p);
      return resultBitmap;
   }

   // Method To Get Color values
   public final Integer getIconsColorFromFile() {
      try {
         // Reads the color resource nvStickyIconsColorFiler, or a fixed fallback when it is
         // absent. If the lookup or fallback throws, the error is logged and the field's previous
         // value is returned, which is 0 before any successful call. checkValue is shared with the
         // getters below.
         checkValue = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
         if (checkValue != 0) {
            iconColorFilter = context.getResources().getColor(checkValue);
         } else {
            iconColorFilter = Color.parseColor("#0000");
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error41 = " + e, 0);
      }
      return iconColorFilter;
   }

   public final Integer getTextSizeFromFile() {
      try {
         checkValue = 0;
         // Text size in sp comes from the integer resource nvStickyIconsTextSize.
         checkValue = context.getResources().getIdentifier("nvStickyIconsTextSize", "integer", context.getPackageName());
         if (checkValue != 0) {
            iconTextSize = context.getResources().getInteger(checkValue);
            // Only 6 to 14 is accepted. For example, 12 stays 12, while 20 or 4 becomes 10, as
            // does a missing resource.
            if (iconTextSize < 6 || iconTextSize > 14) {
               iconTextSize = 10;
            }
         } else {
            iconTextSize = 10;
         }

      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error42 = " + e, 0);
      }
      return iconTextSize;
   }

   public final Integer getLogoColorFromFile() {
      try {
         checkValue = 0;
         // Same lookup pattern as getIconsColorFromFile, applied to the logo's tint resource.
         checkValue = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
         if (checkValue != 0) {
            logoIconColorFilter = context.getResources().getColor(checkValue);
         } else {
            logoIconColorFilter = Color.parseColor("#0000");
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error43 = " + e, 0);
      }
      return logoIconColorFilter;
   }

   public final Integer getCloseButtonColorFromFile() {
      try {
         checkValue = 0;
         // Same lookup pattern, applied to the close button's tint resource.
         checkValue = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
         if (checkValue != 0) {
            closeButtonColorFilter = context.getResources().getColor(checkValue);
         } else {
            closeButtonColorFilter = Color.parseColor("#0000");
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error44 = " + e, 0);
      }
      return closeButtonColorFilter;
   }

   // Method To Get Icon Text Color
   public final Integer getIconTextColorFromFile() {
      try {
         checkValue = 0;
         // Same lookup pattern for the label text color, with its own fixed fallback color.
         checkValue = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
         if (checkValue != 0) {
            iconTextColor = context.getResources().getColor(checkValue);
         } else {
            iconTextColor = Color.parseColor("#424242");
         }
      } catch (Exception e) {
         NVLogger.nv_log(context, ERROR, TAG, "Error45 = " + e, 0);
      }
      return iconTextColor;
   }

   /**
    * Receives a deferred push's alarm and queues the push, now without TIME, to PushIntentService.
    */
   public static class DeferredPushReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Retargets the alarm's intent back to PushIntentService and queues it under
         // NVPushWorkManager.JOB_ID. JobIntentService needs the same job ID for every enqueue to
         // the same service.
         enqueueWork(context, PushIntentService.class, NVPushWorkManager.JOB_ID, intent.setClass(context, PushIntentService.class));
      }
   }

   /**
    * Despite its name, this is a Service. The sticky close button's PendingIntent starts it, and
    * each start cancels the sticky notification.
    */
   public static class StickyPushCloseReceiver extends Service {

      public final String TAG = "NV_StickyPush";
      public Context context;
      public NotificationManager mNotificationManager;

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {

         try {
            context = StickyPushCloseReceiver.this;
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
               // The ID is the shared static one, so this cancels exactly what
               // sendStickyNotification posted.
               mNotificationManager.cancel(stickyNotificationID);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error46 = " + e, 0);
         }
         return super.onStartCommand(intent, flags, startId);
      }

      @Override
      public IBinder onBind(Intent intent) {
         // The service is only started, never bound, so binding returns null.
         return null;
      }
   }

   /**
    * Downloads the large icon and re-posts under the tag and nid it is given, replacing the
    * notification from generateNotification. A null result falls back to the app icon.
    */
   @SuppressLint("StaticFieldLeak")
   public class iconImageAsync extends AsyncTask<String, Void, Bitmap> {

      public NotificationCompat.Builder mBuilder;
      public NotificationManager mNotificationManager;
      /**
       * Receives the truncated time from generateNotification. The re-post below uses nid, not
       * this value.
       */
      public int notiID;
      public String nid, tag;
      public InputStream in = null;
      public Bitmap imgBitmap = null;

      public iconImageAsync(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notiID) {
         this.mBuilder = mBuilder;
         this.mNotificationManager = mNotificationManager;
         this.notiID = notiID;
      }

      @Override
      public Bitmap doInBackground(String... params) {
         String icon = params[0];
         try {
            in = FirebasePerfUrlConnection.openStream(new URL(icon));
            // Any failure, including a malformed URL, is logged and leaves imgBitmap null.
            // onPostExecute then falls back to the app icon.
            imgBitmap = BitmapFactory.decodeStream(in);
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error12 = " + e, 2, jsonLogs);
         }
         return imgBitmap;
      }

      @Override
      public void onPostExecute(Bitmap iconBtmp) {
         super.onPostExecute(iconBtmp);
         try {
            if (iconBtmp == null) {
               mBuilder.setLargeIcon(nv_appIcon);
            } else
               mBuilder.setLargeIcon(iconBtmp);

            // Rebuilds into the outer notification field and re-posts under the same tag and nid.
            // This replaces the notification in place rather than adding a second one.
            notification = mBuilder.build();

            if (tag != null && !tag.equals("") && !tag.isEmpty()) {
               mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
            } else {
               mNotificationManager.notify(Integer.parseInt(nid), notification);
            }
         } catch (Exception e) {
            NVLogger.nv_log(context, ERROR, TAG, "Error13 = " + e, 0);
         }
      }
   }
}
