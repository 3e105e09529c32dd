/*
 * Application subclass that prepares the process at launch. attachBaseContext picks the app locale
 * from a saved preference. onCreate registers analytics, Firebase, the chat SDK and Branch,
 * prepares the SQLite file through SqLighter, and then runs a fixed sequence of schema and data
 * upkeep on the Sugar ORM tables. Process lifecycle callbacks add the seconds spent in the
 * foreground to a stored running total. The static appContext and tracker are assigned in onCreate
 * and are read from elsewhere, for example TWApp.appContext in TermsAndCondition.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.WelmeTixApplication;
import com.orm.SugarApp;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.jalvotia.common.SqLighter;
import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.PendingTask;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.QuickSuggestion;
import com.jalvotia.shared.client.ClientConstants;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.LocaleHelper;
import com.jalvotia.utils.SessionManager;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TWApp extends SugarApp implements LifecycleObserver {

    /**
     * Assigned in onCreate to getApplicationContext(), which deleteMoreThan30DaysOldData casts
     * back to TWApp, so that cast relies on it being this Application object; it is null until
     * onCreate runs.
     */
    public static Context appContext;
    /**
     * Stays null if anything in the SDK try block throws before the tracker is built.
     */
    public static CustomTracker tracker;
    public Activity mCurrentActivity = null;
    public SessionManager session;
    /**
     * Epoch milliseconds stamped on each process ON_RESUME and read back at the next ON_PAUSE.
     */
    public long startTime;
    public static final boolean ENABLE_GOOGLE_TRACKING = ClientConstants.ENABLE_GOOGLE_TRACKING;

    @Override
    public void attachBaseContext(Context base) {
        // The comparison ignores case, and any other value, including a missing preference, falls
        // through to English.
        if ("Hindi".equalsIgnoreCase(AppPreference.getString("selectedLocale", base))) {
            super.attachBaseContext(LocaleHelper.onAttach(base, "hi"));
        } else {
            super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
        }
        // Runs after super.attachBaseContext so MultiDex works with the context that has just been
        // attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Lets SugarApp set up the Sugar context that the Select, SugarRecord and reflection calls
        // below depend on.
        super.onCreate();

        // One try covers all SDK setup, so an exception skips every later SDK step, including
        // tracker creation, but onCreate still goes on to the database work.
        try {
            // Registering with the process-wide owner makes the @OnLifecycleEvent methods fire
            // when the whole app enters or leaves the foreground, not per activity.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            googleAnalytics.setLocalDispatchPeriod(1800);

            FirebaseApp.initializeApp(this);

            // In the listener below, the target class name is this package plus pageToLoad, and a
            // missing fragmentName gives a null action; FLAG_ACTIVITY_NEW_TASK is needed because
            // the start comes from the Application context, not from an Activity.
            WelmeTixApplication.register(this);
            // A link tapped in the SDK's chat bot (nvinapp://HomeActivity/ASK_DIETICIAN?k=v) opens its
            // page, and the screen it names as a push's action does
            WelmeTixApiCore.onNotifyBotClickListener = link -> startActivity(new Intent()
                    .setClassName(this, "com.jalvotia.activities." + link.optString("pageToLoad"))
                    .setAction(link.optString("fragmentName", null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

            Branch.enableLogging();
            Branch.getAutoInstance(this);

            tracker = new CustomTracker(googleAnalytics.newTracker("UA-XXXXXXXX-X"));
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Set outside the try so it is available even when SDK setup failed.
        appContext = getApplicationContext();
        session = new SessionManager(getApplicationContext());

        // General Sqllighter initialization
        String dbDir = appContext.getFilesDir().getParentFile().getPath() + "/databases/";
        String entityExtractorDBFileName = "CommonDb.sqlite";
        final long foodDbLocalJsonTimestamp = 1561573800000L;
        Long lastTimeFoodDbSynced = AppPreference.getLong("food_db_sync_timestamp", appContext);

        Log.e("TWApp", "lastTimeFoodDbSynced = " + lastTimeFoodDbSynced);
        Log.e("TWApp", "foodDbLocalJsonTimestamp = " + foodDbLocalJsonTimestamp);
        // The last argument is true only when the stored sync time is older than
        // foodDbLocalJsonTimestamp; the boolean returned is what gets logged as
        // wasDbAlreadyExisting.
        boolean wasDbAlreadyExisting = SqLighter.sqlLighterInitilization(appContext, dbDir, entityExtractorDBFileName, foodDbLocalJsonTimestamp > lastTimeFoodDbSynced);
        Log.e("TWApp", "wasDbAlreadyExisting = " + wasDbAlreadyExisting);
        // The stored time is kept only if the file already existed and is at least the bundled
        // constant; otherwise the constant is written. For example, stored 0 becomes the constant,
        // while a larger stored value is kept unless the file was not there before.
        Long newLastTimeFoodDbSynced = (wasDbAlreadyExisting && foodDbLocalJsonTimestamp <= lastTimeFoodDbSynced) ? lastTimeFoodDbSynced : foodDbLocalJsonTimestamp;
        Log.e("TWApp", "newLastTimeFoodDbSynced = " + newLastTimeFoodDbSynced);
        AppPreference.putLong("food_db_sync_timestamp", newLastTimeFoodDbSynced, appContext);
        Log.e("TWApp", "newLastTimeFoodDbSynced = " + AppPreference.getLong("food_db_sync_timestamp", appContext));

        // These upkeep steps run synchronously at startup in this order; all of them except the
        // question count in insertQuestionsIfMissing catch their own exceptions, so one failing
        // step does not stop the next.
        updateForDateColumn();
        addColumnIsFromQuickLogInDietDiarySwipe();
        addColumnSelectedInQuickSuggestion();
        addColumnContentHiInPendingTask();//For Hindi support
        insertQuestionsIfMissing();
        deleteMoreThan30DaysOldData();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Reads SugarContext's private sugarDb field by reflection to get the raw handle; it returns
     * null if the field is absent or the read or cast fails, so callers must check for null.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        SQLiteDatabase sugarDb = null;
        try {
            Field db = SugarContext.getSugarContext().getClass().getDeclaredField("sugarDb");
            db.setAccessible(true);

            try {
                sugarDb = ((SugarDb) db.get(SugarContext.getSugarContext())).getDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return sugarDb;
    }

    /**
     * Seeds three Question rows only when the table is empty. If one save throws, the later ones
     * are skipped and the earlier ones stay, so the next launch sees a count of at least 1 and
     * does not reseed.
     */
    public final void insertQuestionsIfMissing() {
        int qCount = 0;
        if (!Question.listAll().isEmpty()) {
            qCount = Question.listAll().size();
        }

        if (qCount < 1) {
            try {
                // Arguments go positionally to Question's constructor; the third is a JSON array
                // of column/operand/operator conditions.
                new Question("Weight loss starts in mind", "{\"title\":\"Weight loss starts in mind\",\"blogImageUrl\":\"https:\\/\\/www.company.example\\/wp-content\\/images/Weightlossstartsinmind.png\",\"blogUrl\":\"https:\\/\\/company.example\\/blog\\/healthy-living\\/weight-loss-starts-in-the-mind-the-body-follows-2.html\"}",
                        "[{\"column\" : \"daysSinceWizardCompleted\", \"operand\" :\"0\", \"operator\" : \"gte\"}, {\"column\" : \"trial\", \"operand\" :\"TRUE\", \"operator\" : \"eq\"}]", "BLOG", "ALWAYS",
                        "ACTIVE", 3, (1449556123560L), (1449556123560L), 0).save();
                new Question("Exercised today ?", "", "", "EXCERCISE",
                        "BIWEEKLY", "ACTIVE", 20, (1449556123560L), (1449556123560L), 0).save();
                // Its conditions require HOUROFDAY to be at least 20 and at most 24.
                new Question("Water intake today", "", "[{\"column\" : \"HOUROFDAY\", \"operand\" :\"20\", \"operator\" : \"gte\"},{\"column\" : \"HOUROFDAY\", \"operand\" :\"24\", \"operator\" : \"lte\"}]", "WATER",
                        "DAILY", "ACTIVE", 21, (1449556123560L), (1449556123560L), 0).save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onEnterForeground() {
        Calendar startCal = Calendar.getInstance();
        startTime = startCal.getTime().getTime();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onEnterBackground() {
        Calendar endCal = Calendar.getInstance();
        long endTime = endCal.getTime().getTime();
        // Converts to whole seconds by truncation, so 90,500 ms adds 90 and a sub-second visit
        // adds 0.
        long time = TimeUnit.SECONDS.convert((endTime - startTime), TimeUnit.MILLISECONDS);

        long newTime = AppPreference.getLong("totalTimeSpend", appContext) + time;
        AppPreference.putLong("totalTimeSpend", newTime, appContext);
    }


    /**
     * Backfills an empty or null fordate on Answer rows from their timestamp, formatted as
     * yyyy-MM-dd in the device's default time zone. Rows without a timestamp are left alone, and
     * each fixed row is saved on its own.
     */
    public final void updateForDateColumn() {

        try {
            List<Answer> list = Select.from(Answer.class).list();
            for (Answer answer : list) {
                String fordate = answer.getFordate();
                if (fordate == null || fordate.isEmpty()) {
                    Date timeStamp = answer.getTimeStamp();
                    if (timeStamp != null) {
                        String text = new SimpleDateFormat("yyyy-MM-dd").format(timeStamp);
                        answer.setFordate(text);
                        answer.save();

                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, but rows already saved keep their new value.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds the SELECTED TEXT column only when the table's cursor reports it missing (index below
     * 0). It runs on every launch and does nothing once the column exists; existing rows get NULL.
     */
    public final void addColumnSelectedInQuickSuggestion() {
        String TABLE_NAME = "QUICK_SUGGESTION";
        String KEY_SELECTED = "SELECTED";
        try {
            if (Select.from(QuickSuggestion.class).getCursor().getColumnIndex(KEY_SELECTED) < 0) {
                if (Select.from(QuickSuggestion.class).getCursor().getColumnIndex(KEY_SELECTED) < 0) {
                    Log.d(TABLE_NAME, "BEFORE executeQuery");
                    SugarRecord.executeQuery("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_SELECTED + " TEXT");
                    Log.d(TABLE_NAME, "AFTER executeQuery");
                }
            }
        } catch (Exception ex) {
            Log.d(TABLE_NAME, "CRASH");
            ex.printStackTrace();
        }
    }

    public final void addColumnIsFromQuickLogInDietDiarySwipe() {
        String TABLE_NAME = "DIET_DIARY_SWIPE";
        String KEY_IS_FROM_QUICK_LOG = "ISFROMQUICKLOG";
        try {
            if (Select.from(DietDiarySwipe.class).getCursor().getColumnIndex(KEY_IS_FROM_QUICK_LOG) < 0) {
                if (Select.from(DietDiarySwipe.class).getCursor().getColumnIndex(KEY_IS_FROM_QUICK_LOG) < 0) {
                    // The default is required because SQLite will not add a NOT NULL column to a
                    // table without one; existing rows take that default.
                    SugarRecord.executeQuery("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_IS_FROM_QUICK_LOG + " INTEGER NOT NULL DEFAULT FALSE");
                }
            }
        } catch (Exception ex) {
            Log.d(TABLE_NAME, "CRASH");
            ex.printStackTrace();
        }
    }

    /**
     * Adds CONTENT_HI as a nullable TEXT column when the cursor lacks it, following the same check
     * as the other column helpers.
     */
    public final void addColumnContentHiInPendingTask() {
        String TABLE_NAME = "PENDING_TASK";
        String KEY_CONTENT_HI = "CONTENT_HI";//For Hindi support
        try {
            if (Select.from(PendingTask.class).getCursor().getColumnIndex(KEY_CONTENT_HI) < 0) {
                if (Select.from(PendingTask.class).getCursor().getColumnIndex(KEY_CONTENT_HI) < 0) {
                    SugarRecord.executeQuery("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_CONTENT_HI + " TEXT;");
                }
            }
        } catch (Exception ex) {
            Log.d(TABLE_NAME, "CRASH");
            ex.printStackTrace();
        }
    }

    /**
     * Removes rows older than 30 days before now, keeping the current time of day. Diet diary,
     * habit and medicine rows go only when their sent flag is 1; notification rows go regardless.
     */
    public final void deleteMoreThan30DaysOldData() {
        try {
            // When the reflective lookup yields null, the whole cleanup is skipped.
            SQLiteDatabase db = ((TWApp) appContext).getSQLiteDatabase();
            if (db != null) {
                /*Delete Diet Diary data which is more than 30 days old*/
                Calendar thirtyDaysAgo = Calendar.getInstance();
                thirtyDaysAgo.add(Calendar.DATE, -30);
                // SUBSTR rearranges a day-month-year DATE text, with two-digit day and month and
                // one separator character, into yyyyMMdd, so a string comparison against the
                // formatted cutoff orders by date.
                db.execSQL("DELETE FROM DIET_DIARY_SWIPE WHERE SUBSTR(DATE,7)||SUBSTR(DATE,4,2)||SUBSTR(DATE,1,2) < ? AND SEND_FLAG = 1", new Object[]{new SimpleDateFormat("yyyyMMdd").format(thirtyDaysAgo.getTime())});


                /* Delete habits data which is 30 days old */
                Calendar thirtydays = Calendar.getInstance();
                thirtydays.add(Calendar.DATE, -30);
                // HABITS_DONE_ON is compared as epoch milliseconds against the cutoff.
                db.execSQL("DELETE FROM LOGGED_HABITS WHERE HABITS_DONE_ON <" + thirtydays.getTimeInMillis() + " AND SENT_FLAG = 1");


                /* Delete medicine data which is 30 days old */
                Calendar thirtyDaysBack = Calendar.getInstance();
                thirtyDaysBack.add(Calendar.DATE, -30);
                db.execSQL("DELETE FROM LOGGED_MEDICINE WHERE MEDICINE_DONE_ON <" + thirtyDaysBack.getTimeInMillis() + " AND SENT_FLAG = 1");


                /* Delete notification data which is 30 days old */
                Calendar thirtyDaysOld = Calendar.getInstance();
                thirtyDaysOld.add(Calendar.DATE, -30);
                // DATE here is compared as epoch milliseconds, unlike the text DATE in
                // DIET_DIARY_SWIPE.
                db.execSQL("DELETE FROM GCM_NOTIFICATION WHERE DATE <" + thirtyDaysOld.getTimeInMillis());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
