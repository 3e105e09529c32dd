/*
 * Each public method is one independent step. Get steps call get, parse the reply and write rows
 * or preferences. Sync steps gather the rows whose flag is not TRUE, post them in one body, and
 * set and save the flags only after post returns. Every request goes through request, which adds
 * the session cookie, sends UTF-8 JSON, turns any non-2xx code into an IOException, and parses the
 * body. savePrefs sends each key of a reply's prefs object to the typed writer chosen by the five
 * key sets.
 */
package com.jalvotia.services;

import android.content.Context;
import android.util.Log;

import com.jalvotia.models.tos.Answer;
import com.jalvotia.models.tos.Client;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.ClientMedicine;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlan;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.GlucoseGraph;
import com.jalvotia.models.tos.HDBalance;
import com.jalvotia.models.tos.Habits;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.models.tos.LoggedMedicine;
import com.jalvotia.models.tos.MotivationForm;
import com.jalvotia.models.tos.PendingTask;
import com.jalvotia.models.tos.Question;
import com.jalvotia.models.tos.QuickSuggestion;
import com.jalvotia.models.tos.SaveFoodRating;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;
import com.orm.query.Select;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The sync steps that TwSync.commonSync runs on its background thread. Each get step downloads
 * what the screens read into the local tables and preferences; each sync step uploads the rows
 * still marked unsent and marks them sent once the server has them. A failing request throws, so
 * the caller's try of that step catches it and the rows stay unsent for the next run.
 */
public class TwSyncFunctions {

    /**
     * Log tag for the unknown preference keys that savePrefs reports.
     */
    private static final String TAG = "TwSyncFunctions";

    // Preferences the server may set, by the type their readers use; other keys are ignored.
    private static final Set<String> STRING_PREFS = new HashSet<>(Arrays.asList("HABIT_COUNT_DETAILS",
            "HABIT_LOGGED_DETAILS", "IS_LV_VIDEO_WATCHED", "IS_PRIORITY_FORM_FILLED", "activedays",
            "app_share_image", "book_lab_test", "challengeFrame", "clientSourceType", "client_achievements",
            "dailyTipsContent", "getAchievementDetailsForPopup", "getHomePageAddOn", "health_dollar_info_url",
            "helUrl", "inductionDetails", "influenceData", "isnutricert", "membershipPackage", "mobileAppContent",
            "monthlyReviewUrl", "motivation_notification", "ntlCoursePer", "nutricount", "possibleCarContent",
            "productBannerContent", "referralBanner", "referralBannerHi", "referralImage", "referralLink",
            "referralText", "referralType", "version", "videoTutorialIcon", "videoTutorialIconHi",
            "clientMessages", "clientStripContent", "disableAlertDate"));
    /**
     * savePrefs tests the sets in the order string, int, boolean, float, long, so a key placed in
     * two sets would be written as the first type only.
     */
    private static final Set<String> INT_PREFS = new HashSet<>(Arrays.asList("FINISH_MY_DAY_COUNT",
            "communityCount", "dietLogPercentage", "habitMedalsCount", "healthDollorBudget", "last30DayScore",
            "milestoneCount", "overAllScore", "programrating", "totalFoodRatings", "uploadLimit"));
    private static final Set<String> BOOLEAN_PREFS = new HashSet<>(Arrays.asList("canShowGoogleLogin", "canShowMilesStoneAnim",
            "diabetes_flag", "force_upgrade", "has_pro_plan", "isEnrolledPlan", "isPostAllow",
            "monthlyReviewFlag", "showLittleVoice", "upgrade", "videoTutorial"));
    private static final Set<String> FLOAT_PREFS = new HashSet<>(Arrays.asList("HABIT_OVERALL_PROGRESS",
            "awl", "totalSavings"));
    private static final Set<String> LONG_PREFS = new HashSet<>(Arrays.asList("pro_plan_start_date",
            "pro_plan_end_date"));

    private final Context mContext;
    /**
     * Supplies the cookie for every request and the client id stamped on downloaded rows.
     */
    private final SessionManager session;

    /**
     * Keeps the context and session only; no sync state carries from one call to the next.
     */
    public TwSyncFunctions(Context context, SessionManager session) {
        this.mContext = context;
        this.session = session;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings and content kept in preferences

    public void getMobileAppSetting() throws IOException, JSONException {
        // Like the other steps in this group, only the reply's prefs object is kept; the other
        // keys of the reply are ignored.
        savePrefs(get("/m/sync/appSetting", null));
    }

    public void getMobileAppContent() throws IOException, JSONException {
        savePrefs(get("/m/sync/appContent", null));
    }

    public void getOfferPopup() throws IOException, JSONException {
        savePrefs(get("/m/sync/offerPopup", null));
    }

    public void syncInductionOrVideoTutorial() throws IOException, JSONException {
        savePrefs(get("/m/sync/induction", null));
    }

    public void getDailyTipContent() throws IOException, JSONException {
        savePrefs(get("/m/sync/dailyTip", null));
    }

    public void getPossibleCarContent() throws IOException, JSONException {
        savePrefs(get("/m/sync/possibleCar", null));
    }

    public void getInfluenceContent() throws IOException, JSONException {
        savePrefs(get("/m/sync/influence", null));
    }

    public void getShareAchievements() throws IOException, JSONException {
        savePrefs(get("/m/sync/achievements", null));
    }

    public void syncVersionCheck() throws IOException, JSONException {
        // The one preference step that sends a query: version_code, taken from
        // Utility.getAppVersion and appended without encoding.
        savePrefs(get("/m/sync/version", "version_code=" + Utility.getAppVersion(mContext)));
    }

    public void syncHomePageAddOn() throws IOException, JSONException {
        savePrefs(get("/m/sync/homeAddOn", null));
    }

    public void getClientStripContent() throws IOException, JSONException {
        savePrefs(get("/m/sync/strip", null));
    }

    public void getClientMessages() throws IOException, JSONException {
        savePrefs(get("/m/sync/clientMessages", null));
    }

    public void getDiabetesInfo() throws IOException, JSONException {
        savePrefs(get("/m/sync/diabetes", null));
    }

    public void getBootCampInfo() throws IOException, JSONException {
        savePrefs(get("/m/sync/bootcamp", null));
    }

    public void getAchievementDetailsForPopup() throws IOException, JSONException {
        savePrefs(get("/m/sync/achievementPopup", null));
    }

    // ---------------------------------------------------------------------------------------------
    // Questions, answers and the food database

    /**
     * Stores the questions changed after lastSyncedTime, then moves the mark to the server's time.
     */
    public void syncQuestions(long lastSyncedTime) throws IOException, JSONException {
        // lastSyncedTime goes up as the since value, so a mark of 0 asks for everything the server
        // holds under that filter.
        JSONObject reply = get("/m/sync/questions", "since=" + lastSyncedTime);
        JSONArray questions = reply.optJSONArray("questions");
        // A missing questions array counts as none, because the loop condition checks for null
        // before reading length.
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            // getInt throws when question_id is missing, which ends the loop and skips the time
            // update below, so the same window is asked for again next run.
            new Question(q.optString("verbiage"), q.optString("content"), q.optString("criteria"),
                    q.optString("question_type"), q.optString("frequency"), q.optString("status"),
                    q.getInt("question_id"), q.optLong("display_from"), q.optLong("display_till"),
                    q.optInt("qorder")).save();
        }
        // optLong falls back to the old mark when the reply has no time, so the window stays where
        // it was.
        session.setLastTimeQuestionSynced(reply.optLong("time", lastSyncedTime));
    }

    public void syncAnswers() throws IOException, JSONException {
        // Every row is read and filtered in memory, not by a query.
        List<Answer> answers = SugarRecord.listAll(Answer.class);
        JSONArray items = new JSONArray();
        List<Answer> unsent = new ArrayList<>();
        for (Answer answer : answers) {
            // A null sent flag counts as unsent, just like false.
            if (!Boolean.TRUE.equals(answer.getSentFlag())) {
                JSONObject item = new JSONObject();
                item.put("question_id", answer.getQuestionId());
                item.put("answer_id", answer.getAnswerId());
                item.put("answer", answer.getAnswer());
                item.put("fordate", answer.getFordate());
                // A missing timestamp goes up as 0 rather than null.
                item.put("time_stamp", answer.getTimeStamp() == null ? 0 : answer.getTimeStamp().getTime());
                items.put(item);
                unsent.add(answer);
            }
        }
        // With nothing to send, no request is made at all.
        if (unsent.isEmpty()) {
            return;
        }
        post("/m/sync/answers", new JSONObject().put("answers", items));
        // Flags are set only after post returns; a failed post throws before this loop and leaves
        // every row unsent.
        for (Answer answer : unsent) {
            answer.setSentFlag(true);
            answer.save();
        }
    }

    /**
     * Adds the server's answers that the phone does not hold (after a new install or login).
     */
    public void getAnswersFromServer() throws IOException, JSONException {
        // A reply without an answers array adds nothing but still sets the done flag below.
        JSONArray answers = get("/m/sync/answers", null).optJSONArray("answers");
        Set<String> local = new HashSet<>();
        for (Answer answer : SugarRecord.listAll(Answer.class)) {
            // The duplicate key joins question id, fordate and timestamp millis; for example,
            // question 7 with fordate "x" and timestamp 1000 gives "7|x|1000".
            local.add(answer.getQuestionId() + "|" + answer.getFordate() + "|"
                    + (answer.getTimeStamp() == null ? 0 : answer.getTimeStamp().getTime()));
        }
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject item = answers.getJSONObject(i);
            // A JSON null fordate becomes Java null, so the key reads "null", the same text a
            // local null fordate gives.
            String fordate = item.isNull("fordate") ? null : item.optString("fordate");
            // optLong gives 0 when time_stamp is missing, the same 0 used for local rows without a
            // timestamp, so the two compare equal.
            long timeStamp = item.optLong("time_stamp");
            if (local.contains(item.optInt("question_id") + "|" + fordate + "|" + timeStamp)) {
                continue;
            }
            Answer answer = new Answer();
            answer.setClientId(session.getClientId());
            answer.setQuestionId(item.optInt("question_id"));
            // answer_id stays unset when the server sends null.
            if (!item.isNull("answer_id")) {
                answer.setAnswerId(item.optInt("answer_id"));
            }
            answer.setAnswer(item.optString("answer"));
            answer.setFordate(fordate);
            answer.setTimeStamp(new Date(timeStamp));
            // Saved as already sent, so syncAnswers skips it instead of uploading it back.
            answer.setSentFlag(true);
            answer.save();
        }
        // Reached only when every entry was processed; an exception above leaves the flag unset.
        AppPreference.putBoolean("sync_answer_done", true, mContext);
    }

    /**
     * Stores the foods added or changed after lastTimestamp, then moves the mark to the server's
     * time.
     */
    public void syncFoodDB(Long lastTimestamp) throws IOException, JSONException {
        // A null mark becomes since=0.
        long since = lastTimestamp == null ? 0 : lastTimestamp;
        JSONObject reply = get("/m/sync/foods", "since=" + since);
        JSONArray foods = reply.optJSONArray("foods");
        for (int i = 0; foods != null && i < foods.length(); i++) {
            JSONObject f = foods.getJSONObject(i);
            // food_id is required, since getInt throws without it. The other fields fall back when
            // missing: searchindex to the lowercased food_name, visibility to 1, popularity to 0.
            new FoodEntity(f.getInt("food_id"), f.optString("food_name"), f.optString("food_qty"),
                    f.optString("food_unit"), f.optString("searchindex", f.optString("food_name").toLowerCase()),
                    f.optDouble("popularity", 0), f.optLong("food_complexity"), f.optDouble("healthdollars", 0),
                    f.optString("brand"), f.optString("category"), f.optString("articleurl"),
                    f.optInt("visibility", 1), f.optInt("food_type"), f.optDouble("prefqty", 0),
                    f.optString("prefunit"), f.optString("unit2"), f.optDouble("conversionfactor2", 0),
                    f.optString("unit3"), f.optDouble("conversionfactor3", 0), f.optString("unit4"),
                    f.optDouble("conversionfactor4", 0)).save();
        }
        // The mark moves only after all foods are saved. When the reply has no time, the since
        // value is stored, so a null mark with no time stores 0.
        AppPreference.putLong("food_db_sync_timestamp", reply.optLong("time", since), mContext);
    }

    // ---------------------------------------------------------------------------------------------
    // Diet plan, diet diary and ratings

    /**
     * Replaces the diet charts, the health dollar balances and the dieticians with their
     * schedules.
     */
    public void getDietPlan() throws IOException, JSONException {
        // Each of the three parts below is replaced only when its array is present, so a reply
        // missing dietCharts keeps the old plan.
        JSONObject reply = get("/m/sync/dietPlan", null);
        // The first Client row, or null when there is none; it is attached to the plan and to the
        // dieticians.
        Client client = Select.from(Client.class).first();
        JSONArray charts = reply.optJSONArray("dietCharts");
        if (charts != null) {
            SugarRecord.deleteAll(DietPlan.class);
            DietPlan plan = new DietPlan();
            // The whole charts array is stored as one JSON string in a single DietPlan row.
            plan.content = charts.toString();
            plan.client = client;
            plan.save();
        }
        JSONArray balances = reply.optJSONArray("hdBalance");
        if (balances != null) {
            // All balances are deleted first, so an empty hdBalance array leaves the table empty.
            SugarRecord.deleteAll(HDBalance.class);
            for (int i = 0; i < balances.length(); i++) {
                JSONObject b = balances.getJSONObject(i);
                HDBalance balance = new HDBalance();
                balance.setDollarid(b.optLong("dollarid"));
                balance.setClient_id(b.optLong("client_id"));
                balance.setEarned(b.optDouble("earned", 0));
                balance.setBalance(b.optDouble("balance", 0));
                balance.setSaved(b.optDouble("saved", 0));
                balance.setSpent(b.optDouble("spent", 0));
                balance.setCredit(b.optDouble("credit", 0));
                balance.setDate(b.optString("dollar_date"));
                balance.setCreatedon(b.optString("createdon"));
                balance.setLastUpdate(b.optString("last_update"));
                balance.save();
            }
        }
        JSONArray dieticians = reply.optJSONArray("dieticians");
        if (dieticians != null) {
            // Schedules are deleted before the dieticians they point to. Each new schedule is
            // saved after its dietician has been saved, so it refers to a stored row.
            SugarRecord.deleteAll(DieticianSchedule.class);
            SugarRecord.deleteAll(Dietician.class);
            for (int i = 0; i < dieticians.length(); i++) {
                JSONObject d = dieticians.getJSONObject(i);
                Dietician dietician = new Dietician();
                dietician.name = d.optString("name");
                dietician.serverId = d.optString("server_id");
                dietician.client = client;
                dietician.save();
                JSONArray slots = d.optJSONArray("schedule");
                for (int j = 0; slots != null && j < slots.length(); j++) {
                    JSONObject s = slots.getJSONObject(j);
                    DieticianSchedule schedule = new DieticianSchedule();
                    // Missing times default to 0, which is the epoch.
                    schedule.date = new Date(s.optLong("date"));
                    schedule.fromTime = new Date(s.optLong("from_time"));
                    schedule.toTime = new Date(s.optLong("to_time"));
                    schedule.isBooked = s.optBoolean("is_booked");
                    schedule.dietician = dietician;
                    schedule.save();
                }
            }
        }
        // The reply's prefs are written after the tables, as in the other steps that call
        // savePrefs last.
        savePrefs(reply);
    }

    public void syncDietLog() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<DietDiarySwipe> unsent = new ArrayList<>();
        for (DietDiarySwipe entry : SugarRecord.listAll(DietDiarySwipe.class)) {
            if (!Boolean.TRUE.equals(entry.getSendFlag())) {
                // items and unsent are filled together, so index i of one matches index i of the
                // other in the loop below.
                items.put(dietLogItem(entry));
                unsent.add(entry);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        // A failed post throws here, before any flag changes.
        JSONObject reply = post("/m/sync/dietLog", new JSONObject().put("entries", items));
        for (int i = 0; i < unsent.size(); i++) {
            // a row changed while it was being sent (such as a finished day) stays unsent for the next run
            DietDiarySwipe now = SugarRecord.findById(DietDiarySwipe.class, unsent.get(i).getId());
            // The row is read again and rebuilt with dietLogItem, and it is flagged only when that
            // JSON text equals what was sent. This works because dietLogItem adds its keys in the
            // same order each time. A row deleted meanwhile comes back null and is skipped.
            if (now != null && dietLogItem(now).toString().equals(items.getJSONObject(i).toString())) {
                now.setSendFlag(true);
                now.save();
            }
        }
        savePrefs(reply);
    }

    /**
     * Shared by the upload and the recheck after it, so both build byte-identical text for an
     * unchanged row.
     */
    private static JSONObject dietLogItem(DietDiarySwipe entry) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("local_id", entry.getId());
        item.put("client_id", entry.getClient_id());
        item.put("food_id", entry.getFood_id());
        item.put("food_chart_id", entry.getFood_chart_id());
        item.put("food_plan_id", entry.getFood_plan_id());
        item.put("is_from_plan", entry.getIs_from_plan());
        item.put("is_from_search", entry.getIs_from_search());
        item.put("is_from_quick_log", entry.getIs_from_quick_log());
        item.put("meal_time", entry.getMeal_time());
        item.put("qty", entry.getQty());
        item.put("unit", entry.getUnit());
        item.put("date", entry.getDate());
        item.put("food_name", entry.getFoodName());
        item.put("category", entry.getCategory());
        // Null flags go up as false through Boolean.TRUE.equals.
        item.put("finish_my_day", Boolean.TRUE.equals(entry.getFinish_my_day()));
        item.put("is_deleted", Boolean.TRUE.equals(entry.getIs_deletedFlag()));
        return item;
    }

    /**
     * Same gather, post and flag pattern as syncAnswers, over SaveFoodRating rows.
     */
    public void syncRating() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<SaveFoodRating> unsent = new ArrayList<>();
        for (SaveFoodRating rating : SugarRecord.listAll(SaveFoodRating.class)) {
            if (!Boolean.TRUE.equals(rating.getSendFlag())) {
                JSONObject item = new JSONObject();
                item.put("food_id", rating.getFood_id());
                item.put("food_rating", rating.getFood_rating());
                item.put("dislike_reason", rating.getDislike_reason());
                item.put("create_date", rating.getCreatedDate());
                item.put("update_date", rating.getUpdatedDate());
                items.put(item);
                unsent.add(rating);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        // The reply is used only for its prefs, which are written after the flags are set.
        JSONObject reply = post("/m/sync/ratings", new JSONObject().put("ratings", items));
        for (SaveFoodRating rating : unsent) {
            rating.setSendFlag(true);
            rating.save();
        }
        savePrefs(reply);
    }

    /**
     * Adds the server's food ratings for foods the phone has no rating of.
     */
    public void getRating() throws IOException, JSONException {
        // A reply without ratings adds nothing but still has its prefs written.
        JSONObject reply = get("/m/sync/ratings", null);
        JSONArray ratings = reply.optJSONArray("ratings");
        Set<String> local = new HashSet<>();
        for (SaveFoodRating rating : SugarRecord.listAll(SaveFoodRating.class)) {
            // Duplicates are judged by food id alone, so a server rating for a food already rated
            // on the phone is skipped even when the values differ.
            local.add(rating.getFood_id());
        }
        for (int i = 0; ratings != null && i < ratings.length(); i++) {
            JSONObject item = ratings.getJSONObject(i);
            if (local.contains(item.optString("food_id"))) {
                continue;
            }
            SaveFoodRating rating = new SaveFoodRating(session.getClientId(), item.optString("food_id"),
                    item.optString("food_rating"), true, item.optString("dislike_reason"));
            rating.setCreatedDate(item.optString("create_date"));
            rating.setUpdatedDate(item.optString("update_date"));
            rating.save();
        }
        savePrefs(reply);
    }

    public void syncSearchSuggestionData() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<QuickSuggestion> unsent = new ArrayList<>();
        for (QuickSuggestion suggestion : SugarRecord.listAll(QuickSuggestion.class)) {
            if (!Boolean.TRUE.equals(suggestion.getSentFlag())) {
                JSONObject item = new JSONObject();
                item.put("search_text", suggestion.getSearchText());
                item.put("suggestions", suggestion.getSuggestions());
                item.put("selected", suggestion.getSelected());
                item.put("time_stamp", suggestion.getTimeStamp());
                items.put(item);
                unsent.add(suggestion);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        // The reply is not read; only a thrown error keeps the flags from being set.
        post("/m/sync/searchSuggestions", new JSONObject().put("suggestions", items));
        for (QuickSuggestion suggestion : unsent) {
            suggestion.setSentFlag(true);
            suggestion.save();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Weight, glucose, tasks, feedback and activation

    public void syncWeightData() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<WeightRecord> unsent = new ArrayList<>();
        for (WeightRecord record : SugarRecord.listAll(WeightRecord.class)) {
            // Rows missing a date or weight are left out of unsent and so stay unsent on every
            // run.
            if (!Boolean.TRUE.equals(record.sentFlag) && record.date != null && record.weight != null) {
                // The date goes up as epoch milliseconds, the same form getWeightTrackers compares
                // against.
                items.put(new JSONObject().put("date", record.date.getTime()).put("weight", record.weight));
                unsent.add(record);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        post("/m/sync/weights", new JSONObject().put("weights", items));
        for (WeightRecord record : unsent) {
            record.sentFlag = true;
            record.save();
        }
    }

    /**
     * Replaces the sent weight rows with the server's; rows still waiting for upload stay.
     */
    public void getWeightTrackers() throws IOException, JSONException {
        JSONObject reply = get("/m/sync/weights", null);
        JSONArray weights = reply.optJSONArray("weights");
        // Without a weights array, no local row is touched.
        if (weights != null) {
            Set<Long> pending = new HashSet<>();
            for (WeightRecord record : SugarRecord.listAll(WeightRecord.class)) {
                // Sent rows are deleted and rebuilt from the reply; unsent rows are kept and their
                // dates recorded.
                if (Boolean.TRUE.equals(record.sentFlag)) {
                    record.delete();
                } else if (record.date != null) {
                    pending.add(record.date.getTime());
                }
            }
            Client client = Select.from(Client.class).first();
            for (int i = 0; i < weights.length(); i++) {
                JSONObject item = weights.getJSONObject(i);
                // A server row whose date equals a pending row's millis exactly is skipped, so the
                // phone's value wins. For example, a pending row at 1000 and a server row at 1000
                // keep the phone's weight until it is uploaded.
                if (pending.contains(item.optLong("date"))) {
                    continue;
                }
                WeightRecord record = new WeightRecord();
                record.date = new Date(item.optLong("date"));
                record.weight = (float) item.optDouble("weight");
                record.client = client;
                record.sentFlag = true;
                record.save();
            }
        }
        savePrefs(reply);
    }

    /**
     * Uploads the readings not yet sent, then keeps the server's full list of the client's
     * readings.
     */
    public void getGlucoseDetails(String clientId) throws IOException, JSONException {
        // Unlike the other sync steps, no flags are set here; the table is replaced from the
        // reply's list instead.
        JSONArray items = new JSONArray();
        for (GlucoseGraph reading : SugarRecord.listAll(GlucoseGraph.class)) {
            if (!Boolean.TRUE.equals(reading.sentFlag) && reading.dateValue != null && reading.glucoseValue != null) {
                items.put(new JSONObject().put("glucose_value", reading.glucoseValue)
                        .put("date_value", reading.dateValue.getTime()).put("meal_type", reading.mealType));
            }
        }
        // The post is made even when items is empty, so the server's list is fetched on every run.
        // The client id is URL-encoded into the path, and a null id becomes the text "null".
        JSONObject reply = post("/m/sync/glucose/" + URLEncoder.encode(String.valueOf(clientId), "UTF-8"),
                new JSONObject().put("readings", items));
        JSONArray readings = reply.optJSONArray("readings");
        // With no readings array, every local row is kept, including the unsent ones.
        if (readings == null) {
            return;
        }
        // Every row, sent or not, is deleted before the reply's readings are saved.
        SugarRecord.deleteAll(GlucoseGraph.class);
        for (int i = 0; i < readings.length(); i++) {
            JSONObject item = readings.getJSONObject(i);
            GlucoseGraph reading = new GlucoseGraph();
            reading.glucoseValue = item.optDouble("glucose_value");
            reading.dateValue = new Date(item.optLong("date_value"));
            reading.mealType = item.optString("meal_type");
            reading.clientId = clientId;
            reading.sentFlag = true;
            reading.save();
        }
    }

    /**
     * Reports the tasks acted on and replaces the list with the server's open tasks.
     */
    public void syncPendingTask() throws IOException, JSONException {
        JSONArray done = new JSONArray();
        for (PendingTask task : SugarRecord.listAll(PendingTask.class)) {
            // Only tasks that have an action taken and are not yet sent are reported.
            if (!Boolean.TRUE.equals(task.getSentFlag()) && task.getActionTaken() != null) {
                done.put(new JSONObject().put("action", task.getAction()).put("action_taken", task.getActionTaken()));
            }
        }
        // Posted even when done is empty, because the reply's task list is needed either way.
        JSONArray tasks = post("/m/sync/pendingTasks", new JSONObject().put("tasks", done)).optJSONArray("tasks");
        if (tasks == null) {
            return;
        }
        // The whole table is replaced, so tasks acted on disappear once a reply with tasks
        // arrives; downloaded tasks carry no action taken.
        SugarRecord.deleteAll(PendingTask.class);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject item = tasks.getJSONObject(i);
            PendingTask task = new PendingTask();
            task.setAction(item.optString("action"));
            task.setContent(item.optString("content"));
            task.setContentHi(item.optString("content_hi"));
            task.setSentFlag(true);
            task.save();
        }
    }

    /**
     * Uploads the feedback FeedbackFrag left; once sent the form starts empty again.
     */
    public void syncGeneralFeedback() throws IOException, JSONException {
        JSONObject feedback = new JSONObject();
        feedback.put("feedback_type", AppPreference.getString("feedback_type", mContext));
        feedback.put("feedback_option", AppPreference.getString("feedback_option", mContext));
        // Reads the key feedback_CUSTOM as written and sends it as feedback_custom.
        feedback.put("feedback_custom", AppPreference.getString("feedback_CUSTOM", mContext));
        // Nothing here checks that any feedback was left before posting.
        post("/m/sync/feedback", feedback);
        // feedback_SENT is reset and the form keys are cleared only after a successful post; a
        // failure keeps them for the next run.
        AppPreference.putBoolean("feedback_SENT", false, mContext);
        AppPreference.clearKeyData("feedback_type", mContext);
        AppPreference.clearKeyData("feedback_type_indx", mContext);
        AppPreference.clearKeyData("feedback_option", mContext);
        AppPreference.clearKeyData("feedback_option_indx", mContext);
        AppPreference.clearKeyData("feedback_CUSTOM", mContext);
    }

    /**
     * Sends the program start date the client confirmed in the activation alert, once.
     */
    public void saveActivationDate() throws IOException, JSONException {
        String startDate = AppPreference.getString("programStartDate", mContext);
        // All three must hold: ConfirmActivation equals "true" in any case, a start date is
        // stored, and isActivationSent is not yet set.
        if (!"true".equalsIgnoreCase(AppPreference.getString("ConfirmActivation", mContext))
                || startDate == null || startDate.isEmpty()
                || AppPreference.getBoolean("isActivationSent", mContext)) {
            return;
        }
        // parseLong expects the stored date as a whole-number string; a non-numeric value throws
        // NumberFormatException.
        post("/m/sync/activationDate", new JSONObject().put("program_start_date", Long.parseLong(startDate)));
        // Set only after the post succeeds, which is what limits the send to once.
        AppPreference.putBoolean("isActivationSent", true, mContext);
    }

    // ---------------------------------------------------------------------------------------------
    // Habits, medicines and the motivation form

    /**
     * Uploads the habits the client created or assigned to itself, and keeps the server ids of
     * the assigned ones.
     */
    public void syncCreatedAndAssignedHabits() throws IOException, JSONException {
        JSONArray created = new JSONArray();
        List<Habits> unsentHabits = new ArrayList<>();
        for (Habits habit : SugarRecord.listAll(Habits.class)) {
            // Habits uses a primitive flag, so no null check is needed here as it is for
            // ClientHabits.
            if (!habit.getSentFlag()) {
                created.put(new JSONObject().put("habit_name", habit.getHabitName())
                        .put("habit_status", habit.getHabitStatus()).put("created_by", habit.getCreatedBy()));
                unsentHabits.add(habit);
            }
        }
        JSONArray assigned = new JSONArray();
        List<ClientHabits> unsentAssigned = new ArrayList<>();
        for (ClientHabits habit : SugarRecord.listAll(ClientHabits.class)) {
            if (!Boolean.TRUE.equals(habit.getSentFlag())) {
                // local_id lets the reply's client_habits entries be matched back to these rows by
                // serverId.
                assigned.put(new JSONObject().put("local_id", habit.getId()).put("server_id", habit.getServerId())
                        .put("habit_id", habit.getHabitId()).put("habit_name", habit.getHabitsName())
                        .put("habits_from", habit.getHabitsFrom()).put("habits_to", habit.getHabitsTo())
                        .put("active", Boolean.TRUE.equals(habit.getActive())).put("frequency", habit.getFrequency()));
                unsentAssigned.add(habit);
            }
        }
        // No request when both lists are empty; otherwise both arrays are posted together, and one
        // of them may be empty.
        if (unsentHabits.isEmpty() && unsentAssigned.isEmpty()) {
            return;
        }
        JSONObject reply = post("/m/sync/habits", new JSONObject().put("habits", created).put("client_habits", assigned));
        for (Habits habit : unsentHabits) {
            habit.setSentFlag(true);
            habit.save();
        }
        JSONArray ids = reply.optJSONArray("client_habits");
        for (ClientHabits habit : unsentAssigned) {
            // A row missing from the reply keeps its old server id.
            habit.setServerId(serverId(ids, habit.getId(), habit.getServerId()));
            habit.setSentFlag(true);
            habit.save();
        }
    }

    /**
     * Same gather, post and flag pattern, with the reply's logged array giving server ids by
     * local_id.
     */
    public void syncHabitsLoggedData() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<LoggedHabits> unsent = new ArrayList<>();
        for (LoggedHabits logged : SugarRecord.listAll(LoggedHabits.class)) {
            if (!Boolean.TRUE.equals(logged.getSentFlag())) {
                items.put(new JSONObject().put("local_id", logged.getId()).put("habits_id", logged.getHabitsId())
                        .put("habit_name", logged.getHabitsName()).put("done_on", logged.getHabitsDoneOn())
                        .put("removed", Boolean.TRUE.equals(logged.getRemoved())));
                unsent.add(logged);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        JSONArray ids = post("/m/sync/loggedHabits", new JSONObject().put("logged", items)).optJSONArray("logged");
        for (LoggedHabits logged : unsent) {
            logged.setServerId(serverId(ids, logged.getId(), logged.getServerId()));
            logged.setSentFlag(true);
            logged.save();
        }
    }

    /**
     * Adds the server's habit logs the phone lacks and stores the per-habit progress counts.
     */
    public void getLoggedHabits() throws IOException, JSONException {
        JSONObject reply = get("/m/sync/loggedHabits", null);
        JSONArray items = reply.optJSONArray("logged");
        Set<String> local = new HashSet<>();
        for (LoggedHabits logged : SugarRecord.listAll(LoggedHabits.class)) {
            // Duplicates are found by habit name and done-on time; for example, "Walk|1000" on
            // both sides is skipped.
            local.add(logged.getHabitsName() + "|" + logged.getHabitsDoneOn());
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (local.contains(item.optString("habit_name") + "|" + item.optLong("done_on"))) {
                continue;
            }
            LoggedHabits logged = new LoggedHabits();
            logged.setClientId(session.getClientId());
            logged.setHabitsName(item.optString("habit_name"));
            logged.setHabitsId(item.optLong("habits_id"));
            logged.setHabitsDoneOn(item.optLong("done_on"));
            // The server's removed flag and server id are copied as given, and the row is saved as
            // sent.
            logged.setRemoved(item.optBoolean("removed"));
            logged.setServerId(item.optLong("server_id"));
            logged.setSentFlag(true);
            logged.save();
        }
        savePrefs(reply);
    }

    public void syncMedicineLoggedData() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        List<LoggedMedicine> unsent = new ArrayList<>();
        for (LoggedMedicine logged : SugarRecord.listAll(LoggedMedicine.class)) {
            if (!Boolean.TRUE.equals(logged.getSentFlag())) {
                items.put(new JSONObject().put("local_id", logged.getId()).put("medicine_id", logged.getMedicineId())
                        .put("medicine_name", logged.getMedicineName()).put("done_on", logged.getMedicineDoneOn())
                        .put("removed", Boolean.TRUE.equals(logged.getRemoved())));
                unsent.add(logged);
            }
        }
        if (unsent.isEmpty()) {
            return;
        }
        JSONArray ids = post("/m/sync/loggedMedicine", new JSONObject().put("logged", items)).optJSONArray("logged");
        for (LoggedMedicine logged : unsent) {
            logged.setServerId(serverId(ids, logged.getId(), logged.getServerId()));
            logged.setSentFlag(true);
            logged.save();
        }
    }

    public void getLoggedMedicine() throws IOException, JSONException {
        // A reply without a logged array adds nothing.
        JSONArray items = get("/m/sync/loggedMedicine", null).optJSONArray("logged");
        Set<String> local = new HashSet<>();
        for (LoggedMedicine logged : SugarRecord.listAll(LoggedMedicine.class)) {
            local.add(logged.getMedicineName() + "|" + logged.getMedicineDoneOn());
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The same name-and-time key as getLoggedHabits; here the reply's prefs are not read.
            if (local.contains(item.optString("medicine_name") + "|" + item.optLong("done_on"))) {
                continue;
            }
            LoggedMedicine logged = new LoggedMedicine();
            logged.setClientId(session.getClientId());
            logged.setMedicineName(item.optString("medicine_name"));
            logged.setMedicineId(item.optLong("medicine_id"));
            logged.setMedicineDoneOn(item.optLong("done_on"));
            logged.setRemoved(item.optBoolean("removed"));
            logged.setServerId(item.optLong("server_id"));
            logged.setSentFlag(true);
            logged.save();
        }
    }

    /**
     * Adds the habits of the server's list (the dietician's and the client's own) that the phone
     * lacks.
     */
    public void syncHabitList() throws IOException, JSONException {
        JSONArray items = get("/m/sync/habitList", null).optJSONArray("habits");
        Set<String> local = new HashSet<>();
        for (Habits habit : SugarRecord.listAll(Habits.class)) {
            local.add(habit.getHabitName());
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Matched by habit name alone, so a habit renamed on the server is added as a new row.
            if (local.contains(item.optString("habit_name"))) {
                continue;
            }
            Habits habit = new Habits();
            habit.setClientId(session.getClientId());
            habit.setHabitName(item.optString("habit_name"));
            habit.setHabitStatus(item.optBoolean("habit_status"));
            habit.setCreatedBy(item.optString("created_by"));
            habit.setSentFlag(true);
            habit.save();
        }
    }

    /**
     * Brings the assigned habits in line with the server's; a habit changed on the phone and not
     * yet sent keeps the phone's version.
     */
    public void syncClientHabits() throws IOException, JSONException {
        JSONArray items = get("/m/sync/clientHabits", null).optJSONArray("client_habits");
        List<ClientHabits> localHabits = SugarRecord.listAll(ClientHabits.class);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ClientHabits habit = null;
            // When several local rows share the name, the last one in the list is used, because
            // the loop does not stop at the first match.
            for (ClientHabits localHabit : localHabits) {
                if (item.optString("habit_name").equals(localHabit.getHabitsName())) {
                    habit = localHabit;
                }
            }
            if (habit == null) {
                habit = new ClientHabits();
            } else if (!Boolean.TRUE.equals(habit.getSentFlag())) {
                continue;
            }
            habit.setClientId(session.getClientId());
            habit.setHabitsName(item.optString("habit_name"));
            habit.setServerId(item.optLong("server_id"));
            habit.setHabitId(item.optLong("habit_id"));
            habit.setHabitsFrom(item.optLong("habits_from"));
            // A JSON null habits_to stays null, where optLong alone would give 0.
            habit.setHabitsTo(item.isNull("habits_to") ? null : item.optLong("habits_to"));
            habit.setActive(item.optBoolean("active"));
            habit.setFrequency(item.optString("frequency"));
            habit.setSentFlag(true);
            habit.save();
        }
    }

    public void syncClientMedicine() throws IOException, JSONException {
        JSONArray items = get("/m/sync/clientMedicine", null).optJSONArray("medicines");
        // Without a medicines array the old rows stay; an empty array empties the table.
        if (items == null) {
            return;
        }
        SugarRecord.deleteAll(ClientMedicine.class);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ClientMedicine medicine = new ClientMedicine();
            medicine.setClientId(session.getClientId());
            medicine.setMedicineId(item.optLong("medicine_id"));
            medicine.setMedicineName(item.optString("medicine_name"));
            medicine.setMedicineFrom(item.optLong("medicine_from"));
            medicine.setMedicineTo(item.optLong("medicine_to"));
            medicine.save();
        }
    }

    public void syncMotivationForm() throws IOException, JSONException {
        JSONObject reply = get("/m/sync/motivationForm", null);
        JSONArray items = reply.optJSONArray("form");
        // Without a form array the old rows stay, but the prefs below are still written.
        if (items != null) {
            SugarRecord.deleteAll(MotivationForm.class);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                MotivationForm form = new MotivationForm();
                form.setQuestion(item.optString("question"));
                form.setAnswer(item.optString("answer"));
                form.save();
            }
        }
        savePrefs(reply);
    }

    // ---------------------------------------------------------------------------------------------
    // Transport

    /**
     * The server id that the reply's ids give for the row of localId (the last one when several
     * do), else the row's own serverId.
     */
    private static Long serverId(JSONArray ids, Long localId, Long serverId) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = ids.getJSONObject(i);
            // optLong gives 0 for a missing local_id, and a null localId never equals a Long. For
            // example, entries {local_id 5, server_id 90} and a row with id 5 return 90.
            if (Long.valueOf(item.optLong("local_id")).equals(localId)) {
                serverId = item.optLong("server_id");
            }
        }
        return serverId;
    }

    /**
     * Writes the reply's "prefs" values under the types their readers use.
     */
    private void savePrefs(JSONObject reply) throws JSONException {
        JSONObject prefs = reply.optJSONObject("prefs");
        if (prefs == null) {
            return;
        }
        Iterator<String> keys = prefs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null arrives as JSONObject.NULL, and only the string branch turns it into null.
            Object value = prefs.get(key);
            if (STRING_PREFS.contains(key)) {
                AppPreference.putString(key, value == JSONObject.NULL ? null : value.toString(), mContext);
            } else if (INT_PREFS.contains(key)) {
                // getInt, getBoolean, getDouble and getLong throw JSONException when the value
                // cannot be converted. That stops the loop and leaves the later keys unwritten.
                AppPreference.putInt(key, prefs.getInt(key), mContext);
            } else if (BOOLEAN_PREFS.contains(key)) {
                AppPreference.putBoolean(key, prefs.getBoolean(key), mContext);
            } else if (FLOAT_PREFS.contains(key)) {
                // Read as double and narrowed to float, so precision beyond float is lost.
                AppPreference.putFloat(key, (float) prefs.getDouble(key), mContext);
            } else if (LONG_PREFS.contains(key)) {
                AppPreference.putLong(key, prefs.getLong(key), mContext);
            } else {
                // Unknown keys are logged and skipped, not stored.
                Log.e(TAG, "unknown preference " + key);
            }
        }
    }

    private JSONObject get(String path, String query) throws IOException, JSONException {
        // The query is appended after "?" as given, without encoding.
        return request("GET", query == null ? path : path + "?" + query, null);
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return request("POST", path, body.toString());
    }

    private JSONObject request(String method, String path, String body) throws IOException, JSONException {
        // The full URL is Utility.getServerURI() plus the path, for example
        // "/m/sync/foods?since=0".
        HttpURLConnection connection = (HttpURLConnection) new URL(Utility.getServerURI() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Utility.SERVER_TIMEOUT);
            connection.setReadTimeout(Utility.SERVER_TIMEOUT);
            String cookie = session.getSessionCookie();
            // The cookie is sent only when the session holds a non-empty one.
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body is written before getResponseCode, which sends the request and reads
                // the status.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 401 or 500, throws with the method, path and code, and the
            // step that called this ends there.
            if (code < 200 || code >= 300) {
                throw new IOException(method + " " + path + " failed: " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The whole body is buffered before parsing, in chunks of 8192 bytes.
            while ((n = in.read(buffer)) > 0) {
                text.write(buffer, 0, n);
            }
            in.close();
            String reply = text.toString("UTF-8").trim();
            // An empty or whitespace-only body becomes an empty JSONObject, so the callers' opt
            // lookups find nothing and their null checks apply.
            return reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
        } finally {
            // disconnect runs on success and after every throw.
            connection.disconnect();
        }
    }
}
