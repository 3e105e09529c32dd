/*
 * Runs one pass of the app's data sync, choosing its steps from a task string stored under the
 * "upload" preference. commonSync checks connectivity, reads that string and walks a fixed
 * sequence of TwSyncFunctions and Utility calls. Each call is gated by substring tests for group
 * tokens such as bothSync, after8Sync, after2Times4Sync, autoSync, wholeSync and OnlyUploadData,
 * or step-specific tokens, and sometimes also by free-user, guest or preference flags. Steps sit
 * in separate try blocks, so one failure does not stop later steps, and upload steps also set a
 * shared failure flag. At the end it records sync times, flushes the tracker, may log out after a
 * pure upload request, and clears the task string.
 */
package com.jalvotia.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.Date;

/**
 * Holds the caller's context and one SessionManager that every step of a pass shares.
 */
public class TwSync {

    public final Context mContext;
    public final SessionManager session;


    /**
     * Constructor for Jalvotia Sync
     *
     * @param context - context of calling activity
     */
    public TwSync(Context context) {
        mContext = context;
        // The session is built from the application-wide context, while the preference and Utility
        // calls below use mContext.
        session = new SessionManager(TWApp.appContext);
    }

    /**
     * Main jalvotia sync method; runs the sync tasks selected by the pending "upload" value
     *
     * @param tag log tag of the caller
     */
    public void commonSync(String tag) {
        // Going offline returns before "upload" is read or cleared, so the pending task string
        // stays stored for the next call.
        if (Utility.isOffline(mContext)) {
            return;
        }
        // Every step below goes through this one helper, which is given the same session this
        // object holds.
        TwSyncFunctions refFunctions = new TwSyncFunctions(mContext, session);
        // The tokens are matched with contains, so one stored value can request several groups at
        // once. "wholeSync" appears in almost every gate and therefore runs nearly every step.
        String uploadTask = AppPreference.getString("upload", mContext);
        // Only upload steps set this flag; download failures are just logged. It decides whether
        // an "OnlyUploadData" request may log out at the end.
        boolean uploadFailed = false;
        Log.e(tag, "syncing data...");

        // A null or empty task string skips the whole pass, including the last_sync stamp and the
        // clearing of the key.
        if (uploadTask != null && !uploadTask.isEmpty()) {
            try {
                // Only free users who are not logged in as a guest fetch the mobile app settings.
                if (Utility.isForFreeUser() && !session.isGuestLoggedIn()
                        && (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync"))) {

                    refFunctions.getMobileAppSetting();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // Besides the main groups, the step-specific token "mobileAppContentSync" triggers
                // this fetch on its own.
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("mobileAppContentSync")) {

                    refFunctions.getMobileAppContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // Guest sessions never fetch the offer popup.
                if (!session.isGuestLoggedIn() && (uploadTask.contains("bothSync")
                        || uploadTask.contains("after8Sync") || uploadTask.contains("wholeSync"))) {

                    refFunctions.getOfferPopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // This is the first of several steps limited to users for whom
                // Utility.isForFreeUser() is false. "getVideoDetails" alone also triggers it.
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync")
                        || uploadTask.contains("after8Sync") || uploadTask.contains("wholeSync") || uploadTask.contains("getVideoDetails"))) {

                    refFunctions.syncInductionOrVideoTutorial();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    long last_time_question_synced = session.getLastTimeQuestionSynced();
                    Log.e(tag, "(2) Syncing questions");
                    refFunctions.syncQuestions(last_time_question_synced);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    refFunctions.getDailyTipContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // The grouping means "userJourney" also needs a non-free user. This is the one
                // step whose failures are also recorded with Crashlytics.
                if (!Utility.isForFreeUser() && ((uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync")) || uploadTask.contains("userJourney"))) {

                    refFunctions.getPossibleCarContent();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync"))) {

                    refFunctions.getInfluenceContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("getPendingTask"))) {

                    refFunctions.syncPendingTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync")) {
                    // The achievement timestamp is written before the fetch, so it is updated even
                    // when getShareAchievements throws.
                    AppPreference.putLong("achievementsync", new Date().getTime(), TWApp.appContext);
                    refFunctions.getShareAchievements();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("glucoseSync"))) {
                    refFunctions.getGlucoseDetails(session.getClientId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            // This is the first upload step. Any exception here marks the pass as failed, which
            // later blocks the logout of an "OnlyUploadData" request.
            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("OnlyUploadData") || uploadTask.contains("answerUpload")) {
                    Log.e(tag, "(5) Syncing answers");
                    refFunctions.syncAnswers();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    refFunctions.getAnswersFromServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("getDietPlan")) {

                    refFunctions.getDietPlan();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    refFunctions.syncVersionCheck();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The weight upload and the follow-up content fetch share one try block. If
                // syncWeightData throws, the fetch is skipped, and a throw from the fetch also
                // counts as an upload failure.
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("OnlyUploadData") || uploadTask.contains("weightUpload")) {
                    refFunctions.syncWeightData();
                }

                if (uploadTask.contains("weightUpload") || uploadTask.contains("autoSync")) {
                    // Unlike the earlier getPossibleCarContent step, this call after a weight
                    // upload does not check the free-user flag.
                    refFunctions.getPossibleCarContent();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // Wizard answers upload only while the "sync_wizard" preference is true. Only
                // "wholeSync" or "OnlyUploadData" triggers it, not "autoSync".
                if (AppPreference.getBoolean("sync_wizard", mContext) &&
                        (uploadTask.contains("wholeSync") || uploadTask.contains("OnlyUploadData"))) {
                    Log.e(tag, "(4) Syncing wizard answers");
                    Utility.syncWizardAnswers(mContext);
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {

                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    Log.e(tag, "(1) Syncing client data");
                    boolean flag = true;
                    // "isFromLogin" is consumed once. The first qualifying pass after it is set
                    // skips the client data fetch and resets the flag to false; later passes fetch
                    // normally.
                    if (AppPreference.getBoolean("isFromLogin", mContext)) {
                        AppPreference.putBoolean("isFromLogin", false, mContext);
                        flag = false;
                    }
                    if (flag) {
                        Utility.getClientDataFromServer(mContext, session.getClientId(),true, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("getWeightDetails")) {
                    Log.e(tag, "(1) Syncing weight data");
                    refFunctions.getWeightTrackers();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                // General feedback uploads only while the "feedback_SENT" preference is true, on
                // top of the token check.
                if (AppPreference.getBoolean("feedback_SENT", mContext) &&
                        (uploadTask.contains("autoSync")
                                || uploadTask.contains("wholeSync") || uploadTask.contains("OnlyUploadData")
                                || uploadTask.contains("feedbackUpload"))) {

                    Log.e(tag, "(3) Syncing general feedback");
                    refFunctions.syncGeneralFeedback();

                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {
                    // Passes the stored time of the last food database sync as the starting point
                    // for syncFoodDB.
                    Long last_food_db_sync_timestamp = AppPreference.getLong("food_db_sync_timestamp", mContext);

                    Log.e(tag, "(6) Syncing food db with server");
                    refFunctions.syncFoodDB(last_food_db_sync_timestamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("OnlyUploadData")
                        || uploadTask.contains("dietUpload") || uploadTask.contains("dietUploadFinish")) {
                    Log.e(tag, "(1) Syncing diet logs");
                    refFunctions.syncDietLog();
                }

            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // A rating upload failure marks the pass as failed but is only printed, not logged
                // under the caller's tag.
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("OnlyUploadData")
                        || uploadTask.contains("ratingUpload")) {
                    Log.e(tag, "(1) Syncing ratings");
                    refFunctions.syncRating();
                }

            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {

                    refFunctions.getRating();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("symptomsAdded")) {
                    refFunctions.syncHomePageAddOn();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }


            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("OnlyUploadData")) {

                    Log.e(tag, "(7) Syncing Search Suggestion");
                    refFunctions.syncSearchSuggestionData();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("habitsAssign") || uploadTask.contains("OnlyUploadData")) {

                    refFunctions.syncCreatedAndAssignedHabits();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("habitsUpload") || uploadTask.contains("OnlyUploadData")) {

                    refFunctions.syncHabitsLoggedData();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {

                    refFunctions.getLoggedHabits();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("medicineUpload") || uploadTask.contains("OnlyUploadData")) {

                    refFunctions.syncMedicineLoggedData();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync")) {

                    refFunctions.getLoggedMedicine();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync") || uploadTask.contains("wholeSync")) {
                    refFunctions.getClientStripContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync")) {

                    refFunctions.syncHabitList();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync")) {

                    refFunctions.syncClientHabits();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync")) {
                    refFunctions.getClientMessages();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after2Times4Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("medicineGet"))) {
                    refFunctions.syncClientMedicine();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("wholeSync") || uploadTask.contains("getMotivationForm"))) {
                    refFunctions.syncMotivationForm();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }

            try {
                // "saveActivationDate" alone can trigger this upload, and its failure also blocks
                // the logout of an "OnlyUploadData" request.
                if (uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")
                        || uploadTask.contains("saveActivationDate") || uploadTask.contains("OnlyUploadData")) {
                    refFunctions.saveActivationDate();
                }
            } catch (Exception e) {
                uploadFailed = true;
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                // This fetch and the next one also run on "autoSync", which otherwise triggers
                // only upload steps and the weight follow-up.
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")) {
                    refFunctions.getDiabetesInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                if (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync")
                        || uploadTask.contains("autoSync") || uploadTask.contains("wholeSync")) {
                    refFunctions.getBootCampInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            try {
                // Unlike most download steps, the achievement popup is not triggered by
                // "wholeSync"; it runs only on "bothSync" or "after8Sync", and only for non-free
                // users.
                if (!Utility.isForFreeUser() && (uploadTask.contains("bothSync") || uploadTask.contains("after8Sync"))) {
                    refFunctions.getAchievementDetailsForPopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "" + e);
            }
            // last_sync is stamped whenever a non-empty task string was processed, even if some
            // steps failed. The early return below comes after this, so that path stamps it too.
            AppPreference.putLong("last_sync", new Date().getTime(), mContext);

            try {
                // A tracker flush failure is printed and otherwise ignored. It does not affect
                // uploadFailed.
                TWApp.tracker.flush(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uploadTask.contains("wholeSync")) {
                // Only passes whose task string contains "wholeSync" update this separate
                // timestamp.
                AppPreference.putLong("lastWholeSyncTime", new Date().getTime(), mContext);
            }
            Log.e("TWSyncAdapter", "finished syncing");
            if (!uploadTask.contains("wholeSync")) {
                // equals, not contains: only a value that is exactly "OnlyUploadData" logs out and
                // clears local data, after its uploads have succeeded.
                if (uploadTask.equals("OnlyUploadData")) {
                    // A failed upload keeps the local data: no logout, and the wait dialog closes.
                    if (uploadFailed) {
                        // commonSync can run off the main thread (TwSyncServiceTask calls it from
                        // doInBackground), so the dialog and the toast are posted to the main
                        // looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (AlertDialogManager.pd != null && AlertDialogManager.pd.isShowing()) {
                                AlertDialogManager.pd.dismiss();
                            }
                            Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
                        });
                        // Returning here skips clearing "upload", so "OnlyUploadData" stays stored
                        // and a later pass will try the uploads again.
                        return;
                    }
                    // Worked case: a stored value of exactly "OnlyUploadData" runs answers,
                    // weight, wizard (if flagged), feedback (if flagged), diet log, ratings,
                    // search suggestions, both habit uploads, medicine and activation date. If
                    // none throws, the flow reaches this logout.
                    Utility.logoutAndClearData(mContext);
                }
            }

            // Once the key is cleared, later calls do nothing until a new task string is stored
            // under "upload".
            AppPreference.clearKeyData("upload", mContext);
        }
    }
}
