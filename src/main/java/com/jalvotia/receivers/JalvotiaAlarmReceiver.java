/*
 * Schedules daily, weekly, monthly and interval reminder alarms from a JSON list kept in
 * preferences, and turns each fired alarm into a notification that opens HomeActivity. setAlarm
 * builds one broadcast PendingIntent per reminder kind, each tagged with a "meal_types" extra,
 * then arms or cancels them through setAlarmTime, setWeekDayAlarmTime, setMonthDayAlarmTime and
 * setHoursAlarmTime, which all parse "h:mm AM/PM" times and turn the wall-clock target into an
 * elapsed-realtime trigger. When an alarm fires, onReceive hands the intent to showNotification,
 * which picks the message and HomeActivity action from that extra. For the one-shot monthly weight
 * alarm it also re-arms next month from the "time_freq" preference that setAlarm saved. The
 * PendingIntent fields and alarmMgr are per-instance state, so cancelAlarm only reaches alarms
 * this same instance created, and JalvotiaBootReceiver is disabled by cancelAlarm and enabled
 * again at the end of setAlarm.
 */
package com.jalvotia.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.triggertrap.seekarc.R;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalvotiaAlarmReceiver extends BroadcastReceiver
{

	/**
	 * Set by onReceive and setAlarm; setMonthDayAlarmTime falls back to it to obtain the
	 * AlarmManager, so it must be assigned before that method runs on an instance without
	 * alarmMgr.
	 */
	public Context mContext;
	/**
	 * One broadcast PendingIntent per reminder kind, filled by setAlarm with request codes 0 and 2
	 * through 13; cancelAlarm and the per-reminder cancel calls only reach the ones stored on this
	 * same instance, and on an instance that never ran setAlarm they are all null.
	 */
	public PendingIntent alarmIntentOnce;
	public PendingIntent alarmIntentWalk;
	public PendingIntent alarmIntentWaterHours;
	public PendingIntent alarmIntentWaterTimes;
	public PendingIntent alarmIntentWorkout;
	public PendingIntent alarmIntentWeightWeekly;
	public PendingIntent alarmIntentWeightMonthly;
	public PendingIntent alarmIntentMeditation;
	public PendingIntent alarmIntentDinner;
	public PendingIntent alarmIntentEveningSnacks;
	public PendingIntent alarmIntentLunch;
	public PendingIntent alarmIntentMidMorningSnacks;
	public PendingIntent alarmIntentBreakfast;

	/**
	 * Obtained in setAlarm, or on demand in setMonthDayAlarmTime; setAlarmTime,
	 * setWeekDayAlarmTime and setHoursAlarmTime use it with no null check, so they depend on
	 * setAlarm having run first on this instance.
	 */
	public AlarmManager alarmMgr;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stored so the monthly reschedule in showNotification can reach the AlarmManager through
		// setMonthDayAlarmTime.
		mContext = context;
		showNotification(context,intent);
	}

	/**
	 * Maps the "meal_types" extra to text and a HomeActivity action, posts the notification,
	 * reports it through Utility.postReminderTracker and re-arms the one-shot monthly weight
	 * alarm. Any exception is recorded with Crashlytics and swallowed, so a failure drops only
	 * this one notification.
	 */
	public final void showNotification(Context context, Intent intent) {
		try {
			// Defaults kept when the extra is missing or not a known type: generic message, empty
			// tag, null action, alarmType 0.
			String message = "Its time to log.";
			String tag = "";
			String action = null;
			String message_type= "";
			int alarmType = 0;

			Intent i = new Intent(context, HomeActivity.class);

			// Only intents carrying "meal_types" get a type-specific message and action.
			if (intent != null && intent.getStringExtra("meal_types") != null) {
				String type = intent.getStringExtra("meal_types");
				Random random = new Random();
				int randomNum = 0;
				try {
					// nextInt(2) yields 0 or 1 and picks between the two phrasings in each case
					// below.
					randomNum = random.nextInt(2);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
				if (type != null && !type.isEmpty()) {

					// Each known type sets the message, the HomeActivity action (WEIGHT, EXERCISE,
					// WATER, DIET_CHARTS or HOME) and the numeric alarmType passed to
					// postReminderTracker; meal types also set the tag. Weekly and monthly weight
					// share alarmType 1, and both water kinds share 3.
					switch (type) {
						case "weight_weekly":
							message = randomNum == 0 ? "It's time to log your weight." : "What's your weight? Update now.";
							action = "WEIGHT";
							alarmType = 1;
							message_type = type;
							break;

						case "weight_monthly":
							message = randomNum == 0 ? "It's time to log your weight." : "What's your weight? Update now.";
							action = "WEIGHT";
							alarmType = 1;
							message_type = type;
							break;
						case "workout":
							message = randomNum == 0 ? "It's time to start your workout." : "Have you worked out today? Log it in the app.";
							action = "EXERCISE";
							alarmType = 5;
							message_type = type;
							break;
						case "water_times":
							message = randomNum == 0 ? "It's time to log your water intake." : "A gentle reminder to consume water.";
							action = "WATER";
							alarmType = 3;
							message_type = type;
							break;
						case "water_hours":
							message = randomNum == 0 ? "It's time to log your water intake." : "A gentle reminder to consume water.";
							action = "WATER";
							alarmType = 3;
							message_type = type;
							break;
						case "walk":
							message = randomNum == 0 ? "It's time to start walking." : "Keep walking. Time to log walk in the app.";
							action = "EXERCISE";
							alarmType = 4;
							message_type = type;
							break;
						case "meal_once":
							message = randomNum == 0 ? "It's time to log your meal." : "Logging time. Update your meal.";
							action = "DIET_CHARTS";
							tag = "once";
							alarmType = 2;
							message_type = type;
							break;
						case "meal_dinner":
							message = randomNum == 0 ? "It's time to log your dinner." : "Please update your dinner in the app.";
							action = "DIET_CHARTS";
							tag = "dinner";
							alarmType = 2;
							message_type = type;
							break;
						case "meal_evening_snacks":
							message = randomNum == 0 ? "It's time to log your evening snacks." : "What did you have for evening snacks? Please update.";
							action = "DIET_CHARTS";
							tag = "evening_snacks";
							alarmType = 2;
							message_type = type;
							break;
						case "meal_lunch":
							message = randomNum == 0 ? "It's time to log your lunch." : "Hope you had your lunch. Please update.";
							action = "DIET_CHARTS";
							tag = "lunch";
							alarmType = 2;
							message_type = type;
							break;
						case "meal_mid_morning":
							message = randomNum == 0 ? "It's time to log your mid morning snacks." : "Did you have your mid morning snacks? Please update.";
							action = "DIET_CHARTS";
							tag = "mid_morning_snacks";
							alarmType = 2;
							message_type = type;
							break;
						case "meal_breakfast":
							message = randomNum == 0 ? "It's time to log your breakfast." : "Breakfast is the most important meal of the day. Please log.";
							action = "DIET_CHARTS";
							tag = "breakfast";
							alarmType = 2;
							message_type = type;
							break;
						case "meditation":
							message = randomNum == 0 ? "It's time to do meditation." : "A gentle reminder for you to meditate.";
							action = "HOME";
							alarmType = 6;
							message_type = type;
							break;
						// An unknown type keeps the default message and leaves action null, so
						// setAction below sets a null action.
						default:
							message_type = type;
							break;
					}

					// This action is what HomeActivity receives when the notification is tapped.
					i.setAction(action);
				}
			}

			PendingIntent pendingIntent;
			// From Android 12 (API 31) a PendingIntent must declare mutability, so FLAG_IMMUTABLE
			// is added there; FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take
			// this intent's extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Channel "1001" is created on Android 8+ before posting; creating it again with
				// the same id on later calls does not add a second channel. The builder below must
				// use this same id.
				NotificationChannel channel = new NotificationChannel("1001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(channel);
			}


			Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// Built with TWApp.appContext rather than the receiver's context; auto-cancel removes
			// the notification once it is tapped.
			NotificationCompat.Builder builderUpdate = new NotificationCompat.Builder(TWApp.appContext, "1001")
					.setSmallIcon(R.drawable.ic_launcher)
			  .setContentTitle("Jalvotia")
			  .setContentText(message)
			  .setAutoCancel(true)
			  .setSound(defaultSoundUri)
			  .setContentIntent(pendingIntent)
			  .setPriority(NotificationCompat.PRIORITY_DEFAULT);

			// The notification id comes from the int extra "111", defaulting to 0. The intents
			// built in setAlarm never add it, so their notifications share id 0 and each new one
			// replaces any still showing. A null intent throws here and the catch below drops the
			// notification.
			int id = intent.getIntExtra("111", 0);

			// Timestamp handed to postReminderTracker; "hh" is the 12-hour clock and the pattern
			// has no AM/PM marker.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.getDefault());
			String currentDateandTime = dateFormat.format(new Date());

			// Water reminders repeat at fixed intervals, so they are filtered by the time of day.
			// Nothing shows before 10:00; from then on, minute 59 always shows, and other minutes
			// show only from 11:00 through 21:58. Example: 10:30 none, 10:59 shown, 15:20 shown,
			// 22:15 none, 22:59 shown.
			if ("water_hours".equalsIgnoreCase(message_type) ||  "water_times".equalsIgnoreCase(message_type)) {
				Calendar now = Calendar.getInstance();
				int hours = now.get(Calendar.HOUR_OF_DAY);
				if (hours > 9) {
					int minutes = now.get(Calendar.MINUTE);
					if (minutes > 58) {
						notificationManager.notify(id, builderUpdate.build());
						Utility.postReminderTracker(alarmType, message, tag, currentDateandTime, context);
					} else if (hours > 10 && now.get(Calendar.HOUR_OF_DAY) < 22) {
						notificationManager.notify(id, builderUpdate.build());
						Utility.postReminderTracker(alarmType, message, tag, currentDateandTime, context);
					}
				}
			} else {
				// All other types are shown every time their alarm fires.
				notificationManager.notify(id, builderUpdate.build());
				Utility.postReminderTracker(alarmType, message, tag, currentDateandTime, context);
			}

			// monthly alarms are one-shot, so schedule the next month's one
			if ("weight_monthly".equalsIgnoreCase(message_type)){
				// Request code 12 matches the weight-monthly PendingIntent created in setAlarm, so
				// the rebuilt one addresses the same alarm.
				int ALARM_ID = 12;
				// When this instance has not run setAlarm the field is null, so it is rebuilt from
				// the received intent, which already targets this receiver.
				if (alarmIntentWeightMonthly == null) {
					int FLAG_UPDATE = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						FLAG_UPDATE = PendingIntent.FLAG_IMMUTABLE;
					}

					alarmIntentWeightMonthly = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "weight_monthly"), FLAG_UPDATE);
				}
				// "time_freq" is written by setAlarm as time + "_" + day, so "9:00 AM_15" splits
				// into "9:00 AM" and "15"; repeat=true moves the alarm to next month even though
				// that time has not yet passed.
				String freq = AppPreference.getString("time_freq",context);
				if (freq !=null && !freq.isEmpty()){
					String[] time_freq = freq.split("_");
					setMonthDayAlarmTime(time_freq[0], time_freq[1], alarmIntentWeightMonthly,true);
				}
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every reminder alarm from the JSON array stored under "clientRemindersData". Each
	 * entry's "id" selects a reminder: 1 weight, 2 meals, 3 water, 4 walk, 5 workout, 6
	 * meditation; inactive entries cancel their alarms and ids outside 1 to 6 are ignored.
	 */
	public void setAlarm(Context context)
	{
		try {
			mContext = context;
			// Clears every alarm known to this instance before rebuilding from preferences.
			// cancelAlarm also disables JalvotiaBootReceiver; it is enabled again once the
			// alarms are set.
			cancelAlarm(context);

			// Flag 0 before Android 12; FLAG_IMMUTABLE from API 31, where a mutability flag is
			// required.
			int FLAG_UPDATE = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				FLAG_UPDATE = PendingIntent.FLAG_IMMUTABLE;
			}
			alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// One Intent object is reused; each putExtra overwrites "meal_types" before the next
			// getBroadcast, and the distinct request codes keep the thirteen PendingIntents apart,
			// since extras alone do not distinguish PendingIntents.
			Intent intent = new Intent(context, JalvotiaAlarmReceiver.class);


			// meal once
			int ALARM_ID = 0;

			// Request codes run 0 and 2 through 13; code 1 is not used here.
			alarmIntentOnce = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_once"), FLAG_UPDATE);

			// meal breakfast
			ALARM_ID = 2;
			alarmIntentBreakfast = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_breakfast"), FLAG_UPDATE);

			// meal mid morning snacks
			ALARM_ID = 3;
			alarmIntentMidMorningSnacks = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_mid_morning"), FLAG_UPDATE);

			// meal lunch
			ALARM_ID = 4;
			alarmIntentLunch = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_lunch"), FLAG_UPDATE);

			// evening snacks
			ALARM_ID = 5;
			alarmIntentEveningSnacks = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_evening_snacks"), FLAG_UPDATE);

			// meal dinner
			ALARM_ID = 6;
			alarmIntentDinner = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meal_dinner"), FLAG_UPDATE);

			// walk
			ALARM_ID = 7;
			alarmIntentWalk = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "walk"), FLAG_UPDATE);

			// water hours
			ALARM_ID = 8;
			alarmIntentWaterHours = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "water_hours"), FLAG_UPDATE);

			// water times
			ALARM_ID = 9;
			alarmIntentWaterTimes = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "water_times"), FLAG_UPDATE);

			// workout
			ALARM_ID = 10;
			alarmIntentWorkout = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "workout"), FLAG_UPDATE);

			// weight weekly
			ALARM_ID = 11;
			alarmIntentWeightWeekly = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "weight_weekly"), FLAG_UPDATE);

			// weight monthly
			ALARM_ID = 12;
			alarmIntentWeightMonthly = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "weight_monthly"), FLAG_UPDATE);

			// meditation alarm
			ALARM_ID = 13;
			alarmIntentMeditation = PendingIntent.getBroadcast(context, ALARM_ID, intent.putExtra("meal_types", "meditation"), FLAG_UPDATE);


			JSONArray reminders = null;

			// A missing or empty preference leaves reminders null, so no alarm is set while
			// cancelAlarm has already run and the boot receiver is still re-enabled below.
			// Malformed JSON throws JSONException, which skips everything after this point.
			String sdata = AppPreference.getString("clientRemindersData", context);
			if (sdata != null && !sdata.isEmpty()) {
				reminders = new JSONArray(sdata);
			}

			if (reminders != null && reminders.length() > 0) {
				for (int i = 0; i < reminders.length(); i++) {
					JSONObject aReminder = reminders.optJSONObject(i);
					if (aReminder != null) {
						aReminder.optString("name");
						String status = aReminder.optString("status");
						int id = aReminder.optInt("id");
						// optInt returns 0 for a missing id, which falls to the default case.
						switch (id) {
							case 1:
								if ("active".equalsIgnoreCase(status)) {
									String time = aReminder.optString("time");
									String frequency = aReminder.optString("frequency");
									String unit = aReminder.optString("unit");

									// With unit "week" the frequency is a weekday name; any other
									// unit treats it as a day of month. The other weight alarm is
									// cancelled so only one cadence stays armed.
									if ("week".equalsIgnoreCase(unit)) {
										if (time !=null && !time.isEmpty() && frequency !=null && !frequency.isEmpty()) {
											setWeekDayAlarmTime(time,frequency,alarmIntentWeightWeekly);
										}
										alarmMgr.cancel(alarmIntentWeightMonthly);

									} else {
										if (time !=null && !time.isEmpty() && frequency !=null && !frequency.isEmpty()) {
											// Saved so showNotification can re-arm the one-shot
											// monthly alarm after it fires; time "9:00 AM" and
											// frequency "15" store "9:00 AM_15".
											String freq = time+"_"+frequency;
											AppPreference.putString("time_freq",freq,context);
											// repeat=false keeps this month's date unless that
											// moment has already passed.
											setMonthDayAlarmTime(time, frequency, alarmIntentWeightMonthly,false);
										}
										alarmMgr.cancel(alarmIntentWeightWeekly);
									}
								} else {
									alarmMgr.cancel(alarmIntentWeightWeekly);
									alarmMgr.cancel(alarmIntentWeightMonthly);
								}
								break;
							case 2: {
								String time;
								if ("active".equalsIgnoreCase(status)) {
									// Meal reminders carry an array of objects with meal_type,
									// is_selected and time; each recognised meal type is armed
									// daily when selected and cancelled otherwise, and entries
									// with other meal types are ignored.
									JSONArray freql = aReminder.optJSONArray("frequency");

									if (freql != null && freql.length() > 0) {
										for (int index = 0; index < freql.length(); index++) {
											JSONObject object = freql.optJSONObject(index);
											String meal_types = object.optString("meal_type");

											if ("once".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentOnce);
													}
												} else {
													alarmMgr.cancel(alarmIntentOnce);
												}
											}

											if ("breakfast".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentBreakfast);
													}
												} else {
													alarmMgr.cancel(alarmIntentBreakfast);
												}
											}

											if ("mid_morning_snacks".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentMidMorningSnacks);
													}
												} else {
													alarmMgr.cancel(alarmIntentMidMorningSnacks);
												}
											}

											if ("lunch".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentLunch);
													}
												} else {
													alarmMgr.cancel(alarmIntentLunch);
												}
											}

											if ("evening_snacks".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentEveningSnacks);
													}
												} else {
													alarmMgr.cancel(alarmIntentEveningSnacks);
												}
											}

											if ("dinner".equalsIgnoreCase(meal_types)) {
												if (object.optBoolean("is_selected")) {
													time = object.optString("time");
													if (time != null && !time.isEmpty()) {
														setAlarmTime(time, alarmIntentDinner);
													}
												} else {
													alarmMgr.cancel(alarmIntentDinner);
												}
											}
										}
									}

								} else {
									alarmMgr.cancel(alarmIntentOnce);
									alarmMgr.cancel(alarmIntentBreakfast);
									alarmMgr.cancel(alarmIntentMidMorningSnacks);
									alarmMgr.cancel(alarmIntentLunch);
									alarmMgr.cancel(alarmIntentEveningSnacks);
									alarmMgr.cancel(alarmIntentDinner);
								}
								break;
							}
							case 3:
								if ("active".equalsIgnoreCase(status)) {
									String time = aReminder.optString("time");
									String freq = aReminder.optString("frequency");
									int frq = 0;
									// optString gives "" when frequency is absent, leaving frq at
									// 0; a non-numeric value throws NumberFormatException, which
									// the JSONException handler of this method does not catch.
									if (!freq.isEmpty()) {
										frq = Integer.parseInt(freq);
									}

									String unit = aReminder.optString("unit");

									// With unit "day", frq is the number of reminders spread over
									// 12 hours: frq 4 gives a 3-hour period and step 3. Integer
									// division floors, so frq 5 gives 2 hours, and any frq above
									// 12 gives 0 for both period and step.
									if ("day".equalsIgnoreCase(unit)) {
										// spread the given number of reminders over 12 hours
										if (frq > 0) {
											int times = 12 / frq;
											setHoursAlarmTime(time, AlarmManager.INTERVAL_HOUR * (12 / frq), alarmIntentWaterTimes, times);
										}
										alarmMgr.cancel(alarmIntentWaterHours);
									} else {
										// Otherwise frq is the interval in hours, used both as the
										// repeat period and as the step for finding the first
										// slot; frq 6 repeats every 6 hours.
										int intvHours = frq;
										long intvHoursMillis = AlarmManager.INTERVAL_HOUR * intvHours;
										setHoursAlarmTime(time, intvHoursMillis, alarmIntentWaterHours, frq);
										alarmMgr.cancel(alarmIntentWaterTimes);
									}
								} else {
									alarmMgr.cancel(alarmIntentWaterHours);
									alarmMgr.cancel(alarmIntentWaterTimes);
								}
								break;
							case 4: {
								String time;
								if ("active".equalsIgnoreCase(status)) {
									// Walk, workout and meditation follow the same pattern: a
									// daily repeating alarm at the given "time", skipped when time
									// is empty.
									time = aReminder.optString("time");
									if (!time.isEmpty()) {
										// starts at the particular time and once in everyday
										setAlarmTime(time, alarmIntentWalk);
									}
								} else {
									alarmMgr.cancel(alarmIntentWalk);
								}
								break;
							}
							case 5: {
								String time;
								if ("active".equalsIgnoreCase(status)) {
									time = aReminder.optString("time");
									if (!time.isEmpty()) {
										setAlarmTime(time, alarmIntentWorkout);
									}
								} else {
									alarmMgr.cancel(alarmIntentWorkout);
								}
								break;
							}
							case 6: {
								String time;
								if ("active".equalsIgnoreCase(status)) {
									time = aReminder.optString("time");
									if (!time.isEmpty()) {
										setAlarmTime(time, alarmIntentMeditation);
									}
								} else {
									alarmMgr.cancel(alarmIntentMeditation);
								}

								break;
							}
							default:
								break;
						}
					}
				}
			}

			// Re-arms the reminders after a reboot
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, JalvotiaBootReceiver.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the thirteen stored alarms, then disables JalvotiaBootReceiver. When alarmMgr is
	 * null on this instance nothing is cancelled but the receiver is still disabled; exceptions
	 * are recorded and swallowed.
	 */
	public void cancelAlarm(Context context)
	{
		try {
			// If the alarm has been set, cancel it.
			if (alarmMgr != null) {
				alarmMgr.cancel(alarmIntentOnce);
				alarmMgr.cancel(alarmIntentBreakfast);
				alarmMgr.cancel(alarmIntentMidMorningSnacks);
				alarmMgr.cancel(alarmIntentLunch);
				alarmMgr.cancel(alarmIntentEveningSnacks);
				alarmMgr.cancel(alarmIntentDinner);
				alarmMgr.cancel(alarmIntentWalk);
				alarmMgr.cancel(alarmIntentWaterHours);
				alarmMgr.cancel(alarmIntentWaterTimes);
				alarmMgr.cancel(alarmIntentWorkout);
				alarmMgr.cancel(alarmIntentWeightWeekly);
				alarmMgr.cancel(alarmIntentWeightMonthly);
				alarmMgr.cancel(alarmIntentMeditation);
			}

			// Disable JalvotiaBootReceiver so that it doesn't automatically restart the
			// alarm when the device is rebooted.
			ComponentName receiver = new ComponentName(context, JalvotiaBootReceiver.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Arms a daily repeating alarm for an "h:mm AM/PM" time. It needs alarmMgr from setAlarm; a
	 * null manager, a missing AM/PM token or non-numeric parts throw and are only logged, so no
	 * alarm is set.
	 */
	public final void setAlarmTime(String time, PendingIntent pendingIntent)
	{
		try {
			int hours;
			int minutes;
			String am_pm;

// Set the alarm here.
			if (time != null && !time.isEmpty()) {
				// Splitting on runs of whitespace and colons turns "7:30 PM" into "7", "30", "PM";
				// 12 AM becomes hour 0 and PM hours below 12 gain 12, so this gives 19:30 and
				// "12:05 AM" gives 0:05.
				String[] tmpval = time.split("[\\s:]+");
				hours = Integer.parseInt(tmpval[0]);
				minutes = Integer.parseInt(tmpval[1]);
				am_pm = tmpval[2];

				if ((hours == 12) && (am_pm.equalsIgnoreCase("AM"))) {
					hours = hours - 12;
				} else if ((hours < 12) && (am_pm.equalsIgnoreCase("PM"))) {
					hours = hours + 12;
				}

			// Only hour and minute are replaced; seconds and milliseconds keep their current
			// values.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);

			// if time set is before current time,then alarm is initially kept for next day
			if (calendar.before(Calendar.getInstance())) {
				// Example: at 20:00 a 19:30 target is pushed to 19:30 tomorrow.
				calendar.add(Calendar.DATE, 1);
			}

			// The wall-clock gap is added to elapsedRealtime because ELAPSED_REALTIME_WAKEUP
			// counts time since boot, not calendar time; a target 90 minutes ahead fires at
			// elapsedRealtime() + 5,400,000 ms.
			long diff = calendar.getTimeInMillis() - new Date().getTime(); // returns milliseconds for calendar

			// After the first trigger it repeats every INTERVAL_DAY of elapsed time.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff,
			  AlarmManager.INTERVAL_DAY, pendingIntent);
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same time parsing as setAlarmTime but targets a weekday and repeats every 7 days.
	 * Day names match case-insensitively, any unrecognised name falls to Saturday, and a null day
	 * throws and is logged.
	 */
	public final void setWeekDayAlarmTime(String time, String day, PendingIntent intent)
	{
		try {
			int hours;
			int minutes;
			String am_pm;

			int weekday = 0;
			// Values follow Calendar.SUNDAY (1) through Calendar.SATURDAY (7).
			switch (day.toLowerCase()) {
				case "sunday":
					weekday = 1;
					break;
				case "monday":
					weekday = 2;
					break;
				case "tuesday":
					weekday = 3;
					break;
				case "wednesday":
					weekday = 4;
					break;
				case "thursday":
					weekday = 5;
					break;
				case "friday":
					weekday = 6;
					break;
				case "saturday":
					weekday = 7;
					break;
				default:
					weekday = 7;
					break;
			}
// Set the alarm here.
			if (time != null && !time.isEmpty()) {
				String[] tmpval = time.split("[\\s:]+");
				hours = Integer.parseInt(tmpval[0]);
				minutes = Integer.parseInt(tmpval[1]);
				am_pm = tmpval[2];

				if ((hours == 12) && (am_pm.equalsIgnoreCase("AM"))) {
					hours = hours - 12;
				} else if ((hours < 12) && (am_pm.equalsIgnoreCase("PM"))) {
					hours = hours + 12;
				}

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			// Setting DAY_OF_WEEK moves within the calendar's current week, so the result may lie
			// earlier than today; that case is pushed forward 7 days below.
			calendar.set(Calendar.DAY_OF_WEEK, weekday);

			// if time set is before current time,then alarm is initially kept for next week
			if (calendar.before(Calendar.getInstance())) {
				calendar.add(Calendar.DATE, 7);
			}

			long diff = calendar.getTimeInMillis() - new Date().getTime(); // returns milliseconds for calendar

			// INTERVAL_DAY * 7 is one week in milliseconds.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff,
			  AlarmManager.INTERVAL_DAY * 7, intent);
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Arms a single, non-repeating alarm on a day of month; showNotification calls it again with
	 * repeat=true after each firing, so the monthly cycle depends on that re-arm. A non-numeric
	 * day throws before the time is parsed and is logged.
	 */
	public final void setMonthDayAlarmTime(String time, String day, PendingIntent intent, boolean repeat)
	{
		try{
			int hours;
			int minutes;
			String am_pm;

// Set the alarm here.
			int day_date = Integer.parseInt(day);
			if (time != null && !time.isEmpty()) {
				String[] tmpval = time.split("[\\s:]+");
				hours = Integer.parseInt(tmpval[0]);
				minutes = Integer.parseInt(tmpval[1]);
				am_pm = tmpval[2];

				if ((hours == 12) && (am_pm.equalsIgnoreCase("AM"))) {
					hours = hours - 12;
				} else if ((hours < 12) && (am_pm.equalsIgnoreCase("PM"))) {
					hours = hours + 12;
				}

				Calendar calendar = Calendar.getInstance();

				// get last day of the current month (ex: 28)
				int ndays = calendar.getActualMaximum(Calendar.DATE);
				if (ndays < day_date) { // If days in a month are fewer than day_date specified
					day_date = ndays;   // it is set to the last day of the month
				}

				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.HOUR_OF_DAY, hours);
				calendar.set(Calendar.MINUTE, minutes);
				calendar.set(Calendar.DAY_OF_MONTH, day_date);

				// if time set is before current time or the alarm is being rescheduled,
				// then alarm is kept for next month
				if (calendar.before(Calendar.getInstance()) || repeat) {
					calendar.add(Calendar.MONTH, 1);
				}

				long diff = calendar.getTimeInMillis() - new Date().getTime(); // returns milliseconds for calendar

				// On the showNotification path alarmMgr may be unset, so it is fetched through
				// mContext, which onReceive assigned.
				if (alarmMgr == null) {
					alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				}

				// set() arms one trigger only, unlike the setRepeating calls used elsewhere.
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff, intent);
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Arms a repeating interval alarm with period in_repeat_time milliseconds; the first trigger
	 * is found by stepping from the configured start time by intvlhours until it is not before the
	 * current hour.
	 */
	public final void setHoursAlarmTime(String time, long in_repeat_time, PendingIntent pendingIntent, int intvlhours)
	{
		try {
			int hours;
			int minutes;
			String am_pm;

// Set the alarm here.
			if (time != null && !time.isEmpty()) {
				String[] tmpval = time.split("[\\s:]+");
				hours = Integer.parseInt(tmpval[0]);
				minutes = Integer.parseInt(tmpval[1]);
				am_pm = tmpval[2];

				if ((hours == 12) && (am_pm.equalsIgnoreCase("AM"))) {
					hours = hours - 12;
				} else if ((hours < 12) && (am_pm.equalsIgnoreCase("PM"))) {
					hours = hours + 12;
				}


				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				int currentHours = calendar.get(Calendar.HOUR_OF_DAY);
				int currentMinutes = calendar.get(Calendar.MINUTE);

				// move the start forward by the interval until it is not before the current hour
				for (int index = 0; index < 24; index++) {
					if (hours < currentHours) {
						hours += intvlhours;
					}
				}

				// A slot in the current hour whose minute has passed moves one hour later instead
				// of a full step: start 8:00, step 2, now 14:40 reaches 14, then 14:00 becomes
				// 15:00.
				if (hours <= currentHours && minutes < currentMinutes) {
					hours +=1;
				}

				// Calendar is lenient by default, so an hour above 23 rolls into the next day; 25
				// becomes 01:00 tomorrow.
				calendar.set(Calendar.HOUR_OF_DAY, hours);
				calendar.set(Calendar.MINUTE, minutes);


				// A target still in the past, which step 0 can leave, gives a negative diff, so
				// the first trigger lies before the current elapsedRealtime.
				long diff = calendar.getTimeInMillis() - new Date().getTime(); // returns milliseconds for calendar

				alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff,
				  in_repeat_time, pendingIntent);
			}
		}catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}
}
